/*
 * Holds one home page's id, label, description, lockdown flag, access role ids, layout settings
 * and portlet list as a prefs object. initialize pulls each value out of the inherited store by
 * key, and persist puts each one back under the same key, so a key renamed in one method must be
 * renamed in the other. clone gives a copy whose settings, role array and portlets can change
 * without touching the source. getXML wraps a list of pages in one response document.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A general class for representing a single home page.  A homepage is just
 * a layout with some settings.
 */
public class PrefPortalPage extends WcmPrefsObject {
   private String id = null;
   private String label;
   private String description;
   private String lockdown;

   private String[] accessRoles;
   /**
    * The settings object and portlet list start out empty, so a page loaded without those entries
    * still has both; initialize replaces them only when a value is stored, while the strings and
    * accessRoles become null when their key is absent.
    */
   private PrefsHomePageSettings groupPageSettings = new PrefsHomePageSettings();
   private List groupPagePortletsList = new ArrayList();

   protected void initialize() {
      id = (String)remove("id");
      label = (String)remove("label");
      description = (String)remove("description");
      lockdown = (String)remove("lockdown");
      // The stored value is held in o and cast only after the null check, so the field keeps its
      // default when nothing is stored; a value of another type fails with ClassCastException.
      Object o = remove("homepagesettings");
      accessRoles = (String[])remove("accessRoles");
      if (o != null) {
         groupPageSettings = (PrefsHomePageSettings)o;
      }
      o = remove("homepageportletslist");
      if (o != null) {
         groupPagePortletsList = (List)o;
      }
   }
   protected void persist() {
      put("id", id);
      put("label", label);
      put("description", description);
      put("lockdown", lockdown);
      put("homepagesettings", groupPageSettings);
      put("homepageportletslist", groupPagePortletsList);
      put("accessRoles", accessRoles);
      setElementKey("MultiHomePages");
   }

   /**
    * This does a "deep" clone of all class data
    */
   public Object clone() throws CloneNotSupportedException {
      PrefPortalPage newHomePages = (PrefPortalPage)super.clone();

      newHomePages.groupPageSettings = (PrefsHomePageSettings)groupPageSettings.clone();
      
      // super.clone copied references only, so the role array is copied here; a null or empty
      // array is left shared with the source.
      if ((accessRoles != null) && (accessRoles.length > 0)) {
         String[] newAccessGroups = new String[accessRoles.length];
         for (int i=0;i < accessRoles.length;i++) {
            newAccessGroups[i] = accessRoles[i];
         }
         newHomePages.accessRoles = newAccessGroups;
      }

      // Each list entry must be a PrefsHomePagePortlet and is cloned one by one, so both the
      // copy's list and its portlets are new objects.
      List newList = new ArrayList(groupPagePortletsList.size());
      for (int i=0;i < groupPagePortletsList.size();i++) {
         PrefsHomePagePortlet item = (PrefsHomePagePortlet)groupPagePortletsList.get(i);
         newList.add(item.clone());
      }
      newHomePages.groupPagePortletsList = newList;

      return newHomePages;
   }


   /**
    * Writes group page layout preferences objects as XML
    */
   public static String getXML(List homePages) throws Exception {
      StringWriter sw = new StringWriter(512);
      sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
      sw.write("<objectset>\n");
      // A null list yields only the response and objectset elements, with no count; an empty list
      // yields count 0 and an empty homepages element. For two pages, count is 2 and each page
      // writes itself through the inherited writeXML.
      if (homePages != null) {
         sw.write("<count>" + homePages.size() + "</count>\n");
         sw.write("<homepages>\n");
         Iterator iter = homePages.iterator();
         while (iter.hasNext()) {
            PrefPortalPage p = (PrefPortalPage) iter.next();
            p.writeXML(sw);
         }
         sw.write("</homepages>\n");
      }
      sw.write("</objectset>\n");
      sw.write("</response>\n");
      return sw.toString();
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }


   public void setLockdown(String lockdown) {
      this.lockdown = lockdown;
   }

   public String getLockdown() {
      return lockdown;
   }

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
     this.label = label;
   }


   public PrefsHomePageSettings getPageSettings() {
      return groupPageSettings;
   }

   public void setPageSettings(PrefsHomePageSettings settings) {
      groupPageSettings = settings;
   }

   /**
    * Returns the live list, so adding or removing portlets through it changes this page.
    */
   public List getPagePortletsList() {
      return groupPagePortletsList;
   }

   public void setPagePortletsList(List layouts) {
      groupPagePortletsList = layouts;
   }

   public String[] getAccessRoles() {
      return accessRoles;
   }

   public void setAccessRoles(String[] accessRoles) {
      this.accessRoles = accessRoles;
   }
}
