package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Cursor;
import java.awt.Frame;

/**
 * Services provided to the tabs of the publishing authoring UI.
 *
 */
interface PublishAuthController
{
	/**
	 * Get the WCM Session
	 * @return The WCM Session
	 */
	public Session getSession();

	/**
	 * Get (and possibly create) the Entire Network item
	 * @return The Entier Network item
	 */
	public WcmDlgItem getEntireNetworkDlgItem() throws WcmException;

	/**
	 * Determines if a driver tab is active or not. Returns false only when a bulk operation with
	 * no lease is in progress
	 * 
	 * @param callerPanel
	 *            Driver tabs should pass a reference to their implementation of PublishAuthPanel
	 * @return false if a Bulk Operation with no lease is in progress and the specified caller tab
	 *         isn't the one displayed. This value will always be true if the caller tab is the one
	 *         displayed, regardless of whether or not there is an active bulk operation.
	 */
	public boolean isTabActive( PublishAuthPanel callerPanel );

	/**
	 * Cancel the checkout of the current Style Template.
	 * 
	 * @return <code>false</code> if operation was canceled, <code>true</code> otherwise
	 */
	public boolean cancelCurrentTemplateCheckout();

	/**
	 * Sets the status bar message.
	 * 
	 * @param msg
	 *            The text to display.
	 * @return The previously set status bar message.
	 */
	public String setStatusBarMsg( String msg );

	/**
	 * Sets the application cursor (but not the wait cursor)
	 * 
	 * @param cursor
	 *            The new application cursor.
	 * @return The previously set application cursor.
	 */
	public Cursor setAppCursor( Cursor cursor );

	/**
	 * Set the cursor to the wait cursor and record both its initial and its new values if its current value
	 * is not already the wait cursor.
	 * 
	 * @return The current (non-wait) cursor for the main application window.
	 */
	public Cursor setWaitCursor();

	/**
	 * Get the current parent frame.
	 * @return The current parent frame.
	 */
	public Frame getParentFrame();

	/**
	 * Validate that:
	 * <ul>
	 *   <li>the specified ObjectStore is connected</li>
	 *   <li>it contains the Publishing Content Server Object</li>
	 *   <li>there are 1 or more installed output formatters (styleTemplates)</li>
	 *   <li>there are one or more templates assigned to tasks for the user</li>
	 * </ul>
	 * if not, notify the user appropriately
	 * 
	 * @param library
	 *            The ObjectStore to test.
	 * @return <code>true</code> if the specified ObjectStore was successfully tested.
	 */
	public boolean validateObjectStoreChangingToWithTabs( VerboseLibrary library );
	
	public WcmSitePrefs getSitePreferences();
}
