/*
 * Turns XML that lists reference values, either saved inside reference definitions or placed
 * directly under an objectset, into per-value maps or rebuilt referencevalue strings, and resolves
 * the content they point to. Callers pass a references Document or a list of definition nodes;
 * getLocationIDs picks the object store and site, and getRVItems wraps each value in an RVItem.
 * From there getReferenceValueMap feeds getItems, which builds a FilterData query for document and
 * folder values, runs it through the search data provider and appends local sections resolved
 * through the item's cache or layout. getReferenceValueNodeString feeds getRVNodeStringsXML
 * instead, which wraps the strings in a response document with a count. Every method is static;
 * the only state shared between calls is the ids array that
 * getReferenceValueNodeStringsFromValueNodes fills for each item.
 */
package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.ecm.wcm.api.Layout;
import com.fentanix.ecm.wcm.api.LocalSection;
import com.fentanix.ecm.wcm.api.ReferenceValue;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.ComponentReferenceContainer;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds no instance state; each public entry point parses or builds its own DOM documents, so
 * calls do not affect one another.
 */
public class ReferenceUtil {

    //location IDs
    private static final int            OS_ID       = 0;
    /**
     * Slot indexes into the location array that getLocationIDs and getReferenceValueNodeStrings
     * create; IDS_COUNT must stay one past the highest slot or writing RD_NAME overflows the
     * array.
     */
    private static final int            OS_NAME     = 1;
    private static final int            SITE_ID     = 2;
    private static final int            SITE_NAME   = 3;
    private static final int            RD_ID       = 4;
    private static final int            RD_NAME     = 5;
    private static final int            IDS_COUNT   = 6;
    
    private static final boolean        TEST_MODE   = false;
    
    /**
     * Paths are evaluated relative to the response's document element; REFERENCE_VALUE_PATH finds
     * referencevalue elements placed directly under objectset rather than nested inside
     * definitions.
     */
    private static final String         LOCAL_SECTION_PATH          = "objectset/localsection";
    private static final String         REFERENCE_VALUE_PATH        = "objectset/referencevalue";
    private static final String         REFERENCE_DEFINITION_ID_PATH= "referencedefinition/id";
    
    /**
     * Select properties that getItems falls back to when the caller passes null for the document
     * or folder property list.
     */
    private static final String[]       documentSelectProperties = {"DocumentTitle","Creator", "DateCreated", "ObjectType", "Id"};
    private static final String[]       folderSelectProperties = {"FolderName","ContainerType"};

    /**
     * Only definition nodes in nodeList that carry a referencevalue child contribute;
     * objectStoreID is stored under the "objectstore" key and later becomes the FilterData object
     * store name unless a value names its own store.
     */
    public static Document getItemsXMLFromNodeList(DpLocalSection item, List nodeList, String[] documentProperties, String[] folderProperties, String objectStoreID, String siteID, WcmSearchDataProvider sdp) throws Exception {
        return getItems(item, getReferenceValueMaps(nodeList, objectStoreID, siteID), documentProperties, folderProperties, sdp);
    }
            
    /**
     * Unlike the node-list variant, the object store and site are read from the references
     * document itself through getLocationIDs.
     */
    public static Document getItemsXML(DpLocalSection item, Document referencesXML, String[] documentProperties, String[] folderProperties, WcmSearchDataProvider sdp) throws Exception {
        
        return getItems(item, getReferenceValueMaps(referencesXML), documentProperties, folderProperties, sdp);
    }
        
    /**
     * The object store name, not its id, is passed as objectStoreID, so maps built here carry a
     * name under "objectstore", the same form getReferenceValueMap stores when a value has its own
     * objectstore child.
     */
    public static List getReferenceValueMaps(Document referencesXML) throws Exception {
        
        Node referencesNode = referencesXML.getDocumentElement();               
        String[] ids = getLocationIDs(referencesNode);
        List rvItems = getRVItems(referencesNode);               
        return getReferenceValueMapsFromValueNodes(rvItems, ids[OS_NAME], ids[SITE_ID]);
    }

    /**
     * Collects the referencevalue elements directly under objectset and keys them by their
     * verserid text or by their reference definition id.
     */
    public static Map getReferenceValueNodeMap(Document refValuesXML, boolean keyByRefValueVsId) throws Exception {
        
        List refValueNodeList = XMLNodeUtil.getSelectNodeList(refValuesXML.getDocumentElement(), REFERENCE_VALUE_PATH);
        return getReferenceValueNodeMap(refValueNodeList, keyByRefValueVsId);

    }
    
    public static Map getReferenceValueNodeMap(List refValueNodeList, boolean keyByRefValueVsId) throws Exception {
        
        //convert to Map
        int size = refValueNodeList.size();
        Map refValueMap = new HashMap(size);
        String key;
        Node refValueNode;
        Node mapKeyNode;
        
        // Keys are looked up per node, so with keyByRefValueVsId false each node must contain
        // referencedefinition/id.
        for (int i=0; i<size; i++) {
            refValueNode = (Node)refValueNodeList.get(i);
            if (keyByRefValueVsId) {
                key = XMLNodeUtil.getChildNodeText(refValueNode, "verserid");
            }
            else {
                mapKeyNode = XMLNodeUtil.getSelectNode(refValueNode, REFERENCE_DEFINITION_ID_PATH);
                key = XMLNodeUtil.getNodeText(mapKeyNode);
            }
            // Two nodes with the same key leave only the later one in the map.
            refValueMap.put(key, refValueNode);
        }
        return refValueMap;
    }

    /**
     * Rebuilds every reference value found in the document with its missing object store, site and
     * definition blocks filled in, and wraps them in a response whose count is the number of
     * values.
     */
    public static Document getDefaultReferenceValuesXML(Document referenceDefinitionsXML) throws Exception {
        return getRVNodeStringsXML(getReferenceValueNodeStrings(referenceDefinitionsXML));
    }
    
    /**
     * Works from definition nodes instead of a whole document; only definitions holding a saved
     * referencevalue produce output.
     */
    public static Document getDefaultReferenceValuesXML(List referenceDefinitionNodes, String objectStoreID, String siteID, WcmSearchDataProvider sdp) throws Exception {
        return getRVNodeStringsXML(getReferenceValueNodeStrings(referenceDefinitionNodes, objectStoreID, siteID, sdp));
    }
    
    /**
     * The object store under the first referencevalue path takes priority; when none exists, the
     * site is taken from objectset/objectstore/site as well, even if a referencevalue/site is
     * present.
     */
    private static String[] getLocationIDs(Node referencesNode) throws Exception {
        // If a <referencevalue> block has an <objectstore> config item use it.  Otherwise, look for it in the document block.
        Node objectStoreNode = XMLNodeUtil.getSelectNode(referencesNode, "objectset/referencevalue/objectstore");
        Node siteNode = XMLNodeUtil.getSelectNode(referencesNode, "objectset/referencevalue/site");
        // Slots for anything not found stay null, and getReferenceValueNodeString later skips the
        // block for any null id slot.
        String[] ids = new String[6];
        if (objectStoreNode == null) {
            objectStoreNode = XMLNodeUtil.getSelectNode(referencesNode, "objectset/objectstore");
            siteNode = XMLNodeUtil.getSelectNode(objectStoreNode, "site");
        }
        
        if (objectStoreNode!=null) {
            ids[OS_NAME] = getChildElementTextValue((Element)objectStoreNode, "name");
            ids[OS_ID] = getChildElementTextValue((Element)objectStoreNode, "id");
        }
        if (siteNode!=null) {
            ids[SITE_NAME] = getChildElementTextValue((Element)siteNode, "name");
            ids[SITE_ID] = getChildElementTextValue((Element)siteNode, "id");
        }
        return ids;
    }
    
    /**
     * Returns null when the child element is missing; when it exists it must have at least one
     * child node, whose value is returned, so the text must be that element's first child.
     */
    public static String getChildElementTextValue(Element parentElement, String childElementTag) {
        String returnValue = null;
        Element childElement = WcmXMLUtil.getChildElement(parentElement, childElementTag);
        if (childElement!=null) {
            returnValue = childElement.getFirstChild().getNodeValue();
        }
        return returnValue;
    }
    
    /**
     * Keeps only definitions that hold a saved referencevalue and records each definition's id and
     * name alongside the value, so later steps can write a referencedefinition block.
     */
    private static List getRVItems(List referenceDefinitionNodes) throws Exception {
        
        List rvItems = new ArrayList();
        Element rdElement;
        Element rvElement;
        String rdId;
        String rdName;
        Iterator i = referenceDefinitionNodes.iterator();
        while(i.hasNext()) {
            rdElement = (Element)i.next();
            rvElement = (Element)XMLNodeUtil.getChildNode(rdElement, "referencevalue");
            if (rvElement!=null) {
                rdId = XMLNodeUtil.getNodeText((Element)XMLNodeUtil.getChildNode(rdElement, "id"));
                rdName = XMLNodeUtil.getNodeText((Element)XMLNodeUtil.getChildNode(rdElement, "name"));
                rvItems.add(new RVItem(rdId,rdName,rvElement));
            }
        }
        return rvItems;
    }

    /**
     * Handles both layouts: referencevalue elements under objectset produce items with no
     * definition id or name, and only when there are none are the values looked up inside
     * objectset/objectstore/site/referencedefinitions.
     */
    private static List getRVItems(Node referencesNode) throws Exception {     

        List rvItems = null;
        List referenceValueNodes = null;
        List referenceDefinitionNodes;
        if (referencesNode!=null) {
            referenceValueNodes = XMLNodeUtil.getSelectNodeList((Element)referencesNode, REFERENCE_VALUE_PATH);
            if (referenceValueNodes.size()==0) {
                referenceDefinitionNodes = XMLNodeUtil.getSelectNodeList((Element)referencesNode, "objectset/objectstore/site/referencedefinitions/referencedefinition");
                rvItems = getRVItems(referenceDefinitionNodes);
            }
            else {
                rvItems = new ArrayList();
                Iterator i = referenceValueNodes.iterator();
                while(i.hasNext()) {
                    rvItems.add(new RVItem(null, null, (Node)i.next()));
                }
            }
        }
        else {
            // A null node yields an empty list, so callers can iterate without a null check.
            rvItems = new ArrayList();
        }
        return rvItems;
    }
    
    /**
     * Maps each reference definition's verserid to its id, for example verserid V1 and id D1 give
     * V1 -> D1; a later definition with the same verserid replaces the earlier entry.
     */
    public static Map getRDLookupMap(Document referenceDefinitionsXML) throws Exception {
        
        Node referenceDefinitionsNode = referenceDefinitionsXML.getDocumentElement();      
        String rdID;
        String rdVerSerID;
        Map rdLookupMap = new HashMap();
        List rdNodes = XMLNodeUtil.getSelectNodeList((Element)referenceDefinitionsNode, "objectset/objectstore/site/referencedefinitions/referencedefinition");
        Iterator i = rdNodes.iterator();
        while(i.hasNext()) {
            Node rdNode = (Node)i.next();
            // Both id and verserid elements must exist and have a child node; the null check below
            // only skips nodes whose first child carries no value.
            rdID = WcmXMLUtil.getChildElement((Element)rdNode, "id").getFirstChild().getNodeValue();
            rdVerSerID = WcmXMLUtil.getChildElement((Element)rdNode, "verserid").getFirstChild().getNodeValue();
            if (rdVerSerID!=null && rdID!=null) {
                rdLookupMap.put(rdVerSerID, rdID);
            }
        }
        return rdLookupMap;
    }

    /**
     * Reads only the first map; an empty list gives "unknown", and a first map lacking
     * "objectstore" gives null, which makes getItems return null.
     */
    private static String getObjectStore(List valueMaps) {
        //ASSUME: ALL ARE THE SAME OBJECTSTORE
        String result = "unknown";
        Map valueMap;
        if (valueMaps.size()>0) {
            valueMap = (Map)valueMaps.get(0);
            result = (String)valueMap.get("objectstore");
        }
        return result;
    }

    private static List getReferenceValueNodeStrings(Document referencesXML) throws Exception {
        
        Node referencesNode = referencesXML.getDocumentElement(); ;
        String[] ids = getLocationIDs(referencesNode);
        List rvItems = getRVItems(referencesNode);               
        return getReferenceValueNodeStringsFromValueNodes(rvItems, ids);
    }
    
    /**
     * The passed objectStoreID goes into the name slot and the site id into SITE_ID, so the
     * written objectstore block has a name but no id and the site block has an id but no name.
     */
    private static List getReferenceValueNodeStrings(List referenceDefinitionNodes, String objectStoreID, String siteID, WcmSearchDataProvider sdp) throws Exception {
        
        String[] ids = new String[IDS_COUNT];
        List rvItems = getRVItems(referenceDefinitionNodes);               
        ids[OS_NAME] = objectStoreID;
        ids[SITE_ID] = siteID;
        return getReferenceValueNodeStringsFromValueNodes(rvItems, ids);        
    }
    
    /**
     * Value strings are appended verbatim between the objectset tags and the count follows them,
     * so two strings give objectset containing both strings and then count 2, parsed back into a
     * Document.
     */
    private static Document getRVNodeStringsXML(List rvNodeStrings) throws IOException, SAXException, ParserConfigurationException {
        
        int count = 0;
        StringBuffer buf = new StringBuffer();        
        buf.append("<?xml version='1.0'?>\n");
        buf.append("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n");
        appendElement(buf, "objectset", false);
        Iterator i;
        // A null list still produces a valid response with count 0.
        if (rvNodeStrings!=null) {
            count = rvNodeStrings.size();
            i = rvNodeStrings.iterator();
            while(i.hasNext()) {
                buf.append((String)i.next());
            }
        }
        appendElement(buf, "count", String.valueOf(count));
        appendElement(buf, "objectset", true);
        appendElement(buf, "response", true);
        return WcmXMLUtil.getDocumentFromString(buf.toString());
    }
 
    /**
     * Starts from the count already in the search result and adds one per local section appended,
     * so the final count covers both search hits and sections; a value resolved by none of the
     * lookups is dropped without counting.
     */
    private static Document addLocalSections(Document objectset, DpLocalSection item, List valueMaps, String[] props) throws Exception {
        
        int count = 0; 
        // The item must also implement ComponentReferenceContainer, otherwise this cast throws
        // ClassCastException.
        ComponentReferenceContainer crc = (ComponentReferenceContainer)item;
        Node objectSetNode = XMLNodeUtil.getSelectNode(objectset.getDocumentElement(), "objectset");
        Node countNode = (Element)XMLNodeUtil.getSelectNode(objectSetNode, "count");
        // The count element must hold integer text; getItems guarantees this for the empty
        // response it builds.
        count = Integer.parseInt(XMLNodeUtil.getNodeText(countNode));
        String valueId; //local section ID (of the VALUE field)
        Element valueNode;
        String rvId; //reference value ID
        ReferenceValue rv;
        Map valueMap;
        Layout layout;
        LocalSection localSection;
        Document propertiesXML;        
        Iterator i = valueMaps.iterator();
        while (i.hasNext()) {
            valueMap = (Map)i.next();
            valueNode = (Element)valueMap.get("value");
            propertiesXML = null;
            
            //Use value id to check local section cache for a local section
            valueId = WcmXMLUtil.getChildElement(valueNode, "id").getFirstChild().getNodeValue();
            DpLocalSection dpLocalSection = crc.getCachedLocalSection(valueId);
            if (dpLocalSection!=null) {
                propertiesXML = dpLocalSection.getPropertiesXML(props,true);
            }
            else {
                //Use reference value id to get the value and from this, local section
                rvId = (String)valueMap.get("id");
                
                // The container is asked first; the layout is consulted only when the container
                // returns null and a layout exists.
                rv = crc.getReferenceValue(rvId);
                if (rv==null) {
                
                    //Not found in cache
                    layout = crc.getLayout();
                    if (layout!=null) {
                        rv = layout.getReferenceValueById(rvId);
                    }
                }
                if (rv!=null) {
                    localSection = rv.getSection();    
                    propertiesXML = WcmXMLUtil.getDocumentFromString(localSection.getPropertiesXML(props));
                }
            }
            if (propertiesXML!=null) {

                // ADD LOCAL SECTIONS
                Node localSectionNode = (Element)XMLNodeUtil.getSelectNode(propertiesXML.getDocumentElement(), LOCAL_SECTION_PATH);
                // The properties come from a separate Document, so the node has to be imported
                // before it can be appended; appending it unimported would raise a DOM
                // wrong-document error.
                localSectionNode = objectset.importNode(localSectionNode, true);
                
                // SET THE LOCAL SECTION ID TO THE VALUE ID
                Node idNode = XMLNodeUtil.getChildNode(localSectionNode, "id");
                // The section's own id is replaced by the value id so that the entry in the result
                // can be matched back to the reference value that named it.
                XMLNodeUtil.setNodeText(idNode,valueId);

                objectSetNode.appendChild(localSectionNode);
                count++;
            }
        }
        
        // Written once after the loop, so the count element ends up matching the number of
        // children added.
        XMLNodeUtil.setNodeText(countNode, String.valueOf(count));
        return objectset;
    }

    /**
     * Each content value adds one id criterion under the given filter object; the value node must
     * contain an id element with text.
     */
    private static void addFilterCriteria (FilterData filter, Element valueNode, String filterObject) throws Exception {    
        String valueId = WcmXMLUtil.getChildElement(valueNode, "id").getFirstChild().getNodeValue();
        filter.addProp(filterObject,"id","type","eq","or",valueId);        
    }
    
    /**
     * Content values become one FilterData query, and local section values are handled separately
     * after it; a null item drops local sections entirely.
     */
    private static Document getItems(DpLocalSection item, List valueMaps, String[] documentProperties, String[] folderProperties, WcmSearchDataProvider sdp) throws Exception {
        
        Document result = null;
        FilterData filter = new FilterData();
        
        String objectStore = getObjectStore(valueMaps);
        boolean documentPropsSpecified = false;
        boolean folderPropsSpecified = false;
       
        int count = 0;
        int refValueDataType;
        Element valueNode;
        Map valueMap;
        
        // The list is created only when there is an item to resolve sections through, so local
        // section values are ignored for a null item.
        List localSectionValueMaps = (item!=null) ? new ArrayList() : null;
        
        // A null object store makes the method return null without querying; an empty valueMaps
        // gives "unknown", so it still returns an empty response.
        if (objectStore!=null) {
            int valueObjectType;
            filter.setObjectStoreName(objectStore);
            Iterator i = valueMaps.iterator();
            while(i.hasNext()) {
                valueMap = (Map)i.next();
                valueNode = (Element)valueMap.get("value");
                // Every map must carry a numeric "datatype"; a missing entry makes Integer.valueOf
                // throw NumberFormatException.
                refValueDataType = Integer.valueOf((String)valueMap.get("datatype")).intValue();
                // only values of data type 7 refer to content objects
                if (refValueDataType==7) {
                    //EXAMINE THE VALUE NODE (FILE FOLDER OR DOCUMENT) AND SAVE IT INTO A FILTER DATA OBJECT
                    String sValueObjectType = XMLNodeUtil.getChildNodeText(valueNode, "objecttype");
                    // A value without an objecttype becomes 0, which matches no case, so that
                    // value is skipped.
                    valueObjectType = (sValueObjectType==null) ? 0 : Integer.parseInt(sValueObjectType);
                    switch (valueObjectType) {
                    
                        // document object types
                        case 1:
                        case 3007:
                        case 3006:
                            // Select properties are added once per object kind, the first time
                            // that kind appears; three document values add the DOCUMENT properties
                            // once and three id criteria.
                            if (!documentPropsSpecified) {
                                documentPropsSpecified = true;
                                if (documentProperties==null) {
                                    documentProperties = documentSelectProperties;
                                }
                                for (int n=0; n<documentProperties.length; n++) {
                                    filter.addSelectProp("DOCUMENT",documentProperties[n]);
                                }
                            }
                            addFilterCriteria(filter, valueNode,"DOCUMENT");
                            count++;
                            break;
                            
                        // folder object types
                        case 2:
                        case 3050:
                        case 3053:
                        case 3052:
                        case 3051:
                        case 3054:
                            if (!folderPropsSpecified) {
                                folderPropsSpecified = true;
                                if (folderProperties==null) {
                                    folderProperties = folderSelectProperties;
                                }
                                for (int n=0; n<folderProperties.length; n++) {
                                    filter.addSelectProp("FOLDER",folderProperties[n]);
                                }
                            }
                            addFilterCriteria(filter, valueNode,"FOLDER");
                            count++;
                            break;
                        
                        // local section
                        case 3005:
                            // Local section values are not counted, so a list holding only
                            // sections still takes the empty-response branch and gets its sections
                            // appended afterwards.
                            if (localSectionValueMaps!=null) {
                                localSectionValueMaps.add(valueMap);
                            }
                            break;
                    }
                }
            }
            // The search runs only when at least one document or folder criterion was added.
            if (count>0) {
                //CALL getFilterDataResults WITH THE FILTER DATA DOCUMENT               
                result = sdp.getFilterDataResults(WcmXMLUtil.getDocumentFromString(filter.toString()));
            }
            else {
                // Same response shape as getRVNodeStringsXML, so addLocalSections can find
                // objectset/count here as well.
                result = WcmXMLUtil.getDocumentFromString("<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset><count>0</count></objectset>\n</response>\n");
            }
            if (item!=null && localSectionValueMaps!=null) {
                
                //ADD LOCAL SECTION OBJECTS
                result = addLocalSections(result, item, localSectionValueMaps, null);
            }
        }
        return result;
    }

    /**
     * Defaults from the parameters go in first and any matching child element then overrides them;
     * for example a referencevalue with id R1, datatype 7 and a value child, called with
     * objectStoreID OS, gives objectstore=OS, id=R1, datatype=7 and the value element itself.
     */
    private static Map getReferenceValueMap(Element referenceValue, String objectStoreID, String siteID, String rdID) {
        String key;
        int j;
        Element valueNode;
        Map valueMap = null;
        List valueNodes = WcmXMLUtil.getChildElements(referenceValue);
        valueMap = new HashMap();
        if (objectStoreID!=null) {
            valueMap.put("objectstore", objectStoreID);
        }
        if (siteID!=null) {
            valueMap.put("site", siteID);
        }
        if (rdID!=null) {
            valueMap.put("referencedefinition", rdID);
        }
        for (j=0; j<valueNodes.size(); j++){
            valueNode = (Element)valueNodes.get(j);
            key = valueNode.getTagName();
            // The value element is stored as a node, not text, because getItems and
            // addLocalSections read its id and objecttype children.
            if (key.equals("value")) {
                valueMap.put(key, valueNode);
            }
            else {
                if (key.equals("objectstore")) {
                    // A value's own objectstore contributes its name, while site and
                    // referencedefinition contribute their ids, matching what getObjectStore and
                    // the callers expect under those keys.
                    valueMap.put(key, WcmXMLUtil.getChildElement(valueNode, "name").getFirstChild().getNodeValue());
                }
                else {
                    if (key.equals("site")) {
                        valueMap.put(key, WcmXMLUtil.getChildElement(valueNode, "id").getFirstChild().getNodeValue());
                    }
                    else {
                        if (key.equals("referencedefinition")) {
                            valueMap.put(key, WcmXMLUtil.getChildElement(valueNode, "id").getFirstChild().getNodeValue());
                        }
                        else {
                            // Every other child must have a child node; its first child's value
                            // becomes the entry, so a text element like datatype maps to its text.
                            valueMap.put(key, valueNode.getFirstChild().getNodeValue());
                        }
                    }
                }
            }
        }
        return valueMap;
    }

    /**
     * Writes a bare tag without attributes or escaping, so element names must already be valid XML
     * names.
     */
    private static void writeOneElement(StringBuffer buffer, String elementName, boolean closeElement) {
        buffer.append(closeElement ? "</" : "<");        
        buffer.append(elementName);
        buffer.append(">");
    }

    private static void appendElement(StringBuffer buffer, String elementName, boolean closeElement) {
        ReferenceUtil.writeOneElement(buffer, elementName, closeElement);
        buffer.append("\n");
    }

    /**
     * A null content writes nothing at all, so a missing site name simply omits the name element
     * instead of writing an empty one.
     */
    private static void appendElement(StringBuffer buffer, String elementName, String content) {
        if ((content!=null)){
            ReferenceUtil.writeOneElement(buffer, elementName, false);
            buffer.append(content);
            ReferenceUtil.writeOneElement(buffer, elementName, true);
            buffer.append("\n");
        }
    }
    
    /**
     * Copies all child elements verbatim, then appends location blocks only for those the value
     * lacks and only when the matching id slot is set; a value with its own objectstore but no
     * site, given SITE_ID S1 and no site name, gains a site block holding just id S1.
     */
    private static String getReferenceValueNodeString(Element referenceValue, String[] ids) throws Exception {
        
        StringBuffer nodeString = null;
        List valueNodes = WcmXMLUtil.getChildElements(referenceValue);
        boolean setObjectStoreName = true;
        boolean setSiteID = true;
        boolean setRefDefID = true;
        String key;
        String dataType = null;
        Element valueNode;
        int j;
        dataType = XMLNodeUtil.getChildNodeText(referenceValue, "datatype");
        nodeString = new StringBuffer();
        ReferenceUtil.appendElement(nodeString, "referencevalue", false);
        for (j=0; j<valueNodes.size(); j++){
            valueNode = (Element)valueNodes.get(j);
            key = valueNode.getTagName();
            if (key.equals("objectstore")) {
                setObjectStoreName = false;
            }
            else {
                if (key.equals("site")) {
                    setSiteID = false;
                }
                else {
                    if (key.equals("referencedefinition")) {
                        setRefDefID = false;
                    }
                }
            }
            nodeString.append(WcmXMLUtil.saveToString(valueNode));
        }
        // The object store block is keyed on the name slot, so a set name with a null id writes a
        // block with only a name.
        if (setObjectStoreName && ids[OS_NAME]!=null) {
            ReferenceUtil.appendElement(nodeString, "objectstore", false);
            ReferenceUtil.appendElement(nodeString, "id", ids[OS_ID]);
            ReferenceUtil.appendElement(nodeString, "name", ids[OS_NAME]);
            ReferenceUtil.appendElement(nodeString, "objectstore", true);
        }
        if (setSiteID && ids[SITE_ID]!=null) {
            ReferenceUtil.appendElement(nodeString, "site", false);
            ReferenceUtil.appendElement(nodeString, "id", ids[SITE_ID]);
            ReferenceUtil.appendElement(nodeString, "name", ids[SITE_NAME]);
            ReferenceUtil.appendElement(nodeString, "site", true);
        }
        if (setRefDefID && ids[RD_ID]!=null) {
            // The definition's verserid is taken from the reference value's own verserid child;
            // when that is absent the element is left out.
            String vsId = XMLNodeUtil.getChildNodeText(referenceValue, "verserid");
            ReferenceUtil.appendElement(nodeString, "referencedefinition", false);
            ReferenceUtil.appendElement(nodeString, "id", ids[RD_ID]);
            ReferenceUtil.appendElement(nodeString, "name", ids[RD_NAME]);
            ReferenceUtil.appendElement(nodeString, "verserid", vsId);
            ReferenceUtil.appendElement(nodeString, "referencedefinition", true);
        }
        ReferenceUtil.appendElement(nodeString, "referencevalue", true);
        return nodeString!=null ? nodeString.toString() : null;
    }
    
    /**
     * No definition id is passed, so a map gets a "referencedefinition" entry only when the value
     * carries its own referencedefinition child.
     */
    private static List getReferenceValueMaps(List referenceDefinitions, String objectStoreID, String siteID) throws Exception {
        
        List referenceValueMaps = new ArrayList();
        int referenceCount = referenceDefinitions.size();
        Map valueMap;
        Node referenceValue;
        for (int i=0; i<referenceCount; i++) {
            //CHECK TO SEE IF A SAVED REFERENCE VALUE EXISTS - IF SO, PROCESS IT
            referenceValue =  XMLNodeUtil.getChildNode((Node)referenceDefinitions.get(i), "referencevalue");
            if (referenceValue!=null) {
                valueMap = getReferenceValueMap((Element)referenceValue, objectStoreID, siteID,null);
                if (valueMap!=null) {
                    referenceValueMaps.add(valueMap);
                }
            }
        }
        return referenceValueMaps;
    }
    
    /**
     * Definition ids come from the items, so values found inside definitions are tagged with their
     * definition while values listed directly are not.
     */
    private static List getReferenceValueMapsFromValueNodes(List referenceItems, String objectStoreID, String siteID) {
        
        List referenceValueMaps = new ArrayList();
        int referenceCount = referenceItems.size();
        Map valueMap;
        RVItem rvItem;
        for (int i=0; i<referenceCount; i++) {
            rvItem = (RVItem)referenceItems.get(i);
            valueMap = getReferenceValueMap(rvItem.rvElement, objectStoreID, siteID, rvItem.rdID);
            if (valueMap!=null) {
                referenceValueMaps.add(valueMap);
            }
        }
        return referenceValueMaps;
    }

    /**
     * Output strings keep the order of the items, which getRVNodeStringsXML then preserves in the
     * response.
     */
    private static List getReferenceValueNodeStringsFromValueNodes(List referenceItems, String[] ids) throws Exception {
        
        List referenceValueNodeStrings = new ArrayList();
        int referenceCount = referenceItems.size();
        String nodeString;
        RVItem rvItem;
        for (int i=0; i<referenceCount; i++) {
            rvItem = (RVItem)referenceItems.get(i);
            // ids is shared by all items and only RD_ID and RD_NAME change per item, so each item must set them
            // before its string is built. The caller's array keeps the last item's definition id and name
            // afterwards.
            ids[RD_ID] = rvItem.rdID;
            ids[RD_NAME] = rvItem.rdName;
            nodeString = getReferenceValueNodeString(rvItem.rvElement,ids);
            if (nodeString!=null) {
                referenceValueNodeStrings.add(nodeString);
            }
        }
        return referenceValueNodeStrings;
    }
    
    /**
     * Pairs a referencevalue element with the id and name of the definition that held it; both are
     * null when the value was listed directly under objectset.
     */
    private static class RVItem {
        
        String rdID;
        String rdName;
        Element rvElement;
        
        /**
         * The node is cast to Element on construction, so a non-element node fails here rather
         * than later.
         */
        RVItem(String rdID, String rdName, Node rvNode) {
            this.rdID = rdID;
            this.rdName = rdName;
            this.rvElement = (Element)rvNode;
        }
    }
}
