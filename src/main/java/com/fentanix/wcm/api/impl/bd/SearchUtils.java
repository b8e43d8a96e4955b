/*
 * Static helpers for a search layer that sits between XML search definitions and an object-store
 * query API. One group creates and parses DOM documents and does case-insensitive lookups of
 * attributes and child nodes, reads and writes node text, and maps operator element names to the
 * int OPER_VAL_* codes. A second group turns query result rows into BaseObjectImpl instances and
 * builds the OIID property value from the row's object store, class and object ids. A third
 * collects choice lists and property descriptions from class descriptions fetched with the
 * PropertyFilter fields, which a static initializer fills once when the class loads. The rest
 * rewrites query text and fills stored-search document properties from their XML content.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.jdbc.QueryParser;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.WcmString;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SearchUtils {
    /**
     * getXML writes this ahead of the serialized DOM; it ends with CRLF, so the root element
     * starts on its own line.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\"?>\r\n";

    /**
     * Element and attribute names for the search XML; most lookup helpers below compare names with
     * compareToIgnoreCase, so tags that differ from these values only in case still match.
     */
    public static final String
            OBJECTSTORES_NODE = "objectstores",
            MERGE_OPTION_NODE = "mergeoption",
            STOREDSEARCH_NODE = "storedsearch",
            SEARCHSPEC_NODE = "searchspec",
            SEARCHCLAUSE_NODE = "searchclause",
            SEARCHCLAUSES_NODE = "searchclauses",
            WHERE_NODE = "where",
            WHEREPROP_NODE = "whereprop",
            PROPDESC_NODE = "propdesc",
            REQUEST_NODE = "request",
            OPTIONS_NODE = "options",
            QUERY_STMNT_NODE = "querystatement",
            FROM_NODE = "from",
            CLASS_NODE = "class",
            SEARCHCRITERIA_NODE = "searchcriteria",
            NODE_SELECT = "select",
            NODE_SELECTPROPALL = "selectpropall",
            NODE_SELECTPROPS = "selectprops",
            NODE_SELECTPROP = "selectprop",
            NODE_SUBCLASSES = "subclasses",
            NODE_SUBCLASS = "subclass",
            NODE_VERITYCONTENT = "veritycontent",
            NODE_VERITYITEM = "verityitem",
            NODE_VERITYITEMDATA = "verityitemdata",
            NODE_VERITYALL = "verityall",
            NODE_USERTEXT = "usertext",
            NODE_FOLDERS = "folders",
            NODE_OBJECTSTORE = "objectstore",
            NODE_VERSION = "version",
            NODE_TEMPLATEDATA = "templatedata",
            NODE_TEMPLATEPROPITEMS = "templatepropitems",
            NODE_TEMPLATEITEM = "templateitem",
            NODE_TEMPLATEITEMDATA = "templateitemdata",
            NODE_LITERAL = "literal",
            NODE_TEMPLATESUBCLASSITEMS = "templatesubclassitems",
            NODE_TEMPLATECONTENTITEMS = "templatecontentitems",
            NODE_TEMPLATECONTENTITEM = "templatecontentitem",
            NODE_TEMPLATEVERITYITEMS = "templateverityitems",
            NODE_TEMPLATEVERITYITEM = "templateverityitem",
            NODE_CONTENT = "content",
            NODE_TEMPLATESUBCLASSITEM = "templatesubclassitem",
            NODE_SEARCHTYPE = "searchtype",
            NODE_TEMPLATE = "template",
            NODE_SEARCH = "search",
            NODE_FOLDER = "folder",
            NODE_TERMS = "terms",
            NODE_TERM = "term",
            ID_ATTR = "id",
            NAME_ATTR = "name",
            SYMNAME_ATTR = "symname",
            HASCVL_ATTR = "haschoices",
            MAXRECS_ATTR = "maxrecords",
            OBJASID_ATTR = "objectasid",
            HASCBR_ATTR = "hascontentsearch",
            ATTR_VER_SELECT = "versionselection",
            ATTR_SEARCH_ALL_VERS = "searchallversions",
            ATTR_SYMNAME = "symname",
            ATTR_SORTORDER = "sortorder",
            ATTR_SORTLEVEL = "sortlevel",
            ATTR_DATATYPE = "datatype",
            ATTR_EDITPROPERTY = "editproperty",
            ATTR_CONTENTSUMMARY = "contentsummary",
            ATTR_JOINTYPE = "jointype",
            ATTR_RANK = "rank",
            ATTR_SEARCHSUBFOLDERS = "searchsubfolders",
            ATTR_PATHNAME = "pathname",
            ATTR_DTD = "dtd",
            ATTR_TABLEALIAS = "tablealias",
            ATTR_ITEMID = "itemid",
            ATTR_DATAENCODING = "dataencoding",
            ATTR_MERGE_OPTION = "mergeoption",
            ATTR_VIEW = "view",
            ATTR_TITLE = "title",
            ATTR_MIMETYPE = "mimetype",
            ATTR_OBJECTTYPE = "objecttype",
            ATTR_ALIGNMENT = "alignment",
            ATTR_HASCHOICES = "haschoices",
            ATTR_HASMARKINGS = "hasmarkings",
            ATTR_INCLUDESUBCLASSES = "includesubclasses",
            // Execute Data nodes
            EXE_OBJ_TYPES_DATA = "objecttypesdata",
            EXE_OBJ_TYPE_DATA = "objecttypedata",
            EXE_SELECT = "exeselect",
            EXE_SELECT_PROPS = "exeselectprops",
            EXE_SELECT_PROP = "exeselectprop",
            EXE_EXECUTE_DATA = "executedata";
    // Queryable & SearchSpecified Classes
    public static final String
            FROM_CLASS_DOC = "document",
            FROM_CLASS_FLD = "folder",
            FROM_CLASS_CUST = "customobject",
            FROM_CLASS_COMMON = "common";
    // Version Selection
    public static final String
            VERSION_SELECT_CURRENT = "currentversion",
            VERSION_SELECT_RELEASED = "releasedversion",
            VERSION_SELECT_ALL = "allversions",
            VERSION_SELECT_NONE = "none";
    // Version Status Values (Must be Strings)
    public static final String
            VERSIONSTATUS_VAL_RELEASED = "1",
            VERSIONSTATUS_VAL_INPROCESS = "2",
            VERSIONSTATUS_VAL_RESERVATION = "3",
            VERSIONSTATUS_VAL_SUPERSEDED = "4";
    // Sort Order Values (Ascending or Descending)
    public static final String
            SORT_ORDER_NONE = "none",
            SORT_ORDER_ASCENDING = "ascending",
            SORT_ORDER_DESCENDING = "descending",
            SORT_ORDER_ASC = "asc",
            SORT_ORDER_DESC = "desc";
    // Table Aliases and Joins
    public static final String
            QUERY_STMNT_TABLE_ALIAS = "x",
            QUERY_STMNT_TABLE_ALIAS_DOT = "x.";
    // Operator Elements
    public static final String   // regular SQL Operators
            OPER_AND = "and",
            OPER_EQ = "eq",
            OPER_GT = "gt",
            OPER_GTE = "gte",
            OPER_IN = "in",
            OPER_ISNOTNULL = "isnotnull",
            OPER_ISNULL = "isnull",
            OPER_LIKE = "like",
            OPER_LT = "lt",
            OPER_LTE = "lte",
            OPER_NEQ = "neq",
            OPER_NOTLIKE = "notlike",
            OPER_OR = "or",
            // Verity Operator Elements
            OPER_VERITYACCRUE = "verityaccrue",
            OPER_VERITYALL = "verityall",
            OPER_VERITYAND = "verityand",
            OPER_VERITYANY = "verityany",
            OPER_VERITYCONTAINS = "veritycontains",
            OPER_VERITYENDS = "verityends",
            OPER_VERITYEQUAL = "verityequal",
            OPER_VERITYIN = "verityin",
            OPER_VERITYITEM = "verityitem",
            OPER_VERITYMATCHES = "veritymatches",
            OPER_VERITYNEAR = "veritynear",
            OPER_VERITYNEARANY = "veritynearany",
            OPER_VERITYOR = "verityor",
            OPER_VERITYPARAGRAPH = "verityparagraph",
            OPER_VERITYPARAGRAPHALL = "verityparagraphall",
            OPER_VERITYPARAGRAPHANY = "verityparagraphany",
            OPER_VERITYPHRASE = "verityphrase",
            OPER_VERITYPHRASEALL = "verityphraseall",
            OPER_VERITYPHRASEANY = "verityphraseany",
            OPER_VERITYSENTENCE = "veritysentence",
            OPER_VERITYSENTENCEALL = "veritysentenceall",
            OPER_VERITYSENTENCEANY = "veritysentenceany",
            OPER_VERITYSTARTS = "veritystarts",
            OPER_VERITYSUBSTRING = "veritysubstring",
            OPER_VERITYUNIT = "verityunit",
            OPER_VERITYVQL = "verityvql",
            // Content Based Retrieval Operator Elements
            OPER_CONTENTAND = "contentand",
            OPER_CONTENTANDNOT = "contentandnot",
            OPER_CONTENTITEM = "contentitem",
            OPER_CONTENTOR = "contentor",
            OPER_NEAR = "near",
            // Common Search Operator Elements
            OPER_COMMONPLACEHOLDER = "commonplaceholder";
    // Comprison Operator Values
    public static final int
            OPER_VAL_AND = 1,
            OPER_VAL_EQ = 2,
            OPER_VAL_GT = 3,
            OPER_VAL_GTE = 4,
            OPER_VAL_IN = 5,
            OPER_VAL_ISNOTNULL = 6,
            OPER_VAL_ISNULL = 7,
            OPER_VAL_LIKE = 8,
            OPER_VAL_LT = 9,
            OPER_VAL_LTE = 10,
            OPER_VAL_NEQ = 11,
            OPER_VAL_NOTLIKE = 12,
            OPER_VAL_OR = 13,
            // Verity Operator Values
            OPER_VAL_VERITYACCRUE = 14,
            OPER_VAL_VERITYALL = 15,
            OPER_VAL_VERITYAND = 16,
            OPER_VAL_VERITYANY = 17,
            OPER_VAL_VERITYCONTAINS = 18,
            OPER_VAL_VERITYENDS = 19,
            OPER_VAL_VERITYEQUAL = 20,
            OPER_VAL_VERITYIN = 21,
            OPER_VAL_VERITYITEM = 22,
            OPER_VAL_VERITYMATCHES = 23,
            OPER_VAL_VERITYNEAR = 24,
            OPER_VAL_VERITYNEARANY = 25,
            OPER_VAL_VERITYOR = 26,
            OPER_VAL_VERITYPARAGRAPH = 27,
            OPER_VAL_VERITYPARAGRAPHALL = 28,
            OPER_VAL_VERITYPARAGRAPHANY = 29,
            OPER_VAL_VERITYPHRASE = 30,
            OPER_VAL_VERITYPHRASEALL = 31,
            OPER_VAL_VERITYPHRASEANY = 32,
            OPER_VAL_VERITYSENTENCE = 33,
            OPER_VAL_VERITYSENTENCEALL = 34,
            OPER_VAL_VERITYSENTENCEANY = 35,
            OPER_VAL_VERITYSTARTS = 36,
            OPER_VAL_VERITYSUBSTRING = 37,
            OPER_VAL_VERITYUNIT = 38,
            OPER_VAL_VERITYVQL = 39,
            // Content Based Retrieval Operator Values
            OPER_VAL_CONTENTAND = 40,
            OPER_VAL_CONTENTANDNOT = 41,
            OPER_VAL_CONTENTITEM = 42,
            OPER_VAL_CONTENTOR = 43,
            OPER_VAL_NEAR = 44,
            // Common Search Operator Values
            OPER_VAL_COMMONPLACEHOLDER = 45;
    // Value Operator Element (not really an operator, but..?)
    public static final String
            OPER_OBJECT = "object";
    // Object Data Type
    public static final String
            DATA_TYPE_OBJECT = "typeobject";
    // Property Data Type
    public static final String
            DATA_TYPE_DATE = "typedate",
            DATA_TYPE_STRING = "typestring",
            DATA_TYPE_BINARY = "typebinary",
            DATA_TYPE_BOOLEAN = "typeboolean",
            DATA_TYPE_DOUBLE = "typedouble",
            DATA_TYPE_GUID = "typeguid",
            DATA_TYPE_LONG = "typelong";

    // Where Clause Manipulation Values
    public static final int
            REMOVE_WHERE_COND_TYPE_HIDDEN = 0,
            REMOVE_WHERE_COND_TYPE_EDITABLE = 1;
    /**
     * Values 0 to 2 that go with the REMOVE_WHERE_COND_TYPE_* codes above; both groups use 0 and
     * 1, so an int alone does not show which group it came from.
     */
    public static final int
            REMOVE_WHERE_COND_RESULT_NONE = 0,
            REMOVE_WHERE_COND_RESULT_REMOVE = 1,
            REMOVE_WHERE_COND_RESULT_REPLACE = 2;

    // Edit Property Values
    public static final String
            EDITPROPERTY_VAL_EDITABLE = "editable",
            EDITPROPERTY_VAL_HIDDEN = "hidden",
            EDITPROPERTY_VAL_REQUIRED = "required",
            EDITPROPERTY_VAL_READONLY = "readonly";

    // JOIN Types
    public static final String
            JOIN_TYPE_INNER = "inner",
            JOIN_TYPE_FULLOUTER = "fullouter",
            JOIN_TYPE_LEFTOUTER = "leftouter";

    // Verity Elements
    public static final String
            VERITY_KW_ACCRUE = "<Accrue>",
            VERITY_KW_ALL = "<All>",
            VERITY_KW_AND = "<And>",
            VERITY_KW_ANY = "<Any>",
            VERITY_KW_CASE = "<Case>",
            VERITY_KW_CONTAINS = "<Contains>",
            VERITY_KW_ENDS = "<Ends>",
            VERITY_KW_EQUAL = "=",
            VERITY_KW_IN = "<In>",
            VERITY_KW_MANY = "<Many>",
            VERITY_KW_MATCHES = "<Matches>",
            VERITY_KW_NEAR = "<Near>",
            VERITY_KW_NEAR_BEGIN = "<Near/",
            VERITY_KW_NEAR_END = ">",
            VERITY_KW_NOT = "<Not>",
            VERITY_KW_OR = "<Or>",
            VERITY_KW_ORDER = "<Order>",
            VERITY_KW_PARAGRAPH = "<Paragraph>",
            VERITY_KW_PHRASE = "<Phrase>",
            VERITY_KW_SENTENCE = "<Sentence>",
            VERITY_KW_SOUNDEX = "<Soundex>",
            VERITY_KW_STARTS = "<Starts>",
            VERITY_KW_SUBSTRING = "<Substring>",
            VERITY_KW_STEM = "<Stem>",
            VERITY_KW_THESAURUS = "<Thesaurus>",
            VERITY_KW_TYPO = "<Typo>",
            VERITY_KW_TYPO_BEGIN = "<Typo/",
            VERITY_KW_TYPO_END = ">",
            VERITY_KW_WHEN = "<When>",
            VERITY_KW_WILDCARD = "<Wildcard>",
            VERITY_KW_WORD = "<Word>";
    // Verity Element Names
    public static final String
            VERITYACCRUE = "verityaccrue",
            VERITYALL = "verityall",
            VERITYAND = "verityand",
            VERITYANY = "verityany",
            VERITYATTRNAME = "verityattrname",
            VERITYATTRVALUE = "verityattrvalue",
            VERITYCONTAINS = "veritycontains",
            VERITYCONTENT = "veritycontent",
            VERITYENDS = "verityends",
            VERITYEQUAL = "verityequal",
            VERITYIN = "verityin",
            VERITYITEM = "verityitem",
            VERITYITEMDATA = "verityitemdata",
            VERITYMATCHES = "veritymatches",
            VERITYNEAR = "veritynear",
            VERITYNEARANY = "veritynearany",
            VERITYPARAGRAPH = "verityparagraph",
            VERITYPARAGRAPHALL = "verityparagraphall",
            VERITYPARAGRAPHANY = "verityparagraphany",
            VERITYPHRASE = "verityphrase",
            VERITYPHRASEALL = "verityphraseall",
            VERITYPHRASEANY = "verityphraseany",
            VERITYOR = "verityor",
            VERITYSTARTS = "veritystarts",
            VERITYSENTENCE = "veritysentence",
            VERITYSENTENCEALL = "veritysentenceall",
            VERITYSENTENCEANY = "veritysentenceany",
            VERITYSUBSTRING = "veritysubstring",
            VERITYUNIT = "verityunit",
            VERITYVQL = "verityvql",
            VERITYWHEN = "veritywhen",
            VERITYZONE = "verityzone",
            VERITYZONENAME = "verityzonename",
            VERITYZONES = "verityzones";
    // Verity Element Attributes
    public static final String
            ATTR_VERITYCASE = "case",
            ATTR_VERITYDISTANCE = "distance",
            ATTR_VERITYMANY = "many",
            ATTR_VERITYNOT = "not",
            ATTR_VERITYSOUNDEX = "soundex",
            ATTR_VERITYSTEM = "stem",
            ATTR_VERITYTHESAURUS = "thesaurus",
            ATTR_VERITYORDER = "order",
            ATTR_VERITYTYPO = "typo",
            ATTR_VERITYTYPOCOUNT = "typocount",
            ATTR_VERITYWILDCARD = "wildcard",
            ATTR_VERITYWORD = "word",
            ATTR_VERITYWORDVARIATION = "wordvariation",
            ATTR_VERITYNONE = "none";

    // Content Based Retrieval
    public static final String
            TEMPLATEVERITYITEMS = "templateverityitems",
            TEMPLATEVERITYITEM = "templateverityitem",
            ATTR_REQSTATE = "requiredstate",
            ATTR_PHRASE = "phrase",
            ATTR_REQSTATE_PROHIBITED = "prohibited";
    /**
     * These column names are dotted, such as content.rank, unlike the bare symbolic names in the
     * ADDITIONAL_PROPS_* arrays.
     */
    public static final String
            CBR_CLASS = "contentsearch",
            CBR_COLUMN_RANK = "content.rank",
            CBR_COLUMN_HITCOUNT = "content.hitcount",
            CBR_COLUMN_CONTENTSUMMARY = "content.contentsummary";

    // capoPipe and internal property names
    public static final String
            WCMPROPNAME_SEARCHINGOBJECTTYPE = "SearchingObjectType";
    // capoPipe new property for SearchingObjectType
    public static final int
            SEARCHINGOBJECTTYPE_VAL_DOCUMENT = 1,
            SEARCHINGOBJECTTYPE_VAL_FOLDER = 2,
            SEARCHINGOBJECTTYPE_VAL_CUSTOMOBJECT = 15,
            SEARCHINGOBJECTTYPE_VAL_FOLDER_DOCUMENT = 90001,
            SEARCHINGOBJECTTYPE_VAL_DOCUMENT_CUSTOMOBJECT = 90002,
            SEARCHINGOBJECTTYPE_VAL_FOLDER_CUSTOMOBJECT = 90003,
            SEARCHINGOBJECTTYPE_VAL_FOLDER_DOCUMENT_CUSTOMOBJECT = 90004;
    // Search Recordset Type
    public static final int
            SEARCH_TYPE_SEARCH = 1,
            SEARCH_TYPE_TEMPLATE = 2,
            SEARCH_TYPE_NONE = 0;
    // Merge Options
    public static final String
            MERGE_OPTION_NONE = "none",
            MERGE_OPTION_UNION = "union",
            MERGE_OPTION_INTERSECTION = "intersection";

    // odd address object id prefixes
    private static final String
            OIID_DMA_PREFIX = "dma:///9bb79d30-7208-11d1-8a25-008048e14c74/",
            OIID_CLASSID_LONG_PREFIX = "/L",
            OIID_OBJID_PREFIX = ";guid=";

    /**
     * Private so the class is never instantiated; every field and method of SearchUtils itself is
     * static.
     */
    private SearchUtils() {
    }

    /**
     * Creates an empty DOM Document with the same coalescing setting as loadXML, so built and
     * parsed documents treat CDATA the same way. Any parser configuration failure is wrapped in a
     * BaseRuntimeException with a localized message, so callers never see a checked exception.
     */
    public static Document newDom() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setCoalescing(true);
        DocumentBuilder docbuilder = null;
        Document document = null;
        try {
            docbuilder = dbf.newDocumentBuilder();
            document = docbuilder.newDocument();
            return document;
        } catch (Exception e) {
            BaseRuntimeException bre =
                    new BaseRuntimeException(WcmString.localize(Locale.getDefault(),
                            "api.SearchUtils.newDom",
                            "Unexpected: Problem creating DOM Document"));
            // Attaching the parser error as the cause keeps the underlying failure in the stack
            // trace.
            ExceptionUtil.initCause(bre, e);
            throw bre;
        }
    }

    /**
     * Returns the value of the first attribute whose name equals name, ignoring case; asking for
     * MAXRECORDS finds maxrecords="50" and returns "50". Returns null when no attribute matches or
     * item is not an element, so null means either case.
     */
    public static String getAttributeNamed(Node item, String name) {
        String result = null;
        if (item.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap al = item.getAttributes();
            for (int i = 0; i < al.getLength(); i++) {
                if (al.item(i).getNodeName().compareToIgnoreCase(name) == 0) {
                    result = al.item(i).getNodeValue();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Updates the first attribute that matches name ignoring case, keeping its existing spelling,
     * or adds a new attribute spelled exactly as name when none matches. Returns that attribute
     * node, or null with nothing changed when item is not an element.
     */
    public static Node setAttributeNamed(Node item, String name, String val) {
        Node attrNode = null;
        if (item.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attrs = item.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                if (attrs.item(i).getNodeName().compareToIgnoreCase(name) == 0) {
                    attrNode = attrs.item(i);
                    attrNode.setNodeValue(val);
                    break;
                }
            }
            if (attrNode == null) {
                // The new attribute is created by the element's owner document so that it can go
                // into this element's attribute map.
                attrNode = item.getOwnerDocument().createAttribute(name);
                attrNode.setNodeValue(val);
                attrs.setNamedItem(attrNode);
            }
        }
        return attrNode;
    }

    /**
     * Linear scan that returns the first node in the list whose node name equals name, ignoring
     * case; a null list or no match gives null. name must not be null, because it is the receiver
     * of the comparison.
     */
    public static Node getNodeNamed(NodeList nodeList, String name) {
        Node node;
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                if (name.compareToIgnoreCase(node.getNodeName()) == 0) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Works like getNodeNamed over parentNode's direct children only, so deeper descendants are
     * never examined. When a Document is passed, its top-level nodes are searched, and that is how
     * getExeData reaches the root element.
     */
    public static Node getChildNodeNamed(Node parentNode, String name) {
        NodeList nodeList = parentNode.getChildNodes();
        Node node;
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                if (name.compareToIgnoreCase(node.getNodeName()) == 0) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Walks down from an item data node to the node whose direct element child is verityunit or
     * verityvql, and returns that parent. Children are checked in document order: a unit or vql
     * child ends the search with itemDataNode itself, and the first container child ends the loop
     * with whatever recursing into it returns, even null. Example: itemdata > verityparagraph >
     * verityunit returns the verityparagraph element. Null input or no matching child gives null.
     */
    public static Node findVerityUnitOrVQLParent(Node itemDataNode) {
        Node parentNode = null;
        String itemName;
        if (itemDataNode == null) {
            return parentNode;
        }
        Vector nodeList = getChildElementNodes(itemDataNode);
        for (int i = 0; i < nodeList.size(); i++) {
            Node node = (Node) nodeList.get(i);
            itemName = node.getNodeName();
            if (itemName.equalsIgnoreCase(SearchUtils.VERITYUNIT)
                    || (itemName.equalsIgnoreCase(SearchUtils.VERITYVQL))) {
                parentNode = itemDataNode;
                break;
            }
            // Only the first container child is followed; once recursion returns, later siblings
            // are not searched.
            if (itemName.equalsIgnoreCase(SearchUtils.VERITYPARAGRAPH)
                    || (itemName.equalsIgnoreCase(SearchUtils.VERITYSENTENCE))
                    || (itemName.equalsIgnoreCase(SearchUtils.VERITYANY))
                    || (itemName.equalsIgnoreCase(SearchUtils.VERITYNEAR))
                    || (itemName.equalsIgnoreCase(SearchUtils.VERITYIN))
                    || (itemName.equalsIgnoreCase(SearchUtils.VERITYALL))
                    || (itemName.equalsIgnoreCase(VERITYITEMDATA))) {
                parentNode = findVerityUnitOrVQLParent(node);
                break;
            } else if (itemName.equalsIgnoreCase(SearchUtils.VERITYZONES)) {
                // zones leave parentNode unset
            }

        }
        return parentNode;
    }

    /**
     * Builds a detached element that holds one text node; unlike createChildNode, the caller must
     * append it. An empty sText still adds an empty text node.
     */
    public static Node createNodeWithText(Document doc, String sTag, String sText) {
        Node newNode = doc.createElement(sTag);
        Text newText = doc.createTextNode(sText);
        newNode.appendChild(newText);
        return newNode;
    }

    /**
     * Creates the element in the parent's owner document and appends it as the parent's last
     * child. A null or empty sText adds no text node, so getNodeText on the result returns an
     * empty string.
     */
    public static Node createChildNode(Node nParent, String sTag, String sText) {
        Document dParent = nParent.getOwnerDocument();
        Node nChildNode = dParent.createElement(sTag);
        if (sText != null && sText.length() > 0) {
            Text newText = dParent.createTextNode(sText);
            nChildNode.appendChild(newText);
        }
        nParent.appendChild(nChildNode);
        return nChildNode;
    }

    /**
     * Maps an operator element name, ignoring case, to its OPER_VAL_* code; "GTE" gives 4 and
     * "veritynear" gives 24. An unknown name gives 0, which no OPER_VAL_* constant uses, so
     * callers can test for 0. A null sOper throws NullPointerException, because it is the receiver
     * of every comparison.
     */
    public static int whereOperToVal(String sOper) {
        int iVal = 0;
        if (sOper.compareToIgnoreCase(OPER_AND) == 0) {
            iVal = SearchUtils.OPER_VAL_AND;
        } else if (sOper.compareToIgnoreCase(OPER_EQ) == 0) {
            iVal = SearchUtils.OPER_VAL_EQ;
        } else if (sOper.compareToIgnoreCase(OPER_GT) == 0) {
            iVal = SearchUtils.OPER_VAL_GT;
        } else if (sOper.compareToIgnoreCase(OPER_GTE) == 0) {
            iVal = SearchUtils.OPER_VAL_GTE;
        } else if (sOper.compareToIgnoreCase(OPER_IN) == 0) {
            iVal = SearchUtils.OPER_VAL_IN;
        } else if (sOper.compareToIgnoreCase(OPER_ISNOTNULL) == 0) {
            iVal = SearchUtils.OPER_VAL_ISNOTNULL;
        } else if (sOper.compareToIgnoreCase(OPER_ISNULL) == 0) {
            iVal = SearchUtils.OPER_VAL_ISNULL;
        } else if (sOper.compareToIgnoreCase(OPER_LIKE) == 0) {
            iVal = SearchUtils.OPER_VAL_LIKE;
        } else if (sOper.compareToIgnoreCase(OPER_LT) == 0) {
            iVal = SearchUtils.OPER_VAL_LT;
        } else if (sOper.compareToIgnoreCase(OPER_LTE) == 0) {
            iVal = SearchUtils.OPER_VAL_LTE;
        } else if (sOper.compareToIgnoreCase(OPER_NEQ) == 0) {
            iVal = SearchUtils.OPER_VAL_NEQ;
        } else if (sOper.compareToIgnoreCase(OPER_NOTLIKE) == 0) {
            iVal = SearchUtils.OPER_VAL_NOTLIKE;
        } else if (sOper.compareToIgnoreCase(OPER_OR) == 0) {
            iVal = SearchUtils.OPER_VAL_OR;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYACCRUE) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYACCRUE;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYALL) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYALL;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYAND) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYAND;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYANY) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYANY;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYCONTAINS) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYCONTAINS;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYENDS) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYENDS;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYEQUAL) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYEQUAL;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYIN) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYIN;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYITEM) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYITEM;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYMATCHES) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYMATCHES;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYNEAR) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYNEAR;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYNEARANY) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYNEARANY;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYOR) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYOR;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYPARAGRAPH) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYPARAGRAPH;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYPARAGRAPHALL) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYPARAGRAPHALL;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYPARAGRAPHANY) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYPARAGRAPHANY;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYPHRASE) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYPHRASE;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYPHRASEALL) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYPHRASEALL;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYPHRASEANY) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYPHRASEANY;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYSENTENCE) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYSENTENCE;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYSENTENCEALL) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYSENTENCEALL;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYSENTENCEANY) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYSENTENCEANY;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYSTARTS) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYSTARTS;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYSUBSTRING) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYSUBSTRING;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYUNIT) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYUNIT;
        } else if (sOper.compareToIgnoreCase(OPER_VERITYVQL) == 0) {
            iVal = SearchUtils.OPER_VAL_VERITYVQL;
        } else if (sOper.compareToIgnoreCase(OPER_CONTENTAND) == 0) {
            iVal = SearchUtils.OPER_VAL_CONTENTAND;
        } else if (sOper.compareToIgnoreCase(OPER_CONTENTANDNOT) == 0) {
            iVal = SearchUtils.OPER_VAL_CONTENTANDNOT;
        } else if (sOper.compareToIgnoreCase(OPER_CONTENTITEM) == 0) {
            iVal = SearchUtils.OPER_VAL_CONTENTITEM;
        } else if (sOper.compareToIgnoreCase(OPER_CONTENTOR) == 0) {
            iVal = SearchUtils.OPER_VAL_CONTENTOR;
        } else if (sOper.compareToIgnoreCase(OPER_NEAR) == 0) {
            iVal = SearchUtils.OPER_VAL_NEAR;
        } else if (sOper.compareToIgnoreCase(OPER_COMMONPLACEHOLDER) == 0) {
            iVal = SearchUtils.OPER_VAL_COMMONPLACEHOLDER;
        }
        return iVal;
    }

    /**
     * Returns the value of the first direct text child, or an empty string when there is none;
     * text inside child elements is not included. Both parsers here coalesce CDATA with adjacent
     * text, so a parsed element's text sits in that one node.
     */
    public static String getNodeText(Node nNode) {
        String sText = "";
        NodeList nChildren = nNode.getChildNodes();
        for (int i = 0; i < nChildren.getLength(); i++) {
            Node nChild = nChildren.item(i);
            if (nChild.getNodeType() == Node.TEXT_NODE) {
                sText = nChild.getNodeValue();
                break;
            }
        }
        return sText;
    }

    /**
     * Replaces the value of the first direct text child, or appends a new text node when the
     * element has none. When nNode is itself a text node, nothing changes. Text children after the
     * first keep their values.
     */
    public static void setNodeText(Node nNode, String newText) {
        Node nChild;

        if (nNode.getNodeType() != Node.TEXT_NODE) {
            NodeList nChildren = nNode.getChildNodes();
            boolean foundNode = false;
            for (int i = 0; i < nChildren.getLength(); i++) {
                nChild = nChildren.item(i);
                if (nChild.getNodeType() == Node.TEXT_NODE) {
                    nChild.setNodeValue(newText);
                    foundNode = true;
                    break;
                }
            }
            if (!foundNode) {
                Node textNode = nNode.getOwnerDocument().createTextNode(newText);
                nNode.appendChild(textNode);
            }
        }
    }

    /**
     * Doubles every single quote so the value can sit inside a single-quoted query literal;
     * O'Brien becomes O''Brien. Other characters pass through unchanged, and a null sVal throws
     * NullPointerException.
     */
    public static String checkForQuotes(String sVal) {
        StringBuffer buffNewVal = new StringBuffer();
        char[] charVals = sVal.toCharArray();
        for (int i = 0; i < charVals.length; i++) {
            buffNewVal.append(charVals[i]);
            if (charVals[i] == '\'') {
                // found quote, doble up
                buffNewVal.append(charVals[i]);
            }
        }
        return buffNewVal.toString();
    }

    /**
     * Reads a true/false attribute, ignoring case. A missing or empty attribute gives bDef, "TRUE"
     * gives Boolean.TRUE, and any other text such as "yes" throws a BaseRuntimeException that
     * names the attribute and the value. The result is never null.
     */
    public static Boolean getBooleanAttribute(Node node, String sAttr, boolean bDef) {
        Boolean bResult = null;
        // search conditions may have "required" attribute
        String sVal = getAttributeNamed(node, sAttr);
        if (sVal == null || sVal.length() == 0)
            bResult = new Boolean(bDef);
        else {
            if (sVal.compareToIgnoreCase("true") == 0)
                bResult = Boolean.TRUE;
            else if (sVal.compareToIgnoreCase("false") == 0)
                bResult = Boolean.FALSE;
            else
                throw new BaseRuntimeException(WcmString.localize(Locale.getDefault(),
                        "api.SearchUtils.getBooleanAttribute",
                        "Invalid value for attribute " + sAttr + ": " + sVal));
        }
        return bResult;
    }

    /**
     * Collects the direct children that are elements, in document order, and skips text, comment
     * and other nodes. The Vector is empty, not null, when there are none.
     */
    public static Vector getChildElementNodes(Node parentNode) {
        Vector childNodes = new Vector();
        NodeList nodeList = parentNode.getChildNodes();
        Node node;
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                    childNodes.add(node);
            }
        }
        return childNodes;
    }

    /**
     * Turns one result row into a BaseObjectImpl. An exception object in the row slot is rethrown,
     * and an EngineObject is converted directly with convenient properties. Any other row is cast
     * to RepositoryRow: the object is built from its Id and ClassDescription properties, its store
     * is found among dapobjstores, and each row property is converted into the object's property
     * cache. selectProps supplies query aliases, so the OIID column can be found under another
     * name.
     */
    public static BaseObjectImpl convertRowToBaseObject(Object row, MiContext mctx, ObjectStore[] dapobjstores, QueryParser.SelectItem[] selectProps) {
        BaseObjectImpl boi = null;
        if (row instanceof com.fentanix.api.exception.EngineRuntimeException) {
            // then the exception was in place of the row
            EngineRuntimeException ere = (EngineRuntimeException) row;
            // The row slot can hold an exception instead of data; rethrowing it ends conversion of
            // this row with that same engine exception.
            throw ere;
        }
        if (row instanceof com.fentanix.api.core.EngineObject) {
            // daphne gives us back the object, so just convert
            EngineObject eo = (EngineObject) row;
            boi = BdConverter.daphne2buzz(mctx, eo, BdConverter.PROPS_CONVENIENT, null);
        } else {
            // need to make the baseobject ourselves
            RepositoryRow rr = (RepositoryRow) row;
            // first need to get id, class, and objectstore
            String objid = rr.getProperties().getIdValue("Id").toString();
            // A RepositoryRow must carry both Id and ClassDescription; the class description also
            // provides the object store identity used below.
            ClassDescription cd = (ClassDescription) rr.getProperties().getEngineObjectValue("ClassDescription");
            String classname = cd.get_SymbolicName();
            // map the class to an internal object type, walking up the superclasses if needed
            int objtype = getBuzzObjectType(classname, cd);
            // The identity may be an Id or a symbolic name; findAndConvertObjectStore handles both
            // forms and returns null when no store in dapobjstores matches.
            String objstoreid = cd.getObjectReference().getObjectStoreIdentity();
            com.fentanix.wcm.api.ObjectStore buzzos = findAndConvertObjectStore(mctx, objstoreid, dapobjstores);
            // The generic object is built first, then narrowed to the Java type for its object
            // type through the propagation session.
            boi = new BaseObjectImpl(objid, classname, objtype, buzzos, null, null);
            boi = (BaseObjectImpl) boi.asSpecificJavaType(mctx.rctx.getSessionForPropagation());
            Properties buzzProperties = null;
            // If the cached property collection cannot be obtained, buzzProperties stays null and
            // no row properties are copied; the object is still returned.
            try {
                // need to get the buzz properties collection from the buzz baseobject
                buzzProperties = boi.getPropsCachedAsCollection(null, true);
            } catch (Exception e) {
                // don't care
            }
            // The default is OIID, but when a select list is given the alias found there replaces
            // it. That alias is null when OIID was not selected, which turns off the OIID handling
            // below.
            String oiidalias = "OIID"; // always get OIID if possible
            if (selectProps != null) {
                oiidalias = findAlias("OIID", selectProps);
            }

            if (buzzProperties != null) {
                com.fentanix.api.property.Properties dapProps = rr.getProperties();
                com.fentanix.wcm.api.Property buzzProp = null;
                com.fentanix.api.property.Property dapProp = null;
                for (Iterator it = dapProps.iterator(); it.hasNext(); ) {
                    dapProp = (com.fentanix.api.property.Property) it.next();
                    buzzProp = BdConverter.daphne2buzz(mctx, dapProp);
                    // a bit of special handing for OIID
                    if (oiidalias != null && dapProp.getPropertyName().equalsIgnoreCase(oiidalias)) {
                        if (buzzProp != null) {
                            // construct the odd address custom URL value and put it into the WCM property
                            String oiidval = makeOIID(mctx.getDomain(), dapProps, selectProps);
                            buzzProp.setValue(oiidval);
                        }
                    }
                    // A property that the converter returns as null is dropped instead of added.
                    if (buzzProp != null) {
                        buzzProperties.add(buzzProp);
                    }
                }
                // The filled collection replaces the object's cached properties, so later reads
                // see the row's values.
                boi.replacePropsInCache(buzzProperties);
            }
        }
        return boi;
    }

    /**
     * Finds the store in dapobjstores whose Id matches (when objstoreid parses as an Id) or whose
     * symbolic name matches ignoring case, then converts it with no properties. A store that lacks
     * the needed property is refreshed for that one property before the comparison. Returns null
     * when nothing matches or the array is empty.
     */
    private static com.fentanix.wcm.api.ObjectStore findAndConvertObjectStore(MiContext mctx, String objstoreid, ObjectStore[] dapobjstores) {
        com.fentanix.wcm.api.ObjectStore buzzos = null;
        ObjectStore dapos = null;
        for (int i = 0; i < dapobjstores.length; i++) {
            boolean bfound = false;
            dapos = dapobjstores[i];
            // The form of the identity decides the comparison for every store: an Id-shaped string
            // compares Ids, and anything else compares symbolic names.
            if (Id.isId(objstoreid)) {
                if (!dapos.getProperties().isPropertyPresent("Id")) {
                    dapos.refresh(new String[]{"Id"});
                }
                if ((dapos.get_Id().compareTo(new Id(objstoreid)) == 0)) {
                    bfound = true;
                }
            } else {
                if (!dapos.getProperties().isPropertyPresent("SymbolicName")) {
                    dapos.refresh(new String[]{"SymbolicName"});
                }
                if ((dapos.get_SymbolicName().compareToIgnoreCase(objstoreid) == 0)) {
                    bfound = true;
                }
            }
            if (bfound) {
                BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapos, BdConverter.PROPS_NONE, null);
                buzzos = (com.fentanix.wcm.api.ObjectStore) boi;
                break;
            }
        }
        return buzzos;
    }


    /**
     * Maps the class symbolic name to an internal object type, where -1 from InternalClassMap
     * means unmapped. For an unmapped class it climbs the SuperclassDescription chain one level at
     * a time until an ancestor maps, so an unmapped subclass of a mapped parent gets the parent's
     * type. The result stays -1 when the chain ends because SuperclassDescription is absent or
     * null.
     */
    private static int getBuzzObjectType(String classname, ClassDescription cd) {
        int objectType = InternalClassMap.getObjectTypeForClassname(classname);
        if (objectType == -1) {
            // need to find the objectTypes further up the chain
            ClassDescription currentcd = cd;
            while (currentcd != null && currentcd.getProperties().isPropertyPresent("SuperclassDescription")) {
                currentcd = (ClassDescription) currentcd.getProperties().getEngineObjectValue("SuperclassDescription");
                if (currentcd != null) {
                    objectType = InternalClassMap.getObjectTypeForClassname(currentcd.get_SymbolicName());
                    if (objectType != -1) {
                        break;
                    }
                }
            }
        }
        return objectType;
    }

    /**
     * Parses the user data XML and returns its executedata node when that is the document's root
     * element, and null otherwise. Null or empty input gives an empty document and so returns
     * null; parse failures come out of loadXML as a BaseRuntimeException.
     */
    public static Node getExeData(String sUserDataXML) {
        Document docUserData = loadXML(sUserDataXML);
        Node nExeData = getChildNodeNamed(docUserData, EXE_EXECUTE_DATA);
        return nExeData;
    }


    /**
     * Adds one exeselectprop child with a symname attribute for each entry of the
     * ADDITIONAL_PROPS_* array that matches the searching object type: document, folder or custom
     * object. Combined codes such as 90001, and all other values, add nothing. Existing children
     * of nSelectProps are not examined, so a name that is already present is added again.
     */
    private static void addPropsToSelectProps(Node nSelectProps, int iObjType) {
        String
                sPropToAdd = null,
                addProps[] = null;
        switch (iObjType) {
            case SearchUtils.SEARCHINGOBJECTTYPE_VAL_DOCUMENT:
                addProps = ADDITIONAL_PROPS_DOCUMENT;
                break;
            case SearchUtils.SEARCHINGOBJECTTYPE_VAL_FOLDER:
                addProps = ADDITIONAL_PROPS_FOLDER;
                break;
            case SearchUtils.SEARCHINGOBJECTTYPE_VAL_CUSTOMOBJECT:
                addProps = ADDITIONAL_PROPS_CUSTOM_OBJECT;
                break;
            default:
                // do nothing
                break;
        }
        if (addProps != null) {
            Node nProp;
            for (int i = 0; i < addProps.length; i++) {
                sPropToAdd = addProps[i];
                boolean bFound = false;
                if (!bFound) {
                    nProp = createChildNode(nSelectProps, SearchUtils.EXE_SELECT_PROP, null);
                    addAttribute(nProp, ATTR_SYMNAME, sPropToAdd);
                }
            }
        }
    }

    /**
     * Looks for executedata among the document's top-level nodes and returns its objecttypesdata
     * child.
     */
    private static Node getObjectTypesDataNode(Document docUserData) {
        Node nObjTypesData = null;
        Node nExeData = getChildNodeNamed(docUserData, EXE_EXECUTE_DATA);
        if (nExeData == null) {
            // A new executedata gets a version child with dtd 3.0 ahead of objecttypesdata, so
            // version comes first among its children.
            nExeData = createChildNode(docUserData, EXE_EXECUTE_DATA, null);
            Node nVer = createChildNode(nExeData, NODE_VERSION, null);
            addAttribute(nVer, ATTR_DTD, "3.0");
            nObjTypesData = createChildNode(nExeData, EXE_OBJ_TYPES_DATA, null);
        } else {
            // An existing executedata is reused; only a missing objecttypesdata child is appended
            // to it.
            nObjTypesData = getChildNodeNamed(nExeData, EXE_OBJ_TYPES_DATA);
            if (nObjTypesData == null) {
                nObjTypesData = createChildNode(nExeData, EXE_OBJ_TYPES_DATA, null);
            }
        }
        return nObjTypesData;
    }

    /**
     * Sets an attribute with exactly the name given, through Element.setAttribute. Unlike
     * setAttributeNamed, an existing attribute whose name differs only in case is left alone and a
     * second one is added. Nodes that are not elements are ignored.
     */
    public static void addAttribute(Node nParent, String sAttribute, String sVal) {
        if (nParent.getNodeType() == Node.ELEMENT_NODE) {
            Element el = (Element) nParent;
            el.setAttribute(sAttribute, sVal);
        }
    }

    /**
     * Parses an XML string. Null or empty input returns a fresh empty Document instead of failing.
     * The string is encoded as UTF-8 bytes and parsed from a stream. Any failure, including a
     * BaseRuntimeException from the stream overload, is wrapped in a new BaseRuntimeException with
     * the cause attached.
     */
    public static Document loadXML(String sXML) {
        // Daphne may have sent up unicode bytes
        // Therefore, parse these bytes directly as UTF-8, rather than converting from Unicode UTF-16 to ISO-8859-1
        if (sXML == null || sXML.length() == 0) {
            return newDom();
        } else {
            try {
                ByteArrayInputStream bytestr = new ByteArrayInputStream(sXML.getBytes("UTF-8"));
                return loadXML(bytestr);
            } catch (Exception e) {
                BaseRuntimeException bre =
                        new BaseRuntimeException(WcmString.localize(Locale.getDefault(),
                                "api.SearchUtils.loadXML",
                                "Unexpected: Problem reading XML string"));
                ExceptionUtil.initCause(bre, e);
                throw bre;
            }
        }
    }

    /**
     * Parses a stream into a DOM, with CDATA coalesced into text nodes. Both external-entity
     * features are switched off before the builder is made. If setFeature throws, the error is
     * ignored and parsing goes ahead with that parser's defaults for the rest, and when the first
     * call throws the second is never attempted. Parse or builder failures become a
     * BaseRuntimeException with the cause attached.
     */
    public static Document loadXML(InputStream instr) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setCoalescing(true);
        try {
            // external entities are never resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // parser does not support these features
        }
        DocumentBuilder docBld = null;
        Document document = null;
        try {
            docBld = dbf.newDocumentBuilder();
            document = docBld.parse(instr);
            return document;
        } catch (Exception e) {
            BaseRuntimeException bre =
                    new BaseRuntimeException(WcmString.localize(Locale.getDefault(),
                            "api.SearchUtils.loadXML",
                            "Unexpected: Problem creating DOM Document"));
            ExceptionUtil.initCause(bre, e);
            throw bre;
        }
    }

    /**
     * Returns the named property from the row, or null when the lookup throws, so callers must
     * check for null.
     */
    public static Property findPropFromSearchRow(RepositoryRow row, String propName) {
        com.fentanix.api.property.Properties props = row.getProperties();
        com.fentanix.api.property.Property prop = null;
        try {
            prop = props.get(propName);
        } catch (Exception e) {
            // fail quietly...
        }
        return prop;
    }

    /**
     * Each call builds a new QueryParser and parses the statement again; nothing is cached between
     * calls.
     */
    public static QueryParser.SelectItem[] getSelectList(String sQueryStmnt) {
        QueryParser queryParser = new QueryParser(sQueryStmnt);
        return queryParser.getSelectList();
    }

    /**
     * Returns the FROM class names as QueryParser reports them, parsing the statement afresh.
     */
    public static String[] getFromClasses(String sQueryStmnt) {
        QueryParser queryParser = new QueryParser(sQueryStmnt);
        return queryParser.getFromClasses();
    }

    /**
     * Continuation stays on unless the statement has a TOP clause with a positive count. Null or
     * empty text gives true, TOP 100 gives false, and TOP 0 gives true.
     */
    public static boolean useContinuation(String queryStatement) {
        boolean useContinuation = true;
        if (queryStatement != null && queryStatement.length() > 0) {
            // a positive TOP clause in the statement turns continuation off
            QueryParser qp = new QueryParser(queryStatement);
            if (qp.hasTop() && qp.getTopValue() > 0) {
                useContinuation = false;
            }
        }
        return useContinuation;
    }

    /**
     * Writes XML_HEADER and then the whole serialized document into one string.
     */
    public static String getXML(Document doc) {
        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        WcmXMLUtil.writeXML(sw, doc);
        return sw.toString();
    }

    /**
     * Fetches engine choice lists for the given classes and properties with the credentials
     * session, and converts each into a wcm.api ChoiceList in the same order. The result
     * collection is always created, so a search that finds nothing returns an empty collection,
     * not null.
     */
    public static ChoiceLists getChoiceLists(ObjectStore[] dapOS, MergeMode mergeMode, String[] classNames, String[] propNames, MiContext mctx) {
        Vector choiceLists = getDaphneChoiceLists(dapOS, mergeMode, classNames, propNames, null, mctx.rctx.getSessionForCredentials());
        ChoiceLists buzzChoiceLists = (ChoiceLists) ObjectFactory.getCollection(ChoiceLists.class);
        if (choiceLists != null) {
            Iterator it = choiceLists.iterator();
            ChoiceList dapcl;
            while (it.hasNext()) {
                dapcl = (ChoiceList) it.next();
                com.fentanix.wcm.api.ChoiceList buzzCL = BdUtil.daphne2buzzChoiceList(dapcl, mctx, 10);
                buzzChoiceLists.add(buzzCL);
            }
        }
        return buzzChoiceLists;
    }

    // Property filter with all needed ChoiceList props
    private final static com.fentanix.api.property.PropertyFilter CL_PF_WITH_CLASSES;
    /**
     * Same as CL_PF_WITH_CLASSES except that ProperSubclassPropertyDescriptions is left out;
     * getDaphneChoiceLists uses it when no class names are given.
     */
    private final static com.fentanix.api.property.PropertyFilter CL_PF_WITHOUT_CLASSES;
    /**
     * Filter for the property description lookups in getDapPropertyDescriptions; it asks for the
     * names in its single addIncludeProperty call below.
     */
    private final static com.fentanix.api.property.PropertyFilter SS_PF;
    static {

        // All three filters are built once, when the class loads. Each addIncludeProperty call
        // adds a space-separated list of property names under its numeric first argument.
        StringBuffer propsToGet;
        CL_PF_WITH_CLASSES = new com.fentanix.api.property.PropertyFilter();

        propsToGet = new StringBuffer();
        // Only the with-classes filter asks for ProperSubclassPropertyDescriptions, which
        // getSelectedChoiceLists reads to reach subclass properties.
        propsToGet.append("ProperSubclassPropertyDescriptions PropertyDescriptions");
        CL_PF_WITH_CLASSES.addIncludeProperty(1, null, null,
                propsToGet.toString(), null);

        propsToGet = new StringBuffer();
        // The trailing space in each appended chunk keeps names apart when chunks join:
        // "SymbolicName " + "ChoiceList" stays two names.
        propsToGet.append("Id SymbolicName ");
        propsToGet.append("ChoiceList DataType");
        CL_PF_WITH_CLASSES.addIncludeProperty(2, null, null,
                propsToGet.toString(), null);

        propsToGet = new StringBuffer();
        propsToGet.append("DisplayName Name ");
        propsToGet.append("ChoiceValues ChoiceStringValue ");
        propsToGet.append("ChoiceIntegerValue ChoiceType");
        CL_PF_WITH_CLASSES.addIncludeProperty(4, null, null,
                propsToGet.toString(), null);

        CL_PF_WITHOUT_CLASSES = new com.fentanix.api.property.PropertyFilter();

        CL_PF_WITHOUT_CLASSES.addIncludeProperty(1, null, null,
                "PropertyDescriptions", null);

        StringBuffer propsToGet1 = new StringBuffer();
        propsToGet1.append("Id SymbolicName ");
        propsToGet1.append("ChoiceList DataType");
        CL_PF_WITHOUT_CLASSES.addIncludeProperty(2, null, null,
                propsToGet1.toString(), null);

        propsToGet1 = new StringBuffer();
        propsToGet1.append("DisplayName Name ");
        propsToGet1.append("ChoiceValues ChoiceStringValue ");
        propsToGet1.append("ChoiceIntegerValue ChoiceType");
        CL_PF_WITHOUT_CLASSES.addIncludeProperty(4, null, null,
                propsToGet1.toString(), null);

        SS_PF = new com.fentanix.api.property.PropertyFilter();
        StringBuffer propsToGet2 = new StringBuffer();
        propsToGet2.append("Id ProperSubclassPropertyDescriptions PropertyDescriptions ");
        propsToGet2.append("DisplayName SymbolicName DescriptiveText ");
        propsToGet2.append("DataType Cardinality IsHidden ");
        propsToGet2.append("IsSelectable IsSearchable IsOrderable ");
        propsToGet2.append("Name ChoiceList MaximumLengthBinary ");
        propsToGet2.append("MaximumLengthString PropertyDefaultBinary PropertyDefaultBoolean ");
        propsToGet2.append("PropertyDefaultDateTime PropertyDefaultFloat64 PropertyDefaultId ");
        propsToGet2.append("PropertyDefaultInteger32 PropertyDefaultObject PropertyDefaultString ");
        propsToGet2.append("UsesLongColumn IsCBREnabled PropertyMinimumDateTime ");
        propsToGet2.append("PropertyMaximumDateTime PropertyMinimumFloat64 PropertyMinimumInteger32 ");
        propsToGet2.append("PropertyMaximumFloat64 PropertyMaximumInteger32");
        SS_PF.addIncludeProperty(2, null, null,
                propsToGet2.toString(), null);

    }

    /**
     * Fetches class descriptions for the stores and merge mode, then collects choice lists from
     * every class when classNames is null or empty, and from the named classes otherwise. An empty
     * classNames array is changed to null, so it also means all classes. When propDescs is
     * non-null, it receives each matching PropertyDescription in step with choiceLists, so element
     * i of both lists belongs together.
     */
    public static Vector getDaphneChoiceLists(ObjectStore[] dapOS, MergeMode mergeMode, String[] classNames, String[] propNames, Vector propDescs, Session buzzSession) {

        ClassDescriptionSet dapCDs = null;
        com.fentanix.api.property.PropertyFilter oPF = CL_PF_WITHOUT_CLASSES;
        // The with-classes filter also fetches subclass property descriptions, which are only
        // needed when specific classes are searched.
        if (classNames != null && classNames.length > 0) {
            oPF = CL_PF_WITH_CLASSES;
        }
        if (classNames != null && classNames.length == 0) {
            classNames = null;
        }
        dapCDs = MC.SMDC.getSearchMetadata(dapOS, mergeMode, classNames, oPF, buzzSession);
        Vector choiceLists = new Vector();

        if (classNames == null || classNames.length == 0) {
            getAllChoiceLists(dapCDs, choiceLists, propDescs);
        } else {
            getSelectedChoiceLists(dapCDs, choiceLists, classNames, propNames, propDescs);
        }

        return choiceLists;
    }

    /**
     * Gathers every choice list of every class whose PropertyDescriptions were fetched; classes
     * without that property are skipped. A choice list used by several properties or classes is
     * added once for each use.
     */
    private static void getAllChoiceLists(ClassDescriptionSet dapCDs, Vector choiceLists, Vector propDescs) {
        PropertyDescriptionList props = null;
        ClassDescription cd = null;
        for (Iterator itcd = dapCDs.iterator(); itcd.hasNext(); ) {
            cd = (ClassDescription) itcd.next();
            if (cd.getProperties().isPropertyPresent("PropertyDescriptions")) {
                props = cd.get_PropertyDescriptions();
                getChoiceListsFromProperties(props, choiceLists, null, propDescs);
            }
        }
    }

    /**
     * For each class name, finds the first class description whose Id (if the name parses as an
     * Id) or symbolic name matches, ignoring case, and reads choice lists from it. propNames is
     * indexed in step with classNames, so it must be at least as long; a null entry means all
     * properties of that class, including subclass-only ones. A class name with no matching
     * description is skipped.
     */
    private static void getSelectedChoiceLists(ClassDescriptionSet dapCDs, Vector choiceLists, String[] classNames, String[] propNames, Vector propDescs) {
        PropertyDescriptionList props = null;
        ClassDescription theCD = null;
        boolean found = false;
        for (int indx = 0; indx < classNames.length; indx++) {
            theCD = null;
            ClassDescription cd = null;
            for (Iterator itcd = dapCDs.iterator(); itcd.hasNext(); ) {
                cd = (ClassDescription) itcd.next();
                String classnameorid;
                if (Id.isId(classNames[indx])) {
                    classnameorid = cd.get_Id().toString();
                } else {
                    classnameorid = cd.get_SymbolicName();
                }
                if (classNames[indx].compareToIgnoreCase(classnameorid) == 0) {
                    theCD = cd;
                    break;
                }
            }
            if (theCD != null) {
                // A named property is first searched among the class's own properties, and among
                // subclass properties only when it was not found there.
                if (propNames[indx] != null) {
                    props = theCD.get_PropertyDescriptions();
                    found = getChoiceListsFromProperties(props, choiceLists, propNames[indx], propDescs);
                    if (!found && (theCD.getProperties().isPropertyPresent("ProperSubclassPropertyDescriptions"))) {
                        props = theCD.get_ProperSubclassPropertyDescriptions();
                        getChoiceListsFromProperties(props, choiceLists, propNames[indx], propDescs);
                    }
                } else {
                    props = theCD.get_PropertyDescriptions();
                    getChoiceListsFromProperties(props, choiceLists, null, propDescs);
                    if (theCD.getProperties().isPropertyPresent("ProperSubclassPropertyDescriptions")) {
                        props = theCD.get_ProperSubclassPropertyDescriptions();
                        getChoiceListsFromProperties(props, choiceLists, null, propDescs);
                    }
                }
            }
        }

    }

    /**
     * With propName null, adds the choice list of every property that has one and returns true if
     * any was added. With a name, it matches by Id or symbolic name ignoring case and stops at the
     * first match. It returns true even when that property has no choice list, so the caller does
     * not go on to search subclass properties. Each added choice list has its PropertyDescription
     * appended to propDescs when that vector is given.
     */
    private static boolean getChoiceListsFromProperties(PropertyDescriptionList props, Vector choiceLists, String propName, Vector propDescs) {
        ChoiceList cl = null;
        boolean found = false;
        PropertyDescription prop = null;
        for (Iterator itprop = props.iterator(); itprop.hasNext(); ) {
            prop = (PropertyDescription) itprop.next();
            if (propName == null) {
                if (prop.getProperties().isPropertyPresent("ChoiceList")) {
                    cl = prop.get_ChoiceList();
                    if (cl != null) {
                        choiceLists.add(cl);
                        if (propDescs != null) {
                            propDescs.add(prop);
                        }
                        found = true;
                    }
                }
            } else {
                String propnameorid;
                if (Id.isId(propName)) {
                    propnameorid = prop.get_Id().toString();
                } else {
                    propnameorid = prop.get_SymbolicName();
                }
                if (propName.compareToIgnoreCase(propnameorid) == 0) {
                    cl = prop.get_ChoiceList();
                    if (cl != null) {
                        choiceLists.add(cl);
                        if (propDescs != null) {
                            propDescs.add(prop);
                        }
                    }
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Builds wcm.api search property descriptions for the requested classes and properties. Each
     * one is tied to the first store in buzzSearchObjStores, which therefore must not be empty,
     * and also to the whole store set and a merge option string. That string is "intersection" for
     * MergeMode.INTERSECTION and "union" for any other mode. A description that BdUtil returns as
     * null is dropped.
     */
    public static SearchPropertyDescriptions getSearchPropertyDescriptions(ObjectStore[] dapOS, MergeMode mergeMode,
                                                                           String[] classNames, boolean[] incSubClasses, String[] propNames,
                                                                           MiContext mctx, ObjectStores buzzSearchObjStores) {

        SearchPropertyDescriptions buzzPropDescs = (SearchPropertyDescriptions) ObjectFactory.getCollection(SearchPropertyDescriptions.class);

        Vector dapPropDescs = getDapPropertyDescriptions(dapOS, mergeMode, classNames, incSubClasses, propNames, mctx.rctx.getSessionForCredentials());
        String sMergeOption = "union";
        if (mergeMode == MergeMode.INTERSECTION) {
            sMergeOption = "intersection";
        }
        com.fentanix.wcm.api.ObjectStore buzzOS = (com.fentanix.wcm.api.ObjectStore) buzzSearchObjStores.get(0);
        Iterator it = dapPropDescs.iterator();
        PropDescInfo pdi = null;
        SearchPropertyDescription srchPD = null;
        while (it.hasNext()) {
            pdi = (PropDescInfo) it.next();
            srchPD = BdUtil.makeBuzzSearchPropertyDescription(mctx, pdi.propDesc, buzzOS, pdi.parentClassId, buzzSearchObjStores, sMergeOption);
            if (srchPD != null) {
                buzzPropDescs.add(srchPD);
            }
        }

        return buzzPropDescs;
    }

    /**
     * Fetches class descriptions with SS_PF and then picks property descriptions. When propNames
     * and incSubClasses are both null, every class adds its own and its subclass properties.
     * Otherwise, when classNames is given, the choice is made per class index, and when classNames
     * is null the result is empty. Each entry is a PropDescInfo carrying a class Id.
     */
    private static Vector getDapPropertyDescriptions(ObjectStore[] dapOS, MergeMode mergeMode,
                                                     String[] classNames, boolean[] incSubClasses, String[] propNames, Session buzzSession) {

        String[] classList = null;
        if (classNames != null) {
            int namecount = 0;
            for (int ii = 0; ii < classNames.length; ii++) {
                if (classNames[ii] != null && classNames[ii].length() > 0) {
                    namecount++;
                }
            }
            if (namecount > 0) {
                classList = new String[namecount];
                namecount = 0;
                for (int ii = 0; ii < classNames.length; ii++) {
                    if (classNames[ii] != null && classNames[ii].length() > 0) {
                        classList[namecount++] = classNames[ii];
                    }
                }
            }
        }
        ClassDescriptionSet dapCDs = MC.SMDC.getSearchMetadata(dapOS, mergeMode, classNames, SS_PF, buzzSession);

        Vector dapPropDescs = new Vector();
        if (propNames == null && incSubClasses == null) {
            // just return all class and property descriptions in searchable oss
            ClassDescription dapCD = null;
            for (Iterator it = dapCDs.iterator(); it.hasNext(); ) {
                dapCD = (ClassDescription) it.next();
                getDapPropDescsFromClassDescription(dapCD, true, dapPropDescs);
            }
        } else if (classNames != null) {
            getDaphnePropDescsBySearchClassInfo(classNames, incSubClasses, propNames, dapCDs, dapPropDescs);
        }
        return dapPropDescs;
    }

    /**
     * Rules for each index i: an empty classNames array means every class, with subclass
     * properties. A non-empty class name is looked up by symbolic name only. Then a non-empty
     * incSubClasses decides, with incSubClasses[i] saying whether subclass properties are
     * included. Otherwise propNames[i] picks one property, also searched among subclass
     * properties, or all of the class's own properties when it is empty. An empty class name with
     * a non-empty propNames[i] searches every class for that property. The arrays are read by the
     * same index i.
     */
    private static void getDaphnePropDescsBySearchClassInfo(String[] classNames, boolean[] incSubClasses,
                                                            String[] propNames, ClassDescriptionSet dapCDs, Vector dapPropDescs) {

        if (classNames.length == 0) {
            ClassDescription dapCD = null;
            for (Iterator it = dapCDs.iterator(); it.hasNext(); ) {
                dapCD = (ClassDescription) it.next();
                getDapPropDescsFromClassDescription(dapCD, true, dapPropDescs);
            }
        } else {
            for (int i = 0; i < classNames.length; i++) {
                String classname = classNames[i];
                if (classname != null && classname.length() > 0) {
                    ClassDescription dapCD = findClassDescription(dapCDs, classNames[i]);
                    if (dapCD != null) {
                        // incSubClasses takes precedence: when it is non-empty, propNames is
                        // ignored for this class.
                        if (incSubClasses != null && incSubClasses.length > 0) {
                            boolean bIncSub = incSubClasses[i];
                            getDapPropDescsFromClassDescription(dapCD, bIncSub, dapPropDescs);
                        } else if (propNames != null && propNames.length > 0) {
                            // class name and prop name are not null
                            if (propNames[i] != null && propNames[i].length() > 0) {
                                PropertyDescription dapProp = findPropertyDescription(dapCD, propNames[i], true);
                                if (dapProp != null) {
                                    String sClassId = dapCD.get_Id().toString();
                                    PropDescInfo pdi = new PropDescInfo();
                                    pdi.propDesc = dapProp;
                                    pdi.parentClassId = sClassId;
                                    dapPropDescs.add(pdi);
                                }
                            } else {
                                getDapPropDescsFromClassDescription(dapCD, false, dapPropDescs);
                            }
                        }
                    }
                } else if (propNames != null && propNames[i] != null && propNames[i].length() > 0) {
                    // With no class given, the property is looked up in every class among its own
                    // properties only, and each class that has it adds an entry.
                    getDapPropDescsFromClassDescriptions(dapCDs, propNames[i], dapPropDescs);
                }
            }
        }
    }

    /**
     * Appends a PropDescInfo for each of the class's own property descriptions and, when
     * bIncSubclass is set, for each subclass property description. All entries, subclass ones
     * included, carry this class's Id. Items in the subclass collection that are not
     * PropertyDescription are skipped.
     */
    private static void getDapPropDescsFromClassDescription(ClassDescription dapCD, boolean bIncSubclass, Vector dapPropDescs) {
        PropertyDescriptionList propDescs = dapCD.get_PropertyDescriptions();
        String sClassId = dapCD.get_Id().toString();
        PropertyDescription pDesc = null;
        PropDescInfo pdi = null;
        for (Iterator it = propDescs.iterator(); it.hasNext(); ) {
            pDesc = (PropertyDescription) it.next();
            pdi = new PropDescInfo();
            pdi.propDesc = pDesc;
            pdi.parentClassId = sClassId;
            dapPropDescs.add(pdi);
        }
        if (bIncSubclass) {
            EngineCollection subProps = dapCD.get_ProperSubclassPropertyDescriptions();
            if (subProps != null) {
                Object objProp;
                for (Iterator it = subProps.iterator(); it.hasNext(); ) {
                    objProp = it.next();
                    if (objProp instanceof PropertyDescription) {
                        pDesc = (PropertyDescription) objProp;
                        pdi = new PropDescInfo();
                        pdi.propDesc = pDesc;
                        pdi.parentClassId = sClassId;
                        dapPropDescs.add(pdi);
                    }
                }
            }
        }
    }

    /**
     * Returns the first class description whose symbolic name equals sClassName ignoring case, or
     * null; unlike getSelectedChoiceLists, Id strings are not matched here.
     */
    private static ClassDescription findClassDescription(ClassDescriptionSet dapCDs, String sClassName) {
        ClassDescription theCD = null;
        ClassDescription dapCD = null;
        for (Iterator it = dapCDs.iterator(); it.hasNext(); ) {
            dapCD = (ClassDescription) it.next();
            if (dapCD.get_SymbolicName().compareToIgnoreCase(sClassName) == 0) {
                theCD = dapCD;
                break;
            }
        }
        return theCD;
    }

    /**
     * Searches for a property by symbolic name, ignoring case, among the class's own descriptions.
     * Only if none matches and incsubclasses is set does it search the subclass descriptions.
     * Returns null when neither has the property.
     */
    private static PropertyDescription findPropertyDescription(ClassDescription dapCD, String sName, boolean incsubclasses) {
        PropertyDescription pDesc = null;
        PropertyDescriptionList propDescs = dapCD.get_PropertyDescriptions();
        PropertyDescription nextProp = null;
        for (Iterator it = propDescs.iterator(); it.hasNext(); ) {
            nextProp = (PropertyDescription) it.next();
            if (nextProp.get_SymbolicName().compareToIgnoreCase(sName) == 0) {
                pDesc = nextProp;
                break;
            }
        }

        if (pDesc == null && incsubclasses) {
            EngineCollection subProps = dapCD.get_ProperSubclassPropertyDescriptions();
            if (subProps != null) {
                Object objProp;
                for (Iterator it = subProps.iterator(); it.hasNext(); ) {
                    objProp = it.next();
                    if (objProp instanceof PropertyDescription) {
                        nextProp = (PropertyDescription) objProp;
                        if (nextProp.get_SymbolicName().compareToIgnoreCase(sName) == 0) {
                            pDesc = nextProp;
                            break;
                        }
                    }
                }
            }
        }
        return pDesc;
    }

    /**
     * Adds one entry for each class description whose own properties include propName, carrying
     * that class's Id; subclass properties are not searched.
     */
    private static void getDapPropDescsFromClassDescriptions(ClassDescriptionSet dapCDs, String propName, Vector dapPropDescs) {
        ClassDescription cd = null;
        for (Iterator it = dapCDs.iterator(); it.hasNext(); ) {
            cd = (ClassDescription) it.next();
            PropertyDescription pd = findPropertyDescription(cd, propName, false);
            if (pd != null) {
                String sClassId = cd.get_Id().toString();
                // duplicates are not checked, so the returned list might have duplicates
                PropDescInfo pdi = new PropDescInfo();
                pdi.propDesc = pd;
                pdi.parentClassId = sClassId;
                dapPropDescs.add(pdi);
            }
        }
    }


    /**
     * Pairs a property description with the Id string of the class it was reached through;
     * getSearchPropertyDescriptions passes both to BdUtil.
     */
    private static class PropDescInfo {
        PropertyDescription propDesc;
        String parentClassId;
    }

    /**
     * Prepares a stored search or search template document from its XML content. The XML is
     * validated into a SearchInfo, and a template also gets a second content element built from
     * its UI XML. The content elements go out through the request context parameter
     * contentElements, while any elements already on dapDoc are cleared. DocumentTitle (only when
     * empty), SearchType, SearchingObjectType and SearchingObjectStores are then set from the
     * parsed info.
     */
    protected static void doStoredSearchTemplateSetContentExtraStuff(MiContext mctx, com.fentanix.api.core.Document dapDoc, String contentAsString, byte[] contentAsBytes) {
        // read the search info from contentAsString
        StoredSearchExecute ss = new StoredSearchExecute(contentAsString);
        StoredSearchExecute.SearchInfo srchInfo = ss.validateSearchXML();

        // we need to potentially update the MimeType on the Content.xml content element
        String searchMimeType = "application/x-filenet-search";
        TransportInputStream tisUI = null;
        // For a template, the main element's MIME type changes too, so both elements carry the
        // template type.
        if (srchInfo.searchType == SearchUtils.SEARCH_TYPE_TEMPLATE) {
            searchMimeType = "application/x-filenet-searchtemplate";
            // let's create a content element for UIContent.xml
            String uiContentAsString = ss.getUIContentXML();
            byte[] uiBytes;
            try {
                uiBytes = uiContentAsString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset; getBytes("UTF-8") does not throw in
                // practice, because every Java platform must support UTF-8.
                uiBytes = uiContentAsString.getBytes();
            }
            // The UI element is sized by its byte count and built with 2 as its third argument and
            // the name UIContent.xml; the main element below uses 1 and Content.xml.
            tisUI = new TransportInputStream(new ByteArrayInputStream(uiBytes), uiBytes.length, 2, "application/x-filenet-searchtemplate", "UIContent.xml");
        }
        // contentAsBytes must be non-null; its length is given as the main element's size.
        TransportInputStream tis = new TransportInputStream(new ByteArrayInputStream(contentAsBytes), contentAsBytes.length, 1, searchMimeType, "Content.xml");

        // Content.xml always comes first in the vector, followed by UIContent.xml for templates.
        Vector v = new Vector(2);
        v.add(tis);
        if (tisUI != null) {
            v.add(tisUI);
        }
        // The elements travel in the request context rather than on dapDoc, so clearing dapDoc's
        // list next does not remove them.
        mctx.rctx.putNamedParameter("contentElements", v.getClass(), v);
        // remove content that the user may have put there
        ContentElementList ceList = dapDoc.get_ContentElements();
        ceList.clear();

        // set some property values based on content
        if (srchInfo.srchTitle != null && srchInfo.srchTitle.length() > 0 && (dapDoc.getProperties().isPropertyPresent("DocumentTitle"))) {
            // A title already set on the document is kept; the search title only fills an empty or
            // null DocumentTitle, and only when that property is present.
            String doctitle = dapDoc.getProperties().getStringValue("DocumentTitle");
            if (doctitle == null || doctitle.length() == 0) {
                dapDoc.getProperties().putValue("DocumentTitle", srchInfo.srchTitle);
            }
        }
        dapDoc.getProperties().putValue("SearchType", srchInfo.searchType);
        // getSearchingObjType folds the list of object types into one code.
        dapDoc.getProperties().putValue("SearchingObjectType", getSearchingObjType(srchInfo.searchingObjectTypes));
        dapDoc.getProperties().putValue("SearchingObjectStores", srchInfo.searchingObjectStores);
    }

    /**
     * Folds the searching object types into one code. Document (1), folder (2) and custom object
     * (15) each set a flag, other values are ignored, and the combination of flags picks the code.
     * Examples: {1, 15} gives 90002, {2, 1, 2} gives 90001, all three give 90004, and an empty
     * vector gives 0. Every element must be an Integer, or the cast throws ClassCastException.
     */
    protected static int getSearchingObjType(Vector searchingObjectTypes) {

        Integer objtype = null;
        boolean bdoc, bfld, bcust;
        bdoc = bfld = bcust = false;
        int searchingobjtype = 0;
        for (Iterator it = searchingObjectTypes.iterator(); it.hasNext(); ) {
            objtype = (Integer) it.next();
            switch (objtype.intValue()) {
                case SearchUtils.SEARCHINGOBJECTTYPE_VAL_DOCUMENT:
                    bdoc = true;
                    break;
                case SearchUtils.SEARCHINGOBJECTTYPE_VAL_FOLDER:
                    bfld = true;
                    break;
                case SearchUtils.SEARCHINGOBJECTTYPE_VAL_CUSTOMOBJECT:
                    bcust = true;
                    break;
            }
        }
        if (bdoc) {
            if (bfld) {
                if (bcust) {
                    searchingobjtype = SearchUtils.SEARCHINGOBJECTTYPE_VAL_FOLDER_DOCUMENT_CUSTOMOBJECT;
                } else {
                    searchingobjtype = SearchUtils.SEARCHINGOBJECTTYPE_VAL_FOLDER_DOCUMENT;
                }
            } else {
                if (bcust) {
                    searchingobjtype = SearchUtils.SEARCHINGOBJECTTYPE_VAL_DOCUMENT_CUSTOMOBJECT;
                } else {
                    searchingobjtype = SearchUtils.SEARCHINGOBJECTTYPE_VAL_DOCUMENT;
                }
            }
        } else if (bfld) {
            if (bcust) {
                searchingobjtype = SearchUtils.SEARCHINGOBJECTTYPE_VAL_FOLDER_CUSTOMOBJECT;
            } else {
                searchingobjtype = SearchUtils.SEARCHINGOBJECTTYPE_VAL_FOLDER;
            }
        } else if (bcust) {
            searchingobjtype = SearchUtils.SEARCHINGOBJECTTYPE_VAL_CUSTOMOBJECT;
        }

        return searchingobjtype;
    }


    /**
     * Property names that addPropsToSelectProps adds for document searches. These arrays are
     * public and mutable, so changing one changes every later call.
     */
    public static String[] ADDITIONAL_PROPS_DOCUMENT = {"ClassDescription", "IsCurrentVersion", "IsReserved","MimeType", "VersionStatus", "MajorVersionNumber", "MinorVersionNumber", "VersionSeries", "Id"};
    public static String[] ADDITIONAL_PROPS_CUSTOM_OBJECT = {"ClassDescription", "Id"};
    public static String[] ADDITIONAL_PROPS_FOLDER = {"ClassDescription", "Id"};

    /**
     * Inserts the given property names in front of the first existing select item, each prefixed
     * with sTableAlias and a dot when an alias is given, and followed by a comma. Example: "SELECT
     * Id FROM Document" with props [Name, Title], alias x, and Id starting at offset 7 becomes
     * "SELECT x.Name, x.Title, Id FROM Document". A statement with no select items is returned
     * unchanged, and so is the text when props is empty.
     */
    public static String addPropsToQuery(String sQuery, Vector props, String sTableAlias) {
    	QueryParser qp = new QueryParser(sQuery);
    	QueryParser.SelectItem[] selectList = qp.getSelectList();
    	// The smallest startsAt across the items is the offset of the first select item in sQuery;
    	// it stays MAX_VALUE only when the list is empty.
    	int firstPropertyAt = Integer.MAX_VALUE;
    	for (int i = 0; i < selectList.length; i++) {
			QueryParser.SelectItem selectItem = selectList[i];
			firstPropertyAt = Math.min(firstPropertyAt, selectItem.startsAt);
		}
    	if (firstPropertyAt == Integer.MAX_VALUE) {
    		return sQuery;
    	}
    	StringBuffer addedProperties = new StringBuffer();
        String propname;
        for (Iterator it = props.iterator(); it.hasNext(); ) {
            propname = (String) it.next();
            if (sTableAlias != null) {
                addedProperties.append(sTableAlias + ".");
            }
            addedProperties.append(propname + ", ");
        }
        String left = sQuery.substring(0, firstPropertyAt);
        String right = sQuery.substring(firstPropertyAt);
        return left + addedProperties + right;
    }

    /**
     * Builds the OIID address string for a result row, or returns an empty string when either the
     * class description or the object id cannot be found. The class comes from a cached lookup
     * when ClassDescription is a reference, then from the property value, then from a
     * ClassDescription alias in selectProps. The id comes from Id, then OIID, then their aliases.
     * selectProps may be a SelectItem[] or an Object[] of SelectItems.
     */
    public static String makeOIID(Domain dom, com.fentanix.api.property.Properties props, Object selectProps) {
        String oiid = ""; // return this
        ClassDescription cd = null;
        String objid = null;
        if (props.isPropertyPresent("ClassDescription")) {
            try {
                // try getting the already-available ClassDescription object from cache,
                // in order to remove the CPE call otherwise done by getPropertyEngineObjectValue
                com.fentanix.api.property.Property prop = props.get("ClassDescription");
                String classid = prop.getIdValue().toString();
                if (classid != null && classid.length() > 0) {
                    // Only a property in reference state is resolved through its object store and
                    // the cache; other states fall through to the plain getEngineObjectValue read
                    // below.
                    if (prop.getState() == PropertyState.REFERENCE) {
                       ObjectReference ref = ((PropertyEngineObject) prop).getObjectReference();
                        String id = ref.getObjectStoreIdentity();
                        com.fentanix.api.core.ObjectStore os=null;
                        // The store identity can be an Id or a symbolic name, and each form uses
                        // its own factory overload.
                        if(Id.isId(id)){
                            os = Factory.ObjectStore.getInstance(dom, new Id(id));
                        }
                        else{
                            os = Factory.ObjectStore.getInstance(dom, id);
                        }
                        cd = MC.getCachedCD(os, classid);
                    }
                }

            } catch (Exception e) {
                // Any failure on the cached path is discarded, and the ordinary lookups below are
                // tried instead.
                cd = null;
            }
        }
        // Reached when the cached path was skipped or failed; the class description is then read
        // straight from the property value.
        if (cd == null && props.isPropertyPresent("ClassDescription")) {
            cd = (ClassDescription) props.getEngineObjectValue("ClassDescription");
        }
        // A query that selected ClassDescription under an alias exposes it only under that alias.
        if (cd == null && selectProps != null) {
            String cdalias = findAlias("ClassDescription", selectProps);
            if (cdalias != null && props.isPropertyPresent(cdalias)) {
                cd = (ClassDescription) props.getEngineObjectValue(cdalias);
            }
        }
        // A row may carry the object id under Id or OIID; Id wins when both are present, and OIID
        // is read as a string rather than an Id value.
        if (props.isPropertyPresent("Id")) {
            objid = props.getIdValue("Id").toString();
        } else if (props.isPropertyPresent("OIID")) {
            objid = props.getStringValue("OIID");
        }
        if (objid == null && selectProps != null) {
            // need to find possibly alternative alias used in query for Id
            String idalias = findAlias("Id", selectProps);
            if (idalias != null && props.isPropertyPresent(idalias)) {
                objid = props.getIdValue(idalias).toString();
            }
            if (objid == null) {
                idalias = findAlias("OIID", selectProps);
                if (idalias != null && props.isPropertyPresent(idalias)) {
                    objid = props.getStringValue(idalias);
                }
            }
        }


        if (cd != null && objid != null) {
            oiid = constructOIID(cd, objid);
        }

        return oiid;
    }

    /**
     * Joins OIID_DMA_PREFIX, the object store GUID, OIID_CLASSID_LONG_PREFIX, the class GUID,
     * OIID_OBJID_PREFIX and the object GUID, each without braces and in lower case. The class id
     * comes from the Id property, or else from the object reference. When the class id or the
     * store id does not parse as an Id, the result is an empty string; objid is not checked with
     * Id.isId.
     */
    private static String constructOIID(ClassDescription cd, String objid) {
        String oiid = "";
        String classid = null;
        String osid = null;
        if ((cd.getProperties().isPropertyPresent("Id"))) {
            classid = cd.get_Id().toString();
        } else {
            classid = cd.getObjectReference().getObjectIdentity();
        }
        if (!Id.isId(classid)) {
            classid = null;
        }
        osid = cd.getObjectReference().getObjectStoreIdentity();
        if (!Id.isId(osid)) {
            osid = null;
        }
        if (classid != null && objid != null && osid != null) {
            oiid = OIID_DMA_PREFIX;
            // object store id
            oiid += cleanGUID(osid).toLowerCase();
            // class id
            oiid += OIID_CLASSID_LONG_PREFIX;
            oiid += cleanGUID(classid).toLowerCase();
            // object id
            oiid += OIID_OBJID_PREFIX;
            oiid += cleanGUID(objid).toLowerCase();
        }
        return oiid;
    }

    /**
     * Strips GUID braces, so "{AB-12}" becomes "AB-12". Text up to and including the first { is
     * dropped, and so is text from the first } onward. A } at position 0 is kept because the check
     * is i > 0, and a string without braces comes back unchanged.
     */
    private static String cleanGUID(String guid) {
        String newid = guid;
        int i = newid.indexOf("{");
        if (i >= 0) {
            newid = newid.substring(i + 1);
        }
        i = newid.indexOf("}");
        if (i > 0) {
            newid = newid.substring(0, i);
        }
        return newid;
    }

    /**
     * Returns the alias under which propname was selected, or propname itself when that item has
     * no alias, matching names ignoring case. Returns null when the name was not selected or
     * selectProps is not an array. Elements of an Object[] are cast to SelectItem, so any other
     * element type throws ClassCastException.
     */
    private static String findAlias(String propname, Object selectProps) {
		String propalias = null;
		Object[] arrSelectProps = null;
		QueryParser.SelectItem item = null;
		if (selectProps instanceof QueryParser.SelectItem[]) {
		    arrSelectProps = (QueryParser.SelectItem[]) selectProps;
		} else if (selectProps instanceof Object[]) {
		    arrSelectProps = (Object[]) selectProps;
		} else {
			return propalias; // shouldn't really get here
		}
		int isize = arrSelectProps.length;
		for (int i = 0; i < isize; i++) {
			item = (QueryParser.SelectItem) arrSelectProps[i];
		    if (propname.equalsIgnoreCase(item.propName)) {
		        propalias = item.alias == null ? item.propName : item.alias;
		        break;
		    }
		}
		return propalias;
	}

    /**
     * Characters that checkForVeritySpecialChars prefixes with a backslash; the backslash itself
     * is in the list, so existing backslashes are doubled.
     */
    public static final char[] VERITY_SPECIAL_CHARS = {'\\', '@', '[', '{', '<', '>', '=', '\'', '`', '!', '"'};

    /**
     * Escapes each listed special character with a backslash in front and copies every other
     * character as it is: a<b becomes a\<b, and a lone backslash becomes two. The labelled break
     * stops scanning the list after the first match, so each character gets at most one backslash.
     */
    public static String checkForVeritySpecialChars(String sVal) {
        StringBuffer buffNewVal = new StringBuffer();
        char[] charVals = sVal.toCharArray();
        for (int i = 0; i < charVals.length; i++) {
            SPECIAL_CHAR_TEST:
            for (int j = 0; j < VERITY_SPECIAL_CHARS.length; j++) {
                if (charVals[i] == VERITY_SPECIAL_CHARS[j]) {
                    buffNewVal.append('\\');
                    break SPECIAL_CHAR_TEST;
                }
            }
            buffNewVal.append(charVals[i]);
        }
        return buffNewVal.toString();
    }

    /**
     * Adds TOP iMaxRecs after SELECT, or after DISTINCT when the parser reports one. Nothing
     * changes when iMaxRecs is zero or negative, when the statement already has TOP, or when no
     * "select" text is found. Example: "SELECT DISTINCT x.Id FROM Document" with 50 gives "SELECT
     * DISTINCT TOP 50 x.Id FROM Document", and "SELECT Id FROM Document" gives "SELECT TOP 50 Id
     * FROM Document".
     */
    protected static String injectTopN(String sQueryStatement, int iMaxRecs) {
        if (iMaxRecs > 0) {
            QueryParser qp = new QueryParser(sQueryStatement);
            if (!qp.hasTop()) {
                // inject the TOP clause
                // put the TOP right after SELECT or SELECT DISTINCT

                int selectAt = sQueryStatement.toLowerCase().indexOf("select");
                // 6 and 8 are the lengths of the two keywords. Without DISTINCT, -99999 makes
                // distinctAt + 8 negative, so the max falls on the end of SELECT.
                int distinctAt = qp.hasDistinct() ? sQueryStatement.toLowerCase().indexOf("distinct") : -99999;
                int insertPt = Math.max(selectAt + 6, distinctAt + 8);

                // indexOf finds the first "select" anywhere in the lower-cased text, so the
                // insertion goes after that first occurrence.
                if (selectAt >= 0) {
                    String left = sQueryStatement.substring(0, insertPt);
                    String right = sQueryStatement.substring(insertPt);
                    sQueryStatement = left + " TOP " + iMaxRecs + right;
                }
            }
        }
        return sQueryStatement;
    }
}
