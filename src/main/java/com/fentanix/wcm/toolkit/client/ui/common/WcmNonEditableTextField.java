package com.fentanix.wcm.toolkit.client.ui.common;

import java.awt.Font;

import javax.swing.JTextField;

/**
 * Class WcmNonEditableTextField creates a textfield,
 * that is not able to edit & not able to get focus
 *
 */
public class WcmNonEditableTextField extends JTextField {
	public WcmNonEditableTextField(){
		setEditable(false);
		// Keeps the inherited font family and size; only the style becomes bold.
		setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
	}
	public boolean isFocusTraversable() {
		return false;
	}
}
