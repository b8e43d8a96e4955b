package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse listener that passes a double click with the left button on to a
 * WcmMouseActionListener.
 */
public class WcmMouseAdapter extends MouseAdapter {

	private WcmMouseActionListener listener;

	public WcmMouseAdapter(WcmMouseActionListener listener) {
		this.listener = listener;
	}

	public void mouseClicked(MouseEvent e) {
		// The event's source is the component clicked, which the listener uses to tell its lists
		// apart.
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && listener != null)
			listener.doubleClickedItem(e);
	}
}
