/*
 * Shows a tree of object stores, folders, documents and custom objects from which the user picks
 * one item. initialize sets the title, adds and registers a client-side selection tree, copies
 * filter and selection parameters into it, and stores the return URL, parent form ID and
 * parent-window flag on its root. When there is no returnUrl in a client window, the tree
 * redirects to the Select event, and onSelect sends the item's details back through
 * IntegrationUtil; onClose sends a cancellation. The controller field is set in initialize and
 * used by both handlers.
 */
package com.fentanix.wcm.apps.server.ui.operation.select;

import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideSelectionTree;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectInTreeOperation extends StretchedLayoutModule
{
	protected WcmController controller;

	private static final WcmString wsOperationTitle = new WcmString(
		"server.SelectSearchTemplateOperation.select",   //$NON-NLS-1$
		"Select Item");   //$NON-NLS-1$

	private static final WcmString wsCloseMessage = new WcmString("server.SelectSearchTemplateOperation.close", "{0}Close{1}"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final String CAN_SELECT_OBJECT_STORES = "canSelectObjectStores";
	public static final String CAN_SELECT_FOLDERS = "canSelectFolders";
	public static final String CAN_SELECT_DOCUMENTS = "canSelectDocuments";
	public static final String CAN_SELECT_CUSTOM_OBJECTS = "canSelectCustomObjects";
	// Passed through to the tree's root attributes.
	public static final String USE_PARENT_WINDOW = "useParentWindow";
	public static final String PARENT_FORM_ID = "parentFormId";
	/**
	 * A parameter that specifies whether to initially display content in the
	 * file source tree using a normal tree view (when set to 'false') or
	 * a flat view (when set to 'true'). The default value is 'false'.
	 */
	public static final String FLAT_VIEW = "flatView";
	public static final String CUSTOM_OBJECT_TYPES = "customObjectTypes";
	public static final String CONTAINER_TYPES = "containerTypes";
	public static final String MIME_TYPES = "mimeTypes";
	public static final String FOLDER_CLASS = "folderClass";
	public static final String CUSTOM_OBJECT_CLASS = "customObjectClass";
	public static final String DOCUMENT_CLASS = "documentClass";

	public SelectInTreeOperation()
	{
	}

	@Override
	public void initialize() throws Exception
	{
		// super.initialize runs first here, so the tree added below becomes part of the layout
		// through the later registerAddedModules call.
		super.initialize();

		controller = getController();

		// no image in the banner and show the close link in the upper right
		bannerModule.setRenderImage (false);
		bannerModule.setVisibleLinks (true, false, false, false, true);

		// First look for the title override
		String title = WcmEncodingUtil.decodeLabel(controller.getPageParameter("title")); //$NON-NLS-1$

		if (title != null)
		{
		        // A decoded non-null title replaces the default "Select Item" title.
		        setOperationTitle(title);
		}
		else
		{
		        // Set the default title
		   	setOperationTitle(wsOperationTitle);

		}

		ClientSideSelectionTree tree = new ClientSideSelectionTree();
		addModule(tree, "clientTree");

		// Thick client windows and subwindows, like non-client windows, close through JavaScript;
		// other client windows close through the Close event, so onClose can send a cancelled
		// response.
		if (IntegrationUtil.isClientWindow(controller))
		{
			if (IntegrationUtil.isThickClientWindow(controller) || IntegrationUtil.isThickSubWindow(controller))
			{
				// add a close link
				linksBar.addItem(wsCloseMessage, "javascript:window.close()"); //$NON-NLS-1$
			}
			else
			{
				linksBar.addItem(wsCloseMessage, getEventUrl("Close"));
			}
		}
		else
		{
			linksBar.addItem(wsCloseMessage, "javascript:window.close()"); //$NON-NLS-1$
		}

		registerAddedModules();

		// Each multi-valued parameter passes every supplied value, or whatever getPageParameters
		// returns when none is given.
		String [] mimeType = controller.getPageParameters(MIME_TYPES);
		tree.setMimeTypes(mimeType);
		String [] containerType = controller.getPageParameters(CONTAINER_TYPES);
                tree.setContainerTypes(containerType);
		String [] customObjectType = controller.getPageParameters(CUSTOM_OBJECT_TYPES);
                tree.setCustomObjectTypes(customObjectType);
		String docClass = controller.getPageParameter(DOCUMENT_CLASS);
		tree.setDocumentFilterClass(docClass);
		String folderClass = controller.getPageParameter(FOLDER_CLASS);
		tree.setFolderFilterClass(folderClass);
		String customObjectClass = controller.getPageParameter(CUSTOM_OBJECT_CLASS);
		tree.setCustomObjectFilterClass(customObjectClass);
		String flatMode = controller.getPageParameter(FLAT_VIEW);
		// Flat mode is on only for the exact string "true".
		tree.setFlatMode(flatMode!=null&&flatMode.equals("true"));
		String folderId = controller.getPageParameter("folderId");
		tree.setStartingFolderId(folderId);

		String canSelectObjectStores = controller.getPageParameter(CAN_SELECT_OBJECT_STORES);
		// Selecting object stores is opt-in with "true", whereas folders, documents and custom
		// objects below are opt-out with "false"; any other value keeps the tree's default.
		if (canSelectObjectStores != null && canSelectObjectStores.equals("true"))
		{
		    tree.setCanSelectObjectStores(true);
		}

		String canSelectFolders = controller.getPageParameter(CAN_SELECT_FOLDERS);
		if (canSelectFolders != null && canSelectFolders.equals("false"))
		{
		    tree.setCanSelectFolders(false);
		}

		String canSelectDocuments = controller.getPageParameter(CAN_SELECT_DOCUMENTS);
		if (canSelectDocuments != null && canSelectDocuments.equals("false"))
		{
		    tree.setCanSelectDocuments(false);
		}

		String canSelectCustomObjects = controller.getPageParameter(CAN_SELECT_CUSTOM_OBJECTS);
		if (canSelectCustomObjects != null && canSelectCustomObjects.equals("false"))
		{
		    tree.setCanSelectCustomObjects(false);
		}

		// all the values of the objectStoreName parameters
		String [] objectStoreNames = controller.getPageParameters("objectStoreName"); //$NON-NLS-1$

		tree.setLimitToObjectStoresAndDecode(objectStoreNames);

		// Store the tree as a module property
		setModuleProperty("tree",tree);

		// Pass the redirect URL to the JS node
		Map rootAttributes = tree.getRootAttributes();
		String redirectURL = controller.getPageParameter("returnUrl");

		// An explicit returnUrl always wins; only client windows without one fall back to the
		// Select event URL, which routes the choice to onSelect.
		if (redirectURL == null && IntegrationUtil.isClientWindow(controller))
		{
			redirectURL = getEventUrl("Select");
		}

		rootAttributes.put("redirectURL", redirectURL);
		String parentFormId=controller.getPageParameter(PARENT_FORM_ID);
		rootAttributes.put(PARENT_FORM_ID, parentFormId);
		String useParentWindow=controller.getPageParameter(USE_PARENT_WINDOW);
		// Absent parameters are stored as null.
		rootAttributes.put(USE_PARENT_WINDOW, useParentWindow);
	}

	/**
	 * Handle the Close operation.
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// Sends the cancelled response for client windows whose Close link points at this event.
		IntegrationUtil.sendCancelledResponse(controller);
	}

	/**
	 * Handle the Select operation.
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{

		// Every value comes from the redirect query; only label and objectStoreName are decoded.
		String id = request.getParameter("id"); //$NON-NLS-1$

		String objectType = request.getParameter("objectType"); //$NON-NLS-1$

		String label = WcmEncodingUtil.decodeLabel(request.getParameter("label")); //$NON-NLS-1$

		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName")); //$NON-NLS-1$

		String versionSeriesId = request.getParameter("vsId"); //$NON-NLS-1$

		String majorVersionNumber = request.getParameter("majorVersion"); //$NON-NLS-1$

		String minorVersionNumber = request.getParameter("minorVersion"); //$NON-NLS-1$

		String versionStatus = request.getParameter("versionStatus"); //$NON-NLS-1$

		String mimeType = request.getParameter("mimeType");

		String containerType = request.getParameter("containerType");
		
		String customObjectType = request.getParameter("customObjectType");
		
		if (mimeType != null)
		{
			// Either of the two search MIME types, compared case-insensitively, overrides the
			// object type, so a request with objectType "document" and such a MIME type returns
			// "storedsearch".
			if (mimeType.equalsIgnoreCase("application/x-filenet-search") || mimeType.equalsIgnoreCase("application/x-filenet-searchtemplate"))
			{
				objectType = "storedsearch";
			}
		}

		Map parameterMap = new HashMap();

		// These eight keys are always sent, even when null; the next three are added only when
		// non-empty.
		parameterMap.put ("id", id); //$NON-NLS-1$
		parameterMap.put ("objectType", objectType); //$NON-NLS-1$
		parameterMap.put ("label", label); //$NON-NLS-1$
		parameterMap.put ("objectStoreName", objectStoreName); //$NON-NLS-1$
		parameterMap.put ("vsId", versionSeriesId); //$NON-NLS-1$
		parameterMap.put ("majorVersion", majorVersionNumber); //$NON-NLS-1$
		parameterMap.put ("minorVersion", minorVersionNumber); //$NON-NLS-1$
		parameterMap.put ("versionStatus", versionStatus); //$NON-NLS-1$
		if (mimeType != null && mimeType.length() != 0)
		{
			parameterMap.put ("mimeType", mimeType);
		}
		if (containerType != null && containerType.length() != 0)
		{
			parameterMap.put ("containerType", containerType);
		}
		if (customObjectType != null && customObjectType.length() != 0)
		{
			parameterMap.put ("customObjectType", customObjectType);
		}

		// The response is built from the map and sent through the controller set in initialize.
		ResponseCall response2 = IntegrationUtil.createResponseCall(controller, parameterMap);
		IntegrationUtil.sendResponse(controller, response2);
	}
}
