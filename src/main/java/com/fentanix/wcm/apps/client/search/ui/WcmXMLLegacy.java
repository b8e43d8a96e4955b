/*
 * Keeps a stored-search XML DOM document and a set of fields describing one search (libraries,
 * folders, subclasses, select columns, from class, where and content clauses, options), and
 * converts between the two. The constructors either parse incoming XML or build an empty skeleton
 * with rewriteDocument. Each then caches the child lists of the searchspec and searchclauses
 * elements, which most read methods scan, and calls readAllData to fill the fields. Most get
 * methods re-read the XML only when their field is null, and most set methods just replace fields;
 * rewriteDocument then drops the root element and rebuilds the whole tree from the fields. The
 * WcmQTree overloads of setWhereClause and setContentClause instead edit the live tree in place,
 * turning a condition tree into nested and/or or content elements, and then re-read that clause.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmVerityParser;
import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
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

public class WcmXMLLegacy {
	
    /**
     * isLegacy compares the dtd attribute of the version element with this value, and
     * rewriteDocument writes this value, so a document produced here reports true.
     */
    private static final String DTD_VER = "2.0";
    private static final String SEARCHOBJ_VER = "2";
    private static final String PROD_NAME = "Search Designer";
    private static final String PROD_VER = "3.0";
    private static final String NAMESPACE = "http://fentanix.com/namespaces/wcm/apps/1.0";
    /**
     * Fallback for the maxrecords option: it is the initial value and is used again whenever the
     * options element has an empty or missing maxrecords attribute.
     */
    private static final String DEF_MAXRESULTS = "100";
    private static final String DEF_FROMCLAUSE = "Document";
    /**
     * toString writes this header before the serialized document, so the output starts with an XML
     * declaration followed by CRLF.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\"?>\r\n";

    // Element Tags --> constants
    public static final String SEARCH = "search";
    /**
     * Element lookups through getNodeNamed compare these names case-sensitively, while
     * getAttributeNamed matches attribute names ignoring case, so element tags in incoming XML
     * must match these constants exactly.
     */
    public static final String TEMPLATE = "template";
    private static final String ALIGNMENT = "alignment";
    private static final String ALL = "all";
    private static final String ALLVERSIONS = "allversions";
    private static final String AND = "and";
    private static final String ANY = "any";
    private static final String BASE64 = "base64";
    private static final String CLASS = "class";
    private static final String CONTENT = "content";
    private static final String CONTENTSUMMARY = "ContentSummary";
    private static final String CURRENTVERSION = "currentversion";
    public static final String CUSTOMOBJECT = "customobject";
    private static final String DATAENCODING = "dataencoding";
    private static final String DATATYPE = "datatype";
    public static final String DOCUMENT = "document";
    private static final String DTD = "dtd";
    private static final String EDITPROPERTY = "editproperty";
    private static final String EQ = "eq";
    private static final String FALSE = "false";
    public static final String FOLDER = "folder";
    private static final String FOLDERS = "folders";
    private static final String FROM = "from";
    private static final String FULLOUTER = "fullouter";
    private static final String GROUPACTION = "groupaction";
    private static final String GT = "gt";
    private static final String GTE = "gte";
    private static final String HASCHOICELIST = "haschoices";
    private static final String ID = "id";
    private static final String INNER = "inner";
    private static final String INTERSECTION = "intersection";
    private static final String IN_ZONE = "in zone";
    private static final String ISNOTNULL = "isnotnull";
    private static final String ISNULL = "isnull";
    private static final String ITEMID = "itemid";
    private static final String JOINTYPE = "jointype";
    private static final String LEFT = "left";
    /**
     * The library list lives under the objectstores element with one objectstore child per entry,
     * and a folder's library is written as an objectstore child of that folder.
     */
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
    private static final String USERTEXT = "usertext";
    private static final String VERITY_CONTENT = "veritycontent";
    private static final String VERITY_AND = "verityand";
    private static final String VERITY_ITEM = "verityitem";
    private static final String VERITY_OR = "verityor";
    private static final String VERSION = "version";
    private static final String VERSIONSELECTION = "versionselection";
    private static final String VQL = "vql";
    private static final String WHERE = "where";
    private static final String WHEREPROP = "whereprop";
    private static final String XMLNS = "xmlns";

    // Main XML document
    private Document document = null;
    /**
     * Document element; rewriteDocument replaces it, first removing the old element from the
     * document when one is set.
     */
    private Node rootNode = null;
    /**
     * Live child list of the searchspec element, taken once in the constructor; lookups for
     * objectstores, searchtype, options and searchclauses scan it. Elements later appended under
     * that same searchspec element appear in it, but rewriteDocument does not reassign it.
     */
    private NodeList m_topLevelNodeList = null;
    /**
     * Live child list of the searchclauses element; select, from, where, content, folders and
     * subclasses are looked up here, and the tree-based clause setters append new elements under
     * this same parent, so the re-reads that follow find them.
     */
    private NodeList m_searchClausesNodeList = null;

    // Main data members
    private WcmSearchOptionsRec m_searchOptions = new WcmSearchOptionsRec();
    /**
     * writeLibraries casts each non-null entry to VerboseLibrary, so a list given to setLibraries
     * must hold that type.
     */
    private Vector m_libraries = null;
    private Vector m_folders = null;
    private Vector m_subClasses = null;
    /**
     * Starts as SEARCH; readSearchType overwrites it with the name of the first element under
     * searchtype, or with an empty string when there is none.
     */
    private String m_searchType = SEARCH;
    private String m_version = PROD_VER;
    private String m_maxResults = DEF_MAXRESULTS;
    private Vector m_selectClause = null;
    private String m_fromClause = DEF_FROMCLAUSE;
    /**
     * Normally the where element itself as found in the document, or null when there is none;
     * writeWhereNode moves its children into the rebuilt tree and then points this field at the
     * new element.
     */
    private Node m_whereClause = null;
    private Node m_contentClause = null;
    private String m_namespace = NAMESPACE;
    /**
     * Set by makeProperty when a ContentSummary select property is met and never cleared here;
     * readSearchOptions turns it into the docSummary option.
     */
    private boolean m_foundContentSummary = false;
    /**
     * When null, invalid sort attributes on select properties raise WcmException; with a frame, a
     * message dialog is shown instead and reading continues with a fallback value.
     */
    private Frame m_parentFrame = null;
    /**
     * Created against this document by each constructor once the document exists;
     * createContentCondition hands it each content item element to fill.
     */
    private WcmVerityParser m_verityItem = null;

    /**
    *  Default constructor, must be able to create a new object
    */
    public WcmXMLLegacy() {
        // Builds a fresh document, fills it from the field defaults through rewriteDocument, then
        // caches the node lists and reads the data back in the same steps as the parsing
        // constructor.
        try {
            document = WcmXMLUtil.getNewDocument();
            m_verityItem = new WcmVerityParser(document, true);  
			// rootNode is still null here, so rewriteDocument removes nothing; it has to run
			// before the node lists are taken because the searchspec and searchclauses elements
			// only exist after it.
			rewriteDocument();
            rootNode = document.getDocumentElement();
            NodeList nodeList = null;
            nodeList = rootNode.getChildNodes();
            Node searchSpecNode = getNodeNamed(nodeList, SEARCHSPEC);
            m_topLevelNodeList = searchSpecNode.getChildNodes();
			Node searchClausesNode = getNodeNamed(m_topLevelNodeList, SEARCHCLAUSES);
			m_searchClausesNodeList = searchClausesNode.getChildNodes();
            // Reading the skeleton back gives the initial values again: search type search,
            // version PROD_VER, maxrecords 100, from class Document, and the NAMESPACE value.
            readAllData();
        }
        catch (Exception e) {
            // Failures are only printed, so the object may be left without a document or node
            // lists.
            System.out.println("Error in constructor: " + e.getMessage());
        }
    }
    
    /**
    *  Default constructor, must be able to create a new object
    */
    public WcmXMLLegacy(Frame pframe) {
        // Same steps as the no-argument constructor, but the frame is stored first so that
        // sort-attribute problems met while reading select properties appear in a dialog.
        try {
            m_parentFrame = pframe;
            document = WcmXMLUtil.getNewDocument();
            m_verityItem = new WcmVerityParser(document, true);  
			rewriteDocument();
            rootNode = document.getDocumentElement();
            NodeList nodeList = null;
            nodeList = rootNode.getChildNodes();
            Node searchSpecNode = getNodeNamed(nodeList, SEARCHSPEC);
            m_topLevelNodeList = searchSpecNode.getChildNodes();
			Node searchClausesNode = getNodeNamed(m_topLevelNodeList, SEARCHCLAUSES);
			m_searchClausesNodeList = searchClausesNode.getChildNodes();
            readAllData();
        }
        catch (Exception e) {
            System.out.println("Error in constructor: " + e.getMessage());
        }
    }
    
	/**
	 *  Constructor that takes in a file stream of XML 
	 *  @param fileInputStream		Input stream of XML data
     *  @throws Exception
	 */
	public WcmXMLLegacy(FileInputStream fileInputStream) throws Exception {
		// Delegates with a null frame, so invalid sort attributes in the XML raise WcmException
		// instead of showing a dialog.
		this (new InputSource(fileInputStream),null); 
	}	
	
	/**
	 *  Constructor that takes in an input stream of XML 
	 *  @param inputStream		Input stream of XML data
     *  @throws Exception
	 */
	public WcmXMLLegacy(InputStream inputStream) throws Exception {
		this (new InputSource(inputStream),null); 
	}	
	
	/**
	 *  Constructor that takes in a string of XML 
	 *  @param inputString		String with XML
     *  @throws Exception
	 */
	public WcmXMLLegacy(String inputString) throws Exception {
		// The XML text is read through a StringReader, so no byte-to-character decoding takes
		// place.
		this (new InputSource(new StringReader(inputString)),null); 
	}	
	
    /**
     *  Constructor that takes in a file stream of XML
     *  @param  fileInputStream
     *  @param  pframe
     *  @throws Exception
     */
    public WcmXMLLegacy(FileInputStream fileInputStream, Frame pframe) throws Exception {
        this (new InputSource(fileInputStream),pframe); 
    }   
    
    /**
     *  Constructor that takes in an input stream of XML 
     *  @param inputStream
     *  @param  pframe
     *  @throws Exception
     */
    public WcmXMLLegacy(InputStream inputStream, Frame pframe) throws Exception {
        this (new InputSource(inputStream),pframe); 
    }   
    
    /**
     *  Constructor that takes in a string of XML 
     *  @param  inputString
     *  @param  pframe
     *  @throws Exception
     */
    public WcmXMLLegacy(String inputString, Frame pframe) throws Exception {
        this (new InputSource(new StringReader(inputString)),pframe); 
    }   
    
	/**
	 *  Constructor that takes in a an InputSource 
	 *  @param inputSource				Input source
     *  @param  pframe
     *  @throws Exception
	 */
	public WcmXMLLegacy(InputSource inputSource, Frame pframe) throws Exception {
        m_parentFrame = pframe;
		// Unlike the no-argument constructors, failures here propagate to the caller, starting
		// with any parse error from the input source.
		document = WcmXMLUtil.getDocumentFromInputSource (inputSource); 
		rootNode = document.getDocumentElement();
        m_verityItem = new WcmVerityParser(document, true);  
		NodeList nodeList = null;
		nodeList = rootNode.getChildNodes();
		// The root must have a searchspec child and that must have a searchclauses child; if
		// either is missing, getNodeNamed returns null and the following getChildNodes call fails.
		Node searchSpecNode = getNodeNamed(nodeList, SEARCHSPEC);
		m_topLevelNodeList = searchSpecNode.getChildNodes();
		Node searchClausesNode = getNodeNamed(m_topLevelNodeList, SEARCHCLAUSES);
		m_searchClausesNodeList = searchClausesNode.getChildNodes();
		// readAllData catches its own errors, so a document that parses but has a malformed
		// section still constructs; fields after the failing read keep their initial values.
		readAllData();
	}	
	  
	/**
	 * Serializes the current DOM, not the fields, so changes made through the plain setters only
	 * show up after rewriteDocument has run.
	 */
	public String toString() {
		try {
			StringWriter xmlStringWriter = new StringWriter();
			xmlStringWriter.write(XML_HEADER);
			WcmXMLUtil.writeXML(xmlStringWriter, document);
			return xmlStringWriter.toString();
		}
		catch (Exception e) {
			// Any write failure yields null rather than a partial string.
			return null;
		}
	}
    
 	/**
	 * Checks the version indicated in the XML against the current
	 * version.
     *
     * @return boolean
	 */
    public boolean isLegacy () {
        // Looks up the version element under the root and compares its dtd attribute with DTD_VER
        // ignoring case; for example dtd="2.0" gives true and dtd="1.0" gives false.
        try {
            // A missing version element makes getAttributeNamed fail on null; the exception is
            // printed and the method falls through to false.
            Node        dtdNode = getNodeNamed(rootNode.getChildNodes(), VERSION);
            String      dtdVer = getAttributeNamed(dtdNode, DTD);
            
            if (WcmString.compareIgnoreCase(dtdVer, DTD_VER) != 0) {
                return false;   // not equal
            } else {
                return true;    // equal
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        return false;
	}
  
    /**
     *  This fills in the data members with the data from the
     *  XML file / string
     */
    public void readAllData() {
        // All reads share one try block, so the first failure skips every read after it.
        try {
            readContentClause();
            readFolders();
            readFromClause();
            readLibraries();
            readMaxResults();
            readNamespace();
            // readSearchOptions runs before readSelectClause and readSearchType, so neither the
            // ContentSummary flag nor a template search type is known yet; getSearchOptions
            // re-reads the options later and picks both up.
            readSearchOptions();
            readSearchType();
            readSelectClause();
            readVersion();
            readWhereClause();
            readSubClasses();
        }
        catch (Exception e) {	
            System.out.println("Failed to read the XML file: " + e.getMessage());
        }
    }
    
    /**
     * Create the XML document based on our member data
     */
    public void rewriteDocument() {
    	// clean up the document
		Node attrNode = null;
    	NamedNodeMap al = null;
		// Removing the old root detaches the previous tree; held where and content nodes stay
		// usable because the write steps below move them, or their children, into the new tree.
		if (rootNode != null) {
			document.removeChild(rootNode);
		}
				
        // document element (storedsearch)
        rootNode = document.createElement (STOREDSEARCH);
		// The rebuilt root always gets the NAMESPACE constant as xmlns, not the value
		// readNamespace stored in m_namespace.
		document.appendChild(rootNode);
		
		// set the namespace
		setNodeAttribute(rootNode,XMLNS,NAMESPACE);
        rootNode.appendChild(document.createTextNode("\n"));  // formatting
			    
        // version node
        Node versionNode = createNodeNamed(rootNode, VERSION);
        setNodeAttribute (versionNode, DTD, DTD_VER);
        setNodeAttribute (versionNode, SEARCHOBJECT, SEARCHOBJ_VER);
        
        // product node
        Node productNode = createNodeNamed(rootNode, PRODUCT);
        setNodeAttribute (productNode, NAME, PROD_NAME);
        setNodeAttribute (productNode, VERSION, PROD_VER);
                 
        // searchspec node
        Node searchSpecNode = createNodeNamed(rootNode, SEARCHSPEC);
		// Maps the numeric option onto versionselection: 0 none, 1 currentversion, 2
		// releasedversion, 3 allversions. Any other value writes no attribute, which
		// readSearchOptions reads back as the default of 2.
		if (m_searchOptions.m_versionSelection == 0) {
			setNodeAttribute(searchSpecNode,VERSIONSELECTION,NONE);
		}
		else if (m_searchOptions.m_versionSelection == 1) {
			setNodeAttribute(searchSpecNode,VERSIONSELECTION,CURRENTVERSION);
		}
		else if (m_searchOptions.m_versionSelection == 2) {
			setNodeAttribute(searchSpecNode,VERSIONSELECTION,RELEASEDVERSION);
		}
		else if (m_searchOptions.m_versionSelection == 3) {
			setNodeAttribute(searchSpecNode,VERSIONSELECTION,ALLVERSIONS);
		}
		searchSpecNode.appendChild(document.createTextNode("\n"));  // formatting

        // search type
		writeSearchType(searchSpecNode);	
        
        // library list
        writeLibraries(searchSpecNode);
        
        // search clauses
        writeSearchClauses(searchSpecNode);
        
        // options
		Node optionsNode = createNodeNamed(searchSpecNode, OPTIONS);
		// The options element comes last and holds only maxrecords, copied as the text in
		// m_maxResults without any numeric check.
		setNodeAttribute (optionsNode, MAXRECORDS, m_maxResults);			
    }
	
	/**
	 * Writes searchtype with one child: a template element carrying the three show flags when the
	 * type equals template ignoring case, or a plain search element for any other value, including
	 * an empty one.
	 */
	private void writeSearchType(Node parentNode) {
		Node searchNode = null;
		Node searchTypeNode = createNodeNamed(parentNode, SEARCHTYPE);
		searchTypeNode.appendChild(document.createTextNode("\n"));  // formatting
		if (WcmString.compareIgnoreCase(m_searchType,TEMPLATE) == 0) {
			searchNode = createNodeNamed(searchTypeNode, TEMPLATE);
			
			// Boolean.toString yields true or false, which readSearchOptions parses back with new
			// Boolean.
			setNodeAttribute(searchNode, SHOWOPERATORS,
					new Boolean(m_searchOptions.m_showOperators).toString());
			setNodeAttribute(searchNode, SHOWMAXRECORDS, 
					new Boolean(m_searchOptions.m_showMaxReturned).toString());
			setNodeAttribute(searchNode, SHOWANDORCONDITIONS, 
					new Boolean(m_searchOptions.m_showLogicalOperators).toString());
		}
		else {
			searchNode = createNodeNamed(searchTypeNode, SEARCH);
		}
	}
  
     /**
      * Writes objectstores with mergeoption union when m_union is set and intersection otherwise;
      * a null list leaves the element with no entries.
      */
     private void writeLibraries(Node parentNode) {
		Node libraryNode = null;
		Node librariesNode = createNodeNamed(parentNode, LIBRARIES);
		librariesNode.appendChild(document.createTextNode("\n"));  // formatting
		if (m_searchOptions.m_union) {
			setNodeAttribute(librariesNode,MERGEOPTION,UNION);
		}
		else {
			setNodeAttribute(librariesNode,MERGEOPTION,INTERSECTION);
		}
		
		// write out each VerboseLibrary in the list
        if (m_libraries != null) {
			VerboseLibrary vLib = null;
			
            Iterator it = m_libraries.iterator();
            while (it.hasNext()) {
                // A null entry is skipped; any other entry must be a VerboseLibrary or the cast
                // throws. Its id and name pass through WcmXMLEncode before being stored as
                // attributes.
                vLib = (VerboseLibrary)it.next();
                if (vLib != null) {
                    libraryNode = createNodeNamed(librariesNode, LIBRARY);
					WcmXMLEncode.XmlEncodeResult encodeId =
						WcmXMLEncode.encodeForXml(vLib.getId(), null);
                    setNodeAttribute(libraryNode,ID,encodeId.outString);
					WcmXMLEncode.XmlEncodeResult encodeName = 
						WcmXMLEncode.encodeForXml(vLib.getName(),null);
                    setNodeAttribute(libraryNode,NAME,encodeName.outString);
                }
            }
		}
    }
    
    /**
     * The child order is fixed: select, from, where, content, folders, subclasses; where, folders
     * and subclasses are left out when their fields are null.
     */
    private void writeSearchClauses(Node parentNode) {
		Node searchClausesNode = createNodeNamed(parentNode, SEARCHCLAUSES);
		searchClausesNode.appendChild(document.createTextNode("\n"));  // formatting
		writeSelectNode(searchClausesNode);
		writeFromNode(searchClausesNode);
		writeWhereNode(searchClausesNode);
		writeContentNode(searchClausesNode);
		writeFoldersNode(searchClausesNode);
		writeSubClassesNode(searchClausesNode);
    }
    
    /**
     * Writes selectpropall only when there are no columns and no document summary. Otherwise
     * selectprops lists each column that has a property name, then a synthetic ContentSummary
     * column when docSummary is set; an empty column list with docSummary true gives selectprops
     * holding only that entry, which makeProperty later drops and turns back into the flag.
     */
    private void writeSelectNode(Node parentNode) {
		Node selectNode = createNodeNamed(parentNode, SELECT);
		selectNode.appendChild(document.createTextNode("\n"));  // formatting
		Node selectPropsNode = null;
		
		// write out the SelectPropAll node unless we have actual properties
		if ((m_selectClause == null || m_selectClause.size() == 0) && 
				m_searchOptions.m_docSummary == false) {
			createNodeNamed(selectNode, SELECTPROPALL);
		}
		else {
			// write out the SelectProps node
			selectPropsNode = createNodeNamed(selectNode, SELECTPROPS);
			selectPropsNode.appendChild(document.createTextNode("\n"));  // formatting
			if (m_selectClause != null && m_selectClause.size() > 0) {
				Iterator it = m_selectClause.iterator();
				while (it.hasNext()) {
					WcmColumnHeader item = (WcmColumnHeader)it.next();
					if (item != null) {
						if (item.getPropertyName() != null) {
							writeSelectPropNode(selectPropsNode, item);
						}
					}
				}
			}
			
			// have to take care of the document summary selection
			// DocumentSummary appears as an extra SelectProp element if present
			if (m_searchOptions.m_docSummary) {
				// The synthetic column gets a fresh id from initializePropertyID, left alignment,
				// no sort order and sort level 0.
				WcmColumnHeader item = new WcmColumnHeader();
				item.initializePropertyID();
				item.setPropertyName(CONTENTSUMMARY);
				item.setPropertyLabel(WcmResource.s_contentSummaryStr);
                item.setSortPriority(0);
                try {
                    item.setViewAlignment(LEFT);
                    item.setViewOrder(NONE);
                } catch (Exception e) {
                    // by definition, we would never hit this
                }
                
				writeSelectPropNode(selectPropsNode, item);
			}
		}
    }
        
     /**
      * itemid and sortlevel are always written; symname, name, alignment and sortorder only when
      * present. The label is trimmed and encoded, while the other values are written as they are.
      */
     private void writeSelectPropNode(Node parentNode, WcmColumnHeader item) {
		Node propNode = createNodeNamed(parentNode, SELECTPROP);
		
		int itemID = item.getItemId();
		setNodeAttribute(propNode, ITEMID, new Integer(itemID).toString());
		
		if (item.getPropertyName() != null) {
			setNodeAttribute(propNode, SYMNAME, item.getPropertyName());
		}
		
		if (item.getPropertyLabel() != null) {
			WcmXMLEncode.XmlEncodeResult encodePL = WcmXMLEncode.encodeForXml(
					item.getPropertyLabel().trim(), null);
			setNodeAttribute(propNode, NAME, encodePL.outString);
		}
		
		if (item.getXMLAlignment() != null) {
			setNodeAttribute(propNode, ALIGNMENT, item.getXMLAlignment());
		}
		
		if (item.getXMLOrder() != null) {
			setNodeAttribute(propNode, SORTORDER, item.getXMLOrder());
		}
		
		setNodeAttribute(propNode, SORTLEVEL, new Integer(item.getSortPriority()).toString());
	}
      
    private void writeDocSummaryNode(Node parentNode) {
    
    }
    
    /**
     * m_fromClause becomes the symname of a single class child, which readFromClause reads back,
     * so an empty from clause round-trips as an empty symname.
     */
    private void writeFromNode(Node parentNode) {
        Node fromNode = createNodeNamed(parentNode, FROM);
        fromNode.appendChild(document.createTextNode("\n"));  // formatting
        Node classNode = createNodeNamed(fromNode, CLASS);
        setNodeAttribute(classNode, SYMNAME, m_fromClause);
    }
    
    /**
     * No where element is written when the field is null.
     */
    private void writeWhereNode(Node parentNode) {
		
		// only add the where node if it has children
		if (m_whereClause != null) {
			Node whereNode = createNodeNamed(parentNode, WHERE);
			whereNode.appendChild(document.createTextNode("\n"));  // formatting
			// appendChild moves nodes out of their current parent into the new tree. A held where
			// element gives up its children, and the field then refers to the new element.
			if (WHERE.equals(m_whereClause.getNodeName())) {
				while (m_whereClause.getFirstChild() != null) {
					whereNode.appendChild(m_whereClause.getFirstChild());
				}
				m_whereClause = whereNode;
			}
			else {
				// Any other node, such as a bare comparison element given to setWhereClause(Node),
				// is moved whole under a new where element, and the field keeps pointing at that
				// node.
				whereNode.appendChild(m_whereClause);
			}
			whereNode.appendChild(document.createTextNode("\n"));  // formatting

		}
		
    }
    
    /**
     * Unlike where, this element is written in every case, with jointype and rank taken from the
     * options even when there is no content clause.
     */
    private void writeContentNode(Node parentNode) {
		Node contentNode = createNodeNamed(parentNode, VERITY_CONTENT);
		contentNode.appendChild(document.createTextNode("\n"));  // formatting
		
		// Set the joinType - whether OR or AND is used between grids
		if (m_searchOptions.m_interGridAnd) {
			setNodeAttribute(contentNode, JOINTYPE, INNER);
		}
		else {
			setNodeAttribute(contentNode, JOINTYPE, FULLOUTER);
		}
		
		// rank the resulting grid items against one another
		if (m_searchOptions.m_rankContent) {
			setNodeAttribute(contentNode, RANK, TRUE);
		}
		else {
			setNodeAttribute(contentNode, RANK, FALSE);
		}
		
		// only add the veritycontent node if it has children
		if (m_contentClause != null && VERITY_CONTENT.equals(m_contentClause.getNodeName())) {
			// A held veritycontent element gives up its children, as with the where clause.
			while (m_contentClause.getFirstChild() != null) {
				contentNode.appendChild(m_contentClause.getFirstChild());
			}
			m_contentClause = contentNode;
		}
		else if (m_contentClause != null)
		{
			// A held node with another name, such as the older content element returned by
			// readContentClause, is moved whole under the new element, and the field keeps
			// pointing at it.
			contentNode.appendChild(m_contentClause);
            contentNode.appendChild(document.createTextNode("\n"));  // formatting
		}
    }
    
    /**
     * A null field omits the folders element, but an empty vector still writes it empty. Each
     * folder gets id only when present, an encoded pathname, and searchsubfolders as true or
     * false.
     */
    private void writeFoldersNode(Node parentNode) {
		
		// write out the folders node if it exists
		if (m_folders != null) {
			Node foldersNode = createNodeNamed(parentNode, FOLDERS);
			String libName = null; // used to store the name of the library
			WcmSearchFolder folderItem = null;
			Node folder = null;
			Node libraryNode = null;
			Iterator it = m_folders.iterator();
			while (it.hasNext()) {
				folderItem = (WcmSearchFolder)it.next();
				folder = createNodeNamed(foldersNode, FOLDER);
				if (folderItem.getId() != null) {
					WcmXMLEncode.XmlEncodeResult encodeFIId = 
						WcmXMLEncode.encodeForXml(folderItem.getId(),null);
					setNodeAttribute(folder, ID, encodeFIId.outString);
				}
				WcmXMLEncode.XmlEncodeResult encodeFIFolder =
					WcmXMLEncode.encodeForXml(folderItem.getFolder(), null);
				setNodeAttribute(folder, PATHNAME, encodeFIFolder.outString);
				setNodeAttribute(folder, SEARCHSUBFOLDERS, 
						new Boolean(folderItem.getIncludeSubfolders()).toString());
				
				// write out the object store for this folder
				libName = folderItem.getLibraryName();
				// The library name is stored as the id of an objectstore child, which readFolders
				// reads back as the library name; a null or empty name writes no child.
				if (libName != null && WcmString.compareIgnoreCase(libName, "") != 0) {
					libraryNode = createNodeNamed(folder, LIBRARY);
					WcmXMLEncode.XmlEncodeResult encodeLN =
						WcmXMLEncode.encodeForXml(libName, null);
					setNodeAttribute(libraryNode, ID, encodeLN.outString);
				}
			}
			foldersNode.appendChild(document.createTextNode("\n"));  // formatting
		}
    }
    
    /**
     * Each entry must be a WcmSubClass. itemid, symname and name are always written; editproperty
     * is written only for a non-empty view string, and readSubClasses falls back to setView(4)
     * when it is absent.
     */
    private void writeSubClassesNode(Node parentNode) {
		
		if (m_subClasses != null) {
			Node subClassesNode = createNodeNamed(parentNode, SUBCLASSES);
			WcmSubClass classItem = null;
			Node subClass = null;
			Iterator it = m_subClasses.iterator();
			while (it.hasNext()) {
				classItem = (WcmSubClass)it.next();
				subClass = createNodeNamed(subClassesNode, SUBCLASS);
				setNodeAttribute(subClass,ITEMID,new Integer(classItem.getItemId()).toString());
				WcmXMLEncode.XmlEncodeResult encodeClassName =
					WcmXMLEncode.encodeForXml(classItem.getClassName(), null);
				setNodeAttribute(subClass, SYMNAME, encodeClassName.outString);
				WcmXMLEncode.XmlEncodeResult encodeClassLabel = 
					WcmXMLEncode.encodeForXml(classItem.getClassLabel(), null);
                setNodeAttribute(subClass, NAME, encodeClassLabel.outString);
				if (classItem.getViewStr().length() > 0) {
					setNodeAttribute(subClass,EDITPROPERTY,classItem.getViewStr());
				}
			}
			subClassesNode.appendChild(document.createTextNode("\n"));  // formatting
		}
    }
    
    // ++++++++++++++++++++++++++++++++++++++++
    // Accessor and mutator methods
    // ++++++++++++++++++++++++++++++++++++++++
    
    public WcmSearchOptionsRec getSearchOptions() throws WcmException {
    	// Unlike the other getters, this one always re-reads, replacing any record given to
    	// setSearchOptions with the values found in the XML.
    	readSearchOptions();
        return m_searchOptions;
    }
    
    public void readSearchOptions() throws WcmException {
        // A fresh record is used, so any option not found in the XML keeps the record's own
        // default.
        m_searchOptions = new WcmSearchOptionsRec();
        
        try
        {
			// Part of library node.
			// Sets whether the union of object stores is used in multi-object store 
			// searching, or their intersection.
			// Also, the ContentSummary select property may indicate that we want to
			// show the document summary
			Node node = getNodeNamed(m_topLevelNodeList, LIBRARIES);
			if (node != null) {
				String val = getAttributeNamed(node, MERGEOPTION);
				// Only an explicit intersection value clears m_union; any other value, including a
				// missing attribute, means union. When objectstores is absent, the record default
				// stays.
				if (WcmString.compareIgnoreCase(val, INTERSECTION) == 0) {
					m_searchOptions.m_union = false;
				}
				else {
					m_searchOptions.m_union = true;
				}
			}
			
			// look for the ContentSummary selectprop element
			if (m_foundContentSummary) {
				m_searchOptions.m_docSummary = true;
			}
			
			// part of VERITY_CONTENT node
			// Sets the join type between grids and whether content results are ranked
			node = getNodeNamed(m_searchClausesNodeList, VERITY_CONTENT);
			if (node != null) {
				String val = getAttributeNamed(node, JOINTYPE);
				// fullouter clears interGridAnd, and any other jointype, missing included, sets
				// it. rank goes through new Boolean, which is true only for the text true in any
				// case, so rank="yes" counts as false.
				if (WcmString.compareIgnoreCase(val, FULLOUTER) == 0)
					m_searchOptions.m_interGridAnd = false;
				else
					m_searchOptions.m_interGridAnd = true;
				String rank = getAttributeNamed(node, RANK);
				if (rank.length() > 0) {
					m_searchOptions.m_rankContent = new Boolean(rank);
				}
				else
					m_searchOptions.m_rankContent = false;
			}
						
			// part of SEARCHSPEC node
			// Sets whether the search includes multiple versions of an object
			NodeList nodeList = rootNode.getChildNodes();
			node = getNodeNamed(nodeList, SEARCHSPEC);
			String versionSelection = getAttributeNamed(node, VERSIONSELECTION);
			// versionselection takes precedence: currentversion gives 1, releasedversion 2,
			// allversions 3 and none 0, while an unrecognized value keeps the record default.
			if (versionSelection.length() > 0) {
				if (WcmString.compareIgnoreCase(versionSelection, CURRENTVERSION) == 0) {
					m_searchOptions.m_versionSelection = 1;
				}
				else if (WcmString.compareIgnoreCase(versionSelection, RELEASEDVERSION) == 0) {
					m_searchOptions.m_versionSelection = 2;
				}
				else if (WcmString.compareIgnoreCase(versionSelection, ALLVERSIONS) == 0) {
					m_searchOptions.m_versionSelection = 3;
				}
				else if (WcmString.compareIgnoreCase(versionSelection,NONE) == 0) {
					m_searchOptions.m_versionSelection = 0;
				}
			}
			else {
				// SearchAllVersions, element, we map SearchAllVersions = False to current version
				// and SearchAllVersions = True to all versions
				String allVersions = getAttributeNamed(node, SEARCHALLVERSIONS);
				// Without versionselection, searchallversions decides: true gives 3, any other
				// non-empty text gives 1, and a missing attribute gives 2; for example
				// searchallversions="false" yields 1.
				if (allVersions.length() > 0) {
					if ((new Boolean(allVersions)).booleanValue() == true) {
						m_searchOptions.m_versionSelection = 3;
					}
					else {
						m_searchOptions.m_versionSelection = 1;
					}
				}
				else {  // released version is the default
					m_searchOptions.m_versionSelection = 2;
				}
			}
			
			// If the mode=TemplateSearch... some searchOptions are in attributes of this node
			if (WcmString.compareIgnoreCase(getSearchType(), TEMPLATE) == 0) {
				// Reads the three show flags from each element child of searchtype, so with
				// several children the last one wins; a missing or empty attribute gives false.
				node = getNodeNamed(m_topLevelNodeList, SEARCHTYPE);
				if (node != null) {
					nodeList = node.getChildNodes();
					String val;
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node itemNode = nodeList.item(i);
						if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
							// look for the showLogicalOperators attribute
							val = new String("");
							val = getAttributeNamed(itemNode, SHOWANDORCONDITIONS);
							if (val.length() > 0) {
								m_searchOptions.m_showLogicalOperators = new Boolean(val);
							}
							else
								m_searchOptions.m_showLogicalOperators = false;
							
							// look for the showMaxReturned attribute
							val = getAttributeNamed(itemNode, SHOWMAXRECORDS);
							if (val.length() > 0) {
								m_searchOptions.m_showMaxReturned = new Boolean(val);
							}
							else
								m_searchOptions.m_showMaxReturned = false;
							
							// look for the showOperators attribute
							val = getAttributeNamed(itemNode, SHOWOPERATORS);
							if (val.length() > 0) {
								m_searchOptions.m_showOperators = new Boolean(val);
							}
							else
								m_searchOptions.m_showOperators = false;
						}
					}
				}
			}
        }
        catch (Exception e) {
        	// Any failure is rethrown as WcmException carrying the original message, for example a
        	// missing searchspec that makes getAttributeNamed fail on null.
        	throw new WcmException("client.WcmXMLLegacy.searchOptions", 
                    "Failed to retrieve search options: {0}", e.getMessage());
        }
    }
    
    /**
     * Re-reads only when the list is null; after readAllData it is a vector, possibly empty, so
     * this returns that list or whatever setLibraries stored.
     */
    public Vector getLibraries() throws WcmException {
        if (m_libraries == null) {
            readLibraries();
        }
        return m_libraries;
    }
    
    public void readLibraries() throws WcmException {
        try
        {
            // Replaces the list on each call, discarding anything set through setLibraries. Each
            // element child of objectstores becomes a WcmSearchLibrary with its id and name
            // attributes, in document order, and the text nodes between them are skipped.
            m_libraries = new Vector();
			Node node = getNodeNamed(m_topLevelNodeList, LIBRARIES);
			if (node != null) {
				NodeList nodeList = node.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						WcmSearchLibrary lib = new WcmSearchLibrary();
						lib.setId(getAttributeNamed(node,ID));
						lib.setName(getAttributeNamed(node,NAME));
						m_libraries.addElement(lib);
					}
				}
			}
		}
        catch (Exception e) {
            throw new WcmException("client.WcmXMLLegacy.readLibraries", 
                    "Failed to get object stores: {0}", e.getMessage());
        }
    }
    
    public Vector getFolders() throws WcmException {
        if (m_folders == null) {
            readFolders();
        }
        return m_folders;
    }
    
    public void readFolders() throws WcmException {
        try
        {
			// Same pattern as readLibraries: a new vector on each call, with one WcmSearchFolder
			// for each element child of folders.
			m_folders = new Vector();
			Node node = null;
			NodeList nodeList = null;
			node = getNodeNamed(m_searchClausesNodeList, FOLDERS);
			if (node != null) {
				nodeList = node.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					node  = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						WcmSearchFolder folder = new WcmSearchFolder();
						folder.setId(getAttributeNamed(node,ID));
						folder.setFolder(getAttributeNamed(node,PATHNAME));
						String subFolders = getAttributeNamed(node,SEARCHSUBFOLDERS);
						// searchsubfolders goes through new Boolean, so only the text true in any
						// case sets it; an empty or missing attribute gives false.
						if (subFolders.length() > 0) {
							folder.setIncludeSubfolders(new Boolean(subFolders));
						}
						else {
							folder.setIncludeSubfolders(false);
						}
                        
                        // get the folder object store name
                        NodeList childNodeList = node.getChildNodes();
                        Node childNode = null;
                        // If a folder has several objectstore children, the id of the last one
                        // becomes the library name.
                        for (int j = 0; j < childNodeList.getLength(); j++) {
                            childNode  = childNodeList.item(j);
                            if (childNode.getNodeType() == Node.ELEMENT_NODE &&
                                    childNode.getNodeName().equals(LIBRARY)) {
                                folder.setLibraryName(getAttributeNamed(childNode,ID));
                            }
                        }
                        
						getNodeNamed(nodeList, SEARCHSPEC);
						m_folders.addElement(folder);
					}
				}
			}		
        }
        catch (Exception e) {
            throw new WcmException("client.WcmXMLLegacy.readFolders", 
                    "Failed to get folders: {0}", e.getMessage());
        }
    }
    
    public Vector getSubClasses() throws WcmException {
        if (m_subClasses == null) {
            readSubClasses();
        }
        return m_subClasses;
    }

    public void readSubClasses() throws WcmException {
        try
        {
			// A new vector on each call, with one WcmSubClass for each element child of
			// subclasses.
			m_subClasses = new Vector();
			Node node = null;
			NodeList nodeList = null;
			node = getNodeNamed(m_searchClausesNodeList, SUBCLASSES);
			if (node != null) {
				nodeList = node.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						WcmSubClass subClass = new WcmSubClass();
						// itemid must be numeric: a missing one yields an empty string, new
						// Integer throws, and the whole read fails as WcmException.
						subClass.setItemId(new Integer(getAttributeNamed(node, ITEMID)));
						subClass.setClassName(getAttributeNamed(node, SYMNAME));
						subClass.setClassLabel(getAttributeNamed(node, NAME));						
						String view = getAttributeNamed(node, EDITPROPERTY);
						if (view.length() > 0) {
							subClass.setView(view);
						}
						else {
							// Without editproperty, the view is set through the int overload with
							// 4 instead of a string.
							subClass.setView(4);
						}
						m_subClasses.addElement(subClass);
					}
				}
			}		
        }
        catch (Exception e) {
            throw new WcmException("client.WcmXMLLegacy.readSubClasses", 
                    "Failed to get subClasses: {0}", e.getMessage());
        }
    }
    
    /**
     * m_searchType is null only after setSearchType(null), because readSearchType stores at least
     * an empty string.
     */
    public String getSearchType() {
        if (m_searchType == null) {
            readSearchType();
        }
        return m_searchType;
    }
    
    public void readSearchType() {
		// With no searchtype element the type stays empty, and writeSearchType later writes that
		// as a plain search element.
		m_searchType = new String("");
		Node node = getNodeNamed(m_topLevelNodeList, SEARCHTYPE);
		if (node != null){
			NodeList nodeList = node.getChildNodes();
			node = getNodeNamed(nodeList, SEARCH);
			if (node != null) {
				m_searchType = SEARCH;
			}
			// the first element under searchtype names the search type
			for (int i = 0; i < nodeList.getLength(); i ++) {
				Node itemNode = nodeList.item(i);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
					// The first element child names the type, so a template child gives template;
					// this replaces the SEARCH value set just above whenever any element child
					// exists.
					m_searchType = itemNode.getNodeName();
					return;
				}
			}
		}
    }
    	
	public String getNamespace() {
        if (m_namespace == null) {
            readNamespace();
        }
        return m_namespace;
	}
	
	public void readNamespace() {
		if (rootNode != null) {
			// A missing xmlns attribute gives an empty string; with no root element, the previous
			// value stays.
			m_namespace = getAttributeNamed(rootNode, XMLNS);
		}
	}
	
    public String getVersion() {
        if (m_version == null) {
            readVersion();
        }
        return m_version;
    }
    
    public void readVersion() {
		// Takes the version attribute of the product element, or an empty string when the
		// attribute is absent; with no product element, the previous value (initially PROD_VER)
		// stays.
		Node node = getNodeNamed(rootNode.getChildNodes(), PRODUCT);
		if (node != null) {
			m_version = getAttributeNamed(node, VERSION);
		}
    }
    
    public String getMaxResults() {
        if (m_maxResults == null) {
            readMaxResults();
        }
        return m_maxResults;
    }
    
	public void readMaxResults() {
		Node node = getNodeNamed(m_topLevelNodeList, OPTIONS);
		if (node != null) {
			String maxResults = getAttributeNamed(node,MAXRECORDS);
			// An empty or missing maxrecords falls back to DEF_MAXRESULTS; with no options
			// element, the previous value stays. The value is kept as text.
			if (maxResults.length() > 0) {
				m_maxResults = maxResults;
			}
			else {
				m_maxResults = DEF_MAXRESULTS;
			}
		}
	}
    
    public Vector getSelectClause() throws WcmException {
        if (m_selectClause == null) {
            readSelectClause();
        }
        return m_selectClause;
    }
    
    public void readSelectClause() throws WcmException {
		// Starts a new list each time; it stays empty when there is no select element or when
		// selectpropall is present.
		m_selectClause = new Vector();
		String val = new String();
		try
		{
            Node node = getNodeNamed(m_searchClausesNodeList, SELECT);
            if (node != null) {
                NodeList nodeList = node.getChildNodes();
				
				// don't create columns for SelectPropAll, and SelectProp for the ContentSummary
				// property
                node = getNodeNamed(nodeList, SELECTPROPALL);
                if (node == null) {
                    node = getNodeNamed(nodeList, SELECTPROPS);
                    if (node != null) {
                        NodeList propList = node.getChildNodes();
                        for (int k = 0; k < propList.getLength(); k ++) {
                            if (propList.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                WcmColumnHeader colHeader = makeProperty(propList.item(k));
                                // makeProperty returns null for the ContentSummary entry, which
                                // leaves it out of the columns.
                                if (colHeader != null) {
                                    m_selectClause.addElement(colHeader);
                                }
                            }
                        }
                    }
                }

            }		
		}
		catch (Exception e) {
			throw new WcmException("client.WcmXMLLegacy.readSelectClauseFailed", 
				"Failed to get the select clause from XML: {0}", e.getMessage());
		}	
    }
    
    public String getFromClause() {
        if (m_fromClause == null) {
            readFromClause();
        }
        return m_fromClause;
    }
    
    public void readFromClause() {
		// Starts empty and appends the symname of each child of from; text nodes add nothing
		// because getAttributeNamed returns an empty string for them. One class child with symname
		// Document gives Document, and two class children are joined with no separator.
		m_fromClause = new String("");
		Node node = getNodeNamed(m_searchClausesNodeList, FROM);
		if (node != null) {
			NodeList nodeList = node.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i ++) {
				m_fromClause += getAttributeNamed(nodeList.item(i),SYMNAME);
			}
		}
    }

    public Node getWhereClause() throws WcmException {
        if (m_whereClause == null) {
            readWhereClause();
        }
        return m_whereClause;
    }
    
    public void readWhereClause() throws WcmException {
        try
        {
			// Holds the where element itself rather than a copy, or null when there is none.
			m_whereClause = getNodeNamed(m_searchClausesNodeList, WHERE);         
        }
        catch (Exception e) {
            throw new WcmException("client.WcmXMLLegacy.readWhereClauseFailed", 
                    "Failed to get the where clause from XML: {0}", e.getMessage());
        }
    }
    
    public Node getContentClause() throws WcmException {
        if (m_contentClause == null) {
            readContentClause();
        }
        return m_contentClause;
    }

    public void readContentClause() throws WcmException {
		Node node = null;
        try
        {
			m_contentClause = getNodeNamed(m_searchClausesNodeList, VERITY_CONTENT);
            
            // fall back to the older content element
            if (m_contentClause == null) {
                // The older content element is used only when no VERITY_CONTENT element exists.
                m_contentClause = getNodeNamed(m_searchClausesNodeList, CONTENT);
            }
        }
        catch (Exception e) {
            throw new WcmException("client.WcmXMLLegacy.readContentClauseFailed", 
                    "Failed to get the content clause from XML: {0}", e.getMessage());
        }
    }
    
    public void setSearchOptions(WcmSearchOptionsRec options) {
        m_searchOptions = options;
    }
    
    public void setLibraries(Vector libraryList) {
        m_libraries = libraryList;
    }
    
    public void setFolders(Vector folderList) {
        m_folders = folderList;
    }
    
    public void setSearchType(String searchType) {
        m_searchType = searchType;
    }
    
    public void setVersion(String version) {
        m_version = version;
    }
    
    public void setMaxResults(String maxResults) {
        m_maxResults = maxResults;
    }

    public void setSelectClause(Vector selectClause) {
        m_selectClause = selectClause;
    }
    
    /**
     * Maps the code to a from class: 1 gives document, 2 folder and 15 customobject; any other
     * code leaves the current value unchanged.
     */
    public void setFromClause(int fromClause) {
		switch(fromClause) {
			case 1:
				m_fromClause = DOCUMENT;
				break;
			case 2:
				m_fromClause = FOLDER;
				break;
			case 15:
				m_fromClause = CUSTOMOBJECT;
				break;
			default:
				break;
		}
    }
    
    public void setSubClasses(Vector subClasses) {
        m_subClasses = subClasses;
    }

    /**
     * Stores the node as given without touching the document; rewriteDocument later moves the
     * node, or its children when it is a where element, into the rebuilt tree.
     */
    public void setWhereClause(Node whereClause) {
        m_whereClause = whereClause;
    }
    
    /**
     * Replaces the old where clause with a new where clause created from
     * the passed in WcmQTree
     */
    public void setWhereClause(WcmQTree tree){
    	// Edits the live document: the existing where element is emptied, or a new one is created
    	// under searchclauses, then it is filled from the tree and re-read into m_whereClause.
    	// Failures are printed, not thrown.
    	try
    	{
			Node parent = null;
			DefaultMutableTreeNode root = tree.getRoot();
			// An empty tree clears only the field; the where element already in the document keeps
			// its children.
			if (root.getChildCount() == 0) {
				m_whereClause = null;
				return;
			}
				
			// remove the old m_whereClause node
			if (m_whereClause != null) {
				// The where element is looked up again in the searchclauses list rather than taken
				// from the field, then emptied child by child, so the element and its attributes
				// stay in place.
				parent = getNodeNamed(m_searchClausesNodeList, WHERE);
				if (parent != null && m_whereClause != null) {
					Node child = parent.getFirstChild();
					while (child != null) {
						parent.removeChild(child);
						child = parent.getFirstChild();
					}
					m_whereClause = null;
				}
			}
			else {
				// With no current where clause, a new where element is appended under
				// searchclauses; that element's child list is m_searchClausesNodeList, so the
				// re-read afterwards finds it.
				Node grandparent = getNodeNamed(m_topLevelNodeList, SEARCHCLAUSES);
				if (grandparent != null) {
					parent = createNodeNamed(grandparent, WHERE);
					parent.appendChild(document.createTextNode("\n"));  // formatting
				}
			}
			
			// build the new where clause
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getFirstChild();
			// Only the root's first child is converted and any other root children are ignored;
			// readWhereClause then points the field at the filled where element.
			createWhereClauseFromQTree(parent, node);
			
			// now reset the m_whereClause object
			readWhereClause();
	
    	}
    	catch (Exception e) {
    		System.out.println("Error occurred in setWhereClause(): " + e.getMessage());
    	}
    }
    
    public void setContentClause(Node contentClause) {
        m_contentClause = contentClause;
    }

    /**
     * Same flow as setWhereClause(WcmQTree), except that the VERITY_CONTENT element is looked up
     * whatever the field holds, and a newly created one gets jointype and rank from the current
     * options.
     */
    public void setContentClause(WcmQTree tree) {
    	try
   		{
			Node parent = null;
			DefaultMutableTreeNode root = tree.getRoot();
			
			if (root.getChildCount() == 0) {
				m_contentClause = null;
				return;
			}
				
			// remove the old m_contentClause node
			parent = getNodeNamed(m_searchClausesNodeList, VERITY_CONTENT);
			if (parent != null) {
				Node child = parent.getFirstChild();
				while (child != null) {
					parent.removeChild(child);
					child = parent.getFirstChild();
				}
				m_contentClause = null;
			}
			else {
				Node grandparent = getNodeNamed(m_topLevelNodeList, SEARCHCLAUSES);
				if (grandparent != null) {
					parent = createNodeNamed(grandparent, VERITY_CONTENT);
					
					// Set the joinType - whether OR or AND is used between grids
					if (m_searchOptions.m_interGridAnd) {
						setNodeAttribute(parent, JOINTYPE, INNER);
					}
					else {
						setNodeAttribute(parent, JOINTYPE, FULLOUTER);
					}
					
					// rank the resulting grid items against one another
					if (m_searchOptions.m_rankContent) {
						setNodeAttribute(parent, RANK, TRUE);
					}
					else {
						setNodeAttribute(parent, RANK, FALSE);
					}

					parent.appendChild(document.createTextNode("\n"));  // formatting
				}
			}
			
			// build the new content clause
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getFirstChild();
			createContentClauseFromQTree(parent, node);
			
			// now reset the m_contentClause object
			readContentClause();
   		}
   		catch (Exception e) {
   			System.out.println("Error occurred in setContentClause(): " + e.getMessage());
   		}
    }
    
    /**
     * Converts one condition-tree node into content elements under parent. A node whose property
     * is exactly AND (case-sensitive) and whose view is 0 becomes verityand, OR likewise becomes
     * verityor, and anything else is a leaf handled by createContentCondition.
     */
    private void createContentClauseFromQTree(Node parent, DefaultMutableTreeNode node) 
    		throws WcmException {
    	try {
			Node newNode = null;
			DefaultMutableTreeNode child;
	
			WcmCondition nodeObj = (WcmCondition)node.getUserObject();
			
			if (WcmString.compare(nodeObj.getProperty(), "AND") == 0 && nodeObj.getView() == 0) {
				newNode = createNodeNamed(parent, VERITY_AND);
                newNode.appendChild(document.createTextNode("\n"));  // formatting
			}
			else if (WcmString.compare(nodeObj.getProperty(), "OR") == 0 && nodeObj.getView() == 0) {
				newNode = createNodeNamed(parent, VERITY_OR);
                newNode.appendChild(document.createTextNode("\n"));  // formatting
			}
			else {
				// A leaf has no logical children, so recursion stops here.
				newNode = createContentCondition(parent, node);
				return;
			}
				
			if (node.getChildCount() > 0) {
				child = (DefaultMutableTreeNode)node.getFirstChild();
				createContentClauseFromQTree(newNode, child);

				// Output is binary: the first child goes directly under the new element, and when
				// there are more than two, the rest are wrapped in a copy of this logical node and
				// converted beneath it. AND with children a, b, c gives verityand(a, verityand(b,
				// c)), while exactly two children both go under one element.
				if (node.getChildCount() > 2) {
					// The remaining children are copied with addAllGrandchildren rather than added
					// directly, because DefaultMutableTreeNode.add removes a node from its current
					// parent and would alter the caller's tree.
					DefaultMutableTreeNode logicalNode = new DefaultMutableTreeNode(nodeObj);
					DefaultMutableTreeNode newChild = null;
					for (int i = 1; i < node.getChildCount(); i++) {
						child = child.getNextSibling();
						newChild = new DefaultMutableTreeNode(child.getUserObject());
						addAllGrandchildren(child, newChild);
						logicalNode.add(newChild);
					}
					createContentClauseFromQTree(newNode, logicalNode);
				}
				else if (node.getChildCount() == 2) {
					child = child.getNextSibling();
					createContentClauseFromQTree(newNode, child);
				}	
			}
		}
		catch (Exception e) {
			// Errors are only printed, so a failing subtree is skipped, while sibling subtrees
			// handled in their own calls are still written.
			System.out.println("Caught error in WcmXMLLegacy::createContentClauseFromQTree(): " + e.getMessage());
		}
    }
    
    /**
     * Builds one verityitem leaf: an itemid, an optional editproperty, a usertext child holding
     * the trimmed and encoded text and a groupaction mapped from the operator; then it hands the
     * text, operator and element to the content parser.
     */
    private Node createContentCondition(Node parent, DefaultMutableTreeNode node) 
    		throws WcmException {
    	Node newNode = null;
    	try {
			String userText, zone, mod;
			Node userNode, otherItem = null;
			Node itemData = null;
			WcmCondition nodeObj = (WcmCondition)node.getUserObject();
			
			// create and set the verityitem node
			newNode = createNodeNamed(parent, VERITY_ITEM);
			setNodeAttribute(newNode, ITEMID, new Integer(nodeObj.getID()).toString());
			String viewStr = nodeObj.getViewStr();
			if (viewStr != null && viewStr.length() > 0) {
				setNodeAttribute(newNode, EDITPROPERTY, nodeObj.getViewStr());
			}
			
			// attach the usertext subnode
			userText = nodeObj.getProperty();
			// The usertext element is added even when the text is empty; it just gets no text node
			// then.
			userNode = createNodeNamed(newNode, USERTEXT);
			if (userText.length() > 0) {
				WcmXMLEncode.XmlEncodeResult result = 
					WcmXMLEncode.encodeForXml(userText.trim(), null);
				// When the encoder reports encoding 1, the element carries dataencoding=base64
				// alongside the encoded text.
				if (result.encoding == 1)
					setNodeAttribute(userNode,DATAENCODING, BASE64);
				userNode.appendChild(document.createTextNode(result.outString));
			}
			
			// groupaction
			zone = nodeObj.getZone();
			mod = nodeObj.getOperator();
			// The operator is matched, ignoring case, against the display strings in WcmResource;
			// an empty or unmatched operator writes no groupaction, and the in-zone display string
			// maps to the in tag.
			if (mod.length() > 0) {
				if (WcmString.compareIgnoreCase(mod, WcmResource.s_verityNoneStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, NONE);
				}
				else if (WcmString.compareIgnoreCase(mod, WcmResource.s_allStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, ALL);
				}
				else if (WcmString.compareIgnoreCase(mod, WcmResource.s_anyStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, ANY);
				}
				else if (WcmString.compareIgnoreCase(mod, WcmResource.s_nearStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, NEAR);
				}
				else if (WcmString.compareIgnoreCase(mod, WcmResource.s_paragraphStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, PARAGRAPH);
				}
				else if (WcmString.compareIgnoreCase(mod, WcmResource.s_sentenceStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, SENTENCE);
				}
				else if (WcmString.compareIgnoreCase(mod, WcmResource.s_vqlStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, VQL);
				}
				else if (WcmString.compareIgnoreCase(mod, WcmResource.s_inZoneStr) == 0) {
					setNodeAttribute(newNode, GROUPACTION, IN);
				}
			}
			
			// a zone makes the parser treat the item as an in-zone search
			Map attributes = null;
			// groupaction was already set from the original operator, but a non-empty zone
			// replaces the operator passed to the parser with the in-zone string and adds the zone
			// under zoneName; otherwise the map passed is null.
			if (zone != null && zone.length() > 0) {
				attributes = new HashMap();
				attributes.put("zoneName",zone);
				mod = WcmResource.s_inZoneStr;
			}
			m_verityItem.parse(nodeObj.getProperty(), mod, newNode, attributes);
    	}
    	catch (Exception e) {
            e.printStackTrace();
    		System.out.println("Error occurred in createContentCondition(): " + e.getMessage());
    	}
    	// Exceptions are printed, and the element built so far is returned, or null if the element
    	// itself was never created.
    	return newNode;
    }
    
    /**
     * Where-clause counterpart of createContentClauseFromQTree: and/or are matched against the
     * property ignoring case and without the view check, and produce and or or elements with the
     * same binary nesting.
     */
    private void createWhereClauseFromQTree(Node parent, DefaultMutableTreeNode node) 
    		throws WcmException {
    	try {
			Node newNode = null;
			DefaultMutableTreeNode child;
	
			WcmCondition nodeObj = (WcmCondition)node.getUserObject();
			
			if (WcmString.compareIgnoreCase(nodeObj.getProperty(), AND) == 0) {
				newNode = createNodeNamed(parent, AND);
                newNode.appendChild(document.createTextNode("\n"));  // formatting
			}
			else if (WcmString.compareIgnoreCase(nodeObj.getProperty(), OR) == 0) {
				newNode = createNodeNamed(parent, OR);
                newNode.appendChild(document.createTextNode("\n"));  // formatting
			}
			else {
				// A leaf with an unknown operator makes createWhereCondition throw; the catch
				// below only prints it, so that condition is dropped while the rest of the tree is
				// still written.
				newNode = createWhereCondition(parent, node);
				return;
			}
				
			if (node.getChildCount() > 0) {
				child = (DefaultMutableTreeNode)node.getFirstChild();
				createWhereClauseFromQTree(newNode, child);
				if (node.getChildCount() > 2) {
					DefaultMutableTreeNode logicalNode = new DefaultMutableTreeNode(nodeObj);
					DefaultMutableTreeNode newChild = null;
					for (int i = 1; i < node.getChildCount(); i++) {
						child = child.getNextSibling();
						newChild = new DefaultMutableTreeNode(child.getUserObject());
						addAllGrandchildren(child, newChild);
						logicalNode.add(newChild);
					}
					createWhereClauseFromQTree(newNode, logicalNode);
				}
				else if (node.getChildCount() == 2) {
					child = child.getNextSibling();
					createWhereClauseFromQTree(newNode, child);
				}
			}
    	}
    	catch (Exception e) {
    		System.out.println("Caught error in WcmXMLLegacy::createWhereClauseFromQTree(): " + e.getMessage());
    	}
    }
    
    /**
     * Copies the whole subtree under child into newChild, recursing level by level and keeping
     * child order; the copies share the original user objects and the source tree is left
     * unchanged.
     */
    private void addAllGrandchildren(DefaultMutableTreeNode child, DefaultMutableTreeNode newChild) {
    	try {
			DefaultMutableTreeNode grandChild = null;
			DefaultMutableTreeNode newGrandChild = null;
			if (child.getChildCount() > 0) {
				// The loop stops one short and the last child is copied after it, which gives the
				// same order as copying all children in one pass.
				for (int j = 0; j < child.getChildCount() - 1; j++) {
					grandChild = (DefaultMutableTreeNode)child.getChildAt(j);
					newGrandChild = new DefaultMutableTreeNode(grandChild.getUserObject());
					if (grandChild.getChildCount() > 0) {
						addAllGrandchildren(grandChild,newGrandChild);
					}
					newChild.add(newGrandChild);
				}
								
				grandChild = (DefaultMutableTreeNode)child.getLastChild();
				newGrandChild = new DefaultMutableTreeNode(grandChild.getUserObject());
				if (grandChild.getChildCount() > 0) {
					addAllGrandchildren(grandChild, newGrandChild);
				}
				newChild.add(newGrandChild);
			}
    	}
    	catch (Exception e) {
    		System.out.println("Caught error in WcmXMLLegacy::addAllGrandchildren(): " + e.getMessage());
    	}
    }
        
    /**
     * Builds one comparison element whose tag comes from the operator display string. It gets a
     * whereprop child (symname, encoded label, itemid, optional editproperty) holding a propdesc
     * (symname, datatype, haschoices), followed by a literal unless the test is a null check.
     */
    private Node createWhereCondition(Node parent, DefaultMutableTreeNode node) throws WcmException {
		String valStr;
		Node newNode = null, literal;
		WcmCondition nodeObj = (WcmCondition)node.getUserObject();
		String op = nodeObj.getOperator();
		String internalOp = null;
		
		// set the operator as a tag to the comparator node
		if (WcmString.compareIgnoreCase(op, WcmResourceString.s_equalStr) == 0) {           // equals (=)
			internalOp = EQ;
		}
		else if (WcmString.compareIgnoreCase(op, WcmResourceString.s_notEqualStr) == 0) {		// not equal(!=)
			internalOp = NEQ;           // "!="
		}
		else if (WcmString.compareIgnoreCase(op, WcmResourceString.s_lessThanStr) == 0) {        // less than (<)
			internalOp = LT;           // "<"
		}
		else if (WcmString.compareIgnoreCase(op, WcmResourceString.s_greaterThanStr) == 0) {		// greater than (>)           
			internalOp = GT;           // ">"
		}
		else if (WcmString.compareIgnoreCase(op, WcmResourceString.s_lessThanEqualStr) == 0) {				 // less than or equal (<=)           
			internalOp = LTE;           // "<="
		}
		else if (WcmString.compareIgnoreCase(op, WcmResourceString.s_greaterThanEqualStr) == 0) {             // greater than or equal (>=)
			internalOp = GTE;           // ">="
		}
		else if (WcmString.compareIgnoreCase(op, WcmResourceString.s_likeStr) == 0) {	// like (LIKE)
			internalOp = LIKE;           // "LIKE"
		}
		else if(WcmString.compareIgnoreCase(op, WcmResourceString.s_notLikeStr) == 0) {	      // not like (! LIKE)      
			internalOp = NOTLIKE;           // "! LIKE"
		}
		else if(WcmString.compareIgnoreCase(op, WcmResourceString.s_isNullStr) == 0) { // isnull            
			internalOp = ISNULL;           
		}
		else if(WcmString.compareIgnoreCase(op, WcmResourceString.s_isNotNullStr) == 0) {          // isnotnull   
			internalOp = ISNOTNULL;           
		}
		else if(WcmString.compareIgnoreCase(op, WcmResourceString.s_inStr) == 0) {					 // in   
			internalOp = IN;           // "IN"
		}
		else {
			// An operator matching none of the display strings stops this condition before any
			// element is created.
			throw new WcmException("client.WcmXMLLegacy.invalidOperator",
					"operator is invalid: {0}", op);
		}
		
		newNode = createNodeNamed(parent, internalOp);
		newNode.appendChild(document.createTextNode("\n"));  // formatting
		
		Node whereProp = createNodeNamed(newNode, WHEREPROP);
						
		if (nodeObj.getProperty().length() > 0) {
			setNodeAttribute(whereProp, SYMNAME, nodeObj.getProperty());
		}
		if (nodeObj.getPropertyLabel().length() > 0) {
			WcmXMLEncode.XmlEncodeResult result = 
				WcmXMLEncode.encodeForXml(nodeObj.getPropertyLabel().trim(), null);
			setNodeAttribute(whereProp, NAME, result.outString);
		}
		setNodeAttribute(whereProp, ITEMID, new Integer(nodeObj.getID()).toString());
		if (nodeObj.getViewStr().length() > 0) {
			setNodeAttribute(whereProp, EDITPROPERTY, nodeObj.getViewStr());
		}
		
		whereProp.appendChild(document.createTextNode("\n"));  // formatting
		Node propDesc = createNodeNamed(whereProp, PROPDESC);
		if (nodeObj.getProperty().length() > 0) {
			setNodeAttribute(propDesc, SYMNAME, nodeObj.getProperty());
		}
		setNodeAttribute(propDesc, DATATYPE, makeDataType(nodeObj));
		setNodeAttribute(propDesc, HASCHOICELIST, getCVLInfo(nodeObj));
			   
		// isnull and isnotnull get no literal; every other operator gets a literal element, which
		// stays empty when the value is null or empty. A value of " abc " is stored trimmed as
		// abc.
		if (WcmString.compareIgnoreCase(internalOp, ISNULL) != 0 &&
				WcmString.compareIgnoreCase(internalOp, ISNOTNULL) != 0) {
				valStr = nodeObj.getValue();
				literal = createNodeNamed(newNode, LITERAL);
				if (valStr != null && valStr.length() > 0) {
					WcmXMLEncode.XmlEncodeResult result = 
						WcmXMLEncode.encodeForXml(valStr.trim(), null);
					if (result.encoding == 1)
						setNodeAttribute(literal,DATAENCODING, BASE64);
					literal.appendChild(document.createTextNode(result.outString));
				}
		}
		return newNode;	
	}
	
	/**
	 * Maps the DataType integer of the condition's property description to a type tag, 1
	 * typebinary through 8 typestring; other values and a missing description give an empty
	 * string, and lookup failures such as a null getPropDesc() become WcmException.
	 */
	private String makeDataType(WcmCondition node) throws WcmException {
		try {
			PropertyDescription vProp = null;
			vProp = node.getPropDesc().getPropertyDesc();
			if (vProp != null) {
				switch (vProp.getPropertyIntValue("DataType")) {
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
						return new String("");
				}
			}
		}
		catch (Exception e) {
			throw new WcmException("client.WcmXMLLegacy.getDataType",
					"{0}", e.getMessage());
		}
		
		// no property description
		return new String("");
	}
    
	private String getCVLInfo(WcmCondition node) throws WcmException {
		
		try {
            PropertyDescription vProp = null;
			vProp = node.getPropDesc().getPropertyDesc();
			if (vProp != null) {
 	        	// check for CVL
                try {
                    // Gives true only when HasChoices is true; a false value or a missing
                    // HasChoices property gives false, and no property description at all gives an
                    // empty string.
                    boolean hasCVL = vProp.getPropertyBooleanValue("HasChoices");
                    if (hasCVL) {
                        return "true";
                    }
                } 
                catch (PropertyNotFoundException pnfe) {
                    return "false";    // default case; no exception
                }    
                return "false";    // default case
			}
		}
		catch (Exception e) {
			throw new WcmException("client.WcmXMLLegacy.getCVLFailed", "{0}", e.getMessage());	
		}

		// no property description
		return new String("");
	}
	
	/**
	 * Turns one selectprop element into a column; the ContentSummary entry, matched ignoring case,
	 * instead sets m_foundContentSummary and returns null. A missing symname, itemid or name
	 * leaves that column field at its default, alignment defaults to left, and a non-numeric
	 * itemid fails the read with WcmException.
	 */
	private WcmColumnHeader makeProperty(Node node) throws WcmException {
		String attrib = null;
		WcmColumnHeader property = new WcmColumnHeader();
		try
		{
			attrib = getAttributeNamed(node, SYMNAME);
            
            // skips ContentSummary property column
			if (WcmString.compareIgnoreCase(attrib, CONTENTSUMMARY) == 0) {
				m_foundContentSummary = true;
				return null;
			}
			else {
				if (attrib.length() != 0) {
					property.setPropertyName(attrib);
				}
                
				attrib = getAttributeNamed(node, ITEMID);
				if (attrib.length() != 0) {
					property.setItemId(new Integer(attrib));
				}
                                
				attrib = getAttributeNamed(node, NAME);
                if (attrib.length() != 0) {
                    property.setPropertyLabel(attrib);
                }

				attrib = getAttributeNamed(node,ALIGNMENT);
				if (attrib.length() != 0) {
					property.setXMLAlignment(attrib);
				}
				else {
					property.setXMLAlignment(LEFT);
				}
				
				attrib = getAttributeNamed(node,SORTORDER);
				setPropertyOrder(property, attrib);
				attrib = getAttributeNamed(node,SORTLEVEL);
				setPropertyLevel(property, attrib);
				return property;
			}
		}
		catch (Exception e) {
			throw new WcmException("client.WcmXMLLegacy.makePropertyFailed", 
				"Failed to retrieve property info from XML: {0}", e.getMessage());
		}
	}
	
	/**
	 * An empty or missing sortorder becomes none. If setXMLOrder rejects the value, a null frame
	 * turns that into WcmException, while a frame shows a message naming the column and falls back
	 * to none.
	 */
	private void setPropertyOrder(WcmColumnHeader prop, 
			String attrib) throws WcmException {
		try {
			if (attrib == null || attrib.length() == 0) {
				prop.setXMLOrder(NONE);
			}
			else {
				prop.setXMLOrder(attrib);
			}
		}
		catch (Exception e) {
			if (m_parentFrame == null) {
                throw new WcmException("client.WcmXMLLegacy.setPropertyOrder",
				    "Failed to retrieve property info from XML: {0}", e.getMessage());
            }
            else {
                // notify the user but don't break out
                String msg = WcmResource.s_invalidPropertySort4.toString(prop.getPropertyLabel());
                JOptionPane.showMessageDialog(m_parentFrame, msg);
                try {
                    prop.setXMLOrder(NONE);
                } 
                catch (Exception ex) { 
                    // set to none will always work
                }
            }
		}		
	}
	
	/**
	 * An empty sortlevel leaves the priority untouched. A non-numeric one makes new Integer throw:
	 * without a frame the read fails with WcmException, and with one the user is told and the
	 * priority becomes 0.
	 */
	private void setPropertyLevel(WcmColumnHeader prop,
			String attrib) throws WcmException {
		try {
			if (attrib != null && attrib.length() != 0) {
				prop.setSortPriority(new Integer(attrib));
			}
		}
		catch (Exception e) {
            if (m_parentFrame == null) {
			    throw new WcmException("client.WcmXMLLegacy.setPropertyLevel",
				    "Failed to retrieve property info from XML: {0}", e.getMessage());
            }
            else {
                // notify the user but don't break out
                String msg = WcmResource.s_invalidPropertySort3.toString(prop.getPropertyLabel());
                JOptionPane.showMessageDialog(m_parentFrame, msg);
                prop.setSortPriority(0);
            }
		}	
	}
	
    /**
     * Returns the value of the attribute whose name matches ignoring case, scanning all attributes
     * so that the last match wins. Non-element nodes and missing attributes give an empty string,
     * so callers can test length() directly; the node must not be null.
     */
    private String getAttributeNamed(Node item, String name) {
		String result = new String("");
		if(item.getNodeType() == Node.ELEMENT_NODE) {                 
            NamedNodeMap al = item.getAttributes(); 
           	for (int j = 0; j < al.getLength(); j++) {
               	if (WcmString.compareIgnoreCase(al.item(j).getNodeName(),name) == 0) {
					result = al.item(j).getNodeValue();
               	}
           	}
		}
        return result;
    }
    
    /**
     * Each element created here is followed by a newline text node in its parent, so child lists
     * alternate elements and text, and readers skip non-element nodes.
     */
    private Node createNodeNamed(Node parentNode, String name) {
        Node newNode = document.createElement(name);
        parentNode.appendChild(newNode);
        parentNode.appendChild(document.createTextNode("\n"));  // formatting
        return newNode;
    }
    
    /**
     * Does nothing for nodes without an attribute map, that is anything other than an element;
     * setNamedItem replaces an existing attribute of the same name.
     */
    private void setNodeAttribute(Node node, String attrName, String attrValue) {
        NamedNodeMap al = node.getAttributes();
        if (al != null) {
            Node attrNode = document.createAttribute(attrName);
            attrNode.setNodeValue(attrValue);
            al.setNamedItem(attrNode);
        }
    }

    /**
     * Returns the first node whose name equals name exactly, case included, or null for a null
     * list or when nothing matches.
     */
    private Node getNodeNamed(NodeList nodeList, String name) {
		if (nodeList != null) {
			Node node = null;
			for (int i = 0; i < nodeList.getLength(); i++) { 
				node = nodeList.item(i);
				if (name.compareTo(node.getNodeName()) == 0) {
					return node;
				}
			}
		}
        return null;
    }

  /**
   * Builds a one-line description of a node for the test output; an empty text node gives null,
   * and the node must not be null.
   */
  private String formatNode(Node n) {
    short nodeType = n.getNodeType ();
    String formatted = null;

    if (nodeType == Node.TEXT_NODE) {
      String nodeValue = n.getNodeValue ();
      if (nodeValue.length () > 0) {
        formatted = new String ("Text: '" + nodeValue + "'");
      }
    } else if (nodeType == Node.ATTRIBUTE_NODE) {
      formatted = new String ("Attribute: " + n.getNodeName () + " = " + n.getNodeValue());
    } else if (nodeType == Node.ELEMENT_NODE) {
      formatted = new String ("Element: " + n.getNodeName ());
      NamedNodeMap al = n.getAttributes ();
      for (int j = 0; j < al.getLength(); j++) {
	formatted += " [" + al.item(j).getNodeName () + "=" + al.item(j).getNodeValue () + "]";
      }
    } else {
      formatted = new String(n.getNodeName() + " (value=" + n.getNodeValue() + ") [nodeType=" + nodeType + "] ");
      switch (nodeType) {
      case Node.CDATA_SECTION_NODE:
        formatted += "CDATA_SECTION_NODE";
        break;
      case Node.ENTITY_REFERENCE_NODE:
        formatted += "ENTITY_REFERENCE_NODE";
        break;
      case Node.ENTITY_NODE:
        formatted += "ENTITY_NODE";
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        formatted += "PROCESSING_INSTRUCTION_NODE";
        break;
      case Node.COMMENT_NODE:
        formatted += "COMMENT_NODE";
        break;
      case Node.DOCUMENT_NODE:
        formatted += "DOCUMENT_NODE";
        break;
      case Node.DOCUMENT_TYPE_NODE:
        formatted += "DOCUMENT_TYPE_NODE";
        break;
      case Node.DOCUMENT_FRAGMENT_NODE:
        formatted += "DOCUMENT_FRAGMENT_NODE";
        break;
      case Node.NOTATION_NODE:
        formatted += "NOTATION_NODE";
        break;
      }
    }

    return formatted;
  }

  /**
   * Swaps in hand-made test options with all five flags false, and a library list made of two
   * plain strings.
   */
  public void changeData() {
    WcmSearchOptionsRec options = new WcmSearchOptionsRec();

	options.m_union = false;
	options.m_interGridAnd = false;
	options.m_showLogicalOperators = false;
	options.m_showMaxReturned = false;
	options.m_showOperators = false;
    setSearchOptions(options);

    System.out.println ("Testing setLibraries()...");
	Vector libraries = new Vector();
    libraries.addElement(new String("lib1"));
    libraries.addElement(new String("lib2"));
    setLibraries(libraries);
  }

  /**
   * Round-trips a file: reads it, turns its where and content clauses into WcmQTree objects,
   * writes them back through the tree setters and prints the resulting document.
   */
  public static void testWriting(String filename) throws Exception {
    System.out.println ("=========================================");
    System.out.println ("Testing reading a stored search...");
    WcmXMLLegacy myXML = testReading(filename);
    
    System.out.println ("=========================================");
    System.out.println ("Testing setting the where clause...");
    // testReading returns null when reading fails, and the calls here then throw an exception that
    // propagates to the caller.
    WcmQTree myPropTree = new WcmQTree(myXML.getWhereClause());
    myPropTree.printTree();
    myXML.setWhereClause(myPropTree);
   
    System.out.println ("=========================================");
    System.out.println ("Testing setting the content clause...");
    WcmQTree myContentsTree = new WcmQTree(myXML.getContentClause());
    myContentsTree.printTree();
    myXML.setContentClause(myContentsTree);

    System.out.println ("=========================================");
    System.out.println ("Printing the new stored search...");
    System.out.println(myXML);
  }

  public static void testWritingFromEmptyXML() throws Exception {

    // test constructor
    WcmXMLLegacy myXML = new WcmXMLLegacy();
    
    System.out.println ("=========================================");
    System.out.println ("Testing setting the where clause...");
    // Starts from the default skeleton, so the where setter finds no where clause and creates a
    // where element, while the content setter finds the VERITY_CONTENT element the skeleton
    // already has and empties it.
    WcmQTree myPropTree = new WcmQTree();
    myPropTree.populateTreeWithTestData();
    myPropTree.printTree();
    myXML.setWhereClause(myPropTree);
   
    System.out.println ("=========================================");
    System.out.println ("Testing setting the content clause...");
    WcmQTree myContentsTree = new WcmQTree();
    myContentsTree.populateTreeWithContentTestData();
    myContentsTree.printTree();
    myXML.setContentClause(myContentsTree);
    
    System.out.println ("=========================================");
    System.out.println ("Printing the new stored search...");
    System.out.println(myXML);
  }

  /**
   * Parses a file and prints each field through its getter; returns the object, or null after
   * printing the message when anything fails.
   */
  public static WcmXMLLegacy testReading(String filename) throws WcmException {
  	
	Vector libraries = null;
	Vector result = null;
    Iterator it = null;
    
    FileInputStream file = null;
    try
	{
		file = new FileInputStream(filename);
    	WcmXMLLegacy myXML = new WcmXMLLegacy(file);
	    
	    System.out.println ("Printing the document...");
	    System.out.println(myXML);
	    System.out.println ("=========================================");
	    
	    System.out.println ("Version = " + myXML.getVersion());
	    System.out.println ("Search type: " + myXML.getSearchType());
	      
	    WcmSearchOptionsRec options = myXML.getSearchOptions();
		System.out.println ("Search options rec: " + options);
		System.out.println ("Libraries...");
	    libraries = myXML.getLibraries();
		it = libraries.iterator();
	    while (it.hasNext()) {
	    	WcmSearchLibrary item = (WcmSearchLibrary)it.next();
			System.out.println("-->" + item);
	    }
	    System.out.println ("Folders...");
	    result = myXML.getFolders();
	    it = result.iterator();
	    while (it.hasNext()) {
	    	WcmSearchFolder item = (WcmSearchFolder)it.next();
			System.out.println("-->" + item);
	    }
	
	    System.out.println ("Select clause ...");
	    result = myXML.getSelectClause();
	    it = result.iterator();
	    while (it.hasNext()) {
	    	WcmColumnHeader item = (WcmColumnHeader)it.next();
			System.out.println("-->" + item);
	    }
	    
	    System.out.println ("Max results = " + myXML.getMaxResults());
	    System.out.println ("From clause = " + myXML.getFromClause());
	    System.out.println ("Where clause: " + myXML.formatNode(myXML.getWhereClause()));
	    System.out.println ("Content clause: " + myXML.formatNode(myXML.getContentClause()));

    	return myXML;
		
	}
	catch (Exception e) {
		System.out.println("Exception thrown in WcmXMLLegacy testReading(): "+ e.getMessage());
	}
	finally {
		// The stream is closed whether reading succeeded or not, and errors while closing are
		// ignored.
		if (file != null) {
			try {
				file.close();
			}
			catch (Exception ex) {
				// nothing more to do
			}
		}
	}
    
	return null;
  }

  /**
   * With a file argument it only reads and prints that file; without arguments it builds a
   * document from the test trees.
   */
  public static void main(String[] args) throws Exception {
    if (args.length > 0) {
	// read
    	String filename = args[0];
    	try
		{
	        testReading(filename);
	    	System.out.println ("Done...");
		}
		catch (Exception e) {
			System.out.println("Exception thrown in WcmXMLLegacy main(): "+ e.getMessage());
		}
    }
    else {
	    // test writing from an in-memory data structure
	    testWritingFromEmptyXML();
	    System.out.println ("Done...");
    }
  }

}
