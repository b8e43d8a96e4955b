/*
 * Fetches an object store's class descriptions as XML, parses them into DOM Documents and caches
 * each one in a static map for later calls. getObjectStoreClassesDOM checks its arguments, looks
 * in the cache, and only queries the object store when nothing is cached or a refresh is asked
 * for. getChildElement and getValue are helpers for reading the resulting DOM.
 */
package com.fentanix.wcm.toolkit.client.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgFactory;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmClassDescsDom
{
    public final static String ELEM_CLASSDESCS = "classdescs";
    public final static String ELEM_CLASSDESC = "classdesc";
    public final static String ELEM_NAME = "name";
    public final static String ELEM_ID ="id";

    /**
     * Shared by every caller in the JVM; the key is the object store ID with the object type
     * number appended as text.
     */
    private static Map classDescsMap = new Hashtable();
    
    private WcmClassDescsDom(){
    }
    
    public static Document getObjectStoreClassesDOM(Session sess, String objectStoreID, int objectType, boolean refresh)
        throws Exception
    {
        WcmDlgFactory.checkParam(objectStoreID);

        // only these object types are accepted
        if((objectType != BaseObject.TYPE_DOCUMENT) && (objectType != BaseObject.TYPE_FOLDER) && (objectType != BaseObject.TYPE_STORED_SEARCH) && (objectType != BaseObject.TYPE_CUSTOMOBJECT))
        {
            throw new WcmException(
                "client.WcmClassDescsDom.InvalidParameter",
                "Invalid parameter.");
        }
        // get DOM from map
        Document doc = getClassDescsDom(objectStoreID + objectType);

        // create a new DOM
        if((doc == null) || refresh)
        {
            // A refresh replaces the cached entry for this key, because getXMLDocument stores what
            // it parses.
            doc =
                getXMLDocument(
                    ObjectFactory.getObjectStore(objectStoreID, sess).getClassDescriptionsXML(
                        new int[] { objectType }),
            objectStoreID + objectType);
        }
        return doc;
    }

    protected static Document getXMLDocument(String xml, String key) throws Exception
    {
        Document doc = null;
        // When xml is null, null is returned and any earlier cached Document for the key stays in
        // the map.
        if(xml != null)
        {
            // create a new DOM
            doc = WcmXMLUtil.getDocumentFromString(xml);

            // store the new DOM
            if(key != null && key.length() != 0){
                classDescsMap.put(key, doc);
            }
        }
        return doc;
    }

    protected static Document getClassDescsDom(String key)
    {
        if(classDescsMap == null)
            return null;
        if(key == null)
            return null;

        return (Document) classDescsMap.get(key);
    }

    public static Element getChildElement(Element root, String tagName) throws Exception
    {
        NodeList nl = null;
        // Searches all descendants in document order, not just direct children.
        nl = root.getElementsByTagName(tagName);
        // Returns the first match, or null when no element has that tag.
        return (Element) nl.item(0);
    }
    
    public static String getValue(Node node) throws Exception
    {
        if(node == null)
            return null;
        // Only the first child is read, so for an element this is the text of its leading text
        // node; null when the node has no children.
        Node child = node.getFirstChild();
        if(child != null)
            return child.getNodeValue();
        return null;
    }    
}
