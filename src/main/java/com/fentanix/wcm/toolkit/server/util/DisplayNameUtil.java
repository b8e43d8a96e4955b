/*
 * Caches user display names in a static map keyed by short name, shared by all instances; a second
 * static map holds the reverse, from display name to short name, filled only through addShortName.
 * A missing name is fetched with a realm user search, and the first dispname element of the
 * returned XML is parsed. The batch path gathers the uncached ids, queues one search per id inside
 * a session batch, and pairs each batch result with its id by position. Ids can come from an XSL
 * node list, from the Creator and LastModifier properties of a document, or one at a time.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DisplayNameUtil {
    /**
     * Maps short name to display name; an id whose search returned no dispname maps to itself, so
     * it is not searched again.
     */
    private static Map map = new Hashtable();
    
    private static Map shortNameMap = new Hashtable();

    private WcmDataStore instanceDataStore;

    public DisplayNameUtil(WcmDataStore ds) {
	instanceDataStore = ds;
    }

    /**
     * Collects the node values that are not yet cached, with duplicates collapsed by the set, and
     * fetches them in one batch through this instance's data store; any failure is printed and
     * swallowed, so callers never see an exception.
     */
    public void lookupDisplayNamesFromXSL(NodeList nl) {
	try {
	    int size = nl.getLength();
	    if (size == 0)
		return;
	    Set names = new HashSet();

	    for (int i = 0; i < size; i++) {

		Node node = nl.item(i);

		String shortName = node.getNodeValue();

		if (!map.containsKey(shortName))
		    names.add(shortName);

	    }
	    if (names.size() != 0)
		lookupDisplayNames(names, instanceDataStore);
	} catch (Exception e) {
	    System.out.println("Erorr in lookupFromXSLBatch: " + e);
	}
    }
    
    /**
     * Map displayName to shortName for fast retrieval
     */
    public static void addShortName(String fullName, String shortName) {
	shortNameMap.put(fullName, shortName);
    }
    
    /**
     * return shortName if stored, else return null
     */
    public static String getShortName(String fullName) {
	return (String) shortNameMap.get(fullName);
    }
    
    /**
     * clear map the display names <=> short names
     *
     */
    public static void clearShortNameCache() {
	shortNameMap.clear();
    }
    
    public static int getShortNameCacheSize() {
	return shortNameMap.size();
    }
    /**
     * clear map of the short names to display name
     *
     */
    public static void clearCache() {
	map.clear();
    }

    /**
     * return size of the short name to display name map
     */
    public static int getCacheSize() {
	return map.size();
    }

    /**
     * Never searches; an uncached id is returned unchanged so it can still be shown.
     */
    public static String lookupDisplayName(String id) {
	String displayName = (String) map.get(id);
	if (displayName == null)
	    return id;
	return displayName;
    }

    /**
     * Returns null on a cache miss, so callers can tell a miss from a hit.
     */
    public static String lookupDisplayNameSimple(String id) {
	String displayName = (String) map.get(id);
	return displayName;
    }

    public static void addDisplayName(String id, String displayName) {
	if (displayName != null)
	    map.put(id, displayName);
	else
	    map.put(id, id);
    }

    /**
     * On a miss, runs a single realm search and caches the result; returns null when the XML has
     * no dispname, although the cache then holds the id itself.
     */
    public static String lookupDisplayName(String id, Realm realm)
	    throws Exception {
	String displayName = (String) map.get(id);
	if (displayName == null) {
	    String xml = realm.findUsersXML(id, 5,
		    1, 0, 0);
	    displayName = extractDisplayName(xml);
	    addDisplayName(id, displayName);
	}
	return displayName;
    }

    /**
     * Only the first dispname element counts: XML listing two users yields the first user's name.
     */
    private static String extractDisplayName(String xml) throws Exception {
	Document d = WcmXMLUtil.getDocumentFromString(xml);
	NodeList nodes = d.getElementsByTagName("dispname");
	if (nodes.getLength() > 0) {
	    Element dispname = (Element) nodes.item(0);
	    return WcmXMLUtil.getElementText(dispname);
	} else {
	    return null;
	}
    }

    public static void lookupDisplayNames(Document xml, WcmDataStore ds)
	    throws Exception {
	Set ids = extractUserNames(xml);
	lookupDisplayNames(ids, ds);
    }

    public static void lookupDisplayNames(Set ids, WcmDataStore ds)
	    throws Exception {
	WcmServerCredentials sc = ds.getServerCredentials();
	Session s = sc.getSession();
	Realm r = sc.getUserRealm();
	lookupDisplayNames(ids, s, r);
    }

    /**
     * Checks the cache first, so credentials are fetched only on a miss.
     */
    public static String lookupDisplayName(String id, WcmDataStore ds)
	    throws Exception {
	String displayName = lookupDisplayNameSimple(id);
	if (displayName != null) {
	    return displayName;
	} else {
	    WcmServerCredentials cs = ds.getServerCredentials();
	    Realm realm = cs.getUserRealm();

	    return lookupDisplayName(id, realm);
	}
    }

    /**
     * Null, empty and already cached ids are dropped; the rest go into a list so their order can
     * be matched against the batch results.
     */
    public static void lookupDisplayNames(Set ids, Session s, Realm realm)
	    throws Exception {
	if (ids == null)
	    return;
	if (ids.size() == 0)
	    return;

	List newIds = new ArrayList();
	Iterator iter = ids.iterator();
	while (iter.hasNext()) {
	    String id = (String) iter.next();
	    if (id == null)
		continue;
	    if (id.length() > 0) {
		String displayName = (String) map.get(id);
		if (displayName == null)
		    newIds.add(id);
	    }
	}
	if (newIds.size() == 0)
	    return;

	// The return values of the searches queued here are ignored; result i from executeBatch is
	// paired with newIds entry i, so both loops must keep the same order.
	s.startBatch(false, false, false);
	int size = newIds.size();
	for (int i = 0; i < size; i++) {
	    String id = (String) newIds.get(i);
	    realm.findUsersXML(id, 5, 1, 0,
		    0);
	}
	BatchResultItems items = s.executeBatch();
	int size1 = items.size();
	for (int i = 0; i < size1; i++) {
	    BatchResultItem item = (BatchResultItem) items.get(i);
	    Object result = item.getResult();
	    // A result that is not a String leaves its id uncached, so that id is searched again on
	    // the next call.
	    if (result instanceof String) {
		String xml = (String) result;
		String id = (String) newIds.get(i);
		String displayName = extractDisplayName(xml);
		addDisplayName(id, displayName);
	    }
	}
    }

    /**
     * Collects the values of property elements named Creator or LastModifier; a user who is both
     * creator and modifier yields one entry.
     */
    public static Set extractUserNames(Document xml) {
	Set shortNames = new HashSet();
	NodeList propNodes = xml.getElementsByTagName("property");
	int size = propNodes.getLength();
	for (int i = 0; i < size; i++) {
	    Element propElement = (Element) propNodes.item(i);
	    String name = WcmXMLUtil.getChildElementText(propElement, "name");
	    if (name != null && (name.equals("Creator") || name
		.equals("LastModifier"))) {
		String shortname = WcmXMLUtil.getChildElementText(propElement,
			"value");
		shortNames.add(shortname);
	    }
	}

	return shortNames;
    }

}
