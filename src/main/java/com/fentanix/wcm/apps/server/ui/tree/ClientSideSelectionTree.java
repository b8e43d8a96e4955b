package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.PagingConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Displays an entire object store, or multiple object stores, optionally
 * restricting which folders/documents/custom objects to display.
 * 
 * Provides flexibility in controlling which
 * objects are displayed and which can be selected.
 * 
 * Supports a "flat" mode which queries for documents at any folder level.
 * 
 * All filtering happens server-side.
 */
public class ClientSideSelectionTree extends ClientSideTree
{
	// used to add localized names
	private static final WcmString wsUndefinedName = new WcmString("server.ClientSideSelectionTree.Undefined name", "undefined name");
	
	// mime type for any object
	private static final String ALL_MIME_TYPES = "*/*";
	
	// special fake id for root item
	private static final String ROOT_FOLDER_ID = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";

	// we'll re-use this with each request
	private static XmlPullParserFactory pullParserFactory;

	
	// values set by controller
	
	protected String[] limitToObjectStores;
	
	protected WcmDataStore ds;
	protected Session s;
	
	private WcmNavigationDataProvider navigationDataProvider;
	
	// site preferences
	private WcmSitePrefs sitePrefs;
	
	private boolean flatMode;
	
	// look for these at all levels
	private String[] mimeTypes;
	
	private String documentFilterClass;
	
	// if non-null, look for these at all levels
	private String[] customObjectTypes;
	private String customObjectFilterClass;
	
	// container (folder+search) mime types for querying
	private String[] containerTypes;	// if non-null, look for container folders at all levels
	private String folderFilterClass;

	// used as a "true" root
	private String startingFolderId;
	
	/**
	 * Object stores are not selectable by default; documents, folders and custom objects are.
	 */
	private boolean canSelectObjectStores;
	private boolean canSelectDocuments = true;
	private boolean canSelectFolders = true;
	private boolean canSelectCustomObjects = true;
	
	

	static
	{
		try
		{
			pullParserFactory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();	// if this fails, nothing works
		}
	}

	/**
	 * sets container filters
	 * @param containerTypes if null all types
	 */
	public void setContainerTypes(String[] containerTypes)
	{
		this.containerTypes = containerTypes;
	}
	
	/**
	 * sets folder filter class
	 * @param folderFilterClass if null FOLDER
	 */
	public void setFolderFilterClass(String folderFilterClass)
	{
		this.folderFilterClass = folderFilterClass;
	}
	
	/**
	 * sets whether custom objects can be selected
	 * @param canSelectCustomObjects
	 */
	public void setCanSelectCustomObjects(boolean canSelectCustomObjects)
	{
		this.canSelectCustomObjects = canSelectCustomObjects;
	}

	/**
	 * The filter used when searching for custom objects.
	 * @param customObjectTypes if null, custom objects are only searched for when a custom object filter class is set
	 */
	public void setCustomObjectTypes(String[] customObjectTypes)
	{
		this.customObjectTypes = customObjectTypes;
	}

	public void setCustomObjectFilterClass(String customObjectFilterClass)
	{
		this.customObjectFilterClass = customObjectFilterClass;
	}
	
	public void setCanSelectObjectStores(boolean canSelectObjectStores)
	{
		this.canSelectObjectStores = canSelectObjectStores;
	}


	public void setCanSelectDocuments(boolean canSelectDocuments)
	{
		this.canSelectDocuments = canSelectDocuments;
	}

	public void setCanSelectFolders(boolean canSelectFolders)
	{
		this.canSelectFolders = canSelectFolders;
	}
	
	/**
	 * sets the starting folder id
	 * @param startingFolderId
	 */
	public void setStartingFolderId(String startingFolderId)
	{
		this.startingFolderId = startingFolderId;
	}

	/**
	 * sets the objectstore name if it exists, otherwise clears the limit
	 */
	public void setLimitToObjectStore(String limitToObjectStore)
	{
		// A single name becomes a one-element limit; null removes the limit and shows every
		// available store.
		if (limitToObjectStore != null)
		{
			limitToObjectStores = new String[] {limitToObjectStore};
		}
		else
		{
			limitToObjectStores = null;
		}
	}
	
	public void setLimitToObjectStores(String[] limitToObjectStores)
	{
		this.limitToObjectStores = limitToObjectStores;
	}

	/**
	 * decodes the input object store names
	 * @param objectStoreNames decodable object store names
	 */
	public void setLimitToObjectStoresAndDecode(String[] objectStoreNames)
	{
		// A null array leaves the current limit unchanged, unlike setLimitToObjectStore(null),
		// which clears it.
		if (objectStoreNames != null)
		{
			String[] limitToFixed = new String[objectStoreNames.length];
			for (int i = 0; i < objectStoreNames.length; i++)
			{
				String name = objectStoreNames[i];
				String fixed = WcmEncodingUtil.decodeLabel(name);
				limitToFixed[i] = fixed;
			}
			
			limitToObjectStores = limitToFixed;
		}
	}

	public void setMimeTypes(String[] mimeTypes)
	{
		this.mimeTypes = mimeTypes;
	}

	public void setDocumentFilterClass(String documentFilterClass)
	{
		this.documentFilterClass = documentFilterClass;
	}


	public void setFlatMode(boolean flatMode)
	{
		this.flatMode = flatMode;
	}

	protected Item createRootItem() throws Exception
	{ 
        Item i = new Item();
        i.label = LabelConfiguration.getConfiguredLabelResource("Path", locale);
        i.img = "images/web/tree/base.gif";
        return i;
	}

	/**
	 * sets up members for the following methods
	 */
	public void initialize() throws Exception
	{
		super.initialize();
		
		WcmWorkplaceConfig config = (WcmWorkplaceConfig) controller.getConfiguration();
		
		this.sitePrefs = config.getSitePrefs();
		this.ds = getDataStore();
		// executeQuery uses this session, so initialize must run before any children are
		// requested.
		this.s = ds.getServerCredentials().getSession();
		
		// checkAccessRights and the unlimited object store list both depend on this provider.
		navigationDataProvider = (WcmNavigationDataProvider)
	      queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
	}

    protected ListOrderedMap getChildren(Item parent) throws Exception
    {
        if (parent == null)
        {
            // A null parent is the invisible top level, whose children are the object stores.
            return getObjectStores(limitToObjectStores);
        }
        else
        {
            // Every item below the top level is created by this class as an FnItem or DocItem, so
            // the cast holds.
            FnItem i = (FnItem) parent;
            return getFolderContainees(i.objectType, i.id, i.encodedObjectStoreName);
        }
    }

    /**
     * does lookups on folders w/optional documents and/or custom objects, returns collection
     * of items
     * 
     * @param parentType objectstore or folder
     * @param id 'root-folder-id' (fake id for root folder) or real id of the selected item
     * @param encodedObjectStoreName encoded name of the object store
     * @return map of child items, empty if no children or no access (if objectstore)
     */
    private ListOrderedMap getFolderContainees(String parentType, String id, String encodedObjectStoreName) throws Exception
    {
        // Children are added in this order: folders, then documents, then custom objects. Each
        // group is sorted by its name property through ORDER BY.
        ListOrderedMap childItems = new ListOrderedMap();
        
        String objectStoreName = WcmEncodingUtil.decodeLabel(encodedObjectStoreName);
        WcmObjectStorePrefs osp = sitePrefs.getObjectStorePrefs(objectStoreName);
        
        // Object store items are expanded by searching the store's root folder; without view
        // access the store shows no children.
        if (parentType.equals("objectstore"))
        {
        	// first make sure that the user has access rights to view this object store
    		if (!navigationDataProvider.checkAccessRights(objectStoreName))
    			return childItems;
    		
    		// switch to special border-line root folder id for containee search
    		id = ROOT_FOLDER_ID;
        }
        
        // don't query for folders when in flat mode
        if (!flatMode)
        	queryForFolders(osp, id, objectStoreName, encodedObjectStoreName, childItems);
        
        // at the root folder, documents are only queried when searches are wanted,
        // and then the mime type filter is narrowed to searches
        boolean rootFolderAndSearches = false;
        String[] configuredMimeTypes = mimeTypes;
        if (mimeTypes != null && !flatMode)
        {
        	HashSet mimeTypesSet = new HashSet(Arrays.asList(mimeTypes));
        	if (id.equals(ROOT_FOLDER_ID) && mimeTypes != null && (mimeTypesSet.contains("application/x-filenet-search") ||mimeTypesSet.contains(ALL_MIME_TYPES)))
        	{
        		rootFolderAndSearches = true;
        		mimeTypes = new String[] {"application/x-filenet-search"};
        	}
        }
        
        // At the object store root, documents and custom objects are fetched only in flat mode or
        // when searches are wanted; deeper folders always fetch them.
        boolean doQuery = !id.equals(ROOT_FOLDER_ID) || flatMode || rootFolderAndSearches;
        
        if ((mimeTypes != null || documentFilterClass != null) && doQuery)
        {
        	try
        	{
        		queryForDocuments(id, osp, objectStoreName, encodedObjectStoreName, childItems);
        	}
        	finally
        	{
        		mimeTypes = configuredMimeTypes;
        	}
        }
        
        // Custom objects are queried when types are set and the store enables them, or whenever a
        // custom object filter class is set.
        if (((customObjectTypes != null && osp.getCustomObjectTypeEnabled()) ||
        	customObjectFilterClass != null) && doQuery)
        {
        	queryForCustomObjects(id, osp, objectStoreName, encodedObjectStoreName, childItems);
        }


        return childItems;
    }


	/**
	 * gets the value of the name property from the current row of the specified parser,
	 * the localized "undefined name" is substituted for null
	 */
	private String getObjectLabel(XmlPullParser parser,  String nameProperty)
	{
		// Rows lacking the name property still get a readable label.
		String objectName = parser.getAttributeValue(null, nameProperty);
		if (objectName == null)
			objectName = wsUndefinedName.toString(locale);
		return objectName;
	}

	/**
	 * queries using the specified parameters
	 * @param objectStoreName not encoded
	 * @param properties properties requested as output
	 * @param orderByProperty property to sort by
	 * @param table FOLDER|DOCUMENT|CUSTOMOBJECT or other filter class
	 * @param whereStatements optional, AND'ed together!
	 */
	private XmlPullParser executeQuery(String objectStoreName, String[] properties, String orderByProperty, String table, List whereStatements) throws XmlPullParserException
	{
		String sql = getSQL(objectStoreName, properties, orderByProperty, table, whereStatements);
		Search search = ObjectFactory.getSearch(s);
		// The result is a complete XML string that is parsed in memory.
		String results = search.executeXML(sql);

		// A new parser is created per query from the shared factory; if the factory failed to
		// initialize it is null and every query fails here.
		XmlPullParser parser = pullParserFactory.newPullParser();
		parser.setInput (new StringReader (results));

		return parser;
	}

	private void queryForFolders(WcmObjectStorePrefs osp, String id, String objectStoreName, String encodedObjectStoreName, ListOrderedMap childItems) throws Exception
	{
    	String nameProperty = osp.getFolderNameProperty();
    	String[] properties = new String[] {nameProperty, "ContainerType", "Id", "ClassDescription"};
    	
    	List whereStatements = new ArrayList(3);
    	
    	// The starting folder replaces the root's containees only at the root level; below it,
    	// normal folder containment is queried.
    	boolean useStartingFolder = (startingFolderId != null && id.equals(ROOT_FOLDER_ID));
    	if (useStartingFolder)
    	{
    		whereStatements.add(new StringBuffer().append("Id = ").append(startingFolderId).toString());
    	}
    	else
    	{
    		whereStatements.add(new StringBuffer().append("THIS INFOLDER ").append(toQueryLiteral(id)).toString());
    	}
    	if (containerTypes != null &&
    		(containerTypes.length != 1 || !containerTypes[0].equals(ALL_MIME_TYPES)))
    	{
    		String whereStatement = getMimeTypesStatement("ContainerType", containerTypes);
    		whereStatements.add(whereStatement);
    	}
    	// exclude hidden containers
    	whereStatements.add("IsHiddenContainer &lt;&gt; true");
    	String table = folderFilterClass != null ? folderFilterClass : "FOLDER";
    	XmlPullParser parser = executeQuery(objectStoreName, properties, nameProperty, table, whereStatements);
    	for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
	    {
    		// Only z:row start tags are result rows; every other event is skipped.
    		if (event == XmlPullParser.START_TAG && parser.getName().equals("z:row"))
	    	{
	    		FnItem i = new FnItem();

	    		i.id = getAttributeValue(parser, "Id");
	    		i.label = getObjectLabel(parser, nameProperty);
	    		i.mimeType = getAttributeValue(parser, "ContainerType");
	    		i.img = WcmIcons.getSmallContainerIcon(i.mimeType);
	    		i.objectType = "folder";
	    		i.encodedObjectStoreName = encodedObjectStoreName;
	    		i.classDescription = getAttributeValue(parser, "ClassDescription");
	    		i.selectable = canSelectFolders;
	    		
        		// Items are keyed by object id; putting an existing key replaces the value but
        		// keeps its original position.
        		childItems.put(i.id, i);
	    	}
	    }
    	// When a starting folder is used, the query matched that single folder, and it is shown
    	// already expanded. The recursive call passes the real folder id rather than
    	// ROOT_FOLDER_ID, so it lists that folder's containees and does not recurse again.
    	if (useStartingFolder && childItems.size() != 0)
    	{
    		// expand the first item (the starting folder) with its children
    		FnItem i = (FnItem) childItems.getValue(0);
    		i.collapsed = false;
    		i.childItems = getFolderContainees("folder", startingFolderId, encodedObjectStoreName);
    	}
	}


	private void queryForDocuments(String id, WcmObjectStorePrefs osp, String objectStoreName, String encodedObjectStoreName, ListOrderedMap childItems) throws Exception
	{
    	String nameProperty = osp.getDocumentNameProperty();
    	String[] properties = new String[] {nameProperty, "Id", "VersionSeries", "VersionStatus", "MajorVersionNumber",
    		"MinorVersionNumber", "MimeType"};

    	List whereStatements = new ArrayList(3);
    	if (mimeTypes != null &&
    		(mimeTypes.length != 1 || !mimeTypes[0].equals(ALL_MIME_TYPES)))
    	{
    		String whereStatement = getMimeTypesStatement("MimeType", mimeTypes);
    		whereStatements.add(whereStatement);
    	}
    	
    	if (flatMode)
    	{
    		// find all current versions regardless of folder
        	whereStatements.add("IsCurrentVersion = true");
    	}
    	else
    	{
    		// folder containees
        	whereStatements.add(new StringBuffer().append("THIS INFOLDER ").append(toQueryLiteral(id)).toString());
    	}
    	String table = documentFilterClass != null ? documentFilterClass : "DOCUMENT";
    	XmlPullParser parser = executeQuery(objectStoreName, properties, nameProperty, table, whereStatements);
    	for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
	    {
    		if (event == XmlPullParser.START_TAG && parser.getName().equals("z:row"))
	    	{
    			DocItem i = new DocItem();
    			i.mimeType = getAttributeValue(parser, "MimeType");
    			i.id = getAttributeValue(parser, "Id");
	    		i.label = getObjectLabel(parser, nameProperty);
	    		i.img = WcmIcons.getSmallIcon(i.mimeType);
	    		i.objectType = "document";
	    		i.encodedObjectStoreName = encodedObjectStoreName;
	    		// Documents are leaves; only folders and object stores expand.
	    		i.expandable = false;
	    		i.vsId = getAttributeValue(parser, "VersionSeries");
	    		i.majorVersion = getAttributeValue(parser, "MajorVersionNumber");
	    		i.minorVersion = getAttributeValue(parser, "MinorVersionNumber");
	    		i.versionStatus = getAttributeValue(parser, "VersionStatus");
	    		i.selectable = canSelectDocuments;
	    		
        		childItems.put(i.id, i);
	    	}
	    }
	}
	
	private void queryForCustomObjects(String id, WcmObjectStorePrefs osp, String objectStoreName, String encodedObjectStoreName, ListOrderedMap childItems) throws Exception
	{
    	String nameProperty = osp.getCustomObjectNameProperty();
    	
    	String[] properties;

    	List whereStatements = new ArrayList(3);
    	if (osp.getCustomObjectTypeEnabled())
    	{
        	properties = new String[] {nameProperty, "Id", "CustomObjectType"};
	    	// CustomObjectType is filtered only when the store enables it; otherwise the
	    	// configured types are ignored.
	    	if (customObjectTypes != null &&
	    		(customObjectTypes.length != 1 || !customObjectTypes[0].equals(ALL_MIME_TYPES)))
	    	{
	    		String whereStatement = getMimeTypesStatement("CustomObjectType", customObjectTypes);
	    		whereStatements.add(whereStatement);
	    	}
    	}
    	else
    	{
        	// Without CustomObjectType, custom object rows carry an empty mime type, which
        	// writeItemAttributes then omits.
        	properties = new String[] {nameProperty, "Id"};
    	}
    	
    	// In flat mode custom objects are searched store-wide.
    	if (!flatMode)
    	{
    		whereStatements.add(new StringBuffer().append("THIS INFOLDER ").append(toQueryLiteral(id)).toString());
    	}
    	
    	String table = customObjectFilterClass != null ? customObjectFilterClass : "CUSTOMOBJECT";
    	XmlPullParser parser = executeQuery(objectStoreName, properties, nameProperty, table, whereStatements);
    	for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
	    {
    		if (event == XmlPullParser.START_TAG && parser.getName().equals("z:row"))
	    	{
    			DocItem i = new DocItem();
    			i.mimeType = getAttributeValue(parser, "CustomObjectType");
    			i.id = getAttributeValue(parser, "Id");
	    		i.label = getObjectLabel(parser, nameProperty);
	    		i.img = WcmIcons.getCustomObjectIcon(i.mimeType);
	    		i.objectType = "customobject";
	    		i.encodedObjectStoreName = encodedObjectStoreName;
	    		i.expandable = false;
	    		i.selectable = canSelectCustomObjects;
	    		
        		childItems.put(i.id, i);
	    	}
	    }
	}



	/**
	 * gets items for all available objectstores
	 * @param limitByObjectStores if non-null, only these objectstores are returned, expanded
	 * @return map of objectstore items keyed by encoded name
	 */
    private ListOrderedMap getObjectStores(String[] limitByObjectStores) throws Exception
    {
        List objectstoreNames = getObjectStoreList(limitByObjectStores);

        ListOrderedMap objectstores = new ListOrderedMap();
        for (int i = 0, size = objectstoreNames.size(); i < size; i++)
        {
        	String objectStoreName = (String) objectstoreNames.get(i);
            FnItem o = createObjectStoreItem(objectStoreName);
            objectstores.put(o.id, o);
            
            // Limited stores are expanded up front, which runs their root folder, document and
            // custom object queries while the top level is built.
            if (limitByObjectStores != null)
            {
            	// limited objectstores are expanded with their children
            	o.collapsed = false;
            	o.selectable = canSelectObjectStores;
            	o.childItems = getFolderContainees("objectstore", ROOT_FOLDER_ID, o.encodedObjectStoreName);
            }
        }
        return objectstores;
    }
    
    /**
     * creates an objectstore item
     */
    protected FnItem createObjectStoreItem(String objectStoreName)
    {
        FnItem o = new FnItem();
        // For object store items the id and the encoded name are the same string;
        // getFolderContainees decodes it back to the real name.
        String objectStoreId = WcmEncodingUtil.encodeLabel(objectStoreName);
        o.id = objectStoreId;
        o.encodedObjectStoreName = objectStoreId;
        o.img = "images/type/ObjectStore16.gif";
        o.objectType = "objectstore";
        o.label = objectStoreName;
        o.selectable = canSelectObjectStores;
        
        return o;
    }
    
    /**
     * returns decoded names of object stores in a list, could also be overridden
     * by a class that has access to the object stores at this time
     * @param limitByObjectStores if non-null, these names are returned as a list
     */
    protected List getObjectStoreList(String[] limitByObjectStores) throws Exception
    {
    	// Without a limit, the list comes from ObjectStoreAccessUtil rather than from the
    	// configured names.
    	if (limitByObjectStores == null)
    	{
            ObjectStoreAccessUtil osau = new ObjectStoreAccessUtil(controller, navigationDataProvider);
            return osau.getFilteredObjectStoreList();
    	}
    	else
    	{
    		// Returns a fixed-size list backed by the caller's array.
    		return Arrays.asList(limitByObjectStores);
    	}
    }
    
	private static String getAttributeValue(XmlPullParser parser, String attributeName)
	{
		String value = parser.getAttributeValue(null, attributeName);
		// Missing attributes become "" so written attributes are never the text "null". An empty
		// mime type is skipped in writeItemAttributes.
		if (value == null)
			return "";
		
		return value;
	}

    /**
     * Builds a parenthesized statement that matches the property against each of the
     * listed values, strung together with OR.
     */
	private static String getMimeTypesStatement(String mimeTypePropertyName, String[] mimeTypes)
	{
		// For ("MimeType", {"a", "b"}) this gives (MimeType = 'a' OR MimeType = 'b'). An empty
		// array gives (), so callers pass only non-empty arrays.
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		for (int i = 0; i < mimeTypes.length; i++)
		{
			String mimeType = mimeTypes[i];
			sb.append(mimeTypePropertyName);
			sb.append(new StringBuffer().append(" = ").append(toQueryLiteral(mimeType)).toString());
			if (i != mimeTypes.length - 1)
				sb.append(" OR ");
		}
		sb.append(')');
		
		String filter = sb.toString();
		return filter;
	}

	/**
	 * Quotes a value as a string literal for the query statement, doubling embedded
	 * single quotes and encoding it for the enclosing XML request.
	 */
	private static String toQueryLiteral(String value)
	{
		// Eight extra chars of capacity leave room for a few doubled quotes before the buffer
		// grows.
		StringBuffer sb = new StringBuffer(value.length() + 8);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\'')
				sb.append("''");
			else
				sb.append(c);
		}
		// Single quotes are doubled before XML encoding, and the enclosing quotes are added after
		// it, so the value x'y goes in as x''y and is then XML-encoded. A null value throws at
		// length().
		return new StringBuffer().append('\'').append(WcmXMLUtil.encodeForXML(sb.toString())).append('\'').toString();
	}

	/**
	 * @param objectStoreName required
	 * @param properties property symbolic names (aliases), must include orderByProperty
	 * @param orderByProperty the property characterized as "name"
	 * @param filterClassName this could be a filter class, DOCUMENT, CUSTOMOBJECT, FOLDER
	 */
	private static String getSQL(String objectStoreName, String[] properties, String orderByProperty, String filterClassName, List whereStatements)
	{
		StringBuffer sql = new StringBuffer(400);
		sql.append("<request>\n");
		sql.append("<objectstores>\n");
		sql.append(new StringBuffer().append("<objectstore id='").append(WcmXMLUtil.encodeForXML(objectStoreName)).append("' />\n").toString());
		sql.append("</objectstores>\n");
		sql.append("<querystatement>SELECT ");
		for (int i = 0, size = properties.length; i < size; i++)
		{
			String property = properties[i];
			sql.append(property);
			if (i + 1 != size)
				sql.append(", ");
			
		}
		// filterClassName is appended as given, so a configured filter class name is used as the
		// FROM target.
		sql.append(new StringBuffer().append(" FROM ").append(filterClassName).append(' ').toString());
		
		if (whereStatements != null && whereStatements.size() != 0)
		{
			sql.append(" WHERE ");
			for (int i = 0, size = whereStatements.size(); i < size; i++)
			{
				String whereStatement = (String) whereStatements.get(i);
				// Each statement is padded with spaces on both sides, so this joins as " a AND b
				// ". Every statement is ANDed; there is no OR across statements.
				if (i != 0)
					sql.append("AND");
				
				sql.append(' ');
				sql.append(whereStatement);
				sql.append(' ');
			}
		}
		// orderByProperty is also among the selected properties in every caller here.
		sql.append(new StringBuffer().append(" ORDER BY ").append(orderByProperty).append("</querystatement>\n").toString());
		// tree paging limit
		int maxItems = PagingConfig.getTreeMaxItemsReturned() + 1;
		sql.append(new StringBuffer().append("<options maxrecords='").append(maxItems).append("' objectasid='true' />\n").toString());
		sql.append("</request>");
		
		String sqlString = sql.toString();
		return sqlString;
	}

	protected void writeItemAttributes(Writer w, Item item) throws IOException
	{
		FnItem fItem = (FnItem) item;
		
		// Object store items sit on the first level and get no indent.
		if (fItem.objectType != null && fItem.objectType.equals("objectstore"))
		{
			// no indent on the first level
			w.write(" style='padding-left: 0px' ");
		}
		
		w.write(new StringBuffer().append("objectStoreName='").append(fItem.encodedObjectStoreName).append("' objectType='").append(fItem.objectType).append('\'').toString());
		
        if (fItem.mimeType != null && fItem.mimeType.length() != 0)
        	w.write(new StringBuffer().append(" mimeType='").append(fItem.mimeType).append('\'').toString());
        
		// Folders and, below, documents and custom objects carry their label encoded with
		// encodeLabel, the same scheme used for object store names.
		if (fItem.objectType != null && fItem.objectType.equals("folder"))
        	w.write(new StringBuffer().append(" lbl='").append(WcmEncodingUtil.encodeLabel(item.label)).append('\'').toString());
		
		if(item instanceof DocItem)
		{
			DocItem i = (DocItem) item;
			// vsId and the version fields are "" for custom objects, because their query never
			// sets them.
			w.write(new StringBuffer().append(" lbl='").append(WcmEncodingUtil.encodeLabel(item.label)).append("' vsId='").append(i.vsId).append("' majorVersion='").append(i.majorVersion).append("' minorVersion='").append(i.minorVersion).append("' versionStatus='").append(i.versionStatus).append("' ").toString());
		}
	}

	public static class FnItem extends Item
    {
		// note: for object store items the id is the encoded object store name
        public String encodedObjectStoreName;
        public String objectType;	// objectstore | folder | document | customobject
        public String mimeType;		// if exists
        /**
         * Filled only for folders; other items leave it null.
         */
        public String classDescription; // set for folders
    }
    
    public static class DocItem extends FnItem
    {
    	public String vsId;	// just a version series id
    	public String majorVersion;
    	public String minorVersion;
    	public String versionStatus;
    }
}
