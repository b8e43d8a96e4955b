/*
 * Runs XPath queries against a DOM node and edits the tree at the matches: it fetches one node or
 * a list, appends or inserts a new node, removes matches, or deep-copies one. Prefixes in each
 * XPath are resolved from the xmlns: attributes of a separate namespace node, which
 * getNamespaceMap turns into a prefix-to-URI map before XPathUtil does the selection. Any
 * selection failure is rethrown as a TransformerException that carries only the original
 * exception's text.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmXPathUtil
{
	public static Node getNode(Node contextNode, String xPath, Node namespaceNode)
		throws TransformerException
	{
		try {
			return XPathUtil.selectSingleNode(contextNode, xPath, getNamespaceMap(namespaceNode));
		} catch (Exception e) {
			throw new TransformerException(e.toString());
		}
	}
	
	public static NodeList getNodeList(Node contextNode, String xPath, Node namespaceNode)
		throws TransformerException
	{
		try {
			List lst = XPathUtil.selectNodes(contextNode, xPath, getNamespaceMap(namespaceNode));
			NodeList nl = XPathUtil.createNodeList(lst);
			return nl;
		} catch (Exception e) {
			throw new TransformerException(e.toString());
		}
	}
	
	/**
	 * Returns null when namespaceNode is null or has no attributes; otherwise each xmlns:prefix
	 * attribute becomes an entry, e.g. xmlns:wcm="urn:x" gives "wcm" mapped to "urn:x", and a
	 * plain xmlns default declaration is skipped.
	 */
	private static Map getNamespaceMap(Node namespaceNode)
	{
		if (namespaceNode != null) {
			NamedNodeMap nnm = namespaceNode.getAttributes();
			if (nnm != null) {
				Map m = new HashMap();
				int length = nnm.getLength();
				for (int i = 0; i < length; i++) {
					Node node = nnm.item(i);
					String name = node.getNodeName();
					if (name.startsWith("xmlns:")) {
						int endIndex = name.length();
						// Index 6 is the length of "xmlns:", so only the prefix after the colon is
						// kept.
						String prefix = name.substring(6, endIndex);
						String value = node.getNodeValue();
						m.put(prefix, value);						
					}
				}
				return m;
			}
		}
		return null;
	}
	
	public static Node addNode(Node contextNode, String xPath, Node newNode, Node namespaceNode)
		throws TransformerException
	{
		Node node = getNode(contextNode, xPath, namespaceNode);
		if (node != null)
			node.appendChild(newNode);
		// newNode is returned even when xPath matched nothing and it was left unattached.
		return newNode;
	}
	
	public static Node insertNodeBefore(Node contextNode, String xPath, String defaultxPath, Node newNode, Node namespaceNode)
		throws TransformerException
	{
		Node node = getNode(contextNode, xPath, namespaceNode);
		// When xPath has no match, newNode is appended under the node matched by defaultxPath
		// instead.
		if (node == null)
			addNode(contextNode, defaultxPath, newNode, namespaceNode);
		else
			node.getParentNode().insertBefore(newNode, node);
			
		return newNode;
	}
	
	public static Node removeNode(Node contextNode, String xPath, Node namespaceNode)
		throws TransformerException
	{
		Node node = getNode(contextNode, xPath, namespaceNode);
		if (node != null) {
			Node parent = node.getParentNode();
			if (parent != null)
				parent.removeChild(node);
		}	
		// Returns the detached node, or null when nothing matched.
		return node;
	}
	
	public static void removeNodeList(Node contextNode, String xPath, Node namespaceNode)
		throws TransformerException
	{
		NodeList nodelist = getNodeList(contextNode, xPath, namespaceNode);
		if (nodelist != null) {				
			for( int i=0; i < nodelist.getLength(); i++){
				Node parent = nodelist.item(i).getParentNode();
				if (parent != null)	{
					parent.removeChild(nodelist.item(i));
		    	}
			}
		}
	}
		
	public static Node cloneNode(Node contextNode, String xPath, Node namespaceNode)
		throws TransformerException
	{
		Node node = getNode(contextNode, xPath, namespaceNode);
		// A deep clone copies the whole subtree, detached from any parent.
		return node != null ? node.cloneNode(true) : null;
	}
}
