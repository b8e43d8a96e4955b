package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmSimpleSearchPage extends WcmUiModule {
	
  /**
   * {0} and {1} are filled in around the word "Search"; the clear and change texts below use the
   * same pair.
   */
  protected static final WcmString wsExecuteSearchText =new WcmString("server.WcmSimpleSearchPage.executeSearchText","To execute search, click {0}Search{1}");
  protected static final WcmString wsSelectObject =new WcmString("server.WcmSimpleSearchPage.selectObject","Select Object");
  protected static final WcmString wsClearObject =new WcmString("server.WcmSimpleSearchPage.clearObject","Clear Object");
  protected static final WcmString wsSelectUser =new WcmString("server.WcmSimpleSearchPage.selectUser","Select User");
  protected static final WcmString wsClearUser =new WcmString("server.WcmSimpleSearchPage.clearUser","Clear User");
  protected static final WcmString wsClearClass =new WcmString("server.WcmSimpleSearchPage.clearFilterClass","Clear Class");
  protected static final WcmString wsSelectClass =new WcmString("server.WcmSimpleSearchPage.selectFilterClass","Select Class");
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
  
  protected static final WcmString wsWarningTitle = new WcmString("server.WcmSimpleSearchPage.WarningTitle", "My Search");
  protected static final WcmString wsPathTitle = new WcmString("server.WcmSimpleSearchPage.PathTitle", "My Search");
  
  protected static final WcmString wsSecondaryTitle = new WcmString("server.WcmSimpleSearchPage.SecondaryTitle", "Secondary Title");
  protected static final WcmString wsWarning = new WcmString("server.WcmSimpleSearchPage.Warning", "No search criteria defined.");
  protected static final WcmString wsDelim = new WcmString("server.WcmSimpleSearchPage.DELIM", ">");
  protected static final WcmString wsTrue = new WcmString("server.WcmSimpleSearchPage.true", "True");
  protected static final WcmString wsFalse = new WcmString("server.WcmSimpleSearchPage.false", "False");
  protected static final WcmString wsSeparator = new WcmString("server.PrefQueryInfoPage.separator", " > ");

  protected static final int USER_DISP_NAME = 0;
  protected static final int USER_VALUE = 1;

  /**
   * Operator codes. Each operator is identified by its number, not by the order of the label
   * strings above.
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
   * Version option codes. setShowReleaseOnly stores RELEASED_VERSION as the string "0".
   */
  protected static final int RELEASED_VERSION  = 0;
  protected static final int CURRENT_VERSION  = 1;
  protected static final int ALL_VERSIONS  = 2;
  
  // Object Types
  public static final int DOCUMENT = 0;
  public static final int FOLDER   = 1;
  public static final int CUSTOM_OBJECT   = 2;
  public static final int ALL_TYPE = 3;
  
  /**
   * Numeric type codes accepted by setSearchingObjectType. Each one maps back to the page's own
   * constant above, so changing a value on either side breaks that translation.
   */
  private static final int[] TYPES_DOCUMENT = { 1 };
  private static final int[] TYPES_CUSTOM_OBJECT = { 15 };
  private static final int[] TYPES_FOLDER = { 2 };

  protected static String VERSIONSTATUSPROP = "VersionStatus";
  protected static String CREATORPROP = "Creator";
  protected static String OWNERPROP = "Owner";
  protected static String LASTMODIFIERPROP = "LastModifier";

  protected static final String usersXPath="/wcm:response/wcm:objectset/wcm:realm/wcm:users/wcm:user";
  protected static String UPDATENEEDED = "YES";
  protected static String CONTAINER_TYPE = "ContainerType";

  protected WcmSitePrefs sitePrefs;  
  protected WcmController controller;
  protected WcmWorkplaceConfig config;
  protected WcmPageState pageState;
  protected WcmTextLinksBar textLinksBar = new WcmTextLinksBar();
  protected String sBaseURL;
  protected Vector selectedList;
  protected WcmXSLUtil xslTrans;
  protected WcmSimpleSearchResultsListView listView;
  protected Document resultsDocument;
  protected Document realmXML;
  protected List actionButtons = new ArrayList();
  protected String generalSettingsString;
  protected String[] props;
  protected String[] labels;
  protected WcmDataStore ds;
  
  protected String[] choiceList;
  protected String[] choiceLabels;
  protected String[] markingList;
  protected WcmAnchorTree treeModule;
  protected WcmSearchDataProvider dp;
  protected WcmNavigationDataProvider ndp;
  protected WcmAuthoringDataProvider adp;    
  protected WcmSearchState searchState;
  protected ToolBar toolbar = new ToolBar();
  protected ToolBar topToolBar = new ToolBar();
  protected String sSearchInURL;
  protected String sSearchIn;
  
  protected boolean setObjectType;
  protected boolean setObjectTypeAndFilterClass;
  protected String filterClass;
  protected String filterClassID;
  protected MultiSelectState mss;
  protected boolean alwaysMagazine = false;
  protected PathView pathModule = new PathView();
  protected String foldersearchstring = null;
  protected boolean filterPage = false;  
  
  protected Locale dateLocale;
  protected TimeZone timezone;
  protected int dateFormat;
  protected int timeFormat;
  protected AccessRoles accessRoles;

  protected String windowID;
  protected String[] searchMimeTypes = null;
  protected String[] searchContainerTypes = null;
  protected boolean hideSearchInLink = false;
  private boolean hideFilterClass;
  protected boolean showReleaseOnly = false;
  private String[] detailedProps;
  
  public void setHideSearchInLink (boolean b) {
    hideSearchInLink = b;
  }
  public void setShowReleaseOnly (boolean b) throws Exception{
    // The module property "state" must hold a WcmPageState, or the cast fails. The result replaces
    // whatever pageState the page held before.
    pageState = (WcmPageState) getModuleProperty("state");
    showReleaseOnly = b;
    // "0" is the string form of RELEASED_VERSION. Passing false leaves the stored version as it
    // was; it does not restore any other option.
    if (b)
      pageState.version = "0";     
  }

  public void initialize() throws Exception {
    this.controller = getController();
    this.config = WcmWorkplaceConfig.getInstance(controller);

    this.ndp = (WcmNavigationDataProvider) queryDataProvider(
      "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
    this.dp = (WcmSearchDataProvider) queryDataProvider(
      "com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
    this.adp = (WcmAuthoringDataProvider) queryDataProvider(
    "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    // A missing search provider stops initialization with a localized error that names this
    // module.
    if( dp==null ) {
      throw new WcmException( locale, "server.WcmSimpleSearchPage.dataProviderUndefined", "WcmSearchDataProvider undefined: {0}", getName() );
    }

    this.searchState = WcmSearchState.getGlobalInstance(ndp);    
    this.mss = MultiSelectState.getInstance(getDataStore());
    this.windowID = controller.getWindowId();
    ds = getDataStore();
    accessRoles = AccessRoles.getInstance(ds);

    subscribeGlobalEvent("ChooseClass");
    
    // The state must be loaded before the filter class takeover below, because that step writes
    // into it.
    pageState = loadState ( null, null );     
    addChild(textLinksBar, "textLinksBar" );
    sBaseURL = getBaseUrl();
    sitePrefs = config.getSitePrefs();
    
    subscribeGlobalEvent("StateChanged");
    // The general settings label starts as the document variant.
    generalSettingsString = "" + wsDocumentGeneralSettings.toString(locale);    
    configureListView();
    // take over a filter class handed on through the authoring data provider, then clear it there
    String fnm = (String) adp.getClassProperty("FilterClassName");
    String id = (String) adp.getClassProperty("FilterClassID");
    // A null or empty name leaves the loaded filter class untouched. The ID is copied as it is,
    // even when null. Both properties are then cleared, so a handed-on class is applied only once.
    if (fnm != null && fnm.length() > 0) {
      pageState.filterClassValue = fnm;
      pageState.filterClassID = id;      
      adp.setClassProperty("FilterClassName", null);
      adp.setClassProperty("FilterClassID", null);
    }
    dateLocale = DateControlUtil.getLocale( controller );
    timezone = DateControlUtil.getTimeZone( controller );
    dateFormat = DateControlUtil.getDateFormat( controller );
    timeFormat = DateControlUtil.getTimeFormat( controller );
    
    // Uses dateLocale, so it must come after the DateControlUtil reads.
    DateTimeControl.includeHeaders( controller, dateLocale );
    
    addChild( pathModule, "pathModule" );
    addChild( topToolBar, "topToolBar");
    // Runs last, after every child module has been added.
    super.initialize();    
  }

  public void onStateChanged( HttpServletRequest request, HttpServletResponse response ) throws Exception {
    // "YES" is the same value as UPDATENEEDED. Both handlers set it, so a change reported by
    // request and one reported by global event are treated alike.
    setModuleProperty( "updateNeeded", "YES" );
  }
  
  public void onStateChanged( GlobalEvent gevt ) throws Exception {
    setModuleProperty( "updateNeeded", "YES" );
  }

  public void setSearchMimeTypes(String[] propTypes) {
    this.searchMimeTypes = propTypes;
  }
  
  public void setSearchContainerTypes(String[] containerTypes) {
    this.searchContainerTypes = containerTypes;
  }
  
  /**
   * Restricts the search to the given object store and folder and hides the Search In link.
   */
  public void setSearchingObjectStore(String objectStoreName, String folderPath, String folderName) throws Exception{
    // Loads a fresh state for the store with no preset object type, then overrides its three
    // search-in fields. Once the link is hidden here, only setHideSearchInLink can show it again.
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
    // This is set before the type code is checked, so it is true even for an unrecognised code.
    setModuleProperty("setObjectType",new Boolean(true));

    // The incoming type code becomes the index of the matching object type constant, passed as a
    // string: 1 gives "0" (DOCUMENT), 2 gives "1" (FOLDER), 15 gives "2" (CUSTOM_OBJECT). Any
    // other code loads state with no preset type, yet setObjectType is still set true below.
    if(objectType == 1) {
      pageState = loadState( "0", objectStorename );
    }
    else if(objectType == 2) {
      pageState = loadState( "1", objectStorename );  
    }
    else if(objectType == 15) {
      pageState = loadState( "2", objectStorename );
    }
    else {
      pageState = loadState( null, objectStorename );
    }    
    pageState.setObjectType = true;
        
    if(folderPath!=null && folderPath.length()>0) 
      pageState.searchInFolderPath = folderPath;

    if(folderPath!=null && folderPath.length()>0) 
      pageState.searchInFolderName = folderName;
        
    // A null or empty value keeps whatever filter class the loaded state already carried.
    if(filterClassValue !=null && filterClassValue.length()>0) {
      setModuleProperty("setObjectTypeAndFilterClass",new Boolean(true));
      setModuleProperty("setObjectTypeAndFilterClassValue",filterClassValue);
      pageState.filterClassValue = filterClassValue;
    }
    // A null or empty store name leaves hideSearchInLink as it was rather than clearing it.
    if(objectStorename != null && objectStorename.length() >0) {
      hideSearchInLink = true;
    }
      
  }

}
