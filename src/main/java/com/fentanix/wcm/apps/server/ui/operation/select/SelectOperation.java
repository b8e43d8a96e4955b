/*
 * Runs a "select item" page where a user browses folders, runs searches or opens shortcut
 * categories and then picks one object. The pick is returned either by redirecting to a
 * caller-supplied select URL or, in an integrated client window, by sending an integration
 * response. initialize turns page parameters into fields and capability flags, and configure
 * creates the child modules for the active tab only when they are first needed. Inner subclasses
 * of the browse, search and shortcut modules read those outer fields to limit what can be picked
 * and to build the select links. A version-series listing lives in a VersionListState kept as a
 * module property, and navigation events clear it.
 */
package com.fentanix.wcm.apps.server.ui.operation.select;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ContentEngineUnsupportedOperationException;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.apps.server.ui.SearchForm;
import com.fentanix.wcm.apps.server.ui.SearchModule;
import com.fentanix.wcm.apps.server.ui.SimpleSearchModule;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.BrowseListView;
import com.fentanix.wcm.apps.server.ui.list.SearchResultsListView;
import com.fentanix.wcm.apps.server.ui.list.ShortcutListView;
import com.fentanix.wcm.apps.server.ui.list.SimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.ui.nav.ShortcutNavigation;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.WcmWorkplaceUi;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.sitenavigation.BrowsePageDescriptor;
import com.fentanix.wcm.apps.server.util.sitenavigation.SearchPageDescriptor;
import com.fentanix.wcm.apps.server.util.sitenavigation.ShortcutsPageDescriptor;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * NOTE: The disableAppIntMode page parameter lets this operation be opened
 * through the AppInt API without handling ClientSelect events.
 */     
public class SelectOperation extends WcmWorkplaceLayoutModule
{
    /**
     * Default operation title, used only when a subclass has not already set primaryTitle before
     * initialize runs.
     */
    private static final WcmString wsTitle =
        new WcmString("server.SelectOperation.selectItem", "Select Item"); 
        
    /**
     * The {0} and {1} placeholders wrap the link text. addExitLink uses this message when a return
     * URL was supplied, and wsCloseMessage when it was not.
     */
    private static final WcmString wsExitMessage = 
        new WcmString("server.SelectOperation.exitMessage", "To exit Select Item, click {0}Exit{1}"); 

    private static final WcmString wsCloseMessage =                          
        new WcmString("server.SelectOperation.closeMessage", "To exit Select Item, click {0}Close{1}"); 

    /**
     * These three labels reach the list XSL only through setSelectLinkParameters, and only when
     * checkout is allowed and not suppressed.
     */
    private static final WcmString wsOpenLink = 
        new WcmString("server.SelectOperation.openLink", "Open");

    private static final WcmString wsOpenFromVersionsLink = 
        new WcmString("server.SelectOperation.openFromVersionLink", "Open from  Versions");

    private static final WcmString wsOpenReleasedLink = 
        new WcmString("server.SelectOperation.openReleasedLink", "Open Released Version");

    /**
     * Label info shown next to the version-series anchor in the browse path while a version list
     * is showing.
     */
    private static final WcmString wsVersionSeries =                         
        new WcmString("server.SelectOperation.versionSeries", "(Version Series)"); 

    /**
     * Fallback document label in onCheckoutSelect when the name property is missing, null or
     * empty.
     */
    private static final WcmString wsUndefined = 
        new WcmString("server.SelectOperation.undefinedName", "undefined name"); 

    /**
     * Tab indices held in nSelectedTab and saved as strings under SELECTED_TAB_KEY.
     * onSelectTab(GlobalEvent) and expandSelectedTab map them to the tree node ids "browse",
     * "search" and "favorites".
     */
    private static final int BROWSE_TAB = 0;
    private static final int SEARCH_TAB = 1;
    private static final int SHORTCUTS_TAB = 2;

    /**
     * Values accepted by the selectMode parameter. configureSelectMode turns each into capability
     * flags, and initialize rejects SELECT_LINKS_ONLY with an exception.
     */
    public static final String SELECT_ALL = "allObjects";
    public static final String SELECT_FOLDERS_ONLY = "foldersOnly";
    public static final String SELECT_DOCUMENTS_ONLY = "documentsOnly";
    public static final String SELECT_FOLDERS_AND_DOCUMENTS = "foldersAndDocuments";
    public static final String SELECT_STOREDSEARCH_AND_DOCUMENTS = "storedSearchsAndDocuments";
    public static final String SELECT_CUSTOM_OBJECTS_ONLY = "customObjectsOnly";
    public static final String SELECT_SEARCH_TEMPLATES_ONLY = "searchTemplatesOnly";
    public static final String SELECT_LINKS_ONLY = "linksOnly";    
    
    /**
     * Module property keys. They keep the chosen tab and the version-list state across requests,
     * and resetState clears both when new page parameters arrive.
     */
    private static final String SELECTED_TAB_KEY = "_selectedTab";
    private static final String VERSION_LIST_KEY = "_versionList";

    /**
     * These child modules are created by the setXxxActive methods the first time their tab is
     * chosen, so they stay null while that tab has never been active.
     */
    private SearchModule searchModule;
    private BrowseNavigation folderNavigation;
    private BrowseListView containerContentsListView;
    private WcmItemsListView versionsList;
    private WcmAuthoringDataProvider adp;

    private WcmController controller;
    
    private WcmTextLinksBar linkText = new WcmTextLinksBar();

    private ShortcutNavigation shortcutNavigation;
    private ShortcutListView shortcutListView;
    private WcmUserPrefs userPrefs;

    /**
     * Mutable page-parameter map. initialize removes each parameter it consumes, so whatever is
     * left is serialized into sSelectURLParams and forwarded on every select link.
     */
    private Map pageParams;
    /**
     * Set only in a client window when disableAppIntMode is absent or empty. When it is non-null,
     * select links fire the ClientSelect event instead of going to sSelectURL.
     */
    private String sClientSelectEventURL;
    private String sEventURL;
    /**
     * Replaced by the placeholder "unknownSelectURL" when the parameter is missing or the
     * controller does not accept it as a local target.
     */
    private String sSelectURL;
    private String sSelectURLParams="";
    private String sSelectEventTarget;
    private String sSelectEventName;
    private String sReturnURL;
    
    /**
     * Protected so a subclass can preset the mode or the class filter. configureSelectMode and
     * initialize read the page parameter only while these are still null.
     */
    protected String sSelectMode;
    protected String sClassFilter=null; // for FilterClass
    private String sObjectStoreName;
    /**
     * Multi-valued page parameters. Each array is null when its parameter is absent, and the list
     * views apply a filter only when the array is non-null.
     */
    protected String [] sMimeTypes;	    
    protected String [] sContainerTypes;
    protected String [] sCustomObjectTypes;
    
    private boolean bAllowCheckout;
    
    /**
     * When set, insertExtraAnchors appends it to the browse path as a disabled anchor.
     */
    protected String sPathName;
    /**
     * A non-null root folder id also locks the browse root through isLockedRoot.
     */
    private String sRootFolderId;
    private String sRootFolderName;
      
    private String sLinkName;
    private String sTextProp;
    
	private String sObjectId;
	private String sObjectType;
	/**
	 * Holds the text "true" or "false". SelectionBrowseNavigation compares it case-insensitively
	 * to decide whether to override the tree root.
	 */
	private String sShowRoot;

	/**
	 * When present, the browse list and the simple search save their result XML into the
	 * controller data store under this key.
	 */
	private String objectsListKey = null;

    private int nSelectedTab;
    
    /**
     * Capability flags start false and are set only by configureSelectMode. They decide which list
     * views get per-row select links and when the Select command anchors appear.
     */
    private boolean bCanSelectCustomObjects;
    private boolean bCanSelectFolders;
    private boolean bCanSelectDocuments;
    private boolean bCanSelectSearchTemplates;
    private boolean bCanSelectStoredSearches;
    /**
     * True only when objectId is given and objectType is "storedsearch". It hides folder
     * navigation in render and forces My Search off in configureHiddenTabs.
     */
    private boolean bStoredSearch;
    
    /**
     * Version-link switches, each turned off by a "false" page parameter. showReleasedOnly=true
     * overrides all of them in initialize.
     */
    protected boolean showSelectCurrent = true;
    protected boolean showSelectReleased = true;
    protected boolean showReleaseOnly = false;
    protected boolean showSelectFromVersions = true;

	protected boolean hideSimpleSearchFilterClass;
	protected boolean hideFilterClass = false;
	protected boolean includeSubClass = true;

    /**
     * Defaults to true; only an explicit hideButtons=false shows the actions in the info pages.
     */
    private boolean bHideActionsInInfo = true;
    private boolean bForceHideCustomObjects = false;

    /**
     * Non-null while a version-series list is showing. It is saved under VERSION_LIST_KEY and
     * restored by initialize on the next request, and every navigation, search or tab change
     * clears it.
     */
    private VersionListState verState;
    
    /**
     * Records whether each tab's modules were ever created, so later calls only toggle their
     * active state instead of adding children again.
     */
    private boolean browseConfigured;
    private boolean searchConfigured;
    private boolean shortcutsConfigured;
    
	/**
	 * Tab visibility. Browse, search and mySearch are on unless listed in hiddenTab, and shortcuts
	 * stay off unless showShortcuts=true.
	 */
	protected boolean showBrowse = true;
	protected boolean showSearch = true; 
	protected boolean showMySearch = true; 
    protected boolean showShortcuts = false;

    public static final String PARAM_SHOW_SELECT_RELEASED = "showSelectReleased";
    public static final String PARAM_SHOW_SELECT_CURRENT = "showSelectCurrent";
    public static final String PARAM_SHOW_SELECT_FROM_VERSIONS = "showSelectFromVersions";
    public static final String PARAM_SHOW_RELEASE_ONLY = "showReleasedOnly";
    /**
     * Page parameter carrying the title path. Its value is label-decoded and shown in the title
     * bar after the primary title.
     */
    public static final String PARAM_PAGE_TITLE = "path";
    public static final String PARAM_RETURN_URL   = "returnUrl";
    public static final String PARAM_CLASS = "class";
    public static final String PARAM_SELECT_EVENT_NAME    = "selectEventName";
    public static final String PARAM_SELECT_EVENT_TARGET  = "selectEventTarget";
    public static final String PARAM_OBJECT_STORE_NAME   = "objectStoreName";
    public static final String PARAM_HIDE_INFO_ACTIONS = "hideButtons";
    public static final String PARAM_SELECT_URL = "selectUrl";
    public static final String PARAM_HIDDEN_TABS = "hiddenTab";
    public static final String PARAM_SELECT_MODE = "selectMode";
    public static final String PARAM_MIME_TYPES = "mimeTypes";
    public static final String PARAM_CONTAINER_TYPES = "containerTypes";
    public static final String PARAM_CUSTOMOBJECT_TYPES = "customObjectTypes";
    public static final String PARAM_HIDE_MYSEARCH_FILTER_CLASS = "hideMySearchFilterClass";
    public static final String PARAM_INCLUDE_SUBCLASS = "includeSubClass";
    public static final String PARAM_ALLOW_CHECKOUT = "allowCheckout";
    public static final String PARAM_SHORTCUT_CATEGORIES = "shortcutCategories";
    public static final String PARAM_SHOW_SHORTCUTS = "showShortcuts";
    public static final String PARAM_FORCE_HIDE_CUSTOM_OBJECTS = "forceHideCustomObjects";
    public static final String PARAM_LINK_NAME = "linkName";
    public static final String PARAM_TEXT_PROP = "textProp";
    public static final String PARAM_OBJECT_TYPE = "objectType";
    public static final String PARAM_OBJECT_ID = "objectId";
    
    public static final String PARAM_DISABLE_APPINT_MODE = "disableAppIntMode";
    public static final String PARAM_PATH_NAME = "pathName";
    public static final String PARAM_ROOT_FOLDER_ID = "folderId";
    public static final String PARAM_ROOT_FOLDER_NAME = "folderName";

    /**
     * A subclass can assign this before initialize to replace wsTitle.
     */
    protected WcmString primaryTitle = null;
    
    /**
     * Initialization has to follow a fixed order. State is reset first, then parameters are read
     * and removed, then super.initialize runs, then the mode and tabs are derived. The remaining
     * parameters become the forwarded query string, and finally the tab's modules and the exit
     * link are set up.
     */
    public void initialize() throws Exception
    {
        WcmWorkplaceConfig config = (WcmWorkplaceConfig)this.getConfiguration();
        this.userPrefs = config.getUserPrefs();
        
        // Each subscribed global event has an onXxx(GlobalEvent) handler in this class, and every
        // one of them ends up in onSelectTab(GlobalEvent).
        this.subscribeGlobalEvent("SelectBucket");
        this.subscribeGlobalEvent("SelectShortcut");
        this.subscribeGlobalEvent("SelectTab");
        this.subscribeGlobalEvent("SelectObjectStoreBrowse");
        this.subscribeGlobalEvent("SelectObjectStoreSearch");
        this.subscribeGlobalEvent("ChooseClass");
        this.adp = (WcmAuthoringDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        this.controller = this.getController();
        
        // New page parameters mean a new selection session. The saved tab, version list, search
        // state and navigation state are cleared before any of them is read back below.
        if (this.controller.peekNewPageParameters())
        {
            this.resetState();
        }
        
        // The value is read but not removed, so disableAppIntMode stays among the forwarded
        // parameters.
        String value = this.controller.getPageParameter(PARAM_DISABLE_APPINT_MODE);
        if (IntegrationUtil.isClientWindow(this.controller) && (value == null || value.length() == 0))
        {
            this.sClientSelectEventURL = this.getEventUrl("ClientSelect");
        }

        this.pageParams = this.controller.getPageParameters();
        
        // remove() both reads the value and keeps it out of the forwarded select-URL parameters.
        value = (String)this.pageParams.remove(PARAM_SHOW_SELECT_CURRENT);                    
        if (value != null && value.equals("false"))
        {
            this.showSelectCurrent = false;
        }
        
        value = (String)this.pageParams.remove(PARAM_SHOW_SELECT_FROM_VERSIONS); 
        if (value != null && value.equals("false"))
        {
            this.showSelectFromVersions = false;
        }
        
        value = (String)this.pageParams.remove(PARAM_SHOW_SELECT_RELEASED);                    
        if (value != null && value.equals("false"))
        {
            this.showSelectReleased = false;
        }
        
        // Released-only mode overrides the three flags above. For example showSelectReleased=true
        // with showReleasedOnly=true ends with current on, released off and from-versions off.
        value = (String)this.pageParams.remove(PARAM_SHOW_RELEASE_ONLY);
        if (value != null && value.equals("true"))
        {
            this.showReleaseOnly = true;
            this.showSelectCurrent = true;            
            this.showSelectFromVersions = false;
            this.showSelectReleased = false;
        }
        
        // A missing or empty showRoot becomes "false", so SelectionBrowseNavigation can compare
        // the field without a null check.
        value = (String)this.pageParams.remove("showRoot");
        if (value != null && value.length() > 0)
        {
            this.sShowRoot = value;
        }                    
        else
        {
            this.sShowRoot = "false";            
        }
        
        // Read with getPageParameter and not removed, so allowCheckout remains in pageParams and
        // is forwarded. onClientSelect later removes it and tests whether it is present.
        value = this.controller.getPageParameter(PARAM_ALLOW_CHECKOUT);
        if (value != null && value.equals("true"))
        {
            this.bAllowCheckout = true;
        }
        
        // Dropped only from the forwarded parameters. getShortcutsCategories still reads it
        // directly from the controller.
        this.pageParams.remove(PARAM_SHORTCUT_CATEGORIES);
        
        if (this.primaryTitle == null)
        {
            this.primaryTitle = wsTitle;
        }
        String titlePath = WcmEncodingUtil.decodeLabel((String)this.pageParams.remove(PARAM_PAGE_TITLE));
        // The second argument is true when no title path was given.
        this.setOperationTitle(this.primaryTitle, titlePath == null || titlePath.length() == 0);
      
        this.setMode(OPERATION_MODE);
        // Read without removal, so objectsListKey is also forwarded on select links.
        this.objectsListKey = this.controller.getPageParameter("objectsListKey");
        
        super.initialize();
        
        // The title path goes onto the tab bar only after super.initialize. A null path leaves the
        // bar as it is.
        if (titlePath != null)
        {
            ((WcmLayoutTitleBar)this.tabBarModule).setTitlePath(titlePath, this.primaryTitle);
        }

        this.sEventURL = this.getEventUrl();
        // returnUrl is read with get, so it stays in pageParams. The serialization loop below
        // URL-encodes it because it is itself a URL.
        this.sReturnURL = (String)this.pageParams.get(PARAM_RETURN_URL);
        if (this.sClassFilter == null)
        {
            this.sClassFilter = (String)this.pageParams.remove(PARAM_CLASS);
        }                
        this.sSelectEventName = (String)this.pageParams.remove(PARAM_SELECT_EVENT_NAME);
        this.sSelectEventTarget = (String)this.pageParams.remove(PARAM_SELECT_EVENT_TARGET);        
        // The object store name is also kept for forwarding. A non-null value fixes the store for
        // browse and search and enables class-based mode derivation.
        this.sObjectStoreName = WcmEncodingUtil.decodeLabel((String)this.pageParams.get(PARAM_OBJECT_STORE_NAME));
        this.sPathName = WcmEncodingUtil.decodeLabel((String)this.pageParams.remove(PARAM_PATH_NAME));
        this.sRootFolderId = (String)this.pageParams.remove(PARAM_ROOT_FOLDER_ID);
        this.sRootFolderName = WcmEncodingUtil.decodeLabel((String)this.pageParams.remove(PARAM_ROOT_FOLDER_NAME));

        this.sLinkName = WcmEncodingUtil.decodeLabel((String)this.pageParams.remove(PARAM_LINK_NAME));
        this.sTextProp = WcmEncodingUtil.decodeLabel((String)this.pageParams.remove(PARAM_TEXT_PROP));
        this.sObjectType = (String)this.pageParams.remove(PARAM_OBJECT_TYPE);
        this.sObjectId = (String)this.pageParams.remove(PARAM_OBJECT_ID);        
        // storedsearch is matched case-insensitively, and an object id is required as well.
        if (this.sObjectId != null && this.sObjectType != null && this.sObjectType.equalsIgnoreCase("storedsearch"))
            this.bStoredSearch = true;        
        
        String sForceHideCOs = (String) this.pageParams.remove(PARAM_FORCE_HIDE_CUSTOM_OBJECTS);
        if (sForceHideCOs != null && sForceHideCOs.equals("true"))
        {
            this.bForceHideCustomObjects = true;
        }
        
        // Must run after bStoredSearch is known, because showMySearch depends on it. It also fixes
        // nSelectedTab before configure runs.
        this.configureHiddenTabs();
                
        String sHideInfoButtons = (String)this.pageParams.remove(PARAM_HIDE_INFO_ACTIONS);
        if (sHideInfoButtons != null && sHideInfoButtons.equals("false"))
        {
            this.bHideActionsInInfo = false;
        }
        
        this.configureMimeTypes();        
        // configureSelectMode needs sObjectStoreName and sClassFilter, which are set above, and it
        // leaves sSelectMode non-null for the check that follows.
        this.configureSelectMode();        
        
        if (this.sSelectMode.equals(SELECT_LINKS_ONLY))
        {
            // In a popup the exception's return URL closes the window instead of navigating back.
            WcmException we = new WcmException(this.locale, "server.SelectOperation.linkSelectionError", "Link object selection is not supported");
            if (this.controller.isPopup())
            {
                we.setReturnUrl("javascript:window.close()");
            }
            throw we;
        }
        
        this.sSelectURL = (String)this.pageParams.remove(PARAM_SELECT_URL);
        if (this.sSelectURL == null || !this.controller.isLocalTarget(this.sSelectURL))
        {
            this.sSelectURL = "unknownSelectURL";
        }
        
        // Restores a version list opened on an earlier request. It stays null after resetState or
        // clearVersionListState.
        this.verState = (VersionListState)this.getModuleProperty(VERSION_LIST_KEY);
        
        value = (String)this.pageParams.remove(PARAM_HIDE_MYSEARCH_FILTER_CLASS);
        if (value != null && value.equals("true"))
        {
            this.hideSimpleSearchFilterClass = true;
        }
        
        value = (String)this.pageParams.remove(PARAM_INCLUDE_SUBCLASS);
        if (value != null && value.equals("false"))
        {
            this.includeSubClass = false;
        }
        
        // Window-id parameters belong to this window only and are not forwarded.
        this.pageParams.remove("requestedWindowId");
        this.pageParams.remove("setWindowId");        
        // Joins the remaining parameters as key=value pairs separated by '&', and only String
        // values are written. For example {mode=x, returnUrl=a?b} gives "mode=x&returnUrl="
        // followed by the encoded a?b.
        StringBuffer sb = new StringBuffer();
        Iterator iter = this.pageParams.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String sKey = (String)entry.getKey();
            Object v = entry.getValue();
            if (v instanceof String)
            {
                String sValue = (String)v;            
                sb.append(sKey).append("=").append(sKey.equals(PARAM_RETURN_URL) ? WcmEncodingUtil.encodeURL(sValue) : sValue);
            }
            if (iter.hasNext())
            {
                sb.append("&");
            }
        }
        this.sSelectURLParams = sb.toString();

        // A pending SelectTab event runs onSelectTab, which calls configure itself, so configuring
        // here would only be repeated.
        if (!this.peekEvent("SelectTab"))
        {
            this.configure();         
        }
        
        // The versions list is always added as a child; render places it in the layout only while
        // verState is non-null.
        this.versionsList = new WcmItemsListView();
        this.addChild(this.versionsList, "versionsList");        

        // Without a return URL the banner image is hidden and a different set of banner links is
        // shown, and the footer's left anchors are hidden.
        if (this.sReturnURL == null)
        {
            this.bannerModule.setRenderImage(false);
            this.bannerModule.setVisibleLinks(true, false, false, false, true);
            this.footerLinksBarModule.setHideLeftAnchors(true);
        }
        else
        {
            this.bannerModule.setVisibleLinks(true, false, true, false);
        }
        
        this.addChild(this.linkText, "linkText");
    
        this.addExitLink();
    }
 
    /**
     * Protected hook. Each array stays null when its parameter is missing, which disables that
     * filter in the list and search views.
     */
    protected void configureMimeTypes()
    {
        this.sMimeTypes = this.controller.getPageParameters(PARAM_MIME_TYPES);
        this.sContainerTypes = this.controller.getPageParameters(PARAM_CONTAINER_TYPES);
        this.sCustomObjectTypes = this.controller.getPageParameters(PARAM_CUSTOMOBJECT_TYPES);
    }
     
    /**
     * hiddenTab can repeat with the values "browse", "search" and "mySearch". The default tab is
     * the first visible one: browse (0), then search (1), then shortcuts (2). For example
     * hiddenTab=browse with search visible gives "1".
     */
    private void configureHiddenTabs() throws Exception
    {
        String[] hideTabs = this.controller.getPageParameters(PARAM_HIDDEN_TABS);
        this.pageParams.remove(PARAM_HIDDEN_TABS);
        if (hideTabs != null)
        {
            Set hidden = new HashSet(Arrays.asList(hideTabs));
            this.showBrowse = !hidden.contains("browse");
            this.showSearch = !hidden.contains("search");         
            this.showMySearch = !hidden.contains("mySearch") && !this.bStoredSearch; 
        }                
                     
        String sShowShortcuts = this.controller.getPageParameter(PARAM_SHOW_SHORTCUTS);
        this.pageParams.remove(PARAM_SHOW_SHORTCUTS);
        if (sShowShortcuts != null && sShowShortcuts.equals("true"))
        {
            this.showShortcuts = true;
        }

        boolean searchTabVisible = this.showSearch || this.showMySearch;
        String defaultTab = "0";
        if (!this.showBrowse && searchTabVisible)
        {
            defaultTab = "1";
        }
        if (!this.showBrowse && !searchTabVisible && this.showShortcuts)
        {
            defaultTab = "2";
        }
        // A tab saved under SELECTED_TAB_KEY wins over the computed default, and the default is
        // used only when nothing is stored.
        String selectedTab = (String)this.getModuleProperty(SELECTED_TAB_KEY, defaultTab, true);        
        this.nSelectedTab = Integer.parseInt(selectedTab);
    }
    
    /**
     * Clears both module properties and the shared search and navigation state, so results and
     * folders from an earlier selection do not show up in a new one.
     */
    private void resetState() throws Exception
    {
        this.setModuleProperty(SELECTED_TAB_KEY, null);
        this.setModuleProperty(VERSION_LIST_KEY, null);
        
        WcmSearchDataProvider sdp = (WcmSearchDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
        WcmNavigationDataProvider ndp = (WcmNavigationDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        WcmSearchState searchState = WcmSearchState.getInstance(sdp);
        WcmNavigationState navigationState = WcmNavigationState.getInstance(ndp);
        searchState.clear();
        navigationState.clearData();
    }
    
    /**
     * Layout modules are added on each render. In browse and shortcuts an active version list
     * replaces the contents list. In search the search module stays, and its list views skip
     * rendering themselves while verState is set. Tree nodes for hidden tabs are hidden here.
     */
    public void render(Writer w) throws Exception
    {
        if (this.nSelectedTab == BROWSE_TAB)
        {
            if (!this.bStoredSearch)
                this.layout.addModule("center", this.folderNavigation);
            if (this.verState == null)
                this.layout.addModule("center", this.containerContentsListView);
        }
        else if (this.nSelectedTab == SEARCH_TAB)
        {
            this.layout.addModule("center", this.searchModule);
        }
        else if ((this.nSelectedTab == SHORTCUTS_TAB) && (this.verState == null))
        {
            this.layout.addModule("center", this.shortcutNavigation);
            this.layout.addModule("center", this.shortcutListView);
        }

        if (this.verState != null)
        {
            this.layout.addModule("center", this.versionsList);
        }
                    
        this.layout.addModule("center", this.linkText);
        
        if (!this.showBrowse)   this.treeModule.hideNode("browse");
        if (!this.showSearch && !this.showMySearch)  this.treeModule.hideNode("search");
        if (!this.showShortcuts)   this.treeModule.hideNode("favorites");
        
        this.treeModule.setWriteBar(true, "wcmTreeView");
        
        super.render(w);
    }
    
    /**
     * Handles the numeric "tab" request parameter. A missing or non-numeric value makes
     * Integer.parseInt throw, and only after the version state has been cleared.
     */
    public void onSelectTab(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        this.clearVersionListState();
        String sSelectedTab = request.getParameter("tab");        
        this.nSelectedTab = Integer.parseInt(sSelectedTab);
        this.setModuleProperty(SELECTED_TAB_KEY, sSelectedTab);
        this.configure();
    }
    

    /**
     * Expands the tree node of the current tab. An index outside the three tabs expands nothing.
     */
    public void expandSelectedTab()
    {
        String nodeId = null;
        switch(this.nSelectedTab)
        {
        case BROWSE_TAB:
            nodeId = "browse";
            break;
        case SEARCH_TAB:
            nodeId = "search";
            break;
        case SHORTCUTS_TAB:
            nodeId = "favorites";
            break;
        default:
            break;
        }
        if (nodeId != null)
        {
            WcmTreeNode node = this.treeModule.findNode(nodeId);
            node.setCollapsed(false);
        }
    }

    /**
     * The class chooser and both object-store events are handled like a tab selection, which reads
     * the nodeId parameter of the event.
     */
    public void onChooseClass(GlobalEvent evt) throws Exception
    {
        this.onSelectTab(evt);
    }
    
    public void onSelectObjectStoreBrowse(GlobalEvent evt) throws Exception
    {
        this.onSelectTab(evt);
    }    
    
    public void onSelectObjectStoreSearch(GlobalEvent evt) throws Exception
    {
        this.onSelectTab(evt);   
    }

    /**
     * Bucket events without a nodeId are ignored. Shortcut categories send nodeId=favorites, which
     * switches to the shortcuts tab.
     */
    public void onSelectBucket(GlobalEvent evt) throws Exception
    {
        String nodeId = evt.request.getParameter("nodeId");
        if (nodeId != null)
        {
            this.onSelectTab(evt);
        }
    }
    
    /**
     * An unrecognised nodeId leaves the tab unchanged, but the version state is still cleared, the
     * tab saved and the modules reconfigured.
     */
    public void onSelectTab(GlobalEvent evt) throws Exception
    {
        String nodeId = evt.request.getParameter("nodeId");
        
        if (nodeId.equals("browse"))
        {
            this.nSelectedTab = BROWSE_TAB;
        }
        else if (nodeId.equals("search"))
        {
            this.nSelectedTab = SEARCH_TAB;
        }
        else if (nodeId.equals("favorites"))
        {
            this.nSelectedTab = SHORTCUTS_TAB;
        }
        this.clearVersionListState();
        this.expandSelectedTab();
        this.setModuleProperty(SELECTED_TAB_KEY, String.valueOf(this.nSelectedTab));
        this.configure();        
    }

    /**
     * Reached through the select-version link URL built as sEventURL plus
     * "&eventName=ShowVersions". The state is saved so later requests keep showing this version
     * series.
     */
    public void onShowVersions(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        this.verState = new VersionListState();
        this.verState.selectedID = request.getParameter("id");        
        this.verState.objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        this.verState.label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));      
        this.setModuleProperty(VERSION_LIST_KEY, this.verState);
    }
    
    /**
     * The first call with true creates both browse modules and registers them as children. A first
     * call with false does nothing, and later calls only toggle the active state.
     */
    private void setBrowseActive(boolean value) throws Exception
    {
        if (this.browseConfigured)
        {
            this.folderNavigation.setActive(value);
            this.containerContentsListView.setActive(value);
        }
        else if (value)
        {
            this.folderNavigation = new SelectionBrowseNavigation();
            this.folderNavigation.setHideButtonsInInfo(this.bHideActionsInInfo);
            this.containerContentsListView = new SelectionBrowseListView();
            this.addChild(this.folderNavigation, "folderNavigation");
            this.addChild(this.containerContentsListView, "containerContents");
            this.browseConfigured = true;
        }
        if (value)
        {
            this.treeModule.setSelectedNode("browse");
        }
    }

    /**
     * Same lazy pattern as browse. The remove link is hidden because shortcuts here are only for
     * picking.
     */
    private void setShortcutsActive(boolean value) throws Exception
    {
        if (this.shortcutsConfigured)
        {
            this.shortcutNavigation.setActive(value);
            this.shortcutListView.setActive(value);
        }
        else if (value)
        {
            this.shortcutNavigation = new SelectionShortcutNavigation();
            this.shortcutListView = new SelectionShortcutListView();
            this.shortcutListView.setShowRemoveLink(false);
            this.addChild(this.shortcutListView, "shortcutListView");
            this.addChild(this.shortcutNavigation, "shortcutNavigation");
            this.shortcutsConfigured = true;
        }
        if (value)
        {
            this.treeModule.setSelectedNode("favorites");
        }
    }
    
    /**
     * Same lazy pattern; SelectionSearchModule builds its own form, list view and simple search.
     */
    private void setSearchActive(boolean value) throws Exception
    {
        if (this.searchConfigured)
        {
            this.searchModule.setActive(value);
        }
        else if (value)
        {
            this.searchModule = new SelectionSearchModule();
            this.addChild(this.searchModule, "searchModule");
            this.searchConfigured = true;
        }
        if (value)
        {
            this.treeModule.setSelectedNode("search");
        }
    }
    
    /**
     * Exactly one of the three calls receives true for a valid index, so only the chosen tab's
     * modules are created or activated.
     */
    private void configure() throws Exception
    {
        this.setBrowseActive(this.nSelectedTab == BROWSE_TAB);
        this.setSearchActive(this.nSelectedTab == SEARCH_TAB);
        this.setShortcutsActive(this.nSelectedTab == SHORTCUTS_TAB);        
    }

    /**
     * The precedence is a preset field, then the selectMode parameter, then derivation from the
     * class filter, then folders-and-documents. For example class filter "Invoice" with a store
     * given and no mode: if the store reports Invoice as a document class, the mode becomes
     * documents-only.
     */
    protected void configureSelectMode() throws Exception
    {
        if (this.sSelectMode == null)
        {
            this.sSelectMode = (String) this.pageParams.remove(PARAM_SELECT_MODE);
        }

        // Without an explicit mode, derive it from the filter class.
        if (this.sSelectMode == null && this.sObjectStoreName != null && this.sClassFilter != null)
        {
            if (this.adp.isDocument(this.sObjectStoreName, this.sClassFilter))
                this.sSelectMode = SelectOperation.SELECT_DOCUMENTS_ONLY;
            else if (this.adp.isFolder(this.sObjectStoreName, this.sClassFilter))
                this.sSelectMode = SelectOperation.SELECT_FOLDERS_ONLY;
            else
                this.sSelectMode = SelectOperation.SELECT_CUSTOM_OBJECTS_ONLY;
        }

        if (this.sSelectMode == null)
        {
            this.sSelectMode = SelectOperation.SELECT_FOLDERS_AND_DOCUMENTS;
        }
        
        // SELECT_ALL does not enable stored searches. A mode not listed here leaves every
        // capability flag false.
        if (this.sSelectMode.equals(SelectOperation.SELECT_ALL))
        {
            this.bCanSelectFolders = true;
            this.bCanSelectDocuments = true;
            this.bCanSelectCustomObjects = true;
            this.bCanSelectSearchTemplates = true;
        }
        else if (this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_AND_DOCUMENTS))
        {
            this.bCanSelectFolders = true;
            this.bCanSelectDocuments = true;
        }
        else if (this.sSelectMode.equals(SelectOperation.SELECT_STOREDSEARCH_AND_DOCUMENTS))
        {
            this.bCanSelectStoredSearches = true;
            this.bCanSelectDocuments = true;
        }        
        else if (this.sSelectMode.equals(SelectOperation.SELECT_CUSTOM_OBJECTS_ONLY))
        {
            this.bCanSelectCustomObjects = true;
        }
        else if (this.sSelectMode.equals(SelectOperation.SELECT_DOCUMENTS_ONLY))
        {
            this.bCanSelectDocuments = true;
        }
        else if (this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_ONLY))
        {
            this.bCanSelectFolders = true;
        }
        else if (this.sSelectMode.equals(SelectOperation.SELECT_SEARCH_TEMPLATES_ONLY))
        {
            this.bCanSelectSearchTemplates = true;
        }            
    }
    
    /**
     * Only marks the list for refresh. onStartPage passes the flag to getDocumentVersions and
     * resets it afterwards.
     */
    public void onUpdateVersionList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (this.verState != null)
        {
            this.verState.refresh = true;
        }
    }             
                            
    /**
     * Rebuilds the version list on each page start while a series is shown. Display settings come
     * from the preferences of the series' object store, and the select links go to the client
     * event or to sSelectURL.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (this.verState != null)
        {
            this.versionsList.setVersionNumbers(true);
            this.versionsList.setInfoLinkMode(false);
            this.versionsList.setDetailedView(false);

            if (this.sClientSelectEventURL != null)
            {
                this.versionsList.setSelectLinkEventURL(this.sClientSelectEventURL);
            }
            else
            {
                this.versionsList.setSelectLinkURL(this.sSelectURL);
            }

            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(this.controller);

            WcmObjectStorePrefs osp = config.getObjectStorePrefs(this.verState.objectStoreName); 

            this.versionsList.setPageSize(config.getCommonPrefs().getMagazinePageSize());
            this.versionsList.setDisplayedProperties(osp.getMagazineProps());
            this.versionsList.setMagazineViewFormatString(osp.getMagazineFormatString(this.locale));
            this.versionsList.setDocumentNameProperty(osp.getDocumentNameProperty());

            this.versionsList.setXSLParameter("versionSeriesMode", true);

            // Passing true suppresses the checkout labels, so version rows never get checkout
            // links.
            this.setSelectLinkParameters(this.versionsList, true);
            
            Document resultsDoc = this.adp.getDocumentVersions(this.verState.objectStoreName,
                                                               this.verState.selectedID,
                                                               osp.getMagazineQueryProps(),
                                                               this.verState.refresh);
            
            this.versionsList.setXML(resultsDoc);
            
            this.verState.refresh = false;
        }
    }

    /**
     * Copies the forwarded parameters and the optional event target and name into the list XSL.
     * The checkout link URL and labels are added only when checkout is allowed and
     * suppressCheckoutLink is false.
     */
    private void setSelectLinkParameters(WcmItemsListView listView, boolean suppressCheckoutLink) throws Exception
    {
        if (this.bAllowCheckout && !suppressCheckoutLink)
        {         
            listView.setXSLParameter("checkoutLinkEventURL", this.getEventUrl("CheckoutSelect"));
            listView.setXSLParameter("wsSelectCurrentVersion", wsOpenLink.toString(this.locale));
            listView.setXSLParameter("wsSelectFromVersions", wsOpenFromVersionsLink.toString(this.locale));
            listView.setXSLParameter("wsSelectReleasedVersion", wsOpenReleasedLink.toString(this.locale));
        }
        listView.setXSLParameter("selectLinkURLParams", this.sSelectURLParams);
        if (this.sSelectEventTarget != null)
        {
            listView.setXSLParameter("selectLinkEventTarget", this.sSelectEventTarget);    
        }
        if (this.sSelectEventName != null)
        {
            listView.setXSLParameter("selectLinkEventName", this.sSelectEventName);
        }
    }
    
    /**
     * Callers invoke this after setSelectVersionLinkURL. A null version-link URL then removes the
     * "from versions" link when it is turned off.
     */
    private void configureSelectLinks(WcmItemsListView listView) throws Exception
    {
        listView.setShowSelectCurrentVersionLink(this.showSelectCurrent);    
        listView.setShowSelectReleasedVersionLink(this.showSelectReleased);
        listView.setShowReleaseOnly(this.showReleaseOnly);
        if (!this.showSelectFromVersions)
            listView.setSelectVersionLinkURL(null);
    }  
    
    /**
     * Empty hook that subclasses can override. The browse list and the simple search both pass
     * their filter data here.
     */
    protected void addAdditionalPropsToFilterData(FilterData filterData) throws Exception
    {
    }

    
    /**
     * Folder tree navigation for the browse tab. It shares the outer tree module, can override the
     * root, and adds a Select command for a selectable container.
     */
    public class SelectionBrowseNavigation extends BrowseNavigation
    {
        @Override
        public void initialize() throws Exception
        {
            this.subscribeGlobalEvent("SelectObjectStoreBrowse");
            this.setTree(SelectOperation.this.treeModule);
            super.initialize();

            // The root is overridden only with showRoot=true and a fixed object store. For example
            // store "OS1" without folderId gives id and label "OS1"; with folderId the given
            // folder id and name are used, with a different type code.
            this.bShowRoot = SelectOperation.this.sShowRoot.equalsIgnoreCase("true");

            if (SelectOperation.this.sObjectStoreName != null && this.bShowRoot)
            {
                String sId = SelectOperation.this.sRootFolderId == null ? SelectOperation.this.sObjectStoreName : SelectOperation.this.sRootFolderId;
                String sLabel = SelectOperation.this.sRootFolderName == null ? SelectOperation.this.sObjectStoreName : SelectOperation.this.sRootFolderName;
                int objectType = SelectOperation.this.sRootFolderId == null ? 4 : 2;
                
                this.setRoot(SelectOperation.this.sObjectStoreName, sId, objectType, sLabel);
            }
        }

        @Override
        protected boolean isLockedRoot()
        {
            // A supplied root folder id locks navigation at that folder.
            return SelectOperation.this.sRootFolderId != null;
        }

        /**
         * Refresh, root selection and folder selection all leave the version-series view by
         * clearing its state.
         */
        public void onRefreshPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onRefreshPage(request, response);
            SelectOperation.this.clearVersionListState();
        }

        @Override
        protected void setSelectedTreeNode()
        {
            // With a fixed object store the default tree-node selection is skipped.
            if (SelectOperation.this.sObjectStoreName == null || SelectOperation.this.sObjectStoreName.length() == 0)
            {
                super.setSelectedTreeNode();
            }
        }

        public void onSelectObjectStoreBrowse(GlobalEvent evt) throws Exception
        {
            this.onSelectObjectStore(evt);
        }

        public void onSelectRoot(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onSelectRoot(request, response);
            SelectOperation.this.clearVersionListState();
        }

        public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onSelect(request, response);
            SelectOperation.this.clearVersionListState();
        }

        @Override
        protected void configPath() throws Exception
        {
            super.configPath();
        }

        @Override
        protected void insertExtraAnchors() throws Exception
        {
            if (SelectOperation.this.sPathName != null)
            {
                WcmAnchor extra = new WcmAnchor("", SelectOperation.this.sPathName);
                extra.setDisabled(true);
                this.pathModule.addAnchor(extra);
            }
        }

        // A '*' in the pattern matches any remainder; 0 means the strings match.
        protected int compareWildCard(String firstString, String secondString)
        {
            // Only the text before the first '*' is compared, ignoring case, and anything after
            // the '*' is ignored. "Proj*" matches "project-a" and returns 0. Without '*' the
            // result is a plain case-insensitive comparison.
            int pos;
            if ((pos = firstString.indexOf("*")) >= 0)
                return secondString.regionMatches(true, 0, firstString, 0, pos) ? 0 : firstString.compareToIgnoreCase(secondString);
            else
                return firstString.compareToIgnoreCase(secondString);
        }

        @Override
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            this.setRenderActionLinks(false);
            this.setShowAddBookmarkLink(false);

            super.onStartPage(request, response);

            WcmAnchorList commandBar = this.getCommandBar();

            if (this.state.selectedID != null
                    && ((SelectOperation.this.bCanSelectFolders
                            && this.state.objType != BaseObject.TYPE_OBJECT_STORE) || (SelectOperation.this.bCanSelectStoredSearches && this.state.objType == BaseObject.TYPE_STORED_SEARCH)))
            {
                boolean select = true;

                // With containerTypes given, the container is selectable only if its ContainerType
                // property matches one pattern. A missing property blocks selection.
                if (SelectOperation.this.sContainerTypes != null)
                {
                    select = false;

                    Document properties = this.adp.getProperties(this.state.objectStoreName, this.state.selectedID, this.state.objType, null, false);
                    String containerType = WcmXMLProperties.getXMLProperties(properties).getPropertyValueByName("ContainerType");
                    if (containerType != null)
                    {
                        for (int index = 0; index < SelectOperation.this.sContainerTypes.length; index++)
                        {                            
                            if (this.compareWildCard(SelectOperation.this.sContainerTypes[index], containerType) == 0)
                                select = true;
                        }
                    }
                }

                // In folders-only mode with a class filter, the selected folder must also be of
                // that class or a subclass.
                if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_ONLY) && SelectOperation.this.sClassFilter!= null && select)
                {
                    select = this.adp.isSubclassOf(this.state.objectStoreName, this.state.selectedID, this.state.objType, this.state.objectStoreName, SelectOperation.this.sClassFilter);
                }

                if (select)
                {
                    WcmString wsSelectLabel = new WcmString(this.locale, "server.WcmSelectOperation.selectContainerLabel", "{0} {1}", WcmCommandString.SELECT.toString(this.locale), this.state.selectedLabel);
                    // Picks the separator for appending the forwarded parameters. "pick.jsp"
                    // becomes "pick.jsp?..." and "pick.jsp?a=1" becomes "pick.jsp?a=1&...". In
                    // client mode the ClientSelect event URL is used unchanged instead.
                    String concatChar = SelectOperation.this.sSelectURL.indexOf('?') == -1 ? "?" : "&";
                    String sInitialURL = SelectOperation.this.sClientSelectEventURL == null ? SelectOperation.this.sSelectURL
                            + concatChar + SelectOperation.this.sSelectURLParams : SelectOperation.this.sClientSelectEventURL;
                    WcmURLBuilder url = new WcmURLBuilder(sInitialURL);

                    url.addParameter("id", this.state.selectedID);
                    if (this.state.objType == BaseObject.TYPE_STORED_SEARCH)
                    {
                        url.addParameter("vsId", this.state.vsID);
                    }

                    url.addParameter("objectStoreName", this.state.objectStoreName, true);
                    url.addParameter("objectType", WcmParameter.getObjectTypeString(this.state.objType));
                    url.addParameter("label", this.state.selectedLabel, true);
                    if (SelectOperation.this.sSelectEventName != null)
                    {
                        url.addParameter("eventName", SelectOperation.this.sSelectEventName);
                    }
                    if (SelectOperation.this.sSelectEventTarget != null)
                    {
                        url.addParameter("eventTarget", SelectOperation.this.sSelectEventTarget);
                    }
                    // The state's mimeType is sent as containerType, and only for folders.
                    if (this.state.mimeType != null && this.state.objType == BaseObject.TYPE_FOLDER)
                    {
                        url.addParameter("containerType", this.state.mimeType);
                    }
                    commandBar.addAnchor(url.toString(), wsSelectLabel, "images/action/SelectContainer16.gif");
                }
            }

            // While a version list shows, the path gets an anchor back to the series that fires
            // UpdateVersionList, and folder navigation is not rendered.
            if (SelectOperation.this.verState != null)
            {
                String sURL = SelectOperation.this.getEventUrl("UpdateVersionList", null);
                WcmAnchor pathAnchor = new WcmAnchor(sURL, SelectOperation.this.verState.label);
                this.pathModule.addAnchor(pathAnchor);
                this.pathModule.setLabelInfo(SelectOperation.wsVersionSeries);
                this.setRenderNavigation(false);
            }
        }

        /**
         * Outside version mode the inherited info link is kept. Inside it, the info link targets
         * the version series' document in its object store, provided configuration allows info
         * links.
         */
        public void addGetInfoLink() throws Exception
        {
            if (SelectOperation.this.verState == null)
            {
                super.addGetInfoLink();
            }
            else
            {
                WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(SelectOperation.this.controller);
                WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, this.ds, SelectOperation.this.controller);

                if (helper.getInfoLinkRenderingAllowed())
                {
                    WcmURLBuilder url = new WcmURLBuilder(this.getControllerEventUrl("GetInfo"));

                    url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(this.getPageUrl()));
                    url.addParameter("id", SelectOperation.this.verState.selectedID);
                    url.addParameter("objectType", "document");
                    url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(SelectOperation.this.verState.objectStoreName));

                    if (this.sMode != null)
                    {
                        url.addParameter("mode", this.sMode);
                    }

                    if (this.bHideButtonsInInfo)
                    {
                        url.addParameter(PARAM_HIDE_INFO_ACTIONS, "true");
                    }

                    this.anchors.addAnchor(url.toString(), WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");
                }
            }
        }
    }

    
    /**
     * Read-only contents list for the browse tab. It applies the filters of the select mode, wires
     * the select links and can save its results under objectsListKey.
     */
    public class SelectionBrowseListView extends BrowseListView
    {
        @Override
        protected boolean getShowMultiSelectOperations()
        {
            return false;
        }

        /**
         * Mode-specific filters are set before super.initialize. showCustomObjects is reassigned
         * afterwards, so the later checks decide its final value.
         */
        @Override
        public void initialize() throws Exception
        {           
            this.setShowStripesInMagazineView(true);
            this.setMode("readonly");
            this.setXSLParameter("useSecondPropPage", true);
            
            if (SelectOperation.this.hideFilterClass)
            {
                this.setShowFilterClass(false);
            }
            
            if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_CUSTOM_OBJECTS_ONLY))
            {
                this.setNoDocuments(true);
                this.showCustomObjects = true;
                if (SelectOperation.this.sClassFilter != null)
                    this.setFilterClass(SelectOperation.this.sClassFilter);
                
                if (SelectOperation.this.sMimeTypes != null)
                {
                    this.setMimeTypes(SelectOperation.this.sMimeTypes); 	
                }
                
                if (SelectOperation.this.sCustomObjectTypes != null)
                {
                    this.setCustomObjectTypes(SelectOperation.this.sCustomObjectTypes);
                }
                
                if (SelectOperation.this.sLinkName != null)
                {
                    this.setLinkName(SelectOperation.this.sLinkName);
	            this.setLinkType("customobject");
                }

                if (SelectOperation.this.sTextProp != null)
                {
                    this.setTextProp(SelectOperation.this.sTextProp);
                }
                
            }
            
            if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_DOCUMENTS_ONLY) || SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_STOREDSEARCH_AND_DOCUMENTS))
            {
                this.showCustomObjects = false;
                if (SelectOperation.this.sClassFilter != null)
                    this.setFilterClass(SelectOperation.this.sClassFilter);

                if (SelectOperation.this.sMimeTypes != null)
                {
                    this.setMimeTypes(SelectOperation.this.sMimeTypes);
                }

                if (SelectOperation.this.sLinkName != null)
                {
                    this.setLinkName(SelectOperation.this.sLinkName);
                    this.setLinkType("document");
                }

                if (SelectOperation.this.sTextProp != null)
                {
                    this.setTextProp(SelectOperation.this.sTextProp);
                }
            }
                
            if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_ONLY))
            {
                this.setNoDocuments(true);
                this.showCustomObjects = false;
                
                if (SelectOperation.this.sClassFilter != null)
                    this.setFilterClass(SelectOperation.this.sClassFilter);
                if (SelectOperation.this.sMimeTypes != null)
                {
                    this.setMimeTypes(SelectOperation.this.sMimeTypes);
                }

                if (SelectOperation.this.sLinkName != null)
                {
                    this.setLinkName(SelectOperation.this.sLinkName);
                    this.setLinkType("folder");
                }

                if (SelectOperation.this.sTextProp != null)
                {
                    this.setTextProp(SelectOperation.this.sTextProp);
                }
            }
            
            // In a client window the mime types alone switch off custom objects. Elsewhere both
            // mimeTypes and containerTypes must be given, and custom object types can still be
            // set.
            if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_AND_DOCUMENTS) || SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_ALL))
            {
                if (IntegrationUtil.isClientWindow(SelectOperation.this.controller))
                {
                    if (SelectOperation.this.sMimeTypes != null)
                    {
                        this.showCustomObjects = false;
                        this.setMimeTypes(SelectOperation.this.sMimeTypes);
                    }    	
                }
                else
                {                    
                    if ((SelectOperation.this.sMimeTypes != null) && (SelectOperation.this.sContainerTypes != null))
                    {
                        this.showCustomObjects = false;
                        this.setMimeTypes(SelectOperation.this.sMimeTypes);
                    }
                    if (SelectOperation.this.sCustomObjectTypes != null)
                    {
                        this.setCustomObjectTypes(SelectOperation.this.sCustomObjectTypes);
                    }
                }                   

                if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_AND_DOCUMENTS) && (SelectOperation.this.sLinkName != null))
                {
                    this.setLinkName(SelectOperation.this.sLinkName);
                    this.setLinkType("document");
                    if (SelectOperation.this.sTextProp != null)
                    {
                        this.setTextProp(SelectOperation.this.sTextProp);
                    }
                }
            }
            
            // A missing mime list gets a single default type. The array is written back to the
            // outer field, so later readers in this instance also see it.
            if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_SEARCH_TEMPLATES_ONLY))
            {
                if (SelectOperation.this.sMimeTypes == null)
                {
                    SelectOperation.this.sMimeTypes = new String[1];
                    SelectOperation.this.sMimeTypes[0] = "application/x-filenet-searchtemplate";
                }
                this.showCustomObjects = false;
                this.setMimeTypes(SelectOperation.this.sMimeTypes);
            }

            super.initialize();

            // In client windows filterCustomObjects=true in the command request hides custom
            // objects even in custom-objects-only mode.
            if (IntegrationUtil.isClientWindow(SelectOperation.this.controller) || IntegrationUtil.isThickClientWindow(SelectOperation.this.controller))
            {
                CommandCall cc = IntegrationUtil.getCommandCall(SelectOperation.this.controller);
                Object filterCustomObjects = cc.getCommandRequestMap().get("filterCustomObjects");
                if (filterCustomObjects != null && filterCustomObjects.equals("true"))
                {
                    this.showCustomObjects = false;
                }
                else if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_CUSTOM_OBJECTS_ONLY))
                {
                    this.showCustomObjects = true;
                }
            }
            else if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_CUSTOM_OBJECTS_ONLY))
            {
                this.showCustomObjects = true;
            }
                        
            if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_DOCUMENTS_ONLY) || SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_ONLY) || SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_STOREDSEARCH_AND_DOCUMENTS))
            {
                this.showCustomObjects = false;
            }            

            // Per-row select links are wired only when documents, custom objects or search
            // templates can be picked. Folders and stored searches are picked through the
            // navigation's Select anchor.
            if (SelectOperation.this.bCanSelectDocuments || SelectOperation.this.bCanSelectCustomObjects
                    || SelectOperation.this.bCanSelectSearchTemplates)
            {
                if (SelectOperation.this.sClientSelectEventURL != null)
                {
                    this.setSelectLinkEventURL(SelectOperation.this.sClientSelectEventURL);
                }
                else
                {
                    this.setSelectLinkURL(SelectOperation.this.sSelectURL);
                }

                this.setHideButtonsInInfo(SelectOperation.this.bHideActionsInInfo);
                this.setSelectVersionLinkURL(SelectOperation.this.sEventURL + "&eventName=ShowVersions");
                SelectOperation.this.setSelectLinkParameters(this, false);
            }
            
            // forceHideCustomObjects overrides every earlier decision about custom objects.
            if (SelectOperation.this.bForceHideCustomObjects)
            {
                this.showCustomObjects = false;
            }
            
            SelectOperation.this.configureSelectLinks(this);
        }

        @Override
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            // For a stored search the navigation state is pointed at that object before
            // super.onStartPage loads the list.
            if (SelectOperation.this.bStoredSearch)
            {
                WcmNavigationState state = this.getState();
                state.objectStoreName = SelectOperation.this.sObjectStoreName;
                state.selectedID = SelectOperation.this.sObjectId;
                state.objType = WcmParameter.getObjectTypeInt(SelectOperation.this.sObjectType);
            }
            
            super.onStartPage(request, response);
            
            // Stores the serialized results under the caller's key so another page can read the
            // listed objects.
            if (SelectOperation.this.objectsListKey != null)
            {
                String ResultsXML = WcmXMLUtil.saveToString(this.resultsDocument);
                SelectOperation.this.controller.getDataStore().setValue(SelectOperation.this.objectsListKey, ResultsXML);
            }
            
            this.setShowViewFormatDropDown(false); 
        }

        @Override
        protected int getListViewMode() throws Exception
        {
            return 2;
        }
        
        @Override
        protected void addAdditionalDocumentProps(FilterData filterData) throws Exception
        {
            SelectOperation.this.addAdditionalPropsToFilterData(filterData);
        }
    }

    
    /**
     * Advanced-search results list. It renders nothing while a version list is showing, so the two
     * lists do not appear together.
     */
    public class SelectionSearchResultsListView extends SearchResultsListView
    {
        public void render(Writer w) throws Exception
        {
            if (SelectOperation.this.verState == null)
            {
                super.render(w);
            }
        }
       
        protected boolean getShowMultiSelectOperations()
        {
            return false;
        }
        
        @Override
        public void initialize() throws Exception
        {           
            this.setShowStripesInMagazineView(true);
            super.initialize();
            this.setMode("readonly");
            this.setXSLParameter("useSecondPropPage", true);
            
            // Unlike the browse list, folders enable the select links here and search templates do
            // not.
            if (SelectOperation.this.bCanSelectDocuments || SelectOperation.this.bCanSelectCustomObjects
                    || SelectOperation.this.bCanSelectFolders)
            {
                if (SelectOperation.this.sClientSelectEventURL != null)
                {
                    this.setSelectLinkEventURL(SelectOperation.this.sClientSelectEventURL);
                }
                else
                {
                    this.setSelectLinkURL(SelectOperation.this.sSelectURL);
                }

                this.setHideButtonsInInfo(SelectOperation.this.bHideActionsInInfo);
                this.setSelectVersionLinkURL(SelectOperation.this.sEventURL + "&eventName=ShowVersions");
                SelectOperation.this.setSelectLinkParameters(this, false);
            }                
          
            SelectOperation.this.configureSelectLinks(this);
            
       }
        
        @Override
        protected int getListViewMode() throws Exception
        {
            return 2;
        }

        @Override
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onStartPage(request, response);
            this.setShowViewFormatDropDown(false);           
        }
    }

    /**
     * Advanced search form. It hides set-as-default and bookmark links, offers the simple-search
     * switch only when My Search is visible, and adds a Select anchor for the current search
     * template.
     */
    public class SelectionSearchForm extends SearchForm
    {
        private WcmSearchState oState;

        @Override
        protected void addSwitchToSimpleButton() throws Exception
        {
            if (SelectOperation.this.showMySearch)
            {
                super.addSwitchToSimpleButton();
            }
        }

        @Override
        protected void addSetAsDefaultLink() throws Exception
        {
        }

        @Override
        public void initialize() throws Exception
        {
            this.subscribeGlobalEvent("SelectObjectStoreSearch");
            WcmSearchDataProvider sdp = (WcmSearchDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
            this.oState = WcmSearchState.getInstance(sdp);
            this.setRenderBookmarkLink(false);
            super.initialize();
        }

        /**
         * Selecting, executing or restoring defaults each leave the version-series view.
         */
        public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onSelect(request, response);
            SelectOperation.this.clearVersionListState();
        }

        public void onExecuteSearch(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onExecuteSearch(request, response);
            SelectOperation.this.clearVersionListState();
        }

        public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onRestoreDefaults(request, response);
            SelectOperation.this.clearVersionListState();
        }

        /**
         * Same version-mode info link as the browse navigation, but hiding the info actions
         * follows the outer flag and the anchor goes on the toolbar.
         */
        @Override
        protected void addGetInfoLink() throws Exception
        {
            if (SelectOperation.this.verState == null)
            {
                super.addGetInfoLink();
            }
            else
            {
                WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(SelectOperation.this.controller);
                WcmDataStore ds = this.getDataStore();
                WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, this.getController());

                if (helper.getInfoLinkRenderingAllowed())
                {
                    WcmURLBuilder url = new WcmURLBuilder(this.getControllerEventUrl("GetInfo"));

                    url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(this.getPageUrl()));
                    url.addParameter("id", SelectOperation.this.verState.selectedID);
                    url.addParameter("objectType", "document");
                    url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(SelectOperation.this.verState.objectStoreName));

                    if (SelectOperation.this.bHideActionsInInfo)
                    {
                        url.addParameter(PARAM_HIDE_INFO_ACTIONS, "true");
                    }

                    this.toolBar.addAnchor(url.toString(), WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");
                }
            }
        }

        @Override
        protected int getListViewMode() throws Exception
        {
            return 2;
        }

        /**
         * The Select anchor needs a current search id and search-template selection enabled. It
         * always sends objectType "searchtemplate", and its URL uses the same separator rule as
         * the browse Select anchor.
         */
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onStartPage(request, response);

            WcmAnchorList commandBar = this.pathView;
            if ((this.oState.searchID != null) && SelectOperation.this.bCanSelectSearchTemplates)
            {
                WcmString wsSelectLabel = new WcmString(this.locale, "server.WcmSelectOperation.selectSearchLabel", "{0} {1}",
                        WcmCommandString.SELECT, this.oState.searchLabel);
                String concatChar = SelectOperation.this.sSelectURL.indexOf('?') == -1 ? "?" : "&";
                String sInitialURL = SelectOperation.this.sClientSelectEventURL == null ? SelectOperation.this.sSelectURL + concatChar + SelectOperation.this.sSelectURLParams : SelectOperation.this.sClientSelectEventURL;
                WcmURLBuilder url = new WcmURLBuilder(sInitialURL);

                url.addParameter("id", this.oState.searchID);
                url.addParameter("vsId", this.oState.searchVSID);
                url.addParameter("objectStoreName", this.oState.objectStoreName, true);
                url.addParameter("objectType", "searchtemplate");
                url.addParameter("label", this.oState.searchLabel, true);
                if (SelectOperation.this.sSelectEventName != null)
                {
                    url.addParameter("eventName", SelectOperation.this.sSelectEventName);
                }
                if (SelectOperation.this.sSelectEventTarget != null)
                {
                    url.addParameter("eventTarget", SelectOperation.this.sSelectEventTarget);
                }
                commandBar.addAnchor(url.toString(), wsSelectLabel, "images/action/SelectContainer16.gif");
            }

            // Shows the version-series anchor in the form's path while a version list is active.
            if (SelectOperation.this.verState != null)
            {
                String sURL = SelectOperation.this.getEventUrl("UpdateVersionList", null);
                WcmAnchor pathAnchor = new WcmAnchor(sURL, SelectOperation.this.verState.label);
                this.pathView.addAnchor(pathAnchor);
                WcmString wsVersionSeries = new WcmString(this.locale, "server.WcmSelectOperation.versionSeries", "(Version Series)");
                this.pathView.setLabelInfo(wsVersionSeries);
            }
        }
    }

    
    /**
     * Read-only simple-search results list that, like the advanced list, is silent while a version
     * list shows.
     */
    public class SelectionSimpleSearchResultsListView extends SimpleSearchResultsListView
    {
        @Override
        protected boolean getShowMultiSelectOperations() throws Exception
        {
            return false;
        }

        @Override
        public int getListViewMode() throws Exception
        {
            return 2;
        }

        @Override
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onStartPage(request, response);
            this.setShowViewFormatDropDown(false);
        }

        @Override
        public void render(Writer w) throws Exception
        {
            if (SelectOperation.this.verState == null)
            {
                super.render(w);
            }
        }
    }


    /**
     * Simple (My Search) module restricted by the select mode. Its search actions clear the
     * version state, and the search-for, switch-mode and print behaviour is adjusted for picking.
     */
    public class SelectionSimpleSearch extends SimpleSearchModule
    {
        public void onExecuteSearch(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onExecuteSearch(request, response);
            SelectOperation.this.clearVersionListState();
        }
    
        public void onClearCriteria(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onClearCriteria(request, response);
            SelectOperation.this.clearVersionListState();
        }     
    
        @Override
        protected void renderCheckboxes(java.io.Writer w, boolean readOnly) throws Exception
        {
        }

        @Override
        protected boolean getShowSearchFor()
        {
            return true;
        }

        @Override
        protected void addSetAsDefaultLink()
        {
        }

        @Override
        protected void addSwitchModeLink() throws Exception
        {
            if (SelectOperation.this.showSearch)
            {
                super.addSwitchModeLink();
            }
        }    
    
        @Override
        protected void createListView() throws Exception
        {
            this.listView = new SelectionSimpleSearchResultsListView();
        }
      
    
        /**
         * Saves the current criteria in the data store and opens the print view in a popup with
         * checkboxes hidden.
         */
        public void onPrintView(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            this.readPropData(request);           
            ds.setValue("_mySearchPrintViewState", this.state);
            WcmURLBuilder url = new WcmURLBuilder(this.getBasePath() + "/operations/SimpleSearchPrintView.jsp?hideCheckboxes=true");
            this.controller.openPopup(url.toString());
        }
        
        /**
         * The mode restriction is applied again after the inherited handler, so changing search-in
         * or loading new criteria keeps the search limited by the select mode.
         */
        public void onSetSearchIn(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onSetSearchIn(request, response);
            this.configSelectionSimpleSearch();
        }
        
        public void onGetNewCriteria(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onGetNewCriteria(request, response);
            this.configSelectionSimpleSearch();
        }
        
        /**
         * When only mimeTypes is given, it also serves as the container types. For example
         * mimeTypes=[text/plain] without containerTypes searches containers of type text/plain.
         * Explicit containerTypes replace that.
         */
        public void initialize() throws Exception
        {
            super.initialize();
           
            this.configSelectionSimpleSearch();
           
            if (SelectOperation.this.sMimeTypes != null)
            {
                this.setSearchMimeTypes(SelectOperation.this.sMimeTypes);
                if (SelectOperation.this.sContainerTypes == null)
                    this.setSearchContainerTypes(SelectOperation.this.sMimeTypes);
            }
            if (SelectOperation.this.sContainerTypes != null)
            {
                this.setSearchContainerTypes(SelectOperation.this.sContainerTypes);
            }  
            if (SelectOperation.this.sCustomObjectTypes != null)
            {
                this.setSearchCustomObjectTypes(SelectOperation.this.sCustomObjectTypes);
            } 
            // A preset class filter is flagged as a module property and seeded into the
            // filter-class state.
            if (SelectOperation.this.sClassFilter != null)
            {
                this.setModuleProperty("setObjectTypeAndFilterClass", Boolean.TRUE);
                this.state.filterClassValue = SelectOperation.this.sClassFilter;
            }
            
            this.alwaysMagazine = true; // Set this to always return a magazine view in search. 
        }
        
        /**
         * Documents, folders and custom-objects modes each fix the searched object type together
         * with the class filter, store and root folder. Other modes only fix the object store, and
         * only when one was given.
         */
        private void configSelectionSimpleSearch() throws Exception
        {
            if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_DOCUMENTS_ONLY) || SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_STOREDSEARCH_AND_DOCUMENTS))
            {
                this.setSearchingObjectType(BaseObject.TYPE_DOCUMENT, SelectOperation.this.sClassFilter, SelectOperation.this.sObjectStoreName, SelectOperation.this.sRootFolderId, SelectOperation.this.sRootFolderName);
            }
            else if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_FOLDERS_ONLY))
            {    
                this.setSearchingObjectType(BaseObject.TYPE_FOLDER, SelectOperation.this.sClassFilter, SelectOperation.this.sObjectStoreName, SelectOperation.this.sRootFolderId, SelectOperation.this.sRootFolderName);
            }
            else if (SelectOperation.this.sSelectMode.equals(SelectOperation.SELECT_CUSTOM_OBJECTS_ONLY))
            {
                this.setSearchingObjectType(BaseObject.TYPE_CUSTOMOBJECT, SelectOperation.this.sClassFilter, SelectOperation.this.sObjectStoreName, SelectOperation.this.sRootFolderId, SelectOperation.this.sRootFolderName);      
            }
            else if (SelectOperation.this.sObjectStoreName != null)
            {
                this.setSearchingObjectStore(SelectOperation.this.sObjectStoreName, SelectOperation.this.sRootFolderId, SelectOperation.this.sRootFolderName);
            }
        }
        
        /**
         * Forces a read-only list without checkboxes and with the same select-link wiring and
         * version-link switches as the other lists.
         */
        @Override
        protected void configureListView() throws Exception
        {
            super.configureListView();      
            this.listView.setMode("readonly");
            this.listView.setXSLParameter("useSecondPropPage", true);
            this.listView.setXSLParameter("showCheckboxColumn", false);
            this.listView.setShowStripesInMagazineView(true);

            if (SelectOperation.this.bCanSelectDocuments || SelectOperation.this.bCanSelectCustomObjects
                    || SelectOperation.this.bCanSelectFolders)
            {
                if (SelectOperation.this.sClientSelectEventURL != null)
                {
                    this.listView.setSelectLinkEventURL(SelectOperation.this.sClientSelectEventURL);
                }
                else
                {
                    this.listView.setSelectLinkURL(SelectOperation.this.sSelectURL);
                }

                this.listView.setHideButtonsInInfo(SelectOperation.this.bHideActionsInInfo);
                this.listView.setSelectVersionLinkURL(SelectOperation.this.sEventURL + "&eventName=ShowVersions");
                SelectOperation.this.setSelectLinkParameters(this.listView, false);
            }
            
            SelectOperation.this.configureSelectLinks(this.listView);
       }
        
    
        @Override
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {            
            super.onStartPage(request, response);
            
	        if (SelectOperation.this.hideSimpleSearchFilterClass)
	        {
	            this.setHideFilterClass(true);	            
	        }
	        
	        // Null results remove the key, so a stale list from an earlier search is not left in
	        // the data store.
	        if (SelectOperation.this.objectsListKey != null)
	        {
	            if (this.state.results != null)
	            {
	                String resultsXML = WcmXMLUtil.saveToString(this.state.results);
	                this.controller.getDataStore().setValue(SelectOperation.this.objectsListKey, resultsXML);	    
	            }
	            else
	            {
	                this.controller.getDataStore().remove(SelectOperation.this.objectsListKey);
	            }
	        }
        }

        protected void configureActionButtons()
        {
        }

         
        /**
         * The class filter overrides what was read from the request. includeSubClass can only
         * switch subclasses on here; false leaves the user's choice in place.
         */
        protected void readPropData(HttpServletRequest request) throws Exception
        {
            super.readPropData(request);
            if (SelectOperation.this.sClassFilter != null && SelectOperation.this.sClassFilter.length() > 0)
            {
                this.state.filterClassValue = SelectOperation.this.sClassFilter;
                
                if (SelectOperation.this.includeSubClass)
                {
                    this.state.includeSubclasses = true;
                }
            }
        }
        
        @Override
        protected void addAdditionalDocumentProps(FilterData filterData) throws Exception
        {
            SelectOperation.this.addAdditionalPropsToFilterData(filterData);
        }
    }
 
    /**
     * Explicit shortcutCategories parameters select those categories by name and in that order.
     * Without them every category from the user preferences is returned.
     */
    private static List getShortcutsCategories(WcmAnchorTree treeModule) throws Exception
    {
        WcmWorkplaceConfig config = (WcmWorkplaceConfig)treeModule.getConfiguration();
        WcmUserPrefs userPrefs = config.getUserPrefs();
        
        String[] sShortcutCategories = treeModule.getController().getPageParameters(PARAM_SHORTCUT_CATEGORIES);
        
        if (sShortcutCategories == null || sShortcutCategories.length == 0)
        {
            return userPrefs.getAllCategories();
        }
        else
        {
            List retval = new ArrayList();
            for (int i = 0; i < sShortcutCategories.length; i++)
            {
                String category = sShortcutCategories[i];
                retval.add(userPrefs.getCategory(category)); 
            }
            return retval;
        }
    }
    
    /**
     * Shortcut navigation for the shortcuts tab. The tree selection follows the "_category" window
     * property, falling back to the favorites root.
     */
    public class SelectionShortcutNavigation extends ShortcutNavigation
    {
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onStartPage(request, response);
            WcmUserPrefs.Category category = (WcmUserPrefs.Category)this.controller.getWindowProperty("_category");
            if (category != null)
            {
                String categoryId = ShortcutsPageDescriptor.getCategoryNodeId(category);
                SelectOperation.this.treeModule.setSelectedNode(categoryId);
            }
            else
            {
                SelectOperation.this.treeModule.setSelectedNode("favorites");                
            }
        }
                   
        /**
         * The category list is written only when no category is selected, so the response carries
         * an empty objectset once a category is chosen.
         */
        protected String generateXML() throws Exception
        {
            StringBuffer sb = new StringBuffer(1024);
            sb.append("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n");  // root element of the generated XML
            sb.append("<objectset>\n");
            
            if (this.category == null)
            {
                List categories = SelectOperation.getShortcutsCategories(SelectOperation.this.treeModule);                        
                this.writeCategoriesXML(sb, categories);
            }
            
            sb.append("</objectset>\n");   
            sb.append("</response>\n");
            return sb.toString();
        }
    }
    
    /**
     * Lists the shortcuts of the category held in the "_category" window property and renders
     * nothing when none is selected. Each row's select link fires SelectShortcutOP.
     */
    public class SelectionShortcutListView extends ShortcutListView
    {
        public void render(Writer w) throws Exception
        {
            this.setXSLParameter("showLinks", false);                    
            String selectURL = SelectOperation.this.sEventURL + "&eventName=SelectShortcutOP";  
            this.setXSLParameter("selectLinkURL", selectURL);
            
            WcmController c = this.getController();
            WcmUserPrefs.Category category = (WcmUserPrefs.Category)c.getWindowProperty("_category");
            if (category != null)
            {                
                this.userPrefs = this.config.getUserPrefs();            
                this.setPageSize(this.config.getCommonPrefs().getMagazinePageSize());
                this.setDetailedView(false);
                
                String id = category.getId();             
                Map m = this.userPrefs.getShortcutMap(id);
                String xml = WcmShortcut.getShortcutsXML(m.values(), this.osAccessUtil);
                this.setXML(xml);
                this.renderListView(w);
            }
        }
    }

    /**
     * Clears both the field and the stored property; otherwise the next initialize would restore
     * the version list.
     */
    private void clearVersionListState() throws Exception
    {
        this.verState = null;
        this.setModuleProperty(VERSION_LIST_KEY, null);
    }
   
    private void addExitLink() throws Exception
    {
        if (this.sReturnURL != null)
        {
            this.linkText.addItem(wsExitMessage, this.sReturnURL);
        }
        else
        {
            this.linkText.addItem(wsCloseMessage, this.getEventUrl("Close"));
        }
    } 
    
    /**
     * Cleans up first. A client window then gets a cancelled integration response, and any other
     * window is closed.
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        this.cleanup();

        if (IntegrationUtil.isClientWindow(this.controller))
        {
            IntegrationUtil.sendCancelledResponse(this.controller);
        }
        else
        {
            this.getController().closeWindow();
        }    
    }

    /**
     * Identifies the version series being listed. refresh asks the next onStartPage to query the
     * versions again.
     */
    private static class VersionListState
    {
        public String selectedID;
        public String objectStoreName;
        public String label;
        public boolean refresh;
    }
    
    /**
     * Client-only event
     */
    public void onCheckoutSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Only client windows are handled; elsewhere the event does nothing. Missing or
        // non-numeric version parameters make Integer.valueOf throw, and the last catch rethrows
        // that exception.
        try {
            if (IntegrationUtil.isClientWindow(this.controller))
            {
                String currentVersionId = null;
                
                Map parameters = new HashMap();
                
                String versionSeriesId =  request.getParameter("vsId");
                String objectStoreName =  WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
                String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
                Integer majorVersion = Integer.valueOf(request.getParameter("majorVersion"));
                Integer minorVersion = Integer.valueOf(request.getParameter("minorVersion"));
                Integer versionStatus = Integer.valueOf(request.getParameter("versionStatus"));
                String mimeType = request.getParameter("mimeType");
                String id = request.getParameter("id");
                currentVersionId = id;
                String objectType = request.getParameter("objectType");
                int objectTypeInt = WcmParameter.getObjectTypeInt(objectType);
                String fileName = this.getFileName(objectStoreName, id, versionSeriesId);
                
                // For any status other than 2 the request values are replaced by those of the
                // current version. The id switches to the current version only when the name
                // property was returned.
                if ((versionStatus.intValue()) != 2 )
                {
                    // Find the document ID of the current version.                    
                    currentVersionId  = this.adp.getCurrentVersionDocID(objectStoreName, versionSeriesId);                    

                    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(this.getController());
                    WcmObjectStorePrefs osp = config.getObjectStorePrefs(objectStoreName);
                    String documentNameProperty = osp.getDocumentNameProperty();
                    
                    Map props = this.adp.getPropertyValue(objectStoreName, currentVersionId, BaseObject.TYPE_DOCUMENT, 
                            new String[] {documentNameProperty, "MajorVersionNumber",
                                "MinorVersionNumber", "VersionStatus"});
                    
                    if(props.containsKey(documentNameProperty))
                    {                    
                        label = (String) props.get(documentNameProperty);
                        if (label == null || label.length() == 0)
                            label = wsUndefined.toString(this.locale);
                        id = currentVersionId;
                    }
                    else
                    {    
                        label = wsUndefined.toString(this.locale);
                    }
                    
                    if(props.containsKey("MajorVersionNumber"))
                    {                                        
                        majorVersion = (Integer)props.get("MajorVersionNumber");
                        if (majorVersion == null)
                            majorVersion = new Integer(0);
                    }
                    
                    if(props.containsKey("MinorVersionNumber"))
                    {                    
                        minorVersion = (Integer)props.get("MinorVersionNumber");
                        if (minorVersion == null)
                            minorVersion = new Integer(0);
                    }
                    
                    if(props.containsKey("VersionStatus"))
                    {
                        versionStatus = (Integer)props.get("VersionStatus");
                        if (versionStatus == null)
                            versionStatus = new Integer(0);
                    }
                }
               
                // The checked-out test uses the current version id. Thick client and sub-windows
                // get the error wrapped with the command stored under "_COMMAND"; other windows
                // get a plain WcmException.
                if (this.adp.isCheckedOut(objectStoreName, currentVersionId))
                {
                    if (IntegrationUtil.isThickClientWindow(this.controller)||IntegrationUtil.isThickSubWindow(this.controller))
                    {
                        WcmString msg = new WcmString(this.locale, "server.SelectOperation.alreadyCheckedOut", "The selected document is already checked out");
                        Exception e = new Exception(msg.toString(this.locale));
                        CommandCall cc = (CommandCall)this.controller.getWindowProperty("_COMMAND");
                        throw new ThickClientIntegrationException(e, this.controller, cc);
                    }
                    else
                    {
                        throw new WcmException(this.locale, "server.SelectOperation.alreadyCheckedOut", "The selected document is already checked out");
                    }
                }
                

                // The checkout uses id, and the response's id is the new reservation id while
                // contentId keeps the current version id.
                String reservationId = this.adp.doCheckoutDocument(objectStoreName, id, objectTypeInt);
                // replace container value with the new reservation id
                parameters.put("vsId", versionSeriesId);
                parameters.put("objectStoreName", objectStoreName);
                parameters.put("label", label);
                parameters.put("majorVersion", majorVersion.toString());
                parameters.put("minorVersion", minorVersion.toString());
                parameters.put("versionStatus", versionStatus.toString());
                parameters.put("mimeType", mimeType);
                parameters.put("id", reservationId);
                parameters.put("objectType", objectType);
                parameters.put("contentId", currentVersionId);

                // extra params
                parameters.put("commandAction", "checkout");                 
                parameters.put("fileName", fileName);
                ResponseCall responseCall = IntegrationUtil.createResponseCall(this.controller, parameters);
                
                IntegrationUtil.sendResponse(this.controller, responseCall);
            }
        } 
        catch (InsufficientPermissionException e) 
        {               
            WcmException exception = new WcmException(this.locale, "server.SelectOperation.insufficientAccess", "The user''s permissions are insufficient to checkout the selected document");
            
            if (IntegrationUtil.isThickClientWindow(this.controller)||IntegrationUtil.isThickSubWindow(this.controller))
            {
                CommandCall cc = (CommandCall)this.controller.getWindowProperty("_COMMAND");
                throw new ThickClientIntegrationException(exception, this.controller, cc);
            }
            else
            { 
                throw exception;    
            }
        }
        catch (com.fentanix.wcm.api.ContentEngineUnsupportedOperationException e) 
        {               
            WcmException exception = new WcmException(this.locale, "server.SelectOperation.notSupported", "Checkout is not supported for this document");

            if (IntegrationUtil.isThickClientWindow(this.controller)||IntegrationUtil.isThickSubWindow(this.controller))
            {
                CommandCall cc = (CommandCall)this.controller.getWindowProperty("_COMMAND");
                throw new ThickClientIntegrationException(exception, this.controller, cc);
            }
            else
            { 
                throw exception;    
            }
        }
        catch (VersioningException e) 
        {               
           WcmException exception = new WcmException(this.locale, "server.SelectOperation.checkoutFailedError", "Checkout failed with this error: {0}", e.getLocalizedMessage());

            if (IntegrationUtil.isThickClientWindow(this.controller)||IntegrationUtil.isThickSubWindow(this.controller))
            {
                CommandCall cc = (CommandCall)this.controller.getWindowProperty("_COMMAND");
                throw new ThickClientIntegrationException(exception, this.controller, cc);
            }
            else
            { 
                throw exception;    
            }
        } 
        catch (BadReferenceException e) 
        {               
            WcmException exception = new WcmException(
                    this.locale, 
                    "server.SelectOperation.CannotAccessLatestVersion", 
                    "Checkout failed with this error: Cannot access the latest version.");

            if (IntegrationUtil.isThickClientWindow(this.controller)||IntegrationUtil.isThickSubWindow(this.controller))
            {
                CommandCall cc = (CommandCall)this.controller.getWindowProperty("_COMMAND");
                throw new ThickClientIntegrationException(exception, this.controller, cc);
            }
            else
            { 
                throw exception;    
            }
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * An unknown key throws. A client window receives the shortcut through an integration
     * response. Elsewhere the browser is redirected to sSelectURL with the shortcut's fields, but
     * without the forwarded parameters.
     */
    public void onSelectShortcutOP(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String key = request.getParameter("key");
        WcmShortcut s = this.userPrefs.getShortcut(key);
        if (s == null)
        {
            throw new WcmException(this.locale, "server.SelectOperation.shortcutNotFound", "Shortcut not found");
        }
        if (IntegrationUtil.isClientWindow(this.controller))
        {
            Map parameters = new HashMap();
        
            parameters.put("key", key);
            if (s.getId() != null)
                parameters.put("id", s.getId());
            if (s.getVsId() != null)
                parameters.put("vsId", s.getVsId());
            parameters.put("label", s.getOriginalName());            
            parameters.put("objectStoreName", s.getObjectStoreName());
        
            ResponseCall responseCall = IntegrationUtil.createResponseCall(this.controller, parameters);
        
            IntegrationUtil.sendResponse(this.controller, responseCall);
        }
        else
        {
            WcmURLBuilder url = new WcmURLBuilder(this.sSelectURL);
            url.addParameter("key", key);
            if (s.getId() != null)
                url.addParameter("id", s.getId());
            if (s.getVsId() != null)
                url.addParameter("vsId", s.getVsId());
            url.addParameter("label", s.getOriginalName(), true);            
            url.addParameter("objectStoreName", s.getObjectStoreName(), true);
            String redirectURL = url.toString();
            response.sendRedirect(redirectURL);                        
        }
    }

    /**
     * Only client windows are handled. It resolves the content version, then either redirects
     * command 1012 to the entry wizard or sends a select response with the item's fields.
     */
    public void onClientSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (IntegrationUtil.isClientWindow(this.controller))
        {
            String currentVersionId = null;
            
            Map parameters = new HashMap();
            
            String versionSeriesId = request.getParameter("vsId");
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
            String majorVersion = request.getParameter("majorVersion");
            String minorVersion = request.getParameter("minorVersion");
            String versionStatus = request.getParameter("versionStatus");
            String mimeType = request.getParameter("mimeType");
            String containerType = request.getParameter("containerType");
            String customObjectType = request.getParameter("customObjectType");
            
            String id = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String fileName = this.getFileName(objectStoreName, id, versionSeriesId);
            currentVersionId = id;
            
            // Ids that do not start with "{" are resolved for versionable types. "current" maps to
            // the current version; any other value, including null or "release", maps to the
            // current major version.
            if (((id == null) || !id.startsWith("{")) && (objectType.equals("document") || objectType.equals("storedsearch") || objectType.equals("searchtemplate")
                                                                                         || objectType.equals("publishtemplate")))
            {
                if ((id != null) && id.equals("current"))
                {
                    currentVersionId = this.adp.getCurrentVersionDocID(objectStoreName, versionSeriesId);
                }
                else
                {
                    currentVersionId = this.adp.getCurrentMajorVersionDocID(objectStoreName, versionSeriesId);
                }
            }      
            

            // AppInt command 1012 is routed to the entry wizard.
            String commandID = (String)this.pageParams.remove("commandId");
            // The wizard redirect carries this window's id as requestedWindowId.
            if (commandID != null && commandID.equals("1012"))
            {
                WcmURLBuilder url = new WcmURLBuilder(this.getBasePath() + "/wizards/WcmEntryWizard.jsp?");
                url.addParameter("vsId", versionSeriesId);
                url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
                url.addParameter("label", WcmEncodingUtil.encodeLabel(label));
                url.addParameter("majorVersion", majorVersion);
                url.addParameter("minorVersion", minorVersion);
                url.addParameter("versionStatus", versionStatus);
                url.addParameter("mimeType", mimeType);
                url.addParameter("id", id);
                url.addParameter("objectType", objectType);
                url.addParameter("op", "StartWizard");
                url.addParameter("type", "document");
                // the wizard runs in the command's window, whose response the client reads
                url.addParameter("requestedWindowId", this.controller.getWindowId());
                
                this.controller.sendRedirect(url.toString());
            }
            else
            {
                parameters.put("vsId", versionSeriesId);
                parameters.put("objectStoreName", objectStoreName);
                parameters.put("label", label);
                parameters.put("majorVersion", majorVersion);
                parameters.put("minorVersion", minorVersion);
                parameters.put("versionStatus", versionStatus);
                parameters.put("mimeType", mimeType);
                parameters.put("containerType", containerType);
                parameters.put("customObjectType", customObjectType);
                parameters.put("id", id);
                parameters.put("objectType", objectType);
                parameters.put("contentId", currentVersionId);
                parameters.put("commandAction", "select");

                // The raw file name is sent only to a thick client when allowCheckout was given.
                // Otherwise it is URL-encoded as UTF-8, so "a b.txt" becomes "a+b.txt".
                String allowCheckout = (String)this.pageParams.remove(PARAM_ALLOW_CHECKOUT);
                if (allowCheckout != null && IntegrationUtil.isThickClientWindow(this.controller))
                    parameters.put("fileName", fileName); 
                else
                    parameters.put("fileName", URLEncoder.encode(fileName, "UTF-8"));
    
                ResponseCall responseCall = IntegrationUtil.createResponseCall(this.controller, parameters);
    
                IntegrationUtil.sendResponse(this.controller, responseCall);
            }
        }    
    }

    /**
     * Resolves "current" and "release" to concrete version ids before looking up the file name.
     * Any exception, including one from a null id, leaves the empty string it started with.
     */
    private String getFileName(String objectStoreName, String id, String versionSeriesId)
    {
        String fileName = "";
        
        try  
        {
            String realId = id;
            
            if (id.equals("current"))
                realId = this.adp.getCurrentVersionDocID(objectStoreName, versionSeriesId);
            else if (id.equals("release"))
                realId = this.adp.getCurrentMajorVersionDocID(objectStoreName, versionSeriesId);
            
            fileName = this.adp.getFilename(objectStoreName, realId);
        }
        catch (Exception e)
        {                
        }            
        
        return fileName;
    }

    /**
     * Search module for the search tab that puts the selection-specific form, results list and
     * simple search in place of the defaults.
     */
    public class SelectionSearchModule extends SearchModule
    {
        @Override
        protected void instanciateModules()
        {                
            this.searchForm = new SelectionSearchForm();
            this.listView = new SelectionSearchResultsListView();
            this.simpleSearch = new SelectionSimpleSearch();
       }
        
        /**
         * When only one of search and My Search is visible, its mode is forced. Otherwise the
         * inherited default applies.
         */
        @Override
        protected int getDefaultSearchMode() throws Exception
        {
            if (SelectOperation.this.showSearch && !SelectOperation.this.showMySearch)
            {
                return 2;
            }
            else if (!SelectOperation.this.showSearch && SelectOperation.this.showMySearch)
            {
                return 1;
            }
            return super.getDefaultSearchMode();
        }        
    }

    /**
     * Tree page descriptors whose nodes fire the select-tab event instead of normal navigation.
     * Browse lists object stores as child nodes only when no objectStoreName page parameter fixes
     * the store.
     */
    public static class SelectionBrowsePageDescriptor extends BrowsePageDescriptor
    {
        public void configurePage(WcmController controller, WcmAnchorTree treeModule) throws Exception
        {
            this.setPageInfo(controller, "browse", WcmWorkplaceUi.BROWSE_TAB, getSelectTabEvent(treeModule, "browse"), false);
        }

        @Override
        public void addRunTimeViews(WcmController controller, WcmAnchorTree treeModule, com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode rootNode) throws Exception
        {
            rootNode.clearChildren();
            String objectStoreName = controller.getPageParameter(PARAM_OBJECT_STORE_NAME);
            if (objectStoreName == null || objectStoreName.length() == 0)
            {
                String eventURL = treeModule.getGlobalEventUrl("SelectObjectStoreBrowse", "nodeId=browse&" + PARAM_OBJECT_STORE_NAME + "=");
                this.addObjectStoresRunTime(treeModule, "browse_os_", eventURL, rootNode);
            }
        }
    }

    public static class SelectionSearchPageDescriptor extends SearchPageDescriptor
    {
        public void configurePage(WcmController controller, WcmAnchorTree treeModule) throws Exception
        {
            this.setPageInfo(controller, "search", WcmWorkplaceUi.SEARCH_TAB, getSelectTabEvent(treeModule, "search"), false);
        }
    }

    /**
     * Shortcut categories come from getShortcutsCategories. Choosing one fires SelectBucket with
     * nodeId=favorites, which onSelectBucket turns into a switch to the shortcuts tab.
     */
    public static class SelectionShortcutsPageDescriptor extends ShortcutsPageDescriptor
    {
        public void configurePage(WcmController controller, WcmAnchorTree treeModule) throws Exception
        {
            this.setPageInfo(controller, "favorites", WcmWorkplaceUi.SHORTCUTS_TAB, getSelectTabEvent(treeModule, "favorites"), false);
        }

        @Override
        public void addRunTimeViews(WcmController controller, WcmAnchorTree treeModule, WcmTreeNode rootNode) throws Exception
        {
            rootNode.clearChildren();
            WcmWorkplaceConfig config = (WcmWorkplaceConfig)treeModule.getConfiguration();
            WcmUserPrefs userPrefs = config.getUserPrefs();
                        
            List categories = SelectOperation.getShortcutsCategories(treeModule);
            this.addCategories(categories, treeModule, rootNode, userPrefs);
        }

        @Override
        protected String getSelectCategoryURL(WcmAnchorTree treeModule) throws Exception
        {
            return treeModule.getGlobalEventUrl("SelectBucket", "nodeId=favorites");
        }
    }

   
    /**
     * Returns null until the browse tab has been configured.
     */
    public WcmItemsListView getBrowseListView() throws Exception
    {
        return this.containerContentsListView;
    }

    /**
     * Always returns null.
     */
    public SimpleSearchModule getSimpleSearchPage() throws Exception
    {
        return null;
    }

    public BrowseNavigation getBrowseNavigation() throws Exception
    {
        return this.folderNavigation;
    }
    
    /**
     * The versions list exists once initialize has run.
     */
    public WcmItemsListView getVersionListView() throws Exception
    {
        return this.versionsList;
    }
}
