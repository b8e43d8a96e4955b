/*
 * Holds a search filter for documents, stored searches, folders and custom objects, and turns it
 * into query request XML that is run through a session's Search object. A filter is filled either
 * by the constructor, which parses a request document and hands each filterclause element to
 * addFilterData, or by the per-type setters; each setter stores its part in type-specific fields
 * and marks that type valid. makeStatement reads those fields back for one object type and builds
 * a SQL-like statement wrapped in request XML, with property, class, folder and content-search
 * conditions, returning null for types never marked valid. getResults runs the document, folder
 * and custom object statements, optionally through a caller's cache keyed by statement text, and
 * merges the returned object sets with per-type counts. toString writes the filter back out in the
 * request format the constructor reads.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.CBRSearchUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances are filled first and queried afterwards; getResults stores the session in
 * currentSession before it builds any statement, so the LIKE bracket escaping that needs the
 * store's database type only happens on that path.
 */
public class FilterData {

	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(FilterData.class);

	/**
	 * Required by makeStatement, which throws WcmException while it is null; it is also the key
	 * for the shared database-type cache.
	 */
	private String objectStoreName;

	/**
	 * When true, makeStatement builds the content condition through getTextQuery and
	 * CBRSearchUtil; when false it builds it with parseVerityText and a contains() call.
	 */
	private boolean isCascade;

	/**
	 * Passed to CBRSearchUtil and to the WcmException messages raised by executeSearchXML.
	 */
	private Locale locale = Locale.ENGLISH;

	/**
	 * Folder id that restricts every statement; null or empty means no folder condition is added.
	 */
	private String folder;

	/**
	 * When true, the folder condition uses insubfolder, which takes precedence over the other
	 * three folder forms in makeStatement.
	 */
	private boolean includeSubfolders = false;

	/**
	 * Per-type class restrictions; each slot holds only the values from the last setFilterClass
	 * call for that type.
	 */
	private filterClassData documentFilterClass;

	private filterClassData storedSearchFilterClass;

	private filterClassData folderFilterClass;

	private filterClassData customObjectFilterClass;

	/**
	 * Per-type full-text criteria; they stay null when none was set or when the content string was
	 * blank after trimming.
	 */
	private contentData documentContentData;

	private contentData storedSearchContentData;

	private contentData folderContentData;

	private contentData customObjectContentData;

	/**
	 * Per-type select lists grown by addToArray; each is null until its first property is added.
	 */
	private String documentProperties[];

	private String storedSearchProperties[];

	private String folderProperties[];

	private String customObjectProperties[];

	/**
	 * Per-type ORDER BY text, checked by checkOrderBy only when a statement is built.
	 */
	private String storedSearchOrderBy;

	private String documentOrderBy;

	private String folderOrderBy;

	private String customObjectOrderBy;

	/**
	 * Set only by getResults; while it is null getDatabaseType returns null, which turns off the
	 * LIKE bracket escaping.
	 */
	private Session currentSession;

	/**
	 * A type is queried only when its flag is true. The flags are raised by the class, order-by,
	 * content, select-property and max-result setters and by setFilterClauseValid, but not by the
	 * property-criteria adders.
	 */
	private boolean storedSearchValid = false;
	private boolean folderValid = false;
	private boolean customobjectvalid = false;
	private boolean documentvalid = false;

	/**
	 * Static, so it is shared by every instance; it maps an object store name to that store's
	 * DatabaseType property, is filled on first use and is never cleared.
	 */
	private static Map databaseTypeCache = new Hashtable();

	private boolean storedSearchOnly = false;

	/**
	 * Ordered lists of filterPropTypeData; order matters because joins and begin/end parentheses
	 * are emitted in list order.
	 */
	private List documentCriteria = new ArrayList();
	private List storedSearchCriteria = new ArrayList();
	private List folderCriteria = new ArrayList();
	private List customObjectCriteria = new ArrayList();

	/**
	 * A value of -1 means no limit: makeStatement writes a maxrecords attribute only for values of
	 * zero or more.
	 */
	private int maxRecordsFolders = -1;
	private int maxRecordsDocuments = -1;
	private int maxRecordsStoredSearch = -1;
	private int maxRecordsCustomObjects = -1;

	// character code of the double quote
	private static final int QUOTE_CHAR = 34;
	/**
	 * Boolean words that the parse methods detect ignoring case, alone or with a leading or
	 * trailing double quote, so that they can be searched as words rather than read as operators.
	 */
	private static final String MYAND = "AND";
	private static final String MYOR = "OR";
	private static final String MYNOT = "NOT";

	// XPaths
	protected static final String FILTER_OBJECT_STORE_NAME_XPATH = "/wcm:request/wcm:objectstore/text()";
	protected static final String FILTER_FOLDERID_XPATH = "/wcm:request/wcm:folderid/text()";
	protected static final String FILTER_CLAUSE_XPATH = "/wcm:request/wcm:filterclauses/wcm:filterclause";
	/**
	 * The constructor tests this path only for presence, so an includeSubfolders element with any
	 * content at all turns the option on.
	 */
	protected static final String FILTER_INCLUDESUB_XPATH = "/wcm:request/wcm:includeSubfolders";

	/**
	 * Used by encodeRank; the static block fixes the output to at least one integer digit and
	 * exactly two decimals, so 0.5 prints as 0.50.
	 */
	private final static DecimalFormat percentFormat = new DecimalFormat("##0.00");
	static {
		percentFormat.setMinimumIntegerDigits(1);
		percentFormat.setMinimumFractionDigits(2);
		percentFormat.setMaximumFractionDigits(2);
	}

	/**
	 * Static switch read by parseVerityText: when true, operator words are wrapped in quotes and
	 * terms are joined by commas; when false, terms are joined by spaces. Changing it affects
	 * every instance.
	 */
	public static boolean quotesRequiredForContentPhraseSearch = true;

	// XPaths
	protected static final String COUNT1_XPATH = "/wcm:response/wcm:objectset/wcm:count";
	protected static final String FOLDER_XPATH = "/wcm:response/wcm:objectset/wcm:folder";
	protected static final String CUSTOM_OJBECT_XPATH = "/wcm:response/wcm:objectset/wcm:customobject";
	protected static final String DOCUMENT_XPATH = "/wcm:response/wcm:objectset/wcm:document";
	protected static final String OBJECT_STORE_NAMES_XPATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:name/text()";
	protected static final String ELEM_WEB_SEARCH = "/wcm:response/wcm:objectset/wcm:storedsearch";
	
	/**
	 * Type names accepted by every per-type method; each comparison ignores case. An unknown name
	 * is ignored by the setters and yields null, -1, 0 or false from the getters.
	 */
	public static final String DOCUMENT_OBJECT = "DOCUMENT";
	public static final String STOREDSEARCH_OBJECT = "STOREDSEARCH";
	public static final String FOLDER_OBJECT = "FOLDER";
	public static final String CUSTOM_OBJECT = "CUSTOMOBJECT";

	// Property Parameter
	public static final String AND_OP = "and";
	public static final String OR_OP = "or";
	public static final String EQUAL_OP = "eq";
	public static final String LT_OP = "lt";
	public static final String GT_OP = "gt";
	public static final String LT_OR_EQ_OP = "lte";
	public static final String GT_OR_EQ_OP = "gte";
	public static final String NOT_NULL_OP = "isnotnull";
	public static final String IS_NULL_OP = "isnull";
	public static final String IN_OP = "in";
	public static final String NOT_EQ_OP = "neq";
	public static final String LIKE_OP = "like";

	/**
	 * Datatype values. makeStatement compares only against TYPE_STRING and TYPE_OBJECT, ignoring
	 * case; any other datatype, including the value shared by the first three constants, is
	 * written unquoted and must pass the character check.
	 */
	public static final String TYPE_UNQUOTED = "type";
	public static final String TYPE_GUID = "type";
	public static final String TYPE_NUMBER = "type";
	public static final String TYPE_STRING = "typestring";
	public static final String TYPE_OBJECT = "typeobject";

	
	// Content string search options
	public String searchOption;
	public String caseSensitive;	
	public String searchOperator;
	public String searchRange;	

	/**
	 * Creates an empty filter to be filled through the setters.
	 */
	public FilterData() throws Exception {		
	}

	/**
	 * Reads the object store, the folder id, the subfolder flag and each filterclause from a
	 * request document, taking the first node of each single-valued path. Empty object store or
	 * folder text makes the setter throw WcmException.
	 */
	public FilterData(Document sql1) throws Exception {
		WcmDocumentImpl mydoc = new WcmDocumentImpl(sql1);

		NodeList osNodeList = mydoc.getNodeList(FilterData.FILTER_OBJECT_STORE_NAME_XPATH);
		int num = osNodeList.getLength();

		if (num > 0) {
			String value = osNodeList.item(0).getNodeValue();
			this.setObjectStoreName(value);
		}

		NodeList folderList = mydoc.getNodeList(FilterData.FILTER_FOLDERID_XPATH);
		num = folderList.getLength();

		if (num > 0) {
			String value = folderList.item(0).getNodeValue();
			this.setFolderName(value);
		}

		NodeList includesubList = mydoc.getNodeList(FilterData.FILTER_INCLUDESUB_XPATH);
		num = includesubList.getLength();

		if (num > 0) 
			this.setFolderIncludeSubfolders(true);

		// Clauses for the same type accumulate criteria and select properties, but later clauses
		// replace that type's class, content, order-by and limit settings.
		NodeList selectList = mydoc.getNodeList(FilterData.FILTER_CLAUSE_XPATH);
		int length = selectList.getLength();

		for (int i = 0; i < length; i++) {
			Node node = selectList.item(i);
			FilterData.addFilterData(node, this);
		}

	}
	
	public void setStoredSearchOnly(boolean value) {
		storedSearchOnly = value;
	}

	public boolean getStoreSearchOnly() {
		return storedSearchOnly;
	}

	/**
	 * Rejects null and the empty string with WcmException; other objects, and strings made only of
	 * whitespace, pass. It returns true whenever it does not throw.
	 */
	protected static boolean checkParam(Object o) throws Exception {
		if (o == null) 
			throw new WcmException("server.FilterData.InvalidParameter", "Invalid parameter.");
		if (o instanceof String) {
			String str = (String)o;
			if (str.length() == 0)
				throw new WcmException("server.FilterData.InvalidParameter", "Invalid parameter.");
		}

		return true;
	}

	/**
	 * Appends a criterion with neither parenthesis flag to the list for the given type. Only type
	 * and name are checked here; the operator, join and value are checked later by makeStatement.
	 * The type is not marked valid by this call.
	 */
	public void addProp(String type, String propName,String propType, 
			String operator, String join, String value) throws Exception {
		checkParam(type);
		checkParam(propName);

		filterPropTypeData prop = new filterPropTypeData();
		prop.operator = operator;
		prop.propName = propName;
		prop.propType = propType;
		prop.join = join;
		prop.value = value;
		prop.beginClause = false;
		prop.endClause = false;

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customObjectCriteria.add(prop);
		}
	}

	/**
	 * Returns true when a stored criterion of that type has the same name and value, both compared
	 * ignoring case; for example a stored (MimeType, text/plain) matches (mimetype, TEXT/PLAIN).
	 * An unknown type or empty list gives false.
	 */
	public boolean propInCriteria(String type,String propName, String value) {
		List criteria = null;

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			criteria = documentCriteria;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			criteria = storedSearchCriteria;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			criteria = folderCriteria;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			criteria = customObjectCriteria;
		}

		if ((criteria == null) || (criteria.size() == 0))
			return false;

		for (int index = 0; index < criteria.size(); index++) {
			FilterData.filterPropTypeData prop = (FilterData.filterPropTypeData)criteria.get(index);
			if ((prop.propName.compareToIgnoreCase(propName) == 0) &&
					(prop.value.compareToIgnoreCase(value) == 0))
				return true;
		}

		return false;
	}

	/**
	 * Number of criteria stored for the type, or 0 for an unknown type.
	 */
	public int propCount(String type) {
		int size = 0;

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			size = documentCriteria.size();
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			size = storedSearchCriteria.size();
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			size = folderCriteria.size();
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			size = customObjectCriteria.size();
		}

		return size;
	}

	/**
	 * Like addProp, but the criterion opens a parenthesis written just before its condition; the
	 * matching close comes from a later addPropEndClause entry.
	 */
	public void addPropBeginClause(String type, String propName,String propType, 
			String operator, String join, String value) throws Exception {
		checkParam(type);
		checkParam(propName);

		filterPropTypeData prop = new filterPropTypeData();
		prop.operator = operator;
		prop.propName = propName;
		prop.propType = propType;
		prop.join = join;
		prop.value = value;
		prop.beginClause = true;
		prop.endClause = false;

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customObjectCriteria.add(prop);
		}
	}

	/**
	 * Like addProp, but a closing parenthesis is written just after this criterion's condition.
	 */
	public void addPropEndClause(String type, String propName,String propType, 
			String operator, String join, String value) throws Exception {
		checkParam(type);
		checkParam(propName);

		filterPropTypeData prop = new filterPropTypeData();
		prop.operator = operator;
		prop.propName = propName;
		prop.propType = propType;
		prop.join = join;
		prop.value = value;
		prop.beginClause = false;
		prop.endClause = true;

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderCriteria.add(prop);
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customObjectCriteria.add(prop);
		}
	}

	/**
	 * Marks the type as queried even when nothing else is set for it, so makeStatement will
	 * produce a statement for that type.
	 */
	public List setFilterClauseValid(String type) throws Exception {

		checkParam(type);

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentvalid = true;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchValid = true;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderValid = true;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customobjectvalid = true;
		}

		return null;
	}

	/**
	 * Returns the stored list itself, so items added through it become part of the filter; null is
	 * returned only for an unknown type.
	 */
	public List getFilterPropCriteria(String type) {
		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			return documentCriteria;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			return storedSearchCriteria;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			return folderCriteria;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			return customObjectCriteria;
		}

		return null;
	}

	public void setObjectStoreName(String name) throws Exception {
		checkParam(name);

		objectStoreName = name; 
	}

	public void setFolderName(String name) throws Exception {
		checkParam(name);

		folder = name;
	}

	public void setFolderIncludeSubfolders(boolean value) {
		includeSubfolders = value;
	}

	public boolean getFolderIncludeSubfolders() {
		return includeSubfolders;
	}

	public String getFolderName() {
		return folder;
	}

	public String getObjectStoreName() {
		return objectStoreName;
	}

	public void setIsCascade(boolean value) throws Exception {
		isCascade = value;
	}
	
	public void setLocale (Locale value) throws Exception {
		locale = value;
	}

	/**
	 * Replaces any earlier class for the type. includesubclasses is later compared to YES ignoring
	 * case, and join is the word placed between the property conditions and the class condition.
	 */
	public void setFilterClass(String type, String classname,String join,String includesubclasses) throws Exception {

		checkParam(type);
		checkParam(classname);

		filterClassData prop = new filterClassData();

		prop.classname = classname;
		prop.includesubclasses = includesubclasses;
		prop.join = join;

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentFilterClass = prop;
			documentvalid = true;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchFilterClass = prop;
			storedSearchValid = true;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderFilterClass = prop;
			folderValid = true;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customObjectFilterClass = prop;
			customobjectvalid = true;
		}
	}

	/**
	 * Stores the raw text; its syntax is checked only when makeStatement calls checkOrderBy.
	 */
	public void setOrderBy(String type, String prop) throws Exception {

		checkParam(type);
		checkParam(prop);

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentOrderBy = prop;
			documentvalid = true;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchOrderBy = prop;
			storedSearchValid = true;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderOrderBy = prop;
			folderValid = true;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customObjectOrderBy = prop;
			customobjectvalid = true;
		}
	}

	public filterClassData getFilterClass(String type) {
		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			return documentFilterClass;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			return storedSearchFilterClass;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			return folderFilterClass;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			return customObjectFilterClass;
		}

		return null;
	}

	public String getOrderBy(String type) {
		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			return documentOrderBy;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			return storedSearchOrderBy;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			return folderOrderBy;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			return customObjectOrderBy;
		}

		return null;
	}

	/**
	 * A content string that is blank after trimming is ignored completely and leaves the validity
	 * flag unchanged; otherwise the untrimmed string replaces any earlier content criteria for the
	 * type.
	 */
	public void setContentData(String type, String contentstring, String join, String searchscope) throws Exception {	
		checkParam(type);
		checkParam(contentstring);

		String testblank = contentstring.trim();

		if (testblank == null || testblank.length() == 0) {
			return;
		}

		contentData prop = new contentData();
		prop.contentstring = contentstring;
		prop.join = join;
		prop.searchscope = searchscope;

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentContentData = prop;
			documentvalid = true;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchContentData = prop;
			storedSearchValid = true;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderContentData = prop;
			folderValid = true;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customObjectContentData = prop;
			customobjectvalid = true;
		}
	}

	/**
	 * Defaults the scope to near, which makes a multi-word search a proximity search on both
	 * content paths in makeStatement.
	 */
	public void setContentData(String type, String contentstring, String join) throws Exception {
		checkParam(type);
		checkParam(contentstring);

		String testblank = contentstring.trim();

		if (testblank == null || testblank.length() == 0) {
			return;
		}
		
		setContentData(type, contentstring, join, "near");
	}

	public contentData getContentData(String type) {
		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			return documentContentData;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			return storedSearchContentData;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			return folderContentData;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			return customObjectContentData;
		}

		return null;
	}

	/**
	 * addToArray drops names already present, compared ignoring case, so each property is selected
	 * once.
	 */
	public void addSelectProp(String type, String propName) throws Exception {
		checkParam(type);
		checkParam(propName);

		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			documentProperties = FilterData.addToArray(documentProperties,propName);
			documentvalid = true;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			storedSearchProperties = FilterData.addToArray(storedSearchProperties,propName);
			storedSearchValid = true;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			folderProperties = FilterData.addToArray(folderProperties,propName);
			folderValid = true;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			customObjectProperties = FilterData.addToArray(customObjectProperties,propName);
			customobjectvalid = true;
		}

	}

	// object types: 1 document, -100 stored search, 15 custom object, 2 folder
	public String[] getSelectProps(int objectType) {
		if (objectType == BaseObject.TYPE_DOCUMENT) {
			return documentProperties;
		} else if (objectType == BaseObject.TYPE_STORED_SEARCH) {
			return storedSearchProperties;
		} else if (objectType == BaseObject.TYPE_CUSTOMOBJECT) {
			return customObjectProperties;
		}

		return folderProperties;
	}

	/**
	 * Returns the stored array itself, or null when no property was added for the type.
	 */
	public String[] getSelectProps(String type) {
		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			return documentProperties;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			return storedSearchProperties;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			return folderProperties;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			return customObjectProperties;
		}

		return null;
	}

	/**
	 * A value that does not parse as an int is swallowed and leaves both the previous limit and
	 * the validity flag unchanged; for example 50 sets the limit to 50, while fifty keeps -1.
	 */
	public void setMaxResults(String type, String maxResults) throws Exception {
		checkParam(type);
		checkParam(maxResults);

		try {

			if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
				maxRecordsDocuments = Integer.parseInt(maxResults);
				documentvalid = true;
			} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
				maxRecordsStoredSearch = Integer.parseInt(maxResults);
				storedSearchValid = true;
			} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
				maxRecordsFolders = Integer.parseInt(maxResults);
				folderValid = true;
			} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
				maxRecordsCustomObjects = Integer.parseInt(maxResults);
				customobjectvalid = true;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Maps BaseObject type codes to the stored limits; any other code returns -1, meaning no
	 * limit.
	 */
	public int getMaxResultsForObjectType(int objectType) {
		if ( objectType == BaseObject.TYPE_DOCUMENT ) {
			return maxRecordsDocuments;
		} else if ( objectType == BaseObject.TYPE_STORED_SEARCH ) {
			return maxRecordsStoredSearch;
		} else if ( objectType == BaseObject.TYPE_CUSTOMOBJECT ) {
			return maxRecordsCustomObjects;
		} else if ( objectType == BaseObject.TYPE_FOLDER ) {
			return maxRecordsFolders;
		} else {
			return -1;
		}
	}

	public int getMaxResults(String type) {
		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			return maxRecordsDocuments;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			return maxRecordsStoredSearch;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			return maxRecordsFolders;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			return maxRecordsCustomObjects;
		}

		return -1;
	}

	public boolean getTypeValid(String type){
		if (type.equalsIgnoreCase(FilterData.DOCUMENT_OBJECT)) {
			return documentvalid;
		} else if (type.equalsIgnoreCase(FilterData.STOREDSEARCH_OBJECT)) {
			return storedSearchValid;
		} else if (type.equalsIgnoreCase(FilterData.FOLDER_OBJECT)) {
			return folderValid;
		} else if (type.equalsIgnoreCase(FilterData.CUSTOM_OBJECT)) {
			return customobjectvalid;
		}

		return false;
	}

	/**
	 * Serialises one type's settings as a filterclause element in the layout addFilterData reads.
	 * Returns null when the type has no class, no content criteria and no select properties, so
	 * criteria, an order-by or a limit on their own are not written.
	 */
	private String getClause(String type) {
		filterClassData classData = getFilterClass(type);
		contentData cbrData = getContentData(type);
		String properties[] = getSelectProps(type);
		List criteria = getFilterPropCriteria(type);
		int max = getMaxResults(type);
		String orderProp = getOrderBy(type);

		if (classData == null && cbrData == null && properties == null)
			return null;

		StringBuffer buf = new StringBuffer();

		buf.append("<filterclause><from>"+type+"</from> ");

		int len = (properties != null) ? properties.length : 0;

		buf.append("<selectprops>");

		for (int i = 0; i < len;i++) {
			if (properties[i] != null) 
				buf.append("<selectprop>"+WcmXMLUtil.encodeForXML(properties[i])+"</selectprop> ");
		}

		// The order-by goes inside selectprops because addFilterData looks for it there.
		if ((orderProp != null) && (orderProp.length() > 0)) {
			buf.append("<orderby>"+orderProp+"</orderby> ");
		}

		buf.append("</selectprops> ");

		len = criteria.size();

		buf.append("<propertycriteria>");

		for (int i = 0; i < len; i++) {
			filterPropTypeData data = (filterPropTypeData)criteria.get(i);

			buf.append("<filterproperty> ");

			if (data.propName != null)
				buf.append("<symname>"+WcmXMLUtil.encodeForXML(data.propName)+"</symname> ");
			if (data.propType != null)
				buf.append("<datatype>"+data.propType+"</datatype> ");
			if (data.operator != null)
				buf.append("<operator>"+data.operator+"</operator> ");
			if (data.join != null)
				buf.append("<join>"+data.join+"</join> ");
			if (data.value != null) 
				buf.append("<value>"+WcmXMLUtil.encodeForXML(data.value)+"</value> ");
			if (data.beginClause)
				buf.append("<beginclause/> ");
			if (data.endClause)
				buf.append("<endclause/> ");

			buf.append("</filterproperty> ");

		}

		buf.append("</propertycriteria>");

		// Class Clause
		if (classData != null) {
			buf.append("<filterclass> ");

			if (classData.classname != null)
				buf.append("<classname>"+classData.classname+"</classname> ");

			if (classData.includesubclasses != null)
				buf.append("<includesubclasses>"+classData.includesubclasses+"</includesubclasses> ");

			if (classData.join != null)
				buf.append("<join>"+classData.join+"</join> ");

			buf.append("</filterclass> ");
		}

		// Content  clause
		if (cbrData != null) {
			buf.append("<contentcriteria> ");

			if (cbrData.contentstring != null)
				buf.append("<contentstring>"+WcmXMLUtil.encodeForXML(cbrData.contentstring)+"</contentstring> ");

			if (cbrData.join != null)
				buf.append("<join>"+cbrData.join+"</join> ");

			if (cbrData.searchscope != null)
				buf.append("<searchscope>"+cbrData.searchscope+"</searchscope> ");

			buf.append("</contentcriteria> ");
		}

		// Negative limits mean unset and are left out.
		if (max >= 0)
			buf.append("<maxresults>"+max+"</maxresults> ");

		buf.append("</filterclause> ");

		return buf.toString();
	}


	/**
	 * Builds the whole request document in the namespace the constructor's XPaths use, writing the
	 * clauses in document, stored search, folder and custom object order.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		// begin xml content element
		buf.append("<?xml version='1.0'?>"+
				"<request xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>"+
		" <objectstore>"+WcmXMLUtil.encodeForXML(this.objectStoreName)+"</objectstore>");

		if ( ( this.folder != null ) && ( this.folder.length() > 0) )
			buf.append("<folderid>"+this.folder+"</folderid> ");

		if (this.includeSubfolders)
			buf.append("<includeSubfolders/>");

		buf.append("<filterclauses>");

		String clause = getClause(FilterData.DOCUMENT_OBJECT);
		if (clause != null)
			buf.append(clause);

		clause = getClause(FilterData.STOREDSEARCH_OBJECT);
		if (clause != null)
			buf.append(clause);

		clause = getClause(FilterData.FOLDER_OBJECT);
		if (clause != null)
			buf.append(clause);

		clause = getClause(FilterData.CUSTOM_OBJECT);
		if (clause != null)
			buf.append(clause);

		buf.append("</filterclauses></request>");

		return buf.toString();
	}

	/**
	 * Returns a new array with str appended, or the same array when str is null or already present
	 * ignoring case. For example, [Id, Name] plus name returns [Id, Name], and plus Title returns
	 * [Id, Name, Title].
	 */
	private static String[] addToArray(String first[],String str) {
		String second[] = null;

		if (str == null)
			return first;

		if ((first != null) && (first.length > 0)) { 
			second = new String[first.length+1];
			for (int i = 0; i < first.length;i++) {
				if (str.equalsIgnoreCase(first[i]))
					return first;
				second[i] = first[i];
			}

			second[first.length] = str;
		} else {
			second = new String[1];
			second[0] = str;
		}

		return second;
	}

	/**
	 * Builds the query request for one BaseObject type code; codes other than document, stored
	 * search and custom object are treated as folder. Returns null when that type is not valid.
	 * Conditions that carry a join form the main where clause in list order; the folder condition
	 * and conditions without a join are ANDed together separately and then ANDed with the main
	 * clause.
	 */
	protected String makeStatement(int objectType) throws Exception {
		String curType;
		StringBuffer propList = new StringBuffer();
		StringBuffer propValues = new StringBuffer();
		StringBuffer nonPropValues = new StringBuffer();
		String classFilter = "";
		FilterData filterData = this;
		String folderStr;
		boolean isEntryTemplate = false;
		String[] newProperties;
		if (objectType == BaseObject.TYPE_DOCUMENT) {
			curType = DOCUMENT_OBJECT;
			newProperties = filterData.getSelectProps(curType);
		}
		else if (objectType == BaseObject.TYPE_STORED_SEARCH) {
			curType = STOREDSEARCH_OBJECT;
			newProperties = filterData.getSelectProps(curType);
		}
		else if (objectType == BaseObject.TYPE_CUSTOMOBJECT) {
			curType = CUSTOM_OBJECT;
			newProperties = filterData.getSelectProps(curType);
		}
		else {
			curType = FOLDER_OBJECT;
			newProperties = filterData.getSelectProps(curType);
		}

		// If the type is not part of the filter then don't produce a select 
		if (filterData.getTypeValid(curType) == false)
			return null;
		List criteria =
			filterData.getFilterPropCriteria(curType);
		String sortbyProp = filterData.getOrderBy(curType);

		// curType is always one of the four known types here, so criteria is never null; this
		// check fails when no object store name was set.
		if (criteria == null || filterData.getObjectStoreName() == null) {
			throw new WcmException("toolkit.FilterData.makeStatement","filterXML is invalid");
		}
		String folderName = filterData.getFolderName();
		String specialDocPerformance = "";
		contentData cbr = filterData.getContentData(curType);
		// Four folder forms, tried in order: insubfolder when subfolders are included; a Parent
		// match for folder queries; infolder when a content search is present; otherwise a
		// containment-relationship join on Tail, which is added right after FROM.
		if (folderName != null && folderName.length() > 0) {
			// escape quotes and XML characters in the folder id
			folderName = encodeStringSQL(folderName);
			folderStr = null;
			if (filterData.getFolderIncludeSubfolders()) {
				folderStr = "(d.This insubfolder '" + folderName + "') ";
			}
			else if (objectType == BaseObject.TYPE_FOLDER) {
				folderStr = " (Parent=Object('" + folderName + "')) ";
			}
			else if (cbr != null && cbr.contentstring != null &&
					cbr.contentstring.length() > 0){
				folderStr = " (d.This infolder '" + folderName + "') ";
			}
			else
			{
				folderStr = " (r.Tail=Object('" + folderName + "')) ";
				specialDocPerformance = "INNER JOIN ReferentialContainmentRelationship r ON d.This=r.Head";
			}
			if (nonPropValues.length() > 1)
				nonPropValues.append("and " + folderStr);
			else
				nonPropValues.append(folderStr);
		}
		int len;
		int i;
		// Each name is checked for ']' and wrapped as d.[Name]; a comma follows every entry except
		// the one at the last index, so [Id, Title] gives d.[Id], d.[Title].
		len = (newProperties != null) ? newProperties.length : 0;
		String propSymName;
		for (i = 0; i < len; i++) {
			propSymName = newProperties[i];
			if (propSymName != null && propSymName.length() > 0) {
				propList.append("d.[" + checkClassName(propSymName) + "]");
				if (i != len - 1)
					propList.append(", ");
			}
		}   
		len = criteria.size();

		String searchValue;
		for (i = 0; i < len; i++){
			filterPropTypeData prop = (filterPropTypeData)criteria.get(i);

			boolean nonProp = false;

			// Criteria without a property name are skipped entirely.
			if (prop.propName == null || prop.propName.length() == 0)
				continue;

			// A MimeType criterion whose value contains entrytemplate makes the class restriction
			// below use IsClass even when subclasses are included.
			if (prop.propName.indexOf("MimeType") != -1) {
				if (prop.value != null && prop.value.indexOf("entrytemplate") != -1)
					isEntryTemplate = true;
			}
			// An empty value skips the criterion unless the operator is a null test, which needs
			// no value.
			if (prop.value == null || prop.value.length() == 0) {
				if (!(prop.operator.equalsIgnoreCase(FilterData.IS_NULL_OP) ||
						prop.operator.equalsIgnoreCase(FilterData.NOT_NULL_OP)))
					continue;
			}

			// A null join sends the condition to nonPropValues, which is always ANDed; otherwise
			// the join word is prefixed once propValues already holds text.
			if (prop.join == null)
				nonProp = true;
			if (propValues.length() > 1 && nonProp == false)
				propValues.append(checkJoin(prop.join));

			if (prop.beginClause) 
				propValues.append(" ( ");

			boolean testLike = false;
			boolean testIN = false;
			boolean nullprop = false;
			String oper = "";

			// The comparison signs are written as XML entities because the statement travels
			// inside the querystatement element.
			if (prop.operator.equalsIgnoreCase(FilterData.EQUAL_OP)) 
				oper = " =";
			else if (prop.operator.equalsIgnoreCase(FilterData.LT_OP)) 
				oper = " &lt;";
			else if (prop.operator.equalsIgnoreCase(FilterData.GT_OP)) 
				oper = " &gt;";
			else if (prop.operator.equalsIgnoreCase(FilterData.LT_OR_EQ_OP)) 
				oper = " &lt;=";
			else if (prop.operator.equalsIgnoreCase(FilterData.GT_OR_EQ_OP))
				oper = " &gt;="; 			  
			else if (prop.operator.equalsIgnoreCase(FilterData.IN_OP))
			{ 
				oper = " IN";
				testIN = true;
			}
			else if (prop.operator.equalsIgnoreCase(FilterData.NOT_NULL_OP))
			{
				oper = " IS NOT NULL";
				nullprop = true;
			}
			else if (prop.operator.equalsIgnoreCase(FilterData.IS_NULL_OP))
			{
				oper = " IS NULL";
				nullprop = true;
			}
			else if (prop.operator.equalsIgnoreCase(FilterData.NOT_EQ_OP))
				oper = " &lt;&gt;";
			else if (prop.operator.equalsIgnoreCase(FilterData.LIKE_OP))
			{
				oper = " LIKE";
				testLike = true;
			}

			// Values that are not strings are written without quotes, so they may contain only
			// letters, digits and -+.:{}_; for example 12 34 is rejected because of the space.
			if (!nullprop && (prop.propType == null
					|| prop.propType.compareToIgnoreCase(FilterData.TYPE_STRING) != 0))
				checkToken(prop.value, "-+.:{}_");

			searchValue = prop.value;

			// LIKE values get their bracket escaping before quote doubling and XML encoding.
			if (testLike) {
				searchValue = createLikeString(searchValue);
			}

			if (searchValue != null)
				searchValue = encodeStringSQL(searchValue);
			// Example: name Title, datatype typestring, operator eq and value O'Neil give
			// (d.[Title]  = 'O''Neil'). With in, the property comes last, as ('v'  IN d.[Title]);
			// object values are wrapped as Object(v), and all other datatypes stay unquoted.
			String addString;
			String encodedPropName = checkClassName(prop.propName);
			if (nullprop) {
				addString = " (d.[" + encodedPropName + "] " + oper + ") ";
			}
			else if (testIN) {
				if (prop.propType != null 
						&& prop.propType.compareToIgnoreCase(FilterData.TYPE_STRING) == 0)
					addString = " ('" + searchValue + "' " + oper + " " + 
					"d.[" + encodedPropName + "]) ";
				else
					addString = " (" + searchValue + " " + oper + " " + 
					"d.[" + encodedPropName + "]) ";				
			}
			else if (prop.propType != null 
					&& prop.propType.compareToIgnoreCase(FilterData.TYPE_STRING) == 0)
				addString = " (d.[" + encodedPropName + "] " + oper + " " + 
				"'" + searchValue + "') ";
				else if (prop.propType != null 
						&& prop.propType.compareToIgnoreCase(FilterData.TYPE_OBJECT) == 0)
				{					
					addString = " (d.[" + encodedPropName + "] " + oper + " Object("+searchValue +")) ";
				}
				else
					addString = " (d.[" + encodedPropName + "] " + oper + " " + 
							searchValue + ") ";

			if (nonProp) {
				if (nonPropValues != null  && nonPropValues.length() > 0) { 
					nonPropValues.append(" and " + addString);
				} else
					nonPropValues.append(addString);
			} else 
				propValues.append(addString);
			if (prop.endClause) {
				propValues.append(" ) ");
			}
		}

		String whereClause = propValues.toString();
		// With includesubclasses YES, the class becomes the FROM table unless an entry-template
		// MimeType criterion was seen; in every other case the class is tested with IsClass in the
		// where clause, joined by the class join or by and.
		filterClassData filterclassdata = filterData.getFilterClass(curType);
		if (filterclassdata != null) {
			if (filterclassdata.classname != null && filterclassdata.classname.length() > 0) 
			{
				if (filterclassdata.includesubclasses != null 
						&& filterclassdata.includesubclasses.equalsIgnoreCase("YES"))
				{
					if (isEntryTemplate)
					{
						classFilter = " IsClass(d, [" + checkClassName(filterclassdata.classname) + "]) ";
					}
					else
					{
						curType = "[" + checkClassName(filterclassdata.classname) + "]";
					}
				}
				else
				{
					classFilter = " IsClass(d, [" + checkClassName(filterclassdata.classname) + "]) ";
				}
			}
			if (classFilter.length() > 0) {
				if (whereClause.length() > 1) {
					if (filterclassdata.join != null) 
						whereClause = whereClause + checkJoin(filterclassdata.join); 
					else
						whereClause = whereClause + " and ";
				}
				whereClause = whereClause + classFilter;
			}
		}

		// A limit of zero or more adds a maxrecords attribute to the options element; objectasid
		// is always false.
		int maxresults = filterData.getMaxResultsForObjectType(objectType);
		String max = "";
		if (maxresults >= 0)
			max = "maxrecords='"+maxresults+"' ";
		String options = "<options " + max
		+ "objectasid='false' " + "/>\n";
		String sortbyString = "";
		// The order-by is qualified with the d alias, so DateCreated DESC becomes ORDER BY
		// d.DateCreated DESC.
		if (sortbyProp != null && sortbyProp.length() > 0) 
			sortbyString = " ORDER BY d." + checkOrderBy(sortbyProp);

		// stored searches are queried as documents
		if (curType.compareToIgnoreCase(STOREDSEARCH_OBJECT) == 0)
			curType = DOCUMENT_OBJECT;

		String sql;
		// Content-search statements join the contentsearch table and also select Rank and
		// ContentSummary. A content join of or combines the two conditions with or and switches to
		// a left outer join, so rows without a content match are kept.
		if (cbr != null && cbr.contentstring != null && cbr.contentstring.length() > 0) 
		{
			String andValue = cbr.join;
			String useWhereClause = whereClause;  
			String joinType="inner ";
			if (isCascade)
			{
				String cbrQuery = getTextQuery(cbr);
				if (useWhereClause.length() > 1) 
				{
					if (andValue != null && andValue.compareToIgnoreCase(FilterData.OR_OP) == 0) {
						useWhereClause = " ( " +  useWhereClause + " ) or ";						
						joinType = "left outer ";
					} else {
						useWhereClause = "( " +  useWhereClause + " )  and ";
					}
					useWhereClause = useWhereClause + " " + cbrQuery;
				} 
				else                  
					useWhereClause = " " + cbrQuery;
			}
			else			
			{
				// Example with the default near scope and quotes required: budget report becomes
				// budget,report, and the comma selects the scope command, giving contains(content,
				// '&lt;NEAR&gt;(budget,report)'). Scope any always gives &lt;ANY&gt;, and a double
				// quote anywhere in the phrase replaces the command with &lt;CASE&gt;.
				String phrase2 = parseVerityText(cbr.contentstring);
				int hasCase = phrase2.indexOf(QUOTE_CHAR);
				int nearValid = phrase2.indexOf(',');
				String phrase = WcmXMLUtil.encodeForXML(phrase2);						
				String command = "";
				if (nearValid >= 0)
					command = "&lt;NEAR&gt;";
				if (cbr.searchscope != null && cbr.searchscope.equalsIgnoreCase ("any")) 
					command = "&lt;ANY&gt;";
				else if (nearValid >= 0 && cbr.searchscope != null)
					command = "&lt;" + cbr.searchscope.toUpperCase(Locale.ENGLISH) + "&gt;";
				if (hasCase >= 0) {
					command = "&lt;CASE&gt;";
				}
				if (useWhereClause.length() > 1)
				{
					if (andValue != null && andValue.compareToIgnoreCase(FilterData.OR_OP) == 0) {
						useWhereClause = " ( " +  useWhereClause + " ) or ";
						joinType = "left outer ";
					} else {
						useWhereClause = "( " +  useWhereClause + " )  and ";
					}
					useWhereClause = useWhereClause + " (contains(content, '" + command + "(" + phrase + ")'))";						
				} 
				else
					useWhereClause = " (contains(content, '" + command + "(" + phrase + ")'))";
			}
			// The folder and no-join conditions must hold alongside the combined property and
			// content condition.
			if (nonPropValues != null  && nonPropValues.length() > 0) { 
				useWhereClause = "( ( " +  nonPropValues + " ) and ( " + useWhereClause + " ) ) ";
			}
			String useWhereClause2 = "";
			if (useWhereClause != null && useWhereClause.length() > 0) { 
				useWhereClause2 = " WHERE " + useWhereClause;
			} 
			sql = "<request>\n"
				+ "<objectstores mergeoption='union'>\n"
				+ "<objectstore id='" + WcmXMLUtil.encodeForXML(filterData.getObjectStoreName()) +
				"'/>\n"+ "</objectstores>\n"
				+ "<querystatement tablealias='d' hascontentsearch='true'>"
				+ "SELECT " + propList + ", c.[Rank], c.[ContentSummary] "
				+ " FROM " + curType + " d "
				+ joinType + " JOIN contentsearch c ON d.this = c.queriedobject "
				+ useWhereClause2      
				+ sortbyString
				+ "</querystatement>\n"
				+ options
				+ "</request>"
				;
		}  
		else {	  
			// Without a content search, the folder and no-join conditions are ANDed with the
			// property and class clause, and a WHERE is written only when something remains.
			if (nonPropValues != null  && nonPropValues.length() > 0) {
				if (whereClause != null  && whereClause.length() > 0) {
					whereClause = "( ( " +  nonPropValues + " ) and ( " + whereClause + " ) ) "; 
				} else
					whereClause = "" + nonPropValues;
			}
			String useWhereClause2 = "";
			if (whereClause != null && whereClause.length() > 0) { 
				useWhereClause2 = " WHERE " + whereClause;
			} 
			sql = "<request>\n"
				+ "<objectstores >\n"
				+ "<objectstore id='" + WcmXMLUtil.encodeForXML(filterData.getObjectStoreName()) +
				"'/>\n"+ "</objectstores>\n"
				+ "<querystatement tablealias='d'>"
				+ "SELECT " + propList + " FROM " + curType + " d  "
				+ specialDocPerformance
				+ useWhereClause2 
				+ sortbyString
				+ "</querystatement>\n"
				+ options
				+ "</request>"
				;
		}
		return sql;
	}

	/**
	 * Uses or unless the scope is other than any and the content holds more than one
	 * whitespace-separated word; then it uses near, with a range taken from the text after a slash
	 * in the scope, so near/5 gives 5 and plain near leaves -1. A non-numeric range throws
	 * NumberFormatException. The query from CBRSearchUtil is XML-encoded for embedding.
	 */
	private String getTextQuery(contentData cbr) throws Exception
	{
		String operator = FilterData.OR_OP;
		int range = -1;
		if (cbr.searchscope == null 
				|| !cbr.searchscope.equalsIgnoreCase("any"))
		{
			StringTokenizer tokens = new StringTokenizer(cbr.contentstring);
			if (tokens.countTokens() > 1)
			{					
				String scope = cbr.searchscope;
				int index = (scope != null) ? scope.indexOf('/') : -1;
				if (index > -1)
				{
					String rangeValue = scope.substring(index + 1);
					if (rangeValue != null && rangeValue.length() > 0)
						range = Integer.parseInt(rangeValue);
				}
				operator = "near";						
			}
		}
		String cbrQuery = CBRSearchUtil.getTextQuery(cbr.contentstring, operator, range, false, locale);
		String fullQueryString = WcmXMLUtil.encodeForXML(cbrQuery);
		return fullQueryString;
	}

	/**
	 * Only when the value contains '[' and the store's DatabaseType is SQLOLEDB, ignoring case, is
	 * each '[' rewritten as [[], so a[b becomes a[[]b; otherwise the value is returned unchanged.
	 * Without currentSession no lookup happens.
	 */
	protected String createLikeString(String likeValue) throws Exception
	{ 
		int index = likeValue.lastIndexOf('[');
		if (index >= 0) 
		{
			String databaseType = this.getDatabaseType();
			if (databaseType != null && databaseType.equalsIgnoreCase("SQLOLEDB"))
			{
				StringBuffer out = new StringBuffer();
				for (int i = 0; i < likeValue.length(); i++) {
					if (likeValue.charAt(i) == '[') {
						out.append("[[]");
					}
					else {
						out.append(likeValue.charAt(i));
					}
				}
				likeValue = out.toString();
			}
		}

		return likeValue;
	}

	/**
	 * Doubles each single quote so the value stays inside its quoted literal, then XML-encodes the
	 * result for the request; for example O'Brien becomes O''Brien before encoding.
	 */
	protected String encodeStringSQL(String searchString) throws Exception
	{ 		
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < searchString.length(); i++) {
			char c = searchString.charAt(i);
			if (c == '\'') {
				out.append(c);
				out.append(c);
			}
			else
				out.append(c);
		}
		String str = out.toString();
		return WcmXMLUtil.encodeForXML(str);			
	}

	/**
	 * Accepts only and or or, ignoring case and surrounding whitespace, but returns the untrimmed
	 * input.
	 */
	private static String checkJoin(String join) throws Exception {
		String op = join.trim();
		if (!op.equalsIgnoreCase(AND_OP) && !op.equalsIgnoreCase(OR_OP))
			throw new WcmException("toolkit.FilterData.makeStatement","filterXML is invalid");
		return join;
	}

	/**
	 * Rejects any name containing ']' because names are placed inside d.[...] brackets, where that
	 * character would end the bracket early; the name is then XML-encoded.
	 */
	private static String checkClassName(String name) throws Exception {
		if (name.indexOf(']') != -1)
			throw new WcmException("toolkit.FilterData.makeStatement","filterXML is invalid");
		return WcmXMLUtil.encodeForXML(name);
	}

	/**
	 * Throws unless every character is a letter, a digit or one of allowed; an empty string
	 * passes.
	 */
	private static void checkToken(String text, String allowed) throws Exception {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isLetterOrDigit(c) && allowed.indexOf(c) == -1)
				throw new WcmException("toolkit.FilterData.makeStatement","filterXML is invalid");
		}
	}

	/**
	 * Accepts one property token of letters, digits, underscores or brackets, optionally followed
	 * by ASC or DESC; Name ASC passes, while Name ASC, Id fails because it splits into three
	 * tokens. Returns the original text.
	 */
	private static String checkOrderBy(String orderBy) throws Exception {
		StringTokenizer tokens = new StringTokenizer(orderBy);
		int count = tokens.countTokens();
		if (count < 1 || count > 2)
			throw new WcmException("toolkit.FilterData.makeStatement","filterXML is invalid");
		checkToken(tokens.nextToken(), "_[]");
		if (count == 2) {
			String dir = tokens.nextToken();
			if (!dir.equalsIgnoreCase("ASC") && !dir.equalsIgnoreCase("DESC"))
				throw new WcmException("toolkit.FilterData.makeStatement","filterXML is invalid");
		}
		return orderBy;
	}

	/**
	 * Returns the other set when one is null; otherwise deep-copies set1 and appends copies of
	 * set2's folder, document and custom object elements to its objectset. Neither input is
	 * modified, and set2's count and stored-search elements are not carried over.
	 */
	protected Document mergeObjectSets(Document set1, Document set2) throws Exception {
		if (set1 == null) {
			return set2;
		}
		if (set2 == null) {
			return set1;
		}

		Document Result = (Document)set1.cloneNode(true);
		WcmDocumentImpl oXMLSub = new WcmDocumentImpl(Result);
		WcmDocumentImpl addDoc = new WcmDocumentImpl(set2);

		NodeList folderNodes = addDoc.getNodeList(FOLDER_XPATH);
		NodeList documentNodes = addDoc.getNodeList(DOCUMENT_XPATH);
		NodeList customObjectNodes = addDoc.getNodeList(CUSTOM_OJBECT_XPATH);

		Element objectSet = oXMLSub.getElement("/wcm:response/wcm:objectset");

		for (int i = 0; i < folderNodes.getLength(); i++) {
			Node node = Result.importNode(folderNodes.item(i),true);
			objectSet.appendChild(node);
		}

		for (int i = 0; i < documentNodes.getLength(); i++) {
			Node node = Result.importNode(documentNodes.item(i),true);
			objectSet.appendChild(node);
		}

		for (int i = 0; i < customObjectNodes.getLength(); i++) {
			Node node = Result.importNode(customObjectNodes.item(i),true);
			objectSet.appendChild(node);
		}

		return oXMLSub.getThis();		
	}

	/**
	 * Elements are created in the same namespace the request and response XPaths use.
	 */
	protected Element createElement(Document doc, String name) {
		return doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", name);
	}
	/**
	 * Overwrites the existing count text with the sum, so 3 documents, 2 folders and 0 custom
	 * objects give 5, then appends customobjectcount, foldercount and documentcount elements in
	 * that order. Null results give null.
	 */
	protected Document setCount(Document results,int numDocuments,int numFolders,int numCustomObjects) throws Exception{
		if (results == null)
			return null;

		Element objectSet = (Element)XMLNodeUtil.getSelectNode(results,"response/objectset");
		Node countNode = XMLNodeUtil.getSelectNode(results,"/response/objectset/count");
		if (countNode != null) {
			Node textvalue = countNode.getFirstChild();
			textvalue.setNodeValue(""+(numDocuments+numFolders+numCustomObjects));
		}

		Element objectValue = createElement(results,"customobjectcount");
		Node textobjectValue = results.createTextNode(""+numCustomObjects);
		objectValue.appendChild(textobjectValue);
		objectSet.appendChild(objectValue);

		Node folderValue = createElement(results,"foldercount");
		Node textfolderValue = results.createTextNode(""+numFolders);
		folderValue.appendChild(textfolderValue);
		objectSet.appendChild(folderValue);

		Node documentValue = createElement(results,"documentcount");
		Node textdocumentValue = results.createTextNode(""+numDocuments);
		documentValue.appendChild(textdocumentValue);
		objectSet.appendChild(documentValue);

		return results;
	}

	/**
	 * Counts every child element of objectset except count; a null document gives 0.
	 */
	protected int getCount(Document doc) throws Exception {
		if (doc == null)
			return 0;

		List nodes = XPathUtil.selectNodes(doc,"/wcm:response/wcm:objectset/*[name() != 'count']",XPathUtil.WCM_NS);
		return nodes.size();
	}

	public Document executeSearch(String sql,int objectType,Session session) throws Exception {
		String results = executeSearchXML(sql,objectType,session);
		return WcmXMLUtil.getDocumentFromString(results);
	}

	/**
	 * Runs one statement for one object type and returns the response XML; a null statement
	 * returns null without using the session.
	 */
	public String executeSearchXML(String sql,int objectType,Session session) throws Exception {
		if (sql == null)
			return null;

		Session thesession = session;
		Search search = ObjectFactory.getSearch(thesession);
		String results = null;
		try { 
			results = search.singleObjectTypeExecuteXML(sql, objectType);
		} catch (Exception e) {
			// check for not supported 
			if (e.getMessage() != null && e.getMessage().indexOf("E_NOT_SUPPORTED") > 0) {
				boolean isContentSearchNotSupported = false;
				Throwable cause = e.getCause();
				if (cause instanceof com.fentanix.api.exception.EngineRuntimeException) {
					EngineRuntimeException ere = (EngineRuntimeException)cause;
					ExceptionCode code = ere.getExceptionCode();
					String key = code.getKey();
					isContentSearchNotSupported = key.equals("E_NOT_SUPPORTED");
				}
				WcmException we;
				if (isContentSearchNotSupported) {
					we = new WcmException(locale, "toolkit.filterData.contentSearchNotSupported", "The search could not be completed on the Content Engine because the search engine might not be configured or enabled on this Object Store. Check the Object Store settings, then run the search again ");
				}
				else {
					we = new WcmException( locale, "toolkit.WcmSearchDataProvider.searchFailed", "The search could not be completed on the Content Engine. Ask your system administrator to review the application server error logs for possible causes of the error or to contact IBM Software Support for assistance.");
				}
				we.setTargetException(e);
				throw we;
			}
			
			throw e;
		}

		return results;
	}	
	

	/**
	 * Returns null without a session; otherwise reads the store's DatabaseType property once per
	 * store name and keeps it in the shared cache.
	 */
	private String getDatabaseType() throws Exception
	{
		if ( currentSession == null )
			return null;
		String databaseType = (String) databaseTypeCache.get(objectStoreName);
		if ( databaseType == null ) {
			ObjectStore os = ObjectFactory.getObjectStore(objectStoreName,currentSession);
			databaseType = os.getPropertyStringValue("DatabaseType");
			databaseTypeCache.put(objectStoreName, databaseType);
		}
		return databaseType;
	}

	/**
	 * The first set is deep-cloned whole, keeping its count and any other elements; later sets
	 * contribute only the nodes at nodePath, copied into the first set's objectset.
	 */
	private static Document addNodes(Document results,Document newDoc,String nodePath) throws Exception{
		if (results == null) {
			results = (Document)newDoc.cloneNode(true);
		} else {
			List newNodes = XMLNodeUtil.getSelectNodeList(newDoc, nodePath);
			Element objectSet = (Element)XMLNodeUtil.getSelectNode(results,"response/objectset");
			int size = newNodes.size();
			for (int i = 0; i < size; i++) {
				Node importedNode = (Node)newNodes.get(i);
				Node node = results.importNode(importedNode,true);
				objectSet.appendChild(node);
			}
		}

		return results;    
	}
	
	/**
	 * Reads the integer held in the first element named count anywhere in the response.
	 */
	private static int getCountValue (Document objectset) throws Exception
	{
		Element countElement = (Element)objectset.getElementsByTagName("count").item(0);
		String value = WcmXMLUtil.getElementText(countElement);
		return Integer.parseInt(value);
	}

	/**
	 * Runs the document, folder and custom object queries in that order, skipping types not marked
	 * valid; stored searches are not queried here. When a cache is given, each response is stored
	 * under its statement text; refresh skips the lookup but still stores. The merged result
	 * carries each response's count and is null when no type ran.
	 */
	public Document getResults(Session session, Map cache, boolean refresh) throws Exception {
		Document documents = null;
		Document folders = null;
		Document customobjects = null;
		Document results = null;
		int numDocuments = 0;
		int numFolders = 0;
		int numCustomObjects = 0;

		// This must come before makeStatement so that LIKE escaping can look up the database type.
		currentSession = session;
		// DOCUMENT
		String sql=makeStatement(BaseObject.TYPE_DOCUMENT);

		if ( sql != null && sql.length() > 0 ) { 
			if ( refresh == false && cache != null )
				documents = (Document) cache.get(sql);

			if (documents == null || refresh)	{   
				
				// Do query
				documents = executeSearch(sql,BaseObject.TYPE_DOCUMENT,session);

				if ( cache != null )
					cache.put(sql,documents);
			}

			// addNodes copies from the cached response instead of changing it, so cache entries
			// stay reusable.
			results = addNodes(results,documents, "/response/objectset/document");
			numDocuments = getCountValue (documents);
		}

		// FOLDER
		sql = makeStatement(BaseObject.TYPE_FOLDER);
		if ( sql != null && sql.length() > 0) {
			// check cache
			if ( refresh == false && cache != null )
				folders = (Document) cache.get(sql);

			// did not find in cache
			if ( folders == null || refresh ) {        
				// Do query
				folders = executeSearch(sql,BaseObject.TYPE_FOLDER,session);

				// put results into cache
				if ( cache != null )
					cache.put(sql,folders);
			}

			results = addNodes(results,folders,"/response/objectset/folder");       
			numFolders = getCountValue (folders);
		}

		// CUSTOM OBJECT
		sql = makeStatement(BaseObject.TYPE_CUSTOMOBJECT);
		if (sql != null && sql.length() > 0) {
			// check cache
			if (refresh == false && cache != null )
				customobjects=(Document) cache.get(sql);

			// did not find in cache
			if (customobjects == null || refresh) {        
				// Do query
				customobjects = executeSearch(sql,BaseObject.TYPE_CUSTOMOBJECT,session);

				// put results into cache
				if ( cache != null )
					cache.put(sql,customobjects);
			}

			results = addNodes(results,customobjects,"/response/objectset/customobject");       
			numCustomObjects = getCountValue(customobjects);
		}
		results = setCount(results,numDocuments,numFolders,numCustomObjects);
		return results;
	}

	public Document getResults(Session session) throws Exception {
		return getResults(session, null, false);
	}

	public static FilterData getFilterData(Document sql1) throws Exception {
			return new FilterData(sql1);
	}
	
	/**
	 * Reads one filterclause. The from child, matched by exact name, gives the type and marks it
	 * valid; all other children are matched ignoring case. Within filterclass and contentcriteria,
	 * child values are gathered before a single setter call, so a repeated child overrides the
	 * earlier one.
	 */
	protected static void addFilterData(Node filterClause,FilterData filterData) throws Exception {
		NodeList nodes = filterClause.getChildNodes();
		Node searchType = FilterData.getNodeNamed(nodes,"from");
		String type = WcmXMLUtil.getElementText((Element)searchType);
		filterData.setFilterClauseValid(type);

		if ((type != null) && (type.length() > 0)) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String name = node.getNodeName();
				if (name.compareToIgnoreCase("maxresults") == 0) {
					filterData.setMaxResults(type, WcmXMLUtil.getElementText((Element)node));
				} else if (name.compareToIgnoreCase("selectprops") == 0) {
					NodeList Nodes = node.getChildNodes();
					for (int j = 0; j < Nodes.getLength(); j++) {
						Node selectNode = Nodes.item(j);
						String selectName = selectNode.getNodeName();			  		  
						if (selectName.compareToIgnoreCase("selectprop") == 0) {
							filterData.addSelectProp(type, WcmXMLUtil.getElementText((Element)selectNode));
						}
						if (selectName.compareToIgnoreCase("orderby") == 0) {
							filterData.setOrderBy(type, WcmXMLUtil.getElementText((Element)selectNode));
						}
					}
				} else if (name.compareToIgnoreCase("filterclass") == 0) {
					NodeList filterNodes = node.getChildNodes();
					String classname = null;
					String includesubclasses = null;
					String join = null;
					for (int j = 0; j < filterNodes.getLength(); j++) {
						Node filterNode = filterNodes.item(j);
						String filterName = filterNode.getNodeName();

						if (filterName.compareToIgnoreCase("classname") == 0) {
							classname = WcmXMLUtil.getElementText((Element)filterNode);				  			
						} else if (filterName.compareToIgnoreCase("includesubclasses") == 0) {
							includesubclasses = WcmXMLUtil.getElementText((Element)filterNode);	
						} else if (filterName.compareToIgnoreCase("join") == 0) {
							join = WcmXMLUtil.getElementText((Element)filterNode);	
						}			  			
					}	
					filterData.setFilterClass(type,classname,join,includesubclasses);
				} else if (name.compareToIgnoreCase("contentcriteria") == 0) {
					NodeList contentNodes = node.getChildNodes();
					String contentstring = null;
					String stype = null;
					String join = null;
					for (int j = 0; j < contentNodes.getLength(); j++) {
						Node cNode = contentNodes.item(j);
						String cName = cNode.getNodeName();
						if (cName.compareToIgnoreCase("contentstring") == 0) {
							contentstring = WcmXMLUtil.getElementText((Element)cNode);	
						} 			
						else if (cName.compareToIgnoreCase("join") == 0) {
							join = WcmXMLUtil.getElementText((Element)cNode);	
						}
						else if (cName.compareToIgnoreCase("searchscope") == 0) {
							stype= WcmXMLUtil.getElementText((Element)cNode);	
						}
					}	
					filterData.setContentData(type,contentstring,join,stype);
				} else if (name.compareToIgnoreCase("propertycriteria") == 0) {
					NodeList pNodes = node.getChildNodes();
					for (int k = 0; k < pNodes.getLength(); k++) {
						Node cNode = pNodes.item(k);
						String cName = cNode.getNodeName();
						if (cName.compareToIgnoreCase("filterproperty") == 0) {
							NodeList whereNodes = cNode.getChildNodes();
							String symname = null;
							String datatype = null;
							String operator = null;
							String join = null;
							String value = null;
							boolean begin = false;
							boolean end  = false;

							for (int j = 0; j < whereNodes.getLength(); j++) {
								Node whereNode = whereNodes.item(j);
								// Whitespace text and other non-element children are skipped so
								// only element names are compared.
								if ((whereNode instanceof Element) == false) 
									continue;
								String whereName = whereNode.getNodeName();
								String elementText = WcmXMLUtil.getElementText((Element)whereNode);
								if (whereName.compareToIgnoreCase("symname") == 0) {
									symname = elementText;	
								} 
								else if (whereName.compareToIgnoreCase("datatype") == 0) {
									datatype = elementText;	
								} 
								else if (whereName.compareToIgnoreCase("operator") == 0) {
									operator = elementText;	
								} 
								else if (whereName.compareToIgnoreCase("join") == 0)
								{
									join = elementText;	
								}
								else if (whereName.compareToIgnoreCase("value") == 0) {
									value = elementText;	
								} 
								else if (whereName.compareToIgnoreCase("beginclause") == 0) {
									begin = true;	
								}
								else if (whereName.compareToIgnoreCase("endclause") == 0) {
									end = true;	
								}

							}

							// beginclause takes precedence when both markers are present.
							if (begin) {
								filterData.addPropBeginClause(type, symname, datatype,
										operator, join, value);
							}
							else if (end) {
								filterData.addPropEndClause(type, symname, datatype,
										operator, join, value);
							}
							else {
								filterData.addProp(type, symname, datatype,
										operator, join, value);  				  					
							}						  					
						}	
					}
				}
			}	
		}
	}

	/**
	 * Prefixes each double quote with a backslash and leaves every other character as it is.
	 */
	private static String handleInvalidChar(String text) throws Exception
	{
		int size = text.length();
		StringBuffer sb = new StringBuffer(size);
		for (int i = 0; i < size; i++)
		{
			char c = text.charAt(i);
			if (c == QUOTE_CHAR)
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		String encodedText = sb.toString();
		return encodedText;
	}	

	/**
	 * Parse Verity Text
	 * 
	 * @return the Verity Text.
	 */
	public static String parseVerityText1(String text,boolean caseSensitive,boolean exactWords) throws Exception
	{
		// Escapes the same special characters as parseVerityText, then splits the text on
		// whitespace. With exactWords, operator words stay ordinary terms, and each term outside a
		// phrase is escaped by handleInvalidChar, wrapped in double quotes and, when
		// caseSensitive, prefixed with &lt;CASE&gt;; terms are joined by commas. For example, red
		// car with exactWords and no case gives "red","car".
		int size = text.length();
		StringBuffer sb = new StringBuffer(size);
		for(int i = 0; i < size; i++)
		{
			char c = text.charAt(i);
			if(c == '\\' || c == '@' || c == '['|| c == '{' ||
					c == '<' || c == '>' || c == '=' || c == '\'' || c == '`' || c == '!')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		String encodedText = sb.toString();
		String verityValues = null;
		StringTokenizer theParser = new StringTokenizer(encodedText);
		boolean phraseMode = false;
		String CASE="&lt;CASE&gt;";
		while(theParser.hasMoreTokens())
		{
			boolean specialToken = false;
			String token = theParser.nextToken();
			// A trailing comma on AND or OR is dropped before the operator check.
			if (token.equalsIgnoreCase("AND,"))
				token = "AND";
			if (token.equalsIgnoreCase("OR,"))
				token = "OR";
			if ((token.compareToIgnoreCase(MYAND) == 0)
					|| (token.compareToIgnoreCase(MYOR) == 0)
					|| (token.compareToIgnoreCase(MYNOT) == 0)
					|| (token.compareToIgnoreCase(MYAND + "\"") == 0)
					|| (token.compareToIgnoreCase(MYOR + "\"") == 0)
					|| (token.compareToIgnoreCase(MYNOT + "\"") == 0)
					|| (token.compareToIgnoreCase("\"" + MYAND) == 0)
					|| (token.compareToIgnoreCase("\"" + MYOR) == 0)
					|| (token.compareToIgnoreCase("\"" + MYNOT) == 0)
					|| (token.compareToIgnoreCase("\"" + MYAND + "\"") == 0)
					|| (token.compareToIgnoreCase("\"" + MYOR + "\"") == 0)
					|| (token.compareToIgnoreCase("\"" + MYNOT + "\"") == 0))
			{
				// Without exactWords, operator words are quoted so they are searched as words.
				if (!exactWords) {
					specialToken = true;
					// need to quote
					token = "\"" + token + "\"";
				}					
			}
			int len = token.length();
			if (verityValues == null) 
			{
				if (specialToken) 
				{
					verityValues = token;
				}
				else {				
					if (exactWords) {
						token = handleInvalidChar(token);
						if (caseSensitive)
							verityValues = CASE + "\"" + token + "\"";
						else
							verityValues = "\"" + token + "\"";
					}
					else
						verityValues = token;
				}
			} 
			else if (phraseMode)
			{
				verityValues = verityValues + " " + token;

				if (specialToken) 
				{
					if (token.charAt(len-2) == QUOTE_CHAR)
						phraseMode =false;
				}
				else { 
					if (token.charAt(len-1) == QUOTE_CHAR)
						phraseMode =false;
				}
			}
			else {
				if (exactWords) {
					token = handleInvalidChar(token);
					if (caseSensitive)
						verityValues = verityValues + "," + CASE + "\"" + token + "\"";
					else
						verityValues = verityValues + "," + "\"" + token + "\"";
				}
				else
					verityValues = verityValues + "," + token;
			}

			if (specialToken) 
			{
				if (token.charAt(1) == QUOTE_CHAR && token.charAt(len-2) != QUOTE_CHAR)
					phraseMode =true;
			}
			else { 			
				if (token.charAt(0) == QUOTE_CHAR && token.charAt(len-1) != QUOTE_CHAR)
					phraseMode =true;
			}
		}
		if (phraseMode)
			verityValues = verityValues + "\"";

			return encodeForSingleQuote(verityValues);
	}	

	/**
	 * Turns free text into a comma- or space-separated term list for contains(). Example with
	 * quotes required: cat and "big dog becomes cat,"and","big dog" because and is quoted as an
	 * operator word, "big opens a phrase, dog joins it with a space, and the unclosed phrase is
	 * closed at the end.
	 */
	public static String parseVerityText(String text) throws Exception
	{
		String space = " ";
		int size = text.length();
		StringBuffer sb = new StringBuffer(size);
		for(int i = 0; i < size; i++)
		{
			char c = text.charAt(i);
			// These characters are preceded by a backslash before tokenising.
			if(c == '\\' || c == '@' || c == '['|| c == '{' ||
					c == '<' || c == '>' || c == '=' || c == '\'' || c == '`' || c == '!')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		String encodedText = sb.toString();
		String verityValues = null;
		StringTokenizer theParser = new StringTokenizer(encodedText);
		boolean phraseMode = false;

		while(theParser.hasMoreTokens())
		{
			boolean specialToken = false;
			String token = theParser.nextToken();
			if ((token.compareToIgnoreCase(MYAND) == 0)
					|| (token.compareToIgnoreCase(MYOR) == 0)
					|| (token.compareToIgnoreCase(MYNOT) == 0)
					|| (token.compareToIgnoreCase(MYAND + "\"") == 0)
					|| (token.compareToIgnoreCase(MYOR + "\"") == 0)
					|| (token.compareToIgnoreCase(MYNOT + "\"") == 0)
					|| (token.compareToIgnoreCase("\"" + MYAND) == 0)
					|| (token.compareToIgnoreCase("\"" + MYOR) == 0)
					|| (token.compareToIgnoreCase("\"" + MYNOT) == 0)
					|| (token.compareToIgnoreCase("\"" + MYAND + "\"") == 0)
					|| (token.compareToIgnoreCase("\"" + MYOR + "\"") == 0)
					|| (token.compareToIgnoreCase("\"" + MYNOT + "\"") == 0))
			{
				specialToken = true;

				if (quotesRequiredForContentPhraseSearch)
					// need to quote
					token = "\"" + token + "\"";
			}
			int len = token.length();
			if (verityValues == null) 
			{
				verityValues = token;
			} 
			else if (phraseMode)
			{
				verityValues = verityValues + " " + token;

				if (specialToken) 
				{
					if (token.charAt(len-2) == QUOTE_CHAR)
						phraseMode =false;
				}
				else { 
					if (token.charAt(len-1) == QUOTE_CHAR)
						phraseMode =false;
				}
			}
			else {
				if (quotesRequiredForContentPhraseSearch)
					verityValues = verityValues + "," + token;
				else				 
					verityValues = verityValues + space + token;					
			}

			// A phrase opens when a token starts with a double quote but does not end with one.
			if (specialToken) 
			{
				if (token.charAt(1) == QUOTE_CHAR && token.charAt(len-2) != QUOTE_CHAR)
					phraseMode =true;
			}
			else { 			
				if (token.charAt(0) == QUOTE_CHAR && token.charAt(len-1) != QUOTE_CHAR)
					phraseMode =true;
			}

		}
		if (phraseMode)
			verityValues = verityValues + "\"";

		// Single quotes are doubled last so the text can sit inside the quoted contains()
		// argument; since ' was already backslash-escaped, it's ends up as it\''s.
		return encodeForSingleQuote(verityValues);
	}	


	/**
	 * Doubles each single quote; null is returned as null.
	 */
	private static String encodeForSingleQuote(String str)
	{
		if (str == null)
			return null;

		int nSize = str.length();

		StringBuffer sb = new StringBuffer(nSize);

		for (int i = 0 ; i < nSize ; i++)
		{
			char c = str.charAt(i);

			switch (c)
			{
			case '\'':
				// double the single quote
				sb.append("''");
				break;
			default:
				sb.append(c);
			}
		}

		return sb.toString();
	}

	// Something like 1.0 or 0.56
	public static String encodeRank(String str) 
	{
		// Turns a fraction into a percentage with two decimals, so 0.56 gives 56.00 and 1.0 gives
		// 100.00; null, empty or unparseable input gives 0.00, and an unparseable one is also
		// logged at low debug level.
		if (str == null || str.length() == 0)
			return percentFormat.format(0);
		else
		{
			String displayValue;
			try
			{
				double value = Double.parseDouble(str) * 100;
				displayValue = percentFormat.format(value);
			}
			catch (Exception e) 
			{
				displayValue = percentFormat.format(0);
				iaLogger.debug(DebugLevel.LOW, e.getClass().getName());
				iaLogger.debug(DebugLevel.LOW, e.getMessage());
			}	
			return displayValue;
		}
	}

	/**
	 * Returns the first node whose name equals name exactly, case included; a null list or no
	 * match gives null.
	 */
	protected static Node getNodeNamed(NodeList nodeList,String name) {
		if (nodeList != null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();
				if (name.equals(nodeName)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * One property condition as read from a filterproperty element; any field may be null, and
	 * makeStatement skips entries with no name. Being an inner class, each instance belongs to a
	 * FilterData.
	 */
	public class filterPropTypeData {
		public String propName;
		public String propType;
		public String operator;
		public String join;
		public String value;
		public boolean beginClause;
		public boolean endClause;
	}

	/**
	 * Full-text criteria: the search text, the join to the property clause (or selects an outer
	 * join) and the scope, such as any or near.
	 */
	public class contentData {
		public String contentstring;
		public String join;
		public String searchscope;
	}

	/**
	 * Class restriction; includesubclasses is compared to YES ignoring case, and join links it to
	 * the property clause.
	 */
	public class filterClassData {
		public String classname;
		public String join;
		public String includesubclasses;
	}
	
}
