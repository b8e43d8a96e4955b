package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * <code>WcmCheckoutSelectionWizardPage</code> provides the functionality to
 * select a checked out document from an object store.
 * 
 * <p>
 * <b>Location:</b><br>
 * <code>com.fentanix.wcm.apps.server.ui.wizard.WcmCheckoutSelectionWizardPage</code>
 * </p>
 * 
 * <p>
 * <b>Dependent Classes and Products:</b><br>
 * <code>com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation</code><br>
 * <code>com.fentanix.wcm.apps.server.ui.WcmItemsListView</code><br>
 * </p>
 * 
 * <p>
 * <b>Functional Description:</b><br>
 * Once an object store is chosen, all the documents checked out by the
 * active user appear in the list view panel, shown in magazine view format.
 * Use the Select link to select a document.
 * </p>
 * 
 * <p>
 * <b>Detailed Description:</b><br>
 * <code>WcmCheckoutSelectionWizardPage</code> is derived from
 * WcmUiModule and uses the sequence panel interface control flow. The method
 * render(w) displays the list of documents.
 * </p>
 * <p>
 * <b>Defaults and SuperClass:</b><br>
 * The default module name is initialized to
 * "WcmCheckoutSelectionWizardPage"
 * </p>
 */

public class WcmCheckoutSelectionWizardPage extends WcmUiModule
		implements
			WcmSequencePanelInterface
{
	private final static String moduleName = "WcmCheckoutSelectionWizardPage";

	private final static WcmString wsSelDoc = new WcmString(
			"server.WcmCheckoutSelectionWizardPage.SelectDoc",
			"Selected Document");

	private final static WcmString wsSelect = new WcmString(
			"server.WcmCheckoutSelectionWizardPage.Select", "Select");
	
	private final static WcmString wsFormatString = new WcmString("server.WcmCheckoutSelectionWizardPage.FormatString", "Written by {0} and was modified on {1}");

	private WcmObjectStoreNavigation objectStoreView;

	private WcmItemsListView listView;

	private WcmAuthoringDataProvider adp;

	private WcmNavigationDataProvider ndp;

	private WcmNavigationState navState;

	private WcmAuthoringState authState;

	private boolean bSelectObjectStore = false;

	// The default mode is the checkout mode (2); mode 3 cancels the checkout.
	private int nMode = 2;

	/**
	 * Constructor
	 * 
	 * This constructor creates an instance of the
	 * WcmCheckoutSelectionWizardPage
	 * 
	 * @param mode
	 *            Checkout mode or Cancel Checkout mode
	 * @exception Exception
	 */

	public WcmCheckoutSelectionWizardPage(int mode) throws Exception
	{
		setName(moduleName);
		nMode = mode;
		objectStoreView = new WcmObjectStoreNavigation();
		objectStoreView.setName("ObjectStoreView");
		listView = new WcmItemsListView();
		listView.setName("CurrentCheckoutDocumentsView");
	}

	/**
	 * initialize
	 * 
	 * This method will be called by the framework after a UiModule has been
	 * constructed and attached to its parent and before any rendering occurs.
	 * All things required for initialization are obtained during initialize()
	 * so that state preservation and other mechanisms can be established as
	 * quickly as possible.
	 * 
	 * @exception Exception
	 */

	public void initialize() throws Exception
	{
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

		// The constructor accepts any int, so an invalid mode only fails here. That happens after
		// the data providers are queried but before the child views are added. Only 2 (checkout)
		// and 3 (cancel checkout) pass.
		if (nMode != 3 && nMode != 2)
			throw new WcmException(locale,
					"server.WcmCheckoutSelectionWizardPage.InvalidMode",
					"Invalid mode", getName());

		addChild(objectStoreView, "objectStoreView");
		addChild(listView, "listView");

		navState = WcmNavigationState.getInstance(ndp);
		authState = WcmAuthoringState.getInstance(adp);

		// Even though the folder selection is optional, need to initialize all
		// the state information for preview to work properly.

		if (navState.selectedID == null)
		{
			// Empty strings make onStartPage take the "no object store" branch and make render
			// show the list.
			navState.selectedID = "";
		}

		if (navState.objectStoreName == null)
		{
			navState.objectStoreName = "";
		}

		super.initialize();

		// Read after super.initialize(). It records whether this request carries the object store
		// view's SelectObjectStore event.
		bSelectObjectStore = objectStoreView.peekEvent("SelectObjectStore");
	}

	/**
	 * onStartPage
	 * 
	 * This module can implement this method in order to perform actions that
	 * should occur prior to child modules and controllers handling events. It
	 * will <i>not</i> be called if only rendering will occur this request,
	 * and that process may choose to do its work here instead.
	 * 
	 * @param request
	 *            HttpServletRequest object representing the current servlet
	 *            request.
	 * @param response
	 *            HttpServletResponse object representing the servlet response
	 *            to be returned.
	 * @exception Exception
	 */

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		// The store name may still be the empty default here. The prefs are fetched before the
		// emptiness check below.
		WcmObjectStorePrefs osp = config.getObjectStorePrefs(navState.objectStoreName);
		adp.setSortParameters(osp.getFolderNameProperty(), osp.getDocumentNameProperty());
		listView.setDetailedView(false);
		listView.setPageSize(config.getSitePrefs().getMagazinePageSize());
		// The order must match the format string: Creator fills {0} and DateLastModified fills
		// {1}. An example result is "Written by jsmith and was modified on ...".
		listView.setDisplayedProperties(new String[]{"Creator", "DateLastModified"});
		listView.setMagazineViewFormatString(wsFormatString.toString(locale));
		listView.setSelectedObjects("document");

		// all the following properties are used to execute WcmItemsListView
		// control as
		// magazine view and add select link in info page.
		String sPropDescs[] =
		{ "Id", "DocumentTitle", "Creator", "DateLastModified" };
		// The select link posts a "Select" event to this module. onSelect then reads id,
		// objectType, label, mimeType, objectStoreName and the version parameters from it.
		listView.setSelectLinkEventURL(getEventUrl(getName(), "Select", null));
		listView.setShowItemsFound(true);
		listView.setShowStripesInMagazineView(true);
		listView.setInfoLinkMode(true);
		listView.setDocumentNameProperty(osp.getDocumentNameProperty());
		listView.setHideButtonsInInfo(true);
		listView.setMode("readonly");
		listView.setSelectLinkTitle(wsSelect.toString(locale));
		listView.setShowSelectReleasedVersionLink(false);

		if (navState.objectStoreName != null
				&& navState.objectStoreName.length() != 0)
		{
			// A fresh object store selection forces the list to be fetched again. Otherwise the
			// flag keeps whatever panelInit or an earlier request left.
			if (bSelectObjectStore)
			{
				navState.updateContents = bSelectObjectStore;
			}

			// get the list of all active user checkedout documents
			listView.setVersionStatusLabels(adp.getVersionStatusLookups(navState.objectStoreName));
			listView.setXML(adp
					.getActiveUserCheckedOutList(navState.objectStoreName,
							sPropDescs, navState.updateContents));
			// Cleared after the fetch, so later requests on this page reuse the list until
			// panelInit or a new store selection sets the flag again.
			navState.updateContents = false;
		}
		else
		{
			// With no object store, the list is an empty document and paging restarts at page 1.
			Document d = WcmXMLUtil.getNewDocument();
			listView.setXML(d);
			navState.updateDefinition = false;
			listView.setCurrentPage(1);
		}
	}

	/**
	 * render
	 * 
	 * This method will be called by the framework to store the output of the
	 * particular uiModule. This is used to display the contents of the window.
	 * 
	 * @param w
	 *            Writer object used to write out the particular uiModule.
	 * @exception Exception
	 */

	public void render(Writer w) throws Exception
	{
		// A non-empty label with object type 1 means a document has been selected on this page.
		if (navState.selectedLabel != null && navState.selectedLabel.length() > 0 && navState.objType == 1)
		{
			/*
			 * selectedLabel and selectedID Represents that the user had
			 * selected document(s) from the list view, so it redraws the folder
			 * view with blank list view, disable the toolbar buttons and enable
			 * only the information object button to get the property of
			 * selected document in ReadOnly mode. If the mode is checkout to
			 * display the versionstatus in info, mode should be readonly.
			 */

			objectStoreView.getPathView().setTitle(wsSelDoc);
			WcmAnchor pathAnchor = new WcmAnchor((String) null, navState.selectedLabel);
			pathAnchor.setDisabled(true);
			objectStoreView.getPathView().addAnchor(pathAnchor);
			// returnUrl is encoded so its own '&' and '=' do not split the outer query string. The
			// store name is label-encoded for the same reason.
			String url = getControllerEventUrl("GetInfo",
					new StringBuffer().append("returnUrl=").append(
							WcmEncodingUtil.encodeURL(getPageUrl(getBaseUrl())))
							.append("&").append("objectType").append("=").append(WcmParameter.getObjectTypeString(navState.objType))
							.append("&").append("id").append("=").append(navState.selectedID)
							.append("&").append("hideButtons").append("=true&").append("mode").append("=readonly&")
							.append("objectStoreName").append("=").append(
									WcmEncodingUtil.encodeLabel(navState.objectStoreName)).toString());

			// creating the icon information to disable the all the buttons and
			// only for information icon display
			WcmIconAnchor infoAnchor = new WcmIconAnchor(url,
					WcmCommandString.GET_INFO.toString(locale),
					"images/action/GetInfo16.gif");

			// clearing the default toolbar icons.

			ToolBar commandBar = objectStoreView.getCommandBar();
			// Cleared first so the info icon is the only command left.
			commandBar.clear();
			commandBar.addAnchor(infoAnchor);
		}

		objectStoreView.render(w);
		// Once an object of type 1 is selected, only the path view and the info icon are shown.
		// The list returns when the selection is cleared or the type is 4.
		if (navState.selectedID == null || navState.selectedID.length() == 0
				|| navState.objType == BaseObject.TYPE_OBJECT_STORE)
		{
			listView.render(w);
		}

	}

	/**
	 * onSelect
	 * 
	 * This method will be called by the framework to select the intended object
	 * using the properties views and set all the required information which is
	 * used by the application.
	 * 
	 * @param request
	 *            HttpServletRequest object representing the current servlet
	 *            request.
	 * @param response
	 *            HttpServletResponse object representing the servlet response
	 *            to be returned.
	 * @exception Exception
	 */

	public void onSelect(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String sSelectedID = request.getParameter("id");
		String sObjectType = request.getParameter("objectType");
		String sSelectedTitle = WcmEncodingUtil.decodeLabel(request
				.getParameter("label"));
		String sMimeType = request.getParameter("mimeType");
		String sObjectStoreName = WcmEncodingUtil.decodeLabel(request
				.getParameter("objectStoreName"));

		// Keeps selectedLabel non-null after a selection. An empty label still fails render's
		// selection check.
		if (sSelectedTitle == null)
		{
			sSelectedTitle = "";
		}

		// A missing or empty id leaves all state unchanged.
		if (sSelectedID != null && sSelectedID.length() > 0)
		{
			// Stays 0 when objectType is absent, and isFinished then reports false.
			int objType = 0;

			// Initialize the object type to the selected document type
			if (sObjectType != null)
			{
				objType = WcmParameter.getObjectTypeInt(sObjectType);
			}

			if (nMode == 2)
			{
				// check the user permissions to check in the workflow definition
				if (sMimeType != null && sMimeType.equalsIgnoreCase("application/x-filenet-workflowdefinition"))
				{
					// Only mode 2 selections whose MIME type matches the workflow definition type
					// (ignoring case) get this right check. On failure it throws before any state
					// below is changed, so the previous selection stays in place.
					boolean canCheckInMajorVersion = adp.getSecurityRight(sObjectStoreName, sSelectedID, objType, 4L, false);
					if (!canCheckInMajorVersion)
						throw new WcmException(
								locale,
								"server.WcmCheckoutSelectionWizardPage.NoPermission",
								"User does not have permission to checkin this document");
				}
				// Cleared on every checkout-mode selection, even a repeated one.
				authState.classID = null;

				// when there is a new document to be selected, clear the
				// classID and mark the class as already selected.
				adp.setModuleProperty("classWizardPage.classAlreadySelected", "classAlreadySelected");

				// This must run before authState.selectedID is overwritten below. The cached
				// security proxy data is dropped only when the new id differs from the previous
				// one, ignoring case. Re-selecting the same document keeps it.
				if (!sSelectedID.equalsIgnoreCase(authState.selectedID))
				{
					// Set property blank
					adp.setWindowProperty("securityProxyData.fetched", null, false);
					adp.setWindowProperty("securityProxyData", null,false);
				}
			}

			// Initialize WcmNavigationState variables
			navState.selectedLabel = sSelectedTitle;
			navState.selectedID = sSelectedID;
			navState.objType = objType;

			// Initialize WcmAuthoringState variables
			navState.objectStoreName = sObjectStoreName;
			authState.objectStoreName = navState.objectStoreName;
			authState.selectedID = sSelectedID;
			authState.selectedLabel = sSelectedTitle;
			authState.objectType = navState.objType;
			authState.mimeType = sMimeType;

			// Set property blank
			adp.setWindowProperty(	"userMask" + authState.objectStoreName + authState.selectedID + authState.objectType,
								null, true);

			// Values are stored as sent and may be null. reset() clears them.
			setModuleProperty("majorVersion", request.getParameter("majorVersion"));
			setModuleProperty("minorVersion", request.getParameter("minorVersion"));
			setModuleProperty("versionStatus", request.getParameter("versionStatus"));
		}
	}

	/**
	 * panelInit
	 * 
	 * This method is called when the panel is about to be presented control of
	 * the wizard. It can prepare the panel's state for display in the wizard.
	 * 
	 * @exception Exception
	 */

	public void panelInit() throws Exception
	{
		// Starts from no selection and forces a fresh fetch of the checked-out list on the first
		// page.
		reset();
		if (navState != null)
		{
			navState.updateContents = true;
		}
		if (listView != null)
		{
			listView.setCurrentPage(1);
		}
	}

	/**
	 * panelSave
	 * 
	 * This method will be called by the framework to save selected document and
	 * its properties before calling the next page.
	 * 
	 * 
	 * @param request
	 *            HttpServletRequest object representing the current servlet
	 *            request.
	 * @param response
	 *            HttpServletResponse object representing the servlet response
	 *            to be returned.
	 * @exception Exception
	 */

	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// Saving finishes the panel. In mode 3 a save therefore also cancels the checkout of the
		// selected document.
		panelFinish(request, response);
	}

	/**
	 * validate
	 * 
	 * Nothing needs to be validated on this page.
	 * 
	 * 
	 * @exception Exception
	 */

	public void validate() throws Exception
	{
	}

	/**
	 * panelCancel
	 * 
	 * This method will be called by the framework to cancel the current
	 * selection.
	 * 
	 * @param request
	 *            HttpServletRequest object representing the current servlet
	 *            request.
	 * @param response
	 *            HttpServletResponse object representing the servlet response
	 *            to be returned.
	 * @exception Exception
	 */

	public void panelCancel(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// Only clears the selection. No checkout is cancelled on this path.
		reset();
	}

	/**
	 * panelFinish
	 * 
	 * This method will be called by the framework to finish the page. In
	 * cancel checkout mode the checkout of the selected document is cancelled.
	 * 
	 * @param request
	 *            HttpServletRequest object representing the current servlet
	 *            request.
	 * @param response
	 *            HttpServletResponse object representing the servlet response
	 *            to be returned.
	 * @exception Exception
	 */

	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// cancel the checkout of the selected document when the mode is
		// cancel checkout.
		if (navState.selectedID != null && navState.selectedID.length() > 0 &&  nMode == 3)
			adp.doCancelCheckout(navState.objectStoreName, navState.selectedID, navState.objType);
	}

	/**
	 * isFinished
	 * 
	 * This method will be called by the framework to return whether the list
	 * view panel contents are used to select a document uniquely.
	 * 
	 * @exception Exception
	 */

	public boolean isFinished() throws Exception
	{
		// Only a selection of object type 1 completes this page.
		if (navState.selectedID != null && navState.selectedID.length() > 0
				&& navState.objType == BaseObject.TYPE_DOCUMENT)
		{
			return true;
		}
		return false;
	}

	/**
	 * getObjectStoreNavigation
	 * 
	 * Returns the object store navigation view of this page.
	 * 
	 * @exception Exception
	 */

	public WcmObjectStoreNavigation getObjectStoreNavigation() throws Exception
	{
		return objectStoreView;
	}

	/**
	 * getItemsListView
	 * 
	 * Returns the list view of this page.
	 * 
	 * @exception Exception
	 */

	public WcmItemsListView getItemsListView() throws Exception
	{
		return listView;
	}

	/**
	 * reset
	 * 
	 * Resets all the document checkout information.
	 * 
	 * @exception Exception
	 */

	private void reset() throws Exception
	{
		// Clears navigation and authoring selection plus the version properties stored by
		// onSelect.
		navState.clearData();
		authState.clearObjectStoreData();

		setModuleProperty("majorVersion", null);
		setModuleProperty("minorVersion", null);
		setModuleProperty("versionStatus", null);
	}
}
