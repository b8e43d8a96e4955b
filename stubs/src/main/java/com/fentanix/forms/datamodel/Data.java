// Stand-in for the forms product's data model: the data of a form. It has one cell for each cell of
// the form's template (or, with no template, one for each cell its data sources name), and takes its
// values from the template's initial data and then from each data source in turn.
package com.fentanix.forms.datamodel;

import com.fentanix.forms.api.datamodel.DataCell;
import com.fentanix.forms.api.datamodel.DataCellCollection;
import com.fentanix.forms.api.templatemodel.CellCollection;
import com.fentanix.forms.api.templatemodel.Template;
import com.fentanix.forms.api.types.CellDataType;
import com.fentanix.forms.api.values.DateValue;
import com.fentanix.forms.api.values.TimeValue;
import com.fentanix.forms.api.values.Value;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Data implements com.fentanix.forms.api.datamodel.Data
{
    private Template template;
    private DataCellCollection cells = new DataCellCollection();

    /**
     * @param template the template, or null
     * @param initialData whether to take the template's initial data
     */
    public Data(Template template, boolean initialData)
    {
        this.template = template;
        if (template != null)
        {
            CellCollection templateCells = template.getCells();
            for (int i = 0; i < templateCells.count(); i++)
                cells.add(new DataCell(templateCells.get(i).getSymbolicName(), templateCells.get(i), null));
            if (initialData && template.getInitialData() != null)
                read(template.getInitialData());
        }
    }

    public DataCellCollection getCells()
    {
        return cells;
    }

    /**
     * Takes the values of a formdata element. Cells the template lacks are added only when there
     * is no template.
     */
    public void read(Element formdata)
    {
        for (Node n = formdata.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element) || !((Element) n).getTagName().equals("cell"))
                continue;
            Element e = (Element) n;
            String name = e.getAttribute("name");
            DataCell cell = cells.find(name);
            if (cell == null)
            {
                if (template != null)
                    continue;
                String type = e.getAttribute("type");
                cell = new DataCell(name, null, CellDataType.valueOf(type.length() > 0 ? type : "Text"));
                cells.add(cell);
            }
            Vector values = new Vector();
            for (Node v = e.getFirstChild(); v != null; v = v.getNextSibling())
            {
                if (v instanceof Element && ((Element) v).getTagName().equals("value"))
                    values.add(toValue(v.getTextContent(), cell.getDataType()));
            }
            boolean multi = (cell.getTemplateCell() != null) ? cell.getTemplateCell().isMultiValue() : values.size() > 1;
            if (values.size() == 0)
                cell.clear();
            else if (multi)
                cell.setValues((Value[]) values.toArray(new Value[values.size()]));
            else
                cell.setValue((Value) values.get(0));
        }
    }

    private static Value toValue(String text, CellDataType type)
    {
        if (text.length() == 0)
            return new Value(text);
        try
        {
            if (type == CellDataType.Number)
                return new Value(Double.parseDouble(text.trim()));
            if (type == CellDataType.Boolean)
                return new Value(text.equalsIgnoreCase("true") || text.equals("1"));
            if (type == CellDataType.Date)
                return new Value(new DateValue(text));
            if (type == CellDataType.Time)
                return new Value(new TimeValue(text));
        }
        catch (IllegalArgumentException e)
        {
            // Text that does not fit the cell type is kept as text, as entered.
        }
        return new Value(text);
    }

    public Document getXml()
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("formdata");
            doc.appendChild(root);
            for (int i = 0; i < cells.count(); i++)
            {
                DataCell cell = cells.get(i);
                Element e = doc.createElement("cell");
                e.setAttribute("name", cell.getSymbolicName());
                e.setAttribute("type", cell.getDataType().toString());
                if (!cell.getValue().isEmpty())
                {
                    Value[] values = cell.getValue().asList();
                    for (int j = 0; j < values.length; j++)
                    {
                        Element v = doc.createElement("value");
                        v.appendChild(doc.createTextNode(values[j].toString()));
                        e.appendChild(v);
                    }
                }
                root.appendChild(e);
            }
            return doc;
        }
        catch (javax.xml.parsers.ParserConfigurationException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
