/*
 * Serves a simple search page for documents, folders or custom objects. It renders a criteria
 * form, turns the entered criteria into a FilterData query, runs that query through the search
 * data provider and shows the hits in a child results list. All form values live in one
 * WcmPageState held as the module property "state": loadState builds it from the user's saved
 * query preferences, event handlers copy posted fields into it through panelSave, and
 * makeStatement and createDefinitionXML read it back. initialize wires data providers and child
 * views, onStartPage reconciles handed-over values and prepares the list columns, and render then
 * writes the HTML. onExecuteSearch calls doSearch, which stores the results document in the
 * "results" property that onStartPage and render use; popups for users, objects, classes and
 * criteria report back through events such as GetUser, SetObject and GetNewCriteria.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Choice;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.apps.server.presentation.ui.GenericListView;
import com.fentanix.wcm.apps.server.presentation.ui.ItemsListView;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.WcmSearchUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserQuery;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;
import java.io.File;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WcmSimpleSearchPage is the UI module that renders the simple search form,
 * letting the user set the search criteria and options, and renders the
 * search results.
 * Base page used for search pages
 * 
 * @see WcmSimpleSearchResultsListView
 */
public class WcmSimpleSearchPage extends WcmUiModule {
	
  // Localized strings
  protected static final WcmString wsExecuteSearchText =new WcmString("server.WcmSimpleSearchPage.executeSearchText","To execute search, click {0}Search{1}");
  /**
   * Each WcmString pairs a resource key with a default text and is turned into display text with
   * toString(locale) when the form is rendered. Several defaults carry HTML entities such as
   * &nbsp; or &lt; because render writes them straight into markup without escaping them.
   */
  protected static final WcmString wsSelectObject =new WcmString("server.WcmSimpleSearchPage.selectObject","Select Object");
  protected static final WcmString wsClearObject =new WcmString("server.WcmSimpleSearchPage.clearObject","Clear Object");
  protected static final WcmString wsSelectUser =new WcmString("server.WcmSimpleSearchPage.selectUser","Select User");
  protected static final WcmString wsClearUser =new WcmString("server.WcmSimpleSearchPage.clearUser","Clear User");
  protected static final WcmString wsClearClass =new WcmString("server.WcmSimpleSearchPage.clearFilterClass","Clear Class");
  protected static final WcmString wsSelectClass =new WcmString("server.WcmSimpleSearchPage.selectFilterClass","Select Class");
  /**
   * Passed as the "title" parameter of the grantee selection popup built in getSelectUserUrl.
   */
  protected static final WcmString wsChooseUserTitle = new WcmString("server.WcmSimpleSearchPage.selectUserTitle", "Select User");  
  protected static final WcmString wsSearchIn =new WcmString("server.WcmSimpleSearchPage.searchin","Search In");
  protected static final WcmString wsSelectSearchIn =new WcmString("server.WcmSimpleSearchPage.selectsearchin","Change Search In");
  protected static final WcmString wsClearCriteriaText =new WcmString("server.WcmSimpleSearchPage.clearCriteriaText","To clear criteria, click {0}Clear{1}");
  protected static final WcmString wsChangeCriteriaText =new WcmString("server.WcmSimpleSearchPage.changeCriteriaText","To change criteria, click {0}Change{1}");
  protected static final WcmString wsObjectType =new WcmString("server.WcmSimpleSearchPage.objectType","Object Type: ");
  protected static final WcmString wsVersionOption =new WcmString("server.WcmSimpleSearchPage.versionOpt","Version Option");
  protected static final WcmString wsFolderGeneralSettings =new WcmString("server.WcmSimpleSearchPage.generalSettingsFolder","Search for Folder General Settings: ");
  protected static final WcmString wsCustomObjectGeneralSettings =new WcmString("server.WcmSimpleSearchPage.generalSettingsCustomObject","Search for Custom Object General Settings: ");
  protected static final WcmString wsDocumentGeneralSettings =new WcmString("server.WcmSimpleSearchPage.generalSettingsDocument","Search for Document General Settings: ");
  protected static final WcmString wsGeneralSettings =new WcmString("server.WcmSimpleSearchPage.generalSettings","General Settings: ");  
  protected static final WcmString wsOn =new WcmString("server.WcmSimpleSearchPage.on","On");
  protected static final WcmString wsOff =new WcmString("server.WcmSimpleSearchPage.off","Off");
  protected static final WcmString wsRelavancyRanking =new WcmString("server.WcmSimpleSearchPage.relavancyRanking","Relevancy Ranking&nbsp;");
  protected static final WcmString wsMax =new WcmString("server.WcmSimpleSearchPage.max","Max Results");

  protected static final WcmString wsDocument =new WcmString("server.WcmSimpleSearchPage.document", "Document");
  protected static final WcmString wsFolder =new WcmString("server.WcmSimpleSearchPage.folder", "Folder");
  protected static final WcmString wsFindDocuments =new WcmString("server.WcmSimpleSearchPage.fndDocuments", "Find Documents where:");
  protected static final WcmString wsFindFolders =new WcmString("server.WcmSimpleSearchPage.fndFolders", "Find Folders where:");
  protected static final WcmString wsFindObjects =new WcmString("server.WcmSimpleSearchPage.fndObjects", "Find Custom Objects where:");  
  protected static final WcmString wsCustomObject =new WcmString("server.WcmSimpleSearchPage.customObject", "Custom Object");
  protected static final WcmString wsContentContains =new WcmString("server.WcmSimpleSearchPage.contentContain", "Content Contains");
  protected static final WcmString wsIncludeSubclasses =new WcmString("server.WcmSimpleSearchPage.includesubclasss", "Include subclasses ");
  protected static final WcmString wsClass =new WcmString("server.WcmSimpleSearchPage.filterByClass", "Filter by Class ");

  protected static final WcmString wsAnd =new WcmString("server.WcmSimpleSearchPage.and", "AND");
  protected static final WcmString wsOr  =new WcmString("server.WcmSimpleSearchPage.or", "OR");
  protected static final WcmString wsIN  =new WcmString("server.WcmSimpleSearchPage.in", "in");
  protected static final WcmString wsEQ  =new WcmString("server.WcmSimpleSearchPage.eq1", "=");
  /**
   * Kept as the entity &lt; because the text is written unescaped inside an option element of the
   * operator menu; a bare "<" would be read as the start of a tag.
   */
  protected static final WcmString wsLT  =new WcmString("server.WcmSimpleSearchPage.lt2", "&lt;");
  protected static final WcmString wsGT  =new WcmString("server.WcmSimpleSearchPage.gt1", ">");
  protected static final WcmString wsLTEQ  =new WcmString("server.WcmSimpleSearchPage.lteq1", "< or =");
  protected static final WcmString wsGTEQ  =new WcmString("server.WcmSimpleSearchPage.gteq1", "> or =");
  protected static final WcmString wsNEQ  =new WcmString("server.WcmSimpleSearchPage.neq1", "not =");
  protected static final WcmString wsLIKE  =new WcmString("server.WcmSimpleSearchPage.like1", "like");
  protected static final WcmString wsISNULL  =new WcmString("server.WcmSimpleSearchPage.isnull", "is null");
  protected static final WcmString wsISNOTNULL  =new WcmString("server.WcmSimpleSearchPage.isnotnull", "is not null");
  
  protected static final WcmString wsReleasedVersion  =new WcmString("server.WcmSimpleSearchPage.releasedVersion", "Released Version");
  protected static final WcmString wsCurrentVersion  =new WcmString("server.WcmSimpleSearchPage.currentVersion", "Current Version");
  protected static final WcmString wsAllVersions  =new WcmString("server.WcmSimpleSearchPage.allVersiona", "All Versions");
  protected static final WcmString wsShowContents  =new WcmString("server.WcmSimpleSearchPage.showContents", "Show Summary");
  protected static final WcmString wsContentContainsSettings  =new WcmString("server.WcmSimpleSearchPage.CBRSetting", "Based on content where:");
  
  /**
   * wsWarningTitle and wsPathTitle become the "title" and "path" parameters of the warning prompt
   * that sendWarningMsg opens when a search has no criteria.
   */
  protected static final WcmString wsWarningTitle = new WcmString("server.WcmSimpleSearchPage.WarningTitle", "My Search");
  protected static final WcmString wsPathTitle = new WcmString("server.WcmSimpleSearchPage.PathTitle", "My Search");
  
  protected static final WcmString wsSecondaryTitle = new WcmString("server.WcmSimpleSearchPage.SecondaryTitle", "Secondary Title");
  protected static final WcmString wsWarning = new WcmString("server.WcmSimpleSearchPage.Warning", "No search criteria defined.");
  /**
   * Joins a parent choice label to a child label while doChoice flattens nested choice lists; a
   * choice "Red" inside group "Color" is labelled "Color>Red" with the default text.
   */
  protected static final WcmString wsDelim = new WcmString("server.WcmSimpleSearchPage.DELIM", ">");
  protected static final WcmString wsTrue = new WcmString("server.WcmSimpleSearchPage.true", "True");
  protected static final WcmString wsFalse = new WcmString("server.WcmSimpleSearchPage.false", "False");
  /**
   * Replaces each '/' of the folder name when onStartPage builds the Search In text, so folder
   * "/A/B" is shown as " > A > B" after the object store name.
   */
  protected static final WcmString wsSeparator = new WcmString("server.PrefQueryInfoPage.separator", " > ");

  /**
   * Match the two columns of each WcmPageState.propValues row: column 0 holds the text shown in
   * the form and column 1 holds the value sent in the query for user and object picker properties.
   */
  protected static final int USER_DISP_NAME = 0;
  protected static final int USER_VALUE = 1;

  /**
   * Operator codes equal the option values written into each oper_<row> menu by render and are
   * turned into query functions by makeStatement; for example code 2 is shown as "<" and becomes
   * "lt".
   */
  protected static final int EQ=0;
  protected static final int GT=1;
  protected static final int LT=2;
  protected static final int NEQ=3;
  protected static final int GTEQ=4;
  protected static final int LTEQ=5;
  protected static final int LIKE=6;
  protected static final int ISNULL=7;
  protected static final int ISNOTNULL=8;
  
  /**
   * Version codes equal the values of the versionOptionSelect menu; makeStatement filters on
   * VersionStatus for 0, on IsCurrentVersion for 1 and adds no version filter for 2.
   */
  protected static final int RELEASED_VERSION  = 0;
  protected static final int CURRENT_VERSION  = 1;
  protected static final int ALL_VERSIONS  = 2;
  
  // Object Types
  public static final int DOCUMENT = 0;
  public static final int FOLDER   = 1;
  public static final int CUSTOM_OBJECT   = 2;
  public static final int ALL_TYPE = 3;
  
  private static final int[] TYPES_DOCUMENT = { BaseObject.TYPE_DOCUMENT };
  private static final int[] TYPES_CUSTOM_OBJECT = { BaseObject.TYPE_CUSTOMOBJECT };
  private static final int[] TYPES_FOLDER = { BaseObject.TYPE_FOLDER };

  /**
   * Compared ignoring case against query property names: VERSIONSTATUSPROP selects the version
   * status menu in render, and the other three mark user properties that get a user picker and
   * send column 1 of their value.
   */
  protected static String VERSIONSTATUSPROP = "VersionStatus";
  protected static String CREATORPROP = "Creator";
  protected static String OWNERPROP = "Owner";
  protected static String LASTMODIFIERPROP = "LastModifier";

  protected static final String usersXPath="/wcm:response/wcm:objectset/wcm:realm/wcm:users/wcm:user";
  /**
   * onStartPage compares the "updateNeeded" module property with this text ignoring case; both
   * onStateChanged handlers set it.
   */
  protected static String UPDATENEEDED = "YES";
  /**
   * Folder searches always select this property and filter on it when searchContainerTypes is set.
   */
  protected static String CONTAINER_TYPE = "ContainerType";

  /**
   * Site preferences supply the absolute result limit used by getCheckMax, validateMaxResults and
   * makeStatement, plus the multi-select roles and the custom object switch.
   */
  protected WcmSitePrefs sitePrefs;  
  protected WcmController controller;
  // application level objects
  protected WcmWorkplaceConfig config;
  /**
   * Working copy of the module property "state". Most methods re-read it from the module property
   * before use, because loadState can replace the stored object at any time.
   */
  protected WcmPageState pageState;
  protected WcmTextLinksBar textLinksBar = new WcmTextLinksBar();
  protected String sBaseURL;
  /**
   * Vector of selected item identifiers kept as the module property "selectedList";
   * createSelectedItems joins it for the list view XSL.
   */
  protected Vector selectedList;
  protected WcmXSLUtil xslTrans;
  /**
   * Child results list, created once by configureListView and fed the results document on every
   * onStartPage.
   */
  protected WcmSimpleSearchResultsListView listView;
  /**
   * Last document returned by the search data provider; doSearch also stores it as the module
   * property "results".
   */
  protected Document resultsDocument;
  protected Document realmXML;
  protected List actionButtons = new ArrayList();
  protected String generalSettingsString;
  /**
   * Column symbolic names and labels computed in onStartPage; props is saved as the module
   * property "props", which makeStatement reads to choose the selected properties.
   */
  protected String[] props;
  protected String[] labels;
  protected WcmDataStore ds;
  
  /**
   * Scratch arrays that loadState fills while reading choice and marking lists; the finished
   * arrays are copied into the page state, so these fields hold only the last list read.
   */
  protected String[] choiceList;
  protected String[] choiceLabels;
  protected String[] markingList;
  /**
   * Optional navigation tree; onStartPage selects node "mySearch_" plus the object type code on
   * it.
   */
  protected WcmAnchorTree treeModule;
  protected WcmSearchDataProvider dp;
  protected WcmNavigationDataProvider ndp;
  protected WcmAuthoringDataProvider adp;    
  /**
   * Global search state shared through the navigation data provider; it carries results, column
   * names, sort settings and the update-preferences flag between this page and others.
   */
  protected WcmSearchState searchState;
  /**
   * toolbar is drawn below the criteria panel; topToolBar receives the show or hide search toggle
   * from configToolBar and the print view icon from onStartPage.
   */
  protected ToolBar toolbar = new ToolBar();
  protected ToolBar topToolBar = new ToolBar();
  protected String sSearchInURL;
  protected String sSearchIn;
  
  /**
   * setObjectType, filterClass and filterClassID hold copies of state values across a loadState
   * call, which replaces the state object and would otherwise lose them.
   */
  protected boolean setObjectType;
  protected boolean setObjectTypeAndFilterClass;
  protected String filterClass;
  protected String filterClassID;
  /**
   * Multi-select state from the data store; onAction hands it the results document before
   * delegating to MultiSelectMenu.
   */
  protected MultiSelectState mss;
  /**
   * When true, onStartPage uses the magazine column set for documents and custom objects whatever
   * the list view mode is.
   */
  protected boolean alwaysMagazine = false;
  protected PathView pathModule = new PathView();
  /**
   * When this holds text, makeStatement searches the chosen folder without its subfolders.
   */
  protected String foldersearchstring = null;
  /**
   * On a filter page with state.showFull false, the single filter property and its operator
   * (queryOS.getFilterprop, state.filterpropOper) replace the per-row criteria in makeStatement,
   * createOperator and createDefinitionXML.
   */
  protected boolean filterPage = false;  
  
  /**
   * Date display settings read in initialize and passed to DateTimeControl, both to draw date
   * inputs and to parse them back into ISO dates.
   */
  protected Locale dateLocale;
  protected TimeZone timezone;
  protected int dateFormat;
  protected int timeFormat;
  protected AccessRoles accessRoles;

  protected String windowID;
  /**
   * Optional MIME type or container type patterns; a '*' in a pattern turns into a "like" match
   * with '%'.
   */
  protected String[] searchMimeTypes = null;
  protected String[] searchContainerTypes = null;
  protected boolean hideSearchInLink = false;
  private boolean hideFilterClass;
  protected boolean showReleaseOnly = false;
  private String[] detailedProps;
  
  /**
   * Called before rendering; render then writes empty cells in place of the Change Search In link.
   */
  public void setHideSearchInLink (boolean b) {
    hideSearchInLink = b;
  }
  public void setShowReleaseOnly (boolean b) throws Exception{
    // The state module property must already exist when b is true, because the version is forced
    // to "0" (released) on it and render then hides the version menu.
    pageState = (WcmPageState) getModuleProperty("state");
    showReleaseOnly = b;
    if (b)
      pageState.version = "0";     
  }

  public void initialize() throws Exception {
    // Controller, config and data providers are fetched first, since loadState and the handlers
    // below use them.
    this.controller = getController();
    this.config = WcmWorkplaceConfig.getInstance(controller);

    this.ndp = (WcmNavigationDataProvider) queryDataProvider(
      "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
    this.dp = (WcmSearchDataProvider) queryDataProvider(
      "com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
    this.adp = (WcmAuthoringDataProvider) queryDataProvider(
    "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    // Only the search provider is checked; without it no query can run, so initialization fails
    // with a localized error naming this module.
    if( dp==null ) {
      throw new WcmException( locale, "server.WcmSimpleSearchPage.dataProviderUndefined", "WcmSearchDataProvider undefined: {0}", getName() );
    }

    // The global search state comes from the navigation provider, so every module that asks for it
    // shares the same object.
    this.searchState = WcmSearchState.getGlobalInstance(ndp);    
    this.mss = MultiSelectState.getInstance(getDataStore());
    this.windowID = controller.getWindowId();
    ds = getDataStore();
    // Access roles are checked by getShowMultiSelectOperations to decide whether the result list
    // gets multi-select actions.
    accessRoles = AccessRoles.getInstance(ds);

    // ChooseClass arrives as a global event and is routed to onChooseClass(GlobalEvent);
    // StateChanged is routed to onStateChanged.
    subscribeGlobalEvent("ChooseClass");
    
    // loadState runs before configureListView, so its reset of the list sort column is skipped
    // here; listView is still null at this point.
    pageState = loadState ( null, null );     
    addChild(textLinksBar, "textLinksBar" );
    sBaseURL = getBaseUrl();
    sitePrefs = config.getSitePrefs();
    
    subscribeGlobalEvent("StateChanged");
    // A default label; render replaces it according to the object type each time it draws the
    // form.
    generalSettingsString = "" + wsDocumentGeneralSettings.toString(locale);    
    configureListView();
    // take over a filter class handed on through the authoring data provider, then clear it there
    String fnm = (String) adp.getClassProperty("FilterClassName");
    String id = (String) adp.getClassProperty("FilterClassID");
    if (fnm != null && fnm.length() > 0) {
      pageState.filterClassValue = fnm;
      pageState.filterClassID = id;      
      // Both keys are cleared so the handed-over class is applied once, not on every later
      // initialize.
      adp.setClassProperty("FilterClassName", null);
      adp.setClassProperty("FilterClassID", null);
    }
    dateLocale = DateControlUtil.getLocale( controller );
    timezone = DateControlUtil.getTimeZone( controller );
    dateFormat = DateControlUtil.getDateFormat( controller );
    timeFormat = DateControlUtil.getTimeFormat( controller );
    
    // Date control headers are registered once per initialize for the chosen date locale.
    DateTimeControl.includeHeaders( controller, dateLocale );
    
    addChild( pathModule, "pathModule" );
    addChild( topToolBar, "topToolBar");
    // The parent initialize runs last, after all children have been added.
    super.initialize();    
  }

  public void onStateChanged( HttpServletRequest request, HttpServletResponse response ) throws Exception {
    // Marks the page so the next onStartPage repeats the search, but only when results are already
    // shown.
    setModuleProperty( "updateNeeded", "YES" );
  }
  
  public void onStateChanged( GlobalEvent gevt ) throws Exception {
    setModuleProperty( "updateNeeded", "YES" );
  }

  public void setSearchMimeTypes(String[] propTypes) {
    // Each entry may contain '*'; makeStatement turns it into a like pattern through
    // mimeStringWildCard and operationWildCard.
    this.searchMimeTypes = propTypes;
  }
  
  public void setSearchContainerTypes(String[] containerTypes) {
    // Entries are matched against the folder ContainerType property in makeStatement, with the
    // same '*' handling as the MIME types.
    this.searchContainerTypes = containerTypes;
  }
  
  /**
   * Restricts the search to the given object store and folder and hides the Search In link.
   */
  public void setSearchingObjectStore(String objectStoreName, String folderPath, String folderName) throws Exception{
    // With a null type, loadState keeps the current state when it already points at the same
    // store; another store makes it build a new state from user preferences.
    pageState = loadState ( null, objectStoreName );
    pageState.searchInObjectStore = objectStoreName;
    pageState.searchInFolderPath = folderPath;
    pageState.searchInFolderName = folderName;
    hideSearchInLink = true;
  }
  
  /**
   * Presets the searched object type (1 document, 2 folder, 15 custom object),
   * optionally a filter class, object store and folder.
   */
  public void setSearchingObjectType(int objectType, 
      String filterClassValue, String objectStorename,
      String folderPath, String folderName) throws Exception{    
    setModuleProperty("setObjectType",new Boolean(true));

    // BaseObject type constants map to the page codes "0" document, "1" folder and "2" custom
    // object; any other value passes null, which keeps the current state's type.
    if(objectType == BaseObject.TYPE_DOCUMENT) {
      pageState = loadState( "0", objectStorename );
    }
    else if(objectType == BaseObject.TYPE_FOLDER) {
      pageState = loadState( "1", objectStorename );  
    }
    else if(objectType == BaseObject.TYPE_CUSTOMOBJECT) {
      pageState = loadState( "2", objectStorename );
    }
    else {
      pageState = loadState( null, objectStorename );
    }    
    // A preset page makes onStartPage and onChangeCriteria keep the filter class and drop the
    // folder scope when they rebuild state.
    pageState.setObjectType = true;
        
    // An empty folderPath keeps the folder from user preferences.
    if(folderPath!=null && folderPath.length()>0) 
      pageState.searchInFolderPath = folderPath;

    if(folderPath!=null && folderPath.length()>0) 
      pageState.searchInFolderName = folderName;
        
    // The "setObjectTypeAndFilterClass" property makes render show the class as plain text without
    // select or clear links, overriding the query preference that would show the class picker.
    if(filterClassValue !=null && filterClassValue.length()>0) {
      setModuleProperty("setObjectTypeAndFilterClass",new Boolean(true));
      setModuleProperty("setObjectTypeAndFilterClassValue",filterClassValue);
      pageState.filterClassValue = filterClassValue;
    }
    // Naming a store fixes the search scope, so the Change Search In link is hidden.
    if(objectStorename != null && objectStorename.length() >0) {
      hideSearchInLink = true;
    }
      
  }


    protected void configureListView() throws Exception {
        // Created once and registered as child "resultsListview"; onStartPage later sets its XML,
        // columns and display options.
        listView = new WcmSimpleSearchResultsListView();
        this.addChild(listView, "resultsListview");

        listView.setXSLParameter("showCheckboxColumn", true);
        // Passes this module's event URL to the list XSL as parentEventURL; the checkbox column is
        // on by default.
        listView.setXSLParameter("parentEventURL", getEventUrl());
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String sURL;

        // State can be missing when the page is reached from stored searches or "add to";
        // loadState then builds it from user preferences.
        pageState = (WcmPageState)getModuleProperty("state");
        if (pageState == null) {
            // could be from stored searches or from add to
            pageState = loadState(null, null);
        }

        // The object type is captured before any reload, so each loadState call below keeps the
        // type already shown.
        String objectType = pageState.objectType;
        if (treeModule!=null) {
            // Keeps the tree in step with the page; a folder search selects node "mySearch_1".
            treeModule.setSelectedNode("mySearch_"+objectType);
        }

        // Magazine columns are forced when alwaysMagazine is set, when the list view mode is 2, or
        // below when content summaries are on.
        boolean forceMagazine = alwaysMagazine;

        listView.setDefaultListViewMode();
        // list view mode 2 is the magazine mode
        if (listView.getListViewMode() == 2) {
            forceMagazine = true;
        }

        // Re-Load stored search, OR
        // new search (succeeds in locating OS, when user-prefs target OS is present)
        if (searchState.isUpdatePrefs()) {
            // A preferences update rebuilds state from scratch, keeping only the preset type,
            // filter class and target store.
            WcmUserPrefs userPrefs = config.getUserPrefs();

            setObjectType = pageState.setObjectType;
            filterClass = pageState.filterClassValue;
            filterClassID = pageState.filterClassID;
            String userPrefsOS = userPrefs.getSearchInObjectStore();
            String searchInObjectStore = pageState.searchInObjectStore;

            // Clearing "state" and "results" first makes loadState build a fresh state instead of
            // returning the stored one.
            setModuleProperty("state", null);
            setModuleProperty("results", null);
            String criteriaOS = (String)getModuleProperty("criteriaObjectStore");
            // The preferences store wins only when no GetNewCriteria hand-over is pending;
            // onChangeCriteria sets "criteriaObjectStore" and onGetNewCriteria clears it.
            if (userPrefsOS!=null && userPrefsOS.length()>0 && criteriaOS==null) {
                searchInObjectStore = userPrefsOS;
            }
            pageState = loadState(objectType, searchInObjectStore);
            // Resetting the flag stops later loadState calls from discarding the new state again.
            searchState.setUpdatePrefs(false);

            // On a preset page the filter class and store are restored and the folder scope is
            // cleared.
            if (setObjectType) {
                pageState.setObjectType =true;
                pageState.filterClassValue = filterClass;
                pageState.filterClassID = filterClassID;
                pageState.searchInObjectStore = searchInObjectStore;
                pageState.searchInFolderPath = null;
                pageState.searchInFolderName = null;
            }

        }

        // A store and folder handed over through navigation provider class properties replace the
        // current scope; the folder name arrives under the key "folderPath".
        sURL = (String)ndp.getClassProperty("searchInObjectStore");
        String searchInFolderPath = (String)ndp.getClassProperty("searchInFolderPath");
        String searchInFolderName = (String)ndp.getClassProperty("folderPath");
        if (sURL!=null && sURL.length()>0) {
            setModuleProperty("state", null);
            pageState = loadState(objectType, sURL);
            pageState.searchInObjectStore = sURL;
            pageState.searchInFolderPath = searchInFolderPath;
            pageState.searchInFolderName = searchInFolderName;
            // The three keys are cleared so the hand-over is applied once.
            ndp.setClassProperty("searchInObjectStore", null);
            ndp.setClassProperty("searchInFolderPath", null);
            ndp.setClassProperty("folderPath", null);
        }

        // A pending StateChanged only re-runs the search when results exist; otherwise the flag
        // stays set.
        String update = (String)getModuleProperty("updateNeeded");
        if (update!=null && update.compareToIgnoreCase(UPDATENEEDED)==0) {
            if (getModuleProperty("results")!=null) {
                doSearch();
                setModuleProperty("updateNeeded", null);
            }
        }

        sSearchInURL = WcmEncodingUtil.encodeURL(getFormSubmitUrl(getFormName(), "SelectSearchIn", null) );

        // An empty store falls back to the preferences store named in the bootstrap preferences.
        if (pageState.searchInObjectStore == null || pageState.searchInObjectStore.length() == 0) {
            WcmBootstrapPrefs bootstrapPrefs = WcmConfiguration.getBootstrapPrefs();
            pageState.searchInObjectStore = bootstrapPrefs.getPrefsObjectStoreName();
        }

        // Builds the Search In text by turning each '/' into the separator. seperator starts as "
        // > " and becomes empty once a '/' is seen, so store "OS1" with folder "/Finance/Reports"
        // gives "OS1 > Finance > Reports", and folder "Finance" gives "OS1 > Finance".
        if (pageState.searchInFolderName != null && pageState.searchInFolderName.length()>0) {
            StringBuffer sb = new StringBuffer(128);
            String sFolderNamesList = pageState.searchInFolderName;
            String seperator = wsSeparator.toString();
            for (int i=0; i < sFolderNamesList.length(); i++) {
                char c = sFolderNamesList.charAt(i);
                if ( c == '/') {
                    sb.append(wsSeparator.toString());
                    seperator ="";
                }
                else {
                    sb.append(c);
                }
            }

            sSearchIn = pageState.searchInObjectStore+seperator+sb;
        }
        else {
            sSearchIn = pageState.searchInObjectStore;
        }

        // Re-read from the module property so the steps below use the stored state object.
        pageState = (WcmPageState)getModuleProperty("state");
        Document uApi_ResultsDocument = (Document)getModuleProperty("results");

        listView.setObjectStore(pageState.searchInObjectStore);

        // The selectable list XSL is set on each page start, with the path built from the platform
        // file separator.
        listView.setXSL("list"+File.separator+"WcmSelectableListView.xsl");
        // With no sort column yet, sortProp is read as a row index: "1" sorts by the second query
        // property, if it has a name.
        if ( listView.getSortColumn() == null ) {
            int iNumProperties = pageState.queryOS.getProperties().length;
            for (int i=0; i < iNumProperties; i++) {
                String sProp = pageState.queryOS.getProperties()[i];
                if (pageState.sortProp.compareToIgnoreCase(""+i)==0 && sProp != null) {
                    listView.setSortColumn(sProp);
                }
            }

        }

        // The sort settings are published to the search state for other users of it.
        searchState.sortProperty = listView.getSortColumn();
        searchState.sortOrder = listView.getSortOrder();

        // Stored results are shown and the toolbar enabled; with none, an empty document is shown
        // and the toolbar hidden. configToolBar below reads showToolbar, so this must come first.
        if (uApi_ResultsDocument!=null) {
            listView.setXML(uApi_ResultsDocument);
            pageState.showToolbar = true;

            listView.sort(listView.getSortColumn(), listView.getSortOrder());
        }
        else {
            listView.setXML(WcmSearchDataProvider.EMPTY_XML_DOCUMENT);
            pageState.showToolbar = false;
        }

        configToolBar();
        int iNumProperties;

        // Name properties of the searched store are used to leave the searched type's own name
        // property out of the extra columns.
        WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(pageState.searchInObjectStore);
        String folderNameProp = osPrefs.getFolderNameProperty();
        String docTitleProp = osPrefs.getDocumentNameProperty();
        String customNameProp = osPrefs.getCustomObjectNameProperty();

        // Collects single-valued query rows as extra columns. A row is dropped only when it is the
        // name property of the searched type: with document name "DocumentTitle", that row is
        // dropped on a document search but kept on a folder search. Only rows whose multi-value
        // flag is exactly "2" are added; a null flag adds nothing.
        props = null;
        labels = null;

        iNumProperties = pageState.queryOS.getProperties().length;
        for (int i=0; i < iNumProperties; i++) {
            String sProp = pageState.queryOS.getProperties()[i];
            String sPROPS_Type = pageState.queryOS.getPropertiesMultiValue()[i];

            if (sProp != null && sProp.length()>0) {
                if ((sProp.compareToIgnoreCase(folderNameProp)!=0 || pageState.objectType.compareToIgnoreCase("1")!=0) &&
                    (sProp.compareToIgnoreCase(docTitleProp)!=0   || pageState.objectType.compareToIgnoreCase("0")!=0) &&
                    (sProp.compareToIgnoreCase(customNameProp)!=0 || pageState.objectType.compareToIgnoreCase("2")!=0)) {
                    if (sPROPS_Type != null && sPROPS_Type.compareToIgnoreCase("2") == 0) {
                        props = addToArray(props, pageState.queryOS.getProperties()[i]);
                        labels = addToArray(labels, PropertyNameUtil.lookupPropertyName(sProp, ds, pageState.searchInObjectStore));
                    }
                }
            }
        }

        // The selected item ids go to the XSL as one space-separated string.
        listView.setXSLParameter("selectedXML", createSelectedItems());

        // The ranking column follows the relevancy menu, where "1" means On.
        if (pageState.relevancyShow != null && pageState.relevancyShow.compareToIgnoreCase("1") == 0) {
            listView.setShowRankingColumn(true);
        }
        else {
            listView.setShowRankingColumn(false);
        }

        // Summaries need both the summary option "1" and a content search text; they switch the
        // list to magazine style.
        if (pageState.contentSummary != null && pageState.contentSummary.compareToIgnoreCase("1") == 0 &&
            pageState.documentContainsValue != null && pageState.documentContainsValue.length()>0) {
            listView.setMagazineStyle(true);
            forceMagazine = true;
            listView.setXSLParameter("showSummary", true);
        }
        else {
            listView.setXSLParameter("showSummary", false);
        }

        // A preset-type page passes notSelectMode false to the list XSL.
        if (pageState.setObjectType) {
            listView.setXSLParameter("notSelectMode", false);
        }


        // Documents and custom objects choose between magazine and detailed columns; folders keep
        // the columns gathered above.
        if (pageState.objectType.compareToIgnoreCase("1")!=0)  {
            // documents and custom objects
            if (forceMagazine) {
                // magazine view: either document or custom
                if (pageState.objectType.compareToIgnoreCase("0")==0)
                {
                    // setup for magazine view
                    iNumProperties = osPrefs.getMagazineProps().length;

                    // The magazine set replaces the earlier columns and clears the labels, then
                    // query rows other than the type's name property are appended. addToArray
                    // drops names already present, ignoring case.
                    props = null;
                    labels = null;
                    //Add magazineview props ...
                    for (int i = 0; i < iNumProperties; i++) {
                        props = addToArray(props, osPrefs.getMagazineProps()[i]);
                    }

                    iNumProperties = pageState.queryOS.getProperties().length;
                    for (int i = 0; i < iNumProperties; i++) {
                        if ((pageState.queryOS.getProperties()[i] != null) &&
                            (pageState.queryOS.getProperties()[i].length() > 0)) {
                            if (
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(folderNameProp) != 0 || pageState.objectType.compareToIgnoreCase("1") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(docTitleProp) != 0   || pageState.objectType.compareToIgnoreCase("0") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(customNameProp) != 0 || pageState.objectType.compareToIgnoreCase("2") != 0)) {
                                props = addToArray(props, pageState.queryOS.getProperties()[i]);
                            }
                        }
                    }
                }
                else if (pageState.objectType.compareToIgnoreCase("2")==0)
                {
                    // The same magazine build for custom objects, using the custom object magazine
                    // properties from the store preferences.
                    iNumProperties = osPrefs.getMagazinePropsForCustomObject().length;

                    props = null;
                    labels = null;
                    //Add magazineview props ...
                    for (int i = 0; i < iNumProperties; i++) {
                        props = addToArray(props, osPrefs.getMagazinePropsForCustomObject()[i]);
                    }

                    iNumProperties = pageState.queryOS.getProperties().length;
                    for (int i = 0; i < iNumProperties; i++) {
                        if ((pageState.queryOS.getProperties()[i] != null) &&
                            (pageState.queryOS.getProperties()[i].length() > 0)) {
                            if (
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(folderNameProp) != 0 || pageState.objectType.compareToIgnoreCase("1") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(docTitleProp) != 0   || pageState.objectType.compareToIgnoreCase("0") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(customNameProp) != 0 || pageState.objectType.compareToIgnoreCase("2") != 0)) {
                                props = addToArray(props, pageState.queryOS.getProperties()[i]);
                            }
                        }
                    }
                }
            }
            else {
                // detailed view
                detailedProps = osPrefs.getDetailedProps();
                // Labels fall back to the symbolic name where no display name is found. props is
                // not reset in this branch, so the detailed properties are appended after the
                // single-valued query columns, and repeated names are dropped.
                String[] detailedLabels =
                        PropertyNameUtil.lookupPropertyNames(detailedProps, getDataStore(), pageState.searchInObjectStore);
                int n = detailedProps.length;
                for (int i = 0; i < n; i++) {
                    props = addToArray(props, detailedProps[i]);
                    if (detailedLabels != null && detailedLabels[i] != null) {
                       labels = addToArray(labels, detailedLabels[i]);
                    }
                    else {
                        labels = addToArray(labels, detailedProps[i]);
                    }
                }

                // The search state receives the detailed column names and labels only in this
                // branch; the labels are also set again below for every type.
                searchState.setPropertyNames(props);
                searchState.setPropertyLabels(labels);
            }
        }
        else {
            // folders
            listView.setMagazineStyle(false);
            int n = 0;
        }

        // The columns are pushed to the list view and saved as "props" for makeStatement. For
        // folders the magazine style is switched off and the columns gathered earlier are kept.
        listView.setDisplayedProperties(props);
        setModuleProperty("props", props);
        listView.setColumnLabels(labels);

        // The path view is rebuilt each time: a disabled anchor for the store, then one per folder
        // segment, so "/A/B" gives anchors for the store, A and B; empty segments are skipped.
        pathModule.clear();

        WcmAnchor anchor = WcmAnchor.createNonLocalized(null, pageState.searchInObjectStore);
        anchor.setDisabled(true);
        pathModule.addAnchor(anchor);
        pathModule.setTitle(wsSearchIn);
        if (pageState.searchInFolderName!=null) {
            new StringBuffer();

            StringTokenizer tokenizers = new StringTokenizer(pageState.searchInFolderName, "/");
            while (tokenizers.hasMoreTokens()) {
              String folderName = tokenizers.nextToken();
              if (folderName!=null && folderName.length()>0) {
                anchor = WcmAnchor.createNonLocalized( null, folderName );
                anchor.setDisabled(true);
                pathModule.addAnchor(anchor);
              }
            }
        }

        searchState.setPropertyLabels(labels);
        if (pageState.relevancyShow != null && pageState.relevancyShow.compareToIgnoreCase("1") == 0) {
            searchState.setShowRanking(true);
        }
        else {
            searchState.setShowRanking(false);
        }
        // The search state is published in the data store under "global.searchPageState" after its
        // type and store are set.
        searchState.setShowTime(true);
        WcmDataStore ds = getDataStore();

        searchState.setObjectStoreName(pageState.searchInObjectStore);
        ds.setValue("global.searchPageState", searchState);

        // query item type: 1 = document, 2 = folder, 15 = custom object
        int iQueryType = 1;
        // Maps page codes to query item types: "0" gives 1, "1" gives 2 and "2" gives 15; any
        // other code keeps 1.
        if (pageState.objectType.compareToIgnoreCase("0") == 0) {
            iQueryType = 1;
        }
        else if (pageState.objectType.compareToIgnoreCase("1") == 0)  {
            iQueryType = 2;
        }
        if (pageState.objectType.compareToIgnoreCase("2") == 0) {
            iQueryType = 15;
        }
        searchState.setObjectType(iQueryType);

        // Adds a print view icon that fires the PrintView event on this module.
        String eventUrl = getEventUrl("PrintView");
        WcmIconAnchor anchorWcmIconAnchor =  new WcmIconAnchor(eventUrl, WcmCommandString.PRINTER_FRIENDLY_VIEW,
            "images/action/PrintView16.gif", locale);
        topToolBar.getRightToolBar().addAnchor( anchorWcmIconAnchor);

        // The parent page start runs last, after state, list view and toolbars are prepared.
        super.onStartPage(request, response);
    }

    public void onPrintView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The print popup uses the last search results and the state cloned when the search ran,
        // not the criteria now in the form.
        if (searchState.results!=null) {
            searchState.printResults = WcmXMLUtil.getDocumentFromString(searchState.results);
        }

        if (getModuleProperty("printState")!=null) {
            searchState.setDefinition(createDefinitionXML((WcmPageState)getModuleProperty("printState"), true));
        }

        // The print page gets the store name and the fixed object type "searchtemplate".
        WcmURLBuilder urlBuilder = new WcmURLBuilder(getPageUrl("operations/SearchPrintView.jsp"));
        urlBuilder.addParameter("objectStoreName", searchState.objectStoreName, true);
        urlBuilder.addParameter("objectType", "searchtemplate");

        controller.openPopup(urlBuilder.toString());
    }


    protected int getCheckMax(String sMax) throws Exception {
        // Empty or null input means the site maximum. Otherwise the smaller of the number and the
        // maximum is returned: with a maximum of 500, "50" gives 50, "900" gives 500 and "" gives
        // 500. Text that is not a number throws NumberFormatException.
        if (( sMax==null) || (sMax.length()==0)) {
            return sitePrefs.getAbsoluteMaxResults();
        }
        int max = Integer.parseInt(sMax);
        if (max > sitePrefs.getAbsoluteMaxResults()) {
            max = sitePrefs.getAbsoluteMaxResults();
        }

        return max;
    } //$NON-NLS-1$ //$NON-NLS-2$

  /*
   * Renders the search form and, when results are present, the results list.
   * 
   * @param writer
   * 
   * @exception Exception
   */
  public void render(Writer writer) throws Exception
  {
    // Render expects the state module property, which onStartPage makes sure exists.
    pageState = (WcmPageState) getModuleProperty("state");//$NON-NLS-1$                

    // Folders and custom objects hide version numbers in the results list.
    if ((pageState.objectType.compareToIgnoreCase("2") == 0)
        || (pageState.objectType.compareToIgnoreCase("1") == 0))
    {
      ((ItemsListView) listView).setVersionNumbers(false);
    }

    // Begin the search form
    writer.write(getEventFormTag(null));


    boolean phraseShowSet = false;
    if (pageState.queryOS.getPhraseShow() != null
        && pageState.queryOS.getPhraseShow().compareToIgnoreCase("1") == 0
        && pageState.objectType.compareToIgnoreCase("0") == 0)
    {
      phraseShowSet = true;
    }

    // The class picker is shown when it is not hidden and the query preference flag is present and
    // either "1" or the page type is preset; a setObjectTypeAndFilterClass property later turns it
    // off.
    boolean filterClassShow = false;
    if (!hideFilterClass
        && pageState.queryOS.getFilterClassShow() != null
        && (pageState.queryOS.getFilterClassShow().compareToIgnoreCase("1") == 0 || pageState.setObjectType))
    {
      filterClassShow = true;
    }

    
    // findLabel and generalSettingsString follow the object type; custom objects get them only
    // when site preferences allow custom objects.
    WcmString findLabel = null;
    
    if (pageState.objectType.compareToIgnoreCase("0") == 0)
    {
      generalSettingsString = "" + wsDocumentGeneralSettings.toString(locale); //$NON-NLS-1$
      findLabel = wsFindDocuments;

    }
    if (pageState.objectType.compareToIgnoreCase("1") == 0)
    {
      generalSettingsString = "" + wsFolderGeneralSettings.toString(locale); //$NON-NLS-1$
      findLabel = wsFindFolders;

    }
    if (sitePrefs.getShowCustomObjects() && pageState.objectType.compareToIgnoreCase("2") == 0)
    {
      generalSettingsString = "" + wsCustomObjectGeneralSettings.toString(locale); //$NON-NLS-1$
      findLabel = wsFindObjects;

    }

    // Outer layout table holding the path bar, the top toolbar and, unless collapsed, the criteria
    // settings.
    writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%' >");
    //path toolbar for display version option in the query form
    writer.write("<tr>");
    writer.write("<td colspan='5' width='100%'>");
    writer.write("<div class='wcmSearchFormText wcmSearchFormOdd' style='width: 100%;'>");
    writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
    writer.write("<tr>");
    writer.write("<td width='100%' colspan='5'>");
    writer.write("<table cellpadding='0' cellspacing='0' border='0' >");
    writer.write("<tr>");
    writer.write("<td  nowrap valaign='bottom' >");
    ((WcmAnchorList) pathModule).render(writer);
    writer.write("</td>");

    // With the link hidden, empty cells keep the row layout the same.
    if (hideSearchInLink)
    {
      writer.write("<td />");
      writer.write("<td></td>");
    }
    else
    {
      writer.write("<td class='wcmSearchFormText wcmPrefsRow' nowrap='nowrap' valaign='bottom' align='left'>");

      // The Change Search In link is a plain event URL on this module.
      String eventUrl = getEventUrl("SelectSearchIn", "");
      writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
          + wsSelectSearchIn.toString(locale) + "</a>");
      writer.write("</td>\n");

      writer.write("<td  nowrap='nowrap' valaign='bottom' align='left' >\n");
      writer.write("<td ></td>");
    }

    writer.write("</tr>");
    writer.write("</table>");
    writer.write("<td>");
    writer.write("</tr>");

    // top toolbar
    writer.write("<tr>");
    // The top toolbar holds the show or hide search toggle and the print icon.
    writer.write("<td  colspan='5'>");
    ((WcmAnchorList) topToolBar).render(writer);
    writer.write("</td>");
    writer.write("</tr>");
    
    // A collapsed panel hides the version, class and maximum settings and the criteria grid; the
    // form start and end tags are still written.
    if (!pageState.collapsed)
    {
      writer.write("<tr>");
      writer.write("<td colspan='5' width='100%'>");

      writer.write("<table cellpadding='0' cellspacing='0' border='0' >");
      //Display the version selected from the path toolbar
      if (pageState.objectType.compareToIgnoreCase("0") == 0 && !showReleaseOnly)
      {
        // The version menu is drawn for documents only and not when showReleaseOnly is set. Its
        // change handler submits the form to ChooseVersion, so typed criteria are saved first.
        writer.write("<tr>");

        writer.write("<td width='3%'/>");
        writer
            .write("<td class='wcmSearchFormText wcmPrefsRow' nowrap >"
                + wsVersionOption.toString(locale)
                + "</td>");

        writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");
        writer.write("<select size='1'");
        writer.write("onchange=\"" + getFormSubmitUrl(getFormName(), "ChooseVersion", null));
        writer.write("\" class='wcmFormMenu' name='versionOptionSelect'>\n");

        // Option values 0, 1 and 2 are the released, current and all versions codes stored in
        // state.version.
        writer.write("<option  value='0' ");
        if (pageState.version.compareToIgnoreCase("0") == 0)
          writer.write("selected ");
        writer.write(" >" + wsReleasedVersion.toString(locale) + "</option>\n");

        writer.write("<option  value='1' ");
        if (pageState.version.compareToIgnoreCase("1") == 0)
          writer.write("selected ");
        writer.write(" >" + wsCurrentVersion.toString(locale) + "</option>\n");

        writer.write("<option  value='2' ");
        if (pageState.version.compareToIgnoreCase("2") == 0)
          writer.write("selected ");
        writer.write(" >" + wsAllVersions.toString(locale) + "</option>\n");

        writer.write("</select>\n");

        writer.write("</td>");
        writer.write("<td class='wcmSearchFormText' width='30%'></td>");

        writer.write("</tr>");
      }

      // A class preset by setSearchingObjectType replaces the state value on every render, and the
      // id is cleared, so makeStatement uses the class name as its id.
      Boolean setObjectTypeAndFilterClassObj = (Boolean) getModuleProperty("setObjectTypeAndFilterClass");//$NON-NLS-1$                
      if (setObjectTypeAndFilterClassObj != null)
      {
        setObjectTypeAndFilterClass = setObjectTypeAndFilterClassObj.booleanValue();
        String filterClassValueStr = (String) getModuleProperty("setObjectTypeAndFilterClassValue");//$NON-NLS-1$
        if (filterClassValueStr != null)
        {
          pageState.filterClassValue = filterClassValueStr;
          pageState.filterClassID = null;
        }
        // the module property overrides the default filterClassShow settings
        filterClassShow = false;
      }

      // Either the fixed class as plain text, or the current class with Select Class and Clear
      // Class links and an include subclasses checkbox.
      if (filterClassShow)
      {
        //Display the filterclass
        writer.write("<tr>");

        writer.write("<td width='3%'/>");
        writer
            .write("<td class='wcmSearchFormText wcmPrefsRow' nowrap >" + wsClass.toString(locale)
                + "</td>");

        // fixed filter class: display the value without a link
        if (setObjectTypeAndFilterClass
            && (pageState.filterClassValue != null && pageState.filterClassValue.length() > 0))
        {
          writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");
          writer.write(WcmEncodingUtil.encodeHTML(pageState.filterClassValue));
          writer.write("</td>");

          writer.write("<td class='wcmSearchFormText' >");
          writer.write("</td>");
        }
        else
        {
          // display as a link
          writer.write("<td class='wcmSearchFormText wcmPrefsRow' nowrap>");

          // The class name is HTML-encoded before display.
          if ((pageState.filterClassValue != null && pageState.filterClassValue.length() > 0))
          {
            writer.write(WcmEncodingUtil.encodeHTML(pageState.filterClassValue));
            writer.write("&nbsp&nbsp");
          }

          // Select Class submits the form, so typed criteria are saved before the class popup
          // opens.
          String eventUrl = getFormSubmitUrl(getFormName(), "SelectFilterClass", null);//$NON-NLS-1$
          WcmURLBuilder eventUrlBuilder = null;

          writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
              + wsSelectClass.toString(locale) + "</a>");

          // if class has been selected allow to clear it
          if (pageState.filterClassValue != null && pageState.filterClassValue.length() > 0)
          {
            writer.write("&nbsp&nbsp");

            // Clear Class is a plain event link that empties the class name in state.
            eventUrl = getEventUrl("ClearClass");
            eventUrlBuilder = new WcmURLBuilder(eventUrl);

            writer.write("<a class='wcmFormLink' href=\"" + eventUrlBuilder.toString() + "\">"
                + wsClearClass.toString(locale) + "</a>");
          }
          writer.write("</td>");
          
          //create a checkbox for "include subclasses" option
          writer.write("<td class='wcmSearchFormText' nowrap>");
          // The checkbox is checked when the state holds "1"; readPropData stores "1" when it
          // comes back as ON and "2" when it is absent.
          if((pageState.filterClassIncludeSubclasses != null) && pageState.filterClassIncludeSubclasses.equalsIgnoreCase("1"))
            writer.write("<input name='includesubclassesFlag' type='checkbox' value='ON' checked>&nbsp;"+wsIncludeSubclasses.toString(locale)+"</input>");
          else
            writer.write("<input name='includesubclassesFlag' type='checkbox' value='ON'>&nbsp;"+wsIncludeSubclasses.toString(locale)+"</input>");
          writer.write("</td>");
          
        }
        writer.write("</tr>");

      }

      writer.write("<tr>");

      writer.write("<td width='3%'/>");
      writer.write("<td class='wcmSearchFormText wcmPrefsRow' nowrap >"
          + wsMax.toString(locale)
          + "</td>");

      writer
          .write("  <td class='wcmSearchFormText  wcmPrefsRow' width='0%' ><input ");
      // check max results
      int max = getCheckMax(pageState.maxResults);
      // The shown maximum is clamped by getCheckMax, so an empty or too large value displays as
      // the site maximum.
      writer.write("value='" + max + "'");

      writer
          .write("size='3' type='text' name='maxResults' class='wcmSearchFormInput'></td>");

      writer.write("<td colspan='3'></td>");
      writer.write("</tr>");
      writer.write("<tr>");
      writer.write("</tr>");

      writer.write("</table>");

      writer.write("</td>");
      writer.write("</tr>");

      writer.write("<tr>");
      writer.write("<td  colspan='5'>");
      ((WcmAnchorList) toolbar).render(writer);
      writer.write("</td>");
      writer.write("</tr>");
    }
    writer.write("</table>");
    writer.write("</div>");
    writer.write("</td>");
    writer.write("</tr>");

    writer.write("</table>");
    
    // get the number of results
    int count = getCount();
    
    // The count is taken before the criteria grid; render draws the results list only when it is
    // above zero.
    if (!pageState.collapsed)
    {
      writer.write("<br/>");
      writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");

      // add search criteria label
      writer.write("<tr>");
      writer.write("<td width='40%'>");
      // findLabel names the kind of object searched, for example "Find Folders where:".
      writer
          .write("<div class='wcmPathLabel' nowrap>"
              + findLabel.toString(locale)
              + "</div>");
      writer.write("</td>");

      writer
          .write("<td width='50%' align='right'>");

      writer
          .write("<td class='wcmPrefsRow' width='60%' nowrap align='right'>\n");
      writer.write("</td>\n");

      writer.write("</tr>");
      writer.write("</table>\n");

      // Display Query Object Properties
      writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
      writer.write("<tr>");
      writer.write("<td width='100%'>");
      writer.write("<div class='wcmSearchFormText wcmSearchFormOdd' style='width: 100%;'>");
      writer.write("<div class='wcmSearchFormBorder'>");
      writer.write("<table cellpadding='0' cellspacing='1' border='0'>");

      // queryPropsCount is the number of named query rows; it bounds the loop below and decides
      // which row is last and gets no AND/OR menu.
      int i = 0;

      // Get the number of properties
      int j = pageState.queryOS.getProperties().length;

      int queryPropsCount = 0;
      for (i = 0; i < j; i++)
      {
        String queryPropName = ((pageState.queryOS.getProperties())[i]);
        if (queryPropName != null && queryPropName.length() > 0)
        {
          queryPropsCount++;
        }
      }

      // Display each property
      for (i = 0; i < queryPropsCount; i++)
      {
        String queryPropName = ((pageState.queryOS.getProperties())[i]);
        if (queryPropName != null && queryPropName.length() > 0)
        {
          writer.write("<tr>");

          // property name list
          writer.write("<td width='2%'/>");
                   
          writer.write("<td class='wcmSearchFormText'></td>");

          // The display name comes from the store's property names and is HTML-encoded before it
          // is written.
          String origPropertyName = PropertyNameUtil.lookupPropertyName(queryPropName, ds,
              pageState.searchInObjectStore);
          if (origPropertyName != null)
            origPropertyName = WcmEncodingUtil.encodeHTML(origPropertyName);

          // get type of property
          String proptype = "typestring";

          boolean isString = false;
          boolean isObjectPicker = false;
          boolean isGuid = false;
          boolean isDate = false;
          // The chosen type becomes part of the input name prop_<type>_<row>_editable, which
          // getTemplatePropItems splits on '_' to choose validation; row 2 of a date property is
          // named "prop_typedate_2_editable". A null type code keeps "typestring".
          if (pageState.queryOS.getPropertiesTypes()[i] != null)
          {
            switch (Integer.parseInt(pageState.queryOS.getPropertiesTypes()[i]))
            {
              //string property
            case 2:
              proptype = "typestring";
              isString = true;
              break;
              //date property
            case 3:
              proptype = "typedate";
              isDate = true;
              break;
              //float property
            case 4:
              proptype = "typedouble";
              break;
              //GUID type
            case 5:
              proptype = "typeguid";
              isGuid = true;
              break;
              //Integer type
            case 6:
              proptype = "typelong";
              break;
              // Object picker
            case 7:
              proptype = "typeguid";
              isGuid = true;
              isObjectPicker = true;
              break;

            default:
              proptype = "typestring";
              break;
            }
          }

          // retry the lookup if the name is empty
          if (origPropertyName == null || origPropertyName.length() == 0)
          {
            origPropertyName = PropertyNameUtil.lookupPropertyName(queryPropName, ds,
                pageState.searchInObjectStore);
            if (origPropertyName != null)
              origPropertyName = WcmEncodingUtil.encodeHTML(origPropertyName);
          }
          writer.write("<td class='wcmSearchFormText'>" + origPropertyName + "&nbsp;</td>");

          // operation and

          String op = ((pageState.multiValues)[i]);
          // Multi-valued rows show a fixed "in" instead of an operator menu, and makeStatement
          // queries them with "in".
          if (op != null && op.compareToIgnoreCase("1") == 0)
          {
            writer
                .write("<td class='wcmSearchFormText'>" + "<b>" + wsIN.toString(locale)
                    + "&nbsp;</b></td>");
          }
          else
          {
            //display right operators
            writer.write("<td class='wcmSearchFormText' nowrap>");
            // The menu name oper_<row> is read back into operValues by getTemplatePropItems.
            writer.write("<select size='1' class='wcmFormMenu' name='oper_" + i + "'>\n");

            // The offered operators depend on the type: strings and GUIDs get = and not =, object
            // pickers get =, is null and is not null, dates get = < > <= >= and not =, and numbers
            // and other types also get like.
            writer.write("<option  value='0' ");
            if (((pageState.operValues)[i] != null)
                && ((pageState.operValues[i]).compareToIgnoreCase("0") == 0))
              writer.write("selected ");
            writer.write(" >" + wsEQ.toString(locale) + "</option>\n");

            if (isString || isObjectPicker || isGuid)
            {

            }
            else
            {
              writer.write("<option  value='2' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("2") == 0))
                writer.write("selected ");
              writer.write(" >" + wsLT.toString(locale) + "</option>\n");

              writer.write("<option  value='1' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("1") == 0))
                writer.write("selected ");
              writer.write(" >" + wsGT.toString(locale) + "</option>\n");

              writer.write("<option  value='5' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("5") == 0))
                writer.write("selected ");
              writer.write(" >" + wsLTEQ.toString(locale) + "</option>\n");

              writer.write("<option  value='4' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("4") == 0))
                writer.write("selected ");
              writer.write(" >" + wsGTEQ.toString(locale) + "</option>\n");
            }

            if (isObjectPicker)
            {
              writer.write("<option  value='7' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("7") == 0))
                writer.write("selected ");
              writer.write(" >" + wsISNULL.toString(locale) + "</option>\n");
              
              writer.write("<option  value='8' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("8") == 0))
                writer.write("selected ");
              writer.write(" >" + wsISNOTNULL.toString(locale) + "</option>\n");
            }
          
            if (!isObjectPicker)
            {
              writer.write("<option  value='3' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("3") == 0))
                writer.write("selected ");
              writer.write(" >" + wsNEQ.toString(locale) + "</option>\n");
            }
            
            if (isString || isObjectPicker || isGuid || isDate)
            {
            }
            else
            {
              writer.write("<option  value='6' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("6") == 0))
                writer.write("selected ");
              writer.write(" >" + wsLIKE.toString(locale) + "</option>\n");
            }
            writer.write("</select>\n");

            writer.write("</td>");
          }

          // value fields
          // display the marking list and choicelist
          boolean isUserProp = false;

          // Creator, Owner and LastModifier rows get a user picker instead of a text field.
          if ((queryPropName.compareToIgnoreCase(CREATORPROP) == 0)
              || (queryPropName.compareToIgnoreCase(OWNERPROP) == 0)
              || (queryPropName.compareToIgnoreCase(LASTMODIFIERPROP) == 0))
          {
            isUserProp = true;
          }

          boolean isVersionStatusProp = false;
          if (queryPropName.compareToIgnoreCase(VERSIONSTATUSPROP) == 0)
          {
            isVersionStatusProp = true;
          }

          // Marking and choice lists per row were loaded by loadState; interchoiceList holds
          // display labels parallel to choiceList.
          String[] markingList = (pageState.propMarkingList)[i];
          String[] choiceList = (pageState.propChoiceList)[i];
          // display labels for the choice list
          String[] interchoiceList = (pageState.propChoiceLabels)[i];

          // get the value
          if (isVersionStatusProp)
          {
            // Version status values come from the authoring provider. Option values are 1-based
            // positions, so the first lookup text is sent as "1", and an empty option comes first.
            String[] versionStatusStringsList = adp
                .getVersionStatusLookups(pageState.searchInObjectStore);

            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            int size = 0;
            if (versionStatusStringsList != null)
              size = versionStatusStringsList.length;

            writer.write("<option  value='' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("") == 0))
              writer.write("selected ");
            writer.write(" ></option>\n");
            int k = 0;
            for (k = 0; k < size; k++)
            {
              String tempOption = versionStatusStringsList[k];
              if (tempOption == null)
                tempOption = "";
              writer.write("<option  value='" + (k + 1) + "' ");
              if ((pageState.propValues[i][0] != null)
                  && (pageState.propValues[i][0].compareToIgnoreCase("" + (k + 1)) == 0))
                writer.write("selected ");
              writer.write(" >" + tempOption + "</option>\n");
            }
            writer.write("</select></td>\n");

          }

          else if (isString)
          {
            // Rows of type code 2 are drawn as an empty, True or False menu rather than a text
            // field.
            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            int size = 0;

            writer.write("<option  value='' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("") == 0))
              writer.write("selected ");
            writer.write(" ></option>\n");

            writer.write("<option  value='True' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("True") == 0))
              writer.write("selected ");
            writer.write(" >" + wsTrue.toString(locale) + "</option>\n");

            writer.write("<option  value='False' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("False") == 0))
              writer.write("selected ");
            writer.write(" >" + wsFalse.toString(locale) + "</option>\n");

            writer.write("</select></td>\n");
          }

          else if (isDate)
          {
            //build parsed date time object based on what is rendered in the formdata
            String inputName = "prop_" + proptype + "_" + i + "_editable";
            writer.write("<td width='2%'/>");
            writer.write("<td class='wcmSearchFormText wcmPrefsRow'>"); 
            // The date input is drawn by DateTimeControl under the same field name that
            // getTemplatePropItems passes to getISODate.
            writer.write(DateTimeControl.getHTML(dateLocale, timezone, dateFormat, timeFormat, inputName, pageState.propValues[i][0],null, false));
            writer.write("</td>\n");
          }
          else if (isObjectPicker)
          {
            
            // Object picker rows show the chosen label from column 0 with a Select Object link;
            // the row index travels as choiceId, and Clear Object uses the ClearUser event, which
            // empties both columns.
            writer.write("<td width='2%'/>");
            writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");
 
            
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write(WcmEncodingUtil.encodeHTML(pageState.propValues[i][0]) + "&nbsp&nbsp");
            }
            
            WcmURLBuilder eventUrlBuilder = null;
            String eventUrl = getFormSubmitUrl(getFormName(), "SelectObject", "choiceId=" + i);

            writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
                + wsSelectObject.toString(locale) + "</a>");

            
            // if object has been selected allow to clear
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write("&nbsp&nbsp");

              eventUrl = getEventUrl("ClearUser");
              eventUrlBuilder = new WcmURLBuilder(eventUrl);
              eventUrlBuilder.addParameter("choiceId", i);

              writer.write("<a class='wcmFormLink' href=\"" + eventUrlBuilder.toString() + "\">"
                  + wsClearObject.toString(locale) + "</a>");
            }
            writer.write("</td>\n");
            
          }
          else if (isUserProp)
          {

            writer.write("<td width='2%'/>");
            writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");

            // The user's display name is shown from column 0; Select User submits the form so
            // other typed values are saved first.
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write(WcmEncodingUtil.encodeHTML(pageState.propValues[i][0]) + "&nbsp&nbsp");
            }

            String eventUrl = getFormSubmitUrl(getFormName(), "SelectUser", "choiceId=" + i);
            WcmURLBuilder eventUrlBuilder = null;

            writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
                + wsSelectUser.toString(locale) + "</a>");

            // if user has been selected allow to clear
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write("&nbsp&nbsp");

              eventUrl = getEventUrl("ClearUser");
              eventUrlBuilder = new WcmURLBuilder(eventUrl);
              eventUrlBuilder.addParameter("choiceId", i);

              writer.write("<a class='wcmFormLink' href=\"" + eventUrlBuilder.toString() + "\">"
                  + wsClearUser.toString(locale) + "</a>");
            }
            writer.write("</td>\n");
          }
          else if (markingList != null)
          {

            // Marking values are both option value and label; the empty first entry added by
            // loadState gives a blank choice. The selected option is matched ignoring case.
            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            for (String tempOption : markingList)
            {
              if (tempOption == null)
                tempOption = "";
              writer.write("<option  value='" + tempOption + "' ");
              if ((pageState.propValues[i][0] != null)
                  && (pageState.propValues[i][0].compareToIgnoreCase(tempOption) == 0))
                writer.write("selected ");
              writer.write(" >" + tempOption + "</option>\n");
            }
            writer.write("</select></td>\n");

          }
          else if (choiceList != null)
          {
            // Option values come from choiceList and labels from interchoiceList when it has an
            // entry at the same index; for values ["", "R"] and labels ["", "Red"] the second
            // option sends "R" and shows "Red".
            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            int size = choiceList.length;
            for (int k = 0; k < size; k++)
            {
              String tempOption = choiceList[k];
              if (tempOption == null)
                tempOption = "";
              String tempoptionLabel = tempOption;
              if (interchoiceList != null && interchoiceList.length > k)
                tempoptionLabel = interchoiceList[k];
              if (tempoptionLabel == null)
                tempoptionLabel = "";
              writer.write("<option  value='" + tempOption + "' ");
              if ((pageState.propValues[i][0] != null)
                  && (pageState.propValues[i][0].compareToIgnoreCase(tempOption) == 0))
                writer.write("selected ");
              writer.write(" >" + tempoptionLabel + "</option>\n");
            }
            writer.write("</select></td>\n");

          }
          else
          {

            // Other rows get a free text field whose current value is HTML-encoded into the
            // attribute.
            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'><input ");
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              // escape the entered value
              writer.write("value=\"" + WcmEncodingUtil.encodeHTML(pageState.propValues[i][0]) + "\"");
            }
            writer.write(" type='text' name='prop_" + proptype + "_" + i
                + "_editable' size='45' class='wcmSearchFormInput'></td>");

          }

          // Display and or
          writer.write("<td class='wcmSearchFormText' nowrap>");
          // Every counted row except the last gets an and_<row> menu: 2 means AND and 1 means OR.
          // makeStatement joins the next row with the previous row's choice.
          if (i != queryPropsCount - 1)
          {
            writer
                .write("<select size='1' class='wcmFormMenu' name='and_" + i + "'>\n");
            writer.write("<option  value='2' ");
            if (((pageState.andValues)[i] != null)
                && ((pageState.andValues[i]).compareToIgnoreCase("2") == 0))
              writer.write("selected ");
            writer.write(" >" + wsAnd.toString(locale) + "</option>\n");
            writer.write("<option  value='1' ");
            if (((pageState.andValues)[i] != null)
                && ((pageState.andValues[i]).compareToIgnoreCase("1") == 0))
              writer.write("selected ");
            writer.write(" >" + wsOr.toString(locale) + "</option>\n");
            writer.write("</select>\n");
          }
          writer.write("</td>");
          writer.write("</tr>");
        }
      }

      writer.write("</td>");
      writer.write("</tr>");

      // Close Query Object Properties
      writer.write("</table>");
      writer.write("</div>");
      writer.write("</div>");
      writer.write("</td>");
      writer.write("</tr>");

      // Content Contains when content search activated

      if ((pageState.queryOS.getPhraseShow() != null)
          && (pageState.queryOS.getPhraseShow().compareToIgnoreCase("1") == 0)
          && pageState.objectType.compareToIgnoreCase("0") == 0)
      {
        writer
            .write("<tr><td><img src='images/web/common/WhitePixel.gif' alt='' width='1' height='5'></td></tr>\n");

        writer.write("<tr>");
        writer.write("<td width='100%'>");

        // The phraseAnd menu sets how the content search joins the property criteria: 2 is AND and
        // 1 is OR.
        writer.write("<div class='wcmPathLabel' nowrap>");
        // And Or
        writer.write("<select size='1' class='wcmFormMenu' name='phraseAnd'>\n");
        writer.write("<option  value='2' ");
        if ((pageState.phraseAnd != null) && (pageState.phraseAnd.compareToIgnoreCase("2") == 0))
          writer.write("selected ");
        writer.write(" >" + wsAnd.toString(locale) + "</option>\n");
        writer.write("<option  value='1' ");
        if ((pageState.phraseAnd != null) && (pageState.phraseAnd.compareToIgnoreCase("1") == 0))
          writer.write("selected ");

        writer.write(" >" + wsOr.toString(locale) + "</option>\n");
        writer.write("</select>\n");
        writer.write("" + wsContentContainsSettings.toString(locale) + "</div>");

        writer.write("</td>");
        writer.write("</tr>");

        writer
            .write("<tr><td><img src='images/web/common/WhitePixel.gif' alt='' width='1' height='5'></td></tr>\n");

        writer.write("<tr>");
        writer.write("<td width='100%'>");
        writer.write("<div class='wcmSearchFormText wcmSearchFormOdd' style='width: 100%;'>");
        writer.write("<div class='wcmSearchFormBorder'>");
        writer.write("<table cellpadding='0' cellspacing='1' border='0'>");

        writer.write("<tr>");

        writer.write("<td width='2%'/>");

        writer.write("<td class='wcmSearchFormText'></td>");

        writer.write("<td class='wcmSearchFormText'>" + wsContentContains.toString(locale)
            + "&nbsp;</td>");

        writer
            .write("<td class='wcmPathLabel wcmPrefsRow' colspan='4' ><input ");
        // The content search text is HTML-encoded back into the field.
        if ((pageState.documentContainsValue != null) && (pageState.documentContainsValue.length() > 0))
        {
          writer.write("value=\"" + WcmEncodingUtil.encodeHTML(pageState.documentContainsValue) + "\"");
        }
        writer
            .write(" type='text' name='documentcontains' size='80' class='wcmSearchFormInput wcmPrefsRow'></td>");

        writer.write("</tr>");

        writer.write("<tr>");

        writer.write("<td class='wcmSearchFormText'></td>");

        writer.write("<td class='wcmSearchFormText'></td>");

        writer
            .write("<td class='wcmSearchFormText'  >"
                + wsShowContents.toString(locale)
                + "</td>");

        writer.write("<td class='wcmSearchFormText wcmPrefsRow' width=10%'>");
        writer.write("<select size='1'");
        // Changing the summary or ranking menu submits the form to ChooseSummary or ChooseRank; 2
        // means Off and 1 means On.
        writer.write("onchange=\"" + getFormSubmitUrl(getFormName(), "ChooseSummary", null));
        writer.write("\" class='wcmFormMenu' name='summaryOptionSelect'>\n");
        writer.write("<option  value='2' ");
        if (pageState.contentSummary.compareToIgnoreCase("2") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOff.toString(locale));
        writer.write("</option>\n");

        writer.write("<option  value='1' ");
        if (pageState.contentSummary.compareToIgnoreCase("1") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOn.toString(locale));
        writer.write("</option>\n");
        writer.write("</select>\n");
        writer.write("</td>");

        // Relevancy Ranking
        writer.write("<td class='wcmSearchFormText wcmPrefsRow' width=15%' nowrap >"
            + wsRelavancyRanking.toString(locale)
            + "</td>");

        writer.write("<td class='wcmSearchFormText wcmPrefsRow' width=10%'>");
        writer.write("<select size='1'");
        writer.write("onchange=\"" + getFormSubmitUrl(getFormName(), "ChooseRank", null));
        writer.write("\" class='wcmFormMenu' name='rankOptionSelect'>\n");
        writer.write("<option  value='2' ");
        if (pageState.relevancyShow.compareToIgnoreCase("2") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOff.toString(locale));
        writer.write("</option>\n");

        writer.write("<option  value='1' ");
        if (pageState.relevancyShow.compareToIgnoreCase("1") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOn.toString(locale));
        writer.write("</option>\n");
        writer.write("</select>\n");
        writer.write("</td>");

        writer.write("<td >");
        writer.write("</td>");

        writer.write("</tr>");

        // Close Query Object
        writer.write("</table>");
        writer.write("</div>");
        writer.write("</div>");
        writer.write("</td>");
        writer.write("</tr>");
      }

      // Close Query Object Properties
      writer.write("</table>");

      
      writer.write("<br/>");

      // add the text links
      if (!ds.getServerCredentials().isGuest())
      {
        // Guests get no Change Criteria link; Clear and Search links are added for every user.
        textLinksBar
            .addItem(wsChangeCriteriaText.toString(locale), getFormSubmitUrl(
                getFormName(), "ChangeCriteria", null));
      }
      textLinksBar.addItem(wsClearCriteriaText.toString(locale), getFormSubmitUrl(
          getFormName(), "ClearCriteria", null));
      textLinksBar.addItem(wsExecuteSearchText.toString(locale), getFormSubmitUrl(
          getFormName(), "ExecuteSearch", null));
      textLinksBar.setNoExit(true);

      // render the links
      textLinksBar.render(writer);

    }
    // The search form closes before the results, so the results list sits outside it and can have
    // its own multi-select form.
    writer.write("</form>\n");

    Document results = (Document) getModuleProperty("results");//$NON-NLS-1$                
    if (results != null)
    {
      writer.write("<br />");

      // Stored results with zero hits render only a break and no list.
      if (count > 0)
      {

        // With multi-select rights the list is wrapped in a form posting to the Action event, and
        // the list view receives the closing HTML of that form.
        if (getShowMultiSelectOperations())
        {
          MultiSelectMenu.startMultiSelectForm(writer, listView, getEventUrl("Action"));
          ((ItemsListView) listView).setMultiSelectLinkHTML(
                  MultiSelectMenu.getEndMultiSelectFormHTML(locale));
        }
        listView.render(writer);
      }
      
    }
  }

    /**
     * whether or not to show multi select functionality
     * @return boolean 
     */
    protected boolean getShowMultiSelectOperations()
    {
        // Multi-select is offered when the user holds any role the site preferences allow, as
        // decided by AccessRoles.
        Set multiSelectRoles = sitePrefs.getMultiSelectRoles();
        if(accessRoles.checkRoleAccess(multiSelectRoles))
            return true;
        return false;
    }
    protected String getSelectUserUrl(String command) throws Exception
    {
        // Builds the grantee selection popup URL. The popup fires the GetUser event on this
        // module, with command as selectEventCommand; command is the row index given by
        // onSelectUser.
        windowID = controller.getWindowId();
        String urlPrefix =
            WcmUi.encodeWindowId(
                    controller.getWindowId(), getBasePath()
                    + "/operations/SelectGrantee.jsp");
        WcmURLBuilder urlBuilderTitleURL = new WcmURLBuilder(urlPrefix);

        urlBuilderTitleURL.addParameter("excludeCreatorOwner", "yes");
        urlBuilderTitleURL.addParameter("selectEventTarget", this.getName());
        urlBuilderTitleURL.addParameter("selectEventName", "GetUser");
        urlBuilderTitleURL
        .addParameter("selectEventCommand", command);
        urlBuilderTitleURL.addParameter("windowIdMode", "CREATE_POPUP");
        urlBuilderTitleURL.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl())));
        urlBuilderTitleURL.addParameter("searchMode", 0);
        urlBuilderTitleURL.addParameter("selectionMode", 1);
        urlBuilderTitleURL.addParameter("title", ""
                + wsChooseUserTitle.toString(locale), true);
        return urlBuilderTitleURL.toString();
    }

    /**
     * Stores the first grantee chosen in the popup into the row named by the request parameter
     * "op": display name in column 0 for the form, short name in column 1 for the query. Without a
     * grantee list the row is left unchanged.
     */
    public void onGetUser(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");

        GranteeRef[] granteeList = (GranteeRef[]) adp
        .getClassProperty("GranteeList");
        String operParam = request.getParameter("op");
        int opIndex = Integer.parseInt(operParam);

        GranteeRef granteeReference = null;
        if (granteeList != null)
        {
            granteeReference = granteeList[0];
            String defaultText = granteeReference.DisplayName;
            String shortName = granteeReference.ShortName;
            pageState.propValues[opIndex][0] = defaultText;
            pageState.propValues[opIndex][1] = shortName;
        }

    }
    protected String createSelectedItems() throws Exception
    {
        // Joins the selected ids with a trailing space each, so ["a", "b"] gives "a b "; an empty
        // list gives "". On first use an empty Vector is created and stored as "selectedList".
        String selectedItems = "";
        selectedList = (Vector)getModuleProperty("selectedList");
        
        if(selectedList == null)
        {
            selectedList = new Vector();
            setModuleProperty("selectedList", selectedList);
        }
        
        if (selectedList.isEmpty())
            return selectedItems;
        
        for (int i=0; i < selectedList.size(); i++)
        {
            String selitem = (String)selectedList.get(i);
            selectedItems = selectedItems + selitem + " ";
        }  
        
        return selectedItems; 
    }
    public void onAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // The multi-select action works on the stored results document and the store of the last
        // search.
        String osName = searchState.getObjectStoreName();
        mss.xml = (Document) getModuleProperty("results");
        MultiSelectMenu.handleOnActionEvent(request, mss, controller, osName, this);
    }
    
    protected void getTemplatePropItems(HttpServletRequest request)
            throws Exception
    {
        // Copies posted criteria into state. Field names are split on '_':
        // prop_<type>_<row>_editable gives a value, oper_<row> an operator and and_<row> a joiner,
        // each stored at the parsed row index.
        String paramName;
        Enumeration paramNames = request.getParameterNames();
        String paramValue;

        while (paramNames.hasMoreElements())
        {
            paramName = (String) paramNames.nextElement();
            if (paramName.startsWith("prop_"))
            {
                String values[] = WcmStringEditor.tokenizeToArray(paramName, "_");
                int cnt = values.length;
                String visibleControlType = values[1];
                String index = values[2];
                paramValue = request.getParameter(paramName);
                // Only names of fewer than five parts are taken as values.
                if(cnt < 5)
                {
                    // Empty values are stored without validation, which clears that row's
                    // criterion; non-empty ones are checked or converted by type.
                    if(!paramValue.equals(""))
                    {
                        // Dates are rebuilt from the date control fields and stored as ISO text;
                        // doubles, integers and GUIDs are validated, and a bad value throws before
                        // the row is updated.
                        if (visibleControlType.equals("typedate")) {
                            paramValue = DateTimeControl.getISODate(dateLocale, request, paramName, false);
                        }
                        if (visibleControlType.equals("typedouble"))
                        {
                            paramValue = validateDouble(paramValue);
                        }
                        if (visibleControlType.equals("typelong"))
                        {
                            paramValue = validateInteger(paramValue);
                        }
                        if (visibleControlType.equals("typeguid"))
                        {
                            paramValue = validateGUID(paramValue);
                        }
                    }
                    pageState.propValues[Integer.parseInt(index)][0] = paramValue;
                }
            }
            if (paramName.startsWith("oper_"))
            {
                String values[] = WcmStringEditor.tokenizeToArray(paramName,"_");
                String index = values[1];
                paramValue = request.getParameter(paramName);
                // On a filter page with a collapsed full view, the single filter operator is set
                // instead of the row operator.
                if(!pageState.showFull && filterPage)
                    pageState.filterpropOper = paramValue;
                else
                    pageState.operValues[Integer.parseInt(index)] = paramValue;
            }
            if (paramName.startsWith("and_"))
            {
                String values[] = WcmStringEditor.tokenizeToArray(paramName,"_");
                String index = values[1];
                paramValue = request.getParameter(paramName);
                pageState.andValues[Integer.parseInt(index)] = paramValue;
            }
        }
    }

    protected void readPropData(HttpServletRequest request) throws Exception
    {
        // Reads all posted criteria into the stored state; event handlers call it through
        // panelSave before acting.
        pageState = (WcmPageState) getModuleProperty("state");

        getTemplatePropItems(request);

        String maxResults = getRequestParameter(request,"maxResults");

        // A non-empty maximum that is not an integer or is above the site maximum throws, so the
        // event stops before the state is changed; an absent value is stored as null.
        if (maxResults != null && maxResults.length() > 0) {
            validateMaxResults(maxResults);
          }
        pageState.maxResults = maxResults;
        
        pageState.documentContainsValue = getRequestParameter(request, "documentcontains");

        // On preset-type pages the include subclasses flag and content join are left unchanged.
        if (!pageState.setObjectType)
        {
            String includeSubClasses = getRequestParameter(request, "includesubclassesFlag");
            if (includeSubClasses != null
                    && includeSubClasses.equalsIgnoreCase("ON"))
            {
                pageState.filterClassIncludeSubclasses = "1";
            }
            else
            {
                pageState.filterClassIncludeSubclasses = "2";
            }
            
            pageState.phraseAnd = getRequestParameter(request, "phraseAnd");
        }
    }

    public void onChooseClass(GlobalEvent event) throws Exception {
        // The global event carries the request and response, which are handed to the servlet form
        // of the handler.
        HttpServletRequest request = event.request;
        HttpServletResponse response = event.response;
        onChooseClass(request,response);
    }

    public void onChooseClass(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
    {
        // The posted objectClassSelect value is used as the new object type code, and results and
        // selection are cleared.
        String className = request.getParameter("objectClassSelect");
        setModuleProperty("FILTERTYPE", className);

        setModuleProperty("results", null);
        setModuleProperty("selectedList", null);
        
        pageState = (WcmPageState) getModuleProperty("state");
        String osname = pageState.searchInObjectStore;
        String folderName = pageState.searchInFolderName;
        String folderPath = pageState.searchInFolderPath;
        // Clearing "state" makes loadState build a new state for the type within the same store;
        // the folder scope of the old state is copied onto it.
        setModuleProperty("state", null);
        loadState(className, osname);

        pageState = (WcmPageState) getModuleProperty("state");
        pageState.searchInFolderName = folderName;
        pageState.searchInFolderPath = folderPath;
    }

    public void onChooseVersion(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");
        // Typed criteria are saved first when the panel is open. A new version empties results and
        // selection so hits found for the old version are not shown.
        if (!pageState.collapsed) {
            panelSave(request, response);
        }
        String version = request.getParameter("versionOptionSelect");
        pageState.version = version;
        pageState.collapsed = false;
        pageState.showToolbar = false;
        setModuleProperty("results", null);
        setModuleProperty("selectedList", null);
    }

    public void onChooseRank(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");
        // Only the stored option changes; onStartPage shows or hides the ranking column from it.
        String rankshow = request.getParameter("rankOptionSelect");
        pageState.relevancyShow = rankshow;
    }
    
    public void onChooseSummary(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");
        String contentsummary = request.getParameter("summaryOptionSelect");
        pageState.contentSummary = contentsummary;
        // Turning summaries Off ("2") returns the list to its default view mode unless the page
        // type is preset.
        if(pageState.contentSummary.compareToIgnoreCase("2") == 0)
        {
            if(!pageState.setObjectType)
            {
                listView.setDefaultListViewMode();
            }
        }
    }
    
    protected boolean containsWildCard(String value)
    {
        // A '*' anywhere marks a wildcard pattern; a null value throws NullPointerException.
        if(value.indexOf("*") >= 0)
            return true;
        return false;
    }
    
    protected String mimeStringWildCard(String s)
    {
        if(containsWildCard(s))
            return WcmStringEditor.replace(s,"*","%",true);
        return s;
    }
    
    protected String operationWildCard(String s)
    {
        if(containsWildCard(s))
            return "like";
        return "eq";
    }


	// Builds the search filter from the current page state; returns null when
	// no criteria were entered and this is not the filter page.
	protected FilterData makeStatement() throws Exception {
		String objectClass = null;
		String andValue = "";
		// The joiner for each criterion comes from the previous row's and value; starting at "and"
		// makes the first criterion join with AND.
		String prevAndValue = "and";
		int containsCriteria = 0;
		FilterData filterData = new FilterData();
		pageState = (WcmPageState) getModuleProperty("state");
		filterData.setObjectStoreName(pageState.searchInObjectStore);
		WcmObjectStorePrefs objectStorePrefs = config
				.getObjectStorePrefs(pageState.searchInObjectStore);
		// Selected properties are the list columns from onStartPage; folder searches also select
		// ContainerType.
		props = (String[]) getModuleProperty("props");
		if (pageState.objectType.compareToIgnoreCase("1") == 0)
			props = addToArray(props, CONTAINER_TYPE);
		int numProps = 0;
		if (props != null)
			numProps = props.length;
		String folderNameProp = objectStorePrefs.getFolderNameProperty();
		String docNameProp = objectStorePrefs.getDocumentNameProperty();
		String custNameProp = objectStorePrefs.getCustomObjectNameProperty();
		if (pageState.objectType.compareToIgnoreCase("0") == 0) {
			objectClass = "DOCUMENT";
			// MIME type alternatives are grouped with OR: for [a, b, c] a opens the group, b is
			// added and c closes it; for two types the middle loop runs zero times; for one type
			// it is a single condition.
			if (searchMimeTypes != null && searchMimeTypes.length > 0) {
				int selectedcount = searchMimeTypes.length;
				if (selectedcount != 1) {
					filterData.addPropBeginClause("DOCUMENT", "MimeType",
							"typestring",
							operationWildCard(searchMimeTypes[0]), "or",
							mimeStringWildCard(searchMimeTypes[0]));
					for (int p = 1; p <= selectedcount - 2; p++)
						filterData.addProp("DOCUMENT", "MimeType", "typestring",
								operationWildCard(searchMimeTypes[p]), "or",
								mimeStringWildCard(searchMimeTypes[p]));
					filterData.addPropEndClause("DOCUMENT", "MimeType",
							"typestring",
							operationWildCard(searchMimeTypes[selectedcount - 1]),
							"or",
							mimeStringWildCard(searchMimeTypes[selectedcount - 1]));
				} else
					filterData.addProp("DOCUMENT", "MimeType", "typestring",
							operationWildCard(searchMimeTypes[0]), "or",
							mimeStringWildCard(searchMimeTypes[0]));
			} else
				filterData = addBrowseDocFilter(filterData);
			listView.setXSLParameter("showStateIcons", true);
			// Version filter: "0" requires VersionStatus 1, "1" requires IsCurrentVersion true,
			// and "2" adds no condition.
			if (pageState.version.compareToIgnoreCase("0") == 0)
				filterData.addProp(objectClass, "VersionStatus", "type", "eq",
						null, "1");
			else if (pageState.version.compareToIgnoreCase("1") == 0)
				filterData.addProp(objectClass, "IsCurrentVersion",
						"typeboolean", "eq", null, "true");
			// Document searches always select these state and version properties and the document
			// name, then the list columns, then any properties added by
			// addAdditionalDocumentProps.
			filterData.addSelectProp(objectClass, "isReserved");
			filterData.addSelectProp(objectClass, "VersionStatus");
			filterData.addSelectProp(objectClass, "OIID");
			filterData.addSelectProp(objectClass, "VersionSeries");
			filterData.addSelectProp(objectClass, "MinorVersionNumber");
			filterData.addSelectProp(objectClass, "MimeType");
			filterData.addSelectProp(objectClass, docNameProp);
			for (int p = 0; p < numProps; p++)
				if (props[p] != null && props[p].length() > 0)
					filterData.addSelectProp(objectClass, props[p]);
			addAdditionalDocumentProps(filterData);
		} else if (pageState.objectType.compareToIgnoreCase("1") == 0) {
			objectClass = "folder";
			listView.setXSLParameter("showStateIcons", false);
			filterData.addSelectProp(objectClass, folderNameProp);
			filterData.addSelectProp("folder", CONTAINER_TYPE);
			int propsCount = pageState.queryOS.getProperties().length;
			// Container types are grouped with OR in the same way as MIME types.
			if (searchContainerTypes != null && searchContainerTypes.length > 0) {
				int selectedcount = searchContainerTypes.length;
				if (selectedcount != 1) {
					filterData.addPropBeginClause(objectClass, CONTAINER_TYPE,
							"typestring", operationWildCard(searchContainerTypes[0]),
							"or", mimeStringWildCard(searchContainerTypes[0]));
					for (int p = 1; p <= selectedcount - 2; p++)
						filterData.addProp(objectClass,CONTAINER_TYPE,
								"typestring",operationWildCard(searchContainerTypes[p]),
								"or",mimeStringWildCard(searchContainerTypes[p]));
					filterData.addPropEndClause(objectClass, CONTAINER_TYPE,
							"typestring",operationWildCard(searchContainerTypes[selectedcount - 1]),
							"or",mimeStringWildCard(searchContainerTypes[selectedcount - 1]));
				} else
					filterData.addProp(objectClass, CONTAINER_TYPE,
							"typestring",operationWildCard(searchContainerTypes[0]),
							"or",mimeStringWildCard(searchContainerTypes[0]));
			}
			// Hidden containers are always left out of folder results.
			filterData.addProp(objectClass, "IsHiddenContainer",
					"typeboolean", "eq", "and", "false");
			for (int p = 0; p < propsCount; p++)
				if (pageState.queryOS.getProperties()[p] != null
						&& pageState.queryOS.getProperties()[p].length() > 0)
					filterData.addSelectProp(objectClass, pageState.queryOS
							.getProperties()[p]);
		}
		// A separate check; the type codes differ, so at most one of the three branches runs.
		if (pageState.objectType.compareToIgnoreCase("2") == 0) {
			objectClass = "customobject";
			filterData.addSelectProp(objectClass, custNameProp);
			listView.setXSLParameter("showStateIcons", false);
			// Custom objects select both the detailed and the magazine properties, then the query
			// properties, whatever the list view mode.
			int numDetailedProps = objectStorePrefs
					.getDetailedPropsForCustomObject().length;
			for (int p = 0; p < numDetailedProps; p++)
				filterData.addSelectProp(objectClass,
						objectStorePrefs.getDetailedPropsForCustomObject()[p]);
			int numMagazineProps = objectStorePrefs
					.getMagazinePropsForCustomObject().length;
			for (int p = 0; p < numMagazineProps; p++)
				filterData.addSelectProp(objectClass,
						objectStorePrefs.getMagazinePropsForCustomObject()[p]);
			int propsCount = pageState.queryOS.getProperties().length;
			for (int p = 0; p < propsCount; p++)
				if (pageState.queryOS.getProperties()[p] != null
						&& pageState.queryOS.getProperties()[p].length() > 0)
					filterData.addSelectProp(objectClass, pageState.queryOS
							.getProperties()[p]);
		}
		// sortProp is a row index: "2" orders by the third query property when it has a name. Each
		// loop pass parses sortProp as an integer.
		String[] table = pageState.queryOS.getProperties();
		for (int p = 0; p < table.length; p++) {
			if (pageState.sortProp != null
					&& Integer.parseInt(pageState.sortProp) == p
					&& table[p] != null && table[p].length() > 0)
				filterData.setOrderBy(objectClass, table[p]);
		}
		// A folder scope includes subfolders unless foldersearchstring holds text.
		if (pageState.searchInFolderPath != null
				&& pageState.searchInFolderPath.length() > 0) {
			filterData.setFolderIncludeSubfolders(true);
			if (foldersearchstring != null && foldersearchstring.length() > 0) {
				filterData.setFolderIncludeSubfolders(false);
			}
			filterData.setFolderName(pageState.searchInFolderPath);
		}
		// Adds one condition per named row that has a value, or that uses is null (7) or is not
		// null (8); a row with operator 7 and an empty value still counts.
		int numProp = pageState.queryOS.getProperties().length;
		String exp = "and";
		for (int p = 0; p < numProp; p++) {
			String tableOrdinal = "";
			String filterpropOper = null;
			if (!pageState.showFull && filterPage)
				filterpropOper = pageState.filterpropOper;
			else
				filterpropOper = pageState.operValues[p];
			if (!(pageState.queryOS.getProperties()[p] != null && pageState
					.queryOS.getProperties()[p].length() > 0)
					|| !((filterpropOper.equalsIgnoreCase("8")
							|| filterpropOper.equalsIgnoreCase("7") || (pageState.propValues[p][0] != null && pageState.propValues[p][0]
							.length() > 0))))
				continue;
			containsCriteria = 1;
			// A previous-row value of "1" joins this row with OR: rows A then B with and_0 "1" add
			// B with "or".
			String bigAndValue = "and";
			if (prevAndValue != null
					&& prevAndValue.compareToIgnoreCase("1") == 0)
				bigAndValue = "or";
			String func = "eq";
			boolean isLikeFunc = false;
			String miscData = "";
			String pbvType = "type";
			Object pbvValue = null;
			String propValue;
			String propname;
			// Multi-valued rows use "in". Property type "8" is sent as typestring, "7" as
			// typeobject using column 1 (the object id); other types keep the generic "type".
			if (pageState.multiValues[p] != null
					&& pageState.multiValues[p].compareToIgnoreCase("1") == 0) {
				propValue = pageState.propValues[p][0];
				func = "in";
				propname = pageState.queryOS.getProperties()[p];
				if (!pageState.showFull && filterPage)
					propname = pageState.queryOS.getFilterprop();
				String propTypeTemp = pageState.propTypes[p];
				boolean isObject = false;
				if (!pageState.showFull && filterPage)
					propTypeTemp = pageState.queryOS.getFilterpropType();
				if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("8") == 0) {
					pbvType = "typestring";
					isObject = false;
				} else if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("7") == 0) {
					pbvType = "typeobject";
					isObject = true;
				}
				if (isObject)
					propValue = pageState.propValues[p][1];
				else
					propValue = pageState.propValues[p][0];
			} else {
				String operValue;
				if (!pageState.showFull && filterPage)
					operValue = pageState.filterpropOper;
				else
					operValue = pageState.operValues[p];
				// Operator codes map to query functions; a code outside 0 to 8 keeps "eq".
				switch (Integer.parseInt(operValue)) {
				default:
					break;

				case 8:
					func = "isnotnull";
					break;

				case 7:
					func = "isnull";
					break;

				case 6:
					func = "like";
					isLikeFunc = true;
					break;

				case 3:
					func = "neq";
					break;

				case 0:
					func = "eq";
					break;

				case 1:
					func = "gt";
					break;

				case 4:
					func = "gte";
					break;

				case 2:
					func = "lt";
					break;

				case 5:
					func = "lte";
					break;
				}
				propname = pageState.queryOS.getProperties()[p];
				if (!pageState.showFull && filterPage)
					propname = pageState.queryOS.getFilterprop();
				String propTypeTemp = pageState.propTypes[p];
				boolean isObject = false;
				if (!pageState.showFull && filterPage)
					propTypeTemp = pageState.queryOS.getFilterpropType();
				if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("8") == 0) {
					pbvType = "typestring";
					isObject = false;
				} else if (propTypeTemp != null
						&& propTypeTemp.compareToIgnoreCase("7") == 0) {
					pbvType = "typeobject";
					isObject = true;
				}
				// User and object properties send column 1, the short name or object id, rather
				// than the shown text.
				boolean isUser = false;
				if (propname.compareToIgnoreCase(CREATORPROP) == 0
						|| propname.compareToIgnoreCase(OWNERPROP) == 0
						|| propname.compareToIgnoreCase(LASTMODIFIERPROP) == 0)
					isUser = true;
				if (isUser || isObject)
					propValue = pageState.propValues[p][1];
				else
					propValue = pageState.propValues[p][0];
				// like values are wrapped in '%': "abc" becomes "%abc%", "abc%" becomes "%abc%"
				// and "%abc%" is unchanged.
				if (isLikeFunc) {
					if (propValue.charAt(propValue.length() - 1) != '%')
						propValue = (new StringBuffer(String
								.valueOf(String.valueOf(propValue))))
								.append("%").toString();
					if (propValue.charAt(0) != '%')
						propValue = (new StringBuffer(
								String.valueOf(String.valueOf("%"))))
								.append(propValue).toString();
				}
			}
			filterData.addProp(objectClass, propname, pbvType, func,
					bigAndValue, propValue);
			// The row's own joiner is remembered for the next row.
			prevAndValue = pageState.andValues[p];
		}

		if (prevAndValue != null
				&& prevAndValue.compareToIgnoreCase("1") == 0) {
			andValue = "or";
		} else {
			andValue = "and";
		}
		// Without an id the class name is used as the class identifier.
		String classId = pageState.filterClassID;
		if (classId == null || classId.length() == 0)
			classId = pageState.filterClassValue;
		// Include subclasses "1" sends "yes", anything else "no"; a filter class alone is enough
		// criteria to search.
		if (pageState.filterClassIncludeSubclasses != null
				&& pageState.filterClassIncludeSubclasses
						.equalsIgnoreCase("1")
				&& pageState.filterClassValue != null
				&& pageState.filterClassValue.length() > 0) {
			filterData.setFilterClass(objectClass, classId, "and", "yes");
			containsCriteria = 1;
		} else if (pageState.filterClassValue != null
				&& pageState.filterClassValue.length() > 0) {
			filterData.setFilterClass(objectClass, classId, "and", "no");
			containsCriteria = 1;
		}
		// The maximum is capped: with a site limit of 500, "50" sends "50", "500" sends "500"
		// through the else branch and "900" sends "500"; no value sends the site limit.
		if (pageState.maxResults != null && pageState.maxResults.length() > 0) {
			int maxResults = Integer.parseInt(pageState.maxResults);
			int absoluteMax = sitePrefs.getAbsoluteMaxResults();
			if (maxResults < absoluteMax)
				filterData.setMaxResults(objectClass, pageState.maxResults);
			else
				filterData.setMaxResults(objectClass, (new StringBuffer(String
						.valueOf(""))).append(absoluteMax).toString());
		} else {
			filterData.setMaxResults(objectClass, (new StringBuffer(String
					.valueOf(""))).append(sitePrefs.getAbsoluteMaxResults())
					.toString());
		}
		// Content search applies to query types with phrase search on and a non-blank text.
		// Whitespace-only text is reset to null and adds no criteria.
		if (pageState.queryOS.getPhraseShow() != null
				&& pageState.queryOS.getPhraseShow().compareToIgnoreCase("1") == 0
				&& pageState.documentContainsValue != null
				&& pageState.documentContainsValue.length() > 0) {
			String phrase = pageState.documentContainsValue.trim();
			if (phrase != null && phrase.length() > 0) {
				containsCriteria = 1;
				String phraseBvValue = pageState.phraseAnd;
				config.getUserPrefs();
				String scope = pageState.searchScope;
				// A "near" scope gets the range appended, so range "5" gives "near/5". phraseAnd
				// "1" joins with OR, anything else with AND.
				if (scope.equalsIgnoreCase("near") && pageState.range != null
						&& pageState.range.length() > 0)
					scope = (new StringBuffer(String.valueOf(String
							.valueOf(scope)))).append("/").append(
							pageState.range).toString();
				if (phraseBvValue != null
						&& phraseBvValue.compareToIgnoreCase("1") == 0) {
					filterData.setContentData(objectClass,
							pageState.documentContainsValue, "or", scope);
				} else {
					filterData.setContentData(objectClass,
							pageState.documentContainsValue, "and", scope);
				}
			} else {
				pageState.documentContainsValue = null;
			}
		}
		if (pageState.filterClassIncludeSubclasses != null
				&& pageState.filterClassIncludeSubclasses
						.equalsIgnoreCase("1")
				&& pageState.filterClassValue != null
				&& pageState.filterClassValue.length() > 0)
			containsCriteria = 1;
		// Null tells doSearch to show the no-criteria warning; a filter page always gets a query.
		if (containsCriteria == 0 && !filterPage)
			return null;
		else
			return filterData;
	}

	// Opens the object selection popup; the chosen object is sent back to
	// this module as a "SetObject" event.
	public void onSelectObject(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		pageState = (WcmPageState) getModuleProperty("state");
		// Typed criteria are saved first when the panel is open.
		if (!pageState.collapsed)
			panelSave(request, response);
		String objectStoreName = WcmEncodingUtil
				.encodeLabel(pageState.searchInObjectStore);
		String propertySymname = null;
		String className = null;
		String objectType = pageState.objectType;
		// The row index is passed as selectEventCommand and comes back to onSetObject, which
		// writes the chosen object into that row.
		String choiceId = request.getParameter("choiceId");
		String objectTypeString;
		if (pageState.objectType.compareToIgnoreCase("0") == 0)
			objectTypeString = WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT);
		else if (pageState.objectType.compareToIgnoreCase("1") == 0)
			objectTypeString = WcmParameter.getObjectTypeString(BaseObject.TYPE_FOLDER);
		else if (pageState.objectType.compareToIgnoreCase("2") == 0)
			objectTypeString = WcmParameter.getObjectTypeString(BaseObject.TYPE_CUSTOMOBJECT);
		else
			objectTypeString = "ANY";
		Object selectedObject = null;
		request.getParameter("label");
		// The select popup returns through WcmCloseWindow.jsp, whose refreshUrl reloads this page
		// once the window is closed.
		String selectPage = WcmUi.encodeWindowId(controller.getWindowId(),
				new StringBuffer().append(getBasePath())
						.append("/operations/WcmSelectObject.jsp").toString());
		WcmURLBuilder selectUrl = new WcmURLBuilder(getPageUrl(selectPage, null));
		selectUrl.addParameter("showTabs", "false");
		String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(),
				getBaseUrl());
		WcmURLBuilder closeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(
				controller.getWindowId(),
				new StringBuffer().append(getBasePath())
						.append("/WcmCloseWindow.jsp").toString()));
		closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
		selectUrl.addParameter("selectUrl",
				WcmEncodingUtil.encodeURL(closeUrl.toString()));
		selectUrl.addParameter("selectEventTarget", getName());
		// The target name is kept so onSetObject can build the refresh URL for this module.
		setModuleProperty("eventTarget", getName());
		selectUrl.addParameter("selectEventName", "SetObject");
		selectUrl.addParameter("objectStoreName", objectStoreName);
		selectUrl.addParameter("propertySymname", propertySymname);
		selectUrl.addParameter("selectEventCommand", choiceId);
		selectUrl.addParameter("windowIdMode", "CREATE_POPUP");
		if (className != null) {
			selectUrl.addParameter("class", className);
			selectUrl.addParameter("objectType", objectTypeString);
		}
		getController().openPopup(selectUrl.toString());
	}


    public void onSetObject(HttpServletRequest request,
                                         HttpServletResponse response)
                                         throws Exception
    {
        // read parameters for choosing a document
        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        // Reads the object chosen in the popup; the store name and label arrive label-encoded and
        // are decoded.
        String id = request.getParameter("id");
        String vsId = request.getParameter("vsId");
        String label = request.getParameter("label");
        String selectEventCommand = request.getParameter("selectEventCommand");

        // see if this is a request to get the current/release version of object
        if (id.equals("current"))
        {
            // "current" and "release" are placeholders resolved to a concrete document id of the
            // version series.
            id = adp.getCurrentVersionDocID(objectStoreName, vsId);
        }
        else if (id.equals("release"))
        {
            id = adp.getCurrentMajorVersionDocID(objectStoreName, vsId);
        }

        // selectEventCommand is the row index given by onSelectObject; the label goes to column 0
        // and the id to column 1.
        int index = Integer.parseInt(selectEventCommand);

        // save document id into state for this document property
        pageState = (WcmPageState)getModuleProperty("state");
        pageState.propValues[index][0] = WcmEncodingUtil.decodeLabel(label);
        pageState.propValues[index][1] = id;

        // close child window and refresh this page
        WcmURLBuilder url =
        new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(),
                    getBasePath() +  "/" + "WcmCloseWindow.jsp"));

        // The refresh URL fires a "dummy" event on this module and carries the window id except
        // for the main window.
        String refreshUrl = getBaseUrl()
        + "?" + "eventTarget" + "=" + (String)getModuleProperty("eventTarget")
        + "&" + "eventName" + "=" + "dummy";

        String windowId = controller.getWindowId();
        if (!windowId.equals("mainWindow"))
            refreshUrl += "&" + "windowId" + "=" + windowId;

        url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        // Redirecting to the close page ends the popup and reloads this page.
        response.sendRedirect(url.toString());
    }

    public void onExecuteSearch(HttpServletRequest request,
                                             HttpServletResponse response)
                                             throws Exception
    {
        pageState = ((WcmPageState)getModuleProperty("state"));
        // A new search starts on the first result page.
        listView.setCurrentPage(1);

        // read user data
        if (pageState.collapsed == false)
        {
            // Typed criteria are read only when the panel is shown; a collapsed panel searches
            // with the stored values.
            panelSave(request, response);
        }

        doSearch();

        // collapse the criteria panel if expected (default)
        WcmUserPrefs userPrefs = config.getUserPrefs();
        // The panel collapses after a search unless the user preferences ask to show the criteria
        // with the results.
        pageState.collapsed = !userPrefs.getShowCriteriaOnResults();

        // A copy of the state is kept for the print view, so later edits in the form do not change
        // what is printed.
        setModuleProperty("printState", pageState.clone());
    }

    /*
     * filterResults is a hook routine that developers can use
     * to do some filtering on the search results
     */
    protected void filterResults(Document doc) throws Exception
    {

    }

    /*
     * addBrowseDocFilter is a hook routine that developers can use
     * to do add filter information to the generated query
     * (usually for custom security)
     */
    protected FilterData addBrowseDocFilter(FilterData filter) throws Exception
    {
        return filter;
    }

    protected void doSearch() throws Exception
    {
        // Results and selection are dropped first, so a search with no criteria leaves no old hits
        // behind.
        pageState = (WcmPageState)getModuleProperty("state");
        //remove this property so that WcmSimpleSearchResultsListView sees it as new results
        setModuleProperty("results", null);
        setModuleProperty("selectedList", null);

        FilterData filterData = makeStatement();
        // No criteria means the warning prompt; sendWarningMsg redirects and no query is sent.
        if (filterData == null)
        {
            // warning message will be displayed to person
            sendWarningMsg();
            return;
        }

        // read data from the search data provider
        resultsDocument = dp.getFilterDataResults(filterData);

        // filter documents returned
        filterResults(resultsDocument);

        // remember data for listView
        setModuleProperty("results", resultsDocument);
        // The count is saved as text next to the results; other users read it from the "count"
        // module property.
        setModuleProperty("count", "" + getResultsCount(resultsDocument));

        // now setup searchState for deleting or browsing
        searchState.setResults(resultsDocument);
        searchState.setObjectStoreName(pageState.searchInObjectStore);

        // find name of properties
        WcmObjectStorePrefs osPrefs =
        config.getObjectStorePrefs(pageState.searchInObjectStore);
        String folderPropertyName = osPrefs.getFolderNameProperty();
        String docPropertyName = osPrefs.getDocumentNameProperty();
        String customObjectPropertyName = osPrefs.getCustomObjectNameProperty();

        // make a list of property names for the search state
        String allProps[] = null;
        String allLabels[] = null;

        // The search state gets every named query row except the searched type's name property,
        // together with display labels; unlike onStartPage, multi-valued rows are kept.
        int columnCount = pageState.queryOS.getProperties().length;
        for (int x = 0; x < columnCount; x++)
        {
            if (pageState.queryOS.getProperties()[x] != null)
            {
                // don't pass particular property names that correspond to the object type being searched
                // (object types: "0" document, "1" folder, "2" custom object)
                if ((pageState.queryOS.getProperties()[x].compareToIgnoreCase(folderPropertyName) != 0 ||
                pageState.objectType.compareToIgnoreCase("1") != 0) &&
                (pageState.queryOS.getProperties()[x].compareToIgnoreCase(docPropertyName) != 0 ||
                pageState.objectType.compareToIgnoreCase("0") != 0) &&
                (pageState.queryOS.getProperties()[x].compareToIgnoreCase(customObjectPropertyName) != 0 ||
                pageState.objectType.compareToIgnoreCase("2") != 0))
                {
                    allProps = addToArray(allProps,
                    pageState.queryOS.getProperties()[x]);
                    allLabels = addToArray(allLabels,
                    PropertyNameUtil.lookupPropertyName(pageState.queryOS.getProperties()[x],
                    ds, pageState.searchInObjectStore));
                }
            }
        }
        searchState.setPropertyNames(allProps);
        searchState.setPropertyLabels(allLabels);
    } // doSearch()


    protected int getResultsCount(Document resultsDocument) throws Exception
    {
        // we need a somewhat complex XPath to ensure counts are right.
        // this expression will return all the XML child element nodes of
        // the "objectset" parent other than the "count" element.
        String xpath = "/wcm:response/wcm:objectset/*[name() != 'count']";

        // A response holding a count element and three object elements in objectset gives 3.
        int resultsCount = WcmXPathUtil.getNodeList(resultsDocument, xpath,
        WcmXMLUtil.createNamespace(resultsDocument,
        "xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0")).getLength();
        return resultsCount;
    }

    // helper function for configuring boolean preferences
    public void configureBooleanSetting(WcmPreferenceSetting pref,
                                                     boolean currentValue,
                                                     String inputName,
                                                     WcmString label)
    {
        // The menu offers Off as "false" and On as "true", selects from currentValue and shows Off
        // as the default.
        pref.setInputFieldName(inputName);
        pref.addListBoxItem(wsOff, "false");
        pref.addListBoxItem(wsOn, "true");
        pref.setSelectedListBoxItem(currentValue);
        pref.setDescriptionColumnText(label);
        pref.setDefaultColumnText(wsOff);
    }

    /**
     Returns the name of the page's <form> element.
     @return The name of the form
     */
    public String getFormName()
    {
        // getFormSubmitUrl links and the form tag use this name, so links and form stay in step.
        return "simpleSearchForm";
    }

    public void panelSave(HttpServletRequest request,
                                       HttpServletResponse response)
                                       throws Exception
    {
        // Posted criteria are copied into state; the response is not used.
        readPropData(request);
    }

    protected static String getRequestParameter(HttpServletRequest request,
    String parameterName)
    throws Exception
    {
        // Returns the raw parameter, or null when it is absent.
        String value = request.getParameter(parameterName);
        return value;
    }

    /**
     Simple Search Warning
     */
    protected void sendWarningMsg() throws Exception
    {
        // The path value names the object type searched; an unknown type leaves it null.
        pageState = (WcmPageState)getModuleProperty("state");
        String path = null;

        if (pageState.objectType.compareToIgnoreCase("0")==0){
            path = wsDocument.toString(locale);
        } else if (pageState.objectType.compareToIgnoreCase("1")==0){
            path = wsFolder.toString(locale);
        }
        if (pageState.objectType.compareToIgnoreCase("2")==0){
            path = wsCustomObject.toString(locale);
        }


        WcmURLBuilder url =
        new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
        getBasePath() + "/operations/WcmWarningPrompt.jsp"));

        url.addParameter("title", wsWarningTitle.toString( locale ), true);

        url.addParameter("type", wsSecondaryTitle.toString( locale ));
        url.addParameter("path", wsPathTitle.toString( locale ), true);
        // The warning prompt returns to this page and fires the Update event on this module when
        // the user proceeds.
        url.addParameter("pathValue", path, true);
        url.addParameter("warning", wsWarning.toString( locale ), true);

        // parameters needed for Return button

        url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(),
        getBaseUrl()));

        // Parameters needed for next page from Warning Prompt.

        WcmURLBuilder proceedUrl =
        new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
        getBaseUrl()));


        url.addParameter("selectEventTarget" , getName());
        url.addParameter("selectEventName" , "Update");
        url.addParameter("selectUrl" , proceedUrl.toString());

        getController().sendRedirect(url.toString());

    }

    /**
     * Prints the query text and both the raw and the kept results to standard output.
     */
    protected void debugStatement(String qs, Document results) throws Exception
    {
        System.out.println("\nSQL call: \n" + qs + "\n Start SQL call: \n");
        System.out.println("\nRAW  Results: \n");
        WcmXMLUtil.writeXML(System.out,results);
        System.out.println("\n END RAW  Results: \n");
        System.out.println("\n\n\nSearch Results: \n");
        WcmXMLUtil.writeXML(System.out,this.resultsDocument);
        System.out.println("\n END search Results: \n");

        System.out.println("\nSQL call: \n" + qs + "\n END SQL call: \n");
    }

    // recursive function to get labels and values from choices
    void doChoice(int indent, Choice choice, String substituteParentLabel)
    throws PropertyNotFoundException, Exception
    {
        // Walks a choice tree into the flat "choiceList" and "choiceLabels" module properties.
        // Groups recurse with the parent label path and leaves append their value and label; a
        // leaf "Red" in group "Color" adds value from its string value and label "Color>Red".
        String choiceName = " name=\"" + choice.getName() + "\" ";

        if (choice.hasContainedChoices())
        {
            ChoiceList childChoices = choice.getContainedChoices();

            choiceList = (String[])getModuleProperty("choiceList");
            choiceLabels = (String[])getModuleProperty("choiceLabels");

            doIndent(indent + 1);

            if (childChoices != null)
            {
                if (substituteParentLabel == null)
                {
                    doChoiceList(indent + 2, childChoices, choice.getLabel());
                }
                else
                {
                    doChoiceList(indent + 2, childChoices,
                    substituteParentLabel + wsDelim.toString(locale) + choice.getLabel());
                }
            }

            doIndent(indent + 1);
        }
        else
        {
            // Leaves are read as Value objects; X turns a null string value into "null".
            choiceList = (String[])getModuleProperty("choiceList");
            choiceLabels = (String[])getModuleProperty("choiceLabels");

            // stash the selectable choice in the list

            setModuleProperty("choiceList", WcmSimpleSearchPage.addToArray(choiceList,
            X(((Value)choice).getStringValue())));

            // stash the label in the list

            String finalLabel = choice.getLabel();
            if (substituteParentLabel != null)
            {
                finalLabel = substituteParentLabel + wsDelim.toString(locale) + choice.getLabel();
            }

            setModuleProperty("choiceLabels", WcmSimpleSearchPage.addToArray(choiceLabels,
            finalLabel));

            doIndent(indent + 1);
        }
    }

    /**
     * Visits every choice of the list in order; the accumulated arrays live in module properties,
     * so callers must seed them before calling and read them afterwards.
     */
    protected void doChoiceList(int indent, ChoiceList choiceList, String substituteParentLabel)
    throws PropertyNotFoundException, Exception
    {
        String choiceListName = " name=\"" + choiceList.getName() + "\"";

        choiceList.getObjectStoreId();
        String objectStoreName = "";

        doIndent(indent);

        // traverse all choices

        for (int x = 0; x < choiceList.size(); x++)
        {
            // call out to next level
            doChoice(indent + 1,((Choice)choiceList.get(x)), substituteParentLabel);
        }

        doIndent(indent);
    }

    // returns the text of an object, "null" for a null object
    public String X(Object object)
    {
        // A null object becomes the text "null" instead of failing.
        if (object == null)
        {
            object = "null";
        }

        String value = object.toString();
        return(value);
    }

    void doIndent(int indent)
    {
        // we don't need to use these yet.
        for (int x = 0; x < indent; x++)
        {
        }
    }


    /**
     * Get the state of the search page. This can be assumed to be a singleton. Hence it stores all
     * the data in an instance of WcmPageState placed in the module property.
     */
    public WcmPageState loadState(String objType, String searchinos) throws Exception
    {
        // Returns the stored state when it still fits the request, otherwise builds a new one from
        // user preferences and stores it as "state". Providers are fetched here too, so it works
        // before initialize has run.
        WcmPageState state, prevstate;

        config = WcmWorkplaceConfig.getInstance(controller = getController());
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        dp = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

        state = prevstate = (WcmPageState) getModuleProperty("state");

        // A different store discards the stored state.
        if (searchinos != null && searchinos.length() > 0)
        {
            if (prevstate != null && !searchinos.equalsIgnoreCase(prevstate.searchInObjectStore))
            {
                prevstate = null;
            }
        }

        if (searchState == null)
        {
            searchState = WcmSearchState.getGlobalInstance(ndp);
        }

        // A pending preferences update also forces a rebuild.
        if (searchState.isUpdatePrefs())
        {
            prevstate = null;
        }

        // The stored state is reused when no type is asked for or the type matches: stored "1"
        // with null gives it back, with "0" a new state is built.
        if (prevstate != null && (objType == null || objType.equals(prevstate.objectType)))
        {
            return prevstate;
        }

        WcmUserPrefs prefs = config.getUserPrefs();
        int iter = 0;
        // On a filter page the preferences query is read with the flag that changes version and
        // type handling.
        boolean changeVerAndType = filterPage;

        state = new WcmPageState();

        // The store comes from the argument, otherwise from the user preferences.
        if (searchinos != null && searchinos.length() != 0)
        {
            state.searchInObjectStore = searchinos;
        }
        else
            state.searchInObjectStore = prefs.getSearchInObjectStore();

        // The type comes from the argument, else the preferences type "2" or "1", else documents
        // "0"; the matching saved query is loaded for that store.
        if (objType != null)
        {
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, Integer.parseInt(objType), changeVerAndType);

            state.objectType = objType;
        }
        else if (prefs.getSearchInObjectType().equalsIgnoreCase("2"))
        {
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, 2, changeVerAndType);

            state.objectType = "2";
        }
        else if (prefs.getSearchInObjectType().equalsIgnoreCase("1"))
        {
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, 1, changeVerAndType);

            state.objectType = "1";
        }
        else
        {
            state.queryOS = prefs.getUserQueryPrefs(state.searchInObjectStore, 0, changeVerAndType);

            state.objectType = "0";
        }

        // The saved query is checked by WcmSearchUtil before it is used.
        state.queryOS = WcmSearchUtil.verifyUserQuery(state.queryOS, true, controller);

        state.searchInFolderName = prefs.getSearchInFolderName();
        state.searchInFolderPath = prefs.getSearchInFolderId();
        if (objType != null && objType.length() > 0)
            state.searchInObjectType = objType;
        else
            state.searchInObjectType = prefs.getSearchInObjectType();

        state.version = "0";
        state.searchScope = prefs.getSearchScope();
        state.range = String.valueOf(prefs.getRange());
        state.documentContainsValue = null;
        // Every per-row array holds five rows, and each propValues row has a display and a value
        // column.
        state.propValues = new String[5][2];
        state.propTypes = new String[5];
        state.operValues = new String[5];
        state.phraseAnd = "2";
        state.andValues = new String[5];
        state.multiValues = new String[5];

        // Missing multi-value flags default to "2", single valued.
        String[] multiVal = state.queryOS.getPropertiesMultiValue();
        int multLen = (multiVal != null) ? multiVal.length : 0;
        for (iter = 0; iter < 5; iter++)
        {
            if (multiVal != null && iter < multLen && multiVal[iter] != null)
            {
                state.multiValues[iter] = "" + multiVal[iter];
            }
            else
            {
                state.multiValues[iter] = "2";
            }

        }

        // Missing type codes default to "8", which makeStatement sends as a string.
        String[] propTypes = state.queryOS.getPropertiesTypes();
        int propTypesLen = (propTypes != null) ? propTypes.length : 0;
        for (iter = 0; iter < 5; iter++)
        {
            if (propTypes != null && iter < propTypesLen && propTypes[iter] != null)
            {
                state.propTypes[iter] = "" + propTypes[iter];
            }
            else
            {
                state.propTypes[iter] = "8";
            }

        }

        // Every joiner starts as "2", AND.
        for (iter = 0; iter < 5; iter++)
        {
            state.andValues[iter] = "2";
        }

        // The store is opened through the session so property descriptions can be read for marking
        // lists.
        Session waSession = controller.getDataStore().getServerCredentials().getSession();
        ObjectStore os = ObjectFactory.getObjectStore(state.searchInObjectStore, waSession);

        // Handle Filter Property
        state.filterpropOper = state.queryOS.getFilterpropOper();

        state.filterpropChoiceLabels = null;
        state.filterpropChoiceList = null;

        state.filterpropMarkingList = null;
        String filterpropMarking = state.queryOS.getFilterpropHasMarkingList();
        // A filter property whose marking flag is not "2" gets its markings: an empty first entry,
        // then each marking value. On any exception the values gathered so far are kept.
        if (filterpropMarking != null && filterpropMarking.compareToIgnoreCase("2") != 0)
        {
            markingList = null;

            String propName = state.queryOS.getFilterprop();
            PropertyDescription pd;
            List markings;
            int markingsCount;
            try
            {
                pd = (PropertyDescription) os.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION, propName);

                MarkingSet ms = (MarkingSet) pd.getPropertyValue("MarkingSet");
                markings = (List) ms.getPropertyValuesValue("Markings");
                if (markings != null && markings.size() != 0)
                {
                    markingList = addToArray(markingList, "");

                    markingsCount = markings.size();
                    Marking m;
                    String value;
                    for (iter = 0; iter < markingsCount; iter++)
                    {
                        m = (Marking) ((Value) markings.get(iter)).getValue();
                        value = m.getMarkingValue();

                        markingList = addToArray(markingList, value);
                    }

                }
            }
            catch (Exception ex)
            {
                // keep whatever markings were collected before the failure
            }

            state.filterpropMarkingList = markingList;
        }

        String filterpropChoiceList = state.queryOS.getFilterpropHasCVL();
        // For a choice list the HasCVL value itself is passed as the list argument; the list is
        // flattened through the module properties with an empty first entry.
        if (filterpropChoiceList != null && filterpropChoiceList.compareToIgnoreCase("2") != 0)
        {
            ChoiceList cl = dp.getChoiceList(state.searchInObjectStore, state.queryOS.getFilterpropHasCVL(), -1);

            choiceList = choiceLabels = null;
            if (cl != null)
            {
                choiceList = addToArray(choiceList, "");

                choiceLabels = addToArray(choiceLabels, "");

                setModuleProperty("choiceList", choiceList);
                setModuleProperty("choiceLabels", choiceLabels);
                doChoiceList(0, cl, null);
                choiceList = (String[]) getModuleProperty("choiceList");
                choiceLabels = (String[]) getModuleProperty("choiceLabels");

            }

            state.filterpropChoiceList = choiceList;
            state.filterpropChoiceLabels = choiceLabels;
        }
        else
        {
            state.filterpropChoiceList = null;
            state.filterpropChoiceLabels = null;
        }

        // Handle Property 1 - 5 choice Lists
        state.propChoiceList = new String[5][];
        // Each of the five rows gets its own flattened choice list, or null when its flag is
        // missing or "2".
        state.propChoiceLabels = new String[5][];
        String[] propsChoiceList = state.queryOS.getPropertiesHasCVL();
        int propsChoiceListLen = (propsChoiceList != null) ? propsChoiceList.length : 0;
        for (iter = 0; iter < 5; iter++)
        {
            if (propsChoiceList != null && iter < propsChoiceListLen && propsChoiceList[iter] != null && propsChoiceList[iter].compareToIgnoreCase("2") != 0)
            {
                ChoiceList cl = dp.getChoiceList(state.searchInObjectStore, state.queryOS.getPropertiesHasCVL()[iter], -1);

                choiceList = choiceLabels = null;
                if (cl != null)
                {
                    choiceList = addToArray(choiceList, "");

                    choiceLabels = addToArray(choiceLabels, "");

                    setModuleProperty("choiceList", choiceList);
                    setModuleProperty("choiceLabels", choiceLabels);
                    doChoiceList(0, cl, null);
                    choiceList = (String[]) getModuleProperty("choiceList");
                    choiceLabels = (String[]) getModuleProperty("choiceLabels");

                }

                state.propChoiceList[iter] = choiceList;
                state.propChoiceLabels[iter] = choiceLabels;
            }
            else
            {
                state.propChoiceList[iter] = null;
                state.propChoiceLabels[iter] = null;
            }
        }

        state.propMarkingList = new String[5][];
        String[] propMarkingList = state.queryOS.getPropertiesHasMarkingList();
        int propMarkingListLen = (propMarkingList != null) ? propMarkingList.length : 0;
        for (iter = 0; iter < 5; iter++)
        {
            // Rows whose marking flag is not "2" get a marking list read from their own property
            // description.
            if (propMarkingList != null && iter < propMarkingListLen && propMarkingList[iter] != null
                    && propMarkingList[iter].compareToIgnoreCase("2") != 0)
            {
                markingList = null;

                String propName = state.queryOS.getProperties()[iter];
                PropertyDescription pd;
                List markings;
                int markingsCount;

                try
                {
                    pd = (PropertyDescription) os.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION, propName);

                    MarkingSet ms = (MarkingSet) pd.getPropertyValue("MarkingSet");
                    markings = (List) ms.getPropertyValuesValue("Markings");
                    if (markings != null && markings.size() != 0)
                    {
                        markingList = addToArray(markingList, "");

                        markingsCount = markings.size();
                        for (int j = 0; j < markingsCount; j++)
                        {
                            Marking m = (Marking) ((Value) markings.get(j)).getValue();
                            String value = m.getMarkingValue();

                            markingList = addToArray(markingList, value);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // keep whatever markings were collected before the failure
                }

                state.propMarkingList[iter] = markingList;
            }
            else
            {
                state.propMarkingList[iter] = null;
            }
        }

        state.sortProp = state.queryOS.getSortProp();
        // The row operators are copied from the saved query; the loop runs over the query's
        // length, so it relies on at most five entries.
        String[] operValues = state.queryOS.getPropertiesOpers();
        int operValuesLen = operValues.length;
        for (iter = 0; iter < operValuesLen; iter++)
            state.operValues[iter] = operValues[iter];

        String[] propValues = state.queryOS.getProperties();
        int propValuesLen = (propValues != null) ? propValues.length : 0;
        boolean creatorPropTest = false;
        for (iter = 0; iter < propValuesLen; iter++)
        {
            if (propValues != null && propValues[iter] != null)
            {
                if (propValues[iter].compareToIgnoreCase(CREATORPROP) == 0 || propValues[iter].compareToIgnoreCase(OWNERPROP) == 0
                        || propValues[iter].compareToIgnoreCase(LASTMODIFIERPROP) == 0)
                {
                    creatorPropTest = true;
                    break;
                }

            }

        }

        // The filter class name, id and include subclasses flag come from the saved query.
        state.filterClassValue = state.queryOS.getFilterClassName();
        state.filterClassID = state.queryOS.getFilterClassID();
        state.filterClassIncludeSubclasses = state.queryOS.getFilterClassIncludeSubclasses();

        // Options come from the preferences; the panel starts open, the toolbar hidden and the
        // page not preset.
        state.relevancyShow = prefs.getRelevancyShow();
        state.contentSummary = prefs.getContentSummary();
        state.maxResults = prefs.getMaxResults();
        state.collapsed = false;
        state.showFull = false;
        state.showToolbar = false;
        state.setObjectType = false;

        // The new state replaces the module property that the other methods read.
        setModuleProperty("state", state);

        // The sort column is reset so onStartPage chooses it again from sortProp.
        if (listView != null)
        {
            ((ItemsListView) listView).setSortColumn(null);
        }

        return state;
    }

    protected static Node getNodeNamed(NodeList nl, String nn)
    {
        // Returns the first node whose name equals nn exactly, case included; a null list or no
        // match gives null.
        if (nl != null)
        {
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node n = nl.item(i);

                if (nn.compareTo(n.getNodeName()) == 0)
                    return n;
            }
        }

        return null;
    }

    protected WcmProperty getProp(String dname, WcmProperty[] props) throws Exception
    {
        int proplen = 0;
        if (props != null)
            proplen = props.length;
        // A null or empty array gives null.
        if (props == null || proplen == 0)
            return null;

        for (int i = 0; i < proplen; i++)
        {
            // Display names match ignoring case; null entries and empty names are skipped.
            if (props[i] != null && props[i].displayName.length() > 0 && props[i].displayName.compareToIgnoreCase(dname) == 0)
            {
                return props[i];
            }

        }

        return null;
    }

    protected NodeList getPropDescNodeList(String defxml) throws Exception
    {
        // The parsed definition is searched for property descriptions whose ishidden child equals
        // 0.
        Document doc = WcmXMLUtil.getDocumentFromString(defxml);
        // A new element carrying the wcm namespace declaration serves as the namespace context for
        // the XPath.
        Element pseudoLoc = doc.createElement("ns");
        pseudoLoc.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
        String xpathpropexpr = "//wcm:propdesc[wcm:ishidden = 0]";

        NodeList retnl = WcmXPathUtil.getNodeList(doc, xpathpropexpr, pseudoLoc);
        return retnl;
    }

    /**
     * Builds a property record from a propdesc element; child elements are read by name and any
     * missing one gives null text.
     */
    protected WcmProperty buildPropertyObject(Element propel) throws Exception
    {
        Element e;
        e = WcmXMLUtil.getChildElement(propel, "choices");
        Element choiceListElem = e;
        e = WcmXMLUtil.getChildElement(propel, "markings");
        Element markingListElem = e;
        e = WcmXMLUtil.getChildElement(propel, "name");
        Element nameElem = e;
        e = WcmXMLUtil.getChildElement(propel, "symname");
        Element symnameElem = e;

        e = WcmXMLUtil.getChildElement(propel, "datatype");
        Element datatypeElem = e;

        e = WcmXMLUtil.getChildElement(propel, "cardinality");
        String tmpstr = WcmXMLUtil.getElementText(e);
        boolean multiVal = false;
        // Cardinality "2" marks a multi-valued property and is stored as multiValue "1"; anything
        // else is stored as "2". A propdesc with cardinality 2 therefore ends up with multiValue
        // "1".
        if (tmpstr != null && tmpstr.compareToIgnoreCase("2") == 0)
            multiVal = true;

        WcmProperty retProp = new WcmProperty();
        retProp.displayName = WcmXMLUtil.getElementText(nameElem);
        retProp.symbolicName = WcmXMLUtil.getElementText(symnameElem);
        if (multiVal)
        {
            retProp.multiValue = "1";
        }
        else
        {
            retProp.multiValue = "2";
        }

        retProp.dataType = WcmXMLUtil.getElementText(datatypeElem);
        // hasCVL is "1" when a choices element exists, else "2"; the markings element is kept as
        // is.
        retProp.hasCVL = "2";
        if (choiceListElem != null)
            retProp.hasCVL = "1";

        retProp.hasMarkingList = null;
        if (markingListElem != null)
        {
            retProp.hasMarkingList = markingListElem;
        }

        return retProp;
    }

    /**
     * Sorted by display name through WcmString.compare.
     */
    protected class WcmProperty implements Comparable
    {
        /*
         * Symbolic name of the property
         */
        private String  symbolicName;
        /*
         * Display name of the property
         */
        private String  displayName;

        /*
         * Expected data type of the property.
         */
        private String  dataType;

        /*
         * whether the property has a choice list.
         */
        private String  hasCVL;

        /*
         * If the property has a marking list, its markings element; null otherwise.
         */
        private Element hasMarkingList;

        /*
         * Whether the Property is a multivalue
         */
        private String  multiValue;

        public int compareTo(Object o)
        {
            // A WcmProperty compared with anything else returns -1.
            if (!(o instanceof WcmProperty))
            {
                return -1;
            }

            WcmProperty other = (WcmProperty) o;
            return WcmString.compare(this.displayName, other.displayName);
        }
    }

    protected static String[] addToArray(String[] values, String newval)
    {
        String[] nv = null;

        // A null new value returns the array unchanged.
        if (newval == null)
            return values;

        // A value already present, ignoring case, returns the same array: ["a", "B"] plus "b"
        // gives ["a", "B"], plus "c" gives a new array ["a", "B", "c"]. Each addition copies the
        // whole array.
        if (values != null && values.length > 0)
        {
            nv = new String[values.length + 1];
            for (int i = 0; i < values.length; i++)
            {
                if (newval.equalsIgnoreCase(values[i]))
                    return values;

                nv[i] = values[i];
            }

            nv[values.length] = newval;
        }
        else
        {
            nv = new String[1];
            nv[0] = newval;
        }

        return nv;
    }

    /**
     * Ensures GUID is surrounded by brackets
     */
    protected String validateGUID(String value) throws WcmException {
        // ensure length is correct
        if (value.length() == 36 + 2) {
            // A 38-character value passes only with a brace at both ends; a 38-character value
            // without them throws.
            if (value.charAt(0) == '{' && value.charAt(37) == '}') {
                return value;
            }
        }
        // add brackets if absent
        else if (value.length() == 36) {
            // A bare 36-character value gets braces around it.
            return '{' + value + '}';
        }
        // anything else is not a valid GUID
        throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidGUID",
                "invalid GUID: {0}", value);
    }

    protected String formatPropDate(String sDate) {
        if ((sDate == null) || (sDate.length() == 0))
            return sDate;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            sdf.setLenient(true);
            return sDate;
        } catch (Exception e) {
            try {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
                sdf.setLenient(true);
                sdf.parse(sDate.substring(0, 10));

                return sDate.substring(5, 7) + '/' + sDate.substring(8, 10) + '/'
                        + sDate.substring(0, 4);
            } catch (Exception ex) {
                return sDate;
            }
        }
    }

    /**
     * Validates the max numer of results
     * 
     * @param value
     *            the value to validate
     * @throws WcmException
     *             if not a valid number
     * @return the validated value
     */
    protected String validateMaxResults(String value) throws WcmException {
        // Throws on text that is not an integer and on a value above the site maximum; with a
        // maximum of 500, "500" passes and "501" throws.
        int maxValue = 0;
        try {
            maxValue = Integer.parseInt(value);
        } catch (Exception e) {
            throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidInteger",
                    "invalid integer: {0}", value);
        }

        // is the number entered > website prefs max
        if (maxValue > sitePrefs.getAbsoluteMaxResults()) {
            throw new WcmException(
                    locale,
                    "server.WcmSimpleSearchPage.invalidMax",
                    "Max Results value exeeds maximum number of items that can be returned by searches, Max Number = {0}",
                    sitePrefs.getAbsoluteMaxResults() + "");
        } else
            return value;
    }

    /**
     * Validates a date value
     * 
     * @param value
     *            date string to validate
     * @return the validated date
     * @throws WcmException
     *             if the date is not valid
     */
    protected String validateDate(String value) throws WcmException {
        // Parses strictly as MM/dd/yyyy, so "02/30/2024" is rejected, and returns the date in W3C
        // form.
        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            df.setLenient(false);
            return WcmDateUtil.convertDateToW3CDate(df.parse(value), true);
        }
        // failed - throw an exception
        catch (Exception e) {
            throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidDate",
                    "invalid date: {0}", value);
        }
    }

    /**
     * Validates a double value
     * 
     * @param value
     *            the value to validate
     * @throws WcmException
     *             if the value is not valid
     * @return the validated value
     */
    protected String validateDouble(String value) throws Exception {
        // Checks the number against the client locale through WcmValidate.
        return WcmValidate.validateDouble(value, null, null, controller.getClientLocale());
    }

    /**
     * Validates an integer value
     * 
     * @param value
     *            the value to validate
     * @throws WcmException
     *             if the value is not valid
     * @return the validated value
     */
    protected String validateInteger(String value) throws WcmException {
        // Accepts any text Integer.parseInt accepts and returns it unchanged.
        try {
            Integer.parseInt(value);
            return value;
        } catch (Exception e) {
            throw new WcmException(locale, "server.WcmSimpleSearchPage.invalidInteger",
                    "invalid integer: {0}", value);
        }
    }

    /**
     * Clears the search criteria
     */
    public void onClearCriteria(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Resets criteria while keeping type, store, folder, version and maximum.
        clearStateCriteria();
    }

    protected void clearStateCriteria() throws Exception {
        pageState = (WcmPageState) this.getModuleProperty("state");

        // Operators go back to the saved query's defaults, both value columns become empty, and
        // every joiner returns to AND.
        String[] operPropertiesNames = pageState.queryOS.getPropertiesOpers();
        int len = operPropertiesNames.length;
        for (int i = 0; i < len; i += 1) {
            pageState.operValues[i] = operPropertiesNames[i];
        }

        String[][] propertiesNames = pageState.propValues;
        len = propertiesNames.length;
        for (int i = 0; i < len; i += 1) {
            propertiesNames[i][0] = "";
            propertiesNames[i][1] = "";
        }

        for (int i = 0; i < 5; i++) {
            pageState.andValues[i] = "2";
        }

        // Content text, content join and filter class return to their starting values.
        pageState.documentContainsValue = "";

        pageState.filterpropOper = pageState.queryOS.getFilterpropOper();

        pageState.phraseAnd = "2";
        pageState.filterClassValue = pageState.queryOS.getFilterClassName();
        pageState.filterClassID = pageState.queryOS.getFilterClassID();
        pageState.filterClassIncludeSubclasses = pageState.queryOS.getFilterClassIncludeSubclasses();

        // Results are dropped and the panel opened so the cleared form is visible.
        this.setModuleProperty("results", null);

        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.collapsed = false;

    }

    /**
     * Event called when the Select User link is clicked
     */
    public void onSelectUser(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        /* call save so we don't lose any changes */
        pageState = (WcmPageState) this.getModuleProperty("state");
        // Typed criteria are saved first when the panel is open.
        if (!pageState.collapsed)
            panelSave(request, response);

        // get the choiceId of the user/group to add the text to
        String sId = request.getParameter("choiceId");
        // The row index is the popup command; onGetUser gets the chosen grantee for that row.
        String sReturnUrl = getSelectUserUrl(sId + "");

        controller.openPopup(sReturnUrl);
    }

    /**
     * Event called when the Clear User link is clicked
     */
    public void onClearUser(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // get the choiceId
        String sChoiceId = request.getParameter("choiceId");
        // Empties both columns of the row; object picker rows use this event as well.
        int choiceId = Integer.parseInt(sChoiceId);

        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.propValues[choiceId][0] = "";
        pageState.propValues[choiceId][1] = "";

    }

    /**
     * event called when the Select Search In link is clicked (opens the select
     * search in page).
     */
    public void onSelectSearchIn(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        /* call save so we don't lose any changes */
        pageState = (WcmPageState) this.getModuleProperty("state");
        // Typed criteria are saved first when the panel is open.
        if (!pageState.collapsed)
            panelSave(request, response);

        WcmURLBuilder urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/operations/WcmSelectSearchIn.jsp"));
        urlBuilder.addParameter("windowIdMode", "CREATE_POPUP");
        // The popup returns through a "dummy" event on this module, which reloads the page.
        urlBuilder.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("dummy")));

        controller.openPopup(urlBuilder.toString());

    }

    /**
     * event called when the Select Filter link is clicked (opens the select
     * class page).
     */
    public void onSelectFilterClass(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        /* call save so we don't lose any changes */
        pageState = (WcmPageState) this.getModuleProperty("state");
        // Typed criteria are saved first when the panel is open.
        if (!pageState.collapsed)
            panelSave(request, response);

        windowID = controller.getWindowId();

        WcmURLBuilder windowCloseUrlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));

        windowCloseUrlBuilder.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("dummy")));

        // open the select class window
        WcmURLBuilder urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/operations/WcmSelectClass.jsp"));

        urlBuilder.addParameter("objectStoreName",
                WcmEncodingUtil.encodeLabel(pageState.searchInObjectStore));
        urlBuilder.addParameter("objectType", pageState.objectType);
        // The class popup gets the label-encoded store, the page type and a close page that
        // refreshes this page.
        urlBuilder.addParameter("filterTypes", "1");
        urlBuilder.addParameter("windowIdMode", "CREATE_POPUP");
        urlBuilder.addParameter("returnUrl",
                WcmEncodingUtil.encodeURL(windowCloseUrlBuilder.toString()));
        controller.openPopup(urlBuilder.toString());

    }

    /** Hides the Select Filter Class. */
    public void hideFilterClass() {
        // render then skips the class picker.
        hideFilterClass = true;
    }

    /**
     * Event called when the Clear Filter link is clicked
     */
    public void onClearClass(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Only the class name is cleared; makeStatement applies a class only when that name has
        // text, so the kept id has no effect.
        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.filterClassValue = null;
    }

    public void onShowSearch(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The panel flags are toggled by the show and hide search toolbar anchors from
        // configToolBar.
        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.collapsed = false;
    }

    public void onHideSearch(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        pageState = (WcmPageState) this.getModuleProperty("state");
        pageState.collapsed = true;
    }

    /**
     * Event called when the GetNewCriteria is initiated (object store is
     * selected from user prefs page).
     */
    public void onGetNewCriteria(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Runs after the preferences popup closes and rebuilds state from the criteria
        // onChangeCriteria stored. setObjectType was set there as well.
        String sObjectStore = (String) this.getModuleProperty("criteriaObjectStore");
        String sObjectType = (String) this.getModuleProperty("criteriaObjectType");
        String sSelectedFolderName = (String) this.getModuleProperty("criteriaFolderName");
        String sSelectedFolderPath = (String) this.getModuleProperty("criteriaFolderPath");

        this.setModuleProperty("state", null);

        // The stored state was cleared, so loadState builds a new one with the new saved query.
        pageState = loadState(sObjectType, sObjectStore);
        pageState.searchInFolderName = sSelectedFolderName;
        pageState.searchInFolderPath = sSelectedFolderPath;
        pageState.searchInObjectStore = sObjectStore;

        // Preset pages drop the folder scope.
        if (setObjectType) {
            pageState.setObjectType = true;

            pageState.searchInFolderPath = null;
            pageState.searchInFolderName = null;
        }

        // Clearing the flag keeps onStartPage from rebuilding state again.
        searchState.setUpdatePrefs(false);

        this.setModuleProperty("criteriaFolderName", null);
        this.setModuleProperty("criteriaFolderPath", null);
        this.setModuleProperty("criteriaFolderPath", null);
        this.setModuleProperty("criteriaObjectStore", null);
        this.setModuleProperty("criteriaObjectType", null);

    }

    /**
     * Event called when the ChangeCriteria link is clicked (shows user prefs
     * page).
     */
    public void onChangeCriteria(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Opens the user preferences popup for the page type. The popup closes through
        // WcmCloseWindow.jsp, which fires GetNewCriteria on this module.
        pageState = (WcmPageState) this.getModuleProperty("state");

        String sObjectType = request.getParameter("objectType");
        if ((sObjectType == null) || (sObjectType.length() == 0))
            sObjectType = pageState.objectType;

        // The refresh URL is built with the window id so the right window reloads.
        String strCloseRefreshFinal = getEventUrl("GetNewCriteria");
        String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(), strCloseRefreshFinal);

        WcmURLBuilder urlBuilderCloseWindow = new WcmURLBuilder(WcmUi.encodeWindowId(
                controller.getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
        urlBuilderCloseWindow.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));

        String callbackURL = WcmUi.encodeWindowId(controller.getWindowId(), getBasePath()
                + "/WcmUserPreferences.jsp");

        WcmURLBuilder urlBuilderUserPrefsPopup = new WcmURLBuilder(callbackURL);
        urlBuilderUserPrefsPopup.addParameter("mode", sObjectType);
        urlBuilderUserPrefsPopup.addParameter("windowIdMode", "CREATE_POPUP");
        urlBuilderUserPrefsPopup.addParameter("returnUrl",
                WcmEncodingUtil.encodeURL(urlBuilderCloseWindow.toString()));
        urlBuilderUserPrefsPopup.addParameter("objectStoreId",
                WcmEncodingUtil.encodeLabel(pageState.searchInObjectStore));

        // These values must be read before the loadState call below replaces pageState.
        String strObjType = pageState.objectType;
        setObjectType = pageState.setObjectType;
        filterClass = pageState.filterClassValue;

        String tempObjectStore = pageState.searchInObjectStore;
        String tempSelectedFolderName = pageState.searchInFolderName;
        String tempSelectedFolderPath = pageState.searchInFolderPath;

        // The current scope and type are handed to onGetNewCriteria through module properties.
        this.setModuleProperty("criteriaFolderName", tempSelectedFolderName);
        this.setModuleProperty("criteriaFolderPath", tempSelectedFolderPath);
        this.setModuleProperty("criteriaObjectStore", tempObjectStore);
        this.setModuleProperty("criteriaObjectType", strObjType);
        this.setModuleProperty("results", null);
        this.setModuleProperty("selectedList", null);

        // State is rebuilt at once so the page shows the current scope and class while the popup
        // is open.
        pageState = loadState(strObjType, tempObjectStore);

        pageState.searchInFolderName = tempSelectedFolderName;
        pageState.searchInFolderPath = tempSelectedFolderPath;
        pageState.searchInObjectStore = tempObjectStore;
        pageState.filterClassValue = filterClass;

        // Preset pages drop the folder scope and its hand-over too.
        if (setObjectType) {
            pageState.setObjectType = true;

            pageState.searchInFolderName = null;
            pageState.searchInFolderPath = null;

            this.setModuleProperty("criteriaFolderName", null);
            this.setModuleProperty("criteriaFolderPath", null);
        }

        this.setModuleProperty("results", null);

        controller.openPopup(urlBuilderUserPrefsPopup.toString());
    }

    /**
     * Creates an operator based off state information and a given property
     * index
     * 
     * @param buffer
     *            the buffer to add the operator to
     * @param state
     *            page state
     * @param index
     *            the index of the operator in state
     * @throws Exception
     *             on failure
     */
    protected void createOperator(StringBuffer buffer, WcmPageState state, int index)
            throws Exception {
        // Appends one condition as XML: an "in" element or an operator element holding a whereprop
        // and a literal. Row 0 with operator "2", property "Size" and value 10 gives an lt element
        // holding the whereprop with itemid "2" and a literal 10.
        String multiValue = state.multiValues[index];
        // check if it's a multi-value

        if ((multiValue != null) && (multiValue.compareToIgnoreCase("1") == 0)) {
            buffer.append("<in>");
        } else {

            // Codes 7 and 8 and unknown codes are written as "eq" here.
            String operValue = state.operValues[index];

            // full query or grid query
            if (!state.showFull && filterPage) {
                operValue = state.filterpropOper;

            }

            buffer.append("<");
            // create the operator
            if ((operValue != null) && (operValue.compareToIgnoreCase("0") == 0)) {
                buffer.append("eq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("2") == 0)) {
                buffer.append("lt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("1") == 0)) {
                buffer.append("gt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("5") == 0)) {
                buffer.append("lte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("4") == 0)) {
                buffer.append("gte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("3") == 0)) {
                buffer.append("neq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("6") == 0)) {
                buffer.append("like");
            } else {
                buffer.append("eq");
            }
            buffer.append(">");
        }

        // append the propval
        String sPropVal = WcmXMLUtil.encodeForXML(state.queryOS.getProperties()[index]);

        // filter
        if (!state.showFull && filterPage) {
            sPropVal = WcmXMLUtil.encodeForXML(state.queryOS.getFilterprop());

        }

        // display name of the property
        String sPropName = WcmXMLUtil.encodeForXML(PropertyNameUtil.lookupPropertyName(sPropVal, ds,
                state.searchInObjectStore));
        buffer.append("<whereprop editproperty=\"editable\" ");
        buffer.append("itemid=\"");
        // The integer sum is done before joining text, so row 0 gets itemid "2".
        buffer.append(index + 2 + "" + "\" ");
        buffer.append("name=\"" + sPropName + "\" ");
        if (state.objectType.compareToIgnoreCase("0") == 0)
            buffer.append("objecttype=\"document\" ");
        if (state.objectType.compareToIgnoreCase("1") == 0)
            buffer.append("objecttype=\"folder\" ");
        if (state.objectType.compareToIgnoreCase("2") == 0)
            buffer.append("objecttype=\"custom object\" ");

        buffer.append("symname=\"" + sPropVal + "\" >");

        String sPropValType = "typeString";
        String sPropValTempType = state.queryOS.getPropertiesTypes()[index];
        // filter
        if (!state.showFull && filterPage) {
            sPropValTempType = state.queryOS.getFilterpropType();

        }

        // Type codes map as 3 date, 4 double, 5 guid, 6 long, and anything else to string. A code
        // that does not parse as an int throws NumberFormatException. When the indexed type entry
        // is null, the initial value "typeString" is kept.
        if ((state.queryOS.getPropertiesTypes()[index] != null)) {
            switch (Integer.parseInt(sPropValTempType)) {
            case 3: {
                sPropValType = "typedate";
                break;
            }
            case 4: {
                sPropValType = "typedouble";
                break;
            }
            case 6: {
                sPropValType = "typelong";
                break;
            }
            case 5: {
                sPropValType = "typeguid";
                break;
            }
            case 2: {
                sPropValType = "typestring";
                break;
            }
            default:
                sPropValType = "typestring";
                break;
            }
        }
        buffer.append("<propdesc datatype=\"" + sPropValType
                + "\" haschoices=\"false\" symname=\"");
        buffer.append(sPropVal + "\" />");
        buffer.append("</whereprop>");

        // The literal holds the row's shown value, XML-encoded; a null value gives an empty
        // literal.
        buffer.append("<literal>");
        if (state.propValues[index][0] != null) {
            buffer.append(WcmXMLUtil.encodeForXML(state.propValues[index][0]));
        }
        buffer.append("</literal>");

        // handle multi-selects
        if ((multiValue != null) && (multiValue.compareToIgnoreCase("1") == 0)) {
            buffer.append("</in>");
        } else {
            String operValue = state.operValues[index];
            // full query or grid query
            if (!state.showFull && filterPage) {
                operValue = state.filterpropOper;

            }

            // The closing tag is built with the same rules as the opening tag above; change both
            // together or the query XML will not nest.
            buffer.append("</");
            // create the operator
            if ((operValue != null) && (operValue.compareToIgnoreCase("0") == 0)) {
                buffer.append("eq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("2") == 0)) {
                buffer.append("lt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("1") == 0)) {
                buffer.append("gt");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("5") == 0)) {
                buffer.append("lte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("4") == 0)) {
                buffer.append("gte");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("3") == 0)) {
                buffer.append("neq");
            } else if ((operValue != null) && (operValue.compareToIgnoreCase("6") == 0)) {
                buffer.append("like");
            } else {
                buffer.append("eq");
            }
            buffer.append(">");
        }
    }

	/**
	 * Holds all values of the search form; loadState creates it, panelSave fills it from posts,
	 * and makeStatement, render and createDefinitionXML read it.
	 */
	public static class WcmPageState implements Cloneable
	{
		/**
		 * The saved user query shared with preferences; it names the rows, types, operators and
		 * options.
		 */
		public WcmUserQuery queryOS;
		//Search In
		public String searchInObjectType;
		public String searchInObjectStore;
		public String searchInFolderName;
		public String searchInFolderPath;

		public String searchScope;
		public String objectType;
		public String documentContainsValue;
		public String filterClassValue;
		public String filterClassID;
		public String filterClassIncludeSubclasses;
		public String phraseAnd;
		public String sortProp;
		
		/**
		 * Five rows of two columns: shown text and value sent.
		 */
		public String[][] propValues;
		public String[] propLabels;
		public String[] propTypes;
		public String[] operValues;
		public String[] andValues;
		public String[] multiValues;
		
		/**
		 * Flattened choice lists and marking lists for the filter property and for each row, built
		 * by loadState.
		 */
		public String[] filterpropChoiceList;
		public String[] filterpropChoiceLabels;
		public String[] filterpropMarkingList;
		
		public String filterpropOper;
		public String[][] propChoiceList;
		public String[][] propChoiceLabels;
		public String[][] propMarkingList;
		
		public String relevancyShow;
		public String contentSummary;
		public String range;
		
		public String version;
		public String maxResults;
		/**
		 * collapsed hides the criteria panel; showFull selects the full query over the single
		 * filter property on filter pages.
		 */
		public boolean collapsed;
		public boolean showToolbar;
		public boolean setObjectType;
		public boolean showFull;
		
		protected WcmPageState()
		{}

		/**
		 * Builds a new state instead of calling super.clone. String.toString returns the string
		 * itself, so strings are shared, which is fine because they cannot change.
		 */
		public Object clone() throws CloneNotSupportedException
		{
			WcmPageState theClone = new WcmPageState();
			
			//Copy the non-empty references
			theClone.queryOS = queryOS;

			if(searchInObjectType != null)
				theClone.searchInObjectType = searchInObjectType.toString();
			
			if (searchInObjectStore != null)
				theClone.searchInObjectStore = searchInObjectStore.toString();

			if (searchInFolderName != null)
				theClone.searchInFolderName = searchInFolderName.toString();
			
			if (searchInFolderPath != null)
				theClone.searchInFolderPath = searchInFolderPath.toString();
			
			if (searchScope != null)
				theClone.searchScope = searchScope.toString();
			
			if(objectType != null)
				theClone.objectType = objectType.toString();
			
			if(documentContainsValue != null)
				theClone.documentContainsValue = documentContainsValue.toString();
	
			if(filterClassValue != null)
				theClone.filterClassValue = filterClassValue.toString();
			
			if(filterClassID != null)
				theClone.filterClassID = filterClassID.toString();
			
			if(filterClassIncludeSubclasses != null)
				theClone.filterClassIncludeSubclasses = filterClassIncludeSubclasses.toString();
			
			if(phraseAnd != null)
				theClone.phraseAnd = phraseAnd.toString();
			
			if(sortProp != null)
				theClone.sortProp = sortProp.toString();

			// Allocate all of the arrays
			theClone.propValues = new String[this.propValues.length][2];
			// The per-row arrays are new, so edits after cloning do not reach the copy; the loop
			// uses the propValues length for all five arrays.
			theClone.propTypes = new String[this.propTypes.length];
			theClone.operValues = new String[this.operValues.length];
			theClone.andValues = new String[this.andValues.length];
			theClone.multiValues = new String[this.multiValues.length];
			
			for(int x = 0; x < this.propValues.length; x++)
			{
				if(this.propValues[x][0] != null)
					theClone.propValues[x][0] = this.propValues[x][0].toString();
				
				if(this.propValues[x][1] != null)
					theClone.propValues[x][1] = this.propValues[x][1].toString();			
				
				if(this.propTypes[x] != null)
					theClone.propTypes[x] = this.propTypes[x].toString();

				if(this.operValues[x] != null)					
					theClone.operValues[x] = this.operValues[x].toString();
				
				if(this.andValues[x] != null)
					theClone.andValues[x] = this.andValues[x].toString();
				
				if(this.multiValues[x] != null)					
					theClone.multiValues[x] = this.multiValues[x].toString();				
			}
			
			// Choice and marking arrays and the query object are shared with the original;
			// propLabels is not copied.
			theClone.filterpropChoiceList  = this.filterpropChoiceList;
			theClone.filterpropChoiceLabels= this.filterpropChoiceLabels;
			theClone.filterpropMarkingList = this.filterpropMarkingList;
			
			theClone.propChoiceList   = this.propChoiceList;
			theClone.propChoiceLabels = this.propChoiceLabels;
			theClone.propMarkingList  = this.propMarkingList;
			
			if(filterpropOper != null)
				theClone.filterpropOper = this.filterpropOper.toString();
			
			if(relevancyShow != null)
				theClone.relevancyShow = this.relevancyShow.toString();
			
			if(contentSummary != null)
				theClone.contentSummary = this.contentSummary.toString();
			
			if(range != null)
				theClone.range = this.range.toString();
			
			if(version != null)
				theClone.version = this.version.toString();
			
			if(maxResults != null)
				theClone.maxResults = this.maxResults.toString();
			
			// Handle the boolean flags
			theClone.collapsed = this.collapsed;
			// Flags are copied last.
			theClone.showToolbar = this.showToolbar;
			theClone.setObjectType = this.setObjectType;
			theClone.showFull = this.showFull;
			
			return theClone;
		}
	}

	/**
	 * Add the AND/OR operation to the search definition XML
	 * 
	 * @param text the search definition XML
	 * @param state the page state var
	 * @param andorValueIndex the current property index for checking the andorValue
	 * @param addOperator whether to wrap this level in an AND/OR element
	 * @throws Exception any error which may occur
	 */
	protected void createConjuctionOperation(StringBuffer text, WcmPageState state, int andorValueIndex, boolean addOperator) throws Exception
	{
		// Nests the conditions from the last row back to the first, opening a new AND/OR level
		// only where the joiner changes. Three rows joined AND, AND give an and element around
		// rows 0, 1 and 2; joiners AND then OR give an or element holding an and element of rows 0
		// and 1, followed by row 2.
		if(andorValueIndex > 0)
		{
 			if (addOperator)
 			{
				// The joiner before this row decides the element name: "2" is and, anything else
				// is or.
				String andState = state.andValues[andorValueIndex - 1];

				// A value of 2 means "AND"				
				if(andState.compareToIgnoreCase("2") == 0)
					text.append("<and>");
				else
					text.append("<or>");
 			} 
			
 			// Row 1 is preceded only by row 0.
 			if(andorValueIndex == 1)
 			{ // the first row has no AND/OR of its own
 			  createOperator(text,state,0);
 			}	
			else
			{
				// nest a new level only where the AND/OR value changes
			 	createConjuctionOperation(text, state, andorValueIndex - 1, 
				state.andValues[andorValueIndex-1].compareToIgnoreCase(state.andValues[andorValueIndex - 2])!=0);
			}
			
			// This row follows the rows nested before it.
			createOperator(text,state,andorValueIndex);
			
			// Close conjuction
			if ((andorValueIndex > 0) && (addOperator == true))
			{
				String andState = state.andValues[andorValueIndex - 1];
				
				if(andState.compareToIgnoreCase("2") == 0)
					text.append("</and>");
				else
					text.append("</or>");
			} 			
		}
		else // last one which has no AND/OR after that.
			createOperator(text,state,andorValueIndex);
	}
	
	/**
	 * Create the basic search clause used for dispatch
	 * 
	 * @param state the page state
	 * @param isTemporarySearch whether the max records setting is shown in the search template
	 * 
	 * @return the stored search document for this search
	 * 
	 * @throws Exception
	 */
	protected Document createDefinitionXML(WcmPageState state, boolean isTemporarySearch) throws Exception
	{
		// Builds the stored-search XML used by the print view. Version "0" is written as released
		// versions and any other value as current.
		StringBuffer text = new StringBuffer();

		// Start the document and begin the stored search tag
		text.append("<storedsearch xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">");

		// Open a new searchspec
		if (state.version.compareToIgnoreCase("0") == 0)
			text.append("<searchspec versionselection=\"releasedversion\">");
		else
			text.append("<searchspec versionselection=\"currentversion\">");

		// Create searchtype element
		text.append("<searchtype>");
		// showmaxrecords is "true" only for temporary searches.
		text.append("<template showandorconditions=\"true\" showmaxrecords=\"");
		
		if (isTemporarySearch == true)
			text.append("true");
		else
			text.append("false");

		text.append("\" showoperators=\"true\" />");
		
		text.append("</searchtype>");

		// Add in the text for the object store (only searching on 1 OS)
		text.append("<objectstores mergeoption=\"union\">");
		text.append("<objectstore name= \"");
		text.append(WcmXMLUtil.encodeForXML(state.searchInObjectStore));
		text.append("\" />");
		text.append("</objectstores>");

		// Create the searchcriteria element
		text.append("<searchcriteria>");

		// Append the searchclause
		text.append("<searchclauses>");
		text.append("<searchclause>");

		// Get the select properties
		text.append("<select>");
		text.append("<selectprops>");

		int count = state.queryOS.getProperties().length;
		
		// On a filter page with a collapsed full view only the filter property is selected.
		if ((state.showFull == false) && (this.filterPage == true))
			count = 1;
		
		for(int x = 0; x < count; x++)
		{
			String propertyName = WcmXMLUtil.encodeForXML(state.queryOS.getProperties()[x]);
			
 			if ((state.showFull == false) && (this.filterPage == true))
 				propertyName = WcmXMLUtil.encodeForXML(state.queryOS.getFilterprop());
			
			if(propertyName!=null && propertyName.length()>0)
			{
				text.append("<selectprop alignment=\"left\" ");
				
				String displayName = WcmXMLUtil.encodeForXML(PropertyNameUtil.lookupPropertyName(propertyName,this.ds,state.searchInObjectStore));
				
				text.append("name=\"");
				text.append(displayName);
				text.append("\" ");
				
				text.append("symname=\"");
				text.append(propertyName);
				text.append("\" />");
			}
		}
		
		text.append("</selectprops>");
		text.append("</select>");

		// Get the FROM clause
		text.append("<from>");

		// The from class follows the type code, with custom objects written as "custom object".
		if (state.objectType.compareToIgnoreCase("0") == 0)
			text.append("<class symname=\"document\" />");
		if (state.objectType.compareToIgnoreCase("1") == 0)
			text.append("<class symname=\"folder\" />");
		if (state.objectType.compareToIgnoreCase("2") == 0)
			text.append("<class symname=\"custom object\" />");

		text.append("</from>");

		// Get the WHERE clause
		text.append("<where>");

		// Create the condition blocks recursively.
				
		int count2 = count-1;
		
		// Skip trailing rows without a selected value
		if 	(state.showFull ||(this.filterPage == false))
		{
			// Trailing rows without a name or value, or with "[not selected]", are left out: five
			// rows with values only in 0 and 1 give conditions for rows 0 and 1. Row 0 is never
			// dropped.
			while ((state.queryOS.getProperties()[count2] == null || 
					state.propValues[count2][0] == null || 
					state.propValues[count2][0].compareToIgnoreCase("") == 0 ||
					state.propValues[count2][0].compareToIgnoreCase("[not selected]") == 0) && count2 > 0)
			{
				count2--;
			}
		}
		
		// The recursion starts at the last kept row with a wrapper.
		createConjuctionOperation(text, state, count2, true);

		text.append("</where>");

		// Append any document contains
		if(state.documentContainsValue != null && state.documentContainsValue.length() > 0)
		{
			// The content join is inner for "2" and full outer for "1"; ranking is written as off.
			text.append("<veritycontent ");
			
			if((state.phraseAnd != null) && (state.phraseAnd.compareToIgnoreCase("2") == 0))
				text.append("jointype=\"inner\" ");
			else if ((state.phraseAnd != null) && (state.phraseAnd.compareToIgnoreCase("1") == 0))	
				text.append("jointype=\"fullouter\" ");
			
			text.append("rank=\"false\" >" );
			text.append("<verityitem editproperty=\"editable\" groupaction=\"none\" itemid=\"1\" >");
			
			text.append("<usertext>");
			text.append("" + WcmXMLUtil.encodeForXML(state.documentContainsValue));
			text.append("</usertext>");

			text.append("</verityitem>");			
			text.append("</veritycontent>");
		}

		// Append the folders
		text.append("<folders>");
		if(state.searchInFolderName != null && state.searchInFolderName.length() > 0)
		{
			// A folder name enables the folder element, using the folder path with subfolders.
			text.append("<folder pathname=\"");
			text.append(WcmXMLUtil.encodeForXML(state.searchInFolderPath));
			text.append("\" searchsubfolders=\"true\">");
			text.append("<objectstore id=\"");
			text.append(WcmXMLUtil.encodeForXML(state.searchInObjectStore));
 			
			text.append("\"/>");
			text.append("</folder>");
		}
		text.append("</folders>");

		// Append any filter classes
		text.append("<subclasses>");
		if(state.filterClassValue != null && state.filterClassValue.length() > 0)
			text.append("<subclass editproperty=\"editable\" itemid=\"1\" name=\"" +
					WcmXMLUtil.encodeForXML(state.filterClassValue) +
					"\" />");
		text.append("</subclasses>");

		text.append("</searchclause>");
		text.append("</searchclauses>");

		// Close the searchcriteria element
		text.append("</searchcriteria>");

		// Append the options
		text.append("<options maxrecords=\"");
		// The maximum is written as entered, XML-encoded.
		text.append(WcmXMLUtil.encodeForXML(state.maxResults));
		text.append("\" />");

		// Close the searchspec and the search criteria
		text.append("</searchspec>");
		text.append("</storedsearch>");
		
		Document results = WcmXMLUtil.getDocumentFromString(text.toString());
		
		return results;
	}
	
	protected void addAdditionalDocumentProps(FilterData properties) throws Exception
	{
	}

	/**
	 * Configure toolbar 
	 *  
	 * @throws Exception
	 */
	protected void configToolBar() throws Exception		
	{
		// Adds the show or hide search anchor only when results are shown: collapsed gives Show
		// Search, open gives Hide Search.
		pageState = (WcmPageState) getModuleProperty("state");
		
		boolean collapsed = pageState.collapsed;
		
		// Check if we're showing the toolbar
		if(pageState.showToolbar == true)
		{
			WcmString anchortitle;
			
			String image = collapsed ? "images/action/ShowContents16.gif" : "images/action/HideContents16.gif";
			
			String eventName = collapsed ? "ShowSearch" : "HideSearch";
			
			anchortitle = collapsed ? WcmCommandString.SHOW_SEARCH : WcmCommandString.HIDE_SEARCH;
			
			String url = getEventUrl(eventName);
	
			topToolBar.addAnchor(url, anchortitle, image);
		}
	}
	
 	/**
 	 * Set the associated tree component
 	 * 
 	 * @param tree tree component
 	 */
 	public void setTree(WcmAnchorTree tree)
 	{
 		// The tree is set from outside; onStartPage selects the type's node in it.
 		treeModule = tree;
 	}
 	
 	/**
 	 * Returns the number of result objects
 	 * 
 	 * @return the row count
 	 */
 	protected int getCount() throws Exception
 	{
 		// Same count as getResultsCount, using the stored results; none gives 0.
 		Document results = (Document) this.getModuleProperty("results");
 		
 		if (results == null)
 			return 0;
 		
 		return WcmXPathUtil.getNodeList(results, "/wcm:response/wcm:objectset/*[name() != 'count']", 
  				WcmXMLUtil.createNamespace(results, "xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0")).getLength();
 	}
 	
	/**
 	 * Gets the associated list view
 	 * 
 	 * @return WcmSimpleSearchResultsListView list view
 	 */
 	public WcmSimpleSearchResultsListView getSimpleSearchResultsListView()
 	{
 		// The results list created in configureListView.
 		return listView;
 	}

 	/**
 	 * Gets the search OS
 	 * 
 	 * @return String search OS 
 	 */
 	public String getSearchObjectStore()
 	{
 		// Reads the store from the saved query rather than from the Search In store; before any
 		// state it returns null.
 		if (pageState != null)
 		{
 			return(pageState.queryOS.getObjectStoreName());
 		}
 		
 		return(null);
 	}
}
