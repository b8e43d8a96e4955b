/*
 * Multi-panel Site Preferences module restricted to administrators. Its panels come from the
 * static extraPanels list filled by load, and initialize turns view entries into panels while
 * heading entries label the group of the next panel. On a request carrying new page parameters it
 * checks out the site preferences and warns when they were already held, and onExit cancels the
 * checkout. For each request it adds restore-default links and tree nodes according to the current
 * panel's type. Applying the general page also sets up the session time zone.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.WcmCommonPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefSiteInfo extends WcmInfoModule {
	private static final WcmString wsSitePreferences = new WcmString("server.PrefSiteInfo.sitePreferences", "Site Preferences");
	private static final WcmString wsRestoreDefaultsText = new WcmString("server.PrefSiteInfo.restoreDefaultsText", "To restore defaults, click {0}Restore{1}");
	private static final WcmString wsExitText = new WcmString("server.PrefSiteInfo.exitText", "To exit Site Preferences, click {0}Exit{1}");
    private static final WcmString wsCheckedOutWarning = new WcmString("server.PrefSiteInfo.cantCheckoutWarning", "The preference document is currently checked out. The last modifier is {0}. Your preference changes will override this checkout.");
    /**
     * Static, so every instance shares one list, which only load clears and refills.
     */
    private static List extraPanels = new Vector();
	private WcmWorkplaceConfig config;

	/**
	 * @see com.fentanix.wcm.toolkit.server.base.WcmAbstractModule#initialize()
	 */
	public void initialize() throws Exception {
		// Runs before any panel is built, so a user who fails the check never gets a panel; the
		// check throws a WcmException whose return URL is WcmAdmin.jsp.
		verifyAdministrator();

		String currentLabel = null;
		int size = extraPanels.size();
		// A heading's label goes only to the view right after it, because currentLabel is cleared
		// after each view. Example: [heading G, view V1, view V2] gives V1 the group label G and
		// V2 none. A later heading replaces an earlier unused one, and a trailing heading is never
		// used.
		for (int i = 0; i < size; i++) {
			SitePrefsView p = (SitePrefsView) extraPanels.get(i);
			if (p.isView) {
                WcmPanel panel = new WcmPanel();
                // Titles and group labels are resolved in this module's locale when initialize
                // runs.
                panel.titleString = p.panelLabel.getResource(locale);
                panel.uiModuleClass = p.panelClass;
                if (currentLabel != null){
                	panel.groupLabel = currentLabel;
                }
                currentLabel = null;
                addPanel(panel);
          } else {
            currentLabel = p.panelLabel.getResource(locale);
          }
		}
		setMultiPanelModuleTitle(wsSitePreferences);

		bannerModule.setVisibleLinks(true, false, true, true);
		setExitLinkText(wsExitText);
		
		super.initialize();
		
	    // Read after super.initialize; onExit needs this field to cancel the checkout.
	    config = (WcmWorkplaceConfig)controller.getConfiguration();
	    // The checkout is attempted only when the request carries new page parameters. A non-null
	    // result becomes the last modifier named in the warning.
	    if (controller.peekNewPageParameters()){
	    	String user = config.checkoutSitePreferences();
	    	if (user != null){
		    	setInstructionsText(wsCheckedOutWarning.toString(locale, user));
	    	} 
	    }
	    treeModule.setWriteBar(true, "wcmTreeView");
	}
	protected void configRootViewsNode(){}

    
    /**
     * Makes two checks. The "AEAdmin" role access is checked on every call. The admin role's
     * access mask must also contain bit 0x20000, and this test runs only while the "isAdmin" class
     * property is unset. Example: a mask of 0x30000 passes, since 0x30000 & 0x20000 is 0x20000,
     * while 0x10000 fails.
     */
    private void verifyAdministrator()throws Exception{
    	WcmDataStore dataStore = getDataStore();
    	AccessRoles roles = AccessRoles.getInstance(dataStore);
    	String returnUrl = getBasePath() + "/WcmAdmin.jsp";
    	if (!roles.checkRoleAccess("AEAdmin")) {
    		WcmException e = new WcmException(locale, "server.PrefSiteInfo.notAnAdmin", "Access Denied: only members of Application Engine Administrators role are allowed to modify Site Preferences");
    		e.setReturnUrl(returnUrl);
			throw e;
    	}
		Boolean isAdmin = (Boolean) getClassProperty("isAdmin");
		if (isAdmin == null) {
			int mask = roles.getAdminRole().getAccessMask();
			// the admin role must carry the site preferences access bit
			if ((mask & 0x20000) != 0x20000) {
				WcmException e = new WcmException(locale, "server.PrefSiteInfo.notAnAdmin", "Access Denied: only members of Application Engine Administrators role are allowed to modify Site Preferences");
				e.setReturnUrl(returnUrl);
				throw e;
			}
			setClassProperty("isAdmin", Boolean.TRUE);
		}
    }

	/**
	* @see com.fentanix.wcm.toolkit.server.base.WcmAbstractModule#onStartPage(HttpServletRequest, HttpServletResponse)
	*/
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WcmViewPanelInterface current = getCurrentViewPanel();
		WcmUiModule module = (WcmUiModule)current;

		// The general page always gets the Restore link, but the primary views page gets it only
		// when it requires the Apply button. The event goes to the panel module's RestoreDefaults
		// handler. All links are added before the base onStartPage runs.
		if (current instanceof PrefSiteGeneralInfoPage || (current instanceof PrefPrimaryViewsInfoPage && ((PrefPrimaryViewsInfoPage)current).isApplyButtonRequired())) {
			WcmEventURL event = new WcmEventURL(module, "RestoreDefaults", null);
			textLinksBarModule.addItem(wsRestoreDefaultsText, event);
		}
		if (current instanceof PrefObjectStoresInfoPage){
			PrefObjectStoresInfoPage page = (PrefObjectStoresInfoPage)current;
			page.addRestoreDefaultsLink(textLinksBarModule);
		}
		
		if (current instanceof PrefTasksInfo){
			PrefTasksInfo page = (PrefTasksInfo)current;
			page.setRestoreDefaultsLink(textLinksBarModule);
		}

		super.onStartPage(request, response);
	}

	
	/**
	 * The portal, compound document and tasks pages each get the tree and add their own nodes
	 * under the current panel number; other modules leave the tree unchanged.
	 */
	protected void configureTreeView() throws Exception{
		WcmUiModule current = getCurrentModule();
		if (current instanceof PrefPortalInfo) {
			PrefPortalInfo page = (PrefPortalInfo)current;
			page.setTree(treeModule);
			page.configureTree(currentPanelNumber);
		} 
		if (current instanceof PrefCompoundDocumentInfo) {
			PrefCompoundDocumentInfo page = (PrefCompoundDocumentInfo)current;
			page.setTree(treeModule);
			page.configureTree(currentPanelNumber);
		}
		else if (current instanceof PrefTasksInfo){
			PrefTasksInfo page = (PrefTasksInfo)current;
			page.setTree(treeModule);
			page.configureTree(currentPanelNumber);
		}
	}

  	/**
  	 * Runs after the base apply, and only for the general page when the data store has no explicit
  	 * time zone. If neither server nor client zone is chosen, the configured zone ID is used, and
  	 * Java falls back to GMT for an unknown ID. If the client zone is chosen, it is configured
  	 * from the request. If the server zone is chosen, no zone is set here. With eForms installed,
  	 * the browser zone is configured as well.
  	 */
  	public void onApply(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.onApply(request, response);
		WcmUiModule current = getCurrentModule();
		WcmDataStore dataStore = getDataStore();
  		if (current instanceof PrefSiteGeneralInfoPage) { 
  			if (!ClientTimeZoneUtil.isTimeZoneExplicit(dataStore)){
  				WcmCommonPrefs cPrefs = WcmWorkplaceConfig.getInstance(controller).getCommonPrefs();
  				if (!cPrefs.useServerTimeZone() && !cPrefs.useClientTimeZone()){
  					ClientTimeZoneUtil.setClientTimeZone(dataStore, TimeZone.getTimeZone(cPrefs.getTimeZoneID()));
  				}
  				else if (cPrefs.useClientTimeZone()){  					
  					ClientTimeZoneUtil.configureClientTimeZone(request, null, locale, dataStore, true);
  				}
  				if (WcmWorkplaceConfig.getInstance(controller).getSitePrefs().getIsEformsInstalled()){
  					ClientTimeZoneUtil.configureBrowserTimeZone(request, null, locale, dataStore);
   				}
  			}
  		}
  	}
  	

	/**
	 * Cancels the checkout taken in initialize before the base exit runs.
	 */
	public void onExit(HttpServletRequest request, HttpServletResponse response)throws Exception {
		config.cancelCheckoutSitePreferences();
		super.onExit(request, response);
	}

	public WcmTextLinksBar getTextLinksBar(){
		return textLinksBarModule;
	}
	public WcmTreeView getTreeView(){
		return treeModule;
	}

    /**
     * One entry read by load. isView false marks a group heading, and panelClass stays null for a
     * view with no class name.
     */
    private static class SitePrefsView{
        Class panelClass;
        PrefsLabel panelLabel;
        boolean isView;
    }
    /**
     * Panel used when a view class cannot be loaded. It renders a fixed localized message, saves
     * nothing, reports no changes and asks for no Apply button.
     */
    public static class ErrorView extends WcmUiModule implements WcmViewPanelInterface{
        public void render(Writer w) throws Exception{
            WcmString wsErrorMessage = new WcmString("server.PrefSiteInfo.classNotFoundError",
                    "The implementation class for this view was not found in the classpath");
             w.write(wsErrorMessage.toString(locale));
             w.write("<br><br><br>");
        }

        public void panelSave(HttpServletRequest request, HttpServletResponse response)throws Exception{}
        public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception{}

        public boolean isApplyButtonRequired() throws Exception {
            return false;
        }

        public boolean isModified() throws Exception {
            return false;
        }
    }
    /**
     * Clears and refills the static list shared by every instance. Any exception is only printed,
     * which can leave the list partly filled. Entries with another element key become group
     * headings. An empty or missing class name leaves panelClass null. A class that fails to load
     * is replaced by ErrorView.
     */
    public static void load(InputStream in){
	    try{
	        extraPanels.clear();
	        WcmPrefsObject panels = WcmPrefsObject.loadPreferences(in);
	        List views = panels.getList("sitePreferencesPrimaryViews");
            if (views != null){
                int size = views.size();
                for (int i = 0; i < size; i++){
                    WcmPrefsObject view = (WcmPrefsObject)views.get(i);
                    SitePrefsView p = new SitePrefsView();
                    if (view.getElementKey().equals("sitePreferencesPrimaryView")){
                        p.isView = true;
                        String className = view.getString("class");
                        try{
                            if (className != null && className.length() != 0){
                                p.panelClass = Class.forName(className);
                            }
                        } catch (Exception e){
                            p.panelClass = ErrorView.class;
                        }
                    }
                    // The label is read for both views and headings, since a heading's label
                    // becomes the next panel's group label.
                    p.panelLabel = view.getLabel("label");
                    extraPanels.add(p);
                }
            }
	    }
	    catch (Exception e){
	        System.out.println("Error loading SitePreferencesPanels.xml: " + e);
	    }
	}
}
