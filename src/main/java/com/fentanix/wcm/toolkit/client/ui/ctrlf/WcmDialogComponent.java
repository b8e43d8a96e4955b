package com.fentanix.wcm.toolkit.client.ui.ctrlf;

/**
 * Interface of the value-editing dialogs that WcmDialogFactory builds for the ctrlf controls.
 */
public interface WcmDialogComponent {

	/**
	 * Shows the modal dialog and returns when it is hidden.
	 * @return WcmUIComponentConstants.STATUS_OK or STATUS_CANCEL
	 */
	public int showDialog();

	/**
	 * Returns the value edited in the dialog, read after showDialog returned STATUS_OK.
	 */
	public Object getData();
}
