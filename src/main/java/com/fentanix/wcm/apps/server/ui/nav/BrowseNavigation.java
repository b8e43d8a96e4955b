package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideSelectionTree;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideTree;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.PagingConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Navigation module for browsing object stores, folders and searches.
 */
public class BrowseNavigation extends WcmPathNavigation
{

    /**
     * Filter type passed to filterContent for top level results; SUB_FOLDER is used for the
     * contents of folders and other containers.
     */
    public static final int TOP_FOLDER = 1; // filter type for top level folders
    private static final int SUB_FOLDER = 2; // filter type for subfolders

    private static final String ROOT_OBJECTSTORE_NAME_KEY = "_rootObjectStoreName";

    private static final String ROOT_CONTAINER_ID_KEY = "_rootContainerId";

    private static final String ROOT_WAS_SET_KEY = "_rootWasSet";

    private static final String SHOW_CONTENTS_KEY = "_showContents";

    private static final String CONTAINER_TYPE = "ContainerType";

    protected PathView pathModule;
    protected ToolBar anchors;

    private BrowseTreeModule clientSideTree = new BrowseTreeModule();

    private static final WcmString wsFolderSearches = new WcmString("server.BrowseNavigation.FolderSearches",
            "Folders and Searches:");

    private static final WcmString wsFolderSearchesPages = new WcmString("server.BrowseNavigation.FolderSearchesPages",
            "Pages:");

    private static final WcmString wsFoldersPages = new WcmString("server.BrowseNavigation.FoldersPages", "Pages");

    private static final WcmString wsFolders = new WcmString("server.BrowseNavigation.Folders", "Folders:");

    private static final WcmString wsSearch = new WcmString("server.BrowseNavigation.Search", "Search");

    private static final WcmString wsFolder = new WcmString("server.BrowseNavigation.Folder", "Folder");

    private static final WcmString wsWarningFolders = new WcmString("server.BrowseNavigation.WarningFolders",
            "There are more than the maximum number of folders that can be displayed.");

    protected WcmNavigationState state;

    private String[] sQueryPropsArray;

    private WcmWorkplaceConfig config;

    private WcmSitePrefs sitePrefs;

    protected WcmDataStore ds;

    private WcmController controller;

    private ObjectStoreAccessUtil osAccessUtil;

    private WcmNavigationDataProvider dp; // data provider for navigation

    protected WcmAuthoringDataProvider adp; // data provider for authoring actions

    private boolean renderTreeModule = true;

    protected boolean bShowRoot = true;
    protected boolean bShowOnlyFolders = false; // this flag determines whether to show folders or folders + searches
    private boolean bSetRootFromPageParameters = false; // this flag determines whether to set the root of this module
                                                        // by using the page parameters objectStoreName, id, and
                                                        // objectType
    private boolean bResultsFromCachedState = false; // whether the results come from the cached navigation state
    protected boolean bHideButtonsInInfo = false;
    private boolean bShowContentsLink = false;
    private boolean bShowCustObjects = true; // flag for whether custom objects should be shown
    private boolean bRenderPathLinks = true; // flag for whether path links, toolbar, and Get Info links should be
                                             // rendered

    private boolean bShowPrintView = false; // flag for whether to display printer friendly view icon in toolbar
    private boolean bShowCustomObjects; // flag for combining general config for showing custom objects w/ other
                                        // conditions
    private boolean bBookmarkPage = false; // flag for whether the module is shown on the bookmark page
    protected String sMode; // mode passed to the Get Info page
    private String sEventURL;
    private String sReturnURL;
    private String sBasePath;
    protected boolean bShowObjectStorePathLink = true;
    private boolean bShowActions = true;

    private WcmAnchorTree treeModule;

    private boolean bShowAddDocument = true;

    private boolean bShowAddBookmarkLink = true;

    private boolean bShowAddShortCutLink = true;

    private boolean bShowAddCustomObjectLink = true;

    private boolean showExcludedFolders = true;

    protected boolean isWebNavigation = false;

    private boolean refresh = false;

    protected PrefsLabel objectStoresLabel;

    private PrefsLabel classLabel;

    /**
     * Read from site preferences in initialize; the folder query asks for one more than this.
     */
    private int maxFoldersResults;

    public void setTree(WcmAnchorTree tree)
    {
        treeModule = tree;
    }

    public void setRenderPathLinks(boolean on)
    {
        bRenderPathLinks = on;
    }

    public void setShowPrintView(boolean on)
    {
        bShowPrintView = on;
    }

    public void setBookmarkPage(boolean on)
    {
        bBookmarkPage = on;
    }

    public void setShowRoot(boolean on)
    {
        bShowRoot = on;
    }

    public void callRenderTreeModule(boolean on)
    {
    }

    public void setHideButtonsInInfo(boolean on)
    {
        bHideButtonsInInfo = on;
    }

    public void setMode(String mode)
    {
        sMode = mode;
    }

    /**
     * The updatePathName flag is consumed once by setPathLabel. refresh is never set back to
     * false, so every later folder query and selection of this module also sets updateNavigation.
     */
    public void onStateChanged(GlobalEvent e) throws Exception
    {
        // set update navigation and update contents to true
        setModuleProperty("updatePathName", "YES");
        state.updateNavigation = true;
        refresh = true;

        // reload contents when a return code other than 1020 was passed
        String returnCode = e.request.getParameter("_returnCode");
        // A missing return code also leaves the cache alone. Only a code other than 1020 clears
        // the cache for the selected object, while the flags above are set in every case.
        if (returnCode != null && !returnCode.equals(String.valueOf(1020)))
        {
            onRefreshPage(e.request, e.response);
        }
    }

    public void onRefreshPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // clear out the cache only for the specified folder ID
        dp.clearCache(state.objectStoreName, state.selectedID, 0, BaseObject.TYPE_FOLDER, null);
    }

    /**
     * Only the flag is cleared; the stored root store and ID stay. Because bAlreadySet is then
     * false, the next setRoot rebuilds the path even for the same root.
     */
    public void clearRoot() throws Exception
    {
        // clear the module property indicating that the root was explicitly set
        setModuleProperty(ROOT_WAS_SET_KEY, Boolean.FALSE);
    }

    public WcmNavigationPath getCurrentPath()
    {
        if (state != null)
        {
            return state.getCurrentPath();
        } else
        {
            return null;
        }

    }

    /**
     * Unlike clearRoot, this also forgets the stored root and the tree's root limits.
     */
    public void resetRoot() throws Exception
    {
        setModuleProperty(ROOT_WAS_SET_KEY, Boolean.FALSE);
        setModuleProperty(ROOT_OBJECTSTORE_NAME_KEY, null);
        setModuleProperty(ROOT_CONTAINER_ID_KEY, null);
        clientSideTree.clearRoot();
    }

    /*
     * This method allows setting the root explicitly. Pass the object store type to start browsing at the object store
     * level, or a container ID and container type to make that container the initial root.
     */
    public void setRoot(String sObjectStoreName, String sObjectID, int nObjectType, String label) throws Exception
    {
        setRoot(sObjectStoreName, sObjectID, nObjectType, label, false);
    }

    public void setRoot(String sObjectStoreName, String sObjectID, int nObjectType, String label, boolean constrain)
            throws Exception
    {
        Boolean oAlreadySet = (Boolean) getModuleProperty(ROOT_WAS_SET_KEY, Boolean.FALSE);
        boolean bAlreadySet = oAlreadySet.booleanValue();
        String sRootObjectStoreName = (String) getModuleProperty(ROOT_OBJECTSTORE_NAME_KEY);
        String sRootObjectID = (String) getModuleProperty(ROOT_CONTAINER_ID_KEY);
        // A null value is appended as "null": an unset root gives "nullnull", and store "OS" with
        // a null ID gives "OSnull". This key only decides whether the root changed.
        String sExistingRootKey = new StringBuffer().append(sRootObjectStoreName).append(sRootObjectID).toString();
        String sNewRootKey = new StringBuffer().append(sObjectStoreName).append(sObjectID).toString();

        // Setting any root hides the root anchor, so configPath no longer offers the object store
        // list above it.
        bShowRoot = false;

        // set the object store which is the root of the tree
        clientSideTree.setLimitToObjectStore(sObjectStoreName);

        // A container root stops the tree from offering object stores and starts it at that
        // container. An object store root leaves both settings as they are.
        if (nObjectType != BaseObject.TYPE_OBJECT_STORE)
        {
            clientSideTree.setCanSelectObjectStores(false);
            clientSideTree.setStartingFolderId(sObjectID);
        }

        // State and path are rebuilt only the first time or when the store or ID changes. Repeated
        // calls with the same root keep the user's place below it.
        if (!bAlreadySet || !sExistingRootKey.equals(sNewRootKey))
        {
            state.updateContents = true;
            // A null label is looked up, and an object store uses its own name as ID. With a null
            // ID and a type other than an object store, the label stays null.
            if (label == null)
            {
                if (nObjectType == BaseObject.TYPE_OBJECT_STORE && sObjectStoreName != null)
                {
                    label = getObjectLabel(sObjectStoreName, sObjectStoreName, nObjectType);
                } else if (sObjectID != null)
                {
                    // look up object label and use it
                    label = getObjectLabel(sObjectStoreName, sObjectID, nObjectType);
                }
            }

            state.objType = nObjectType;
            state.objectStoreName = sObjectStoreName;
            state.selectedID = sObjectID;
            WcmNavigationPath navPath = state.getCurrentPath();
            // The path is emptied first, so the root entries are always its first entries.
            navPath.clear();

            // update state and navPath
            if (nObjectType == BaseObject.TYPE_OBJECT_STORE)
            {
                // For an object store root, the looked-up label replaces the store name in the
                // state. The path entry below then takes that label as both store name and ID.
                state.objectStoreName = label;
                state.selectedLabel = label;
            } else
            {
                state.selectedLabel = label;
                String sObjectStoreLabel = getObjectLabel(state.objectStoreName, state.objectStoreName, BaseObject.TYPE_OBJECT_STORE);
                // A container root is preceded by an entry for its object store, giving [store,
                // container]. checkPath keeps the store entry because the container is not an object store.
                navPath.updatePath(state.objectStoreName, state.objectStoreName, null, BaseObject.TYPE_OBJECT_STORE, sObjectStoreLabel, true,
                        state.objectStoreName, null);
            }

            navPath.updatePath(state.objectStoreName, state.selectedID, null, state.objType, label, false,
                    state.objectStoreName, state.mimeType);
            // These three properties are what the change check at the top compares against on the
            // next call.
            setModuleProperty(ROOT_WAS_SET_KEY, Boolean.TRUE);
            setModuleProperty(ROOT_OBJECTSTORE_NAME_KEY, sObjectStoreName);
            setModuleProperty(ROOT_CONTAINER_ID_KEY, sObjectID);

        }

    }

    /**
     * Looks up the display label of the specified object.
     */
    private String getObjectLabel(String sObjectStoreName, String sObjectID, int nObjectType) throws Exception
    {
        return config.getObjectLabel(sObjectStoreName, sObjectID, nObjectType);
    }

    public void render(Writer w) throws Exception
    {
        // render these submodules only when Navigation is rendered
        super.render(w);
        if (getRenderTreeModule())
        {
            clientSideTree.render(w);
        }
    }

    public void setRenderTreeModule(boolean render)
    {
        renderTreeModule = render;
    }

    /**
     * The tree renders only when this module allows it and the site preference for the browse tree
     * view is on.
     */
    protected boolean getRenderTreeModule()
    {
        if (renderTreeModule && sitePrefs.getShowBrowseTreeview())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public void initialize() throws Exception
    {
        // Subscribe to managed events.
        subscribeGlobalEvent("SelectObjectStore");
        subscribeGlobalEvent("Reset");
        subscribeGlobalEvent("StateChanged");
        // A data provider passed to setNavigationDataProvider before initialize is kept. The
        // authoring provider is always queried here and replaces any set earlier.
        if (dp == null)
            dp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        addChild(clientSideTree, "pathTreeModule");

        controller = getController();
        ds = getDataStore();
        config = WcmWorkplaceConfig.getInstance(controller);

        // get event and base URL
        sEventURL = getEventUrl();
        String sBaseURL = getBaseUrl();
        // The return address names this page's window, the main window too, and asks for it by
        // name: an info page's Exit adds its own window to an address that names none, and the
        // browser's Referer names the info page's window, whose id the controller would take.
        sReturnURL = sBaseURL + "?windowId=" + controller.getWindowId() + "&requestedWindowId=" + controller.getWindowId();
        sBasePath = getBasePath();

        sitePrefs = config.getSitePrefs();
        // Custom objects show only when both the site preference and setShowCustomObjects allow
        // it. Calling setShowCustomObjects after initialize does not change this value.
        bShowCustomObjects = sitePrefs.getShowCustomObjects() && bShowCustObjects; // combine overall config setting and
                                                                                   // local navigation setting

        maxFoldersResults = sitePrefs.getFilterFolderMaxResults();
        // super.initialize runs after the site preferences are read but before osAccessUtil and
        // state exist.
        super.initialize();

        osAccessUtil = new ObjectStoreAccessUtil(controller, dp);

        // use state from session storage
        state = WcmNavigationState.getInstance(dp);

        // Unless results come from the cached state, the shared state is marked unvalidated for
        // this request.
        if (!bResultsFromCachedState)
            state.validated = false;

        // clear root at the beginning of the page
        if (controller.peekNewPageParameters())
        {
            // On a new page the root flag is cleared, so a root given by page parameters is
            // applied again below.
            clearRoot();
        }

        // if root was set via page parameters, then use that
        if (bSetRootFromPageParameters)
        {
            // A root from page parameters confines the tree below it, so object stores cannot be
            // chosen there.
            clientSideTree.setCanSelectObjectStores(false);

            String sObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));

            // if object store not in filtered list then display warning message
            if (!osAccessUtil.canAccessObjectStore(sObjectStoreName))
            {
                Locale locale = getController().getClientLocale();
                WcmException access = new WcmException("toolkit.BrowseNavigation.invalidFilterObjectStoreFolder",
                        "User does not have access to the {0} for this folder.", LabelConfiguration
                                .getConfiguredLabelResource("ObjectStore", locale));

                WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), new StringBuffer().append(
                        getBasePath()).append("/operations/WcmWarningPrompt.jsp").toString()));

                url.addParameter("type", "1");
                url.addParameter("pathValue", wsFolder.toString(locale), true);
                url.addParameter("warning", access.getLocalizedMessage(), true);
                getController().sendRedirect(url.toString());
            }

            String sContainerId = controller.getPageParameter("id");
            // An ID of null or "current" is resolved through vsId to the current version, and
            // "release" to the current major version. Any other value is used directly as the
            // container ID.
            if (sContainerId == null || sContainerId.equals("current"))
            {
                String sVSID = controller.getPageParameter("vsId");
                sContainerId = adp.getCurrentVersionDocID(sObjectStoreName, sVSID);
            } else if (sContainerId.equals("release"))
            {
                String sVSID = controller.getPageParameter("vsId");
                sContainerId = adp.getCurrentMajorVersionDocID(sObjectStoreName, sVSID);
            }
            String sObjectType = controller.getPageParameter("objectType");
            int nObjectType = WcmParameter.getObjectTypeInt(sObjectType);
            String mimeType = controller.getPageParameter("mimeType");
            if (mimeType != null)
            {
                // The stored mime type is replaced only when the parameter is present.
                state.mimeType = mimeType;
            }

            String classId = controller.getPageParameter("classId");
            // A class ID already in the state is kept; the page parameter fills it only when none
            // is stored.
            if (state.classID == null && classId != null)
                state.classID = classId;
            // The label is null, so setRoot looks it up.
            setRoot(sObjectStoreName, sContainerId, nObjectType, null);
        }

        // if the setting to show contents is not initialized, set it to false
        Boolean oShowContents = (Boolean) getModuleProperty(SHOW_CONTENTS_KEY);
        // Stored as FALSE so later reads never find null.
        if (oShowContents == null)
            setModuleProperty(SHOW_CONTENTS_KEY, Boolean.FALSE);

        dp.setAbsoluteMaxResults(sitePrefs.getAbsoluteMaxResults());

        // get toolbar and path view
        anchors = getCommandBar();
        pathModule = getPathView();
        objectStoresLabel = LabelConfiguration.getConfiguredLabel("ObjectStores");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");
    }

    /**
     * When this global event is received, we "reset" the browse navigation placing the user back in the initial view.
     * 
     * @param evt
     * @throws Exception
     */
    public void onReset(GlobalEvent evt) throws Exception
    {
        resetPage();
    }

    protected void selectObjectStore(String objectStoreName) throws Exception
    {
        // The object store type marks the object store level. The selected ID and label are cleared further down,
        // after the root class check.
        state.objType = BaseObject.TYPE_OBJECT_STORE;

        setCurrentPage(1); // reset to the first page of any possible results
        state.updateNavigation = false; // don't need to cache path for object stores in browse tree
        state.updateContents = true; // need to update the display of obj stores
        WcmNavigationPath oPath = state.getCurrentPath();

        state.objectStoreName = objectStoreName;
        state.mimeType = null;
        state.classID = null;
        // ensure that the root doc class exists if needed, if not then warn the user
        if (objectStoreName != null && IntegrationUtil.isClientWindow(controller))
        {
            CommandCall cc = IntegrationUtil.getCommandCall(controller);
            Map m = cc.getParameters();
            String rootClassGuid[] = null;
            // rootDocClass wins over rootClass. Only the first array value is checked, and a
            // missing or empty array skips the check.
            if (m.containsKey("rootDocClass") || m.containsKey("rootClass"))
            {
                // get the rootDocClass parameter from the command call
                rootClassGuid = (String[]) m.get("rootDocClass");
                if (rootClassGuid == null)
                {
                    // fall back to the rootClass parameter
                    rootClassGuid = (String[]) m.get("rootClass");
                }
            }
            // if a root class was given and it does not exist in the object store
            if (rootClassGuid != null && rootClassGuid.length > 0)
            {

                // When the class is absent, the user is sent to the warning prompt, whose return
                // event SelectRoot resets the navigation.
                if (!dp.docClassExists(objectStoreName, rootClassGuid[0]))
                {
                    WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), new StringBuffer().append(
                            getBasePath()).append("/operations/WcmWarningPrompt.jsp").toString()));
                    url.addParameter("type", "1");
                    // setting path
                    WcmString path = new WcmString(locale, "server.BrowseNavigation.path", "Select folder in");
                    url.addParameter("path", path.toString(), true);
                    // setting path value
                    url.addParameter("pathValue", objectStoreName, true);
                    // setting warning message with the class label
                    WcmString pathValue = new WcmString(locale, "server.BrowseNavigation.valuePath",
                            "The specified Document {0} does not exist.", classLabel.getResource(locale));
                    url.addParameter("warning", pathValue.toString(locale), true);
                    // setting return url
                    WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
                    url.addParameter("returnUrl", returnUrl.toString());
                    url.addParameter("returnTarget", getName());
                    url.addParameter("returnEventName", "SelectRoot");
                    // send redirect
                    getController().sendRedirect(url.toString());
                }
            }
        }
        // The object store path entry has a null ID and uses the store name as its label, so
        // checkPath replaces any earlier store entry with it.
        state.selectedID = null;
        state.selectedLabel = null;
        // Update path using the selected object
        oPath.updatePath(state.objectStoreName, state.selectedID, null, state.objType, state.objectStoreName, false,
                state.objectStoreName, state.mimeType);
    }

    /**
     * This method responds to a global event that is raised in response to browsing the source object stores listing.
     * 
     * @throws Exception
     */
    public void onSelectObjectStore(GlobalEvent evt) throws Exception
    {

        String objectStoreName = WcmEncodingUtil.decodeLabel(evt.request.getParameter("objectStoreName"));
        selectObjectStore(objectStoreName);
    }

    /**
     * This method responds to the event raised when you select an object in the path or the listing.
     * 
     * @throws Exception
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        int objectType = WcmParameter.getObjectTypeInt(request.getParameter("objectType"));

        // set objectStoreName, classID, selectedID, label, and mimeType

        String objectStoreName = null;
        if (objectType == BaseObject.TYPE_OBJECT_STORE)
        {
            objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            selectObjectStore(objectStoreName);
        } else
        {
            // Any type other than an object store selects an object inside a store.
            state.objType = objectType;

            setCurrentPage(1); // reset to the first page of any possible results
            state.updateNavigation = false;
            state.updateContents = true; // need to update the displayed contents
            WcmNavigationPath oPath = state.getCurrentPath();
            state.objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName")); // get object store
                                                                                       // name
            String objID = request.getParameter("id"); // get object ID
            state.vsID = request.getParameter("vsId"); // version series ID

            // if no object ID was passed, get the current version ID
            if (objID == null || objID.length() == 0)
            {
                // A missing or empty id is resolved through the version series ID to the current
                // version.
                objID = adp.getCurrentVersionDocID(state.objectStoreName, state.vsID);
            }

            // updateNavigation was set false above, so this reduces to the value of refresh.
            state.updateNavigation = state.updateNavigation || refresh;
            state.selectedID = objID;
            state.selectedLabel = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
            state.classID = request.getParameter("classId");
            state.mimeType = request.getParameter("mimeType");
            // The parent ID lets checkPath replace a sibling instead of appending after it.
            String sParentId = WcmEncodingUtil.decodeLabel(request.getParameter("parentId"));

            // set the new path using the selected object data
            oPath.updatePath(state.objectStoreName, state.selectedID, sParentId, state.objType, state.selectedLabel,
                    false, state.classID, state.mimeType);

            // store the current request URL as the return URL of the thick client command call
            if (IntegrationUtil.isThickClientWindow(controller)
                    || (IntegrationUtil.isThickSubWindow(controller) && objectType == BaseObject.TYPE_FOLDER))
            {
                // The return URL is set for thick client windows, and for thick sub windows only
                // when a folder is selected.
                CommandCall cc = (CommandCall) controller.getWindowProperty("_COMMAND");
                cc.setReturnUrl(new StringBuffer().append(request.getRequestURL()).append("?").append(request
                        .getQueryString()).toString());
            }

        }
    }

    /**
     * This method responds to the event raised when you select a BrowseTreeModule item. This method accepts a path
     * parameter that indicates which object was clicked on.
     */
    public void onTreeSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        setCurrentPage(1); // reset to the first page of any possible results
        // The path is rebuilt from the tree's item path, not updated through checkPath.
        WcmNavigationPath navPath = state.getCurrentPath();
        navPath.clear();
        String path = request.getParameter("path");
        List pathList = clientSideTree.getRoot().getItemPath(path);
        int size = pathList.size();

        // Index 0 is the tree root and gets no path entry. A path holding only the root leaves
        // navPath empty and the state unchanged.
        for (int i = 1; i < size; i++)
        { // start with the second item in the path (the first will be the root of the tree
            ClientSideSelectionTree.FnItem item = (ClientSideSelectionTree.FnItem) pathList.get(i);

            String objectStoreName = WcmEncodingUtil.decodeLabel(item.encodedObjectStoreName);
            int objectType = WcmParameter.getObjectTypeInt(item.objectType);
            // Object store items use the store name as ID, matching the entries created by setRoot
            // and selectObjectStore.
            String id = (objectType == BaseObject.TYPE_OBJECT_STORE ? objectStoreName : item.id);
            // isLockedRoot can disable only object store entries.
            boolean isDisabled = (objectType == BaseObject.TYPE_OBJECT_STORE ? isLockedRoot() : false);

            WcmPathEntry e = new WcmPathEntry(objectStoreName, id, null, objectType, item.label, isDisabled, null,
                    item.mimeType);
            navPath.add(e);

            // Only the last item changes the state; earlier items just add path entries.
            if (i == size - 1)
            { // if true, then this is the current item, so we'll act as if the user had clicked on it
                state.updateNavigation = false;
                state.updateContents = true;
                state.mimeType = item.mimeType;
                state.objType = WcmParameter.getObjectTypeInt(item.objectType);
                state.objectStoreName = WcmEncodingUtil.decodeLabel(item.encodedObjectStoreName);
                if (state.objType == BaseObject.TYPE_OBJECT_STORE)
                {
                    state.selectedID = null;
                    state.selectedLabel = null;
                } else
                {
                    // For containers, updateNavigation follows refresh, as in onSelect.
                    state.updateNavigation = refresh;
                    state.selectedID = item.id;
                    state.selectedLabel = item.label;
                    state.classID = item.classDescription;
                }
            }
        }

    }

    /**
     * Subclasses can override this method to disable the object store entry in the path.
     */
    protected boolean isLockedRoot()
    {
        return false;
    }

    /**
     * This event responds to the event raised when the "Show Contents" link is clicked or "Hide Contents" link is
     * clicked.
     */
    public void onShowContents(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Boolean oShowContents = (Boolean) getModuleProperty(SHOW_CONTENTS_KEY, Boolean.FALSE);
        // Flips the stored flag; addShowContentLink then offers Hide or Show according to the new
        // value.
        boolean bShowContents = !oShowContents;

        if (bShowContents)
            setModuleProperty(SHOW_CONTENTS_KEY, Boolean.TRUE);
        else
            setModuleProperty(SHOW_CONTENTS_KEY, Boolean.FALSE);
    }

    /**
     * Resets the navigation state; used by both onReset and onSelectRoot
     */
    private void resetPage() throws Exception
    {
        // With objectStoreName null and objType 0, getResultsXML lists the object stores on the
        // next page start.
        state.navigationPath = null;
        state.updateContents = true; // update the top-level display
        setCurrentPage(1); // reset to the first page of any possible results
        state.updateNavigation = true;
        state.objectStoreName = null;
        state.objType = 0;
        state.selectedID = null;
    }

    /**
     * Event is raised when the user clicks the root anchor of the path.
     */
    public void onSelectRoot(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        resetPage();
    }

    private WcmException configureWcmException(WcmException exc, Exception cause) throws Exception
    {
        exc.setTargetException(cause);
        // A popup that is not signed in gets no return URL; other windows return through the Reset
        // global event.
        if (controller.isPopup() && !controller.isPopupSignedIn())
        {
            ;
        } // no-op
        else
        {
            exc.setReturnUrl(getGlobalEventUrl("Reset"));
        }

        return exc;
    }

    /**
     * Shows a warning and removes the last folder when the result holds more folders than the maximum.
     */
    private void checkForFoldersLimit(Document dResultsXML, WcmString warning) throws Exception
    {
        // Without a foldercount element the count stays 0, so no warning is shown and nothing is
        // removed. A non-numeric count makes Integer.parseInt throw NumberFormatException.
        NodeList foldersCount = dResultsXML.getElementsByTagName("foldercount");
        int folders = 0;

        if (foldersCount != null && foldersCount.getLength() > 0)
        {
            Element objCount = (Element) foldersCount.item(0);
            String value = WcmXMLUtil.getElementText(objCount);
            folders = Integer.parseInt(value);
        }

        // Pairs with the query that asks for one extra folder. With a maximum of 100 and 101
        // returned, the warning is set and the 101st folder node is dropped, so exactly 100
        // remain.
        if (folders > maxFoldersResults)
        {
            setXSLParameter("warningMsg", warning.toString(locale));
            // remove last result
            Element objectSet = (Element) XMLNodeUtil.getSelectNode(dResultsXML, "response/objectset");
            // Folder nodes are collected first so that only the last element named "folder" is
            // removed. Stored searches and other children of the object set are never touched.
            List lst = new ArrayList();
            NodeList nodes = objectSet.getChildNodes();
            int size = nodes.getLength();
            for (int i = 0; i < size; i++)
            {
                Node node = nodes.item(i);
                String name = node.getNodeName();
                if (name.equals("folder"))
                {
                    lst.add(node);
                }
            }
            int size1 = lst.size();
            // An object set with no folder children is left as it is, even when the count exceeds
            // the maximum.
            if (size1 > 0)
            {
                int index = lst.size() - 1;
                Node nodeToRemove = (Node) lst.get(index);
                objectSet.removeChild(nodeToRemove);
            }// if
        }// if

    }

    /**
     * Gets the results to view as XML associated with the currently selected object.
     * 
     * @throws Exception
     */
    private void getResultsXML(String[] propsArray) throws Exception
    {
        Document dResultsXML;
        // show object stores
        if (state.objectStoreName == null)
        {
            // filter object stores without web content management from the Navigation
            if (isWebNavigation)
            {
                Document tempdResultsXML = osAccessUtil.getFilteredObjectStoreListDoc();
                // Nodes are removed from a deep copy, so the document returned by
                // getFilteredObjectStoreListDoc stays unchanged.
                dResultsXML = (Document) tempdResultsXML.cloneNode(true);

                WcmDocumentImpl ResultsImpl = WcmDocumentImpl.getDocumentImpl(dResultsXML);
                Element objectSet = ResultsImpl.getElement("/wcm:response/wcm:objectset");

                NodeList names = ResultsImpl.getNodeList("/wcm:response/wcm:objectset/*/*[name()='name']");
                int count = names.getLength();

                for (int index = 0; index < count; index++)
                {
                    String name = names.item(index).getFirstChild().getNodeValue();
                    // Each object store whose preferences have web content management disabled is
                    // removed from the copy.
                    WcmObjectStorePrefs osp = sitePrefs.getObjectStorePrefs(name);
                    if (osp.getWebContentManagementEnabled() == false)
                    {
                        // Get object store node to remove
                        Element object = ResultsImpl.getElement(new StringBuffer().append(
                                "/wcm:response/wcm:objectset/*[wcm:name='").append(name).append("']").toString());
                        objectSet.removeChild(object);
                    }
                }
            } else
            {
                dResultsXML = osAccessUtil.getFilteredObjectStoreListDoc();
            }
            setXML(dResultsXML);
            // The show contents flag is reset whenever the object store list is shown.
            setModuleProperty(SHOW_CONTENTS_KEY, Boolean.FALSE);
        }

        // show all top folders/searches within object store
        else if (state.objType == BaseObject.TYPE_OBJECT_STORE)
        {
            try
            {
                if (bShowOnlyFolders)
                    dResultsXML = dp.getTopFoldersDoc(state.objectStoreName, propsArray, state.updateNavigation,
                            maxFoldersResults);
                else
                    dResultsXML = dp.getTopFoldersSearchesDoc(state.objectStoreName, propsArray, state.updateNavigation,
                            maxFoldersResults);
                // filterContent receives top level results as TOP_FOLDER with no path, and its
                // returned document replaces the results.
                dResultsXML = filterContent(dResultsXML, TOP_FOLDER, null);
                // filter excluded folder types for thick client
                if (!showExcludedFolders
                        && (IntegrationUtil.isClientWindow(controller) || IntegrationUtil.isClientSubWindow(controller)))
                {
                    // remove folders from the filed contents list that are on the excluded folder types list
                    removeExcludedFoldersFromXML(dResultsXML);
                }
                // Runs after filtering and exclusion, so the folder it removes is the last one
                // left.
                checkForFoldersLimit(dResultsXML, wsWarningFolders);
                setXML(dResultsXML);
            } catch (Exception e)
            {
                // Any failure in this block, including the limit check, is reported as one access
                // error with the cause attached.
                throw configureWcmException(new WcmException(locale, "server.WcmFolderNavigation.objectAccess",
                        "Object not found or permissions error."), e);
            }
            // Cleared only after a successful load; an exception leaves the flag as it was.
            state.updateNavigation = false;
        }

        // don't render the navigation for these object types
        else if (state.objType == BaseObject.TYPE_DOCUMENT
                || state.objType == BaseObject.TYPE_CUSTOMOBJECT
                || state.objType == BaseObject.TYPE_VERSIONSERIES)
        {
            // These types render no navigation, and both flags are cleared so nothing reloads.
            setRenderNavigation(false);
            state.updateContents = false;
            state.updateNavigation = false;
        }

        // show the contents of the selected folder
        else if (state.objType == BaseObject.TYPE_FOLDER)
        {
            // The original flag is saved because refresh widens it only for this query.
            boolean update = state.updateNavigation;
            state.updateNavigation = state.updateNavigation || refresh;

            try
            {
                dResultsXML = getResults(propsArray, bShowOnlyFolders);
                // filter excluded folder types for thick client
                if (!showExcludedFolders
                        && (IntegrationUtil.isClientWindow(controller) || IntegrationUtil.isClientSubWindow(controller)))
                {
                    // remove folders from the filed contents list that are on the excluded folder types list
                    removeExcludedFoldersFromXML(dResultsXML);
                }
            } catch (BadReferenceException e)
            {
                // Only BadReferenceException is wrapped; other failures from getResults pass
                // through unchanged.
                throw configureWcmException(new WcmException(locale, "server.WcmFolderNavigation.objectNotFound",
                        "Object not found or permissions error."), e);
            }

            dResultsXML = filterContent(dResultsXML, SUB_FOLDER, getCurrentPath());
            // Restored after filtering, so later code sees the flag as it was before refresh
            // widened it.
            state.updateNavigation = update;
            checkForFoldersLimit(dResultsXML, wsWarningFolders);
            setXML(dResultsXML);
        } else
        {
            // show the subcontainers of the selected container
            try
            {

                // Containers other than folders and stores use the subcontainer queries;
                // bShowOnlyFolders limits them to folders.
                if (bShowOnlyFolders)
                    dResultsXML = dp.getContainerSubfoldersDoc(state.objectStoreName, state.selectedID, state.objType,
                            propsArray, true, state.updateNavigation, bShowCustomObjects);
                else
                    dResultsXML = dp.getContainerSubcontainersDoc(state.objectStoreName, state.selectedID, state.objType,
                            propsArray, state.updateNavigation, bShowCustomObjects);
                // filter excluded folder types for thick client
                if (!showExcludedFolders
                        && (IntegrationUtil.isClientWindow(controller) || IntegrationUtil.isClientSubWindow(controller)))
                {
                    // remove folders from the filed contents list that are on the excluded folder types list
                    removeExcludedFoldersFromXML(dResultsXML);
                }
            }

            catch (BadReferenceException e)
            {
                throw configureWcmException(new WcmException(locale, "server.WcmFolderNavigation.objectNotFound",
                        "Object not found or permissions error."), e);
            } catch (RemoteServerException e)
            {
                // Only this fault code gets the upgrade message; every other remote fault is
                // rethrown unchanged.
                if (e.getFaultCode() == -2147467259)
                {
                    WcmException newEx = new WcmException(locale, "server.BrowseNavigation.SearchVersionError",
                            "This search must be upgraded to run in the current version of P8 Workplace");
                    newEx.setTargetException(e);
                    // On the bookmark page, the error's return link closes the window instead.
                    if (bBookmarkPage)
                    {
                        newEx.setReturnUrl("javascript:window.close()");
                    }
                    throw newEx;
                } else
                {
                    throw e;
                }

            } catch (WcmException e)
            {
                String objectStoreLabel = LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale);
                WcmException e1 = new WcmException("server.BrowseNavigation.invalidFilterObjectStore",
                        "User does not have access to the {0} named in this Search.", objectStoreLabel);

                // The results become an empty document, so filterContent and setXML below still
                // receive a document.
                dResultsXML = dp.getEmptyXMLDoc();

                WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), new StringBuffer().append(
                        getBasePath()).append("/operations/WcmWarningPrompt.jsp").toString()));
                url.addParameter("type", "1");
                url.addParameter("path", wsSearch.toString(locale), true);
                url.addParameter("pathValue", state.selectedLabel, true);
                url.addParameter("warning", e1.getLocalizedMessage(), true);

                WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
                url.addParameter("returnUrl", returnUrl.toString());
                url.addParameter("returnTarget", getName());
                url.addParameter("returnEventName", "SelectRoot");

                // move to parent folder

                state.moveToParent();

                // The state has already moved to the parent folder when the redirect is sent.
                getController().sendRedirect(url.toString());
            }

            dResultsXML = filterContent(dResultsXML, SUB_FOLDER, getCurrentPath());

            checkForFoldersLimit(dResultsXML, wsWarningFolders);
            setXML(dResultsXML);
            // updateNavigation is cleared only once this branch completes.
            state.updateNavigation = false;
        }

    }

    /**
     * Removes the folders whose container type is excluded by the addFolder action.
     */
    private static void removeExcludedFoldersFromXML(Document xml) throws Exception
    {

        // get the excluded content types
        ActionDefinition addFolderActionDefinition = ActionConfiguration.getActionDefinition("addFolder");
        // The excluded types come from the addFolder action definition; with none, no folder is
        // removed.
        Set excludedContentTypesSet = addFolderActionDefinition.getExcludedContentTypes();
        // convert to a hashtable so we can check for the existence of content types
        Hashtable excludedContentTypesTable = new Hashtable<Object, Object>();
        Iterator iterator = excludedContentTypesSet.iterator();
        while (iterator.hasNext())
        {
            String contentType = (String) iterator.next();
            excludedContentTypesTable.put(contentType, contentType);
        }
        // get the folders node
        Node foldersNode = XMLNodeUtil.getSelectNode(xml.getDocumentElement(), "objectset");

        // get all of the folder nodes in the list
        ArrayList folderList = XMLNodeUtil.getSelectNodeList(xml.getDocumentElement(), "objectset/folder");
        // if folder has an excluded ContainerType, remove it from the document
        for (int x = 0; x < folderList.size(); x++)
        {
            // folderList is a separate list, so removing nodes from the document does not shift
            // this loop.
            Node folderNode = (Node) folderList.get(x);
            Node propertiesNode = XMLNodeUtil.getSelectNode(folderNode, "properties");
            ArrayList properties = XMLNodeUtil.getSelectNodeList(propertiesNode, "property");
            for (int i = 0; i < properties.size(); i++)
            {
                Node propertyNode = (Node) properties.get(i);
                if (XMLNodeUtil.getChildNodeText(propertyNode, "name").equals(CONTAINER_TYPE))
                {
                    String value = XMLNodeUtil.getChildNodeText(propertyNode, "value");
                    // A folder is removed only when its ContainerType value is in the excluded
                    // set; folders without that property stay.
                    if (value != null && excludedContentTypesTable.containsKey(value))
                    {
                        // folder has a container type of an excluded folder type for ThickClient
                        foldersNode.removeChild(folderNode);
                    }
                }
            }
        }
    }

    private String getFolderPath() throws Exception
    {
        String folderPath = null;
        // A folder path is given only for a folder, and the window property folderId takes
        // precedence over the selected ID.
        if (state != null)
        {
            if (state.objType == BaseObject.TYPE_FOLDER)
            { // only if we are currently looking at a folder
                // check if state defines an explicit folderId
                folderPath = (String) getWindowProperty("folderId");
                if (folderPath == null)
                {
                    // use the selectedID
                    folderPath = state.selectedID;
                }
            }
        }
        if (folderPath != null)
        {
            return folderPath;
        }
        // Never returns null.
        return "";
    }

    /**
     * Queries the folder's containees: always its folders, plus stored searches unless only
     * folders are wanted. Hidden containers are excluded. The folder query asks for one result
     * more than maxFoldersResults (101 when the maximum is 100), so checkForFoldersLimit can tell
     * that the maximum was exceeded.
     */
    protected Document getUnsortedResults(String folderpath, String folderNameProp, String documentNameProp,
            String customobjectNameProp, String[] props, boolean getFoldersOnly) throws Exception
    {
        FilterData resultsData = new FilterData();
        resultsData.setObjectStoreName(state.objectStoreName);

        // getFolderPath returns an empty string, not null, when no folder is selected, and then no
        // folder name is set.
        if (folderpath != null && folderpath.length() > 0)
        {
            resultsData.setFolderName(folderpath);
        }

        // FOLDER QUERY
        resultsData.addSelectProp("FOLDER", folderNameProp);
        // ContainerType is always selected because removeExcludedFoldersFromXML and the tree items
        // built in addChildren read it from each folder.
        resultsData.addSelectProp("FOLDER", "ContainerType");
        if (folderNameProp != null)
        {
            resultsData.setOrderBy("FOLDER", folderNameProp);
        }
        // only show user folders that are not hidden
        resultsData.addProp("FOLDER", "IsHiddenContainer", "typeboolean", "eq", "and", "false");

        // set the Maximum number of folders that can be displayed in the query
        resultsData.setMaxResults("FOLDER", Integer.toString(maxFoldersResults + 1));

        if (!getFoldersOnly)
        {
            // STOREDSEARCH QUERY
            resultsData.addProp("STOREDSEARCH", "MimeType", "typestring", "eq", "and",
                    "application/x-filenet-search");
            if (documentNameProp != null)
            {
                resultsData.setOrderBy("STOREDSEARCH", documentNameProp);
            }

            // set the select properties
            for (int i = 0; i < props.length; i++)
            {
                String propName = props[i];
                // The custom object name property is not requested for stored searches unless it
                // is "ID". The folder name property is skipped too, and so are null or empty
                // entries in props.
                if (propName != null && propName.equalsIgnoreCase(customobjectNameProp)
                        && !propName.equalsIgnoreCase("ID")) // if custom object prop is selected
                    propName = null; // don't get it for stored search query
                if (propName != null && propName.length() > 0 && !propName.equalsIgnoreCase(folderNameProp))
                {
                    resultsData.addSelectProp("STOREDSEARCH", props[i]);
                }
            }
        }

        // Results are unsorted here; getResults applies the name sort afterwards.
        return dp.getFolderContainees(resultsData, false);
    }

    /**
     * Queries the object store to get the results and return a sorted xml doc.
     */
    protected Document getResults(String[] props, boolean getFoldersOnly) throws Exception
    {
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(state.objectStoreName);
        // folder Name property from object store preferences
        String folderNameProp = osp.getFolderNameProperty();
        // custom object name property from object store prefs
        String customobjectNameProp = osp.getCustomObjectNameProperty();
        // document name property from object store prefs
        String documentNameProp = osp.getDocumentNameProperty();
        String folderpath = getFolderPath();

        // get results unsorted first, then sort the result with our algorithm.
        Document results = getUnsortedResults(folderpath, folderNameProp, documentNameProp, customobjectNameProp,
                props, getFoldersOnly);

        // sort by the name properties when a folder name property is set
        if (folderNameProp != null && folderNameProp.length() > 0)
        {
            // Sorting runs only when a folder name property is configured. Otherwise the document
            // keeps the order the data provider returned.
            WcmXMLSorter oSorter = new WcmXMLSorter();
            oSorter.sortXML(results, folderNameProp, documentNameProp, customobjectNameProp);

        }

        return results;
    }

    protected void setSelectedTreeNode()
    {
        if (treeModule != null)
        {
            if (state.objectStoreName != null)
            {
                treeModule.setSelectedNode(new StringBuffer().append("browse_os_").append(state.objectStoreName)
                        .toString());
            } else
                treeModule.setSelectedNode("browse");
        }
    }

    protected void setPathLabel() throws Exception
    {
        String updateName = (String) getModuleProperty("updatePathName");
        // The flag set by onStateChanged relabels only a folder. It is cleared before the lookup,
        // so the label is refreshed once per event.
        if (updateName != null && updateName.length() > 0 && state.objType == BaseObject.TYPE_FOLDER)
        {
            setModuleProperty("updatePathName", null);
            String newLabel = getObjectLabel(state.objectStoreName, state.selectedID, BaseObject.TYPE_FOLDER);
            if (newLabel != null)
            {
                state.selectedLabel = newLabel;
                WcmNavigationPath navPath = state.getCurrentPath();
                // The last path entry is the selected folder; both it and the last path anchor
                // take the new name.
                WcmPathEntry oEntry = (WcmPathEntry) navPath.get(navPath.size() - 1);
                if (oEntry != null)
                {
                    String currentLabel = oEntry.label;
                    if (newLabel.compareTo(currentLabel) != 0)
                        oEntry.label = newLabel;
                }
                // This relies on configPath having already added the last anchor.
                WcmAnchor anchor = pathModule.getAnchor(pathModule.getLength() - 1);
                anchor.setNonLocalizedLabel(newLabel);
            }
        }
    }

    /**
     * Called when the page starts; sets up the name properties and select properties, then loads the results and
     * configures the toolbar, labels and path.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // set navigation preferences
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(state.objectStoreName);
        String sFolderNameProperty = osp.getFolderNameProperty();
        String sDocumentNameProperty = osp.getDocumentNameProperty();
        String sCustomObjectNameProperty = osp.getCustomObjectNameProperty();
        // Sort and filter settings reach the data provider before any query on this page.
        dp.setSortParameters(sFolderNameProperty, sDocumentNameProperty, sCustomObjectNameProperty);
        dp.setFilterObjectStoreList(osAccessUtil.getFilteredObjectStoreList());

        int nListViewMode = sitePrefs.getListViewMode();
        setDocumentNameProperty(sDocumentNameProperty);
        setFolderNameProperty(sFolderNameProperty);

        // check if container you are browsing has been deleted, move to parent
        if (dp.isContainerDeleted(state.selectedID))
            state.moveToParent();

        setSelectedTreeNode();
        // set the select property for this action
        if (nListViewMode == 1)
        {
            // Any other view mode leaves sQueryPropsArray as it was on the previous page, since it
            // is a field.
            sQueryPropsArray = osp.getDetailedQueryProps();
        } else if (nListViewMode == 2)
        {
            sQueryPropsArray = osp.getMagazineQueryProps();
        }

        // for stored searches, adjust the select properties to the kind of object searched
        if (state.objType == BaseObject.TYPE_STORED_SEARCH)
        {
            // get the kind of object you are searching on/in
            int searchingObjType = dp.getSearchingObjectType(state.objectStoreName, state.selectedID);
            // The set removes duplicates, but the rebuilt array loses the configured property
            // order.
            Set s = new HashSet();
            for (int i = 0; i < sQueryPropsArray.length; i++)
            {
                s.add(sQueryPropsArray[i]);
            }

            // condition where it is searching documents
            if (searchingObjType == 1)
            {
                // Document searches always select the document name and drop the folder and custom
                // object names.
                s.add(sDocumentNameProperty);
                s.remove(sFolderNameProperty);
                s.remove(sCustomObjectNameProperty);
            }
            if (searchingObjType == 2)
            {
                // Folder searches and type 15 searches each select only their own name property.
                s.clear();
                s.add(sFolderNameProperty);
            }
            if (searchingObjType == 15)
            {
                s.clear();
                s.add(sCustomObjectNameProperty);
            }
            sQueryPropsArray = new String[s.size()];
            s.toArray(sQueryPropsArray);
        }

        // Order matters. The results come first because they can move the state to the parent or
        // switch off navigation, and the toolbar, labels and path all read that state.
        // setPathLabel comes last because it relabels the last anchor configPath adds.
        getResultsXML(sQueryPropsArray);
        configToolBar();
        configLabels();
        configPath();
        setPathLabel();

        // Generated URLs carry the selected ID, or else the store name, as parentId; on the store
        // list neither is added.
        if (state.selectedID != null)
            setExtraURLParameters(new StringBuffer().append("parentId=").append(
                    WcmEncodingUtil.encodeLabel(state.selectedID)).toString());
        // if there is no folder but an object store, the object store is the parent
        else if (state.objectStoreName != null)
        {
            setExtraURLParameters(new StringBuffer().append("parentId=").append(
                    WcmEncodingUtil.encodeLabel(state.objectStoreName)).toString());
        }
    }

    protected void configToolBar() throws Exception
    {
        // Toolbar links appear only inside an object store and only when path links are enabled.
        if (bRenderPathLinks && state.objectStoreName != null)
        {
            // this will add right toolbar above the table.
            addGetInfoLink();
            addShowContentLink();
            addBookmarkLink();
            if (bShowActions)
                addActionLinks();
        }
    }

    private void addActionLinks() throws Exception
    {

        List actionDefinitions = getActions();
        int len = actionDefinitions.size();
        TimeZone timeZone = DateControlUtil.getTimeZone(controller);
        for (int i = 0; i < len; i++)
        {
            ActionDefinition ad = (ActionDefinition) actionDefinitions.get(i);
            ActionLink actionLink = new ActionLink(ad);

            String objectType = WcmParameter.getObjectTypeString(state.objType);
            actionLink.setObjectStoreName(state.objectStoreName);
            actionLink.setObjectID(state.selectedID);
            actionLink.setObjectLabel(state.selectedLabel);
            actionLink.setVersionSeriesID(state.vsID);
            actionLink.setObjectType(objectType);
            actionLink.setTimeZone(timeZone);
            actionLink.setReturnURL(this);

            String sURL = actionLink.getActionURL();
            // Relative action URLs are made absolute under the base path; URLs starting with
            // "http" are kept as they are.
            if (!sURL.startsWith("http"))
                sURL = new StringBuffer().append(sBasePath).append('/').append(sURL).toString();
            // Token actions are routed through the controller's ChangeApp event, with the target
            // URL encoded as a parameter.
            if (ad.getUseToken())
            {
                sURL = new StringBuffer().append(sBasePath).append(
                        "?eventTarget=WcmController&eventName=ChangeApp&targetUrl=").append(
                        WcmEncodingUtil.encodeURL(sURL)).toString();
            }
            WcmAnchor a;
            if (ad.isPopup())
            {
                // Popup actions put the URL in an onclick handler that opens a window named after
                // the action ID at the configured size. Returning false keeps the "#" href from
                // navigating.
                sURL = new StringBuffer().append("createNewWindow('").append(sURL).append(
                        "&windowIdMode=CREATE_POPUP', 'window_").append(ad.getId()).append("', 'no', 'no', 'yes', 'yes', ").append(
                        ad.getPopupWidth()).append(", ").append(ad.getPopupHeight()).append(
                        ", 'center', 'middle', 'yes'); return false;").toString();

                a = new WcmIconAnchor("#", ad.getTitle(locale), ad.getIconURL());
                a.setOnClick(sURL);
            } else
            {
                a = new WcmIconAnchor(sURL, ad.getTitle(locale), ad.getIconURL());
            }
            anchors.addAnchor(a);
        }
    }

    private List getActions() throws Exception
    {
        // Thick client windows get their own set of action definitions.
        List actionDefinitions = ActionConfiguration.getActionDefinitions(IntegrationUtil.isThickClientWindow(controller));
        WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
        List validActionDefinitions = new ArrayList();
        for (int i = 0; i < actionDefinitions.size(); i++)
        {
            ActionDefinition ad = (ActionDefinition) actionDefinitions.get(i);
            // Only actions marked to show in the path are considered, and three of them can be
            // suppressed by this module's flags.
            if (ad.isShowInPath())
            {
                String actionId = ad.getId();
                if ((actionId.equals("addToShortcuts")) && (!this.bShowAddShortCutLink))
                {
                    continue;
                }
                if ((actionId.equals("addDocument")) && (!bShowAddDocument))
                {
                    continue;
                }
                if (actionId.equalsIgnoreCase("addCustomObject") && (!bShowAddCustomObjectLink))
                {
                    continue;
                }
                String objectType = WcmParameter.getObjectTypeString(state.objType);
                // A missing class ID is looked up here. If the lookup fails it stays null and is
                // tried again for the next action.
                if (state.classID == null)
                    setClassID();
                if (helper.validateAction(ad, objectType, state.mimeType, state.classID, 1, false,
                        state.objectStoreName, state.selectedID, null, null))
                    validActionDefinitions.add(ad);
            }
        }
        return validActionDefinitions;

    }

    private void setClassID()
    {
        // look up the class ID of the selected folder
        Folder folder;
        // Only folders get a class ID this way; any lookup exception leaves it null.
        if (WcmParameter.getObjectTypeString(state.objType).equals("folder"))
        {
            try
            {
                ObjectStore objectStore = ObjectFactory.getObjectStore(state.objectStoreName, ds.getServerCredentials()
                        .getSession());
                folder = (Folder) objectStore.getObject(BaseObject.TYPE_FOLDER, state.selectedID);
                state.classID = folder.getClassId();
            } catch (Exception e)
            {
                state.classID = null;
            }
        }
    }

    public void setXML(Document domDocument)
    {

        try
        {

            // super.setXML runs first, so the listing is set even if the tree update fails.
            super.setXML(domDocument);

            if (getRenderTreeModule())
            {
                // The path view gets a handler that opens the tree overlay on click or context
                // menu.
                pathModule.setPathHandler(BrowseTreeModule.PATH_HANDLER);
                ClientSideTree.Item root = clientSideTree.getRoot();

                // Builds the key path the tree uses: the encoded store label for store entries and
                // the ID otherwise, each followed by '/'. Store OS with folders A and B gives
                // "<encoded OS>/A/B/".
                StringBuffer p = new StringBuffer();
                WcmNavigationPath navigationPath = state.getCurrentPath();

                int size = navigationPath.size();
                for (int i = 0; i < size; i++)
                {
                    WcmPathEntry entry = (WcmPathEntry) navigationPath.get(i);

                    // Label needs to be used for Object Stores, Id needs to be used for other object types
                    if (entry.objectType == BaseObject.TYPE_OBJECT_STORE)
                        p.append(WcmEncodingUtil.encodeLabel(entry.objectStoreName));
                    else
                        p.append(entry.id);
                    p.append('/');
                }
                String path = p.toString();

                if (root != null)
                {
                    ClientSideTree.Item currentItem = root.findItemByPath(path);

                    // Children are added only when the tree already holds the current item.
                    if (currentItem != null)
                        addChildren(currentItem, domDocument);
                }
            }
            // Save current navigation state in data store
            ds.setValue("global.navigationState", state);
        } catch (Exception e)
        {
            // Any exception is printed and swallowed so rendering continues; the navigation state
            // is then not saved.
            System.out.println(new StringBuffer().append("Error in setXML method: ").append(e).toString());
        }

    }

    /**
     * Adds the folders of the given document as children of the tree item.
     */
    private void addChildren(ClientSideTree.Item item, Document children)
    {

        // start by converting the incoming XML into FnItem objects
        if (!item.hasChildren())
        {

            // Children are built once; an item that already has children keeps them unchanged.
            item.collapsed = false;
            // Folder labels come from the store's folder name property, and a folder without it
            // gets an empty label.
            String nameProperty = config.getObjectStorePrefs(state.objectStoreName).getFolderNameProperty();
            NodeList fld = children.getElementsByTagName("folder");

            ListOrderedMap mm = new ListOrderedMap();

            int size = fld.getLength();
            for (int i = 0; i < size; i++)
            {
                Element folderElement = (Element) fld.item(i);
                String id = WcmXMLUtil.getChildElementText(folderElement, "id");
                String mimeType = null;
                String folderLabel = null;

                NodeList properties = folderElement.getElementsByTagName("property");
                int size2 = properties.getLength();

                for (int j = 0; j < size2; j++)
                {
                    Element prop = (Element) properties.item(j);
                    String name = WcmXMLUtil.getChildElementText(prop, "symname");

                    // The ContainerType value becomes the item's mimeType and selects its icon.
                    if (name != null && name.equals("ContainerType"))
                        mimeType = WcmXMLUtil.getChildElementText(prop, "value");
                    else if (name != null && name.equals(nameProperty))
                        folderLabel = WcmXMLUtil.getChildElementText(prop, "value");

                }
                if (folderLabel == null)
                    folderLabel = "";

                ClientSideSelectionTree.FnItem newItem = new ClientSideSelectionTree.FnItem();

                newItem.mimeType = mimeType;
                newItem.img = WcmIcons.getSmallContainerIcon(newItem.mimeType);
                newItem.label = folderLabel;
                newItem.id = id;
                newItem.objectType = "folder";
                newItem.encodedObjectStoreName = WcmEncodingUtil.encodeLabel(state.objectStoreName);

                // ListOrderedMap keeps the document order; a repeated ID replaces the earlier item
                // but keeps its position.
                mm.put(newItem.id, newItem);

            }

            item.childItems = mm;

        }
    }

    private void configLabels()
    {
        // The title depends on the level: store list, folders only, or folders and searches.
        if (state.objectStoreName == null)
        {
            setTitle(objectStoresLabel.getResource(locale));
        } else if (bShowOnlyFolders)
        {
            setTitle(wsFolders);
            setPagingLabel(wsFoldersPages);
        } else
        {
            setTitle(wsFolderSearches);
            setPagingLabel(wsFolderSearchesPages);
        }
    }

    /**
     * Method that can be overriden by subclasses so that they can insert additional anchors after the nav root
     * 
     * @throws Exception
     */
    protected void insertExtraAnchors() throws Exception
    {
    }

    protected void configPath() throws Exception
    {
        // create a select action that resets the navigation when the path to the object store level is clicked
        if (bShowRoot)
        {
            // The root anchor raises SelectRoot, which resets to the object store list.
            String sRootAnchorURL = new StringBuffer().append(sEventURL).append("&eventName=SelectRoot").toString();
            pathModule.addAnchor(sRootAnchorURL, objectStoresLabel.getResource(locale));
        }

        if (bShowPrintView)
        {
            // The print view reads the state from the data store, so it is saved before the
            // anchors are built.
            ds.setValue("global.navigationState", state);
        }

        WcmNavigationPath path = state.getCurrentPath();

        int len = path.size();
        for (int i = 0; i < len; i++)
        {
            WcmPathEntry entry = (WcmPathEntry) path.get(i);
            // Only the last anchor gets the context menu and the print view button, and its link
            // refreshes the page.
            boolean lastAnchor = (i == len - 1);
            WcmAnchor anchor = entry.getAnchor(sEventURL, lastAnchor);
            if (lastAnchor)
            {

                String objectType = WcmParameter.getObjectTypeString(state.objType);
                ActionConfiguration ac = new WorkplaceActionConfiguration(config, ds, getController());

                String vsId = (state.vsID != null ? state.vsID : "");

                String onContextMenu = ac.getOnContextMenuJavaScript(state.objectStoreName, state.selectedID,
                        objectType, state.selectedLabel, 0, 0, 0, vsId, state.mimeType, sReturnURL, state.classID);

                anchor.setOnContextMenu(onContextMenu);

                if (bShowPrintView)
                {
                    // create print view button for printer friendly view of NavigationModule contents
                    String eventTarget;
                    // The print view targets the contents pane on the bookmark page and
                    // folderContents elsewhere.
                    if (bBookmarkPage)
                        eventTarget = "layout!contents";
                    else
                        eventTarget = "layout!folderContents";
                    WcmIconAnchor printViewAnchor = new WcmIconAnchor(getPageUrl(getBaseUrl(), entry
                            .printViewParameters(eventTarget)), WcmCommandString.PRINTER_FRIENDLY_VIEW,
                            "images/action/PrintView16.gif", locale);
                    ToolBar.RightToolBar rightToolBar = anchors.getRightToolBar();
                    rightToolBar.addAnchor(printViewAnchor);
                }
            }
            if (entry.objectType == BaseObject.TYPE_OBJECT_STORE)
            {
                // if we are not showing the object store part in the path, skip the object store path entry
                if (bShowObjectStorePathLink)
                {
                    pathModule.addAnchor(anchor);
                }

                // insertExtraAnchors runs even when the store entry is hidden, so extra anchors
                // always follow the store's position.
                insertExtraAnchors();
            } else
            {
                pathModule.addAnchor(anchor);
            }
        }
        // when the path is empty, open the print view in a popup
        if (bShowPrintView && len == 0)
        {
            // create print view button for printer friendly view of NavigationModule contents
            String printViewURL = "operations/NavigationPrintView.jsp";
            WcmIconAnchor printViewAnchor = new WcmIconAnchor(printViewURL, WcmCommandString.PRINTER_FRIENDLY_VIEW,
                    "images/action/PrintView16.gif", locale);
            printViewAnchor.setPopup(true);
            ToolBar.RightToolBar rightToolBar = anchors.getRightToolBar();
            rightToolBar.addAnchor(printViewAnchor);
        }

    }

    public void addGetInfoLink() throws Exception
    {
        if (bRenderPathLinks && state.objectStoreName != null)
        {
            WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
            if (helper.getInfoLinkRenderingAllowed())
            {
                WcmURLBuilder url = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
                // The return URL is encoded once more because it travels as a parameter value.
                url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(sReturnURL));
                url.addParameter("id", state.selectedID);
                url.addParameter("mimeType", state.mimeType);
                url.addParameter("objectType", WcmParameter.getObjectTypeString(state.objType));
                url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(state.objectStoreName));
                if (sMode != null)
                    url.addParameter("mode", sMode);

                if (bHideButtonsInInfo)
                {
                    url.addParameter("hideButtons", "true");
                }
                anchors.addAnchor(url.toString(), WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");

            }
        }
    }

    private void addBookmarkLink() throws Exception
    {
        // There is no bookmark for the store list or for an object store itself.
        if (bRenderPathLinks && bShowAddBookmarkLink && state.objType != BaseObject.TYPE_OBJECT_STORE
                && state.objectStoreName != null)
        {
            String sObjectType = WcmParameter.getObjectTypeString(state.objType);
            WcmURLBuilder url = new WcmURLBuilder("WcmObjectBookmark.jsp?");
            url.addParameter("objectStoreName", state.objectStoreName, true);
            url.addParameter("objectType", sObjectType);
            // Folders and documents are bookmarked by ID and type -100 by version series ID; other
            // types get neither.
            if (state.objType == BaseObject.TYPE_FOLDER || state.objType == BaseObject.TYPE_DOCUMENT)
            {
                url.addParameter("id", WcmEncodingUtil.encodeURL(state.selectedID));
            } else if (state.objType == BaseObject.TYPE_STORED_SEARCH)
            {
                url.addParameter("vsId", WcmEncodingUtil.encodeURL(state.vsID));
            }
            WcmIconAnchor bookMarkAnchor = new WcmIconAnchor(url.toString(), WcmCommandString.BOOKMARK,
                    "images/action/Bookmark16.gif", locale);
            bookMarkAnchor.setPopup(true);
            anchors.addAnchor(bookMarkAnchor);
        }
    }

    protected void addShowContentLink() throws Exception
    {
        if (bShowContentsLink && state.selectedID != null)
        {
            Boolean oShowContents = (Boolean) getModuleProperty(SHOW_CONTENTS_KEY, Boolean.FALSE);

            // The link shows the action that flips the current flag, and both variants use the
            // same URL.
            if (oShowContents.booleanValue())
            {
                anchors.addAnchor(new StringBuffer().append(sEventURL).append("&eventName=ShowContents&")
                        .append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(state.objectStoreName))
                        .append("&").append("id").append("=").append(state.selectedID).append("&").append("objectType").append(
                                "=").append(WcmParameter.getObjectTypeString(state.objType)).append("&").append("label").append(
                                "=").append(WcmEncodingUtil.encodeLabel(state.selectedLabel)).toString(),
                        WcmCommandString.HIDE_CONTENTS, "images/action/HideContents16.gif");
            } else
            {
                anchors.addAnchor(new StringBuffer().append(sEventURL).append("&eventName=ShowContents&")
                        .append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(state.objectStoreName))
                        .append("&").append("id").append("=").append(state.selectedID).append("&").append("objectType").append(
                                "=").append(WcmParameter.getObjectTypeString(state.objType)).append("&").append("label").append(
                                "=").append(WcmEncodingUtil.encodeLabel(state.selectedLabel)).toString(),
                        WcmCommandString.SHOW_CONTENTS, "images/action/ShowContents16.gif");
            }
        }
    }

    public void setRootFromPageParameters(boolean on)
    {
        bSetRootFromPageParameters = on;
    }

    public void setShowOnlyFolders(boolean on)
    {
        bShowOnlyFolders = on;
    }

    public void setShowContentsLink(boolean on)
    {
        bShowContentsLink = on;
    }

    public void setShowCustomObjects(boolean on)
    {
        bShowCustObjects = on;
    }

    public boolean getShowContentsLink() throws Exception
    {
        Boolean oShowContents = (Boolean) getModuleProperty(SHOW_CONTENTS_KEY, Boolean.FALSE);
        return oShowContents.booleanValue();
    }

    public void setResultsFromCachedState(boolean on)
    {
        bResultsFromCachedState = on;
    }

    /**
     * The WcmNavigationPath is a subclass of Vector that represents the path (set of previous navigation steps)
     * required in order to get to the current contents. You can use methods in this class to construct a new path or
     * update an existing path in reference to a new path entry (based upon navigating to another object).
     */
    public static class WcmNavigationPath extends Vector
    {

        /**
         * Cuts off the NavigationPath when the newEntry triggers existing path.
         */
        public WcmPathEntry checkPath(String sObjectStoreName, String sID, String sParentId, int nObjectType,
                String sLabel, boolean Disabled, String sClassId, String sMimeType)
        {
            // Entries are checked from the root outward, and the first rule that matches decides
            // the cut. When nothing matches, the path stays whole and the new entry is returned so
            // it can be appended.
            boolean bFound = false;
            int i;
            int size = size();
            WcmPathEntry newEntry = new WcmPathEntry(sObjectStoreName, sID, sParentId, nObjectType, sLabel, Disabled,
                    sClassId, sMimeType);

            for (i = 0; i < size; i++)
            {
                WcmPathEntry entry = (WcmPathEntry) get(i);
                if (newEntry.equals(entry))
                {
                    // A match means the user went back to a step already in the path. Everything
                    // after it is dropped and the entry itself is kept, and returning null stops
                    // updatePath from adding it again. Example: with the path [OS, A, B, C],
                    // selecting B leaves [OS, A, B].
                    setSize(i + 1);
                    bFound = true;
                    break;
                }
                /* an entry with the same parent is a sibling; cut the path before it */
                if (newEntry.objectType != BaseObject.TYPE_OBJECT_STORE
                        && entry.objectType != BaseObject.TYPE_OBJECT_STORE && newEntry.parentId != null
                        && entry.parentId != null && entry.classId != null && newEntry.parentId.equals(entry.parentId))
                {
                    // An entry under the same parent is a sibling of the new one, so the path is
                    // cut before it and updatePath appends the new entry in its place. Example: in
                    // [OS, A, B], where B and the new C are both under A, the result is [OS, A,
                    // C]. The cut applies only when the old entry carries a classId.
                    setSize(i);
                    break;
                }

                if (newEntry.objectType == BaseObject.TYPE_OBJECT_STORE
                        && entry.objectType == BaseObject.TYPE_OBJECT_STORE)
                {
                    // Two object store entries never stand side by side. Choosing another store
                    // cuts the path back to the old store's position, and the new store replaces
                    // it.
                    setSize(i);
                    break;
                }
            }

            // A non-null return means the caller still has to add the entry; null means the path
            // already ends with it.
            if (bFound == false)
                return newEntry;
            else
                return null;
        }

        /**
         * Updates the NavigationPath with the newEntry by composing CheckPath and path.add(WcmPathEntry)
         */
        public void updatePath(String sObjectStoreName, String sID, String sParentId, int nObjectType, String sLabel,
                boolean Disabled, String sClassId, String sMimeType)
        {
            WcmPathEntry newEntry = checkPath(sObjectStoreName, sID, sParentId, nObjectType, sLabel, Disabled, sClassId,
                    sMimeType);
            if (newEntry != null)
            {
                add(newEntry);
            }
        }

        /**
         * Returns the navigation path as a colon delimited list of labels.
         */
        public String toString()
        {
            // Labels joined by ':', so [OS, A] gives "OS:A"; a null label appears as "null".
            StringBuffer sbResult = new StringBuffer();

            int nSize = size();
            for (int i = 0; i < nSize; i++)
            {
                WcmPathEntry oEntry = (WcmPathEntry) get(i);

                if (i > 0)
                    sbResult.append(":");
                sbResult.append(oEntry.label);
            }
            return sbResult.toString();
        }
    }

    /**
     * The WcmPathEntry class is a data class representing the simplest unit of navigation which is a single selection in
     * the navigation path.
     */
    public static class WcmPathEntry
    {

        /** Object store Name */
        public String objectStoreName;

        /** Object ID */
        public String id;

        /** Parent Folder ID */
        public String parentId;

        /** Object Label */
        public String label;

        /** Object Type */
        public int objectType;

        /** Disabled flag */
        public boolean disabled;

        /** Class ID */
        public String classId;

        /** Mime Type */
        public String mimeType;

        /** Constructor */
        public WcmPathEntry(String sObjectStoreName, String sID, String sParentId, int nObjectType, String sLabel,
                boolean bDisabled, String sClassId, String sMimeType)
        {

            this.objectStoreName = sObjectStoreName;
            this.id = sID;
            this.parentId = sParentId;
            this.objectType = nObjectType;
            this.label = sLabel;
            this.disabled = bDisabled;
            this.classId = sClassId;
            this.mimeType = sMimeType;

        }

        /**
         * Compares object store name and ID, plus the parent ID when both entries have one.
         */
        public boolean equals(WcmPathEntry entry)
        {
            // This overloads rather than overrides Object.equals, so Vector methods such as
            // indexOf or contains never call it. Only code that calls it with a WcmPathEntry
            // argument, like checkPath, gets this comparison.
            if (entry == null)
            {
                return false;
            }
            if (this == entry)
            { // Pointer comparison
                return true;
            }

            String sThisEntry;
            String sAnotherEntry;

            // For type -100 the parent is ignored, so the same stored search reached from two
            // folders counts as one entry.
            if (this.objectType == BaseObject.TYPE_STORED_SEARCH)
            {

                sThisEntry = new StringBuffer().append(this.objectStoreName).append(this.id).toString();
                sAnotherEntry = new StringBuffer().append(entry.objectStoreName).append(entry.id).toString();
            } else if (this.parentId != null && this.parentId.length() > 0 && entry.parentId != null
                    && entry.parentId.length() > 0)
            {
                // The parent ID counts only when both entries carry a non-empty one. A folder
                // reached through two parents therefore yields two distinct entries, while an
                // entry without a parent matches on store and ID alone.
                sThisEntry = new StringBuffer().append(this.objectStoreName).append(this.id).append(this.parentId)
                        .toString();
                sAnotherEntry = new StringBuffer().append(entry.objectStoreName).append(entry.id).append(
                        entry.parentId).toString();
            } else
            {
                sThisEntry = new StringBuffer().append(this.objectStoreName).append(this.id).toString();
                sAnotherEntry = new StringBuffer().append(entry.objectStoreName).append(entry.id).toString();
            }

            // Keys are plain concatenations, and a null field is appended as the text "null". Two
            // entries that both lack an ID therefore compare equal when their stores match.
            return sThisEntry.equals(sAnotherEntry);
        }

        /**
         * Builds the path anchor for this entry; the last entry refreshes the page.
         */
        public WcmAnchor getAnchor(String sEventURL, boolean lastEntry) throws Exception
        {
            WcmURLBuilder url = new WcmURLBuilder(sEventURL);

            // reset object property for last entry in path anchor
            if (lastEntry)
            {
                // The last entry replaces any eventName already in the event URL, so clicking it
                // reloads the current selection.
                url.setParameter("eventName", "RefreshPage");
            } else
            {
                url.addParameter("eventName", "Select");
                url.addParameter("objectType", WcmParameter.getObjectTypeString(this.objectType));
                if (this.objectType == BaseObject.TYPE_OBJECT_STORE)
                {
                    // Store entries pass their label as the store name; setRoot and
                    // selectObjectStore make label and name coincide.
                    url.addParameter("objectStoreName", label, true);
                } else
                {
                    url.addParameter("id", this.id);
                    url.addParameter("label", label, true);
                    url.addParameter("objectStoreName", this.objectStoreName, true);
                    url.addParameter("parentId", WcmEncodingUtil.encodeLabel(this.parentId));
                    url.addParameter("classId", this.classId);
                    url.addParameter("mimeType", this.mimeType);
                }
            }

            String sURL = url.toString();
            String icon;
            // A null label becomes "" on the entry itself, so later toString and print view calls
            // see the empty string.
            if (this.label == null)
                this.label = "";
            String sEncodedLabel = WcmEncodingUtil.encodeHTML(label);
            WcmAnchor anchor;
            // Only the last entry gets an icon: by mime type for folders, store and search icons,
            // and the generic folder icon for any other type.
            if (lastEntry)
            {
                icon = "images/type/Folder16.gif";
                if (this.objectType == BaseObject.TYPE_FOLDER)
                {
                    icon = WcmIcons.getSmallContainerIcon(mimeType);
                } else if (this.objectType == BaseObject.TYPE_OBJECT_STORE)
                {
                    icon = "images/type/ObjectStore16.gif";
                } else if (this.objectType == BaseObject.TYPE_STORED_SEARCH)
                {
                    icon = "images/type/StoredSearch16.gif";
                }
                anchor = new WcmIconAnchor(sURL, sEncodedLabel, icon);
            } else
            {
                anchor = new WcmAnchor(sURL, sEncodedLabel);
            }
            // Disabled entries keep their URL but render disabled.
            anchor.setDisabled(disabled);

            return anchor;
        }

        /**
         * Returns a disabled anchor that has the entry label but an empty URL.
         */
        public WcmAnchor getNonURLAnchor()
        {
            String sEncodedLabel = WcmEncodingUtil.encodeHTML(label);

            // The URL is empty and the anchor is always disabled.
            WcmAnchor oAnchor = new WcmAnchor("", sEncodedLabel);
            oAnchor.setDisabled(true);
            return oAnchor;
        }

        /**
         * Builds the URL parameters for the printer friendly view of this entry.
         */
        public String printViewParameters(String eventTarget)
        {
            StringBuffer urlParameters = new StringBuffer("");

            urlParameters.append("eventTarget").append("=").append(eventTarget);
            urlParameters.append("&").append("eventName").append("=PrintView");
            if (this.objectType == BaseObject.TYPE_OBJECT_STORE)
            {
                // Store entries send only their label as the store name.
                urlParameters.append("&").append("objectStoreName").append("=").append(
                        WcmEncodingUtil.encodeLabel(label));
            } else
            {
                urlParameters.append("&").append("id").append("=").append(this.id);
                urlParameters.append("&").append("label").append("=").append(WcmEncodingUtil.encodeLabel(label));
                urlParameters.append("&").append("objectStoreName").append("=").append(
                        WcmEncodingUtil.encodeLabel(this.objectStoreName));
                urlParameters.append("&").append("parentId").append("=").append(
                        WcmEncodingUtil.encodeLabel(this.parentId));
                urlParameters.append("&").append("classId").append("=").append(this.classId);
                urlParameters.append("&").append("mimeType").append("=").append(this.mimeType);
            }

            return urlParameters.toString();
        }
    }

    /**
     * This method filters the contents of a XML document object based upon business logic specific to the type of module
     * (filterType param) and the path of navigation (path param). By default the document is returned unchanged.
     */
    public Document filterContent(Document doc, int filterType, WcmNavigationPath path) throws Exception
    {
        // By default the document is returned unchanged; callers use whatever is returned, so an
        // override may return a new document.
        return doc;
    }

    public void setNavigationDataProvider(WcmNavigationDataProvider dp)
    {
        this.dp = dp;
    }

    public void setAuthoringDataProvider(WcmAuthoringDataProvider adp)
    {
        this.adp = adp;
    }

    public void setShowAddBookmarkLink(boolean on)
    {
        bShowAddBookmarkLink = on;
    }

    public void setShowAddShortCutLink(boolean on)
    {
        bShowAddShortCutLink = on;
    }

    public void setShowAddDocumentLink(boolean on)
    {
        bShowAddDocument = on;
    }

    public void setShowAddCustomObjectLink(boolean on)
    {
        bShowAddCustomObjectLink = on;
    }

    public void setRenderActionLinks(boolean on)
    {
        bShowActions = on;
    }

    public void setShowExcludedFolderTypes(boolean on)
    {
        showExcludedFolders = on;
    }

    /**
     * Tree module rendered as an overlay for the navigation path.
     */
    public static class BrowseTreeModule extends ClientSideSelectionTree
    {

        /**
         * Raw attribute text with a leading space, placed in the path view element to open the
         * tree on click or context menu.
         */
        public static final String PATH_HANDLER = " id='pathHandler' oncontextmenu='return showTreeModule(event);' onclick='return showTreeModule(event);'";

        private static final WcmString wsExceededFolderMaximum = new WcmString(
                "server.BrowseTreeModule.ExceededFolderMaximum", "Exceeded folder maximum");

        private static final WcmString wsItems = new WcmString("server.BrowseTreeModule.Items", "Items {0}:");

        private static final WcmString wsPrev = new WcmString("server.BrowseTreeModule.prev", "previous");

        private static final WcmString wsNext = new WcmString("server.BrowseTreeModule.next", "next");

        public void initialize() throws Exception
        {
            super.initialize();
            // Object stores are selectable by default; setRoot turns this off for container roots.
            setCanSelectObjectStores(true);
            // set url for changing selected object store folders
            WcmUiModule parent = (WcmUiModule) this.getParent();
            // Tree clicks go to the parent's TreeSelect event, which onTreeSelect handles.
            String redirectURL = parent.getEventUrl("TreeSelect");

            Map rootAttributes = getRootAttributes();
            rootAttributes.put("redirectURL", redirectURL);
        }

        protected void writeItemOnClickEvent(ClientSideTree.Item item, Writer w) throws IOException
        {
            // Every item click calls navigate instead of the default handler.
            w.write("navigate(this);");
        }

        public void render(Writer w) throws Exception
        {
            // we are rendering the module as a dhtml overlay div.
            w
                    .write("<div id='treeModuleObject' class='treeModule' onclick='event.cancelBubble=true' onmouseout='startimeout(this)' onmouseover='cleartimeout(this)'>");

            // The overlay div stops click propagation, so clicks inside the tree do not reach
            // handlers outside it.
            super.render(w);

            w.write("</div>");

        }

        protected void writeChildrenHTML(ClientSideTree.Item parent, Writer w) throws IOException
        {
            if (parent.hasChildren())
            {
                w.write("<span id='childrenSpan'>\n");

                ListOrderedMap children = parent.getChildItems();
                int size = children.size();
                // parent.page is 1-based. With pageSize 20 and page 2, indices 20 through 39 are
                // written.
                int page = pageSize * (parent.page - 1);
                int end = pageSize * parent.page - 1;

                // handle max limit of folders
                int maxNumFolders = PagingConfig.getTreeMaxItemsReturned();
                // The item maximum applies to every tree node except one whose ID ends in
                // "!pathTreeModule". Once size is capped, pages past the cap write no items.
                if (!parent.id.endsWith("!pathTreeModule"))
                {
                    if (maxNumFolders < size)
                    {
                        size = maxNumFolders;
                        w
                                .write(new StringBuffer().append("<div class='wcmListViewItemsFoundText' title='").append(
                                        BrowseNavigation.wsWarningFolders.toString(locale)).append(
                                        "'> <img src='images/state/Warning16.gif' class='icon'/> ").append(
                                        BrowseTreeModule.wsExceededFolderMaximum.toString(locale)).append("</div>\n")
                                        .toString());
                    }
                }

                // The last page is shorter: with 45 children at 20 per page, page 3 writes indices
                // 40 to 44.
                if ((size - 1) < end)
                    end = size - 1;
                // If the page starts past the last index, the loop never runs and only the empty
                // span is written.
                for (int i = page; i <= end; i++)
                {
                    ClientSideTree.Item item = (ClientSideTree.Item) children.getValue(i);
                    writeItem(item, w);
                }

                // close the children span
                w.write("</span>\n");
            }
        }

        protected void writePaging(ClientSideTree.Item item, Writer w) throws IOException
        {
            if (item.hasChildren())
            {
                int count = item.getChildItems().size();
                int maxFolders = PagingConfig.getTreeMaxItemsReturned();
                // The pager counts no more items than writeChildrenHTML writes, so its page
                // numbers match the capped list.
                if (count > maxFolders)
                {
                    count = maxFolders;
                }

                double pageCount = (double) count / pageSize;
                // The page count rounds up: 45 items at 20 per page give 2.25, so 3 pages. With a
                // single page, no pager is written.
                int pages = (int) Math.ceil(pageCount);

                if (pages > 1)
                {
                    // Only pages within pageRange of the current page get a link, clamped to 1 and
                    // pages. Page 5 with range 2 out of 10 pages shows links 3 to 7.
                    int pageStart = item.page - pageRange;
                    if (pageStart < 1)
                        pageStart = 1;
                    int pageEnd = item.page + pageRange;
                    if (pageEnd > pages)
                        pageEnd = pages;
                    w.write(new StringBuffer().append("<span id='treePaging'> (").append(BrowseTreeModule.wsItems
                            .toString(locale, Integer.toString(count))).append(' ').toString());

                    // previous arrow
                    if (item.page > 1)
                    {
                        w
                                .write(new StringBuffer()
                                        .append("<a class='clientSideTreePaging' href='#' onclick='changePage(this, ")
                                        .append(item.page - 1).append("); return false;'>").append(
                                                BrowseTreeModule.wsPrev.toString(locale)).append("</a> ").toString());
                    }

                    for (int i = pageStart; i <= pageEnd; i++)
                    {
                        // Labels are 1-based item ranges. Page 3 of 45 items at 20 per page reads
                        // "41-45", and a last page holding one item (count 41) reads just "41".
                        int start = pageSize * (i - 1) + 1;
                        int end = pageSize * i;
                        // end might be larger than the count
                        if (end > count)
                            end = count;

                        String style;
                        String javaScript;
                        // The current page is bold, and its onclick only returns false, so
                        // clicking it changes nothing.
                        if (i == item.page)
                        {
                            style = " style='font-weight: bold;' ";
                            javaScript = "";
                        } else
                        {
                            style = "";
                            javaScript = new StringBuffer().append("changePage(this, ").append(i).append(");")
                                    .toString();
                        }

                        w.write(new StringBuffer().append("<a class='clientSideTreePaging' href='#' onclick='").append(
                                javaScript).append("return false;'").append(style).append('>').toString());

                        // start and end may be the same if there is only one item on the page
                        if (start != end)
                            w.write(new StringBuffer().append(start).append("-").append(end).toString());
                        else
                            w.write(Integer.toString(start));

                        w.write("</a>");

                        // Links are separated by a space, except after the link for the final
                        // page.
                        if (i != pages)
                            w.write(" ");
                    }

                    // next arrow
                    if (item.page < pages)
                    {
                        w
                                .write(new StringBuffer()
                                        .append(" <a class='clientSideTreePaging' href='#' onclick='changePage(this, ")
                                        .append(item.page + 1).append("); return false;'>").append(
                                                BrowseTreeModule.wsNext.toString(locale)).append("</a>").toString());
                    }

                    w.write(")</span>");
                }
            }
        }
    }

}
