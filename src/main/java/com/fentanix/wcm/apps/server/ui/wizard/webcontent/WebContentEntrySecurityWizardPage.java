package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.apps.server.ui.wizard.WcmEntrySecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;

/**
 * An entry security UI model for use in the web client authoring operations wizards.
 */
public class WebContentEntrySecurityWizardPage extends WcmEntrySecurityWizardPage
{
   /**
    * The mode goes to the base class and is checked again in panelInit, where mode 2 skips the
    * base panel setup.
    */
   public WebContentEntrySecurityWizardPage(int mode) throws Exception
   {
      super(mode);
   }

   /**
    * Initializes this page within the wizard framework.
    */
   public void initialize() throws Exception
   {
        // Set a reference to this page into authoring state
        WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
      // The data provider is fetched first because the authoring state and the entry template are
      // both read from it.
      authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      authorState = WcmAuthoringState.getInstance(authoringDataProvider);
      entryTemplate = (WcmEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate");
      
      // The security info gets this page as its parent before it is registered as the page's
      // security info.
      securityInfo.setParent(this);
      setSecurityInfoPage(securityInfo);

      // Done
      bInited = true;
   }

   /**
    * Initializes the page within a panel.
    */
   public void panelInit() throws Exception
   {
      // Mode 2 skips the base panel initialization
      if (mode!= 2)
         super.panelInit();
   }
}
