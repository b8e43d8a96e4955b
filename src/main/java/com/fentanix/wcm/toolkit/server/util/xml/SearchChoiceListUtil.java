/*
 * Supplies the choice lists for search properties in two modes. An instance built from a data
 * store reads a merge XML document from the repository and parses it into a map from object store
 * name to an ordered class map, then to a property map, then to lists of choice references. That
 * parse result sits in a static cache keyed by the document id, which every instance shares under
 * idLock; an elapsed refresh interval or clear() makes the next constructor reload it. An instance
 * built from a URL, token and cookie sends the same queries over HTTP instead. Choices come back
 * as ChoiceListItem lists sorted by localized label, or straight from the property description
 * when no XML is loaded.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmHTTPUtil;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.collections.map.ListOrderedMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchChoiceListUtil
{
    /**
     * One parsed choice: its raw value and a label holding a text per locale; the getters trim and
     * turn null into "", so callers can test the length to skip incomplete entries.
     */
    private static class ChoiceItemRef {
        String value;
        PrefsLabel prefsLabel;

        public String getName(Locale locale) {
            String name = prefsLabel.getResource(locale);
            return (name == null) ? "" : name.trim();
        }
        public String getValue() {
            return (value == null) ? "" : value.trim();
        }
    }

    /**
     * An entry returned to callers; index is the position in the class map of the class whose
     * value was kept, and it decides which class wins when two classes give the same label.
     */
    public static class ChoiceListItem {
        private int index;
        public String value = "";
        public String name = "";
    }

    /**
     * A class name plus a flag saying whether its subclasses are wanted as well;
     * getClassDescriptionList consumes these.
     */
    public static class ClassDescriptionRef {
        String className;
        boolean includedSubClasses;

        public ClassDescriptionRef(String className, boolean includeSubClasses) {
            this.className = className;
            this.includedSubClasses = includeSubClasses;
        }
    }

    private static final String ELEM_DEFAULT_LOCALE = "defaultlocale";
    private static final String ELEM_RESOURCE = "resource";
    private static final String ATTR_LOCALE = "locale";
    private static final String ALL_CLASSES = "ALLCLASSES";
    /**
     * Set when the cache is marked for loading and compared with the refresh interval in
     * isXMLValid; it is static, so all instances share one timer.
     */
    private static long fetchedTime;
    /**
     * Id of the document whose parse result is in cached; length zero means no XML is loaded, and
     * isSearchChoiceListXMLExisted then reports false.
     */
    private static String id = "";
    private static final Object idLock = new Object();
    /**
     * Holds one entry at a time, because updateCacheData removes the entry for the old id before
     * it adds the new one.
     */
    private static Map cached = Collections.synchronizedMap(new HashMap());
    private Session session;
    private Locale locale;
    private WcmBootstrapPrefs bootstrapPrefs;
    /**
     * This instance's copy of the cached parse result, read from cached in initialize.
     */
    private Map objectStoreMap = null;
    /**
     * Set by clear() so that the next instance reloads even if the refresh interval has not
     * passed.
     */
    private static boolean refresh;
    private static XmlPullParserFactory pullParserFactory; 

	private String URL=null;
	private String token;
	private String cookie;

    static {
        try {
            // The factory is built once for all parses; if it fails, the error is only printed,
            // parseXML then throws, and loadChoiceXML caches an empty map under an empty id.
            pullParserFactory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }
	
    public SearchChoiceListUtil(WcmDataStore dataStore, WcmBootstrapPrefs bootstrapPrefs) throws Exception {
        WcmServerCredentials credentials = dataStore.getServerCredentials();
        session = credentials.getSession();
        locale = dataStore.getClientLocale();
        this.bootstrapPrefs = bootstrapPrefs;
        // initialize may fetch and parse the document, so construction can block on the
        // repository; it needs session and bootstrapPrefs set first.
        initialize();
    }   
    
	public SearchChoiceListUtil(String URL, String token, String cookie) throws Exception
	{	
		this.URL = URL;
		this.token = token;
		this.cookie = cookie;
		
		// In this mode session, locale and bootstrapPrefs stay null and no XML is loaded, so
		// isSearchChoiceListXMLExisted asks the remote side instead.
		WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=constructor&ut=" + WcmEncodingUtil.encodeURL(token), cookie);
	}

	public boolean getscvlShowChoiceValue() 
	{
		boolean bsussess = true;
		try
		{
			String response = WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=scvlShowChoiceValue&ut=" + WcmEncodingUtil.encodeURL(token), cookie);
			// Only a case-insensitive "true" counts; any other reply or any exception gives false.
			if ( response.compareToIgnoreCase("true") != 0 )
			{
				bsussess = false;
			}
		} catch( Exception e)
		{
			bsussess = false;
		}
		return bsussess;

	}
	
    public java.util.List getChoiceValuesList(String objectStoreName, java.util.List classNames, String propName) throws Exception {
        java.util.List choiceItemList = null;

        try {
            choiceItemList = new ArrayList();
            TreeMap sortedMap = null;
            // If objectStoreMap is null this lookup throws, and the empty catch returns the empty
            // list; an unknown store name also yields an empty list.
            ListOrderedMap classDescMap = (ListOrderedMap) objectStoreMap.get(objectStoreName);

            if (classDescMap != null && classDescMap.size() > 0) {
                // With no class names, the second overload filters the class map by the
                // one-element list, so only a class whose symbolic name is literally ALLCLASSES
                // contributes.
                if (classNames == null || classNames.size() == 0) {
                    sortedMap = getChoiceValuesMap(classDescMap, Arrays.asList(new String[] { ALL_CLASSES }),
                                propName, locale);
                }
                else if (classDescMap.size() > classNames.size()) {
                    sortedMap = getChoiceValuesMap(classNames, classDescMap, propName, locale);   
                }
                else {
                    sortedMap = getChoiceValuesMap(classDescMap, classNames, propName, locale);   
                }
                // Values come out in the TreeMap's key order, so the list is sorted by localized
                // label.
                choiceItemList = new ArrayList(sortedMap.values());
            }
        }
        catch (Exception e) {
        }

        return choiceItemList;
    }
	
    /**
     * Uses the parsed XML whenever it exists; without it, the choices are read from the property
     * description only if retrieveFromServer is set, and otherwise null is returned.
     */
    public java.util.List getChoiceValuesList(String objectStoreName, java.util.List classNames,
            String propName, boolean retrieveFromServer) throws Exception {
        java.util.List choiceList = null;

        if (isSearchChoiceListXMLExisted())
            choiceList = getChoiceValuesList(objectStoreName, classNames, propName);
        else if (retrieveFromServer)
            choiceList = getChoiceValuesListFromServer(objectStoreName, propName);
        return choiceList;
    }
    
    public TreeMap getChoiceValuesListProxy(String objectStoreName, java.util.List classNames,String propName,boolean retrieveFromServer) throws Exception {
        TreeMap treeMap =new TreeMap();
        
        String ClassName= null;
        StringBuffer sClassNames = new StringBuffer("");
        
        if (classNames != null) {
            for (int i = 0; i < classNames.size(); i++) {
                ClassName= (String)classNames.get(i); 
                // Builds the comma-joined class list, so ["A","B"] is sent as "A,B"; a null list
                // sends an empty value.
                if ( i==0 )
                	
                	sClassNames.append(ClassName);
                else
                {
                	sClassNames.append( "," + ClassName);
                }
            }
        }
        
        String response = WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=getChoiceValuesList&ut=" + WcmEncodingUtil.encodeURL(token) + 
        		"&objectStoreName="+WcmEncodingUtil.encodeURL(objectStoreName)+"&propName="+WcmEncodingUtil.encodeURL(propName)+"&classNames="+WcmEncodingUtil.encodeURL(sClassNames.toString()), cookie);
        
        if ( response.length() > 0 )
        {
            StringTokenizer st=new StringTokenizer(response,",");
            while(st.hasMoreTokens()){
            	String stoken =st.nextToken();
                StringTokenizer st2=new StringTokenizer(stoken,"=");
                // Each token needs text on both sides of "=", or nextToken throws; for the reply
                // "b=2,a=1" the map is {a=1, b=2}, and a repeated name keeps the last value.
                String name = st2.nextToken();
                String value = st2.nextToken();
                treeMap.put(name, value);
            }
        	
        }
        
        return treeMap;
    }
    /**
     * Looks up the property description by name in the store and returns its choice list; all
     * exceptions are swallowed, so a failure and a missing property both give null.
     */
    private List getChoiceValuesListFromServer(String objectStoreName, String propName) throws Exception {
        ChoiceList cl = null;
        try {
            ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
            PropertyDescription propDesc = (PropertyDescription) objectStore.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION, propName);
            if (propDesc != null)
                cl = propDesc.getChoices(-1);
        }
        catch (Exception e) {
        }
        return cl;
    }
    
    /**
     * Walks the requested names in the order given; a name missing from classDescMap is skipped
     * because its get returns null.
     */
    private TreeMap getChoiceValuesMap(java.util.List classNames, ListOrderedMap classDescMap, String propName, Locale locale) {
        
        TreeMap sortedMap = new TreeMap();
        String className;
        
        for (int i = 0; i < classNames.size(); i ++) {

            className = (String) classNames.get(i);
            ListOrderedMap propDescMap = (ListOrderedMap) classDescMap.get(className);

            if (propDescMap != null && propDescMap.size() > 0) {
                ArrayList choiceList = (ArrayList) propDescMap.get(propName);
                if (choiceList != null) {
                    // Example: class A sits at position 0 and B at position 1, both define label
                    // "Red", and the request is [B, A]. B's value is stored with index 1, then A's
                    // value with index 0 replaces it.
                    int index = classDescMap.indexOf(className);
                    for (int j = 0; j < choiceList.size(); j++) {
                        ChoiceItemRef choiceItemRef = (ChoiceItemRef) choiceList.get(j);
                        String value = choiceItemRef.getValue();
                        String name = choiceItemRef.getName(locale);
                        // Entries without a value or without a label for this locale are dropped;
                        // the label is the key, so different values that share a label collapse
                        // into one entry.
                        if (value.length() > 0 && name.length() > 0) {
                            ChoiceListItem choiceListItem = (ChoiceListItem) sortedMap.get(name);
                            if (choiceListItem == null) {
                                choiceListItem = new ChoiceListItem();
                                choiceListItem.value = choiceItemRef.value;
                                choiceListItem.name = name;
                                choiceListItem.index = index;
                                sortedMap.put(choiceListItem.name, choiceListItem);
                            }
                            else if (choiceListItem.index > index) {  // choiceItem already in the map, if it appears in this classDescription before the one in the map, replace it
                                choiceListItem.value = choiceItemRef.value;
                                choiceListItem.index = index;
                            }
                        }
                    }
                }
            }
        }
        
        return sortedMap;
    }
    
    /**
     * Walks classDescMap in insertion order and keeps the first value seen for each label; this
     * picks the same winner as the index test in the other overload, because earlier classes are
     * visited first.
     */
    private TreeMap getChoiceValuesMap(ListOrderedMap classDescMap, java.util.List classNames,
                String propName, Locale locale) {
        TreeMap sortedMap = new TreeMap();
        String className;
        
        for (int i =0; i < classDescMap.size(); i ++) {
            // ListOrderedMap.get(int) returns the key at that position, here the class symbolic
            // name, while getValue(i) below returns its property map.
            className = (String) classDescMap.get(i);
            if (classNames.contains(className)) {
                ListOrderedMap propDescMap = (ListOrderedMap) classDescMap.getValue(i);

                if (propDescMap != null && propDescMap.size() > 0) {
                    ArrayList choiceList = (ArrayList) propDescMap.get(propName);
                    if (choiceList != null) {
                        for (int j = 0; j < choiceList.size(); j++) {   
                            ChoiceItemRef choiceItemRef = (ChoiceItemRef) choiceList.get(j);
                            String value = choiceItemRef.getValue();
                            String name = choiceItemRef.getName(locale);

                            if (value.length() > 0 && name.length() > 0) {
                                ChoiceListItem choiceListItem = (ChoiceListItem) sortedMap.get(name);
                                if (choiceListItem == null) {
                                    choiceListItem = new ChoiceListItem();
                                    choiceListItem.value = choiceItemRef.value;
                                    choiceListItem.name = name;
                                    choiceListItem.index = i;
                                    sortedMap.put(choiceListItem.name, choiceListItem);
                                }
                            }                     
                        }
                    }
                }
            }
        }
        
        return sortedMap;
    }
    /**
     * The cache counts as valid when a map is cached and, if a version series id and a positive
     * interval in minutes are configured, the time since fetchedTime is within that interval; an
     * interval of 15 allows up to 900000 ms. With a fixed version id the cache never expires by
     * time.
     */
    private boolean isXMLValid() {
        boolean isValid = (objectStoreMap != null);
        if (isValid) {
            if (bootstrapPrefs.getMergeFileVersionSeriesId().length() > 0
                    && bootstrapPrefs.getMergeFileRefreshInterval() > 0) {
                long currentTime = System.currentTimeMillis();
                long delta = currentTime - fetchedTime;
                isValid = delta <= bootstrapPrefs.getMergeFileRefreshInterval() * 60 * 1000;
            }
        }
        return isValid;
    }
    /**
     * Locally, this is true only when the cached id is non-empty, which happens only after a
     * document with content was fetched and parsed without an exception.
     */
    public boolean isSearchChoiceListXMLExisted()
	{
    	if ( URL != null )
    	{
			boolean bsussess = true;	
			try
			{
				String response = WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=isSearchChoiceListXMLExisted&ut=" + WcmEncodingUtil.encodeURL(token), cookie);
				if ( response.compareToIgnoreCase("true") != 0 )
				{
					bsussess = false;
				}
			} catch( Exception e)
			{
				bsussess = false;
			}
			return bsussess;
    	}
    	else
    	{
    		boolean isValie = false;
            
    		synchronized (idLock) {
                isValie = id.length() > 0;
            }
            
            return isValie;
    	}


	}
    
    /**
     * Only sets the flag; the reload happens in initialize of the next instance created.
     */
    public static void clear() {
        synchronized (idLock) {
            refresh = true;
        }
    }
    
    /**
     * Class-level synchronization lets one load run at a time. It takes the current version of the
     * version series if that id is set, otherwise the fixed document version. If neither id is
     * set, an empty map is cached under an empty id.
     */
    private static synchronized void loadChoiceXML(Session session, WcmBootstrapPrefs bootstrapPrefs) {
        Map osMap = new HashMap();
        String objectId = "";

        TransportInputStream inputStream = null;
        try {
            if (bootstrapPrefs.getMergeFileVersionId().length()  > 0 
                        || bootstrapPrefs.getMergeFileVersionSeriesId().length() > 0) {
                ObjectStore objectStore = ObjectFactory.getObjectStore(bootstrapPrefs.getPrefsObjectStoreName(), session);

                Document document;
                if (bootstrapPrefs.getMergeFileVersionSeriesId().length() > 0) {
                    VersionSeries vs = (VersionSeries) objectStore.getObject(BaseObject.TYPE_VERSIONSERIES,
                            bootstrapPrefs.getMergeFileVersionSeriesId());
                    document = vs.getCurrentVersion();
                }
                else {
                    document = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, bootstrapPrefs.getMergeFileVersionId());
                }

                objectId = document.getId();
                // When the document id matches the cached one, nothing is downloaded and the
                // existing cache entry stays.
                if (!objectId.equals(id)) {
                    inputStream = document.getContent();
                    // Zero-size content caches an empty map under an empty id, which reports as no
                    // XML.
                    if (inputStream.getContentSize() > 0)
                        osMap = parseXML(inputStream);
                    else
                        objectId = "";
                    inputStream.close();
                    updateCacheData(objectId, osMap);
                }
            }
            else
                updateCacheData(objectId, osMap);
        }
        catch (Exception e) {
            // Any failure stores an empty id with osMap, which is still empty unless parsing had
            // finished; the stream is closed here because the close above may not have run.
            updateCacheData("", osMap);
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception ioe) { }
            }
        }
    }

    /**
     * Replaces the single cache entry under idLock, so readers that also lock idLock see id and
     * cached change together.
     */
    private static void updateCacheData(String documentId, Map osMap) {
        synchronized (idLock) {
            cached.remove(id);
            id = documentId;
            cached.put(id, osMap);
        }
    }
    
    /**
     * Validity is checked, and fetchedTime and refresh are reset, under idLock; the load runs
     * outside that lock, so other threads can still read the current entry during the fetch. The
     * map is read again afterwards because the load replaced the entry.
     */
    private void initialize() {
        boolean isValid;

        synchronized (idLock) {
            objectStoreMap = (Map) cached.get(id);
            isValid = isXMLValid() && !refresh;
            if (!isValid) {
                fetchedTime = System.currentTimeMillis();
                refresh = false;
            }
        }

        if (!isValid) {
            loadChoiceXML(session, bootstrapPrefs);
            synchronized (idLock) {
                objectStoreMap = (Map)cached.get(id);
            }
        }
    }

    /**
     * Handles pull events in a single pass. tagName remembers the last start tag, and readTextNode
     * is set only by start tags whose text is wanted. Parsed blocks are stored into their parent
     * maps only at end tags.
     */
    private static Map parseXML(InputStream inputStream) throws Exception {

        XmlPullParser xpp = pullParserFactory.newPullParser();
        xpp.setInput(inputStream, "UTF-8");
        int eventType = xpp.getEventType();

        Map osMap = new HashMap();
        ListOrderedMap classDescMap = new ListOrderedMap();
        ListOrderedMap propDescMap = null;
        ArrayList choiceArray = null;
        String tagName = "";
        String objectStoreName = null;
        Locale defaultLocale = null;
        String classSymName = null;
        String propSymName = null;
        PrefsLabel prefsLabel = null;
        String locale = null;
        boolean readTextNode = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {
                tagName = xpp.getName();
                if (tagName.equals("name")) {
                    // Only the first name element in each store is read, since objectStoreName
                    // stays set until that store's objectstore end tag.
                    readTextNode = (objectStoreName == null);
                }
                else if (tagName.equals("classdesc")){
                    propDescMap = new ListOrderedMap();
                    classSymName = null;
                }
                else if (tagName.equals("propdesc")){
                    propSymName = null;
                }
                else if (tagName.equals("choices")) {
                    choiceArray = new ArrayList();
                }
                else if (tagName.equals("choice")) {
                    prefsLabel = new PrefsLabel();
                }
                else if (tagName.equals(ELEM_DEFAULT_LOCALE) || tagName.equals("symname")
                            || tagName.equals("value")) {
                    readTextNode = true;
                }
                else if (tagName.equals(ELEM_RESOURCE)) {
                    locale = xpp.getAttributeValue(null, ATTR_LOCALE);
                    readTextNode = true;
                }
            }
            else if (eventType == XmlPullParser.TEXT && readTextNode) {
                if (tagName.equals("name")) {
                    objectStoreName = xpp.getText();
                } else if (tagName.equals(ELEM_DEFAULT_LOCALE)) {   // defaultlocale
                    defaultLocale = getLocale(xpp.getText());
                } else if (tagName.equals("symname")) {
                    // The first symname after a classdesc start names the class, and the next one
                    // names the property. Each propdesc start clears propSymName, so each later
                    // property in the class picks up its own name.
                    if (classSymName == null)
                        classSymName = xpp.getText();
                    else if (propSymName == null)
                        propSymName = xpp.getText();
                } else if (tagName.equals(ELEM_RESOURCE)) { // resource
                    if (locale != null && locale.trim().length() > 0) {
                        String label = xpp.getText().trim();
                        if (label.length() > 0)
                            prefsLabel.setResource(getLocale(locale), label);
                    }
                } else if (tagName.equals("value")) {
                    // A value is kept only if the label already has a non-null default resource
                    // and the trimmed text is non-empty; the label's default is then set to its
                    // defaultLocale text.
                    if (prefsLabel.getDefaultResource() != null) {
                        String value = xpp.getText().trim();
                        if (value.length() > 0) {
                            ChoiceItemRef choiceItemRef = new ChoiceItemRef();
                            choiceItemRef.value = value;
                            prefsLabel.setDefaultResource(prefsLabel.getResource(defaultLocale));
                            choiceItemRef.prefsLabel = prefsLabel;
                            choiceArray.add(choiceItemRef);
                        }
                    }
                }
                // Cleared after the first text event, so later text in the same element is not
                // read again.
                readTextNode = false;
            }
            else if (eventType == XmlPullParser.END_TAG && objectStoreName != null) {
                tagName = xpp.getName();
                if (tagName.equals("choices")) {
                    // Choices are stored under the property name; a second choices block for the
                    // same property in one class replaces the earlier list.
                    propDescMap.put(propSymName, choiceArray);
                }
                else if (tagName.equals("classdesc")) {
                    classDescMap.put(classSymName, propDescMap);
                } else if (tagName.equals("classdescs")) {
                    // Each classdescs end stores one store's class map and starts a fresh one for
                    // the next store; a second classdescs under the same store name overwrites the
                    // first.
                    osMap.put(objectStoreName, classDescMap);
                    classDescMap = new ListOrderedMap();
                } else if (tagName.equals("objectstore")) {
                    // Clearing the name lets the next store's name element be read.
                    objectStoreName = null;
                }    
            }
            eventType = xpp.next();
        }

        return osMap;
    }
    
    /**
     * Splits by position only: "en_US" gives language "en" and country "US", "en" gives an empty
     * country, and null or one character gives an empty locale. The character at index 2 is not
     * checked, so "en-US" parses the same way.
     */
    private static Locale getLocale(String locale) {
        String language = "";
        String country = "";

        if (locale != null) {
            if (locale.length() >= 2)
                language = locale.substring(0, 2);
            if (locale.length() >= 5)
                country = locale.substring(3, 5);
        }

        return new Locale(language, country);
    }

    /**
     * Returns symbolic names. A class without the subclass flag is added by name; flagged classes
     * are passed to getClassDescriptions with the SymbolicName property, and each returned name is
     * appended unless already present. For refs [(A,false),(B,true)], with returned descriptions B
     * and C, the result is [A, B, C].
     */
    public List getClassDescriptionList(String objectStoreName, java.util.List classDescriptionRefs)
                throws Exception {

        List classDescriptionArray = new ArrayList();

        if (classDescriptionRefs != null && classDescriptionRefs.size() > 0) {

            ClassDescriptions classDescriptions = ObjectFactory.getClassDescriptions();
            ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);

            ClassDescriptionRef classDescRef;
            ClassDescription classDescription;
            String className;
            
            for (int i = 0; i < classDescriptionRefs.size(); i++) {
                classDescRef = (ClassDescriptionRef) classDescriptionRefs.get(i);
                if (classDescRef != null && classDescRef.className != null) {
                    classDescription = (ClassDescription) objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, classDescRef.className);
                    if (classDescRef.includedSubClasses) 
                        classDescriptions.add(classDescription);
                    else 
                        classDescriptionArray.add(classDescRef.className);
                }
            }

            if (classDescriptions.size() > 0) {
                classDescriptions = objectStore.getClassDescriptions(classDescriptions,
                                    true, new String[] { "SymbolicName" });
                for (int i = 0; i < classDescriptions.size(); i ++) {
                    className = ((ClassDescription) classDescriptions.get(i)).getPropertyStringValue("SymbolicName");
                    if (! classDescriptionArray.contains(className))
                        classDescriptionArray.add(className);
                }
            }
        }

        return classDescriptionArray;
    }
    
    /**
     * Resolves a class id to its symbolic name; any failure of the lookup reaches the caller.
     */
    public String getClassName(String objectStoreName, String classId) throws Exception {

        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
        ClassDescription classDescription = (ClassDescription) objectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, classId);

        return classDescription.getPropertyStringValue("SymbolicName");
    }
    
}
