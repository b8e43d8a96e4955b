package com.fentanix.wcm.toolkit.client.ui.dlg;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * WcmDlgDirectoryComboBoxRenderer is used for the file selection dialog for
 * rendering directory entries in the files combo box.
 */
class WcmDlgDirectoryComboBoxRenderer extends DefaultListCellRenderer
{
   /**
    * All cells share one icon. Its depth and image are reset on every call, because each cell is
    * painted before the next is configured.
    */
   private WcmDlgIndentIcon m_indentIcon = null;

   /**
    * Method to return a customized label renderer.
    * @param list of items.
    * @param currentValue is the current value to be rendered.
    * @param nCurrentIndex is the index of current entry.
    * @param bSelected indicates if current entry is selected.
    * @param bFocus indicates if current entry has focus.
    */
   public Component getListCellRendererComponent(JList list, Object currentValue, int nCurrentIndex, boolean bSelected, boolean bFocus)
   {
      super.getListCellRendererComponent(list, currentValue, nCurrentIndex, bSelected, bFocus);
      if ((currentValue != null) && (currentValue instanceof WcmDlgItemImpl))
      {
         WcmDlgItemImpl directory = (WcmDlgItemImpl)currentValue;
         // The item's label replaces the toString text set by the superclass.
         setText(directory.getLabel());

         // Save the directory depth so we can indent the icon properly (we walk
         // up the hierarchy to find this out).
         int nDepth = 0;
         // Index -1 is the closed combo box's own display, drawn at depth 0 with no indent. In the
         // drop-down, root/A/B has depth 2.
         if (nCurrentIndex != -1)
         {
            WcmDlgItemImpl item = directory;
            while (item.getParent() != null)
            {
               nDepth++;
               item = item.getParent();
            }
         }

         // Reset the icon's depth and icon
         if (m_indentIcon == null)
            m_indentIcon = new WcmDlgIndentIcon();
         m_indentIcon.setIcon(directory.getIcon());
         m_indentIcon.setDepth(nDepth);

         setIcon(m_indentIcon);
      }
      else
      {
         // A value that is not an item shows empty text.
         setText("");
      }

      // Return the default renderer
      return this;
   }
}
