// Part of the web content API stand-in: the layout and reference value handling that local
// sections, sections and pages share, working on their ContentData.
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.ReferenceValues;

import java.util.UUID;
import java.util.Vector;

class ContentSupport
{
    static Layout getLayout(Site site, ContentData data)
    {
        return (data.layoutId == null) ? null : site.getLayoutById(data.layoutId);
    }

    static void setLayout(ContentData data, Layout layout)
    {
        data.layoutId = (layout != null) ? layout.getId() : null;
    }

    static ReferenceValues getReferenceValues(Site site, ContentData data)
    {
        ReferenceValues values = new ReferenceValues();
        for (int i = 0; i < data.values.size(); i++)
            values.add(((ReferenceValue) data.values.get(i)).bind(site, false));
        return values;
    }

    /** The own value for the definition (by id, or by name when id is null), else the layout's, else null. */
    static ReferenceValue getReferenceValue(Site site, ContentData data, String id, String name)
    {
        for (int i = 0; i < data.values.size(); i++)
        {
            ReferenceValue value = (ReferenceValue) data.values.get(i);
            if ((id != null) ? id.equals(value.definitionId) : name.equals(value.definitionName))
                return value.bind(site, false);
        }
        LayoutImpl layout = (LayoutImpl) getLayout(site, data);
        if (layout != null)
        {
            ReferenceDefinition definition = layout.getDefinition(id, name);
            if (definition != null)
                return definition.getDefaultValue();
        }
        return null;
    }

    /** Keeps the values as ids; a local section among them that was never stored is stored first. */
    static void setReferenceValues(ContentData data, ReferenceValues values)
    {
        Vector kept = new Vector();
        for (int i = 0; i < values.size(); i++)
        {
            ReferenceValue value = ((ReferenceValue) values.get(i)).bind(null, false);
            if (value.section != null)
            {
                if (value.section instanceof LocalSectionImpl)
                    ((LocalSectionImpl) value.section).store();
                value.valueId = value.section.getId();
                value.section = null;
            }
            kept.add(value);
        }
        data.values = kept;
    }

    /**
     * The values for each reference definition of the layout, own or the layout's; with no layout,
     * the own values.
     */
    static String getReferenceValuesXML(Site site, ContentData data)
    {
        StringBuffer xml = new StringBuffer(Xml.RESPONSE_START).append(site.getLocationXML(null));
        int count = 0;
        LayoutImpl layout = (LayoutImpl) getLayout(site, data);
        if (layout != null)
        {
            Vector definitions = layout.getDefinitions();
            for (int i = 0; i < definitions.size(); i++)
            {
                ReferenceDefinition definition = (ReferenceDefinition) definitions.get(i);
                ReferenceValue value = getReferenceValue(site, data, definition.getId(), null);
                xml.append(value.toXml());
                count++;
            }
        }
        else
        {
            for (int i = 0; i < data.values.size(); i++, count++)
                xml.append(((ReferenceValue) data.values.get(i)).toXml());
        }
        return xml.append(Xml.responseEnd(count)).toString();
    }

    static String newId()
    {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }
}
