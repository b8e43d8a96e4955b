package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <code>XMLNodeUtil</code> is a utility class to make path based
 * navigation and querying easy. Utilizes no XSLT.
 *
 */
public class XMLNodeUtil
{
   /**
    * Obtain child Node with supplied name. Traverse only child Nodes <br>
    * Typically, manually setting an ArrayList of child Nodes from Route
    * Nodes, then calling getChildNodeWithValue() is more efficient and
    * executes much faster.
    *
    * @param parent Parent node whose children will be searched.
    * @param nameToFind Name of child node to find. Does not support "/" syntax.
    * @return Returns the first child Node of input parent Node that matches
    *         input nameToFind. If no match is found, null is returned.
    * @exception Exception Exception is thrown if parent is null.
    */
   public static Node getChildNode(Node parent, String nameToFind)
      throws Exception
   {
      String childName;
      // parent must not be null. Only direct children are checked, the first match wins, and names
      // are compared exactly, prefix included.
      Node child = parent.getFirstChild();

      while (child != null) {
         childName = child.getNodeName();

         if (childName != null) {
            if (childName.equals(nameToFind)) {
              return child;
            }
            else {
              child = child.getNextSibling();
            }
         }
         else {
           child = child.getNextSibling();
         }
      }
      return null;
   }


   /**
    * This method supports a "/" seperated path for nodes to query.  It is
    * slower than getChildNodeWithValue().
    *
    * @param parent Parent node whose children will be searched.
    * @param pathToNode Path of child node to find, must be non-empty String <br>
    *        e.g., "LastDocumentProcessingToken/ServerSideExceptions/int"
    * @return Returns the node at the end of the input pathToNode, following the first
    *         matching child at each step. If any node in the path does not exist, or
    *         parent or pathToNode is null or empty, null is returned.
    * @exception Exception
    */
   public static Node getSelectNode(Node parent, String pathToNode)
      throws Exception
   {
      String childName;
      Node child;
      // A null or empty path returns null, not parent.
      if (parent == null || pathToNode == null || pathToNode.length() == 0)
        return null;

    	Node selected = parent;
    	// StringTokenizer drops empty tokens, so "a//b" and "/a/b/" behave like "a/b". A path made
    	// only of "/" yields no steps and returns parent itself.
    	StringTokenizer pt = new StringTokenizer(pathToNode, "/");
    	List list = new ArrayList(pt.countTokens());
    	while (pt.hasMoreTokens())
      		list.add(pt.nextToken());
    	String[] pathElements = (String[])list.toArray(new String[list.size()]);
    	for (int i = 0; i < pathElements.length; i++) {
    		// Once a step finds nothing, selected stays null and the remaining steps are skipped.
    		if (selected != null) {
    			child = selected.getFirstChild();

    			boolean matched = false;
    			// Only the first child with a matching name is followed, with no backtracking. If
    			// the first "a" has no "b" but a later "a" does, the result is still null.
    			while ((child!=null) && (!matched)) {
    				childName = child.getNodeName();
              if (childName != null &&
                pathElements[i].equals(childName)) {
                matched = true;
              }
              else {
                child = child.getNextSibling();
              }
            }
            selected = child;
          }
        }
        return selected;
   }


   /**
    * Typically, manually setting an ArrayList of child Nodes from Route
    * Nodes, then calling getChildNodeWithValue() is more efficient and
    * executes much faster.
    *
    * @param parent Parent node whose children will be searched.
    * @param nameToFind Name of the child nodes to collect.
    * @return ArrayList of child Nodes.
    * @exception Exception Exception is thrown if parent is null.
    */
   public static ArrayList getChildList(Node parent, String nameToFind)
      throws Exception
   {
      String childName;
      ArrayList childList = new ArrayList();
      // parent must not be null. Matches come back in document order, direct children only.
      Node child = parent.getFirstChild();
      while (child != null) {
         childName = child.getNodeName();
         if (childName != null && childName.equals(nameToFind))
           childList.add(child);
         child = child.getNextSibling();
      }
      return childList;
   }


   /**
    * Puts in list all direct children of parent with name equal nameToFind'
    */

    protected static void addChildren(ArrayList childList, Node parent, String nameToFind) {
    String childName;
    // Appends to childList without clearing it, so callers can gather several parents' children
    // into one list. nameToFind must not be null.
    Node child = parent.getFirstChild();
    while (child != null) {
     childName = child.getNodeName();
     if (childName != null && nameToFind.equals(childName)) {
      childList.add(child);
     }
     child = child.getNextSibling();
    }
   }
 


   /**
    * This method supports a "/" seperated path for nodes to query. Unlike getSelectNode, this method
    * supports the case where there may be multiple Node matches for a match expression.
    *
    * It is slower than getChildNodeWithValue().
    *
    *
    * @param parent Parent node whose children will be searched.
    * @param pathToNode Path of child node to find, must be non-empty String <br>
    *        e.g., "LastDocumentProcessingToken/ServerSideExceptions/int"
    * @return Returns the all Node into returned ArrayList reach pathToNode.  In
    *         the case where there are multiple Node from one of the earlier parts of
    *         the matched pathToNode there will be all Node returned that match.
    * @exception Exception Exception is thrown if pathToNode is null.
    */
   public static ArrayList getSelectNodeList(Node parent, String pathToNode)
      throws Exception
   {
    // The list starts with parent alone. A path with no tokens therefore returns a one-element
    // list holding parent.
    ArrayList rv = new ArrayList();
    rv.add(parent);

    // A null pathToNode makes the tokenizer throw.
    StringTokenizer pt = new StringTokenizer(pathToNode, "/");
    List list = new ArrayList(pt.countTokens());
    while (pt.hasMoreTokens()) {
      list.add(pt.nextToken());
    }

    String[] pathElements = (String[])list.toArray(new String[list.size()]);

    // Each step replaces the frontier with the matching children of every node in it. For example,
    // two "a" children each holding one "b" give two nodes for "a/b". A step with no matches
    // empties the result.
    for (int i=0; i<pathElements.length; i++) {
      ArrayList src = rv;
      rv = new ArrayList();

      for (Iterator e = src.iterator(); e.hasNext(); ) {
       Node n = (Node)e.next();
       addChildren(rv, n, pathElements[i]);
      }
    }

    return rv;

   }


   /**
    * Obtain child Node with supplied name and supplied value. <br>
    * If input childList is null, will return null <br>
    *
    * @param childList List of nodes whose children will be searched.
    * @param nameToFind Name of child node to find.
    * @param valueToFind Value of child node to find. Compared using String .equals().
    * @return Returns the first Node of the input childList that has a child matching
    *         input nameToFind and name value of input value, If no match is found,
    *         null is returned.
    * @exception Exception
    */
   public static Node getChildNodeWithValue(ArrayList childList,
                                            String nameToFind,
                                            String valueToFind)
      throws Exception
   {
      String nodeName;
      String nodeValue;

      if (childList == null)
         return null;

      int count = childList.size();
      for (int i = 0; i < count; i++) {
         Node node = (Node)childList.get(i);

         // Check each one of its children
         Node child = node.getFirstChild();
         while (child != null) {
            nodeName = child.getNodeName();
            // The node from childList is returned, not the matching child.
            if (nodeName != null && nodeName.equals(nameToFind)) {
               // Get its value; an empty child has none
               Node valueNode = child.getFirstChild();
               // Only the child's first node is read. A value split over several text nodes, or
               // preceded by a comment, won't match. A null valueToFind never matches.
               nodeValue = valueNode != null ? valueNode.getNodeValue() : null;
               if (nodeValue != null && nodeValue.equals(valueToFind)) {
                  // And a match
                  return node;
               }
            }
            // Next child
            child = child.getNextSibling();
         }
      }
      return null;
   }


   /**
    * Obtain child Node with supplied name and supplied attribute value. <br>
    * If input childList is null, will return null <br>
    *
    * @param childList List of the children of the parent element where the search should begin
    * @param nameToFind Name of attribute to find.
    * @param valueToFind Value of attribute to find. Compared using String .equals().
    * @return Returns the first Node of the input childList that has an attribute matching
    *         input nameToFind and name value of input value, If no match is found,
    *         null is returned.
    * @exception Exception
    */
   public static Node getChildNodeWithAttrValue(ArrayList childList, String nameToFind, String valueToFind)
      throws Exception
   {
      String nodeValue;
      if (childList == null)
         return null;

      int count = childList.size();
      for (int i = 0; i < count; i++) {
         Node node = (Node)childList.get(i);

         // Check its attributes for the given value
         NamedNodeMap attributes = node.getAttributes();

         if (attributes != null) {

             // The node from childList is returned, not the attribute.
             Node child = attributes.getNamedItem(nameToFind);
             if (child != null) {
                // Get its value
                nodeValue = child.getFirstChild().getNodeValue();
                if (nodeValue != null && nodeValue.equals(valueToFind))
                   // And a match
                   return node;
             }
         }
      }
      return null;
   }

   /**
    * Obtain the text/CDATA from supplied Node object. <br>
    *
    * @param node The node whose text we want
    * @return node text if found, otherwise null
    */
   public static String getNodeText(Node node) {

   	if (node != null) {
		
		  // Only the first child is read. If an element or comment comes first, null is returned
		  // even when text follows, and text split across nodes returns only its first piece.
		  Node child = (node).getFirstChild(); 
		  
		  if (child != null) { 
			int nodeType = child.getNodeType(); 
			
			if (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
		    	 return child.getNodeValue(); 
			} 
		  } 
    	 } 
   	
   	return null;
   }
   
   
   /**
    * Obtain the CDATA from supplied Node object, if there is any. <br>
    *
    * @param node The node whose text we want
    * @return node text if found, otherwise null
    */
   public static String getCDATANodeText(Node node) {

   	if (node != null) {
		
		  Node child = (node).getFirstChild(); 
		  
		  if (child != null) { 
			int nodeType = child.getNodeType(); 
			
			// Plain text is ignored here. Only a CDATA section as the first child counts.
			if (nodeType == Node.CDATA_SECTION_NODE) {
		    	 return child.getNodeValue(); 
			} 
		  } 
    	 } 
   	
   	return null;
   }

   
   /**
    * Obtain the text of the child Node with supplied name. Traverse only child Nodes <br>
    * Typically, manually setting an ArrayList of child Nodes from Route
    * Nodes, then calling getChildNodeWithValue() is more efficient and
    * executes much faster.
    *
    * @param parent Parent node whose children will be searched.
    * @param nameToFind Name of child node to find. Does not support "/" syntax.
    * @return the text of the first child whose name matches the target name; null if no such child is found
    * @exception Exception Exception is thrown if parent is null.
    */
   public static String getChildNodeText(Node parent, String nameToFind)
      throws Exception
   {
      String childName;
      // parent must not be null. A null result means either that no child matched or that the
      // first match has no leading text.
      Node child = parent.getFirstChild();

      while (child != null) {
         childName = child.getNodeName();

         if (childName != null) {
            if (childName.equals(nameToFind)) {
              return getNodeText(child);
            }
            else {
              child = child.getNextSibling();
            }
         }
         else {
           child = child.getNextSibling();
         }
      }
      return null;
   }        
   
   
   /**
    * Set the text/CDATA of supplied Node object. <br>
    *
    * @param node The node whose text we want
    * @param value The text to set
    */
   public static void setNodeText(Node node, String value) {
   	if (node != null) {
   		// An existing first child keeps its position and has its value replaced. Any further
   		// children are left as they are.
   		Node childNode = node.getFirstChild(); 
   		if (childNode != null) { 
   			childNode.setNodeValue(value);
   		} 
   		else {
   			// With no children, a text node is created through the node's own document so it can
   			// be appended to that node.
   			childNode = node.getOwnerDocument().createTextNode(value); 
			node.appendChild(childNode);   			
   		}
   	}
   }

}
