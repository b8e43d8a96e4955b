package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.BaseObject;

public class LinksUtil {

  private static final WcmString wsUndefined =
  new WcmString("server.LinksUtil.UndefinedName", "Link To item not defined");

  private WcmAuthoringDataProvider authoringDataProvider;
  private Locale locale;
  private LinksUtil() {
  }
  public LinksUtil(WcmAuthoringDataProvider dp, Locale locale){
    authoringDataProvider = dp;
    this.locale = locale;
  }

  /**
   * parsed the xml to add the link details and mimetype
   */
  public Document transformXML(Document domSource, String type) throws Exception {
    WcmDocumentImpl linksXML = new WcmDocumentImpl(domSource);
    NodeList links = linksXML.getNodeList("/wcm:response/wcm:objectset/wcm:link");
    for (int i=0;i<links.getLength();i++){
      Element link = (Element)links.item(i);
      getMoreInformation(linksXML, link, type);
    }
    return domSource;
  }

  /**
   * parsed the xml to add the link details and mimetype
   */
  public Document transformXML(Document domSource) throws Exception {
    WcmDocumentImpl linksXML = new WcmDocumentImpl(domSource);
    NodeList links = linksXML.getNodeList("/wcm:response/wcm:objectset/wcm:link");
    for (int i=0;i<links.getLength();i++){
      Element link = (Element)links.item(i);
      if (link != null) {
        Node linktype = link.getAttributeNode("linktype");
        String type = linktype != null ? linktype.getNodeValue() : null;
        if (type != null) {
          if (type.equalsIgnoreCase("Head")) {
            type = "Tail";
          } else {
            type = "Head";
          }
          getMoreInformation(linksXML, link, type);
        }
      }
    }
    return domSource;
  }

  /**
   * parsed the xml to add the mimetype and class id of the linked item
   */
  private void getMoreInformation(WcmDocumentImpl doc, Element link, String type) throws Exception  {
    Element nameSpaceNode = WcmXMLUtil.createNamespace(doc.getThis(),
        "xmlns:wcm",
        "http://fentanix.com/namespaces/wcm/apps/1.0");
    Node headTailNode =
    WcmXPathUtil.getNode(link, "wcm:properties/wcm:property[wcm:symname='" +type + "']", nameSpaceNode);
    if (headTailNode != null){
      Element value = WcmXMLUtil.getChildElement((Element)headTailNode, "value");
      if (value != null){
        String objectType = WcmXMLUtil.getChildElementText((Element)headTailNode, "objecttype");
        int numericObjectType = Integer.parseInt(objectType);
        if ((numericObjectType == BaseObject.TYPE_DOCUMENT) ||
            (numericObjectType == BaseObject.TYPE_FOLDER) ||
            (numericObjectType == BaseObject.TYPE_WORKFLOWDEFINITION)){
          String[] propNames = {"ContainerType", "mimetype"};
          Document propsXML = getProperties(value, numericObjectType, propNames);
          WcmXMLProperties props = WcmXMLProperties.getXMLProperties(propsXML);
          String mimeType = WcmXMLUtil.getChildElementText(value, "mimetype");
          if (mimeType == null){
            if (numericObjectType == BaseObject.TYPE_FOLDER){
              mimeType = props.getPropertyValueByName("ContainerType");
            } else {
              mimeType = props.getPropertyValueByName("MimeType");
            }
            if (mimeType != null && mimeType.length() > 0){
              Element mimeTypeElement = doc.createChildElement(value, "mimetype", mimeType);
              value.appendChild(mimeTypeElement);
            }
          } // mimeType
          String classID = props.getClassId();
          if(classID != null && classID.length() > 0){
            Element classIdElement = doc.createChildElement(value, "classid", classID);
            value.appendChild(classIdElement);
          }
        }// document, folder or annotation
      }
    }
  }

  private Document getProperties(Element value, int objectType, String[] properties) throws Exception {
    Document propsXml = null;
    String objectStoreName = null;
    Element objectStore = WcmXMLUtil.getChildElement(value, "objectstore");
    if (objectStore != null){
      objectStoreName = WcmXMLUtil.getChildElementText(objectStore, "name");
    }
    String objectId = WcmXMLUtil.getChildElementText(value, "id");
    try {
      propsXml = authoringDataProvider.getProperties(objectStoreName, objectId,
          objectType, properties, false /*isLongName*/);
    } catch(Exception e){
      // just eat it
    }
    return propsXml;
  }
}
