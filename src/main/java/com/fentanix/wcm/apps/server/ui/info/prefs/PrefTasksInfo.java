/*
 * Site Preferences panel with two tabs, My Inbox ("0") and Public Inboxes ("1"). It delegates its
 * form, rendering, saving, finishing and change checks to a single PrefTasksInfoPage child. The
 * selected tab is kept in a module property. onSelectTab saves pending edits when the tab changes,
 * then updates that property, the process data provider's "queueTab" property and the child.
 * PrefSiteInfo calls setTree before configureTree to add the two tab nodes, and
 * setRestoreDefaultsLink to add the child's restore link.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefTasksInfo extends WcmUiModule implements WcmViewPanelInterface {
    public static final String PAGE_ID = "12";

	protected static final String SELECTED_TAB_KEY = "_selectedTasksTabKey";
    protected static final String MY_INBOX_PREFS = "0";
    protected static final String PUBLIC_INBOXES_PREFS = "1";
    

	protected PrefTasksInfoPage tasksInfoPage;
	protected String selectedTab;
	
	protected WcmTreeView treeModule;

	private static final WcmString wsMyInbox = new WcmString("server.PrefTasksInfo.myInbox", "My Inbox");
	private static final WcmString wsPublicInboxes = new WcmString("server.PrefTasksInfo.publicInboxes", "Public Inboxes");
	private WcmEProcessDataProvider edp;


	public PrefTasksInfo() throws Exception {
		setName("PrefTasksInfo");
	}


	public void initialize() throws Exception {
		// Defaults to the My Inbox tab when no tab has been stored yet.
		selectedTab = (String)getModuleProperty(SELECTED_TAB_KEY, MY_INBOX_PREFS);
		edp = (WcmEProcessDataProvider)queryDataProvider(WcmEProcessDataProvider.class.getName());
		tasksInfoPage = new PrefTasksInfoPage();
		addChild(tasksInfoPage);
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.onStartPage(request, response);
	}
	public void setRestoreDefaultsLink(WcmTextLinksBar linksBar)throws Exception{
		tasksInfoPage.addRestoreDefaultsLink(linksBar, selectedTab);
	}
	public void setTree(WcmTreeView treeModule){
		 this.treeModule = treeModule;
	}
	/**
	 * Adds nothing when no tree was set or there is no "panel_" node for this number. Example:
	 * panel 4 looks up "panel_4", and with selectedTab "1" the "panel_siteTasks1" node is
	 * selected. Each node submits the form to SelectTab with its tab number.
	 */
	public void configureTree(int panelNumber) throws Exception{
		if (treeModule != null){
			WcmTreeNode rootNode = treeModule.findNode("panel_" + panelNumber);
			if (rootNode != null){
				rootNode.addChild(wsMyInbox.toString(locale), getFormSubmitUrl(getFormName(), "SelectTab", "tab=0"), "panel_siteTasks0");
				rootNode.addChild(wsPublicInboxes.toString(locale), getFormSubmitUrl(getFormName(), "SelectTab", "tab=1"), "panel_siteTasks1");
				treeModule.setSelectedNode("panel_siteTasks" + selectedTab);
			}
		}
	}

    

	/**
	 * Any tab value other than "0" or "1" gives no form name.
	 */
	public String getFormName() {
		if (selectedTab.equals(MY_INBOX_PREFS) || selectedTab.equals(PUBLIC_INBOXES_PREFS)){
			return tasksInfoPage.getFormName();
		}
		else{
			return null;
		}
	} 

	/**
	 * The child's output is wrapped in this module's event form.
	 */
	public void render(Writer w) throws Exception {
		w.write(getEventFormTag(null));
		tasksInfoPage.render(w);
		w.write("</form>\n");
	}
	
	public void onSelectTab(HttpServletRequest request, HttpServletResponse response)throws Exception{
		selectedTab = request.getParameter("tab");
		String currentTab = (String)getModuleProperty(SELECTED_TAB_KEY);
		// The save runs before the child switches tabs, so it saves the tab being left. It also
		// runs when no tab has been stored yet.
		if (currentTab == null || !selectedTab.equals(currentTab)){
			panelSave(request, response);
		}

		setModuleProperty(SELECTED_TAB_KEY, selectedTab);
		edp.setModuleProperty("queueTab", selectedTab);
		tasksInfoPage.selectTab(selectedTab);

	}
	
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
		tasksInfoPage.panelFinish(request, response);
	}
	
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
		tasksInfoPage.panelSave(request, response);
	}

	public boolean isModified() throws Exception {
		return tasksInfoPage.isModified();
	}
	
	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}
}
