/*
 * Renders table cells that hold a ClassDescription by showing its DisplayName property through the
 * default label renderer; any other value is rendered unchanged.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.ClassDescription;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Render a class by displaying the class's DisplayName property.
 */
public class WcmClassCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Create a new WcmClassCellRenderer.
     */
    public WcmClassCellRenderer()
    {
    }

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        if (value instanceof ClassDescription)
        {
            Object internalValue = null;
            ClassDescription info = (ClassDescription)value;
            if (info != null)
            {
                try
                {
                    // Any exception from reading the property is swallowed, which leaves
                    // internalValue null so the cell shows blank rather than breaking the table
                    // paint.
                    internalValue = info.getPropertyStringValue("DisplayName");
                }
                catch(Exception ex)
                {
                    //Display empty string instead of null
                    internalValue = null;
                }
            }

            // The superclass still applies selection colours and the focus border; only the
            // displayed value is swapped for the name.
            return super.getTableCellRendererComponent(table, internalValue, isSelected, hasFocus,
                row, column);
        }

        // Handle nulls and non-reference values normally.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
