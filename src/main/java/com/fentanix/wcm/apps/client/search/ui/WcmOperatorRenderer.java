package com.fentanix.wcm.apps.client.search.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a WcmPropInfo as its operator value. An info with no operator component yet renders as a
 * null value, and any other value renders unchanged.
 */
public class WcmOperatorRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Holds what is actually being rendered.
        Object internalValue = null;

        // Is the value passed in a WcmPropInfo object?
        if (value instanceof WcmPropInfo) {

            // Save the object.
            WcmPropInfo info = (WcmPropInfo) value;

            // Is the control factory component available?
            if (info.getOperatorUIComponent() != null) {

                // Set the internal value.
                try {
                    internalValue = info.getOperator();
                }

                // Set the internal value.
                catch (Exception ex) {
                    // getOperator already catches its own errors and returns "", so this only
                    // covers anything else it throws.
                    internalValue = null;
                }
            }
        }

        // Just assign as is if not a WcmPropInfo object.
        else {
            internalValue = value;
        }

        Component component = super.getTableCellRendererComponent(table, internalValue, isSelected, hasFocus, row, column);
        // The renderer is the component super returns, so the orientation set here applies to the
        // returned cell.
        this.applyComponentOrientation(table.getComponentOrientation());
        return component;

    }
}
