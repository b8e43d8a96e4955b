/*
 * Builds the page for one configured info view and works out the address that view points at.
 * initialize gathers the controller, site preferences, authoring data provider and authoring
 * state, and setViewDefinition must supply the view definition before onStartPage or generateURL
 * runs, since both read it. onStartPage sets the help page and includes InfoPageView.jsp.
 * generateURL fills an ActionLink from the selected object, makes relative addresses absolute,
 * then optionally rewrites the user-token and time-zone parameters. The panel is read-only: save
 * and finish do nothing and it never reports changes.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.presentation.util.InfoPageViewDefinition;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InfoPageView extends WcmUiModule implements WcmViewPanelInterface
{
   // ----------
   // Localized strings
   // ----------
   private final static WcmString wsDocument = new WcmString("server.InfoPageView.Document", "Document");

   private final static WcmString wsFolder = new WcmString("server.InfoPageView.Folder", "Folder");

   private final static WcmString wsCustomObject = new WcmString("server.InfoPageView.CustomObject", "Custom Object");
   
  
   // ----------
   // Instance variables
   // ----------
   private WcmController controller;
   private WcmWorkplaceConfig config;
   /**
    * Stays null until setViewDefinition is called.
    */
   private InfoPageViewDefinition viewDefinition;
   private WcmAuthoringDataProvider adp;
   private WcmAuthoringState state;
   private WcmSitePrefs sitePrefs;

   // -------------------------------
   // Initialization
   // -------------------------------
   public void initialize() throws Exception
   {
       controller = this.getController();

       config = WcmWorkplaceConfig.getInstance(controller);
       sitePrefs = config.getSitePrefs();
       
       adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
       // Needs both adp and controller, so it has to follow the data provider lookup.
       state = WcmAuthoringState.getInstance(adp, controller);

       // Base initialization runs only after the fields above are set.
       super.initialize();
   }

   // -------------------------------
   // Panel Finish/save (for WizardPanels)
   // -------------------------------
   public void panelFinish(
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
   {

   }
   public void panelSave(
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
   {

   }

   // ----------------------------------
   // Render
   // ----------------------------------
   public void onStartPage(
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
   {
      ActionLink actionLink = new ActionLink(viewDefinition);
      String pageId = controller.getPageId();
      String id = actionLink.getActionDefinition().getId();
      // The help page id joins the page id and the action id with an underscore, so page "browse"
      // and action "info" give "browse_info".
      controller.setHelpPage(pageId + "_" + id);

      // The view id reaches the included JSP as its viewid query parameter.
      String includeURL = "/InfoPageView.jsp?viewid=" + viewDefinition.getId();
      setJSP(includeURL);
   }

   // ----------------------------------
   // For view panels
   // ----------------------------------
   public boolean isApplyButtonRequired() throws Exception
   {
      return false;
   }
   public boolean isModified() throws Exception
   {
      return false;
   }
   // -------------------------------
   // Setup
   // -------------------------------
   public String generateURL() throws Exception
   {
      //Create ActionLink
      ActionLink actionLink = new ActionLink(viewDefinition);
      // These values come from the shared authoring state, so the link always targets the object
      // currently selected there.
      actionLink.setObjectStoreName(state.objectStoreName);
      actionLink.setObjectID(state.selectedID);
      actionLink.setVersionSeriesID(state.verSerID);
      actionLink.setClassID(state.classID);
      actionLink.setMimeType(state.mimeType);
      
      String sURL = actionLink.getActionURL();
      
      // Any address not beginning with "http", which also lets "https" through untouched, is
      // treated as relative and gets a base prefix.
      if (!sURL.startsWith("http"))
      {
         String baseURLKey = viewDefinition.getBaseURLKey();
         // The key is compared case-insensitively: "RM" picks the RM base URL, "wcm" the WCM base
         // URL, and null or any other key falls back to this module's base path.
         if((baseURLKey != null) && (baseURLKey.equalsIgnoreCase("rm")))
         {
            sURL = WcmStringEditor.catPathParts(sitePrefs.getRMbaseURL(),sURL,"/");
         }
         else if((baseURLKey != null) && (baseURLKey.equalsIgnoreCase("wcm")))
         {
            sURL = WcmStringEditor.catPathParts(sitePrefs.getWCMBaseURL(),sURL,"/");
         }
         else
            sURL = WcmStringEditor.catPathParts(getBasePath(),sURL,"/");
      }
      
      if (viewDefinition.isUseTokenNeeded())
      {
          try {
              WcmURLBuilder urlBuilder = new WcmURLBuilder(sURL);
              // Drops any "ut" parameter already in the address before the controller encodes the
              // user token into it.
              urlBuilder.removeParameter("ut");
              sURL = urlBuilder.toString();
              
              WcmController controller = getController();
              sURL = controller.encodeUserToken(sURL);
          }
          catch(Exception e) {
              // On failure the exception is printed and sURL keeps whatever was last assigned to
              // it.
              e.printStackTrace();
          }
      }
      if (viewDefinition.isTimeZoneNeeded())
      {
          try {
              WcmURLBuilder urlBuilder = new WcmURLBuilder(sURL);
              // The old timeZone parameter is always removed; when no time zone is found, the
              // address is left without one.
              urlBuilder.removeParameter("timeZone");
              TimeZone timeZone = DateControlUtil.getTimeZone(getController());
              if (timeZone != null)
          {
                  urlBuilder.addParameter("timeZone", timeZone.getID());
          }
              sURL = urlBuilder.toString();
          }
          catch(Exception e) {
              e.printStackTrace();
          }
      }
      
      
      return sURL;
   }

   /**
    * Must be called before onStartPage or generateURL.
    */
   public void setViewDefinition(InfoPageViewDefinition view)
   {
      viewDefinition = view;   
   }
   
   public InfoPageViewDefinition getViewDefinition()
   {
       return viewDefinition;
   }
}
