/*
 * Describes one portlet that can be placed on a page: a localizable title and description, a
 * servlet, an image URL and an id. initialize and persist map these to stored values by key.
 * getPortletsXML turns a list of them into a response, resolving each title and description for
 * the given locale.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Information about each registered portlet in the portal portlets list.
 */
public class PrefsRegisteredPortlet extends WcmPrefsObject {
   private PrefsLabel title;
   private PrefsLabel description;
   private String portletServlet;
   private String imageURL;

   private String id;

   protected void initialize() {
      // Title and description are held as PrefsLabel values through convertToPrefsLabel;
      // getPortletsXML later calls getResource on each, so both must be non-null for a portlet to
      // be rendered.
      title = convertToPrefsLabel(remove("title"));
      description = convertToPrefsLabel(remove("description"));
      portletServlet = (String)remove("portletServlet");
      imageURL = (String)remove("imageURL");
      // A missing image URL becomes an empty string, so persist stores an empty string rather than
      // null.
      if (imageURL == null) {
         imageURL = "";
      }
      id = (String)remove("id");
   }

   protected void persist() {
      put("title", title);
      put("portletServlet", portletServlet);
      put("imageURL", imageURL);
      put("description", description);
      put("id", id);
      setElementKey("portlet");
   }

   /**
    * Writes portlets as XML to a StringWriter. Takes a locale in
    * order to resolve the description and title.
    */
   public static String getPortletsXML(List portlets, Locale locale) throws Exception {
      StringWriter sw = new StringWriter(512);
      sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
      sw.write("<objectset>\n");
      // Unlike the other list writers here, portlets is not checked for null, so a null list
      // throws. Count is the list size, for example 4 for four portlets, and the fields are read
      // directly from each entry.
      sw.write("<count>" + portlets.size() + "</count>\n");
      sw.write("<portlets>\n");
      Iterator iter = portlets.iterator();
      while (iter.hasNext()) {
         PrefsRegisteredPortlet rp = (PrefsRegisteredPortlet) iter.next();
         sw.write("<portlet>\n");
         sw.write("<id>" + WcmXMLUtil.encodeForXML(rp.id) + "</id>\n");
         sw.write("<title>" + WcmXMLUtil.encodeForXML(rp.title.getResource(locale)) + "</title>\n");
         sw.write("<portletServlet>" + WcmXMLUtil.encodeForXML(rp.portletServlet) + "</portletServlet>\n");
         sw.write("<imageURL>" + WcmXMLUtil.encodeForXML(rp.imageURL) + "</imageURL>\n");
         sw.write("<description>" + WcmXMLUtil.encodeForXML(rp.description.getResource(locale)) + "</description>\n");
         sw.write("</portlet>\n");
      }
      sw.write("</portlets>\n");
      sw.write("</objectset>\n");
      sw.write("</response>\n");
      return sw.toString();
   }
   
   public PrefsLabel getDescription() {
      return description;
   }
   
   public void setDescription(PrefsLabel description) {
      this.description = description;
   }

   public PrefsLabel getTitle() {
      return title;
   }
   
   public void setTitle(PrefsLabel title) {
      this.title = title;
   }


   public String getPortletServlet() {
      return portletServlet;
   }

   public void setPortletServlet(String portletServlet) {
      this.portletServlet = portletServlet;
   }


   public void setImageURL(String imageURL) {
      this.imageURL = imageURL;
   }

   public String getImageURL() {
      return imageURL;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }
}
