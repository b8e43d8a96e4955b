package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.apps.server.ui.wizard.WcmSecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;

/**
 * <p>
* <p><b>Description:</b><p>
 * The FormManagerSecurityWizardPage model extends the WcmSecurityWizardPage model.
 * This model is used by the FormPolicy panels.
 * </p>
 */
public class FormManagerSecurityWizardPage extends WcmSecurityWizardPage
{
	/**
	 * Constructs a new FormManagerSecurityWizardPage with the specified parameters.
	 *
	 * @param gen int value passed on to the parent page
	 *
	 * @throws Exception on errors
	 */
	public FormManagerSecurityWizardPage(int gen) throws Exception
	{
		// The value goes to the parent unchanged.
		super(gen);
	}

	/**
	 * Initializes this page.
	 *
	 * @throws Exception on errors
	 */
	public void initialize() throws Exception
	{
		//
		// Get the default locale from the parent controller.
		//
		this.locale = getController().getClientLocale();

		WcmAuthoringState.setKey("_authorPageState", this);
		WcmNavigationState.setKey("_navigationPageState", this);

		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		// This fails early with a localized message, before any authoring state is created or the
		// parent initializes.
		if(adp==null)
		{
			throw new WcmException(this.locale,
					"server.FormManagerSecurityWizardPage.dataProviderUndefined",
					"WcmAuthoringDataProvider undefined: {0}", getName());
		}

		//
		// Initialize the authoring state to ensure it is present.
		//
		WcmAuthoringState.getInstance(adp);

		super.initialize();
	}
}
