/*
 * Evaluates XPath expressions on DOM nodes and wraps the results as lists, removals or NodeList
 * views. Every public selection or removal goes through newXPath, which makes a fresh XPath from
 * one lazily created shared factory and, when a map is given, a namespace context that reads
 * prefixes from that map. removeNodes calls selectNodes first and only then detaches, so removal
 * never runs while a selection is still being evaluated.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections.map.SingletonMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath selection on DOM nodes. The prefixes in an expression are resolved from a map of prefix
 * to namespace URI; null means no prefixes.
 */
public class XPathUtil
{
    /** Binds the prefix wcm to the namespace of the content engine XML. */
    public static final Map WCM_NS = new SingletonMap("wcm", WcmXMLTagsContentEngine.NAMESPACE_URI);

    /**
     * Created on first use under the class lock, then shared by all calls; only the XPath objects
     * it makes are per call.
     */
    private static XPathFactory factory;

    public static Node selectSingleNode(Node contextNode, String xPath, Map namespaces)
        throws XPathExpressionException
    {
        // NODE gives the first match in document order, or null when nothing matches.
        return (Node) newXPath(namespaces).evaluate(xPath, contextNode, XPathConstants.NODE);
    }

    /**
     * The matching nodes, in document order.
     */
    public static List selectNodes(Node contextNode, String xPath, Map namespaces)
        throws XPathExpressionException
    {
        NodeList nl = (NodeList) newXPath(namespaces).evaluate(xPath, contextNode, XPathConstants.NODESET);
        List list = new ArrayList(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++)
            list.add(nl.item(i));
        return list;
    }

    /**
     * Detaches the first matching node from its parent.
     */
    public static void removeNode(Node contextNode, String xPath, Map namespaces)
        throws XPathExpressionException
    {
        Node node = selectSingleNode(contextNode, xPath, namespaces);
        // A match without a parent, such as the document node or an attribute, is left in place.
        if (node != null && node.getParentNode() != null)
            node.getParentNode().removeChild(node);
    }

    /**
     * Detaches every matching node from its parent.
     */
    public static void removeNodes(Node contextNode, String xPath, Map namespaces)
        throws XPathExpressionException
    {
        // All matches are collected before the first removal, so detaching one node cannot change
        // which nodes the loop visits.
        Iterator i = selectNodes(contextNode, xPath, namespaces).iterator();
        while (i.hasNext()) {
            Node node = (Node) i.next();
            if (node.getParentNode() != null)
                node.getParentNode().removeChild(node);
        }
    }

    /**
     * A NodeList view of a list of nodes.
     */
    public static NodeList createNodeList(final List nodes)
    {
        return new NodeList() {
            public Node item(int index)
            {
                // An index outside the list gives null, as NodeList.item requires, rather than an
                // exception; the list is read on each call, so later changes to it show through.
                return (index >= 0 && index < nodes.size()) ? (Node) nodes.get(index) : null;
            }

            public int getLength()
            {
                return nodes.size();
            }
        };
    }

    /**
     * A new XPath per call means threads never share one, since XPath objects are not thread safe.
     */
    private static XPath newXPath(final Map namespaces)
    {
        XPath xpath;
        synchronized (XPathUtil.class) {
            if (factory == null)
                factory = XPathFactory.newDefaultInstance();
            xpath = factory.newXPath();
        }
        if (namespaces != null) {
            xpath.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix)
                {
                    String uri = (String) namespaces.get(prefix);
                    // An unbound prefix maps to the empty namespace URI instead of null; with
                    // WCM_NS, "wcm" gives the content engine URI and "x" gives "".
                    return uri != null ? uri : XMLConstants.NULL_NS_URI;
                }

                public String getPrefix(String namespaceURI)
                {
                    // The first prefix in the map's iteration order, or null when no prefix is
                    // bound to the URI.
                    Iterator i = getPrefixes(namespaceURI);
                    return i.hasNext() ? (String) i.next() : null;
                }

                // Scans the whole map; with WCM_NS the content engine URI yields only "wcm" and
                // any other URI yields nothing.
                public Iterator getPrefixes(String namespaceURI)
                {
                    List prefixes = new ArrayList();
                    Iterator i = namespaces.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry e = (Map.Entry) i.next();
                        if (namespaceURI.equals(e.getValue()))
                            prefixes.add(e.getKey());
                    }
                    return prefixes.iterator();
                }
            });
        }
        return xpath;
    }
}
