package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.client.ui.WcmDlgIcons;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Serves both tables and lists. List cells go to a separate DefaultListCellRenderer because this
 * object is itself the table cell label.
 */
class WcmDlgItemRenderer extends DefaultTableCellRenderer implements ListCellRenderer
{
  // class data
  private DefaultListCellRenderer m_listRenderer = null;
  /**
   * One icon object is shared by all cells and reconfigured before each cell is returned for
   * painting.
   */
  private WcmDlgItemIcon m_idmItemIcon = null;

  ////////////////////// constructor ///////////////////////////
  /**
  *  Class constructor.
  */
  public WcmDlgItemRenderer()
  {
  }


  ///////////////////// public implementation ////////////////////
  /**
  *  Return a TableCellRenderer (as a Component) for the given parameters.
  *
  *  @param table        table of characteristics for the given cell
  *  @param value        value of the cell data
  *  @param isSelected   flag for cell selection
  *  @param hasFocus     flag for focus
  *  @param row          row of the cell
  *  @param column       position of cell in a row
  *  @return Component   the table cell renderer
  */
  public Component getTableCellRendererComponent(JTable table, Object value,
                                              boolean isSelected,
                                              boolean hasFocus,
                                              int row, int column)
  {
    Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    updateRenderer(renderer, value);

    return renderer;
  }

  /**
  * Return a ListCellRenderer (as a Component) for the given parameters.
  *
  * @param list list to get the renderer type
  * @param value the object to put in the list
  * @param index the location to place it
  * @param isSelected is the item selected
  * @param cellHasFocus has focus
  * @return the ListCellrenderer to return
  */
  public Component getListCellRendererComponent(JList list, Object value,
                                                int index, boolean isSelected, boolean cellHasFocus)
  {
    // instantiate objects on demand
    if (m_listRenderer == null) {
      m_listRenderer = new DefaultListCellRenderer();
    }
    Component renderer = m_listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    updateRenderer(renderer, value);

    return renderer;
  }

  private void updateRenderer(Component renderer, Object value)
  {
    // Other values keep the default renderer's text and get no icon. The JLabel cast holds because
    // both default renderers are JLabel subclasses.
    if ((renderer != null) && (value != null) && (value instanceof WcmDlgItemImpl))
    {
        WcmDlgItemImpl item = (WcmDlgItemImpl)value;

        // update the icon and text
        ((JLabel)renderer).setText(item.getLabel());
        if (m_idmItemIcon == null) {
          m_idmItemIcon = new WcmDlgItemIcon();
        }

        m_idmItemIcon.setIcon(item.getIcon());
        // items of type 4 draw their own checked-out icon next to the item's icon
        if (item.getItemType() == 4) {
          m_idmItemIcon.setCheckedOutIcon( item.getCheckedOutIcon());
        }
        // other items draw the small icon of type 12 in that place
        else {
          m_idmItemIcon.setCheckedOutIcon(WcmDlgIcons.getSmallTypIcon(12));
        }
        ((JLabel)renderer).setIcon(m_idmItemIcon);
    }
    else if (renderer == this) {
        setIcon(null);
    }
  }
}
