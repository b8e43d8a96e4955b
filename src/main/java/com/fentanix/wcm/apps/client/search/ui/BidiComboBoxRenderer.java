package com.fentanix.wcm.apps.client.search.ui;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer for combo boxes that lays out each item in the orientation of the list,
 * or, while the list has none set, in that of the default locale, so right-to-left text is
 * shown properly.
 */
public class BidiComboBoxRenderer extends DefaultListCellRenderer
{
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		ComponentOrientation orientation = list.getComponentOrientation();
		if (orientation == ComponentOrientation.UNKNOWN)
			orientation = ComponentOrientation.getOrientation(Locale.getDefault());
		// Applied on every call because this one component renders every cell.
		applyComponentOrientation(orientation);

		return this;
	}
}
