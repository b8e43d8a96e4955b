// Stand-in for the web content API's ReferenceDefinition: a named slot of a layout that pages,
// sections and local sections fill with a reference value; read from the layout's content (see Layout).
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Session;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceDefinition implements BaseObject
{
    private Site site;
    private String id;
    private String name;
    private String dataType;
    private Element definition;

    ReferenceDefinition(Site site, Element definition)
    {
        this.site = site;
        this.definition = definition;
        this.id = definition.getAttribute("id");
        this.name = definition.getAttribute("name");
        this.dataType = definition.getAttribute("datatype");
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getClassId()
    {
        return null;
    }

    public String getObjectStoreId()
    {
        return site.getObjectStoreId();
    }

    public int getObjectType()
    {
        return 3001;
    }

    public Session getSession()
    {
        return site.getSession();
    }

    public BaseObject thisBaseObject()
    {
        return this;
    }

    /** The choice list: response/objectset/choicelist with the definition's id, name and choices. */
    public String getChoiceListXML(String[] propertyNames)
    {
        StringBuffer xml = new StringBuffer(Xml.RESPONSE_START);
        xml.append("<choicelist>").append(Xml.element("id", id)).append(Xml.element("name", name)).append("<choices>");
        for (Node n = definition.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && "choice".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
                xml.append("<choice>").append(Xml.element("name", n.getTextContent())).append(Xml.element("value", n.getTextContent())).append("</choice>");
        }
        xml.append("</choices></choicelist>");
        return xml.append(Xml.responseEnd(1)).toString();
    }

    /** The layout's value for this definition: its default, or a null value. */
    ReferenceValue getDefaultValue()
    {
        ReferenceValue value = new ReferenceValue(id, name, site);
        value.layoutValue = true;
        Element d = Xml.find(definition, "default");
        if (d != null)
        {
            if (d.getAttribute("id").length() > 0)
            {
                value.valueId = d.getAttribute("id");
                value.valueObjectType = Integer.parseInt(d.getAttribute("objecttype"));
                value.type = (value.valueObjectType == 1) ? ReferenceValue.DOCUMENT_VALUE : ReferenceValue.SECTION_VALUE;
            }
            else
            {
                value.type = ReferenceValue.TEXT_VALUE;
                value.text = d.getTextContent();
            }
        }
        return value;
    }

    /** The referencedefinition element of the reference definitions XML. */
    String toXml()
    {
        StringBuffer xml = new StringBuffer("<referencedefinition>");
        xml.append(Xml.element("id", id)).append(Xml.element("verserid", id)).append(Xml.element("name", name))
            .append(Xml.element("datatype", dataType));
        String[] flags = { "selectenable", "editenable", "createenable", "allownullvalue" };
        for (int i = 0; i < flags.length; i++)
            xml.append(Xml.element(flags[i], definition.getAttribute(flags[i]).length() > 0 ? definition.getAttribute(flags[i]) : "1"));
        ReferenceValue value = getDefaultValue();
        if (value.type != ReferenceValue.NULL_VALUE)
            xml.append(value.toXml());
        return xml.append("</referencedefinition>").toString();
    }
}
