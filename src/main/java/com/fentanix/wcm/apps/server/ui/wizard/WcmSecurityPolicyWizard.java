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
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 *  Configures a wizard for modifying or creating a new Security Policy.
 */
public class WcmSecurityPolicyWizard extends WcmWizardModule
{
   // locals

   private WcmAuthoringDataProvider authoringDataProvider;
   private WcmNavigationDataProvider navigationDataProvider;
   private WcmAuthoringState authState;

   /**
    * Holds NEW_WIZARD or MODIFY_WIZARD. It decides which data provider call onFinish makes and
    * which cache key configureSummary reads.
    */
   private int nMode;
   /**
    * Module property key that carries the wizard mode across requests. onCancel clears it, so the
    * next entry without an op starts as a new wizard.
    */
   private static final String sWizardModeNew = "_WIZARD_MODE_NEW_";
   private static final int NEW_WIZARD = 0;
   private static final int MODIFY_WIZARD = 1;
   private WcmSecurityPolicySelectionWizardPage selectionPage;
   private SecurityPolicyPropertiesWizardPage propPage;
   private WcmTemplatesWizardPage templatePage;
   private WcmSecurityWizardPage securityPage;
   private PrefsLabel objectStoreLabel;

   /**
    * Constructor.
    * @exception Exception
    */
   public WcmSecurityPolicyWizard() throws Exception
   {
      // constructor does nothing in this module
   }

   /**
    * Standard initialize method for all modules.  This module must be initialized to have
    * access to resources, beans etc...
    * @exception Exception
    */
   public void initialize() throws Exception
   {
      WcmController controller = getController();
      locale = controller.getClientLocale();

      // get dp
      authoringDataProvider = (WcmAuthoringDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      navigationDataProvider = (WcmNavigationDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
      if (authoringDataProvider == null || navigationDataProvider == null)
      {
         // Both providers are required because every panel added below is given both of them.
         throw new WcmException(locale, "server.WcmSecurityPolicyWizard.NoDataProvider", "No data provider");
      }

      objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");

      // get the state
      authState = WcmAuthoringState.getInstance(authoringDataProvider, controller);

      // init mode
      String sPageParam = controller.getNewPageParameter("op");
      WcmString sPageTitle = null;
      WcmString sPageText = null;
      WcmString wsPanelTitle = null;
      WcmString wsExitText = null;

      // page mode: 13 when creating, 14 when modifying
      int mode = 13;
      // An explicit "ModifyWizard" or "StartWizard" op restarts the panel sequence and overwrites
      // any stored mode. Any other op falls through to the stored mode.
      if((sPageParam != null) && sPageParam.equals("ModifyWizard"))
      {
         this.sequenceInit = true;
         setModuleProperty(WcmSecurityPolicyWizard.sWizardModeNew, new Integer(WcmSecurityPolicyWizard.MODIFY_WIZARD));
         nMode = WcmSecurityPolicyWizard.MODIFY_WIZARD;
      }
      else if((sPageParam != null) && sPageParam.equals("StartWizard"))
      {
         this.sequenceInit = true;
         setModuleProperty(WcmSecurityPolicyWizard.sWizardModeNew, new Integer(WcmSecurityPolicyWizard.NEW_WIZARD));
         nMode = WcmSecurityPolicyWizard.NEW_WIZARD;
      }
      else
      {
         // With no recognised op, the stored mode is reused, so later requests in a running wizard
         // keep the mode it started with.
         Integer nTemp = (Integer) getModuleProperty(WcmSecurityPolicyWizard.sWizardModeNew);
         if (nTemp != null)
         {
            nMode = nTemp.intValue();
         }
         else
         {
            // With neither an op nor a stored mode, the wizard defaults to a new policy and
            // restarts the sequence from the first panel.
            nMode = WcmSecurityPolicyWizard.NEW_WIZARD;
            setModuleProperty(WcmSecurityPolicyWizard.sWizardModeNew, new Integer(WcmSecurityPolicyWizard.NEW_WIZARD));
            this.sequenceInit = true;
         }
      }

      // security policy select page
      if (nMode == WcmSecurityPolicyWizard.NEW_WIZARD)
      {
         wsPanelTitle = new WcmString(locale, "server.WcmSecurityPolicyWizard.addWizardTitle", "Add Security Policy");
         wsExitText = new WcmString(locale, "server.WcmSecurityPolicyWizard.addExitText", "To cancel Add Security Policy, click {0}Cancel{1}");
      }
      else
      {
         // Mode 14 is passed to every panel. WcmSecurityWizardPage requires at least one direct
         // permission in this mode, as it does in 13.
         mode = 14;
         sPageTitle = new WcmString(locale, "server.WcmSecurityPolicyWizard.selectPolicyPageTitle", "Select Security Policy");
         sPageText = new WcmString(locale, "server.WcmSecurityPolicyWizard.SubscriptionPageText", "Select the {0} and a Security Policy from the list below", objectStoreLabel.getResource(locale));

         wsPanelTitle = new WcmString(locale, "server.WcmSecurityPolicyWizard.modifyWizardTitle", "Modify Security Policy");
         wsExitText = new WcmString(locale, "server.WcmSecurityPolicyWizard.modExitText", "To cancel Modify Security Policy, click {0}Cancel{1}");

         // The selection page is added only in modify mode. In new mode the properties page is the
         // first panel and selectionPage stays null.
         selectionPage = new WcmSecurityPolicySelectionWizardPage(mode);
         selectionPage.addDataProvider(authoringDataProvider);
         selectionPage.addDataProvider(navigationDataProvider);
         this.addPanel(selectionPage, sPageTitle, sPageText);
      }

      // Security Policy Properties page
      sPageTitle = new WcmString(locale, "server.WcmSecurityPolicyWizard.PropertyPageTitle", "Set Properties");
      sPageText = new WcmString(locale, "server.WcmSecurityPolicyWizard.PropertyPageText", "Set the properties for your new Security Policy.  You may then click Next to Define Templates or click Finish if done.");

      // Panels are added in display order: selection (modify only), then properties, templates and
      // security.
      propPage = new SecurityPolicyPropertiesWizardPage(mode);
      propPage.addDataProvider(authoringDataProvider);
      propPage.addDataProvider(navigationDataProvider);
      this.addPanel(propPage, sPageTitle, sPageText);

      // Templates page
      sPageTitle = new WcmString(locale, "server.WcmSecurityPolicyWizard.templatePageTitle", "Define Templates");
      sPageText = new WcmString(locale, "server.WcmSecurityPolicyWizard.templatePageText", "Define the Templates for your Security Policy.  You may then click Next to set Security or click Finish if done.");

      templatePage = new WcmTemplatesWizardPage(mode);
      templatePage.addDataProvider(authoringDataProvider);
      templatePage.addDataProvider(navigationDataProvider);
      this.addPanel(templatePage, sPageTitle, sPageText);

      // Security page
      sPageTitle = new WcmString(locale, "server.WcmSecurityPolicyWizard.SecurityPageTitle", "Set Security");
      sPageText = new WcmString(locale, "server.WcmSecurityPolicyWizard.SecurityPageText", "Set the Security for your Security Policy, then click Finish when done.");

      securityPage = new WcmSecurityWizardPage(mode);
      securityPage.addDataProvider(authoringDataProvider);
      securityPage.addDataProvider(navigationDataProvider);
      this.addPanel(securityPage, sPageTitle, sPageText);

      setMultiPanelModuleTitle(wsPanelTitle);
      this.setCancelLinkText(wsExitText);

      // super.initialize() runs only after every panel, the module title and the cancel text have
      // been registered.
      super.initialize();

      // Configure the banner
      bannerModule.setRenderImage(false);
      bannerModule.setVisibleLinks(true, false, false, false, true);

      // configure the footer links
      footerLinksBarModule.setHideLeftAnchors(true);
   }

   /**
    * Standard configureSummary function.  This function adds SummaryItems to the Summary page.
    * @exception Exception
    */
   protected void configureSummary() throws Exception
   {
      WcmString wsObjectStore = new WcmString(locale, "server.WcmSecurityPolicyWizard.objectstore", "{0}", objectStoreLabel.getResource(locale));
      WcmString wsNone = new WcmString(locale, "server.WcmSecurityPolicyWizard.none", "(Not Selected)");
      WcmString wsName = new WcmString(locale, "server.WcmSecurityPolicyWizard.name", "Name");

      String sName = null;
      // A null object store name is shown as "(Not Selected)".
      String sObjectStore = (authState.objectStoreName == null) ? wsNone.toString() : authState.objectStoreName;

      this.addSummaryItem(wsObjectStore, sObjectStore);

      String propCacheKey = "OutputXML";

      if (nMode == WcmSecurityPolicyWizard.MODIFY_WIZARD)
      {
         // In modify mode the cached output XML is keyed by object store and selected id. For
         // example, store "OS1" and id "{A1}" give "OutputXMLOS1{A1}". New mode reads the plain
         // "OutputXML" key.
         propCacheKey = "OutputXML" + authState.objectStoreName + authState.selectedID;
      }

      // get the output xml from the cache
      Document subDoc = (Document) authoringDataProvider.getWindowProperty(propCacheKey);
      WcmXMLSecurityPolicy securityPolicyXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(subDoc);

      sName = securityPolicyXML.getPropertyValueByName("DisplayName");
      // A missing or empty DisplayName is shown as "(Not Selected)".
      if (sName == null || sName.equals(""))
      {
         sName = wsNone.toString();
      }

      this.addSummaryItem(wsName, sName);
   }

   /**
    * Cancel function is called when the "Cancel button is clicked.
    * @exception Exception
    */
   public void onCancel(javax.servlet.http.HttpServletRequest request,HttpServletResponse response) throws Exception
   {
      // remove saved wizard mode
      setModuleProperty(WcmSecurityPolicyWizard.sWizardModeNew, null);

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
      // The current panel is saved and then validated before the data provider is called. An
      // exception from panelValidate or a false result stops the add or modify.
      ui.panelSave(request, response);

      // call validate (if possible)
      if(currentModule instanceof WcmPanelValidationInterface)
      {
         if (!((WcmPanelValidationInterface)currentModule).panelValidate())
         {
            return;
         }
      }

      // tell the data provider to add or modify the security policy
      if (nMode == WcmSecurityPolicyWizard.NEW_WIZARD)
      {
         // A new policy is added under the object store in the authoring state. Modify also needs
         // selectedID to address the existing policy.
         authoringDataProvider.addSecurityPolicy(authState.objectStoreName);
      }
      else if (nMode == WcmSecurityPolicyWizard.MODIFY_WIZARD)
      {
         authoringDataProvider.setSecurityPolicyProperties(authState.objectStoreName, authState.selectedID);
      }

      // call cancel (cleans up state)
      this.onCancel(request, response);
   }

   /**
    * Get a reference to the Security Policy Selection Page
    */
   public WcmSecurityPolicySelectionWizardPage getSecurityPolicySelectionWizardPage()
   {
      // Null in new mode, because the selection page is only created when modifying.
      return selectionPage;
   }

   /**
    * Get a reference to the Properties Page
    */
   public SecurityPolicyPropertiesWizardPage getPropertiesWizardPage()
   {
      return propPage;
   }

   /**
    * Get a reference to the Templates Page
    */
   public WcmTemplatesWizardPage getTemplatesWizardPage()
   {
      return templatePage;
   }

   /**
    * Get a reference to the Security Page
    */
   public WcmSecurityWizardPage getSecurityWizardPage()
   {
      return securityPage;
   }
}
