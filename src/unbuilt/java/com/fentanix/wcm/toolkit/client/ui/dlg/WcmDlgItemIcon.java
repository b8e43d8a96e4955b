package com.fentanix.wcm.toolkit.client.ui.dlg;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
*
*  Icon used to represent renditions in the file dialog
*/
class WcmDlgItemIcon implements Icon
{
  /**
   * Width reserved on the left for the checked-out icon. getIconWidth adds it so the item icon
   * drawn at x + SPACE fits within the reported width.
   */
  private static final int SPACE = 16;
  private Icon m_icon = null;
  private Icon m_checkedOutIcon = null;

  //////////////// public implementation //////////////////////
  /**
  *   Set the item's icon; a null icon is ignored.
  */
  public void setIcon(Icon icon)
  {
    // The previous icon stays, which matters because the renderer reuses one instance for many
    // cells.
    if (icon != null) {
      m_icon = icon;
    }
  }

  /**
  *   Provide a checked-out icon overlay; a null icon is ignored.
  */
  public void setCheckedOutIcon( Icon icon)
  {
    if (icon != null) {
      m_checkedOutIcon = icon;
    }
  }

  /**
  * Gets the icon's height.
  *
  */
  public int getIconHeight()
  {
    if (m_icon != null) {
      return m_icon.getIconHeight();
    }

    // Without an item icon the reported size is 0 x 0, even when a checked-out icon is set.
    return 0;
  }

  /**
  * Gets the icon's width, including the space for the checked-out icon.
  *
  */
  public int getIconWidth()
  {
    if (m_icon != null) {
      return m_icon.getIconWidth() + SPACE;
    }

    return 0;
  }

  /**
  *   Draw two icons on the screen.
  */
  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    if (m_checkedOutIcon != null) {
      m_checkedOutIcon.paintIcon(c, g, x, y);
    }
    if (m_icon != null) {
      m_icon.paintIcon(c, g, x + SPACE, y);
    }
  }
}
