/*
 * Runs a simple search page. The criteria form and the results list are both driven by one
 * SimpleSearchState kept as a module property under STATE_KEY. loadState builds that state from
 * the user's search preferences, or reuses the stored one. onStartPage refreshes the state, then
 * render writes the form and the child list view. Each form event handler first copies the posted
 * fields into the state with readPropData and then changes it. onExecuteSearch calls doSearch,
 * which turns the state into a FilterData query in makeStatement and hands it to the search data
 * provider. The results are kept in the state for the list view.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.ui.list.SimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.SimpleSearchState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.WcmSearchUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.SearchConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.SearchChoiceListUtil;
import com.fentanix.wcm.toolkit.util.CBRSearchCompatibilityUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * Simple search page
 */
public class SimpleSearchModule extends SimpleSearchRenderingModule {

    /**
     * Used only by doSearch, to log at HIGH debug level before and after the query runs.
     */
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(SimpleSearchModule.class);

    /**
     * Label of the submit item that renderButtons adds to the text links bar; its {0} and {1}
     * placeholders are passed on unfilled with the text.
     */
    private static final WcmString wsExecuteSearchText = new WcmString("server.SimpleSearchModule.executeSearchText",
            "To execute search, click {0}Search{1}");

    /**
     * Labels of the picker and clear links written by renderSingleProperty for object-valued
     * criteria; the clear link appears only once the row has a value.
     */
    private static final WcmString wsSelectObject = new WcmString("server.SimpleSearchModule.selectObject",
            "Select Object");

    private static final WcmString wsClearObject = new WcmString("server.SimpleSearchModule.clearObject",
            "Clear Object");

    /**
     * Labels for rows whose choices come from the SelectChoice popup (rows with a choice-list id);
     * the clear link submits the ClearChoice event for that row.
     */
    private static final WcmString wsSelectChoice = new WcmString("server.SimpleSearchModule.selectChoice",
            "Select Choice");

    private static final WcmString wsClearChoice = new WcmString("server.SimpleSearchModule.clearChoice",
            "Clear Choice");

    /**
     * Labels for the Creator, Owner and LastModifier rows, which pick a user from the grantee
     * popup instead of taking typed text.
     */
    private static final WcmString wsSelectUser = new WcmString("server.SimpleSearchModule.selectUser",
            "Select User");

    private static final WcmString wsClearUser = new WcmString("server.SimpleSearchModule.clearUser",
            "Clear User");

    /**
     * Both class link labels take the configured class label as {0}, filled in renderFilterClassUI
     * from classLabel for the current locale.
     */
    private static final WcmString wsClearClass = new WcmString("server.SimpleSearchModule.clearFilterClass",
            "Clear {0}");

    private static final WcmString wsSelectClass = new WcmString("server.SimpleSearchModule.selectFilterClass",
            "Select {0}");

    /**
     * Title passed to the grantee selection popup opened by onSelectUser.
     */
    private static final WcmString wsChooseUserTitle = new WcmString("server.SimpleSearchModule.selectUserTitle",
            "Select User");

    /**
     * Label of the link to the user preferences popup; renderButtons adds it only for non-guest
     * credentials.
     */
    private static final WcmString wsModify = new WcmString("server.SimpleSearchModule.modify",
            "{0}Modify{1}");

    /**
     * Title, path and secondary strings sent to WcmWarningPrompt.jsp by sendWarningMsg when
     * makeStatement finds no usable criteria.
     */
    private static final WcmString wsWarningTitle = new WcmString("server.SimpleSearchModule.WarningTitle",
            "My Search");

    private static final WcmString wsPathTitle = new WcmString("server.SimpleSearchModule.PathTitle",
            "My Search");

    private static final WcmString wsSecondaryTitle = new WcmString("server.SimpleSearchModule.SecondaryTitle",
            "Secondary Title");

    private static final WcmString wsWarning = new WcmString("server.SimpleSearchModule.Warning",
            "No search criteria defined.");

    /**
     * Only the option labels of boolean criteria are localized; the option values stay the literal
     * strings True and False, so the posted value does not depend on locale.
     */
    private static final WcmString wsTrue = new WcmString("server.SimpleSearchModule.true", "True");

    private static final WcmString wsFalse = new WcmString("server.SimpleSearchModule.false",
            "False");

    /**
     * Label of the toolbar anchor added by addSwitchModeLink, shown only to roles that may see the
     * search template view.
     */
    private static final WcmString wsUseSearchTemplate = new WcmString("server.SimpleSearchModule.useSearchTemplate",
            "Use Search Template");

    /**
     * Label of the toolbar anchor that fires SetAsDefault, which saves the current object store
     * and folder into the user preferences.
     */
    private static final WcmString wsSetAsDefault = new WcmString("server.SimpleSearchModule.setAsDefault",
            "Set as Default Search In");

    /**
     * Protected so that subclasses can reuse the same label; renderButtons uses it for the link
     * that submits the ClearCriteria event.
     */
    protected static final WcmString wsClearCriteriaText = new WcmString(
            "server.SimpleSearchModule.clearCriteriaText", "To clear criteria, click {0}Clear{1}");

    /**
     * Title and alt text of the spacer image placed before the narrowed operator list that
     * renderOperator writes for the like operators 6, 10 and 11.
     */
    private static final WcmString useArrowKeys = new WcmString("server.SimpleSearchModule.UseUpDownArrows",
            "Use up & down arrows to change the selection");

    /**
     * The state object constant.
     */
    public static final String STATE_KEY = "state";

    /**
     * The document object constant.
     */
    public static final int DOCUMENT = 0;

    /**
     * The folder object constant.
     */
    private static final int FOLDER = 1;

    /**
     * The custom object constant.
     */
    private static final int CUSTOM_OBJECT = 2;

    /**
     * The criteria object store key constant.
     */
    private static final String CRITERIA_OBJECT_STORE_KEY = "criteriaObjectStore";

    /**
     * The ISO date pattern constant.
     */
    private static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The update search prefs key constant.
     */
    private static final String UPDATE_SEARCH_PREFS_KEY = "updateSearchPrefs";

    /**
     * The filter type key constant.
     */
    protected static final String FILTER_TYPE_KEY = "FILTERTYPE";

    /**
     * The print state key constant.
     */
    protected static final String PRINT_STATE_KEY = "printState";

    /**
     * The type string constant.
     */
    protected static final String TYPE_STRING = "typestring";

    /**
     * Added as a child in initialize; configToolBar puts the print, search-template, show/hide and
     * set-as-default anchors on it each time a page starts.
     */
    private ToolBar topToolBar = new ToolBar();

    /**
     * The text links bar.
     */
    protected WcmTextLinksBar textLinksBar = new WcmTextLinksBar();

    /**
     * The list view.
     */
    protected SimpleSearchResultsListView listView;

    /**
     * Search data provider: runs the built FilterData in doSearch and supplies the choice lists
     * configured in loadChoiceList.
     */
    private WcmSearchDataProvider dp;

    /**
     * Navigation data provider, used only by onSetSearchIn to check access to a chosen object
     * store.
     */
    private WcmNavigationDataProvider ndp;

    /**
     * Copy of state.setObjectType taken in checkForUpdatePrefs before the state is rebuilt, so
     * that checkForUpdatePrefs and onGetNewCriteria can put the fixed object type back on the new
     * state.
     */
    private boolean setObjectType;

    /**
     * Set from the setObjectTypeAndFilterClass module property in renderFilterClass(); together
     * with a non-empty class value it makes renderFilterClass(Writer) ask for the read-only class
     * row.
     */
    private boolean setObjectTypeAndFilterClass;

    /**
     * The always magazine flag.
     */
    protected boolean alwaysMagazine = false;

    /**
     * The search string.
     */
    protected String foldersearchstring = null;

    /**
     * The filter page flag.
     */
    protected boolean filterPage = false;

    /**
     * Locale of the date controls, resolved once in initialize; it is used to render date criteria
     * and, in validateValue, to read them back as ISO dates.
     */
    private Locale dateLocale;

    /**
     * MIME types set from outside; makeStatement turns them into one MimeType condition or an OR
     * group, and null or empty leaves the document search to addBrowseDocFilter.
     */
    private String[] searchMimeTypes;

    /**
     * Custom object types, used by makeStatement only when the object store preferences enable
     * custom object types.
     */
    private String[] searchCustomObjectTypes;

    /**
     * Container types for folder searches, grouped in makeStatement the same way as the MIME
     * types.
     */
    private String[] searchContainerTypes;

    /**
     * Set to true when a caller fixes the folder, through setSearchingObjectStore or
     * setSearchingObjectType; it is passed to renderPathAndToolBar on every render and never reset
     * here.
     */
    private boolean hideSearchInLink = false;

    /**
     * Read in initialize; loadState relies on it for defaults whenever it builds a new state, so
     * it must be set before the first loadState call.
     */
    private WcmUserPrefs userPrefs;

    /**
     * When true, renderFilterClass() reports the class row as hidden whatever the query
     * preferences say, and makeStatement then takes the subclass setting from the query
     * preferences.
     */
    private boolean hideFilterClass;

    /**
     * Gives the fallback object store in onStartPage and the showChoiceValue switch for XML choice
     * lists.
     */
    private WcmBootstrapPrefs bootstrapPrefs;

    /**
     * Initializes the module.
     */
    public void initialize() throws Exception {
        // The base initialization runs before config, controller or the data provider lookup are
        // used below.
        super.initialize();
        // The handlers onStateChanged(GlobalEvent) and onReset(GlobalEvent) below mark the search
        // for re-running and clear the criteria.
        subscribeGlobalEvent("StateChanged");
        subscribeGlobalEvent("Reset");
        // Must be set before loadState below, which reads the user preferences when it has to
        // build a new state.
        this.userPrefs = config.getUserPrefs();
        dp = (WcmSearchDataProvider) this.queryDataProvider(WcmSearchDataProvider.class.getName());
        ndp = (WcmNavigationDataProvider) this.queryDataProvider(WcmNavigationDataProvider.class.getName());
        // Runs before configureListView, so listView is still null here and loadState skips its
        // sort-column reset.
        state = this.loadState(null, null);
        configureListView();
        dateLocale = DateControlUtil.getLocale(controller);
        // The date control headers are written once per module, with the same locale that later
        // renders and parses date criteria.
        DateTimeControl.includeHeaders(controller, dateLocale);
        this.addChild(topToolBar, "topToolBar");
        this.addChild(textLinksBar, "textLinksBar");
        // loadState has left the state it returned stored under STATE_KEY, whether it reused that
        // state or built a new one, so this reads back the same object.
        state = (SimpleSearchState) getModuleProperty(STATE_KEY);
        this.bootstrapPrefs = WcmConfiguration.getBootstrapPrefs();
    }

    /**
     * On reset event.
     *
     * @param evt the evt
     * @throws Exception the exception
     */
    public void onReset(GlobalEvent evt) throws Exception {
        // Same reset as the ClearCriteria form event.
        clearStateCriteria();
    }

    /**
     * On state changed event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onStateChanged(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only flags the state; the next onStartPage re-runs the search if results are already
        // shown.
        state.updateNeeded = true;
    }

    /**
     * Handles action on setting the class.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSetClass(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Posted criteria are copied into the state first, so values typed before opening the
        // class picker survive the class change.
        readPropData(request);
        String sSelectClassName = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String sSelectClassID = request.getParameter("id");
        // Only a non-empty id that differs from the current one changes anything. Picking the same
        // class again keeps the cached choice lists, and an empty id keeps the old class.
        if ((sSelectClassID != null) && (sSelectClassID.length() != 0)
                && (!sSelectClassID.equals(state.filterClassID))) {
            state.filterClassValue = sSelectClassName;
            state.filterClassSymName = WcmEncodingUtil.decodeLabel(request.getParameter("classSymName"));
            state.filterClassID = sSelectClassID;
            // With XML-sourced choice lists the lists depend on the chosen class, so the cached
            // class list and property choice lists are dropped for the new class.
            if (state.isChoiceListFromXML) {
                state.classList = null;
                state.propChoiceLists = null;
                state.filterpropChoiceList = null;
            }
        }
    }

    /**
     * Handles action on select include subclasses.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSelectIncludeSubclasses(HttpServletRequest request, HttpServletResponse response) throws Exception {
        readPropData(request);
        // Choice lists depend on the class and its subclass setting, so they are dropped only when
        // a class is chosen.
        if (state.filterClassID != null) {
            state.propChoiceLists = null;
            state.filterpropChoiceList = null;
        }
    }

    /**
     * Handles action on setting the search in.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSetSearchIn(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String objectStore = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        // Access is checked before the state is touched; without access a WcmException names the
        // store together with its configured label.
        boolean hasAccess = this.ndp.checkAccessRights(objectStore);
        if (!hasAccess) {
            String objectStoreLabel = LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale);
            throw new WcmException("server.SimpleSearchModule.noAccessToThisObjectStore",
                    "You have no access to {0} {1}", objectStore, objectStoreLabel);
        }
        // An empty or missing store name leaves the current state and scope as they are.
        if ((objectStore != null) && (objectStore.length() > 0)) {
            // Clearing the stored state makes loadState build a new one for this store while
            // keeping the current object type.
            setModuleProperty(STATE_KEY, null);
            state = loadState(state.objectType, objectStore);
            state.objectStoreName = objectStore;
            String objectType = request.getParameter("objectType");
            // Choosing a folder scopes the search to that folder id. The folder's PathName is
            // fetched with the server credentials so the path can be shown.
            if ((objectType != null) && (objectType.equals("folder"))) {
                state.folderID = request.getParameter("id");
                Session session = ds.getServerCredentials().getSession();
                ObjectStore os = ObjectFactory.getObjectStore(objectStore, session);
                Folder f = (Folder) os.getObject(BaseObject.TYPE_FOLDER, state.folderID);
                state.folderPath = f.getPropertyStringValue("PathName");
            } else {
                // Choosing the store itself removes the folder scope and puts the version option
                // back to the query default.
                state.folderID = null;
                state.folderPath = null;
                state.version = state.query.getDefaultVersionOption();
            }
        }
    }

    /**
     * Handles state changed event.
     *
     * @param e the global event
     * @throws Exception the exception
     */
    public void onStateChanged(GlobalEvent e) throws Exception {
        // Global-event version of the StateChanged handler; it sets the same flag.
        state.updateNeeded = true;
    }

    /**
     * Sets the search mime types.
     *
     * @param newMimeTypes the new mime types
     */
    public void setSearchMimeTypes(String[] newMimeTypes) {
        searchMimeTypes = newMimeTypes;
    }

    /**
     * Sets the search custom object types.
     *
     * @param newCustomObjectTypes the new custom object types
     */
    public void setSearchCustomObjectTypes(String[] newCustomObjectTypes) {
        searchCustomObjectTypes = newCustomObjectTypes;
    }

    /**
     * Sets the search container types.
     *
     * @param newContainerTypes the new container types
     */
    public void setSearchContainerTypes(String[] newContainerTypes) {
        searchContainerTypes = newContainerTypes;
    }

    /**
     * Sets the searching object store.
     *
     * @param objStore the object store
     * @param folderPath the folder path
     * @param folderName the folder name
     * @throws Exception the exception
     */
    public void setSearchingObjectStore(String objStore, String folderPath, String folderName) throws Exception {
        // With a null object type, loadState keeps the stored state only if it belongs to this
        // same store.
        state = loadState(null, objStore);
        state.objectStoreName = objStore;
        state.folderID = folderPath;
        state.folderPath = folderName;
        // A fixed folder hides the "search in" link for the rest of the module's life.
        if ((folderPath != null) && (folderPath.length() > 0)) {
            hideSearchInLink = true;
        }
        // A non-empty store name marks the search as limited to that store.
        if ((objStore != null) && (objStore.length() > 0)) {
            state.limitToObjectStore = true;
        }
    }

    /**
     * Sets the searching object type.
     *
     * @param objectType the object type
     * @param filterClass the filter class
     * @param objStore the object store
     * @param folderPath the folder path
     * @param folderName the folder name
     * @throws Exception the exception
     */
    public void setSearchingObjectType(int objectType, String filterClass, String objStore, String folderPath,
            String folderName) throws Exception {
        // A null store falls back to the current state's store, so state must already exist in
        // that case.
        String tempOSName = (objStore == null) ? state.objectStoreName : objStore;
        // The BaseObject type constants are mapped to the state's object type strings; any other
        // value lets loadState use the stored or preferred type.
        if (objectType == BaseObject.TYPE_DOCUMENT) {
            state = loadState(OBJTYPE_DOCUMENT, tempOSName);
        } else if (objectType == BaseObject.TYPE_FOLDER) {
            state = loadState(OBJTYPE_FOLDER, tempOSName);
        } else if (objectType == BaseObject.TYPE_CUSTOMOBJECT) {
            state = loadState(OBJTYPE_CUSTOM_OBJECT, tempOSName);
        } else {
            state = loadState(null, tempOSName);
        }
        // Marks the object type as fixed. render passes this to the object type dropdown,
        // renderFilterClass() shows the class row, and readPropData stops reading the subclass
        // checkbox.
        state.setObjectType = true;
        if ((folderPath != null) && (folderPath.length() > 0)) {
            state.folderID = folderPath;
            state.folderPath = folderName;
            hideSearchInLink = true;
        }
        // The class is also kept in module properties, so renderFilterClass() can restore it after
        // a state rebuild. There it clears filterClassID, so makeStatement filters by this class
        // name.
        if ((filterClass != null) && (filterClass.length() > 0)) {
            setModuleProperty("setObjectTypeAndFilterClass", Boolean.TRUE);
            setModuleProperty("setObjectTypeAndFilterClassValue", filterClass);
            state.filterClassValue = filterClass;
        }
        if ((objStore != null) && (objStore.length() > 0)) {
            state.limitToObjectStore = true;
        }
    }

    /**
     * Creates the list view.
     *
     * @throws Exception the exception
     */
    protected void createListView() throws Exception {
        // Factory for the results list; configureListView calls it, and a subclass can return
        // another list view.
        listView = new SimpleSearchResultsListView();
    }

    /**
     * Configures the list view.
     *
     * @throws Exception the exception
     */
    protected void configureListView() throws Exception {
        createListView();
        this.addChild(listView, "resultsListview");
        // The results list always shows its checkbox column.
        listView.setXSLParameter("showCheckboxColumn", true);
    }

    /**
     * Called on start page.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Fallback for the case where no state has been set yet.
        if (state == null) {
            state = loadState(null, null);
        }
        // May replace state when the preferences were saved since the last page, so it runs before
        // anything reads state.
        checkForUpdatePrefs();
        // A pending StateChanged re-runs the search only when results are already shown. Without
        // results the flag stays set, and onStartPage does not search for it.
        if ((state.updateNeeded) && (state.results != null)) {
            doSearch();
            state.updateNeeded = false;
        } else if (state.results != null) {
            // Results kept from an earlier search skip doSearch, so the records management column
            // is switched on here instead of through addAdditionalDocumentProps.
            WcmObjectStorePrefs osp = listView.config
                    .getObjectStorePrefs(state.objectStoreName);
            if ((osp.getSupportDeclareRecords()) && (sitePrefs.getIsRecordsManagementInstalled())) {
                listView.setXSLParameter("rmEnable", true);
            }
        }
        // With no store in the state, the preferences store from the bootstrap settings is used.
        if ((state.objectStoreName == null) || (state.objectStoreName.length() == 0)) {
            state.objectStoreName = bootstrapPrefs.getPrefsObjectStoreName();
        }
        // Unless the user picked a sort column, the query's sort property is given as a position.
        // For example, sortProp "1" with properties [DocumentTitle, Creator] makes Creator the
        // sort column.
        String sortProp = listView.getSortColumn();
        String[] queryProps = state.query.getProperties();
        if (sortProp == null) {
            int len = queryProps.length;
            for (int i = 0; i < len; i++) {
                String propName = queryProps[i];
                String current = Integer.toString(i);
                if ((propName != null) && (current.equals(state.query.getSortProp()))) {
                    listView.setSortColumn(propName);
                }
            }
        }
        // The show/hide criteria toggle is offered only when there are results to show instead of
        // the form.
        state.showHideCriteriaLink = (state.results != null);
        // The toolbar, the select properties and the choice lists are rebuilt from the current
        // state on every page start, in that order.
        configToolBar();
        configSelectProps();
        loadChoiceList(state);
    }

    private void configSelectProps() throws Exception {
        String[] queryProps = state.query.getProperties();
        boolean magazineView = this.alwaysMagazine;
        // List mode 2 is shown as magazine view, in addition to the alwaysMagazine flag.
        if (listView.getListViewMode() == 2) {
            magazineView = true;
        }
        // The select properties are derived from the object store preferences and the query; the
        // result goes to state.selectProps for makeStatement and to the list view columns.
        WcmObjectStorePrefs osp = this.config.getObjectStorePrefs(state.objectStoreName);
        ListOrderedSet allSelectProperties = new ListOrderedSet();
        String[] magProps = null;
        state.detailedPropSet = new ListOrderedSet();
        String[] multiValueProps = state.query.getPropertiesMultiValue();
        String[] propTypes = state.query.getPropertiesTypes();
        // Documents and custom objects start from their magazine properties. The folder branch
        // sets no magazine properties, so magProps stays null for folders.
        if (!state.objectType.equals(OBJTYPE_FOLDER)) {
            if (state.objectType.equals(OBJTYPE_DOCUMENT)) {
                magProps = osp.getMagazineProps();
            } else if (state.objectType.equals(OBJTYPE_CUSTOM_OBJECT)) {
                magProps = osp.getMagazinePropsForCustomObject();
            }
            // ListOrderedSet keeps insertion order and drops duplicates, so a property that is
            // both a magazine and a detailed property is selected once.
            allSelectProperties.addAll(Arrays.asList(magProps));
            for (int i = 0; i < queryProps.length; i++) {
                String propName = queryProps[i];
                String multiValue = multiValueProps[i];
                String propType = propTypes[i];
                // Null or "2" counts as single-valued, the default loadState assigns, and type "7"
                // marks an object property. Only single-valued, non-object query properties become
                // columns: a row of type 7 or multi-value "1" is left out.
                boolean notMultiValue = (multiValue == null) || (multiValue.equals("2"));
                boolean notTypeObject = (propType == null) || (!(propType.equals("7")));
                if ((propName != null) && (propName.length() != 0) && (notMultiValue) && (notTypeObject)) {
                    state.detailedPropSet.add(propName);
                }
            }
            if (state.objectType.equals(OBJTYPE_DOCUMENT)) {
                state.detailedPropSet.addAll(Arrays.asList(osp.getDetailedProps()));
            } else if (state.objectType.equals(OBJTYPE_CUSTOM_OBJECT)) {
                state.detailedPropSet.addAll(Arrays.asList(osp.getDetailedPropsForCustomObject()));
            }
            // The name property is removed from the detailed columns; makeStatement selects it on
            // its own, before the other select properties.
            if (state.objectType.equals(OBJTYPE_DOCUMENT)) {
                state.detailedPropSet.remove(osp.getDocumentNameProperty());
            }
            if (state.objectType.equals(OBJTYPE_CUSTOM_OBJECT)) {
                state.detailedPropSet.remove(osp.getCustomObjectNameProperty());
            }
        } else {
            // For folders, multi-valued query properties are still left out, but object-typed ones
            // are kept.
            for (int i = 0; i < queryProps.length; i++) {
                String propName = queryProps[i];
                String multiValue = multiValueProps[i];
                boolean notMultiValue = (multiValue == null) || (multiValue.equals("2"));
                if ((propName != null) && (propName.length() != 0) && (notMultiValue)) {
                    state.detailedPropSet.add(propName);
                }
            }
        }
        allSelectProperties.addAll(state.detailedPropSet);
        if (magazineView) {
            listView.setDisplayedProperties(magProps);
        } else {
            // The detailed view shows the ordered set as columns, with labels looked up per store
            // in the same order.
            String[] detailedProps = new String[state.detailedPropSet.size()];
            state.detailedPropSet.toArray(detailedProps);
            String[] detailedLabels = WcmPropertyNameUtil.lookupPropertyNames(detailedProps, ds, state.objectStoreName);
            listView.setDisplayedProperties(detailedProps);
            listView.setColumnLabels(detailedLabels);
        }
        // The select properties are the union of magazine and detailed properties; makeStatement
        // reads them for documents and folders.
        state.selectProps = allSelectProperties;
    }

    private void checkForUpdatePrefs() throws Exception {
        // Each save of the preferences leaves a new value under this key plus the filterPage flag,
        // for example "updateSearchPrefsfalse". The module property holds the last value this
        // module has taken up.
        Object updatePrefs = ds.getValue(UPDATE_SEARCH_PREFS_KEY + filterPage);
        if (updatePrefs != null && !updatePrefs.equals(getModuleProperty(UPDATE_SEARCH_PREFS_KEY))) {
            // The fixed object type, class and store are saved before the state is thrown away, so
            // they can be put back on the rebuilt state.
            setObjectType = state.setObjectType;
            String saveClass = state.filterClassValue;
            String filterClassID = state.filterClassID;
            String newObjectStore = this.userPrefs.getSearchInObjectStore();
            String saveObjectStore = state.objectStoreName;
            state.results = null;
            setModuleProperty(STATE_KEY, null);
            // A store named in the preferences replaces the current store, but only when nothing
            // is stored under CRITERIA_OBJECT_STORE_KEY.
            String oStore = (String) getModuleProperty(CRITERIA_OBJECT_STORE_KEY);
            if ((newObjectStore != null) && (newObjectStore.length() > 0) && (oStore == null)) {
                saveObjectStore = newObjectStore;
            }
            // state.objectType is still read from the old state, so the rebuilt state keeps the
            // same object type.
            state = loadState(state.objectType, saveObjectStore);
            // Recording the value as taken up stops loadState and this method from rebuilding
            // again on the next request.
            setModuleProperty(UPDATE_SEARCH_PREFS_KEY, updatePrefs);
            // With a fixed object type, the class and store survive the rebuild but the folder
            // scope does not.
            if (setObjectType) {
                state.setObjectType = true;
                state.filterClassValue = saveClass;
                state.filterClassID = filterClassID;
                state.objectStoreName = saveObjectStore;
                state.folderID = null;
                state.folderPath = null;
            }
        }
    }

    /**
     * Handles action on select print view.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onPrintView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The posted criteria are captured so that the print view shows exactly what is on the
        // form.
        readPropData(request);
        // The whole state object is handed to the print view page through the data store under
        // this key.
        ds.setValue("_mySearchPrintViewState", state);
        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SimpleSearchPrintView.jsp");
        controller.openPopup(url.toString());
    }

    /**
     * Renders the simple search module.
     *
     * @param w the writer
     * @throws Exception the exception
     */
    public void render(Writer w) throws Exception {
        // The form posts to ExecuteSearch, so a plain submit runs the search.
        w.write(getEventFormTag(null, getEventUrl("ExecuteSearch")));
        renderPathAndToolBar(w, hideSearchInLink, topToolBar);
        // A collapsed state writes only the path, toolbar and results list; readPropData then
        // reads nothing because no criteria fields are posted.
        if (!state.collapsed) {
            w.write("<table cellpadding='0' cellspacing='0' border='0' style='margin-left: 2px'>\n");
            // The class row is written either first (XML choice lists, whose rows depend on the
            // class) or after the version option; never both.
            if (state.isChoiceListFromXML) {
                renderFilterClass(w);
            }
            // The object type dropdown is shown only when getShowSearchFor allows it;
            // setObjectType is passed to it alongside the current type.
            if (getShowSearchFor()) {
                renderObjectTypeDropDown(w, state.objectType, true, state.setObjectType);
            }
            boolean propsRendered = renderPropertyCriteria(w);
            renderContentCriteria(w, false, propsRendered);
            renderVersionOptionDropDown(w, false);
            if (!state.isChoiceListFromXML) {
                renderFilterClass(w);
            }
            w.write("</table>\n");
            renderCheckboxes(w, false);
            renderButtons(w);
        }
        w.write("</form>\n");
        listView.render(w);
    }

    /**
     * Gets the show search for.
     *
     * @return the show search for
     */
    protected boolean getShowSearchFor() {
        return userPrefs.getShowSearchFor();
    }

    private void renderButtons(Writer w) throws Exception {
        // Guests get no Modify link, since it opens the user preferences page.
        if (!ds.getServerCredentials().isGuest()) {
            // The preferences popup returns through WcmCloseWindow.jsp, whose refresh URL fires
            // GetNewCriteria with the current store, type and folder, so the saved preferences are
            // loaded into the page.
            WcmURLBuilder returnEventUrl = new WcmURLBuilder(getEventUrl("GetNewCriteria"));
            returnEventUrl.addParameter("objectStoreName", state.objectStoreName, true);
            returnEventUrl.addParameter("objectType", state.objectType);
            if (state.folderID != null) {
                returnEventUrl.addParameter("path", state.folderPath, true);
                returnEventUrl.addParameter("id", state.folderID);
            }
            WcmURLBuilder closeurl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
            closeurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(returnEventUrl.toString()));
            WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/WcmUserPreferences.jsp");
            url.addParameter("mode", state.objectType);
            url.addParameter("windowIdMode", "CREATE_POPUP");
            url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(closeurl.toString()));
            url.addParameter("objectStoreId", WcmEncodingUtil.encodeLabel(state.objectStoreName));
            String destinationUrl = url.toString();
            // The href is a javascript call that opens the preferences page in a new 800 by 600
            // window and cancels the normal link action.
            String href = "javascript:createNewWindow('" + destinationUrl + "',"
                    + " '_blank', 'no', 'no', 'yes', 'yes',  800, 600, 'center', 'middle', 'yes'); return false;";
            this.textLinksBar.addItem(wsModify.toString(locale), href);
        }
        // Clear and Execute both submit simpleSearchForm, so the current field values are posted
        // along with the event.
        this.textLinksBar.addItem(wsClearCriteriaText.toString(locale),
                getFormSubmitUrl("simpleSearchForm", "ClearCriteria", null));
        this.textLinksBar.addSubmitItem(wsExecuteSearchText.toString(locale),
                getFormSubmitUrl("simpleSearchForm", "ExecuteSearch", null), true);
        this.textLinksBar.setNoExit(true);
        this.textLinksBar.setRenderSeparator(false);
        this.textLinksBar.setTableStyle("margin-top: 6px;");
        this.textLinksBar.render(w);
    }

    /**
     * Renders a single property criterion row.
     *
     * @param propType the prop type
     * @param w the writer
     * @param multiValue the multi value
     * @param oper the oper
     * @param symName the sym name
     * @param propertyValue the property value
     * @param i the i
     * @param markingList the marking list
     * @param choiceList the choice list
     * @param hcvlId the hcvl id
     * @param len the len
     * @throws Exception the exception
     */
    protected void renderSingleProperty(String propType, Writer w, String multiValue, String oper, String symName,
            String propertyValue, int i, List markingList, List choiceList, String hcvlId, int len) throws Exception {
        // The numeric type code picks the input kind and the type token in the field name
        // prop_<type>_<i>_editable, which getTemplatePropItems splits on underscores. Code 2 is
        // boolean but keeps "typestring"; a null or unknown code stays "typestring".
        String type = TYPE_STRING;
        boolean isBoolean = false;
        boolean isObject = false;
        boolean isDate = false;
        if (propType != null) {
            switch (Integer.parseInt(propType)) {
            case 2:
                type = "typestring";
                isBoolean = true;
                break;
            case 3:
                type = "typedate";
                isDate = true;
                break;
            case 4:
                type = "typedouble";
                break;
            case 5:
                type = "typeguid";
                break;
            case 6:
                type = "typelong";
                break;
            case 7:
                type = "typeobject";
                isObject = true;
                break;
            default:
                type = TYPE_STRING;
                break;
            }
        }
        // These three system properties are filled through the user picker instead of a text box.
        boolean userListProp = (symName.equals("Creator"))
                || (symName.equals("Owner"))
                || (symName.equals("LastModifier"));
        w.write("<tr>\n");
        renderLabelAndOperator(multiValue, oper, i, symName, w);
        w.write("<td>");
        w.write("<table border='0' cellpadding='0' cellspacing='0'><tr>");
        w.write("<td class='wcmPrefsRow'>");
        // The branches are tried in order: VersionStatus, boolean, date, object, choice-list id,
        // user property, marking list, choice list, then plain text; a row matching several takes
        // the first.
        if (symName.equals("VersionStatus")) {
            // Version status options are numbered from 1 by position, after an empty option
            // meaning no criterion. For example, with labels [A, B] the values are 1 and 2, and a
            // stored "2" selects B.
            String[] myStatusLabels = adp.getVersionStatusLookups(state.objectStoreName);
            w.write("<select size='1' class='wcmSearchFormInput' name='prop_" + type + "_" + i + "_editable'>\n");
            int size = 0;
            if (myStatusLabels != null) {
                size = myStatusLabels.length;
            }
            w.write("<option  value='' ");
            if ((propertyValue != null) && (propertyValue.equals(""))) {
                w.write("selected ");
            }
            w.write(" ></option>\n");
            for (int j = 0; j < size; j++) {
                String versionLabel = myStatusLabels[j];
                if (versionLabel == null) {
                    versionLabel = "";
                }
                w.write("<option value='" + (j + 1) + "' ");
                if ((propertyValue != null) && (propertyValue.equals("" + (j + 1)))) {
                    w.write("selected ");
                }
                w.write(" >" + versionLabel + "</option>\n");
            }
            w.write("</select>\n");
        } else if (isBoolean) {
            w.write("<select size='1' class='wcmSearchFormInput' name='prop_" + type + "_" + i + "_editable'>\n");
            w.write("<option value='' ");
            if ((propertyValue != null) && (propertyValue.equals(""))) {
                w.write("selected ");
            }
            w.write(" ></option>\n");
            w.write("<option value='True' ");
            if ((propertyValue != null) && (propertyValue.equals("True"))) {
                w.write("selected ");
            }
            w.write(" >" + wsTrue.toString(locale) + "</option>\n");
            w.write("<option value='False' ");
            if ((propertyValue != null) && (propertyValue.equals("False"))) {
                w.write("selected ");
            }
            w.write(" >" + wsFalse.toString(locale) + "</option>\n");
            w.write("</select>\n");
        } else if (isDate) {
            // The date control is named like the other fields; validateValue later reads it back
            // under the same key as an ISO date.
            String datePropName = "prop_" + type + "_" + i + "_editable";
            w.write(DateTimeControl.getHTML(dateLocale, timezone, dateFormat, timeFormat, datePropName, propertyValue,
                    null, false));
        } else if (isObject) {
            // VersionSeries is typed in as an id. Any other object property is chosen in the
            // object picker: the label is shown, and onSetObject keeps the id in
            // propSpecialValues.
            if (symName.equals("VersionSeries")) {
                w.write("<input ");
                if ((propertyValue != null) && (propertyValue.length() > 0)) {
                    w.write("value=\"" + WcmEncodingUtil.encodeHTML(propertyValue) + "\"");
                }
                w.write(" type='text' name='prop_" + type + "_" + i
                        + "_editable' size='80'  xstyle='width: 100%' class='wcmSearchFormInput'>");
            } else {
                if ((propertyValue != null) && (propertyValue.length() > 0)) {
                    w.write(WcmEncodingUtil.encodeHTML(propertyValue) + "&nbsp;&nbsp;");
                }
                // Submits the form with the row index as choiceId, so onSelectObject knows which
                // row to fill.
                String chooseObjectURL = getFormSubmitUrl("simpleSearchForm", "SelectObject", "choiceId=" + i);
                w.write("<a class='wcmFormLink' href=\"" + chooseObjectURL + "\">" + wsSelectObject.toString(locale)
                        + "</a>");
                if ((propertyValue != null) && (propertyValue.length() > 0)) {
                    w.write("&nbsp;&nbsp;");
                    // Clearing an object reuses the ClearUser event, which nulls both the label
                    // and the id at this index.
                    String clearUserURL = getEventUrl("ClearUser");
                    WcmURLBuilder url = new WcmURLBuilder(clearUserURL);
                    url.addParameter("choiceId", i);
                    w.write("<a class='wcmFormLink' href=\"" + url.toString() + "\">" + wsClearObject.toString(locale)
                            + "</a>");
                }
            }
        } else if (hcvlId != null) {
            WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectChoice.jsp");
            String returnURL = WcmEncodingUtil.encodeURL(getEventUrl("SetChoice", "op=" + i));
            url.addParameter("returnUrl", returnURL);
            url.addParameter("requestedWindowId", "ss_choice_" + hcvlId);
            url.addParameter("id", hcvlId);
            // Window id and label are derived from the choice-list id and the property's display
            // name, so each choice list gets its own popup window id.
            url.addParameter("objectStoreName", state.objectStoreName, true);
            String label = WcmPropertyNameUtil.lookupPropertyName(symName, ds, state.objectStoreName);
            url.addParameter("label", label, true);
            url.addParameter("parentFormId", "simpleSearchForm");
            String destinationUrl = url.toString();
            String onclick = "createNewWindow('" + destinationUrl + "',"
                    + " '_blank', 'no', 'no', 'yes', 'yes',  400, 450, 'center', 'middle', 'yes'); return false;";
            if ((propertyValue != null) && (propertyValue.length() > 0)) {
                w.write(WcmEncodingUtil.encodeHTML(propertyValue) + "&nbsp;&nbsp;");
            }
            w.write("<a class='wcmFormLink' href='#' onclick=\"" + onclick + "\">" + wsSelectChoice.toString(locale)
                    + "</a>");
            if ((propertyValue != null) && (propertyValue.length() > 0)) {
                w.write("&nbsp;&nbsp;");
                String clearUserURL = getFormSubmitUrl("simpleSearchForm", "ClearChoice", "op=" + i);
                w.write("<a class='wcmFormLink' href=\"" + clearUserURL + "\">" + wsClearChoice.toString(locale)
                        + "</a>");
            }
        } else if (userListProp) {
            // The user row shows the chosen display name; onSetUser keeps the short name in
            // propSpecialValues for the query.
            if ((propertyValue != null) && (propertyValue.length() > 0)) {
                w.write(WcmEncodingUtil.encodeHTML(propertyValue) + "&nbsp;&nbsp;");
            }
            String chooseUserURL = getFormSubmitUrl("simpleSearchForm", "SelectUser", "choiceId=" + i);
            w.write("<a class='wcmFormLink' href=\"" + chooseUserURL + "\">" + wsSelectUser.toString(locale) + "</a>");
            if ((propertyValue != null) && (propertyValue.length() > 0)) {
                w.write("&nbsp;&nbsp;");
                String clearUserURL = getEventUrl("ClearUser");
                WcmURLBuilder url = new WcmURLBuilder(clearUserURL);
                url.addParameter("choiceId", i);
                String clearEvent = url.toString();
                w.write("<a class='wcmFormLink' href=\"" + clearEvent + "\">" + wsClearUser.toString(locale) + "</a>");
            }
        } else if (markingList != null) {
            // Marking list options carry the marking value itself, HTML-encoded, as both value and
            // label.
            w.write("<select size='1' class='wcmSearchFormInput' name='prop_" + type + "_" + i + "_editable'>\n");
            int size = markingList.size();
            for (int j = 0; j < size; j++) {
                String value = (String) markingList.get(j);
                if (value == null) {
                    value = "";
                }
                w.write("<option  value='" + WcmEncodingUtil.encodeHTML(value) + "' ");
                if ((propertyValue != null) && (propertyValue.equals(value))) {
                    w.write("selected ");
                }
                w.write(" >" + WcmEncodingUtil.encodeHTML(value) + "</option>\n");
            }
            w.write("</select>\n");
        } else if (choiceList != null) {
            String currentValue = getCVLlistboxValue(state.propValues[i]);
            // The _HASCVL suffix gives the field name five underscore parts, so
            // getTemplatePropItems stores the posted value without running it through
            // validateValue.
            w.write("<select size='1' class='wcmSearchFormInput' name='prop_" + type + "_" + i
                    + "_editable_HASCVL'");
            // For XML choice lists, changing the selection copies the option's raw cvlValue into
            // the value_<i> box, and a stored special value decides which option is preselected.
            if (state.isChoiceListFromXML) {
                w.write(" onChange=\"document.getElementById('value_" + i
                        + "').value=this.options[this.selectedIndex].getAttribute('cvlValue')\"");
                if (state.propSpecialValues[i] != null) {
                    currentValue = state.propSpecialValues[i];
                }
            }
            w.write(">\n");
            int size = choiceList.size();
            for (int j = 0; j < size; j++) {
                SearchChoiceListUtil.ChoiceListItem clItem = (SearchChoiceListUtil.ChoiceListItem) choiceList.get(j);
                String choiceLabel = clItem.name;
                String choiceValue = clItem.value;
                // The option value gets "|" and its position appended, so equal values at
                // different positions stay distinct; for example value A at j=3 is posted as
                // "A|3". The raw value goes in cvlValue and is used for preselection.
                if ((choiceValue != null) && (choiceValue.length() > 0)) {
                    choiceValue = choiceValue + "|" + j;
                }
                w.write("<option value=\"" + encodeValue(choiceValue) + "\" ");
                w.write("cvlValue=\"" + encodeValue(clItem.value) + "\"");
                if ((clItem.value != null) && (clItem.value.equals(currentValue))) {
                    w.write("selected ");
                }
                w.write(">" + WcmEncodingUtil.encodeHTML(choiceLabel) + "</option>\n");
            }
            w.write("</select>\n");
            // The editable value box appears only for XML choice lists with showChoiceValue on. It
            // is enabled only for the like operators 10, 6 and 11, and a disabled input is not
            // posted with the form.
            if (state.isChoiceListFromXML && bootstrapPrefs.getShowChoiceValue()) {
                w.write("&nbsp;");
                w.write("<i>value is</i>");
                w.write("&nbsp;&nbsp;");
                w.write("<input ");
                if (state.propSpecialValues[i] != null) {
                    w.write("value=\"" + encodeValue(state.propSpecialValues[i]) + "\"");
                } else {
                    w.write("value=\"" + encodeValue(getCVLlistboxValue(state.propValues[i])) + "\"");
                }
                int operator = Integer.parseInt(oper);
                if ((operator != 10) && (operator != 6) && (operator != 11)) {
                    w.write(" disabled");
                }
                w.write(" type='text' name='value_" + i
                        + "' size='30'  xstyle='width: 100%' class='wcmSearchFormInput'/>");
            } else {
                // Without the value box no special value may remain, otherwise
                // processPropertyCriteria would search with a stale special value instead of the
                // selected choice.
                state.propSpecialValues[i] = null;
            }
        } else {
            w.write("<input ");
            if ((propertyValue != null) && (propertyValue.length() > 0)) {
                w.write("value=\"" + WcmEncodingUtil.encodeHTML(propertyValue) + "\"");
            }
            w.write(" type='text' name='prop_" + type + "_" + i
                    + "_editable' size='80'  xstyle='width: 100%' class='wcmSearchFormInput'>");
        }
        w.write("</td>\n");
        // Writes the and/or column for this row, then closes the nested table and the outer row.
        renderAndOrValue(i, len, w);
        w.write("</tr>\n");
        w.write("</table>\n");
        w.write("</td>\n");
        w.write("</tr>\n");
    }

    /**
     * Passes null through instead of handing it to encodeHTML.
     */
    private static String encodeValue(String value) {
        return (value == null) ? null : WcmEncodingUtil.encodeHTML(value);
    }

    /**
     * Writes no output: decides whether the class row is visible and restores a class fixed by
     * setSearchingObjectType. Visible when the row is not hidden and filterClassShow is non-null
     * and either "1" or the object type is fixed; for example "0" with no fixed type gives false.
     */
    private boolean renderFilterClass() throws Exception {
        boolean showFilterClass = false;
        if (!hideFilterClass) {
            String filterClassShow = state.query.getFilterClassShow();
            if ((filterClassShow != null) && ((filterClassShow.equals("1")) || (state.setObjectType))) {
                showFilterClass = true;
            }
        }
        // A class fixed through module properties overrides everything else: its name is put back
        // into the state and the row is hidden.
        Boolean show = (Boolean) getModuleProperty("setObjectTypeAndFilterClass");
        if (show != null) {
            this.setObjectTypeAndFilterClass = show.booleanValue();
            String savedclass = (String) getModuleProperty("setObjectTypeAndFilterClassValue");
            if (savedclass != null) {
                state.filterClassValue = savedclass;
                // Clearing the id makes makeStatement filter by the class name.
                state.filterClassID = null;
            }
            showFilterClass = false;
        }
        return showFilterClass;
    }

    /**
     * Renders the filter class.
     *
     * @param w the writer
     * @return true, if successful
     * @throws Exception the exception
     */
    protected boolean renderFilterClass(Writer w) throws Exception {
        // makeStatement also calls renderFilterClass(), to choose where the subclass setting comes
        // from, so its side effects happen on a search as well.
        boolean showFilterClass = renderFilterClass();
        if (showFilterClass) {
            // Read-only needs both a class fixed through setSearchingObjectType and a non-empty
            // class value.
            boolean readOnly = (this.setObjectTypeAndFilterClass) && (state.filterClassValue != null)
                    && (state.filterClassValue.length() > 0);
            renderFilterClassUI(w, readOnly);
        }
        return showFilterClass;
    }

    /**
     * Renders the filter class UI.
     *
     * @param w the writer
     * @param readOnlyMode the read only mode
     * @throws Exception the exception
     */
    protected void renderFilterClassUI(Writer w, boolean readOnlyMode) throws Exception {
        w.write("<tr>\n");
        w.write("<td class='wcmSearchFormText' nowrap width='1%'>"
                + wsFilterByClass.toString(locale, classLabel.getResource(locale)) + "</td>\n");
        if (readOnlyMode) {
            w.write("<td class='wcmSearchFormText'>");
            w.write(WcmEncodingUtil.encodeHTML(state.filterClassValue));
            w.write("</td>\n");
        } else {
            // The class picker returns through the SetClass event. Its window id is built from the
            // encoded store name and the object type.
            String sURL = WcmUi.encodeWindowId(controller.getWindowId(), this.getBasePath() + "/operations/SelectClass.jsp");
            WcmURLBuilder url = new WcmURLBuilder(sURL);
            String returnURL = WcmEncodingUtil.encodeURL(getEventUrl("SetClass"));
            url.addParameter("returnUrl", returnURL);
            url.addParameter("parentFormId", "simpleSearchForm");
            url.addParameter("objectStoreName", state.objectStoreName, true);
            url.addParameter("ignoreCreateInstance", "1");
            url.addParameter("requestedWindowId", "simpSearch_" + WcmEncodingUtil.encodeLabel(state.objectStoreName) + "_"
                    + state.objectType);
            // The object type parameter tells the picker which class tree to offer; documents also
            // pass a classSymName.
            if (state.objectType.equals(OBJTYPE_DOCUMENT)) {
                url.addParameter("objectType", "document");
                url.addParameter("classSymName", "WorkflowDefinition");
            } else if (state.objectType.equals(OBJTYPE_FOLDER)) {
                url.addParameter("objectType", "folder");
            } else if (state.objectType.equals(OBJTYPE_CUSTOM_OBJECT)) {
                url.addParameter("objectType", "customobject");
            }
            String destinationUrl = url.toString();
            String onclick = "createNewWindow('" + destinationUrl
                    + "', '_blank', 'no', 'no', 'yes', 'yes',  700, 450, 'center', 'middle', 'yes'); return false;";
            // The checkbox posts "on" when ticked. With XML choice lists, clicking it submits
            // SelectIncludeSubclasses so the class-dependent choice lists are rebuilt.
            String checkedString = (state.includeSubclasses) ? "checked" : "";
            w.write("<td>");
            w.write("<table cellpadding='0' cellspacing='0' border='0'>\n");
            w.write("<tr>\n");
            if ((state.filterClassValue != null) && (state.filterClassValue.length() > 0)) {
                w.write("<td class='wcmSearchFormText'>");
                w.write(WcmEncodingUtil.encodeHTML(state.filterClassValue));
                w.write("&nbsp;</td>\n");
            }
            w.write("<td class='wcmSearchFormText'>");
            w.write("&nbsp;<a class='wcmFormLink' href='#' onclick=\"" + onclick + "\">"
                    + wsSelectClass.toString(locale, classLabel.getResource(locale)) + "</a>");
            // The clear link is offered only when a class is set.
            if ((state.filterClassValue != null) && (state.filterClassValue.length() > 0)) {
                String clearClassURL = getEventUrl("ClearClass");
                w.write("&nbsp;&nbsp;<a class='wcmFormLink' href=\"" + clearClassURL + "\">"
                        + wsClearClass.toString(locale, classLabel.getResource(locale)) + "</a>");
            }
            w.write("</td>\n");
            w.write("<td class='wcmSearchFormText'>&nbsp;");
            w.write("<input id='includeSubclasses' name='includeSubclasses' type='checkbox' value='on' " + checkedString);
            if (state.isChoiceListFromXML) {
                w.write(" onclick=\"" + getFormSubmitUrl("simpleSearchForm", "SelectIncludeSubclasses", null) + "\"");
            }
            w.write("/>");
            w.write("</td>\n");
            w.write("<td class='wcmSearchFormText'>");
            w.write("&nbsp;<label for='includeSubclasses'>"
                    + wsIncludeSubclasses.toString(locale, subclassesLabel.getResource(locale)) + "</label>");
            w.write("</td>\n");
            w.write("</tr>\n");
            w.write("</table>\n");
            w.write("</td>\n");
        }
        w.write("</tr>\n");
    }

    /**
     * Renders the operator.
     *
     * @param multiValue the multi value
     * @param oper the oper
     * @param i the i
     * @param symName the sym name
     * @param w the writer
     * @throws Exception the exception
     */
    protected void renderOperator(String multiValue, String oper, int i, String symName, Writer w) throws Exception {
        // For the like operators 6, 10 and 11 the choice is narrowed to those three, listed as 10,
        // 6, 11. Any other operator gets the base class dropdown.
        switch (Integer.parseInt(oper)) {
        case 6:
        case 10:
        case 11:
            w.write("<img width='1%' height='1%' src='images/web/common/Spacer.gif"
                    + "' title='" + useArrowKeys.toString(locale) + "'" + "alt='" + useArrowKeys.toString(locale)
                    + "' " + ">");
            w.write("<select size=\"1\" class=\"wcmSearchFormInput\" name=\"oper_" + i + "\">\n");
            renderOperatorComboBoxItem(String.valueOf(10), oper, w);
            renderOperatorComboBoxItem(String.valueOf(6), oper, w);
            renderOperatorComboBoxItem(String.valueOf(11), oper, w);
            w.write("</select>");
            break;
        default:
            super.renderOperator(multiValue, oper, i, symName, w);
            break;
        }
    }

    /**
     * Writes one operator option, selected when it equals the row's current operator, with the
     * label from getOperatorLabel.
     */
    private void renderOperatorComboBoxItem(String operatorValue, String currentValue, Writer w) throws Exception {
        w.write("<option value=\"" + operatorValue + "\"");
        if (operatorValue.equals(currentValue)) {
            w.write(" selected");
        }
        w.write(">" + getOperatorLabel(operatorValue) + "</option>");
    }

    /**
     * Clears the choice.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onClearChoice(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The form is read first, so other rows keep their typed values; a non-numeric op index
        // throws NumberFormatException.
        readPropData(request);
        String index = request.getParameter("op");
        int stateIndex = Integer.parseInt(index);
        state.propValues[stateIndex] = null;
        state.propSpecialValues[stateIndex] = null;
    }

    /**
     * Sets choice.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSetChoice(HttpServletRequest request, HttpServletResponse response) throws Exception {
        readPropData(request);
        String index = request.getParameter("op");
        int stateIndex = Integer.parseInt(index);
        // The chosen value is what the query searches for; the label is only shown in the form.
        String value = WcmEncodingUtil.decodeLabel(request.getParameter("value"));
        String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        state.propSpecialValues[stateIndex] = value;
        state.propValues[stateIndex] = label;
    }

    /**
     * Sets user.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSetUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The grantee popup leaves its selection in the GranteeList class property. Only the first
        // entry is used: the display name is shown and the short name is searched for.
        GranteeRef[] granteeRefs = (GranteeRef[]) adp.getClassProperty("GranteeList");
        String index = request.getParameter("op");
        int stateIndex = Integer.parseInt(index);
        if (granteeRefs != null) {
            GranteeRef granteeRef = granteeRefs[0];
            String displayName = granteeRef.DisplayName;
            String shortName = granteeRef.ShortName;
            state.propValues[stateIndex] = displayName;
            state.propSpecialValues[stateIndex] = shortName;
        }
    }

    /**
     * Reads the template property items from the request.
     *
     * @param request the request
     * @throws Exception the exception
     */
    protected void getTemplatePropItems(HttpServletRequest request) throws Exception {
        // Walks every posted parameter; only names starting with prop_ are criterion rows.
        Enumeration parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String key = (String) parameters.nextElement();
            if (key.startsWith("prop_")) {
                // For example "prop_typedate_2_editable" gives [prop, typedate, 2, editable]: type
                // typedate, row 2.
                String[] keyParts = WcmStringEditor.tokenizeToArray(key, "_");
                int numKeys = keyParts.length;
                String dataType = keyParts[1];
                String propertyIndex = keyParts[2];
                String value = request.getParameter(key);
                int i = Integer.parseInt(propertyIndex);
                // A value_<index> box comes only from an XML choice list row; its text is
                // validated and becomes the row's special value.
                String tempValue = request.getParameter("value_" + propertyIndex);
                if (tempValue != null) {
                    state.propSpecialValues[i] = validateValue(request, dateLocale, dataType, key, tempValue);
                }
                // Only four-part names with a non-empty value are validated. _HASCVL rows (five
                // parts) keep their "value|position" string as posted, and empty strings are
                // stored unchanged.
                if ((numKeys < 5) && (!value.equals(""))) {
                    value = validateValue(request, dateLocale, dataType, key, value);
                }
                state.propValues[i] = value;
                String operator = request.getParameter("oper_" + propertyIndex);
                if (operator != null) {
                    // In full mode each row has its own operator; otherwise the single filter
                    // property operator is updated.
                    if (state.showFull) {
                        state.operators[i] = operator;
                    } else {
                        state.filterpropOper = operator;
                    }
                }
            }
        }
    }

    private String validateValue(HttpServletRequest request, Locale dateLocale, String dataType, String key, String value)
            throws Exception {
        // Dates are read back from the date control fields under the same key, ignoring the value
        // argument, and returned as an ISO string.
        if (dataType.equals("typedate")) {
            return DateTimeControl.getISODate(dateLocale, request, key, false);
        } else if (dataType.equals("typedouble")) {
            return WcmValidate.validateDouble(value, null, null, locale);
        } else {
            // Long, GUID and object values come back from the validators; every other type,
            // strings included, is returned as posted.
            if (dataType.equals("typelong")) {
                value = WcmValidate.validateInteger(value, null, null, locale);
            }
            if ((dataType.equals("typeguid")) || (dataType.equals("typeobject"))) {
                value = WcmValidate.validateGUID(value, locale);
            }
        }
        return value;
    }

    /**
     * Reads property list from request
     *
     * @throws Exception the exception
     */
    protected void readPropData(HttpServletRequest request) throws Exception {
        // A collapsed form posts no criteria, so the state keeps its previous values.
        if (!state.collapsed) {
            String[] checkboxes = request.getParameterValues("checkbox");
            if (checkboxes != null) {
                // The ticked checkboxes replace the previous set; none ticked gives an empty set,
                // not null.
                state.checkBoxes = new HashSet(Arrays.asList(checkboxes));
            } else {
                state.checkBoxes = new HashSet();
            }
            getTemplatePropItems(request);
            // The maximum result count comes from the query preferences, not from the form.
            state.maxResults = state.query.getMaxResults();
            state.contentContains = request.getParameter("documentcontains");
            // With a fixed object type the subclass setting is not read from the form.
            if (!state.setObjectType) {
                String includesubclasses = request.getParameter("includeSubclasses");
                state.includeSubclasses = (includesubclasses != null) && (includesubclasses.equals("on"));
            }
            // The version option is replaced only when posted; a non-numeric value throws
            // NumberFormatException.
            String versionCriteria = request.getParameter("versionOptionSelect");
            if (versionCriteria != null) {
                state.version = Integer.parseInt(versionCriteria);
            }
        }
    }

    /**
     * On change object type event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onChangeObjectType(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The chosen type is kept under FILTER_TYPE_KEY, the results are dropped, and the store
        // and folder scope are saved before the state is discarded.
        String objectType = request.getParameter("objectClassSelect");
        setModuleProperty(FILTER_TYPE_KEY, objectType);
        this.state.results = null;
        String saveObjectStore = this.state.objectStoreName;
        String saveFolderName = this.state.folderPath;
        String saveFolderID = this.state.folderID;
        setModuleProperty(STATE_KEY, null);
        // With the stored state cleared, loadState builds a new state for the new type in the same
        // store; it is read back from the module property, and the folder scope is put back on it.
        loadState(objectType, saveObjectStore);
        this.state = (SimpleSearchState) getModuleProperty(STATE_KEY);
        this.state.folderPath = saveFolderName;
        this.state.folderID = saveFolderID;
    }

    private static String mimeStringWildCard(String value) {
        if (value.indexOf("*") >= 0) {
            return WcmStringEditor.replace(value, "*", "%", true);
        }
        return value;
    }

    /**
     * Any "*" makes the condition a like match; otherwise an exact eq match.
     */
    private static String operationWildCard(String mimeType) {
        if (mimeType.indexOf("*") >= 0) {
            return "like";
        }
        return "eq";
    }

    private FilterData makeStatement() throws Exception {
        FilterData filter = new FilterData();
        // This flag is static on FilterData, so setting it here affects every filter built
        // afterwards.
        FilterData.quotesRequiredForContentPhraseSearch = WcmConfiguration.getBootstrapPrefs()
                .getQuotesRequiredForContentPhraseSearch();
        // Whether the store is enabled for cascade decides the cascade flag on the filter.
        boolean isCascade = CBRSearchCompatibilityUtil.isObjectStoreEnabledForCascade(ds.getServerCredentials().getSession(),
                state.objectStoreName);
        filter.setIsCascade(isCascade);
        filter.setLocale(locale);
        filter.setObjectStoreName(state.objectStoreName);
        WcmObjectStorePrefs osp = this.config.getObjectStorePrefs(state.objectStoreName);
        // len first counts the select properties; the folder and custom object branches reuse it
        // for the query property count.
        int len = 0;
        if (state.selectProps != null) {
            len = state.selectProps.size();
        }
        String sFolderNameProperty = osp.getFolderNameProperty();
        String sDocumentNameProperty = osp.getDocumentNameProperty();
        String sCustomObjectNameProperty = osp.getCustomObjectNameProperty();
        String[] properties = state.query.getProperties();
        String curType = null;
        if (state.objectType.equals(OBJTYPE_DOCUMENT)) {
            curType = "DOCUMENT";
            // One MIME type becomes a single condition. Several become a group: a begin clause for
            // the first, plain conditions for the middle ones, an end clause for the last. For
            // three types: begin [0], plain [1], end [2].
            if ((searchMimeTypes != null) && (searchMimeTypes.length > 0)) {
                int mimelen = searchMimeTypes.length;
                String mimeType = searchMimeTypes[0];
                if (mimelen == 1) {
                    filter.addProp(curType, "MimeType", TYPE_STRING, operationWildCard(mimeType),
                            "or", mimeStringWildCard(mimeType));
                } else {
                    filter.addPropBeginClause(curType, "MimeType", TYPE_STRING,
                            operationWildCard(mimeType), "or", mimeStringWildCard(mimeType));
                    for (int i = 1; i <= (mimelen - 2); i++) {
                        mimeType = searchMimeTypes[i];
                        filter.addProp(curType, "MimeType", TYPE_STRING,
                                operationWildCard(mimeType), "or", mimeStringWildCard(mimeType));
                    }
                    mimeType = searchMimeTypes[mimelen - 1];
                    filter.addPropEndClause(curType, "MimeType", TYPE_STRING,
                            operationWildCard(mimeType), "or", mimeStringWildCard(mimeType));
                }
            } else {
                // With no MIME types the search is left to the addBrowseDocFilter hook, which adds
                // nothing in this class.
                addBrowseDocFilter(filter);
            }
            // The version filter applies only without a folder scope: version 0 adds VersionStatus
            // eq 1, version 1 adds IsCurrentVersion eq true, and any other value, such as the 2
            // set by loadState, adds none.
            if ((state.folderID == null) || (state.folderID.length() == 0)) {
                if (state.version == 0) {
                    filter.addProp(curType, "VersionStatus", "type", "eq", null, "1");
                } else if (state.version == 1) {
                    filter.addProp(curType, "IsCurrentVersion", "typeboolean", "eq", null, "true");
                }
            }
            // The name property is selected first, then the select properties,
            // CompoundDocumentState and the extra document properties.
            filter.addSelectProp(curType, sDocumentNameProperty);
            for (int i = 0; i < len; i++) {
                String selectProp = (String) state.selectProps.get(i);
                if ((selectProp != null) && (selectProp.length() > 0)) {
                    filter.addSelectProp(curType, selectProp);
                }
            }
            filter.addSelectProp(curType, "CompoundDocumentState");
            addAdditionalDocumentProps(filter);
        } else if (state.objectType.equals(OBJTYPE_FOLDER)) {
            curType = "folder";
            // Folders select their name property and ContainerType, and grouped container-type
            // conditions are built like the MIME types.
            filter.addSelectProp(curType, sFolderNameProperty);
            filter.addSelectProp(curType, "ContainerType");
            len = properties.length;
            if ((searchContainerTypes != null) && (searchContainerTypes.length > 0)) {
                int contentlen = searchContainerTypes.length;
                if (contentlen == 1) {
                    filter.addProp(curType, "ContainerType", TYPE_STRING,
                            operationWildCard(searchContainerTypes[0]), "or", mimeStringWildCard(searchContainerTypes[0]));
                } else {
                    filter.addPropBeginClause(curType, "ContainerType", TYPE_STRING,
                            operationWildCard(searchContainerTypes[0]), "or", mimeStringWildCard(searchContainerTypes[0]));
                    for (int i = 1; i <= (contentlen - 2); i++) {
                        filter.addProp(curType, "ContainerType", TYPE_STRING,
                                operationWildCard(searchContainerTypes[i]), "or", mimeStringWildCard(searchContainerTypes[i]));
                    }
                    filter.addPropEndClause(curType, "ContainerType", TYPE_STRING,
                            operationWildCard(searchContainerTypes[contentlen - 1]), "or",
                            mimeStringWildCard(searchContainerTypes[contentlen - 1]));
                }
            }
            // Hidden containers are always excluded from folder results.
            filter.addProp(curType, "IsHiddenContainer", "typeboolean", "eq", "and", "false");
            if (state.selectProps != null) {
                int size = state.selectProps.size();
                for (int i = 0; i < size; i++) {
                    String selectProp = (String) state.selectProps.get(i);
                    if ((selectProp != null) && (selectProp.length() > 0)) {
                        filter.addSelectProp(curType, selectProp);
                    }
                }
            }
        } else if (state.objectType.equals(OBJTYPE_CUSTOM_OBJECT)) {
            curType = "customobject";
            // Custom objects select the detailed and magazine properties from the store
            // preferences and every query property, rather than state.selectProps.
            filter.addSelectProp(curType, sCustomObjectNameProperty);
            int preflen = osp.getDetailedPropsForCustomObject().length;
            for (int i = 0; i < preflen; i++) {
                filter.addSelectProp(curType, osp.getDetailedPropsForCustomObject()[i]);
            }
            preflen = osp.getMagazinePropsForCustomObject().length;
            for (int i = 0; i < preflen; i++) {
                filter.addSelectProp(curType, osp.getMagazinePropsForCustomObject()[i]);
            }
            len = properties.length;
            for (int i = 0; i < len; i++) {
                if ((properties[i] != null) && (properties[i].length() > 0)) {
                    filter.addSelectProp(curType, properties[i]);
                }
            }
            // The custom object type condition and column are used only when the store enables
            // custom object types.
            if (osp.getCustomObjectTypeEnabled()) {
                if ((searchCustomObjectTypes != null) && (searchCustomObjectTypes.length > 0)) {
                    int contentlen = searchCustomObjectTypes.length;
                    if (contentlen == 1) {
                        filter.addProp(curType, "CustomObjectType", TYPE_STRING,
                                operationWildCard(searchCustomObjectTypes[0]), "or",
                                mimeStringWildCard(searchCustomObjectTypes[0]));
                    } else {
                        filter.addPropBeginClause(curType, "CustomObjectType", TYPE_STRING,
                                operationWildCard(searchCustomObjectTypes[0]), "or",
                                mimeStringWildCard(searchCustomObjectTypes[0]));
                        for (int i = 1; i <= (contentlen - 2); i++) {
                            filter.addProp(curType, "CustomObjectType", TYPE_STRING,
                                    operationWildCard(searchCustomObjectTypes[i]), "or",
                                    mimeStringWildCard(searchCustomObjectTypes[i]));
                        }
                        filter.addPropEndClause(curType, "CustomObjectType", TYPE_STRING,
                                operationWildCard(searchCustomObjectTypes[contentlen - 1]), "or",
                                mimeStringWildCard(searchCustomObjectTypes[contentlen - 1]));
                    }
                }
                filter.addSelectProp(curType, "CustomObjectType");
            }
        }
        // The query's sort property is a position parsed on every pass; "0" orders by
        // properties[0]. A non-numeric value throws NumberFormatException.
        for (int i = 0; i < properties.length; i++) {
            if ((state.query.getSortProp() != null) && (Integer.parseInt(state.query.getSortProp()) == i) && (properties[i] != null)
                    && (properties[i].length() > 0)) {
                filter.setOrderBy(curType, properties[i]);
            }
        }
        // A folder scope searches its subfolders too, unless foldersearchstring is set.
        if ((state.folderID != null) && (state.folderID.length() > 0)) {
            filter.setFolderIncludeSubfolders(true);
            if ((foldersearchstring != null) && (foldersearchstring.length() > 0)) {
                filter.setFolderIncludeSubfolders(false);
            }
            filter.setFolderName(state.folderID);
        }
        // Property rows are added first; the result says whether any row gave a usable criterion.
        boolean validSearchParams = processPropertyCriteria(properties, filter, curType);
        // The class id is preferred; without one the class name is used.
        String queryFilterClassValue = state.filterClassID;
        if ((queryFilterClassValue == null) || (queryFilterClassValue.length() == 0)) {
            queryFilterClassValue = state.filterClassValue;
        }
        boolean userClassFilter = (state.filterClassValue != null) && (state.filterClassValue.length() != 0);
        // A class makes the search valid on its own. With the class row hidden the subclass
        // setting comes from the query preferences ("1" gives yes); with it shown it comes from
        // the checkbox.
        if (userClassFilter) {
            if (!renderFilterClass()) {
                String subClasses = state.query.getFilterClassIncludeSubclasses();
                filter.setFilterClass(curType, queryFilterClassValue, "and", (subClasses != null) && (subClasses.equals("1"))
                        ? "yes" : "no");
            } else {
                filter.setFilterClass(curType, queryFilterClassValue, "and", state.includeSubclasses ? "yes" : "no");
            }
            validSearchParams = true;
        }
        filter.setMaxResults(curType, String.valueOf(state.maxResults));
        // Content text is used only when the query shows the phrase field and the text is not
        // blank. The "near" scope takes the range, for example range 5 gives "near/5", and
        // contentAndOr "1" joins with or.
        if ((state.query.getPhraseShow() != null) && (state.query.getPhraseShow().equals("1"))
                && (state.contentContains != null) && (state.contentContains.length() > 0)) {
            String whitetest = state.contentContains.trim();
            if ((whitetest != null) && (whitetest.length() > 0)) {
                validSearchParams = true;
                String scope = this.userPrefs.getSearchScope();
                int range = this.userPrefs.getRange();
                if ((scope != null) && (scope.equalsIgnoreCase("near")) && (range != 0)) {
                    scope = scope + "/" + range;
                }
                String contentAndOr = state.query.getContentAndOr();
                if ((contentAndOr != null) && (contentAndOr.equals("1"))) {
                    filter.setContentData(curType, state.contentContains, "or", scope);
                } else {
                    filter.setContentData(curType, state.contentContains, "and", scope);
                }
            } else {
                // Whitespace-only content text is cleared, not searched.
                state.contentContains = null;
            }
        }
        if (processCheckboxes(filter, state, curType)) {
            validSearchParams = true;
        }
        // With nothing to search on, null tells doSearch to show the warning; the filter page
        // still searches without criteria.
        if ((!validSearchParams) && (!filterPage)) {
            return null;
        }
        return filter;
    }

    private boolean processCheckboxes(FilterData filter, SimpleSearchState state, String curType) throws Exception {
        // Returns false only when no checkbox set was ever read or the criteria were cleared.
        if (state.checkBoxes == null) {
            return false;
        }
        Iterator it = null;
        List andOptions = new ArrayList();
        List orOptions = new ArrayList();
        // Each checkbox value is a position in the global search options list; for example "3"
        // selects allSearchOptions.get(3).
        List allSearchOptions = SearchConfig.getAllSearchOptions();
        for (it = state.checkBoxes.iterator(); it.hasNext();) {
            String checkBox = (String) it.next();
            int i = Integer.parseInt(checkBox);
            SearchConfig.SearchOption op = (SearchConfig.SearchOption) allSearchOptions.get(i);
            String join = op.getJoin();
            // Options whose join is "and" each become their own and-joined condition; all others
            // are gathered into one OR group.
            if ((join != null) && (join.equals("and"))) {
                andOptions.add(op);
            } else {
                orOptions.add(op);
            }
        }
        int s2 = andOptions.size();
        for (int i = 0; i < s2; i++) {
            SearchConfig.SearchOption option = (SearchConfig.SearchOption) andOptions.get(i);
            String prop = option.getSymname();
            String op = option.getOperator();
            String type = option.getType();
            String value = this.processMacro(option.getValue());
            filter.addProp(curType, prop, type, op, "and", value);
        }
        int orOptionsSize = orOptions.size();
        for (int i = 0; i < orOptionsSize; i++) {
            SearchConfig.SearchOption option = (SearchConfig.SearchOption) orOptions.get(i);
            String prop = option.getSymname();
            String op = option.getOperator();
            String type = option.getType();
            String value = this.processMacro(option.getValue());
            // An OR option contributes its MIME types plus its own value; an option with neither
            // is skipped.
            Set mimeTypes = option.getMimeTypes();
            List mimeTypesList = new ArrayList();
            if (mimeTypes != null) {
                Iterator mimeTypeIterator = mimeTypes.iterator();
                while (mimeTypeIterator.hasNext()) {
                    String mimeTypeValue = (String) mimeTypeIterator.next();
                    mimeTypesList.add(mimeTypeValue);
                }
            }
            if ((value != null) && (value.length() > 0)) {
                mimeTypesList.add(value);
            }
            if (mimeTypesList == null || mimeTypesList.size() == 0) {
                continue;
            }
            // A single OR option with a single value becomes a plain and-joined condition, and the
            // method returns at once.
            if ((orOptionsSize == 1) && (mimeTypesList.size() == 1)) {
                filter.addProp(curType, prop, type, op, "and", (String) mimeTypesList.get(0));
                return true;
            }
            int mimeTypesSize = mimeTypesList.size();
            for (int j = 0; j < mimeTypesSize; j++) {
                // The first and last members of the group are found from i + j. For one option
                // with two values: j=0 begins the group, and j=1 equals 1 + 2 - 2, so it ends it.
                boolean isFirst = (i + j) == 0;
                boolean isLast = (i + j) == (orOptionsSize + mimeTypesSize - 2);
                String propValue = (String) mimeTypesList.get(j);
                if (isFirst) {
                    filter.addPropBeginClause(curType, prop, type, op, "and", propValue);
                } else if (isLast) {
                    filter.addPropEndClause(curType, prop, type, op, "or", propValue);
                } else {
                    filter.addProp(curType, prop, type, op, "or", propValue);
                }
            }
        }
        return true;
    }

    private String processMacro(String value) {
        if (value == null) {
            return null;
        }
        // {CURRENT_USER} becomes the signed-in user's short name.
        if (value.equals("{CURRENT_USER}")) {
            return this.ds.getServerCredentials().getUserShortName();
        }
        // "{DATE}" is followed by a sign character and a day count. For example "{DATE}-7" gives
        // today minus 7 days as an ISO string in GMT. Any sign other than '-' counts as positive.
        if (value.startsWith("{DATE}")) {
            char sign = value.charAt(6);
            String days = value.substring(7);
            int numberOfDays = Integer.parseInt(days);
            if (sign == '-') {
                numberOfDays *= -1;
            }
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, (numberOfDays));
            OptimizedDateFormat sdf = new OptimizedDateFormat(ISO_DATE_PATTERN);
            sdf.setTimeZone(WcmDateUtil.TIME_ZONE_GMT);
            return sdf.format(c.getTime());
        }
        return value;
    }

    private boolean processPropertyCriteria(String[] properties, FilterData filter, String curType) throws Exception {
        boolean validSearchParams = false;
        int len = properties.length;
        String[] operators = state.operators;
        String[] propertiesAndValues = state.query.getPropertiesAndValues();
        // Missing or short join settings default to "and" for every row.
        if ((propertiesAndValues == null) || (propertiesAndValues.length < len)) {
            propertiesAndValues = new String[len];
            for (int i = 0; i < len; i++) {
                propertiesAndValues[i] = "and";
            }
        }
        for (int i = 0; i < len; i++) {
            String currentProperty = properties[i];
            if ((currentProperty != null) && (currentProperty.length() > 0)) {
                String propValue = state.propValues[i];
                String specialValue = state.propSpecialValues[i];
                String oper;
                boolean hcvl;
                String hasCVL;
                List choiceList;
                // In collapsed filter-page mode every row uses the single filter property's
                // operator, choice-list flags and list.
                if ((!state.showFull) && (filterPage)) {
                    oper = state.filterpropOper;
                    hcvl = state.filterpropHcvl;
                    hasCVL = state.query.getFilterpropHasCVL();
                    choiceList = state.filterpropChoiceList;
                } else {
                    oper = operators[i];
                    hcvl = state.hcvls[i];
                    hasCVL = state.query.getPropertiesHasCVL()[i];
                    choiceList = state.propChoiceLists[i];
                }
                // Only "is null" (7) and "is not null" (8) are kept without a value; any other row
                // with neither a value nor a special value is skipped.
                int operInt = Integer.parseInt(oper);
                // Only "is null" (7) and "is not null" (8) are used without a value
                if ((operInt != 8) && (operInt != 7)) {
                    if ((propValue == null) || (propValue.length() <= 0)) {
                        if ((specialValue == null) || (specialValue.length() <= 0)) {
                            continue;
                        }
                    }
                }
                validSearchParams = true;
                String join = "and";
                // Row i is joined by the and/or chosen after row i-1, and row 0 always uses "and".
                // For example ["or", "and"] joins row 1 with or.
                if (i >= 1) {
                    join = propertiesAndValues[i - 1];
                }
                String filterOper = "eq";
                String propType = "type";
                // Operator codes map to filter operators; an unknown code stays "eq".
                switch (operInt) {
                case 0:
                    filterOper = "eq";
                    break;
                case 1:
                    filterOper = "gt";
                    break;
                case 2:
                    filterOper = "lt";
                    break;
                case 3:
                    filterOper = "neq";
                    break;
                case 4:
                    filterOper = "gte";
                    break;
                case 5:
                    filterOper = "lte";
                    break;
                case 6:
                case 10:
                case 11:
                    filterOper = "like";
                    break;
                case 7:
                    filterOper = "isnull";
                    break;
                case 8:
                    filterOper = "isnotnull";
                    break;
                case 9:
                    filterOper = "in";
                    break;
                }
                String propSymName = currentProperty;
                if ((!state.showFull) && (filterPage)) {
                    propSymName = state.query.getFilterprop();
                }
                String type = state.propTypes[i];
                boolean isObject = false;
                boolean isDate = false;
                if ((!state.showFull) && (filterPage)) {
                    type = state.query.getFilterpropType();
                }
                // Type "8" is a string, "7" an object and "3" a date; any other type uses the
                // generic "type".
                if ((type != null) && (type.equals("8"))) {
                    propType = TYPE_STRING;
                } else if ((type != null) && (type.equals("7"))) {
                    propType = "typeobject";
                    isObject = true;
                } else if ((type != null) && (type.equals("3"))) {
                    isDate = true;
                }
                boolean userListProp = (propSymName.equals("Creator"))
                        || (propSymName.equals("Owner"))
                        || (propSymName.equals("LastModifier"));
                String searchValue = null;
                // VersionSeries and plain rows search the typed value. User, object and
                // choice-list-id rows search the special value: the short name, id or choice
                // value.
                if ((isObject) && (propSymName.equals("VersionSeries"))) {
                    searchValue = propValue;
                } else if ((!userListProp) && (!isObject) && (!hcvl)) {
                    searchValue = propValue;
                } else {
                    searchValue = specialValue;
                }
                // For choice-list properties a special value wins; otherwise the selected list box
                // value goes through getCVLlistboxValue.
                if ((hasCVL != null) && (!hasCVL.equals("2")) && (!hcvl)) {
                    if (specialValue != null) {
                        searchValue = specialValue;
                    } else if (choiceList != null) {
                        searchValue = getCVLlistboxValue(searchValue);
                    }
                }
                // Wildcards are added per operator: 6 gives %v%, 10 gives v%, 11 gives %v. For
                // example "inv" with operator 10 becomes "inv%".
                if (operInt == 6) {
                    searchValue = "%" + searchValue + "%";
                } else if (operInt == 10) {
                    searchValue = searchValue + "%";
                } else if (operInt == 11) {
                    searchValue = "%" + searchValue;
                }
                // Formatting the date sets the format's calendar to it, and adding 24 hours gives
                // date2, the next day. Equal becomes the range [D, D+24h), greater than becomes >=
                // D+24h, not equal becomes < D or >= D+24h, and <= becomes < D+24h.
                if (isDate) {
                    Date d = WcmDateUtil.convertW3CDateToDate(searchValue);
                    DateFormat sdt = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                    sdt.format(d);
                    Calendar c = sdt.getCalendar();
                    c.add(Calendar.HOUR, (24));
                    OptimizedDateFormat sdf = new OptimizedDateFormat(ISO_DATE_PATTERN);
                    sdf.setTimeZone(WcmDateUtil.TIME_ZONE_GMT);
                    String date2 = sdf.format(c.getTime());
                    switch (Integer.parseInt(oper)) {
                    case 0:
                        filter.addPropBeginClause(curType, propSymName, propType, "gte", join, searchValue);
                        filter.addPropEndClause(curType, propSymName, propType, "lt", "and", date2);
                        break;
                    case 1:
                        filter.addProp(curType, propSymName, propType, "gte", join, date2);
                        break;
                    case 3:
                        filter.addPropBeginClause(curType, propSymName, propType, "lt", join, searchValue);
                        filter.addPropEndClause(curType, propSymName, propType, "gte", "or", date2);
                        break;
                    case 5:
                        filter.addProp(curType, propSymName, propType, "lt", join, date2);
                        break;
                    default:
                        filter.addProp(curType, propSymName, propType, filterOper, join, searchValue);
                        break;
                    }
                } else {
                    filter.addProp(curType, propSymName, propType, filterOper, join, searchValue);
                }
            }
        }
        return validSearchParams;
    }

    /**
     * Handles action on select object.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The form is read first. The row index travels to the picker as selectEventCommand and
        // comes back to onSetObject.
        readPropData(request);
        String id = request.getParameter("choiceId");
        String sTargetUrl = WcmUi.encodeWindowId(controller.getWindowId(), this.getBasePath() + "/operations/WcmSelectObject.jsp");
        WcmURLBuilder url = new WcmURLBuilder(getPageUrl(sTargetUrl, null));
        url.addParameter("showTabs", "false");
        String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl());
        WcmURLBuilder closeurl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), this.getBasePath()
                + "/WcmCloseWindow.jsp"));
        closeurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(closeurl.toString()));
        url.addParameter("selectEventTarget", this.getName());
        // The module name is remembered, so onSetObject can build a refresh URL that targets this
        // module.
        setModuleProperty("eventTarget", this.getName());
        url.addParameter("selectEventName", "SetObject");
        url.addParameter("objectStoreName", state.objectStoreName, true);
        url.addParameter("selectEventCommand", id);
        url.addParameter("windowIdMode", "CREATE_POPUP");
        String destinationUrl = url.toString();
        controller.openPopup(destinationUrl);
    }

    /**
     * On set object event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSetObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String sObjectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String sId = request.getParameter("id");
        String sVsId = request.getParameter("vsId");
        String sNameValue = request.getParameter("label");
        String sIndex = request.getParameter("selectEventCommand");
        // "current" and "release" are turned into the current or current major version document id
        // of the chosen version series.
        if (sId.equals("current")) {
            sId = this.adp.getCurrentVersionDocID(sObjectStoreName, sVsId);
        } else if (sId.equals("release")) {
            sId = this.adp.getCurrentMajorVersionDocID(sObjectStoreName, sVsId);
        }
        int index = Integer.parseInt(sIndex);
        // The decoded label is shown in the row; the id is what the query searches for.
        state.propValues[index] = (WcmEncodingUtil.decodeLabel(sNameValue));
        state.propSpecialValues[index] = (sId);
        WcmURLBuilder closeurl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), this.getBasePath()
                + "/WcmCloseWindow.jsp"));
        // Redirects back to this page with a dummy event for this module; a window other than the
        // main window is passed on as windowId.
        String refreshUrl = this.getBaseUrl() + "?" + "eventTarget" + "=" + getModuleProperty("eventTarget") + "&"
                + "eventName" + "=" + "dummy";
        String windowId = controller.getWindowId();
        if (!windowId.equals("mainWindow")) {
            refreshUrl = refreshUrl + "&" + "windowId" + "=" + windowId;
        }
        closeurl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        response.sendRedirect(refreshUrl);
    }

    /**
     * On execute search event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onExecuteSearch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The select properties are fixed before the form is read; the list returns to page 1 for
        // the new result set.
        configSelectProps();
        this.listView.setCurrentPage(1);
        readPropData(request);
        doSearch();
        // Whether the criteria stay visible after a search follows the user preference; a clone is
        // stored for printing.
        state.collapsed = !this.userPrefs.getShowCriteriaOnResults();
        setModuleProperty(PRINT_STATE_KEY, state.clone());
    }

    /**
     * Adds the browse doc filter.
     *
     * @param filter the filter
     * @throws Exception the exception
     */
    protected void addBrowseDocFilter(FilterData filter) throws Exception {
    }

    /**
     * Does the search.
     *
     * @throws Exception the exception
     */
    protected void doSearch() throws Exception {
        // With no usable criteria the user is redirected to the warning prompt and the old results
        // stay.
        FilterData resultsData = makeStatement();
        if (resultsData == null) {
            sendWarningMsg();
            return;
        }
        iaLogger.debug(DebugLevel.HIGH, "Simple Search - executing the query...");
        state.results = dp.getFilterDataResults(resultsData);
        iaLogger.debug(DebugLevel.HIGH, "Simple Search - query completed.");
    }

    /**
     * Gets the form name.
     *
     * @return the form name
     */
    public String getFormName() {
        // Must match the form id that the event and submit URLs in this module use.
        return "simpleSearchForm";
    }

    private void sendWarningMsg() throws Exception {
        String objTypeString = null;
        // The warning names the object type being searched.
        if (state.objectType.equals(OBJTYPE_DOCUMENT)) {
            objTypeString = wsDocument.toString(locale);
        } else if (state.objectType.equals(OBJTYPE_FOLDER)) {
            objTypeString = wsFolder.toString(locale);
        }
        if (state.objectType.equals(OBJTYPE_CUSTOM_OBJECT)) {
            objTypeString = wsCustomObject.toString(locale);
        }
        String windowId = controller.getWindowId();
        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(windowId, this.getBasePath()
                + "/operations/WcmWarningPrompt.jsp"));
        url.addParameter("title", wsWarningTitle.toString(locale), true);
        url.addParameter("type", wsSecondaryTitle.toString(locale));
        url.addParameter("path", wsPathTitle.toString(locale), true);
        url.addParameter("pathValue", objTypeString, true);
        url.addParameter("warning", wsWarning.toString(locale), true);
        // The prompt returns to this page; continuing fires the Update event on this module.
        url.addParameter("returnUrl", WcmUi.encodeWindowId(windowId, this.getBaseUrl()));
        WcmURLBuilder continueUrl = new WcmURLBuilder(WcmUi.encodeWindowId(windowId, this.getBaseUrl()));
        url.addParameter("selectEventTarget", this.getName());
        url.addParameter("selectEventName", "Update");
        url.addParameter("selectUrl", continueUrl.toString());
        controller.sendRedirect(url.toString());
    }

    /**
     * Load state.
     *
     * @param objectType the object type
     * @param objectStoreName the object store name
     * @return the simple search state
     * @throws Exception the exception
     */
    public SimpleSearchState loadState(String objectType, String objectStoreName) throws Exception {
        // The stored state is reused unless a different non-empty store is requested, a different
        // object type is requested, or a newer preferences save exists.
        SimpleSearchState pageState = (SimpleSearchState) getModuleProperty(STATE_KEY);
        if ((objectStoreName != null) && (objectStoreName.length() != 0) && (pageState != null)) {
            if (!objectStoreName.equals(pageState.objectStoreName)) {
                pageState = null;
            } else if ((objectType != null) && (pageState.objectType != null) && (!objectType.equals(pageState.objectType))) {
                pageState = null;
            }
        }
        // each save of the preferences leaves a value of its own: each search module (the Search
        // page's, a Search portlet's) builds its state again until it has taken that save up
        Object updatePrefs = ds.getValue(UPDATE_SEARCH_PREFS_KEY + filterPage);
        if (updatePrefs != null && !updatePrefs.equals(getModuleProperty(UPDATE_SEARCH_PREFS_KEY))) {
            pageState = null;
        }
        if (pageState == null) {
            pageState = new SimpleSearchState();
            // A new state takes the requested store or the preferred one, and loads the query
            // preferences for the requested type, or for the preferred type with documents as the
            // default.
            if ((objectStoreName != null) && (objectStoreName.length() != 0)) {
                pageState.objectStoreName = objectStoreName;
            } else {
                pageState.objectStoreName = this.userPrefs.getSearchInObjectStore();
            }
            String prefsObjectType = userPrefs.getSearchInObjectType();
            if (objectType != null) {
                pageState.query = this.userPrefs.getUserQueryPrefs(pageState.objectStoreName, Integer.parseInt(objectType),
                        filterPage);
                pageState.objectType = objectType;
            } else if (prefsObjectType.equals(OBJTYPE_CUSTOM_OBJECT)) {
                pageState.query = this.userPrefs.getUserQueryPrefs(pageState.objectStoreName, CUSTOM_OBJECT,
                        filterPage);
                pageState.objectType = OBJTYPE_CUSTOM_OBJECT;
            } else if (prefsObjectType.equals(OBJTYPE_FOLDER)) {
                pageState.query = this.userPrefs.getUserQueryPrefs(pageState.objectStoreName, FOLDER,
                        filterPage);
                pageState.objectType = OBJTYPE_FOLDER;
            } else {
                pageState.query = this.userPrefs.getUserQueryPrefs(pageState.objectStoreName, DOCUMENT,
                        filterPage);
                pageState.objectType = OBJTYPE_DOCUMENT;
            }
            pageState.folderPath = this.userPrefs.getSearchInFolderName();
            pageState.folderID = this.userPrefs.getSearchInFolderId();
            // A non-empty requested type wins; otherwise the preferred type string is used.
            if ((objectType != null) && (objectType.length() > 0)) {
                pageState.objectType = objectType;
            } else {
                pageState.objectType = prefsObjectType;
            }
            // A preferred folder sets version option 2, which adds no version condition; otherwise
            // the query default applies.
            if ((pageState.folderPath != null) && (pageState.folderPath.length() != 0)) {
                pageState.version = 2;
            } else {
                pageState.version = pageState.query.getDefaultVersionOption();
            }
            pageState.contentContains = null;
            // The state always has five criterion rows; missing multi-value flags default to "2"
            // (single) and missing types to "8" (string).
            pageState.propValues = new String[5];
            pageState.propSpecialValues = new String[5];
            // The operators are cloned, so editing them does not change the preference arrays.
            pageState.operators = pageState.query.getPropertiesOpers().clone();
            pageState.multiValues = new String[5];
            String[] multiValueProps = pageState.query.getPropertiesMultiValue();
            int len = 0;
            if (multiValueProps != null) {
                len = multiValueProps.length;
            }
            for (int i = 0; i < 5; i++) {
                if ((multiValueProps == null) || (i >= len) || (multiValueProps[i] == null)) {
                    pageState.multiValues[i] = "2";
                } else {
                    pageState.multiValues[i] = multiValueProps[i];
                }
            }
            pageState.propTypes = new String[5];
            String[] queryPropTypes = pageState.query.getPropertiesTypes();
            int queryPropTypesLength = 0;
            if (queryPropTypes != null) {
                queryPropTypesLength = queryPropTypes.length;
            }
            for (int i = 0; i < 5; i++) {
                if ((queryPropTypes == null) || (i >= queryPropTypesLength) || (queryPropTypes[i] == null)) {
                    pageState.propTypes[i] = "8";
                } else {
                    pageState.propTypes[i] = queryPropTypes[i];
                }
            }
            // Marking lists need the store, opened with the server credentials.
            ObjectStore objectStore = ObjectFactory.getObjectStore(pageState.objectStoreName,
                    this.ds.getServerCredentials().getSession());
            WcmSearchUtil.configFilterPropMarkingList(pageState, objectStore);
            WcmSearchUtil.configMarkingLists(pageState, objectStore);
            pageState.filterpropOper = pageState.query.getFilterpropOper();
            pageState.filterClassValue = pageState.query.getFilterClassName();
            pageState.filterClassSymName = pageState.query.getFilterClassSymName();
            pageState.filterClassID = pageState.query.getFilterClassID();
            String includeSubClasses = pageState.query.getFilterClassIncludeSubclasses();
            pageState.includeSubclasses = (includeSubClasses != null) && (includeSubClasses.equals("1"));
            if (pageState.objectType.equals(OBJTYPE_DOCUMENT)) {
                String relevancyShow = this.userPrefs.getRelevancyShow();
                pageState.relevancyShow = (relevancyShow != null) && (relevancyShow.equals("1"));
            }
            pageState.collapsed = false;
            pageState.showFull = true;
            pageState.showHideCriteriaLink = false;
            pageState.setObjectType = false;
            // Stored before the sort is cleared; a new state also drops any user sort column, once
            // the list view exists.
            setModuleProperty(STATE_KEY, pageState);
            if (listView != null) {
                listView.setSortColumn(null);
            }
            // Choice lists are left for loadChoiceList on the next page start.
            pageState.propChoiceLists = null;
        }
        return pageState;
    }

    private void loadChoiceList(SimpleSearchState pageState) throws Exception {
        // Only one of the two branches runs: the filter property list in filter mode, the per-row
        // lists in full mode.
        if (!pageState.showFull) {
            WcmSearchUtil.configFilterPropChoiceList(pageState, dp);
        }
        if (pageState.showFull) {
            WcmSearchUtil.configChoiceLists(pageState, dp);
        }
    }

    /**
     * Handles action on clear criteria.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onClearCriteria(HttpServletRequest request, HttpServletResponse response) throws Exception {
        clearStateCriteria();
    }

    /**
     * Clears state criteria.
     *
     * @throws Exception the exception
     */
    protected void clearStateCriteria() throws Exception {
        // The class id and subclass flag are saved to see whether the reset changes them.
        String currentClassID = state.filterClassID;
        boolean subClasses = state.includeSubclasses;
        // The row values are cleared while the arrays keep their size.
        for (int i = 0; i < state.propValues.length; i++) {
            state.propValues[i] = null;
            state.propSpecialValues[i] = null;
            state.propValues[i] = null;
        }
        state.results = null;
        state.contentContains = "";
        // Operators, class, version and subclass setting go back to the query defaults.
        state.filterpropOper = state.query.getFilterpropOper();
        state.filterClassValue = state.query.getFilterClassName();
        state.filterClassSymName = state.query.getFilterClassSymName();
        state.filterClassID = state.query.getFilterClassID();
        state.version = state.query.getDefaultVersionOption();
        state.operators = state.query.getPropertiesOpers().clone();
        String includeSubClasses = state.query.getFilterClassIncludeSubclasses();
        state.includeSubclasses = (includeSubClasses != null) && (includeSubClasses.equals("1"));
        state.collapsed = false;
        // A null checkbox set makes processCheckboxes add nothing.
        state.checkBoxes = null;
        // XML choice lists are dropped only if the reset changed the class id or the subclass
        // flag.
        if (state.isChoiceListFromXML) {
            if (((currentClassID != null) && (!currentClassID.equals(state.filterClassID)))
                    || (subClasses != state.includeSubclasses)) {
                state.classList = null;
                state.propChoiceLists = null;
                state.filterpropChoiceList = null;
            }
        }
        listView.setSortColumn(null);
        this.listView.setSortOrder(true);
    }

    /**
     * Handles action on select user.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onSelectUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The form is read first. The row index returns as selectEventCommand with the SetUser
        // event; Creator and Owner are excluded from the picker.
        readPropData(request);
        String id = request.getParameter("choiceId");
        String sURL = WcmUi.encodeWindowId(controller.getWindowId(), this.getBasePath() + "/operations/SelectGrantee.jsp");
        WcmURLBuilder url = new WcmURLBuilder(sURL);
        url.addParameter("excludeCreatorOwner", "yes");
        url.addParameter("selectEventTarget", this.getName());
        url.addParameter("selectEventName", "SetUser");
        url.addParameter("selectEventCommand", "" + id);
        url.addParameter("windowIdMode", "CREATE_POPUP");
        url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl())));
        url.addParameter("searchMode", 0);
        url.addParameter("selectionMode", 1);
        url.addParameter("title", wsChooseUserTitle.toString(locale), true);
        String chooseUserURL = url.toString();
        controller.openPopup(chooseUserURL);
    }

    /**
     * Handles action on clear user.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onClearUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Nulls both the shown label and the searched value at the posted row index.
        String id = request.getParameter("choiceId");
        int index = Integer.parseInt(id);
        state.propValues[index] = null;
        state.propSpecialValues[index] = null;
    }

    /**
     * Sets the hide filter class.
     *
     * @param value the new hide filter class
     */
    public void setHideFilterClass(boolean value) {
        this.hideFilterClass = value;
    }

    /**
     * On clear class event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onClearClass(HttpServletRequest request, HttpServletResponse response) throws Exception {
        readPropData(request);
        // With XML choice lists and a class id, the lists and every row value depended on the
        // class, so all are cleared.
        if (state.isChoiceListFromXML && (state.filterClassID != null)) {
            state.classList = null;
            state.propChoiceLists = null;
            state.filterpropChoiceList = null;
            for (int i = 0; i < state.propValues.length; i++) {
                state.propValues[i] = null;
                state.propSpecialValues[i] = null;
                state.propValues[i] = null;
            }
        }
        // The class name, symbolic name and id are always cleared.
        state.filterClassValue = null;
        state.filterClassSymName = null;
        state.filterClassID = null;
    }

    /**
     * On show search event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onShowSearch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Expands the criteria form again.
        state.collapsed = false;
    }

    /**
     * On hide search event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception the exception
     */
    public void onHideSearch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Collapses the form; render then writes only the toolbar and the results.
        state.collapsed = true;
    }

    /**
     * On get new criteria event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception if there is an error processing the user preferences request
     */
    public void onGetNewCriteria(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns from the preferences popup. The state is reloaded (rebuilt if the store, type or
        // preferences changed) and the folder scope is taken from the request.
        String objectStore = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String objectType = request.getParameter("objectType");
        state = loadState(objectType, objectStore);
        state.folderPath = WcmEncodingUtil.decodeLabel(request.getParameter("path"));
        state.folderID = request.getParameter("id");
        state.objectStoreName = objectStore;
        // A fixed object type keeps its type but loses the folder scope.
        if (setObjectType) {
            state.setObjectType = true;
            state.folderID = null;
            state.folderPath = null;
        }
        setModuleProperty(STATE_KEY, state);
        state.results = null;
        // Records the preferences value as taken up, so the next onStartPage does not rebuild the
        // state again.
        setModuleProperty(UPDATE_SEARCH_PREFS_KEY, ds.getValue(UPDATE_SEARCH_PREFS_KEY + filterPage));
    }

    private void configToolBar() throws Exception {
        // The print view anchor submits the form, so the print state holds the current values.
        String eventURL = getFormSubmitUrl("simpleSearchForm", "PrintView", null);
        WcmIconAnchor searchPrintViewAnchor = new WcmIconAnchor(eventURL, WcmCommandString.PRINTER_FRIENDLY_VIEW,
                "images/action/PrintView16.gif", locale);
        ToolBar.RightToolBar rightToolBar = topToolBar.getRightToolBar();
        rightToolBar.addAnchor(searchPrintViewAnchor);
        this.addSwitchModeLink();
        // The show/hide toggle appears only with results; its icon, event and text follow the
        // collapsed flag.
        if (state.showHideCriteriaLink) {
            String sImage = (state.collapsed) ? "images/action/ShowContents16.gif" : "images/action/HideContents16.gif";
            String sEventName = (state.collapsed) ? "ShowSearch" : "HideSearch";
            WcmString wsText = (state.collapsed) ? WcmCommandString.SHOW_SEARCH : WcmCommandString.HIDE_SEARCH;
            String sHideShowEventURL = getEventUrl(sEventName);
            topToolBar.addAnchor(sHideShowEventURL, wsText, sImage);
        }
        this.addSetAsDefaultLink();
    }

    protected void addSetAsDefaultLink() throws Exception {
        topToolBar.addAnchor(getEventUrl("SetAsDefault"), wsSetAsDefault, "images/action/SelectContainer16.gif");
    }

    protected void addSwitchModeLink() throws Exception {
        // The search template link needs both role access and a visible search template view.
        AccessRoles roles = AccessRoles.getInstance(this.ds);
        PrimaryView view = PrimaryViewConfiguration.getConfiguredPage("searchTemplateView");
        boolean hasAccess = roles.checkRoleAccess(view.getRoles()) && view.isVisible();
        if (hasAccess) {
            String eventURL = this.getGlobalEventUrl("SwitchSearchMode", "mode=2");
            topToolBar.addAnchor(eventURL, wsUseSearchTemplate, "images/type/SearchTemplate16.gif");
        }
    }

    /**
     * On set as default event.
     *
     * @param request the request
     * @param response the response
     * @throws Exception if there is a problem serving the request
     */
    public void onSetAsDefault(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Saves the current folder and store as the default search scope and persists the
        // preferences.
        this.userPrefs.setSearchInFolderName(state.folderPath);
        this.userPrefs.setSearchInFolderId(state.folderID);
        this.userPrefs.setSearchInObjectStore(state.objectStoreName);
        this.config.saveUserPreferences();
    }

    /**
     * Gets simple search result list view.
     *
     * @return the simple search result list view
     */
    public SimpleSearchResultsListView getSimpleSearchResultsListView() {
        return this.listView;
    }

    /**
     * Gets the search object store.
     *
     * @return the search object store
     */
    public String getSearchObjectStore() {
        // Returns the store of the query preferences, which can differ from state.objectStoreName
        // after Search In.
        if (state != null) {
            return state.query.getObjectStoreName();
        }
        return null;
    }

    /**
     * Configures additional properties to be retrieved with query.
     *
     * @param filterData data used to query document objects
     *
     * @throws Exception if there is a problem serving the request
     */
    protected void addAdditionalDocumentProps(FilterData filterData) throws Exception {
        // When the store supports declaring records and records management is installed, record
        // information is selected and the records column is switched on.
        WcmObjectStorePrefs osp = listView.config.getObjectStorePrefs(state.objectStoreName);
        if ((osp.getSupportDeclareRecords()) && (sitePrefs.getIsRecordsManagementInstalled())) {
            filterData.addSelectProp("DOCUMENT", "RecordInformation");
            this.listView.setXSLParameter("rmEnable", true);
        }
    }
}
