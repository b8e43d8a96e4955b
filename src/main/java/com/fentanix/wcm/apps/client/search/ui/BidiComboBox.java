/*
 * Combo box that applies the given orientation to itself and its children, then installs a
 * BidiComboBoxRenderer.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.awt.ComponentOrientation;

import javax.swing.JComboBox;

public class BidiComboBox extends JComboBox {
    
    
	public BidiComboBox(ComponentOrientation componentOrientation) {
	    super();
	    applyComponentOrientation(componentOrientation);
	    setRenderer(new BidiComboBoxRenderer());
	}
}
