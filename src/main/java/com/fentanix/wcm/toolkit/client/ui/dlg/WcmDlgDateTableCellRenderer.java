package com.fentanix.wcm.toolkit.client.ui.dlg;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for date columns: a Calendar value is shown as date and time in the
 * default locale's format, and, as with the other renderers here, the orientation follows the
 * default locale.
 */
class WcmDlgDateTableCellRenderer extends DefaultTableCellRenderer
{
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                  boolean isFocused, int row, int column)
   {
      Component renderer =
         super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);
      renderer.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
      return renderer;
   }

   protected void setValue(Object value)
   {
      // Any other value, including null, is shown as the superclass shows it.
      if (value instanceof Calendar)
         setText(DateFormat.getDateTimeInstance().format(((Calendar)value).getTime()));
      else
         super.setValue(value);
   }
}
