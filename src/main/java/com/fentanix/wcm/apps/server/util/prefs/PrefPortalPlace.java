package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An object representing home page properties for a given group, including
 * the list of pages and their properties
 */
public class PrefPortalPlace extends WcmPrefsObject {
   /**
    * Localized prefix for each group page description, followed by the role names.
    */
   private static final WcmString wsGroup = new WcmString("server.PrefPortalPlace.Group", "Group: ");

   private String id;
   private String title;
   private String lockDown;
   private String[] groupPageGroups;
   private List groupPageLayouts = new ArrayList();

   // AccessRoles are not stored in the object.
   private AccessRoles roles;

   /**
    * Stored keys differ from the field names: the title is read from "groupPageTitle" and the page
    * list from "groupPagePageList". A missing page list keeps the initial empty list.
    */
   protected void initialize() {
      id = (String)remove("id");
      title = (String)remove("groupPageTitle");
      lockDown = (String)remove("lockdown");
      groupPageGroups = (String[])remove("groupPageGroups");
      Object o = remove("groupPagePageList");
      if (o != null) {
         groupPageLayouts = (List)o;
      }
   }
   /**
    * These keys must match those read in initialize().
    */
   protected void persist() {
      put("id", id);
      put("groupPageTitle", title);
      put("lockdown", lockDown);
      put("groupPageGroups", groupPageGroups);
      put("groupPagePageList", groupPageLayouts);
      setElementKey("groupPage");
   }

   /**
    * This does a "deep" clone of all class data
    */
   public Object clone() throws CloneNotSupportedException {
      // Each page is cloned through PrefPortalPage.clone(), which copies its settings and portlets
      // too. Entries must be PrefPortalPage.
      PrefPortalPlace newGroupPages = (PrefPortalPlace)super.clone();

      List newList = new ArrayList(groupPageLayouts.size());
      for (int i=0;i < groupPageLayouts.size();i++) {
         PrefPortalPage item = (PrefPortalPage)groupPageLayouts.get(i);
         newList.add(item.clone());
      }
      newGroupPages.groupPageLayouts = newList;

      // A non-null array is copied even when it is empty.
      if (groupPageGroups != null) {
         String[] newAccessGroups = new String[groupPageGroups.length];
         for (int i=0;i < groupPageGroups.length;i++) {
            newAccessGroups[i] = groupPageGroups[i];
         }
         newGroupPages.groupPageGroups = newAccessGroups;
      }

      return newGroupPages;
   }


   /**
    * Writes group page lockdown preferences objects as XML.
    * Resolves the roles by name via the passed AccessRoles object.
    *
    * @param groups list of PrefPortalPlace objects
    * @param roles the list of possible roles, keyed by unique id
    */
   public String getXML(List groups, AccessRoles roles, Locale locale) throws Exception {
      // Only the arguments are used, not this object's fields. groups must not be null. An entry
      // that throws is left out so the rest still render, and count is the number of entries written.
      StringWriter sw = new StringWriter(512);
      StringWriter entries = new StringWriter(512);
      int count = 0;
      Iterator iter = groups.iterator();
      while (iter.hasNext()) {
         try {
            PrefPortalPlace rp = (PrefPortalPlace) iter.next();
            StringWriter one = new StringWriter(256);
            rp.writeGroupPageXML(one, roles, locale);
            entries.write(one.toString());
            count++;
         } catch (Exception ignore) {}
      }
      sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
      sw.write("<objectset>\n");
      sw.write("<count>" + count + "</count>\n");
      sw.write("<grouppages>\n");
      sw.write(entries.toString());
      sw.write("</grouppages>\n");
      sw.write("</objectset>\n");
      sw.write("</response>\n");
      return sw.toString();
   }

   /**
    * Writes a single group page object in XML format
    */
   protected void writeGroupPageXML(Writer sw, AccessRoles roles,
                                    Locale locale) throws IOException {
      // The description is the localized prefix plus the resolved role names, separated by commas.
      // For example, ids "r1" and "r2" give "Group: " + name(r1) + ", " + name(r2). With null or
      // empty groups only the prefix is written. roles is used only when there is at least one
      // group id.
      sw.write("<grouppage>\n");
      sw.write("<id>" + WcmXMLUtil.encodeForXML(id) + "</id>");
      sw.write("<title>" + WcmXMLUtil.encodeForXML(title) + "</title>\n");
      sw.write("<lockdown>" + lockDown + "</lockdown>");

      // create a string with all groups with access
      StringBuffer buf = new StringBuffer(200);
      if (groupPageGroups != null) {
         if (groupPageGroups.length > 0) {
            for (int i=0;i < groupPageGroups.length;i++) {
               if (buf.length() > 0) {
                  buf.append(", ");
               }
               buf.append(roles.getRoleName(groupPageGroups[i]));
            }
         }
      }
      sw.write("<description>" + WcmXMLUtil.encodeForXML(wsGroup.toString(locale) + buf) + "</description>\n");

      sw.write("</grouppage>\n");
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }


   public String getLockDown() {
      return lockDown;
   }

   public void setLockDown(String lockDown) {
      this.lockDown = lockDown;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }


   public String[] getPlaces() {
      return groupPageGroups;
   }

   public void setPlaces(String[] groups) {
      this.groupPageGroups = groups;
   }

   public List getPlacePageList() {
      return groupPageLayouts;
   }

   public void setPlacePageList(List layouts) {
      groupPageLayouts = layouts;
   }
}
