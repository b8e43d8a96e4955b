/*
 * Builds and edits the XML documents that a record-management folder browser passes around, and
 * produces the XML-wrapped query statements that fetch those folders. The DOM helpers each wrap a
 * response document in WcmDocumentImpl, find `folder` elements under `/wcm:response/wcm:objectset`
 * by XPath (usually keyed on their `id` child), and then remove, clone, mark, count or read them.
 * The query builders chain together: prepareFolderSQLStatement and
 * prepareFolderContentSQLStatement embed preparePropertyStatement and one prepareWhereClause
 * overload, which share the COMMON_QUERY and VOLUME_QUERY filters.
 * getClassifications(WcmNavigationDataProvider, ...) links both halves by running a built
 * statement and merging the result with an existing document through copyClassifications. Request
 * helpers turn servlet parameters into id lists and a follow-up URL.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.BaseTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and shared constant query fragments, so it has no per-instance state
 * and calls do not depend on each other's order.
 */
public class WPRMUtil {
   // object id for record management location container
   protected static final String LOCATION_CONTAINER = "{52D3316D-0428-409F-BEAB-0A9237E73AB6}";
   /**
    * Base filter for ordinary containers: visible, not deleted, not inactive, and either never
    * closed or closed and then reopened. The trailing space keeps it apart from the text that
    * callers append after it.
    */
   protected static final String COMMON_QUERY =  
      "(IsHiddenContainer = false) and " +
      "(isDeleted = false) and " +
      "(Inactive = false) and " + "(DateClosed is null OR (DateClosed is not null AND ReOpenedDate is not null)) ";
   /**
    * Same filter as COMMON_QUERY without the Inactive test; the where-clause builders apply it
    * only to the volume container types.
    */
   protected static final String VOLUME_QUERY =  
      "(IsHiddenContainer = false) and " +
      "(isDeleted = false) and " + "(DateClosed is null OR (DateClosed is not null AND ReOpenedDate is not null)) ";
   /**
    * Get the empty DOM object
    */
   public static Document getEmptyDOMObject() throws Exception {
      // Returns a response with an empty objectset and a zero count, so callers get a document
      // with the usual root path instead of null.
      return WcmXMLUtil.getDocumentFromString("<?xml version='1.0'?>\n" +
                                                  "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
                                                  "<objectset><count>0</count></objectset>\n" +
                                                  "</response>\n");
   }
   
   /**
    * Remove folders from the DOM object
    */
   public static Document removeFolder(List folderList, Document domFolder) throws Exception {
      WcmDocumentImpl srcFolder = new WcmDocumentImpl(domFolder);
      // If the objectset is missing, the loop condition stops at once and the document comes back
      // unchanged.
      Element objectset = srcFolder.getElement("/wcm:response/wcm:objectset" );
      for (int i = 0; objectset != null && i < folderList.size(); i++) {
         String folderId = (String) folderList.get(i);
         // Null or empty ids are skipped rather than used to build an XPath that matches nothing.
         if (folderId != null && folderId.length() > 0) {
            // Matches a folder whose `id` child equals the given id. Only the first match is
            // removed, so duplicate ids in the document leave the others in place.
            Element folder = srcFolder.getElement(new StringBuffer()
               .append("/wcm:response/wcm:objectset/wcm:folder[wcm:id='")
               .append(folderId)
               .append("']")
               .toString());
            if (folder != null) {
               // The folder is a direct child of objectset because of the XPath above, so
               // removeChild on objectset applies to it.
               objectset.removeChild(folder);
            }
         }
      }
	  
	  return srcFolder.getThis();	  
   }
   
   
   /**
    * Find location container folder object
    */
   public static String findLocationContainer(Document domFolder) throws Exception {
      WcmDocumentImpl srcFolder = new WcmDocumentImpl(domFolder);
      // Picks the first folder whose class description id equals LOCATION_CONTAINER.
      Element folder = srcFolder.getElement("/wcm:response/wcm:objectset/wcm:folder[wcm:classdesc/wcm:id='"+LOCATION_CONTAINER+"']" );
      if (folder != null) {
         // Returns the text of that folder's `id` child, or null when no folder has that class.
         return WcmXMLUtil.getChildElementText(folder, "id") ;
      }
      return null;
   }
   
   
   /**
    * Remove a folder from the DOM object
    */
   public static Document removeFolder(String id, Document domFolder) throws Exception {
      WcmDocumentImpl srcFolder = new WcmDocumentImpl(domFolder);
      // Unlike the list overload, this one does not check objectset for null before the removal
      // further down.
      Element objectset = srcFolder.getElement("/wcm:response/wcm:objectset" );
      if (id != null && id.length() > 0) {
         // Same id-based lookup as the list overload, done for a single id; null or empty ids
         // leave the document as it was.
         Element folder = srcFolder.getElement(new StringBuffer()
            .append("/wcm:response/wcm:objectset/wcm:folder[wcm:id='")
            .append(id)
            .append("']")
            .toString());
         if (folder != null) {
             objectset.removeChild(folder);
         }
      }
	  
	  return srcFolder.getThis();	  
   }
   
   /**
    * Copy selected folders into destination DOM Object
    */
   public static Document copySelectedFolders(List folderList, Document domDest, Document domSource) throws Exception {
      WcmDocumentImpl srcFolders = new WcmDocumentImpl(domSource);
      WcmDocumentImpl dstFolders = new WcmDocumentImpl(domDest);
      // New folders are appended here, so a destination without an objectset receives nothing.
      Element objectset = dstFolders.getElement("/wcm:response/wcm:objectset" );
      for (int i = 0; objectset != null && i < folderList.size(); i++) {
         String folderId = (String) folderList.get(i);
         if (folderId != null && folderId.length() > 0) {
            Element dstFolder = dstFolders.getElement(new StringBuffer()
               .append("/wcm:response/wcm:objectset/wcm:folder[wcm:id='")
               .append(folderId)
               .append("']")
               .toString());
            // Ids already present in the destination are skipped, so repeated calls never add
            // duplicate folders.
            if (dstFolder == null) {
               Element folder = srcFolders.getElement(new StringBuffer()
                  .append("/wcm:response/wcm:objectset/wcm:folder[wcm:id='")
                  .append(folderId)
                  .append("']")
                  .toString());
			   
               if (folder != null) {
                  // The source folder belongs to another Document, so it is deep-copied into the
                  // destination with importNode. Appending it directly would be rejected by the
                  // DOM with a wrong-document error.
                  Node clonedFolder = dstFolders.getThis().importNode(folder, true);
                  objectset.appendChild(clonedFolder);
               }
            }
         }
      }
	  
	  return dstFolders.getThis();	  
   }
   
   
   /**
    * Mark selected folders in the source DOM Object
    */
   public static Document markSelectedFolders(List folderList, Document domSource, boolean on) throws Exception {
      // The value written into the `selected` property: "1" when on is true, "0" otherwise.
      String checkBoxValue = "1";
      if (!on) {
         checkBoxValue = "0";
      }
      WcmDocumentImpl srcFolders = new WcmDocumentImpl(domSource);
      for (int i = 0; i < folderList.size(); i++) {
         String folderId = (String) folderList.get(i);
         if (folderId != null && folderId.length() > 0) {
            Element folder = srcFolders.getElement(new StringBuffer()
               .append("/wcm:response/wcm:objectset/wcm:folder[wcm:id='")
               .append(folderId)
               .append("']")
               .toString());
            if (folder != null) {
               // A folder without a `properties` child is left untouched, because there is nowhere
               // to add the property.
               Element properties = WcmXMLUtil.getChildElement(folder, "properties");
               if (properties != null) {
                  // The descendant path (`//`) finds a `selected` property at any depth under the
                  // folder, not only in its direct `properties` child.
                  Element property = srcFolders.getElement(new StringBuffer()
                     .append("//wcm:folder[wcm:id='")
                     .append(folderId)
                     .append("']//wcm:property[wcm:symname='selected']")
                     .toString());
				   
                  // Builds a full property with symname, value and datatype children so it has the
                  // same shape as the other properties in the response.
                  if (property == null) { // add new property
                     property = srcFolders.createChildElement(properties, "property");

                     Element symname = srcFolders.createChildElement(property, "symname");
                     WcmXMLUtil.setElementText(symname, "selected");
					  
                     Element value = srcFolders.createChildElement(property, "value");
                     WcmXMLUtil.setElementText(value, checkBoxValue);
					  
                     Element datatype = srcFolders.createChildElement(property, "datatype");
                     WcmXMLUtil.setElementText(datatype, "8");
                  }
                  else { // update the checkbox value
                     // An existing property has its value replaced, or gains a value if it had
                     // none. Either way the result holds exactly the new checkbox value.
                     Element value = WcmXMLUtil.getChildElement(property, "value");
                     if (value == null) {
                        value = srcFolders.createChildElement(property, "value");
                        WcmXMLUtil.setElementText(value, checkBoxValue);
                     }
                     else {
                        WcmXMLUtil.setElementText(value, checkBoxValue);
                     }
                  }
               }
            }
         }
      }
	  
	  return srcFolders.getThis();	  
   }
   
   /**
    * Get event handler's method for the user interface filter
    */ 
   public static Method getMethod(Object ui, String methodName, Class[] parameters) {
      try {
         // getDeclaredMethod looks only at methods declared on the object's runtime class,
         // whatever their access, and not at inherited ones. A method defined only in a superclass
         // therefore returns null here.
         return ui.getClass().getDeclaredMethod(methodName, parameters);
      }
      catch (NoSuchMethodException nsme) {
         return null ;
      }
   }   
   
   /**
    * Create the targetUrl for the next popup window
    */ 
   public static String constructTargetUrl(HttpServletRequest request) throws Exception {
      // Returns null when there is no target URL. Otherwise it returns the target with every other
      // request parameter appended as a query string.
      String targetUrl = request.getParameter("targetUrl");
      // Appending a null Object to a StringBuffer produces the text "null", so a parameter whose
      // literal value is "null" counts as absent, just like a missing or empty one.
      if (targetUrl == null || targetUrl.equals("") || targetUrl.equals(new StringBuffer().append("").append((Object) null).toString())) {
         targetUrl = null;
      }
      else {
         // Decides whether the first appended pair needs "?" or "&". Example: "page.jsp" with
         // parameters a=1 and b=x y becomes "page.jsp?a=1&b=x+y", and "page.jsp?m=2" becomes
         // "page.jsp?m=2&a=1&b=x+y".
         boolean noneYet = (targetUrl.indexOf("?") < 0) ? true : false;
         Enumeration e = request.getParameterNames();
         while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // The event routing parameters and targetUrl itself are not forwarded. Every other
            // parameter name is appended once, using its first value.
            if (key != null && 
               !key.equals("eventTarget") &&
               !key.equals("eventName") &&
               !key.equals("targetUrl")) {
               if (noneYet) {
                  targetUrl = new StringBuffer().append(targetUrl).append("?").toString();
                  noneYet = false;
               }
               else {
                  targetUrl = new StringBuffer().append(targetUrl).append("&").toString();
               }
               // Values are URL-encoded with the single-argument URLEncoder.encode, which uses the
               // platform default charset. Names are appended as they are.
               targetUrl = new StringBuffer()
                  .append(targetUrl)
                  .append(key)
                  .append("=")
                  .append(URLEncoder.encode(request.getParameter(key)))
                  .toString();
            }
         }
      }
      return targetUrl;    
   }
   
   /**
    * Escape markup characters for embedding text in the XML request
    */
   protected static String escapeXmlText(String s) {
      // Null passes through, so callers can apply this before a null check of their own.
      if (s == null) {
         return null;
      }
      // Ampersands are replaced first so that the "&" in "&lt;" and "&gt;" is not escaped again.
      // Example: "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are because the text goes
      // into element content.
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
   
   /**
    * Prepare property statement
    */
   protected static String preparePropertyStatement(String prefix, String[] props) {
      // Always starts with IsHiddenContainer, then each of props, all prefixed with the alias.
      // Example: prefix "d", props {"A","B"} gives "d.IsHiddenContainer, d.A, d.B ".
      StringBuffer result = new StringBuffer(200);
      // A comma follows IsHiddenContainer only when more properties come after it. The last item
      // always ends in a space so the caller can append "FROM" directly.
      result.append(new StringBuffer()
                       .append(prefix)
                       .append(".")
                       .append("IsHiddenContainer")
                       .append(((props != null && props.length > 0) ? ", " : " "))
                       .toString());      
      // A null or empty props array leaves just "d.IsHiddenContainer ".
      for (int i = 0; props != null && i < props.length; i++) {
         result.append(new StringBuffer()
                          .append(prefix)
                          .append(".")
                          .append(props[i])
                          .append(((i+1 < props.length) ? ", " : " "))
                          .toString());
      }
      return result.toString();
   }
   
   /**
    * Prepare where clause
    */
   protected static String prepareWhereClause(String prefix, String[] folderIds, int entityType) {
      // Produces ((COMMON_QUERY and container types) or (VOLUME_QUERY and volume types)) and (an
      // OR-list of object ids), so the id filter applies to both branches.
      StringBuffer result = new StringBuffer(800);
      
      result.append("(( " + COMMON_QUERY);
      // An entityType of 0 means no AllowedRMTypes restriction. Example: 3 adds " and (3 in
      // AllowedRMTypes) " to this branch and again to the volume branch below.
      if (entityType != 0) {
         result.append(new StringBuffer()
                          .append(" and (")
                          .append(entityType)
                          .append(" in AllowedRMTypes) ")
                          .toString());
      }
      
      result.append(" and ");
      
      result.append("(ContainerType = 'application/x-filenet-rm-folderhybrid' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-folder' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalbox' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalcontainer' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalfolder' or ");
      // This closes the non-volume branch, including the parenthesis opened by "(( ".
      result.append(" ContainerType = 'application/x-filenet-rm-category') ) or ");
      
      // The volume branch uses VOLUME_QUERY, so volume containers are not filtered on Inactive.
      result.append("( " + VOLUME_QUERY);
      if (entityType != 0) {
         result.append(new StringBuffer()
                          .append(" and (")
                          .append(entityType)
                          .append(" in AllowedRMTypes) ")
                          .toString());
      }
      result.append(" and ");
      
      result.append("(ContainerType = 'application/x-filenet-rm-volumeelectronic' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-volumephysical' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-volumehybrid') ))");
      
      // Example: ids {"X","Y"} with prefix "d" add "d.This = object('X') OR d.This = object('Y')
      // ". A null or empty array leaves just "( ) ".
      result.append(" and ( ");
      // A null element appends the text "null", because a null String is appended as "null".
      for (int i = 0; folderIds != null && i < folderIds.length; i++) {
         result.append(new StringBuffer()
                          .append(prefix)
                          .append(".This = object('")
                          // single quotes are doubled so the id stays inside the literal
                          .append(folderIds[i] == null ? null : folderIds[i].replace("'", "''"))
                          .append(((i+1 < folderIds.length) ? "') OR " : "') ")).toString());
      }
      result.append(") ");
      
      return result.toString();
   }
   
   
   /**
    * Prepare where clause
    */
   protected static String prepareWhereClause(String prefix, String searchOperator, String searchText, String[] searchFieldNames, int entityType) {
      StringBuffer result = new StringBuffer(800);
      
      // Same two-branch structure as the id-based overload. The trailing condition matches search
      // text against field names instead of object ids.
      result.append("(( " + COMMON_QUERY);
      if (entityType != 0) {
         result.append(new StringBuffer()
                          .append(" and (")
                          .append(entityType)
                          .append(" in AllowedRMTypes) ")
                          .toString());
      }
      
      result.append(" and ");
      
      result.append("(ContainerType = 'application/x-filenet-rm-folderhybrid' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-folder' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalbox' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalcontainer' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalfolder' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-category') ) or ");
      
      result.append("( " + VOLUME_QUERY);
      if (entityType != 0) {
         result.append(new StringBuffer()
                          .append(" and (")
                          .append(entityType)
                          .append(" in AllowedRMTypes) ")
                          .toString());
      }
      
      result.append(" and ");
      
      result.append("(ContainerType = 'application/x-filenet-rm-volumeelectronic' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-volumephysical' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-volumehybrid') ))");
      
      // Example: fields {"FolderName","Title"}, operator "like", text "O'N%" give "(FolderName
      // like 'O''N%') or (Title like 'O''N%')".
      result.append(" and (");
      // The field names and the operator are inserted exactly as given. Only searchText is quoted
      // and escaped, by doubling single quotes first and then escaping XML markup, because the
      // statement goes inside an XML request.
      for (int i = 0; i < searchFieldNames.length; i++) {
         result.append(new StringBuffer()
                          .append("(")
                          .append(searchFieldNames[i])
                          .append(" ")
                          .append(searchOperator)
                          .append(" '")
                          // single quotes are doubled so the text stays inside the literal
                          .append(searchText == null ? null : escapeXmlText(searchText.replace("'", "''")))
                          .append("')")
                          .toString());
         // " or " goes between terms only, so a single field yields one term with no trailing
         // connector.
         if (i != searchFieldNames.length - 1) {
            result.append(" or ");
         }
      }
      result.append(") ");
      
      return result.toString();
   }
   
   
   /**
    * Prepare where clause
    */
   protected static String prepareWhereClause(String prefix, String folderPath, int entityType) {
      // Restricts both container branches to objects located in the given folder path. No
      // AllowedRMTypes condition is added here.
      StringBuffer result = new StringBuffer(200);
      // single quotes are doubled so the path stays inside the literal
      folderPath = folderPath == null ? null : escapeXmlText(folderPath.replace("'", "''"));
      
      // This builder has no outer parentheses around its two branches. The callers wrap the whole
      // clause in "WHERE (...)" so the "or" stays grouped.
      result.append("( " + COMMON_QUERY);
      
      result.append(" and ");
      
      // A null path is appended as the text "null" inside the quotes.
      result.append(new StringBuffer()
                       .append("(")
                       .append(prefix)
                       .append(".This infolder '")
                       .append(folderPath)
                       .append("')")
                       .toString());
                       
      result.append(" and ");
      
      result.append("(ContainerType = 'application/x-filenet-rm-folderhybrid' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-folder' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalbox' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalcontainer' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-physicalfolder' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-category') ) or ");
      
      // The same infolder test is repeated here so that volume containers are limited to the path
      // as well.
      result.append("( " + VOLUME_QUERY);
      
      result.append(" and ");
      
      result.append(new StringBuffer()
                       .append("(")
                       .append(prefix)
                       .append(".This infolder '")
                       .append(folderPath)
                       .append("')")
                       .toString());
      
      result.append(" and ");
      
      result.append("(ContainerType = 'application/x-filenet-rm-volumeelectronic' or ");
      result.append(" ContainerType = 'application/x-filenet-rm-volumephysical' or ");
      // Closes the volume branch with a single parenthesis, unlike the id and search overloads,
      // which also close an outer group.
      result.append(" ContainerType = 'application/x-filenet-rm-volumehybrid') )");
      
      return result.toString();
   }
   
   
   /**
    * Prepare folder SQL statement when user selects entry node
    */
   public static String prepareFolderSQLStatement(String objectStoreName, 
                                                  String[] props,
                                                  String[] folders, 
                                                  int entityType) {
      // Wraps a SELECT over alias d inside the request XML. The object store name goes into the
      // objectstore id attribute without escaping, and results are ordered by FolderName.
      String sql = new StringBuffer()
         .append("<request>\n<objectstores>\n<objectstore id='")
         .append(objectStoreName)
         .append("'/>\n")
         .append("</objectstores>\n")
         .append("<querystatement tablealias='d'>\n")
         .append("SELECT d.ObjectType, d.Id, ")
         .append(preparePropertyStatement("d", props))
         .append("FROM folder d ")
         .append("WHERE (")
         .append(prepareWhereClause("d", folders, entityType))
         .append(") ")
         .append("ORDER BY d.FolderName ")
         .append("</querystatement>\n")
         .append("<options  cursorlocation='client' objectasid='false' />\n")
         .append("</request>")
         .toString();
      return sql;
   }   
   
   /**
    * Prepare folder SQL statement when user searches by field text
    */
   public static String prepareFolderSQLStatement(String objectStoreName, 
                                                  String[] props,
                                                  String searchOperator,
                                                  String searchText,
                                                  String[] searchFieldNames,
                                                  int entityType) {
      // Same request wrapper as the id-based statement; only the WHERE part comes from the
      // search-text overload.
      String sql = new StringBuffer()
         .append("<request>\n<objectstores>\n<objectstore id='")
         .append(objectStoreName)
         .append("'/>\n")
         .append("</objectstores>\n")
         .append("<querystatement tablealias='d'>\n")
         .append("SELECT d.ObjectType, d.Id, ")
         .append(preparePropertyStatement("d", props))
         .append("FROM folder d ")
         .append("WHERE (")
         .append(prepareWhereClause("d", searchOperator, searchText, searchFieldNames, entityType))
         .append(") ")
         .append("ORDER BY d.FolderName ")
         .append("</querystatement>\n")
         .append("<options  cursorlocation='client' objectasid='false' />\n")
         .append("</request>")
         .toString();
      return sql;
   }
   
   /**
    * Prepare folder SQL statement when user selects a classification
    */
   public static String prepareFolderContentSQLStatement(String objectStoreName, 
                                                         String[] props,
                                                         String folderPath, 
                                                         int entityType) {
      // Passes 0 for the type, and the options element has no cursorlocation, unlike the two
      // prepareFolderSQLStatement variants. The entityType argument is not used when building this
      // statement.
      String sql = new StringBuffer()
         .append("<request>\n<objectstores>\n<objectstore id='")
         .append(objectStoreName)
         .append("'/>\n")
         .append("</objectstores>\n")
         .append("<querystatement tablealias='d'>\n")
         .append("SELECT d.ObjectType, d.Id, ")
         .append(preparePropertyStatement("d", props))
         .append("FROM folder d ")
         .append("WHERE (")
         .append(prepareWhereClause("d", folderPath, 0))
         .append(") ")
         .append("ORDER BY d.FolderName ")
         .append("</querystatement>\n")
         .append("<options objectasid='false' />\n")
         .append("</request>")
         .toString();
      return sql;
   }
   
   
   /**
    * Get checkbox selected list
    */
   public static List getCheckboxList(HttpServletRequest request, String checkBoxName) {
      // Returns an empty list, never null, when the checkbox parameter is absent.
      String[] selected = request.getParameterValues(checkBoxName);
      List folderList = new ArrayList(50);
      if (selected != null) {
         for (int i = 0; i < selected.length; i++) {
            String item = selected[i];
            // Each checked value is expected as "id:name". Example: "F1:Plan" adds "F1". A value
            // without a colon makes the second nextToken throw NoSuchElementException, and any
            // tokens after the name are ignored.
            StringTokenizer st = new StringTokenizer(item, ":");
            String id = st.nextToken();
            // skip the name part
            st.nextToken();
            folderList.add(id);
         }
      }
      return folderList;
   }
   
   /**
    * Get classification count
    */
   public static int getClassificationCount(Document domSource) throws Exception {
      WcmDocumentImpl docClassification = new WcmDocumentImpl(domSource);
      // Counts every folder element in the objectset, whatever its class or selection state.
      NodeList classificationList = docClassification.getNodeList("/wcm:response/wcm:objectset/wcm:folder" );
      return classificationList.getLength();
   }
   
   /**
    * Get file plans
    */
   public static String getFilePlans(Document domSource) throws Exception {
      Set filePlanSet = new HashSet();
      WcmDocumentImpl docClassification = new WcmDocumentImpl(domSource);
      // Reads the PathName property of every folder in the objectset.
      NodeList pathNames = docClassification.getNodeList("/wcm:response/wcm:objectset/wcm:folder/wcm:properties/wcm:property[wcm:symname='PathName']" );
      for (int i = 0; i < pathNames.getLength(); i++ ) {
         Node pathName = pathNames.item(i);
         String path = WcmXMLUtil.getChildElementText((Element)pathName, "value");
         if (path != null) {
            // StringTokenizer skips empty tokens, so a leading slash produces no empty first
            // token. Example: "/A/B/C" yields "A", "B", "C", and "B" is kept.
            StringTokenizer st = new StringTokenizer(path, "/");
            // Paths with fewer than two segments add nothing. The set collapses duplicates across
            // folders.
            if (st.countTokens() >= 2) {
               st.nextToken();
               filePlanSet.add(st.nextToken());
            }
         }
      }
      StringBuffer value = new StringBuffer(100);
      // The names are joined with ", " in HashSet iteration order, which is not sorted. Null, not
      // an empty string, means no path had two segments.
      if (filePlanSet.size() > 0) {
         Iterator it = filePlanSet.iterator();
         for (int i = 0; it.hasNext(); i++) {
            if (value.length() > 0) {
               value.append(", ");
            }
            value.append((String) it.next());
         }
         return value.toString();
      }
      else {
         return null;
      }
      
   }
   
   /**
    * Transform to string array
    */
   public static String[] transformToStringArray(String ids) {
      // Splits on commas and trims each piece. StringTokenizer drops empty tokens between adjacent
      // commas, so "a, b,,c" gives {"a","b","c"}. A piece of only spaces becomes "".
      StringTokenizer st = new StringTokenizer(ids, ",");
      String[] returnArray = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens()) {
         // The array size comes from countTokens before the loop, so it matches the number of
         // tokens returned.
         returnArray[i++] = st.nextToken().trim();
      }
      
      return returnArray;
   }
   
   public static String[] transformToStringArray(List ids) {
      // Each element is cast to String, so a non-String element throws ClassCastException.
      String[] returnArray = new String[ids.size()];
      for (int i = 0; i < ids.size(); i++ ) {
         returnArray[i] = (String)ids.get(i);
      }
      return returnArray;
   }
   
   /**
    * Get classification IDs from DOM
    */
   public static String[] getClassifications(Document domSource) throws Exception {
      WcmDocumentImpl docClassification = new WcmDocumentImpl(domSource);
      // The ids are returned in document order, one slot per folder element.
      NodeList classificationList = docClassification.getNodeList("/wcm:response/wcm:objectset/wcm:folder" );
      String[] returnArray = new String[classificationList.getLength()];
      for (int i = 0; i < classificationList.getLength(); i++ ) {
         Node folder = classificationList.item(i);
         String Id = WcmXMLUtil.getChildElementText((Element)folder, "id");
         returnArray[i] = Id;
      }
	  
	  return returnArray;	  
   }
   
   /**
    * Copy classifications missing in the target from the source
    */
   public static void copyClassifications(Document domTarget, Document domSource) throws Exception {
      WcmDocumentImpl docSource = new WcmDocumentImpl(domSource);
      WcmDocumentImpl docTarget = new WcmDocumentImpl(domTarget);
      
      // Merges into the target: each source folder whose id is not already present in the target
      // is deep-imported and appended.
      Element objectSet = docTarget.getElement("/wcm:response/wcm:objectset" );
      
      NodeList classificationList = docSource.getNodeList("/wcm:response/wcm:objectset/wcm:folder" );
      
      // A target without an objectset stops the loop immediately and receives nothing.
      for (int i = 0; objectSet != null && i < classificationList.getLength(); i++ ) {
         Node srcFolder = classificationList.item(i);
         String id = WcmXMLUtil.getChildElementText((Element)srcFolder, "id");
         
         // Checking by id before importing keeps the target free of folders whose ids appear in
         // both documents.
         Node tgtFolder = docTarget.getElement(new StringBuffer()
            .append("/wcm:response/wcm:objectset/wcm:folder[wcm:id='")
            .append(id)
            .append("']")
            .toString());
			
         if (tgtFolder == null) {
            // importNode is needed because the source folder belongs to another Document.
            Node temp = docTarget.getThis().importNode(srcFolder, true);
            objectSet.appendChild(temp);
         }
      }
   }
   
   /**
    * Get unqualified classifications
    */
   public static String getUnqualifyNames(String[] selectedIds, List allIds, Document domSource, String fieldName) throws Exception {
      String returnValue = null;
      
      // This changes the caller's allIds list: each selected id present in it is removed, one
      // occurrence per entry in selectedIds.
      for (int i = 0; i < selectedIds.length; i++ ) {
         if (allIds.contains(selectedIds[i])) {
            allIds.remove(selectedIds[i]);
         }
      }
      
      WcmDocumentImpl docSource = new WcmDocumentImpl(domSource);
      
      // What remains in allIds are the unselected ids. Their folders are visited in document
      // order.
      NodeList classificationList = docSource.getNodeList("/wcm:response/wcm:objectset/wcm:folder" );
      
      for (int i = 0; i < classificationList.getLength(); i++ ) {
         Node srcFolder = classificationList.item(i);
         String id = WcmXMLUtil.getChildElementText((Element)srcFolder, "id");
         if (allIds.contains(id)) {
            // Reads the value of the property whose symname equals fieldName for that folder.
            String name = docSource.getElementText(new StringBuffer()
               .append("/wcm:response/wcm:objectset/wcm:folder[wcm:id='")
               .append(id)
               .append("']/wcm:properties/wcm:property[wcm:symname='")
               .append(fieldName)
               .append("']/wcm:value")
               .toString());
			   
            // Names are joined with "," and no space, and folders without that property are
            // skipped. Example: remaining folders named "X" and "Y" give "X,Y", and null if none
            // have a name.
            if (name != null) {
               if (returnValue == null) {
                  returnValue = name;
               }
               else {
                  returnValue = new StringBuffer()
                     .append(returnValue)
                     .append(",")
                     .append(name)
                     .toString();
               }
            }
         }
      }
      
      return returnValue;
   }
   
   /**
    * Get classifications
    */
   public static Document getClassifications(WcmNavigationDataProvider ndp, Document domClassification, String objectStoreName, String folderIds, String[] rmProperties) throws Exception {
      Document domResult = null;
      // folderIds is a comma-separated list. An empty list skips the search, so domResult stays
      // null.
      String[] folders = transformToStringArray(folderIds);
      // The search asks for all rmProperties on the listed folders with no entity-type
      // restriction.
      if (folders.length > 0) {
         String sqlStatement = WPRMUtil.prepareFolderSQLStatement(objectStoreName, rmProperties, folders, 0);
         domResult = ndp.executeSearch(sqlStatement, 2);
      }
      
      // When both documents exist, the classifications from domClassification whose ids are
      // missing from the new result are copied into the result, and the result is returned.
      if (domResult != null && domClassification != null) {
         copyClassifications(domResult, domClassification);
      }
      else if (domResult == null && domClassification != null) {
         // With no search result, the existing document is returned as it is. If both are null,
         // the final return yields null.
         return domClassification;
      }
	  
	  return domResult;	  
   }
   
   /**
    * Update record properties
    */
   public static Document updateRecordProperties(Document srcXMLProperties,
                                                 Document srcXMLPropDescs,
                                                 Document dstXMLProperties,
                                                 Document dstXMLPropDescs,
                                                 String objectStoreName,
                                                 String classId,
                                                 String className) throws Exception {
      // Produces a destination-class property set filled from a source object's properties. Each
      // destination property is matched by symbolic name, or failing that through the aliases
      // listed on its destination property description.
      WcmXMLProperties srcDoc = new WcmXMLProperties(srcXMLProperties);
      WcmXMLPropDescs srcPropDescs = new WcmXMLPropDescs(srcXMLPropDescs);
      WcmXMLPropDescs dstPropDescs = new WcmXMLPropDescs(dstXMLPropDescs);
      // The template is set up as a document of the given class in the given object store.
      // getPropertiesNormalized then builds one property entry per destination propdesc, and those
      // entries are filled below.
      BaseTemplate template = new BaseTemplate();
      template.setType("document");
      template.setObjectStore(objectStoreName, objectStoreName);
      template.setClassDesc(classId, className);
      Document properties = template.getPropertiesNormalized(dstPropDescs.getNodeList("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc"), false);
      WcmXMLProperties dstDoc = new WcmXMLProperties(properties);
      // The name() test skips the count element, so properties are read from whatever object
      // element sits in the objectset.
      NodeList list = dstDoc.getNodeList("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property" );
      if (list != null && list.getLength() > 0) {
         for (int i = 0; i < list.getLength(); i++) {
            Node property =list.item(i);
            String symName = WcmXMLUtil.getChildElementText((Element)property, "symname");
            // First tries a source property with the same symbolic name.
            Element found = srcDoc.getElement(new StringBuffer()
               .append("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname='")
               .append(symName)
               .append("']")
               .toString());
            // If that fails, each alias text is treated as a propdesc id in the source
            // descriptions. The symbolic name found there is used to look up the source property,
            // and the first alias that matches wins.
            if (found == null) {
               // check whether any matching aliases for the property
               NodeList lstAliases = dstPropDescs.getNodeList(new StringBuffer()
                  .append("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:symname='")
                  .append(symName)
                  .append("']/wcm:aliases/wcm:alias")
                  .toString());
               if (lstAliases != null && lstAliases.getLength() > 0) {
                  for (int j = 0; j < lstAliases.getLength(); j++ ) {
                     Node alias = lstAliases.item(j);
                     String aliasId = WcmXMLUtil.getElementText((Element)alias);
                     if (aliasId != null) {
                        Node propDescs = srcPropDescs.getElement(new StringBuffer()
                           .append("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:id='")
                           .append(aliasId)
                           .append("']")
                           .toString());
                        if (propDescs != null) {
                           // symName is overwritten with the source name here. Later iterations
                           // use it only for the source lookup, not to rename the destination
                           // property.
                           symName = WcmXMLUtil.getChildElementText((Element)propDescs, "symname");
                           found = srcDoc.getElement(new StringBuffer()
                                 .append("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname='")
                                 .append(symName)
                                 .append("']")
                                 .toString());
                           if (found != null) {
                              break;
                           }
                        }
                     }
                  }
               }
            }
            if (found != null) {
               Element value = WcmXMLUtil.getChildElement(found, "value");
               String textValue = WcmXMLUtil.getChildElementText(found, "value");
               // A non-empty single value replaces the destination's value. An empty or missing
               // value falls through to the multi-valued `values` child instead.
               if (value != null && textValue != null && textValue.length() > 0) {
                  Element oldValue = WcmXMLUtil.getChildElement((Element)property, "value");
                  if (oldValue != null) {
                     property.removeChild(oldValue);
                  }
                  Node clonedValue = dstDoc.getThis().importNode(value, true);
                  // A `state` child of "1" is added next to each copied value or values element.
                  // Properties with no usable source data get neither.
                  dstDoc.createChildElement((Element)property, "state", "1");
                  property.appendChild(clonedValue);
               }
               else {
                  // The existing values element is removed before the imported one is appended, so
                  // the property keeps only one values list.
                  Element values = WcmXMLUtil.getChildElement(found, "values");
                  if (values != null) {
                     Element oldValue = WcmXMLUtil.getChildElement((Element)property, "values");
                     if (oldValue != null) {
                        property.removeChild(oldValue);
                     }
                     Node clonedValues = dstDoc.getThis().importNode(values, true);
                     dstDoc.createChildElement((Element)property, "state", "1");
                     property.appendChild(clonedValues);
                  }
               }
            }
         }
         return dstDoc.getThis();
      }
      // Null means the normalized template produced no properties to fill.
      return null;
   }
   
   /**
    * Sort classification
    */
   public static String[] sortClassification(String[] folders, String primaryClassificationId) throws Exception {
      // Null inputs and arrays of zero or one element are returned unchanged.
      if (primaryClassificationId == null || folders == null || folders.length <= 1) {
         return folders;
      }
      String id = null;
      // Reorders the caller's array in place by swapping the first case-insensitive match with
      // slot 0. Example: {"x","Y","z"} with primary "y" becomes {"y","x","z"}.
      for (int i = 0; i < folders.length; i ++) {
         id = folders[i];
         if (id.equalsIgnoreCase(primaryClassificationId)) {
            if (i != 0) {
               id = folders[0];
               // Slot 0 gets the primaryClassificationId argument, not the array's own element, so
               // its letter case follows the argument.
               folders[0] = primaryClassificationId;
               folders[i] = id;
            }
            return folders;
         }
      }
      return folders;
   }
   
}
