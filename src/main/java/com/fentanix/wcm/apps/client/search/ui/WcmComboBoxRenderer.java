/*
 * Draws combo box entries that are ImageIcons as the icon beside its description text, and any
 * other value as a blank cell. The layout direction given to the constructor is applied on every
 * render call.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.awt.Component;
import java.awt.ComponentOrientation;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * A list cell renderer for JComboBoxes that shows ImageIcon items with their description as text.
 */
class WcmComboBoxRenderer extends DefaultListCellRenderer
{
	private ComponentOrientation componentOrientation;
	public WcmComboBoxRenderer(ComponentOrientation componentOrientation) {
		this.componentOrientation = componentOrientation;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		applyComponentOrientation(componentOrientation);

		if (value != null && value instanceof ImageIcon) 
		{
			ImageIcon mode = (ImageIcon) value;
			setText(mode.getDescription());
			setIcon(mode);
		}
		else
		{
			// Both text and icon are cleared, so a value that is not an icon shows nothing from
			// the superclass.
			setText("");
			setIcon(null);
		}

		return this;
	}
}
