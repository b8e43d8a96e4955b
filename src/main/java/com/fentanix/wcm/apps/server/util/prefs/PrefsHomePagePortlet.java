/*
 * Holds one portlet entry of a page layout: its title, placement, id and the id of the registered
 * portlet it uses. initialize reads these four values by key, and persist writes them back under
 * the same keys with element key portlet. getPortletsXML renders a list of them into one response
 * document through writePortletXML.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents an object in the list of portlets for a
 * particular page layout
 *
 */
public class PrefsHomePagePortlet extends WcmPrefsObject {
   private String title;
   private String placement;
   private String id;
   private String registerPortletId;

   protected void initialize() {
      title = (String)remove("title");
      placement = (String)remove("placement");
      id = (String)remove("id");
      registerPortletId = (String)remove("registerPortletId");
   }

   protected void persist() {
      put("title", title);
      put("placement", placement);
      put("id", id);
      put("registerPortletId", registerPortletId);
      setElementKey("portlet");
   }

   /**
    * Writes portlets as XML to a StringWriter
    */
   public String getPortletsXML(List portlets) throws Exception {
      // Uses only the given list, never this object's fields. A null list writes no count or
      // portlets element; otherwise count is the list size, so three portlets give count 3, and
      // every entry must be a PrefsHomePagePortlet or the cast throws.
      StringWriter sw = new StringWriter(512);
      sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
      sw.write("<objectset>\n");
      if (portlets != null) {
         sw.write("<count>" + portlets.size() + "</count>\n");
         sw.write("<portlets>\n");
         Iterator iter = portlets.iterator();
         while (iter.hasNext()) {
            PrefsHomePagePortlet p = (PrefsHomePagePortlet) iter.next();
            p.writePortletXML(sw);
         }
         sw.write("</portlets>\n");
      }
      sw.write("</objectset>\n");
      sw.write("</response>\n");
      return sw.toString();
   }

   /**
    * Write out an individual portlet
    */
   protected void writePortletXML(Writer sw) throws IOException {
      // Every field goes through encodeForXML, so characters such as < or & in a title cannot
      // break the surrounding markup.
      sw.write("<portlet>\n");
      sw.write("<id>" + WcmXMLUtil.encodeForXML(id) + "</id>\n");
      sw.write("<title>" + WcmXMLUtil.encodeForXML(title) + "</title>\n");
      sw.write("<placement>" + WcmXMLUtil.encodeForXML(placement) + "</placement>\n");
      sw.write("<registerportletid>" + WcmXMLUtil.encodeForXML(registerPortletId) + "</registerportletid>");
      sw.write("</portlet>\n");
   }

   public String getPlacement() {
      return placement;
   }

   public void setPlacement(String placement) {
      this.placement = placement;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }

   public void setRegisterPortletId(String id) {
      this.registerPortletId = id;
   }

   public String getRegisterPortletId() {
      return registerPortletId;
   }
}
