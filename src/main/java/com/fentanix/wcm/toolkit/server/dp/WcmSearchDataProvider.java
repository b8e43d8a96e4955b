package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SearchPropInfo;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.SearchChoiceListUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the data provider layer that provides the services to initiate 
 * a search and retrieve search results from the Content Engine.
 */
public class WcmSearchDataProvider extends WcmDpModule {

	/**
	 * Parsed once at class load into EMPTY_XML_DOCUMENT; the objectset reports a count of 0 and
	 * holds no objects.
	 */
	public final static String EMPTY_XML = "<?xml version='1.0'?>\n" +
		"<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
		"<objectset><count>0</count></objectset>\n" +
		"</response>\n";
	/**
	 * Stays null if the parse in the static block below fails.
	 */
	public static Document EMPTY_XML_DOCUMENT = null;
	
	static {
		// A parse failure is only printed, so class loading still succeeds and EMPTY_XML_DOCUMENT
		// stays null.
		try { EMPTY_XML_DOCUMENT = WcmXMLUtil.getDocumentFromString(EMPTY_XML); } catch (Exception e) { e.printStackTrace(); } 
	}
	
	public final static String TYPE = "com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider";
	private Session session;
	
	/**
	 * This static Map is used to associate a well-known legacy Property Template
	 * type Id to its corresponding object store table name.
	 */
	private static Map templateTableNames = new HashMap();

	static {
		// Both the numeric type Id and the type string map to the same table; any other type falls
		// back to the generic "propertytemplate" table in getChoiceListIdFromPropertyTemplate.
		templateTableNames.put("8", "propertytemplatestring");
		templateTableNames.put("6", "propertytemplateinteger32");	
		templateTableNames.put("typestring", "propertytemplatestring");
		templateTableNames.put("typelong", "propertytemplateinteger32");		
	}
	
	/**
	 * This is a templated SQL request used to get a choice list ID when it is
	 * referenced in tagitems.
	 */
	private static final String sqlFormat =
		  "<request>\n<objectstores mergeoption=''union''>\n"
		+ "<objectstore id=''{0}''/>\n</objectstores>\n"
		+ "<querystatement>"
		+ "SELECT c.Id from {1} pt "
		+ "inner join choicelist c "
		+ "on c.this = pt.choicelist "
		+ "where pt.SymbolicName=''{2}''"
		+ "</querystatement>\n"
		+ "<options maxrecords=''100'' cursorlocation=''client'' "
		+ "objectasid=''true'' />\n"
		+ "</request>";

	/**
	 * The stored search types queried in this class.
	 */
	private static final int[] searchListTypes = {2};
	
	// for internal logging
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmSearchDataProvider.class);	


	public void initialize() throws Exception {
		WcmDataStore dataStore = getDataStore();
		WcmServerCredentials serverCredentials = dataStore.getServerCredentials();
		// Every later lookup that reads this field depends on initialize having run first; before
		// that the session passed on is null.
		session = serverCredentials.getSession();
	}
	
	public Document getSearchDefinition(String objectStoreName, String searchID, boolean refresh) throws Exception {
		return getSearchDefinition(objectStoreName, searchID, true, refresh);
	}	

	public Document getSearchDefinition(String objectStoreName, String searchID) throws Exception {
		return getSearchDefinition(objectStoreName, searchID, false);
	}	
	
	public Document getSearchDefinition(String objectStoreName, String searchID, boolean UIContentOnly, boolean refresh) throws Exception {
		// search key
		String key = objectStoreName + "|" + searchID + "|" + UIContentOnly;
		// UIContentOnly is part of the key, so UI content and full content are cached separately.
		// A refresh skips the read but still overwrites the entry below.
		Document definition = (refresh ? null : (Document)cache.get(key));
		if (definition == null) {
			ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
			StoredSearch storedSearch = (StoredSearch) objectStore.getObject(BaseObject.TYPE_STORED_SEARCH, searchID);
			InputStream in;
			if (UIContentOnly) {
				in = storedSearch.getUIContent();
			} else {
				in = storedSearch.getContent();
			}
			definition = WcmXMLUtil.getDocumentFromInputStream(in);
			cache.put(key, definition);
		}
		
		return definition;
	}	
	
	/**
	 * Get a list of Marking values from the specified MarkingSet
	 */
	public List getMarkings(String objectStoreName, String symName) {
		List results = new ArrayList();
		ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);

		// This lookup sits outside the try, so its failures reach the caller instead of yielding
		// an empty list.
		PropertyDescription pd = (PropertyDescription) objectStore.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION, symName);
		// A property with no MarkingSet, or any failure part way through the loop, ends here. The
		// list is then returned with whatever values were added before the failure.
		try {
			MarkingSet markingSet = (MarkingSet) pd.getPropertyValue("MarkingSet");
			Values vals = markingSet.getPropertyValuesValue("Markings");
			for (int j=0; j<vals.size(); j++) {
				Value value = (Value)vals.get(j);
				Marking m = (Marking)value.getValue();
				String markingValue = m.getMarkingValue();
				results.add(markingValue);
			}			
		} catch (Exception e) {
			// Eat the exception. If we can't get a markingset for 
			// some reason, we will simply return an empty list.
			// WCMSearch UI interprets this as "no markingset".
		}
		
		return results;
	}
	
	/**
	 * For each propdesc in document set that has the attribute hasmarkings=true,
	 * create a set of choice list items that contains the marking values from 
	 * the markingset specified in the MarkingSet property of the property description. 
	 * The id of the choice list that is corresponding to a markingset is the symbolic name
	 * of the property specified by propdesc.
	 */
	private Document getMarkingList(Document searchDefinition, String objectStoreName) throws Exception {
		List markingNodes = XPathUtil.selectNodes(searchDefinition, "//wcm:propdesc[@hasmarkings='true']/@symname", XPathUtil.WCM_NS);
		int nodeListSize = markingNodes.size();
		// The set removes duplicates when several propdescs name the same property, so each
		// MarkingSet is fetched once. HashSet order means the order of the choices elements is not
		// fixed.
		Set markingSetProps = new HashSet(nodeListSize);
		for (int i=0; i<nodeListSize; i++) {
			Node node = (Node)markingNodes.get(i);
			String symname = node.getNodeValue();
			markingSetProps.add(symname);
		}
		
		// Null rather than an empty document; getChoiceList uses null to mean there is nothing to
		// merge.
		if (markingSetProps.size() == 0) {
			return null;
		}			
		
		StringBuffer sb = new StringBuffer();
		sb.append("<markingSets xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n");
		
		//For each propdesc in document set that has the attribute hasmarkings=true                    
		Iterator iter = markingSetProps.iterator();
		while (iter.hasNext()) {
			String symname = (String)iter.next();
			//get marking values from the specified MarkingSets
			List markings = getMarkings(objectStoreName, symname);
			// A property whose MarkingSet yields no values produces no choices element at all.
			if (markings.size() != 0) {
				sb.append(" <choices>\n");
				sb.append("  <id>" + symname + "</id>\n");
				int size = markings.size();
				for (int j=0; j<size; j++) {
					String v = (String)markings.get(j);	
					// The encoded marking value serves as both the display name and the value.
					String encodedValue = WcmXMLUtil.encodeForXML(v);
					
					sb.append("  <choice>\n");
					sb.append("    <name>" + encodedValue + "</name>\n");
					sb.append("    <value>" + encodedValue + "</value>\n");
					sb.append("  </choice>\n");					
				}
				sb.append(" </choices>\n");
			}
		}
		sb.append("</markingSets>\n");	
		String markingsChoices = sb.toString();
		Document markings = WcmXMLUtil.getDocumentFromString(markingsChoices);		
		return markings;
	}
	
	
	/**
	 * Get the choice list XML for the specified search document, based on when a search answer file is available.
	 * @param searchUIDefinition the search request template
	 * @return the choice list response in a DOM document
	 * @throws Exception
	 */
	public Document getChoiceList(Document searchUIDefinition) throws Exception {
		return getChoiceList(searchUIDefinition, null, null);
	}
	
	
	/**
	 * Get the choice list XML for the specified search document, based on when a search answer file is available.
	 *  
	 * @param searchUIDefinition the search request template as a DOM Document
	 * @param searchDefinition the search UI definition as a DOM Document, possibly the same as the searchUIDefinition
	 * @param searchResponseXML the search response template
	 * @return the choice list response in a DOM document
	 * @throws Exception
	 */
	public Document getChoiceList(Document searchUIDefinition, Document searchDefinition, Document searchResponseXML) throws Exception {
		// Only the first object store name is used, but size counts all of them and gates the
		// answer-file route.
		List objectStoreNodes = XPathUtil.selectNodes(searchUIDefinition, "//wcm:objectstore/@name", XPathUtil.WCM_NS);
		int size = objectStoreNodes.size();
		Node objectStoreNode = null;
		if (size > 0) {
			objectStoreNode = (Node)objectStoreNodes.get(0);
		}
		
		// Without an object store name, neither choice lists nor markings are returned.
		if (objectStoreNode == null || objectStoreNode.getNodeValue() == null || objectStoreNode.getNodeValue().length() == 0) {
			return null;
		}
		
		Document results = null;
		String objectStoreName = objectStoreNode.getNodeValue();
		
		// Try to optimize one-class searches
		// instead of retrieving all the object store choice lists
		if (size == 1) {
			// Don't attempt this optimization for multi-class searches
			List classes = XPathUtil.selectNodes(searchUIDefinition, "//wcm:searchclause/wcm:from/wcm:class[@symname !='document']", XPathUtil.WCM_NS);
			// Reached only with exactly one object store. No class other than 'document' may
			// appear in the from clause.
			if (classes.size() == 0) {
				// Try to access the search answer file, based on whether or no answer file support is available
				// from WcmBootstrapPrefs. If no answer file value is available, the optimization is not used.
				SearchChoiceListUtil sclUtil = new SearchChoiceListUtil(getDataStore(), WcmConfiguration.getBootstrapPrefs());
				// If no answer file exists, results stays null and the server route below is used.
				if (sclUtil.isSearchChoiceListXMLExisted()) {
					// Search answer file support is effective
					if (searchDefinition == null) {
						// With no separate definition, the UI definition fills both roles.
						results = getChoiceListXMLFromXML(sclUtil, objectStoreName, searchUIDefinition, searchUIDefinition, searchResponseXML);
					} else {
						results = getChoiceListXMLFromXML(sclUtil, objectStoreName, searchUIDefinition, searchDefinition, searchResponseXML);
					}
				}
			}
		}
		
		// If we can't use an optimized, one-class search technique to get the 
		// choice list, get all the object store choice lists
		if (results == null) {
			// This can also return null, when the definition holds no choiceId attributes.
			results = getChoiceListXMLFromServer(searchUIDefinition, objectStoreName);
		}
		
		// Markings always come from the UI definition, even when a separate searchDefinition was
		// passed.
		Document markingsXML = getMarkingList(searchUIDefinition, objectStoreName);
		
		// Either part may be null; when both are, the result is null.
		if (results == null) {
			return markingsXML;
		}
		
		if (markingsXML == null) {
			return results;
		}
		
		
		Element root = results.getDocumentElement();
		// The markings document uses a default namespace with no prefix, so the tag name "choices"
		// matches as is.
		NodeList choicesToAdd = markingsXML.getElementsByTagName("choices");		
		int size2 = choicesToAdd.getLength();
		for (int i=0; i<size2; i++) {
			Element choiceElement = (Element)choicesToAdd.item(i);
			// Nodes from another Document must be imported first; appending them directly is
			// rejected by DOM with WRONG_DOCUMENT_ERR.
			Element importedChoice = (Element)results.importNode(choiceElement, true);
			root.appendChild(importedChoice);
		}

		return results;
	}	
	
	
	/**
	 * Get the choice list XML for the specified search document, based on when a search answer file is available.
	 * @param sclUtil the SearchChoiceListUtil instance
	 * @param objectStoreName the object store name
	 * @param searchUIDefinition the search request template
	 * @param searchDefinition the search UI definition
	 * @param searchResponseXML the search response template
	 * @return the choice list response in a DOM document
	 * @throws Exception
	 */
	private Document getChoiceListXMLFromXML(SearchChoiceListUtil sclUtil, 
											String objectStoreName, 
											Document searchUIDefinition,
											Document searchDefinition, 
											Document searchResponseXML) throws Exception {

		// create the response document
		StringBuffer sb = new StringBuffer();
		sb.append("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n");
		sb.append("<objectset>\n");
		sb.append("<objectstore>\n");
		sb.append("<name>").append(WcmXMLUtil.encodeForXML(objectStoreName)).append("</name>\n");
		// The id is taken from searchDefinition, while the name comes from the value passed in.
		sb.append("<id>").append(XPathUtil.selectSingleNode(searchDefinition, "//wcm:objectstore/@id", XPathUtil.WCM_NS).getNodeValue()).append("</id>\n");
		sb.append("<classdescs>\n");
		// get the property descriptions associated with the class
		List propDescList = XPathUtil.selectNodes(searchUIDefinition, "//wcm:searchclause[wcm:from/wcm:class/@symname='document']//wcm:propdesc", XPathUtil.WCM_NS);
		// With no matching propdescs, the response is still built with an empty classdescs
		// element.
		if (propDescList.size() > 0) {
			createChoiceListItems(sclUtil, sb, propDescList, objectStoreName,
						"document", searchDefinition, searchResponseXML);	// List of property descriptions 
		}
		sb.append("</classdescs>\n");
		sb.append("</objectstore>\n");
		sb.append("</objectset>\n");
		sb.append("</response>\n");
		
		Document results = WcmXMLUtil.getDocumentFromString(sb.toString());		
		return results;
	}


	
	/**
	 * This method will create the contents for the choice list items.
	 * @param sclUtil the SearchChoiceListUtil instance
	 * @param sb string buffer that stores the created choice list items content
	 * @param propDescList the list of property description nodes
	 * @param objectStoreName the object store name
	 * @param objectType the symbolic name of the searched class
	 * @param searchDefinition the WCM saved search definition document
	 * @param searchResponseXML the search response template
	 * @throws Exception
	 */
	private void createChoiceListItems(SearchChoiceListUtil sclUtil, 
			StringBuffer sb, 
			List propDescList,
			String objectStoreName, 
			String objectType,
			Document searchDefinition, 
			Document searchResponseXML) throws Exception {
			
		
		// Get the included subclasses and extracted excluded subclasses:
		List subClassNodes = XPathUtil.selectNodes(searchDefinition, new StringBuffer().
				append("//wcm:searchclause[wcm:from/wcm:class/@symname='").
				append(objectType).
				append("']//wcm:subclass").toString(), XPathUtil.WCM_NS);
		
		// Only include a subclass if it is not excluded:
		
		ArrayList excludeClassNodes = new ArrayList(XPathUtil.selectNodes(searchResponseXML, new StringBuffer().
				append("//wcm:objecttypedata[//wcm:class/@symname='").
				append(objectType).
				append("']//wcm:templatesubclassitem[not(@includesubclasses)]").toString(), XPathUtil.WCM_NS));

		// Templates without includesubclasses exclude a subclass entirely. Those with it override
		// the search definition's own flag.
		ArrayList includeSubClassNodes = new ArrayList(XPathUtil.selectNodes(searchResponseXML, new StringBuffer().
				append("//wcm:objecttypedata[//wcm:class/@symname='").
				append(objectType).
				append("']//wcm:templatesubclassitem[@includesubclasses]").toString(), XPathUtil.WCM_NS));			
		
		List classDescList = new ArrayList(subClassNodes.size());
		
		int size = subClassNodes.size();
		for (int i=0; i<size; i++) {

			Node node = (Node)subClassNodes.get(i);
			// Each subclass element is expected to carry itemid and symname attributes.
			String itemId = node.getAttributes().getNamedItem("itemid").getNodeValue();

			// A subclass matched by an excluding template item is left out of classDescList.
			Node subClassItemNode = XMLNodeUtil.getChildNodeWithAttrValue(excludeClassNodes, "itemid", itemId);
			if (subClassItemNode == null) {
			
				String className = node.getAttributes().getNamedItem("symname").getNodeValue();
				subClassItemNode = XMLNodeUtil.getChildNodeWithAttrValue(includeSubClassNodes, "itemid", itemId);
			
				Node includeSubClasses;
				if (subClassItemNode != null) {		// Retrieve from the answer file
					includeSubClasses = subClassItemNode.getAttributes().getNamedItem("includesubclasses");
				} else {							// Retrieve from search definition
					includeSubClasses = node.getAttributes().getNamedItem("includesubclasses");
				}					 				
			
				// Boolean.valueOf accepts "true" in any case; a missing attribute or any other
				// text counts as false.
				SearchChoiceListUtil.ClassDescriptionRef cdRef = new SearchChoiceListUtil.ClassDescriptionRef(
						className,
						includeSubClasses != null && Boolean.valueOf(includeSubClasses.getNodeValue())
						);
			
			
				classDescList.add(cdRef);
			}
		}		
		
		List classList = sclUtil.getClassDescriptionList(objectStoreName, classDescList);
		
		
		// property descriptions
		// use a HashSet to hold the names of the properties already processed
		// begin the classdesc IWD element
		sb.append("<classdesc>\n");
		sb.append("<name>").append(objectType).append("</name>\n");
		sb.append("<propdescs>\n");
		size = propDescList.size();
		// A property named by several propdescs produces one propdesc element, and the first
		// occurrence's choiceId is used.
		Set propNameSet = new HashSet();
		for (int i = 0; i < size; i++) {
			Node node = (Node)propDescList.get(i);
			NamedNodeMap namedNodeMap = node.getAttributes();
			String symName = namedNodeMap.getNamedItem("symname").getNodeValue();
			if (!propNameSet.contains(symName)) {				
				List choiceList = sclUtil.getChoiceValuesList(objectStoreName, classList, symName); // get the choice value list
				// The name is recorded below even when the list is empty, so later duplicates are
				// not queried again.
				if (choiceList.size() != 0) { // only provide choicelist if it has choices
					sb.append("<propdesc>\n");
					sb.append("<symname>").append(symName).append("</symname>\n");
					sb.append("<choices>\n");
					Node idNode = namedNodeMap.getNamedItem("choiceId");
					String id;
					// The fallback to the symbolic name matches how marking choices are identified
					// in getMarkingList.
					if (idNode != null) {
						id = idNode.getNodeValue();
					} else {
						id = namedNodeMap.getNamedItem("symname").getNodeValue();
					}
					sb.append("<id>").append(WcmXMLUtil.encodeForXML(id)).append("</id>\n");
					for (int j = 0; j < choiceList.size(); j++) {
						SearchChoiceListUtil.ChoiceListItem clItem = (SearchChoiceListUtil.ChoiceListItem)choiceList.get(j);
						sb.append("<choice>\n");
						// Choice ids are positions in this list (0, 1, 2, ...), not server ids,
						// and choicetype is always 1.
						sb.append("<id>").append(j).append("</id>\n");
						sb.append("<choicetype>1</choicetype>\n");
						sb.append("<name>").append(WcmXMLUtil.encodeForXML(clItem.name)).append("</name>\n");
						sb.append("<value>").append(WcmXMLUtil.encodeForXML(clItem.value)).append("</value>\n");
						sb.append("</choice>\n");
					}
					sb.append("</choices>\n");
					sb.append("</propdesc>\n");
				}
				// add property names to propNameSet for doing check later
				propNameSet.add(symName);
			}
		}
		sb.append("</propdescs>\n");
		sb.append("</classdesc>\n");
	}	
	
	/**
	 * Runs a server query to get the id of the choice list referenced
	 * by the specified property template. Returns null if none is found
	 * or the query fails.
	 */
	public String getChoiceListIdFromPropertyTemplate(String objectStoreName, 
													String propSymName, 
													String propType) throws Exception {
		String cvl = null;
		// Any failure is logged at debug level and turns into a null result, which callers treat
		// as no choice list.
		try {
			String propTemplateTable = (String)templateTableNames.get(propType);
			if (propTemplateTable == null) propTemplateTable = "propertytemplate";			
			// escape the symbolic name for the SQL literal and the enclosing XML request
			String symNameParam = propSymName == null ? null : WcmXMLUtil.encodeForXML(propSymName.replace("'", "''"));
			String[] params = { objectStoreName, propTemplateTable, symNameParam };		
			// In the pattern, a doubled quote '' yields one literal quote, so ''{2}'' becomes
			// '<name>'. Arguments are inserted verbatim, without quote processing.
			String sql = MessageFormat.format(sqlFormat, params);
			iaLogger.debug(DebugLevel.HIGH, "getChoiceListIdFromPropertyTemplate() - will run the query to obtain CVL Id from Property Template:");
			iaLogger.debug(DebugLevel.HIGH, sql);
			
			// This uses the session from the data store's credentials, not the field set in
			// initialize.
			Search search = ObjectFactory.getSearch(getDataStore().getServerCredentials().getSession());
			String searchresults = search.executeXML(sql);
			iaLogger.debug(DebugLevel.HIGH, "getChoiceListIdFromPropertyTemplate() - Search result:");
			iaLogger.debug(DebugLevel.HIGH, searchresults);
			
			Document searchResults = WcmXMLUtil.getDocumentFromString(searchresults);		
			List nodesId = XPathUtil.selectNodes(searchResults, "//@Id", XPathUtil.WCM_NS);
			// Only the first Id in the response is used, even though up to 100 records may be
			// returned.
			if (nodesId.size() != 0) {			
				Node nodeId = (Node)nodesId.get(0);
				cvl = nodeId.getNodeValue();
			}
			
		} catch (Exception e){
			String errmsg = e.getLocalizedMessage();
			iaLogger.debug(DebugLevel.HIGH, "getChoiceListIdFromPropertyTemplate() - Exception thrown: {0}", errmsg);
			iaLogger.debug(DebugLevel.HIGH, e);
		}
		
		iaLogger.debug(DebugLevel.HIGH, "getChoiceListIdFromPropertyTemplate() - Choice List Id found in Property Template {0}: {1}", propSymName, cvl);
		return cvl; 
	}

	/**
	 * Get the choice list XML for the specified search document from the Content Engine server.
	 * @param searchDefinition the search definition
	 * @param objectStoreName the object store name
	 * @return the choice list response in a DOM document
	 * @throws Exception
	 */	
	private Document getChoiceListXMLFromServer(Document searchDefinition, String objectStoreName) throws Exception {	
		Document results = null;
		ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);		
		Document resultsNew = null;
			
		// Check if the usePropertyTemplateChoices feature is enabled
		WcmBootstrapPrefs prefs = WcmConfiguration.getBootstrapPrefs();
		// With property-template choices enabled, a choiceId attribute only marks which properties
		// to look up; its value is ignored.
		if (prefs.getUsePropertyTemplateChoices()) {	
			iaLogger.debug(DebugLevel.HIGH, "getChoiceListXMLFromServer() - usePropertyTemplateChoices = true; will obtain CVL Id from Property template.");

			List nodes1 = XPathUtil.selectNodes(searchDefinition, "//wcm:propdesc[@choiceId]/@symname", XPathUtil.WCM_NS);
			// Pairing the two lists by index holds only when every propdesc with a choiceId has
			// both a symname and a datatype attribute.
			List nodes2 = XPathUtil.selectNodes(searchDefinition, "//wcm:propdesc[@choiceId]/@datatype", XPathUtil.WCM_NS);
			
			int size1 = nodes1.size();
			if (size1 != 0) {
				Set cvlsNew = new HashSet();

				for (int i = 0; i < size1; i++) {
					// get the symbolic name and datatype of the property
					Node node = (Node)nodes1.get(i);
					String symName = node.getNodeValue();
					Node dtNode = (Node)nodes2.get(i);
					String dataType = dtNode.getNodeValue();
					
					// This runs one server query per propdesc. The set below keeps each choice
					// list Id once.
					String cvlId = getChoiceListIdFromPropertyTemplate(objectStoreName, symName, dataType);					
					if (cvlId != null) {
						cvlsNew.add(cvlId);
					}
				}
				
				// If no template yields an Id, the server is still asked, with an empty vector.
				Vector v = new Vector(cvlsNew);				
				String xml = objectStore.getChoiceListsXML(v, 0);
				resultsNew = WcmXMLUtil.getDocumentFromString(xml);				
			}
			
			// This stays null when no propdesc has a choiceId.
			results = resultsNew;

		} else {
 			
			// Use the choiceId attributes of the search definition to get CVLs

			List nodes = XPathUtil.selectNodes(searchDefinition, "//@choiceId", XPathUtil.WCM_NS);
			int size = nodes.size();
		
			if (size != 0) {
				Set cvls = new HashSet();
				for (int i = 0; i < size; i++) {
					Node node = (Node)nodes.get(i);
					String value = node.getNodeValue();
					cvls.add(value);
				}
				
				Vector v = new Vector(cvls);				
				String xml = objectStore.getChoiceListsXML(v, 0);
				results = WcmXMLUtil.getDocumentFromString(xml);				
			}
		}

		return results;
	}
	

	/**
	 * Gets the choice list for the specified choice list Id in the specified 
	 * object store.
	 */
	public ChoiceList getChoiceList(String objectStoreID, String cvlValueID, int depth) throws Exception {

		ObjectStore os = ObjectFactory.getObjectStore(objectStoreID, session);

		Vector vec = new Vector();
		vec.add(cvlValueID);

		ChoiceLists choices = os.getChoiceLists(vec, depth);

		ChoiceList myChoiceList = null;

		// Null when the store returns no list for the Id.
		if (choices.size() > 0)
			myChoiceList = (ChoiceList) choices.get(0);

		return myChoiceList;
	}

	public ChoiceList getChoiceList(String objectStoreName, String className, String propName) throws Exception {
		ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);

		Search search = ObjectFactory.getSearch(session);

		ObjectStores os = ObjectFactory.getObjectStores();
		os.add(objectStore);
		
		SearchPropInfo[] propInfo = {new SearchPropInfo(className, propName)};
		ChoiceLists cl = search.getChoiceLists(os, "none", propInfo);
		// Null when the list set is empty or its first entry is null.
		if (!cl.isEmpty()) {
			ChoiceList choice = (ChoiceList)cl.get(0);
			if (choice != null) {
				return choice;
			}
		}	
		
		return null;
	}	


	/**
	 * Returns an InputStream of the UI content of the specified stored search.
	 * 
	 * @param sObjectStore
	 *            ( Name of the object store )
	 * @param sSearchID
	 *            ( Search ID )
	 */
	public InputStream getSearchDefinitionInputStream(String sObjectStore, String sSearchID) throws Exception {
		ObjectStore objectStore = ObjectFactory.getObjectStore(sObjectStore, session);
			
		StoredSearch storedSearch = (StoredSearch) objectStore.getObject(BaseObject.TYPE_STORED_SEARCH, sSearchID);			
		InputStream in = storedSearch.getUIContent();

		return in;
	}

	/**
	 * Executes the specified stored search and returns the results as a DOM Document.
	 * 
	 * @param objectStoreName
	 *            ( Name of the object store )
	 * @param searchID
	 *            ( Search ID )
	 * @param searchResponseXML
	 *            the search response XML
	 */
	public Document getSearchResults(String objectStoreName, String searchID, String searchResponseXML) throws Exception {
		ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
		StoredSearch storedSearch = (StoredSearch) objectStore.getObject(BaseObject.TYPE_STORED_SEARCH, searchID);
		String results = storedSearch.executeXML(searchResponseXML);
		Document resultsDocument = WcmXMLUtil.getDocumentFromString(results);
		return resultsDocument;
	}	
		
	
	public Document executeSearch(String sSQL) throws Exception {
		Search search = ObjectFactory.getSearch(session);
		String results = search.executeXML(sSQL);
		Document resultsDocument = WcmXMLUtil.getDocumentFromString(results);
		return resultsDocument;
	}	

	
	public Document getFilterDataResults(Document filterDataXML) throws Exception {
		FilterData filterData = FilterData.getFilterData(filterDataXML);	
		return filterData.getResults(session);
	}
	
	
	public Document getFilterDataResults(Document filterDataXML, boolean isCascade) throws Exception {
		FilterData filterData = FilterData.getFilterData(filterDataXML);
		filterData.setIsCascade(isCascade);
		// Only this overload sets locale and cascade; the others use FilterData's own settings.
		filterData.setLocale(locale);
		return filterData.getResults(session);
	}	
	
	
	public Document getFilterDataResults(FilterData filterData) throws Exception {
		return filterData.getResults(session);
	}	
	
	/**
	 * Returns a DOM Document containing the results of the specified search ID.
	 * 
	 * @param sObjectStore
	 *            ( Name of the object store )
	 * @param sSearchID
	 *            ( Search ID )
	 * @param oSearchResponseXML
	 *            DOM Document containing the search response XML.
	 */
	public Document getSearchResults(String sObjectStore, String sSearchID,	Document oSearchResponseXML) throws Exception {
		// The document is serialized and run through the string overload, so the results keep
		// duplicate properties.
		String searchResponseXML = WcmXMLUtil.saveToString(oSearchResponseXML);
		return getSearchResults(sObjectStore, sSearchID, searchResponseXML);
	}	
	
	
	public String getSearchResultsXML(String objectStoreName, String searchID, Document searchResponseXML) throws Exception {

		String responseXML = WcmXMLUtil.saveToString(searchResponseXML);
		ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
		StoredSearch storedSearch = (StoredSearch)objectStore.getObject(BaseObject.TYPE_STORED_SEARCH, searchID);
		String results = null;
		try {
			results = storedSearch.executeXML(responseXML);
		} catch (BadReferenceException bre) {
			// Only a BadReferenceException whose message contains the search ID is reported as a
			// missing template; others are rethrown unchanged.
			if (bre.getMessage().indexOf(searchID) > -1) {
				WcmException exc = new WcmException(locale, "server.WcmSearchDataProvider.searchTemplateUnavailable", "The search template could not be found, and may have been deleted.  Please select a new search template, or use simple search.");
				exc.setTargetException(bre);
				throw exc;
			}
			throw bre;
		} catch (Exception e) {
			if (e.getMessage().indexOf("RETRIEVE_CONTENT_SEARCH_FAILED") > 0) {
				throw new WcmException(locale, "server.WcmSearchDataProvider.errorInSearchCriteria", "Error in the content criteria: content criteria can not contain search operators (such as AND, OR, etc).");
			}
			
			// When users search on content engine specified to dialect type that does not match the content engine configuration,
			// the exception message is "CBR_INVALID_SEARCH" or "CBR_INVALID_SEARCH_DIALECT".
			if (e.getMessage().indexOf("CBR_INVALID_SEARCH") > 0) {	// Check if the root cause exception code is one of the types.
				boolean isContentSearchInvalid = false;
				Throwable cause = e.getCause();
				if (cause instanceof EngineRuntimeException) {		// The ERE should be the root cause exception.
					EngineRuntimeException ere = (EngineRuntimeException)cause;
					ExceptionCode code = ere.getExceptionCode();
					String key = code.getKey();
					isContentSearchInvalid = key.equals("CBR_INVALID_SEARCH") || key.equals("CBR_INVALID_SEARCH_DIALECT");
				}
				WcmException we;				
				if (isContentSearchInvalid) {			// Content search is invalid for the specified search type.
					we = new WcmException(locale, "toolkit.WcmSearchDataProvider.contentSearchInvalid", "The search could not be completed. The \"{0}\" search is not compatible with the content search engine that is configured for the object stores that are included in the search. Ask your system administrator to use the Search Designer to convert the search to a compatible search type.", storedSearch.getName());
				} else {								// Some other problem.
					we = new WcmException(locale, "toolkit.WcmSearchDataProvider.searchFailed", "The search could not be completed on the Content Engine. Ask your system administrator to review the application server error logs for possible causes of the error or to contact IBM Software Support for assistance.");
				}
				we.setTargetException(e);
				throw we;
			}
			throw e;
		}
		// Duplicates are removed only from successful results.
		return removeDuplicateProperties(results);
	}
	
	
	/**
	 * Remove duplicate properties based on symbolic names of properties.
	 * For each properties block in the search result, populate a set to store properties with different symbolic names,
	 * and remove all other properties with symbolic names identical to the existing properties in the set.
	 * 
	 * @param xml search result XML
	 * @return the search result XML without duplicate properties
	 */
	private String removeDuplicateProperties(String xml) throws Exception {

		iaLogger.debug(DebugLevel.HIGH, "removeDuplicateProperties() - search result XML BEFORE removing duplicated properties:");
		iaLogger.debug(DebugLevel.HIGH, xml);
		
		// The work is done on text rather than a DOM, so everything outside dropped property
		// blocks is copied unchanged.
		StringBuffer inBuf = new StringBuffer(xml);
		StringBuffer outBuf = new StringBuffer();
				
		int count = 0;
		
		// With tags excluded, the opening tag goes to outBuf as part of the prefix. The closing
		// tag stays in inBuf and is copied by the next call or by the final append. Each object's
		// block is deduplicated on its own, so different objects may share symbolic names.
		String properties = getBlockOfXml("properties", inBuf, outBuf, false);
		while (properties != null) {
			count++;
			iaLogger.debug(DebugLevel.MEDIUM, "removeDuplicateProperties() - processing properties of object #{0}", Integer.toString(count));
			properties = removeDupProps(properties);
			outBuf.append(properties);
			properties = getBlockOfXml("properties", inBuf, outBuf, false);
		}
		
		outBuf.append(inBuf);

		iaLogger.debug(DebugLevel.HIGH, "removeDuplicateProperties() - search result XML AFTER removing duplicated properties:");
		iaLogger.debug(DebugLevel.HIGH, outBuf.toString());

		return outBuf.toString();
	}
	
	
	/**
	 * Remove duplicate properties, based on symbolic names of properties.
	 * For each property that is considered a duplicate property,
	 * remove all its occurrence from output in subsequent properties 
	 * (with symbolic name identical to that of any property already processed) 
	 * 
	 * @param properties the properties sub-tree of a single XML object node
	 * @return processed properties sub-tree with any duplicate property removed
	 */
	private String removeDupProps(String properties) throws Exception {
		StringBuffer inBuf = new StringBuffer(properties);
		StringBuffer outBuf = new StringBuffer();
		
		// This set stores symbolic names of properties 
		// that are already processed.
		Set symnames = new HashSet();

		// Tags match only in the exact literal form, with no attributes or namespace prefix. A
		// block ends at the first following close tag, so nested elements of the same name are not
		// balanced.
		String property = getBlockOfXml("property", inBuf, outBuf, true);
		
		while (property != null) {
			StringBuffer in = new StringBuffer(property);
			// The symbolic name is compared as raw text, including any whitespace or entities.
			String symname = getBlockOfXml("symname", in, null, false);

			// A property block with no symname element is not copied to the output.
			if (symname != null) {
				// The first occurrence is kept and later ones are dropped.
				if (symnames.contains(symname)) {
					iaLogger.debug(DebugLevel.MEDIUM, "removeDupProps() - duplicated property found: symbolic name is {0}, property attributes are: {1}", symname, property);
				} else {
					symnames.add(symname);
					outBuf.append(property);
				}
			}
			property = getBlockOfXml("property", inBuf, outBuf, true);
		}

		outBuf.append(inBuf);
		
		symnames.clear();
		return outBuf.toString();
	}
	
	
	
	/**
	 * Get the next block of XML with specified tag from inBuf, append the text preceding
	 * it to outBuf and remove both from inBuf.
	 * 
	 * @param tag XML tag to extract
	 * @param inBuf input string buffer with XML text
	 * @param outBuf output string buffer containing all output XML text extracted so far, may be null
	 * @param includeTags whether the returned block includes the enclosing tags
	 * @return the next occurrence of XML sub tree wrapped in the tag, or null if none is found
	 */
	private String getBlockOfXml(String tag, StringBuffer inBuf, StringBuffer outBuf, boolean includeTags) {
		String block = null;
		String openTag = new StringBuffer().append("<").append(tag).append(">").toString();
		String closeTag = new StringBuffer().append("</").append(tag).append(">").toString();
		int indStart = inBuf.indexOf(openTag);
		if (indStart > -1) {
			if (!includeTags) {
				indStart += openTag.length();
			}
			// The search starts after the opening tag. With no closing tag, nothing is removed and
			// null ends the caller's loop, leaving the rest to be copied verbatim.
			int indEnd = inBuf.indexOf(closeTag, indStart);
			if (indEnd > -1) {
				if (includeTags) {
					indEnd += closeTag.length();
				}
				block = inBuf.substring(indStart, indEnd);
				if (outBuf != null) {
					String prefix = inBuf.substring(0, indStart);
					outBuf.append(prefix);
				}
				// Deleting up to indEnd keeps the closing tag in inBuf when tags are excluded.
				inBuf.delete(0, indEnd);
			}
		}
		return block;
	}

	/**
	 * Get all search templates of a specific searching object type
	 * in friendly name sorted order
	 * 
	 * @param objectStoreName	The name of object store to retrieve search templates from
	 * @param nameProperty		The property used to name friendly name of a search template
	 * @param searchingObjectType	The type of objects that the search searches
	 * @param refresh			If true, the cache of search templates of the specified type
	 * 							in the specified object store will be refreshed
	 * @throws Exception
	 */	
	public Document getAllSearchTemplates(String objectStoreName, String nameProperty, int searchingObjectType, boolean refresh) throws Exception {
		
		// For example, type 1 in store "OS1" gives the key "allSearchTemplates_1_OS1", so each
		// type and store is cached on its own.
		String key = new StringBuffer().append("allSearchTemplates_").append(searchingObjectType).append("_").append(objectStoreName).toString();
		Document doc = refresh ? null : (Document)getClassProperty(key);
		
		if (doc == null) {
			
			// Get all saved or stored searches in 
			// specified object store  . . . 
			
			ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
			
			// The name property is fetched here because the sorter below orders on it.
			String sAllSearches = objectStore.getStoredSearchesXML(searchListTypes, new String[]{nameProperty, "SearchingObjectType"});
			
			doc = WcmXMLUtil.getDocumentFromString(sAllSearches);
	
			// A type of 0 keeps searches of every type.
			if (searchingObjectType != 0) {
	
				// Select the searches whose searching object type differs from the specified one.
	
				String sXPath = 
						new StringBuffer()
						.append("wcm:response/wcm:objectset/wcm:storedsearch[wcm:properties/wcm:property[wcm:name='SearchingObjectType'][wcm:value != '")
						.append(searchingObjectType)
						.append("']]")
						.toString();
	
				// Strip off the node from the dom document
	
				XPathUtil.removeNodes(doc, sXPath, XPathUtil.WCM_NS);  
			}			
			  
			
			// Sorting comes after filtering, so the cached document is already filtered and
			// sorted. Searches without a SearchingObjectType property are never removed by the
			// XPath above.
			WcmXMLSorter sorter = new WcmXMLSorter();
			sorter.setDocumentNameProperty(nameProperty);
			sorter.sortXML(doc);
			
			setClassProperty(key, doc, true);
		}
		return doc;
	}
	
	public static Document getSearchRequest(Set selectProperties, Map propertyItems, Map verityItems,
			Set excludedClasses, int maxRecords) throws Exception {
		return null;
	}
	
	public static boolean checkForChoiceLists(Document searchDefinition) {
		return false;
	}
	
	public static boolean checkForUserListProperties(Document searchDefinition) {
		return false;
	}
	
	public Document getAllObjectStores(boolean refresh) throws Exception {
		return null;
	}
	public Document getChoiceList(String objectStoreName, String searchID) throws Exception {
		return null;
	}
}
