// Stand-in for the forms product's Template: a form template read from its XML content.
//
// The template XML this stand-in reads:
//   <formtemplate>
//     <workpage name=".." displayname=".." description=".." width="12240" height="15840" tabvisible="true">
//       <cell name=".." displayname=".." datatype="Text|Number|Boolean|Date|Time|..."
//             entrytype="Optional|Required|DisplayOnly" multivalue="false" extent="20"
//             published="true" choicelist="listName"/>
//     </workpage>
//     <page ...> <cell .../> </page>                    (any number, in tab order)
//     <choicelist name=".."><choice>..</choice>...</choicelist>
//     <toolbar position="top|bottom|both|none">
//       <button name=".." label=".." tooltip=".." icon="url" code="script"/>
//     </toolbar>
//     <formdata> <cell name=".."><value>..</value></cell> </formdata>   (initial data)
//   </formtemplate>
// Page sizes are in template units of 1152 to the inch.
package com.fentanix.forms.api.templatemodel;

import com.fentanix.forms.api.types.ToolbarPosition;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Template
{
    private Page workPage;
    private PageCollection pages = new PageCollection();
    private CellCollection cells = new CellCollection();
    private Map choiceLists = new HashMap();
    private Vector toolbarButtons = new Vector();
    private ToolbarPosition toolbarPosition = ToolbarPosition.Top;
    private Element initialData;

    public Template(Document xml)
    {
        Element root = xml.getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            String tag = e.getTagName();
            if (tag.equals("workpage"))
                workPage = new Page(e);
            else if (tag.equals("page"))
                pages.add(new Page(e));
            else if (tag.equals("choicelist"))
                choiceLists.put(e.getAttribute("name"), childTexts(e, "choice"));
            else if (tag.equals("toolbar"))
                readToolbar(e);
            else if (tag.equals("formdata"))
                initialData = e;
        }
        if (workPage == null)
            throw new IllegalArgumentException("The form template has no work page.");
        addCells(workPage);
        for (int i = 0; i < pages.count(); i++)
            addCells(pages.get(i));
    }

    private void addCells(Page page)
    {
        CellCollection pageCells = page.getCells();
        for (int i = 0; i < pageCells.count(); i++)
            cells.add(pageCells.get(i));
    }

    private void readToolbar(Element toolbar)
    {
        String position = attribute(toolbar, "position", "top");
        toolbarPosition = ToolbarPosition.valueOf(Character.toUpperCase(position.charAt(0)) + position.substring(1).toLowerCase());
        for (Node n = toolbar.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ((Element) n).getTagName().equals("button"))
            {
                Element b = (Element) n;
                String name = b.getAttribute("name");
                toolbarButtons.add(new String[] { name, attribute(b, "label", name), attribute(b, "tooltip", null),
                        attribute(b, "icon", null), attribute(b, "code", null) });
            }
        }
    }

    public Page getWorkPage()
    {
        return workPage;
    }

    public PageCollection getPages()
    {
        return pages;
    }

    /** All cells: those of the work page, then those of the other pages. */
    public CellCollection getCells()
    {
        return cells;
    }

    /** The choices of the template choice list with this name, or null. */
    public String[] getChoiceList(String name)
    {
        return (String[]) choiceLists.get(name);
    }

    /** The template's own toolbar buttons, each {name, label, tooltip, icon url, script}. */
    public Vector getToolbarButtons()
    {
        return toolbarButtons;
    }

    public ToolbarPosition getToolbarPosition()
    {
        return toolbarPosition;
    }

    /** The template's initial data (a formdata element), or null. */
    public Element getInitialData()
    {
        return initialData;
    }

    static String attribute(Element e, String name, String defaultValue)
    {
        String value = e.getAttribute(name);
        return (value.length() == 0) ? defaultValue : value;
    }

    static String[] childTexts(Element e, String tag)
    {
        Vector texts = new Vector();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag))
                texts.add(n.getTextContent());
        }
        return (String[]) texts.toArray(new String[texts.size()]);
    }
}
