package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;

/**
*  The Entry Template specific folder selection page, overriding the object class agnostic WcmFolderSelectionWizardPage.
*/
public class WcmEntryTempFolderWizardPage extends WcmFolderSelectionWizardPage
{

	public WcmEntryTempFolderWizardPage(int nType) throws Exception {
		super(nType);
		
	}
	/**
	 * Registers this page under the authoring and navigation state keys before the inherited
	 * initialization runs.
	 */
	public void initialize() throws Exception
	{
		WcmAuthoringState.setKey("_authorPageState", this);
        WcmNavigationState.setKey("_navigationPageState", this);
        super.initialize();

	}

}
