/*
 * Runs a two-step wizard: the first panel picks a profile and the second sets its options.
 * initialize gives both pages the authoring data provider, registers them as panels with localized
 * titles and texts, and only then runs the base initialization. On Finish, the modify page's
 * panelFinish runs first. If it sets its error flag, nothing more happens. Otherwise the "result"
 * value from the authoring state is sent back to the client, followed by the base cancel handling.
 * Cancel sends a cancelled response instead when the controller is a client window.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wizard used for selecting a profile and setting its options.
 */
public class SelectProfileWizard extends WcmWizardModule {

	private static final WcmString wsSelectProfile = new WcmString("server.SelectProfileWizard.Create", "Select {0}");
	private static final WcmString wsProfile = new WcmString("server.SelectProfileWizard.Profile", "{0} ");
	/**
	 *  SelectProfileWizard
	 *  Constructor. 
	 * @throws Exception 
	 */
	public SelectProfileWizard() throws Exception {
		super();
		selectPage = new SelectProfileWizardPage();
		modifyPage = new ModifyProfileWizardPage();
	}

	private SelectProfileWizardPage selectPage;
	private ModifyProfileWizardPage modifyPage;
	private WcmAuthoringDataProvider authoringDataProvider = null;
	private WcmAuthoringState authState = null;
	protected PrefsLabel profileLabel;
	
	public void initialize() throws Exception {
		authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authState = WcmAuthoringState.getInstance(authoringDataProvider);
		// The locale must be set before any label below is resolved, because every title and text
		// is built with it.
		this.locale = getController().getClientLocale();
		profileLabel = LabelConfiguration.getConfiguredLabel("Profile");
		// Each page gets the provider before addPanel; each page's own initialize queries a
		// provider of this same class name.
		selectPage.addDataProvider(authoringDataProvider);
		WcmString definePageTitle = new WcmString(locale, "server.SelectProfileWizard.selectPageTitle", "Select {0}", profileLabel.getResource(locale));
		WcmString definePageText = new WcmString(locale, "server.SelectProfileWizard.selectPageText", "Select which {0} will be used when adding, and then click Next.", profileLabel.getResource(locale));
		addPanel(selectPage, definePageTitle, definePageText);
		modifyPage.addDataProvider(authoringDataProvider);
		definePageTitle = new WcmString(locale, "server.SelectProfileWizard.modPageTitle", "Set Options");
		definePageText = new WcmString(locale, "server.SelectProfileWizard.modPageText", "Modify what the {0} will do, and then click Finish.", profileLabel.getResource(locale));
		addPanel(modifyPage, definePageTitle, definePageText);
		setMultiPanelModuleTitle(wsSelectProfile.toString(locale, profileLabel.getResource(locale)));
		// The base initialization runs last, after both panels are registered.
		super.initialize();
	}

	protected void configureSummary() throws Exception {
		// The summary row shows the selection page's choice, which is its label or the localized
		// "none".
		addSummaryItem(wsProfile.toString(locale, profileLabel.getResource(locale)), selectPage.getSummary());
	}

	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A client window gets an explicit cancelled response instead of the base cancel
		// behaviour.
		if (IntegrationUtil.isClientWindow(getController())) {
			IntegrationUtil.sendCancelledResponse(getController());
		} 
		else 
		{
			super.onCancel(request, response);
		}
	}

	public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
		modifyPage.panelFinish(request, response);
		// The modify page sets its error flag during panelFinish. When it is set, no response is
		// sent and the method returns.
		if(modifyPage.error)
		{
			return;
		}
		Map m = new HashMap();
		// Only the "result" entry of the authoring state is passed back in the response map.
		m.put("result", authState.getValue("result"));
		ResponseCall rc = IntegrationUtil.createResponseCall(controller, m);
		IntegrationUtil.sendResponse(controller, rc);
		// The base cancel handling runs only after the response has been sent.
		super.onCancel(request, response);
	}
	
	/**
	 * Exposes the selection page instance created in the constructor.
	 */
	public SelectProfileWizardPage getDefineRelationshipWizardPage(){
		return selectPage;
	}
}
