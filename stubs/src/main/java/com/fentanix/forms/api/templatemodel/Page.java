// Stand-in for the forms product's template Page: a page of a form template with its cells,
// read from a <page> or <workpage> element of the template XML (see Template).
package com.fentanix.forms.api.templatemodel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Page
{
    private String symbolicName;
    private String displayName;
    private String description;
    private float width;
    private float height;
    private boolean tabVisible;
    private CellCollection cells = new CellCollection();

    Page(Element element)
    {
        symbolicName = element.getAttribute("name");
        displayName = Template.attribute(element, "displayname", symbolicName);
        description = Template.attribute(element, "description", "");
        width = Float.parseFloat(Template.attribute(element, "width", "0"));
        height = Float.parseFloat(Template.attribute(element, "height", "0"));
        tabVisible = !"false".equals(element.getAttribute("tabvisible"));
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ((Element) n).getTagName().equals("cell"))
                cells.add(new Cell((Element) n));
        }
    }

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDescription()
    {
        return description;
    }

    /** The page width in template units (1152 to the inch). */
    public float getWidth()
    {
        return width;
    }

    /** The page height in template units (1152 to the inch). */
    public float getHeight()
    {
        return height;
    }

    public boolean isTabVisible()
    {
        return tabVisible;
    }

    public CellCollection getCells()
    {
        return cells;
    }
}
