/*
 * Proxy for a remote domain. Each method builds a RemoteCommand from getRemoteCommandObject with
 * the "Domain" type and an operation name, adds any parameters, and runs it, returning a
 * collection of objects, a single object or raw XML. The constructor puts a Name property, built
 * from the locally held id, into the property cache before any remote call.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.FeatureAddOn;
import com.fentanix.wcm.api.FeatureAddOns;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;

public class DomainImpl extends BaseObjectImpl implements Domain, SessionAware
{
	/**
	 * Protected constructor.
	 *
	 */
	protected DomainImpl(BaseObjectImpl boi)
	{
		super(boi);
		if(logger.isDebugEnabled())
			logger.debug("[enter] DomainImpl BaseObjectImpl:<" + boi + ">");
		else
			logger.info("[enter] DomainImpl");
		setSerializationObjectType("Domain");
		
		// Cache the Name property, which is already known from the id
		PropertyImpl pi = new PropertyImpl("Name", "Name", 
										   getIdLocally(),
										   8);
		pC.addPropToCache(pi);
		logger.info("[exit] DomainImpl");
	}
	
	/**
	 * @return ObjectStores for this Domain.
	 *
	 */
	public ObjectStores getObjectStores()
	{
		logger.info("[getter] getObjectStores");
		
		// Object stores are requested with the GetLibraries operation and no return property
		// names, while the XML variant below forwards propNames.
		RemoteCommand rCmd = getRemoteCommandObject("Domain", "GetLibraries");
		return (ObjectStores)rCmd.executeExpectingBOs(this, ObjectStore.class, false);
	}
	
	public String getObjectStoresXML(String[] propNames)
	{
		if(logger.isDebugEnabled())
			logger.debug("[getter] getObjectStoresXML propNames:<" + Util.arrayAsString(propNames) + ">");
		else
			logger.info("[getter] getObjectStoresXML");
		
		RemoteCommand rCmd = getRemoteCommandObject("Domain", "GetLibrariesXML");
		rCmd.addReturnProperties(propNames);
		return rCmd.executeExpectingXML();
	}
	
	private static final Logger logger = Logger.getLogger(DomainImpl.class);

    /**
     * @return FeatureAddOns for this Domain.
     *
     */
    public FeatureAddOns getFeatureAddOns()
    {
    	logger.info("[getter] getFeatureAddOns");
	
    	RemoteCommand rCmd = getRemoteCommandObject("Domain", "GetFeatureAddOns");
    	return (FeatureAddOns)rCmd.executeExpectingBOs(this, FeatureAddOn.class, false);
    }
	
    /**
     * Every argument except addOnType is optional and is left out of the request when null, while
     * addOnType is always sent boxed as an Integer.
     */
    public FeatureAddOn createFeatureAddOn(
    		String name, 
    		int addOnType,
    		String XMLmanifest,
    		String pre,
    		String post,
    		String scriptType,
    		String[] predecessors)
    {
    	if(logger.isDebugEnabled())
    		logger.debug("[getter] createFeatureAddOn name:<" + name + ">" +
    				" featureAddOnType:<" + addOnType + ">");
    	else
    		logger.info("[getter] createFeatureAddOn");
	
    	RemoteCommand rCmd = getRemoteCommandObject("Domain", "CreateFeatureAddOn");
    	// Name and the script strings are added with String.class given explicitly, whereas
    	// predecessors uses the two-argument addParameter with the array itself.
    	if(name != null)
    		rCmd.addParameter("Name", String.class, name);
    	rCmd.addParameter("featureAddOnType", new Integer(addOnType));
    	if (XMLmanifest != null)
    		rCmd.addParameter("importXML", String.class, XMLmanifest);
    	if (pre != null)
    		rCmd.addParameter("preImport", String.class, pre);
    	if (post != null)
    		rCmd.addParameter("postImport", String.class, post);
    	if (scriptType != null)
    		rCmd.addParameter("scriptType", String.class, scriptType);
    	if (predecessors != null)
    		rCmd.addParameter("predecessors", predecessors);
    	// The reply is cast to FeatureAddOn, so a different object type coming back fails with
    	// ClassCastException.
    	return (FeatureAddOn)rCmd.executeExpectingBO(this);
	
}
}
