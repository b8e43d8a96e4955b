package com.fentanix.wcm.apps.client.util;

import java.awt.event.ActionEvent;
import java.util.EventListener;

import javax.swing.JComponent;

//Listener notified when editing of a control stops.
public interface WcmCtrlfActionListener extends EventListener {
	/**
	 * Receives the component whose editing stopped and the triggering action.
	 */
	public void ctrlEditingStopped(JComponent cell, ActionEvent e);
}
