// Stand-in for the forms product's CellCollection: the cells of a template or a page, in template order.
package com.fentanix.forms.api.templatemodel;

import java.util.Vector;

public class CellCollection
{
    private Vector cells = new Vector();

    void add(Cell cell)
    {
        cells.add(cell);
    }

    public int count()
    {
        return cells.size();
    }

    public Cell get(int index)
    {
        return (Cell) cells.get(index);
    }

    /** The cell with this symbolic name, or null. */
    public Cell find(String symbolicName)
    {
        for (int i = 0; i < cells.size(); i++)
        {
            Cell cell = (Cell) cells.get(i);
            if (cell.getSymbolicName().equals(symbolicName))
                return cell;
        }
        return null;
    }
}
