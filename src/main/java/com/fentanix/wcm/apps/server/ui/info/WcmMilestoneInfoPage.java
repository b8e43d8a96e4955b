/*
 * Wraps one milestones list view as a panel of the milestone information screen. The list view is
 * created in the constructor, so the setters can configure it before initialize. initialize then
 * attaches the shared eProcess data provider, enables the page size drop-down and adds the list as
 * a child; render delegates to it. The panel interface methods do nothing and report no changes,
 * since nothing here is saved.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.list.WcmMilestonesListView;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmMilestoneInfoPage extends WcmUiModule implements
		WcmViewPanelInterface {
	private WcmEProcessDataProvider eProcessDataProvider = null;
	private WcmMilestonesListView milestonesList = null;
	
	private Locale locale;

	public WcmMilestoneInfoPage() throws Exception {
		super();

		milestonesList = new WcmMilestonesListView();
		
	}

	public void initialize() throws Exception {
		locale = getController().getClientLocale();
		
		eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

		// The provider must have been added with addDataProvider before initialization; otherwise
		// this throws with the panel name as the message argument.
		if (eProcessDataProvider == null) {
			throw new WcmException(
					locale,
					"server.WcmMilestoneInfoPage.NoDataProvider",
					"No data provider",
					getName());
		}
		milestonesList.addDataProvider(eProcessDataProvider);
		
		milestonesList.setShowPageSizeDropDown(true);
		
		addChild(milestonesList, "WcmMilestonesListView");

		super.initialize();
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		super.onStartPage(request, response);
	}

	/**
	 * Only the list view's output is written; this panel renders nothing of its own.
	 */
	public void render(Writer w) throws Exception {
		milestonesList.render(w);
	}
	
	public WcmMilestonesListView getMilestonesListView() {
		return milestonesList;
	}

	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// No save required
	}

	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// No save required
	}

	/**
	 * With no editable or saved state, the panel reports no modification and needs no Apply
	 * button.
	 */
	public boolean isModified() throws Exception {
		return false;
	}

	public boolean isApplyButtonRequired() throws Exception {
		return false;
	}
	
	/**
	 * milestonesList is set in the constructor, so these setters reach the list even when called
	 * before initialize, as the milestone information module does.
	 */
	public void setEventLevel(int level) {
		if (milestonesList != null) {
			milestonesList.setEventLevel(level);			
		}
	}	
	
	public void setMilestoneViewType(int type) {
		if (milestonesList != null) {
			milestonesList.setMilestoneViewType(type);
		}
	}	
}
