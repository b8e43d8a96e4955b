/*
 * Renders Boolean table cells as a centred check box, and hands any other value, including null,
 * to the default label renderer. The box takes the table's selection or normal background. When
 * the cell has focus, it shows the look-and-feel focus border on a white background.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for a Boolean Cell
 *      
 */
public class WcmBoolTableCellRenderer extends DefaultTableCellRenderer
{
	  /**
	   * One check box is reused for every Boolean cell, so each call must reset its selection,
	   * background and border, or settings from the last cell painted would carry over.
	   */
	  private JCheckBox _checkBox = new JCheckBox();

    /**
     * Create a new WcmBoolTableCellRenderer.
     */
	  public WcmBoolTableCellRenderer()
    {
	      _checkBox.setHorizontalAlignment(CENTER);
    }

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int col)
    {
        if (value instanceof Boolean)
        {
            _checkBox.setBackground(isSelected ? table.getSelectionBackground() :
            	table.getBackground());

            if (hasFocus)
	    	      {
	    		      _checkBox.setBorderPainted(true);
				          _checkBox.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				          // White replaces the selection or normal background set above, so a
				          // focused cell always paints white.
				          _checkBox.setBackground(Color.white);
    			    }
    		    	else
    		    		_checkBox.setBorderPainted(false);

             boolean bValue = ((Boolean)value).booleanValue();
             _checkBox.setSelected(bValue);

             return _checkBox;
        }

        // Handle nulls and non-Boolean values normally.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    }
}
