/*
 * Holds one user's search, shortcut, portal, time-zone and file-plan preferences on top of the
 * base preferences. initialize reads each stored setting by key with remove() and applies defaults
 * where one is missing; saveToXML writes the same settings back under the same keys, so the two
 * methods must stay in step. Shortcuts live in one map keyed by shortcut key and are filtered by
 * category on demand. Per-store query preferences are cached in querySettings; a missing entry is
 * cloned from the defaults on first request and cached. Static MIME-type sets let
 * getShortcutCategory place a new shortcut in a category.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.eforms.api.Platform;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WcmUserPrefs extends WcmBasePrefs{

	// Logging facility:
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmUserPrefs.class);

	// Shortcut names:
	public final static WcmString wsEntryTemplatesShortcuts = new WcmString("server.WcmUserPrefs.entryTemplatesShortcuts", "Templates");
	/**
	 * Localizable labels, each given a resource key and fallback text; initialize attaches them to
	 * the four Category objects it builds.
	 */
	public final static WcmString wsFormShortcuts = new WcmString("server.WcmUserPrefs.formsShortcuts", "Forms");
	public final static WcmString wsBrowseShortcuts = new WcmString("server.WcmUserPrefs.browseShortcuts", "Browse");
	public final static WcmString wsSearchShortcuts = new WcmString("server.WcmUserPrefs.searchShortcuts", "Search");
	
	/**
	 * Category ids stored on shortcuts; initialize creates Category objects only for browse,
	 * search, et and forms, and getShortcutCategory only returns those four.
	 */
	public final static String CAT_ET = "et";
	public final static String CAT_FORMS = "forms";
	public final static String CAT_BROWSE = "browse";
	public final static String CAT_SEARCH = "search";
	public final static String CAT_RM = "rm";
	public final static String CAT_WEBCAT = "webcat";

	// Shortcut modes:
	public final static int SHORTCUT_MODE_SHOW_GROUP = 0;
	/**
	 * getCategories lists a category's group only when its mode equals SHOW_GROUP; the other two
	 * values are not tested in this class.
	 */
	public final static int SHORTCUT_MODE_HIDE = 1;
	public final static int SHORTCUT_MODE_SHOW_EACH = 2;

	/**
	 * Stored in timeZoneID to mean the default zone applies; getTimeZoneID writes it when no zone
	 * is set.
	 */
	public final static String USE_DEFAULT_TIMEZONE = "useDefaultTimeZone" ;
	// MIME types associated with the different categories:
	private static final Set formMimeTypes = Collections.synchronizedSet(new HashSet());
	/**
	 * Both sets are filled once by the static blocks below and only read afterwards, by
	 * getShortcutCategory.
	 */
	private static final Set etMimeTypes = Collections.synchronizedSet(new HashSet());

	// Populate "formMimeTypes" set:
	static {
		formMimeTypes.add("application/x-filenet-documentpolicy");
		formMimeTypes.add("application/x-filenet-workflowpolicy");
		// Outside server mode a single fixed template type is accepted; in server mode the
		// platform's list of supported template MIME types is added instead.
		if( !WcmParameter.isServerMode() ) {
			formMimeTypes.add("application/x-filenet-itxformtemplate");
		} else {
			String[] templateMimeTypes = Platform.getSupportedTemplateMimeTypes();
			for( int i=0; i<templateMimeTypes.length; i++ ) {
				formMimeTypes.add(templateMimeTypes[i]);
			}
		}
	}
	
	// Populate "etMimeTypes" set:
	static {
		// Entry-template MIME types; getShortcutCategory checks this set before the form set, so a
		// type found in both is classed as et.
		etMimeTypes.add("application/x-filenet-entrytemplate");
		etMimeTypes.add("application/x-filenet-documententrytemplate");
		etMimeTypes.add("application/x-filenet-folderentrytemplate");
		etMimeTypes.add("application/x-filenet-customobjectentrytemplate");
		etMimeTypes.add("application/x-filenet-formdataentrytemplate");
		
		etMimeTypes.add("application/x-filenet-cfwpageentrytemplate");
		etMimeTypes.add("application/x-filenet-cfwsectionentrytemplate");
		etMimeTypes.add("application/x-filenet-cfwtextentrytemplate");
		
		etMimeTypes.add("application/x-filenet-pageentrytemplate");
		etMimeTypes.add("application/x-filenet-sectionentrytemplate");
	}
	

						
	/**
	 * Base settings load first; each remove() then takes one setting out by key, and these keys
	 * must match the ones written by saveToXML.
	 */
	protected void initialize() {
		
		super.initialize();
		
		// The cache is cleared and rebuilt, keyed by each query's own key, only when a saved list
		// exists; without one, existing entries stay.
		List lstQuerySettings = (List) remove("querySettings");
		if (lstQuerySettings != null) {
			querySettings.clear();
			int len = lstQuerySettings.size();
			for (int i = 0; i < len; ++i) {
				WcmUserQuery query = (WcmUserQuery) lstQuerySettings.get(i);
				String key = query.getKey();
				querySettings.put(key, query);
			}
		}

		searchInObjectType = (String) remove("searchInObjectType");
		searchInObjectStore = (String) remove("searchInObjectStore");
		// A null or empty saved store falls back to the object store named in the bootstrap
		// preferences.
		if (searchInObjectStore == null || searchInObjectStore.length() == 0) {
			searchInObjectStore = WcmConfiguration.getBootstrapPrefs().getPrefsObjectStoreName();
		}
		searchInFolderName = (String) remove("searchInFolderName");
		// The folder id is stored under the key "searchInFolderPath"; saveToXML writes it back
		// under that same key.
		searchInFolderId = (String) remove("searchInFolderPath");

		relevancyShow = (String) remove("relevancyShow");
		contentSummary = (String) remove("contentSummary");
		maxResults = (String) remove("maxResults");

		searchScope = (String) remove("searchScope");

		String rangeValue = (String) remove("range");
		// A missing or empty range defaults to 1000; any other text goes through Integer.parseInt,
		// which throws NumberFormatException if it is not an integer.
		if (rangeValue == null || rangeValue.length() == 0) {
			range = 1000;
		} else {
			range = Integer.parseInt(rangeValue);
		}

		emailAddress = (String) remove("emailAddress");
		startPage = (String) remove("startPage");
		batchType = (String) remove("batchType");
		groupPageSourceId = (String) remove("groupPageSourceId");
		showFolderFilterAlways = convertToInt(remove("showFolderFilterAlways"));

        defaultFilePlan = (String) remove("defaultFilePlan");
        defaultFilePlanId = (String) remove("defaultFilePlanId"); 
        defaultFilePlanObjectStoreName = (String) remove("defaultFilePlanObjectStoreName");
		
        selectedSearchTemplate = (SelectedSearchTemplate) remove("selectedSearchTemplate");
        
        // This flag and the two after it default to true when absent; only a stored value goes
        // through convertToBoolean.
        String sShowActionIcons = (String) remove("showActionIcons");
        if (sShowActionIcons != null) {
            						showActionIcons = convertToBoolean(sShowActionIcons);
        						} else {
            						showActionIcons = true;
        						}

		String sShowCriteriaOnResults = (String) remove("showCriteriaOnResults");
        if (sShowCriteriaOnResults != null) {
            						showCriteriaOnResults = convertToBoolean(sShowCriteriaOnResults);
        						} else {
            						showCriteriaOnResults = true;
        						}

		String sShowSearchFor = (String) remove("showSearchFor");
        if (sShowSearchFor != null) {
            						showSearchFor = convertToBoolean(sShowSearchFor);
        						} else {
            						showSearchFor = true;
        						}
        
		// When no portal pages are stored, the field keeps its existing list, initially an empty
		// one.
		Object value = remove("portalPages");
        if (value != null) {
            						portalPages = (List) value;
        						}
        
		searchShortcutsMode = convertToInt(remove("searchShortcutsMode"));
		browseShortcutsMode = convertToInt(remove("browseShortcutsMode"));
		templateShortcutsMode = convertToInt(remove("templateShortcutsMode"));
		formsShortcutsMode = convertToInt(remove("formsShortcutsMode"));
		
		// Stored shortcuts are added keyed by getKey, so a later entry with the same key replaces
		// an earlier one; the map is not cleared first.
		List allShortcuts = (List) remove("shortcuts");
		if (allShortcuts != null) {
			int size = allShortcuts.size();
			for (int i=0; i<size; i++) {
				WcmShortcut shortcut = (WcmShortcut) allShortcuts.get(i);
				String key = shortcut.getKey();
				shortcuts.put(key, shortcut);
			}
		}
		
		// The category map is rebuilt on every initialize; before the first run it is empty and
		// getCategory returns null for every id.
		categoryMap.clear();
		categoryMap.put(CAT_BROWSE, new Category(CAT_BROWSE, wsBrowseShortcuts));
		categoryMap.put(CAT_SEARCH, new Category(CAT_SEARCH, wsSearchShortcuts));
		categoryMap.put(CAT_ET, new Category(CAT_ET, wsEntryTemplatesShortcuts));
		categoryMap.put(CAT_FORMS, new Category(CAT_FORMS, wsFormShortcuts));
		
	}

	/**
	 * Returns a read-only view of the same selection getShortcutMap makes, either every shortcut
	 * or one category's.
	 */
	public Collection getShortcuts(String category) {
		Collection values = getShortcutMap(category).values();
		return Collections.unmodifiableCollection(values);
	}
	
	public Map getShortcutMap(String category) {
		
		// With no category the caller gets a read-only view of the live map, so later addShortcut
		// or removeShortcut calls show through it.
		if (category == null || category.length() == 0) {
			return Collections.unmodifiableMap(shortcuts);
		}
		
		else {
			
			// Otherwise a new snapshot is built holding only shortcuts whose category equals the
			// argument; shortcuts with a null category are never included.
			Map m = new HashMap();
			
			Set entries = shortcuts.entrySet();
			Iterator iterator = entries.iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				WcmShortcut value = (WcmShortcut) entry.getValue();
				String currentCategory = value.getCategory();
				if (currentCategory != null && currentCategory.equals(category)) {
					m.put(key, value);
				}
			}
			
			return Collections.unmodifiableMap(m);
		}
		
	}
	
	/**
	 * Writes the base settings first, then each setting under the key initialize reads it from.
	 */
	protected void saveToXML(Writer w) throws IOException {
		
		super.saveToXML(w);
		
		List shortcutList = new ArrayList(shortcuts.values());
		writeSetting(w, "shortcuts", shortcutList);

		writeSetting(w, "searchShortcutsMode", searchShortcutsMode);
		writeSetting(w, "browseShortcutsMode", browseShortcutsMode);

		writeSetting(w, "formsShortcutsMode", formsShortcutsMode);
		writeSetting(w, "templateShortcutsMode", templateShortcutsMode);
		
		// Each cached query is given element key "query" before the list is written; this changes
		// the cached objects themselves, not copies.
		List lstQuerySettings = new ArrayList(querySettings.values());
		int size = lstQuerySettings.size();
		for (int i=0; i<size; i++) {
			WcmUserQuery query = (WcmUserQuery) lstQuerySettings.get(i);
			query.setElementKey("query");
		}
		writeSetting(w, "querySettings", lstQuerySettings);

		writeSetting(w, "searchInObjectType", searchInObjectType);
		writeSetting(w, "searchInObjectStore", searchInObjectStore);
		writeSetting(w, "searchInFolderName", searchInFolderName);
		writeSetting(w, "searchInFolderPath", searchInFolderId);
		writeSetting(w, "relevancyShow", relevancyShow);
		writeSetting(w, "contentSummary", contentSummary);
		writeSetting(w, "maxResults", maxResults);
		writeSetting(w, "searchScope", searchScope);
		writeSetting(w, "range", range);
        
		writeSetting(w, "batchType", batchType);
		writeSetting(w, "groupPageSourceId", groupPageSourceId);
		writeSetting(w, "portalPages", portalPages);
		writeSetting(w, "showActionIcons", showActionIcons);
		writeSetting(w, "showCriteriaOnResults", showCriteriaOnResults);
		writeSetting(w, "showFolderFilterAlways", showFolderFilterAlways);       
		writeSetting(w, "emailAddress", emailAddress);
        writeSetting(w, "defaultFilePlan", defaultFilePlan);
        writeSetting(w, "defaultFilePlanId", defaultFilePlanId);
        writeSetting(w, "defaultFilePlanObjectStoreName", defaultFilePlanObjectStoreName);
		writeSetting(w, "selectedSearchTemplate", selectedSearchTemplate);
		writeSetting(w, "startPage", startPage);
		writeSetting(w, "showSearchFor", showSearchFor);
		
	}
	
	/**
	 * Cached query preferences:
	 */
	private Map querySettings = new Hashtable();
	/**
	 * Returns the live cache, not a copy, so entries a caller adds or removes are saved by
	 * saveToXML.
	 */
	public Map getQuerySettings() {
		return querySettings;
	}
	/**
	 * Saved search template reference: initialize reads id, vsId, label and objectStoreName by
	 * key, and persist puts them back under the same four keys.
	 */
	public static class SelectedSearchTemplate extends WcmPrefsObject {
		private String id;
		private String vsId;
		private String label;
		private String objectStoreName;

		protected void initialize() {
			id = (String) remove("id");
			vsId = (String) remove("vsId");
			label = (String) remove("label");
			objectStoreName = (String) remove("objectStoreName");
		}

		protected void persist() {
			put("id", id);
			put("vsId", vsId);
			put("label", label);
			put("objectStoreName", objectStoreName);
		}

		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getVsId() {
			return vsId;
		}
		public void setVsId(String vsId) {
			this.vsId = vsId;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getObjectStoreName() {
			return objectStoreName;
		}
		public void setObjectStoreName(String objectStoreName) {
			this.objectStoreName = objectStoreName;
		}
	}
	//----   Selected search template information   ---//
	private SelectedSearchTemplate selectedSearchTemplate;

	/**
	 * Loaded in initialize and written by saveToXML; null when nothing is stored.
	 */
	public SelectedSearchTemplate getSelectedSearchTemplate() {
		return selectedSearchTemplate;
	}
	
	public void setSelectedSearchTemplate(SelectedSearchTemplate selectedSearchTemplate) {
		this.selectedSearchTemplate = selectedSearchTemplate;
	}

	/**
	 * Defaults to true in initialize when no value is stored.
	 */
	private boolean showSearchFor;
	
	public boolean getShowSearchFor() {
		return showSearchFor;
	}
	
	public void setShowSearchFor(boolean value) {
		this.showSearchFor = value;
	}
	
	//----   search in   ---//
	private String searchInObjectType;
	/**
	 * Defaults in initialize to the bootstrap preferences' object store when none is stored.
	 */
	private String searchInObjectStore;
	private String searchInFolderName;
	private String searchInFolderId;
	
	//----   relevancy   ---//
	private String relevancyShow;
	//----   content summary ("1" on, "2" off) and result limit of the search page   ---//
	private String contentSummary;
	/**
	 * Kept as the stored string; no parsing is done in this class.
	 */
	private String maxResults;
	//----   search scope   ---//
	private String searchScope;
	/**
	 * Maximum result range; initialize sets 1000 when none is stored.
	 */
	private int range;
	private String batchType;
	private String emailAddress;
	private String startPage;
	private String groupPageSourceId;  
	private int showFolderFilterAlways;
	private List portalPages = new ArrayList();
	
	private boolean showActionIcons;
	private boolean showCriteriaOnResults;
	
	/**
	 * Keyed by each shortcut's getKey; addShortcut, removeShortcut and getShortcut all use that
	 * key.
	 */
	protected Map shortcuts = new HashMap();
	    
	private String defaultFilePlanObjectStoreName;
	private String defaultFilePlan;
	private String defaultFilePlanId; 
	/**
	 * Maps category id to Category; filled only by initialize.
	 */
	private Map categoryMap = new Hashtable();
	
	public int getShowFolderFilterAlways() {
		return showFolderFilterAlways;
	}

	public void setShowFolderFilterAlways(int showFolderFilterAlways) {
		this.showFolderFilterAlways = showFolderFilterAlways;
	}

	/**
	* Get Default user query prefs for a given object type.
	*/
	public WcmUserQuery getDefaultUserQueryPrefs(int objectType, boolean isFilterQuery) {
	    // Delegates to the inherited defaultPrefsObjects; the result is not cached here.
	    return defaultPrefsObjects.getDefaultUserQueryPrefs(objectType, isFilterQuery);
	}
		
		
	/**
	 * Filters the et shortcuts by object type into a new mutable list; its order follows HashMap
	 * iteration, which is unspecified.
	 */
	public List getEntryTemplateShortcuts(int type) {
		
		List returned = new ArrayList();
		
		Map m = getShortcutMap(CAT_ET);
		Collection values = m.values();
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			WcmShortcut shortcut = (WcmShortcut) iterator.next();
			if (shortcut.getObjectType() == type) {
				returned.add(shortcut);
			}
		}
		
		return returned;
	}
	
	/**
	 * With a null store the default prefs are returned directly, not cloned or cached; otherwise
	 * the result is looked up in, or added to, querySettings.
	 */
	public WcmUserQuery getUserQueryPrefs(String objectStoreName, int objectType, boolean isFilterQuery) {
		if (iaLogger.isEnabledDebug(DebugLevel.HIGH)) {
			iaLogger.debug(DebugLevel.HIGH, "Getting query prefs for objectStoreName {0}, objectType {1}", objectStoreName, String.valueOf(objectType));
		}
		WcmUserQuery query;
		if (objectStoreName == null) {
			query = getDefaultUserQueryPrefs(objectType, isFilterQuery);
		} else {
			String addFilter = isFilterQuery ? "FILTERQUERY" : "";
			// Key is type, store and optional marker joined with no separator, e.g. type 1, store
			// "OS1", filter query gives "1OS1FILTERQUERY".
			String key = new StringBuffer().append(objectType).append(objectStoreName).append(addFilter).toString();
			query = (WcmUserQuery)querySettings.get(key);
	
			if (query == null) {
				WcmUserQuery def = getDefaultUserQueryPrefs(objectType, isFilterQuery);
				
				// Clone default into local preferences:
				query = (WcmUserQuery) def.clone();
				// On a cache miss the default is cloned and set to this store, type and filter
				// marker, so later calls with the same arguments return this same object.
				iaLogger.debug(DebugLevel.MEDIUM, "Setting objectStoreName to {0}", objectStoreName);
				query.setObjectStoreName(objectStoreName);
				query.setObjectType(objectType);
				if (isFilterQuery) {
					query.setFilterQuery("FILTERQUERY");
				}
				
				querySettings.put(key, query);
			}
		}
	
		return query;
	}
	
	
	/**
	* set the name of the folder that is used as the start point of searches.
	*/
	public void setSearchInFolderName(String newSearchInFolderName) {
		searchInFolderName = newSearchInFolderName;
	}
	
	public String getSearchInFolderName() {
		return searchInFolderName;
	}
	
	/**
	* set the id of the folder that is used as the start point of searches.
	*/
	public void setSearchInFolderId(String newSearchInFolderPath) {
		searchInFolderId = newSearchInFolderPath;
	}
	
	public String getSearchInFolderId() {
		return searchInFolderId;
	}
	
	public void setSearchInObjectType(String newSearchInObjectType) {
		searchInObjectType = newSearchInObjectType;
	}
	
	/**
	 * Null yields "0" without storing it; "folder", "custom object" and "document" (any case)
	 * become "1", "2" and "0" and are stored back, so later calls return the code; other values
	 * come back unchanged.
	 */
	public String getSearchInObjectType() {
		if (searchInObjectType == null) {
			return Integer.toString(0);
		} else if (searchInObjectType.equalsIgnoreCase("folder")) {
			searchInObjectType = "1";
		} else if (searchInObjectType != null && searchInObjectType.equalsIgnoreCase("custom object")) {
			searchInObjectType = "2";
		} else if (searchInObjectType != null && searchInObjectType.equalsIgnoreCase("document")) {
			searchInObjectType = "0";
		}
		return searchInObjectType;
	
	}
	
	public void setSearchInObjectStore(String newSearchInObjectStore) {
		searchInObjectStore = newSearchInObjectStore;
	}
	
	public String getSearchInObjectStore() {
		return searchInObjectStore;
	}
	
	public void setRelevancyShow(String newRelevancyShow) {
		relevancyShow = newRelevancyShow;
	}
	
	public String getRelevancyShow() {
		return relevancyShow;
	}
	
	public String getContentSummary() {
		return contentSummary;
	}
	
	public String getMaxResults() {
		return maxResults;
	}
	
	public void setSearchScope(String newSearchScope) {
		searchScope = newSearchScope;
	}
	
	public String getSearchScope() {
		return searchScope;
	}
	
	
	public void setBatchType(String newBatchType) {
		batchType = newBatchType;
	}
	
	
	public String getBatchType() {
		return batchType;
	}
	
	public void setRange(int newRange) {
		range = newRange;
	}
	
	public int getRange() {
		return range;
	}

	public void setEmailAddress(String newEmailAddress) {
		emailAddress = newEmailAddress;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public void setHomePage(String newHomePage) {
		startPage = newHomePage;
	}
	
	public String getHomePage() {
		return (startPage != null) ? startPage : null;
	}
	
	public List getPortalPages() {
		return portalPages;
	}
	
	/**
	 * Returns the value loaded from "groupPageSourceId", set via setGroupPageSourceId.
	 */
	public String getPortalPlaceId() {
		return groupPageSourceId;
	}
	
	public void setGroupPageSourceId(String id) {
		this.groupPageSourceId = id;
	}
	
	public boolean getShowActionIcons() {
		return showActionIcons;
	}
	
	public void setShowActionIcons(boolean showActionIcons) {
		this.showActionIcons = showActionIcons;
	}
	
	public boolean getShowCriteriaOnResults() {
		return showCriteriaOnResults;
	}
	
	public void setShowCriteriaOnResults(boolean newShowCriteriaOnResults) {
		this.showCriteriaOnResults = newShowCriteriaOnResults;
	}
	
	/**
	 * Returns browse, search, forms and et in that fixed order whatever the modes are; entries are
	 * null if initialize has not yet run.
	 */
	public List getAllCategories() {
		List categories = new ArrayList();
		categories.add(getCategory(CAT_BROWSE));
		categories.add(getCategory(CAT_SEARCH));
		categories.add(getCategory(CAT_FORMS));
		categories.add(getCategory(CAT_ET));
		return categories;
	}
	
	/**
	 * Adds a category only when its mode is SHOW_GROUP, and forms only when includeEforms is true;
	 * e.g. browse 0, search 1, forms 0 without eforms, templates 2 gives just browse.
	 */
	public List getCategories(boolean includeEforms) {
		List categories = new ArrayList();
	
		if (browseShortcutsMode == SHORTCUT_MODE_SHOW_GROUP) {
			categories.add(getCategory(CAT_BROWSE));
		}
		if (searchShortcutsMode == SHORTCUT_MODE_SHOW_GROUP) {
			categories.add(getCategory(CAT_SEARCH));
		}
		if (includeEforms && formsShortcutsMode == SHORTCUT_MODE_SHOW_GROUP) {
			categories.add(getCategory(CAT_FORMS));
		}
		if (templateShortcutsMode == SHORTCUT_MODE_SHOW_GROUP) {
			categories.add(getCategory(CAT_ET));
		}
	
		return categories;
	}
	
	public Category getCategory(String id) {
		return (Category) categoryMap.get(id);
	}

	/**
	 * Each holds a SHORTCUT_MODE_* value read with convertToInt in initialize and written back by
	 * saveToXML.
	 */
	private int searchShortcutsMode;
	private int browseShortcutsMode;
	private int formsShortcutsMode;
	private int templateShortcutsMode;

	/**
	 * @return Returns the searchShortcutsMode.
	 */
	public int getSearchShortcutsMode() {
		return searchShortcutsMode;
	}
	/**
	 * @param searchShortcutsMode The searchShortcutsMode to set.
	 */
	public void setSearchShortcutsMode(int searchShortcutsMode) {
		this.searchShortcutsMode = searchShortcutsMode;
	}
	/**
	 * @return Returns the browseShortcutsMode.
	 */
	public int getBrowseShortcutsMode() {
		return browseShortcutsMode;
	}
	/**
	 * @param browseShortcutsMode The browseShortcutsMode to set.
	 */
	public void setBrowseShortcutsMode(int browseShortcutsMode) {
		this.browseShortcutsMode = browseShortcutsMode;
	}
	
	/**
	 * @return Returns the formsShortcutsMode.
	 */
	public int getFormsShortcutsMode() {
		return formsShortcutsMode;
	}
	/**
	 * @param formsShortcutsMode The formsShortcutsMode to set.
	 */
	public void setFormsShortcutsMode(int formsShortcutsMode) {
		this.formsShortcutsMode = formsShortcutsMode;
	}
	/**
	 * @return Returns the templateShortcutsMode.
	 */
	public int getTemplateShortcutsMode() {
		return templateShortcutsMode;
	}
	/**
	 * @param templateShortcutsMode The templateShortcutsMode to set.
	 */
	public void setTemplateShortcutsMode(int templateShortcutsMode) {
		this.templateShortcutsMode = templateShortcutsMode;
	}
	
	public String getDefaultFilePlanName() {
	    return defaultFilePlan;
	}
		
	public void setDefaultFilePlanName(String filePlan) {
	    this.defaultFilePlan = filePlan;
	}

	public String getDefaultFilePlanId() {
	    return defaultFilePlanId;
	}

	public void setDefaultFilePlanId(String Id) {
	    this.defaultFilePlanId = Id;
	}

	public String getDefaultFilePlanObjectStoreName() {
	    return defaultFilePlanObjectStoreName;
	}
		
	public void setDefaultFilePlanObjectStoreName(String name) {
	    this.defaultFilePlanObjectStoreName = name;
	}
	/**
	 * A shortcut whose key is already present replaces the old one; removeShortcut returns the
	 * removed shortcut, or null if the key was absent.
	 */
	public void addShortcut(WcmShortcut s) {
		shortcuts.put(s.getKey(), s);
	}

	public WcmShortcut removeShortcut(String key) {
		return (WcmShortcut) shortcuts.remove(key);
	}

	public WcmShortcut getShortcut(String key) {
		return (WcmShortcut) shortcuts.get(key);
	}
	
	/**
	 * Starts at browse; "searchtemplate" gives search, and "document" gives et or forms when its
	 * MIME type is in the matching set. E.g. "document" with
	 * "application/x-filenet-workflowpolicy" gives forms. objectType must not be null, since
	 * equals is called on it.
	 */
	public static String getShortcutCategory(String objectType, String mimeType) {
		
		String category = CAT_BROWSE;

		if (objectType.equals("searchtemplate")) {
			category = CAT_SEARCH;
		}
		
		if (objectType.equals("document")){
			
			if (etMimeTypes.contains(mimeType)) {
				category = WcmUserPrefs.CAT_ET;
			}
			else if (formMimeTypes.contains(mimeType)) {
				category = WcmUserPrefs.CAT_FORMS;
			}
			
		}
		
		return category;
	}
	/**
	 * A null zone is replaced with the default-zone sentinel before delegating, so
	 * useDefaultTimeZone called after this never sees null.
	 */
	public String getTimeZoneID(){
		if(timeZoneID == null) {
			// assume default the next time we ask
			timeZoneID = USE_DEFAULT_TIMEZONE;
		}
		return super.getTimeZoneID();
	}
	public boolean useDefaultTimeZone(){
		// Calls equals on timeZoneID directly, so it expects the field to be set, as getTimeZoneID
		// ensures.
		return timeZoneID.equals(USE_DEFAULT_TIMEZONE);
	}


	/**
	 * Pairs a category id with a localizable label; getLabel resolves the label for the given
	 * locale through WcmString.
	 */
	public static class Category {
		
		private String id;
		private WcmString label;
		
		public Category(String id, WcmString label) {
			this.id = id;
			this.label = label;
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		
		public String getLabel(Locale locale) {
			return label.toString(locale);
		}
		
		public void setLabel(WcmString label) {
			this.label = label;
		}
		
	}

}
