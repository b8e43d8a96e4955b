/*
 * Turns an array of clipboard objects into one XML string and back again. makeString builds a new
 * DOM under a paste_string root, with one sdelement child per object whose name attribute records
 * the object's type and whose text is the object's trimmed, XML-encoded toString. parseString
 * reparses such a string and rebuilds each child as a search folder, condition, column header or
 * subclass from its name attribute and text. Both public methods replace the shared document field
 * that the two private helpers write into.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WcmPasteUtil {
    //Temporary format for saved strings.
    private final static String PASTESTRING = "paste_string";

    private final static String SDELEMENT = "sdelement";

    private final static String SDATTRIBUTE_NAME = "name";

    //Types of objects that can be pasted.
    private final static String FOLDERS = "wcmfolders";

    private final static String CONDITIONS = "conditions";

    private final static String SEARCHRESULT = "searchresult";

    private final static String SUBCLASS = "subclass";

    /**
     * Replaced on each makeString or parseString call; the helpers below need it set first.
     */
    Document document = null;

    public String makeString(Object[] objSet) {
        StringBuffer result = new StringBuffer();

        try {
            // A null array gives an empty string, whereas parseString gives null for empty input.
            if (objSet == null) return new String("");
            Node rootNode = null;
            Node sdElemNode = null;

            //Create a new Document to contain the objects.
            document = WcmXMLUtil.getNewDocument();

            //Create the Root Node.
            rootNode = document.createElement(PASTESTRING);
            document.appendChild(rootNode);

            //Add all of the saved objects.
            for (int i = 0; i < objSet.length; i++) {
                Object obj = objSet[i];

                //Add a new sdelement node to collect the individual contents.
                sdElemNode = createNodeNamed(rootNode, SDELEMENT);

                // Objects of any other type get an sdelement with no name attribute, which
                // parseString skips and leaves as null.
                if (obj instanceof WcmSearchFolder) {
                    //Object is a WcmSearchFolder.
                    setNodeAttribute(sdElemNode, SDATTRIBUTE_NAME, FOLDERS);
                } else if (obj instanceof WcmCondition) {
                    //Object is a WcmCondition.
                    setNodeAttribute(sdElemNode, SDATTRIBUTE_NAME, CONDITIONS);
                } else if (obj instanceof WcmColumnHeader) {
                    //Object is a WcmColumnHeader.
                    setNodeAttribute(sdElemNode, SDATTRIBUTE_NAME, SEARCHRESULT);
                } else if (obj instanceof WcmSubClass) {
                    //Object is a WcmSubClass.
                    setNodeAttribute(sdElemNode, SDATTRIBUTE_NAME, SUBCLASS);
                }

                //Convert any invalid characters and add the object content to the XML Document.
                WcmXMLEncode.XmlEncodeResult encodedData = null;
                // A null element in the array throws here, and the catch then turns the whole
                // result into an empty string.
                encodedData = WcmXMLEncode.encodeForXml(obj.toString().trim(), null);
                sdElemNode.appendChild(document.createTextNode(encodedData.outString));
            } //for

            //Write out the XML Document.
            StringWriter xmlStringWriter = new StringWriter();
            WcmXMLUtil.writeXML(xmlStringWriter, document);
            result.append(xmlStringWriter.toString());
        } catch (Exception e) {
            // Any failure discards the partly built XML rather than returning it.
            return new String("");
        }
        return result.toString();
    } //makeString

    public Object[] parseString(String xmlString) {
        Object[] objSet = null;
        if ((xmlString == null) || (xmlString.length() == 0)) return null;

        try {
            //Parse the XML stream into a Document object.
            Node rootNode = null;
            new InputSource(new StringReader(xmlString));
            document = WcmXMLUtil.getDocumentFromString(xmlString);

            //Get the first element, the rootNode.
            rootNode = document.getDocumentElement();
            if (rootNode == null) return null;

            //Get the sdelement nodes.
            Node node = null;
            NodeList nodeList = null;
            String attributeName = null;
            nodeList = rootNode.getChildNodes();
            // The array is sized by every child node, not only sdelement elements, so any
            // non-element children also get slots.
            if (nodeList.getLength() == 0) return null;

            // Slots for text nodes, unnamed elements or unknown names stay null. For example,
            // children (element, whitespace text, element) give a length-3 array with null in the
            // middle, so callers must skip nulls.
            objSet = new Object[nodeList.getLength()];

            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);

                attributeName = null;
                NamedNodeMap al = node.getAttributes();
                if ((al != null) && (al.getLength() > 0)) {
                    // Only the first attribute's value is read; its attribute name is not checked.
                    attributeName = al.item(0).getNodeValue();
                }
                if (attributeName == null) continue;

                // Only the first child is read; an element with no children yields an empty
                // content string.
                Node textNode = node.getFirstChild();
                String xmlText = (textNode == null) ? "" : textNode.getNodeValue();

                // Type names match case-insensitively. Folder items are the only kind built
                // without initializePropertyID.
                if (attributeName.compareToIgnoreCase(CONDITIONS) == 0) {
                    WcmCondition newItem = new WcmCondition();
                    newItem.setContent(xmlText);
                    newItem.initializePropertyID();
                    objSet[i] = newItem;
                } else if (attributeName.compareToIgnoreCase(SEARCHRESULT) == 0) {
                    WcmColumnHeader newItem = new WcmColumnHeader();
                    newItem.setContent(xmlText);
                    newItem.initializePropertyID();
                    objSet[i] = newItem;
                } else if (attributeName.compareToIgnoreCase(FOLDERS) == 0) {
                    WcmSearchFolder newItem = new WcmSearchFolder();
                    newItem.setContent(xmlText);
                    objSet[i] = newItem;
                } else if (attributeName.compareToIgnoreCase(SUBCLASS) == 0) {
                    WcmSubClass newItem = new WcmSubClass();
                    newItem.setContent(xmlText);
                    newItem.initializePropertyID();
                    objSet[i] = newItem;
                }
            } //for
        } catch (Exception e) {
            // Errors are only printed; the array built so far is returned, or null if parsing
            // failed before it was allocated.
            System.out.println("Error in parseString: " + e.getMessage());
        }
        return objSet;
    } //parseString

    private Node createNodeNamed(Node parentNode, String name) {
        Node newNode = document.createElement(name);
        parentNode.appendChild(newNode);
        return newNode;
    } //createNodeNamed

    /**
     * setNamedItem replaces any attribute of the same name, so repeated calls keep the last value.
     */
    private void setNodeAttribute(Node node, String attrName, String attrValue) {
        Node attrNode = null;
        NamedNodeMap al = node.getAttributes();

        if (al != null) {
            attrNode = document.createAttribute(attrName);
            attrNode.setNodeValue(attrValue);
            al.setNamedItem(attrNode);
        }
    } //setNodeAttribute
} //WcmPasteUtil
