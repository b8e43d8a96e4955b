package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.apps.server.ui.wizard.WcmFolderSelectionWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;

/**
 * This is the PanelSequence Wizard page for selecting a Folder.
 * This page is used as part of the FormManager Panel Sequence Wizards.
 * 
 */
public class FormManagerFolderSelectionWizardPage extends WcmFolderSelectionWizardPage {
    /**
     * FormManagerFolderSelectionWizardPage - constructor
     * 
     * @param mode
     * @exception Exception
     */
    public FormManagerFolderSelectionWizardPage(int mode) throws Exception {
        super(mode);
    }

    /**
     * Register the authoring and navigation state keys for this page, then
     * initialize the folder selection page.
     * 
     * @exception Exception
     */
    public void initialize() throws Exception {
        // The generic "_authorPageState" and "_navigationPageState" keys are registered before the
        // folder selection page initializes. These differ from the page-specific keys used by the
        // map pages.
        WcmAuthoringState.setKey("_authorPageState", this);
        WcmNavigationState.setKey("_navigationPageState", this);
        super.initialize();
    }
}
