// Part of the stand-in for the content repository server's client API: writes an export manifest
// (a DOM element) as XML text.
package com.fentanix.apiimpl.util;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ImportExportUtil {

    private ImportExportUtil() {
    }

    /** Appends the element and its children, indented by level with pretty true, else on one line. */
    public static void nodeToBuffer(Element element, StringBuffer sb, int level, boolean pretty) {
        indent(sb, level, pretty);
        sb.append('<').append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        NodeList children = element.getChildNodes();
        if (children.getLength() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        boolean elements = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                nodeToBuffer((Element) child, sb, level + 1, pretty);
                elements = true;
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(escape(child.getNodeValue()));
            }
        }
        if (elements) {
            indent(sb, level, pretty);
        }
        sb.append("</").append(element.getTagName()).append('>');
    }

    private static void indent(StringBuffer sb, int level, boolean pretty) {
        if (pretty) {
            sb.append('\n');
            for (int i = 0; i < level; i++) {
                sb.append("  ");
            }
        }
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
