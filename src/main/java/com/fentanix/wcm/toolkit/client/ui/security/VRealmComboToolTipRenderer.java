/*
 * Draws each list cell as a VerboseRealm's display name, or any other value's toString, and puts a
 * selected realm's full string into the list's tool tip.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.apps.client.util.api.VerboseRealm;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class VRealmComboToolTipRenderer extends DefaultListCellRenderer {
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());

			// Index -1 is a combo box's closed display area, so only popup rows set the tool tip.
			if (-1 < index)
				if ( (value instanceof VerboseRealm) && (value != null)) {
					list.setToolTipText( ( (VerboseRealm) value).toString());
				}
		}
		else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		setFont(list.getFont());
		if (value == null)
			setText(" "); // one space, not empty
		else if (value instanceof VerboseRealm)
			setText( ( (VerboseRealm) value).getDispName());
		else
			setText(value.toString());

		// One label serves every cell, so each call resets colors, font and text.
		return this;
	}

}
