/*
 * Lets a user choose, for each object store, which classes get compound document access and which
 * roles are allowed for each class, and keeps those edits in a working copy until they are
 * applied. Each store's prefs are cloned from the site preferences into a map held as a module
 * property, so moving between stores in the navigation keeps earlier edits. Each event handler
 * calls panelSave before its own work, which copies the include-subclasses checkboxes from the
 * request into the working copy. The edit handlers then change that copy and mark the page
 * modified. panelValidate rejects a class whose parent class also includes subclasses, and
 * panelFinish writes every working copy's access list back to the site prefs.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.prefs.CompoundDocumentAccess;
import com.fentanix.wcm.apps.server.util.prefs.CompoundDocumentObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;

public class PrefCompoundDocumentObjectStoreInfoPage extends WcmObjectStoreNavigation implements WcmViewPanelInterface
{
   private final static String STATE_MAP_KEY = "_compoundDocumentObjectStoresMap";
   private final static WcmString wsCDAccess = new WcmString("server.PrefCompoundDocumentObjectStoreInfoPage.cdAccess", "Compound Document Access");
   private final static WcmString wsAddClass = new WcmString("server.PrefCompoundDocumentObjectStoreInfoPage.AddClass", "Add {0} to set Access");
   private final static WcmString wsIncludeSubclasses = new WcmString("server.PrefCompoundDocumentObjectStoreInfoPage.IncludeSubclasses", "Include {0}");
   private final static WcmString wsRemove = new WcmString("server.PrefCompoundDocumentObjectStoreInfoPage.Remove", "remove");
   private final static WcmString wsEveryone = new WcmString("server.PrefCompoundDocumentObjectStoreInfoPage.Everyone", "Everyone - Allowed");

   private WcmController controller;
   private WcmWorkplaceConfig config;
   private CompoundDocumentDataProvider cddp;
   private Map objectStoreStateMap;
   /**
    * Working copy for the object store named in navState; null until a store is selected, and
    * panelSave and panelValidate do nothing while it is null.
    */
   private CompoundDocumentObjectStorePrefs objectStoreStatePrefs;
   private WcmPreferenceSetting s;
   private WcmNavigationState navState;
   private boolean isModified;
   private String subClassesLabel;
   private String classLabel;
   /**
    * True by default so cleanup discards the edited copies; onGetInfo sets it false so they are
    * kept.
    */
   private boolean clearStateMap = true;
   /**
    * Maps class id to display name for the current store. It is cached in the window property
    * "classMap_" plus the store name; render and panelValidate read names from it, and onSetClass
    * adds to it.
    */
   private Map classInfoMap;


   public void initialize() throws Exception
   {
      controller = getController();
      cddp = (CompoundDocumentDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
      WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
      // The key is registered for this page only around getInstance and super.initialize, and
      // reset to null at the end of the method.
      WcmNavigationState.setKey(STATE_MAP_KEY, this);
      navState = WcmNavigationState.getInstance(ndp);
      config = WcmWorkplaceConfig.getInstance(getController());
      objectStoreStateMap = getObjectStoreStateMap();
      getObjectStoreState();
      // Restores the flag that setIsModified stores as a module property, defaulting to false, so
      // a change flagged by an earlier event is not lost.
      isModified = ((Boolean) getModuleProperty("isModified", Boolean.FALSE, false)).booleanValue();
      s = new WcmPreferenceSetting();
      s.setParent(this);
      s.setActive(false);

      super.initialize();
      subClassesLabel = LabelConfiguration.getConfiguredLabel("Subclasses").getResource(locale);
      classLabel = LabelConfiguration.getConfiguredLabel("Class").getResource(locale);
      WcmNavigationState.setKey(null, this);
   }

   private void getObjectStoreState() throws Exception
   {
      // With no store selected nothing is loaded, and the fields keep whatever an earlier call
      // set.
      if (navState.objectStoreName != null)
      {
         objectStoreStatePrefs = (CompoundDocumentObjectStorePrefs) objectStoreStateMap.get(navState.objectStoreName);
         if (objectStoreStatePrefs == null)
         {
            // lookup original from config, then clone it for local state to modify
            CompoundDocumentObjectStorePrefs cdObjectStorePrefs = config.getSitePrefs().getCompoundDocumentObjectStorePrefs(navState.objectStoreName);
            objectStoreStatePrefs = (CompoundDocumentObjectStorePrefs) cdObjectStorePrefs.clone();
            // Storing the clone means later calls for the same store reuse the edited copy instead
            // of cloning the site prefs again.
            objectStoreStateMap.put(navState.objectStoreName, objectStoreStatePrefs);
         }
         // Class names are built from the data provider only once per store and then reused from
         // the window property.
         classInfoMap = (Map) getWindowProperty("classMap_" + navState.objectStoreName);
         if (classInfoMap == null)
         {
            classInfoMap = CompoundDocumentUtil.getClassDescriptionMap(cddp, objectStoreStatePrefs);
            setWindowProperty("classMap_" + navState.objectStoreName, classInfoMap, true);
         }
      }
   }

   public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // Checkbox state is saved before validation, and navigation happens only when validation
      // passes, so an invalid subclass combination keeps the user on the current store.
      panelSave(request, response);
      if (panelValidate())
      {
         super.onSelect(request, response);
         getObjectStoreState();
      }
   }

   public void onSelectDomain(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      panelSave(request, response);
      if (panelValidate())
      {
         super.onSelectDomain(request, response);
      }
   }

   public void onSelectObjectStore(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // Unlike onSelect, this saves without validating, then loads or creates the working copy for
      // the newly selected store.
      panelSave(request, response);
      super.onSelectObjectStore(request, response);
      getObjectStoreState();
   }

   public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // Keeps the state map through cleanup so the edits survive opening the info view.
      clearStateMap = false;
      panelSave(request, response);
      super.onGetInfo(request, response);
   }

   public void render(Writer w) throws Exception
   {
      w.write(this.getEventFormTag(null));
      super.render(w);
      // The access section appears only after a store is selected, because objectStoreStatePrefs
      // and classInfoMap are loaded only then.
      if (navState.objectStoreName != null)
      {
         w.write("</br>");
         s.renderStartTable(w);
         s.renderSubHeader(w, wsCDAccess);
         w.write("<tr>");
         w.write("<td colspan=\"3\" class=\"wcmListViewActionLink wcmPrefsDescription\" scope=\"row\" align=\"left\" height=\"25\">");
         // The link opens the class picker built by getSelectClassOnClickJavaScript; classLabel
         // fills the {0} in "Add {0} to set Access".
         w.write("<a class='wcmFormLink' href='#' onclick=\"" + getSelectClassOnClickJavaScript() + "\">" + wsAddClass.toString(locale, classLabel) + "</a>");
         w.write("</td>");
         w.write("</tr>");

         // Rows follow the order of the working copy's access list, so additions from onSetClass
         // show up at the position the list puts them.
         List accessList = objectStoreStatePrefs.getCompoundDocumentAccessList();
         for (int i = 0; i < accessList.size(); i++)
         {
            CompoundDocumentAccess cdAccess = (CompoundDocumentAccess) accessList.get(i);
            String classId = cdAccess.getClassId();
            String className = CompoundDocumentUtil.lookupClassName(classInfoMap, classId);
            s.setDescriptionColumnText(className);
            // The shared setting object is reused for every row, so the extra HTML is reset first;
            // otherwise a row without a checkbox would show the previous row's checkbox.
            s.setAdditionalHtml(null);
            // The one class id compared here gets no include-subclasses checkbox and no remove
            // link.
            if (!classId.equals("{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}"))
                s.setAdditionalHtml(getInludeSubclassCheckboxHTML(classId, cdAccess.getIncludeSubClasses()));            
            s.render(w);
            // Render the access roles for this class
            WcmPreferenceSetting.renderSelectRoles(controller, w, WcmEncodingUtil.encodeLabel(classId), cdAccess.getAccessRoles(), this, null, "wcmPrefsRow wcmPrefsDescriptionItem",
                  wsEveryone, false, null);
         }
         s.renderEndTable(w);
      }
      w.write("</form>\n");
   }


   private String getSelectClassOnClickJavaScript() throws Exception
   {
      // The picker page is addressed under the current window id and told which form, store and
      // object type it serves.
      WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath() + "/operations/SelectClass.jsp"));
      url.addParameter("parentFormId", getFormName());
      url.addParameter("objectStoreName", navState.objectStoreName, true);
      url.addParameter("objectType", "componentrelationship");
      url.addParameter("requestedWindowId", "cdPrefs" + WcmEncodingUtil.encodeLabel(navState.objectStoreName));
      // When the picker returns it calls the SetClass event, so onSetClass receives the chosen id
      // and label.
      url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("SetClass")));

      // Opens the picker in a separate 700 by 450 window centred on screen; "return false" stops
      // the link from following its href.
      return "createNewWindow('" + url.toString() + "', '_blank', 'no', 'no', 'yes', 'yes',  700, 450, 'center', 'middle', 'yes'); return false;";
   }

   private String getInludeSubclassCheckboxHTML(String classId, boolean includeSubclasses) throws Exception
   {
      String includedSubclassesLabel = wsIncludeSubclasses.toString(locale, subClassesLabel);

      String classIdAttr = escapeHtml(classId);
      String addHTML = "<label for=\"" + classIdAttr + "\" class=\"wcmFormCheckBox\">";
      // Every checkbox shares the name includeSubclasses and carries its class id as value, so
      // panelSave receives the ids of all checked rows as one parameter array.
      addHTML += "<input type=\"checkbox\" id=\"" + classIdAttr + "\" value=\"" + classIdAttr + "\" name=\"includeSubclasses\"" + (includeSubclasses ? " checked" : "") + ">"
            + includedSubclassesLabel + "</input>";
      addHTML += "</label>";
      // The class id is URL-encoded as a parameter of the RemoveClass event, and the whole URL is
      // then HTML-escaped to sit inside the href attribute.
      addHTML += "&nbsp;<a class=\"wcmListViewActionLink\" href=\"" + escapeHtml(getFormSubmitUrl(getFormName(), "RemoveClass", "classId=" + URLEncoder.encode(classId, "UTF-8"))) + "\">" + wsRemove.toString(locale) + "</a>";
      return addHTML;
   }

   /**
    * Escapes the characters that end text or a quoted attribute; for example, a"b becomes
    * a&quot;b. Null gives an empty string.
    */
   private static String escapeHtml(String value)
   {
      if (value == null)
         return "";
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   public void onRemoveClass(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      panelSave(request, response);
      // panelSave runs first so checkbox changes on other rows are kept when this one is removed.
      objectStoreStatePrefs.removeCompoundDocumentAccess(request.getParameter("classId"));
      setIsModified(true);
   }

   public void onSetClass(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      panelSave(request, response);
      String classId = request.getParameter("id");
      String className = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
      CompoundDocumentAccess cdAccess = objectStoreStatePrefs.getCompoundDocumentAccess(classId);
      // A class that already has an entry is left as it is and does not mark the page modified.
      if (cdAccess == null)
      {
         objectStoreStatePrefs.addCompoundDocumentAccess(classId);
         setIsModified(true);
      }
      // The label is recorded even for an existing entry, so render can show the name the picker
      // returned.
      classInfoMap.put(classId, className);
   }

   public void onAddRole(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      panelSave(request, response);
      // With no selected roles nothing is added, but the page is still marked modified.
      String[] roleIds = request.getParameterValues("id");
      if (roleIds != null)
      {
         String classId = WcmEncodingUtil.decodeLabel(request.getParameter("op"));
         // Expects an entry for the decoded class id to exist in the working copy.
         CompoundDocumentAccess cdAccess = objectStoreStatePrefs.getCompoundDocumentAccess(classId);
         List accessRoles = cdAccess.getAccessRoles();
         for (int i = 0; i < roleIds.length; i++)
         {
            // Skips roles already on the list, so selecting the same role twice leaves a single
            // entry.
            if (!accessRoles.contains(roleIds[i]))
               accessRoles.add(roleIds[i]);
         }
      }
      setIsModified(true);
   }

   public void onRemoveRole(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      panelSave(request, response);
      String roleId = request.getParameter("id");
      String classId = WcmEncodingUtil.decodeLabel(request.getParameter("page"));
      CompoundDocumentAccess cdAccess = objectStoreStatePrefs.getCompoundDocumentAccess(classId);
      List accessRoles = cdAccess.getAccessRoles();
      // Removes only the first matching entry; an id that is not on the list leaves it unchanged.
      accessRoles.remove(roleId);
      setIsModified(true);
   }

   private void setIsModified(boolean yes) throws Exception
   {
      isModified = yes;
      // Also stored as a module property so initialize can restore it.
      setModuleProperty("isModified", Boolean.valueOf(isModified));
   }

   public String getFormName()
   {
      return "cdPrefsForm";
   }

   public boolean panelValidate() throws Exception
   {
      boolean valid = true;
      if (objectStoreStatePrefs != null)
      {
         List exceptionList = new ArrayList();
         // The cast to ListOrderedMap allows access by index with getValue(i) as well as lookup by
         // class id with get.
         ListOrderedMap accessMap = (ListOrderedMap) objectStoreStatePrefs.getCompoundDocumentAccessMap();
         for (int i = 0; i < accessMap.size(); i++)
         {
            CompoundDocumentAccess cdAccess1 = (CompoundDocumentAccess) accessMap.getValue(i);
            if (cdAccess1.getIncludeSubClasses())
            {
               // Collects the ancestors of every class that includes subclasses, to check whether
               // any of them already covers it.
               Set parentClassIdSet = cddp.getParentClassIds(objectStoreStatePrefs.getObjectStoreName(), cdAccess1.getClassId(), false);
               for (Iterator it = parentClassIdSet.iterator(); it.hasNext();)
               {
                  String parentClassId = (String) it.next();
                  CompoundDocumentAccess cdAccess2 = (CompoundDocumentAccess) accessMap.get(parentClassId);
                  // For example, if class B is a subclass of A and both have include-subclasses
                  // checked, the check on B finds A and reports that B is a sub class of A.
                  if (cdAccess2 != null && cdAccess2.getClassId().equals(parentClassId) && cdAccess2.getIncludeSubClasses())
                  {
                     String exceptionLabels[] =
                     {subClassesLabel, classLabel, subClassesLabel, CompoundDocumentUtil.lookupClassName(classInfoMap, cdAccess1.getClassId()), classLabel,
                           CompoundDocumentUtil.lookupClassName(classInfoMap, parentClassId)};
                     // One exception is added per conflicting parent, so all conflicts are listed
                     // together rather than only the first.
                     exceptionList.add(new WcmException(locale, "server.PrefCompoundDocumentObjectStoreInfoPage.subclassError1", "Cannot check include {0} on a {1} that is already included as a {2}.  {3} is a sub {4} of {5}.", exceptionLabels));
                     valid = false;
                  }
               }
            }
         }
         if (!valid)
            WcmPropertiesUtil.openExceptionPage(exceptionList, controller, getName());
      }
      return valid;
   }

   public Iterator getValidationErrors()
   {
      // Errors are reported through the panelValidate exception page
      return null;
   }

   public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      if (objectStoreStatePrefs != null)
      {
         String[] includeSubclasses = request.getParameterValues("includeSubclasses");
         List includedClassList;
         // A browser sends only checked boxes, so a class missing from the parameter is treated as
         // unchecked, and no parameter at all unchecks every row.
         if (includeSubclasses != null)
            includedClassList = Arrays.asList(includeSubclasses);
         else
            includedClassList = new ArrayList();

         List accessList = objectStoreStatePrefs.getCompoundDocumentAccessList();

         // save the includesSubClass check boxes, remember if it was changed
         boolean changed = isModified;
         for (int i = 0; i < accessList.size(); i++)
         {
            CompoundDocumentAccess cdAccess = (CompoundDocumentAccess) accessList.get(i);
            String classId = cdAccess.getClassId();
            boolean includedSubClasses = cdAccess.getIncludeSubClasses();
            if (includedClassList.contains(classId))
               cdAccess.setIncludeSubClasses(true);
            else
            if (includedSubClasses)
               cdAccess.setIncludeSubClasses(false);
            // For example, a row stored as false and now checked flips changed to true, while a
            // row that stays unchecked leaves it as it was.
            changed |= (includedSubClasses != cdAccess.getIncludeSubClasses());
         }
         // base modified on this or any previously set modified flag
         setIsModified(changed);
      }
   }

   public boolean isModified()
   {
      return isModified;
   }

   public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // With no changes the site prefs are left untouched and the state map is kept.
      if (isModified)
      {
         // save the new config settings to config objects
         Map m = getObjectStoreStateMap();
         for (Iterator iter = m.entrySet().iterator(); iter.hasNext();)
         {
            Map.Entry entry = (Map.Entry) iter.next();
            CompoundDocumentObjectStorePrefs osState = (CompoundDocumentObjectStorePrefs) entry.getValue();
            // Only the access list is copied back, so other settings of the site object store
            // prefs are not overwritten by the working copies.
            config.getSitePrefs().getCompoundDocumentObjectStorePrefs(osState.getObjectStoreName()).setCompoundDocumentAccessList(osState.getCompoundDocumentAccessList());
         }
         setIsModified(false);
         // Dropping the map makes the next visit clone fresh copies from the updated site prefs.
         setModuleProperty(STATE_MAP_KEY, null);
      }
   }

   private Map getObjectStoreStateMap() throws Exception
   {
      // Created lazily and stored under STATE_MAP_KEY; entries are keyed by object store name.
      Map m = (Map) this.getModuleProperty(STATE_MAP_KEY);
      if (m == null)
      {
         m = new HashMap();
         setModuleProperty(STATE_MAP_KEY, m);
      }
      return m;
   }

   public boolean isApplyButtonRequired() throws Exception
   {
      return true;
   }

   public void cleanup() throws Exception
   {
      // The state map is dropped unless onGetInfo asked to keep it, while the modified flag is
      // cleared either way.
      if (clearStateMap)
         setModuleProperty(STATE_MAP_KEY, null);
      setModuleProperty("isModified", null);
   }
}
