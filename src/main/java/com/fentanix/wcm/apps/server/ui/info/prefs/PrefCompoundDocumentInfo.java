/*
 * Runs a two-tab preferences panel for compound documents. It holds a general page and an
 * access-role page as child modules and forwards render and save calls to whichever tab is
 * selected. The selected tab is stored as a module property so it persists between requests, and
 * the tree nodes added in configureTree post SelectTab events that change it. A switch first saves
 * the current tab's input, and leaving the access-role tab requires that page to validate.
 * panelFinish commits both pages and saves site preferences only if the last panelValidate passed
 * and a page reports changes.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The compound document preferences object.  Implements the panel interface
 * methods and delegates to a general page and an access role page, one per tab.
 */
public class PrefCompoundDocumentInfo 
	extends WcmUiModule 
	implements
		WcmViewPanelInterface, WcmPanelValidationInterface {

	public static final String PAGE_ID = "5";
	protected static final String SELECTED_TAB_KEY = "_selectedCompoundDocumentTabKey";
	protected static final String GENERAL_PREFS = "0";
	protected static final String ACCESS_ROLE_PREFS = "1";
	private static final WcmString wsGeneralPage = new WcmString(
			"server.PrefCompoundDocumentInfo.generalPage", "General");
	private static final WcmString wsAccessRolePage = new WcmString(
			"server.PrefCompoundDocumentInfo.accessRolePage", "Access Roles");
	/**
	 * Constructor
	 */
	public PrefCompoundDocumentInfo(
		) throws Exception {
            setName("PrefCompoundDocumentInfo");
    }

    protected PrefCompoundDocumentInfoPage generalPrefs;
	protected PrefCompoundDocumentObjectStoreInfoPage accessRolePrefs;

	protected String selectedTab;

	protected WcmTreeView treeModule;
	
	private boolean valid = true;
	
    /**
     * 
     * @see com.fentanix.wcm.toolkit.server.base.WcmUiModule#initialize()
     */
    public void initialize() throws Exception {
        // Restores the tab chosen on an earlier request; on the first visit no property exists, so
        // the general tab is shown.
        selectedTab = (String) getModuleProperty(SELECTED_TAB_KEY, GENERAL_PREFS);
        generalPrefs = new PrefCompoundDocumentInfoPage();
        accessRolePrefs = new PrefCompoundDocumentObjectStoreInfoPage();
        addChild(generalPrefs, "generalPrefs");
        addChild(accessRolePrefs, "accessRolePrefs");
    }

	/**
	 * Sets the tree ui module.
	 * @param tree the tree module
	 */
	public void setTree(WcmTreeView tree) {
		treeModule = tree;
	}
	
	/**
	 * Modifies the tree configuration to add proper tree node items to add the
	 * specific compound document preference selection options.
	 * @param panelNumber the selected panel option in the menu structure
	 */
	public void configureTree(int panelNumber) throws Exception {
		if (treeModule != null) {
			// Looks up the menu node for this panel, for example "panel_5" when panelNumber is 5;
			// nothing is added if no tree was set or the node is absent.
			WcmTreeNode root = treeModule.findNode("panel_" + panelNumber);
			if (root != null) {
				root.addChild(wsGeneralPage.toString(locale),
					getFormSubmitUrl(
						getFormName(), "SelectTab", "tab=" + GENERAL_PREFS),
					"panel_cd_" + GENERAL_PREFS);
				root.addChild(wsAccessRolePage.toString(locale),
    				getFormSubmitUrl(
					getFormName(), "SelectTab", "tab=" + ACCESS_ROLE_PREFS),
				"panel_cd_" + ACCESS_ROLE_PREFS);
				// Node ids "panel_cd_0" and "panel_cd_1" end with the tab value, so the
				// highlighted node follows selectedTab.
				treeModule.setSelectedNode("panel_cd_" + selectedTab);
			}
		}
	}

	public String getFormName() {
		// Returns null for any tab value other than the two known ones, while render and panelSave
		// send every non-general value to the access-role page.
		if (selectedTab.equals(GENERAL_PREFS))
			return generalPrefs.getFormName();
		else if (selectedTab.equals(ACCESS_ROLE_PREFS))
			return accessRolePrefs.getFormName();
		else
			return null;
	}
	
	public void render(Writer w) throws Exception {
		if (selectedTab.equals(GENERAL_PREFS)) {
			generalPrefs.render(w);
		}
		else {
			accessRolePrefs.render(w);
		}
	}

	public void onSelectTab(HttpServletRequest request, 
					HttpServletResponse response) throws Exception {
		
		// This local flag is separate from the field; the field read by panelFinish is set only in
		// panelValidate.
		boolean valid = true;
		
		// save the modified data for the current tab and validate
		panelSave(request, response);
		// Only the access-role tab is checked, so leaving the general tab always succeeds.
		if (selectedTab.equals(ACCESS_ROLE_PREFS)) {
			valid = accessRolePrefs.panelValidate();
		}
		if (valid) {
    		// The "tab" parameter comes from the submit URLs built in configureTree; when
    		// validation fails, the user stays on the current tab.
    		selectedTab = request.getParameter("tab");
    		setModuleProperty(SELECTED_TAB_KEY, selectedTab);
		}
	}

	public void panelFinish(HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		
		// The valid field starts as true and otherwise holds the result of the last panelValidate
		// call.
		if (valid && (generalPrefs.isModified() || accessRolePrefs.isModified())) { 
			generalPrefs.panelFinish(request, response);
			accessRolePrefs.panelFinish(request, response);
			
			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(
				getController());
			// Site preferences are written once, after both pages have copied their pending state.
			config.saveSitePreferences();
		}
	}

	public void panelSave(HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		if (selectedTab.equals(GENERAL_PREFS)) { 
			generalPrefs.panelSave(request, response);
		}
		else { 
			accessRolePrefs.panelSave(request, response);
		}
	}

	public boolean panelValidate() throws Exception {
		// Keeps the result so a failed check stops the commit in panelFinish.
		valid = accessRolePrefs.panelValidate();
		return valid;
    }

	public Iterator getValidationErrors() {
		return null;
	}
	
	public boolean isModified() 
	throws Exception {
		return generalPrefs.isModified() || accessRolePrefs.isModified();
	}
	
	public boolean isApplyButtonRequired() 
	throws Exception {
		return true;
	}
}
