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

import java.awt.Frame;
import java.io.InputStream;

/**
 * Static factory. Every method returns a new dialog or item, and no instance holds state.
 */
public class WcmDlgFactory
{
	/**
	 * A single value shared by all callers in the JVM. This class only stores it and returns it.
	 */
	private static String m_objectStoreFilterList = null;

	/*
	 * Returns a WcmDlg object which can be used to browse the repository to
	 * choose/open an item. Pass Item that represents the whole network and an
	 * Item that represents the directory to start browsing in. filterType can
	 * be used to filter the types of objects to display in the dialog.
	 */
	public static WcmDlg getBrowseDialog(
			WcmDlgItem scopeItem,
			WcmDlgItem directoryItem,
			String buttonText,
			int[] filterTypes) throws WcmException
	{
		WcmDlgItemChooser chooser;

		chooser = new WcmDlgItemChooser(scopeItem, directoryItem, filterTypes);
		chooser.setButtonText(buttonText);
		return chooser;
	}

	/**
	 * Same as the four-argument form, but it also passes filterClass to the chooser.
	 */
	public static WcmDlg getBrowseDialog(
			WcmDlgItem scopeItem,
			WcmDlgItem directoryItem,
			String buttonText,
			int[] filterTypes,
			String filterClass) throws WcmException
	{
		WcmDlgItemChooser chooser;

		chooser = new WcmDlgItemChooser(scopeItem, directoryItem, filterTypes);
		chooser.setFilterClass(filterClass);
		chooser.setButtonText(buttonText);
		return chooser;
	}


	/*
	 * Returns a WcmDlg object which can be used to browse the repository to
	 * choose/open a version of an item. Pass Item that represents the whole
	 * network and an Item that represents the directory to start browsing in.
	 * filterType can be used to filter the types of objects to display in the
	 * dialog.
	 */
	public static WcmDlg getBrowseVersionDialog(
			WcmDlgItem scopeItem,
			WcmDlgItem directoryItem,
			String buttonText,
			int[] filterTypes) throws WcmException
	{
		WcmDlgItemChooser chooser;

		chooser = new WcmDlgItemChooser(scopeItem, directoryItem, filterTypes);
		// Only this variant enables version choice in the chooser.
		chooser.setShowVersionChoice(true);
		chooser.setButtonText(buttonText);
		return chooser;
	}

	/*
	 * Returns a WcmDlg object which can be used to browse the repository to
	 * choose an item to delete. Pass Item that represents the whole network and an
	 * Item that represents the directory to start browsing in. filterType can
	 * be used to filter the types of objects to display in the dialog.
	 */
	public static WcmDlg getDeleteDialog(
			WcmDlgItem scopeItem,
			WcmDlgItem directoryItem,
			String buttonText,
			int[] filterTypes) throws WcmException
	{
		WcmDlgItemChooser chooser;

		chooser = new WcmDlgItemChooser(scopeItem, directoryItem, filterTypes);
		chooser.setButtonText(buttonText);
		// Same as getBrowseDialog, except that the mode is set to BROWSE_TO_DELETE.
		chooser.setBrowseMode(WcmDlg.BROWSE_TO_DELETE);
		return chooser;
	}
	
	/*
	 * Returns a WcmDlgAddWizard object which creates a new dialog for adding an
	 * empty item or adding more than one item. User can also specify default
	 * properties to populate appropriate fields on the wizard pane. In case of
	 * compound document, type of document to be created is required.
	 */
	public static WcmDlg getAddDialog(
			Frame frame,
			WcmDlgItem scopeItem,
			WcmDlgItem directoryItem,
			InputStream contents,
			long contentSize,
			int objType,
			Properties properties) throws WcmException
	{
		// Prints a message on every call, with no line break.
		System.out.print("This method is deprecated!! Please use getAddDialog() with class param.");
		String classId = null;
		// Only 1, -100, -101 and 1160 map to a class id; any other type throws before a dialog is
		// built.
		if(objType == BaseObject.TYPE_DOCUMENT)
			classId = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
		else if(objType == BaseObject.TYPE_STORED_SEARCH)
		{
			// This can be used to create a dummy external document with an empty
			// Filename which is possible.
			classId = "{D508E302-7E74-42F4-A7D7-B985DD333509}";
		}
		else if(objType == BaseObject.TYPE_PUBLISH_TEMPLATE)
		{
			// This can be used to create an empty compound document
			classId = "{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}";
		}
		else if(objType == BaseObject.TYPE_WORKFLOWDEFINITION) 
		{
			// Create a new folder
			classId = "{A5C636CD-11BD-455D-9E1A-604A356ABFBA}";
		}
		else
			throw (new WcmException("client.WcmDlgAddWizard.UnsupportedClassException",
					"Unsupported Class Exception"));

		WcmDlgAddWizard dlg = new WcmDlgAddWizard(frame, scopeItem, directoryItem, contents, contentSize, classId,
				properties);
		return dlg;
	}

	public static WcmDlg getAddDialog(
			Frame frame,
			WcmDlgItem scopeItem,
			WcmDlgItem directoryItem,
			InputStream contents,
			long contentSize,
			ClassDescription classDesc,
			Properties properties) throws WcmException
	{
		WcmDlgAddWizard dlg = new WcmDlgAddWizard(frame, scopeItem, directoryItem, contents, contentSize, classDesc,
				properties);
		return dlg;
	}

	public static WcmDlg getAddDialog(
			Frame frame,
			WcmDlgItem scopeItem,
			WcmDlgItem directoryItem,
			InputStream contents,
			long contentSize,
			String classId,
			Properties properties) throws WcmException
	{
		WcmDlgAddWizard dlg = new WcmDlgAddWizard(frame, scopeItem, directoryItem, contents, contentSize, classId,
				properties);
		return dlg;
	}

	/*
	 * Called when the user wants to add new document or add a new version to an
	 * existing document. If the document is not specified, then one is created
	 * of type objectType.
	 */
	public static WcmDlg getCheckinDialog(
			Frame frame,
			Session session,
			String objStoreId,
			String docId,
			InputStream contents,
			long contentSize,
			int objectType) throws WcmException
	{
		// Set the session into a static variable so the ui can get it.
		WcmDlgItemImpl.setSession(session);

		WcmDlgAddWizard dlg = new WcmDlgAddWizard(frame, session, objStoreId, docId, contents, contentSize, objectType);
		return dlg;
	}

	/*
	 * Called when the user wants to add new document or add a new version to an
	 * existing document.
	 */
	public static WcmDlg getCheckinDialog(
			Frame frame,
			WcmDlgItem netRoot,
			BaseObject docObject,
			InputStream contents,
			long contentSize,
			Properties properties) throws WcmException
	{
		// Unlike the session-based check-in form, this one does not call
		// WcmDlgItemImpl.setSession.
		WcmDlgAddWizard dlg = new WcmDlgAddWizard(frame, netRoot, docObject, contents, contentSize, properties);
		return dlg;
	}

	public static WcmDlgItem getEntireNetworkItem(
			Session session,
			WcmSitePrefs prefs) throws WcmException
	{
		WcmDlgItem entireNet = new WcmDlgItemImpl(session, prefs);
		return entireNet;
	}

	/**
	 * Throws for null and for an empty String, and lets every other object pass. It returns true
	 * or throws; it never returns false. String is final, so the name test matches exactly
	 * strings.
	 */
	public static boolean checkParam(Object param) throws Exception
	{
		if(param == null)
			throw (new WcmException("client.WcmClassDescsDom.InvalidParameter", "Invalid parameter."));
		else
		{
			Class str = param.getClass();
			if(str.getName().equalsIgnoreCase("java.lang.String"))
			{
				String strParam = (String) param;
				if(strParam == null || strParam.length() == 0)
					throw (new WcmException("client.WcmClassDescsDom.InvalidParameter", "Invalid parameter."));
			}
		}
		return true;
	}

	public static void setObjectStoreFilterList(String filterList)
	{
		m_objectStoreFilterList = filterList;
	}

	public static String getObjectStoreFilterList()
	{
		return m_objectStoreFilterList;
	}
}
