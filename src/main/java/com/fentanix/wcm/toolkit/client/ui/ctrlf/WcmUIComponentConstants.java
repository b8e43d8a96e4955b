package com.fentanix.wcm.toolkit.client.ui.ctrlf;

/**
 * Constants used by UI components.
 */
public class WcmUIComponentConstants {
	/**
		Constant denotes OK or OK was clicked.
	*/
	public static final int STATUS_OK = 0;
	/**
		Constant denotes Cancel or Cancel was clicked.
	*/
	public static final int STATUS_CANCEL = 1;
}
