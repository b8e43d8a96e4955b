package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSelectUserDialog;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

/**
 * Builds the value-editing dialogs for the ctrlf controls. Every method picks the constructor by
 * the runtime type of parent. A Frame or Dialog becomes the dialog's owner; any other Container,
 * or null, gives a dialog with no owner.
 */
public class WcmDialogFactory {
	/**
	 * Return a SingleValue Calendar Dialog
	 * @param parent
	 * @param propDescr
	 * @return
	 */
	public static WcmDialogComponent getCalendarDialog(Container parent, VerbosePropertyDescription propDescr)
	{
		if (parent instanceof Frame)
		{
			return new WcmCalendarDialog((Frame)parent, propDescr);		
		}
		if (parent instanceof Dialog)
		{
			return new WcmCalendarDialog((Dialog)parent, propDescr);
		}
		// The (Frame) cast on null selects the Frame constructor overload.
		return new WcmCalendarDialog((Frame)null, propDescr);
	}

	/**
	 * Return a MultiValue Calendar Dialog
	 * @param parent
	 * @param propDescr
	 * @param mvCtrl
	 * @return
	 */
	public static WcmDialogComponent getMVCalendarDialog(Container parent,
			VerbosePropertyDescription propDescr, WcmMVCtrl mvCtrl)
	{
		if (parent instanceof Frame)
		{
			return new WcmMVCalendarDialog((Frame)parent, propDescr, mvCtrl);		
		}
		if (parent instanceof Dialog)
		{
			return new WcmMVCalendarDialog((Dialog)parent, propDescr, mvCtrl);
		}
		// Unlike most methods here, this fallback passes the Container itself. WcmMVCalendarDialog
		// then uses no owner but still positions and orients itself against it.
		return new WcmMVCalendarDialog(parent, propDescr, mvCtrl);
	}

	/**
	 * Return A SingleVlaue Calendar Dialog Integrated into Panel
	 * @param parent
	 * @param propDescr
	 * @param svCtrl
	 * @return
	 */
	public static WcmDialogComponent getSVCalendarDialog(Container parent,
			VerbosePropertyDescription propDescr, WcmSVCtrl svCtrl)
	{
		if (parent instanceof Frame)
		{
			return new WcmSVCalendarDialog((Frame)parent, propDescr, svCtrl);		
		}
		if (parent instanceof Dialog)
		{
			return new WcmSVCalendarDialog((Dialog)parent, propDescr, svCtrl);
		}
		return new WcmSVCalendarDialog(parent, propDescr, svCtrl);
	}

	/**
	 * Return a SingleValue Select User Dialog box.
	 * @param parent
	 * @param propDescr
	 * @param svCtrl
	 * @return
	 */
	public static WcmDialogComponent getSVUserDialog(Container parent,
			VerbosePropertyDescription propDescr, WcmSVCtrl svCtrl)
	{
		// The property description inside propDescr must be a SearchPropertyDescription, or this
		// cast throws ClassCastException. The session is taken from it.
		SearchPropertyDescription spd = (SearchPropertyDescription)propDescr.getPropertyDescription();
		Session session = spd.getSession();

		if (parent instanceof Frame)
		{
			return new WcmSelectUserDialog((Frame)parent, session, svCtrl.getSitePreferences(), parent.getComponentOrientation());		
		}
		if (parent instanceof Dialog)
		{
			return new WcmSelectUserDialog((Dialog)parent, session, svCtrl.getSitePreferences(), parent.getComponentOrientation());			
		}
		// parent may be null on this path; a null parent gives an unknown component orientation.
		return new WcmSelectUserDialog((Frame)null, session, svCtrl.getSitePreferences(),
				parent != null ? parent.getComponentOrientation() : ComponentOrientation.UNKNOWN);
		
	}

	/**
	 * Return a SingleValue Choice Dialog
	 * @param parent
	 * @param propDescr
	 * @param svCtrl
	 * @return
	 */
	public static WcmDialogComponent getSVChoiceListDialog(Container parent,
			VerbosePropertyDescription propDescr, WcmSVCtrl svCtrl)
	{
		if (parent instanceof Frame)
		{
			return new WcmChoiceListDialog((Frame)parent, propDescr, svCtrl);		
		}
		if (parent instanceof Dialog)
		{
			return new WcmChoiceListDialog((Dialog)parent, propDescr, svCtrl);
		}
		return new WcmChoiceListDialog((Frame)null, propDescr, svCtrl);
		
	}

	/**
	 * Return a MultiValue Dialog box
	 * @param parent
	 * @param propDescr
	 * @param mvCtrl
	 * @return
	 */
	public static WcmDialogComponent getMVDialog(Container parent,
			VerbosePropertyDescription propDescr, WcmMVCtrl mvCtrl)
	{
		if (parent instanceof Frame)
		{
			return new WcmMVDialog((Frame)parent, propDescr, mvCtrl);		
		}
		if (parent instanceof Dialog)
		{
			return new WcmMVDialog((Dialog)parent, propDescr, mvCtrl);
		}
		return new WcmMVDialog((Frame)null, propDescr, mvCtrl);
		
	}

	/**
	 * Return a Nested Choice Dialog
	 * @param parent
	 * @param propDescr
	 * @param mvCtrl
	 * @return
	 */
	public static WcmDialogComponent getNestedCLDialog(Container parent,
			VerbosePropertyDescription propDescr, WcmMVCtrl mvCtrl)
	{
		if (parent instanceof Frame)
		{
			return new WcmNestedCLDialog((Frame)parent, propDescr, mvCtrl);		
		}
		if (parent instanceof Dialog)
		{
			return new WcmNestedCLDialog((Dialog)parent, propDescr, mvCtrl);
		}
		return new WcmNestedCLDialog((Frame)null, propDescr, mvCtrl);
		
	}

	public static WcmDialogComponent getAddRemoveDialog(Container parent,
			VerbosePropertyDescription propDescr, WcmMVCtrl mvCtrl)
	{
		if (parent instanceof Frame)
		{
			return new WcmAddRemoveDialog((Frame)parent, propDescr, mvCtrl);		
		}
		if (parent instanceof Dialog)
		{
			return new WcmAddRemoveDialog((Dialog)parent, propDescr, mvCtrl);
		}
		return new WcmAddRemoveDialog((Frame)null, propDescr, mvCtrl);
		
	}

	

}
