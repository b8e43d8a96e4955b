package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;

/** The Realm implementation. */

public class RealmImpl extends BaseObjectImpl implements Realm, SessionAware {

        /** The logger. */
    private static final Logger logger = Logger.getLogger(RealmImpl.class);

        /**
         * Low-level constructor. Call the machinery context (finish creation).
         */
    protected RealmImpl (BaseObjectImpl boi) {
        super(boi);
        if (logger.isDebugEnabled()) logger.debug("[enter] RealmImpl BaseObjectImpl:<" + boi + ">");
        else logger.info("[enter] RealmImpl");
        setSerializationObjectType("Realm");
        PropertyImpl pi = null;
        pi = new PropertyImpl("Name","Name",getIdLocally(),8);
        pC.addPropToCache(pi);
        logger.info("[exit] RealmImpl");
    }

        /**
         * Gets a collection of a user objects from the realm.
         * @param searchPattern Search filter
         * @param searchType Type (General or Exact search)
         * @param searchedAttribute Attribute to be searched on
         * @param sortType Sort in Ascending or Descending order
         * @param maxResults Maximum number of returns
         * @return Collection of user objects specified by the filters and
         * sort type.
         */
    public Users
    findUsers (String searchPattern, int searchType, int searchedAttribute,
               int sortType, int maxResults) {
        if (logger.isDebugEnabled()) logger.debug("[getter] findUsers value:<" + searchPattern + ">");
        else logger.info("[getter] findUsers");
        RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetUsers");
        rCmd.addParameter("searchPattern", java.lang.String.class, searchPattern);
        rCmd.addParameter("searchType", new Integer(searchType));
        rCmd.addParameter("searchedAttr", new Integer(searchedAttribute));
        rCmd.addParameter("sortType", new Integer(sortType));
        rCmd.addParameter("maxResults", new Integer(maxResults));
        return (Users)rCmd.executeExpectingBOs(this,User.class,false);
    }

        /**
         * Gets a collection of a group objects from the realm.
         * @param searchPattern Search filter
         * @param searchType Type (General or Exact search)
         * @param searchedAttribute Attribute to be searched on
         * @param sortType Sort in Acending or descending order
         * @param maxResults Maximum number of returns
         * @return Collection of group objects specified by the filters and
         * sort type.
         */
    public Groups
    findGroups (String searchPattern, int searchType, int searchedAttribute,
                int sortType, int maxResults) {
        if (logger.isDebugEnabled()) logger.debug("[getter] findGroups value:<" + searchPattern + ">");
        else logger.info("[getter] findGroups");
        RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetGroups");
        rCmd.addParameter("searchPattern", java.lang.String.class, searchPattern);
        rCmd.addParameter("searchType", new Integer(searchType));
        rCmd.addParameter("searchedAttr", new Integer(searchedAttribute));
        rCmd.addParameter("sortType", new Integer(sortType));
        rCmd.addParameter("maxResults", new Integer(maxResults));
        return (Groups)rCmd.executeExpectingBOs(this,Group.class,false);
    }

        /**
         * Gets an XML string representing user objects from the realm.
         * @param searchPattern Search filter
         * @param searchType Type (General or Exact search)
         * @param searchedAttribute Attribute to be searched on
         * @param sortType Sort in Acending or descending order
         * @param maxResults Maximum number of returns
         * @return XML representing collection of user objects filtered
         * and sorted as specified.
         */
    public String
    findUsersXML (String searchPattern, int searchType, int searchedAttribute,
                  int sortType, int maxResults) {
        if (logger.isDebugEnabled()) logger.debug("[getter] findUsersXML value:<" + searchPattern + ">");
        else logger.info("[getter] findUsersXML");
        RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetUsersXML");
        rCmd.addParameter("searchPattern", java.lang.String.class, searchPattern);
        rCmd.addParameter("searchType", new Integer(searchType));
        rCmd.addParameter("searchedAttr", new Integer(searchedAttribute));
        rCmd.addParameter("sortType", new Integer(sortType));
        rCmd.addParameter("maxResults", new Integer(maxResults));
        return rCmd.executeExpectingXML();
    }

        /**
         * Gets an XML string representing a collection of group objects 
         * from the realm.
         * @param searchPattern Search filter
         * @param searchType Type (General or Exact search)
         * @param searchedAttribute Attribute to be searched on
         * @param sortType Sort in Acending or descending order
         * @param maxResults Maximum number of returns
         * @return XML representing collection of group objects filtered
         * and sorted as specified.
         */
    public String
    findGroupsXML (String searchPattern, int searchType, int searchedAttribute,
                   int sortType, int maxResults) {
        if (logger.isDebugEnabled()) logger.debug("[getter] findGroupsXML value:<" + searchPattern + ">");
        else logger.info("[getter] findGroupsXML");
        RemoteCommand rCmd = getRemoteCommandObject("Realm", "GetGroupsXML");
        rCmd.addParameter("searchPattern", java.lang.String.class, searchPattern);
        rCmd.addParameter("searchType", new Integer(searchType));
        rCmd.addParameter("searchedAttr", new Integer(searchedAttribute));
        rCmd.addParameter("sortType", new Integer(sortType));
        rCmd.addParameter("maxResults", new Integer(maxResults));
        return rCmd.executeExpectingXML();
    }
}
