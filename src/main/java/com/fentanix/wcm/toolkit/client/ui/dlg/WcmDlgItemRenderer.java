package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.client.ui.WcmDlgIcons;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer class for any cell (in the case of a table) or list item (in
 * the case of a list or comboBox). A DefaultListCellRenderer (or the table
 * cell super-class) does most of the work of inflating and highlighting the
 * item in the cell; then we set the item's label text and an icon into the
 * resulting label
 */
class WcmDlgItemRenderer extends DefaultTableCellRenderer implements ListCellRenderer
{
    /**
     * Created on first list use and reused for every later cell.
     */
    private DefaultListCellRenderer m_listRenderer = null;
    /**
     * One icon object is shared by every cell. Each render overwrites its icons, so it reflects
     * the item rendered last.
     */
    private WcmDlgItemIcon m_idmItemIcon = null;

    /**
     * Renderer for table cells. We let our super-class do the painting of the
     * label, selected or not, and then set the text and icon if the item is a
     * WcmDlgItemImpl. The orientation follows the default locale.
     * 
     * @param table the table that contains the cell
     * @param value the item passed in that this cell holds
     * @param isSelected true means this item is selected
     * @param isFocused true means this item has focus
     * @param row the row member of the cell we're rendering
     * @param column the column member of the cell we're rendering
     * @return the rendering we did (a JLabel in this case)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean isFocused, int row, int column)
    {
        Component renderer =
            super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);
        updateRenderer(renderer, value);
        // Table cells take their orientation from the default locale, not from the table; list
        // cells are not reoriented here.
        renderer.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
        return renderer;
    }

    /**
     * Renderer for lists and combo boxes. If necessary, create a listRenderer
     * object, and tell it to do the hard work, let it return the rendered item
     * (a JLabel). Then set the text into the label, and set the icon into the label.
     * <p>
     * @param list the list that contains the item
     * @param value the Object this item holds
     * @param index row in the cell
     * @param isSelected true means this item is selected
     * @param cellHasFocus true means this item has focus
     * @return the rendering we did (a JLabel in this case)
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {

        if (m_listRenderer == null)
        {
            m_listRenderer = new DefaultListCellRenderer();
        }

        Component renderer = m_listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        updateRenderer(renderer, value);

        return renderer;
    }

    /**
     * Find the text and set it in the label, and find the icon with which to set it in the label.
     * @param renderer the label component to update
     * @param value item value
     */
    private void updateRenderer(Component renderer, Object value) {

        // Values that are not WcmDlgItemImpl keep the text the base renderer set and get no item
        // icon.
        if (null == renderer || value == null || !(value instanceof WcmDlgItemImpl))
        {
            if (renderer == this)
                setIcon(null);
            return;
        }
        WcmDlgItemImpl item = (WcmDlgItemImpl) value;
        ((JLabel)renderer).setText(item.getLabel());

        if (m_idmItemIcon == null)
            m_idmItemIcon = new WcmDlgItemIcon();

        m_idmItemIcon.setIcon(item.getIcon());

        // items of type 4 show their own checked-out icon; all other items
        //  get the small type icon 12 beside their icon
        if (item.getItemType() == 4)
            m_idmItemIcon.setCheckedOutIcon(item.getCheckedOutIcon());
        else
            m_idmItemIcon.setCheckedOutIcon(WcmDlgIcons.getSmallTypIcon(12));
        ((JLabel)renderer).setIcon(m_idmItemIcon);
    }
}
