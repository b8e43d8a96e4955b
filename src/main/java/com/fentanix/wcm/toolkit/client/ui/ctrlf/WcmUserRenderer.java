/*
 * Renders User entries of a list or combo box by their DisplayName property and sets the list
 * tooltip to the user's name. Other values keep the text set by DefaultListCellRenderer.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.User;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class WcmUserRenderer extends DefaultListCellRenderer{
	@Override
	public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Object internalValue = value;
		if (null != value) {
			if (value instanceof User) {
				User info = (User) value;
				if (null != info){
					try {
						String display = new String(info.getPropertyStringValue("DisplayName"));
						setText(display);
						// Index -1 is the display cell of a closed combo box, so only popup rows
						// change the tooltip.
						if (-1 < index) {
							list.setToolTipText(info.getName());
						}
					} catch (Exception ex) {
						setText(new String(("")));
					}
				} else {
					setText(new String(("")));
				}
			}
		}
		return this;
	}
}
