package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;

/**
*  The Entry Template specific SecurityWizardPage overrides WcmSecurityWizardPage.
*/
public class WcmEntryTempSecurityWizardPage extends WcmSecurityWizardPage
{

	public WcmEntryTempSecurityWizardPage(int nType)throws Exception
	{
		super(nType);
	}


   /**
    * Registers the authoring and navigation state keys and marks the
    * entry template to be checked in as a major version.
    */
	public void initialize() throws Exception
    {
        // The locale is resolved first so the exception below can be localized.
        this.locale = this.getController().getClientLocale();

        WcmAuthoringState.setKey("_authorPageState", this);
        WcmNavigationState.setKey("_navigationPageState", this);

        WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Stops with the page name when no authoring provider is configured, before any state is
        // changed.
        if (adp == null) throw new WcmException(this.locale, "server.WcmEntryTempSecurityWizardPage.dataProviderUndefined","WcmAuthoringDataProvider undefined: {0}",getName());
        WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);
        // The flag is set before the inherited initialization runs.
        authorState.setValue("checkinAsMajorVersion",Boolean.TRUE);

        super.initialize();
    }
}
