/*
 * Runs a page on which the user picks an entry template, either from a search of one object store
 * (tab "0") or from the lists of saved template shortcuts (any other tab). initialize must run
 * first. It reads page parameters and falls back to values kept as module properties on the
 * authoring data provider, so they survive later requests. It then sets the title, the close or
 * cancel link and the select URL for the mode. onStartPage uses those fields to build the tree,
 * load the list XML and set up the items list view. The event handlers then send the choice back
 * to an integration client, redirect to a wizard, or close the window. cleanup clears the kept
 * properties.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Acts as a layout module with child modules for the path bar, the items list and the links bar.
 * Its fields are filled in initialize and read by onStartPage and the event handlers.
 */
public class WcmSelectEntryOperation extends WcmWorkplaceLayoutModule
{
	// Modes
	public static final String MODE_ADD_NEW = "Add";
	/**
	 * Modes are compared with equals, so case matters. A mode that matches none of the three gets
	 * no title, no close link and a null select URL from initialize.
	 */
	public static final String MODE_MODIFY_EXISTING = "Modify";
	public static final String MODE_SELECT = "Select";

	// Selected tab property
	private static final String SELECTED_TAB_KEY = "_selectedTab";

	// Labels
	private static final WcmString wsAdd = new WcmString("server.WcmSelectEntryOperation.AddUsingTemplate", "Add Using a Template - Select Template"); //$NON-NLS-1$
	private static final WcmString wsModify = new WcmString("server.WcmSelectEntryOperation.ModifyTemplate", "Modify Template - Select Template"); //$NON-NLS-1$
	private static final WcmString wsSelect = new WcmString("server.WcmSelectEntryOperation.Select", "Select"); //$NON-NLS-1$
	private static final WcmString wsSelectItem = new WcmString("server.WcmSelectEntryOperation.SelectTemplate", "Select Template"); //$NON-NLS-1$
	private static final WcmString wsViews = new WcmString("server.WcmSelectEntryOperation.SelectFrom", "Select From"); //$NON-NLS-1$
	private static final WcmString wsEntryTemplates = new WcmString("server.WcmSelectEntryOperation.EntryTemplates", "Entry Templates"); //$NON-NLS-1$
	private static final WcmString wsMyTempShortcuts = new WcmString("server.WcmSelectEntryOperation.UserTemplates", "My Templates"); //$NON-NLS-1$
	private static final WcmString wsSiteTempShortcuts = new WcmString("server.WcmSelectEntryOperation.SiteTemplates", "Site Templates"); //$NON-NLS-1$
	/**
	 * The pattern holds only its placeholder, which onStartPage fills with the configured
	 * "ObjectStores" label in Select mode.
	 */
	private static final WcmString wsObjectStores = new WcmString("server.WcmSelectEntryOperation.ObjectStores", "{0}"); //$NON-NLS-1$
	private static final WcmString wsNoEntryTemplates = new WcmString("server.WcmSelectEntryOperation.NoEntryTemplates", "There are no entry templates to display"); //$NON-NLS-1$
	/**
	 * Used as the magazine view format on tab "0", where the displayed properties are set to the
	 * description and the target object store name, in that order.
	 */
	private static final WcmString wsMagFormatString = new WcmString("server.WcmSelectEntryOperation.wsMagFormatString", "{0}, Template will add content to {1}."); //$NON-NLS-1$
	/**
	 * Only used in Add mode inside a client window, with a link to the Cancel event, which is
	 * handled by onCancel.
	 */
	private static final WcmString wsCancelText = new WcmString("server.WcmSelectEntryOperation.SelCancelText", "To exit Select Template, click {0}Cancel{1}");

	// Data Providers
	private WcmAuthoringDataProvider adp = null;
	/**
	 * Runs the XML searches in onStartPage and backs the object store access helper.
	 */
	private WcmNavigationDataProvider ndp = null;
	/**
	 * Shared navigation state that supplies the current object store name and selected label;
	 * onStartPage clears its updateDefinition or updateContents flag after loading the list.
	 */
	private WcmNavigationState navState = null;
	private WcmWorkplaceConfig config = null;

	// The tree navigation
	private WcmAnchorTree treeNavigation = null;

	private WcmItemsListView itemsListView = null;
	private WcmTextLinksBar linksBar = null;
	private WcmSelectEntryPathModule entryPath = null;

	/**
	 * Starts as the constructor argument, but initialize overwrites it from the page parameter or
	 * the stored value, and forces Add mode for client windows.
	 */
	private String mode = MODE_ADD_NEW;
	private String entryType;

	/**
	 * "0" shows the object store search; "1" and every other value show shortcut lists. It is kept
	 * as a module property so that a tab switch in onSelectTab lasts.
	 */
	private String selectedTab;
	private String eventUrl;
	/**
	 * The page the select link leads to; it stays null for client windows and for a selectUrl that
	 * fails the local-target check.
	 */
	private String selectUrl;
	private String returnUrl;
	/**
	 * Query string passed to the list's XSL as "selectLinkURLParams" and built in initialize for
	 * each mode.
	 */
	private String selectUrlParams;
	private String mimeType;
	private String targetObjectClassId = null;
	/**
	 * Name of the store searched on tab "0"; null or empty there shows the store navigation
	 * instead of results.
	 */
	private String objectStoreName = null;

	/**
	 * Set at the end of initialize when a SelectObjectStore event is pending on the store
	 * navigation.
	 */
	private boolean bOnSelectObjectStoreWillHappen = false;

	private WcmController controller;
	private ObjectStoreAccessUtil osAccessUtil;


	/**
	 * Constructor of WcmSelectEntryOperation that takes one argument
	 * indicating what mode this operation is in.
	 *
	 * @param _mode the mode this operation is in
	 */
	public WcmSelectEntryOperation(String _mode)
	{
		// Fields that need the controller or the data providers are left for initialize.
		mode = _mode;
	}

	/**
	 * No-argument constructor of WcmSelectEntryOperation that uses a Add mode
	 * by default.
	 */
	public WcmSelectEntryOperation()
	{
		// Same as passing MODE_ADD_NEW.
		this(MODE_ADD_NEW);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.fentanix.wcm.toolkit.server.base.WcmUiModule#initialize()
	 */
	public void initialize() throws Exception
	{
		// Runs once per request before onStartPage; every other step here uses this controller.
		controller = getController();

		// When null, the title bar keeps its own title path. When empty, Select mode passes true
		// as the second title argument.
		String titlePath = WcmEncodingUtil.decodeLabel(controller.getPageParameter("path"));

		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		osAccessUtil = new ObjectStoreAccessUtil(controller, ndp);

		config = WcmWorkplaceConfig.getInstance(controller);

		eventUrl = getEventUrl();
		// Defaults to the object store tab when no tab was stored.
		selectedTab = (String) getModuleProperty(SELECTED_TAB_KEY, "0");

		entryPath = new WcmSelectEntryPathModule();
		entryPath.addDataProvider(adp);
		entryPath.addDataProvider(ndp);
		// Child modules are added before super.initialize so that it can set them up too.
		addModule(entryPath, "SelectEntryPathModule");

		itemsListView = new WcmItemsListView();
		itemsListView.addDataProvider(adp);
		itemsListView.addDataProvider(ndp);
		addModule(itemsListView, "EntryTemplateListView");

		// Keep the return URL in the adp so it survives later requests
		returnUrl = controller.getPageParameterString("returnUrl");
		// A non-empty page value is stored and wins; otherwise the stored value is used. For
		// example, a first request with returnUrl "a.jsp" stores it, and a later request without
		// the parameter reads "a.jsp" back.
		if (returnUrl != null && returnUrl.length() > 0)
			adp.setModuleProperty("returnUrl", returnUrl, false);
		else
			returnUrl = (String) adp.getModuleProperty("returnUrl");

		linksBar = new WcmTextLinksBar();
		addModule(linksBar, "LinksBar");

		navState = WcmNavigationState.getInstance(ndp);
		// Starts from the navigation state; onStartPage reads it again on tab "0".
		objectStoreName = navState.objectStoreName;

		// alter settings based on mode
		setMode(OPERATION_MODE);

		// Get the mode from the page parameters, falling back to the value kept in the adp
		String pageMode = controller.getPageParameter("mode");
		// The assignment inside the call both sets the field and stores the value, so a later
		// request with no mode parameter keeps the same mode.
		if (pageMode != null && pageMode.length() > 0)
			adp.setModuleProperty("mode", mode = pageMode, false);
		else if (adp.getModuleProperty("mode") != null)
			mode = (String) adp.getModuleProperty("mode");

		mimeType = controller.getPageParameter("mimeType");
		if (mimeType != null && mimeType.length() > 0)
			adp.setModuleProperty("mimeType", mimeType, false);
		else
			mimeType = (String) adp.getModuleProperty("mimeType");

		// Comes after the stored mode on purpose, so a client window always runs in Add mode
		// whatever was passed or stored.
		if (IntegrationUtil.isClientWindow(controller))
			mode = WcmSelectEntryOperation.MODE_ADD_NEW;

		// Used only in Select mode, where it becomes the "mode" value in the select link
		// parameters.
		String shortcutsMode = controller.getPageParameter("shortcutsMode");
		if (shortcutsMode != null && shortcutsMode.length() > 0)
			adp.setModuleProperty("shortcutsMode", shortcutsMode, false);
		else
			shortcutsMode = (String) adp.getModuleProperty("shortcutsMode");

		// Reset so that a mode that matches no branch leaves the select link without a target.
		selectUrl = null;
		if (mode.equals(MODE_ADD_NEW))
		{
			setOperationTitle(wsAdd);
			// A client window gets a cancel link and no selectUrl, because selection there goes
			// through the Select event and onSelect.
			if (IntegrationUtil.isClientWindow(controller))
				linksBar.addItem(wsCancelText, getEventUrl("Cancel"));
			else
			{
				// close window link
				WcmString wsCloseText = new WcmString(locale, "server.WcmSelectEntryOperation.addCloseText", "To exit Add Using a Template, click {0}Close{1}");
				linksBar.addItem(wsCloseText, "javascript: window.close();");
				// The record-declaration MIME type sends the user to the records wizard instead of
				// the general entry wizard.
				if (mimeType != null && mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
					selectUrl = new StringBuffer().append(getBasePath()).append("/wizards/DeclareRecords.jsp").toString();
				else
					selectUrl = new StringBuffer().append(getBasePath()).append("/wizards/WcmEntryWizard.jsp").toString();
				selectUrlParams = "op=StartWizard";
				// The return URL is encoded so its own "&" and "=" stay part of one value, giving
				// for example "op=StartWizard&returnUrl=<encoded>".
				if ((returnUrl != null) && (returnUrl.length() > 0))
					selectUrlParams = new StringBuffer().append(selectUrlParams).append("&returnUrl=").append(WcmEncodingUtil.encodeURL(returnUrl)).toString();
			}
		}
		else if (mode.equals(MODE_MODIFY_EXISTING))
		{
			// close window link
			WcmString wsCloseText = new WcmString(locale, "server.WcmSelectEntryOperation.modCloseText", "To exit Modify Template, click {0}Close{1}");
			linksBar.addItem(wsCloseText, "javascript: window.close();");
			setOperationTitle(wsModify);
			if (mimeType != null && mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
				selectUrl = new StringBuffer().append(getBasePath()).append("/wizards/RecordsTemplateDesigner.jsp").toString();
			else
				selectUrl = new StringBuffer().append(getBasePath()).append("/wizards/WcmEntryDesigner.jsp").toString();
			// Modify opens the designer pages rather than the wizards, and tells them so with
			// mode=Modify.
			selectUrlParams = "op=StartWizard&mode=Modify";
			if ((returnUrl != null) && (returnUrl.length() > 0))
				selectUrlParams = new StringBuffer().append(selectUrlParams).append("&returnUrl=").append(WcmEncodingUtil.encodeURL(returnUrl)).toString();
		}
		else if (mode.equals(MODE_SELECT))
		{
			// close window link
			WcmString wsCloseText = new WcmString(locale, "server.WcmSelectEntryOperation.selCloseText", "To exit Select Template, click {0}Close{1}");
			linksBar.addItem(wsCloseText, "javascript: window.close();");

			// Passes true when there is no title path, that is, when it is null or empty.
			setOperationTitle(wsSelectItem, titlePath == null ? true : titlePath.length() == 0);

			// In the non-record case selectUrl is removed from this map, so the loop below does
			// not copy it back into the parameters.
			Map pageParams = controller.getPageParameters();
			if (mimeType != null && mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
				selectUrl = new StringBuffer().append(getBasePath()).append("/wizards/RecordsTemplateDesigner.jsp").toString();
			else
				selectUrl = (String) pageParams.remove("selectUrl");
			// A target the controller does not accept as local is dropped, so the list gets no
			// select URL.
			if (selectUrl != null && !controller.isLocalTarget(selectUrl))
				selectUrl = null;
			if (selectUrl != null)
			{
				Iterator iter = pageParams.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry entry = (Map.Entry) iter.next();
					String sKey = (String) entry.getKey();
					String sValue = (String) entry.getValue();

					// Both keys are skipped because they are appended below with new values. Once
					// the string ends in "?", no further pairs are added in this loop.
					if ((sKey.equals("mode") == false) && (sKey.equals("shortcutsMode") == false))
					{
						if (selectUrlParams == null)
							selectUrlParams = new StringBuffer().append(sKey).append("=").append(sValue).toString();
						else if (!selectUrlParams.endsWith("?"))
							selectUrlParams = new StringBuffer().append(selectUrlParams).append("&").append(sKey).append("=").append(sValue).toString();
					}
				}

				// Example: parameters a=1 and mode=X with shortcutsMode "folder" give "a=1", then
				// "a=1&", then "a=1&mode=folder&shortcutsMode=entrytemplate". The order of the
				// pairs follows the map's iteration order.
				if (selectUrlParams == null)
					selectUrlParams = "";
				else if (!selectUrlParams.endsWith("?"))
					selectUrlParams = new StringBuffer().append(selectUrlParams).append("&").toString();
				selectUrlParams = new StringBuffer().append(selectUrlParams).append("mode=")
														.append(shortcutsMode)
														.append("&")
														.append("shortcutsMode")
														.append("=")
														.append("entrytemplate").toString();

				// In a popup the select link instead fires the PopupSelect event. The target URL
				// and its encoded parameters travel in "redir", which onPopupSelect parses.
				if (controller.isPopup())
				{
					selectUrlParams = WcmEncodingUtil.encodeURL(selectUrlParams);
					String redir = new StringBuffer().append("redir=").append(selectUrl).append("?")
															.append(selectUrlParams).toString();
					selectUrl = getEventUrl("PopupSelect", redir);
				}
			}
		}

		// The base initialize creates tabBarModule, so the cast and setTitlePath must come after
		// it.
		super.initialize();

		if (titlePath != null)
			((WcmLayoutTitleBar)tabBarModule).setTitlePath(titlePath);

		// May be null; onStartPage checks for that before building the tree.
		treeNavigation = getAnchorTree();

		// Peeked rather than consumed, so the navigation still handles the event itself.
		bOnSelectObjectStoreWillHappen = entryPath.objectStoreNav.peekEvent("SelectObjectStore");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.fentanix.wcm.toolkit.server.base.WcmUiModule#onStartPage(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//Get the config parameters
		WcmObjectStorePrefs osp = config.getObjectStorePrefs(navState.objectStoreName);
		// Sort columns come from the preferences of the current store: folders by the folder name
		// property, then documents by the document name property.
		String primarySortColumn = osp.getFolderNameProperty();
		String secondarySortColumn = osp.getDocumentNameProperty();
		adp.setSortParameters(primarySortColumn, secondarySortColumn);

		// Adds one root with a single child, whose ID is "selectTab0". The selected node ID is
		// built from selectedTab, so on other tabs it names a node not added here.
		if (treeNavigation != null)
		{
			WcmTreeNode rootNode = treeNavigation.addRootNode(wsViews);
			String strMode;
			// Select mode labels the node with the configured object store label; the other modes
			// use "Entry Templates".
			if (mode.equals(MODE_SELECT))
				strMode = wsObjectStores.toString(locale, LabelConfiguration.getConfiguredLabelResource("ObjectStores", locale));
			else
				strMode = wsEntryTemplates.toString(locale);
			WcmAnchor treeAnchor = new WcmAnchor(new StringBuffer().append(eventUrl).append("&eventName=SelectTab&tab=0").toString(),
					strMode);

			WcmTreeNode treeNode = new WcmTreeNode(treeAnchor);
			treeNode.setID(new StringBuffer().append("selectTab").append("0").toString());
			rootNode.addChild(treeNode);

			treeNavigation.setSelectedNode(new StringBuffer().append("selectTab").append(selectedTab).toString());
		}

		// On tab "0" the selected label is shown as a disabled last step of the path.
		if (navState.selectedLabel != null && navState.selectedLabel.length() > 0 && selectedTab.equals("0"))
		{
			WcmAnchor pathAnchor = new WcmAnchor((String) null, navState.selectedLabel);
			pathAnchor.setDisabled(true);
			entryPath.getPathView().addAnchor(pathAnchor);
		}

		// Magazine view settings that apply to all tabs; the tab branches below then change the
		// name properties and format.
		itemsListView.setDetailedView(false);
		itemsListView.setPageSize(config.getCommonPrefs().getMagazinePageSize());
		itemsListView.setSelectedObjects("document");
		itemsListView.setShowItemsFound(true);
		itemsListView.setShowStripesInMagazineView(false);

		itemsListView.setInfoLinkMode(true);
		itemsListView.setDocumentNameProperty(osp.getDocumentNameProperty());

		itemsListView.setHideButtonsInInfo(true);

		// Outside client windows the request value is stored when non-empty. Modify mode always
		// stores it, even null, which clears an older value. Otherwise the stored value is used,
		// then the page parameter.
		if (!IntegrationUtil.isClientWindow(controller))
		{
			entryType = request.getParameter("objectType");
			if ((entryType != null && entryType.length() > 0) || mode.equals(MODE_MODIFY_EXISTING))
				adp.setModuleProperty("objectType", entryType, false);
			else
				entryType = (String) adp.getModuleProperty("objectType");
			if (entryType == null)
				entryType = controller.getPageParameterString("objectType");
		}
		else
			entryType = controller.getPageParameterString("entryTemplateTypes");

		// Root link used by the path views of the shortcut tabs.
		String sRootAnchorURL = new StringBuffer().append(eventUrl).append("&eventName=SelectRoot").toString();
		if (selectedTab.equals("0"))
		{
			// Tab "0": search the chosen store and list its current entry templates.
			itemsListView.setDisplayedProperties(new String[] {"EntryTemplateDescription", "TargetObjectStoreName"});
			itemsListView.setMagazineViewFormatString(wsMagFormatString.toString());
			objectStoreName = navState.objectStoreName;
			// Falls back to the page parameter only when the navigation state has no store.
			if (objectStoreName == null)
				objectStoreName = controller.getPageParameterString("objectStoreName");

			Document domDoc;

			// With no store, the store navigation is shown above an empty document, and paging
			// restarts at page 1.
			if (objectStoreName == null || objectStoreName.length() == 0)
			{
				objectStoreName = null;
				entryPath.objectStoreNav.setRenderNavigation(true);

				domDoc = WcmXMLUtil.getNewDocument();
				itemsListView.setXML(domDoc);

				navState.updateDefinition = false;

				// Explicitly start on the first page.
				itemsListView.setCurrentPage(1);
			}
			else
			{
				// The block below always runs, so each request with a store runs a fresh search.
				domDoc = null;
				if (bOnSelectObjectStoreWillHappen || domDoc == null)
				{
					String queryStatement = null;
					// The record-declaration MIME type lists RecordsTemplate documents with their
					// own column set. The store name is escaped, because it sits inside a
					// single-quoted XML attribute.
					if (mimeType != null && mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
					{
						queryStatement = new StringBuffer().append("<request>\n<objectstores mergeoption='union'>\n<objectstore id='")
										.append(escapeXmlAttribute(objectStoreName)).append("'/>\n").append("</objectstores>\n").append("<querystatement tablealias='d'>")
										.append(" select OIID, Id, MimeType, ObjectType, Creator, DocumentTitle, DateCreated, LastModifier, DateLastModified")
										.append(" from document d where IsClass(d, RecordsTemplate) and IsCurrentVersion=true").append(" order by DocumentTitle")
										.append("</querystatement>\n").append("<options maxrecords='500' cursorlocation='client' objectasid='false' />\n").append("</request>").toString();
						domDoc = ndp.executeSearch(queryStatement, 1);
					}
					else
					{
						// Searches current EntryTemplate documents, optionally filtered by target
						// type. Both searches stop at 500 records and sort by DocumentTitle.
						queryStatement = new StringBuffer().append("<request>\n<objectstores mergeoption='union'>\n<objectstore id='")
																.append(escapeXmlAttribute(objectStoreName))
																.append("'/>\n")
																.append("</objectstores>\n")
																.append("<querystatement>")
																.append("select VersionSeries, OIID, Id, MajorVersionNumber, MinorVersionNumber, VersionStatus, MimeType, TargetObjectType, TargetObjectStoreName, TargetObjectClassId, ObjectType, EntryTemplateDescription, IsReserved, IsCurrentVersion, DocumentTitle")
																.append(" from document d where ").toString();
						queryStatement = new StringBuffer().append(queryStatement).append(" IsClass(d, EntryTemplate)").toString();
						// An empty or null entry type adds no filter, so templates of every target
						// type are listed.
						if (entryType != null && entryType.length() > 0)
							queryStatement = new StringBuffer().append(queryStatement).append(" and TargetObjectType = '").append(escapeQueryLiteral(entryType)).append("'").toString();
						queryStatement = new StringBuffer().append(queryStatement)
																.append(" and IsCurrentVersion=true order by DocumentTitle</querystatement>\n<options maxrecords='500' cursorlocation='client' objectasid='false' />\n</request>")
																.toString();
						domDoc = ndp.executeSearch(queryStatement, 1);
					}

					// For document templates, class descriptions for a fixed class ID are handed
					// to the XSL. The XSL file is then chosen by whether targetObjectClassId
					// equals that same ID.
					if (entryType != null && entryType.equalsIgnoreCase("document"))
					{
						Document classesXML = adp.getObjectStoreClasses(navState.objectStoreName, new String[] {"{F007569B-B179-40CB-8EE8-D236AEA6C157}"}, false);
						if (classesXML != null)
							itemsListView.setXSLParameter("classDescs", classesXML);

						if (mimeType == null || mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate") == false)
						{
							if ((targetObjectClassId != null) && (targetObjectClassId.equalsIgnoreCase("{F007569B-B179-40CB-8EE8-D236AEA6C157}")))
								itemsListView.setXSL(new StringBuffer().append("list").append(File.separator).append("FormDataEntryTemplatesListView.xsl").toString());
							else
							{
								itemsListView.setXSL(new StringBuffer().append("list").append(File.separator).append("DocumentEntryTemplatesListView.xsl").toString());
								itemsListView.setXSLParameter("entryType", entryType);
							}
						}
					}
				}
				// Also reached with a null document when the search returned none.
				itemsListView.setXML(domDoc);

				navState.updateContents = false;
			}

			// Adds the target class to the select link only when the field is set.
			if (targetObjectClassId != null)
				selectUrlParams = new StringBuffer().append(selectUrlParams).append("&targetObjectClassId=").append(targetObjectClassId).toString();
		}
		else if (selectedTab.equals("1"))
		{
			// The shortcut tabs list user preference shortcuts of the entry type's object type,
			// named by their "alias" property.
			int nEntryType = WcmParameter.getObjectTypeInt(entryType);

			itemsListView.setDocumentNameProperty("alias");
			if (nEntryType == BaseObject.TYPE_FOLDER)
				itemsListView.setFolderNameProperty("alias");
			else if (nEntryType == BaseObject.TYPE_CUSTOMOBJECT)
				itemsListView.setCustomObjectNameProperty("alias");

			itemsListView.setMagazineViewFormatString("");
			itemsListView.setSelectedObjects(entryType);

			// Get user specific templates
			List templates = config.getUserPrefs().getEntryTemplateShortcuts(nEntryType);
			// The object store access helper is passed in for building the shortcut XML.
			String xml = WcmShortcut.getShortcutsXML(templates, osAccessUtil);
			itemsListView.setXML(xml);

			// The path shows only the "My Templates" root, linked to the SelectRoot event.
			entryPath.getPathView().addAnchor(sRootAnchorURL, wsMyTempShortcuts);
		}
		else
		{
			// Builds the same shortcut list as tab "1"; only the root label of the path differs.
			int nEntryType = WcmParameter.getObjectTypeInt(entryType);

			itemsListView.setDocumentNameProperty("alias");
			if (nEntryType == BaseObject.TYPE_FOLDER)
				itemsListView.setFolderNameProperty("alias");
			else if (nEntryType == BaseObject.TYPE_CUSTOMOBJECT)
				itemsListView.setCustomObjectNameProperty("alias");

			itemsListView.setMagazineViewFormatString("");
			itemsListView.setSelectedObjects(entryType);

			List templates = config.getUserPrefs().getEntryTemplateShortcuts(nEntryType);
			String xml = WcmShortcut.getShortcutsXML(templates, osAccessUtil);
			itemsListView.setXML(xml);

			// The path shows the "Site Templates" root instead.
			entryPath.getPathView().addAnchor(sRootAnchorURL, wsSiteTempShortcuts);
		}

		// Client windows select through the Select event. Folders in Add or Modify mode go to
		// onSelectAddFolder. Everything else links straight to selectUrl with selectUrlParams.
		if (IntegrationUtil.isClientWindow(controller))
			itemsListView.setSelectLinkEventURL(getEventUrl("Select"));
		else
		{
			// Tried again because the branches above can leave it null.
			if (entryType == null)
				entryType = controller.getPageParameterString("objectType");
			if ("folder".equals(entryType) && !mode.equals(MODE_SELECT))
				itemsListView.setSelectLinkEventURL(getEventUrl("SelectAddFolder"));
			else
			{
				itemsListView.setNoItemsText(wsNoEntryTemplates);
				// Hides the released-version link and clears its URL, so each row offers a single
				// select link.
				itemsListView.setXSLParameter("showSelectReleasedVersionLink", false);
				itemsListView.setXSLParameter("selectLinkTitle", wsSelect.toString());
				itemsListView.setSelectLinkURL(selectUrl);
				itemsListView.setXSLParameter("selectLinkURLParams", selectUrlParams);
				itemsListView.setSelectVersionLinkURL("");
			}
		}

		// Called last so the child modules start with the settings made above.
		super.onStartPage(request, response);
	}

	/**
	 * Escapes a value placed inside a quoted literal of the XML search request,
	 * so it cannot end the literal or inject request markup.
	 *
	 * @param value the raw value
	 * @return the escaped value
	 */
	private static String escapeQueryLiteral(String value)
	{
		// Quotes are doubled so the value cannot end the quoted literal. The characters "&", "<"
		// and ">" are then turned into entities because the query sits inside XML. Example:
		// "a<b'c" becomes "a&lt;b''c". The value must not be null; the only caller checks that.
		return value.replace("'", "''").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Escapes a value placed inside a quoted attribute of the XML search request.
	 *
	 * @param value the raw value
	 * @return the escaped value
	 */
	private static String escapeXmlAttribute(String value)
	{
		// "&" is replaced first so the entities added later are not escaped again. Example:
		// "A&B's" becomes "A&amp;B&apos;s".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * Event to handle when the tab is selected
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelectTab(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Stored as a module property so that initialize picks this tab up on the next request.
		selectedTab = request.getParameter("tab");
		setModuleProperty(SELECTED_TAB_KEY, selectedTab);
	}

	/**
	 * Gets the WcmObjectStoreNavigation contained in this module
	 *
	 * @return the object store navigation
	 */
	public WcmObjectStoreNavigation getObjectStoreNavigation()
	{
		// Gives outside code the navigation inside the path module, which is created when
		// initialize runs.
		return entryPath.objectStoreNav;
	}

	/**
	 * Accessor for the items list view
	 * 
	 * @return the items list view
	 */
	public WcmItemsListView getItemsListView()
	{
		return itemsListView;
	}

	/**
	 * Called when page was closed.
	 *
	 */
	public void cleanup() throws Exception
	{
		// May be called without initialize having run, so the provider is fetched if needed.
		if (adp == null)
			adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		// Clearing all five stored values makes the next opening depend only on its own page
		// parameters.
		adp.setModuleProperty("returnUrl", null, false);
		adp.setModuleProperty("mode", null, false);
		adp.setModuleProperty("shortcutsMode", null, false);
		adp.setModuleProperty("mimeType", null, false);
		adp.setModuleProperty("objectType", null, false);
	}

	//Helper class to show the path

	/**
	 * Module to render the object store path. Also contains the PathView to maintain an
	 * absolute path in another tab
	 */
	private class WcmSelectEntryPathModule extends WcmUiModule
	{
		/**
		 * Created with the module. The constructor adds the outer adp and ndp to it, so an
		 * instance must only be made after those fields are set.
		 */
		WcmObjectStoreNavigation objectStoreNav = new WcmObjectStoreNavigation();
		PathView pathView;

		public WcmSelectEntryPathModule()
		{
			objectStoreNav.addDataProvider(adp);
			objectStoreNav.addDataProvider(ndp);
			pathView = new PathView();
		}

		public void initialize() throws Exception
		{
			// Both children are added, but render draws only one of them, chosen by the tab.
			addChild(objectStoreNav, "objectStoresNavigation");
			addChild(pathView, "entrySelectionPreference");
		}

		/**
		 * Gets the pathview for this operation
		 *
		 * @return the path view of the selected tab
		 */
		public PathView getPathView()
		{
			// Tab "0" uses the store navigation's path so store steps and the selected label
			// appear together; other tabs use this module's own PathView.
			if (selectedTab.equalsIgnoreCase("0"))
				return objectStoreNav.getPathView();

			return pathView;
		}

		public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			super.onStartPage(request, response);
		}

		public void render(Writer w) throws Exception
		{
			// Uses the same tab test as getPathView, so anchors added through it are the ones
			// shown.
			if (selectedTab.equalsIgnoreCase("0"))
				objectStoreNav.render(w);
			else
				pathView.render(w);
		}

	}

	/**
	 * Called when an entry template is selected
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The label and store name are decoded here; the IDs are passed on as received.
		String id = request.getParameter("id");
		String objectType = request.getParameter("objectType");
		String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String versionSeriesId = request.getParameter("vsId");

		// Outside a client window this event does nothing; there the select links point elsewhere.
		if (IntegrationUtil.isClientWindow(controller))
		{
			Map parameters = new HashMap();
			parameters.put("objectStoreName", objectStoreName);
			parameters.put("label", label);
			parameters.put("id", id);
			parameters.put("vsId", versionSeriesId);
			parameters.put("objectType", objectType);
			// The values are sent back to the integration client as one response call.
			ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
			IntegrationUtil.sendResponse(controller, responseCall);
		}
	}

	/**
	 * Called when user cancels the operation
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A client window is told it was cancelled. Otherwise the browser goes to the close-window
		// page, which is given the return URL to refresh.
		if (IntegrationUtil.isClientWindow(controller))
			IntegrationUtil.sendCancelledResponse(controller);
		else
		{
			String refreshUrl = returnUrl;
			String windowId = controller.getWindowId();
			// Other windows get their ID added. For example, "x.jsp?a=1" with window "w2" becomes
			// "x.jsp?a=1&windowId=w2".
			if (!windowId.equals("mainWindow"))
				refreshUrl = new StringBuffer().append(refreshUrl).append("&").append("windowId").append("=").append(windowId).toString();
			WcmURLBuilder closeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString()));
			closeUrl.addParameter("refreshUrl", java.net.URLEncoder.encode(refreshUrl));
			response.sendRedirect(closeUrl.toString());
		}
	}

	/**
	 * When folders are selected, launch the wizard with proper properties.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelectAddFolder(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Starts the entry wizard for the chosen folder template, passing the row's identity,
		// version and MIME type from the request.
		WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/wizards/WcmEntryWizard.jsp?").toString());
		String id = request.getParameter("id");
		String objectType = request.getParameter("objectType");
		String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String versionSeriesId = request.getParameter("vsId");
		String majorVersion = request.getParameter("majorVersion");
		String minorVersion = request.getParameter("minorVersion");
		String mimeType = request.getParameter("mimeType");

		// The return URL is only passed on when one was kept.
		if ((returnUrl != null) && (returnUrl.length() > 0))
			url.addParameter("returnUrl", returnUrl);
		url.addParameter("vsId", versionSeriesId);
		url.addParameter("id", id);
		url.addParameter("objectType", objectType);
		url.addParameter("objectStoreName", objectStoreName);
		url.addParameter("majorVersion", majorVersion);
		url.addParameter("minorVersion", minorVersion);
		url.addParameter("mimeType", mimeType);
		url.addParameter("label", label);
		url.addParameter("op", "StartWizard");

		controller.sendRedirect(url.toString());
	}

	/**
	 * Closes the popup window and passes the selected entry template back to the return URL
	 * @param request the HttpServletRequest object
	 * @param response the HttpServletResponse object
	 * @throws Exception
	 */
	public void onPopupSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// "redir" holds the target URL and query string built in initialize for popups; only the
		// select event fields and returnUrl are read from it.
		String popup = request.getParameter("redir");
		String vsid = request.getParameter("vsId");
		String objectStoreName = request.getParameter("objectStoreName");
		String label = request.getParameter("label");
		String id = request.getParameter("id");

		int idx = -1;
		int end = -1;
		int eq = -1;
		String key;
		String val;
		String returnUrl = "";
		String eventName = "";
		String eventCommand = "";
		String eventTarget = "";

		// The scan starts at "?". Each pass reads from just after idx to the next "&", or the end.
		// For "u?a=1&b=2", pass one reads key "a" and value "1" and sets idx to 5; pass two reads
		// "b" and "2" and sets idx to 9, the length, which ends the loop.
		idx = popup.indexOf("?");
		while (idx < popup.length())
		{
			end = popup.indexOf("&", idx + 1);
			if (end == -1)
				end = popup.length();
			eq = popup.indexOf("=", idx + 1);
			key = popup.substring(idx + 1, eq);
			val = popup.substring(eq + 1, end);
			// Keys match without regard to case; other keys are skipped, and a repeated key keeps
			// its last value.
			if (key.compareToIgnoreCase("selectEventCommand") == 0)
				eventCommand = val;
			else if (key.compareToIgnoreCase("selectEventName") == 0)
				eventName = val;
			else if (key.compareToIgnoreCase("selectEventTarget") == 0)
				eventTarget = val;
			else if (key.compareToIgnoreCase("returnUrl") == 0)
				returnUrl = val;

			idx = end;
		}
		// A non-local return URL is replaced by an empty one, so the refresh URL then starts with
		// "&eventName=".
		if (!controller.isLocalTarget(returnUrl))
			returnUrl = "";
		// The event target, store name and label are encoded so their own "&" or "=" cannot split
		// the refresh URL.
		String refreshUrl = new StringBuffer().append(returnUrl)
												.append("&eventName=")
												.append(eventName)
												.append("&eventTarget=")
												.append(WcmEncodingUtil.encodeURL(eventTarget))
												.append("&eventCommand=")
												.append(eventCommand)
												.append("&")
												.append("vsId")
												.append("=")
												.append(vsid)
												.append("&")
												.append("objectStoreName")
												.append("=")
												.append(objectStoreName == null ? null : WcmEncodingUtil.encodeURL(objectStoreName))
												.append("&")
												.append("label")
												.append("=")
												.append(label == null ? null : WcmEncodingUtil.encodeURL(label))
												.append("&")
												.append("id")
												.append("=")
												.append(id).toString();

		WcmURLBuilder closeUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
		// The whole refresh URL is encoded once more so that it travels as a single value of the
		// close-window page's refreshUrl parameter.
		refreshUrl = URLEncoder.encode(refreshUrl);
		closeUrl.addParameter("refreshUrl", refreshUrl);
		response.sendRedirect(closeUrl.toString());
	}

}
