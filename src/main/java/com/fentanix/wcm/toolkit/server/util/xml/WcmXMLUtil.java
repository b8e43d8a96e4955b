package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses, builds and writes DOM documents. Documents are parsed namespace aware, so XPathUtil
 * can select with prefixes; external DTDs are not loaded. Documents are written by the JDK's own
 * transformer, without an XML declaration (callers that want one write it first) and without
 * added indentation.
 */
public class WcmXMLUtil
{
    private static DocumentBuilderFactory builderFactory;
    private static TransformerFactory transformerFactory;

    private static synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
    {
        if (builderFactory == null) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setValidating(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builderFactory = f;
        }
        return builderFactory.newDocumentBuilder();
    }

    public static Document getNewDocument() throws ParserConfigurationException
    {
        return getDocumentBuilder().newDocument();
    }

    public static Document getDocumentFromString(String xml)
        throws IOException, SAXException, ParserConfigurationException
    {
        return getDocumentFromInputSource(new InputSource(new StringReader(xml)));
    }

    public static Document getDocumentFromInputStream(InputStream in)
        throws IOException, SAXException, ParserConfigurationException
    {
        return getDocumentFromInputSource(new InputSource(in));
    }

    public static Document getDocumentFromReader(Reader reader)
        throws IOException, SAXException, ParserConfigurationException
    {
        return getDocumentFromInputSource(new InputSource(reader));
    }

    public static Document getDocumentFromInputSource(InputSource source)
        throws IOException, SAXException, ParserConfigurationException
    {
        return getDocumentBuilder().parse(source);
    }

    /**
     * The node (a document or any node in it) as XML text.
     */
    public static String saveToString(Node node)
    {
        StringWriter sw = new StringWriter();
        serialize(node, new StreamResult(sw));
        return sw.toString();
    }

    public static void writeXML(Writer writer, Node node)
    {
        serialize(node, new StreamResult(writer));
    }

    /**
     * Writes the node as UTF-8.
     */
    public static void writeXML(OutputStream out, Node node)
    {
        serialize(node, new StreamResult(out));
    }

    /**
     * A node that cannot be written (which a DOM built by this class never is) throws an
     * IllegalArgumentException.
     */
    private static void serialize(Node node, Result result)
    {
        try {
            Transformer t;
            synchronized (WcmXMLUtil.class) {
                if (transformerFactory == null)
                    transformerFactory = TransformerFactory.newDefaultInstance();
                t = transformerFactory.newTransformer();
            }
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(node), result);
        } catch (TransformerException e) {
            throw new IllegalArgumentException("The node cannot be written as XML: " + e.getMessageAndLocation(), e);
        }
    }

    /**
     * Text with the characters that have a meaning in XML replaced by entities, for building XML
     * as a string.
     */
    public static String encodeForXML(String text)
    {
        if (text == null)
            return null;
        return WcmXMLEncode.encodeEntities(text);
    }

    /**
     * Reverses encodeForXML.
     */
    public static String decodeFromXML(String text)
    {
        return WcmEncodingUtil.decodeHTML(text);
    }

    /**
     * An element without a namespace prefix for the namespace declaration given as attribute
     * (e.g. "xmlns:wcm" and its URI), for XPath lookups that resolve prefixes from a node. The
     * element is not added to the document.
     */
    public static Element createNamespace(Document doc, String attributeName, String namespaceURI)
    {
        Element e = doc.createElementNS(null, "namespace");
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attributeName, namespaceURI);
        return e;
    }

    /**
     * The text of the element's text and CDATA children, or null when it has none or there is no
     * element (callers pass what a path lookup found, e.g. an unset object property's id).
     */
    public static String getElementText(Element element)
    {
        StringBuffer sb = null;
        for (Node n = element == null ? null : element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (sb == null)
                    sb = new StringBuffer();
                sb.append(n.getNodeValue());
            }
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * As getElementText, with leading and trailing white space removed when trim is true.
     */
    public static String getElementText(Element element, boolean trim)
    {
        String text = getElementText(element);
        return (trim && text != null) ? text.trim() : text;
    }

    /**
     * Replaces the children of the element by the text (none for null).
     */
    public static void setElementText(Element element, String text)
    {
        removeAllChildren(element);
        if (text != null)
            element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    public static void removeAllChildren(Node node)
    {
        Node child;
        while ((child = node.getFirstChild()) != null)
            node.removeChild(child);
    }

    /**
     * The first child node with the given name (qualified name, or local name), or null.
     */
    public static Node getChildNode(Node parent, String name)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (hasName(n, name))
                return n;
        }
        return null;
    }

    /**
     * The first child element with the given name (qualified name, or local name), or null.
     */
    public static Element getChildElement(Element parent, String name)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && hasName(n, name))
                return (Element) n;
        }
        return null;
    }

    /**
     * The text of the first child element with the given name; null when there is no such element
     * or it holds no text.
     */
    public static String getChildElementText(Element parent, String name)
    {
        Element child = getChildElement(parent, name);
        return child == null ? null : getElementText(child);
    }

    /**
     * The child elements, in document order.
     */
    public static List getChildElements(Element parent)
    {
        List list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add(n);
        }
        return list;
    }

    /**
     * The child elements with the given name, in document order.
     */
    public static List getChildElements(Element parent, String name)
    {
        List list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && hasName(n, name))
                list.add(n);
        }
        return list;
    }

    /**
     * Appends a new element. The name is read as it would be in XML text at the parent: a
     * prefixed name ("D:href") gets the namespace that the prefix has there, a name without prefix
     * the default namespace there (none if there is none).
     */
    public static Element addChildElement(Element parent, String name)
    {
        int colon = name.indexOf(':');
        String uri = parent.lookupNamespaceURI(colon > 0 ? name.substring(0, colon) : null);
        Element child = parent.getOwnerDocument().createElementNS(uri, name);
        parent.appendChild(child);
        return child;
    }

    public static Element addChildElement(Element parent, String name, String text)
    {
        Element child = addChildElement(parent, name);
        setElementText(child, text);
        return child;
    }

    /**
     * Appends a new element in the namespace and with the prefix of the parent.
     */
    public static Element addChildElementNS(Element parent, String localName)
    {
        String prefix = parent.getPrefix();
        String qualifiedName = (prefix == null || prefix.length() == 0) ? localName : prefix + ":" + localName;
        Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), qualifiedName);
        parent.appendChild(child);
        return child;
    }

    public static Element addChildElementNS(Element parent, String localName, String text)
    {
        Element child = addChildElementNS(parent, localName);
        setElementText(child, text);
        return child;
    }

    /**
     * The texts of the elements in the list (null for an element without text).
     */
    public static String[] convertNodeListOfElementsToStringArray(NodeList elements)
    {
        String[] texts = new String[elements.getLength()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = getElementText((Element) elements.item(i));
        return texts;
    }

    private static boolean hasName(Node n, String name)
    {
        return name.equals(n.getNodeName()) || name.equals(n.getLocalName());
    }
}
