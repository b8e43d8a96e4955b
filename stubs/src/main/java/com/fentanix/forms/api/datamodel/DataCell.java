// Stand-in for the forms product's DataCell: the value of one form cell.
package com.fentanix.forms.api.datamodel;

import com.fentanix.forms.api.templatemodel.Cell;
import com.fentanix.forms.api.types.CellDataType;
import com.fentanix.forms.api.types.FormatStyle;
import com.fentanix.forms.api.values.Value;

public class DataCell
{
    private String symbolicName;
    private Cell templateCell;
    private CellDataType dataType;
    private Value value = new Value((String) null);

    /**
     * @param templateCell the template cell, or null for a cell read from data with no template
     * @param dataType the type of a cell with no template cell
     */
    public DataCell(String symbolicName, Cell templateCell, CellDataType dataType)
    {
        this.symbolicName = symbolicName;
        this.templateCell = templateCell;
        this.dataType = (templateCell != null) ? templateCell.getDataType() : dataType;
    }

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public Cell getTemplateCell()
    {
        return templateCell;
    }

    public CellDataType getDataType()
    {
        return dataType;
    }

    public Value getValue()
    {
        return value;
    }

    public void setValue(Value value)
    {
        this.value = (value != null) ? value : new Value((String) null);
    }

    public void setValues(Value[] values)
    {
        this.value = new Value(values);
    }

    public void clear()
    {
        this.value = new Value((String) null);
    }

    /** One string per value, in order; an empty value gives "". */
    public String[] formatValues(FormatStyle style)
    {
        Value[] values = value.asList();
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++)
            texts[i] = values[i].toString();
        return texts;
    }
}
