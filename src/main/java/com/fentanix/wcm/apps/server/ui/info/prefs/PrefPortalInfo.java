package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Site preferences panel with two tabs: portlet registration and page design. The selected tab,
 * kept as a module property, decides which child renders, supplies the form name and receives save
 * and finish.
 */
public class PrefPortalInfo extends WcmUiModule implements WcmViewPanelInterface {
	public static final String PAGE_ID = "5";
	
	
	protected static final String SELECTED_TAB_KEY = "_selectedPortletsTabKey";
	protected static final String REGISTER_PORTLETS_PREFS = "0";
	protected static final String DESIGN_GROUP_PAGE_PREFS = "1";
	private static final WcmString wsRegisterPortlets = new WcmString("server.PrefPortalInfo.registerPortlets",
			"Registered Portlets");
private static final WcmString wsGroupHomePage = new WcmString("server.PrefPortalInfo.designgroupspage",
			"Pages");
	

	protected PrefRegisterPortletsInfoPage registerPortlets;
	protected PrefPortalPagesInfo pageManager;

	protected String selectedTab;
	protected WcmTreeView treeModule;
 
	public PrefPortalInfo() throws Exception {
		setName("PrefPortalInfo");
 
	}

	public void initialize() throws Exception {
		
		// determine which tab is selected from session
		selectedTab = (String) getModuleProperty(SELECTED_TAB_KEY, REGISTER_PORTLETS_PREFS);

		// create portlet registration module and page designer module
		registerPortlets = new PrefRegisterPortletsInfoPage();
			 pageManager = new PrefPortalPagesInfo();
		addChild(registerPortlets);
		addChild(pageManager);
		pageManager.setModuleProperty("homePageMode", "siteprefs");
		
	}
	
	//hooks in javascript
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.onStartPage(request, response);
		getController().getHeaderModule().addJsFile("js/PortletUtilities.js");
	}

	/**
	 * Sets the tree view that receives this panel's nodes.
	 */
	public void setTree(WcmTreeView treeModule) {
		this.treeModule = treeModule;
	}
	
	/**
	 * Add children to the panel node in a filter way.
	 */
	public void configureTree(int panelNumber) throws Exception {
		if (treeModule != null) {
			// go to the passed-in panelNumber node, and add some children to it
			WcmTreeNode rootNode = treeModule.findNode("panel_" + panelNumber);

			if (rootNode != null) {
				// add the children
				rootNode.addChild(wsRegisterPortlets.toString(locale), getFormSubmitUrl(null, "SelectTab", "tab=0"),
								"panel_sitePortlets0");
								
				// Node ids end with the tab value, so appending selectedTab below selects the node
				// for the current tab.
				rootNode.addChild(wsGroupHomePage.toString(locale), getFormSubmitUrl(null, "SelectTab", "tab=1"),
						"panel_sitePortlets1");
				
				// set the currently selected node
				treeModule.setSelectedNode("panel_sitePortlets" + selectedTab);
			}
		}
	}

	/**
	 * Identify the name of the form that contains the input elements for this site prefs panel.
	 */
	public String getFormName() {
		// pass request of name of form to the currently selected module so it can
		// return its form name (or null)
		if (selectedTab.equals(REGISTER_PORTLETS_PREFS)) {
			return registerPortlets.getFormName();
		} else if (selectedTab.equals(DESIGN_GROUP_PAGE_PREFS)) {
			return pageManager.getFormName();
		} else {
			return null;
		}
	}
	

	/**
	 * Render the page.
	 */
	public void render(Writer w) throws Exception {
		if (selectedTab.equals(REGISTER_PORTLETS_PREFS)) {
			registerPortlets.render(w);
		} else if (selectedTab.equals(DESIGN_GROUP_PAGE_PREFS)) {
			pageManager.render(w);
		} else {
			w.write("Empty module");
		}
	}

	public void onSelectTab(HttpServletRequest req, HttpServletResponse response) throws Exception {
		// The value is stored unchecked. Anything other than "0" or "1" renders "Empty module",
		// makes getFormName return null, and turns save and finish into no-ops. A missing
		// parameter leaves selectedTab null.
		selectedTab = req.getParameter("tab");
		setModuleProperty(SELECTED_TAB_KEY, selectedTab);

	}

	public void panelFinish(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// pass request on to the currently selected module
		if (selectedTab.equals(REGISTER_PORTLETS_PREFS)) {
			registerPortlets.panelFinish(req, resp);
		} 
		else if (selectedTab.equals(DESIGN_GROUP_PAGE_PREFS)) {
			pageManager.panelFinish(req, resp);
		}
	}

	public void panelSave(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		// pass request on to the currently selected module
		if (selectedTab.equals(REGISTER_PORTLETS_PREFS)) {
			registerPortlets.panelSave(req, resp);
		}
		else if (selectedTab.equals(DESIGN_GROUP_PAGE_PREFS)) {
			pageManager.panelSave(req, resp);
		}

	}

	

	/**
	 * returns if either of the two modules is modified
	 */
	public boolean isModified() throws Exception {
		// Short-circuits, so the page manager is not consulted once registration reports a change.
		return registerPortlets.isModified()  || pageManager.isModified();
	}

	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}

}
