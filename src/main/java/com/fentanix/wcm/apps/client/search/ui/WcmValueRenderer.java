/*
 * Turns search-result cell values into display text for a JTable before the default label renderer
 * shows them. WcmPropInfo values are unwrapped through getDisplayValue() only when
 * getUIComponent() is non-null. Dates, Doubles and User objects are then formatted, and any other
 * value passes through as it is. Every other cell value goes straight to DefaultTableCellRenderer.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.User;

import java.awt.Component;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for search-result metadata
 */
public class WcmValueRenderer extends DefaultTableCellRenderer
{
    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        // Ends up null whenever the cell should render blank, because DefaultTableCellRenderer
        // shows null as empty text.
        Object internalValue;
        if (value instanceof WcmPropInfo) 
        {
            WcmPropInfo info = (WcmPropInfo) value;
            if (info.getUIComponent() != null) {
                try 
                {
                    Object tmpValue = info.getDisplayValue();
                    
                    //  add additional checks for other value types i.e.java.util.cal contant need
                    //  to be done here.
                    if (tmpValue instanceof Date) 
                    {
                        //  convert the Date to String value here.
                        //  using local settings
                        internalValue = DateFormat.getInstance().format((Date) tmpValue);
                    } 
                    else if (tmpValue instanceof Double) 
                    {
                        // Uses the default locale's grouping and decimal marks, so 1234.5 becomes
                        // "1,234.5" under a US locale.
                        internalValue = NumberFormat.getInstance().format(((Double) tmpValue).doubleValue());
                    } 
                    else if (tmpValue instanceof User) 
                    {
                    	//  show the user's display name
    					User userObj = (User) tmpValue;
    					// The user's "DisplayName" property string is shown in place of the User
    					// object itself.
    					String val =  new String(userObj.getPropertyStringValue("DisplayName"));				
                        internalValue = val;
                    }
                    else 
                    {
                        internalValue = tmpValue;
                    }
                } 
                catch (Exception ex) 
                {
                    // Any failure while reading or formatting the display value blanks the cell
                    // rather than breaking table painting.
                    internalValue = null;
                }

            } else {
                internalValue = null;
            }

        } 
        else 
        {
            internalValue = value;
        }

        // Preserve table component orientation.
        Component component =
            super.getTableCellRendererComponent(table, internalValue, isSelected, hasFocus, row, column);

        // The returned component is this renderer, which is shared by all cells, so the table's
        // orientation is reapplied on every call to keep right-to-left layouts mirrored.
        component.applyComponentOrientation(table.getComponentOrientation());

        return component;
    }

}
