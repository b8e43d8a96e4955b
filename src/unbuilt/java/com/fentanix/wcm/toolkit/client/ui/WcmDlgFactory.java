/*
 * Builds and configures the toolkit's dialog objects through static methods and holds no
 * per-instance state. Browse, version-browse and delete requests each build a WcmDlgItemChooser.
 * Add and check-in requests build a WcmDlgAddWizard, and getEntireNetworkItem builds a
 * WcmDlgItemImpl. The shorter getBrowseDialog overloads fill in nulls and delegate to the
 * six-argument form. The class also keeps one static object-store filter string, shared by all
 * callers, and a parameter check that either throws or returns true.
 */
package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgAddWizard;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemChooser;
import com.fentanix.wcm.toolkit.client.ui.dlg.WcmDlgItemImpl;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.VWSessionInfo;

import java.awt.Frame;
import java.io.InputStream;

/**
 * This factory is the entry point for getting all WCM dialogs.
 * All functions are static.
 */
public class WcmDlgFactory
{

	/**
	 * Static, so every caller sees whatever the last setObjectStoreFilterList call stored; it is
	 * null until then.
	 */
	private static String m_objectStoreFilterList = null;

	/**
	 * Passes null for both the filter class and the session info, so no filter class is applied to
	 * the chooser.
	 */
	public static WcmDlg getBrowseDialog(WcmDlgItem scopeItem,
				WcmDlgItem directoryItem, String buttonText, int[] filterTypes)
			throws WcmException
	{
		return getBrowseDialog(scopeItem, directoryItem, buttonText,
			filterTypes, (String)null, (VWSessionInfo)null);
	}

	/**
	 * Builds the same chooser as the four-argument form, but with the given session info and no
	 * filter class.
	 */
	public static WcmDlg getBrowseDialog(WcmDlgItem scopeItem,
				WcmDlgItem directoryItem, String buttonText, int[] filterTypes,
				VWSessionInfo	sessionInfo)
			throws WcmException
	{
		return getBrowseDialog(scopeItem, directoryItem, buttonText,
			filterTypes, (String)null, sessionInfo);
	}

	/**
	 * The session info handed on is null; only the filter class is supplied.
	 */
	public static WcmDlg getBrowseDialog(WcmDlgItem scopeItem,
				WcmDlgItem directoryItem, String buttonText, int[] filterTypes,
				String filterClass)
			throws WcmException
	{
		return getBrowseDialog(scopeItem, directoryItem, buttonText,
			filterTypes, filterClass, (VWSessionInfo)null);
	}

	public static WcmDlg getBrowseDialog(WcmDlgItem scopeItem,
				WcmDlgItem directoryItem, String buttonText, int[] filterTypes,
				String filterClass, VWSessionInfo	sessionInfo)
			throws WcmException
	{
		WcmDlgItemChooser		chooser;

		chooser = new WcmDlgItemChooser(scopeItem, directoryItem, filterTypes, sessionInfo);
		// A null filter class is never passed to setFilterClass; the call is skipped instead.
		if (filterClass != null)
			chooser.setFilterClass(filterClass);
		chooser.setButtonText( buttonText );

		return chooser;
	}


	/**
	 * Uses the three-argument chooser constructor, so no session info or filter class is supplied.
	 * It differs from a plain browse dialog by switching on the version choice.
	 */
	public static WcmDlg getBrowseVersionDialog( WcmDlgItem scopeItem,
	                                             WcmDlgItem directoryItem,
	                                             String buttonText,
	                                             int[] filterTypes )
	                                             throws WcmException
	{
		WcmDlgItemChooser		chooser;


		// Get the dialog object
		chooser = new WcmDlgItemChooser(scopeItem, directoryItem, filterTypes);
		// Set whether or not document version can be selected
		chooser.setShowVersionChoice( true );
		chooser.setButtonText( buttonText );

		return chooser;
	}


	/**
	 * Also uses the three-argument constructor. It differs from getBrowseVersionDialog by setting
	 * browse mode 0x4 instead of the version choice.
	 */
	public static WcmDlg getDeleteDialog(WcmDlgItem scopeItem,
				WcmDlgItem directoryItem, String buttonText, int[] filterTypes)
			throws WcmException
	{
		WcmDlgItemChooser		chooser;

		chooser = new WcmDlgItemChooser(scopeItem, directoryItem, filterTypes);
		chooser.setButtonText( buttonText );
		chooser.setBrowseMode(0x4);

		return chooser;
	}

	public static WcmDlg getAddDialog(Frame parent, WcmDlgItem scopeItem,
				WcmDlgItem	directoryItem, InputStream contents, long size, int objType,
				Properties props)
			throws WcmException
	{
// Prints to standard output on every call, with no trailing newline, before the type is mapped.
System.out.print("This method is deprecated!! Please use getAddDialog() with class param.");
		// Only objType values 1, -100, -101 and 1160 map to a class id; any other value throws
		// WcmException before a wizard is built. For example, 1160 selects the fourth id and goes
		// on to the String classId wizard constructor.
		String	classId = null;

		// Map the object type to its class id
		if (objType == 1)
			classId = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
		else if (objType == -100)
			classId = "{D508E302-7E74-42F4-A7D7-B985DD333509}";
		else if (objType == -101)
			classId = "{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}";
		else if (objType == 1160)
			classId = "{A5C636CD-11BD-455D-9E1A-604A356ABFBA}";
		else
			throw new WcmException("client.WcmDlgAddWizard.UnsupportedClassException",
                                   "Unsupported Class Exception");	

		return new WcmDlgAddWizard(parent, scopeItem, directoryItem, contents, 
                                     size, classId, props);
	}

	public static WcmDlg getAddDialog(Frame parent, WcmDlgItem scopeItem,
	            WcmDlgItem directoryItem, InputStream contents, long size,
				ClassDescription classDesc, Properties props)
	        throws WcmException
	{
		return new WcmDlgAddWizard(parent, scopeItem, directoryItem, contents,
                                     size, classDesc, props);
	}

	public static WcmDlg getAddDialog(Frame parent, WcmDlgItem scopeItem,
	            WcmDlgItem directoryItem, InputStream contents, long size,
				ClassDescription classDesc, Properties props,
				VWSessionInfo sessionInfo)
	        throws WcmException
	{
		WcmDlgAddWizard		dlg;

		dlg = new WcmDlgAddWizard(parent, scopeItem, directoryItem, 
									  contents, size, classDesc, props);
		// The session info is applied after construction, so the wizard is first built exactly as
		// by the seven-argument overload.
		dlg.setVWSessionInfo(sessionInfo);

		return dlg;
	}


	public static WcmDlg getAddDialog(Frame parent, WcmDlgItem scopeItem, 
				 WcmDlgItem	directoryItem, InputStream contents, long size,
                 String classId, Properties props)
			throws WcmException
	{
		return new WcmDlgAddWizard(parent, scopeItem, directoryItem, contents, size,
                                     classId, props);
	}

	public static WcmDlg getAddDialog(Frame parent, WcmDlgItem scopeItem, 
				 WcmDlgItem	directoryItem, InputStream contents, long size,
                 String classId, Properties props, VWSessionInfo sessionInfo)
			throws WcmException
	{
		WcmDlgAddWizard		dlg;

		dlg = new WcmDlgAddWizard(parent, scopeItem, directoryItem, 
									  contents, size, classId, props);
		dlg.setVWSessionInfo(sessionInfo);

		return dlg;
	}

	public static WcmDlg getCheckinDialog(Frame parent, Session sess,
				String objStoreId, String docId, InputStream contents, long size,
				int documentType)
			throws WcmException
	{
		// The session is stored through a static setter on WcmDlgItemImpl before the wizard is
		// constructed. It therefore stays set for later users of that class, not only for this
		// dialog.
		WcmDlgItemImpl.setSession(sess);
	    return new WcmDlgAddWizard(parent, sess, objStoreId, docId, contents,
                                     size, documentType);
	}

	public static WcmDlg getCheckinDialog(Frame parent, WcmDlgItem netItem,
				BaseObject obj, InputStream contents, long size, Properties props)
			throws WcmException
	{
	    return new WcmDlgAddWizard( parent, netItem, obj, 
                                      contents, size, props );
	}

	public static WcmDlgItem getEntireNetworkItem(Session sess,
				WcmSitePrefs	prefs)
			throws WcmException
	{
	    return new WcmDlgItemImpl(sess, prefs);
	}

	//
	// Validates that the parameter is not null and, if it is a string,
	// not empty.
	//
	public static boolean checkParam(Object o) throws Exception
	{
		// Never returns false: it either throws WcmException or returns true. Null throws; a
		// String throws only when empty, so "" throws while " " passes. Any non-String object,
		// such as an Integer 0, passes with no further check.
		if (o == null)
		{
			throw new WcmException("client.WcmClassDescsDom.InvalidParameter", "Invalid parameter.");
		}
		else
		{
			Class c = o.getClass();
			// Comparing the runtime class name works because String is final, so only real String
			// instances match.
			if (c.getName().equalsIgnoreCase("java.lang.String"))
			{
				String str = (String)o;
				if (str == null || str.length() == 0)
					throw new WcmException("client.WcmClassDescsDom.InvalidParameter", "Invalid parameter.");
			}
		}
		return true;
	}

	// Users can decide to use a filter which only shows certain
	// object stores.
	//
	public static void setObjectStoreFilterList(String filterList)
	{
		// Nothing is validated here: null clears the filter, and the value is shared by every user
		// of the factory.
		m_objectStoreFilterList = filterList;
	}

	public static String getObjectStoreFilterList()
	{
		return m_objectStoreFilterList;
	}

}
