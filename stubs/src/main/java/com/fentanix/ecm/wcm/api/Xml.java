// Part of the web content API stand-in: XML helpers for the XML the stand-in reads and writes.
package com.fentanix.ecm.wcm.api;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class Xml
{
    /** The start of a response in the application's namespace, up to the open objectset. */
    static final String RESPONSE_START = "<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'><objectset>";

    static String responseEnd(int count)
    {
        return "<count>" + count + "</count></objectset></response>";
    }

    static String escape(String text)
    {
        if (text == null)
            return "";
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '&')
                buf.append("&amp;");
            else if (c == '<')
                buf.append("&lt;");
            else if (c == '>')
                buf.append("&gt;");
            else if (c == '"')
                buf.append("&quot;");
            else
                buf.append(c);
        }
        return buf.toString();
    }

    static String element(String name, String text)
    {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static Document parse(InputStream in) throws Exception
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        }
        finally
        {
            in.close();
        }
    }

    static Document parse(String text) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /** The first element below node (depth first) with this local name, or null. */
    static Element find(Node node, String localName)
    {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                String name = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
                if (name.equals(localName))
                    return (Element) n;
                Element found = find(n, localName);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The XML text of a node. */
    static String toString(Node node) throws Exception
    {
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        java.io.StringWriter out = new java.io.StringWriter();
        t.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(out));
        return out.toString();
    }
}
