/*
 * Wraps another icon and paints it shifted right by 10 pixels per depth level, reporting the extra
 * width so that nested entries line up indented; with no wrapped icon it reports zero size.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class WcmDlgIndentIcon implements Icon
{
	private static final int SPACE  = 10;
	private Icon             m_icon = null;
	int                       m_depth = 0;

	public void setIcon (Icon icon)
	{
		if (icon != null)
			m_icon = icon;
	}

	public void setDepth (int nDepth)
	{
		if (nDepth >= 0)
			m_depth = nDepth;
	}

	public int getIconHeight()
	{
		if (m_icon != null)
			return m_icon.getIconHeight();
		return 0;
	}

	public int getIconWidth()
	{
		// Example: a 16-pixel icon at depth 3 reports 16 + 3 * 10 = 46.
		if (m_icon != null)
			return m_icon.getIconWidth() + m_depth * SPACE;
		return 0;
	}

	public void paintIcon (Component c, Graphics g, int x, int y)
	{
		if (m_icon != null)
			m_icon.paintIcon(c, g, x + m_depth * SPACE, y);
	}
}
