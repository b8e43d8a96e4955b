package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Event;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.PropertyNotFoundException;

/**
 * Implementation of Event.
 */
public class EventImpl extends BaseObjectImpl implements Event
{
	/**
	 * Protected constructor.
	 *
	 */
	protected EventImpl(BaseObjectImpl boi)
	{
		super(boi);
		if(logger.isDebugEnabled())
			logger.debug("[enter] EventImpl BaseObjectImpl:<" + boi + ">");
		else
			logger.info("[enter] EventImpl");
		setSerializationObjectType("Event");
		logger.info("[exit] EventImpl");
	}
	
    /**
     * Returns the source object's properties.
     * @return The fetched properties
     */
    public Properties getSourceObjectProperties()
        throws PropertyNotFoundException
    {
        logger.info("[getter] getSourceObjectProperties");
        // Passes an empty array rather than null, so no property names are requested.
        return getSourceObjectProperties(new String[0]);
    }
    
    /**
     * Returns the source object's properties.
     * @param propNames The properties to fetch
     * @return The fetched properties
     */
    public Properties getSourceObjectProperties(String[] propNames)
        throws PropertyNotFoundException
    {
        if(logger.isDebugEnabled())
            logger.debug("[getter] getSourceObjectProperties value:<" + Util.arrayAsString(propNames) + ">");
        else
            logger.info("[getter] getSourceObjectProperties");
        
        RemoteCommand rCmd = getRemoteCommandObject("Event", "GetSourceObjectProperties");
        rCmd.addReturnProperties(propNames);
        // propNames goes both into the request and to the parser of the reply.
        Object pProps = rCmd.executeExpectingProperties(this, propNames);
        logger.info("[exit] getSourceObjectProperties");
        return (Properties) pProps;
    }
    
    /**
     * Returns the source object's permissions.
     * @return The Permissions
     */
    public Permissions getSourceObjectPermissions()
    {
        logger.info("[getter] getSourceObjectPermissions");
        // With no argument, the "Permissions" collection is returned.
        return getSourceObjectPermissions("Permissions");
    }
    
    /**
     * Returns the source object's requested security collection.
     * @param collectionType The security collection type to be returned.
     * @return The Permissions
     */
    public Permissions getSourceObjectPermissions(String collectionType)
    {
        if(logger.isDebugEnabled())
            logger.debug("[getter] getSourceObjectPermissions value:<" + collectionType + ">");
        else
            logger.info("[getter] getSourceObjectPermissions");
        
        RemoteCommand rCmd = getRemoteCommandObject("Event", "GetSourceObjectPermissions");
        // collectionType is passed on without a null check.
        rCmd.addParameter("CollectionType",String.class, collectionType);
        
        // The exit is logged before the remote call, which only runs in the return statement, so a
        // failure still follows this log line.
        logger.info("[exit] getSourceObjectPermissions");
        return rCmd.executeExpectingPermissions();
    }
    
    /**
     * Returns the XML for the source object's properties. 
     * @param propNames The properties to fetch
     * @return The xml string.
     */
    public String getSourceObjectPropertiesXML(String[] propNames)
    {
        if(logger.isDebugEnabled())
            logger.debug("[getter] getSourceObjectPropertiesXML value:<" + Util.arrayAsString(propNames) + ">");
        else
            logger.info("[getter] getSourceObjectPropertiesXML");
        
        // Returns the raw XML; unlike getSourceObjectProperties, it declares no
        // PropertyNotFoundException.
        RemoteCommand rCmd = getRemoteCommandObject("Event", "GetSourceObjectPropertiesXML");
        rCmd.addReturnProperties(propNames);
        return rCmd.executeExpectingXML();
    }
    
	private static final Logger logger = Logger.getLogger(EventImpl.class);
}
