// Stand-in for the web content API's ReferenceValue: the value a layout, local section, section or
// page gives one reference definition of a layout: nothing, a section (getType 1), a repository
// document (2) or text (3). newValue and nullValue make a new value for the same definition.
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Document;

public class ReferenceValue
{
    static final int NULL_VALUE = 0;
    static final int SECTION_VALUE = 1;
    static final int DOCUMENT_VALUE = 2;
    static final int TEXT_VALUE = 3;

    String definitionId;
    String definitionName;
    int type = NULL_VALUE;
    String valueId;
    int valueObjectType;
    String text;
    /** A local section given as value and not stored yet. */
    LocalSection section;
    /** The site the value is read in, for finding sections; not kept in the server's memory. */
    Site site;
    boolean layoutValue;

    ReferenceValue(String definitionId, String definitionName, Site site)
    {
        this.definitionId = definitionId;
        this.definitionName = definitionName;
        this.site = site;
    }

    public int getType()
    {
        return type;
    }

    /** The section of a section value, or null. */
    public LocalSection getSection()
    {
        if (type != SECTION_VALUE)
            return null;
        if (section != null)
            return section;
        if (valueObjectType == 3005)
            return site.getLocalSection(valueId);
        return site.getSectionById(valueId);
    }

    public ReferenceValue newValue(Document document)
    {
        ReferenceValue value = new ReferenceValue(definitionId, definitionName, site);
        value.type = DOCUMENT_VALUE;
        value.valueId = document.getId();
        value.valueObjectType = 1;
        return value;
    }

    public ReferenceValue newValue(LocalSection localSection)
    {
        ReferenceValue value = new ReferenceValue(definitionId, definitionName, site);
        value.type = SECTION_VALUE;
        value.section = localSection;
        value.valueId = localSection.getId();
        value.valueObjectType = localSection.getObjectType();
        return value;
    }

    public ReferenceValue newValue(String text)
    {
        ReferenceValue value = new ReferenceValue(definitionId, definitionName, site);
        value.type = TEXT_VALUE;
        value.text = text;
        return value;
    }

    public ReferenceValue nullValue()
    {
        return new ReferenceValue(definitionId, definitionName, site);
    }

    /** A copy read in the given site, marked as taken from the layout or not. */
    ReferenceValue bind(Site site, boolean layoutValue)
    {
        ReferenceValue value = new ReferenceValue(definitionId, definitionName, site);
        value.type = type;
        value.valueId = valueId;
        value.valueObjectType = valueObjectType;
        value.text = text;
        value.section = section;
        value.layoutValue = layoutValue;
        return value;
    }

    /** The referencevalue element of the reference values XML. */
    String toXml()
    {
        StringBuffer xml = new StringBuffer("<referencevalue>");
        xml.append(Xml.element("id", definitionId)).append(Xml.element("name", definitionName));
        xml.append(Xml.element("datatype", type == NULL_VALUE ? "0" : (type == TEXT_VALUE ? "3" : "7")));
        xml.append("<iscrvalue>0</iscrvalue>").append(Xml.element("islayoutvalue", layoutValue ? "1" : "0"));
        xml.append(Xml.element("verserid", definitionId));
        if (type == TEXT_VALUE)
            xml.append(Xml.element("value", text));
        else if (type == NULL_VALUE)
            xml.append("<value/>");
        else
            xml.append("<value>").append(Xml.element("id", valueId)).append(Xml.element("objecttype", String.valueOf(valueObjectType))).append("</value>");
        xml.append("<referencedefinition>").append(Xml.element("id", definitionId)).append(Xml.element("verserid", definitionId))
            .append("</referencedefinition>");
        return xml.append("</referencevalue>").toString();
    }
}
