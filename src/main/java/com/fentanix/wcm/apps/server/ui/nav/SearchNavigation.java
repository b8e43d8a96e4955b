/*
 * Navigation module for search templates that builds a breadcrumb path, a toolbar and a listing
 * from one WcmSearchState obtained through the search data provider. Event handlers select the
 * root, an object store or a stored search, or collapse the search form; each one only changes
 * that state and the current page. onStartPage then rebuilds the path and toolbar from the state.
 * It loads the object stores when no store is chosen, or every template in the chosen store when
 * no search is chosen. Read access to each object store is checked once and cached as a class
 * property.
 */
package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SearchNavigation extends WcmPathNavigation
{
	/**
	 * Localized strings, each with a resource key and a fallback English text.
	 */
	private static final WcmString wsSearches = new WcmString("server.SearchNavigation.searchTemplates", "Search Templates:");
	private static final WcmString wsObjectStores = new WcmString("server.SearchNavigation.objectStores", "Object Stores");
	private static final WcmString wsObjectStoresLbl = new WcmString("server.SearchNavigation.objectStoresLabel", "Object Stores:");
	private static final WcmString wsNoTemplatesFound = new WcmString("server.SearchNavigation.noTemplatesFound", "There are no search templates in the Object Store");

	/**
	 * Captured from the superclass when the object is built; configPath and configToolBar cast
	 * both to WcmAnchorList to add anchors.
	 */
	protected PathView pathView = getPathView();
	protected ToolBar toolBar = getCommandBar();

	private WcmSearchDataProvider dp;
	private WcmAuthoringDataProvider adp;
	private WcmAnchorTree treeModule;
	private WcmController controller;

	private String sEventURL;
	private String sBaseURL;

	protected WcmSearchState state;
	private WcmWorkplaceConfig config;

	private boolean bRenderFullPath = true;
	private boolean bRenderInfoLink = true;
	private boolean bRenderBookmarkLink = true;
	/**
	 * Set when a store is selected or state changes while no search is open, and passed to
	 * getAllSearchTemplates as its refresh argument.
	 */
	private boolean bRefreshAllTemplates = false;
	/**
	 * When true, onStartPage reloads the state from page parameters, and deleting the open search
	 * raises an error instead of going back to the root.
	 */
	private boolean bInitFromPageParams = false;

	/**
	 * Passed through unchanged to getAllSearchTemplates; it stays 0 unless setSearchingObjectType
	 * is called.
	 */
	private int searchingObjectType;

	public void initialize() throws Exception
	{
		this.controller = getController();

		sEventURL = getEventUrl();
		sBaseURL = WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl());

		config = WcmWorkplaceConfig.getInstance(controller);
		dp = (WcmSearchDataProvider)
		queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
		adp = (WcmAuthoringDataProvider)
		queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		state = WcmSearchState.getInstance(dp);

		// These subscriptions pair with the GlobalEvent handlers onSelectObjectStore and
		// onStateChanged below.
		subscribeGlobalEvent("SelectObjectStore");
		subscribeGlobalEvent("StateChanged");

		setSelectedObjects("storedsearch objectstore");
		setShowNoItemsMessage(true);
		setNoItemsText(wsNoTemplatesFound);
		super.initialize();
	}

	/**
	 * Resolves the search id from the page parameters and stores the id, version series and label
	 * in the state.
	 */
	private void initFromPageParams() throws Exception
	{
		//Clear the search page when we have page parameters
		if (controller.peekNewPageParameters())
			state.clear();

		String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
		String id = controller.getPageParameterString("id");
		String vsId = controller.getPageParameterString("vsId");

		state.setObjectStoreName(objectStoreName);

		// A missing, empty or "current" id is resolved to the current version of the series vsId,
		// and vsId is kept for later links.
		if (null == id || id.length() == 0 || id.equals("current"))
		{
			id = adp.getCurrentVersionDocID(objectStoreName, vsId);
			state.searchVSID = vsId;
		}
		else
			if (id.equals("release"))
			{
				// resolve the version series to its current major version
				id = adp.getCurrentMajorVersionDocID(objectStoreName, vsId);
				state.searchVSID = vsId;
			}
		// Any other id is used as given, and searchVSID keeps whatever value the state already
		// had. The label comes from the workplace config for the resolved id.
		state.searchID = id;
		state.searchLabel = config.getObjectLabel(objectStoreName, id,
		BaseObject.TYPE_STORED_SEARCH);
	}

	/**
	 * The full path is a root anchor that fires SelectRoot, then a store anchor that fires
	 * SelectObjectStore, then a disabled anchor for the open search. The short path always adds
	 * two disabled anchors, even when the store or label is null.
	 */
	protected void configPath() throws Exception
	{
		if (bRenderFullPath)
		{
			// Select Search Root anchor
			String sSelectRootUrl = sEventURL + "&eventName=SelectRoot";
			((WcmAnchorList) pathView).addAnchor(sSelectRootUrl, wsObjectStores);

			ActionConfiguration actConfig = new WorkplaceActionConfiguration(config, this.getDataStore(), this.getController());
			WcmAnchor anchor;

			if (state.objectStoreName != null)
			{
				// Select Object Store anchor
				WcmURLBuilder url = new WcmURLBuilder(sEventURL);
				url.addParameter("eventName", "SelectObjectStore");
				url.addParameter("objectStoreName", state.objectStoreName, true);

				anchor = new WcmAnchor(url.toString(), state.objectStoreName);
				// The context menu receives the store name for both the object id and the label,
				// with zero version fields.
				anchor.setOnContextMenu(actConfig.getOnContextMenuJavaScript(this.state.objectStoreName,
					state.objectStoreName, "objectstore",
					state.objectStoreName, 0, 0, 0, "", "", null, ""));
				((WcmAnchorList) pathView).addAnchor(anchor);
			}

			if (state.searchID != null)
			{
				// The open search is the current location, so its anchor has no URL. Its context
				// menu receives the full version details.
				anchor = getDisabledAnchor(state.searchLabel);
				anchor.setOnContextMenu(actConfig.getOnContextMenuJavaScript(this.state.objectStoreName,
					state.searchID, "searchtemplate",
					state.searchLabel, state.majorVersion,
					state.minorVersion, state.versionStatus,
					state.searchVSID, "application/x-filenet-searchtemplate", null, "{D508E302-7E74-42F4-A7D7-B985DD333509}"));
				((WcmAnchorList) pathView).addAnchor(anchor);
			}
		}
		else
		{
			WcmAnchor osAnchor = getDisabledAnchor(state.objectStoreName);
			WcmAnchor searchAnchor = getDisabledAnchor(state.searchLabel);
			((WcmAnchorList) pathView).addAnchor(osAnchor);
			((WcmAnchorList) pathView).addAnchor(searchAnchor);
		}
	}

	/**
	 * With a search open, the toolbar gets the info link, an optional bookmark popup, a show/hide
	 * toggle and a print link on the right side. With only a store chosen, it gets the store's
	 * info link instead.
	 */
	protected void configToolBar() throws Exception
	{
		if (state.searchID != null)
		{
			addGetInfoLink();

			if (bRenderBookmarkLink)
			{
				WcmURLBuilder bookmarkUrl = new WcmURLBuilder("WcmObjectBookmark.jsp");
				bookmarkUrl.addParameter("objectStoreName", state.objectStoreName, true);
				bookmarkUrl.addParameter("vsId", state.searchVSID);
				bookmarkUrl.addParameter("objectType",
				"searchtemplate");
				WcmAnchor ba = new WcmIconAnchor(bookmarkUrl.toString(),
				WcmCommandString.BOOKMARK,
				"images/action/Bookmark16.gif", this.locale);
				ba.setPopup(true);
				((WcmAnchorList) toolBar).addAnchor(ba);
			}

			// The toggle always offers the opposite of the current state: when collapsed it shows
			// ShowContents16, fires ShowSearch and reads SHOW_SEARCH, which leads to onShowSearch
			// clearing collapsed.
			String showIconUrl = state.collapsed ?
			"images/action/ShowContents16.gif" :
				"images/action/HideContents16.gif";

			String showEvent = state.collapsed ? "ShowSearch" : "HideSearch";

			WcmString text = state.collapsed ?
			WcmCommandString.SHOW_SEARCH :
				WcmCommandString.HIDE_SEARCH;

			String url = getEventUrl(showEvent);
			((WcmAnchorList) toolBar).addAnchor(url, text, showIconUrl);

			// Store the search state in the global data store
			getDataStore().setValue("global.searchPageState", state);

			// Add the Print View link
			WcmURLBuilder printViewUrl = new WcmURLBuilder(
			getEventUrl("PrintView"));
			// The encoded base URL lets the print view return to this page.
			printViewUrl.addParameter("returnUrl", WcmEncodingUtil
			.encodeURL(sBaseURL));
			printViewUrl.addParameter("id", state.searchID);
			printViewUrl.addParameter("vsId", state.searchVSID);
			printViewUrl.addParameter("label", state.searchLabel, true);
			printViewUrl.addParameter("objectStoreName",
			state.objectStoreName, true);
			printViewUrl.addParameter("objectType",
			"searchtemplate");

			WcmIconAnchor pva = new WcmIconAnchor(printViewUrl.toString(),
			WcmCommandString.PRINTER_FRIENDLY_VIEW,
			"images/action/PrintView16.gif", this.locale);

			((WcmAnchorList) toolBar.getRightToolBar()).addAnchor(pva);
		}
		else
			if (state.objectStoreName != null && bRenderInfoLink)
			{
				WcmURLBuilder urlObjectStoreInfo = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
				urlObjectStoreInfo.addParameter("objectType", "objectstore");
				urlObjectStoreInfo.addParameter("objectStoreName", state.objectStoreName, true);
				urlObjectStoreInfo.addParameter("returnUrl", WcmEncodingUtil.encodeURL(sBaseURL));
				((WcmAnchorList) toolBar).addAnchor(urlObjectStoreInfo.toString(), WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");
			}
	}

	/**
	 * The info link carries the id, series, label and version numbers, so the info page needs no
	 * further lookup.
	 */
	protected void addGetInfoLink() throws Exception
	{
		if (bRenderInfoLink)
		{
			WcmURLBuilder urlInfo = new WcmURLBuilder(
			getControllerEventUrl("GetInfo"));
			urlInfo.addParameter("objectType",
			"searchtemplate");
			urlInfo.addParameter("objectStoreName",
			state.objectStoreName, true);
			urlInfo.addParameter("returnUrl", WcmEncodingUtil
			.encodeURL(sBaseURL));

			urlInfo.addParameter("id", state.searchID);
			urlInfo.addParameter("vsId", state.searchVSID);
			urlInfo.addParameter("label", state.searchLabel, true);
			urlInfo.addParameter("versionStatus", state.versionStatus);
			urlInfo.addParameter("majorVersion", state.majorVersion);
			urlInfo.addParameter("minorVersion", state.minorVersion);
			((WcmAnchorList) toolBar).addAnchor(urlInfo.toString(),
			WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");
		}
	}

	/**
	 * Page parameters are applied first so the path and toolbar reflect them. The listing XML is
	 * loaded only when no search is open.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (bInitFromPageParams)
			initFromPageParams();

		configPath();
		configToolBar();

		if (state.searchID == null)
		{
			if (state.objectStoreName == null)
			{
				// This local dp is the navigation provider and hides the search provider field
				// inside this block.
				WcmNavigationDataProvider dp = (WcmNavigationDataProvider)
				queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

				setXML(dp.getObjectStoresDoc(false));
				setTitle(wsObjectStoresLbl);
			}
			else
			{
				// The store's preferred document-name property is set on the view and also used to
				// fetch the templates.
				String documentNameProperty = config
				.getObjectStorePrefs(state.objectStoreName)
				.getDocumentNameProperty();

				setDocumentNameProperty(documentNameProperty);
				setXML(dp.getAllSearchTemplates(state.objectStoreName,
					documentNameProperty, searchingObjectType,
					bRefreshAllTemplates));
				setTitle(wsSearches);
			}
		}

		if (treeModule != null)
		{
			// Tree node ids are "search_os_" plus the store name, for example search_os_OS1, or
			// "search" at the root.
			if (state.objectStoreName != null)
				treeModule.setSelectedNode("search_os_" + state.objectStoreName);
			else
				treeModule.setSelectedNode("search");
		}
	}

	public void onShowSearch(HttpServletRequest request, HttpServletResponse response)
	{
		state.setCollapsed(false);
	}

	public void onHideSearch(HttpServletRequest request, HttpServletResponse response)
	{
		state.setCollapsed(true);
	}

	/**
	 * Any result string is parsed into a Document kept as printResults; the popup gets the same
	 * identifying parameters as the toolbar's print link.
	 */
	public void onPrintView(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (null != state.results)
		{
			state.printResults = WcmXMLUtil.getDocumentFromString(state.results);
		}

		WcmURLBuilder url = new WcmURLBuilder(
		getPageUrl("operations/SearchPrintView.jsp"));
		url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(sBaseURL));
		url.addParameter("id", state.searchID);
		url.addParameter("vsId", state.searchVSID);
		url.addParameter("label", state.searchLabel, true);
		url.addParameter("objectStoreName", state.objectStoreName, true);
		url.addParameter("objectType", "searchtemplate");
		controller.openPopup(url.toString());
	}

	public void render(Writer out) throws Exception
	{
		// Only the root view, with no search open, renders the navigation list.
		boolean isRoot = (state.searchID == null);
		setRenderNavigation(isRoot);
		renderNavigation(out);
	}

	protected void renderNavigation(Writer out) throws Exception
	{
		// Calls the base render directly, because render here is overridden.
		super.render(out);
	}

	/**
	 * Throws a localized WcmException when checkAccessRights returns false.
	 */
	private void checkObjectStore(String objectStoreName) throws Exception
	{
		if (!checkAccessRights(objectStoreName))
		{
			throw new WcmException(locale,
			"server.SearchNavigation.noRightForThisObjectStore",
			"User has insufficient rights to this object store");
		}
	}

	/**
	 * The result is cached under the store name plus "_access", for example OS1_access. Only the
	 * first call per store asks the authoring provider. Later calls reuse the cached Boolean, so a
	 * change in rights is not seen while the property stays set.
	 */
	private boolean checkAccessRights(String objectStoreName) throws Exception
	{
		Boolean hasRights = (Boolean)(this.getClassProperty(objectStoreName
		+ "_access"));

		if (hasRights == null)
		{
			hasRights = (adp.getSecurityRight(objectStoreName, objectStoreName, BaseObject.TYPE_OBJECT_STORE, 128L, "Permissions")) ?
			Boolean.TRUE : Boolean.FALSE;

			this.setClassProperty(objectStoreName + "_access", hasRights);
		}

		return hasRights.booleanValue();
	}

	/**
	 * Only objectstore selections are checked for access. State is cleared and paging reset before
	 * the new selection is stored.
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String objectType = request.getParameter("objectType");
		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));

		if (objectType.equals("objectstore"))
			checkObjectStore(objectStoreName);

		state.clear();
		state.objectStoreName = objectStoreName;
		setCurrentPage(1);

		if (objectType.equals("storedsearch"))
		{
			String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
			String id = request.getParameter("id");
			String vsId = request.getParameter("vsId");

			// An empty id is resolved to the current version of the series.
			if (id == null || id.length() == 0)
				id = adp.getCurrentVersionDocID(objectStoreName, vsId);

			state.setSearchID(id);
			state.setSearchVSID(vsId);
			state.setSearchLabel(label);
			// Integer.parseInt throws NumberFormatException if a version parameter is missing or
			// not an integer.
			state.versionStatus = Integer.parseInt(request.getParameter("versionStatus"));
			state.minorVersion = Integer.parseInt(request.getParameter("minorVersion"));
			state.majorVersion = Integer.parseInt(request.getParameter("majorVersion"));
		}
	}

	/**
	 * Returns to the object-store list by clearing the whole state and the page number.
	 */
	public void onSelectRoot(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		state.clear();
		setCurrentPage(1);
	}

	public void setTree(WcmAnchorTree tree)
	{
		this.treeModule = tree;
	}

	/**
	 * Writes each search document that is not null to standard output.
	 */
	public void onDebug(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Document definition = state.definition;

		if(definition != null)
		{
			System.out.println("-- Search Definition --");
			System.out.println(WcmXMLUtil.saveToString(definition));
		}

		Document search = state.request;
		if(search != null)
		{
			System.out.println("-- Search Request --");
			System.out.println(WcmXMLUtil.saveToString(search));
		}

		Document choices = state.choiceList;
		if(choices != null)
		{
			System.out.println("-- Search Choice List --");
			System.out.println(WcmXMLUtil.saveToString(choices));
		}
	}

	public void onSelectObjectStore(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Checked before clear, so the template list is refreshed only when the user was already
		// at a store's list or the root.
		if (state.searchID == null)
			bRefreshAllTemplates = true;

		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		checkObjectStore(objectStoreName);

		state.clear();
		state.objectStoreName = objectStoreName;
		setCurrentPage(1);
	}

	/**
	 * When the open search is deleted, page-parameter mode throws an error whose return URL closes
	 * the window; otherwise the view goes back to the root.
	 */
	public void onStateChanged(GlobalEvent event) throws Exception
	{
		String op = event.request.getParameter("op");
		if (op != null && op.equals("delete"))
		{
			String id = event.request.getParameter("id");
			if (id != null && id.equals(state.searchID))
			{
				if (bInitFromPageParams)
				{
					WcmException wcmEx = new WcmException(locale, "server.SearchNavigation.deletedSearchError", "This search has been deleted.");
					wcmEx.setReturnUrl("javascript:window.close()");
					throw wcmEx;
				}
				else
					onSelectRoot(event.request, event.response);
			}
		}

		// The template list is refreshed on any state change while a store's list is shown.
		if (state.searchID == null && state.objectStoreName != null)
			bRefreshAllTemplates = true;
	}

	/**
	 * Delegates to the request handler with the event's request and response.
	 */
	public void onSelectObjectStore(GlobalEvent event) throws Exception
	{
		onSelectObjectStore(event.request, event.response);
	}

	public void setRenderPath(boolean bRenderPath)
	{
		this.bRenderFullPath = bRenderPath;
	}

	/**
	 * Accepted for interface compatibility and ignored.
	 */
	public void setRenderShortcutsLink(boolean bRenderShortcutsLink)
	{
	// Do nothing
	}

	public void setInitializeFromPageParams(boolean bInitFromPageParams)
	{
		this.bInitFromPageParams = bInitFromPageParams;
	}

	public void setRenderInfoLink(boolean bRenderInfoLink)
	{
		this.bRenderInfoLink = bRenderInfoLink;
	}

	public void setSearchingObjectType(int objectType)
	{
		this.searchingObjectType = objectType;
	}

	public void setRenderBookmarkLink(boolean bRenderBookmarkLink)
	{
		this.bRenderBookmarkLink = bRenderBookmarkLink;
	}

	/**
	 * A null URL plus the disabled flag makes the anchor plain text.
	 */
	protected WcmAnchor getDisabledAnchor(String label)
	{
		WcmAnchor anchor = new WcmAnchor((String) null, label);
		anchor.setDisabled(true);

		return anchor;
	}
}
