/*
 * Declares the contract for repository dialogs: setters for title, button text hints, browse mode,
 * visible object stores, mime type and file name; showDialog, which takes a parent container and
 * returns an int; and getters for the selected item and mode. The constants form separate groups
 * (browse modes, result codes, open actions, save-as) whose values overlap.
 */
package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Container;

public interface WcmDlg
{

	public static final int BROWSE_TO_CHOOSE = 1;

	public static final int BROWSE_TO_OPEN = 2;

	public static final int BROWSE_TO_SAVE = 3;

	public static final int BROWSE_TO_DELETE = 4;

	public static final int BROWSE_WITH_OTHERS = 5;
	
	/**
	 * OTHERS shares the value 2 with BROWSE_TO_OPEN and OPEN_COPY, so compare it only against
	 * values from its own group.
	 */
	public static final int OTHERS = 2;

	public static final int CANCEL = 1;

	public static final int OK = 0;

	public static final int ERROR = -1;

	public static final int OPEN_NOACTION = 0;

	public static final int OPEN_CHECKOUT = 1;

	public static final int OPEN_COPY = 2;

	public static final int SAVEAS_DOC = 0;

	public int getSelectedMode();

	public WcmDlgItem getSelectedItem();

	public void setTitle(String title);

	public void setButtonMnemonic(String mnemonic);

	public void setButtonTooltip(String tooltipText);

	public void setBrowseMode(int browseMode);

	public void setVisibleObjectStores(ObjectStores objsToBelisted) throws WcmException;

	public void setMimeType(String mimeType);
	
	public int showDialog(Container container) throws WcmException ;

	public void setFilename(String filename) throws WcmException ;

}
