package com.fentanix.wcm.apps.server.util.webdav.util;

import com.fentanix.api.util.Id;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *  Helper Class 
 *  Create specific DOM Elements
 */
public class WebDAVXMLUtil {
  /**
   * this stands for the DAV: Namespace
   */
  public static final String DAV_NAMESPACE = "D:";
  /**
   * Constant representing the W3C namespace prefix (M:)
   */
  public static final String W3C_NAMESPACE = "M:";

  /**
   * Private constructor to prevent instantiation.
   */
  private WebDAVXMLUtil() {
  }

  /**
   * creates a new XML Document with a multistatus element as root 
   * 
   * @return the created Document
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   */  
  public static Document getMultiStatusElement()
    throws IOException, SAXException, ParserConfigurationException {
    String theXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    theXML = theXML + "\n";
    // The D: and M: prefixes are declared on the root. Elements that the add* helpers append under
    // this root rely on these declarations for their prefixed names.
    theXML = theXML + "<D:multistatus xmlns:D=\"DAV:\" xmlns:M=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">";
    theXML = theXML + "\n";
    theXML = theXML + "</D:multistatus>";

    // The string is parsed into a DOM so callers can append D:response children to the root
    // element.
    return WcmXMLUtil.getDocumentFromString(theXML);
  }

   /**
   * creates a new XML Document with a prop element as root describing an exclusive write lock
   * 
   * @param depth for this resource
   * @param lockToken the lock token, omitted if null, empty or the zero id
   * @param owner of the lock, info from the request
   * @param timeout how long does the lock lasts, omitted if not positive
   * @param hrefState whether the owner is wrapped in an href element
   * @return the created Document
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  public static Document getLockResponseElement(int depth, Id lockToken, String owner, int timeout, boolean hrefState)
    throws IOException, SAXException, ParserConfigurationException {
    // The response is built as text and then parsed, so any unescaped markup reaching this string
    // makes the parse fail with a SAXException.
    String theXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    theXML = theXML + "\n";
    theXML = theXML + "<D:prop xmlns:D=\"DAV:\">";
    theXML = theXML + "\n";
    theXML = theXML + "<D:lockdiscovery>";
    theXML = theXML + "\n";
    theXML = theXML + "<D:activelock>";
    theXML = theXML + "\n";
    theXML = theXML + "<D:locktype><D:write/></D:locktype>";
    theXML = theXML + "\n";
    theXML = theXML + "<D:lockscope><D:exclusive/></D:lockscope>";
    theXML = theXML + "\n";
	// Depth is written as the plain int, e.g. 0 gives <D:depth>0</D:depth>.
	theXML = theXML + "<D:depth>" + depth + "</D:depth>";
    theXML = theXML + "\n";	
    theXML = theXML + "<D:owner>";
    // hrefState only decides the wrapper; the owner text is escaped in both cases.
    if (hrefState) {
      theXML = theXML + "<href>";
    }
    theXML = theXML + escapeXmlText(owner);
    if (hrefState) {
      theXML = theXML + "</href>";
    }
    theXML = theXML + "</D:owner>";
    theXML = theXML + "\n";
	// Zero or negative omits the element; 3600 gives <D:timeout>Second-3600</D:timeout>.
	if (timeout > 0) {
      theXML = theXML + "<D:timeout>Second-" + timeout + "</D:timeout>";  
      theXML = theXML + "\n";
	}

	// The null test must come first, because the other two tests call methods on lockToken. A
	// token that is empty or equals Id.ZERO_ID is left out of the response.
	if ((lockToken != null) && (!lockToken.toString().equals(""))  && lockToken.compareTo(Id.ZERO_ID) != 0) {
      theXML = theXML + "<D:locktoken><D:href>opaquelocktoken:" + lockToken.toString() + "</D:href></D:locktoken>";
      theXML = theXML + "\n";
    }

    theXML = theXML + "</D:activelock>";
    theXML = theXML + "\n";
    theXML = theXML + "</D:lockdiscovery>";
    theXML = theXML + "\n";
    theXML = theXML + "</D:prop>";

    return WcmXMLUtil.getDocumentFromString(theXML);
  }    

  /**
   * Escapes the characters that have a special meaning in XML character data
   * @param text String
   * @return String the escaped text
   */
  private static String escapeXmlText(String text) {
    // String.valueOf turns a null owner into the text "null" instead of throwing.
    String value = String.valueOf(text);
    // Capacity starts at the input length and grows as entities expand, e.g. "a&b" (3 chars)
    // becomes "a&amp;b" (7 chars).
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        // Quotes are escaped as well, so the result also fits inside a quoted attribute value.
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Adds a new element <D:response> to the passed <code>parent</code> element
   * @param parent Element
   */
  public static Element addResponseElement(Element parent) 
    throws Exception{
    // These helpers write names with an explicit D: prefix, so they are meant for documents whose
    // root declares D:, as getMultiStatusElement does.
    return WcmXMLUtil.addChildElement(parent, "D:response");
  }

  /**
   * Adds a new element <D:response> containing <code>Text</code> to the passed <code>parent</code> element
   * @param parent Element
   * @param Text String
   */
  public static Element addResponseElement(Element parent, String Text) 
    throws Exception{
    return WcmXMLUtil.addChildElement(parent, "D:response", Text);
  }  
  
  /**
   * Adds a new element <D:href> to the passed <code>parent</code> element
   * @param parent Element The parent of the new <D:href> element
   */
  public static Element addHrefElement(Element parent)
    throws Exception {
    return WcmXMLUtil.addChildElement(parent, "D:href");
  }

  /**
   * Adds a new element <D:href> to the passed <code>parent</code> element
   * The new element contains the <code>text</code> 
   * @param parent Element The parent of the new <D:href> element
   * @param text Type: String The text to be contained within the new <D:href> element
   */
  public static Element addHrefElement(Element parent, String text)
    throws Exception {
    return WcmXMLUtil.addChildElement(parent, "D:href", text);
  }
  
  /**
   * Adds a new element <D:propstat> to the passed <code>parent</code> element
   * @param parent Element The parent of the new <D:propstat> element
   */
  public static Element addPropStatElement(Element parent)
    throws Exception {
    return WcmXMLUtil.addChildElement(parent, "D:propstat");
  }
  
  /**
   * Adds a new element <D:propstat> to the passed <code>parent</code> element
   * The new element contains the <code>text</code> 
   * @param parent Element The parent of the new <D:propstat> element
   * @param text Type: String The text to be contained within the new <D:propstat> element
   */
  public static Element addPropStatElement(Element parent, String text)
    throws Exception {
    return WcmXMLUtil.addChildElement(parent, "D:propstat", text);
  }

  /**
   * Adds a new element <D:prop> to the passed <code>parent</code> element
   * @param parent Element The parent of the new <D:prop> element
   */
  public static Element addPropElement(Element parent)
    throws Exception {
    return WcmXMLUtil.addChildElement(parent, "D:prop");
  } 
  
  /**
   * Adds a new element <D:prop> to the passed <code>parent</code> element
   * The new element contains the <code>text</code> 
   * @param parent Element The parent of the new <D:prop> element
   * @param text Type: String The text to be contained within the new <D:prop> element
   */
  public static Element addPropElement(Element parent, String text)
    throws Exception {
    return WcmXMLUtil.addChildElement(parent, "D:prop", text);
  }  
  
  /**
   * Adds a new element <D:displayname> to the passed <code>parent</code> element
   * The new element contains the <code>text</code> 
   * @param parent Element The parent of the new <D:displayname> element
   * @param text String The text to be contained within the new <D:displayname> element
   */
  public static Element addDisplayNameElement(Element parent, String text) {
    return WcmXMLUtil.addChildElement(parent, "D:displayname", text);
  }
  
  
  /**
   * @param parent Element
   * @param text String
   */
  public static Element addStatusElement(Element parent, String text) {
    return WcmXMLUtil.addChildElement(parent, "D:status", text);
  }
  
  /**
   * @param parent Element
   * @param text String
   */
  public static Element addIsCollectionElement(Element parent, String text) {
    return WcmXMLUtil.addChildElement(parent, "D:iscollection", text);
  }
  
  /**
   * @param parent Element
   * @param text String
   */
  public static Element addIsRootElement(Element parent, String text) {
    return WcmXMLUtil.addChildElement(parent, "D:isroot", text);
  }  
  
  /**
   * @param parent Element
   */
  public static Element addResourceTypeElement(Element parent) {
    return WcmXMLUtil.addChildElement(parent, "D:resourcetype");
  }    

  /**
   * Adds a child element in the DAV: namespace
   * @param parent Element
   * @param Childname String name without prefix
   * @param text String
   */
  public static Element addChildElement(Element parent, String Childname, String text) {
    // Childname must come without a prefix, because "D:" is prepended here; passing "D:href" would
    // yield "D:D:href".
    return WcmXMLUtil.addChildElement(parent, "D:" + Childname, text);
  }  
  
 /**
   * Adds a child element in the DAV: namespace
   * @param parent Element
   * @param Childname String name without prefix
   */
  public static Element addChildElement(Element parent, String Childname) {
    // Same rule as above: give the bare local name.
    return WcmXMLUtil.addChildElement(parent, "D:" + Childname);
  }
}
