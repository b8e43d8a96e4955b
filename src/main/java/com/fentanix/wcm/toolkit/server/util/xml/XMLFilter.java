package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filters for WCM response DOM documents, used to remove documents and
 * folders from the returned object set.
 */
public class XMLFilter
{

  private XMLFilter()
  {
  }


  /*
  * Removes the folders whose classdesc/id differs (ignoring case) from
  * classId. Folders without a classdesc id are kept.
  */
  public static Document filterFoldersByClassId(Document docFolders, String classId) throws Exception
  {

    WcmDocumentImpl oXMLSubFolders =  new WcmDocumentImpl(docFolders);

    NodeList oWebSubFolders = oXMLSubFolders.getNodeList("/wcm:response/wcm:objectset/wcm:folder");
    Element objectSet = oXMLSubFolders.getElement("/wcm:response/wcm:objectset");
    for( int i=0; i < oWebSubFolders.getLength(); i++)
    {
        Node node = oWebSubFolders.item(i);
        Node nodeClassDesc = WcmXMLUtil.getChildElement((Element)node,"classdesc");
        Node nodeId = WcmXMLUtil.getChildElement((Element) nodeClassDesc,"id");
        // A folder is kept when it has no id element or no id text. A null classId removes every
        // folder that has an id, since equalsIgnoreCase(null) is false.
        if (nodeId != null) {
            String id =  WcmXMLUtil.getElementText((Element) nodeId);
            if (id != null){
                if (!id.equalsIgnoreCase(classId))
                    objectSet.removeChild(node);
            }
        }
    }
    
    return oXMLSubFolders.getThis();
  }


  /*
  * Remove the documents of type classId from doc.
  */

  public static void removeDocumentsByClassId(Document doc,String classId) throws Exception
  {
     // classId is quoted with toXPathLiteral so that quotes in it cannot end the literal early.
     // The = comparison is case-sensitive, and a null classId matches the text "null".
     XPathUtil.removeNodes(doc, new StringBuffer().append("//wcm:document[wcm:classdesc/wcm:id = ").append(toXPathLiteral(classId)).append("]").toString(), XPathUtil.WCM_NS);
  }

  /*
  * Quotes a value as an XPath 1.0 string literal, using concat() when it
  * contains both quote characters.
  */
  private static String toXPathLiteral(String value)
  {
    String text = String.valueOf(value);
    if (text.indexOf('\'') < 0)
      return "'" + text + "'";
    if (text.indexOf('"') < 0)
      return "\"" + text + "\"";
    // XPath 1.0 literals have no escape, so each single quote is emitted as its own double-quoted
    // piece. For example, a'b"c becomes concat('a',"'",'b"c').
    StringBuffer literal = new StringBuffer("concat(");
    int start = 0;
    int quote;
    while ((quote = text.indexOf('\'', start)) >= 0)
    {
      literal.append('\'').append(text.substring(start, quote)).append("',\"'\",");
      start = quote + 1;
    }
    literal.append('\'').append(text.substring(start)).append("')");
    return literal.toString();
  }

  /**
   * Xpath filter for Document mime-types
   *
   * @param doc
   *     Document to filter mime-type.
   * @param mimeTypes
   *     Filter attribute values
   * @throws Exception
   */
  public static void filterDocumentsByMimeTypes (final Document doc, final String[] mimeTypes) throws Exception
  {
    if (mimeTypes == null || mimeTypes.length == 0 || doc == null)
    {
      return;
    }

    // keep everything if the only mimeType is '*/*'
    if ((mimeTypes.length == 1) && (mimeTypes[0] != null) && (mimeTypes[0].equals("*/*")))
    {
      return;
    }

    // get object set
    Element objectset = (Element) XPathUtil.selectSingleNode(doc, "/wcm:response/wcm:objectset", XPathUtil.WCM_NS);

    // get documents
    List documents = XPathUtil.selectNodes(objectset, "wcm:document", XPathUtil.WCM_NS);
    // Only direct wcm:document children of the object set are filtered.
    int len = documents.size();

    Set validTypes = new HashSet();
    for (int i = 0; i < mimeTypes.length; i++)
    {
      validTypes.add(mimeTypes[i].toUpperCase());
    }

    // remove each document whose mime type is not present in mimeTypes[]
    for (int i = 0; i < len; i++)
    {
      Element docElement = (Element) documents.get(i);
      //get document MIME type and omit the case
      Node mimeTypeText = XPathUtil.selectSingleNode(docElement, "wcm:mimetype/text()", XPathUtil.WCM_NS);
      // A document without mimetype text gets null here, which is never in validTypes, so that
      // document is removed.
      String mimeType = (mimeTypeText == null) ? null : mimeTypeText.getNodeValue().toUpperCase();
      if (!validTypes.contains(mimeType))
      {
        objectset.removeChild(docElement);
      }

    }
  }
}
