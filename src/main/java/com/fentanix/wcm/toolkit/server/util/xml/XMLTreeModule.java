package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A subclass of WcmXMLObject that represents the folder tree in the XML format specified
 * by WebDocs.  This class uses the W3C DOM API to access the given document.
 * 
 * <P>The most common use of this class will be to call getXMLTreeModule to create a new 
 * XML document with the proper structure. Other methods in XMLTreeModule will take XML
 * documents and import their elements into the tree so the tree can be built dynamically
 *
 */
public class XMLTreeModule extends WcmXMLObject
{
        /**
        * Create a new XMLTreeModule from the document
        * passed in.
        * @param newXMLTreeModule The XML document backing this XMLTreeModule.
        */
         public XMLTreeModule(Document newXMLTreeModule)
        {
                super(newXMLTreeModule);
        }

        /**
        * Creates a new XMLTreeModule object with the appropriate structure outlined in the spec.
        */
        public static XMLTreeModule getXMLTreeModule()
        {
                // Builds a response root in the default namespace holding one empty objectset.
                // importXML and openRoot both look up that objectset, so a tree must start from
                // this shape or from a document with the same structure.
                try
                {
                        // Create new document
                        Document newDoc = WcmXMLUtil.getNewDocument();

                        // Create response element
                        Element oResponse = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "response");

                        // createElementNS does not add an xmlns attribute to the DOM, so it is set
                        // explicitly to make the serialized root declare the default namespace.
                        oResponse.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
                        newDoc.appendChild(oResponse);

                        XMLTreeModule xmlTreeModule = new XMLTreeModule(newDoc);
                        xmlTreeModule.createChildElement(oResponse, "objectset");
                        return xmlTreeModule;
                }
                catch (Exception e)
                {
                        // Any failure is only printed; callers then get null and must check for
                        // it.
                        e.printStackTrace();
                }
                return null;
        }

        /**
        * Wraps the given document in an XMLTreeModule, or creates a new one with the
        * appropriate structure if the document is null.
        */
        public static XMLTreeModule getXMLTreeModule(Document newXMLTreeModule)
        {
                // A null document yields a fresh empty tree rather than a wrapper around null.
                if (newXMLTreeModule == null)
                {
                        return getXMLTreeModule();
                }
                return new XMLTreeModule(newXMLTreeModule);
        }

        /**
        * Imports the document passed in into this XMLTreeModule.  This will call different
        * behavior depending on whether the parent is null or not.  A null parent indicates that
        * the inputXML is an XML object for an objectStore.
        * <P>If the parent is not null then this method will assume that the inputXML is a folders element
        * with all target folders as folder children.
        *
        * @param inputXML -- result of getChildFolders in XMLFolderModule
        * @param parent -- ID of the folder that the inputXML elements were children of, may be GUID or FolderName
        * @param refresh -- a refresh should replace all folders with the same ID, this option
        * is useful to force a refresh
        * @return boolean -- true if the XML was successfully imported, false otherwise
        * @throws Exception if an error occurs
        */
        public boolean importXML(Document inputXML, String parent, boolean refresh)
                throws Exception
        {
                // Object store branch: the input's objectstore elements become children of
                // objectset, each reduced to its id and name.
                if (parent == null) // this is for object stores
                {
                        NodeList topList = inputXML.getElementsByTagName("objectstore");

                        // Assumes the tree already holds an objectset, as getXMLTreeModule
                        // creates; item(0) is the first one in document order.
                        Element parentElement = (Element)thisDoc.getElementsByTagName("objectset").item(0);

                        if (refresh)
                        {
                                // Delete existing ObjectStore nodes:
                                NodeList osNodes = parentElement.getElementsByTagName("objectstore");
                                int length = osNodes.getLength();
                                // The NodeList is live, so removal walks backwards; walking
                                // forwards would shift later nodes into indexes already visited
                                // and skip every second one.
                                for (int j=length-1; j>=0; j--)
                                {
                                        parentElement.removeChild( osNodes.item(j) );
                                }
                        }

                        // Existing ids are read once, before the loop, so two input object stores
                        // with the same id are both appended.
                        ArrayList childList = XMLNodeUtil.getSelectNodeList(parentElement, "/objectstore");
                        for (int i = 0; i < topList.getLength(); i++)
                        {
                                Element top = (Element) topList.item(i);

                                String id = WcmXMLUtil.getChildElementText(top,"id");
                                Node idNode = XMLNodeUtil.getChildNodeWithValue(childList, "id", id);
                                // With refresh every input store is added again, since the old
                                // ones were removed above; otherwise only ids not already present
                                // are added.
                                if (refresh | idNode == null)
                                {
                                        // Nothing found, need to add the node
                                        String name = top.getNodeName();
                                        String display = WcmXMLUtil.getChildElementText(top,"name");
                                        Element child = createChildElement(parentElement, name);
                                        createChildElement(child, "id", id);
                                        createChildElement(child, "name", display);
                                }
                        }
                }
                else // folderType is NOT objectstore
                {
                        // Folder branch: every folder element in the input, at any depth, becomes
                        // a child of the parent's folders element.
                        NodeList topList = inputXML.getElementsByTagName("folder");

                        // A parent that fails GUID validation, whatever the exception, is looked
                        // up by its name instead of its id.
                        boolean isGuid = true;
                        try
                        {
                                // This validate method will throw an exception if parent doesn't match GUID
                                WcmValidate.validateGUID(parent);
                        }
                        catch (Exception e)
                        {
                                isGuid = false;
                        }

                        // Try to get the parent element, pass in guid or traversal string as appropriate
                        Element parentElement;
                        if (isGuid)
                        {
                                // The value goes through toXPathLiteral so quotes in it cannot
                                // change the query; the match may sit at any depth below
                                // objectset.
                                parentElement = getElement("/wcm:response/wcm:objectset//*[wcm:id="+ toXPathLiteral(parent) + "]");
                        }
                        else
                        {
                                parentElement = getElement("/wcm:response/wcm:objectset//*[wcm:name="+ toXPathLiteral(parent) + "]");
                        }

                        // Did the parent element previously exist?
                        if (parentElement == null)
                        {
                                // This indicates that the parent element could not be found in XMLTree Module
                                // therefore the folder structure has changed and the XMLTree needs to be refreshed
                                return false;
                        }


                        Element foldersElement;
                        NodeList folders = parentElement.getElementsByTagName("folders");
                        if (folders != null)
                        {
                                // Refresh discards the first folders element found, along with
                                // everything below it, including nested folders and their toggles,
                                // and starts an empty one.
                                if (refresh)
                                {
                                        // Get the first folders element
                                        Node foldersElem = folders.item(0);
                                        if (foldersElem != null)
                                        {
                                                parentElement.removeChild(foldersElem);
                                        }

                                        // Recreate the folders element for parentElement
                                        foldersElement = createChildElement(parentElement, "folders");
                                }
                                else
                                {
                                        // Without refresh the existing folders element is reused,
                                        // so folders loaded earlier are kept.
                                        if (folders.getLength() == 0)
                                        {
                                                foldersElement = createChildElement(parentElement, "folders");
                                        }
                                        else
                                        {
                                                foldersElement = (Element)folders.item(0);
                                        }
                                }
                        }
                        else
                        {
                                foldersElement = createChildElement(parentElement, "folders");
                        }

                        // Existing ids are read once; duplicate ids within the input are each
                        // appended, as in the object store branch.
                        ArrayList childList = XMLNodeUtil.getSelectNodeList(parentElement, "/folders/folder");

                        for (int i = 0; i < topList.getLength(); i++)
                        {
                                Element top = (Element) topList.item(i);

                                String id = WcmXMLUtil.getChildElementText(top,"id");
                                Node idNode = XMLNodeUtil.getChildNodeWithValue(childList, "id", id); // this is better using XPath, but sometimes GUID is FolderName, so we'll have to search nodes manually
                                // Without refresh, a folder whose id is already present is
                                // skipped, so its subtree and toggle state survive.
                                if (refresh || idNode == null)
                                {
                                        String name = top.getNodeName();
                                        ArrayList propertyList = XMLNodeUtil.getSelectNodeList(top, "/properties/property");
                                        // The display name comes from the property whose symname
                                        // is FolderName, not from a name element.
                                        Node nameNode = XMLNodeUtil.getChildNodeWithValue(propertyList, "symname", "FolderName");
                                        String display = XMLNodeUtil.getChildNodeText(nameNode,"value");

                                        Element child = createChildElement(foldersElement, name);
                                        createChildElement(child, "id", id);
                                        createChildElement(child, "name", display);

                                        // This is needed so that WcmFolderBuilder can determine when to change class
                                        // It will interrogate the XMLTree Module to see if the active class changes
                                        Element classDescElement = WcmXMLUtil.getChildElement(top, "classdesc");
							            // Only the class id is copied into the tree.
							            if (classDescElement != null) {
							                String classId = XMLNodeUtil.getChildNodeText(classDescElement, "id");
							                classDescElement = createChildElement(child, "classdesc");
							                createChildElement(classDescElement, "id", classId);
										}

										Node containerTypeNode =
											XMLNodeUtil.getChildNodeWithValue(
												propertyList,
												"symname",
												"ContainerType");
										// containerType and icon are added only when the
										// ContainerType property exists and has a value.
										if (containerTypeNode != null) {
											String containerType =
												XMLNodeUtil.getChildNodeText(
													containerTypeNode,
													"value");
											if (containerType != null) {
												createChildElement(
													child,
													"containerType",
													containerType);
												String newIcon = WcmIcons.getSmallContainerIcon(containerType);
												createChildElement(child, "icon", newIcon);
											}

                                        }
                                }
                        }
                        // Open node, but don't refresh
                        doToggle(parentElement, true);
                } // else
                // Returns true even when the input held no folder elements; the parent has just
                // been marked open, and a parent that was already open is left as it is.
                return true;
        }


        /**
        * Opens all nodes in a tree from the root of the tree to the selected ID's top-most node.
        * This method is primarily used for syncing with the Navigator
       * @param selectedID the ID of the node that was selected, may be a GUID, FolderName, or other value
       * such as objectstore name
        * @param nodeName the element name that will be queried for in the folder hierarchy
        */
        public void openNode(String selectedID, String nodeName)
                throws Exception
        {
                // ancestor-or-self covers the matched element and every element above it. With the
                // list in document order, indexes 0 and 1 are response and objectset, which the
                // loop skips so they never get a toggle. An unknown id opens nothing.
                NodeList list = getNodeList("//*[wcm:id="+toXPathLiteral(selectedID)+"]/ancestor-or-self::*");
                for (int i = 2; i < list.getLength(); i++)
                {
                        Node parent = list.item(i);
                        String parentName = parent.getNodeName();
                        if (!parentName.equals(nodeName) && parent instanceof Element)
                        {
                                // Open all ancestors of the selected node except those
                                // whose element name matches nodeName
                                doToggle((Element)parent, true);
                        }
                }
        }

        /**
        * Toggles a node in the tree outlined by this XMLTreeModule.
        * @param selectedID the id that is to be expanded.
        * @param on a boolean value indicating whether the node should be toggled on (true),
        * or off (false)
        * @return a value indicating success (true) or failure (false)
        */
        public boolean toggleNode(String selectedID, boolean on)
        throws Exception
        {
                // Get a reference to the element with the given id
                Element parent = getElement("//*[wcm:id="+toXPathLiteral(selectedID)+"]");
                // The result is doToggle's: true only when a toggle element was newly added, so
                // false also covers a node that was already open or has just been closed.
                if (parent != null)
                {
                        return doToggle(parent, on);
                }
                return false;
        }

        /**
        * Toggles an object store node in the tree outlined by this XMLTreeModule.
       * @param objectStore the name of the object store that is to be expanded
        * @param on a boolean value indicating whether the node should be toggled on (true),
        * or off (false)
        * @return a value indicating success (true) or failure (false)
        */
        public boolean toggleObjectStore(String objectStore, boolean on)
                throws Exception
        {
                // Get a reference to the object store element by its name

                Element parent = getElement("//wcm:objectstore[wcm:name="+toXPathLiteral(objectStore)+"]");
                // Only objectstore elements are matched, so a folder with the same name is not
                // picked.
                if (parent != null)
                {
                        return doToggle(parent, on);
                }
                return false;
        }

        /**
        * Automatically opens the root of the tree
        */
        public void openRoot()
        throws Exception
        {
                // Need to open up the first child of objectset which is what is returned by the resource manager
                Element root = getElement("/wcm:response/wcm:objectset/*[name()!='count']");
                // The predicate skips a count element, so any other child of objectset is taken as
                // the root.
                if (root != null)
                {
                        // Children of objectset are dynamic (could be folders, workflows, objectstores)
                        // so hard code this one exception so caller doesn't have to know content type
                        doToggle(root, true);
                }
        }


        // Private method to perform toggle - this works for folders and objects
        private boolean doToggle( Element parent, boolean on )
                throws Exception
        {
                // Look up the toggle node, it will be examined later
                Element child = WcmXMLUtil.getChildElement(parent, "toggle");
                // A toggle child marks an element as opened. Returns true only when this call adds
                // that child; an existing toggle is kept when on is true and removed when on is
                // false, and both cases return false.
                if (child == null)
                {
                        if (parent != null)
                        {
                                createChildElement(parent, "toggle");
                                return true;
                        }
                }
                else
                {
                        if (!on)
                        {
                                // Remove the child instead of creating a new toggle node
                                parent.removeChild(child);
                        }
                }
                return false;
        }

        // Builds an XPath string literal for the value so that quotes in it cannot alter the expression
        private static String toXPathLiteral(String value)
        {
                // String.valueOf turns null into the text null, so a null id matches an element
                // whose id is literally null.
                String text = String.valueOf(value);
                // XPath 1.0 literals have no escape syntax, so the quote kind missing from the
                // text is used as the delimiter: abc gives 'abc', and it's gives "it's".
                if (text.indexOf('\'') < 0)
                {
                        return "'" + text + "'";
                }
                if (text.indexOf('"') < 0)
                {
                        return "\"" + text + "\"";
                }
                // Contains both quote kinds: join the pieces around single quotes with concat()
                String[] parts = text.split("'", -1);
                // Example: a'b"c gives concat('a', "'", 'b"c'). split with limit -1 keeps empty
                // pieces, so a leading or trailing quote still yields '' at that end. There are
                // always at least two pieces, so concat gets the minimum of two arguments XPath
                // requires.
                StringBuffer literal = new StringBuffer("concat(");
                for (int i = 0; i < parts.length; i++)
                {
                        if (i > 0)
                        {
                                literal.append(", \"'\", ");
                        }
                        literal.append("'").append(parts[i]).append("'");
                }
                literal.append(")");
                return literal.toString();
        }
}
