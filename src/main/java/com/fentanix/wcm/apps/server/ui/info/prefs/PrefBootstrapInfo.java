/*
 * Builds a one-panel module for the bootstrap settings. It is shown only while local preferences
 * are in use and the bootstrap file exists. initialize checks both conditions, sets the
 * instructions, title and chrome, then adds a single PrefBootstrapInfoPage before calling
 * super.initialize. onStartPage rejects requests whose server name fails host-name validation, and
 * onApply sends the user to the configured home page after the inherited apply.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class represents the Site Preferences "Bootstrap Info" panel.
 */
public class PrefBootstrapInfo extends WcmInfoModule {
   private static final WcmString wsBootstrapLabel = new WcmString("server.PrefBootstrapInfo.BootstrapLabel", "Bootstrap");

   private static final WcmString wsInstructions = new WcmString("server.PrefBootstrapInfo.intructions",
         "If you identify a preference name that has already been defined, you must already be a member of the Application Engine Administrators role. "
               + "If you are not a member of the role, you will not be able to apply these bootstrap settings. "
               + "In addition any users or groups added during this configuration will be merged with the existing Application Engine Administrators role definition.");

   /**
    * Constructor.
    */
   public PrefBootstrapInfo() {
      super();
   }
   
   /**
    * Initialize this module.
    */
   public void initialize() throws Exception {
      
      // Validate bootstrap file
      WcmBootstrapPrefs bootstrap = WcmConfiguration.getBootstrapPrefs();
      // Both checks run before anything is configured or added, so a failing check throws
      // WcmException and the module is never built.
      if(!bootstrap.isUsingLocalPreferences())
      {
         throw new WcmException(this.locale, "server.PrefBootstrapInfo.objectStoreIdIsConfigured",
         "This page cannot be displayed after the location of the preferences file has been configured.");
      }
      if(!bootstrap.isBootstrapFileExisting())
      {
         throw new WcmException(this.locale, "server.PrefBootstrapInfo.bootstrapFileNotFound",
         "The bootstrap file cannot be found and the application is unable to proceed. Please contact your administrator.");
      }
      
      this.setInstructionsText(wsInstructions);
      this.setMultiPanelModuleTitle(wsBootstrapLabel);
      this.setDisplayDefaultButtons(false);
      this.setRenderTreeView(false);

      // user parameters page
      PrefBootstrapInfoPage bootstrapPage = new PrefBootstrapInfoPage();
      bootstrapPage.setName("bootstrapInfoPage");
      bootstrapPage.setShowAllFields(false);

      // The same label serves as the module title and as this panel's label.
      this.addPanel(bootstrapPage, wsBootstrapLabel);
      
      bannerModule.setVisibleLinks(true, false, false, true);
      this.footerLinksBarModule.setHideLeftAnchors(true);
      // The parent's initialization runs last, after the panel and display options are in place.
      super.initialize();
   }
   
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Inherited start handling runs first, then the host check; a server name that fails
      // validation throws WcmException and stops the page.
      super.onStartPage(request, response);
      
      // initial configuration requires a real host name
      if(!WcmValidate.validateHostName(request.getServerName()))
      {
         throw new WcmException(this.locale, "server.PrefBootstrapInfo.hostNameNotValid",
         "The Workplace URL must have a valid hostname not localhost or an IP address in order to perform initial Workplace configuration.");
      }
   }
   
   public void onApply(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // The redirect runs only if the inherited apply returns normally; an exception there skips
      // it.
      super.onApply(request, response);
      WcmController controller = getController();
      String home = controller.getConfiguredHome();
      controller.sendRedirect(home);
   }
}
