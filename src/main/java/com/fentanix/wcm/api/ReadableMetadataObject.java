/*
 * Declares read access to an object's named properties: the whole set, a chosen subset, or one
 * value either untyped or as a typed value. It also declares reloading the properties and
 * returning chosen ones as XML.
 */
package com.fentanix.wcm.api;

/**
 * This class represents a BaseObject that supports the Properties collection
 */
public interface ReadableMetadataObject extends BaseObject
{
    public Properties getProperties() throws PropertyNotFoundException;

    public Properties getProperties(String[] names) throws PropertyNotFoundException;

    public Object getPropertyValue(String name) throws PropertyNotFoundException;

    public boolean getPropertyBooleanValue(String name) throws PropertyNotFoundException;

    public byte[] getPropertyBinaryValue(String name) throws PropertyNotFoundException;

    public java.util.Date getPropertyDateValue(String name) throws PropertyNotFoundException;

    public double getPropertyDoubleValue(String name) throws PropertyNotFoundException;

    public int getPropertyIntValue(String name) throws PropertyNotFoundException;

    public String getPropertyStringValue(String name) throws PropertyNotFoundException;

    public Values getPropertyValuesValue(String name) throws PropertyNotFoundException;


    public void refresh();

    /**
     * Reloads only the named properties; the form above takes no names.
     */
    public void refresh(String[] names);

    public String getPropertiesXML(String[] names);
}
