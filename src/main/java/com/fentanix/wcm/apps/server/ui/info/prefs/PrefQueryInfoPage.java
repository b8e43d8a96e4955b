/*
 * Renders and saves a user's search preferences as one form with a general tab (search-in
 * location, default search-for type, view modes, content-contains settings) and one tab each for
 * documents, folders and custom objects (filter class, display toggles, max results, five
 * property-criteria rows). Every request reads the selected tab from the module property
 * SELECTED_OBJECT_KEY. A QueryState holds the form values; it is cached per tab and object store
 * and seeded from stored user query preferences. The panelSave handler copies posted fields into
 * that state and raises a modified flag when its comparison string changes. The panelFinish
 * handler validates operators against each property's type, cardinality and long-column flag, then
 * writes the state into user preferences and saves them, while QuerySetting renders each row from
 * values staged on it.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserQuery;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.Writer;
import java.security.PrivilegedAction;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Object tabs draw the inherited navigation above the preference form unless the page parameter
 * mode is "0", and the inherited select handlers change navState.objectStoreName, which decides
 * whether the object form is shown at all.
 */
public class PrefQueryInfoPage extends WcmObjectStoreNavigation implements WcmViewPanelInterface {

	// ==============================================================
	// Localizable strings
	// ==============================================================
	protected static final WcmString wsField = new WcmString("server.PrefQueryInfoPage.field","Property");
	protected static final WcmString wsHide = new WcmString("server.PrefQueryInfoPage.hide","Hide");
	protected static final WcmString wsShow = new WcmString("server.PrefQueryInfoPage.show","Show");
	protected static final WcmString wsDocuments = new WcmString("server.PrefQueryInfoPage.documents","Documents");
	protected static final WcmString wsCustomObjects = new WcmString("server.PrefQueryInfoPage.customObjects","Custom Objects");
	protected static final WcmString wsOperator = new WcmString("server.PrefQueryInfoPage.operator","Operator");
	protected static final WcmString wsPropertyName = new WcmString("server.PrefQueryInfoPage.propertyName","Property Name");
	protected static final WcmString wsShowContentContains = new WcmString("server.PrefQueryInfoPage.content","Show Content Contains");
	/**
	 * Strings with a {0} placeholder are formatted at render time with the configured class or
	 * subclasses label, for example wsFilterClass with the class label's resource for the current
	 * locale.
	 */
	protected static final WcmString wsFilterClass = new WcmString("server.PrefQueryInfoPage.filterClass","Show Filter {0}");
	protected static final WcmString wsSortOn = new WcmString("server.PrefQueryInfoPage.sortOn","Sort On");
	protected static final WcmString wsAndOr = new WcmString("server.PrefQueryInfoPage.and-or","AND / OR");
	
	private static final WcmString wsDefaultSettings = new WcmString("server.PrefQueryInfoPage.defaultSettings","Default Settings");
	private static final WcmString wsDisplay = new WcmString("server.PrefUserInfoPage.displayHeader","Display");
	private static final WcmString wsGeneralSettings = new WcmString("server.PrefQueryInfoPage.generalSettings","General Settings");
	private static final WcmString wsContentContainsSettings = new WcmString("server.PrefQueryInfoPage.contentContainsSettings","Content Contains Settings");
	private static final WcmString wsPropertySettings = new WcmString("server.PrefQueryInfoPage.propertySettings","Property Criteria Settings");
	private static final WcmString wsGeneral = new WcmString("server.PrefQueryInfoPage.general","General");
	private static final WcmString wsNear = new WcmString("server.PrefQueryInfoPage.near","Near");
	private static final WcmString wsAny = new WcmString("server.PrefQueryInfoPage.any","Any");
	private static final WcmString wsFolders = new WcmString("server.PrefQueryInfoPage.folders","Folders");
	private static final WcmString wsClearFilterClass = new WcmString("server.PrefQueryInfoPage.clearClass","Clear {0}");
	private static final WcmString wsFilterOnClass = new WcmString("server.PrefQueryInfoPage.filter","Default Filter {0}");
	private static final WcmString wsSearchInPath = new WcmString("server.PrefQueryInfoPage.search","Search In");
	private static final WcmString wsChangeSearchIn = new WcmString("server.PrefQueryInfoPage.changeSearchIn","Change Search In");
	
    private static final WcmString wsOn  = new WcmString("server.PrefQueryInfoPage.on","On");
    private static final WcmString wsOff  = new WcmString("server.PrefQueryInfoPage.off","Off");
    private static final WcmString wsDefaultSearchFor  = new WcmString("server.PrefQueryInfoPage.defaultSearchFor","Default Search For");
	private static final WcmString wsShowSearchFor = new WcmString("server.PrefQueryInfoPage.showSearchFor","Show Search For");
	private static final WcmString wsMaxResults = new WcmString("server.PrefQueryInfoPage.maxResults","Max Results");
	private static final WcmString wsRelevancyRanking = new WcmString("server.PrefQueryInfoPage.RelavancyRanking","Relevancy Ranking");
	private static final WcmString wsSearchScope = new WcmString("server.PrefQueryInfoPage.searchScope","Search Scope");
	private static final WcmString wsRange = new WcmString("server.PrefQueryInfoPage.range","Range");
	private static final WcmString wsSelectClass = new WcmString("server.PrefQueryInfoPage.selectFilterClass","Select {0}");
	private static final WcmString wsIncludeSubclasses = new WcmString("server.PrefQueryInfoPage.includesubclasss","Include {0} ");
	/**
	 * Used in renderSearchInPath to replace each '/' of a folder path and to join the object store
	 * name to a path that has no slash.
	 */
	private static final WcmString wsSeparator = new WcmString("server.PrefQueryInfoPage.separator"," > ");
	
	/**
	 * Display texts for the operator codes EQ through ENDS_WITH; addOperators pairs each text with
	 * its code for the operator drop-down.
	 */
	private static final WcmString wsEQ = new WcmString("server.PrefQueryInfoPage.eq","=");
	private static final WcmString wsLT = new WcmString("server.PrefQueryInfoPage.lt","<");
	private static final WcmString wsGT = new WcmString("server.PrefQueryInfoPage.gt",">");
	private static final WcmString wsLTEQ = new WcmString("server.PrefQueryInfoPage.lteq","< or =");
	private static final WcmString wsGTEQ = new WcmString("server.PrefQueryInfoPage.gteq","> or =");
	private static final WcmString wsNEQ = new WcmString("server.PrefQueryInfoPage.neq","not =");
	private static final WcmString wsIN = new WcmString("server.PrefQueryInfoPage.in","in");
	private static final WcmString wsISNULL = new WcmString("server.PrefQueryInfoPage.isnull","is null");
	private static final WcmString wsISNOTNULL = new WcmString("server.PrefQueryInfoPage.isnotnull","is not null");
	/**
	 * Formatted with "0" and "1024", the same bounds readGenFormData passes when it reads the
	 * range parameter.
	 */
	private static final WcmString wsRangeRange = new WcmString("server.PrefQueryInfoPage.rangeRange","(Range = {0} - {1})");
	private static final WcmString wsLIKE = new WcmString("server.PrefQueryInfoPage.contains","contains");
	private static final WcmString wsStartsWith = new WcmString("server.PrefQueryInfoPage.startsWith","starts with");
	private static final WcmString wsEndsWith = new WcmString("server.PrefQueryInfoPage.endsWith","ends with");
	
	private static final WcmString wsContentCriteriaANDOR = new WcmString("server.PrefQueryInfoPage.andOrContentCriteria","AND/OR Content Criteria");
	private static final WcmString wsAnd = new WcmString("server.PrefQueryInfoPage.and","AND");
	private static final WcmString wsOr = new WcmString("server.PrefQueryInfoPage.or","OR");
	private static final WcmString wsShowVersion = new WcmString("server.PrefQueryInfoPage.showVersionOption","Show Version Option");
	private static final WcmString wsVersionOption = new WcmString("server.PrefQueryInfoPage.versionOption","Version Option");
	private static final WcmString wsReleasedVersion = new WcmString("server.PrefQueryInfoPage.releasedVersion","Released Version");
	private static final WcmString wsCurrentVersion = new WcmString("server.PrefQueryInfoPage.currentVersion","Current Version");
	private static final WcmString wsAllVersions = new WcmString("server.PrefQueryInfoPage.allVersiona","All Versions");
	private static final WcmString wsShowSummary = new WcmString("server.PrefQueryInfoPage.showSummary","Show Summary in Magazine View");
	//search view mode
    private static final WcmString wsDefaultSearchView = new WcmString("server.PrefQueryInfoPage.defaultSearchView", "Default Search View");
    private static final WcmString wsDefault = new WcmString("server.PefQueryInfoPage.default", "Default");
    private static final WcmString wsTemplateMode = new WcmString("server.PefQueryInfoPage.searchTemplates", "Search Templates");
    private static final WcmString wsSimpleMode = new WcmString("server.PefQueryInfoPage.simpleSearch", "Simple Search");
    private static final WcmString wsSelectionTreeMode = new WcmString("server.PefQueryInfoPage.selectionTreeMode", "Search Selection Mode");
    private static final WcmString wsFlatMode = new WcmString("server.PefQueryInfoPage.flatMode", "Flat List");
    private static final WcmString wsTreeMode = new WcmString("server.PefQueryInfoPage.treeMode", "Folder Navigation");    

    //SimpleSearch
    private static final WcmString wsSearchExactPhrase = new WcmString("server.SimpleSearchModule.ExectPhrase", "Exact phrase");
    private static final WcmString wsSearchExactWords = new WcmString("server.SimpleSearchModule.ExactWords", "Exact words");
    private static final WcmString wsSearchWords = new WcmString("server.SimpleSearchModule.Words", "Words");
    private static final WcmString wsSearchCaseSensitive = new WcmString("server.SimpleSearchModule.CaseSensitive", "Case sensitive");
    private static final WcmString wsSearchAllWords = new WcmString("server.SimpleSearchModule.AllWords", "All words");
    private static final WcmString wsSearchAnyWords = new WcmString("server.SimpleSearchModule.AnyWords", "Any of words");
    private static final WcmString wsSearchAll = new WcmString("server.SimpleSearchModule.All", "All");
    private static final WcmString wsSearchAny = new WcmString("server.SimpleSearchModule.Any", "Any");
    private static final WcmString wsSearchNear = new WcmString("server.SimpleSearchModule.Near", "Near");
    private static final WcmString wsSearchRange = new WcmString("server.SimpleSearchModule.Range", "Range");
    private static final WcmString wsSearchClear = new WcmString("server.SimpleSearchModule.Clear", "Clear");
    private static final WcmString wsOk = new WcmString("server.SimpleSearchModule.OK", "OK");
    private static final WcmString wsOptions = new WcmString("server.SimpleSearchModule.Options", "Options");
    private static final WcmString wsMatch = new WcmString("server.SimpleSearchModule.Match", "Match");
    private static final WcmString wsSearchShowOptions = new WcmString("server.SimpleSearchModule.ShowOptions", "Show Content Criteria Options");
    private static final WcmString wsSearchContentCriteriaOptions = new WcmString("server.SimpleSearchModule.SearchContentCriteriaOptions", "Content Criteria Options");
    
    
	// ==============================================================
	// Fields
	// ==============================================================
	private static final String QUERY_STATE_KEY = "_queryStateKey";
	/**
	 * Data store key, suffixed with filterPage ("true" or "false"), under which panelFinish stores
	 * a new object each time search preferences are saved.
	 */
	private static final String UPDATE_SEARCH_PREFS_KEY = "updateSearchPrefs";
	/**
	 * Operator codes are posted as the values of the propertiesOpers_i selects and stored as
	 * strings in QueryState.propertiesOpers, and validateQuery compares against these same
	 * strings, so changing a code changes the meaning of saved preferences.
	 */
	private static final String EQ = "0";
	private static final String GT = "1";
	private static final String LT = "2";
	private static final String NEQ = "3";
	private static final String GTEQ = "4";
	private static final String LTEQ = "5";
	private static final String LIKE = "6";
	private static final String ISNULL = "7";
	private static final String ISNOTNULL = "8";
	private static final String IN = "9";
	private static final String STARTS_WITH="10";
	private static final String ENDS_WITH="11";
	/**
	 * One default-locale Collator shared by all instances; the collation keys it builds order
	 * property lists by display name in WcmProperty.compareTo.
	 */
	private static Collator collator = Collator.getInstance();
	/**
	 * Type-code arrays passed to ObjectStore.getPropertyDescriptionsXML;
	 * getPropertyDescriptionsXML picks one by the class identifier string it receives.
	 */
	private static final int[] TYPES_DOCUMENT = new int[] { 1 };
	private static final int[] TYPES_CUSTOM_OBJECT = new int[] { 15 };
	private static final int[] TYPES_FOLDER = new int[] { 2 };
	/**
	 * Tab code of the general page; every read of SELECTED_OBJECT_KEY except getProp, onSelect and
	 * onSelectObjectStore falls back to "3", so a fresh module opens on this tab.
	 */
	private static final int GENERAL_PREFS = 3;
	protected static final String SELECTED_OBJECT_KEY = "_selectedObjectKey";
	protected static final String FORM_NAME="queryPropertyForm";
	/**
	 * Tab codes 0, 1 and 2 are stored as strings under SELECTED_OBJECT_KEY, posted as tab=code by
	 * the tree links, and used in node ids "panel_query"+code and cache keys.
	 */
	protected static final int DOCUMENT_PREFS = 0;
	protected static final int FOLDER_PREFS = 1;
	protected static final int CUSTOM_OBJECT_PREFS = 2;
	/**
	 * Static, so it is shared by every instance; init, renderGeneralPage and onRestoreDefaults
	 * reload it from the module property "defaultState"+objectType before use.
	 */
	protected static QueryState defaultState;
	protected WcmSitePrefs sitePrefs;
	protected WcmWorkplaceConfig config;
	protected QueryState state;
	protected int objectType;
	protected WcmAnchorTree treeModule;
	protected WcmController controller;
	/**
	 * Its value is appended to the cache key, the "pagemodified" module property and the data
	 * store key, so a filter instance and a normal instance keep separate state under the same
	 * module.
	 */
	protected boolean filterPage = false; //Is this query page for a filter?
	
	/**
	 * A single renderer reused for every row: callers stage a row with setters and its render or
	 * renderProperty writes and clears it; it is registered as child "prefsRenderer" in
	 * initialize.
	 */
	protected QuerySetting s = new QuerySetting();
	protected PrefsLabel classLabel;
	private PrefsLabel subclassesLabel;
	private String sObjectStoreName;
	/**
	 * Set to true by readPropFormData and checked by panelFinish before object-tab preferences are
	 * saved.
	 */
	private boolean valid = true;
	private WcmNavigationState navState;
	private WcmDataStore dataStore;
	
	private static final String DB2_LONG_STRING_PROPERTY = "com.fentanix.db.lsmpd";
	private static boolean DB2_LONG_STRING = false;
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(PrefQueryInfoPage.class);
	static {
		// check to see if this system supports "long string" but using
		// "mixed page data"
		PrivilegedAction pa = new PrivilegedAction() {
			public Object run() {
				return System.getProperty(DB2_LONG_STRING_PROPERTY);
			}
		};
		// The property is read once at class load; DB2_LONG_STRING is true only when the value
		// equals "true" ignoring case, and a missing or other value leaves it false.
		String mpd = (String) pa.run();
		if (mpd != null && mpd.equalsIgnoreCase("true")) {
			DB2_LONG_STRING = true;
		} else {
			DB2_LONG_STRING = false;
		}
	}
	
	
	/**
	 * initialize the work to be done here. Add the child modules that this render
	 * module needs.
	 */
	public void initialize() throws Exception
	{
		// get the renderer child.
		addChild(s, "prefsRenderer");
		
		// get the ndp
		WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		
		//this page works on the WCM Toolkit preferences, so WcmWorkplaceConfig,
		//WcmSitePrefs and WcmUserPrefs are initialized here.
		
		//get the class label
		classLabel=LabelConfiguration.getConfiguredLabel("Class");
		// Both labels are needed before any rendering, since the class and subclasses texts fill
		// the {0} placeholders of the filter-class strings.
		subclassesLabel=LabelConfiguration.getConfiguredLabel("Subclasses");
		
		//setup various properties
		dataStore = getDataStore();
		// Controller and config must be set before init runs, because init reads page parameters
		// through the controller and user query preferences through config.
		controller = getController();
		config=WcmWorkplaceConfig.getInstance(controller);
		sitePrefs=config.getSitePrefs();
		
		//get the basic nav state so we know what is going on.
		navState = WcmNavigationState.getInstance(ndp);
		// Taken from navigation state before init, which may replace it with the decoded
		// objectStoreId page parameter when a mode is also given.
		sObjectStoreName = navState.objectStoreName;
		
		super.initialize();
		
		//intialization basic nav stuff.
		init();
		
		//set form submit etc...
		setFormSubmitName(FORM_NAME);
		setShowGetInfoLink(false);
	}
	
	/**
	 * Target of the SetSearchIn return URL built in renderSearchInPath; an empty or missing store
	 * leaves the state unchanged, a folder selection loads the folder by id to store its PathName,
	 * and a store selection clears both folder fields.
	 */
	public void onSetSearchIn(HttpServletRequest request, HttpServletResponse response)throws Exception{
		String objectStore=WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName")); 
		if(objectStore!=null&&objectStore.length()>0){
			state.searchInObjectStore=objectStore;
			String objectType=request.getParameter("objectType");
			
			if(objectType!=null&& objectType.equals("folder")){
				state.searchInFolderID=request.getParameter("id");
				ObjectStore os = ObjectFactory.getObjectStore(objectStore, dataStore.getServerCredentials().getSession());
				// Opening the folder needs the session from the data store's server credentials;
				// any failure propagates out of the handler and leaves searchInFolderID already
				// changed.
				Folder f=(Folder)os.getObject(BaseObject.TYPE_FOLDER, state.searchInFolderID);
				state.searchInFolderName=f.getPropertyStringValue("PathName");
			}else{
				state.searchInFolderID=null;
				state.searchInFolderName=null;
			}
		}
	}
	
	
	/**
	 * Target of the SetClass return URL built in renderFilterClass; a missing or empty id ignores
	 * the call, so the previous filter class stays selected.
	 */
	public void onSetClass(HttpServletRequest request, HttpServletResponse response)throws Exception{
		String sSelectClassName=WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		
		String sSelectClassID=request.getParameter("id");
		if(sSelectClassID==null||sSelectClassID.length()==0)
			return;
		state.filterClassName=sSelectClassName;
		state.filterClassID=sSelectClassID;
		state.filterClassSymName=WcmEncodingUtil.decodeLabel(request.getParameter("classSymName"));
	}
	
	/**
	 * Resolves the current tab, loads its working state and ensures a default state exists for it;
	 * callers rely on state and defaultState both being non-null afterwards.
	 */
	protected void init() throws Exception
	{
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));

		// A mode parameter forces the tab; if an objectStoreId accompanies it, navigation is
		// pinned to that store and its links are disabled, otherwise links stay active.
		String smode = controller.getPageParameter("mode");
		String objStore = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreId"));
		
		setActiveLinks(true);
		if (smode != null && smode.length() > 0)
		{
			// Integer.parseInt throws NumberFormatException for a non-numeric mode, so the page
			// cannot initialize with one.
			objectType = Integer.parseInt(smode);
			setModuleProperty(SELECTED_OBJECT_KEY, smode);
			//a given object store fixes the navigation and disables its links
			if (objStore != null && objStore.length() > 0)
			{
				sObjectStoreName = objStore;
				navState.objectStoreName = objStore;
				setActiveLinks(false);

			}
		}
		
		
		//get the query state
		state = (QueryState) getModuleProperty(QUERY_STATE_KEY);
		// A state already stored under QUERY_STATE_KEY survives across requests; only when absent
		// is it rebuilt by getQueryState from the cache or the stored preferences.
		if (state == null)
		{
			state = getQueryState(sObjectStoreName, objectType);
		}
		
		//default state of the current object type; when missing it is built
		//from the user's default query preferences
		defaultState = (QueryState) getModuleProperty("defaultState"+objectType);
		
		// Built once per tab and stored under "defaultState"+objectType, so later requests reuse
		// it; the general tab always gets an empty QueryState instead of user defaults.
		if(defaultState == null && objectType!=GENERAL_PREFS)
		{
        	defaultState = new QueryState();
        	//get the user default preferences for querying
        	WcmUserQuery defConfig= config.getUserPrefs().getDefaultUserQueryPrefs(objectType,filterPage);
        	
        	if (defConfig != null)
        	{
        	defaultState.filterClassName= defConfig.getFilterClassName();
        	defaultState.filterClassSymName= defConfig.getFilterClassSymName();
        	defaultState.filterClassID= defConfig.getFilterClassID();
        	defaultState.filterClassIncludeSubclasses= defConfig.getFilterClassIncludeSubclasses();
        	defaultState.filterClassShow= defConfig.getFilterClassShow();
        	defaultState.phraseShow= defConfig.getPhraseShow();
        	defaultState.properties= defConfig.getProperties();
        	defaultState.propertiesTypes= defConfig.getPropertiesTypes();
        	defaultState.propertiesOpers= defConfig.getPropertiesOpers();
        	defaultState.propertiesHasCVL=defConfig.getPropertiesHasCVL();
        	defaultState.propertiesHasMarkingList=defConfig.getPropertiesHasMarkingList();
        	defaultState.propertiesMultiValue= defConfig.getPropertiesMultiValue();
        	defaultState.propertiesAndValues= defConfig.getPropertiesAndValues();
        	defaultState.propertiesUsesLongColumn= defConfig.getPropertiesUsesLongColumn();
        	defaultState.filterprop= defConfig.getFilterprop();
        	defaultState.filterpropType= defConfig.getFilterpropType();
        	defaultState.filterpropOper= defConfig.getFilterpropOper();
        	defaultState.filterpropHasCVL= defConfig.getFilterpropHasCVL();
        	defaultState.filterpropHasMarkingList= defConfig.getFilterpropHasMarkingList();
        	defaultState.filterpropMultiValue= defConfig.getFilterpropMultiValue();
        	}
        	else
        	{
        		// With no default query preferences only objectType is recorded, so restoring
        		// defaults later sets the filter class, property rows and sort row to null.
        		defaultState.objectType=objectType+"";
        	}
        	setModuleProperty("defaultState"+objectType,defaultState);
		}	
		else
		{
			if (defaultState==null)
			{
	    		defaultState = new QueryState();
	    		setModuleProperty("defaultState"+objectType,defaultState);
			}
		}
	}

	/*
	 *called when a user clicks a tab
	 */
	private void setTab(String sSelectedTab) throws Exception
	{
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		String objType=objectType+"";
		// Comparing with the stored tab turns a click on the tab already shown into a no-op, which
		// also absorbs a double click.
		if(sSelectedTab.compareToIgnoreCase(objType)!=0)//prevents also double clicking
		{
			// Clearing the store name means the new tab shows only navigation until a store is
			// chosen again, because render and panelSave both test navState.objectStoreName.
			navState.objectStoreName = null; // reset the navState
			objectType = Integer.parseInt(sSelectedTab);
			setModuleProperty(SELECTED_OBJECT_KEY, sSelectedTab);
			// init reloads the default state but picks up the previous tab's state from
			// QUERY_STATE_KEY, so getQueryState is called afterwards to replace it with the new
			// tab's state.
			init();
			state = getQueryState(sObjectStoreName, objectType);
			
			//autoselect the correct node
			if(treeModule!=null)
				treeModule.setSelectedNode("panel_query" + objectType);
		}
	}

	/**
	 * renders the object portion of the page.
	 */
	protected void renderObjectPage(Writer w) throws Exception
	{
		// Rows follow one pattern: stage description, list items, selection, field name and
		// default text on s, then s.render writes the row and clears s for the next one.
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		s.renderMainHeader(w, wsGeneralSettings);
		QuerySetting.renderStartTable(w);
		QuerySetting.renderSubHeader(w, wsDisplay, wsDefaultSettings, locale);
		renderFilterClass(w);
		// Show is posted as 1 and Hide as 2; the same codes are used for phraseShow, and
		// state.filterClassShow selects the matching option.
		s.setDescriptionColumnText(wsFilterClass.toString(locale, classLabel.getResource(locale)));
		s.addListBoxItem(wsShow, 1);
		s.addListBoxItem(wsHide, 2);
		s.setSelectedListBoxItem(state.filterClassShow);
		s.setInputFieldName("filterClassShow");
		s.setDefaultColumnText(wsHide);
		s.render(w);

		// Version, content-contains, summary and AND/OR rows appear only on the document tab;
		// readPropFormData reads phraseShow and the simple-search fields only for that tab as
		// well.
		if (objectType == DOCUMENT_PREFS)
		{
			// Show Version
			s.setDescriptionColumnText(wsShowVersion);
			s.addListBoxItem(wsShow, "true");
			s.addListBoxItem(wsHide, "false");
			s.setSelectedListBoxItem(state.showVersion);
			s.setInputFieldName("showVersion");
			s.setDefaultColumnText(wsShow);
			s.render(w);

			// Version Option
			s.setDescriptionColumnText(wsVersionOption);
			s.addListBoxItem(wsReleasedVersion, 0);
			s.addListBoxItem(wsCurrentVersion, 1);
			s.addListBoxItem(wsAllVersions, 2);
			// The stored option is an int, so it is turned into a string to match the "0", "1" and
			// "2" item values.
			s.setSelectedListBoxItem(Integer.toString(state.defaultVersionOption));
			s.setInputFieldName("defaultVersionOption");
			s.setDefaultColumnText(wsCurrentVersion);
			s.render(w);

			s.setDescriptionColumnText(wsShowContentContains);
			s.setDefaultColumnText(wsHide);
			s.addListBoxItem(wsShow, 1);
			s.addListBoxItem(wsHide, 2);
			s.setSelectedListBoxItem(state.phraseShow);
			// This row is written by hand so the summary checkbox shares the combo box cell; since
			// render is not called, the explicit s.clear() after it is needed or its items and
			// name would leak into the next row.
			s.setInputFieldName("phraseShow");

			// show summary
			w.write("<tr>\n");
			s.renderDescriptionColumn(w);
			w.write("<td class='" + QuerySetting.ROW + " wcmFormText'>");
			s.renderComboBox(w);
			w.write("<input type='checkbox' value='true' id='showSummary' name='showSummary' ");
			if (state.showSummary)
				w.write(" checked");
			w.write(" >&nbsp;");
			w.write("<label for='showSummary'>" + wsShowSummary.toString(locale) + "</label>");
			w.write("</td>\n");
			s.renderDefaultsColumn(w);
			w.write("</tr>\n");
			s.clear();

			s.setDescriptionColumnText(wsContentCriteriaANDOR);
			// AND is posted as "2" and OR as "1" into contentAndOr.
			s.addListBoxItem(wsAnd, "2");
			s.addListBoxItem(wsOr, "1");
			s.setSelectedListBoxItem(state.contentAndOr);
			s.setInputFieldName("contentAndOr");
			s.setDefaultColumnText(wsAnd);
			s.render(w);
		}

		// Max Results
		s.setInputFieldName("maxResults");
		// Only the displayed value is clamped: a stored 500 with a site limit of 200 shows 200,
		// while the stored value changes only when the form is saved.
		int checkmax= getCheckMax(state.maxResults);
		s.setTextBoxValue(Integer.toString(checkmax));
		s.setDescriptionColumnText(wsMaxResults);
		s.setDefaultColumnText("100");
		s.render(w);
		QuerySetting.renderEndTable(w);
		// this is where the properties will be rendered//

		QuerySetting.renderSpacer(w);
		s.renderMainHeader(w, wsPropertySettings);
		QuerySetting.renderStartTable(w);

		// render the headers
		w.write("<tr>\n");

		w.append("<td class='" + QuerySetting.ROW + " " + QuerySetting.HEADER + "' nowrap>").append(wsPropertyName.toString(locale)).append("</td>\n");
		w.append("<td class='" + QuerySetting.ROW + " " + QuerySetting.HEADER + "' align='center' nowrap>").append(wsSortOn.toString(locale)).append("</td>\n");
		w.append("<td class='" + QuerySetting.ROW + " " + QuerySetting.HEADER + "' align='center' nowrap>").append(wsOperator.toString(locale)).append("</td>\n");
		w.append("<td class='" + QuerySetting.ROW + " " + QuerySetting.HEADER + "' align='center' nowrap>").append(wsAndOr.toString(locale)).append("</td>\n");
		w.write("</tr>\n");
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		// Always five criteria rows; readPropFormData reads exactly five propertiesLabels_,
		// propertiesOpers_ and propertiesAndValues_ fields, so both counts must change together.
		for (int i = 0; i < 5; i++)
		{
			renderProperty(i, s, w);
		}
		QuerySetting.renderEndTable(w);
	}

	private void renderSearchControl(Writer w) throws Exception
	{
	}

	/*
	 * renders the filter class part of what is to be shown
	 */
	protected void renderFilterClass(Writer w) throws Exception
	{
		// build the pop up url
		WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectClass.jsp");
		// The encoded event URL is handed to the class selection popup, which returns to the
		// SetClass event handled by onSetClass.
		String returnURL = WcmEncodingUtil.encodeURL(getEventUrl("SetClass"));
		url.addParameter("returnUrl", returnURL);
		url.addParameter("parentFormId", FORM_NAME);
		url.addParameter("windowIdMode", "CREATE_POPUP");
		//add object store
		url.addParameter("objectStoreName", state.objectStoreName, true);
		url.addParameter("ignoreCreateInstance", "1");
		String objType = "document";
		// state.objectType holds the tab code as a string; the popup receives "document", "folder"
		// or "customobject", with "document" kept when no code matches.
		if (state.objectType.equals(Integer.toString(DOCUMENT_PREFS)))
		{
			objType = "document";
			url.addParameter("classSymName", "WorkflowDefinition");
		}
		if (state.objectType.equals(Integer.toString(FOLDER_PREFS)))
		{
			objType = "folder";
		}
		if (state.objectType.equals(Integer.toString(CUSTOM_OBJECT_PREFS)))
		{
			objType = "customobject";
		}

		url.addParameter("objectType", objType);
		String destinationUrl = url.toString();
		// The popup is opened from script and the handler returns false so the '#' link does not
		// navigate.
		String onclick = "createNewWindow('" + destinationUrl + "', '_blank', 'no', 'no', 'yes', 'yes',  700, 450, 'center', 'middle', 'yes'); return false;";

		// render th class information
		// and at the same time you can select the class
		boolean checked = state.filterClassIncludeSubclasses != null && state.filterClassIncludeSubclasses.equals("1") ? true : false;
		String checkedString = checked ? "checked" : "";

		w.write("<tr>\n");
		w.append("<td class='" + QuerySetting.ROW + " " + QuerySetting.DESCRIPTION + "' scope='row' width='30%'>").append(wsFilterOnClass.toString(locale, classLabel.getResource(locale)))
				.append("</td>\n");
		w.write("<td colspan='2'>");
		w.write("<table cellpadding='0' cellspacing='0' border='0'>\n");
		w.write("<tr>\n");
		if (state.filterClassName != null && state.filterClassName.length() > 0)
		{
			w.write("<td class='wcmSearchFormText'>");
			w.write(WcmEncodingUtil.encodeHTML(state.filterClassName));
			w.write("&nbsp;</td>\n");
		}
		// hardcode our link right here
		w.write("<td class='wcmSearchFormText'>");
		w.write("&nbsp;<a class='" + QuerySetting.LINK + "' href='#' onclick=\"" + onclick + "\">"
				+ wsSelectClass.toString(locale, classLabel.getResource(locale)) + "</a>");

		// The clear link appears only when a class name is set and calls onClearClass through the
		// ClearClass event.
		if (state.filterClassName != null && state.filterClassName.length() > 0)
		{
			String clearClassURL = getEventUrl("ClearClass");
			w.write("&nbsp;&nbsp;<a class='" + QuerySetting.LINK + "' href=\"" + clearClassURL + "\">"
					+ wsClearFilterClass.toString(locale, classLabel.getResource(locale)) + "</a>");
		}
		w.write("</td>\n");

		w.write("<td class='wcmSearchFormText'>");
		w.write("&nbsp;<input id='includeSubClasses' name='includeSubClasses' type='checkbox' value='on' " + checkedString + ">");
		w.write("</td>\n");

		w.write("<td class='wcmSearchFormText'>");
		w.write("&nbsp;<label for='includeSubClasses'>"
				+ wsIncludeSubclasses.toString(locale, subclassesLabel.getResource(locale)) + "</label>");
		w.write("</td>\n");

		w.write("</tr>\n");
		w.write("</table>\n");
		w.write("</td>\n");
		w.write("</tr>\n");

	}

	/**
	 * Options are added in a fixed display order that differs from code order, for example LT
	 * ("2") is listed before GT ("1"); the list goes into the second select of the property row.
	 */
	protected void addOperators(String sOper)
	{

		s.addListBox2Item(wsEQ, EQ);
		s.addListBox2Item(wsLT, LT);
		s.addListBox2Item(wsGT, GT);
		s.addListBox2Item(wsLTEQ, LTEQ);
		s.addListBox2Item(wsGTEQ, GTEQ);
		s.addListBox2Item(wsNEQ, NEQ);
		s.addListBox2Item(wsLIKE, LIKE);
		s.addListBox2Item(wsIN, IN);
		s.addListBox2Item(wsISNULL, ISNULL);
		s.addListBox2Item(wsISNOTNULL, ISNOTNULL);
		s.addListBox2Item(wsStartsWith, STARTS_WITH);
		s.addListBox2Item(wsEndsWith, ENDS_WITH);
		// set the selected item to what is stored in the state; otherwise the
		// first item is selected
		s.setSelectedListBox2Item(sOper);
	}

	/**
	 * state.properties, propertiesOpers and propertiesUsesLongColumn must be non-null, since their
	 * lengths are read unconditionally; rows past an array's length render with no selected
	 * property or operator.
	 */
	private void renderProperty(int i, QuerySetting s, Writer w) throws Exception
	{
		int propCount = state.properties.length;
		int operCount = state.propertiesOpers.length;
		int ulcCount = state.propertiesUsesLongColumn.length;

		String sSelected = null;
		if (i < propCount)
			sSelected = state.properties[i];

		String currentOperator = null;
		if (i < operCount)
			currentOperator = state.propertiesOpers[i];

		// The field name carries the row index, which readFormProperties uses to read the five
		// rows back in order.
		s.setInputFieldName("propertiesLabels_" + i);
		s.setDescriptionColumnText((String) null);
		// Each cached state fills only the property list for its own tab, so the list chosen here
		// must match the tab the state was built for.
		if (objectType == DOCUMENT_PREFS)
			addPropertiesToComboBox(s, state.documentClassProps, sSelected, true);
		else if (objectType == FOLDER_PREFS)
			addPropertiesToComboBox(s, state.folderClassProps, sSelected, true);
		if (objectType == CUSTOM_OBJECT_PREFS)
			addPropertiesToComboBox(s, state.customObjectClassProps, sSelected, true);

		// radio fields
		if (state.sortProp != null)
			s.setCheckRadio(state.sortProp.equals("" + i));
		s.setRadioValue("" + i);
		s.setRadioFieldName("sortProp");

		// operators
		s.setInput2FieldName("propertiesOpers_" + i);
		addOperators(currentOperator);

		// AndOr
		boolean orSelected = false;
		// AND is the default; only a stored value of exactly "or" selects OR, matching the 'and'
		// and 'or' option values renderProperty writes.
		if (state.propertiesAndValues != null && state.propertiesAndValues.length != 0 && i < propCount)
		{
			String andValue = state.propertiesAndValues[i];
			orSelected = andValue != null && andValue.equals("or");
		}
		s.setInput3FieldName("propertiesAndValues_" + i);
		s.renderProperty(w, true, !orSelected, true);
	}

	/**
	 * Clamps only from above: 500 with a site limit of 200 gives 200, while 50 stays 50.
	 */
	private int getCheckMax(int maxResults)
	{
		if (maxResults > sitePrefs.getAbsoluteMaxResults())
			return sitePrefs.getAbsoluteMaxResults();
		else
			return maxResults;
	}

	/**
	 * renders the general configuration page.
	 */
	private void renderGeneralPage(Writer w) throws Exception
	{
		// The general tab writes no default state values, but the module property is reread so
		// defaultState matches the current tab.
		defaultState = (QueryState) getModuleProperty("defaultState"+objectType);
		s.renderMainHeader(w, wsGeneralSettings);
		s.renderStartTable(w);
		s.renderSubHeader(w, wsDisplay,wsDefaultSettings, locale);
		renderSearchInPath(w);
		s.setInputFieldName("objectType");
		s.setDescriptionColumnText(wsDefaultSearchFor);
		// Values reuse the tab codes, so the default search-for is stored as "0", "1" or "2";
		// custom objects are offered only when the site shows them.
		s.addListBoxItem(wsDocuments,DOCUMENT_PREFS);
		s.addListBoxItem(wsFolders,FOLDER_PREFS);
		if(sitePrefs.getShowCustomObjects())
		    s.addListBoxItem(wsCustomObjects,CUSTOM_OBJECT_PREFS);
		s.setSelectedListBoxItem(state.genPageObjectType);
		s.setDefaultColumnText(wsDocuments);
		s.render(w);
		
		//show search for
		 s.setInputFieldName("showSearchFor");
		 s.setDescriptionColumnText(wsShowSearchFor);
		 s.addListBoxItem(wsShow, "true");
		 s.addListBoxItem(wsHide ,"false");
		 s.setSelectedListBoxItem(state.showSearchFor);
		 s.setDefaultColumnText(wsHide);
		 s.render(w);


		// default search view mode
        s.setInputFieldName("defaultSearchMode");
        s.setDescriptionColumnText(wsDefaultSearchView);
        // 0 leaves the choice to the site; the default column shows Search Templates only when the
        // site default is 2 and Simple Search for any other value.
        s.addListBoxItem(wsDefault, 0);
        s.addListBoxItem(wsSimpleMode, 1);
        s.addListBoxItem(wsTemplateMode, 2);
        s.setSelectedListBoxItem(Integer.toString(state.defaultSearchMode));
        
        if (sitePrefs.getDefaultSearchMode() == 2)
            s.setDefaultColumnText(wsTemplateMode);
        else
            s.setDefaultColumnText(wsSimpleMode);
        
        s.render(w);
        
        // default selection tree mode
        s.setInputFieldName("selectionTreeMode");
        s.setDescriptionColumnText(wsSelectionTreeMode);
        // Same scheme as the search view: 0 follows the site, and the default column shows Folder
        // Navigation only when the site value is 2.
        s.addListBoxItem(wsDefault, 0);
        s.addListBoxItem(wsFlatMode, 1);
        s.addListBoxItem(wsTreeMode, 2);
        s.setSelectedListBoxItem(Integer.toString(state.selectionTreeMode));
        
        if (sitePrefs.getSelectionTreeMode() == 2)
            s.setDefaultColumnText(wsTreeMode);
        else
            s.setDefaultColumnText(wsFlatMode);
        
        s.render(w);
        
		s.renderEndTable(w);
		QuerySetting.renderSpacer(w);
		s.renderMainHeader(w, wsContentContainsSettings);
		s.renderStartTable(w);


		// relevancy ranking
		s.setDescriptionColumnText(wsRelevancyRanking);
		// On is posted as 1 and Off as 2 into relevancyShow.
		s.addListBoxItem(wsOn, 1);
		s.addListBoxItem(wsOff, 2);
		s.setSelectedListBoxItem(state.relevancyShow);
		s.setInputFieldName("relevancyShow");
		s.setDefaultColumnText(wsOff);
		s.render(w);

		// Search Scope
		s.setInputFieldName("searchScope");
		s.setDescriptionColumnText(wsSearchScope);
		s.addListBoxItem(wsNear, "Near");
		s.addListBoxItem(wsAny, "Any");
		s.setSelectedListBoxItem(state.searchScope);
		s.setDefaultColumnText(wsNear);
		s.render(w);

		// Range
		s.setInputFieldName("range");
		// The text box holds the integer range, and the hint reads "(Range = 0 - 1024)" to match
		// the bounds applied when the value is read back.
		s.setTextBoxValue(Integer.toString(state.range));
		s.setAdditionalText(wsRangeRange.toString(locale, "0", "1024"));
		s.setDefaultColumnText("1000");
		s.setDescriptionColumnText(wsRange);
		s.render(w);

		s.renderEndTable(w);

	}

	private void renderSearchInPath(Writer w) throws Exception
	{
		
		WcmController controller = getController();
		// get our short url
		String sURL = getBasePath() + "/operations/SelectInTree.jsp";
		// The controller's window id is encoded into the popup URL before parameters are added, so
		// the popup can be tied to this window.
		sURL = WcmUi.encodeWindowId(controller.getWindowId(), sURL);
		WcmURLBuilder url = new WcmURLBuilder(sURL);

		String returnURL = WcmEncodingUtil.encodeURL(getEventUrl("SetSearchIn"));
		url.addParameter("returnUrl", returnURL);
		url.addParameter("parentFormId", FORM_NAME);
		url.addParameter("canSelectObjectStores", true);
		url.addParameter("requestedWindowId", "simpleSearch");

		String destinationUrl = url.toString();
		String onclick = "javascript:createNewWindow('" + destinationUrl + "', '_blank', 'no', 'no', 'yes', 'yes',  700, 450, 'center', 'middle', 'yes'); return false;";

		// Example: store "OS1" with folder "/Reports/Q" turns each slash into " > " and clears
		// addString, giving "OS1 > Reports > Q"; a folder "Reports" without a slash keeps
		// addString, giving "OS1 > Reports".
		String sSearchIn = "";
		if (state.searchInObjectStore != null && state.searchInObjectStore.length() > 0)
		{
			if (state.searchInFolderName != null && state.searchInFolderName.length() > 0)
			{
				StringBuffer b = new StringBuffer(128);
				String newpath = state.searchInFolderName;

				String addString = wsSeparator.toString();
				for (int index = 0; index < newpath.length(); index++)
				{
					char c = newpath.charAt(index);
					if (c == '/')
					{
						b.append(wsSeparator.toString());
						addString = "";
					}
					else
						b.append(c);
				}
				sSearchIn = state.searchInObjectStore + addString + b;
			}
			else
			{
				sSearchIn = state.searchInObjectStore;
			}
		}

		w.write("<tr style='height: 22px;'>\n");
		w.write("<td class='" + QuerySetting.ROW + " " + QuerySetting.DESCRIPTION + "' scope='row' width='30%'>");
		w.write(wsSearchInPath.toString(locale) + "</td>\n");
		w.write("<td class='" + QuerySetting.ROW + " wcmFormText'>");
		// The path text is HTML-encoded because it comes from folder names; with no store chosen
		// an empty cell is written before the change link.
		w.write(WcmEncodingUtil.encodeHTML(sSearchIn));
		w.write("&nbsp;&nbsp;<a href='#' class='" + QuerySetting.LINK + "' onclick=\"" + onclick + "\">"
				+ wsChangeSearchIn.toString(locale) + "</a>");
		w.write("</td>\n");
		w.write("<td class='" + QuerySetting.ROW + " wcmFormText'>&nbsp;</td>\n");
		w.write("</tr>\n");
	}

	/*
	 * Renders the form with either the object page or the general page.
	 * 
	 * @see
	 * com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#render(java.
	 * io.Writer)
	 */
	public void render(Writer w) throws Exception
	{
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		// The form tag opened here is closed at the end of render, so the object page and the
		// general page are both posted as the same form.
		w.write(getEventFormTag(null));
		String sObjectStoreName = navState.objectStoreName;

		if (objectType != GENERAL_PREFS)
		{
			// A mode of "0" hides the inherited navigation; any other or missing mode draws it
			// above the object form.
			String mode = controller.getPageParameter("mode");
			if (mode == null || (!mode.equals("0")))
			{
				super.render(w);
				w.write("<br>");
			}

			// The object form needs a store, since its property lists come from that store;
			// without one only navigation is shown.
			if (sObjectStoreName != null)
			{
				renderObjectPage(w);
			}

		}
		else
		{
			renderGeneralPage(w);
		}
		w.write("<input type='hidden' name='makeMacWork' value='a'>");
		w.write("</form>\n");
	}

	public String getFormName()
	{
		return FORM_NAME;
	}

	/*
	 * Reads the submitted form into the query state and marks the page as
	 * modified when the state changed.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The tab is reread because handlers such as onSelectTab call panelSave before the tab
		// changes.
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		//set the page modifies Dirt Bit		
		QueryState testmodified = (QueryState)state.clone();
		
		if (objectType == GENERAL_PREFS)
		{
			readGenFormData(request);
		}
		else
		{
			if (navState.objectStoreName != null) // only when an object store is selected
				readPropFormData(request);
		}
		// The comparison uses toCheckString, so only the fields appended there count; changing
		// only an operator leaves the flag unset. The clone is shallow, but the form readers
		// assign new arrays, so the copy keeps the old values.
		if(!state.equals(testmodified))
			setModuleProperty("pagemodified"+filterPage, Boolean.TRUE);
	}
	
	/**
	 * Ensures the integrity of the query config. 
	 */
	private void validateQuery() throws WcmException {
		
		// sortProp must be a numeric row index within propertiesMultiValue; sorting on a
		// multi-value property is rejected before any row is checked.
		int sortProp=Integer.parseInt(state.sortProp);
		String propertyToSort=state.propertiesMultiValue[sortProp];
		if(propertyToSort!=null&&propertyToSort.equals(WcmProperty.MULTI_VALUE))
		{
			throw new WcmException("server.PrefQueryInfoPage.sortByError","Sorting on a multi-value property is not allowed.  Please choose a different property to sort on.");
		}
		
		
		for(int i=0;i<state.properties.length;i++){
			
			//check for nulls and blanks
			String property=state.properties[i];
			// Blank rows are skipped; readPropFormData compacts chosen rows to the front, so the
			// arrays read below are aligned by index for every non-blank row.
			if(property==null||property.length()==0)
				continue;
			//okay check for weirdness.
			String op=state.propertiesOpers[i];
			String propertyName=state.properties[i];
			boolean multiValue=state.propertiesMultiValue[i].equals(WcmProperty.MULTI_VALUE);
			boolean usesLongColumn=Boolean.valueOf(state.propertiesUsesLongColumn[i]).booleanValue();
			int type=Integer.parseInt(state.propertiesTypes[i]);
			
			// The first rule a row breaks throws, so the message names only that rule; "in" on a
			// single-value property is rejected here and again in the cardinality check below.
			if((op.equals(IN))&&(!multiValue)){
				throw new WcmException("server.PrefQueryInfoPage.InIsOnlyValidForMultivalue","''in'' operator is only supported for multi-value properties.");
			}
			// "is null" and "is not null" are allowed only for object properties or for properties that
			// use a long column.
			if((op.equals(ISNULL)||op.equals(ISNOTNULL))&&type!=Property.TYPE_OBJECT&&!usesLongColumn){
				throw new WcmException("server.PrefQueryInfoPage.isNullIsNotNullAreInvalidForThisType","''is null'' and ''is not null'' operators are only supported for object value properties.");
			}
			// Integer, double and date properties refuse the text-matching operators contains,
			// starts with and ends with.
			if((type==Property.TYPE_INTEGER||type==Property.TYPE_DOUBLE||type==Property.TYPE_DATE)){
				if((op.equals(LIKE)||(op.equals(STARTS_WITH))||(op.equals(ENDS_WITH))))
					throw new WcmException("server.PrefQueryInfoPage.notStringPropertyBadOperator","Date, Integer and Float properties do not support ''contains'', ''starts with'' and ''ends with'' operators.");
			}
			// Single-value ID and Boolean properties accept only "=" and "not ="; multi-value ones
			// skip this rule and are checked by the cardinality rules.
			if(type==Property.TYPE_GUID||type==Property.TYPE_BOOLEAN){
				if(!(op.equals(EQ)||op.equals(NEQ))&&(!multiValue))
					throw new WcmException("server.PrefQueryInfoPage.guidAndBooleanPropOperatorError","ID and Boolean properties only support ''='' and ''not ='' operators.");
			}
			// Object properties accept only "=", "is null" and "is not null", whatever their
			// cardinality.
			if(type==Property.TYPE_OBJECT){
				if(!(op.equals(EQ)||op.equals(ISNULL)||op.equals(ISNOTNULL))){
					throw new WcmException("server.PrefQueryInfoPage.objectValuePropOperator","Object value properties only support ''='', ''is null'' and ''is not null'' operators.");
			}
			}
			// On multi-value properties, the string type accepts "in" and the text-matching operators, and
			// every other type accepts only "in". On single-value properties "in" is always
			// rejected.
			if(multiValue){
				if(type==Property.TYPE_STRING){
					if(!(op.equals(IN)||op.equals(LIKE)||op.equals(STARTS_WITH)||op.equals(ENDS_WITH))){
						throw new WcmException("server.PrefQueryInfoPage.multiValueStringBadOperator","Multi-value String properties only support ''in'', ''contains'', ''starts with'' and ''ends with'' operators.");
					}
				}else{
					if(!op.equals(IN))
						throw new WcmException("server.PrefQueryInfoPage.multiValuePropertiesOnlySupportIn","Multi-value properties only support ''in'' operator.");
			}
			}else{
				if(op.equals(IN))
					throw new WcmException("server.PrefQueryInfoPage.InIsOnlyValidForMultivalue","''in'' operator is only supported for multi-value  properties.");
			}	
			// long column properties
			 if (usesLongColumn) {				 
				 // With DB2_LONG_STRING set, long-column properties accept the comparison,
				 // text-matching and null operators; otherwise only text-matching and null ones.
				 // Example: a single-value string using a long column with "=" and the flag false
				 // throws usesLongColumnOperator with the property name as {0}.
				 if(DB2_LONG_STRING) {
					 // for DB2 "long strings" allow full usage of operators
					if(!(
							op.equals(EQ)||op.equals(NEQ)
							||op.equals(GT)||op.equals(LT)
				            ||op.equals(GTEQ)||op.equals(LTEQ)
				            ||op.equals(LIKE)
				            ||op.equals(STARTS_WITH)||op.equals(ENDS_WITH)
				            ||op.equals(ISNULL)||op.equals(ISNOTNULL))) {
						throw new WcmException("server.PrefQueryInfoPage.multiValueUseLongStringBadOperator","Multi-value Long String properties only support ''='', ''<'', ''>'', ''<='',  ''>='',''in'', ''contains'', ''starts with'' , ''ends with'' , ''is null'' and ''is not null'' operators.");
					}
				 }
				 else {
					 // other than that only contains, starts with, ends with, is null and is not null are supported
					 if (!(op.equals(LIKE)
		                        || op.equals(STARTS_WITH)
		                        || op.equals(ENDS_WITH)
		                        || op.equals(ISNULL)
		                        || op.equals(ISNOTNULL)))   			
		                {
		                    throw new WcmException("server.PrefQueryInfoPage.usesLongColumnOperator","Long column width properties only support ''contains'', ''starts with'', ''ends with'', ''is null'' and ''is not null'' operators.  ({0})", propertyName);
		                }
				 }				 
	            } 
		}
	}
	
	/*
	 * Persists the preferences of the current page.
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		// The general tab copies its fields into user preferences and always saves, since
		// readGenFormData has already parsed and bounded its values.
		if (objectType == GENERAL_PREFS)
		{
			WcmUserPrefs up=config.getUserPrefs();
			//set default settings
			up.setDefaultSearchMode(state.defaultSearchMode);
			up.setSelectionTreeMode(state.selectionTreeMode);
			up.setBatchType(state.batchType);
			up.setRange(state.range);
			up.setRelevancyShow(state.relevancyShow);
			up.setSearchInFolderId(state.searchInFolderID);
			up.setSearchInFolderName(state.searchInFolderName);
			up.setSearchInObjectType(state.genPageObjectType);
			up.setSearchInObjectStore(state.searchInObjectStore);
			up.setSearchScope(state.searchScope);
			up.setShowSearchFor(state.showSearchFor);
			//remember that the search prefs need to be updated
			dataStore.setValue(UPDATE_SEARCH_PREFS_KEY+filterPage, new Object());
			//persist the info
			config.saveUserPreferences();
						
		}
		else{
			// validateQuery runs before any field is copied, so a rejected configuration leaves
			// the stored query preferences unchanged and the error propagates to the caller.
			if(sObjectStoreName!=null && sObjectStoreName.length()>0){
				//Check query properties before moving on.
				validateQuery();
				WcmUserQuery query=config.getUserPrefs().getUserQueryPrefs(sObjectStoreName,objectType,filterPage);
	    		query.setFilterClassName(state.filterClassName);
	    		query.setFilterClassSymName(state.filterClassSymName);
	    		query.setFilterClassID(state.filterClassID);
	    		query.setFilterClassIncludeSubclasses(state.filterClassIncludeSubclasses);
	    		query.setFilterClassShow(state.filterClassShow);
	    		query.setSortProp(state.sortProp);
	    		query.setPhraseShow(state.phraseShow);
	    		query.setProperties(state.properties);
	    		
	    		query.setPropertiesTypes(state.propertiesTypes);
	    		query.setPropertiesOpers(state.propertiesOpers);
	        	query.setPropertiesHasCVL(state.propertiesHasCVL);
	        	query.setPropertiesHasMarkingList(state.propertiesHasMarkingList);
	        	query.setPropertiesMultiValue(state.propertiesMultiValue);
	        	query.setPropertiesAndValues(state.propertiesAndValues);
	        	query.setPropertiesUsesLongColumn(state.propertiesUsesLongColumn);
	        	query.setFilterprop(state.filterprop);
	    		query.setFilterpropHasCVL(state.filterpropHasCVL);
	    		query.setFilterpropHasMarkingList(state.filterpropHasMarkingList);
	    		query.setFilterpropMultiValue(state.filterpropMultiValue);
	    		query.setFilterpropOper(state.filterpropOper);
	    		query.setFilterpropType(state.filterpropType);
	    		query.setContentAndOr(state.contentAndOr);
	    		query.setShowVersion(state.showVersion);
	    		query.setDefaultVersionOption(state.defaultVersionOption);
	    		query.setShowSummary(state.showSummary);
	    		query.setSearchOption(state.searchOption);
	    		query.setSearchOperator(state.searchOperator);
	    		query.setCaseSensitive(state.caseSensitive);
	    		query.setSearchRange(state.searchRange);
				query.setSearchOperationText(state.searchOperationText);
				query.setShowSearchOptions(state.showSearchOptions);
	    		query.setMaxResults(state.maxResults);
	    		// Preferences are saved and the data store marker is set only when the last form
	    		// read left valid true.
	    		if(valid){
	    			dataStore.setValue(UPDATE_SEARCH_PREFS_KEY+filterPage, new Object());
	    			config.saveUserPreferences();
	    		}
	    		
	    		//invalidate the cached state of that object store.
	    		String key = objectType + sObjectStoreName;
	    		if(filterPage)
	    			key+="_filter";
	    		Map m = getInternalMap();
	    		m.put(key, null);
			}
		}
		// Cleared on every finish, so isModified reports false until panelSave sees a new change.
		setModuleProperty("pagemodified"+filterPage, null);		
	}
	
	
	/**
	 * Finds a property by symbolic name in the current tab's list; the blank entry with an empty
	 * symbolic name is never matched, so a blank selection returns null and readPropFormData drops
	 * that row.
	 */
	private WcmProperty getProp(String prop) throws Exception{
		//get the proper set of properties
		String currentObjectType=(String) getModuleProperty(SELECTED_OBJECT_KEY,"0");
		objectType=Integer.parseInt(currentObjectType);
		
		WcmProperty[] propList=null;
		if(objectType==DOCUMENT_PREFS)
			propList=state.documentClassProps;
		else if(objectType==FOLDER_PREFS)
			propList=state.folderClassProps;
		if(objectType==CUSTOM_OBJECT_PREFS)
			propList=state.customObjectClassProps;
		
		if(propList==null||propList.length==0)
			return null;
		
		for(int i=0;i<propList.length;i++){
			WcmProperty p=propList[i];
			if(p!=null){
				if(p.symbolicName.length()>0){
					if(p.symbolicName.equals(prop))
						return p;
				}
			}
		}
		
		return null;
	}
	
	
	/*Load page data from the selects, checkboxes and radio buttons.
	 * does a lookup every time to get the properties from the
	 * cache state so we know if we are allowed to persist
	 * certain information.
	 */
	private void readPropFormData(HttpServletRequest request)throws Exception{
		String[] properties;
		String[] propertiesOpers;
		String[] propertiesAndValues;

		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		// The document tab alone reads the content-contains and simple-search fields; other tabs
		// keep their earlier values.
		if (objectType == DOCUMENT_PREFS)
		{
			state.phraseShow = request.getParameter("phraseShow");
			state.searchOption=request.getParameter("searchOption");
			state.searchOperator=request.getParameter("searchOperator");
			state.caseSensitive=request.getParameter("caseSensitive");
			state.searchRange=request.getParameter("searchRange");
			state.searchOperationText=request.getParameter("searchOperationText");
			state.showSearchOptions=request.getParameter("showSearchOptions");
		}

		state.filterClassShow = request.getParameter("filterClassShow");
		
		String includesubclasses=request.getParameter("includeSubClasses");
		// A checked box posts "on", which is stored as "1"; a missing or other value is stored as
		// "2".
		if(includesubclasses !=null && includesubclasses.equalsIgnoreCase("ON") )
		{
			state.filterClassIncludeSubclasses= "1";
		}
		else
		{
			state.filterClassIncludeSubclasses= "2";
		}
		state.contentAndOr = request.getParameter("contentAndOr");
		String str = request.getParameter("showVersion");
		state.showVersion = (str != null && str.equals("true")) ? true : false;

		str = request.getParameter("defaultVersionOption");
		// A missing version option keeps the previous value; a non-numeric one throws
		// NumberFormatException.
		if (str != null)
			state.defaultVersionOption = Integer.parseInt(str);

		str = request.getParameter("showSummary");
		state.showSummary = (str != null && str.equals("true")) ? true : false;

		// At this point sortProp is the posted row index; the loop below remaps it to the
		// compacted index.
		state.sortProp = request.getParameter("sortProp");
		state.searchAgainst = request.getParameter("searchAgainst");
		properties = readFormProperties(request, "propertiesLabels_", 5);
		propertiesOpers = readFormProperties(request, "propertiesOpers_", 5);
		propertiesAndValues = readFormProperties(request, "propertiesAndValues_", 5);
		int arrayLen = properties.length;

		
		// validateMaxResults throws for a non-integer or too large value before the property
		// arrays are rebuilt, so a rejected save leaves the earlier rows in the state.
		String maxRes=request.getParameter("maxResults");
		if(maxRes!=null){
			maxRes=validateMaxResults(maxRes);
			state.maxResults = Integer.parseInt(maxRes);
		}
		
		// Fresh arrays of length five are allocated, which keeps the panelSave clone's old arrays
		// untouched for the modified check.
		state.propertiesShow = new String[arrayLen];
		state.properties = new String[arrayLen];
		state.propertiesOpers = new String[arrayLen];
		state.propertiesTypes = new String[arrayLen];
		state.propertiesHasCVL = new String[arrayLen];
		state.propertiesHasMarkingList = new String[arrayLen];
		state.propertiesMultiValue = new String[arrayLen];
		state.propertiesAndValues = new String[arrayLen];
		state.propertiesUsesLongColumn = new String[arrayLen];
		//get the parent.
		PrefUserInfo myParent=(PrefUserInfo)getParent();
		valid=true;
		myParent.setValid(valid);
		int count = 0;
		// Compacts chosen rows to the front and copies each property's metadata. Example: rows "",
		// "PropA", "", "PropB" with sortProp "3" give properties ["PropA", "PropB", null, null,
		// null] and sortProp "1"; a sort on a blank row keeps its raw index.
		for (int i = 0; i < arrayLen; i++)
		{
			WcmProperty prop = getProp(properties[i]);
			if (prop != null)
			{
				state.properties[count] = properties[i];
				state.propertiesOpers[count] = propertiesOpers[i];
				state.propertiesAndValues[count] = propertiesAndValues[i];
				state.propertiesTypes[count]=prop.dataType ;
				state.propertiesHasCVL[count]=prop.hasCVL;
				state.propertiesHasMarkingList[count]=prop.hasMarkingList;
				state.propertiesMultiValue[count]=prop.multiValue;
				state.propertiesUsesLongColumn[count] = String.valueOf(prop.usesLongColumn);
				if (state.sortProp != null && state.sortProp.equals("" + i))
					state.sortProp = "" + count;
				count++;
			}
		}
		myParent.setValid(valid);

		// filter property
		state.filterprop = request.getParameter("propertiesLabels_filter");
		state.filterpropOper = request.getParameter("propertiesOpers_filter");
		if (state.filterprop != null && state.filterprop.length() > 0)
		{
			WcmProperty prop = getProp(state.filterprop);
			if (prop != null)
			{
				state.filterpropType = prop.dataType;
				state.filterpropHasCVL = prop.hasCVL;
				state.filterpropHasMarkingList = prop.hasMarkingList;
				state.filterpropMultiValue = prop.multiValue;
			}
			else
			{
				// A filter property missing from the current list falls back to data type "8", no
				// choice list, no marking list and single value.
				state.filterpropType="8";
				state.filterpropHasCVL=WcmProperty.NO_CVL;
				state.filterpropHasMarkingList=WcmProperty.NO_MARKING_LIST;
				state.filterpropMultiValue=WcmProperty.SINGLE_VALUE;
			}
		}

		if (valid)
		{
			// Stored under QUERY_STATE_KEY so init finds this state on the next request instead of
			// reloading it.
			setModuleProperty(QUERY_STATE_KEY, state);
		}

	}
	
	
	private QueryState getQueryState(String sObjectStoreName, int objType) throws Exception
	{
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		Map m = getInternalMap();

		// The key joins the stored tab code and store name, with "_filter" on filter pages; with
		// no store on tab 0 it is "0null", because string concatenation turns null into "null".
		String key =objectType + sObjectStoreName;
		if (filterPage)
			key += "_filter";

		QueryState state = (QueryState) m.get(key);
		// A cached state is reused unless missing or bound to a different store; otherwise a new
		// state is built and cached under the same key.
		if (state == null
				|| (sObjectStoreName != null && state.objectStoreName != null && !state.objectStoreName.equals(sObjectStoreName)))
		{
			state = new QueryState();
			if (sObjectStoreName != null)
			{
				if (objType == DOCUMENT_PREFS)
					state.documentClassProps = getAvailableProperties(sObjectStoreName, "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}");
				else if (objType == FOLDER_PREFS)
					state.folderClassProps = getAvailableProperties(sObjectStoreName, "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}");
				else if (objType == CUSTOM_OBJECT_PREFS)
					state.customObjectClassProps = getAvailableProperties(sObjectStoreName, "{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}");
			}
			// Object tabs copy the stored query preferences for this store, tab and filter flag;
			// the general tab skips them.
			if(objectType!=GENERAL_PREFS){
	    		WcmUserQuery query = config.getUserPrefs().getUserQueryPrefs(sObjectStoreName, objectType,filterPage);
	    		state.filterClassName=query.getFilterClassName();
	    		state.filterClassSymName=query.getFilterClassSymName();
	    		state.filterClassID=query.getFilterClassID();
	    		state.filterClassIncludeSubclasses=query.getFilterClassIncludeSubclasses();
	    		state.filterClassShow=query.getFilterClassShow();
	    		state.sortProp=query.getSortProp();
	    		state.phraseShow=query.getPhraseShow();
	    		state.properties=query.getProperties();
	    		state.propertiesTypes=query.getPropertiesTypes() ;
	        	state.propertiesOpers=query.getPropertiesOpers();
	        	state.propertiesAndValues=query.getPropertiesAndValues();
	        	state.objectStoreName=query.getObjectStoreName();
	        	state.propertiesUsesLongColumn = query.getPropertiesUsesLongColumn();
	        	state.filterprop=query.getFilterprop();
	        	state.filterpropHasCVL=query.getFilterpropHasCVL();
	        	state.filterpropHasMarkingList=query.getFilterpropHasMarkingList();
	        	state.filterpropMultiValue=query.getFilterpropMultiValue();
	        	state.filterpropOper=query.getFilterpropOper();
	        	state.filterpropType=query.getFilterpropType();
	        	state.contentAndOr=query.getContentAndOr();
	        	state.showVersion=query.getShowVersion();
	        	
	        	state.searchOption=query.getSearchOption();
	        	state.searchOperator=query.getSearchOperator();
	        	state.caseSensitive=query.getCaseSensitive();
	        	state.searchRange=query.getSearchRange();
	        	state.searchOperationText=query.getSearchOperationText(); 
	        	state.showSearchOptions=query.getShowSearchOptions();
	        	
	        	state.defaultVersionOption=query.getDefaultVersionOption();
	        	state.showSummary=query.getShowSummary();
	        	state.maxResults=query.getMaxResults();
			}
			// Search-in location, view modes and content-contains settings come from user
			// preferences for every tab, so the general page can render from any cached state.
			WcmUserPrefs up=config.getUserPrefs();
			state.batchType=up.getBatchType();
			
			state.searchInObjectStore=up.getSearchInObjectStore();
			state.searchInFolderID=up.getSearchInFolderId();
			state.searchInFolderName=up.getSearchInFolderName();
			state.genPageObjectType=up.getSearchInObjectType();
			state.defaultSearchMode= up.getDefaultSearchMode();
	        state.selectionTreeMode= up.getSelectionTreeMode();
			state.relevancyShow=up.getRelevancyShow();
			state.searchScope=up.getSearchScope();
			state.showSearchFor = up.getShowSearchFor();
			state.range=up.getRange();
			state.objectType=""+objectType;
			m.put(key, state);
		}
		// Also stored as the module's current state, so callers and later requests see the same
		// object.
		setModuleProperty(QUERY_STATE_KEY, state);
		return state;

	}
	
	/**
	 * Returns the posted string unchanged when it parses and does not exceed the site limit.
	 * Example: with a limit of 500, "600" throws invalidMax and "abc" throws invalidInteger, while
	 * "-5" or "0" are returned as they are.
	 */
	private String validateMaxResults(String value) throws WcmException {
		int max = 0;
		try {
			max = Integer.parseInt(value);
		} catch (Exception e) {
			throw new WcmException(locale,
					"server.PrefQueryInfoPage.invalidInteger",
					"Invalid integer: {0}", value);
		}

		int absoluteMaxResults = sitePrefs.getAbsoluteMaxResults();
		if (max > absoluteMaxResults)
			throw new WcmException(
					locale,
					"server.PrefQueryInfoPage.invalidMax",
					"Max Results value exeeds maximum number of items that can be returned by searches, Max Number = {0}",
					Integer.toString(absoluteMaxResults));
		return value;
	}
	
	/**
	 * Loads the page based on data entreed in the general tab.
	 * */
	private void readGenFormData(HttpServletRequest request)throws Exception{
		
		state.genPageObjectType=request.getParameter("objectType");
		// batchType is always set to "2" from this tab, and panelFinish saves it with the other
		// general settings.
		state.batchType="2";
		state.relevancyShow=request.getParameter("relevancyShow");
		state.searchScope=request.getParameter("searchScope");
		// The range is read through the helper with bounds 0 and 1024 and the wsRange label,
		// matching the hint shown next to the text box.
		state.range=PrefSiteGeneralInfoPage.getRequestParameterInt(request, "range", wsRange, 0, 1024);
		String searchMode = request.getParameter("defaultSearchMode");
        // Both view modes must be posted as integers; a non-numeric value throws
        // NumberFormatException.
        state.defaultSearchMode = Integer.parseInt(searchMode);
        String treeMode = request.getParameter("selectionTreeMode");
        state.selectionTreeMode = Integer.parseInt(treeMode);
        String showSearchFor = request.getParameter("showSearchFor");
        // Only the posted value "true" turns showSearchFor on; any other value turns it off.
        state.showSearchFor = showSearchFor.equals("true")?true:false;
        setModuleProperty(QUERY_STATE_KEY, state);
	}
	
	/**
	 * Reads prefix+0 through prefix+(count-1) in order; any parameter that is not posted is left
	 * null in the returned array.
	 */
	private static String[] readFormProperties(HttpServletRequest request, String sBeginWith, int count)
	{
		String retVal[] = new String[count];
		int i = 0;
		for (i = 0; i < count; i++)
		{
			String sProp = request.getParameter(sBeginWith + i);
			retVal[i] = sProp;
		}
		return retVal;
	}
	

	/*
	 * User clicked clear filter class
	 */
	public void onClearClass(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//update the dirty bit
		panelSave(request,response);
		// panelSave runs first so edits still in the form are kept; the class fields are then
		// cleared on the state that getQueryState returns for the current store and tab.
		state=getQueryState(sObjectStoreName,objectType);
		state.filterClassName = "";
		state.filterClassSymName=null;
		state.filterClassID = "";
	}

	
	/*
	 * onSelectTab
	 * Handles the selectTab event.
	 */
	public void onSelectTab(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//update the dirty bit
		panelSave(request,response);
		// The tab parameter must be a numeric tab code, since setTab parses it.
		String sSelectedTab = request.getParameter("tab");
		setTab(sSelectedTab);
	}

	
/*
 * onSelect(String)
 * Called when you select a tree or domain
 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The form is saved before navigation changes, then the state is reloaded for whatever
		// store the inherited handler selected.
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "0"));
		//update the dirty bit
		panelSave(request,response);
		super.onSelect(request, response);
		String sObjectStoreName = navState.objectStoreName;
		//select the state.
		state=getQueryState(sObjectStoreName,objectType);

	}


	
	public void onSelectDomain(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Saves the posted form before the inherited handler changes the domain, so edits are not
		// lost on navigation.
		panelSave(request,response);
		super.onSelectDomain(request, response);
	}
	
	
	public void onSelectObjectStore(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		
		// Saves the form for the old store first, then loads or builds the state for the newly
		// selected store.
		panelSave(request,response);
		super.onSelectObjectStore(request, response);
		String sObjectStoreName = navState.objectStoreName;
		//get the query state
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "0"));
		state=getQueryState(sObjectStoreName,objectType);

	}
	
	public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Copies the filter class, property rows, sort row, filter property and version settings
		// from the tab's default state; fields such as maxResults and the general-tab settings
		// keep their values, and nothing is stored until panelFinish.
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		defaultState = (QueryState) getModuleProperty("defaultState"+objectType);
		state.objectType = defaultState.objectType;
		state.searchInFolderName = defaultState.searchInFolderName;
		state.searchInFolderID = defaultState.searchInFolderID;
		
		state.filterClassName = defaultState.filterClassName;
		state.filterClassSymName = defaultState.filterClassSymName;
		state.filterClassID = defaultState.filterClassID;
		state.filterClassIncludeSubclasses = defaultState.filterClassIncludeSubclasses;
		state.filterClassShow = defaultState.filterClassShow;
			
		state.phraseShow =  defaultState.phraseShow;
		
		state.searchAgainst = defaultState.searchAgainst;
		state.propertiesShow = defaultState.propertiesShow;
		// Arrays are assigned, not copied, so the working state and defaultState share them until
		// a form read replaces them with new arrays.
		state.properties = defaultState.properties; 
		state.propertiesTypes = defaultState.propertiesTypes; 
		state.propertiesOpers = defaultState.propertiesOpers;
		state.propertiesUsesLongColumn = defaultState.propertiesUsesLongColumn;
		state.sortProp = defaultState.sortProp;
		state.filterprop = defaultState.filterprop;
		state.filterpropHasCVL=defaultState.filterpropHasCVL;
		state.filterpropHasMarkingList=defaultState.filterpropHasMarkingList;
		state.filterpropMultiValue=defaultState.filterpropMultiValue;
		state.filterpropOper=defaultState.filterpropOper;
		state.filterpropType=defaultState.filterpropType;
		state.showVersion=defaultState.showVersion;
		state.defaultVersionOption=defaultState.defaultVersionOption;
		state.contentAndOr=defaultState.contentAndOr;
	}
	
	/*
	 * Map of cached query states
	 */
	private Map getInternalMap() throws Exception{
		//get the state
		Map m=(Map)getModuleProperty("_queryMap");
		if (m== null){
			m=new HashMap();
			setModuleProperty("_queryMap",m);
		}
		return m;
	}
	
	public void setTree(WcmAnchorTree tree)
	{
		// When set, configureTree adds the tab nodes and setTab moves the tree selection; without
		// it both skip the tree.
		treeModule = tree;
	}
	
	/*
	 * adds the query preference nodes to the tree
	 */
	public void configureTree() throws Exception
	{
		WcmController oController = getController();	
		//Sync current sitePref settings
        config=WcmWorkplaceConfig.getInstance(oController);
        sitePrefs=config.getSitePrefs();
        objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		if (treeModule != null)
		{
			// Tab nodes go under node "panel_1"; each link submits the form to the SelectTab event
			// with its tab code, so onSelectTab saves the current form before switching.
			WcmTreeNode rootNode = treeModule.findNode("panel_1");
			if (rootNode != null)
			{
				rootNode.addChild(wsGeneral.toString(locale), getFormSubmitUrl(FORM_NAME, "SelectTab", "tab=" + GENERAL_PREFS),
						"panel_query" + GENERAL_PREFS);

				rootNode.addChild(wsDocuments.toString(locale), getFormSubmitUrl(FORM_NAME, "SelectTab", "tab=0"), "panel_query"
						+ DOCUMENT_PREFS);
				rootNode.addChild(wsFolders.toString(locale), getFormSubmitUrl(FORM_NAME, "SelectTab", "tab=1"), "panel_query" + FOLDER_PREFS);
				if(sitePrefs.getShowCustomObjects())
				    rootNode.addChild(wsCustomObjects.toString(locale), getFormSubmitUrl(FORM_NAME, "SelectTab", "tab=2"), "panel_query"
						+ CUSTOM_OBJECT_PREFS);
				treeModule.setSelectedNode("panel_query" + objectType);
			}
		}

	}

	/*
	 * gets the property descriptions of the given class type as XML
	 */
    private String getPropertyDescriptionsXML(String sObjectStoreName, String classtype)throws Exception
    {
        WcmServerCredentials serverCredentials=dataStore.getServerCredentials();
        Session session=serverCredentials.getSession();
        
        ObjectStore objectStore=ObjectFactory.getObjectStore(sObjectStoreName, session);
        String xml=null;
        // The two known identifier strings select the document or folder type codes; any other
        // identifier falls through to the custom-object codes.
        if(classtype.equals("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}"))
	        xml=objectStore.getPropertyDescriptionsXML(TYPES_DOCUMENT);
	    else if(classtype.equals("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}"))
	        xml=objectStore.getPropertyDescriptionsXML(TYPES_FOLDER);
        else
            xml=objectStore.getPropertyDescriptionsXML(TYPES_CUSTOM_OBJECT);
        return xml;
    }

	/*
	 * Builds an array of property descriptions
	 */
	private WcmProperty[] getAvailableProperties(String sObjectStoreName, String classType) throws Exception
	{
		// Lists are cached with setClassProperty under the store and class identifier, so the XML
		// is fetched and parsed only on the first request for that pair.
		String key = "props_" + sObjectStoreName + classType;
		WcmProperty[] props = (WcmProperty[]) getClassProperty(key);
		if (props == null)
		{
			String xml = getPropertyDescriptionsXML(sObjectStoreName, classType);
			Document doc = WcmXMLUtil.getDocumentFromString(xml);
			NodeList pd = doc.getElementsByTagName("propdesc");
			int len = pd.getLength();
			List lst = new ArrayList(len + 1);
			
			//add at the beginning of the list			
			WcmProperty propObjectUndefined=new WcmProperty();
			propObjectUndefined.key=collator.getCollationKey("");
			propObjectUndefined.displayName="";
			propObjectUndefined.symbolicName="";
			lst.add(propObjectUndefined);
			
			for (int i = 0; i < len; i++)
			{
				Element e = (Element) pd.item(i);
				WcmProperty propObject = buildPropertyObject(e, sObjectStoreName);
				// only searchable properties are listed
				if(propObject.searchable)
				{
				    lst.add(propObject);
				}
			}

			// Sorting uses WcmProperty.compareTo, which orders by the collator's keys for the
			// display names.
			Collections.sort(lst);

			props = new WcmProperty[lst.size()];
			lst.toArray(props);
			setClassProperty(key, props, true);
		}
		return props;
	}

	/*
	 * Builds a property definition from xml required for querying It get the
	 * key, displayname, symbolic name, data type, has Choicelist, has marking
	 * list, and multi value.
	 */
	private WcmProperty buildPropertyObject(Element propdesc, String sObjectStoreName)
	{
		// Any child element may be missing; getBooleanElementValue turns a missing element into
		// false and getElementText reads the others.
		Element oIsSysGen = WcmXMLUtil.getChildElement(propdesc, "issysgen");
		Element oIsSearch = WcmXMLUtil.getChildElement(propdesc, "issearchable");
		Element oDispName = WcmXMLUtil.getChildElement(propdesc, "name");
		Element oSymName = WcmXMLUtil.getChildElement(propdesc, "symname");
		Element oDataType = WcmXMLUtil.getChildElement(propdesc, "datatype");
		Element oChoiceList = WcmXMLUtil.getChildElement(propdesc, "choices");
		Element oMarkingList = WcmXMLUtil.getChildElement(propdesc, "markings");
		Element oCardinality = WcmXMLUtil.getChildElement(propdesc, "cardinality");
		Element oUsesLongColumn = WcmXMLUtil.getChildElement(propdesc, "useslongcolumn");// for
																						 // supporting
																						 // long
																						 // columns

		String cardinality = WcmXMLUtil.getElementText(oCardinality);
		boolean isSystemGenerated = getBooleanElementValue(oIsSysGen);
		boolean isSearchable = getBooleanElementValue(oIsSearch);
		boolean usesLongCol = getBooleanElementValue(oUsesLongColumn);// for
																		// supporting
																		// long
																		// columns

		WcmProperty propObject = new WcmProperty();
		
		// for supporting long columns
		 propObject.usesLongColumn = usesLongCol;
		
		// A cardinality text of "2" marks the property multi-value and is stored as MULTI_VALUE
		// ("1"); any other or missing text gives SINGLE_VALUE ("2").
		if (cardinality != null && cardinality.compareToIgnoreCase("2") == 0)
		{
			propObject.multiValue = WcmProperty.MULTI_VALUE;
		}
		else
		{
			propObject.multiValue = WcmProperty.SINGLE_VALUE;
		}
		propObject.symbolicName = WcmXMLUtil.getElementText(oSymName);
		// A configured label for the symbolic name takes precedence; the XML name is used only
		// when no label exists, and the result sets the sort key.
		propObject.displayName = LabelConfiguration.getPropertyLabel(propObject.symbolicName, locale);
		if (propObject.displayName == null)
			propObject.displayName = WcmXMLUtil.getElementText(oDispName);
		propObject.key = collator.getCollationKey(propObject.displayName);
		propObject.systemGenerated = isSystemGenerated;
		propObject.searchable = isSearchable;
		propObject.dataType = WcmXMLUtil.getElementText(oDataType);
		// hasCVL stays NO_CVL without a choices element; with one, it becomes the text of its id
		// child, or null when that child is missing.
		propObject.hasCVL = WcmProperty.NO_CVL;
		if (oChoiceList != null)
		{
			boolean usePtChoices=WcmConfiguration.getBootstrapPrefs().getUsePropertyTemplateChoices();			
	        // When the bootstrap preference is set, the choice list id is taken from the property
	        // template and its XML replaces the original choices element; any exception keeps the
	        // one from the property description.
	        if (usePtChoices){
	            iaLogger.debug(DebugLevel.HIGH, "buildPropertyObject() - usePropertyTemplateChoices = true; will obtain CVL Id from Property template.");
	            Document results = null;
	        	ObjectStore objectStore = ObjectFactory.getObjectStore(sObjectStoreName,dataStore.getServerCredentials().getSession());
	            Set cvlsNew= new HashSet();
	            try{
		        	WcmSearchDataProvider sdp=(WcmSearchDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider"); 
	        		String ptChoiceListId = sdp.getChoiceListIdFromPropertyTemplate(sObjectStoreName, propObject.symbolicName, propObject.dataType);
					if(ptChoiceListId!=null){
	               		cvlsNew.add(ptChoiceListId);	
	              		Vector v = new Vector(cvlsNew);
	              	    String xml = objectStore.getChoiceListsXML(v, 0);
	            		results = WcmXMLUtil.getDocumentFromString(xml);     
					}
					if(results!=null){
						NodeList cl = results.getElementsByTagName("choices");
						Element oPtChoiceList = (Element) cl.item(0);
						if(oPtChoiceList != null)
						{
							 oChoiceList = oPtChoiceList;
						}
					}
	            } catch (Exception e){
	            	//fallback to using choice list from property definition if any exception.
	            }
	        }
	        
			Element oID = WcmXMLUtil.getChildElement(oChoiceList, "id");
			String choiceId = null;
			if (oID != null)
			{
				choiceId = WcmXMLUtil.getElementText(oID);
			}
			propObject.hasCVL = choiceId;
		}
		propObject.hasMarkingList = WcmProperty.NO_MARKING_LIST;
		// Only the presence of a markings element is recorded, as YES_MARKING_LIST ("1"),
		// otherwise NO_MARKING_LIST ("2").
		if (oMarkingList != null)
			propObject.hasMarkingList = WcmProperty.YES_MARKING_LIST;
		return propObject;
	}

	/**
	 * True only for an element whose text is exactly "1"; a null element or any other text gives
	 * false.
	 */
	private static boolean getBooleanElementValue(Element e)
	{
		if (e == null)
			return false;
		String sValue = WcmXMLUtil.getElementText(e);
		if (sValue != null && sValue.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * Skips the blank entry unless addEmptyOne is set and marks system-generated properties with "
	 * *"; a property named VersionSeries is always listed, and a data type that is neither empty
	 * nor numeric makes parseInt throw.
	 */
	protected static void addPropertiesToComboBox(QuerySetting s, WcmProperty[] props, String sSelectedProperty, boolean addEmptyOne)
	{
		int i = 0;
		for (i = 0; i < props.length; i++)
		{
			WcmProperty p = props[i];
			if (p.symbolicName.length() == 0 && !addEmptyOne)
				continue;
			//binary and object properties are not listed; properties without
			//a data type are listed anyway.
			String sDisplayName = p.displayName;
			if(p.systemGenerated)
				sDisplayName+=" *";
			if(p.dataType==null
					   || p.dataType.length()==0
					   || p.symbolicName!=null && p.symbolicName.equalsIgnoreCase("VersionSeries")
					   || ((Integer.parseInt(p.dataType) != Property.TYPE_BINARY) && (Integer.parseInt(p.dataType) != Property.TYPE_OBJECT)))
			{
				s.addListBoxItem(sDisplayName, p.symbolicName);
			}
		}
		// The selection is set after the items so renderComboBox can mark the option whose value
		// equals the symbolic name; a null leaves none marked.
		if (sSelectedProperty != null)
		{
			s.setSelectedListBoxItem(sSelectedProperty);
		}
	}
	
	/*
	 * has the filter page been modified by the user. 
	 * */
	public boolean isModified()throws Exception{
		// Reads the flag panelSave sets under "pagemodified"+filterPage; no stored flag means
		// unmodified.
		Boolean pagemodified=(Boolean)getModuleProperty("pagemodified"+filterPage);
		if(pagemodified!=null)
			return pagemodified.booleanValue();
		return false;
	}
	
	/**
	 * The general tab always needs the button; object tabs need it only once a store is selected,
	 * matching when the object form is rendered.
	 */
	public boolean isApplyButtonRequired() throws  Exception
	{
		
		objectType = Integer.parseInt((String) getModuleProperty(SELECTED_OBJECT_KEY, "3"));
		if(objectType==GENERAL_PREFS) {
			return true;
		}
		
		sObjectStoreName = navState.objectStoreName;
		if(sObjectStoreName==null)
			return false;
	 return true;
	}
	
	// ===================================================================== 
	// Internal classes used to maintain state
	// =====================================================================
	static class WcmProperty implements Comparable
	{
		/**
		 * Collation key of the display name, used only by compareTo to sort lists.
		 */
		private CollationKey key;
		private String symbolicName;
		private String displayName;
		private boolean systemGenerated;
		private boolean searchable;
		private boolean usesLongColumn;
		private String dataType;
		private String hasCVL;
		private String hasMarkingList;
		private String multiValue;
		
		/**
		 * Codes compared as strings: validateQuery tests multiValue against MULTI_VALUE, and
		 * readPropFormData copies these codes into the state arrays.
		 */
		private static final String MULTI_VALUE="1";
		private static final String SINGLE_VALUE="2";
		private static final String NO_CVL="2";
		
		private static final String NO_MARKING_LIST="2";
		private static final String YES_MARKING_LIST="1";

		/**
		 * Any other object is reported as smaller; WcmProperty values compare by collation key, so
		 * lists sort by display name in the collator's locale.
		 */
		public int compareTo(Object o)
		{
			if (!(o instanceof WcmProperty))
				return -1;
			WcmProperty prop = (WcmProperty) o;
			int retVal = key.compareTo(prop.key);
			return retVal;
		}

	}

	//Object that represents the values and properties associated with a particular list box choice
    private static class ListBoxItem 
    {
        /**
         * Holds one option of either drop-down: displayText is HTML-encoded when rendered and
         * value is written as the option value.
         */
        private String displayText;
        private String value;
    }

    /**
     * RenderMod for Prefs
     */
    public static class QuerySetting extends WcmUiModule
    {
        
        /**
         * Style class names shared by the row renderers and used by the page when it writes its
         * own cells.
         */
        private static final String DESCRIPTION = "wcmPrefsDescription";
        private static final String ROW = "wcmPrefsRow";
        private static final String HEADER = "wcmPrefsHeader";
        private static final String DEFAULTS = "wcmPrefsDefaults";
        private static final String LINK = "wcmFormLink";
        
        
        // the text in the description column
        private String sDescriptionColumn;
        // the text in the defaults column
        private String sDefaultColumn;
        
        //If this is non null then a textbox is rendered next to the combo box
        private String sTextBoxValue;
        
        //Zero or more list box items are rendered
        private List lstListBoxItems;
        //the currently selected listbox value
        private String sSelectedListBoxItem;
     
        /**
         * Items of the second select, rendered by renderProperty; addOperators must fill it before
         * a property row is rendered.
         */
        private List operators;
        private String sSelectedListBox2Item;
      
        //type of input field name according to user selection
        private String sInputFieldName;
        
        private String sInput2FieldName;
        
        private String sRadioValue;
        private String sRadioFieldName;
        
        //flag to determine cheked or not checked default is false i.e no checked
        private boolean bRadioCheck = false;
        
        /**
         * Name of the AND/OR select in renderProperty; renderProperty sets it for every row before
         * rendering.
         */
        private String sInput3FieldName;
        
        private String sAdditionalText;
        
        public QuerySetting()
        {
        }

        /**
         * Called after every row so staged values never leak into the next; sInput3FieldName is
         * the only staged value it leaves as is.
         */
        public void clear()
        {
            sDescriptionColumn = null;
            sDefaultColumn = null;
            sRadioValue = null;
            sTextBoxValue = null;
            lstListBoxItems = null;
            sSelectedListBoxItem = null;
            operators = null;
            sSelectedListBox2Item = null;
            sRadioFieldName = null;
            sInputFieldName = null;
            sInput2FieldName = null;
            bRadioCheck = false;
            sAdditionalText=null;
        }
        
        public void setCheckRadio(boolean on)
        {
        	bRadioCheck = on;
        }
        
        public void setDescriptionColumnText(WcmString wsText)
        {
            // Both WcmString setters resolve the text in the module's locale when called, not at
            // render time.
            sDescriptionColumn = wsText.toString(locale);
        }
        
        public void setDescriptionColumnText(String sText)
        {
            sDescriptionColumn = sText;
        }

        public void setDefaultColumnText(String sText)
        {
            sDefaultColumn = sText;
        }
        public void setDefaultColumnText(WcmString wsText)
        {
            sDefaultColumn = wsText.toString(locale);
        }

        public void setTextBoxValue(String sValue)
        {
            sTextBoxValue = sValue;
        }
        public void setRadioValue(String sValue)
        {
        	sRadioValue = sValue;
        }
        public void setRadioFieldName(String sValue)
        {
        	sRadioFieldName = sValue;
        }
        
        
        
        public void addListBoxItem(WcmString wsDisplayText,  String sValue)
        {
            addListBoxItem(wsDisplayText.toString(locale),  sValue);
        }
        /**
         * Items keep insertion order, which is the option order written by renderComboBox.
         */
        public void addListBoxItem(String sDisplayText,  String sValue)
        {
            if (lstListBoxItems == null)
            {
                lstListBoxItems = new ArrayList();
            }
            ListBoxItem oItem = new ListBoxItem();
            oItem.displayText = sDisplayText;
            oItem.value = sValue;
            lstListBoxItems.add(oItem);
        }
        
        public void addListBox2Item(WcmString wsDisplayText, String sValue)
        {
            addListBox2Item(wsDisplayText.toString(locale), sValue);
        }
        
        public void addListBox2Item(String sDisplayText, String sValue)
        {
            if (operators == null)
            {
                operators = new ArrayList();
            }
            ListBoxItem oItem = new ListBoxItem();
            oItem.displayText = sDisplayText;
            oItem.value = sValue;
            operators.add(oItem);
        }

        /**
         * The int is turned into a string so it can match string selections, for example item 1
         * against a stored "1".
         */
        public void addListBoxItem(WcmString wsDisplayText, int value)
        {
        	addListBoxItem(wsDisplayText, Integer.toString(value));
        }
        
        public void setAdditionalText(String sText)
        {
            sAdditionalText=sText;
        }
        
        public void setSelectedListBoxItem(String value)
        {
            sSelectedListBoxItem = value;
        }
        
        
        public void setSelectedListBoxItem(boolean value)
        {
        	// Maps to "true" or "false", the same values rows add with addListBoxItem(wsShow,
        	// "true").
        	setSelectedListBoxItem(value ? "true" : "false");
        }
        
        public void setSelectedListBox2Item(String value)
        {
            sSelectedListBox2Item = value;
        }
        
        public void setInputFieldName(String sName)
        {
            sInputFieldName = sName;
        }

        public void setInput2FieldName(String sName)
        {
            sInput2FieldName = sName;
        }
        public void setInput3FieldName(String sName)
        {
            sInput3FieldName = sName;
        }
        
        /**
         * Opens an outer table, row, cell and inner table; renderEndTable closes them in reverse
         * order, so the two must always be called as a pair.
         */
        public static void renderStartTable(Writer w)throws Exception
        {
            w.write("<table width='100%' border='0' cellpadding='0' cellspacing='0'>\n");
            w.write("<tr>\n"); // start of first row for header
            w.write("<td class='wcmPrefsBorder'>\n");
            w.write("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
            
        }
        public static void renderEndTable(Writer w)throws Exception
        {
            w.write("</table>\n");
            w.write("</td>\n");
            w.write("</tr>\n"); // end of first row for header
            w.write("</table>\n");
        }
        
        public static void renderSpacer(Writer w)throws Exception
        {
            w.write("<br>\n");
        }

        public void renderMainHeader(Writer w, WcmString wsText) throws Exception
        {
            w.write("<div class='wcmPrefsMainHeader'>");
            w.write(wsText.toString(locale));
            w.write("</div>");
        }
        
        /**
         * Writes one row: description cell, a cell with the combo box, optional text box and
         * optional HTML-encoded hint, then the defaults cell; the text box uses sInputFieldName
         * too, so a row should stage either list items or a text box.
         */
        public void render(Writer w) throws Exception
        {
            w.write("<tr>\n");
            
            renderDescriptionColumn(w);
            
            w.write("<td class='" + ROW + " wcmFormText' width='50%'>");
            renderComboBox(w);

            if (sTextBoxValue != null)
            {
                w.write("<input type='text' class='wcmFormText' size='20' name='" + sInputFieldName + "' value='" + WcmEncodingUtil.encodeHTML(sTextBoxValue) + "'>\n");
            }
            if(sAdditionalText!=null)
            w.write(WcmEncodingUtil.encodeHTML(sAdditionalText));
            w.write("</td>\n");
            
            
            renderDefaultsColumn(w);
            
           
            w.write("</tr>\n");
            clear();
        }

        private void renderDefaultsColumn(Writer w)throws IOException
        {
            // An empty or null default is written as a non-breaking space so the cell keeps its
            // height.
            w.write("<td width='25%' class='" + ROW + "  " + DEFAULTS + "'>");
            if (sDefaultColumn == null || sDefaultColumn.length() == 0)
            {
                w.write("&nbsp;");
            }
            else
            {
               w.write(WcmEncodingUtil.encodeHTML(sDefaultColumn));
            }
            w.write("</td>\n");
        }

        public void renderDescriptionColumn(Writer w)throws IOException
        {
            // With no description set no cell is written at all, so the caller's row has one fewer
            // column.
            if (sDescriptionColumn != null)
            {
                w.write("<td class='" + ROW + " " + DESCRIPTION + "' scope='row' width='25%' nowrap>"
                        + WcmEncodingUtil.encodeHTML(sDescriptionColumn) + "&nbsp;</td>\n");
            }
        }
    
        private void renderComboBox(Writer w)throws IOException
        {
            // Writes nothing when no items are staged, leaving text-box rows with only the text
            // box; the option whose value equals the staged selection is marked selected.
            if (lstListBoxItems != null)
            {
                w.write("<select size='1' class='wcmFormMenu' name='" + sInputFieldName + "'>\n");
                for (Iterator iter = lstListBoxItems.iterator(); iter.hasNext();)
                {
                    ListBoxItem oItem = ((ListBoxItem) iter.next());
                    w.write("<option value='" + oItem.value + "' ");
                    if (sSelectedListBoxItem != null && sSelectedListBoxItem.equals(oItem.value))
                    {
                        w.write("selected ");
                    }
                    w.write(">" + WcmEncodingUtil.encodeHTML(oItem.displayText) + "</option>\n");
                }
                w.write("</select>\n");
            }
        }
        
        
        //render method for properties
        public void renderProperty(Writer w, boolean renderAndOr, boolean andSelected, boolean renderRadioButtons) throws Exception
        {
            w.write("<tr>\n");
            
            w.write("<td class='" + ROW + " wcmFormText'>");
            this.renderComboBox(w);
            w.write("</td>\n");
            
            if(renderRadioButtons)
            {
	            w.write("<td style='padding-left: 5px; padding-right: 5px;' align='center'>"); 
	            w.write("<input type='radio' align='center' ");
	            if(bRadioCheck)
	            {
	                w.write(" checked ");
	            }	 
	            // All five rows share the radio name, so the browser posts only the checked row's
	            // index as sortProp.
	            w.write(" value='" + sRadioValue + "' name='" + sRadioFieldName + "'>");  
	            w.write("</input>");
	            w.write("</td>\n");
            }

            w.write("<td align='center' style='padding-left: 5px; padding-right: 5px;'>"); 
            w.write("<select size='1' class='wcmFormMenu' name='" + sInput2FieldName + "'>\n");
            Iterator iter = operators.iterator();
            while (iter.hasNext())
            {
                ListBoxItem item = (ListBoxItem) iter.next();
                w.write("<option value='" + item.value + "' ");
                if (sSelectedListBox2Item != null && sSelectedListBox2Item.equals(item.value))
                {
                    w.write("selected ");
                }
                w.write(">" + WcmEncodingUtil.encodeHTML(item.displayText) + "</option>\n");
            }
            
            w.write("</select>\n");
            w.write("</td>\n");
            
            //and/or selector
            if(renderAndOr){
	            w.write("<td align='center' style='padding-left: 5px; padding-right: 5px;'>");
	            w.write("<select size='1' class='wcmFormMenu' name='" + sInput3FieldName + "'>\n");
	            w.write("<option value='and' ");
	            if (andSelected)
	                w.write("selected ");
	            w.write(">"+wsAnd.toString(locale)+"</option>\n");
	            w.write("<option value='or' ");
	            if(!andSelected)
	            	w.write("selected ");
	            w.write(">"+wsOr.toString(locale)+"</option>\n");
	            
	            w.write("</select>\n");
	            w.write("</td>\n");
            }
            w.write("</tr>\n");
            
            clear();
        }
       
      
        public static void renderSubHeader(Writer w, WcmString wsDisplay,  WcmString wsDefaultSettings, Locale locale)throws IOException
        {
            
            // Writes the header cells: the display heading spans two columns and the defaults
            // heading sits over the defaults column.
            w.append("<td class='" + ROW + " " + HEADER + "' colspan='2'>").append(wsDisplay.toString(locale)).append("</td>\n");
            w.append("<td class='" + ROW + " " + HEADER + " " + DEFAULTS + "'>").append(wsDefaultSettings.toString(locale)).append("</td>\n");
           
            
        }
    }

    // the class that maintains our state saving information
    // and is shared between the default settings
    protected static class QueryState  implements Cloneable{
    	
    	/**
    	 * Property lists for the store; only the one matching the tab is filled by getQueryState.
    	 */
    	WcmProperty[] folderClassProps;
    	WcmProperty[] documentClassProps;
    	WcmProperty[] customObjectClassProps;
    	 String objectStoreName;
    	 String objectType;
    	 String searchInObjectStore;
    	 String searchInFolderID;
    	 String searchInFolderName;
    	 String filterClassName;
    	 String filterClassID;
    	 String filterClassSymName;
    	 String filterClassIncludeSubclasses;
    	 String filterClassShow;
    	 String phraseShow;
    	 String relevancyShow;
    	 String contentAndOr;
    	 String searchAgainst;
    	 String searchScope;
    	 int range;
    	 String genPageObjectType;
    	 String batchType;
    	 /**
    	  * Index of the sort row as a string, remapped to the compacted position by
    	  * readPropFormData.
    	  */
    	 String sortProp;
    	 String filterprop;
    	String filterpropType;
    	String filterpropOper;
    	 String filterpropHasCVL;
    	 String  filterpropHasMarkingList;
    	 String filterpropMultiValue;
    	 String[] propertiesShow;
    	 /**
    	  * Parallel arrays: index i of each describes the same criteria row, and readPropFormData
    	  * rebuilds them together to keep that alignment.
    	  */
    	 String[] properties;
    	 String[] propertiesTypes;
    	 String[] propertiesOpers;
    	 String[] propertiesHasCVL;
    	 String[] propertiesHasMarkingList;
    	 String[] propertiesMultiValue;
    	 String[] propertiesAndValues;
    	 String[] propertiesUsesLongColumn;
    	 
    	 int maxResults;
    	 boolean showVersion;
    	 int defaultVersionOption;
    	 boolean showSummary;
    	 boolean showSearchFor;
    	 int defaultSearchMode;
    	 int selectionTreeMode;
    	 
    	 String   showSearchOptions;
    	 String   asExactExpression;
    	 String   searchOption;
    	 String   caseSensitive;
    	 String   searchOperator;
    	 String   searchRange;
    	 String   searchOperationText;
    	 
    	// fields that make up the string used to compare states
    	
    	 String toCheckString(){
    		 
    		 // Null fields append "null", so a null and the string "null" compare the same; of the
    		 // property arrays only the names are appended.
    		 StringBuffer out=new StringBuffer();
    		 out.append(objectStoreName);
    		 out.append(objectType);
    		 out.append(searchInObjectStore);
    		 out.append(searchInFolderID);
    		 out.append(searchInFolderName);
    		 out.append(filterClassID);
    		 out.append(filterClassName);
    		 out.append(filterClassShow);
    		 out.append(filterClassIncludeSubclasses);
    		 out.append(phraseShow);
    		 out.append(relevancyShow);
    		 out.append(contentAndOr);
    		 out.append(searchAgainst);
    		 out.append(searchScope);
    		 out.append(genPageObjectType);
    		 out.append(maxResults);
    		 out.append(sortProp);
    		 out.append(filterprop);
    		 out.append(showVersion);
    		 out.append(showSearchFor);
    		 out.append(showSummary);
    		 out.append(searchOption);
    		 out.append(caseSensitive);
    		 out.append(searchOperator);
    		 out.append(searchRange);
    		 out.append(searchOperationText);
    		 out.append(showSearchOptions);
    		 out.append(defaultVersionOption);
    		 
    		 if(properties!=null){
		    		int len=properties.length;
		    		for(int i=0;i<len;i++){
		    			if(properties[i]!=null)
		    				out.append(properties[i]);
		    		}
	    	 }
    		 return out.toString();
    	 }

    	 /**
    	  * Two states are equal when their check strings match, so fields left out of
    	  * toCheckString never affect equality.
    	  */
    	 public boolean equals(Object o){
    		 if(o!=null &&o instanceof QueryState){
    			 QueryState p=(QueryState)o;
    			 try{
	    			 String me=toCheckString();
	    			 String check=p.toCheckString();
	    			 boolean result=me.equals(check);
	    			 return result;
    			 }catch(Exception e){return false;}
    		 }
    		 return false;
    	 }
    	 
    	 public Object clone() throws CloneNotSupportedException {
    		 // Object.clone copies fields shallowly, so arrays and property lists are shared with
    		 // the clone until reassigned.
    		 return super.clone();
    	 }
    	 
     }

    
}
