/*
 * Holds the fixed texts of the ctrlf dialogs as public static String constants: OK and Cancel,
 * dialog labels, button labels, dialog sizes and titles, mnemonic letters, list tooltips and the
 * boolean words. Each value is built from a resource key and an English default text. Nearly all
 * pass these to a new WcmString and keep its toString result; AskCancelClearAll instead comes from
 * WcmString.localize. All fields are static final, so each is computed once while the class
 * initializes, in the order written, and then stays the same String.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.toolkit.util.WcmString;

public class WcmUIComponentResource {
	/**
	 * Some well used constants.
	 */
	public static final String OK = new WcmString("client.WcmUIComponentResource.ok", "OK").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String CANCEL = new WcmString("client.WcmUIComponentResource.cancel", "Cancel").toString(); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Labels used in the dialogs.
	 */
	public static final String SELECTED_VALUE = new WcmString("client.WcmUIComponentResource.selected_value", "Selected value:").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The default text ends with three spaces, and those spaces are part of the stored String.
	 */
	public static final String SELECTED_DATETIME = new WcmString("client.WcmUIComponentResource.selected_datetime", "Selected date and time:   ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SELECT_A_DATE = new WcmString("client.WcmUIComponentResource.select_a_date", "Select a date:").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SELECT_A_TIME = new WcmString("client.WcmUIComponentResource.select_a_time", "Select a time:").toString(); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Only the first argument is passed as the key, and the field name plays no part in it, as
	 * avail_node under AVAILABLE_CHOICE shows. A field can therefore be renamed without touching
	 * its key.
	 */
	public static final String AVAILABLE_CHOICE = new WcmString("client.WcmUIComponentResource.avail_node", "Available choices:").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SELECTED_CHOICES = new WcmString("client.WcmUIComponentResource.sel_choices", "Selected choice(s):").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SELECTED_CHOICE = new WcmString("client.WcmUIComponentResource.sel_choice", "Selected choice:").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String AVAILABLE_VALUE = new WcmString("client.WcmUIComponentResource.avail_value", "Available:").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String ENTER_VALUE = new WcmString("client.WcmUIComponentResource.enter_value", "Enter a value:").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SELECT_A_VALUE = new WcmString("client.WcmUIComponentResource.sel_value", "Select a value:").toString();	     //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Labels used by the buttons.
	 */
	public static final String ADD = new WcmString("client.WcmUIComponentResource.add", "Add").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Button captions; the matching mnemonic letters are separate constants further down, so
	 * changing a caption here does not change its mnemonic.
	 */
	public static final String SET = new WcmString("client.WcmUIComponentResource.set", "Set").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String CLEARALL = new WcmString("client.WcmUIComponentResource.clearall", "Clear All").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String CLEAR = new WcmString("client.WcmUIComponentResource.clear", "Clear").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String ADD_ALL = new WcmString("client.WcmUIComponentResource.add_all", "Add all").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String REMOVE = new WcmString("client.WcmUIComponentResource.remove", "Remove").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String REMOVE_ALL = new WcmString("client.WcmUIComponentResource.remove_all", "Remove_all").toString();	     //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Dims used in the dialogs ("width,height").
	 */

	public static final String MVAddRemoveDialogDim = new WcmString("client.WcmUIComponentResource.mvaddremovediagdim", "400,250").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Each size is one String holding two comma-separated numbers, not a pair of ints. For
	 * example, 300,300 has to be split at the comma to get width 300 and height 300.
	 */
	public static final String CalendarDiaglogDim = new WcmString("client.WcmUIComponentResource.calendardiagdim", "300,300").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * CalendarDiaglogDim and SVChoiceListDiaglogDim share the same default of 300 by 300, but each
	 * has its own key.
	 */
	public static final String SVChoiceListDiaglogDim = new WcmString("client.WcmUIComponentResource.svchoiceListdiagdim", "300,300").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String MVDiaglogDim = new WcmString("client.WcmUIComponentResource.mvdiagdim", "300,200").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * SVCalDiaglogDim and MVCalDiaglogDim share a height of 340 and differ only in width, 260
	 * against 400.
	 */
	public static final String SVCalDiaglogDim = new WcmString("client.WcmUIComponentResource.svcaldim", "260,340").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String MVCalDiaglogDim = new WcmString("client.WcmUIComponentResource.mvcaldim", "400,340").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String MVHierCLDiaglogDim = new WcmString("client.WcmUIComponentResource.mvhiercldiagdim", "300,400").toString(); //$NON-NLS-1$ //$NON-NLS-2$

	
	/**
	 * The ChoiceTitle default ends in a space, so text placed straight after it stays one space
	 * apart.
	 */
	public static final String ChoiceTitle = new WcmString("client.WcmUIComponentResource.addremovediagtitle", "Choices for ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String CalendarDialogTitle =  new WcmString("client.WcmUIComponentResource.calendartitle", "Calendar").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String MVDialogTitle =  new WcmString("client.WcmUIComponentResource.mvtitle", "Enter one or more values").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String DateTimeTitle =  new WcmString("client.WcmUIComponentResource.datetimetitle", "Select date and time").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	
	public static final String ChoiceMarkingTitle = new WcmString("client.WcmUIComponentResource.ChoiceMarkingTitle", "Choices for Marking Items").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Built with WcmString.localize rather than by constructing a WcmString and calling toString,
	 * yet still fixed once as a static String.
	 */
	public static final String AskCancelClearAll = WcmString.localize("client.WcmUIComponentResource.askCancelClearAll", "Do you want to clear all the items?");

	/**
	 * Accessibility Labels
	 */
	
	public static final String addMonic = new WcmString("client.WcmSecurityResource.addMonic", "A").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Mnemonic letters are one-character Strings; clearMonic is a lowercase r, distinct from the
	 * uppercase R of removeMonic.
	 */
	public static final String setMonic = new WcmString("client.WcmSecurityResource.setMonic", "S").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String removeMonic = new WcmString("client.WcmSecurityResource.removeMonic", "R").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String clearMonic = new WcmString("client.WcmSecurityResource.clearMonic", "r").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String clearAllMonic = new WcmString("client.WcmSecurityResource.clearallMonic", "A").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String okMonic = new WcmString("client.WcmSecurityResource.okMonic", "O").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String cancelMonic = new WcmString("client.WcmSecurityResource.cancelMonic", "C").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	
	
	/**
	 * WcmUpDownDeleteBtnPanel uses moveItemUp, moveItemDown and deleteItem as the tooltips of its
	 * toolbar buttons.
	 */
	public static final String moveItemUp = new WcmString("client.WcmUIComponentResource.moveItemUpTooltip", "Move item up").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String moveItemDown = new WcmString("client.WcmUIComponentResource.moveItemDownTooltip", "Move item down").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String addItem = new WcmString("client.WcmUIComponentResource.addItemTooltip", "add item").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String deleteItem = new WcmString("client.WcmUIComponentResource.deleteItemTooltip", "Delete item").toString(); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	* Boolean Strings
	*/
	public static final String trueString = new WcmString("client.WcmUIComponentResource.trueString", "true").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String falseString = new WcmString("client.WcmUIComponentResource.falseString", "false").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Static fields initialize in the order written, so trueString and falseString are already set
	 * when this array is built. Moving the array above them would fill it with nulls. Index 0
	 * holds the true text and index 1 the false text.
	 */
	public static final String[] boolStrings = {WcmUIComponentResource.trueString, WcmUIComponentResource.falseString};
}
