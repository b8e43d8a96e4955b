package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.util.WcmException;

/**
 * Interface for defining special functionality for maintaining 
 * WindowIDs to a client page.
 * 
 *
 */

public interface WindowIDFactory {
	/**
	 * Given a window context, return the next WindowID for a popup window.
	 * This factory provides a way to pass along 
	 * special context such as data store values, access roles, etc. that might be
	 * needed.
	 * @param originWindowID the context of the originating window
	 * @throws WcmException
	 */
	public WindowID getNextPopupWindowID(WindowIDContext originWindowID) throws WcmException;
}
