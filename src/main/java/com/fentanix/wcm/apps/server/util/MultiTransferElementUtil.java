package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * MultiTransferElementUtil is a collection of helper methods for handling
 * multiple content elements of a document.
 */
public class MultiTransferElementUtil {

  /**
   * a set of WCM strings used in this class
   */
  public static final WcmString wsFileNameTitle = new WcmString("server.MultiTransferElementUtil.fileNameTitle", "File Name");
  public static final WcmString wsFileName = new WcmString("server.MultiTransferElementUtil.fileName", "FileName");
  public static final WcmString wsContentSizeTitle =
  new WcmString("server.MultiTransferElementUtil.contentSizeTitle", "Content Size");
  public static final WcmString wsContentSize =
  new WcmString("server.MultiTransferElementUtil.contentSize", "ContentSize");
  public static final WcmString wsIdTitle = new WcmString("server.MultiTransferElementUtil.idTitle", "Id");
  public static final WcmString wsId = new WcmString("server.MultiTransferElementUtil.id", "id");


  /**
   * This is the WcmAuthoringDataProvider which accepts the requests and
   * then relays them to the FileNet APIs.
   *
   * @see WcmAuthoringDataProvider
   */
  protected WcmAuthoringDataProvider adp;

  /**
   * The current locale of the session.
   */
  protected Locale locale;

  /**
   * A Filenet session object.
   */
  private Session session;

  /**
   * This constructor should never be called by itself.
   */
  private MultiTransferElementUtil() {
  };

  /**
   * This constructor is used to inject an instance of WcmAuthoringDataProvider into this object.
   * It also takes the current locale stored in the session.  The WcmAuthoringDataProvider instance
   * is used to make Filenet API calls through.  the locale is used to translate localizable
   * strings.
   *
   * @param adp The WcmAuthoringDataProvider class which communicates with the FileNet APIs
   * @param locale The current locale stored in the session.
   */
  public MultiTransferElementUtil(WcmAuthoringDataProvider adp, Locale locale){
    this.adp = adp;
    this.locale = locale;
  }

  /**
   * Parses out a document id from a string.
   *
   * @param value The value string to parse
   * @return The parsed document id
   */
  public static String parseDocumetId(String value) {
    int pos = value.indexOf(":");
    if (pos != -1) {
      return value.substring(0, pos);
    }
    return null;
  }

  /**
   * This parses out an element number from a string.  String is valued as documentid:elementnumber
   *
   * @param value The string to parse out the elementnumber
   * @return the parsed elementnumber
   */
  public static String parseElementNumber(String value) {
    int pos = value.indexOf(":");
    if (pos != -1) {
      return value.substring(pos+1);
    }
    return null;
  }

  /**
   * This method goes through an array of values in the http servlet request to
   * parse out the element numbers for each returned value.
   *
   * @param request The Http Servlet request which passes in the values to parse
   * @param propertyName The name of the property to retrieve from the servlet
   *
   * @return the element numbers of each incoming variable name/value set
   */
  public static String[] getParameterValues(HttpServletRequest request, String propertyName) {
    String[] values = request.getParameterValues(propertyName);
    if (values != null && values.length > 0) {
      String[] returnValues = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        returnValues[i] = MultiTransferElementUtil.parseElementNumber(values[i]);
      }
      return returnValues;
    }
    return null;
  }

  /**
   * This method creates the xml that holds the response data that goes back to the applet to
   * load the checkbox table.
   *
   * @param transportStreamList a list containing the transportinputstreams returned from the
   * fetchcontent.  This contains information regarding the meta-data for the content (such as
   * mimetype, filesize, filename, etc).
   * @param objectStoreName the name of the current objectstore
   * @param documentId the id of the document associated with the content
   * @return a string containing the complete response xml for the applet.
   */
  public String getXML(List transportStreamList, String objectStoreName, String documentId) throws java.lang.Exception {
    StringWriter sw = new StringWriter(512);
    sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
    sw.write("<objectset>\n");

    sw.write("<count>" + transportStreamList.size() + "</count>\n");

    Iterator iter = transportStreamList.iterator();
    while(iter.hasNext()) {
      try {
        TransportInputStream tis = (TransportInputStream)iter.next();
        int index = tis.getContentElement();
        long contentSize = tis.getContentSize();
        String mimeType = tis.getMimeType();
        String fileName = tis.getFilename();

        sw.write("<document>\n");
        sw.write("<mimetype>" + mimeType + "</mimetype>\n");
        sw.write("<id>" + documentId + "</id>\n");
        sw.write("<element>" + index + "</element>");
        sw.write("<objectstore>");
        sw.write("<id>" + objectStoreName + "</id>");
        sw.write("<name>" + objectStoreName + "</name>");
        sw.write("</objectstore>");
        sw.write("<properties>\n");
        writePropertyXML(sw, wsFileNameTitle.toString(locale), wsFileName.toString(locale), "8", WcmEncodingUtil.encodeLabel(fileName));
        writePropertyXML(sw, wsContentSizeTitle.toString(locale), wsContentSize.toString(locale), "8", "" + (contentSize / 1024) + " k");
        sw.write("</properties>\n");
        sw.write("</document>\n");
      } catch(Exception ex) {
        // ignore
      }
    }
    sw.write("</objectset>\n");
    sw.write("</response>\n");

    return sw.toString();
  }

  /**
   * This method creates the xml that holds each set of data for a particular property.
   *
   * @param sw a stringwriter that holds the complete data xml
   * @param name the full name of the property
   * @param symname the symbolic name of the property
   * @param objectType the object type of the property
   * @param value the value that is passed back to the applet
   */
  protected void writePropertyXML(StringWriter sw, String name, String symname, String objectType, String value) throws java.lang.Exception {
    sw.write("<property>\n");
    sw.write("<name>" + name + "</name>\n");
    sw.write("<symname>" + symname + "</symname>\n");
    sw.write("<value>" + value + "</value>\n");
    sw.write("<datatype>" + objectType + "</datatype>\n");
    sw.write("</property>\n");
  }

  /**
   * This method removes the selected content elements from the document.
   *
   * @param ids a list of the element sequence numbers that should be removed.
   * @param objectStoreName the name of the object store
   * @param documentId the document id
   * @param resvId the reservation id number
   */
  public void deleteContent(String[] ids, String objectStoreName, String documentId, String resvId) throws java.lang.Exception {
    // remove from back
    if (ids != null && ids.length > 0) {
      for (int i = ids.length ; i > 0; i--) {
        adp.deleteDocumentElement(objectStoreName, documentId, BaseObject.TYPE_DOCUMENT, Integer.parseInt(ids[i - 1]));
      }
    }
  }

}
