/*
 * Shows a SecurityPolicyInfoPage as one wizard step, passing rendering, validation, saving and the
 * form name to it. The inner page is built in the constructor and gets this module as its parent
 * in initialize. initialize must run before isFinished, because it looks up the authoring data
 * provider and the authoring state. Init, cancel and finish all reset the inner page.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.info.SecurityPolicyInfoPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityPolicyPropertiesWizardPage extends WcmUiModule implements
		WcmSequencePanelInterface, WcmPanelValidationInterface {
	private static final String name = "SecurityPolicyPropertiesWizardPage";

	private WcmAuthoringDataProvider adp;
	private WcmAuthoringState authorState;
	private int type;

	private SecurityPolicyInfoPage ui;

	public SecurityPolicyPropertiesWizardPage(int type) throws Exception {
		setName(name);
		this.type = type;
		ui = new SecurityPolicyInfoPage(type);
	}

	public void initialize() throws Exception {
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		// isFinished reads objectStoreName from this state, so it fails if called before
		// initialize.
		authorState = WcmAuthoringState.getInstance(adp);

		ui.setParent(this);

		super.initialize();
	}

	public void render(Writer w) throws Exception {
		ui.render(w);
	}

	public void panelInit() throws Exception {
		ui.reset();
	}

	public void panelCancel(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ui.reset();
	}

	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ui.panelSave(request, response);
	}

	public boolean panelValidate() throws Exception {
		return ui.panelValidate();
	}

	/**
	 * Returns null rather than an empty iterator, even when panelValidate fails.
	 */
	public Iterator getValidationErrors() {
		return null;
	}

	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ui.reset();
	}

	public String getFormName() {
		return ui.getFormName();
	}

	/**
	 * The step counts as finished once any object store name is set; an empty string still counts
	 * as set.
	 */
	public boolean isFinished() throws Exception {
		boolean isFinished = true;

		if (authorState.objectStoreName == null) {
			isFinished = false;
		}
		return isFinished;
	}
}
