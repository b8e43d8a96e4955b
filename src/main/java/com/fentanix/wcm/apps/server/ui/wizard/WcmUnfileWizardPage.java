/*
 * Lists the folders that one object is filed in, lets the user pick one of them, and unfiles the
 * object from that folder when the wizard finishes. initialize reads the object id, object store
 * name and object type from the page parameters. It fetches the filed-in folders document once and
 * caches it as a module property until a new page arrives. onSelect stores the chosen folder name
 * and id as module properties. onStartPage then turns that selection into a root anchor, a
 * read-only folder path and a show/hide contents link. panelFinish uses the stored id to unfile
 * the object and flags the navigation panel to reload, while isFinished (and with it the apply
 * button) becomes true only after a folder has been selected.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.list.BrowseListView;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmUnfileWizardPage extends WcmPathNavigation implements
		WcmSequencePanelInterface, WcmViewPanelInterface {
	/**
	 * Module property key for the cached filed-in folders document; initNewPage sets it to null so
	 * the next initialize queries again.
	 */
	private static final String XML_DOC_KEY = "_xmlDocument";
	private static final WcmString wsFoldersFiledIn = new WcmString(
			"server.WcmUnfileOperation.foldersFiledIn", "Folders Filed In:");
	private static final WcmString wsNameUndefined = new WcmString(
			"global.nameUndefined", "undefined name");

	public static final String CURRENT_FOLDER_NAME_KEY = "currentFolderName";
	public static final String CURRENT_FOLDER_ID_KEY = "currentFolderID";

	/**
	 * This list view loads nothing unless the enclosing page's bShowContents is true, so folder
	 * contents are only fetched when shown; when it does load, it turns off info links and
	 * multi-select actions.
	 */
	public class WcmSpecialFolderContents extends BrowseListView {
		public void onStartPage(HttpServletRequest request,
				HttpServletResponse response) throws Exception {
			if (bShowContents == true) {
				super.onStartPage(request, response);
				setInfoLinkMode(false);
				setShowMultiActions(false);
			}
		}
	}
	private BrowseListView oFolderContents = new WcmSpecialFolderContents();
	/**
	 * Both oPath and oNavAnchors are taken from the superclass while the fields are initialised,
	 * before initialize runs.
	 */
	private PathView oPath = getPathView();
	private WcmAnchorList oNavAnchors = getCommandBar();

	private String sObjectID;
	private String sObjectStoreName;
	private String sEventURL;
	private int iObjectType;
	private Document oXML;
	private WcmController controller;
	/**
	 * Mirrors the "showContents" module property, which onToggleContents writes and initialize
	 * reads back on each request.
	 */
	private boolean bShowContents;
	private WcmNavigationState oNavState;
	private WcmAuthoringDataProvider dp;
	private WcmNavigationDataProvider ndp;

	public void initialize() throws Exception {
		controller = getController();

		// New page parameters clear the stored folder selection and the cached XML before
		// super.initialize, so a selection made for a previous object is not reused.
		if (controller.peekNewPageParameters() == true) {
			initNewPage();
		}

		super.initialize();

		setTitle(wsFoldersFiledIn);

		sObjectID = controller.getPageParameter("id");
		sObjectStoreName = WcmEncodingUtil.decodeLabel(controller
				.getPageParameter("objectStoreName"));
		String sObjectType = WcmEncodingUtil.decodeLabel(controller
				.getPageParameter("objectType"));
		iObjectType = WcmParameter.getObjectTypeInt(sObjectType);
		// Defaults to Boolean.FALSE when the contents have never been toggled.
		bShowContents = ((Boolean) getModuleProperty("showContents",
				Boolean.FALSE)).booleanValue();

		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		oNavState = WcmNavigationState.getInstance(ndp);
		oNavState.getCurrentPath();
		// Points the shared navigation state at folders of this page's object store.
		oNavState.objType = BaseObject.TYPE_FOLDER;
		oNavState.objectStoreName = sObjectStoreName;

		dp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		WcmWorkplaceConfig oConfig = WcmWorkplaceConfig.getInstance(controller);
		WcmObjectStorePrefs osp = oConfig.getObjectStorePrefs(sObjectStoreName);
		String sFolderNameProp = osp.getFolderNameProperty();
		// The folder name property from the object store preferences is the only property
		// requested for each filed-in folder.
		String sQueryProps[] = { sFolderNameProp };
		setFolderNameProperty(sFolderNameProp);

		oXML = (Document) getModuleProperty(XML_DOC_KEY);
		// The query only runs when nothing is cached, so repeated requests on the same page reuse
		// one result.
		if (oXML == null) {
			oXML = dp.getFoldersFiledIn(sObjectStoreName, sObjectID,
					sQueryProps, iObjectType, false, true);
			setModuleProperty(XML_DOC_KEY, oXML);
		}
		setXML(oXML);
		addChild(oFolderContents, "folderContents");

		sEventURL = getEventUrl();
	}

	// Event handlers
	// ---------------
	public void onToggleContents(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String sShowContents = request.getParameter("show");
		// Boolean.valueOf yields false for anything other than "true" (ignoring case), including a
		// missing parameter.
		bShowContents = Boolean.valueOf(sShowContents).booleanValue();

		setModuleProperty("showContents", new Boolean(bShowContents));
	}
	public void onReset(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Clearing both name and id makes isFinished false and drops the folder path on the next
		// onStartPage.
		setCurrentFolder(null, null);
	}

	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String sCurrentFolderName = WcmEncodingUtil.decodeLabel(request
				.getParameter("label"));
		String sCurrentFolderId = request.getParameter("id");
		// The id goes to the shared navigation state as well as to this page's module properties.
		oNavState.selectedID = sCurrentFolderId;
		setCurrentFolder(sCurrentFolderName, sCurrentFolderId);
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Stays null until onSelect runs; onReset and initNewPage set it back to null.
		String sCurrentFolderId = (String) getModuleProperty(CURRENT_FOLDER_ID_KEY);
		// Object store name (root)
		WcmAnchor oObjectStoreAnchor = new WcmAnchor(sEventURL
				+ "&eventName=Reset",
				WcmEncodingUtil.decodeLabel(controller
						.getPageParameter("objectStoreName")));
		oPath.addAnchor(oObjectStoreAnchor);

		// Folder path if a folder has been selected
		if (sCurrentFolderId != null) {
			// Once a folder is selected, the navigation tree is hidden and replaced by that
			// folder's path.
			setRenderNavigation(false);
			String sParam;
			String sShowContentsURL;
			WcmString wsLabel;
			// The link always requests the opposite state: with contents shown it sends show=false
			// under a hide label, otherwise show=true under a show label.
			if (bShowContents == true) // Hide mode
			{
				sParam = "false";
				wsLabel = WcmCommandString.HIDE_CONTENTS;
			} else { // Show mode
				sParam = "true";
				wsLabel = WcmCommandString.SHOW_CONTENTS;
			}
			sShowContentsURL = sEventURL + "&eventName=ToggleContents&show="
					+ sParam;
			oNavAnchors.addAnchor(sShowContentsURL, wsLabel,
					"images/action/ShowContents16.gif");

			// Get the folder hierarchy
			ArrayList folderHierarchy = ndp.getFolderHierarchyAsArrayList(oNavState.objectStoreName, sCurrentFolderId);
			setModuleProperty("folderHierarchy"+sCurrentFolderId, folderHierarchy);

			// Set the hierarchy requested
			for (int i = 0; i < folderHierarchy.size(); i++) {
				Folder f = (Folder) folderHierarchy.get(i);
				String folderName = f.getName();
				// An empty folder name is replaced by localized "undefined name" text so the
				// anchor still has a visible label.
				if (folderName.length() == 0) {
					folderName = wsNameUndefined.toString(locale);
				}

				// Hierarchy anchors have no URL and are disabled, so only the object store anchor
				// (which fires Reset) can be clicked.
				WcmAnchor oFolderAnchor = new WcmAnchor((String) null,
						folderName);
				oFolderAnchor.setDisabled(true);
				oPath.addAnchor(oFolderAnchor);
			}
		}
	}

	// View panel interface implementation
	// -----------------------------------
	public void render(Writer w) throws Exception {
		super.render(w); // Render path and action bar
		w.write("<br>\n");
		// Folder contents appear under the path only in show mode.
		if (bShowContents == true) {
			oFolderContents.render(w);
			w.write("<br>\n");
		}
	}

	// Sequence panel interface implementation
	// ---------------------------------------
	public void panelInit() throws Exception {
	}

	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}

	public void panelCancel(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}

	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// This is the folder id recorded by onSelect.
		String sFolderID = (String) getModuleProperty(CURRENT_FOLDER_ID_KEY);

		dp.doUnfileObject(sObjectStoreName, sFolderID, sObjectID, iObjectType);

		// Force nav panel to refresh data
		oNavState.updateContents = true;
		// Sets updateContents on the data provider as well as on the navigation state.
		ndp.setClassProperty(
				"updateContents", "YES");
	}

	public boolean isFinished() throws Exception {
		// -- Enable the finish button only when there has been
		// -- a folder selected.

		String sCurrentFolderName = (String) getModuleProperty(CURRENT_FOLDER_NAME_KEY);

		// Armed after a select with either a name or ""...
		return (sCurrentFolderName != null);
	}

	// -----------------
	// Helper methods
	// -----------------
	private void initNewPage() throws Exception
	{
		setCurrentFolder(null, null);
		setModuleProperty(XML_DOC_KEY, null);
	}

	/**
	 * Both values are stored as module properties, so the selection persists across requests to
	 * this module.
	 */
	private void setCurrentFolder(String sName, String sID) throws Exception {
		setModuleProperty(CURRENT_FOLDER_NAME_KEY, sName);
		setModuleProperty(CURRENT_FOLDER_ID_KEY, sID);
	}

	public boolean isModified() throws Exception {
		return false;
	}

	public String getFormName() {
		return null;
	}

	/**
	 * The apply button is required exactly when finishing is allowed.
	 */
	public boolean isApplyButtonRequired() throws Exception {
		return isFinished();
	}
}
