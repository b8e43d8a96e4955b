// Part of the web content API stand-in: a local section, kept only in the web content server's memory
// (stored, with an id, once a page, section or local section takes it as a reference value).
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.ReferenceValues;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Values;

class LocalSectionImpl implements LocalSection
{
    private Site site;
    private ContentData data;

    LocalSectionImpl(Site site, ContentData data)
    {
        this.site = site;
        this.data = data;
    }

    void store()
    {
        if (data.id == null)
        {
            data.id = ContentSupport.newId();
            WcmRegistry.putContent(data);
        }
    }

    public String getId()
    {
        return data.id;
    }

    public String getName()
    {
        return data.id;
    }

    /** A local section has no repository class. */
    public String getClassId()
    {
        return null;
    }

    public String getObjectStoreId()
    {
        return data.objectStoreId;
    }

    public int getObjectType()
    {
        return 3005;
    }

    public Session getSession()
    {
        return site.getSession();
    }

    public BaseObject thisBaseObject()
    {
        return this;
    }

    public Layout getLayout()
    {
        return ContentSupport.getLayout(site, data);
    }

    public void setLayout(Layout layout)
    {
        ContentSupport.setLayout(data, layout);
    }

    public Properties getProperties()
    {
        Properties properties = ObjectFactory.getProperties();
        if (data.properties != null)
            properties.addAll(data.properties);
        return properties;
    }

    /** Sets the given properties; the others keep their values. */
    public void setProperties(Properties properties)
    {
        Properties merged = getProperties();
        for (int i = 0; i < properties.size(); i++)
        {
            Property property = (Property) properties.get(i);
            for (int j = merged.size() - 1; j >= 0; j--)
            {
                if (((Property) merged.get(j)).getName().equals(property.getName()))
                    merged.remove(j);
            }
            merged.add(property);
        }
        data.properties = merged;
    }

    public String getPropertiesXML(String[] propertyNames)
    {
        StringBuffer xml = new StringBuffer(Xml.RESPONSE_START).append("<localsection>");
        xml.append(Xml.element("id", data.id)).append("<objecttype>3005</objecttype>").append(site.getLocationXML(null));
        xml.append("<properties>");
        Properties properties = getProperties();
        for (int i = 0; i < properties.size(); i++)
        {
            Property property = (Property) properties.get(i);
            if (propertyNames != null && !java.util.Arrays.asList(propertyNames).contains(property.getName()))
                continue;
            xml.append("<property>").append(Xml.element("symname", property.getName())).append(Xml.element("name", property.getName()))
                .append(Xml.element("type", String.valueOf(property.getType())));
            Object value = property.getValue();
            if (value instanceof Values)
            {
                for (int j = 0; j < ((Values) value).size(); j++)
                    xml.append(Xml.element("value", String.valueOf(((com.fentanix.wcm.api.Value) ((Values) value).get(j)).getValue())));
            }
            else
            {
                xml.append(Xml.element("value", value != null ? String.valueOf(value) : ""));
            }
            xml.append("</property>");
        }
        xml.append("</properties></localsection>");
        return xml.append(Xml.responseEnd(1)).toString();
    }

    public ReferenceValue getReferenceValueById(String referenceDefinitionId)
    {
        return ContentSupport.getReferenceValue(site, data, referenceDefinitionId, null);
    }

    public ReferenceValue getReferenceValueByName(String referenceDefinitionName)
    {
        return ContentSupport.getReferenceValue(site, data, null, referenceDefinitionName);
    }

    public ReferenceValues getReferenceValues()
    {
        return ContentSupport.getReferenceValues(site, data);
    }

    public void setReferenceValues(ReferenceValues values)
    {
        ContentSupport.setReferenceValues(data, values);
    }

    public String getReferenceValuesXML()
    {
        return ContentSupport.getReferenceValuesXML(site, data);
    }
}
