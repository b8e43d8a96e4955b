/*
 * Top-level network object that lists domains and realms and fetches the user's realm. Each
 * accessor builds a RemoteCommand with the "TheNetwork" type and an operation name, then runs it
 * expecting a collection of objects, one object or XML text. The constructor sets both the
 * serialization type name and the object type to their entire-network values.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Realms;

/**
 * Representation of the entire enterprise.
 * 
 */
class EntireNetworkImpl extends BaseObjectImpl implements EntireNetwork, SessionAware
{
	/**
	 * Protected constructor.
	 *
	 */
	protected EntireNetworkImpl(BaseObjectImpl boi)
	{
		super(boi);
		logger.info("[enter] EntireNetworkImpl");
		setSerializationObjectType("TheNetwork");
		// Unlike the other classes here, this constructor sets the object type explicitly, to
		// BaseObject.TYPE_ENTIRENETWORK.
		setObjectType(BaseObject.TYPE_ENTIRENETWORK);
		logger.info("[exit] EntireNetworkImpl");
	}
	
	/**
	 * @return Domains for this Network.
	 *
	 */
	public Domains getDomains()
	{
		logger.info("[getter] getDomains");
		
		RemoteCommand rCmd = getRemoteCommandObject("TheNetwork", "GetDomains");
		return (Domains)rCmd.executeExpectingBOs(this, Domain.class, false);
	}
	
	public String getDomainsXML(String[] propNames)
	{
		if(logger.isDebugEnabled())
			logger.debug("[getter] getDomainsXML propNames:<" + Util.arrayAsString(propNames) + ">");
		else
			logger.info("[getter] getDomainsXML");
		
		RemoteCommand rCmd = getRemoteCommandObject("TheNetwork", "GetDomainsXML");
		// Only the XML variant forwards propNames, and getDomains asks for domains without a
		// property list.
		rCmd.addReturnProperties(propNames);
		return rCmd.executeExpectingXML();
	}
	
	/**
	 * Gets realms available to the user.
	 * @return The Realms object.
	 */
	public Realms getRealms()
	{
		logger.info("[getter] getRealms");
		
		RemoteCommand rCmd = getRemoteCommandObject("TheNetwork", "GetRealms");
		return (Realms)rCmd.executeExpectingBOs(this, Realm.class, false);
	}
	
	/**
	 * Gets user's realm.
	 * @return The Realm.
	 */
	public Realm getUserRealm()
	{
		logger.info("[getter] getUserRealm");
		
		RemoteCommand rCmd = getRemoteCommandObject("TheNetwork", "GetUserRealm");
		// A single object is expected and cast to Realm, unlike getRealms, which returns a
		// collection.
		return (Realm)rCmd.executeExpectingBO(this);
	}
	
	/**
	 * Returns the XML for the user's realm. 
	 *  
	 * @return The xml string.
	 */
	public String getUserRealmXML(){
		logger.info("[getter] getUserRealmXML");
		
		RemoteCommand rCmd = getRemoteCommandObject("TheNetwork", "GetUserRealmXML");
		// The server's XML string is returned as it is, without building a Realm object.
		return rCmd.executeExpectingXML();
	}
	
	private static final Logger logger = Logger.getLogger(EntireNetworkImpl.class);
}
