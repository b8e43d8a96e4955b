package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML Links -- generate links for a docbase.
 * 
 */
public class XMLLinks extends WcmXMLProperties {
  
  /**
   * Path of the link elements that mergeLinks copies out of each source response.
   */
  public static final String ELEM_LINK = "/wcm:response/wcm:objectset/wcm:link";

  private XMLLinks(Document newXMLLinks) {
    super(newXMLLinks);
  }


  /**
   * Create a brand new reponse document and return an XMLLinks object.
   * 
   */
  public static XMLLinks getXMLLinks() throws Exception {
      // Build the empty response first and then wrap its document, so the link element added
      // through oProps below ends up in the document behind oXMLLinks.
      WcmXMLProperties oProps = getXMLProperties();

      XMLLinks oXMLLinks = new XMLLinks(oProps.thisDoc);

      oProps.createLinkElement();
      return oXMLLinks;
  }

  /**
   * Create an XMLLinks object from an existing response document.
   * 
   */
  public static XMLLinks getXMLLinks(Document newXMLLinks) throws Exception {

      // A null document falls back to a freshly built response, which already holds the link
      // element, rather than wrapping null.
      if (newXMLLinks == null)
          // No existing document, create one instead
          return getXMLLinks();

      return new XMLLinks(newXMLLinks);
  }


  /**
   * Remove all wcm:property elements within the document.
   * 
   */
  public void removeProperties() throws Exception {
    
    Element propertiesElement = getPropertiesElement();

    // Find all properties within all objects in the document other than the default head and tail properties
    NodeList props = getNodeList("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname!='Head' and wcm:symname!='Tail']");
    
    // The size is read once, before any node is removed.
    int size = props.getLength();
    for (int i=0; i < size; i++) {
      props.item(i).getParentNode().removeChild(props.item(i));
    }
  }


  /**
   * Create a new list of classes that filters out any that are not in the supplied array of
   * desired classes.
   * 
   * @param allClasses    all available classdescs
   * @param desiredClasses   an array of classids to use as a filters
   * @param allLinks   the text to use as a name for the All Links label.
   */
  public Document getClasses(Document allClasses, String[] desiredClasses, String allLinks)
      throws Exception {

      // The result is a new response. allClasses is only read, to look up names.
      WcmXMLObject filteredClasses = WcmXMLObject.getXMLObject();

      Element object = filteredClasses.getElement("/wcm:response/wcm:objectset");

      // The objectstore and classdescs levels are added only while each creation returns an
      // element. Otherwise the response goes back without any classdesc.
      if (null != object) {
          object = filteredClasses.createChildElement(object, "objectstore");
          if (null != object) {
              object = filteredClasses.createChildElement(object, "classdescs");
              if (null != object) {
                  WcmDocumentImpl allClassesXML = WcmDocumentImpl.getDocumentImpl(allClasses);

                  // Create the "all links" classdesc.
                  //
                  Element classdesc = filteredClasses.createChildElement(object,
                          "classdesc");

                  // The "all links" entry is always first and uses the same text for its id and
                  // its name.
                  filteredClasses.createChildElement(classdesc, "id", allLinks);
                  filteredClasses.createChildElement(classdesc, "name", allLinks);

                  // Copy the selected classes into classdesc elements
                  //
                  for (int i = 0; i < desiredClasses.length; i++) {
                      classdesc = filteredClasses.createChildElement(object, "classdesc");
                      if (null != classdesc) {
                          // Get the name of the classdesc from the name lookup document
                          //
                          String name = allClassesXML.getElementText("//wcm:classdescs/wcm:classdesc[wcm:id='"
                                  + desiredClasses[i] + "']/wcm:name");

                          filteredClasses.createChildElement(classdesc, "id", desiredClasses[i]);
                          filteredClasses.createChildElement(classdesc, "name", name);
                      }
                  }
              }
          }
      }

      return filteredClasses.getThis();
  }


  /**
   * Create a new list of classes that filters out any that are not in the supplied array of
   * desired classes.
   * 
   * @param allClasses    all available classdescs
   * @param desiredClasses   an array of classids to use as a filters
   * @param allLinks   the token for the All Links label.
   * @param allLinksLabel  the label for the All Links link.
   */
  public Document getClasses(Document allClasses, String[] desiredClasses, String allLinks, String allLinksLabel)
      throws Exception {

      WcmXMLObject filteredClasses = WcmXMLObject.getXMLObject();

      Element object = filteredClasses.getElement("/wcm:response/wcm:objectset");

      if (null != object) {
          object = filteredClasses.createChildElement(object, "objectstore");
          if (null != object) {
              object = filteredClasses.createChildElement(object, "classdescs");
              if (null != object) {
                  WcmDocumentImpl allClassesXML = WcmDocumentImpl.getDocumentImpl(allClasses);

                  // Create the "all links" classdesc.
                  //
                  Element classdesc = filteredClasses.createChildElement(object,
                          "classdesc");

                  // This overload keeps the "all links" token and its display label apart, so the
                  // id can stay fixed while the label is localised.
                  filteredClasses.createChildElement(classdesc, "id", allLinks);
                  filteredClasses.createChildElement(classdesc, "name", allLinksLabel);

                  // Copy the selected classes into classdesc elements
                  //
                  for (int i = 0; i < desiredClasses.length; i++) {
                      classdesc = filteredClasses.createChildElement(object, "classdesc");
                      if (null != classdesc) {
                          // Get the name of the classdesc from the name lookup document
                          //
                          String name = allClassesXML.getElementText("//wcm:classdescs/wcm:classdesc[wcm:id='"
                                  + desiredClasses[i] + "']/wcm:name");

                          filteredClasses.createChildElement(classdesc, "id", desiredClasses[i]);
                          filteredClasses.createChildElement(classdesc, "name", name);
                      }
                  }
              }
          }
      }

      return filteredClasses.getThis();
  }
  

  /**
   * Create an array of class ids for the classes in the document. Pass in an array of extra class
   * ids integrate into the returned array. 
   * 
   * @param otherClasses the array of other class ids to add to any found in the document.
   * 
   */
  public String[] getClassIds(String[] otherClasses) throws Exception {

      // The set drops duplicates between the supplied ids and the document's ids.
      HashSet ids = new HashSet();

      // Insert supplied ids into the set for later.
      //
      if (null != otherClasses) {
          // A null otherClasses adds nothing, and only the document's ids are returned.
          for (int i = 0, size = otherClasses.length; i < size; i++) {
              ids.add(otherClasses[i]);
          }
      }

      // Load the data classes from the returned data document and insert into the a set at the
      // same time as the append.
      //
      NodeList classIDs = getNodeList(getObjectXPath() + "/wcm:classdesc/wcm:id");

      // Add the class ids to the set
      //
      for (int i = 0, size = classIDs.getLength(); i < size; i++) {
          ids.add(WcmXMLUtil.getElementText((Element) classIDs.item(i)));
      }

      // Copy the content of the set to a unique list of data class ids
      //
      String[] result = new String[ids.size()];
      ids.toArray(result);
      return result;
  }


  /**
   * Merge the head and tail links into a new document, marking each link with its link type.
   * @param headLinks  The head links
   * @param tailLinks   The tail links
   */
  public static Document mergeLinks(Document headLinks, Document tailLinks) throws Exception {

    // The merged result is a new document. headLinks and tailLinks are not modified.
    WcmXMLObject linkList = getXMLObject();
    Document propListDoc = linkList.getThis();
    Element objectset = linkList.getElement("/wcm:response/wcm:objectset");

    // A null source is skipped, so passing only tail links yields just the Tail entries.
    if (headLinks != null) {
      XMLLinks links = XMLLinks.getXMLLinks(headLinks) ;
      NodeList linkProps = links.getNodeList(ELEM_LINK);

      if (linkProps != null) {
        for (int i=0; i<linkProps.getLength(); i++) {
          // A new attribute is created for every link, because one Attr node can belong to only
          // one element.
          Attr linkType = propListDoc.createAttributeNS("http://fentanix.com/namespaces/wcm/apps/1.0", "linktype");
          linkType.setValue("Head");
          // Nodes from another Document can't be appended directly. The link is deep-copied and
          // imported into the result's document first.
          Element newProp = (Element) propListDoc.importNode(linkProps.item(i).cloneNode(true), true);
          newProp.setAttributeNode(linkType);
          objectset.appendChild(newProp);
        }
      }
    }

    // Tail links are appended after all Head links, so every Head entry precedes every Tail entry
    // in the objectset.
    if (tailLinks != null) {
      XMLLinks links = XMLLinks.getXMLLinks(tailLinks) ;
      NodeList linkProps = links.getNodeList(ELEM_LINK);

      if (linkProps != null) {
        for (int i=0; i<linkProps.getLength(); i++) {
          Attr linkType = propListDoc.createAttributeNS("http://fentanix.com/namespaces/wcm/apps/1.0", "linktype");
          linkType.setValue("Tail");
          Element newProp = (Element) propListDoc.importNode(linkProps.item(i).cloneNode(true), true);
          newProp.setAttributeNode(linkType);
          objectset.appendChild(newProp);
        }
      }
    }
    
    return propListDoc ;
  }
}
