package com.fentanix.wcm.toolkit.client.ui.security;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * WcmTable extends JTable and automatically sets the Auto resize mode to
 * AUTORESIZE_OFF. All sizing of the columns is handled by the application.
 * 
 */
public class WcmTable extends JTable
{
    public WcmTable()
    {
        super();
        // Every mode but AUTO_RESIZE_OFF is ignored by the override below, so this call after
        // super() is what moves the table off JTable's default mode.
        setAutoResizeMode(AUTO_RESIZE_OFF);
    }

    public WcmTable(TableModel dm)
    {
        super(dm);
        setAutoResizeMode(AUTO_RESIZE_OFF);
    }

    public WcmTable(TableModel dm, TableColumnModel tbcModel)
    {
        super(dm, tbcModel);
        setAutoResizeMode(AUTO_RESIZE_OFF);
    }

    /**
     * Always sets the resize mode to AUTO_RESIZE_OFF If user try to set this
     * property to AUTO_RESIZE_NEXT_COLUMN or AUTO_RESIZE_LAST_COLUMN, it is
     * ignored.
     */
    public void setAutoResizeMode(int nMode)
    {
        // Any other mode is dropped silently, so no caller can turn automatic column resizing back
        // on.
        if (nMode == AUTO_RESIZE_OFF)
        {
            super.setAutoResizeMode(nMode);
        }
    }

    /**
     * Returns true if the scroll pane is wider than the viewable area of the
     * JTabel.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        // If the table does not have any columns. We will return false.
        if (getColumnModel().getColumnCount() == 0)
        {
            return false;
        }

        // Return true only when the parent is wider than the Table.
        // Otherwise, redraw the header and body of the JTable, since the resize
        // of the window may result in a different number of columns showing.
        boolean bRetVal = getParent().getSize().width > getWidth();

        // Raise each column's preferred width to at least its current width, so columns keep the
        // size they already have when the layout is redone.
        Enumeration e = getColumnModel().getColumns();
        TableColumn tbc;
        while (e.hasMoreElements())
        {
            tbc = (TableColumn) e.nextElement();
            tbc.setPreferredWidth(Math.max(tbc.getWidth(), tbc.getPreferredWidth()));
        }

        return bRetVal;
    }

    /**
     * Returns true if the scroll pane is taller than the viewable area of the
     * JTabel.
     */
    public boolean getScrollableTracksViewportHeight()
    {
        // Example: row height 16, intercell height 1 and 10 rows give 170; if the parent is 200
        // high this returns true and the table fills the viewport height.
        return (getRowHeight() + getIntercellSpacing().height) * getRowCount() < getParent()
                .getSize().height;
    }

    /**
     * Sizes the Width of the column to its header size.
     * 
     * @param column A reference of the TableColumn that we need to size.
     */
    public void sizeColumnWidthToFit(TableColumn column)
    {
        if (column == null)
            return;

        //  Get the header TableCellRenderer of this column.
        TableCellRenderer headerRenderer = column.getHeaderRenderer();

        // Without a renderer set on the column itself, the column is left unsized.
        if (headerRenderer == null)
            return;

        //  Get the Component that displays the header value.
        Component comp = headerRenderer.getTableCellRendererComponent(null, column
                .getHeaderValue(), false, false, 0, 0);
        // Size this column to its header
        if (comp != null)
        {
            // The minimum is set first because setPreferredWidth clamps to the column's min/max,
            // and a stale minimum could override the preferred width.
            column.setMinWidth(comp.getMinimumSize().width);
            column.setPreferredWidth(comp.getPreferredSize().width);
            column.setWidth(column.getPreferredWidth());
        }
    }
}
