package com.fentanix.wcm.toolkit.server.util.xml;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.Property;

/**
 * Helper class used to sort an XML document.
 */
public class WcmXMLSorter
{
    /**
     * Object store name property
     */
    protected static final String OBJECT_STORE_NAME_PROPERTY = "DisplayName";
    /**
     * This is the default-locale collator shared by all sorters. The collation keys cached on sort
     * items come from it.
     */
    protected static final Collator collator = Collator.getInstance();
    /**
     * Returned for empty or missing numeric keys, so those keys sort as zero.
     */
    protected static final Integer zeroInteger = new Integer(0);
    protected static final Double zeroDouble = new Double(0);

    /**
     * Default name property for folders.
     */
    protected String folderNameProperty = "FolderName";
    /**
     * Default name property for documents.
     */
    protected String documentNameProperty = "DocumentTitle";
    /**
     * Default name property for custom objects.
     */
    protected String customObjectNameProperty = "Id";
    /**
     * Reference to the XML document that will be sorted.
     */
    protected Document sortedDocument;
    /**
     * The sort order name key property.
     */
    protected String keyProperty;
    /**
     * The sort order - default is ascending (true).
     */
    protected boolean sortOrder = true; // true==acc, false==desc
    /**
     * The labels for the VersionStatus property values.
     */
    protected String[] versionStatusLabels;
    /**
     * Indicates that the input XML document is derived from ObjectStore.
     */
    private static final ThreadLocal<Boolean> isObjectStoreXML = new ThreadLocal<Boolean>();

    /**
     * Constructs a new WcmXMLSorter.
     */
    public WcmXMLSorter()
    {
        // The flag is held per thread, so constructing a sorter resets it for the current thread. Call
        // setIsObjectStoreXML after construction.
        isObjectStoreXML.set(Boolean.FALSE);
    }

    /**
     * Sets the flag for controlling custom sorting algorithm execution.
     * @param isObjectStore a flag that indicates the input XML document is derived from the ObjectStore.
     */
    public static void setIsObjectStoreXML(boolean isObjectStore)
    {
        // One value is shared by all instances on the current thread, and it decides how
        // WcmSortedItem.compareTo compares strings.
        isObjectStoreXML.set(Boolean.valueOf(isObjectStore));
    }

    /**
     * Gets the flag for controlling custom sorting algorithm execution.
     * @return <b>true</b> if the input XML document is derived from the ObjectStore; <b>false</b> if otherwise.
     */
    public static boolean getIsObjectStoreXML()
    {
        Boolean value = isObjectStoreXML.get();
        return value != null && value.booleanValue();
    }

    /**
     * Sets the labels or resource keys for the VersionStatus property values.
     * 
     * @param labels an array of VersionStatus resource key strings.
     */
    public void setVersionStatusLabels( String [] labels )
    {
        this.versionStatusLabels = labels;
    }
    
    /**
     * Sets the sort order name key property.
     * @param value name key property.
     */
    public void setKeyProperty(String value)
    {
        keyProperty = value;
    }

    /**
     * Sets the sort order.
     * @param accending true for ascending, false for descending order.
     */
    public void setSortOrder( boolean accending )
    {
        sortOrder = accending;
    }

    /**
     * Sorts the given XML document.
     * @param oDoc   reference to the XML to be sorted.
     * @param sFolderNameProperty name used to sort folders.
     * @param sDocumentNameProperty name used to sort documents.
     */
    public void sortXML(Document oDoc, String sFolderNameProperty, String sDocumentNameProperty)
    {
        setDocument(oDoc);
        setFolderNameProperty(sFolderNameProperty);
        setDocumentNameProperty(sDocumentNameProperty);
        sortXML();
    }

    /**
     * Sorts the given XML document.
     * @param oDoc       reference to the XML document to be sorted.
     * @param sFolderNameProperty  the name used to sort folders.
     * @param sDocumentNameProperty the name used to sort documents.
     * @param sCustomObjectNameProperty the name used to sort custom objects.
     */
    public void sortXML(Document oDoc, String sFolderNameProperty, String sDocumentNameProperty, String sCustomObjectNameProperty)
    {
        setDocument(oDoc);
        setFolderNameProperty(sFolderNameProperty);
        setDocumentNameProperty(sDocumentNameProperty);
        setCustomObjectNameProperty(sCustomObjectNameProperty);
        sortXML();
    }

    /**
     * Sorts the given XML document.
     * @param oDoc       reference to the XML document to be sorted.
     */
    public void sortXML(Document oDoc)
    {
        setDocument(oDoc);
        sortXML();
    }

    /**
     * Sets the name used to sort folders.
     * @param sValue name.
     */
    public void setFolderNameProperty(String sValue)
    {
        folderNameProperty = sValue;
    }

    /**
     * Sets the name used to sort documents.
     * @param sValue  name.
     */
    public void setDocumentNameProperty(String sValue)
    {
        documentNameProperty = sValue;
    }

    /**
     * Sets the name used to sort custom objects.
     * @param sValue  name.
     */
    public void setCustomObjectNameProperty(String sValue)
    {
        customObjectNameProperty = sValue;
    }

    /**
     * Sets reference to the XML document that will be sorted.
     * @param oDoc  reference to the Document.
     */
    public void setDocument(Document oDoc)
    {
        sortedDocument = oDoc;
    }

    /**
     * Sorts the XML document.
     */
    public void sortXML()
    {
        // get reference to document element
        Element oDocElement = sortedDocument.getDocumentElement();
        // get reference to objectset element
        Element oObjectSet = WcmXMLUtil.getChildElement(oDocElement, "objectset");
        // get reference to the count element
        Element oCountElement = WcmXMLUtil.getChildElement(oObjectSet, "count");
        // get the list of all objects in the objectset
        NodeList oChildren = oObjectSet.getChildNodes();
        // determine the number of objects in the objectset
        int nChildCount = oChildren.getLength();
        // initialize list of sorted items
        ArrayList oSortedItems = new ArrayList(nChildCount);
        // iterate over all objects in the objectset
        for (int i = 0; i < nChildCount; i++)
        {
            // get reference to the object element
            Node oNode = oChildren.item(i);
            // Whitespace and other non-element children are skipped here and are not put back when
            // the objectset is rebuilt.
            if (oNode.getNodeType() == Node.ELEMENT_NODE)
            {
                // cast to element
                Element oElement = (Element) oNode;
                // get the name of the object element
                String sObjectName = oElement.getNodeName();
                // The count element is kept out of the sort and appended again at the end.
                if (!sObjectName.equals("count"))
                {
                    // get the property to be used for sorting the object
                    String sCurrentKeyProperty = keyProperty;
                    // With no explicit key property, the key depends on the object type, and an
                    // unknown type gives null.
                    if (sCurrentKeyProperty == null)
                    {
                        sCurrentKeyProperty = getNameProperty(sObjectName);
                    }
                    // get a reference to the named property
                    String sDataType;
                    String sSortKey;
                    // "*" sorts by ranking: the contentranking child if present, else the Rank
                    // property, compared as doubles.
                    if (sCurrentKeyProperty != null && sCurrentKeyProperty.equals("*"))
                    {
                        sDataType = "4"; // ranking is compared as a double
                        sSortKey = WcmXMLUtil.getChildElementText(oElement, "contentranking");
                        if (sSortKey == null)
                        {
                            Element oPropElement = getPropertyElement(oElement, "Rank");
                            sSortKey = oPropElement == null ? null : getPropertyValue(oPropElement);
                        }
                    }
                    else
                    {
                        Element oPropElement = getPropertyElement(oElement, sCurrentKeyProperty);
                        // get the property value for sorting the object
                        sSortKey = oPropElement == null ? null : getPropertyValue(oPropElement);
                        // A missing property gives a null key and no datatype. Null keys sort
                        // before every non-null key.
                        sDataType = oPropElement == null ? null : getPropertyDataType(oPropElement);
                    }
                    // Any exception here leaves the raw key and its datatype in place. That
                    // includes a key that is not a number, one outside the label range, and a null
                    // key property.
                    try
                    {
                        // VersionStatus values are 1-based. For example, a value of 2 takes
                        // versionStatusLabels[1] and is then compared as a string.
                        if (sCurrentKeyProperty.equals("VersionStatus") && this.versionStatusLabels != null)
                        {
                            int j = Integer.parseInt(sSortKey);
                            sSortKey = this.versionStatusLabels[j-1];
                            sDataType = "8"; // labels are compared as strings
                        }
                    }
                    catch(Exception ignore)
                    {
                    }
                    // create and initialize sort item
                    WcmSortedItem oSortedItem = new WcmSortedItem(sSortKey, oElement, sDataType);
                    // add sort item to the list of sorted items
                    oSortedItems.add(oSortedItem);
                }
            }
        }
        // determine the number of sort items created
        int nItemsCount = oSortedItems.size();
        // With zero or one item the document is left untouched. Collections.sort is stable, so
        // items with equal keys keep their document order in both directions.
        if (nItemsCount > 1)
        {
            // sort the list of sort items
            if( sortOrder )
                Collections.sort(oSortedItems);
            else
                Collections.sort(oSortedItems,Collections.reverseOrder());
            // remove all child elements from the objectset
            WcmXMLUtil.removeAllChildren(oObjectSet);
            // iterate over the sorted items
            for (int i = 0; i < nItemsCount; i++)
            {
                // get reference to a sorted item
                WcmSortedItem oSortedItem = (WcmSortedItem)(oSortedItems.get(i));
                // get the object element associated with the sorted item
                Element oElement = oSortedItem.objectElement;
                // append object to sorted document
                oObjectSet.appendChild(oElement);
            }
            // append the count element to the sorted document
            if (oCountElement != null)
            {
               // After sorting, the count element is always the last child.
               oObjectSet.appendChild(oCountElement);
            }
        }
    }

    /**
     * Sorts the XML below the specified context node by the specified sort key tag. <p>
     * 
     * Reorders the child nodes to the same level in the document as the specified context node.
     *
     * @param contextNode
     * @param sortKeyTag  sort ordering key tag - 
     *                    ascending order assumed.
     */
    public void sortXML (Node contextNode, String sortKeyTag)
    {
        // Duplicates are kept.
        sortXML(contextNode, sortKeyTag, false);
    }
    
    /**
     * Sorts the XML below the specified context node by the specified sort key tag. <p>
     * 
     * Reorders the child nodes to the same level in the document as the specified context node.
     *
     * @param contextNode
     * @param sortKeyTag  sort ordering key tag - 
     *                    ascending order assumed.
     * @param unique remove duplicate occurrences of sort key tag after sorting.
     */
    public void sortXML (Node contextNode, String sortKeyTag, boolean unique)
    {
        // get the list of all object in the objectset
        NodeList oChildren = contextNode.getChildNodes();
        // determine the number of objects in the objectset
        int nChildCount = oChildren.getLength();
        // initialize list of sorted items
        ArrayList oSortedItems = new ArrayList(nChildCount);
        // iterate over all objects in the objectset
        for (int i = 0; i < nChildCount; i++)
        {
            // get reference to the object element
            Node oNode = oChildren.item(i);
            // Each element child must have a descendant with the tag, and that descendant must
            // have a first child, or a NullPointerException is thrown. The first such descendant
            // in document order gives the key.
            if (oNode.getNodeType() == Node.ELEMENT_NODE)
            {
                // cast to element
                Element oElement = (Element)oNode;
                // get reference to a sort key element
                String sSortKey = oElement.getElementsByTagName(sortKeyTag).
                                            item(0).getFirstChild().getNodeValue();
                // create and initialize sort item                  
                WcmSortedItem oSortedItem = new WcmSortedItem(sSortKey,oElement,null);
                // add sort item to the list of sorted items
                oSortedItems.add(oSortedItem);
            }
        }
        // determine the number of sort items created
        int nItemsCount = oSortedItems.size();
        // This always sorts ascending and ignores sortOrder and keyProperty. Items carry no
        // datatype, so keys compare as strings.
        Collections.sort(oSortedItems);
        // remove all child elements from the objectset
        WcmXMLUtil.removeAllChildren(contextNode);
        // iterate over the sorted items
        WcmSortedItem previousValue = null;
        for (int i = 0; i < nItemsCount; i++)
        {
            // get reference to a sorted item
            WcmSortedItem oSortedItem = (WcmSortedItem)(oSortedItems.get(i));
            // get the object element associated with the sorted item
            Element oElement = oSortedItem.objectElement;
            // append object to sorted document
            if (unique)
            {
                // The list is sorted, so equal keys are adjacent. Unique mode keeps the first
                // element of each run, and the rest are not appended again, so they leave the
                // document.
                if (previousValue==null || oSortedItem.compareTo(previousValue)!=0)
                {
                    contextNode.appendChild(oElement);
                    previousValue = oSortedItem;
                }
            }
            else
            {
                contextNode.appendChild(oElement);
            }
        }
    }

    /**
     * Gets the name of the property to be used to sort the object.
     * 
     * @param sObjectType object type.
     * @return name of the property to be used to sort the object.
     */
    protected String getNameProperty(String sObjectType)
    {
        // document, publishtemplate and storedsearch share the document name property.
        if (sObjectType.equals("customobject"))
        {
            return customObjectNameProperty;
        }
        if (sObjectType.equals("document"))
        {
            return documentNameProperty;
        }
        if (sObjectType.equals("publishtemplate"))
        {
            return documentNameProperty;
        }
        if (sObjectType.equals("storedsearch"))
        {
            return documentNameProperty;
        }
        if (sObjectType.equals("folder"))
        {
            return folderNameProperty;
        }
        if (sObjectType.equals("objectstore"))
        {
            return OBJECT_STORE_NAME_PROPERTY;
        }
        // Other types get null, which gives their objects a null key, and those sort first.
        return null;
    }

    /**
     * Gets the first property element with the property name given.
     * 
     * @param oElement       properties element.
     * @param sPropertyName property name.
     * @return first property element with the name given.
     */
    protected Element getPropertyElement(Element oElement, String sPropertyName)
    {
        // get list of property elements
        NodeList oProperties = oElement.getElementsByTagName("property");
        // find the specified property
        Element oPropertyElement = findPropertyByName(oProperties, sPropertyName);
        // return reference to property element found
        return oPropertyElement;
    }

    /**
     * Gets the text of the "symname" element of the property.
     * @param oPropertyElement property element.
     * @return text of the "symname" element.
     */
    protected String getPropertySymName(Element oPropertyElement)
    {
        // get reference to the symname element
        Element oSymNamElement = WcmXMLUtil.getChildElement(oPropertyElement, "symname");
        // get the value of the symname element
        String sSymName = WcmXMLUtil.getElementText(oSymNamElement);
        // return the value of the symname element
        return sSymName;
    }

    /**
     * Gets the text of the "value" element of the property.
     * @param oPropertyElement property element.
     * @return text of the "value" element.
     */
    protected String getPropertyValue(Element oPropertyElement)
    {
        // A property without a value element gives null, which sorts before all non-null keys.
        Element oValueElement = WcmXMLUtil.getChildElement(oPropertyElement, "value");
        // get the text of the value element
        String sValue = oValueElement != null ? WcmXMLUtil.getElementText(oValueElement) : null;
        // return the value of the value element
        return sValue;
    }

    /**
     * Gets the text of the "datatype" element of the property.
     * @param oPropertyElement property element.
     * @return text of the "datatype" element.
     */
    protected String getPropertyDataType(Element oPropertyElement)
    {
        Element oDataTypeElement = WcmXMLUtil.getChildElement(oPropertyElement, "datatype");
        // get the text of the datatype element
        String sValue = oDataTypeElement != null ? WcmXMLUtil.getElementText(oDataTypeElement) : null;
        // return the value of the datatype element
        return sValue;
    }

    /**
     * Finds the specified property.
     * @param oPropertyNodes property list.
     * @param sPropertyName  property name.
     * @return reference to the first property element with the name given.
     */
    protected Element findPropertyByName(NodeList oPropertyNodes, String sPropertyName)
    {
        // get count of properties
        int nCount = oPropertyNodes.getLength();
        // search for the property
        for (int i = 0; i < nCount; i++)
        {
            // get reference to a property
            Element oPropertyElement = (Element) oPropertyNodes.item(i);
            // get the name of the property
            String sSymName = getPropertySymName(oPropertyElement);
            // if the property is found return reference to the property
            if (sSymName.equals(sPropertyName))
            {
                // The first match in document order wins. The list comes from
                // getElementsByTagName, so it includes property elements nested at any depth.
                return oPropertyElement;
            }
        }
        // sort property not found, return null
        return null;
    }

    /**
     * Helper class to hold objects to be sorted.
     */
    public static class WcmSortedItem implements Comparable
    {
        /**
         * XML element to be sorted.
         */
        public Element objectElement;
        /**
         * Ordering criteria.
         */
        public String sortKey;
        /**
         * Datatype of sort key used to select compare algorithm.
         */
        public int dataType;
        /**
         * Used by the String compare only it is created lazily, functions well in a sort context.
         */
        public CollationKey collationKey;
        
        /**
         * Construct a WcmSortedItem object with the given criteria.
         * @param key reference to property to be used for sorting the object element.
         * @param element  reference to the object element.
         * @param dataTypeValue datatype of the sort key, may be null.
         */
        public WcmSortedItem(String key, Element element, String dataTypeValue)
        {
            objectElement = element;
            sortKey = key;
            // Without a datatype the item keeps 0 and compares as a string. Datatype text that is
            // not a number throws NumberFormatException.
            if (dataTypeValue!=null)
                dataType = Integer.parseInt(dataTypeValue);
        }
        
        /**
         * Compares the object with the value of the sort key.
         * @return 1 if the value of the sort key is greater than the object specified.
         *        -1 if the value of the sort key is less than the object specified,
         *         0 if the value of the sort key is equal to the object specified.
         */
        @Override
        public int compareTo(Object e)
        {
            WcmSortedItem oSortedItem = (WcmSortedItem)e;
            // Null keys sort before all others and are equal to each other.
            if (sortKey==null && oSortedItem.sortKey != null )
                return -1;
            else if (sortKey==null && oSortedItem.sortKey==null )
                return 0;
            else if (sortKey!=null && oSortedItem.sortKey==null )
                return 1;
            else if (sortKey!=null && oSortedItem.sortKey!=null )
            {
                // Only this item's datatype decides the comparison, and the other key is parsed
                // the same way. 6 means integer, 4 means double, and anything else means string.
                if (dataType == Property.TYPE_INTEGER) // integer
                {
                    // Empty keys count as zero. A key that does not parse throws
                    // NumberFormatException out of the sort.
                    return getInteger(sortKey).compareTo(getInteger(oSortedItem.sortKey));
                }
                else if (dataType == Property.TYPE_DOUBLE) // double
                {
                    return getDouble(sortKey).compareTo(getDouble(oSortedItem.sortKey));
                }
                else
                {
                    boolean isObjectStore = getIsObjectStoreXML();
                    if (!isObjectStore)
                    {
                    	// Each item builds its collation key once and reuses it across the many
                    	// comparisons a sort makes.
                    	if (collationKey == null)
                    		collationKey = collator.getCollationKey(sortKey);
                    	if (oSortedItem.collationKey == null)
                    		oSortedItem.collationKey = collator.getCollationKey(oSortedItem.sortKey);
                    	return collationKey.compareTo(oSortedItem.collationKey);
                    }
                    else
                    {
                        // object store names are compared case-insensitively
                        String sortKeyNew = sortKey.toLowerCase();
                        // toLowerCase uses the default locale, and the result is ordered by
                        // character code, not by the collator.
                        String sortKeyOld = oSortedItem.sortKey.toLowerCase();
                        return sortKeyNew.compareTo(sortKeyOld);
                    }
                }
            }
            else
                return 0;
        }
        
        /**
         * Gets reference to the object sort key.
         * @return  sort key.
         */
        public String toString()
        {
            return sortKey;
        }
    }

    protected static Integer getInteger(String value)
    {
        // Both "" and null give 0, so an empty key ties with "0". Non-numeric text throws
        // NumberFormatException.
        if (value==null || value.length()==0)
            return zeroInteger;
        else
            return new Integer(value);
    }
    protected static Double getDouble(String value)
    {
        // As with integers, "" and null give 0.0, so an empty ranking ties with "0".
        if (value==null || value.length()==0)
            return zeroDouble;
        else
            return new Double(value);
    }
}
