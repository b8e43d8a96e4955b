package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for providing some of the common APIs for manipulating an XML document.
 */
public class WcmDocumentImpl
{
  /**
   * XPath using the wcm prefix. That prefix must be bound in the namespace context used to
   * evaluate it.
   */
  public static final String ELEM_OBJECTSET = "/wcm:response/wcm:objectset";
  //
  // Implementation
  //
  protected Document thisDoc = null;

  public WcmDocumentImpl(Document newDocumentXML)
  {
    thisDoc = newDocumentXML;
  } // WcmDocumentImpl()

  // Factory method
  public static WcmDocumentImpl getDocumentImpl(Document newDocumentXML)
  {
    // Always returns a new wrapper. Wrappers over the same document share it.
    return new WcmDocumentImpl(newDocumentXML);
  } // getDocumentImpl()

  /**
   * Gets a reference to the underlying DOM document.
   * 
   * @return The DOM document.
   */
  public Document getThis()
  {
    // Returns the live document, so changes made through it affect this wrapper.
    return thisDoc;
  } // getThis()

  /**
   * Creates a child element under a given root element and sets its value to some text.
   * 
   * @param oRoot
   *            A root element under which to create a child element.
   * @param sTagName
   *            The name of the child element.
   * @param sValue
   *            the Text Node
   * @return the created element.
   */
  public Element createChildElement(Element oRoot, String sTagName, String sValue)
  {
    // The two-argument overload already appended the child. The second append moves the same node
    // to the end, where it already is, so the child appears once.
    Element oChildElement = createChildElement(oRoot, sTagName);
    Node oTextNode = thisDoc.createTextNode(sValue);
    oChildElement.appendChild(oTextNode);
    oRoot.appendChild(oChildElement);
    return oChildElement;
  } // createChildElement()

  /**
   * Creates a child element under a given root element and sets its value to some text within
   * a CDATA Section.
   * 
   * @param oRoot
   *            A root element under which to create a child element.
   * @param sTagName
   *            The name of the child element.
   * @param sValue
   *            the Text Node
   * @return the created element.
   */
  public Element createCDATAChildElement(Element oRoot, String sTagName, String sValue)
  {
    // As above, the repeated append leaves a single child in the same place. A CDATA section keeps
    // markup characters in sValue unescaped.
    Element oChildElement = createChildElement(oRoot, sTagName);
    Node oTextNode = thisDoc.createCDATASection(sValue);
    oChildElement.appendChild(oTextNode);
    oRoot.appendChild(oChildElement);
    return oChildElement;
  } // createCDATAChildElement()

  /**
   * Creates a child element in the WCM namespace under a given root element.
   * 
   * @param oRootElement
   *            A root element under which to create a child element.
   * @param sTagName
   *            The name of the child element.
   * @return the created element.
   */
  public Element createChildElement(Element oRootElement, String sTagName)
  {
    // The element is created in the WCM namespace and is always appended as the last child.
    Element oChildElement = thisDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", sTagName);
    oRootElement.appendChild(oChildElement);
    return oChildElement;
  }

  /**
   * Create our namespace fragment. It is not added to the document.
   * 
   * @return Namespace subtree.
   */
  protected Element createNamespace()
  {
    // Created without a namespace. It only carries the wcm prefix declaration.
    Element oNamespaceNode = thisDoc.createElement("ns");
    oNamespaceNode.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
    return (oNamespaceNode);
  } // createNamespace()

  /**
   * Gets the text value of a Xpath expression if the return value is a non-null Element.
   * 
   * @param XPathStr
   *            A XPath string expression returning an element node.
   * @return The text value of the node at the end of the XPath expression, if the node exists.
   * @throws Exception
   *             If the XPath expression cannot be evaluated.
   */
  public String getElementText(String XPathStr) throws Exception
  {
    // The cast fails with ClassCastException if the expression selects a non-element node.
    Element oElement = (Element) XPathUtil.selectSingleNode(thisDoc, XPathStr,
        XPathUtil.WCM_NS);
    return WcmXMLUtil.getElementText(oElement);
  } // getElementText()

  /**
   * Gets an element at the end of an arbitrary XPath expression.
   * 
   * @param XPathStr
   *            A XPath string returning an element node.
   * @return The element node.
   * @throws Exception
   *             If the XPath expression cannot be evaluated.
   */
  public Element getElement(String XPathStr) throws Exception
  {
    return (Element) XPathUtil.selectSingleNode(thisDoc, XPathStr, XPathUtil.WCM_NS);
  } // getElement()

  /**
   * Gets an element at the end of an arbitrary XPath expression, using a specific subtree
   * node as the context (or starting "root") node for the XPath expression.
   * 
   * @param startingNode
   *            The subtree root node.
   * @param XPathStr
   *            XPath expression with an element as the result.
   * @return The element node.
   * @throws Exception
   *             If the XPath expression cannot be evaluated.
   */
  public Element getElement(Node startingNode, String XPathStr) throws Exception
  {
    // Relative paths are evaluated from startingNode, not from the document root.
    Element oElement = (Element) XPathUtil.selectSingleNode(startingNode, XPathStr,
        XPathUtil.WCM_NS);
    return oElement;
  } // getElement()

  /**
   * Gets a list of nodes at the end of an arbitrary XPath expression.
   * 
   * @param XPathStr
   *            XPath expression with a set of nodes as the result.
   * @return A NodeList of all nodes at the end of the XPath expression.
   */
  public NodeList getNodeList(String XPathStr) throws Exception
  {
    List lst = XPathUtil.selectNodes(thisDoc, XPathStr, XPathUtil.WCM_NS);
    // NodeListImpl keeps a reference to the returned list, not a copy.
    return new NodeListImpl(lst);
  }

  private static class NodeListImpl implements NodeList
  {
    List list;

    public NodeListImpl(List list)
    {
      this.list = list;
    }

    public int getLength()
    {
      return list.size();
    }

    public Node item(int i)
    {
      // The index must be within 0 to getLength()-1, otherwise List.get throws.
      return (Node) list.get(i);
    }
  } // NodeListImpl
}
