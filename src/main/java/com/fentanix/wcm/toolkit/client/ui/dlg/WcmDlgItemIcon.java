package com.fentanix.wcm.toolkit.client.ui.dlg;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon renderer class for any tree items -- the setIcon and setCheckedOutIcon
 * methods set the icon and checked-out icon before painting occurs
 */
class WcmDlgItemIcon implements Icon
{
    /**
     * Width reserved for the checked-out icon, which is drawn to the main icon's left.
     */
    private static final int SPACE = 16;
    private Icon m_icon = null;         // the basic icon to use for this item
    private Icon m_checkedOutIcon = null;   // the icon to present if checked out

    /**
     * Sets the attached icon
     * @param icon the icon to draw
     */
    public void setIcon(Icon icon)
    {
        // A null argument keeps the previously set icon.
        if(icon != null)
            m_icon = icon;
    }

    /**
     * Sets the checked-out icon
     * @param icon the icon to draw
     */
    public void setCheckedOutIcon(Icon icon)
    {
        if(icon != null)
            m_checkedOutIcon = icon;
    }


    /**
     * Simple height of the icon image
     * @return the height, in pixels, of the icon you will paint
     */
    public int getIconHeight()
    {
        // Height comes only from the main icon; it is 0 when there is none, even if a checked-out
        // icon is set.
        if(m_icon != null)
            return m_icon.getIconHeight();
        return 0;
    }


    /**
     * Width of the icon image plus the width of a space
     * @return the width of the icon plus some space
     */
    public int getIconWidth()
    {
        // For example, a 16-pixel-wide main icon reports 32.
        if(m_icon != null)
            return m_icon.getIconWidth() + SPACE;
        return 0;
    }


    /**
     * Paints two icons, the checked-out icon and the main icon. The checked-out
     * icon is painted first at the given position; in left-to-right orientation
     * the main icon is shifted right by SPACE.
     *
     * @param c the target component on which to draw
     * @param g the graphics object for drawing
     * @param x x coordinate of the upper-left corner of the area to paint in
     * @param y y coordinate of the upper-left corner of the area to paint in
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // draw the checked-out icon FIRST so it's behind and to the left
        if (m_checkedOutIcon != null)
            m_checkedOutIcon.paintIcon(c, g, x, y);
        if(m_icon != null) {
            // In right-to-left orientation the main icon is drawn at x, the same spot as the
            // checked-out icon.
            m_icon.paintIcon(c, g, x + (c.getComponentOrientation().isLeftToRight()? SPACE:0), y);
        }
    }
}
