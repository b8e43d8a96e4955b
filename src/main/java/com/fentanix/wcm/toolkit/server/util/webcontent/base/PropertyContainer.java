package com.fentanix.wcm.toolkit.server.util.webcontent.base;

import com.fentanix.ecm.wcm.api.WcmBaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;

import java.util.Locale;

import org.w3c.dom.NodeList;

/**
 * Base ServerObject for objects that contain properties requires additional methods
 * 
 */
public abstract class PropertyContainer extends ServerObject
{
    /**
     * value set to represent a boolean TRUE value.
     */
    private static final String TRUE = "1";
    /**
     * value set to represent a boolean FALSE value.
     */
    private static final String FALSE = "0";
    /**
     * Object is used to extract and update properties.
     */
    private PropertyHelper propertyUtil;

    /**
     * @param item
     *            DAO item.
     * @param siteID
     *            Site ID.
     */
    public PropertyContainer(Locale locale, WcmBaseObject item, String siteID)
    {
        super(locale, item, siteID);
    }

    /**
     * @param classDesc ClassDescription DAO object.
     */
    public PropertyContainer(Locale locale, ClassDescription classDesc)
    {
        super(locale, classDesc);
    }

    /**
     * Gets a PropertyHelper for this ServerObject.
     * 
     * @return PropertyHelper.
     */
    protected abstract PropertyHelper getPropertyNodeContainer(String objectStoreName, NodeList node);

    /**
     * @param refresh reset the state of the property and persistable objects
     * @throws Exception
     */
    public void initializePropertyMaps(String objectStoreName, boolean refresh) throws Exception
    {

        // The helper is built once and reused unless refresh is requested. It is built even when
        // the properties XML yields no node list.
        if (refresh || propertyUtil == null)
        {
            NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList(getPropertiesXML(false));
            propertyUtil = getPropertyNodeContainer(objectStoreName, propertiesNodeList);
            if (propertiesNodeList != null)
            {
                // With no property nodes, the property map is not loaded.
                propertyUtil.getPropertyMap(refresh);
            }
        }
    }

    public PropertyHelper.PropertyMap getSpecialPropertyMap(String objectStoreName, boolean refresh) throws Exception
    {
        initializePropertyMaps(objectStoreName, refresh);
        // Refresh applies twice: it rebuilds the helper above and is passed on to the map lookup.
        return propertyUtil.getSpecialPropertyMap(refresh);
    }

    /**
     * Gets a property map for this ServerObject.
     * 
     * @param	objectStoreName The current object store name used for handling objectProperties.
     * @param	refresh boolean value to force a refresh or not
     * @return	property map.
     */
    public PropertyHelper.PropertyMap getPropertyMap(String objectStoreName, boolean refresh) throws Exception
    {
        initializePropertyMaps(objectStoreName, refresh);
        return propertyUtil.getPropertyMap(refresh);
    }
    
    /**
     * Gets a P8 properties object for this ServerObject.
     * 
     * @param	objectStoreName The current object store name used for handling objectProperties.
     * @param	refresh boolean value to force a refresh or not
     * @return	P8 properties object.
     */
    public Properties getProperties(String objectStoreName, boolean refresh) throws Exception
    {
        initializePropertyMaps(objectStoreName, refresh);
        // The same refresh flag rebuilds the helper and is passed on when reading the properties.
        return propertyUtil.getProperties(objectStoreName, refresh);
    }
}
