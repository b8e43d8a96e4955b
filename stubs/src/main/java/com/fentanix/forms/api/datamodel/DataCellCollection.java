// Stand-in for the forms product's DataCellCollection: the cells of a form's data.
package com.fentanix.forms.api.datamodel;

import java.util.Vector;

public class DataCellCollection
{
    private Vector cells = new Vector();

    public void add(DataCell cell)
    {
        cells.add(cell);
    }

    public int count()
    {
        return cells.size();
    }

    public DataCell get(int index)
    {
        return (DataCell) cells.get(index);
    }

    /** The cell with this symbolic name, or null. */
    public DataCell find(String symbolicName)
    {
        for (int i = 0; i < cells.size(); i++)
        {
            DataCell cell = (DataCell) cells.get(i);
            if (cell.getSymbolicName().equals(symbolicName))
                return cell;
        }
        return null;
    }
}
