/*
 * Builds a two-panel wizard, properties then security, for adding or modifying a security
 * template. Its mode and title are kept in module properties so they carry across requests until
 * onCancel clears them. initialize gets both data providers and takes the title from the "op"
 * parameter and the mode from the "id" parameter. It then builds both panels with that mode before
 * calling super.initialize. onFinish saves the current panel, validates it, has the properties
 * page finish and then cancels to clear the stored state.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Configures a wizard for modifying or creating a new Security Template.
 */
public class WcmSecurityTemplateWizard extends WcmWizardModule
{
   // locals
   private static final String sWizardMode = "_WIZARD_MODE_";
   /**
    * Module-property key under which the chosen title WcmString is stored, so later requests
    * without an "op" parameter keep the same title.
    */
   private static final String sWizardTitle = "_WIZARD_TITLE_";
   /**
    * Built without a locale and shared by every instance; only the object reference is stored and
    * passed on as the panel title.
    */
   private static final WcmString wsModifyTitle = new WcmString("server.WcmSecurityTemplateWizard.modifyPanelTitle", "Modify Security Template");
   private static final WcmString wsNewTitle = new WcmString("server.WcmSecurityTemplateWizard.newPanelTitle", "New Security Template");

   /**
    * Both providers are set in initialize, which throws a WcmException if either is null, so the
    * other methods can rely on them.
    */
   private WcmAuthoringDataProvider authoringDataProvider;
   private WcmNavigationDataProvider navigationDataProvider;
   private WcmAuthoringState authState;
   // page mode: 16 when adding, 17 when modifying
   private int mode = 16;
   private WcmSecurityTemplatePropertiesWizardPage propPage;
   private WcmSecurityWizardPage securityPage;
   private PrefsLabel objectStoreLabel;


       /**
        * All setup waits for initialize, because the controller and data providers are only
        * queried there.
        */
       public WcmSecurityTemplateWizard() throws Exception {
      // does nothing in this module
      }

		public WcmSecurityTemplatePropertiesWizardPage getSecurityTemplatePropertiesWizardPage() throws Exception
        {
			return propPage;
        }
        
        public WcmSecurityWizardPage getSecurityWizardPage() throws Exception
        {
			return securityPage;
        }

      /**
       * Standard initialize method for all modules.  This module must be initialized to have
       * access to resources, beans, etc.
       * @exception Exception
       */
      public void initialize() throws Exception {
      WcmController oControl = getController();
      locale = oControl.getClientLocale();

      // get dp
      authoringDataProvider = (WcmAuthoringDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      navigationDataProvider = (WcmNavigationDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
      if (authoringDataProvider == null || navigationDataProvider == null)
      {
         throw new WcmException(locale, "server.WcmSecurityTemplateWizard.NoDataProvider", "No data provider");
      }
      
      // get the state
      authState = WcmAuthoringState.getInstance(authoringDataProvider, oControl);

      objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");

      // get wizard title mode
      WcmString wsPanelTitle = null;
      // Only op=ModifyWizard picks the modify title. Any other value reuses the stored title, or
      // falls back to the new title and stores it.
      String sPageParam = oControl.getNewPageParameter("op");
      if((sPageParam != null) && sPageParam.equals("ModifyWizard"))
      {
         wsPanelTitle = WcmSecurityTemplateWizard.wsModifyTitle;
         setModuleProperty(WcmSecurityTemplateWizard.sWizardTitle, wsPanelTitle);
      }
      else
      {
         wsPanelTitle = (WcmString) getModuleProperty(WcmSecurityTemplateWizard.sWizardTitle);
         if (wsPanelTitle == null)
         {
            wsPanelTitle = WcmSecurityTemplateWizard.wsNewTitle;
            setModuleProperty(WcmSecurityTemplateWizard.sWizardTitle, wsPanelTitle);
         }
      }

      // check the id
      String sId = oControl.getNewPageParameter("id");
      // The mode is chosen from "id" independently of the title. A non-empty id forces 17 and
      // restarts the sequence. A missing or empty id reuses the stored mode, or starts at 16. For
      // example, op=ModifyWizard with no id and nothing stored gives the modify title but mode 16.
      if ((sId == null) || sId.equals(""))
      {
         Integer nMode = (Integer) getModuleProperty(WcmSecurityTemplateWizard.sWizardMode);
         if (nMode != null)
         {
            mode = nMode.intValue();
         }
         else
         {
            mode = 16;
            setModuleProperty(WcmSecurityTemplateWizard.sWizardMode, new Integer(mode));
            this.sequenceInit = true;
         }
      }
      else {
         // Setting sequenceInit whenever a mode is newly fixed restarts the panel sequence, while
         // a plain follow-up request keeps the current panel.
         this.sequenceInit = true;
         mode = 17;
         setModuleProperty(WcmSecurityTemplateWizard.sWizardMode, new Integer(mode));
      }

      // init panels
      WcmString sPageTitle = null;
      WcmString sPageText = null;

      // Security Template Properties page
      sPageTitle = new WcmString(locale, "server.WcmSecurityTemplateWizard.PropertyPageTitle", "Set Properties");
      sPageText = new WcmString(locale, "server.WcmSecurityTemplateWizard.PropertyPageText", "Set the properties for your new Security Template.  You may then click Next to Set Security or click Finish if done.");

      // The mode must be known before the panels are built, because each page receives it in its
      // constructor. In modes 16 and 17, WcmSecurityWizardPage.isFinished requires at least one
      // direct permission.
      propPage = new WcmSecurityTemplatePropertiesWizardPage(mode);
      propPage.addDataProvider(authoringDataProvider);
      propPage.addDataProvider(navigationDataProvider);
      this.addPanel(propPage, sPageTitle, sPageText);

      // Security page
      sPageTitle = new WcmString(locale, "server.WcmSecurityTemplateWizard.SecurityPageTitle", "Define Security");
      sPageText = new WcmString(locale, "server.WcmSecurityTemplateWizard.SecurityPageText", "Define the Security for your Security Template, then click Finish when done.");

      securityPage = new WcmSecurityWizardPage(mode);
      securityPage.addDataProvider(authoringDataProvider);
      securityPage.addDataProvider(navigationDataProvider);
      this.addPanel(securityPage, sPageTitle, sPageText);


      // Panels and title are registered before super.initialize, and the title path is set only
      // after it has run.
      setMultiPanelModuleTitle(wsPanelTitle,false);
      super.initialize();

      WcmString defineTemplates = new WcmString(locale, "server.WcmSecurityTemplateWizard.defineTemplates", "Define Templates");
      titleBarModule.setTitlePath(defineTemplates.toString());
   }

   /**
    * Standard configureSummary function.  This function adds SummaryItems to the Summary page.
    * @exception Exception
    */
   protected void configureSummary() throws Exception
   {
      WcmString wsObjectStore = new WcmString(locale, "server.WcmSecurityTemplateWizard.objectstore", "{0}");
      WcmString wsNone = new WcmString(locale, "server.WcmSecurityTemplateWizard.none", "(Not Selected)");
      WcmString wsName = new WcmString(locale, "server.WcmSecurityTemplateWizard.name", "Name");

      String sName = null;
      // The object store comes from the decoded "objectStoreName" page parameter rather than from
      // authState, and shows "(Not Selected)" when absent.
      String pObjectStore = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
      String sObjectStore = (pObjectStore == null) ? wsNone.toString() : pObjectStore;

      // The template name comes from the label selected in the shared authoring state.
      sName = authState.selectedLabel;
      sName = (sName == null) ? wsNone.toString() : sName;

      // The "{0}" pattern is filled with the configured ObjectStore label, so the summary caption
      // follows that configuration.
      this.addSummaryItem(wsObjectStore.toString(locale, objectStoreLabel.getResource(locale)), sObjectStore);
      this.addSummaryItem(wsName, sName);
   }

   /**
    * Cancel function is called when the "Cancel button is clicked.
    * @exception Exception
    */
   public void onCancel(HttpServletRequest request,HttpServletResponse response) throws Exception
   {
      // remove saved wizard mode
      setModuleProperty(WcmSecurityTemplateWizard.sWizardMode, null);
      // Clearing both keys means the next initialize without an id finds no stored mode, so it
      // falls back to 16 with the new title.
      setModuleProperty(WcmSecurityTemplateWizard.sWizardTitle, null);

      // call super
      super.onCancel(request, response);
   }

   /**
    * Finish function is called when the "Finish" button is clicked.
    * @exception Exception
    */
   public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // get the current panel if finish was clicked from the wizard
      WcmSequencePanelInterface ui = (WcmSequencePanelInterface) currentModule;
      // The current panel is saved before it is validated. Here only an exception from
      // panelValidate stops the finish, while a false result does not.
      ui.panelSave(request, response);

      // call validate (if possible)
      if(currentModule instanceof WcmPanelValidationInterface)
      {
         ((WcmPanelValidationInterface)currentModule).panelValidate();
      }

      // Finish is always delegated to the properties page, whichever panel was current when Finish
      // was clicked.
      this.propPage.panelFinish(request, response);

      // call cancel (cleans up state)
      this.onCancel(request, response);
   }
}
