package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import java.awt.event.MouseEvent;

/**
 * WcmMouseActionListener is an interface for classes interested in listening
 * to mouse selection events (i.e. double click of a mouse).
 */
public interface WcmMouseActionListener {
	/**
	 * Called with the mouse event of a double click on an item.
	 */
	public void doubleClickedItem(MouseEvent evt);
}
