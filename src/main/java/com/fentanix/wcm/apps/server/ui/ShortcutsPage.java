package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.BrowseListView;
import com.fentanix.wcm.apps.server.ui.list.SearchResultsListView;
import com.fentanix.wcm.apps.server.ui.list.ShortcutListView;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.ui.nav.ShortcutNavigation;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.sitenavigation.ShortcutsPageDescriptor;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This module implements the Shortcuts page.
 * 
 */
public class ShortcutsPage extends WcmWorkplaceLayoutModule
{
	private static final WcmString wsAllShortcuts = new WcmString(
			"server.ShortcutsPage.allShortcuts", "All Shortcuts");

	/*
	 * Module property key for the page mode
	 */
    public static final String PAGE_MODE_KEY = "_mode";

    /**
     * Page mode 0 (favorites) is used when no mode property has been stored yet.
     */
    private static final Integer DEFAULT_MODE = new Integer(0);

    public static final String CURRENT_SHORTCUT_KEY = "_currentShortcut";

    /*
     * Child modules
     */
	private ShortcutSearchForm searchForm;

	private SearchResultsListView searchResults;

	private WcmSearchState searchState;

	private ShortcutBrowseNavigation browseNavigation;

	private BrowseListView browseListView;

	private ShortcutNavigation shortcutNavigation = new ShortcutNavigation();



	private ShortcutListView shortcutListView = new ShortcutListView();



	private WcmController controller;

	private WcmWorkplaceConfig config;

	private WcmUserPrefs userPrefs;

	/**
	 * The current page mode
	 */
	private int currentMode = 0;

	/**
	 * Set to true if we've already configured the favorites navigation modules
	 */
	private boolean favModulesConfigured = false;

	/**
	 * Get the currently selected top-level item in the shortcuts space. The
	 * currently selected item could be null. Otherwise, the currently selected
	 * item could be either the search category or the browse category.
	 * 
	 * @return The currently selected item.
	 */
	public WcmUserPrefs.Category getCurrentCategory() throws Exception
	{
		// The category is kept as a window property, so it survives across requests within the
		// same browser window.
		WcmUserPrefs.Category cat = (WcmUserPrefs.Category) controller
				.getWindowProperty("_category");
		return cat;
	}

	/**
	 * Set the currently selected top-level item in the shortcuts space.
	 * 
	 * @param cat
	 *            The selected item. Possible values are null, the search
	 *            category or the browse category.
	 */
	public void setCurrentCategory(final WcmUserPrefs.Category cat)
			throws Exception
	{
		controller.setWindowProperty("_category", cat);
	}

	/**
	 * Get the shortcut of which content is being displayed (for search) or
	 * navigated (for browse).
	 * 
	 * @return the current shortcut or null if no shortcut is being displayed or
	 *         navigated.
	 */
	public WcmShortcut getCurrentShortcut() throws Exception
	{
		return (WcmShortcut) controller
				.getWindowProperty(CURRENT_SHORTCUT_KEY);
	}

	/**
	 * Sets the current shortcut.
	 * 
	 * @param shortcut
	 *            - shortcut either selected in the Search or Browse page or
	 *            null if no shortcut is being displayed or navigated.
	 */
	public void setCurrentShortcut(WcmShortcut shortcut) throws Exception
	{
		controller.setWindowProperty(CURRENT_SHORTCUT_KEY, shortcut);
	}

    /**
     * Initialize.
     * 
     */
    public void initialize() throws Exception
    {
        // We will want to process these
        subscribeGlobalEvent("SelectShortcut"); // Event generated when a
                                                // shortcut is selected in
                                                // navigation module or a list
        subscribeGlobalEvent("SelectBucket"); // Event generated when one of
                                              // shortcut category items are
                                              // clicked on the navigation
                                              // module
        subscribeGlobalEvent("SelectShortcutsRoot"); // Event generated when
                                                     // root node is selected
                                                     // in the navigation
                                                     // module
        // or/and the "All Shortcuts" item in the path is clicked on
        subscribeGlobalEvent("RemoveShortcut"); // Event generated when
                                                // "Remove shortcut" link
                                                // is clicked on
        config = (WcmWorkplaceConfig) getConfiguration();
        userPrefs = config.getUserPrefs();

        // Where are we?
        Integer modeProperty = (Integer) getModuleProperty(PAGE_MODE_KEY,
                DEFAULT_MODE);
        currentMode = modeProperty.intValue();

        controller = getController();

        // These calls only look at pending events without consuming them. The matching on*
        // handlers still run later and configure their own modules.
        boolean selectRoot = controller
                .peekGlobalEvent("SelectShortcutsRoot");
        boolean selectCategory = controller
                .peekGlobalEvent("SelectBucket");
        boolean selectShortcut = controller
                .peekGlobalEvent("SelectShortcut");
        boolean removeShortcut = controller
                .peekGlobalEvent("RemoveShortcut");

        /*
         * If any shortcuts events is about to be handled, avoid adding
         * unnecessary modules to the navigation
         */
        if (!(selectShortcut || selectCategory || selectRoot || removeShortcut))
        {
            // The stored mode restores the browse or search modules on a plain page reload. This
            // is skipped when a shortcut event is pending, because that handler sets up whatever
            // modules the new mode needs.
            if (currentMode == 2)
            {
                configureSearchModules();
            }
            else if (currentMode == 1)
            {
                configureBrowseModules(false);
            }
        }

        /*
         * Select Shortcut always preempts everything
         */
        if (!selectShortcut)
        {
            // A pending SelectShortcut switches the page to mode 1 or 2, so the favorites modules
            // would be added for nothing.
            configureFavoritesNavigation();
        }

        // Child modules must be added before super.initialize() so they are initialized along with
        // the page.
        super.initialize();
    }

    /**
     * Configure and add favorite navigation modules.
     */
    private void configureFavoritesNavigation () throws Exception
    {
        // Initialize and the event handlers both call this. The flag makes sure the two favorites
        // modules are added at most once per request. Nothing is added unless the mode is 0 at the
        // time of the call.
        if (currentMode == 0
                && !favModulesConfigured)
        {
            addModule(shortcutNavigation, "shortcutNavigation");
            // The XSL parameter is set after addModule, once the module is attached to this page.
            shortcutNavigation.setXSLParameter("outsideEventURL", getEventUrl () );
            addModule(shortcutListView, "shortcutListView");
            registerAddedModules();
            favModulesConfigured = true;
        }
    }

    /**
     * Configure browse modules.
     */
	private void configureBrowseModules(boolean resetRoot)
			throws Exception
	{
		// Fresh instances are created on every call. resetRoot is true only when a shortcut has
		// just been selected, so a plain reload keeps the tree's existing root.
		browseNavigation = new ShortcutBrowseNavigation();
		browseListView = new BrowseListView();
		addModule(browseNavigation, "browseNavigation");
		addModule(browseListView, "browseListView");
		registerAddedModules();
		WcmShortcut shortcut = getCurrentShortcut();
		if (shortcut != null)
		{
			String id = shortcut.getId();
			// A shortcut with no id falls back to the "storedSearchId" attribute, which
			// selectBrowseShortcut fills in with the current version's id.
			if (id == null || id.length() == 0)
			{
				id = (String) shortcut
						.getAttribute("storedSearchId");
			}
			if (resetRoot)
				browseNavigation.resetRoot();
			browseNavigation.setRoot(shortcut.getObjectStoreName(), id,
					shortcut.getObjectType(), shortcut.getAlias());

		}
	}

	public void configureSearchModules() throws Exception
	{
		this.searchForm = new ShortcutSearchForm();
		searchForm.setRenderPath(false);
		this.searchResults = new SearchResultsListView();
		addModule(searchForm, "searchForm");
		addModule(this.searchResults, "searchResults");
		registerAddedModules();
	}

	/**
	 * The path starts with the shortcut items and ends with a disabled anchor holding the search
	 * label.
	 */
	public class ShortcutSearchForm extends SearchForm
	{
		protected void configPath() throws Exception
        {
            addShortcutPathItems(pathView);
            WcmAnchor searchAnchor = getDisabledAnchor(state.searchLabel);
            pathView.addAnchor(searchAnchor);
        }

		protected void configToolBar() throws Exception
		{
			super.configToolBar();
			// Add "Remove shortcut" action link, if permissions are
			// appropriate.
			addRemoveShortcutLink(toolBar, "search");
		}

        /**
         * This is deliberately empty so a shortcut search shows no switch-to-simple button.
         */
        protected void addSwitchToSimpleButton() throws Exception
        {
        	// leave blank
        }

	}

	public class ShortcutBrowseNavigation extends BrowseNavigation
    {
        public void initialize() throws Exception
        {
            // Both flags must be set before super.initialize() reads them. The shortcut page shows
            // neither the tree nor the object store path link.
            this.setRenderTreeModule(false);
            this.bShowObjectStorePathLink = false;
            super.initialize();
        }

        protected void configPath() throws Exception
        {
            // The shortcut items go first, so the path reads All Shortcuts, then the category,
            // then the browse path.
            addShortcutPathItems(this.pathModule);
            super.configPath();
        }

        protected void configToolBar() throws Exception
        {
            super.configToolBar();
            // Add "Remove shortcut" action link, if permissions are
            // appropriate.
            addRemoveShortcutLink(anchors, "browse");
        }
    }

	/**
	 * EVENT HANDLER This event's XML handler will query the parameters and get
	 * the shortcut which was being deleted
	 * 
	 */
	public void onRemoveShortcut(GlobalEvent e) throws Exception
	{
		String categoryId, key, objectType, id, vsId = null;
		String objectStoreName, bucket = null;
		// Get the shortcut key
		key = e.request.getParameter("key");
		// Without a "key" parameter, the key is rebuilt from the object parameters. In that case
		// "objectType" must be present.
		if (key == null)
		{
			// Old Path: If key is null, we could be called from Search Results
			objectType = e.request.getParameter("objectType");
			id = e.request.getParameter("id");
			vsId = e.request.getParameter("vsId");
			objectStoreName = WcmEncodingUtil.decodeLabel(e.request
					.getParameter("objectStoreName"));
			// Compute the key
			bucket = "browse";
			// Only a "searchtemplate" object goes to the search bucket; every other type goes to
			// browse.
			if (objectType.equals("searchtemplate"))
			{
				bucket = "search";
			}
			key = WcmShortcut.getKey(objectStoreName, id, vsId, bucket);
		}
		// Get the shortcut category
		categoryId = WcmShortcut.getCategoryFromKey(key);
		// The preferences are saved only when something was removed.
		if (key != null)
		{
			userPrefs.removeShortcut(key);
			// Save the userPrefs
			config.saveUserPreferences();
		}
		
		// After removal the page returns to favorites, showing the removed shortcut's category,
		// and the current shortcut is cleared.
		WcmUserPrefs.Category category = userPrefs.getCategory(categoryId);
		setCurrentCategory(category);
		
		// setPageMode(0) comes before configureFavoritesNavigation because that method only adds
		// modules in mode 0.
		setPageMode(0, null);
        configureFavoritesNavigation();
	}

    /**
     * EVENT HANDLER This event's XML handler will query the parameters and go
     * to a selected category bucket
     */
    public void onSelectBucket(GlobalEvent e) throws Exception
    {
        setPageMode(0, null);
        configureFavoritesNavigation();
    }

	public void onSelectShortcut(GlobalEvent e) throws Exception
	{
		String categoryId = e.request.getParameter("bucket");
		String key = e.request.getParameter("key");
		WcmShortcut shortcut = userPrefs.getShortcut(key);
		// The shortcut is looked up first, so an unknown key throws before any window property is
		// changed.
		if (shortcut == null)
			throw new WcmException(
					"server.ShortcutsPage.shortcutNotFound",
					"Selected shortcut cannot be found");
		setCurrentCategory(userPrefs.getCategory(categoryId));
		setCurrentShortcut(shortcut);
		// "bucket" must be present. Only "search" leads to a search; any other value is treated as
		// browse.
		if (categoryId.equals("search"))
			selectSearchShortcut(shortcut);
		else
			selectBrowseShortcut(shortcut);
	}

    public void onSelectShortcutsRoot(GlobalEvent e) throws Exception
    {
        setPageMode(0, null);
        configureFavoritesNavigation();
    }

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		super.onStartPage(request, response);
		/*
		 * Page update - select appropriate nodes in the navigation.
		 */
		// Check for current category.
		WcmUserPrefs.Category category = (WcmUserPrefs.Category) controller
				.getWindowProperty("_category");
		// With no category selected, the tree highlights the "favorites" node.
		if (category != null)
		{
			String categoryId = ShortcutsPageDescriptor
					.getCategoryNodeId(category);
			treeModule.setSelectedNode(categoryId);
		}
		else
			treeModule.setSelectedNode("favorites");
		// Check current shortcuts modes.
		int searchMode = userPrefs.getSearchShortcutsMode();
		int browseMode = userPrefs.getBrowseShortcutsMode();
		// Individual shortcut nodes are selected only when either shortcuts mode is 2. findNode
		// skips ids that are not in the tree.
		if (searchMode == 2
				|| browseMode == 2)
		{
			// Check current shortcut.
			WcmShortcut current = getCurrentShortcut();
			if (current != null)
			{
				String id = ShortcutsPageDescriptor.getShorctutNodeId(current);
				if (treeModule.findNode(id) != null)
					treeModule.setSelectedNode(id);
			}
		}
	}

	private void selectSearchShortcut(WcmShortcut shortcut) throws Exception
	{
		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		WcmSearchDataProvider sdp = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

		String vsId = shortcut.getVsId();
		String objectStoreName = shortcut.getObjectStoreName();
		// The search runs against the document id that the data provider returns for the stored
		// version series.
		String id = adp.getCurrentVersionDocID(objectStoreName, vsId);
		String label = shortcut.getAlias();

		// configure the search state
		searchState = WcmSearchState.getInstance(sdp);
		// Clearing the state first stops criteria from an earlier search carrying over into this
		// one.
		searchState.clear();
		searchState.objectStoreName = objectStoreName;
		searchState.searchVSID = vsId;
		searchState.searchID = id;
		searchState.searchLabel = label;
		configureSearchModules();
		setPageMode(2, shortcut);
	}

	private void selectBrowseShortcut(WcmShortcut shortcut) throws Exception
	{
		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		String vsId = shortcut.getVsId();
		String objectStoreName = shortcut.getObjectStoreName();
		String id = shortcut.getId();
		String classId = shortcut.getClassId();
		// The resolved id is cached on the shortcut under "storedSearchId", where
		// configureBrowseModules reads it.
		if (id == null || id.length() == 0)
		{
			id = adp.getCurrentVersionDocID(objectStoreName, vsId);
			shortcut.setAttribute("storedSearchId", id);
		}
		String label = shortcut.getAlias();
		int objectType = shortcut.getObjectType();

		// folder - does the user still have permissions?
		if (objectType == BaseObject.TYPE_FOLDER)
		{
			// Folder shortcuts are checked for view access on every selection.
			boolean canView = adp.getSecurityRight(objectStoreName, id,
					objectType, 131073L, false);
			// The current shortcut is cleared before throwing, so later requests do not reopen it.
			// The category set by onSelectShortcut stays as it is.
			if (!canView)
			{
				// clear shortcut
				setCurrentShortcut(null);
				throw new WcmException(
						"server.ShortcutsPage.noPermissionForFolderShortcut",
						"You have no permissions to view this folder shortcut.");
			}
		}

		WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		WcmNavigationState navigationState = WcmNavigationState.getInstance(ndp);

		// Data from the previous navigation is cleared before the new shortcut's values are set.
		navigationState.clearData();
		navigationState.objectStoreName = objectStoreName;
		navigationState.objType = objectType;
		navigationState.selectedID = id;
		navigationState.selectedLabel = label;
		navigationState.vsID = vsId;
		navigationState.classID = classId;

		// true resets the browse root so the tree starts at the newly selected shortcut.
		configureBrowseModules(true);
		setPageMode(1, shortcut);
	}

	/**
	 * Set the current page mode and update the page properties.
	 * 
	 * @param mode
	 *            the page mode: 0 favorites, 1 browse, 2 search
	 * @param shortcut
	 *            the current shortcut
	 */
	private void setPageMode(int mode, WcmShortcut shortcut) throws Exception
	{
		currentMode = mode;
		// The mode is stored as a module property so that initialize() can restore it on the next
		// request. Mode 0 is always passed with a null shortcut.
		setModuleProperty(PAGE_MODE_KEY, new Integer(currentMode));
		setCurrentShortcut(shortcut);
	}

	/**
	 * Add link anchor to navigate to a category page.
	 * 
	 * @param category
	 *            Category.
	 * @param path
	 *            Path view to add the anchor.
	 */
	private void addSelectCategoryLink(WcmUserPrefs.Category category, PathView path)
			throws Exception
	{
		// This fires SelectBucket, which returns the page to favorites mode.
		String eventURL = getGlobalEventUrl(
				"SelectBucket", "bucket="
						+ category.getId());
		WcmAnchor anchor = new WcmAnchor(eventURL, category
				.getLabel(locale));
		path.addAnchor(anchor);
	}

    private void addShortcutPathItems(PathView path) throws Exception
    {
        // Create root node
        WcmAnchor allShortcuts = new WcmAnchor(
                getGlobalEventUrl("SelectShortcutsRoot"),
                wsAllShortcuts.toString(locale));
        path.addAnchor(allShortcuts);

        // If we are in shortcut navigation, add category to the path.
        WcmUserPrefs.Category category = getCurrentCategory();
        if (category != null)
        {
            // The category link is added only when that category's shortcuts mode is 0.
            if (category.getId().equals("browse")
                    && userPrefs.getBrowseShortcutsMode() == 0)
                addSelectCategoryLink(category, path);
            if (category.getId().equals("search")
                    && userPrefs.getSearchShortcutsMode() == 0)
                addSelectCategoryLink(category, path);
        }
    }

	private void addRemoveShortcutLink(WcmAnchorList anchors, String category)
			throws Exception
	{
		// Add "Remove shortcut" action link, if permissions are
		// appropriate and a current shortcut is selected.
		AccessRoles roles = AccessRoles.getInstance(getDataStore());
		// No remove or rename links are shown when no shortcut is current.
		WcmShortcut shortcut = getCurrentShortcut();
		if (shortcut != null)
		{
			ActionDefinition ad = WorkplaceActionConfiguration
					.getActionDefinition("removeFromShortcuts");
			if (ad != null && roles.checkRoleAccess(ad.getRoles()))
			{
				// Sending "key" lets onRemoveShortcut remove the shortcut directly, without
				// rebuilding the key.
				String removeURL = getGlobalEventUrl("RemoveShortcut")
						+ "&key=" + shortcut.getKey() + "&bucket=" + category;
				WcmIconAnchor anchor = new WcmIconAnchor(removeURL, ad
						.getTitle(locale), "images/action/RemoveFromShortcuts16.gif");
				anchors.addAnchor(anchor);
			}
			ad = WorkplaceActionConfiguration
					.getActionDefinition("renameShortcut");
			if (ad != null && roles.checkRoleAccess(ad.getRoles()))
			{
				ActionLink actionLink = new ActionLink(ad);
				actionLink.setMimeType(shortcut.getMimeType());
				actionLink.setObjectID(shortcut.getId());
				actionLink.setObjectStoreName(shortcut.getObjectStoreName());
				actionLink.setVersionSeriesID(shortcut.getVsId());
				actionLink.setObjectType(WcmParameter.getObjectTypeString(shortcut.getObjectType()));
				actionLink.setReturnURL(this);
				String sURL = actionLink.getActionURL();
				// Absolute http(s) URLs are kept as they are; relative ones are prefixed with the
				// base path.
				if (!sURL.startsWith("http"))
					sURL = getBasePath() + '/' + sURL;
				WcmAnchor anchor;
				// For a popup action the href is "#" and the onclick opens the window. "return
				// false" stops the "#" navigation.
				if (ad.isPopup())
				{
					// Special case for popup actions...
					sURL = "createNewWindow('" + sURL
							+ "&windowIdMode=CREATE_POPUP', 'window_"
							+ ad.getId() + "', 'no', 'no', 'yes', 'yes', "
							+ ad.getPopupWidth() + ", "
							+ ad.getPopupHeight() + ", 'center', 'middle', 'yes'); return false;";
					anchor = new WcmIconAnchor("#", ad.getTitle(locale), ad
							.getIconURL());
					anchor.setOnClick(sURL);
				}
				else
					anchor = new WcmIconAnchor(sURL, ad.getTitle(locale), ad
							.getIconURL());
				anchor.setPopup(ad.isPopup());
				anchors.addAnchor(anchor);
			}
		}
	}

}
