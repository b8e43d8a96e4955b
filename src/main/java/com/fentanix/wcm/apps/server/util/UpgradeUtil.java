/*
 * Merges a change XML document into a web.xml deployment descriptor. updateWebXML parses both
 * files, backs up the original, lets doUpgrade edit the original DOM in place, and writes it back
 * behind a hand-written XML declaration and, if the original had one, a DOCTYPE. doUpgrade strips
 * id attributes and then, for each section named in addMap or removeMap, selects the matching
 * elements from the change document. appendItem and removeItem match existing top-level elements
 * by the key children listed in elementInfoMap, and findInsertionPoint follows that map's chain of
 * preceding types to keep new elements in descriptor order. The static maps are filled once and
 * only read afterwards; main sets testMode.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.prefs.XMLUpdateUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class UpgradeUtil
{
	/**
	 * Add sections, from change-file section name to the web.xml element it carries; doUpgrade
	 * applies them in HashMap iteration order, not in the order they are put.
	 */
	private static Map addMap = new HashMap();
	private static Map removeMap = new HashMap();
	/**
	 * Per element type: the type expected just before it in web.xml, and the child elements whose
	 * texts identify one instance.
	 */
	private static Map elementInfoMap = new HashMap();
	
	private static DocumentType docType = null;
	/**
	 * When true, no backup is made, output goes to a separate _updated.xml file and the change
	 * file is not renamed.
	 */
	private static boolean testMode = false;
	
	static {
		// Mapping with the section name in the changes file as key and the web.xml element
		// it contains as value.
		addMap.put("addContextParams", "context-param");
		addMap.put("addFilters", "filter");
		addMap.put("addFilterMappings", "filter-mapping");
		addMap.put("addServlets", "servlet");
		addMap.put("addServletMappings", "servlet-mapping");
		addMap.put("addMimeMappings", "mime-mapping");
		addMap.put("addSecurityConstraint", "security-constraint");
		addMap.put("addLoginConfig", "login-config");
		
		removeMap.put("removeServlets", "servlet");
		removeMap.put("removeServletMappings", "servlet-mapping");

		// Mapping with item type as key and value being the previous item in the list and then
		// comma delimited list of ID elements that make element unique. The ID element is a child of the
		// item type.
		elementInfoMap.put("icon", new ElementInfo(null, null));
		elementInfoMap.put("display-name", new ElementInfo("icon", null));
		elementInfoMap.put("description", new ElementInfo("display-name", null));
		elementInfoMap.put("distributable", new ElementInfo("description", null));
		elementInfoMap.put("context-param", new ElementInfo("distributable", "param-name"));
		elementInfoMap.put("filter", new ElementInfo("context-param", "filter-name"));
		// A two-key entry means two filter-mappings are the same only if both filter-name and
		// url-pattern texts match; types given null keys cannot be matched, so they are never
		// replaced or removed.
		elementInfoMap.put("filter-mapping", new ElementInfo("filter", "filter-name,url-pattern"));
		elementInfoMap.put("listener", new ElementInfo("filter-mapping", "listener-class"));
		elementInfoMap.put("servlet", new ElementInfo("listener", "servlet-name"));
		elementInfoMap.put("servlet-mapping", new ElementInfo("servlet", "url-pattern"));
		elementInfoMap.put("session-config", new ElementInfo("servlet-mapping", null));
 		elementInfoMap.put("mime-mapping", new ElementInfo("session-config", "extension"));
		elementInfoMap.put("welcome-file-list", new ElementInfo("mime-mapping", null));
		elementInfoMap.put("error-page", new ElementInfo("welcome-file-list", null));
		elementInfoMap.put("taglib", new ElementInfo("error-page", "taglib-uri"));
		elementInfoMap.put("resource-env-ref", new ElementInfo("taglib", "resource-env-ref-name"));
		elementInfoMap.put("resource-ref", new ElementInfo("resource-env-ref", "res-ref-name"));
 		elementInfoMap.put("security-constraint", new ElementInfo("resource-ref", null));
		elementInfoMap.put("login-config", new ElementInfo("security-constraint", null));
		elementInfoMap.put("security-role", new ElementInfo("login-config", "role-name"));
		elementInfoMap.put("env-entry", new ElementInfo("security-role", "env-entry-name"));
		elementInfoMap.put("ejb-ref", new ElementInfo("env-entry", "ejb-ref-name"));
		elementInfoMap.put("ejb-local-ref", new ElementInfo("ejb-ref", "ejb-ref-name"));
	}		
	
	/**
	 * Update the web.xml file
	 * @param pathToWebXML path of the web.xml file to update
	 * @param updateFilePath path of the xml file holding the changes
	 * @throws Exception
	 */
	public static void updateWebXML(String pathToWebXML, String updateFilePath) throws Exception
	{
		File webXMLFile = new File(pathToWebXML);
		File updateFile = new File(updateFilePath);
		if (updateFile.exists())
		{
			System.out.println(updateFilePath + " file exists.  Update web.xml now.");

			InputStream in = new FileInputStream(webXMLFile);
			Document originalDoc;
			DocumentType docType;
			try
			{
				originalDoc = WcmXMLUtil.getDocumentFromInputStream(in);
				// The doctype is read only as a flag: the declaration and DOCTYPE lines are
				// written by hand ahead of the serialized document.
				docType = originalDoc.getDoctype();
			}
			finally
			{
				in.close();
			}
			
			in = new FileInputStream(updateFile);
			Document updatesDoc;
			try
			{
				updatesDoc = WcmXMLUtil.getDocumentFromInputStream(in);
			}
			finally
			{
				in.close();
			}

			// Make copy of file first off
			if (!testMode)
			{
				// The backup lands beside the change file as web.xml.old, not beside web.xml.
				String backupFilePath = updateFile.getAbsoluteFile().getParentFile() + File.separator + "web.xml.old";
				XMLUpdateUtil.copyFile(pathToWebXML, backupFilePath);
				System.out.println("Backup of web.xml created: " + backupFilePath);
			}
			
			// Apply the changes
			Document newDoc = doUpgrade(originalDoc, updatesDoc);
			String newXML = WcmXMLUtil.saveToString(newDoc);
			
			Writer fw = null;

			if (testMode)
				fw = new OutputStreamWriter(new FileOutputStream(pathToWebXML+"_updated.xml"), "UTF-8");
			else
				fw = new OutputStreamWriter(new FileOutputStream(webXMLFile), "UTF-8");

			try
			{
				fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				if (docType != null)
					fw.write("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n");
				
				fw.write(newXML);
				fw.flush();
			}
			finally
			{
				fw.close();
			}
			
			if (testMode)
				System.out.println(pathToWebXML+"_updated.xml created");
			else
			{
				System.out.println("web.xml updated");
  				// Renaming the change file means a later run finds nothing at updateFilePath and
  				// leaves web.xml as it is.
  				if (updateFile.renameTo(new File(updateFilePath+".old")))
					System.out.println("renamed");
				else
					System.out.println("Could not rename " + updateFilePath + "; the changes will be applied again on the next run.");
			}	
		}
	}
	
	
	private static void removeIds(Document originalDoc, String elementType)
		throws Exception
	{
		// The // path matches elements at any depth, so every element of this name loses its id,
		// not only top-level ones.
		List nodes = XPathUtil.selectNodes(originalDoc, "//" + elementType, null);
		
		int size = nodes.size();
		for (int i=0; i < size; i++)
		{
			Element element = (Element) nodes.get(i);
			element.removeAttribute("id");
		}
		System.out.println("removed id attribute from '" + elementType + "' elements");
	}
	
	/**
	 * Merge changes from new doc into original doc.  Items to add replace existing items with
	 * the same keys, items to remove are removed if they exist, and the welcome file list is replaced.
	 * @param originalDoc
	 * @param changesDoc
	 * @return the updated original doc
	 * @throws Exception
	 */
	private static Document doUpgrade(Document originalDoc, Document changesDoc) 
		throws Exception
	{
		// Remove the id attributes from these elements.
		removeIds(originalDoc, "context-param");
		removeIds(originalDoc, "servlet");
		removeIds(originalDoc, "servlet-mapping");
		removeIds(originalDoc, "mime-mapping");
		removeIds(originalDoc, "welcome-file-list");

		// Add the new items.
		Iterator i = addMap.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();
			addElements(originalDoc, changesDoc, (String) entry.getKey());
		}
		
		// Remove the old items.
		i = removeMap.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();
			removeElements(originalDoc, changesDoc, (String) entry.getKey());
		}
		
		// Replace the welcome file list with the one from the changes document.
		Element welcomeFileList = (Element) XPathUtil.selectSingleNode(originalDoc, "//welcome-file-list", null);
		Element newWelcomeFileList = (Element) XPathUtil.selectSingleNode(changesDoc, "//welcome-file-list", null);
		// The list is replaced only when both documents have one; if web.xml has none, the new
		// list is not added.
		if (welcomeFileList != null && newWelcomeFileList != null)
		{
			// importNode copies the element into originalDoc, which it must belong to before
			// replaceChild can insert it.
			Element importedWelcomeFileList = (Element) originalDoc.importNode(newWelcomeFileList, true);
			Node parentNode = welcomeFileList.getParentNode();
			parentNode.replaceChild(importedWelcomeFileList, welcomeFileList);
			System.out.println("WEB.XML Upgrade: Replaced: 'welcome-file-list'");
		}

		return originalDoc;
	}
	
	private static void removeElements(Document originalDoc, Document changesDoc, String removeName) 
		throws Exception
	{
		String elementName = (String) removeMap.get(removeName);
		ElementInfo elementInfo = (ElementInfo) elementInfoMap.get(elementName);
		
		StringBuffer path = new StringBuffer();
		// For "removeServlets" the path is //removeServlets/servlet, so only direct children of
		// that section are taken.
		path.append("//").append(removeName).append("/").append(elementName);
		List nodes = XPathUtil.selectNodes(changesDoc, path.toString(), null);
		
		int size = nodes.size();
		for (int i=0; i < size; i++)
		{
			Element element = (Element) nodes.get(i);
			removeItem(originalDoc, element, elementName, elementInfo);
		}
	}
	
	private static void addElements(Document originalDoc, Document changesDoc, String addName) 
		throws Exception
	{
		String elementName = (String) addMap.get(addName);
		ElementInfo elementInfo = (ElementInfo) elementInfoMap.get(elementName);
		
		StringBuffer path = new StringBuffer();
		path.append("//").append(addName).append("/").append(elementName);
		List nodes = XPathUtil.selectNodes(changesDoc, path.toString(), null);
		
		int size = nodes.size();
		for (int i=0; i < size; i++)
		{
			Element element = (Element) nodes.get(i);
			appendItem(originalDoc, element, elementName, elementInfo);
		}
	}
	
	private static String[] getKeyValues(String[] keys, Element item)
	{
		String[] keyValues = new String[keys.length];
		for (int n=0; n < keys.length; n++)
		{
			keyValues[n] = WcmXMLUtil.getChildElementText(item, keys[n]);
		}
		return keyValues;
	}
	
	private static void removeItem(Document originalDocument, Element removeItem, String elementName, ElementInfo elementInfo)
		throws Exception
	{
		String[] keys = elementInfo.keyNames;
		// Unkeyed types cannot be matched, so nothing is removed for them and only the not-found
		// message is printed.
		String[] removeIds = keys != null ? new String[keys.length] : new String[0];
		boolean itemExisted = false;
		
		if (keys != null)
		{
			removeIds = getKeyValues(keys, removeItem);
			itemExisted = internalRemoveItem(originalDocument, removeItem, elementName, elementInfo, keys, removeIds);
		}
	
		if (itemExisted)
			System.out.println("WEB.XML Upgrade: Removed: '" + elementName + "' with the value '" + toDisplay(keys) + "' that exists in web.xml: " + toDisplay(removeIds));
		else
		{
			if (keys != null)
				System.out.println("WEB.XML Upgrade  Attempted to remove: '" + elementName + "' with the value '" + toDisplay(keys) + "' was not found in web.xml: " + toDisplay(removeIds));
			else
				System.out.println("WEB.XML Upgrade  Attempted to remove: '" + elementName + "' was not found in web.xml: " + toDisplay(removeIds));
		}
	}
	
	private static boolean internalRemoveItem(Document originalDocument, Element removeItem, String elementName, ElementInfo elementInfo,
		String[] keys, String[] removeIds)
			throws Exception
	{
		boolean itemExisted = false;
		// Matching is skipped when the first key text is empty, so an item lacking its first key
		// never removes anything.
		if (keys != null && removeIds != null && removeIds.length >= 1 && removeIds[0].length() != 0)
		{
			// Matching is confined to children of the last web-app node in the returned list;
			// same-named elements elsewhere are left alone.
			ArrayList listwebnodes = XMLNodeUtil.getChildList(originalDocument, "web-app");
			int last = listwebnodes.size()-1;
			Node webapp = (Node) listwebnodes.get(last);
			ArrayList listNodes = XMLNodeUtil.getChildList(webapp, elementName);
			Iterator iter = listNodes.iterator();
			while (iter.hasNext())
			{
				Element listedElement = (Element) iter.next();
				boolean found = true;
				// Every key must match; a key child missing from the existing element compares as
				// the empty string, and only the first element of each key name, at any depth, is
				// compared.
				for (int n=0; n < keys.length && found; n++)
				{
					NodeList keyList = listedElement.getElementsByTagName(keys[n]);
					String keyValue;
					if (keyList.getLength() >= 1)
						keyValue = keyList.item(0).getFirstChild().getNodeValue();
					else
						keyValue = "";

					if (!keyValue.equals(removeIds[n]))
						found = false;
				}
				// Every matching element is removed, not only the first, because the loop keeps
				// going after a hit.
				if (found)
				{
					Node parent = listedElement.getParentNode();
					parent.removeChild(listedElement);
					itemExisted = true;
				}
			}	
		}
		return itemExisted;
	}

	private static String toDisplay(String[] values)
	{
		String value;
		// Several values are joined as "[a,b]"; a single value is returned bare, e.g. "a".
		if (values.length > 1)
		{
			StringBuffer valueBuf = new StringBuffer("[");
			for (int n=0; n < values.length; n++)
			{
				if (n > 0)
					valueBuf.append(",");
				valueBuf.append(values[n]);
			}
			valueBuf.append("]");
			value = valueBuf.toString();
		}
		else
		{
			value = values[0];
		}
		return value;
	}
	
	private static void appendItem(Document originalDocument, Element newItem, String elementName, ElementInfo elementInfo)
		throws Exception
	{
		String[] keys = elementInfo.keyNames;
		String[] newIds = keys != null ? new String[keys.length] : null;

		boolean itemExisted = false;
		// For keyed types an existing item with the same keys is removed first, so adding acts as
		// a replace; unkeyed types such as login-config are appended even if one is already
		// present.
		if (keys != null)
		{
			newIds = getKeyValues(keys, newItem);
			itemExisted = internalRemoveItem(originalDocument, newItem, elementName, elementInfo, keys, newIds);
		}

    	// The insertion point is found after that removal, so a replaced item goes after the last
    	// remaining item of its type, not into the old item's place.
    	Node mark = findInsertionPoint(originalDocument, elementName, elementInfo);
 			
		if (mark != null)
		{
			// newItem belongs to changesDoc; inserting it into originalDocument without importNode
			// would fail with a wrong-document DOM error.
			newItem = (Element) originalDocument.importNode(newItem, true);
			// The blank-line text node goes before the new element, so each added item is set
			// apart in the output.
			Text spacerNode = originalDocument.createTextNode("\n\n\n\n");
			Node parentNode = mark.getParentNode();
  			parentNode.insertBefore(spacerNode, mark);
				parentNode.insertBefore(newItem, mark);
			if (itemExisted)
				System.out.println("WEB.XML Upgrade: Replaced: '" + elementName + "' with the same '" + toDisplay(keys) + "' already exists in web.xml: " + toDisplay(newIds));
			else
			{
				if (newIds != null)
					System.out.println("WEB.XML Upgrade: Added:    '" + elementName + "' element: " + toDisplay(newIds));
				else
					System.out.println("WEB.XML Upgrade: Added:    '" + elementName + "'");
			}

		}
		else
		{
			if (itemExisted)
				System.out.println("WEB.XML Upgrade: Replace of '" + elementName + "' with the same '" + toDisplay(keys) + "' failed");
			else
			{
				if (newIds != null)
					System.out.println("WEB.XML Upgrade: Add of:    '" + elementName + "' element: " + toDisplay(newIds) + "' failed");
				else
					System.out.println("WEB.XML Upgrade: Add of:    '" + elementName + "' failed");
			}

		}
	}
	
	/**
	 * Find the location to insert a new element: after the last element of the same type,
	 * or failing that after the last element of the nearest preceding type that exists, or
	 * first when none exists.
	 * @param originalDocument
	 * @param elementName - name of the element type for insertion
	 * @param elementInfo - extra information about the insertion and the element
	 * @return node that the new element should be inserted before
	 */
	private static Node findInsertionPoint(Document originalDocument, String elementName, ElementInfo elementInfo)
	{
		// Example: adding a servlet to a web.xml with no servlet or listener elements looks up
		// servlet, then listener, then filter-mapping, and returns the node that follows the last
		// top-level filter-mapping.
		String insertAfterName = elementName;
		Element lastItem = lastTopLevelItem(originalDocument, insertAfterName);

		// The walk ends at icon, whose previous name is null; a type missing from elementInfoMap
		// ends it too.
		while (lastItem == null && insertAfterName != null)
		{
			elementInfo = (ElementInfo) elementInfoMap.get(insertAfterName);
			insertAfterName = elementInfo != null ? elementInfo.prevElementName : null;
			lastItem = lastTopLevelItem(originalDocument, insertAfterName);
		}

		if (lastItem == null)
		{
			// No type that comes before it is present, so the new element goes first.
			Element root = originalDocument.getDocumentElement();
			// An empty root gets a newline text node, so there is always a node to insert before.
			if (root.getFirstChild() == null)
				root.appendChild(originalDocument.createTextNode("\n"));
			return root.getFirstChild();
		}
		else if (lastItem.getNextSibling() == null)
			lastItem.getParentNode().appendChild(originalDocument.createTextNode("\n"));
		
		return lastItem.getNextSibling();
	}

	private static Element lastTopLevelItem(Document doc, String name)
	{
		if (name == null)
			return null;
		NodeList items = doc.getElementsByTagName(name);
		for (int n = items.getLength() - 1; n >= 0; n--)
		{
			// Only children of the document element count, so a nested element of the same name,
			// such as a description inside a servlet, is not taken as a top-level position.
			if (items.item(n).getParentNode() == doc.getDocumentElement())
				return (Element) items.item(n);
		}
		return null;
	}

	private static class ElementInfo
	{
		String prevElementName;
		String[] keyNames;
		
		/**
		 * StringTokenizer splits the comma list, so "filter-name,url-pattern" becomes two keys; a
		 * null list leaves keyNames null, which callers treat as an unmatched type.
		 */
		public ElementInfo(String prevElementName, String keyName)
		{
			this.prevElementName = prevElementName;
			if (keyName != null)
			{
				StringTokenizer tok = new StringTokenizer(keyName, ",");
				ArrayList list = new ArrayList();
				while (tok.hasMoreElements())
					list.add(tok.nextElement());
				keyNames = new String[list.size()];
				for (int n=0; n < list.size(); n++)
				{
					keyNames[n] = (String) list.get(n);
				}
			}
			else
				keyNames = null;
		}
	}	
	
	public static void main (String[] args) throws Exception
	{
		// Two or three arguments are accepted; a third argument of any value turns on testMode.
		if (args.length < 2 || args.length > 3)
		{
			System.out.println("Error Usage: java UpgradeWebXMLUtil must have 2 arguments");
			return;
		}
		testMode = args.length == 3;

		String webxmlfile = args[0];
		String upgradexmlfile = args[1];
		
		System.out.println(webxmlfile);
		
		updateWebXML(webxmlfile, upgradexmlfile);
	}
}
