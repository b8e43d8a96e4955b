// Stand-in for the forms product's template Cell: one field of a form template, read from a
// <cell> element of the template XML (see Template).
package com.fentanix.forms.api.templatemodel;

import com.fentanix.forms.api.types.CellDataType;
import com.fentanix.forms.api.types.CellEntryType;

import org.w3c.dom.Element;

public class Cell
{
    private String symbolicName;
    private String displayName;
    private CellDataType dataType;
    private CellEntryType entryType;
    private boolean multiValue;
    private int extent;
    private boolean published;
    private String choiceListName;

    Cell(Element element)
    {
        symbolicName = element.getAttribute("name");
        displayName = Template.attribute(element, "displayname", symbolicName);
        dataType = CellDataType.valueOf(Template.attribute(element, "datatype", "Text"));
        entryType = CellEntryType.valueOf(Template.attribute(element, "entrytype", "Optional"));
        multiValue = "true".equals(element.getAttribute("multivalue"));
        extent = Integer.parseInt(Template.attribute(element, "extent", "20"));
        published = !"false".equals(element.getAttribute("published"));
        choiceListName = Template.attribute(element, "choicelist", null);
    }

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public CellDataType getDataType()
    {
        return dataType;
    }

    public CellEntryType getEntryType()
    {
        return entryType;
    }

    public boolean isMultiValue()
    {
        return multiValue;
    }

    /** The number of characters (or lines, for a multi-value cell) the cell shows. */
    public int getExtent()
    {
        return extent;
    }

    public boolean isPublished()
    {
        return published;
    }

    /** The name of the template choice list the cell offers, or null. */
    public String getChoiceListName()
    {
        return choiceListName;
    }
}
