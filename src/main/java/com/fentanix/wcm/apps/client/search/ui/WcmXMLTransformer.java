package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.toolkit.util.CBRSearchTerm;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.CBRSearchParser;
import com.fentanix.wcm.toolkit.util.CBRSearchType;
import com.fentanix.wcm.toolkit.util.CBRSearchXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Converts between a storedsearch XML DOM and the editing state held in the members. The read
 * methods fill the members from the DOM, rewriteDocument builds a fresh DOM from the members, and
 * toString serializes it. Where and content clauses are held as DOM nodes, while folders,
 * libraries, subclasses and select properties are held as Java objects.
 */
public class WcmXMLTransformer {

    /**
     * DTD_VER and SEARCHOBJ_VER are written into the version element. PROD_NAME and PROD_VER are
     * written into the product element.
     */
    private static final String DTD_VER = "3.0";
    private static final String SEARCHOBJ_VER = "3";
    private static final String PROD_NAME = "Search Designer";
    private static final String PROD_VER = "3.0";
    private static final String NAMESPACE = "http://fentanix.com/namespaces/wcm/apps/1.0";
    /**
     * This is kept as a string because it is written and read as an XML attribute unchanged.
     */
    private static final String DEF_MAXRESULTS = "100";
    private static final String DEF_FROMCLAUSE = "Document";
    private static final String XML_HEADER = "<?xml version=\"1.0\"?>\r\n";

    // XML tags
    public static final String SEARCH = "search";
    public static final String TEMPLATE = "template";
    private static final String ALIGNMENT = "alignment";
    private static final String ALL = "all";
    private static final String ALLVERSIONS = "allversions";
    private static final String AND = "and";
    private static final String ANY = "any";
    private static final String BASE64 = "base64";
    private static final String CHOICEID = "choiceId";
    private static final String CLASS = "class";
    private static final String COMMON = "common";
    private static final String COMMONPLACEHOLDER = "commonplaceholder";
    private static final String CONTENT = "content";
    private static final String CONTENTSUMMARY = "contentsummary";
    private static final String CURRENTVERSION = "currentversion";
    private static final String CUSTOMOBJECT = "customobject";
    private static final String DATAENCODING = "dataencoding";
    private static final String DATATYPE = "datatype";
    private static final String DOCUMENT = "document";
    private static final String DTD = "dtd";
    private static final String EDITPROPERTY = "editproperty";
    private static final String EQ = "eq";
    private static final String FALSE = "false";
    private static final String FOLDER = "folder";
    private static final String FOLDERS = "folders";
    private static final String FROM = "from";
    private static final String FULLOUTER = "fullouter";
    private static final String GROUPACTION = "groupaction";
    private static final String GT = "gt";
    private static final String GTE = "gte";
    private static final String HASCHOICELIST = "haschoices";
    private static final String HASMARKINGS = "hasmarkings";
    private static final String ID = "id";
    private static final String INNER = "inner";
    private static final String INTERSECTION = "intersection";
    private static final String IN_ZONE = "in zone";
    private static final String ISDEFINED = "isdefined";
    private static final String ISNOTDEFINED = "isnotdefined";
    private static final String ISNOTNULL = "isnotnull";
    private static final String ISNULL = "isnull";
    private static final String ITEMID = "itemid";
    private static final String JOINTYPE = "jointype";
    private static final String LEFT = "left";
    private static final String LIBRARIES = "objectstores";
    private static final String LIBRARY = "objectstore";
    private static final String LIKE = "like";
    private static final String LITERAL = "literal";
    private static final String LT = "lt";
    private static final String LTE = "lte";
    private static final String MAXRECORDS = "maxrecords";
    private static final String MERGEOPTION = "mergeoption";
    private static final String NAME = "name";
    private static final String NEAR = "near";
    private static final String NEARITEMS = "nearitems";
    private static final String NEQ = "neq";
    private static final String NONE = "none";
    private static final String NOTLIKE = "notlike";
    private static final String IN = "in";
    private static final String OBJECTTYPE = "objecttype";
    private static final String OPTIONS = "options";
    private static final String OR = "or";
    private static final String PARAGRAPH = "paragraph";
    private static final String PATHNAME = "pathname";
    private static final String PRODUCT = "product";
    private static final String PROPDESC = "propdesc";
    private static final String RANK = "rank";
    private static final String RELEASEDVERSION = "releasedversion";
    private static final String SEARCHALLVERSIONS = "searchallversions";
    private static final String SEARCHCLAUSES = "searchclauses";
    private static final String SEARCHCLAUSE = "searchclause";
    private static final String SEARCHCRITERIA = "searchcriteria";
    private static final String SEARCHOBJECT = "searchobject";
    private static final String SEARCHSPEC = "searchspec";
    private static final String SEARCHSUBFOLDERS = "searchsubfolders";
    private static final String SEARCHTYPE = "searchtype";
    private static final String SELECT = "select";
    private static final String SELECTPROP = "selectprop";
    private static final String SELECTPROPALL = "selectpropall";
    private static final String SELECTPROPS = "selectprops";
    private static final String SENTENCE = "sentence";
    private static final String SHOWANDORCONDITIONS = "showandorconditions";
    private static final String SHOWMAXRECORDS = "showmaxrecords";
    private static final String SHOWOPERATORS = "showoperators";
    private static final String SORTORDER = "sortorder";
    private static final String SORTLEVEL = "sortlevel";
    private static final String STOREDSEARCH = "storedsearch";
    private static final String SUBCLASS = "subclass";
    private static final String SUBCLASSES = "subclasses";
    private static final String SYMNAME = "symname";
    private static final String TRUE = "true";
    private static final String TYPEBINARY = "typebinary";
    private static final String TYPEBOOLEAN = "typeboolean";
    private static final String TYPEDATE = "typedate";
    private static final String TYPEDOUBLE = "typedouble";
    private static final String TYPEGUID = "typeguid";
    private static final String TYPELONG = "typelong";
    private static final String TYPEOBJECT = "typeobject";
    private static final String TYPESTRING = "typestring";
    private static final String UNION = "union";
    private static final String VERSION = "version";
    private static final String VERSIONSELECTION = "versionselection";
    private static final String VIEW = "view";
    private static final String VQL = "vql";
    private static final String WHERE = "where";
    private static final String WHEREPROP = "whereprop";
    private static final String XMLNS = "xmlns";

    // Integer symbolic names for the WHERE clause nodes from each of the FROM clauses
    private static final int COMMON_CLAUSE = 0;
    /**
     * These are the return values of readFromClause and the clauseType arguments of the writers.
     * -1 means an unknown from class.
     */
    private static final int DOCUMENT_CLAUSE = 1;
    private static final int FOLDER_CLAUSE = 2;
    private static final int CUSTOMOBJECT_CLAUSE = 3;

    // The org.w3c.dom.Document object used by this class to store the XML info
    private Document document = null;

    // A mapping of the item ids already handed out
    private HashMap idMap = null;

    // Toplevel storedSearch node
    private Node rootNode = null;
    private NodeList m_topLevelNodeList = null;

    // Node lists for searchCriteria and searchClauses
    private NodeList m_searchCriteriaNodeList = null;
    private NodeList m_searchClausesNodeList = null;

    // Declare data members to hold the extra info for the SearchSpec node
    private WcmSearchOptionsRec m_searchOptions = new WcmSearchOptionsRec();

    // Vector of search object stores
    private Vector m_libraries = null;

    // Vector of search folders
    private Vector m_folders = null;

    // Vector of subclasses
    private Vector m_subClasses = null;

    // Hold the searchType
    private String m_searchType = SEARCH;
    private String m_version = DTD_VER;
    private String m_maxResults = DEF_MAXRESULTS;

    // The selectClause is a vector of column headers containing the properties to display
    private Vector m_selectClause = null;

    // The fromClause is an array of the following format,
    // indicating the object types to search:
    //    index 0 represents documents
    //    index 1 represents folders
    //    index 2 represents custom objects
    //    TRUE means the corresponding type in included
    private boolean[] m_fromClause = new boolean[3];

    // WHERE clauses
    private Node m_commonWhereClause = null;
    private Node m_documentWhereClause = null;
    private Node m_folderWhereClause = null;
    private Node m_customObjWhereClause = null;

    // content node
    private Node m_contentClause = null;

    // Hold the namespace of the XML storedsearch
    private String m_namespace = NAMESPACE;

    // The frame to which this object belongs
    private Frame m_parentFrame = null;

	// Set when a contentsummary select property has been found
	private boolean m_foundContentSummary = false;

	/**
	 * This is set by getCVLID for the condition being written and read back by getMarkingsInfo, so
	 * it carries state from one call to the next.
	 */
	private boolean m_hasMarkingSet = false;
    
    /**
     * This selects the content element names, VERITY or another type, when a content clause is
     * built.
     */
    private CBRSearchType cbrSearchType;
	public WcmXMLTransformer(Frame pframe, CBRSearchType cbrSearchType)
	{
        this.cbrSearchType = cbrSearchType;
		try
		{
			// Save the frame
			m_parentFrame = pframe;
			
			// Retrieve & format the DOM doc containing storedsearch XML
			document = WcmXMLUtil.getNewDocument();
			// This builds an empty storedsearch tree from the default member values and then reads
			// it back, so the members and the DOM start in agreement. With m_fromClause all false
			// and no libraries or folders, the tree has no search clauses and no objectstore
			// entries.
			rewriteDocument();

			// This is assigned after rewriteDocument, so any ids reserved while the empty tree was
			// built are forgotten.
			idMap = new HashMap(25);

			// Get the child nodes of the toplevel storedSearch node
			rootNode = document.getDocumentElement();
			NodeList nodeList = null;
			nodeList = rootNode.getChildNodes();
	
			// Extract searchspec node
			Node searchSpecNode = getNodeNamed(nodeList, SEARCHSPEC);
	
			// Get the list of sub-nodes which are children of the searchSpec
			m_topLevelNodeList = searchSpecNode.getChildNodes();
		
			// Extract the searchCriteria node from the searchSpec node
			Node searchCriteriaNode = getNodeNamed(m_topLevelNodeList, SEARCHCRITERIA);
			m_searchCriteriaNodeList = searchCriteriaNode.getChildNodes();
			
			// Call the read methods to set the state
			readAllData();
		}
		catch (Exception e)
		{
			// Any failure here is only printed, so the object can be left with null node lists.
			System.out.println("Error in constructor: " + e.getMessage());
		}
	}

	public WcmXMLTransformer(FileInputStream fileInputStream, Frame pframe, CBRSearchType defaultCBRSearchType)
		throws Exception
	{
		// The caller keeps ownership of the stream. Nothing in this class closes it.
		this(new InputSource(fileInputStream), pframe, defaultCBRSearchType);
	}

	public WcmXMLTransformer(InputStream inputStream, Frame pframe, CBRSearchType defaultCBRSearchType)
		throws Exception
	{
		this(new InputSource(inputStream), pframe, defaultCBRSearchType);
	}

	/**
	 * The input must have a searchspec child of the root and a searchcriteria child of that. If
	 * either is missing, getNodeNamed returns null and the following getChildNodes call throws.
	 */
	public WcmXMLTransformer(InputSource inputSource, Frame pframe, CBRSearchType defaultCBRSearchType)
		throws Exception
	{
		// Save the frame
		m_parentFrame = pframe;
				
		// Retrieve & format the DOM doc containing storedsearch XML
		document = WcmXMLUtil.getDocumentFromInputSource(inputSource);
		idMap = new HashMap(25);

		// Get the child nodes of the toplevel storedSearch node
		rootNode = document.getDocumentElement();
		NodeList nodeList = null;
		nodeList = rootNode.getChildNodes();
		
		// Extract searchspec node
		Node searchSpecNode = getNodeNamed(nodeList, SEARCHSPEC);
		
		// Get the list of sub-nodes which are children of the searchSpec
		m_topLevelNodeList = searchSpecNode.getChildNodes();
			
		// Extract the searchCriteria node from the searchSpec node
		Node searchCriteriaNode = getNodeNamed(m_topLevelNodeList, SEARCHCRITERIA);
		m_searchCriteriaNodeList = searchCriteriaNode.getChildNodes();
			
		// Call the read methods to set the state
		readAllData();
		if (m_contentClause != null)
		{
			// The constructor picks the search type from the loaded XML. A content element gives
			// CASCADE, and a veritycontent element gives VERITY. Only when the file has no content
			// clause is the caller's default used.
			cbrSearchType = m_contentClause.getNodeName().equals(CONTENT) ? CBRSearchType.CASCADE : CBRSearchType.VERITY;
		}
		else
		{
			cbrSearchType = defaultCBRSearchType;
		}
	}

	public void setCBRSearchType(CBRSearchType cbrSearchType)
	{
		this.cbrSearchType = cbrSearchType;
	}
	public CBRSearchType getCBRSearchType()
	{
		return cbrSearchType;
	}

	/**
	 * Returns newKey if it is free, otherwise the next higher free integer, and reserves it. For
	 * example, with 7 and 8 already taken, a request for 7 returns 9. Keys are stored as decimal
	 * strings. A reserved id stays taken for the life of idMap, which rewriteDocument never
	 * clears, so writing the same items a second time gives them new ids.
	 */
	private Integer getUniqueID(Integer newKey)
	{
		int key = newKey.intValue();
		if ( idMap == null )
			idMap = new HashMap(25);

		// Make sure that the key isn't already in use
		boolean unique = false;
		while ( !unique )
		{
			// The map is probed linearly, one key at a time.
			if ( idMap.containsKey("" + key) )
				key++;
			else
			{
				idMap.put("" + key, "" + key);
				unique = true;
			}
		}

		return new Integer(key);
	}

    /**
     * Returns the StoredSearch XML as a String
     */
    public String toString()
    {
		try
		{
			// Dump the XML to a String
			StringWriter xmlStringWriter = new StringWriter();

			// Add the XML Header
			xmlStringWriter.write(XML_HEADER);

			// The XML declaration is written by hand ahead of the tree.
			WcmXMLUtil.writeXML(xmlStringWriter, document);

			// Convert StringWriter to a new String
			return xmlStringWriter.toString();
		}
		catch (Exception e)
		{
			// Any serialization failure makes toString return null.
			return null;
		}
    }


    /**
     * read the document and cache it as the storedsearch XML is manipulated.
     */
    public void readAllData()
    {
    	try 
    	{
			// The order matters. readSearchType and readSearchClauses must come before
			// readSearchOptions: the latter checks getSearchType for template options and reads
			// content options from m_contentClause. An exception in any step skips all the steps
			// after it.
			readFolders();
			readLibraries();
			readSearchType();
			readMaxResults();
			readNamespace();
			readVersion();
			readSearchClauses();
			readSearchOptions();
		} 
		catch (Exception e) 
		{
			System.out.println("Failed to read the XML file: " + e.getMessage());
		}
    }


	/**
	 * Read the searchClauses node, containing all the SELECT FROM WHERE nodes
	 */
	public void readSearchClauses()
	{
		// Default storage
		Node node = null;
		
		try
		{
			// Extract the searchClauses node from the searchCriteria node
	    	Node searchClausesNode = getNodeNamed(m_searchCriteriaNodeList, SEARCHCLAUSES);
	    	m_searchClausesNodeList = searchClausesNode.getChildNodes();
			// The select and subclass vectors are rebuilt on every read. Select properties from
			// all search clauses are appended into the one vector. Where and content fields are
			// overwritten only for clauses present in the XML, and the others keep their earlier
			// values.
			m_selectClause = new Vector();
			m_subClasses = new Vector();
			
			// Get all the searchClause nodes from searchClauses
			for (int i=0; i<m_searchClausesNodeList.getLength(); i++)
			{
				node = m_searchClausesNodeList.item(i);
				
				// Search clause elements are matched case-insensitively here. Child elements found
				// through getNodeNamed must match exactly.
				if (WcmString.compareIgnoreCase(node.getNodeName(), SEARCHCLAUSE) == 0)
				{
					// Read the fromClause
					int type = readFromClause(node);
					switch (type)
					{
						case COMMON_CLAUSE:
							readSelectClause(node);
							m_commonWhereClause = readWhereClause(node);
							break;
							
						case DOCUMENT_CLAUSE:
							// Read the selectClause, whereClause, and contentClause
							readSelectClause(node);
							m_documentWhereClause = readWhereClause(node);
							readContentClause(node);
							// m_fromClause index 0 is documents, 1 is folders and 2 is custom
							// objects. Each index is the clause constant minus one. Flags are only
							// ever set to true here, never cleared.
							m_fromClause[0]=true;
							readSubClasses(node);
							break;
		
						case FOLDER_CLAUSE:
							// Read the selectClause and whereClause
							readSelectClause(node);
							m_folderWhereClause = readWhereClause(node);
							m_fromClause[1]=true;
							readSubClasses(node);
							break;
						
						case CUSTOMOBJECT_CLAUSE:
							// Read the selectClause and whereClause
							readSelectClause(node);
							m_customObjWhereClause = readWhereClause(node);
							m_fromClause[2]=true;
							readSubClasses(node);
							break;
		
						// An unrecognized from class ends the read, and clauses after it are not
						// processed.
						default:
							// Stop reading at an unknown from clause
							return;
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception in one clause also ends the loop, so later clauses are not read.
			System.out.println("Failed to read the Search Clauses: " + e.getMessage());
		}
	}



    ////////////////////////////////////////////////////////////////////////////////
    // Methods to write a new XML doc from the existing data
    //
    
    
    /**
     * Builds an XML storedsearch doc from whatever data exists at the moment in the members
     *
     */
    public void rewriteDocument()
    {
		// This replaces the whole tree with storedsearch → version, product, searchspec.
		// versionSelection 0..3 is written as none, currentversion, releasedversion or
		// allversions. Any other value writes no versionselection attribute, and readSearchOptions
		// then falls back to searchallversions, which is absent here, and so reads 2.
		Node attrNode = null;
		NamedNodeMap al = null;
    	
    	// The previous root is detached first, because a DOM document may hold only one document
    	// element. Where and content nodes held in the members are moved into the new tree later,
    	// so they survive the detach.
    	if (rootNode != null)
    		document.removeChild(rootNode);
    			
    	// Add topLevel storedSearch node plus attrs
    	rootNode = document.createElement(STOREDSEARCH);
    	document.appendChild(rootNode);
    	
    	// Add the namespace attr
    	setNodeAttribute(rootNode, XMLNS, NAMESPACE);
    	
    	// Add some space between storedSearch node and version node
        rootNode.appendChild(document.createTextNode("\n"));
		        	
    	// Create version node
    	Node versionNode = createNodeNamed(rootNode, VERSION);
    	setNodeAttribute(versionNode, DTD, DTD_VER);
    	setNodeAttribute(versionNode, SEARCHOBJECT, SEARCHOBJ_VER);

    	// Create the product node, which lists product info
    	Node productNode = createNodeNamed(rootNode, PRODUCT);
    	setNodeAttribute(productNode, NAME, PROD_NAME);
    	setNodeAttribute(productNode, VERSION, PROD_VER);

    	// Create searchspec node
    	Node searchSpecNode = createNodeNamed(rootNode, SEARCHSPEC);
   	
    	// Add the attr to the searchspec node for versionSelection
    	if (m_searchOptions.m_versionSelection == 0)
    		setNodeAttribute(searchSpecNode, VERSIONSELECTION, NONE);		
    	else if (m_searchOptions.m_versionSelection == 1)
    		setNodeAttribute(searchSpecNode, VERSIONSELECTION, CURRENTVERSION);   	 		
    	else if (m_searchOptions.m_versionSelection == 2)
    		setNodeAttribute(searchSpecNode, VERSIONSELECTION, RELEASEDVERSION); 									
    	else if (m_searchOptions.m_versionSelection == 3) 
    		setNodeAttribute(searchSpecNode, VERSIONSELECTION, ALLVERSIONS);     												
    	
        // Add some space between searchspec node and searchtype node
        searchSpecNode.appendChild(document.createTextNode("\n"));
		        	    
    	// Create searchtype node
    	writeSearchType(searchSpecNode);
    	
    	// Create the objectstores node
    	writeLibraries(searchSpecNode);

    	// Create searchclauses node
    	writeSearchClauses(searchSpecNode);
    	    	
    	// Add options node
    	Node optionsNode = createNodeNamed(searchSpecNode, OPTIONS);

		// add maxrecords attribute to options node
		setNodeAttribute(optionsNode, MAXRECORDS, m_maxResults);
    }

    
    /**
     * Adds the searchType portion of the node tree under the specified parent node
     *
     * @param parentNode  the searchspec node to which the searchtype node will be added
     */
    private void writeSearchType(Node parentNode)
    {
    	Node searchNode = null;
    	
    	// Create searchtype node
    	Node searchTypeNode = createNodeNamed(parentNode, SEARCHTYPE);
        
        // Add some space inside the searchtype node
        searchTypeNode.appendChild(document.createTextNode("\n"));

        // Any search type other than template, in any case, including an empty one, is written as
        // search.
        if (WcmString.compareIgnoreCase(m_searchType, TEMPLATE) == 0) {
         	searchNode = createNodeNamed(searchTypeNode, TEMPLATE);
         	setNodeAttribute(searchNode, SHOWOPERATORS, new Boolean(m_searchOptions.m_showOperators).toString());
         	setNodeAttribute(searchNode, SHOWMAXRECORDS, new Boolean(m_searchOptions.m_showMaxReturned).toString());
         	setNodeAttribute(searchNode, SHOWANDORCONDITIONS, new Boolean(m_searchOptions.m_showLogicalOperators).toString());
        } else {
         	searchNode = createNodeNamed(searchTypeNode, SEARCH);
        }
    }

    
	/**
	 * Adds the libraries portion of the node tree under the specified parent node
	 *
	 * @param parentNode  the searchspec node to which the objectstores and objectstore nodes will be added
	 */
	private void writeLibraries(Node parentNode)
	{
		// mergeoption is union when m_searchOptions.m_union is true and intersection otherwise.
		// readSearchOptions maps it back the same way.
		Node libraryNode = null;

		// Add the objectstores node under the searchspec node
		Node librariesNode = createNodeNamed(parentNode, LIBRARIES);

		// Add some space between objectstores node and first objectstore node
		librariesNode.appendChild(document.createTextNode("\n"));

		// set the mergeoption attribute
		if (m_searchOptions.m_union)
			setNodeAttribute(librariesNode, MERGEOPTION, UNION);
		else
			setNodeAttribute(librariesNode, MERGEOPTION, INTERSECTION);

		// Loop through the vector of libraries and add them
		if (m_libraries != null)
		{
			Iterator it = m_libraries.iterator();
			while(it.hasNext())
			{
				Object libObj = it.next();
				// The vector may hold WcmSearchLibrary or VerboseLibrary entries. Any other type
				// is skipped with a console message and writes no objectstore element.
				if(libObj instanceof WcmSearchLibrary)
				{
					WcmSearchLibrary sLib = (WcmSearchLibrary)libObj;
					if(sLib != null)
					{
						// Add the objectstore node under the objectstores node
						libraryNode = createNodeNamed(librariesNode, LIBRARY);

						// Set the ID attr
						WcmXMLEncode.XmlEncodeResult encodeId = WcmXMLEncode.encodeForXml(sLib.getId(), null);
						setNodeAttribute(libraryNode, ID, encodeId.outString);

						// Set the Name attr
						WcmXMLEncode.XmlEncodeResult encodeName = WcmXMLEncode.encodeForXml(sLib.getName(), null);
						setNodeAttribute(libraryNode, NAME, encodeName.outString);
					}
				}
				else if(libObj instanceof VerboseLibrary)
				{
					VerboseLibrary vLib = (VerboseLibrary)libObj;
					if(vLib != null)
					{
						// Add the objectstore node under the objectstores node
						libraryNode = createNodeNamed(librariesNode, LIBRARY);

						// Set the ID attr
						WcmXMLEncode.XmlEncodeResult encodeId = WcmXMLEncode.encodeForXml(vLib.getId(), null);
						setNodeAttribute(libraryNode, ID, encodeId.outString);

						// Set the Name attr
						WcmXMLEncode.XmlEncodeResult encodeName = WcmXMLEncode.encodeForXml(vLib.getName(), null);
						setNodeAttribute(libraryNode, NAME, encodeName.outString);
					}
				}
				else
				{
					System.out.println("WcmXMLTransformer::writeLibraries():  Unknown object store type");
				}
			}
		}
	}



    /**
     * Adds the searchClause portion of the node tree under the specified parent node
     *
     * @param parentNode  the searchspec node to which the searchclause node will be added
     */
    private void writeSearchClauses(Node parentNode)
    {
		// Create searchCriteria and folders nodes
		Node searchCriteriaNode = createNodeNamed(parentNode, SEARCHCRITERIA);
		searchCriteriaNode.appendChild(document.createTextNode("\n"));
		writeFoldersNode(searchCriteriaNode);

		// Create searchclauses node
		Node searchClausesNode = createNodeNamed(searchCriteriaNode, SEARCHCLAUSES);
		// Clauses are written in the order common, document, folder, custom object. The common
		// clause appears only when it has a where clause, and it has no select node. The other
		// three depend only on m_fromClause and are written with or without a where clause.
		searchClausesNode.appendChild(document.createTextNode("\n"));

		// Create search clause nodes for each criteria type (common, document, folder, custom object)
		if (m_commonWhereClause != null)
		{
			Node searchClauseNode = createNodeNamed(searchClausesNode, SEARCHCLAUSE);
			searchClauseNode.appendChild(document.createTextNode("\n"));
			writeCommonFromNode(searchClauseNode);
			writeCommonWhereNode(searchClauseNode);
		}

		// Both branches write the same child order: select, from, where (only if present),
		// content, then subclasses.
		if (m_documentWhereClause != null && m_fromClause[0] == true)
		{
			Node searchClauseNode = createNodeNamed(searchClausesNode, SEARCHCLAUSE);
			searchClauseNode.appendChild(document.createTextNode("\n"));
			writeDocumentSelectNode(searchClauseNode);
			writeDocumentFromNode(searchClauseNode);
			writeDocumentWhereNode(searchClauseNode);
			writeContentNode(searchClauseNode);
			writeDocumentSubClassesNode(searchClauseNode);
		}
		else if (m_fromClause[0] == true)
		{
			Node searchClauseNode = createNodeNamed(searchClausesNode, SEARCHCLAUSE);
			searchClauseNode.appendChild(document.createTextNode("\n"));
			writeDocumentSelectNode(searchClauseNode);
			writeDocumentFromNode(searchClauseNode);
			writeContentNode(searchClauseNode);
			writeDocumentSubClassesNode(searchClauseNode);
		}

		if (m_folderWhereClause != null && m_fromClause[1] == true)
		{
			Node searchClauseNode = createNodeNamed(searchClausesNode, SEARCHCLAUSE);
			searchClauseNode.appendChild(document.createTextNode("\n"));
			writeFolderSelectNode(searchClauseNode);
			writeFolderFromNode(searchClauseNode);
			writeFolderWhereNode(searchClauseNode);
			writeFolderSubClassesNode(searchClauseNode);
		}
		else if (m_fromClause[1] == true)
		{
			Node searchClauseNode = createNodeNamed(searchClausesNode, SEARCHCLAUSE);
			searchClauseNode.appendChild(document.createTextNode("\n"));
			writeFolderSelectNode(searchClauseNode);
			writeFolderFromNode(searchClauseNode);
			writeFolderSubClassesNode(searchClauseNode);
		}

		if (m_customObjWhereClause != null && m_fromClause[2] == true)
		{
			Node searchClauseNode = createNodeNamed(searchClausesNode, SEARCHCLAUSE);
			searchClauseNode.appendChild(document.createTextNode("\n"));
			writeCustomObjSelectNode(searchClauseNode);
			writeCustomObjFromNode(searchClauseNode);
			writeCustomObjWhereNode(searchClauseNode);
			writeCustomObjSubClassesNode(searchClauseNode);
		}
		else if (m_fromClause[2] == true)
		{
			Node searchClauseNode = createNodeNamed(searchClausesNode, SEARCHCLAUSE);
			searchClauseNode.appendChild(document.createTextNode("\n"));
			writeCustomObjSelectNode(searchClauseNode);
			writeCustomObjFromNode(searchClauseNode);
			writeCustomObjSubClassesNode(searchClauseNode);
		}
	}


	 /**
	 * Adds the select portion of the node tree under the specified parent node
	 *
	 * @param parentNode  the searchclause node to which the select node will be added
	 */
	private void writeDocumentSelectNode(Node parentNode)
	{
		int nodeCount = 0;
		
		Node selectNode = createNodeNamed(parentNode, SELECT);
		selectNode.appendChild(document.createTextNode("\n"));

		// Loop through the vector of select props and add them all in
		if ((m_selectClause == null || m_selectClause.size() == 0)
	 			&& (m_searchOptions.m_docSummary == false))
	 		createNodeNamed(selectNode, SELECTPROPALL);
		else
		{
			Node selectPropsNode = null;
			
			// When m_docSummary is true and the list is empty, this branch writes selectpropall as
			// well, through the nodeCount check below.
			if (m_selectClause != null)
			{
				for (Iterator it = m_selectClause.iterator(); it.hasNext();)
				{
					WcmColumnHeader item = (WcmColumnHeader)it.next();
					
					// This keeps properties whose description says document (1) or common (0).
					// Headers with no description are kept too and stamped as documents. Headers
					// with no property name are always dropped.
					if ((item != null) && (item.getPropertyName() != null) && (item.getPropertyDescription() != null) && ((item.getPropertyDescription().getObjType() == BaseObject.TYPE_DOCUMENT)||(item.getPropertyDescription().getObjType() == 0)))
					{
						if (selectPropsNode == null)
						{
							selectPropsNode = createNodeNamed(selectNode, SELECTPROPS);
							selectPropsNode.appendChild(document.createTextNode("\n"));
						}
						
						// Increment the node counter
						nodeCount++;
						
						writeSelectPropNode(selectPropsNode, item);
					}
					else if ((item != null) && (item.getPropertyName() != null) && (item.getPropertyDescription() == null))
					{	
						if (selectPropsNode == null)
						{
							selectPropsNode = createNodeNamed(selectNode, SELECTPROPS);
							selectPropsNode.appendChild(document.createTextNode("\n"));
						}
						// Increment the node counter
						nodeCount++;
						
						// This stamps the shared header with the document type when it has no
						// description. The same m_selectClause is used by all three select
						// writers, so the last clause written leaves its type on the item.
						item.setObjType(BaseObject.TYPE_DOCUMENT);
						writeSelectPropNode(selectPropsNode, item);
					}
				}
			}
			
			// Create a select props all node if there were no valid select props
			if (nodeCount == 0)
				createNodeNamed(selectNode, SELECTPROPALL);
		}
	}

	 /**
	 * Adds the select portion of the node tree under the specified parent node
	 *
	 * @param parentNode  the searchclause node to which the select node will be added
	 */
	private void writeFolderSelectNode(Node parentNode)
	{
		int nodeCount = 0;
		
		Node selectNode = createNodeNamed(parentNode, SELECT);
		selectNode.appendChild(document.createTextNode("\n"));

		// Loop through the vector of select props and add them all in
		if ((m_selectClause == null || m_selectClause.size() == 0)
	 			&& (m_searchOptions.m_docSummary == false))
	 		createNodeNamed(selectNode, SELECTPROPALL);
		else
		{
			Node selectPropsNode = null;
			
			if (m_selectClause != null)
			{
				for (Iterator it = m_selectClause.iterator(); it.hasNext();)
				{
					WcmColumnHeader item = (WcmColumnHeader)it.next();
					
					// This keeps properties of the folder type (2) or common type (0), plus
					// headers with no description.
					if ((item != null) && (item.getPropertyName() != null) && (item.getPropertyDescription() != null) && ((item.getPropertyDescription().getObjType() == BaseObject.TYPE_FOLDER)||(item.getPropertyDescription().getObjType() == 0)))
					{
						if (selectPropsNode == null)
						{
							selectPropsNode = createNodeNamed(selectNode, SELECTPROPS);
							selectPropsNode.appendChild(document.createTextNode("\n"));
						}
						
						// Increment the node counter
						nodeCount++;
						
						writeSelectPropNode(selectPropsNode, item);
					}
					else if ((item != null) && (item.getPropertyName() != null) && (item.getPropertyDescription() == null))
					{	
						if (selectPropsNode == null)
						{
							selectPropsNode = createNodeNamed(selectNode, SELECTPROPS);
							selectPropsNode.appendChild(document.createTextNode("\n"));
						}
						// Increment the node counter
						nodeCount++;
						
						// This stamps the shared header with the folder type. A later select
						// writer may overwrite it.
						item.setObjType(BaseObject.TYPE_FOLDER);
						writeSelectPropNode(selectPropsNode, item);
					}
				}
			}
			
			// Create a select props all node if there were no valid select props
			if (nodeCount == 0)
				createNodeNamed(selectNode, SELECTPROPALL);
		}
	}

	

	 /**
	 * Adds the select portion of the node tree under the specified parent node
	 *
	 * @param parentNode  the searchclause node to which the select node will be added
	 */
	private void writeCustomObjSelectNode(Node parentNode)
	{
		int nodeCount = 0;
		
		Node selectNode = createNodeNamed(parentNode, SELECT);
		selectNode.appendChild(document.createTextNode("\n"));

		// Loop through the vector of select props and add them all in
		if ((m_selectClause == null || m_selectClause.size() == 0)
	 			&& (m_searchOptions.m_docSummary == false))
	 		createNodeNamed(selectNode, SELECTPROPALL);
		else
		{
			Node selectPropsNode = null;
			
			if (m_selectClause != null)
			{
				for (Iterator it = m_selectClause.iterator(); it.hasNext();)
				{
					WcmColumnHeader item = (WcmColumnHeader)it.next();

					// This keeps properties of the custom object type (15) or common type (0),
					// plus headers with no description.
					if ((item != null) && (item.getPropertyName() != null) && (item.getPropertyDescription() != null) && ((item.getPropertyDescription().getObjType() == BaseObject.TYPE_CUSTOMOBJECT)||(item.getPropertyDescription().getObjType() == 0)))
					{
						if (selectPropsNode == null)
						{
							selectPropsNode = createNodeNamed(selectNode, SELECTPROPS);
							selectPropsNode.appendChild(document.createTextNode("\n"));
						}
						
						// Increment the node counter
						nodeCount++;
						
						writeSelectPropNode(selectPropsNode, item);
					}
					else if ((item != null) && (item.getPropertyName() != null) && (item.getPropertyDescription() == null))
					{	
						if (selectPropsNode == null)
						{
							selectPropsNode = createNodeNamed(selectNode, SELECTPROPS);
							selectPropsNode.appendChild(document.createTextNode("\n"));
						}
						// Increment the node counter
						nodeCount++;
						
						// This stamps the shared header with the custom object type. It is the
						// last writer in writeSearchClauses, so its value is the one that remains
						// when this clause is written.
						item.setObjType(BaseObject.TYPE_CUSTOMOBJECT);
						writeSelectPropNode(selectPropsNode, item);
					}
				}
			}
			
			// Create a select props all node if there were no valid select props
			if (nodeCount == 0)
				createNodeNamed(selectNode, SELECTPROPALL);
		}
	}

	

	
	/**
	 * Adds a single selectProp node under the specified select props node
	 *
	 * @param parentNode  the select prop node's parent node
	 */
	private void writeSelectPropNode(Node parentNode, WcmColumnHeader item)
	{
		try
		{
			Node propNode = createNodeNamed(parentNode, SELECTPROP);
			
			// Add the nodes attribute
			int itemID = item.getItemId();
			// The header's own item id is only a starting point. The written id may be higher if
			// that id was already handed out.
			setNodeAttribute(propNode, ITEMID, getUniqueID(new Integer(itemID)).toString());

			// Set the object type
			if (item.getPropertyDescription() == null)
				setNodeAttribute(propNode, OBJECTTYPE, makeObjectType(item.getObjType()));
			else
				setNodeAttribute(propNode, OBJECTTYPE, makeObjectType(item.getPropertyDescription()));
			
			if (item.getPropertyName() != null)
				setNodeAttribute(propNode, SYMNAME, item.getPropertyName());
			if (item.getPropertyLabel() != null)
				setNodeAttribute(propNode, NAME, item.getPropertyLabel());
			if (item.getXMLAlignment() != null)
				setNodeAttribute(propNode, ALIGNMENT, item.getXMLAlignment());
			if (item.getXMLOrder() != null)
				setNodeAttribute(propNode, SORTORDER, item.getXMLOrder());
			
			// Always write the sortLevel, so that rearranged properties are properly synched
			setNodeAttribute(propNode, SORTLEVEL, new Integer(item.getSortPriority()).toString());
		}
		catch (Exception e)
		{
			System.out.println("Error in writeSelectPropNode(): " + e.getMessage());
		}
	}
	

	
	/**
	 * Adds the fromClause node under the specified parent grandparent node
	 *
	 * @param grandparentNode  the whereClause node's grandparent node
	 */
	private void writeFromNode(Node grandparent, int clauseType)
	{
		// Construct the fromClause for the given clause type
		switch (clauseType)
		{
			case COMMON_CLAUSE:
				writeCommonFromNode(grandparent);
				break;
				
			case DOCUMENT_CLAUSE:
				writeDocumentFromNode(grandparent);
				break;
				
			case FOLDER_CLAUSE:
				writeFolderFromNode(grandparent);
				break;

			case CUSTOMOBJECT_CLAUSE:
				writeCustomObjFromNode(grandparent);
				break;
				
			default:
				writeDocumentFromNode(grandparent);
				break;
		}
	}
		
	private void writeCommonFromNode(Node parentNode)
	{
		// Construct the fromClause for the common class
		Node fromNode = createNodeNamed(parentNode, FROM);
		fromNode.appendChild(document.createTextNode("\n"));
		Node classNode = createNodeNamed(fromNode, CLASS);
		setNodeAttribute(classNode, SYMNAME, COMMON);
	}
		
	private void writeDocumentFromNode(Node parentNode)
	{
		// Construct the fromClause for the document class
		Node fromNode = createNodeNamed(parentNode, FROM);
		fromNode.appendChild(document.createTextNode("\n"));
		Node classNode = createNodeNamed(fromNode, CLASS);
		setNodeAttribute(classNode, SYMNAME, DOCUMENT);
	}
		
	private void writeFolderFromNode(Node parentNode)
	{
		// Construct the fromClause for the folder class
		Node fromNode = createNodeNamed(parentNode, FROM);
		fromNode.appendChild(document.createTextNode("\n"));
		Node classNode = createNodeNamed(fromNode, CLASS);
		setNodeAttribute(classNode, SYMNAME, FOLDER);
	}

		
	private void writeCustomObjFromNode(Node parentNode)
	{
		// Construct the fromClause for the custom object class
		Node fromNode = createNodeNamed(parentNode, FROM);
		fromNode.appendChild(document.createTextNode("\n"));
		Node classNode = createNodeNamed(fromNode, CLASS);
		setNodeAttribute(classNode, SYMNAME, CUSTOMOBJECT);
	}

		

	/**
	 * Adds the whereClause node under the specified parent node
	 *
	 * @param parentNode  the whereClause node's parent node
	 */
	private void writeCommonWhereNode(Node parentNode)
	{
		if (m_commonWhereClause != null)
		{
			// appendChild moves the stored node out of wherever it was, including the tree as
			// loaded, so the member and the document share one node rather than a copy.
			parentNode.appendChild(m_commonWhereClause);
			parentNode.appendChild(document.createTextNode("\n"));
		}
	}

	private void writeDocumentWhereNode(Node parentNode)
	{
		if (m_documentWhereClause != null)
		{
			// This moves the stored node into the new tree and does not copy it.
			parentNode.appendChild(m_documentWhereClause);
			parentNode.appendChild(document.createTextNode("\n"));
		}
	}

	private void writeFolderWhereNode(Node parentNode)
	{
		if (m_folderWhereClause != null)
		{
			parentNode.appendChild(m_folderWhereClause);
			parentNode.appendChild(document.createTextNode("\n"));
		}
	}
	
	private void writeCustomObjWhereNode(Node parentNode)
	{
		if (m_customObjWhereClause != null)
		{
			parentNode.appendChild(m_customObjWhereClause);
			parentNode.appendChild(document.createTextNode("\n"));
		}
	}
	
	/**
	* Adds the content node under the specified parent node
	*
	* @param parentNode  the document searchclause node
	*/
	private void writeContentNode(Node parentNode)
	{
		if (m_contentClause != null)
		{
			// This moves the stored content node into the document search clause. It is written
			// only under the document clause.
			parentNode.appendChild(m_contentClause);
			parentNode.appendChild(document.createTextNode("\n"));
		}
	}
	
	/**
	* Adds the folders portion of the node tree under the specified parent node
	*
	* @param parentNode  the searchCriteria node to which the folders node will be added
	*/
	private void writeFoldersNode(Node parentNode)
	{
		if (m_folders != null)
		{
			Node foldersNode = createNodeNamed(parentNode, FOLDERS);
			WcmXMLEncode.XmlEncodeResult encodeId = null;
			WcmXMLEncode.XmlEncodeResult encodeLibName = null;
			String libName = null;
			Node folder = null;
			Node libraryNode = null;
	
			// Loop through the collection of search folders
			for (Iterator it = m_folders.iterator(); it.hasNext();)
			{	
				// The vector must hold only WcmSearchFolder entries. Any other type fails this
				// cast.
				WcmSearchFolder folderItem = (WcmSearchFolder)it.next();
								
				// create the folder Node
				folder = createNodeNamed(foldersNode, FOLDER);
	
				// set the object id attribute
				if (folderItem.getId() != null)
				{
					encodeId = WcmXMLEncode.encodeForXml(folderItem.getId(), null);
					setNodeAttribute(folder, ID, encodeId.outString);
				}
				
				// set the pathname attribute
				setNodeAttribute(folder, PATHNAME, folderItem.getFolder());
								
				// set the itemid attribute
				setNodeAttribute(folder, ITEMID, getUniqueID(new Integer(folderItem.getItemID())).toString());
				
				// set the view attribute
				setNodeAttribute(folder, VIEW, folderItem.getInternalViewStr());

				// set the searchsubfolders attribute
				setNodeAttribute(folder, SEARCHSUBFOLDERS, new Boolean(folderItem.getIncludeSubfolders()).toString());

				// set objectstore
				libName = folderItem.getLibraryName();
				// The library name is written as the id attribute of a nested objectstore element.
				// readFolders reads that id back into the library name. Null or empty names write
				// no element.
				if (libName != null && WcmString.compareIgnoreCase(libName, "") != 0)
				{
					libraryNode = createNodeNamed(folder, LIBRARY);
					encodeLibName = WcmXMLEncode.encodeForXml(libName, null);
					setNodeAttribute(libraryNode, ID, encodeLibName.outString);
				}
			}
	
			// add some space to make things pretty
			foldersNode.appendChild(document.createTextNode("\n"));
		}
	}
	

	
	/**
	 * Adds the document subclasses portion of the node tree under the specified parent node
	 *
	 * @param parentNode  the search clause node 
	 */
	private void writeDocumentSubClassesNode (Node parentNode)
	{
		// Each writer walks the full subclass list and keeps only the classes whose InstanceType
		// matches its clause. The subclasses element is written even when no class matches.
		if (m_subClasses != null)
		{
			Node subClassesNode = createNodeNamed(parentNode, SUBCLASSES);
			Node subClass = null;
	
			// Loop through the collection of subClasses
			for (Iterator it = m_subClasses.iterator(); it.hasNext();)
			{
				WcmSubClass classItem = (WcmSubClass)it.next();
	
				try 
				{
					// determine if class is a document class
					int nObjType = -1;
					ClassDescription sCd = classItem.getSingleClassDescription();
					nObjType = sCd.getPropertyIntValue("InstanceType");
											
					// 1 is the document InstanceType, matching the value makeObjectType maps to
					// document.
					if (nObjType == BaseObject.TYPE_DOCUMENT)
					{
						// create the subClass Node
						subClass = createNodeNamed(subClassesNode, SUBCLASS);
			
						// set the ITEMID attribute
						setNodeAttribute(subClass, ITEMID, getUniqueID(new Integer(classItem.getItemId())).toString() );
	
						// set the SYMNAME attribute
						setNodeAttribute(subClass, SYMNAME, classItem.getClassName());
		
						// set the NAME attribute
						setNodeAttribute(subClass, NAME, classItem.getClassLabel());
						
						// set the EDITPROPERTY attribute
						if(classItem.getViewStr().length() > 0)
							setNodeAttribute(subClass, EDITPROPERTY, classItem.getViewStr());
	
						// set the OBJECTTYPE attribute
						setNodeAttribute(subClass, OBJECTTYPE, DOCUMENT);
					}
		
				}
				catch (Exception e) 
				{
					// A class whose description cannot be read is skipped with a message box, and
					// the loop continues with the next class.
					JOptionPane.showMessageDialog(m_parentFrame, new String(WcmResource.s_unknownObjType.toString(classItem.getClassName())));
				}
			}

			// add some space to make things pretty
			subClassesNode.appendChild(document.createTextNode("\n"));
	    }			
	}

	
	/**
		 * Adds the folder subclasses portion of the node tree under the specified parent node
		 *
		 * @param parentNode  the search clause node 
		 */
		private void writeFolderSubClassesNode (Node parentNode)
		{
					
			if (m_subClasses != null)
			{
				Node subClassesNode = createNodeNamed(parentNode, SUBCLASSES);
				Node subClass = null;

					// Loop through the collection of subClasses
					for (Iterator it = m_subClasses.iterator(); it.hasNext();)
					{
						WcmSubClass classItem = (WcmSubClass)it.next();
	
						int nObjType = -1;
						try 
						{
							// determine if class is a folder class
							ClassDescription sCd = classItem.getSingleClassDescription();
							nObjType = sCd.getPropertyIntValue("InstanceType");
					
							// 2 is the folder InstanceType.
							if (nObjType == BaseObject.TYPE_FOLDER)
							{
								// create the subClass Node
								subClass = createNodeNamed(subClassesNode, SUBCLASS);
	
								// set the ITEMID attribute
								setNodeAttribute(subClass, ITEMID, getUniqueID(new Integer(classItem.getItemId())).toString() );
	
								// set the SYMNAME attribute
								setNodeAttribute(subClass, SYMNAME, classItem.getClassName());
		
								// set the NAME attribute
								setNodeAttribute(subClass, NAME, classItem.getClassLabel());

								// set the EDITPROPERTY attribute
								if(classItem.getViewStr().length() > 0)
									setNodeAttribute(subClass, EDITPROPERTY, classItem.getViewStr());
								
								// set the OBJECTTYPE attribute
								setNodeAttribute(subClass, OBJECTTYPE, FOLDER);
							}
						}
						catch (Exception e) 
						{
							JOptionPane.showMessageDialog(m_parentFrame, new String(WcmResource.s_unknownObjType.toString(classItem.getClassName())));
						}

					}

				// add some space to make things pretty
				subClassesNode.appendChild(document.createTextNode("\n"));
			}			
		}




	/**
			 * Adds the custom object subclasses portion of the node tree under the specified parent node
			 *
			 * @param parentNode  the search clause node 
			 */
			private void writeCustomObjSubClassesNode (Node parentNode)
			{
				
				if (m_subClasses != null)
				{
					Node subClassesNode = createNodeNamed(parentNode, SUBCLASSES);
					Node subClass = null;
	
					// Loop through the collection of subClasses
					for (Iterator it = m_subClasses.iterator(); it.hasNext();)
					{
						WcmSubClass classItem = (WcmSubClass)it.next();
		
						int nObjType = -1;
						try 
						{
							// determine if class is a custom object class
							ClassDescription sCd = classItem.getSingleClassDescription();
							nObjType = sCd.getPropertyIntValue("InstanceType");
							
							// 15 is the custom object InstanceType.
							if (nObjType == BaseObject.TYPE_CUSTOMOBJECT)
							{
								// create the subClass Node
								subClass = createNodeNamed(subClassesNode, SUBCLASS);
	
								// set the ITEMID attribute
								setNodeAttribute(subClass, ITEMID, getUniqueID(new Integer(classItem.getItemId())).toString() );
		
								// set the SYMNAME attribute
								setNodeAttribute(subClass, SYMNAME, classItem.getClassName());
		
								// set the NAME attribute
								setNodeAttribute(subClass, NAME, classItem.getClassLabel());

								// set the EDITPROPERTY attribute
								if(classItem.getViewStr().length() > 0)
									setNodeAttribute(subClass, EDITPROPERTY, classItem.getViewStr());
		
								// set the OBJECTTYPE attribute
								setNodeAttribute(subClass, OBJECTTYPE, CUSTOMOBJECT);
							}
						}
						catch(Exception e)
						{
							JOptionPane.showMessageDialog(m_parentFrame, new String(WcmResource.s_unknownObjType.toString(classItem.getClassName())));
						}
					}

					// add some space to make things pretty
					subClassesNode.appendChild(document.createTextNode("\n"));
				}			
			}
	
	
		
	/////////////////////////////////////////////////////////////////////
	// Accessors
	// Note that all accessor methods call the read function only if the
	// data is uninitialized.  The read function itself will overwrite the
	// existing values.
	//

	/**
	 * Retrieve the m_searchOptions data
	 *
	 * @ return the WcmSearchOptionsRec holding search options for the current search 
	 */
	public WcmSearchOptionsRec getSearchOptions() throws WcmException
	{
		// This always re-reads. A record passed to setSearchOptions is replaced by one built from
		// the XML on the next call.
		readSearchOptions();
			
		return m_searchOptions;
	}


	/**
	 * Read and parse the extended info in the searchspec node
	 *
	 */
	public void readSearchOptions() throws WcmException
	{
		// Default storage
		Node node = null;
		NodeList nodeList = null;
		String val = new String("");
		
		// Every option not found in the XML keeps the default of a new WcmSearchOptionsRec.
		// m_topLevelNodeList is set only in the constructors, so objectstores and searchtype are
		// read from that tree, while versionselection is read from the current rootNode.
		m_searchOptions = new WcmSearchOptionsRec();
		
		try
		{

			// get objectstore options
			node = getNodeNamed(m_topLevelNodeList, LIBRARIES);
			if (node != null)
			{
				val = getAttributeNamed(node, MERGEOPTION);
				// Any mergeoption other than intersection, in any case, including a missing
				// attribute, means union.
				if (WcmString.compareIgnoreCase(val, INTERSECTION) == 0)
					m_searchOptions.m_union = false;
				else
					m_searchOptions.m_union = true;
			}
			
			// get contentClause options
			node = m_contentClause;
			if (node != null)
			{
				// get Intergrid AND
				val = getAttributeNamed(node, JOINTYPE);
				// Any jointype other than fullouter means the inner join (m_interGridAnd true).
				// writeContent writes inner or fullouter back.
				if (WcmString.compareIgnoreCase(val, FULLOUTER) == 0)
					m_searchOptions.m_interGridAnd = false;
				else
					m_searchOptions.m_interGridAnd = true;
				
				// get content ranking 
				String rank = getAttributeNamed(node, RANK);
				// new Boolean(s) is true only for "true" in any case, so values like "yes" or "1"
				// read as false.
				if (rank.length() > 0)
					m_searchOptions.m_rankContent = new Boolean(rank).booleanValue();
				else 
					m_searchOptions.m_rankContent = false;
					
				// get search content summary
				String contentSummary = getAttributeNamed(node, CONTENTSUMMARY);
				if (contentSummary.length() > 0)
					m_searchOptions.m_docSummary = new Boolean(contentSummary).booleanValue();
				else 
					m_searchOptions.m_docSummary = false;
			}
	
			// get version selection
			nodeList = rootNode.getChildNodes();
			node = getNodeNamed(nodeList, SEARCHSPEC);
			
			String versionSelection = getAttributeNamed(node, VERSIONSELECTION);
			if (versionSelection.length() > 0)
			{
				// An unrecognized non-empty value leaves m_versionSelection at the record's
				// default.
				if (WcmString.compareIgnoreCase(versionSelection, CURRENTVERSION) == 0)
					m_searchOptions.m_versionSelection = 1; 
				else if (WcmString.compareIgnoreCase(versionSelection, RELEASEDVERSION) == 0)
					m_searchOptions.m_versionSelection = 2;
				else if (WcmString.compareIgnoreCase(versionSelection, ALLVERSIONS) == 0)
					m_searchOptions.m_versionSelection = 3;
				else if (WcmString.compareIgnoreCase(versionSelection, NONE) == 0)
					m_searchOptions.m_versionSelection = 0;
			}
			else // for backwards compatibility, look for searchallversions attribute
			{
				// The older searchallversions attribute maps true to 3 (all versions) and false to
				// 1 (current version). With neither attribute present, the value is 2 (released
				// version).
				String allVersions = getAttributeNamed(node, SEARCHALLVERSIONS);
				if (allVersions.length() > 0)
				{
					if (new Boolean(allVersions).booleanValue())
						m_searchOptions.m_versionSelection = 3;
					else
						m_searchOptions.m_versionSelection = 1;
				}
				else
					m_searchOptions.m_versionSelection = 2;
			}
	
			// get template options
			if (WcmString.compareIgnoreCase(getSearchType(), TEMPLATE) == 0)
			{
				node = getNodeNamed(m_topLevelNodeList, SEARCHTYPE);
				
				if (node != null)
				{
					// Every element child is visited and each one overwrites the three flags, so
					// the last element under searchtype decides them.
					nodeList = node.getChildNodes();
		
					// get the template display options
					for (int i=0; i<nodeList.getLength(); i++)
					{
						Node itemNode = nodeList.item(i);
					
						if (itemNode.getNodeType() == Node.ELEMENT_NODE)
						{
							val = new String("");
							
							// get showAndOrConditions
							val = getAttributeNamed(itemNode, SHOWANDORCONDITIONS);
							if (val.length() > 0)
								m_searchOptions.m_showLogicalOperators = new Boolean(val).booleanValue();
							else
								m_searchOptions.m_showLogicalOperators = false;
	
							// get showMaxRecords
							val = getAttributeNamed(itemNode, SHOWMAXRECORDS);
							if (val.length() > 0)
								m_searchOptions.m_showMaxReturned = new Boolean(val).booleanValue();
							else
								m_searchOptions.m_showMaxReturned = false;
	
							// get showOperators
							val = getAttributeNamed(itemNode, SHOWOPERATORS);
							if (val.length() > 0)
								m_searchOptions.m_showOperators = new Boolean(val).booleanValue();
							else
								m_searchOptions.m_showOperators = false;
						}
					}
				}	
			}
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmXMLTransformer.searchOptions", 
									"Failed to retrieve search options: {0}", 
									e.getMessage());
		}

	}


	/**
	 * Retrieve the m_library vector
	 *
	 * @return a vector of the object stores in the file
	 */
	public Vector getLibraries() throws WcmException
	{
		// libraries are normally read at construction, so this re-reads only after
		// setLibraries(null).
		if (m_libraries == null)
			readLibraries();
		return m_libraries;
	}

	/**
	 * Parse the XML and create a vector of the object stores
	 *
	 * @return void
	 */
	public void readLibraries() throws WcmException
	{
		try
		{
	
			// init the vector of libraries to remove any existing data
			m_libraries = new Vector();
		
			// get the objectstores node out of the searchspec
			Node node = getNodeNamed(m_topLevelNodeList, LIBRARIES);
			
			// If there are any libraries at all, add them to the m_libraries vector
			if (node != null)
			{
				NodeList nodeList = node.getChildNodes();
				// add all library nodes to m_libraries vector
				for (int i=0; i<nodeList.getLength(); i++)
				{
					node = nodeList.item(i);
		
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						WcmSearchLibrary lib = new WcmSearchLibrary();
						// set the object id attribute
						lib.setId( getAttributeNamed(node, ID) );
						// set the name attribute
						lib.setName( getAttributeNamed(node, NAME) );
						m_libraries.addElement(lib);
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmXMLTransformer.readLibraries", 
									"Failed to get object stores: {0}", 
									e.getMessage());
		}
	}

	/**
	 * Retrieve the m_folders vector
	 *
	 * @return a vector of the folders in the file
	 */
	public Vector getFolders() throws WcmException
	{
		if (m_folders == null)
			readFolders();
		return m_folders;
	}

	
	/**
	 * Parse the XML and create a vector of search folders
	 *
	 * @return void
	 */
	public void readFolders() throws WcmException
	{
		try
		{
		
			// init the vector of folders to remove any existing data
			m_folders = new Vector();
			
			// get the folders node out of the searchcriteria
			Node node = null;
			NodeList nodeList = null;
			
			node = getNodeNamed(m_searchCriteriaNodeList, FOLDERS);
				
			if (node != null)
			{
				nodeList = node.getChildNodes();
			
				// add all folder nodes as objects to m_folders vector
				for (int i=0; i<nodeList.getLength(); i++)
				{
					node = nodeList.item(i);
		
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						// The itemid attribute is parsed as an integer. A missing or non-numeric
						// value leaves the folder's default item id, and a unique id is handed
						// out when the folders are written.
						WcmSearchFolder folder = new WcmSearchFolder();
					
						// set the object id
						folder.setId(getAttributeNamed(node, ID));
						
						// set the folder pathname
						folder.setFolder( getAttributeNamed(node, PATHNAME));
						
						// set the folder itemID
						try
						{
							folder.setItemID(new Integer(getAttributeNamed(node, ITEMID)));
						}
						catch (NumberFormatException nfe) {}
						
						// set the view string
						String val = getAttributeNamed(node, VIEW);
						// A folder without a view attribute gets view 1.
						if (val.length() > 0)
							folder.setView(val);
						else
							folder.setView(1);
							
						// set the include subfolders boolean flag
						val = getAttributeNamed(node, SEARCHSUBFOLDERS);
						if (val.length() > 0)
							folder.setIncludeSubfolders(new Boolean(val).booleanValue());
						else
							folder.setIncludeSubfolders(false);

						// set objectstore
						NodeList childNodeList = node.getChildNodes();
						for (int j=0; j<childNodeList.getLength(); j++)
						{
							Node childNode = childNodeList.item(j);
		
							// If several objectstore children are present, the last one sets the
							// library name.
							if (childNode.getNodeType() == Node.ELEMENT_NODE 
									&& childNode.getNodeName().equals(LIBRARY))
								folder.setLibraryName(getAttributeNamed(childNode, ID));	
						}
							
						getNodeNamed(nodeList, SEARCHSPEC);
	
						// add the new node to our vector
						m_folders.addElement(folder);
					}
					
				}
			}
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmXMLTransformer.readFolders", 
									"Failed to get folders: {0}", 
									e.getMessage());
		}
	}

	/**
	 * Retrieve the subClasses vector
	 *
	 * @return a vector of the subclasses in the file
	 */
	public Vector getSubClasses() throws WcmException
	{
		// Re-reading search clauses also rebuilds m_selectClause and may replace where and content
		// nodes.
		if (m_subClasses == null)
			readSearchClauses();
		return m_subClasses;
	}
	
	/**
	 * Parse the subclasses of a search clause and add them to the subclasses vector
	 *
	 * @return void
	 */
	public void readSubClasses(Node searchClause) throws WcmException
	{
		try
		{
	
			// get the subclasses node out of the search clause
			Node node = null;
			NodeList nodeList = null;
			
			node = getNodeNamed(searchClause.getChildNodes(), SUBCLASSES);
				
			if (node != null)
			{
				nodeList = node.getChildNodes();
			
				// add all subClasses nodes as objects to subClasses vector
				for (int i=0; i<nodeList.getLength(); i++)
				{
					node = nodeList.item(i);
		
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						// itemid must parse as an integer, or the whole subclass read fails. A
						// missing editproperty gives view 4.
						WcmSubClass subClass = new WcmSubClass();
						
						// set the class item id
						subClass.setItemId(new Integer(getAttributeNamed(node, ITEMID)));
						
						// set the class name
						subClass.setClassName(getAttributeNamed(node, SYMNAME));
						
						// set the class label
						subClass.setClassLabel(getAttributeNamed(node, NAME));
						
						// set the class view/editable property
						String val = getAttributeNamed(node, EDITPROPERTY);
						if (val.length() > 0)
							subClass.setView(val);
						else
							subClass.setView(4);
						
						// add the new node to our vector
						m_subClasses.addElement(subClass);
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmXMLTransformer.readSubClasses", 
									"Failed to get subClasses: {0}", 
									e.getMessage());
		}
	}



	/**
	 * Retrieve the m_searchType String
	 *
	 * @return a String representing the search type: 'template' or 'search'
	 */
	public String getSearchType()
	{
		if (m_searchType == null)
			readSearchType();
		return m_searchType;
	}

	/**
	 * Gets the search type from the XML and stores it
	 *
	 * @return void
	 */
	public void readSearchType()
	{
		// Default storage
		Node node = null;
		NodeList nodeList = null;
	
		// This is set to empty rather than null, so getSearchType will not re-read when the
		// searchtype node is missing.
		m_searchType = new String("");
	
		// get the searchType node out of the searchspec
		node = getNodeNamed(m_topLevelNodeList, SEARCHTYPE);
		
		if (node != null)
		{
			nodeList = node.getChildNodes();
		
			// first check if this is a search node
			node = getNodeNamed(nodeList, SEARCH);
			// The search check is always overridden by the loop below, which takes the name of the
			// first element child, whatever it is.
			if (node != null )
				m_searchType = SEARCH;
	
			// track down the searchType
			for (int i=0; i<nodeList.getLength(); i++)
			{
				Node itemNode = nodeList.item(i);
			
				if (itemNode.getNodeType() == Node.ELEMENT_NODE)
				{
					m_searchType = itemNode.getNodeName();
					break;
				}
			}
		}
	}

	/**
	 * Retrieve the m_namespace String
	 *
	 * @return a String representing the XML namespace
	 */
	public String getNamespace()
	{
		if (m_namespace == null)
			readNamespace();
		return m_namespace;
	}


	/**
	 * Gets the namespace from the XML and stores it
	 *
	 * @return void
	 */
	public void readNamespace()
	{
		// A missing xmlns attribute gives an empty string, not null, so getNamespace will not
		// re-read.
		if (rootNode != null)
			m_namespace = getAttributeNamed(rootNode, XMLNS);		
	}


	/**
	 * Retrieve the m_version String
	 *
	 * @return a String representing the product version
	 */
	public String getVersion()
	{
		if (m_version == null)
			readVersion();
		return m_version;
	}


	/**
	 * Gets the version from the XML and stores it
	 *
	 * @return void
	 */
	public void readVersion()
	{
		// This is the product element's version, not the dtd version on the version element.
		Node node = getNodeNamed(rootNode.getChildNodes(), PRODUCT);
		if (node != null)
			m_version = getAttributeNamed(node, VERSION);		
	}

	/**
	 * Retrieve the m_maxresults String
	 *
	 * @return a String representing the maximum number of results to display
	 */
	public String getMaxResults()
	{
		if (m_maxResults == null)
			readMaxResults();
		return m_maxResults;
	}

	/**
	 * Gets the maxResults from the options node
	 *
	 * @return void
	 */
	public void readMaxResults()
	{
		// Create a node ptr for navigation
		Node node = null;
	
		// get the options node out of the searchspec
		node = getNodeNamed(m_topLevelNodeList, OPTIONS);
	
		// read and store maxresults, if specified
		if (node != null)
		{
			String maxResults = getAttributeNamed(node, MAXRECORDS);
			// An empty or missing maxrecords resets to 100. A missing options node leaves the
			// current value unchanged.
			if (maxResults.length() > 0)
				m_maxResults = maxResults;
			else
				m_maxResults = DEF_MAXRESULTS;		
		}
	}


	/**
	 * Retrieve the selectClause Vector containing the select properties
	 *
	 * @return  a vector of column header items to be used in selects
	 */
	public Vector getSelectClause() throws WcmException
	{
		if (m_selectClause == null)
			readSearchClauses();
		return m_selectClause;
	}


	/**
	 *  Retrieves the select clause from a node
	 *
	 *  @return  void
	 */
	public void readSelectClause(Node searchClause) throws WcmException
	{
		new String();
		
		// get the select options out of the xml doc
		try
		{
	
			// With selectpropall present, or no select node at all, nothing is added, and the
			// select clause means all properties.
			Node node = getNodeNamed(searchClause.getChildNodes(), SELECT);
			if (node != null)
			{
				NodeList nodeList = node.getChildNodes();
						
				// find a selectPropAll node
				node = getNodeNamed(nodeList, SELECTPROPALL);	
		
				// if no SelectPropAll node, then assume select props are specified
				if (node == null)
				{
					node = getNodeNamed(nodeList, SELECTPROPS);		
					if (node != null)
					{
						NodeList propList= node.getChildNodes();
						for(int k=0; k<propList.getLength(); k++)
						{
							if (propList.item(k).getNodeType() == Node.ELEMENT_NODE)
							{
								// makeProperty returns null for a contentsummary property, which
								// is left out of the select clause.
								WcmColumnHeader  colHeader = makeProperty(propList.item(k));
		
								// Add the value to the m_selectClause vector
								if (colHeader != null)
									m_selectClause.addElement(colHeader);
							}					
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmXMLTransformer.readSelectClauseFailed", 
									"Failed to get the select clause from XML: {0}", 
									e.getMessage());
		}
	}

	/**
	* Returns the from clause array
	*
	* @return a boolean array specifying the object types in the from clause
	*/
	public boolean[] getFromClause()
	{
		// This re-reads only after setFromClause(null). The array is otherwise created with the
		// object.
		if (m_fromClause == null)
		readSearchClauses();
		return m_fromClause;
	}

	/**
	 *  Read the contents of the fromClause for a node
	 *  Value returned is: 0 for common, 1 for document, 2 for folder, 3 for custom object, -1 otherwise
	 *
	 * @return  integer representing the fromClause type
	 */
	public int readFromClause(Node searchClause) 
	{
		// Init the storage string
		String fromClause = new String("");

		// get the from node out of the search clause
		Node node = getNodeNamed(searchClause.getChildNodes(), FROM);
		
		if (node != null)
		{
			NodeList nodeList = node.getChildNodes();

			// Get the class node
			Node classNode = getNodeNamed(nodeList, CLASS);
		
			// Get the name attribute
			fromClause = getAttributeNamed(classNode, SYMNAME);
		
			// Determine the fromClause type
			if (WcmString.compareIgnoreCase(COMMON, fromClause) == 0)
				return COMMON_CLAUSE;
			else if (WcmString.compareIgnoreCase(DOCUMENT, fromClause) == 0)
				return DOCUMENT_CLAUSE;
			else if (WcmString.compareIgnoreCase(FOLDER, fromClause) == 0)
				return FOLDER_CLAUSE;
			else if (WcmString.compareIgnoreCase(CUSTOMOBJECT, fromClause) == 0)
				return CUSTOMOBJECT_CLAUSE;
		}
		
		// If here, there was an error
		return -1;
	}
	

	/**
	 *  Retrieve the whereClause from the parsed XML data
	 *
	 *  @return  a Node of the whereClause or null if there is none
	 */

	public Node getCommonWhereClause() throws WcmException
	{
		// Re-reading happens only when the clause is null and the search clauses have never been
		// read, so a search without that clause keeps the members as they are.
		if (m_commonWhereClause == null && m_searchClausesNodeList == null)
		readSearchClauses();
		return m_commonWhereClause;
	}

	public Node getDocumentWhereClause() throws WcmException
	{
		if (m_documentWhereClause == null && m_searchClausesNodeList == null)
		readSearchClauses();
		return m_documentWhereClause;
	}

	public Node getFolderWhereClause() throws WcmException
	{
		if (m_folderWhereClause == null && m_searchClausesNodeList == null)
		readSearchClauses();
		return m_folderWhereClause;
	}
	
	public Node getCustomObjWhereClause() throws WcmException
	{
		if (m_customObjWhereClause == null && m_searchClausesNodeList == null)
		readSearchClauses();
		return m_customObjWhereClause;
	}


	public Node readWhereClause(Node searchClause) throws WcmException
	{
		try
		{
			// Get the where node
			Node node = getNodeNamed(searchClause.getChildNodes(), WHERE);
			// This returns the live node in the tree, not a copy.
			return node;
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmXMLTransformer.readWhereClauseFailed", 
									"Failed to get the where clause from XML: {0}", 
									e.getMessage());
		}
	}
	
	


	/**
	 *  Retrieve the content clause from the parsed XML data
	 *
	 *  @return  a Node of the content clause or null if there is none
	 */
	public Node getContentClause() throws WcmException
	{
		if (m_contentClause == null)
			readSearchClauses();
		return m_contentClause;
	}

	/**
	 *  Read the content clause of a search clause
	 *
	 *  @return  void
	 */
	public void readContentClause(Node searchClause) throws WcmException
	{
		try
		{
			// A veritycontent element takes precedence over a content element in the same clause.
			m_contentClause = getNodeNamed(searchClause.getChildNodes(), "veritycontent");
			if (m_contentClause == null)
				m_contentClause = getNodeNamed(searchClause.getChildNodes(), CONTENT);	
			if (m_contentClause == null)
				m_contentClause = getNodeNamed(searchClause.getChildNodes(), CONTENT);	
		}
		catch (Exception e)
		{
			throw new WcmException("client.WcmXMLTransformer.readContentClauseFailed", 
									"Failed to get the content clause from XML: {0}", 
									e.getMessage());
		}
	}
	
	
	//////////////////////////////////////////////////////////////////
	// Mutators
	//
	
	/**
	 * Set the search options record
	 *
	 * @param options  the new searchOptions record
	 */
	public void setSearchOptions(WcmSearchOptionsRec options)
	{
		m_searchOptions = options;
	}

	/**
	 * Sets the libraries vector
	 *
	 * @param libraryList the vector of new lib info
	 * @return void
	 */
	public void setLibraries(Vector libraryList)
	{
		 m_libraries = libraryList;
	}


	/**
	 * Sets the folders vector with the input data
	 *
	 * @param folderList  the vector of new folder info
	 * @return void
	 */
	public void setFolders(Vector folderList)
	{
		 m_folders = folderList;
	}

	/**
	 * Sets the search type to be saved when the XML doc is rewritten
	 *
	 * @param searchType  the new search Type
	 */
	public void setSearchType(String searchType)
	{
		m_searchType = searchType;
	}


	/**
	 * Sets the version
	 *
	 * @param version  the new version
	 */
	public void setVersion(String version)
	{
		m_version = version;
	}
	
	/**
	 * Set the max records allowable hit by this search
	 *
	 * @param maxResults   the new value of maxResults
	 * @return void
	 */
	public void setMaxResults(String maxResults)
	{
		m_maxResults = maxResults;
	}

	/**
	 * Set the select clause to be saved when the XML doc is rewritten
	 *
	 * @param  selectClause A vector of column headers indicating the new view properties to be used
	 * @return  void
	 */
	public void setSelectClause(Vector selectClause)
	{
		m_selectClause = selectClause;
	}
	
	/**
	* Set the from clause to be saved when the XML doc is rewritten
	*
	* @param  fromClause An array of booleans indicating the object types in the from clause
	* @return  void
	*/
	public void setFromClause(boolean[] fromClause)
	{
	// The array replaces the current one and must have at least three entries, indexed as
	// described at m_fromClause.
	m_fromClause = fromClause;
	}

	/**
	* Set the subClass clause vector
	*
	* @param  subClasses vector of subClasses
	* @return  void
	*/
	public void setSubClasses(Vector subClasses)
	{
	m_subClasses = subClasses;
	}


	/**
	 * Set the where clause to be saved when the XML doc is rewritten
	 * This version imports the given node into the DOM
	 *
	 * @param Node whereClause  the new where clause to store
	 * @return void
	 */
	public void setCommonWhereClause(Node whereClause)
	{
		// A null argument is ignored, so this overload cannot clear a clause. The node is
		// deep-copied into this document so that it can be appended later.
		if (whereClause != null)
			m_commonWhereClause = document.importNode(whereClause,true);
	}
	
	public void setDocumentWhereClause(Node whereClause)
	{
		if (whereClause != null)
			m_documentWhereClause = document.importNode(whereClause,true);
	}
	
	public void setFolderWhereClause(Node whereClause)
	{
		if (whereClause != null)
			m_folderWhereClause = document.importNode(whereClause,true);
	}
	
	public void setCustomObjWhereClause(Node whereClause)
	{
		if (whereClause != null)
			m_customObjWhereClause = document.importNode(whereClause,true);
	}


	/**
	 * Set the where clause to be saved when the XML doc is rewritten
	 *
	 * @param tree  the query tree holding the new where clause
	 * @return void
	 */
	public void setCommonWhereClause(WcmQTree tree)
	{
		if (tree != null)
			m_commonWhereClause = parseWhereClause(tree, m_commonWhereClause, COMMON_CLAUSE);
	}
	
	public void setDocumentWhereClause(WcmQTree tree)
	{
		if (tree != null)
			m_documentWhereClause = parseWhereClause(tree, m_documentWhereClause, DOCUMENT_CLAUSE);
	}
	
	public void setFolderWhereClause(WcmQTree tree)
	{
		if (tree != null)
			m_folderWhereClause = parseWhereClause(tree, m_folderWhereClause, FOLDER_CLAUSE);
	}
	
	public void setCustomObjWhereClause(WcmQTree tree)
	{
		if (tree != null)
			m_customObjWhereClause = parseWhereClause(tree, m_customObjWhereClause, CUSTOMOBJECT_CLAUSE);
	}


	/**
	 * Build a new where clause node from the query tree, replacing the old one
	 *
	 * @param tree  the query tree
	 * @param whereClause  the old where clause, or null
	 * @param clauseType  the clause type
	 * @return the new where clause, or null if the tree is empty
	 */
	public Node parseWhereClause(WcmQTree tree, Node whereClause, int clauseType)
	{
		try
	     {
			// Init
			Node parent = null;
	
			// Get the DefaultMutableTreeNode from JTreeNode which contains the root
			DefaultMutableTreeNode root = tree.getRoot();
	
			// Return on empty clause
			if (root.getChildCount() == 0)
			{
				// An empty tree clears the clause. Callers store the null return.
				whereClause = null;
				return null;
			}
	
			// Remove the old where clause nodes if there were any
			if (whereClause != null)
			{
					NodeList children = whereClause.getChildNodes();
					for (int i=0; i<children.getLength(); i++)
					{
						Node child = children.item(i);
						whereClause.removeChild(child);
					}
	
				// Remove the where clause itself, if it is attached
				parent = whereClause.getParentNode(); 
				if (parent != null)
					parent.removeChild(whereClause);
				whereClause = null;
			}
				
				// A new where element is always built. Old references held elsewhere no longer
				// match the member.
				whereClause = document.createElement(WHERE);
				whereClause.appendChild(document.createTextNode("\n"));
			
			// Get the first baseNode grandchild in order to call
			// createWhereClauseFromQTree() recursively
			DefaultMutableTreeNode node1 = (DefaultMutableTreeNode) root.getFirstChild();
	
			// Loop through all the grandchildren and call createWhereClauseFromQTree()
			createWhereClauseFromQTree(whereClause, node1, clauseType);
			
			// Return the new reference
			return whereClause;
			}
		catch ( Exception e )
		{
			System.out.println("Error occurred in setWhereClause(): " + e.getMessage());	
			// On failure the partly built where element, or the old one, is returned and stored.
			return whereClause;
		}
	}


	/**
	 * Set the content clause
	 *
	 * @param Node contentClause  the new content clause
	 * @return void
	 */
	public void setContentClause(Node contentClause)
	{
		// A null argument is ignored. The node is deep-copied into this document.
		if (contentClause != null)
			m_contentClause = document.importNode(contentClause, true);
	}

	/**
	 * Set the content clause
	 *
	 * @param tree the content clause
	 * @return void
	 */
	public void setContentClause(WcmQTree tree)
	{
		// The element names written below depend on cbrSearchType at the time of this call.
		boolean isVerity = cbrSearchType == CBRSearchType.VERITY;
		try
	     {
			// Init
			Node parent = null;
	
			// Get the DefaultMutableTreeNode from JTreeNode which contains the root
			DefaultMutableTreeNode root = tree.getRoot();
	
			// Return on empty content clause
			if (root.getChildCount() == 0)
			{
				// An empty tree removes the content clause.
				m_contentClause = null;
				return;
			}
	
			// Remove the old content clause nodes if there were any
			if (m_contentClause != null)
			{
					NodeList children = m_contentClause.getChildNodes();
					for (int i=0; i<children.getLength(); i++)
					{
						Node child = children.item(i);
						m_contentClause.removeChild(child);
					}
	
				m_contentClause = null;
			}
			
			// create the contentClause with the default
			m_contentClause = document.createElement(isVerity ? "veritycontent" : CONTENT);
			// The element is veritycontent for VERITY and content for any other type. Only the
			// content form gets dialect lucene.
			if (!isVerity)
			{
				setNodeAttribute(m_contentClause, "dialect", "lucene");
			}
			// set the join type
			if (m_searchOptions.m_interGridAnd)
				setNodeAttribute(m_contentClause, JOINTYPE, INNER);
			else
				setNodeAttribute(m_contentClause, JOINTYPE, FULLOUTER);
			
			// set rank attribute
			if (m_searchOptions.m_rankContent)
				setNodeAttribute(m_contentClause, RANK, TRUE);
			else
				setNodeAttribute(m_contentClause, RANK, FALSE);
			
			// jointype, rank and contentsummary are copied from m_searchOptions as they are now.
			// Options changed later are not seen until the content clause is rebuilt.
			if (m_searchOptions.m_docSummary)
				setNodeAttribute(m_contentClause, CONTENTSUMMARY, TRUE);
			else
				setNodeAttribute(m_contentClause, CONTENTSUMMARY, FALSE);
			
			m_contentClause.appendChild(document.createTextNode("\n"));
			
			// Get the first baseNode grandchild in order to call
			// createContentClauseFromQTree() recursively
			DefaultMutableTreeNode node1 = (DefaultMutableTreeNode) root.getFirstChild();
	
    		// Loop through all the grandchildren and call createContentClauseFromQTree()
			createContentClauseFromQTree(m_contentClause, node1);			
		}	
		catch ( Exception e )
		{
			System.out.println("Error occurred in setContentClause(): " + e.getMessage());
		}
	}


  	
  	/**
  	 * createContentClauseFromQTree()
  	 * 
  	 * Traverses the DefaultMutableTreeNode passed in and constructs XML based on those nodes
  	 *
  	 * @param parent - The parent node to append to - initially this is the content clause parent
  	 * @param node   - The child node of the original parent in the QTree
  	 *
  	 * @return void
  	 */
  	private void createContentClauseFromQTree(Node parent, DefaultMutableTreeNode node) throws WcmException
  	{
  		boolean isVerity = cbrSearchType == CBRSearchType.VERITY;

  		try
  		{
  			// Initializations
  			Node newNode = null;
  			// A node is treated as logical only when its property is exactly AND or OR
  			// (case-sensitive) and its view is 0. Anything else is written as one content item,
  			// and its children are not visited.
  			WcmCondition nodeObj = null;

  			// Create the current node into the DOM
  			nodeObj = (WcmCondition)node.getUserObject();

  			// Check for a 'and' or 'or' node
  			if ((WcmString.compare(nodeObj.getProperty(), "AND") == 0) 
  				&& (nodeObj.getView() == 0) )
  			{
  				newNode = createNodeNamed(parent, (isVerity ? "verityand" : AND));
  				newNode.appendChild(document.createTextNode("\n"));
  			}
  			else if ( (WcmString.compare(nodeObj.getProperty(), "OR") == 0)
  					&& (nodeObj.getView() == 0) )
  			{
  			 	newNode = createNodeNamed(parent, (isVerity ? "verityor" : OR));
  				newNode.appendChild(document.createTextNode("\n"));
  			}
  			else 
  			{	
  				// createContentCondition() will add the node to the doc
  				newNode = createContentCondition(parent, node); 
  				return;
  			}

  			// Process the children of a logical node
  			if ( node.getChildCount() > 0 )
  			{
  				// Three or more nodes under a logical parent are combined into two:
  				// the first child, and a new logical node holding the rest.
  				// The QTree itself is not changed.
  				DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getFirstChild();

  				// construct clause from first child
  				createContentClauseFromQTree(newNode, child);
  				// if more than two children are found, put remaining nodes under another logical node
  				if (node.getChildCount() > 2)
  				{
  					// This turns a logical node with many children into nested pairs, so every
  					// and/or element has at most two children. For example, AND over a, b, c, d is
  					// written as and(a, and(b, and(c, d))). The copy carries the same
  					// WcmCondition, so each nested element gets the same and/or name.
  					DefaultMutableTreeNode logicalNode = new DefaultMutableTreeNode(nodeObj);

  					// add the rest of the children to the logical node
  					// create a chain of nodes from the second child on
  					for(int i=1; i<node.getChildCount(); i++)
  					{
  						// Each sibling is copied rather than moved. DefaultMutableTreeNode.add
  						// detaches a node from its current parent, so adding the original here
  						// would change the QTree being walked.
  						child = child.getNextSibling();
  						DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(child.getUserObject());
  						addAllGrandchildren(child, newChild);
  						logicalNode.add(newChild);
  					}
  					// pass the constructed logical node to the recursive call to translate
  					// into some nodes in the doc
  					createContentClauseFromQTree(newNode, logicalNode);
  				}
  				// exactly two children, so they both need to be added
  				// to the current parent
  				else if (node.getChildCount() == 2)
  				{
  					child = child.getNextSibling();
  					createContentClauseFromQTree(newNode, child);
  				}
  			}
  		}
  		catch ( Exception e )
  		{
  			System.out.println("Caught error in WcmXMLTransformer::createContentClauseFromQTree(): " 
  								+ e.getMessage());
  		}
  	}

  	/**
  	 * createContentCondition()
  	 * 
  	 * Constructs XML based on the contents of the tree node passed in
  	 *
  	 * @param parent - The parent node to append to - initially this is the content clause parent
  	 * @param node   - The child node of the original parent in the QTree - should be 
  	 * 				   a content item node
  	 *
  	 * @return Node - the new node to return
  	 */
  	private Node createContentCondition(Node parent, DefaultMutableTreeNode node) throws WcmException
  	{

  		// Initializations
  		Node newNode = null;
  		WcmCondition nodeObj = null;
  		boolean isVerity = cbrSearchType == CBRSearchType.VERITY;
  		try
  		{
  			// Create the item node into the DOM
  			nodeObj = (WcmCondition)node.getUserObject();
  			// Content items are verityitem under VERITY and item otherwise. The element is
  			// appended before its attributes are set, so it stays in place even if a later step
  			// throws.
  			newNode = createNodeNamed(parent, (isVerity ? "verityitem" : "item"));

  			// Set the itemid attribute
  			setNodeAttribute(newNode, ITEMID, getUniqueID(new Integer(nodeObj.getID())).toString());
  			
  			// set editProperty attribute, if any
  			String viewStr = nodeObj.getViewStr();
  			if (viewStr != null && viewStr.length() > 0)
  			{
  				setNodeAttribute(newNode, EDITPROPERTY, nodeObj.getViewStr());
  			}
  			String userText = nodeObj.getProperty();
  			// Only the VERITY form carries the raw text in a usertext child. The parser below
  			// writes the text in both forms.
  			if (isVerity)
  			{
  				Node userNode = createNodeNamed(newNode, "usertext");
  			
	  			// add property text
	  			if(userText.length() > 0)
	  			{
	  				userNode.appendChild( document.createTextNode(userText.trim()) );
	  			}
  			}
  			
  			// Get the operator from nodeObj
  			String operator = nodeObj.getOperator();
  			
  			// Add the groupaction attr to the item
  			String mod = CBRSearchXMLUtil.convertToInternalModifier(nodeObj.getOperator());
  			if (mod.length() > 0)
  			{
  				// All and Any map the same way for both search types. None, Near, Paragraph,
  				// Sentence, VQL and in zone become groupaction values only under VERITY.
  				if (WcmString.compareIgnoreCase(mod, "All") == 0)
  					setNodeAttribute(newNode, GROUPACTION, ALL);
  				else if (WcmString.compareIgnoreCase(mod, "Any") == 0)
  					setNodeAttribute(newNode, GROUPACTION, ANY);
  				else if (isVerity)
  				{
	  				if (WcmString.compareIgnoreCase(mod, "None") == 0)
	  					setNodeAttribute(newNode, GROUPACTION, NONE);
	  				else if (WcmString.compareIgnoreCase(mod, "Near") == 0) 
	  					setNodeAttribute(newNode, GROUPACTION, NEAR);
	  				else if (WcmString.compareIgnoreCase(mod, "Paragraph") == 0) 
	  					setNodeAttribute(newNode, GROUPACTION, PARAGRAPH);
	  				else if (WcmString.compareIgnoreCase(mod, "Sentence") == 0) 
	  					setNodeAttribute(newNode, GROUPACTION, SENTENCE);
	  				else if (WcmString.compareIgnoreCase(mod, "VQL") == 0) 
	  					setNodeAttribute(newNode, GROUPACTION, VQL);
	  				else if (WcmString.compareIgnoreCase(mod, IN_ZONE) == 0) 
	  					setNodeAttribute(newNode, GROUPACTION, IN);
	  			}
  				else
  				{
  					// For the other search types, None marks the item as prohibited only when the
  					// parsed term itself is prohibited. Paragraph, Sentence, VQL and in zone add
  					// no attribute.
  					if (WcmString.compareIgnoreCase(mod, "None") == 0)
  					{
  						CBRSearchTerm term = CBRSearchTerm.fromString(userText);
  						if (term.isProhibited())
  						{
  							setNodeAttribute(newNode, "requiredstate", "prohibited");
  						}
  					}
  					else if (WcmString.compareIgnoreCase(mod, "Near") == 0) 
  					{
  						setNodeAttribute(newNode, "searchmodifier", "proximity");
  						// Near is written as a proximity modifier with a fixed range of 1024.
  						int distance = 1024;
  						setNodeAttribute(newNode, "searchmodifierrange", String.valueOf(distance));
  					}
  				}
  			}
  			// add the text to the property value of the item node
  			Map<String,String> attributes = null;
  			if (isVerity)
  			{
  				// A non-empty zone under VERITY passes zoneName to the parser and forces the
  				// operator to In Zone, replacing the one chosen in the tree.
  				String zone = nodeObj.getZone();
  				if (zone != null && zone.length() > 0)
  				{
  					attributes = new HashMap<String,String>();
  					attributes.put("zoneName", zone);
  					operator = "In Zone";
  				}
  			}
			CBRSearchParser parser = CBRSearchXMLUtil.getCBRSearchParser(cbrSearchType, document);
			parser.parse(userText, operator, newNode, attributes);
  		}
  		catch (Exception e)
  		{
  			// Any failure leaves the item element already appended, possibly without its parsed
  			// content.
  			e.printStackTrace();
  			System.out.println("Error occurred in createContentCondition(): " + e.getMessage());
  		}
  		return newNode;
  	}
  	
  	/**
  	 * createWhereClauseFromQTree()
  	 * 
  	 * Traverses the DefaultMutableTreeNode passed in and constructs XML based on those nodes
  	 *
  	 * @param parent - The parent node to append to - initially this is the where clause parent
  	 * @param node   - The child node of the original parent in the QTree
  	 *
  	 * @return void
  	 */
  	private void createWhereClauseFromQTree(Node parent, DefaultMutableTreeNode node, int clauseType) throws WcmException
  	{

  		try
  		{
  			// Initializations
  			Node newNode = null;
  			// Unlike the content walk, and/or are matched here in any case and the view is not
  			// checked.
  			WcmCondition nodeObj = null;

  			// Create the current node into the DOM
  			nodeObj = (WcmCondition)node.getUserObject();

  			// Check for a 'and' or 'or' node
  			if ( WcmString.compareIgnoreCase(nodeObj.getProperty(), "and") == 0 )
  			{
  				newNode = createNodeNamed(parent, AND);
  				newNode.appendChild(document.createTextNode("\n"));
  			}
  			else if ( WcmString.compareIgnoreCase(nodeObj.getProperty(), "or") == 0 )
  			{
  				newNode = createNodeNamed(parent, OR);
  				newNode.appendChild(document.createTextNode("\n"));
  			}
  			else 
  			{	
  				// createWhereCondition() will add the node to the doc
  				newNode = createWhereCondition(parent, node, clauseType); 
  				// An exception from createWhereCondition, such as an unknown operator, is caught
  				// below. That condition is dropped and its siblings are still written.
  				return;
  			}

  			// Process the children of a logical node
  			if ( node.getChildCount() > 0 )
  			{
  				// Three or more nodes under a logical parent are combined into two:
  				// the first child, and a new logical node holding the rest.
  				// The QTree itself is not changed.
  				DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getFirstChild();

  				// construct clause from first child
  				createWhereClauseFromQTree(newNode, child, clauseType);
  				// if more than two children are found, put remaining nodes under another logical node
  				if (node.getChildCount() > 2)
  				{
  					// This has the same pairing as the content version. For example, OR over a, b,
  					// c is written as or(a, or(b, c)). With one child, only that child is written.
  					// With no children, an empty and/or element remains.
  					DefaultMutableTreeNode logicalNode = new DefaultMutableTreeNode(nodeObj);

  					// add the rest of the children to the logical node
  					// create a chain of nodes from the second child on
  					for(int i=1; i<node.getChildCount(); i++)
  					{
  						// Children are copied rather than moved, because add() would remove them
  						// from the caller's QTree and break the sibling walk.
  						child = child.getNextSibling();
  						DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(child.getUserObject());
  						addAllGrandchildren(child, newChild);
  						logicalNode.add(newChild);
  					}
  					// pass the constructed logical node to the recursive call to translate
  					// into some nodes in the doc
  					createWhereClauseFromQTree(newNode, logicalNode, clauseType);
  				}
  				// exactly two children, so they both need to be added
  				// to the current parent
  				else if (node.getChildCount() == 2)
  				{
  					child = child.getNextSibling();
  					createWhereClauseFromQTree(newNode, child, clauseType);
  				}
  			}
  		}
  		catch ( Exception e )
  		{
  			System.out.println("Caught error in WcmXMLTransformer::createWhereClauseFromQTree(): " 
  								+ e.getMessage());
  			e.printStackTrace();
  		}
  	}
  	/**
  	 * 
  	 * addAllGrandchildren() is used to copy any and all children under the child node
  	 * to the newChild node.
  	 *
  	 *
  	 * @param child 		the source tree node
  	 * @param newChild		the copy that receives the copied children
  	 *
  	 * @return void
  	 */
  	private void addAllGrandchildren(DefaultMutableTreeNode child, DefaultMutableTreeNode newChild)
  	{
  		try
  		{
  			if (child.getChildCount() > 0)
  			{
  				// This copies the whole subtree below child into newChild. The user objects are
  				// shared, not copied. The first count-1 children are handled in the loop and the
  				// last one after it, so every child is copied exactly once and in order.
  				for (int j=0; j<child.getChildCount()-1; j++)
  				{
  					DefaultMutableTreeNode grandChild = (DefaultMutableTreeNode)child.getChildAt(j);
  					DefaultMutableTreeNode newGrandChild = new DefaultMutableTreeNode(grandChild.getUserObject());

  					// call the recursive call to catch all grandchildren of this grandchild
  					if (grandChild.getChildCount() > 0)
  						addAllGrandchildren(grandChild, newGrandChild);

  					newChild.add(newGrandChild);
  				}
  				// now add the last grandchild
  				DefaultMutableTreeNode grandChild = (DefaultMutableTreeNode)child.getLastChild();
  				DefaultMutableTreeNode newGrandChild = new DefaultMutableTreeNode(grandChild.getUserObject());
  				// call the recursive call to catch all grandchildren of this grandchild
  				if (grandChild.getChildCount() > 0)
  					addAllGrandchildren(grandChild, newGrandChild);
  				newChild.add(newGrandChild);
  			}
  		}
  		catch ( Exception e )
  		{
  			System.out.println("Caught error in WcmXMLTransformer::addAllGrandchildren(): " + e.getMessage());
  		}
  	}

  	
  	/**
  	 * createWhereCondition()
  	 * 
  	 * Constructs XML based on the contents of the tree node passed in
  	 *
  	 * @param parent - The parent node to append to - initially this is the where clause parent
  	 * @param node   - The child node of the original parent in the QTree - should be 
  	 * 				   a WHEREPROP node
  	 *
  	 * @return Node - the new node to return
  	 */
  	private Node createWhereCondition(Node parent, DefaultMutableTreeNode node, int clauseType) throws WcmException
  	{

  		// Initializations
  		Node newNode = null;
  		WcmCondition nodeObj = null;

  		// Create the WHEREPROP node into the DOM
  		nodeObj = (WcmCondition)node.getUserObject();
  		// When this writes a document, folder or custom object clause, a condition that is marked
  		// common or has no property description becomes an empty commonplaceholder element and
  		// nothing more. Such conditions are written in full only in the common clause.
  		if ((nodeObj.isCommonCondition() || nodeObj.getPropDesc() == null) && clauseType != COMMON_CLAUSE)
  		{
  			newNode = createNodeNamed(parent, COMMONPLACEHOLDER);
  			return newNode;
  		}
  		
  		// Get the operator from nodeObj
  		String op = nodeObj.getOperator();

  		String internalOp = null;
  		// The display operator strings are mapped to element names. is defined is written as
  		// isnotnull and is not defined as isnull, so the defined forms do not survive a round
  		// trip. Any other string throws.
  		if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_equalStr) == 0)
  			internalOp = EQ;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_notEqualStr) == 0)
  			internalOp = NEQ;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_lessThanStr) == 0)
  			internalOp = LT;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_greaterThanStr) == 0)
  			internalOp = GT;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_lessThanEqualStr) == 0)
  			internalOp = LTE;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_greaterThanEqualStr) == 0)
  			internalOp = GTE;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_likeStr) == 0)
  			internalOp = LIKE;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_notLikeStr) == 0)
  			internalOp = NOTLIKE;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_isNullStr) == 0)
  			internalOp = ISNULL;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_isNotNullStr) == 0)
  			internalOp = ISNOTNULL;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_isDefinedStr) == 0)
  			internalOp = ISNOTNULL;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_isNotDefinedStr) == 0)
  			internalOp = ISNULL;
  		else if ( WcmString.compareIgnoreCase(op, WcmResourceString.s_inStr) == 0)
	  		internalOp = IN;
  		else
  			throw new WcmException("client.WcmXMLTransformer.invalidOperator", 
  									"operator is invalid: {0}", 
  									op);

  		newNode = createNodeNamed(parent, internalOp);

  		// add some space to make things pretty
  		newNode.appendChild(document.createTextNode("\n"));
  		
  		// create the whereprop node
  		Node whereProp = createNodeNamed(newNode, WHEREPROP);

  		// add property name attribute
  		if(nodeObj.getProperty().length() > 0)
  		{
  			// An empty property name writes no symname, on either whereprop or propdesc.
  			setNodeAttribute(whereProp, SYMNAME, nodeObj.getProperty());
  		}
  		// add property label attribute
  		if(nodeObj.getPropertyLabel().length() > 0)
  		{
  			setNodeAttribute(whereProp, NAME, nodeObj.getPropertyLabel().trim());
  		}
  		// add itemid
  		setNodeAttribute(whereProp, ITEMID, getUniqueID(new Integer(nodeObj.getID())).toString());

  		// add object type
  		if (nodeObj.isCommonCondition())
			setNodeAttribute(whereProp, OBJECTTYPE, COMMON);		
  		else
			setNodeAttribute(whereProp, OBJECTTYPE, makeObjectType(nodeObj.getPropDesc()));
  		// set editProperty attribute, if any
  		if (nodeObj.getViewStr().length() > 0)
  		{
  			setNodeAttribute(whereProp, EDITPROPERTY, nodeObj.getViewStr());
  		}
  		// add some space between where prop and property description
  		whereProp.appendChild(document.createTextNode("\n"));
		
  		// create the propDesc node
  		Node propDesc = createNodeNamed(whereProp, PROPDESC);
  		
  		// add property name
  		if(nodeObj.getProperty().length() > 0)
  		{
  			setNodeAttribute(propDesc, SYMNAME, nodeObj.getProperty());
  		}
  		// add datatype, choice list and markings info
  		setNodeAttribute(propDesc, DATATYPE, makeDataType(nodeObj));
  		setNodeAttribute(propDesc, HASCHOICELIST, getCVLInfo(nodeObj));
  		// getCVLID must run before getMarkingsInfo, because it sets m_hasMarkingSet for this
  		// condition. If the two calls were swapped, hasmarkings would carry the flag left over
  		// from the previous condition.
  		String id = getCVLID(nodeObj);
  		if(id.length() > 0)
  		{
  			setNodeAttribute(propDesc, CHOICEID, id);
  		}
  		// This is the flag that getCVLID just computed for this condition's property.
  		setNodeAttribute(propDesc, HASMARKINGS, getMarkingsInfo(nodeObj));

  		// isnull and isnotnull take no literal. Every other operator gets a literal element, left
  		// empty when there is no value, and the value is trimmed.
  		if(	(WcmString.compareIgnoreCase(internalOp, ISNULL) != 0) &&
		(WcmString.compareIgnoreCase(internalOp, ISNOTNULL) != 0))  		
  		{
  			String valStr = nodeObj.getValue();
  			Node literal = createNodeNamed(newNode, LITERAL);
  			if(valStr != null && valStr.length() > 0)
  			{		
  				literal.appendChild( document.createTextNode(valStr.trim()) );
  			}
  		}
  		return newNode;
  	}
	
  	private String makeDataType(WcmCondition node) throws WcmException
  	{
  		String s;
  		
  		try
  		{
  			PropertyDescription vProp = null;
  			
  			// get property
  			vProp = node.getPropDesc().getPropertyDesc();

  			// The DataType values 1..8 are mapped to the type names in order. Any other value, or
  			// a null description, gives an empty string.
  			if(vProp != null)
  			{
  				// get data type
  				switch(vProp.getPropertyIntValue("DataType"))
  				{
  					case 1:
  						return TYPEBINARY;
  						
  					case 2:
  						return TYPEBOOLEAN;
  						
  					case 3:
  						return TYPEDATE;
  						
  					case 4:
  						return TYPEDOUBLE;
  						
  					case 5:
  						return TYPEGUID;
  						
  					case 6:
  						return TYPELONG;
  						
  					case 7:
  						return TYPEOBJECT;
  						
  					case 8:
  						return TYPESTRING;
  						
  					default:
  						s = new String("");
  						return s;
  				}
  			}
  		}
  		catch (Exception e) 
  		{	
  			throw new WcmException("client.WcmXMLTransformer.getDataType", "{0}", 
  									e.getMessage());
  		}
  		return new String("");
  	}

	private String makeObjectType(WcmWrappedPD node) throws WcmException
  	{
  		String s;
  		
  		try
  		{
  			// get objType
  			int objType = node.getObjType();
  			// The same mapping is used in both overloads: 1 document, 2 folder, 15 custom object,
  			// 0 common, and an empty string for anything else. setObjectType maps the names back.
  			switch(objType)
  			{
  				case BaseObject.TYPE_DOCUMENT:
  					return DOCUMENT;
  					
  				case BaseObject.TYPE_FOLDER:
  					return FOLDER;
  					
  				case BaseObject.TYPE_CUSTOMOBJECT:
  					return CUSTOMOBJECT;

  				case 0:
  					return COMMON;

  				default:
  					s = new String("");
  					return s;
  			}
  		}
  		catch (Exception e) 
  		{	
  			throw new WcmException("client.WcmXMLTransformer.makeObjectType", "{0}", 
  				e.getMessage());
  		}
  	}
  	
	private String makeObjectType(int objType) throws WcmException
  	{
  		String s;
  		
  		try
  		{
  			switch(objType)
  			{
  				case BaseObject.TYPE_DOCUMENT:
  					return DOCUMENT;
  					
  				case BaseObject.TYPE_FOLDER:
  					return FOLDER;
  					
  				case BaseObject.TYPE_CUSTOMOBJECT:
  					return CUSTOMOBJECT;

  				case 0:
  					return COMMON;

  				default:
  					s = new String("");
  					return s;
  			}
  		}
  		catch (Exception e) 
  		{	
  			throw new WcmException("client.WcmXMLTransformer.makeObjectType", "{0}", 
  				e.getMessage());
  		}
  	}

  	private String getMarkingsInfo(WcmCondition node) throws WcmException
  	{
  		if (m_hasMarkingSet)
  			return TRUE;
  		else
  			return FALSE;
  	}

  	private String getCVLInfo(WcmCondition node) throws WcmException
  	{
  		try
  		{
  			PropertyDescription vProp = null;
  			
  			// get property
  			vProp = node.getPropDesc().getPropertyDesc();
  			// A property without HasChoices counts as having no choice list. A null description
  			// gives an empty string rather than false.
  			if(vProp != null)
  			{
  				// get boolean property indicating whether the property has a
  				// choice list associated with it or not
  				try
  				{
	  				if (vProp.getPropertyBooleanValue("HasChoices"))
	  				{
  						return TRUE;
	  				}
				}
  				catch (PropertyNotFoundException pnfe) {}

  				return FALSE;
  			}
 		}
  		catch (Exception e) 
  		{	
  			throw new WcmException("client.WcmXMLTransformer.getCVLFailed", "{0}", 
  				e.getMessage());
  		}
  			
 		return new String("");
  	}

  	private String getCVLID(WcmCondition node) throws WcmException
  	{
  		try
  		{
  			// choiceListId to be returned
  			String id = new String("");
  			
 			SearchPropertyDescription sProp = null;
  			PropertyDescription vProp = null;
  				
  			// get property
  			sProp = node.getPropDesc().getPropertyDesc();
  			if(sProp == null)
  			{
  				return id;
  			}
  			
  			// determine object store id
  			String osID = sProp.getObjectStoreId();
  			// When the property carries no object store id, the id of the first library is used.
  			// An empty library list leaves osID null, which also resets m_hasMarkingSet.
  			if (osID == null && !m_libraries.isEmpty())
  			{
  					Iterator it = m_libraries.iterator();
   					Object libObj = m_libraries.firstElement();
  					if(libObj instanceof WcmSearchLibrary)
  					{
  						WcmSearchLibrary sLib = (WcmSearchLibrary)libObj;
  						if(sLib != null)
  						{
  							osID = sLib.getId();
  						}
  					}
  					else if(libObj instanceof VerboseLibrary)
  					{
  						VerboseLibrary vLib = (VerboseLibrary)libObj;
  						if(vLib != null)
  						{
  							osID = vLib.getId();
  						}
  					}
  					else
  					{
  						System.out.println("WcmXMLTransformer::writeLibraries():  Unknown object store type");
  					}
  			}
  				
  			if (osID != null)
  			{
  				// get session object
  				Session sess = sProp.getSession();

  				// get library object
  				ObjectStore lib = ObjectFactory.getObjectStore(osID, sess);

  				// get property
  				vProp = (PropertyDescription)lib.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION, sProp.getId());

  				// get boolean property indicating whether the property has a
  				// choice list associated with it or not
  				// If the value is true, get the choice list id
  				try
  				{
  					// The choice list id is fetched only when HasChoices is true. A missing
  					// HasChoices property leaves the id empty.
  					if (sProp.getPropertyBooleanValue("HasChoices"))
  					{
	  					ChoiceList cList = vProp.getChoices(1);
	  					id = cList.getId();
	  				}
  				}
  				catch (PropertyNotFoundException pnfe) {}

  				// now get the markingset information
  				try
  				{
  					// Any failure reading MarkingSet counts as no marking set.
  					MarkingSet mSet = (MarkingSet)vProp.getPropertyValue("MarkingSet");
  					
  					m_hasMarkingSet = mSet != null;
  				}
  				catch ( Exception e )
  				{
  					m_hasMarkingSet = false;
  				}				
  			}
  			else
  				m_hasMarkingSet = false;
  				
  			return id;
  		}
  		catch (Exception e)
  		{
  			// Every failure yields an empty id, which causes choiceId to be left out.
  			m_hasMarkingSet = false;
  			return "";
  		}
  	}

	private WcmColumnHeader makeProperty(Node node) throws WcmException
	{
	    // temp for storage
	    String attrib = null;
	
	    // create the columnheader
	    WcmColumnHeader property = new WcmColumnHeader();
	
	    try
	    {
	    	// get symname
		    attrib = getAttributeNamed(node, SYMNAME);
		    
		    // check if this is a content summary select property as this is invalid
		    if (WcmString.compareIgnoreCase(attrib, CONTENTSUMMARY) == 0)
			{
				// contentsummary is never kept as a select property. Only this flag records that
				// it was present.
				m_foundContentSummary = true;		
				// ignore the select property
				return null;
			}
			else
			{
				// get property class name
			    if (attrib.length() != 0)
					property.setPropertyName(attrib);
		    }
	
		    // get itemid
		    attrib = getAttributeNamed(node, ITEMID);
		    // A missing itemid keeps the header's default. A non-numeric one throws and fails the
		    // whole property.
		    if (attrib.length() != 0)
		    	property.setItemId(new Integer(attrib).intValue());
				    
		    // get property friendly name
		    attrib = getAttributeNamed(node, NAME);
		    if (attrib.length() != 0)
				property.setPropertyLabel(attrib);
	
		    // get alignment: left, right, or center
		    attrib = getAttributeNamed(node, ALIGNMENT);
		    if (attrib.length() != 0)
				property.setXMLAlignment(attrib);
		    else
		    	property.setXMLAlignment(LEFT);

		    // get sort order: ascending, descending, or none
		    attrib = getAttributeNamed(node, SORTORDER);
		    setPropertyOrder(property, attrib);
	
		    // get sort level
		    attrib = getAttributeNamed(node, SORTLEVEL);
	 	    setPropertyLevel(property, attrib);
	
		    // get property type
		    attrib = getAttributeNamed(node, OBJECTTYPE);
		    setObjectType(property, attrib);
	
	    }
	    catch (Exception e)
	    {
			throw new WcmException("client.WcmXMLTransformer.makePropertyFailed", 
									"Failed to retrieve property info from XML: {0}", 
	                         e.getMessage());
	    }
	
	    return property;	
	}

	/**
	 *  Parse the fetched attribute containing the property sort order
	 *
	 * @param  prop  the column header object containing property info
	 * @param  attrib  the attribute containing the sort order info
	 *
	 * @return  void
	 */
	private void setPropertyOrder(WcmColumnHeader prop, String attrib) throws WcmException
	{
		// get sort order: ascending, descending, or none
		try
		{
			if (attrib != null && attrib.length() != 0)
				prop.setXMLOrder(attrib);
			else
				// If property sort order isn't specified, default to none
				prop.setXMLOrder(NONE);
		}
		catch ( Exception e )
		{
			// Without a parent frame the error is thrown. With one, the user is told and the order
			// falls back to none.
			if ( m_parentFrame == null )
			{
				throw new WcmException("client.WcmXMLTransformer.setPropertyOrder", 
										"Failed to retrieve property info from XML: {0}", 
										e.getMessage());
			}
	
			String msg = WcmResource.s_invalidPropertySort4.toString( prop.getPropertyLabel() );
			JOptionPane.showMessageDialog(m_parentFrame, msg);
			
			// If property sort order is invalid, default to none
			try 
			{
				prop.setXMLOrder(NONE);
			}
			catch( Exception ex ) {}
		}
	}
	
	/**
	 *  Set the object type of <prop> from <attrib>
	 *
	 * @param  prop  the column header object to be set
	 * @param  attrib  the attribute containing the object type
	 *
	 * @return  void
	 */
	private void setObjectType(WcmColumnHeader prop, String attrib) throws WcmException
	{
		// get property type
		if (attrib != null && attrib.length() != 0)
		{
			if(WcmString.compareIgnoreCase(attrib, DOCUMENT) == 0)
				prop.setObjType(BaseObject.TYPE_DOCUMENT);
			else if (WcmString.compareIgnoreCase(attrib, FOLDER) == 0)
				prop.setObjType(BaseObject.TYPE_FOLDER);
			else if (WcmString.compareIgnoreCase(attrib, CUSTOMOBJECT) == 0)
				prop.setObjType(BaseObject.TYPE_CUSTOMOBJECT);
			else if (WcmString.compareIgnoreCase(attrib, COMMON) == 0)
				prop.setObjType(0);
		}
	}


	/**
	 *  Parse the fetched attribute containing the property sort priority
	 *
	 * @param  prop  the column header object containing property info
	 * @param  attrib  the attribute containing the sort level info
	 *
	 * @return  void
	 */
	private void setPropertyLevel(WcmColumnHeader prop, String attrib) throws WcmException
	{
		// get sort level
		try
		{
			if (attrib != null && attrib.length() != 0)
				prop.setSortPriority(new Integer(attrib).intValue()); 
		}
		catch ( Exception e )
		{
			// The same rule applies as for sort order: throw without a frame, or show a message
			// and reset the priority to 0 with one.
			if ( m_parentFrame == null )
			{
				throw new WcmException("client.WcmXMLTransformer.setPropertyLevel", 
										"Failed to retrieve property info from XML: {0}", 
										e.getMessage());
			}
	
			String msg = WcmResource.s_invalidPropertySort3.toString( prop.getPropertyLabel() );
			JOptionPane.showMessageDialog(m_parentFrame, msg);
			prop.setSortPriority(0);
		}
	}
	

  	

    ////////////////////////////////////////////////////////////////////////////////
    // Utility methods
    //

    /**
     * Gets the desired attribute value for the specified node
     *
     * @param name name of the attribute to get
     * @param item the node to work off of
     * @return the attribute value, or an empty string if the attribute isn't defined
     */
    private String getAttributeNamed(Node item, String name)
    {
		// Create the final string to return
		String result = new String("");
		// This never returns null. Non-elements and missing attributes give an empty string, which
		// callers test with length(). Names match case-insensitively, and if several match, the
		// last one wins.
		if (item.getNodeType() == Node.ELEMENT_NODE)
		{
			// Get the item's attributes
			NamedNodeMap al = item.getAttributes();
	
			for(int i=0; i<al.getLength(); i++)
				if (WcmString.compareIgnoreCase(al.item(i).getNodeName(), name) == 0)
					result = al.item(i).getNodeValue();
		}
		return result;  // return the final string...
	}

	
    /**
    * Adds a new node of specified name under the specified parent node
    * Adds a linefeed text node under the parent node to format things nicely.
    *
    * @param parentNode  the node on which the new node will be spawned
    * @param name  the name of the new node to add
    * @return newNode  the added node
    */
    private Node createNodeNamed(Node parentNode, String name)
    {
    	Node newNode;
    	newNode = document.createElement(name);
				    	
    	// Each new element is followed by a newline text node in the parent, so child lists mix
    	// elements and text, and readers must skip non-element nodes.
    	parentNode.appendChild(newNode);
    	
    	// add some space to make things pretty
    	parentNode.appendChild(document.createTextNode("\n"));
    	
    	return newNode;
    }
    
 
    /**
	* Sets the value of a named attribute to the specified node.
	* The attribute is created if it doesn't already exist.
	*
	* @param node	the node to manipulate
	* @param attrName	 name of the attribute to set
	* @param attrValue	 String value of the attribute
	* @return	void
	*/
    private void setNodeAttribute(Node node, String attrName, String attrValue)
    {
		// Get the item's attributes
		NamedNodeMap al = node.getAttributes();
		
		// if the node has attributes, set the value
		if(al != null)
		{

			// Create an attribute object to set the value
			Node attrNode;
			// Only elements have an attribute map, so other node types are silently left
			// unchanged. setNamedItem replaces an existing attribute of the same name.
			attrNode = document.createAttribute(attrName);
			attrNode.setNodeValue(attrValue);
			al.setNamedItem(attrNode);
		}
	}
    
   
	/**
	 * Gets the named node from a node list
	 *
	 * @param nodeList the nodeList to pursue
	 * @param name the node name sought
	 * @return Node  the Node matching the input name, or null if the node wasn't found
	 */
	private Node getNodeNamed(NodeList nodeList, String name)
	{
        if (nodeList != null)
        {
            // Search the list for the node named sought
            Node node;

            for ( int i=0; i<nodeList.getLength(); i++ )
            {
                node = nodeList.item(i);

                // Names must match exactly, including case, and the first match is returned. A
                // null list gives null.
                if ( name.compareTo(node.getNodeName()) == 0 )
                    return node;
            }
        }
		// If the node wasn't found, return null
		return null;
	}

	
	/**
	 * This builds a one-line description of a node. For example, an element where with attribute
	 * a="b" gives "Element: where [a=b]".
	 */
	private String formatNode( Node n )
	{
		
		short nodeType = n.getNodeType();
		String formatted = null;

		if ( nodeType == Node.TEXT_NODE )
		{
			String nodeValue = n.getNodeValue();
			// An empty text node gives null rather than a string.
			if ( nodeValue.length() > 0 )
				formatted = new String("Text: '" + nodeValue + "'");
		}
		else
		{
			if ( nodeType == Node.ATTRIBUTE_NODE)
				formatted = new String("Attribute: " + n.getNodeName() + " = " + n.getNodeValue());
			
			else if ( nodeType == Node.ELEMENT_NODE )
			{
				// Get the item's attributes
				formatted = new String("Element: " + n.getNodeName());
				
				NamedNodeMap al = n.getAttributes();
				for(int i=0; i<al.getLength(); i++)
					formatted = formatted + " [" + al.item(i).getNodeName() + 
													"=" + al.item(i).getNodeValue() + "]";
			}
			else
			{
				formatted = new String(n.getNodeName() + " (value=" + n.getNodeValue() + ") [nodeType=" + nodeType + "] ");
				
				switch (nodeType)
				{
					case Node.CDATA_SECTION_NODE:
						formatted = formatted + "CDATA_SECTION_NODE";
						break;
					case Node.ENTITY_REFERENCE_NODE:
						formatted = formatted + "ENTITY_REFERENCE_NODE";
						break;
					case Node.ENTITY_NODE:
						formatted = formatted + "ENTITY_NODE";
						break;
					case Node.PROCESSING_INSTRUCTION_NODE:
						formatted = formatted + "PROCESSING_INSTRUCTION_NODE";
						break;
					case Node.COMMENT_NODE:
						formatted = formatted + "COMMENT_NODE";
						break;
					case Node.DOCUMENT_NODE:
						formatted = formatted + "DOCUMENT_NODE";
						break;
					case Node.DOCUMENT_TYPE_NODE:
						formatted = formatted + "DOCUMENT_TYPE_NODE";
						break;
					case Node.DOCUMENT_FRAGMENT_NODE:
						formatted = formatted + "DOCUMENT_FRAGMENT_NODE";
						break;
					case Node.NOTATION_NODE:
						formatted = formatted + "NOTATION_NODE";
						break;
				}
			}
		}
		return formatted;
	}

}
