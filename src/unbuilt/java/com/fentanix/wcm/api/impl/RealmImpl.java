/*
 * Represents a user realm on the remote system and answers user and group searches by sending
 * commands to it. The constructor adopts an existing base object's state, tags the object as a
 * "Realm" for serialization and caches its Name property from the locally held id. Each of the
 * four find methods builds a command on the "Realm" target carrying the same five search
 * parameters. findUsers and findGroups turn the reply into User or Group objects bound to this
 * realm, while the XML variants return the reply text unchanged.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;

/**
 * An object of this class represents a user Realm of the system. 
 */
public class RealmImpl extends BaseObjectImpl implements Realm, SessionAware
{
	/**
	 * Creates a realm from the given base object.
	 * @param boi a BaseObjectImpl instance.
	 */
	protected RealmImpl(BaseObjectImpl boi) {
		super(boi);
		// At debug level the entry message includes the base object's text; otherwise only a short
		// info line is logged, so that text is only built when debug is on.
		if (logger.isDebugEnabled())
			logger.debug("[enter] RealmImpl BaseObjectImpl:<" + boi + ">");
		else
			logger.info("[enter] RealmImpl");

		setSerializationObjectType("Realm");
		// Cache the name property from the locally known id
		PropertyImpl pi = new PropertyImpl("Name",
				"Name", getIdLocally(),
				8);
		pC.addPropToCache(pi);
		logger.info("[exit] RealmImpl");
	}

	/**
	 * Finds the users belonging to this realm.
	 */
	public Users findUsers(
            String searchPattern,
            int searchType,
            int searchedAttribute,
            int sortType,
            int maxResults)
	{
		if (logger.isDebugEnabled())
			logger.debug("[getter] findUsers value:<" + searchPattern + ">");
		else
			logger.info("[getter] findUsers");

		// Parameter keys must match what the remote command reads; searchedAttribute travels under
		// the key "searchedAttr", and the int arguments are boxed as Integer.
		RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetUsers");
		rCmd.addParameter("searchPattern", String.class, searchPattern);
		rCmd.addParameter("searchType", Integer.valueOf(searchType));
		rCmd.addParameter("searchedAttr", Integer.valueOf(searchedAttribute));
		rCmd.addParameter("sortType", Integer.valueOf(sortType));
		rCmd.addParameter("maxResults", Integer.valueOf(maxResults));
		// Elements are requested as User objects with this realm passed along, and the returned
		// collection is cast to Users.
		return (Users) rCmd.executeExpectingBOs(this, User.class, false);
	}
	
	/**
	 * Finds the groups belonging to this realm.
  	 */
	public Groups findGroups(
            String searchPattern,
            int searchType,
            int searchedAttribute,
            int sortType,
            int maxResults)
	{
		if (logger.isDebugEnabled())
			logger.debug("[getter] findGroups value:<" + searchPattern + ">");
		else
			logger.info("[getter] findGroups");

		// Same five parameters as findUsers; only the command name, the element type and the cast
		// differ.
		RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetGroups");
		rCmd.addParameter("searchPattern", String.class, searchPattern);
		rCmd.addParameter("searchType", Integer.valueOf(searchType));
		rCmd.addParameter("searchedAttr", Integer.valueOf(searchedAttribute));
		rCmd.addParameter("sortType", Integer.valueOf(sortType));
		rCmd.addParameter("maxResults", Integer.valueOf(maxResults));
		return (Groups) rCmd.executeExpectingBOs(this, Group.class, false);
	}

	/**
	 * Finds the users belonging to this realm.
	 * 
	 */
	public String findUsersXML(
            String searchPattern,
            int searchType,
            int searchedAttribute,
            int sortType,
            int maxResults)
	{
		if (logger.isDebugEnabled())
			logger.debug("[getter] findUsersXML value:<" + searchPattern + ">");
		else
			logger.info("[getter] findUsersXML");

		// Same request as findUsers under the "GetUsersXML" command, but the reply comes back as
		// an XML string instead of objects.
		RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetUsersXML");
		rCmd.addParameter("searchPattern", String.class, searchPattern);
		rCmd.addParameter("searchType", Integer.valueOf(searchType));
		rCmd.addParameter("searchedAttr", Integer.valueOf(searchedAttribute));
		rCmd.addParameter("sortType", Integer.valueOf(sortType));
		rCmd.addParameter("maxResults", Integer.valueOf(maxResults));
		return rCmd.executeExpectingXML();
	}
	
	
	/**
	 * Finds the groups belonging to this realm.
  	 */
	public String findGroupsXML(
            String searchPattern,
            int searchType,
            int searchedAttribute,
            int sortType,
            int maxResults)
	{
		if (logger.isDebugEnabled())
			logger.debug("[getter] findGroupsXML value:<" + searchPattern + ">");
		else
			logger.info("[getter] findGroupsXML");

		RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetGroupsXML");
		rCmd.addParameter("searchPattern", String.class, searchPattern);
		rCmd.addParameter("searchType", Integer.valueOf(searchType));
		rCmd.addParameter("searchedAttr", Integer.valueOf(searchedAttribute));
		rCmd.addParameter("sortType", Integer.valueOf(sortType));
		rCmd.addParameter("maxResults", Integer.valueOf(maxResults));
		return rCmd.executeExpectingXML();
	}

	/**
	 * Static, so it is initialized when the class loads, before the constructor above uses it,
	 * even though it is declared last.
	 */
	private static final Logger logger = Logger.getLogger(RealmImpl.class);
}
