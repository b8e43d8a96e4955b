/*
 * Drives an advanced search form built from a stored search template. It chooses the template from
 * page parameters, the user's saved default or a tree-selection popup. It loads the template's XML
 * definition and choice list through the search data provider and renders them with an XSL
 * stylesheet under a breadcrumb path and a toolbar. All per-search data sits in one WcmSearchState
 * fetched in initialize, so event handlers and render share the definition, the request document,
 * the results and the collapsed flag. Most form events first rebuild the request document from the
 * submitted parameters through loadFormData, then edit it, run it or open a selection popup.
 * initialize must run before any handler, and onStartPage fills the path and toolbar before render
 * writes them.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.SearchExecuteData;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Event names passed to getEventUrl here, such as SetAsDefault, Select, ShowSearch and SetObject,
 * match the suffix of a public on... handler in this class.
 */
public class SearchForm extends WcmXSLModule {
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(SearchForm.class);
    /**
     * Localized link texts; the {0} and {1} placeholders surround the clickable word, and render
     * hands these strings to textLinksBar together with their target URL.
     */
    private static final WcmString wsExecuteSearchText = new WcmString("server.SearchForm.executeSearchText",
            "To execute search, click {0}Search{1}");
    private static final WcmString wsRestoreDefaultsText = new WcmString("server.SearchForm.restoreDefaultsText",
                "To restore default settings, click {0}Restore Defaults{1}");
    private static final WcmString wsSelectUserTitle = new WcmString("server.SearchForm.selectUserTitle",
                "Search - Select User");
    private static final WcmString wsChangeTempalte = new WcmString("server.SearchForm.changeTemplate",
            "Change Search Template");
    private static final WcmString wsSelectSearchTemplate = new WcmString("server.SearchForm.selectSearchTemplate",
                "Select Search Template");
    /**
     * Used as the title of the breadcrumb path in configPath, whichever template is selected.
     */
    private static final WcmString wsAdvancedSearch = new WcmString("server.SearchForm.advancedSearch",
                "Selected Search Template");
    private static final WcmString wsSimpleSearch = new WcmString("server.SearchForm.simpleSearch",
                "Use Simple Search");
    private static final WcmString wsSetAsDefault = new WcmString("server.SearchForm.setAsDefault",
                "Set as Default");
    private static final WcmString wsNoSearchTemplate = new WcmString("server.SearchForm.notSearchTemplateSelected",
                "No Search Template selected");
    /**
     * Registered as a child in initialize, filled by configPath during onStartPage and written
     * first by render.
     */
    protected PathView pathView = new PathView();
    /**
     * Registered as a child in initialize, filled by configToolBar during onStartPage and written
     * right after the path by render.
     */
    protected ToolBar toolBar = new ToolBar();
    /**
     * Shared search state from WcmSearchState.getInstance(dp); onReset and onSelect clear it, and
     * every handler reads and writes it.
     */
    protected WcmSearchState state;
    /**
     * Supplies search definitions, choice lists and search results.
     */
    private WcmSearchDataProvider dp;
    /**
     * Resolves version series to document IDs and reads property values and version status labels.
     */
    private WcmAuthoringDataProvider adp;
    private WcmController controller;
    /**
     * Locale of the date control; loadTemplatePropItems also uses it to parse dates and doubles
     * typed by the user.
     */
    private Locale dateLocale;
    private WcmWorkplaceConfig config;
    private WcmTextLinksBar textLinksBar = new WcmTextLinksBar();
    private WcmDataStore ds;
    /**
     * Used as the returnUrl of the GetInfo links built in configToolBar and addGetInfoLink.
     */
    private String pageURL; // URL of this JSP
    // search template selected in the user preferences
    private WcmUserPrefs.SelectedSearchTemplate template;
    /**
     * When false, configPath always shows the object store and template breadcrumbs, with no
     * context menu and no "nothing selected" case.
     */
    private boolean renderFullPath = true;
    /**
     * Gates both GetInfo links: the template one in addGetInfoLink and the object store one in
     * configToolBar.
     */
    private boolean renderInfoLink = true;
    private boolean renderBookmarkLink = true;
    /**
     * When true, onStartPage reads the template from page parameters, and the change-template
     * action, the simple-search button and Set as Default are left out; onReset sets it back to
     * false.
     */
    private boolean initFromPageParams;
    /**
     * Read by getChoiceList for the choice and merge-file settings and by render for
     * showChoiceValue.
     */
    private WcmBootstrapPrefs bootstrapPrefs;

    /**
     * @see WcmModule#initialize()
     */
    public void initialize() throws Exception {
        // Child names here are the ones the framework uses to find these components; textLinksBar
        // is added the same way below.
        addChild(pathView, "pathView");
        addChild(toolBar, "toolBar");
        controller = getController();
        pageURL = getPageUrl();
        // These subscriptions are what deliver the global events handled by onStateChanged,
        // onReset and onViewChange.
        subscribeGlobalEvent("StateChanged");
        subscribeGlobalEvent("Reset");
        subscribeGlobalEvent("ViewChange");
        ds = getDataStore();
        setXSL("SearchForm.xsl");
        config = WcmWorkplaceConfig.getInstance(controller);
        dp = (WcmSearchDataProvider)queryDataProvider(WcmSearchDataProvider.class.getName());
        adp = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
        // The state is keyed to the search data provider, so it must be fetched after dp is
        // queried.
        state = WcmSearchState.getInstance(dp);
        // if a new page parameter was used to get to this page, expand the
        // search form. Otherwise, this is just a redisplay of the search template.
        //
        if (controller.peekNewPageParameters()){
            // Only expands the form; a plain redisplay keeps whatever collapsed value the state
            // already holds.
            state.collapsed = false;
        }

        addChild(textLinksBar, "textLinksBar");
        // configure date control
        dateLocale = DateControlUtil.getLocale(controller);
        // Date control headers and XSL parameters are set once here, using the locale worked out
        // just above.
        DateTimeControl.includeHeaders(controller, dateLocale);
        DateControlUtil.setXSLParameters(controller, this, null);
        bootstrapPrefs = WcmConfiguration.getBootstrapPrefs();
    }

    public ToolBar getToolBar() {
    	return toolBar;
    }

    /**
     * Fills the state from the page parameters objectStoreName, id and vsId. An id that is
     * missing, empty or "current" resolves to the current version of vsId's series, and "release"
     * resolves to its current major version. For example, id=release with vsId=V calls
     * getCurrentMajorVersionDocID(store, V). A version series ID is then derived from the document
     * ID when vsId was absent, and the label is looked up only if the state has none.
     */
    private void initFromPageParams() throws Exception{
        if (controller.peekNewPageParameters()) {
            // On a new page request the state is cleared first, so the searchID fallback below
            // only applies when the same page is redisplayed.
            state.clear();
        }

        String sObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
        String sSearchID = controller.getPageParameterString("id");
        if (sSearchID == null && state.searchID!=null) {
            sSearchID = state.searchID;
        }
        String sVSID = controller.getPageParameterString("vsId");
        
        // first resolve VS to version
        state.objectStoreName = sObjectStoreName;
        if ( sSearchID == null || sSearchID.length() == 0 || sSearchID.equals("current")) {
            sSearchID = adp.getCurrentVersionDocID(sObjectStoreName, sVSID);
        } else if ( sSearchID.equals("release") ){
            sSearchID = adp.getCurrentMajorVersionDocID(sObjectStoreName, sVSID);
        }
        state.searchVSID = sVSID;
        state.searchID = sSearchID;

        // Only when no vsId page parameter was given; a supplied vsId is kept as is.
        if (state.searchVSID == null && sSearchID != null) {
            state.searchVSID = adp.getVersionSeriesIDFromDocID(sObjectStoreName, sSearchID);
        }

        // A label already held in the state, such as one set by onSelect, is kept rather than
        // looked up again.
        if (state.searchLabel==null){
            state.searchLabel = config.getObjectLabel(sObjectStoreName, sSearchID, BaseObject.TYPE_STORED_SEARCH);
        }

    }

    /**
     * Builds the breadcrumb path: the object store, then the template with its context menu, or a
     * disabled "No Search Template selected" entry. Outside page-parameter mode it also adds a
     * "Change Search Template" action that opens the tree selection popup.
     */
    protected void configPath() throws Exception{
        // Add title
        pathView.setTitle(wsAdvancedSearch);
        
        // Add search template
        if (renderFullPath) {
            // With no template chosen, a single disabled entry shows that nothing is selected.
            if (state.searchID != null){
                // Builds the context-menu script for the template breadcrumb.
                ActionConfiguration ac = new WorkplaceActionConfiguration(config, getDataStore(), getController());

                // no path formatting: single breadcrumb with drop-down action
                WcmAnchor objectStoreAnchor = getDisabledAnchor(state.objectStoreName);
                // Both breadcrumbs are disabled anchors, so they render as plain labels with no
                // link.
                pathView.addAnchor(objectStoreAnchor);    
                
                WcmIconAnchor searchAnchor = new WcmIconAnchor(null, state.searchLabel, "images/type/SearchTemplate16.gif");
                searchAnchor.setDisabled(true);
    
                // The script carries the ID, label, version numbers, status and version series ID,
                // so the menu's actions refer to this exact template version.
                String onContextMenu = ac.getOnContextMenuJavaScript(state.objectStoreName, state.searchID, "searchtemplate", state.searchLabel, 
                        state.majorVersion, state.minorVersion, state.versionStatus, state.searchVSID, "application/x-filenet-searchtemplate", null, "{D508E302-7E74-42F4-A7D7-B985DD333509}");
                        searchAnchor.setOnContextMenu(onContextMenu);
                pathView.addAnchor(searchAnchor);
            } else {
                
                WcmAnchor nothingSelected = getDisabledAnchor(wsNoSearchTemplate.toString(locale));
                pathView.addAnchor(nothingSelected);
            }
        } else {
            WcmAnchor objectStoreAnchor = getDisabledAnchor(state.objectStoreName);   
            WcmIconAnchor searchAnchor = new WcmIconAnchor(null, state.searchLabel, "images/type/SearchTemplate16.gif");
            searchAnchor.setDisabled(true);
            pathView.addAnchor(objectStoreAnchor);
            pathView.addAnchor(searchAnchor);
        }

        // Users who arrived through page parameters are tied to that template and get no action to
        // change it.
        if (!initFromPageParams) {
            // determine if we're running the desktop app or the thin client
            // Case running desktop app, launch a customized in-tree SelectInTree.jsp page.
            //
            String destinationUrl;
            WcmURLBuilder ub;
            // The thick desktop client gets the plain page URL; every other client gets a URL with
            // the window ID encoded into it.
            if (IntegrationUtil.isClientWindow(controller) && IntegrationUtil.isThickClientWindow(controller)){
                ub = new WcmURLBuilder( new StringBuffer().append(getBasePath())
                        .append("/operations/SelectInTree.jsp").toString());
            }
            else{
                ub = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(),
                            new StringBuffer().append(getBasePath())
                                .append("/operations/SelectInTree.jsp").toString()));
            }
            // The popup returns to the Select event, which onSelect handles to take over the
            // chosen template.
            String returnURL = WcmEncodingUtil.encodeURL(getEventUrl("Select"));
            ub.addParameter("returnUrl", returnURL);
            ub.addParameter("title", wsSelectSearchTemplate.toString(locale), true);
            ub.addParameter("mimeTypes", "application/x-filenet-searchtemplate");
            // Only search template documents can be picked, not object stores or folders.
            ub.addParameter("canSelectObjectStores", false);
            ub.addParameter("canSelectFolders", false);
            ub.addParameter("useParentWindow", true);
            // Selection tree mode 1 in the common preferences shows the tree as a flat view.
            boolean flatView = (config.getCommonPrefs().getSelectionTreeMode()==1);
            ub.addParameter("flatView",flatView);
            destinationUrl = ub.toString();
            // Opens the tree in a 700 by 450 popup; the trailing "return false" stops the "#" href
            // from navigating.
            String onclick = new StringBuffer()
                .append("createNewWindow('")
                .append(destinationUrl)
                .append("', '_blank', 'no', 'no', 'yes', 'yes',  700, 450, 'center', 'middle', 'yes'); return false;")
                .toString();
            WcmAnchor actionAnchor = new WcmAnchor("#", wsChangeTempalte);
            actionAnchor.setOnClick(onclick);
            pathView.setActionAnchor(actionAnchor);
        }
    }

    /**
     * Builds toolbar anchors in order: simple search, then for a chosen template GetInfo,
     * Bookmark, Show/Hide, Set as Default and, on the right-hand bar, Printer Friendly View. With
     * no template, only a GetInfo for the object store is added, when a store is known.
     */
    protected void configToolBar() throws Exception{
        // Only add in view window type if explicit (no new page parameters)
        // Add in change view command
        addSwitchToSimpleButton();

        if (state.searchID!=null) {
            addGetInfoLink();
            // Bookmark
            if (renderBookmarkLink) {
                // Bookmarks point at the version series rather than a single document version.
                WcmURLBuilder url = new WcmURLBuilder("WcmObjectBookmark.jsp");
                url.addParameter("objectStoreName", state.objectStoreName, true);
                url.addParameter("vsId", state.searchVSID);
                url.addParameter("objectType", "searchtemplate");
                WcmIconAnchor bookMarkAnchor = new WcmIconAnchor(url.toString(), WcmCommandString.BOOKMARK, "images/action/Bookmark16.gif", locale);
                bookMarkAnchor.setPopup(true);
                toolBar.addAnchor(bookMarkAnchor);
            }

            // A collapsed form shows "Show Search" with the ShowContents icon and fires
            // ShowSearch, which onShowSearch handles by expanding it; an expanded form gets the
            // Hide counterparts.
            String sImage = state.collapsed ? "images/action/ShowContents16.gif" : "images/action/HideContents16.gif";
            String sEventName = state.collapsed?"ShowSearch":"HideSearch";
            WcmString wsText = state.collapsed?WcmCommandString.SHOW_SEARCH : WcmCommandString.HIDE_SEARCH;
            String sHideShowEventURL = getEventUrl(sEventName);
            toolBar.addAnchor(sHideShowEventURL, wsText, sImage);

            addSetAsDefaultLink();

            // Add in printer friendly page
            WcmURLBuilder url = new WcmURLBuilder(getPageUrl(new StringBuffer().append(getBasePath()).append("/operations/SearchTemplatePrintView.jsp").toString()));
            // The print view receives identity, label and store as URL parameters; the state
            // itself is put into the data store below.
            url.addParameter("id", state.searchID);
            url.addParameter("vsId", state.searchVSID);
            url.addParameter("label", state.searchLabel, true);
            url.addParameter("objectStoreName", state.objectStoreName, true);
            String destinationUrl = url.toString();
            String onclick = new StringBuffer()
            .append("javascript:createNewWindow('")
            .append(destinationUrl)
            .append("', '_blank', 'no', 'no', 'yes', 'yes',  800, 600, 'center', 'middle', 'yes'); return false;")
            .toString();
            // save state for print view
            ds.setValue("_searchTemplatePrintView", state);
            WcmIconAnchor printViewAnchor = new WcmIconAnchor("#", WcmCommandString.PRINTER_FRIENDLY_VIEW,
                    "images/action/PrintView16.gif", locale);
            printViewAnchor.setOnClick(onclick);
            // The print action goes on the right-hand part of the toolbar, apart from the editing
            // actions.
            toolBar.getRightToolBar().addAnchor(printViewAnchor);

        } else if (state.objectStoreName!=null && renderInfoLink){            
            WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
            if (helper.getInfoLinkRenderingAllowed()){
                WcmURLBuilder url = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
                url.addParameter("objectType", "objectstore");
                url.addParameter("objectStoreName", state.objectStoreName, true);
                url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(pageURL));
                toolBar.addAnchor(url.toString(), WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");
            }
        }
    }


    /**
     * Render the switch to simple search button
     */

    protected void addSwitchToSimpleButton() throws Exception {
        // Outside page-parameter mode, shows the simple-search button only if the user holds a
        // role configured for the "simpleSearchView" page and that page is visible. The button
        // raises the global SwitchSearchMode event with mode=1.
        if (!initFromPageParams) {
            // Check that user has permission to go to simple search
            AccessRoles roles = AccessRoles.getInstance(ds);
            PrimaryView view = PrimaryViewConfiguration.getConfiguredPage("simpleSearchView");
            boolean hasAccess = roles.checkRoleAccess(view.getRoles()) && view.isVisible();
            if (hasAccess) {
                String eventURL = getGlobalEventUrl("SwitchSearchMode", "mode=1");
                toolBar.addAnchor(eventURL, wsSimpleSearch, "images/type/SimpleSearch16.gif");
            }
        }
    }

    /**
     * Set current template as default
     * @throws Exception
     */
    protected void addSetAsDefaultLink() throws Exception {
        // Outside page-parameter mode, adds a toolbar link to the SetAsDefault event, which
        // onSetAsDefault handles.
        if (!initFromPageParams) {
            toolBar.addAnchor(getEventUrl("SetAsDefault"), wsSetAsDefault, "images/action/SelectContainer16.gif");
        }
    }

    /**
     * Render the GetInfo button
     */
    protected void addGetInfoLink() throws Exception {
        // Links to the controller's GetInfo event with full version details (ID, version series,
        // label, status, major and minor version), so the info page shows this version. Nothing is
        // added unless both renderInfoLink and the site's info-link setting allow it.
        if (renderInfoLink){
            WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
            if (helper.getInfoLinkRenderingAllowed()){        
                WcmURLBuilder url = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
                url.addParameter("objectType", "searchtemplate");
                url.addParameter("objectStoreName", state.objectStoreName, true);
                url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(pageURL));
                url.addParameter("id", state.searchID);
                url.addParameter("vsId", state.searchVSID);
                url.addParameter("label", state.searchLabel, true);
                url.addParameter("versionStatus", state.versionStatus);
                url.addParameter("majorVersion", state.majorVersion);
                url.addParameter("minorVersion", state.minorVersion);
                toolBar.addAnchor(url.toString(), WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");
            }
        }
    }


    /**
     * Set default template
     */
    public void onSetAsDefault(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // alwaysSave=true replaces any saved default with the current template, unlike onSelect,
        // which saves only when no default exists.
        saveCurrentConfiguration(true);
    }

    /**
     * Search setup handler.  Retrieves search definition and default
     * choice list.
     * @param request The HTTP request
     * @param response The HTTP response
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Runs in this order: take the template from page parameters, or else from the user's
        // saved default; load the definition and choice list if needed; then build the path and
        // toolbar from the settled state.
        if (initFromPageParams) {
            initFromPageParams();
        }

        WcmUserPrefs userPrefs = config.getUserPrefs();
        // The saved default is only used when nothing is chosen yet; when a template is already
        // set, the template field keeps whatever value it had before.
        if (state.searchID == null) {
            // See if we've got a search template in the user prefs
            // which we should launch
            template = userPrefs.getSelectedSearchTemplate();
            // Copies identity and label from the saved default; the definition is loaded by the
            // branch below because state.definition is still empty.
            if (template != null){
                state.searchID = template.getId();
                state.searchLabel = template.getLabel();
                state.objectStoreName = template.getObjectStoreName();
                state.searchVSID = template.getVsId();
            }
        }

        // Only the literal value "true" forces a reload; any other value or none is treated as
        // false.
        String forceRefreshParam = controller.getNewPageParameter("refresh");
        boolean forceRefresh = (forceRefreshParam != null && forceRefreshParam.equals("true"));
        if (forceRefresh || (state.searchID != null && state.definition == null)) {
            try{
                // Runs when forced, or when a template is chosen but its definition is not loaded
                // yet.
                state.definition = dp.getSearchDefinition(state.objectStoreName, state.searchID, forceRefresh);
                state.choiceList = getChoiceList(null, forceRefresh);
        
                // clear the request and result data
                state.request = null;
                // A request or result set from an earlier definition no longer matches the newly
                // loaded one, so both are dropped.
                state.results = null;
            } catch (Exception e){
                // Without a saved default, the failure is rethrown as a localized error, and a
                // popup's return link closes the window. With a saved default, the default is
                // removed and saved so later visits stop loading it, and the page goes on without
                // a template definition.
                state.clearSearchData();

                if (template == null) {
                    WcmException exception = new WcmException(locale, "server.SearchForm.searchDefinitionError",
                            "Error opening search template: {0}", e);
                    if (controller.isPopup()) {
                        exception.setReturnUrl("javascript:window.close()");
                    }
                    exception.setTargetException(e);
                    throw exception;
                }
                // try and reset stored data
                userPrefs.setSelectedSearchTemplate(null);
                // Saves the removed default so that later visits no longer try to open the failing
                // template.
                config.saveUserPreferences();
            }
        } else if (state.choiceList == null && state.definition != null) {
            // fill in the choice list based on selected items
            state.choiceList = getChoiceList(state.request, false);
        }

        // Path and toolbar are built only after the state is final, because both read searchID,
        // label and collapsed.
        configPath();
        configToolBar();
    }


    /**
     * Builds the choice list XML for the current definition. When the bootstrap setting to use
     * property template choices is on, it first rewrites each propdesc's choiceId in
     * state.definition to the choice list ID from that property's template. When a merge file is
     * configured, the full definition is fetched once, cached in state.fullDefinition and passed
     * along; otherwise null is passed in its place. A null searchRequest yields the template's
     * default choices, and a request yields choices for the values entered.
     */
    private Document getChoiceList(Document searchRequest, boolean refresh) throws Exception {

        // If configured, replace the choice list id of each property in the
        // search definition with the one from its property template.

        if (bootstrapPrefs.getUsePropertyTemplateChoices()) {
            // The two XPath lists below use the same predicate, so entry i of each comes from the
            // same propdesc: its symbolic name and its data type.
            iaLogger.debug(DebugLevel.HIGH,"getChoiceList() - usePropertyTemplateChoices = true; will obtain CVL Id from Property template.");
            Document sDef =state.definition;
            List nodes     = XPathUtil.selectNodes(sDef,"//wcm:propdesc[@choiceId]/@symname", XPathUtil.WCM_NS);
            List nodes2    = XPathUtil.selectNodes(sDef,"//wcm:propdesc[@choiceId]/@datatype", XPathUtil.WCM_NS);
            int size1 = nodes.size();
            if (size1 != 0){
                for (int i=0; i < size1; i++) {
                    Node node = (Node) nodes.get(i);
                    Node dtNode = (Node) nodes2.get(i);
                    String symName = node.getNodeValue();
                    String dataType = dtNode.getNodeValue();
                    // A null result means the property template defines no choice list, and the
                    // definition's own choiceId is kept.
                    String cvlId = dp.getChoiceListIdFromPropertyTemplate(state.objectStoreName, symName, dataType);
                    if (cvlId != null) {
                        // Finds the choiceId attribute of the first propdesc with this symbolic
                        // name.
                        Node nodeChoiceAttr = XPathUtil.selectSingleNode(sDef,"//wcm:propdesc[@symname='"+symName+"']/@choiceId", XPathUtil.WCM_NS);
                        String origCvlId = nodeChoiceAttr.getNodeValue();
                        // Writes the attribute only when the template's ID differs from the one
                        // already in the definition.
                        if (nodeChoiceAttr != null && !origCvlId.equals(cvlId)) {
                            nodeChoiceAttr.setNodeValue(cvlId);
                        }
                    }
                }
            }
            state.definition = sDef;

        }

        // When a merge file is configured, the choice list is also built from
        // the full search definition.

        if( bootstrapPrefs.getMergeFileVersionId().length() == 0 && bootstrapPrefs.getMergeFileVersionSeriesId().length() == 0 ) {
            // Both merge-file IDs empty, for example "" and "", means no merge file, so no full
            // definition is fetched or passed.
            return dp.getChoiceList(state.definition, null, searchRequest);
        } else {
            if (state.fullDefinition == null) {
                // Fetched only on the first call that needs it; later calls reuse the cached copy
                // from the state.
                state.fullDefinition = dp.getSearchDefinition(state.objectStoreName, state.searchID, false, refresh);
            }
            return dp.getChoiceList(state.definition, state.fullDefinition, searchRequest);
        }

    }

    /**
     * Convenience method to return the WebExpress like operator attibute
     * @param literal the literal
     * @return the operator
     */
    public static String getOperator(String literal) {
        // Maps a stored literal back to the operator that produced it. For example, "%abc%" gives
        // like, "%abc" gives endswith, "abc%" gives startswith, and "abc", null or "" give like.
        if (literal==null || literal.length()==0) return "like";

        boolean starts = literal.startsWith("%");
        boolean ends = literal.endsWith("%");
        if (starts && ends) return "like";
        if (starts) return "endswith";
        if (ends) return "startswith";
        return "like";
    }
    
    
    /**
     * Strips '%' from the literal with WcmStringEditor.trim, then maps the placeholder to empty.
     * For example, "{}%" becomes "{}" and then "", and "%abc%" becomes "abc".
     */
    public static String getLikeOperatorValue(String literal) {
    	String trimmed = WcmStringEditor.trim(literal, '%');
    	if ( trimmed.equals("{}")) {
    		return "";
    	} else {
    		return trimmed;
    	}
    }

    /**
     * Handle show search button
     */
    public void onShowSearch(HttpServletRequest request, HttpServletResponse response){
        // expand the search form
        state.collapsed = false;
    }

    /**
     * Handle hide search button
     */
    public void onHideSearch(HttpServletRequest request, HttpServletResponse response){
        // collapse the search form
        state.collapsed = true;
    }

    /**
     * Resets the search label, ID and object store from the request.
     */
    private void resetSearchState(HttpServletRequest request) throws Exception{
        // First, reset label in case that was changed.
        state.searchLabel = request.getParameter("searchLabel");

        // Overwrites identity and label with the hidden form fields; a missing parameter sets the
        // field to null.
        state.searchID = request.getParameter("searchID");
        // The form posts the store as currentObjectStoreName, not objectStoreName.
        state.objectStoreName = request.getParameter("currentObjectStoreName");
        
    }

    /**
     * Fills the search definition back with the data specified on the form.
     * This may sanity check data and throw exceptions if the search is not
     * executable.
     */
    private void loadFormData(HttpServletRequest request, boolean verifyRequired) throws Exception{
        
        // Rebuilds state.request from the submitted form. Template identity and the ranking and
        // summary flags come first, then the record limit. Property items, content items, select
        // properties, class filters and folders are then gathered into one SearchExecuteData and
        // serialized.
        resetSearchState(request);

        String sShowRanking = request.getParameter("showRanking");
        // Only the exact value "true" sets a flag; an unchecked box sends nothing and gives false.
        state.showRanking = sShowRanking!=null && sShowRanking.equals("true");
        String sShowSummary = request.getParameter("showSummary");
        state.showSummary = sShowSummary!=null && sShowSummary.equals("true");

        String sMaxRecords = request.getParameter("maxRecords");
        int maxRecords = 0;
        // A missing or non-numeric value leaves maxRecords at 0, which the check below replaces
        // with the site limit.
        try{
            maxRecords = Integer.parseInt(sMaxRecords);
        }catch (Exception e){}
        int absoluteMaxRecords = config.getSitePrefs().getAbsoluteMaxResults();
        // Zero or anything above the site's absolute maximum becomes that maximum. With a limit of
        // 500, input 800 gives 500, an empty field gives 0 and then 500, and 50 stays 50.
        if (maxRecords > absoluteMaxRecords || maxRecords==0){
            maxRecords = absoluteMaxRecords;
        }

        SearchExecuteData d = new SearchExecuteData();
        // verifyRequired is true only on execute; popup and selection events pass false, so a
        // half-filled form can still be saved.
        loadTemplatePropItems(d, request,verifyRequired);
        loadTemplateContentItems(d, request, verifyRequired);
        loadSelectProps(d);
        loadFilteredClasses(d,request);
        loadFolders(d,request);

        // The record limit is applied last, after all criteria are added.
        d.setMaxRecords(maxRecords);

        // serialize to XML
        state.request = d.getXML(locale);
    }



    /**
     * Discover returned select properties for all object classes
     */
    private void loadSelectProps(SearchExecuteData sed) throws Exception {
        // Works out the properties to return and the columns to show. For every class type named
        // in the definition, it adds that type's name property and fixed extras to the criteria.
        // Each selectprop is then grouped by its objecttype. With sed == null (from onViewChange)
        // only state.propNames and state.propAlignments are recomputed.
        Set objectTypes = new HashSet();
        NodeList nl = state.definition.getElementsByTagName("class");

        int size = nl.getLength();
        for (int i=0; i<size; i++) {
            Element classElement = (Element) nl.item(i);
            String value = classElement.getAttribute("symname");
            objectTypes.add(value);
        }

        WcmObjectStorePrefs osc = config.getObjectStorePrefs(state.objectStoreName);
        // add the desired name properties
        if (sed != null) {
            // Which criteria get name properties depends on the class symbolic names found above:
            // document, folder or customobject.
            if (objectTypes.contains("document")) {
                sed.documentCriteria.addSelectProperty(osc.getDocumentNameProperty());
                sed.documentCriteria.addSelectProperty("CompoundDocumentState");
                //for key fields property
                sed.documentCriteria.addSelectProperties(osc.getMagazineProps());
            }
            if (objectTypes.contains("folder")) {
                sed.folderCriteria.addSelectProperty(osc.getFolderNameProperty());
                sed.folderCriteria.addSelectProperty("ContainerType");
            }
            if (objectTypes.contains("customobject")) {
                sed.customObjectCriteria.addSelectProperty(osc.getCustomObjectNameProperty());
                // Add the magazine propeties for custom object typed search.
                sed.customObjectCriteria.addSelectProperties(osc.getMagazinePropsForCustomObject());
                // Add if enabled.
                if (osc.getCustomObjectTypeEnabled()) {
                  sed.customObjectCriteria.addSelectProperty("CustomObjectType");
                }
            }
        }

        // Every selectprop in the definition, in document order, whatever its nesting.
        NodeList allSelectProps = state.definition.getElementsByTagName("selectprop");

        List commonProps = new ArrayList();
        List documentProps = new ArrayList();
        List folderProps = new ArrayList();
        List customObjectProps = new ArrayList();

        int size1 = allSelectProps.getLength();
        for (int i=0; i<size1; i++) {
            Element prop = (Element) allSelectProps.item(i);
            String objType = prop.getAttribute("objecttype");
            // Elements with any other objecttype value are ignored.
            if (objType.equals("common")) {
                commonProps.add(prop);
            } else if (objType.equals("document")) {
                documentProps.add(prop);
            } else if (objType.equals("folder")) {
                folderProps.add(prop);
            } else if (objType.equals("customobject")) {
                customObjectProps.add(prop);
            }
        }

        if (sed != null) {
            // Common select properties are not added to any criteria here; they only feed the
            // column list below.
            sed.documentCriteria.addSelectProperties(getSymbolicNames(documentProps));
            sed.folderCriteria.addSelectProperties(getSymbolicNames(folderProps));
            sed.customObjectCriteria.addSelectProperties(getSymbolicNames(customObjectProps));
        }

        // Decide what properites to render: 2 is summary mode, 1 is list mode
        int listViewMode = getListViewMode();
        // Mode 2 (summary) uses the store's magazine properties and leaves propAlignments as they
        // were. Mode 1 (list) merges common, document, folder and custom props into one ordered
        // map. Any other mode leaves the columns unchanged.
        if (listViewMode==2){
            state.propNames = osc.getMagazineProps();
        } else if (listViewMode==1){
            ListOrderedMap m = new ListOrderedMap();
            addSelectProps(commonProps, m);
            addSelectProps(documentProps, m);
            addSelectProps(folderProps, m);
            addSelectProps(customObjectProps, m);

            int len = m.size();
            state.propNames = new String[len];
            state.propAlignments = new String[len];
            for (int i=0; i<len; i++) {
                // ListOrderedMap keeps a key at its first position, but a later put replaces its
                // element. If common lists Title and document lists Title and Size, the columns
                // are [Title, Size], and Title's alignment comes from the document element.
                Element value = (Element) m.getValue(i);
                String symName = (String)m.get(i);
                String alignment = value.getAttribute("alignment");

                state.propNames[i] = symName;
                state.propAlignments[i] = alignment;
            }
        }
    }

    /**
     * Keys are symbolic names, so a name repeated across the lists becomes a single column.
     */
    private static void addSelectProps(List selectPropElements, ListOrderedMap m) {
        int size = selectPropElements.size();
        for (int i=0; i<size; i++) {
            Element e = (Element) selectPropElements.get(i);
            String key = e.getAttribute("symname");
            m.put(key, e);
        }
    }

    /**
     * Returns the symname attributes in list order; a null list gives an empty list.
     */
    private static List getSymbolicNames(List values) {
        List results = new ArrayList();
        if (values!=null) {
            for (int i=0; i<values.size(); i++) {
                Element prop = (Element)values.get(i);
                String symName = prop.getAttribute("symname");
                results.add(symName);
            }
        }
        return results;
    }

    /**
     * Throws on the first object store named in the definition's objectstore elements that the
     * user cannot reach under the site preferences. The message names the store with its
     * configured "ObjectStore" label.
     */
    private void validateObjectStores() throws Exception {
        WcmSitePrefs sitePrefs = config.getSitePrefs();
        // Check across all ObjectStores
        NodeList nl = state.definition.getElementsByTagName("objectstore");
        int size = nl.getLength();
        for (int i=0; i<size; i++) {
            Element os = (Element) nl.item(i);
            String objectStoreName = os.getAttribute("name");
            if (!ObjectStoreAccessUtil.canAccessObjectStore(objectStoreName, sitePrefs, ds)){
                String objectStoreLabel = LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale);
                throw new WcmException("server.SearchForm.noObjectStoreAccess",
                            "You have no access to an {0} defined in this search template", objectStoreLabel);
            }
        }
    }

    /**
     * Handle Execute Button
     */
    public void onExecuteSearch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Stores are checked before the form is read, so a template the user cannot fully reach
        // fails before state.request changes.
        validateObjectStores();
        // Required fields are enforced only here, where the search will actually run.
        loadFormData(request, true);
        Document doc = state.request;
        // Keep the percentage wildcard (for Like and Not Like operators) only if a value is entered.
        // Otherwise, replace it with blank value.
        doc = buildNewDocumentXML(doc);
        // The copy made above is sent to the provider, while state.request keeps the "{}%"
        // placeholders for the redisplayed form.
        iaLogger.debug(DebugLevel.HIGH, "Search Template - executing the query...");
        state.results = dp.getSearchResultsXML(state.objectStoreName, state.searchID, doc);
        iaLogger.debug(DebugLevel.HIGH, "Search Template - query completed.");
        // Marks the results as changed so that whatever renders them knows to refresh.
        state.updateResults = true;

    }

    // Returns a copy of the request where the "{}%" placeholder of empty
    // starts-with items is replaced with a blank value.
    private Document buildNewDocumentXML(Document doc) throws Exception
    {

        // Copy the orginal document
        String XML = WcmXMLUtil.saveToString(doc);
        // Copy DOM
        Document newDoc =  WcmXMLUtil.getDocumentFromString(XML);

        // Iterate on the templateitem elements
        try{
            // Copies the request by serializing and reparsing it, so changes below never touch the
            // caller's document. For each templateitem whose usertext equals "{}%", ignoring case,
            // the usertext and the first text of each child holding "{}%" are set to "". For
            // example, usertext="{}%" with child text "{}%" ends with both empty. If anything here
            // throws, the original document is returned unchanged.
            NodeList nodeList = newDoc.getElementsByTagName("templateitem");
            int count = nodeList.getLength();

            for(int i = 0; i < count; i++) {
                Node oNode =  nodeList.item(i);
                if ( oNode != null)
                {
                    NamedNodeMap attributes = oNode.getAttributes();
                    Node childItem = null;
                    String sUserText = null;
                    if ( attributes != null)
                    {
                        childItem = attributes.getNamedItem("usertext");
                        if ( childItem != null)
                        {
                            sUserText = childItem.getNodeValue(); // Get the node value
                        }
                    }
                    // Items whose usertext is anything else, or missing, are copied as they are.
                    if ( sUserText != null && sUserText.equalsIgnoreCase("{}%")) {
                        NodeList childNodeList = oNode.getChildNodes();
                        int size = childNodeList.getLength();
                        for (int j=0; j<size; j++) {
                            Node childNode = childNodeList.item(j);
                            if ( childNode != null)
                            {
                                Node firstChildNode = childNode.getFirstChild();
                                String value = null ;
                                if ( firstChildNode != null)
                                {
                                    value = firstChildNode.getNodeValue();
                                    if ( value != null && value.equalsIgnoreCase("{}%")) {
                                        // childItem is the usertext attribute found above, which
                                        // cannot be null in this branch because sUserText came
                                        // from it.
                                        childItem.setNodeValue("");
                                        firstChildNode.setNodeValue("");
                                    }
                                }
                            }
                        }
                    }

                }
            }

            return newDoc;

        }
        catch (Exception e){
            return doc;
        }
    }

    /**
     * Restore default configuration handler
     */
    public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Re-reads the template identity from the form, then drops the entered request and results
        // and expands the form.
        resetSearchState(request);
        state.request = null;
        state.collapsed = false;
        state.results = null;
        // A class change leaves a choice list built for that class; nulling it makes onStartPage
        // rebuild it from the empty request, which gives the defaults.
        if (state.classUpdated) {
            state.choiceList = null;
            state.classUpdated = false;
        }
    }

    /**
     * Handles view mode changes from the globoal toolbar. The configured view
     * mode value is supplied as a request parameter.
     *
     * @param e The global event
     */
    public void onViewChange(GlobalEvent e) throws Exception {
        // The "type" parameter must be an integer; anything else throws NumberFormatException
        // before the preference is stored.
        String view = e.request.getParameter("type");
        int mode = Integer.parseInt(view);
        // The new mode is stored in the user preferences before the columns are recomputed.
        config.getUserPrefs().setListViewMode(mode);
        // A null SearchExecuteData makes loadSelectProps recompute only the column names and
        // alignments.
        loadSelectProps(null);
        state.updateResults = true;
    }

    /**
     * Renders this component.
     * @param w The Writer objects
     */
    public void render(Writer w) throws Exception {

        // Render the path
        pathView.render(w);
        // Path and toolbar are always written; the form and its links are written only when a
        // template is chosen and the form is expanded.
        toolBar.render(w);
        w.write("<br>\n");


        // Configure XSL parameters.
        if (state.searchID != null && !state.collapsed ) {
            // Version status labels for the template's store are passed to the stylesheet as a
            // node list.
            String[] versionStatusLabels = adp.getVersionStatusLookups(state.objectStoreName);
            setXSLParameter("versionStatusLabels", convertToNodeList(versionStatusLabels));

            // Display names for users and properties are looked up into the data store before the
            // stylesheet runs.
            configureUserNamesAndPropertyNames();
            setXSLParameter("clientLocaleString", WcmUi.encodeLocale(controller.getClientLocale()));
            setXSLParameter("choiceList", state.choiceList);
            setXSLParameter("executeData", state.request);
            setXSLParameter("searchLabel", state.searchLabel);
            setXSLParameter("searchID", state.searchID);
            setXSLParameter("eventURL", getEventUrl());
            setXSLParameter("objectStoreName", state.objectStoreName);
            int absoluteMaxResults = config.getSitePrefs().getAbsoluteMaxResults();
            // Lets the form cap the record count at the same site maximum that loadFormData
            // enforces.
            setXSLParameter("absoluteMaxRecords", absoluteMaxResults);
            setXSLParameter("showChoiceValue", bootstrapPrefs.getShowChoiceValue());
            // Only present when a merge file is configured, as set up by getChoiceList.
            if (state.fullDefinition!=null){
                setXSLParameter("fullDefinition", state.fullDefinition);
            }
            // set definition as XML
            setXML( state.definition );
            // Add in links
            textLinksBar.addItem(wsRestoreDefaultsText, getFormSubmitUrl(getFormName(), "RestoreDefaults", null));
            // Execute Search submits the search form
            textLinksBar.addItem(wsExecuteSearchText, "javascript:document.forms.searchForm.submit();");
            // The submit link and the "searchForm" name from getFormName refer to the same HTML
            // form the stylesheet writes.
            textLinksBar.setNoExit(true); // a 'submit' type form

            // Applies SearchForm.xsl to the definition set by setXML, using the parameters set
            // above.
            super.render(w);

            // The restore and execute links are written after the form.
            textLinksBar.render(w);
        }
    }

    /**
     * Handles select action for selecting a default template.  This event is
     * generated by the SelectInTree.jsp control.
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Handles the return from the tree selection popup. It clears the state, then takes the
        // store, label, ID and version series from the request, resolving an empty ID to the
        // current version of vsId. Version parsing stops at the first missing or non-numeric
        // value, leaving the later fields as state.clear left them. The choice becomes the saved
        // default only if the user has none yet.
        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));

        // Reset state before taking over the selected template
        state.clear();
        // The store is set right after clearing, before the current-version lookup below uses it.
        state.objectStoreName = objectStoreName;

        String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String id = request.getParameter("id");
        String vsId = request.getParameter("vsId");

        if (id == null || id.length() == 0){
            id = adp.getCurrentVersionDocID(objectStoreName, vsId);
        }

        state.searchID = id;
        state.searchVSID = vsId;
        state.searchLabel = label;
        // Parsed in a fixed order: status, then minor version, then major version.
        try {
            state.versionStatus = Integer.parseInt(request.getParameter("versionStatus"));
            state.minorVersion = Integer.parseInt(request.getParameter("minorVersion"));
            state.majorVersion = Integer.parseInt(request.getParameter("majorVersion"));
        } catch (Exception e) {

        }
        saveCurrentConfiguration(false);
    }

    /**
     * Reads the saved default into the template field, and when none exists or alwaysSave is true,
     * saves a new entry built from the current state. The new entry is placed in the preferences
     * first, its fields are set next, and the preferences are saved last.
     */
    private void saveCurrentConfiguration(boolean alwaysSave) throws Exception {
        WcmUserPrefs userPrefs = config.getUserPrefs();
        template = userPrefs.getSelectedSearchTemplate();
        if (template == null || alwaysSave){
            template = new WcmUserPrefs.SelectedSearchTemplate();
            userPrefs.setSelectedSearchTemplate(template);
            template.setId(state.searchID);
            template.setLabel(state.searchLabel);
            template.setVsId(state.searchVSID);
            template.setObjectStoreName(state.objectStoreName);
            config.saveUserPreferences();
        }
    }

    /**
     * Prints the definition, request and choice list to standard output, each under a header and
     * only if present.
     */
    public void onDebug(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document definition = state.definition;
        if (definition != null) {
            System.out.println("-- Search Definition --");
            System.out.println(WcmXMLUtil.saveToString(definition));
        }

        Document requestDocument = state.request;
        if (requestDocument != null) {
            System.out.println("-- Search Request --");
            System.out.println(WcmXMLUtil.saveToString(requestDocument));
        }

        Document choiceList = state.choiceList;
        if (choiceList != null) {
            System.out.println("-- Search Choice List --");
            System.out.println(WcmXMLUtil.saveToString(choiceList));

        }
    }

    /**
     * Also leaves page-parameter mode, so later page starts use the saved default or the tree
     * selection until setInitializeFromPageParams is called again.
     */
    public void onReset(GlobalEvent evt) throws Exception{
        initFromPageParams = false;
        state.clear();
        state.clearSearchData();
    }

    /**
     * StateChanged handler -- serves as indication of when a search
     * template is changed.
     */
    public void onStateChanged(GlobalEvent evt) throws Exception{
        // Detect deletion of active item (if using page parameters)
        String op = evt.request.getParameter("op");

        // Only a delete of the template on display matters, and only in page-parameter mode, where
        // the module cannot go on; the error's return link closes the window.
        if (op != null && op.equals("delete")){
            String id = evt.request.getParameter("id");
            if (id != null && id.equals(state.searchID)){
                // Config'd to page parameters? If so, this component is dead, just tell user about it...
                if (initFromPageParams){
                    WcmException e = new WcmException(locale, "server.SearchNavigation.deletedSearchError",
                                    "This search has been deleted.");
                    e.setReturnUrl("javascript:window.close()");
                    throw e;
                }

            }
        }

        // A search that has already run is run again with the current request, with the
        // placeholders blanked the same way as on execute.
        if (state.results!=null){
            // if a search has been executed, re-execute it
            Document doc = buildNewDocumentXML(state.request);
            state.results = dp.getSearchResultsXML(state.objectStoreName, state.searchID, doc);

            state.updateResults = true;
        }
        // Refreshes the label, since a state change may have renamed the template.
        if (state.searchID!=null){
            state.searchLabel = config.getObjectLabel(state.objectStoreName, state.searchID, BaseObject.TYPE_STORED_SEARCH);
        }
    }

    public void setRenderPath(boolean on) {
        this.renderFullPath = on;
    }

    /**
     * Must be set before onStartPage for the page parameters to be read.
     */
    public void setInitializeFromPageParams(boolean on) {
        initFromPageParams = on;
    }

    public void setRenderInfoLink(boolean on){
        renderInfoLink = on;
    }

    public void setRenderBookmarkLink(boolean on) {
        renderBookmarkLink = on;
    }

    /**
     * The String cast picks the WcmAnchor constructor that takes an href string, here null, so the
     * anchor has no link.
     */
    protected static WcmAnchor getDisabledAnchor(String sLabel) {
        WcmAnchor disabledAnchor = new WcmAnchor(( String ) null, sLabel);
        disabledAnchor.setDisabled(true);
        return disabledAnchor;
    }

    // Values placed inside a quoted XPath literal must not contain a quote
    private static boolean isSafeXPathLiteral(String value) {
        // The values are placed in single-quoted XPath literals, so any apostrophe rejects the
        // value; null passes. For example, "O'Brien" gives false and "12" gives true.
        return value == null || value.indexOf('\'') < 0;
    }


    /**
     * Drops the first two characters and trims the rest when the string
     * contains a line break after its first character.
     */
    private String removechar(String inputString)
    {
        // For "a\nb c ", the break is at index 1, so the result is "b c". A break at index 0, or
        // none at all, returns the input unchanged; null gives null.
        String returnString = null;

        if(inputString != null)
        {
            int i = inputString.indexOf("\n");
            if(i > 0)
            {
                returnString = inputString.substring(2);
                returnString = returnString.trim();
            }
            else
                returnString = inputString;
        }

        return returnString;
    }

    private void loadTemplateContentItems(SearchExecuteData d, HttpServletRequest request, boolean verifyRequired) throws Exception {

        // Only the presence of isCascade counts; any value, even "false", turns cascading on.
        String isCascade = request.getParameter("isCascade");
        d.documentCriteria.isCascade = (isCascade!=null);
        
        Enumeration params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String key = (String) params.nextElement();
            // Keys look like content_<itemId>_<property>_<operator>. For example,
            // content_7_required_in gives item 7, edit property "required", operator "in", and a
            // zone read from zone_7.
            if(key.startsWith("content_")) {

                // break down key into it's components
                String[] keyParts = WcmStringEditor.tokenizeToArray(key, "_");

                // part[1]: itemId
                // part[2]: property
                // part[3]: operator

                String itemId = keyParts[1];
                // Only the "in" operator reads a zone parameter; every other operator, or a
                // missing zone, uses "".
                String editProperty = keyParts[2];
                String operator = keyParts[3];

                String zone;
                if (operator.equals("in")){
                    zone = request.getParameter("zone_" + itemId);
                    if (zone==null){
                        zone = "";
                    }
                } else {
                    zone = "";
                }

                String text = request.getParameter(key);

                // An empty required content field fails only when executing; other events keep it
                // blank.
                if (verifyRequired && editProperty.equals("required") && text.equals("")){
                    throw new WcmException(locale, "server.SearchForm.missingRequiredVerityProperty", "One or more property values is required");
                }

                // Every content key is added, including ones with empty text.
                d.documentCriteria.addContentCriteria(itemId, text, operator, zone, editProperty);

            }
        }
    }

    /**
     * Null or empty gives ""; otherwise each backslash becomes a forward slash, so a\b becomes
     * a/b.
     */
    public static String fixSlashes(String value) {
        if (value == null || value.length() == 0) {

            return "";
        }
        return value.replace('\\', '/');
    }

    /**
     * onSetFolder - Reloads form data and attempts to do a lookup and pathname
     * setup.  This handles retrieved from the shortcut edit boxes.  Unlike a selected
     * folder, these entries will not be rendered with an appropriate path name.
     * Server set up is required here.
     */
    public void onSetFolder(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Keeps the user's entries, then looks up the folder's PathName and stores it as the
        // pathname attribute of the matching folder item in the request. It returns quietly when
        // no folder ID is given, no request exists or the item ID cannot be used in an XPath
        // literal.
        loadFormData(request, false);

        String itemId = request.getParameter("itemId");
        String folderId = request.getParameter("id");
        if (folderId == null || folderId.length()==0 || state.request == null || !isSafeXPathLiteral(itemId)){
            return;
        }

        // Need to obtain path name for folder
        Map m = adp.getPropertyValue(state.objectStoreName, folderId, BaseObject.TYPE_FOLDER, new String[] {"PathName"});
        // Reads the one property requested, PathName, from the returned map.
        String folderPath = (String)m.get("PathName");

        // Update folder data with this path name. Reload search form.
        Element item = (Element) XPathUtil.selectSingleNode(state.request, "//wcm:folder[@itemid='" + itemId + "']", XPathUtil.WCM_NS);
        // An item ID with no matching folder element leaves the request unchanged.
        if (item != null) {
            item.setAttribute("pathname", folderPath);
        }
    }


    /**
     * Callback from the object selection popup. When a "value" parameter is present, the form is
     * reloaded and that value is stored; otherwise the object's id is stored without reloading.
     * The stored text goes into the item's templateitemdata child, which is created if absent, and
     * the label becomes its usertext.
     */
    public void onSetObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String itemId = request.getParameter("itemId");
        String id = request.getParameter("id");
        String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String value = WcmEncodingUtil.decodeLabel(request.getParameter("value"));

        String setValue;
        if (value != null){
            loadFormData(request, false);
            setValue = value;
        } else {
            setValue = id;
        }

        // Nothing to set, no item, no request or an unusable item ID ends the handler without
        // changes.
        if (setValue == null || setValue.length()==0 || itemId==null || state.request == null || !isSafeXPathLiteral(itemId)){
            return;
        }

        // Update choice item data with this text. Reload search form.
        Element item = (Element) XPathUtil.selectSingleNode(state.request, "//wcm:templateitem[@itemid='" + itemId + "']", XPathUtil.WCM_NS);
        // An item ID that matches no templateitem leaves the request as it was.
        if (item != null) {
            NodeList templateitemdataNodes = item.getElementsByTagNameNS("http://fentanix.com/namespaces/wcm/apps/1.0", "templateitemdata");
            Element templateitemdataElement;

            if ( templateitemdataNodes == null || templateitemdataNodes.getLength() == 0 ) {
                templateitemdataElement = state.request.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "templateitemdata");
                item.appendChild(templateitemdataElement);
            } else {
                templateitemdataElement = (Element) templateitemdataNodes.item(0);
            }

            // Replaces the text of the existing or newly created templateitemdata element.
            WcmXMLUtil.setElementText(templateitemdataElement, setValue);
            item.setAttribute("usertext", label);
        }

    }

    /**
     * Open the selection dialog to select a value
     */
    public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Saves the form first so entries survive the popup. The SetObject callback URL is
        // encoded, wrapped as refreshUrl of WcmCloseWindow.jsp and encoded again, because it then
        // travels as the selectUrl parameter of WcmSelectObject.jsp. The popup opens at 700 by
        // 450.
        loadFormData(request, false);
        String itemId = request.getParameter("itemId");
        // Outer URL must be encoded to avoid breaking the parameters of the outer URL
        String selectURL = WcmEncodingUtil.encodeURL(getEventUrl("SetObject", "itemId=" + itemId));
        // The close-window page receives the callback URL, so selecting an object closes the popup
        // and calls back into SetObject.
        WcmURLBuilder u = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
        u.addParameter("refreshUrl", selectURL);
        selectURL = u.toString();

        selectURL = WcmEncodingUtil.encodeURL(selectURL);

        WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/operations/WcmSelectObject.jsp").toString());
        url.addParameter("selectUrl", selectURL);
        // Only plain object selection is offered, without the current and released version
        // shortcuts.
        url.addParameter("showSelectCurrent", false);
        url.addParameter("showSelectReleased", false);
        url.addParameter("windowIdMode","CREATE_POPUP");
        String popupURL = url.toString();
        controller.openPopup(popupURL, "", 700, 450);
    }

    public void onSelectUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Same pattern as onSelectObject, but the item ID travels as "op", which onSetUser reads
        // back. The grantee picker opens at 600 by 450.
        loadFormData(request, false);
        String itemId = request.getParameter("itemId");
        // Outer URL must be encoded to avoid breaking the parameters of the outer URL
        String selectURL = WcmEncodingUtil.encodeURL(getEventUrl("SetUser", "op=" + itemId));
        
        WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/operations/SelectGrantee.jsp").toString());
        // Selection parameters for SelectGrantee.jsp; the popup returns to the SetUser event
        // through selectUrl.
        url.addParameter("excludeCreatorOwner", true);
        url.addParameter("selectionMode", 1);
        url.addParameter("title", wsSelectUserTitle.toString(locale), true);
        url.addParameter("searchMode", 0);
        url.addParameter("selectUrl", selectURL);
        url.addParameter("windowIdMode","CREATE_POPUP");
        String redirectURL = url.toString();
        controller.openPopup(redirectURL, "", 600, 450);
    }

    /**
     * Only rebuilds the request from the submitted form, so whatever the form sent for the item
     * replaces the earlier value.
     */
    public void onClearObject(HttpServletRequest request, HttpServletResponse response) throws Exception{
        loadFormData(request, false);
    }

    /**
     * Same as onClearObject: the request is rebuilt from what the form submitted.
     */
    public void onClearUser(HttpServletRequest request, HttpServletResponse response) throws Exception{
        loadFormData(request, false);
    }

    public void onSetUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String itemId = request.getParameter("op");
        // Queries the authoring provider again here rather than using the field of the same name,
        // and reads the grantee picked in the popup from the "GranteeList" class property.
        WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
        GranteeRef[] granteeRefs = (GranteeRef[]) adp.getClassProperty("GranteeList");
        // Only the first grantee is used; a null or empty list changes nothing.
        if (granteeRefs != null && granteeRefs.length != 0) {
            GranteeRef ref = granteeRefs[0];
            // The grantee's ShortName becomes the item's templateitemdata text; unlike
            // onSetObject, usertext is left as it was.
            if (state.request != null && isSafeXPathLiteral(itemId)) {
                Element item = (Element) XPathUtil.selectSingleNode(state.request, "//wcm:templateitem[@itemid='" + itemId + "']", XPathUtil.WCM_NS);
                NodeList templateitemdataNodes = item.getElementsByTagNameNS("http://fentanix.com/namespaces/wcm/apps/1.0", "templateitemdata");
                Element templateitemdataElement;

                if ( templateitemdataNodes == null || templateitemdataNodes.getLength() == 0 ) {
                    templateitemdataElement = state.request.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "templateitemdata");
                    item.appendChild(templateitemdataElement);
                } else {
                    templateitemdataElement = (Element) templateitemdataNodes.item(0);
                }

                WcmXMLUtil.setElementText(templateitemdataElement, ref.ShortName);
            }
        }
    }



    /**
     * Update the display based on the selected class
     * @throws Exception
     */
    public void onSelectClass(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Dropping the choice list makes onStartPage rebuild it from the current request for the
        // new class; classUpdated lets onRestoreDefaults drop it again later.
        loadFormData(request, false);
        state.choiceList = null;
        state.classUpdated = true;
    }

    /**
     * Same as onSelectClass, for the include-subclasses checkbox.
     */
    public void onSelectIncludeSubclasses(HttpServletRequest request, HttpServletResponse response) throws Exception {
        loadFormData(request, false);
        state.choiceList = null;
        state.classUpdated = true;
    }

    /**
     * Looks up display names for the users and properties referenced by the
     * search definition.
     */
    private void configureUserNamesAndPropertyNames() throws Exception{
        // Gathers the user names and property symbolic names used by the definition and has them
        // resolved into the data store before render passes the definition to the stylesheet.
        if (state.definition != null){
            NodeList propDescNodes = state.definition.getElementsByTagName("propdesc");
            Set userNames = new HashSet();
            int size = propDescNodes.getLength();
            for (int i=0; i<size; i++) {
                Element propdesc = (Element) propDescNodes.item(i);
                String symname = propdesc.getAttribute("symname");
                // Only Creator and LastModifier conditions hold user names as their literal
                // values.
                if (symname != null && (symname.equals("Creator") || symname.equals("LastModifier"))){
                    // The literal is a child of the propdesc's grandparent element.
                    String value = WcmXMLUtil.getChildElementText((Element)propdesc.getParentNode().getParentNode(), "literal");
                    if (value != null && value.length()!=0){
                        userNames.add(value);
                    }
                }
            }
            // Resolves all collected user names in one call; the set removes repeats.
            DisplayNameUtil.lookupDisplayNames(userNames, ds);

            // Also run Id/Symname lookups as we need user friendly text here
            NodeList wherePropNodes = state.definition.getElementsByTagName("whereprop");
            Set propSymNames = new HashSet();
            int size1 = wherePropNodes.getLength();
            for (int i=0; i<size1; i++) {
                Element whereProp = (Element) wherePropNodes.item(i);
                String symname = whereProp.getAttribute("symname");
                propSymNames.add(symname);
            }

            // Also run Id/Symname lookups as we need user friendly text in the results table.
            NodeList selectPropNodes = state.definition.getElementsByTagName("selectprop");
            int size2 = selectPropNodes.getLength();
            for (int i=0; i<size2; i++) {
                Element selectProp = (Element) selectPropNodes.item(i);
                String symname = selectProp.getAttribute("symname");
                propSymNames.add(symname);
            }
            NodeList nl = state.definition.getElementsByTagName("objectstore");
            List objStores = new ArrayList();
            // The current store comes first, then every store named in the definition, so a store
            // may appear twice.
            objStores.add(state.objectStoreName);
            int size3 = nl.getLength();
            for (int i=0; i<size3; i++) {
                Element os = (Element) nl.item(i);
                String objectStoreName = os.getAttribute("name");
                objStores.add(objectStoreName);
            }
            WcmPropertyNameUtil.lookupPropertyNames(propSymNames, ds, objStores);
        }
    }

    /**
     * Turns each property field into criteria for its object type. Keys look like
     * prop_<dataType>_<propId>_<editProperty>_<objectType>_<operator>. Companion keys ending in
     * _F, _TZ or _choiceValue are skipped here and read by their main key. For example,
     * prop_typestring_12_required_document_like with value abc adds property 12 as "%abc%" to the
     * document criteria.
     */
    private void loadTemplatePropItems(SearchExecuteData d, HttpServletRequest request, boolean verifyRequired) throws Exception {
        Enumeration params = request.getParameterNames();

        while (params.hasMoreElements()) {
            String key = (String) params.nextElement();
            if(key.startsWith("prop_") && !key.endsWith("_F") && !key.endsWith("_TZ") && !key.endsWith("_choiceValue")) {

                // break down key into it's components
                String[] keyParts = WcmStringEditor.tokenizeToArray(key, "_");

                // part[1]: dataType
                // part[2]: propId
                // part[3]: editProperty
                // part[4]: objectType
                // part[5]: operator

                String dataType = keyParts[1];
                // The remaining parts come from fixed positions after splitting on '_', so the
                // data type, ID, edit property and object type must not contain '_' themselves.
                String propID = keyParts[2];
                String editProperty = keyParts[3];
                String objectType = keyParts[4];
                String op = keyParts[5];

                String sValue = request.getParameter(key);
                // For choice list fields, the companion _choiceValue holds the stored value and
                // replaces the display text.
                String choiceValue = request.getParameter(key + "_choiceValue");//if it is a choice list field
                if(choiceValue != null) { //For choice list fields, send value instead of text.
                    sValue = choiceValue;
                }

                // The error names the property by its display name when its whereprop can be found
                // by item ID, and otherwise by its ID.
                if (verifyRequired && editProperty.equals("required") && sValue.equals("")){
                    String propDisplayName = propID;
                    // Look for symbolic name for propID -- need that for the error message.
                    Node propSymnameNode = isSafeXPathLiteral(propID)
                            ? XPathUtil.selectSingleNode(state.definition, "//wcm:whereprop[@itemid='" + propID + "']/@symname", XPathUtil.WCM_NS)
                            : null;
                    if (propSymnameNode!=null){
                        // Turns the found symbolic name into the display name used in the error
                        // message.
                        String symName = propSymnameNode.getNodeValue();
                        propDisplayName = WcmPropertyNameUtil.lookupPropertyName(symName, ds, state.objectStoreName);
                    }
                    throw new WcmException(locale, "server.SearchForm.missingRequiredProperty", "Property ''{0}'' is required", propDisplayName);
                }

                // display text for the value, if the form supplied one
                String userText = null;

                // Non-empty values are converted by data type below; empty values only get the
                // starts-with placeholder.
                if (!sValue.equals("")) {
                    if(dataType.equals("typedate"))  {
                        // use dateLocale, as this is the value the user
                        // entered into the date selector.
                        Calendar cal = DateTimeControl.getLocalDate(dateLocale, request, key);
                        // The date is read from the date control fields in dateLocale and sent in
                        // W3C date form.
                        sValue = WcmDateUtil.convertDateToW3CDate(cal, true);
                    }
                    if( dataType.equals("typedouble") ) {
                        // Checked against the user's locale, then rewritten in US format; for
                        // example, "1,5" typed under a German date locale becomes "1.5".
                        sValue = validateDouble(sValue);
                        // check the locale which user entering data
                        sValue = convertFormatDouble(sValue, dateLocale, Locale.US);
                    }
                    // The text is kept as typed once it parses as an int.
                    if( dataType.equals("typelong") ) {
                        sValue = validateInteger(sValue);
                    }

                    // GUIDs and object references are normalized to the braced 38-character form.
                    if( dataType.equals("typeguid") || dataType.equals("typeobject")) {
                        sValue = validateGUID(sValue);
                    }

                    // A separate "<propId>_<objectType>_operator" field, if sent, replaces the
                    // operator from the key. like and notlike wrap the value in '%', endswith adds
                    // a leading '%', and startswith adds a trailing '%'.
                    if( dataType.equals("typestring") ) {
                        String opValue = request.getParameter(propID + "_" + objectType + "_operator");
                        if( opValue == null ) opValue = op;

                        if( opValue.equals("like") || opValue.equals("notlike")) {
                            sValue = '%' + sValue + '%';
                        } else if( opValue.equals("endswith") ) {
                            sValue = '%' + sValue;
                        } else if( opValue.equals("startswith") ) {
                            sValue = sValue + '%';
                        }
                    }
                    // The display label for the value is read from OVPLabel_ followed by the full
                    // key, and may be null.
                    userText = request.getParameter("OVPLabel_" + key);
                } else {
                    String opValue = request.getParameter(propID + "_" + objectType + "_operator");
                    if (opValue == null) opValue = op;
                    // An empty starts-with string becomes the "{}%" placeholder, which
                    // buildNewDocumentXML blanks before the search runs.
                    if (dataType.equals("typestring") && opValue.equals("startswith")){
                        // If a user chooses StartsWith and doesn't supply any input,
                        // show the literal as "{}%" in the UI.
                        sValue ="{}%";
                        userText = "{}%";
                    }
                }

            // Every matching key adds a property, including empty ones; a label, when present, is
            // stored with the value.
            SearchExecuteData.ObjectTypeData objectTypeData = d.getObjectTypeData(objectType);
            if (userText == null){
            	// Without a label, the two-argument overload stores only the value.
            	objectTypeData.addProperty(propID, sValue);
            } else {
                objectTypeData.addProperty(propID, sValue, userText);
            }
            }
        }
    }



    /**
     * For each object type, classes listed as available but not ticked are excluded.
     * Include-subclasses changes are then recorded only for classes that remain.
     */
    private static void loadFilteredClasses(SearchExecuteData d, HttpServletRequest request) throws Exception {
        // Handle document classes
        Set documentExcludedClasses = loadClassesForObjectType(request, "document");
        // Folder and custom object classes are handled exactly like document classes.
        Set folderExcludedClasses = loadClassesForObjectType(request, "folder");
        Set customExcludedClasses = loadClassesForObjectType(request, "customobject");

        d.documentCriteria.addExcludedClasses(documentExcludedClasses);
        d.folderCriteria.addExcludedClasses(folderExcludedClasses);
        d.customObjectCriteria.addExcludedClasses(customExcludedClasses);

        Map documentIncludeSubClasses = loadIncludeSubClassesForObjectType(request, documentExcludedClasses, "document");
        Map folderIncludeSubClasses = loadIncludeSubClassesForObjectType(request, folderExcludedClasses, "folder");
        Map customeIncludeSubClasses = loadIncludeSubClassesForObjectType(request, customExcludedClasses, "customobject");

        d.documentCriteria.addIncludeSubclassesClass(documentIncludeSubClasses);
        d.folderCriteria.addIncludeSubclassesClass(folderIncludeSubClasses);
        d.customObjectCriteria.addIncludeSubclassesClass(customeIncludeSubClasses);

    }

    /**
     * Starts from every class listed in allSubClasses_<type> and removes those whose
     * subclass_<type>_<id> field was sent, leaving the unticked classes. For example, all = {A, B,
     * C} with keys subclass_document_A and subclass_document_C leaves {B}.
     */
    private static Set loadClassesForObjectType(HttpServletRequest request, String objectType) throws Exception {

        Set subClasses = new HashSet();
        String[] sc = request.getParameterValues("allSubClasses_"+objectType);//Have all the subclasses
        addToCollection(subClasses, sc);//Change these to HashSet
         //Find which of these need to be remove from the list
        Enumeration params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String key = (String) params.nextElement();
            String namePrefix = "subclass_" + objectType;
            if(key.startsWith(namePrefix)) {
                // Skips the prefix and the '_' after it to get the class ID.
                String itemId = key.substring(namePrefix.length() +1);
                subClasses.remove(itemId);
            }
        }
        return subClasses;
    }

    /**
     * allIncludeSubclasses_<type> lists "id:bool" pairs with the template's stored setting, and
     * includeSubclasses_<type> lists the classes ticked in the form. Only differences are
     * recorded: A:true unticked gives A=FALSE, B:false ticked gives B=TRUE, and C:true ticked adds
     * nothing.
     */
    private static Map loadIncludeSubClassesForObjectType(HttpServletRequest request, Set excludedClasses, String objectType) throws Exception {
        Map includeSubClasses = new HashMap();
        Set subClasses = new HashSet();
        // Find the classes which has include subclasses option checked
        String[] sc = request.getParameterValues("includeSubclasses_" + objectType);
        addToCollection(subClasses, sc);
        String[] allClasses = request.getParameterValues("allIncludeSubclasses_" + objectType);

        // Record the classes whose include subclasses option in the form differs from the document
        if (allClasses != null) {
            for (int i = 0; i < allClasses.length; i++) {
                // The ID comes before the first ':' and the stored flag after it; Boolean.valueOf
                // treats anything but "true", ignoring case, as false.
                int index = allClasses[i].indexOf(":");
                String itemId = allClasses[i].substring(0, index);
                if (!excludedClasses.contains(itemId)) {
                    String value = allClasses[i].substring(index + 1);
                    if (Boolean.valueOf(value).booleanValue()  && subClasses.contains(itemId)) {
                        // do nothing, since this class's include subclasses option in the document is true and
                        // still it's true in the form
                    } else if (Boolean.valueOf(value).booleanValue() && !subClasses.contains(itemId)) {
                        // this class's include subclasses option in the document
                        // is true and it has become false now
                        includeSubClasses.put(itemId, Boolean.FALSE);
                    } else if (!Boolean.valueOf(value).booleanValue() && subClasses.contains(itemId)) {
                        // this class's include subclasses option in the document
                        // is false and it has become true now
                        includeSubClasses.put(itemId, Boolean.TRUE);
                    }
                }
            }
        }
        return includeSubClasses;
    }

    /**
     * Each non-empty folder_<itemId> field adds a folder by path, with the item ID taken from the
     * key; empty folder fields are skipped.
     */
    private static void loadFolders(SearchExecuteData d, HttpServletRequest request) throws Exception {

        //Folder field name prefix
        Enumeration params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String folderFieldNamePrefix = "folder_";
            String key = (String) params.nextElement();
            if(key.startsWith(folderFieldNamePrefix)) {

                String itemId = key.substring(folderFieldNamePrefix.length());
                String folderPath = request.getParameter(key);
                if (folderPath != null && folderPath.length() != 0) {
                    d.addFolder(null, folderPath, null, itemId);
                }
            }
        }
    }

    /**
     * Adds every array element in order; a null array adds nothing.
     */
    private static void addToCollection(Collection s, String[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                s.add(array[i]);
            }
        }
    }

    // Return list view mode; summary mode (2) when the form asks for a summary
    protected int getListViewMode() throws Exception {
        // Otherwise the mode comes from the common preferences, which loadSelectProps treats as 1
        // for list mode.
        if (state.showSummary){
            return 2;
        }
        return config.getCommonPrefs().getListViewMode();
    }

    /**
     * Must match the form name the stylesheet writes, since the execute link submits
     * document.forms.searchForm.
     */
    public String getFormName() {
        return "searchForm";
    }

    private String validateGUID(String sGUID) throws WcmException {
        // A 38-character value with braces is kept, and a 36-character value gets braces added.
        // Only length and braces are checked; anything else throws a localized invalid-GUID error.
        if(sGUID.length()==38 && sGUID.charAt(0)=='{' && sGUID.charAt(37)=='}') {
            return sGUID;
        } else if(sGUID.length()==36) {
            return '{' + sGUID + '}';
        }
        throw new WcmException(locale, "server.SearchForm.invalidGUID", "invalid GUID: {0}", sGUID);
    }


    private String validateDouble(String sDouble) throws Exception {
        // Checks the text against the user's date locale; the checked value goes on to
        // convertFormatDouble.
        return WcmValidate.validateDoubleUseLocale(sDouble, null, null, dateLocale, Boolean.FALSE);
    }

    private String validateInteger(String sInteger) throws WcmException {
        // Must parse as a Java int; the text is returned unchanged on success.
        try {
            Integer.parseInt(sInteger);
        } catch (Exception e) {
            throw new WcmException(locale, "server.SearchForm.invalidInteger", "invalid integer: {0}", sInteger);
        }
        return sInteger;
    }
    
    // Converts a number from the source locale's format to the target locale's format
    private String convertFormatDouble(String value, Locale sourceLocale, Locale targetLocale) throws Exception
    {
        // Parses the value in the source locale and prints it in the target locale with at least
        // one and at most twenty fraction digits and no grouping. For example, "2" becomes "2.0",
        // and "1,5" under a German source becomes "1.5" in US format.
        String strDouble = "";
        try {
            NumberFormat nf = NumberFormat.getNumberInstance(sourceLocale);
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(20);
            nf.setGroupingUsed(false);

            NumberFormat nfTarget = NumberFormat.getNumberInstance(targetLocale);
            nfTarget.setMinimumFractionDigits(1);
            nfTarget.setMaximumFractionDigits(20);
            nfTarget.setGroupingUsed(false);

            Number n = nf.parse(value);
            strDouble = nfTarget.format(n.doubleValue());
            return strDouble;
        } catch (Exception e) {
            throw new WcmException(locale, "server.SearchForm.invalidInteger", "invalid integer: {0}", value);
        }
    }


}
