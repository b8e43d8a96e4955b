/*
 * Shows and edits the bootstrap preferences as an HTML form panel, keeping an editable working
 * copy and a baseline copy in module properties so both survive across requests. initialize loads
 * the live bootstrap prefs and seeds each copy only when none is stored yet. render draws every
 * row from the working copy, and panelSave and the event handlers write submitted values back into
 * it. panelFinish copies the working copy into the live prefs, saves and reloads them, and
 * reinitializes the site configuration, while isModified compares the working copy with the
 * baseline. When showAllFields is false the guest rows are hidden and an Administrators role
 * section is rendered, edited through grantee events and stored on finish.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the page for the Bootstrap Preferences.
 * 
 */
public class PrefBootstrapInfoPage extends WcmUiModule implements WcmViewPanelInterface {

    /**
     * Shared labels for every yes/no list box; each is paired with the value "true" or "false",
     * which the save code reads back.
     */
    private final static WcmString wsYes = new WcmString("server.PrefBootstrapInfoPage.yes", "Yes");
    private final static WcmString wsNo = new WcmString("server.PrefBootstrapInfoPage.no", "No");

    private static final WcmString wsGuestInfoHeader = new WcmString(
        "server.PrefBootstrapInfoPage.guestInfoHeader", "Guest Info");
    private static final WcmString wsSecurityHeader = new WcmString(
        "server.PrefBootstrapInfoPage.securityHeader", "Security Info");
    private static final WcmString wsPreferenceHeader = new WcmString(
        "server.PrefBootstrapInfoPage.preferenceHeader", "Preference Settings");
    private static final WcmString wsBannerHeader = new WcmString(
        "server.PrefBootstrapInfoPage.bannerHeader", "Banner Image");
    private static final WcmString wsBootstrapSettings = new WcmString(
        "server.PrefBootstrapInfoPage.bootstrapSettings", "Bootstrap Settings");

    private static final WcmString wsApplicationName = new WcmString(
        "server.PrefBootstrapInfoPage.applicationName", "Preference name ");
    private static final WcmString wsObjectStoreLocation = new WcmString(
        "server.PrefBootstrapInfoPage.objectStoreLocation", "{0} location ");
    private static final WcmString wsSslInfo = new WcmString("server.PrefBootstrapInfoPage.sslInfo",
        "SSL Host:Port ");
    private static final WcmString wsDocumentationServer = new WcmString(
        "server.PrefBootstrapInfoPage.documentationServer", "Documentation Server");
    private static final WcmString wsJavaHttpPort = new WcmString(
        "server.PrefBootstrapInfoPage.javaHttpPort", "Java Server HTTP Port ");

    private static final WcmString wsAllowGuest = new WcmString(
        "server.PrefBootstrapInfoPage.allowGuest", "Allow guest ");
    private static final WcmString wsGuestUser = new WcmString(
        "server.PrefBootstrapInfoPage.guestUser", "Name ");
    private static final WcmString wsGuestPassword = new WcmString(
        "server.PrefBootstrapInfoPage.guestPassword", "Password ");

    private static final WcmString wsBannerPath = new WcmString(
        "server.PrefBootstrapInfoPage.bannerPath", "Path ");
    private static final WcmString wsBannerWidth = new WcmString(
        "server.PrefBootstrapInfoPage.bannerWidth", "Image width ");
    private static final WcmString wsBannerHeight = new WcmString(
        "server.PrefBootstrapInfoPage.bannerHeight", "Image height ");
     
    private static final WcmString wsGenerateUserTokens = new WcmString("server.PrefBootstrapInfoPage.generateUserTokens",
    "Generate user tokens");
    private static final WcmString wsAcceptUserTokens = new WcmString("server.PrefBootstrapInfoPage.acceptUserTokens",
		    "Accept user tokens");
    private static final WcmString wsTokenTimeoutInterval = new WcmString("server.PrefBootstrapInfoPage.tokenTimeoutIntervalMinutes",
    "Token timeout interval (minutes)");
    /**
     * Uses a key under the site general page; render fills {0} and {1} with "1" and "15", the same
     * bounds panelSave enforces for the timeout.
     */
    private static final WcmString wsRange = new WcmString("server.PrefSiteGeneralInfoPage.range",
    "(Range = {0} - {1})");
    private static final WcmString wsUserTokenHeader = new WcmString("server.PrefBootstrapInfoPage.userTokenSettings",
    "User Token Settings");

    // Administrators role.
	private static final WcmString wsAdminsRole = new WcmString("server.PrefBootstrapInfoPage.adminRole",
        "Administrators Access Role");
    
    // AppInt
    private static final WcmString wsAppInt = new WcmString("server.PrefBootstrapInfoPage.AppInt",
    													"Application Integration");
    private static final WcmString wsPromptAdd = new WcmString("server.PrefBootstrapInfoPage.PromptAdd", "Outlook - Prompt to add email on Send");
    
    // ISRA interface servlet URL
    private static final WcmString wsISRAURL = new WcmString("server.PrefBootstrapInfoPage.israIntegrationServletURL", 
    																"ISRA Interface Servlet URL");
    
	// Time Zone Detection Method.
    private static final WcmString wsTimeZoneDetectionMethod = new WcmString("server.PrefBootstrapInfoPage.timeZoneDetectionMethod",
	"Time Zone Detection Method");
	// The time zone detection method name.
	private static final WcmString wsUseMethod = new WcmString("server.PrefBootstrapInfoPage.useJavaAppletMethod",
	"Use Method");

    /**
     * Module property key for the working copy that render shows and panelSave updates.
     */
    private static final String STATE_KEY = "_state";
    /**
     * Module property key for the baseline that isModified compares against; panelFinish replaces
     * it after each save.
     */
    private static final String ORIGINAL_STATE_KEY = "_originalState";

    /**
     * Defaults to true; when false, render hides the guest rows and adds the admin role table,
     * panelSave skips the guest fields, and panelFinish also stores the admin role.
     */
    private boolean showAllFields = true;
    /**
     * Set by onSetPassword and cleared by panelFinish; passed to renderPassword so the password
     * row can reflect a password entered since the last finish.
     */
    private boolean newPassword = false;
    
    private WcmNavigationDataProvider ndp;
    private WcmWorkplaceConfig config;
    /**
     * The live bootstrap prefs from WcmConfiguration; only initialize and panelFinish touch it, so
     * edits reach it only on finish.
     */
    private WcmBootstrapPrefs bootstrap;
    private WcmBootstrapPrefs state;
    private WcmBootstrapPrefs original;
    /**
     * One WcmPreferenceSetting reused for every row; each row sets its name, label and value
     * before calling render.
     */
    private WcmPreferenceSetting s;

	// Administrators role.
    private AccessRoles tempAccessRoles;
    /**
     * Taken from an empty AccessRoles instance; grantee add, remove and toggle events change this
     * object, and panelFinish passes it to AccessRoles.initializeRoles.
     */
    private AccessRoles.Role adminRoleTemplate;

    public PrefBootstrapInfoPage() {
    }

    /**
     * Must run before render or any event, since every other method uses the fields set here.
     */
    public void initialize() throws Exception {
        WcmDataStore ds = getDataStore();
        this.tempAccessRoles = AccessRoles.getEmptyInstance(ds);
        this.adminRoleTemplate = tempAccessRoles.getAdminRole();
		
        ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class
            .getName());
        config = WcmWorkplaceConfig.getInstance(getController());
        bootstrap = WcmConfiguration.getBootstrapPrefs();
        // A stored copy is reused, so user edits survive re-initialization; only on first use is a
        // fresh copy seeded from the live prefs and stored.
        state = (WcmBootstrapPrefs) getModuleProperty(STATE_KEY);
        if (state == null) {
            state = new WcmBootstrapPrefs();
            copySettings(bootstrap, state);
            setModuleProperty(STATE_KEY, state);
        }

        original = (WcmBootstrapPrefs) getModuleProperty(ORIGINAL_STATE_KEY);
        if (original == null) {
            original = new WcmBootstrapPrefs();
            copySettings(this.bootstrap, original);
            setModuleProperty(ORIGINAL_STATE_KEY, original);
        }
        // The parent link lets the setting object reach this module while rendering rows.
        this.s = new WcmPreferenceSetting();
        this.s.setParent(this);
    }

	/**
	 * Renders the Administrators role.
	 */
	private void renderAdminRole(Writer w, WcmPreferenceSetting s) throws Exception {
		// Called after the main table is closed, so the role appears in a separate table below the
		// bootstrap settings.
		s.renderSpacer(w);
		s.renderMainHeader(w, wsAdminsRole);
		s.renderStartTable(w);
		PrefAccessRolesInfoPage.renderRole(this, adminRoleTemplate, w, s, false, 1);
		s.renderEndTable(w);
	}
	
	public void onSetPasswordPopup(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		// Saves the current form values into the working copy first so edits made before opening
		// the popup are not lost.
		panelSave(request, response);
		String selectUrl = getEventUrl("SetPassword");
		WcmURLBuilder url = new WcmURLBuilder(WcmStringEditor.catPathParts(getBasePath(), "/operations/SetPassword.jsp", "/"));
		// The return URL targets the SetPassword event and is URL-encoded so it survives as a
		// single query parameter.
		url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(selectUrl));
		String windowURL = url.toString();
		
		WcmController c = getController();
		// Opens a 300 by 350 popup named set_password on the SetPassword page.
		c.openPopup(windowURL, "set_password", 300, 350);
	}
	
	public void onSetPassword(HttpServletRequest request, HttpServletResponse response) 
			throws Exception {
		// Password is written straight into the working copy; panelSave never reads it, so this
		// event is the only way it changes, and a missing parameter stores null.
		String password = request.getParameter("password");
		state.setGuestPassword(password);
		newPassword = true;
	}

    public void onRemoveGrantee(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
    	// Saves pending form input before changing the role so the next render keeps it.
    	panelSave(request, response);
    	String granteeId = request.getParameter("id");
    	// Do not allow the user to remove him from the roles at this point
    	String userGuid = getDataStore().getServerCredentials().getUserGuid();
    	// The id parameter must be present; the current server user cannot be removed, and the
    	// exception stops the call before the role is changed.
    	if (granteeId.equals(userGuid)) {
            throw new
                WcmException("server.PrefBootstrapInfoPage.cantRemoveCurrentUser",
                     "You cannot remove yourself from Application Engine Administrators role at this point");
    	}
    	this.adminRoleTemplate.removeGrantee(granteeId);
    }

    public void onAddGrantee(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
    	// Adds the selected grantee to the temporary roles; the request carries the roleId put
    	// into the select URL by onAddGranteePopup.
    	PrefAccessRolesInfoPage.addGranteeWork(request, this.tempAccessRoles, this);
    }

    public void onSwitchAccessType(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
    	String granteeId = request.getParameter("id");
    	// An id that is not in the role gives null and the event does nothing.
    	GranteeRef grantee = adminRoleTemplate.getGrantee(granteeId);
    	if (grantee != null) {
    		// toggle the grantee between access types 1 and 2
    		if (grantee.AccessType == Permission.TYPE_ALLOW) {
    			// Any access type other than allow, not only deny, becomes allow in the else
    			// branch.
    			grantee.AccessType = Permission.TYPE_DENY;
    		} else {
    			grantee.AccessType = Permission.TYPE_ALLOW;
    		}
    	}
    }

    public void render(Writer w) throws Exception {
        // Output the event form tag
        w.write(getEventFormTag(null));

        // Each row is written in a fixed order, and its input field name must match the parameter
        // name panelSave reads.
        s.setRenderDefaultsColumn(false);
        s.renderMainHeader(w, wsBootstrapSettings);
        s.renderStartTable(w);

        WcmController controller = getController();

        if (showAllFields) {
            s.renderSubHeader(w, wsGuestInfoHeader);
            s.setInputFieldName("allowGuest");
            s.setDescriptionColumnText(wsAllowGuest);
            s.addListBoxItem(wsYes, "true");
            s.addListBoxItem(wsNo, "false");
            // Selection comes from the working copy, so unsaved edits show after each round trip.
            s.setSelectedListBoxItem(state.getAllowGuest() ? "true" : "false");
            s.render(w);

            s.setInputFieldName("guestUser");
            s.setDescriptionColumnText(wsGuestUser);
            s.setTextBoxValue(state.getGuestUser());
            s.render(w);

            // The password row is drawn by a static helper instead of the shared setting object,
            // and receives newPassword as well as the stored value.
            WcmPreferenceSetting.renderPassword(controller, w, wsGuestPassword, this, state
                .getGuestPassword(), newPassword);
        }

        s.renderSubHeader(w, wsSecurityHeader);
        s.setInputFieldName("sslInfo");
        s.setDescriptionColumnText(wsSslInfo);
        s.setTextBoxValue(state.getSSLInfo());
        s.render(w);

        s.setInputFieldName("javaHttpPort");
        s.setDescriptionColumnText(wsJavaHttpPort);
        s.setTextBoxValue(state.getJavaHTTPPort());
        s.render(w);

		// User Token Settings
		s.renderSubHeader(w, wsUserTokenHeader);
		
		// Both token list boxes show No whenever the policy reports tokens disabled, whatever the
		// stored state; for example stored generate true with tokens disabled selects "false".
		boolean tokensEnabled = controller.getUserTokenPolicy().isTokenEnabled(true);
		boolean generateTokens = tokensEnabled && state.getGenerateTokens();
		boolean acceptTokens = tokensEnabled && state.getAcceptTokens();
		
		// generate user tokens
		s.setDescriptionColumnText(wsGenerateUserTokens);
		s.addListBoxItem(wsYes, String.valueOf(true));
		s.addListBoxItem(wsNo, String.valueOf(false));
		s.setSelectedListBoxItem(generateTokens);
		s.setInputFieldName("generateUserTokens");
		s.setDefaultColumnText(wsNo);
		s.render(w);

		// accept user tokens
		s.setDescriptionColumnText(wsAcceptUserTokens);
		s.addListBoxItem(wsYes, String.valueOf(true));
		s.addListBoxItem(wsNo, String.valueOf(false));
		s.setSelectedListBoxItem(acceptTokens);
		s.setInputFieldName("acceptUserTokens");
		s.setDefaultColumnText(wsNo);
		s.render(w);

		// token timeout interval		
		s.setDescriptionColumnText(wsTokenTimeoutInterval);
		s.setTextBoxValue(state.getTokenTimeoutInterval());
		// Range text from wsRange, here "1" to "15", matches the bounds used when the timeout is
		// read back.
		s.setAdditionalText(wsRange.toString(locale, "1", "15"));
		s.setInputFieldName("tokenTimeoutInterval");
		s.setDefaultColumnText("1");
		s.render(w);
		
		// Preference Settings
		s.renderSubHeader(w, wsPreferenceHeader);
                
        ObjectStoreAccessUtil OSaccessUtil = new ObjectStoreAccessUtil(controller, this.ndp);
        // Object store names from the filtered list serve as both label and value of each option.
        List objectStoreNames = OSaccessUtil.getFilteredObjectStoreList();
                
        s.setInputFieldName("objectStoreName");
        // The {0} placeholder in the label gets the configured label text for ObjectStore in the
        // current locale.
        s.setDescriptionColumnText(wsObjectStoreLocation.toString(locale, 
        								LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale)));
        for (int i = 0; i < objectStoreNames.size(); i++) {
            String objectStoreName = (String)objectStoreNames.get(i);
        	s.addListBoxItem(objectStoreName, objectStoreName);
        }      
        
		// Selects the store name held in the working copy among the listed options.
		s.setSelectedListBoxItem(state.getPrefsObjectStoreName());
        s.render(w);

		s.setInputFieldName("prefName");
        s.setDescriptionColumnText(wsApplicationName);
        s.setTextBoxValue(state.getApplicationName());
        s.render(w);

        s.setInputFieldName("documentationServer");
        s.setDescriptionColumnText(wsDocumentationServer);
        s.setTextBoxValue(state.getDocumentationServer());
        s.render(w);
        
        s.setInputFieldName("israInterfaceServletURL");
        s.setDescriptionColumnText(wsISRAURL);
        s.setTextBoxValue(state.getIsraInterfaceServletURL());
        s.render(w);
        
		// Banner Image
		s.renderSubHeader(w, wsBannerHeader);
        // Banner width and height are shown as text but panelSave parses them as integers.
        s.setInputFieldName("bannerPath");
        s.setDescriptionColumnText(wsBannerPath);
        s.setTextBoxValue(state.getBannerImagePath());
        s.render(w);
        s.setInputFieldName("bannerWidth");
        s.setDescriptionColumnText(wsBannerWidth);
        s.setTextBoxValue(state.getBannerImageWidth());
        s.render(w);
        s.setInputFieldName("bannerHeight");
        s.setDescriptionColumnText(wsBannerHeight);
        s.setTextBoxValue(state.getBannerImageHeight());
        s.render(w);
        
		// App Int
		s.renderSubHeader(w, wsAppInt);
		// Prompt-on-send list box; its submitted value is read with Boolean.valueOf in panelSave.
		s.setDescriptionColumnText(wsPromptAdd);
		s.addListBoxItem(wsYes, String.valueOf(true));
		s.addListBoxItem(wsNo, String.valueOf(false));
		s.setDefaultColumnText(wsNo);
		s.setInputFieldName("promptaddonsend");
		s.setSelectedListBoxItem(state.getPromptAddOnSend());
		s.render(w);

        s.renderEndTable(w);

		// Render the Administrators role
		if (!showAllFields) {
			// Admin role table appears only in the subset view, matching the role update
			// panelFinish performs only in that view.
			renderAdminRole(w, s);
		}

		// Closes the form opened by the event form tag at the top.
		w.write("</form>\n");
    }

    /**
     * Sets whether all fields are shown or not.
     * 
     * @param on
     *            true for all fields, false for a subset of fields.
     */
    public void setShowAllFields(boolean on) {
        // Must be set before render and panelSave, since both branch on it.
        this.showAllFields = on;
    }

    /**
     * Name of the form whose fields this panel renders and saves.
     */
    public String getFormName() {
        return "bootstrapForm";
    }

	public void onAddGranteePopup(HttpServletRequest request, HttpServletResponse response)
		throws Exception {
			
		// Saves current form input before opening the grantee picker, as the other popup handlers
		// do.
		panelSave(request, response);
		
		System.out.println("addGranteePopupEvent");
		WcmURLBuilder url2 =
				new WcmURLBuilder(getBasePath() + "/operations/SelectGrantee.jsp");

		// The picker is asked to leave out the creator-owner grantee.
		url2.addParameter("excludeCreatorOwner", true);

		String addGranteeEvent = "AddGrantee";
		// Appends roleId of the admin role template, for example roleId plus the template id, so
		// the AddGrantee event knows which role to add to.
		String addGranteeUrl = getEventUrl(addGranteeEvent, "roleId=" + adminRoleTemplate.getId());
		
		// Encoded so the callback URL with its own query string passes intact as the selectUrl
		// parameter.
		addGranteeUrl = WcmEncodingUtil.encodeURL(addGranteeUrl);
		
		url2.addParameter("selectUrl", addGranteeUrl);
		url2.addParameter("searchMode", 2);

		/* Window Control */
		url2.addParameter("windowIdMode", "CREATE_POPUP");

		// CREATE_POPUP window mode is part of the final picker URL.
		String sAddNewWindowURL = url2.toString();

		WcmController c = getController();
		// Opens the grantee picker in a 600 by 465 popup.
		c.openPopup(sAddNewWindowURL, "admin_role_meembers", 600, 465);
	}

    public void panelSave(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // Copies each submitted field into the working copy; nothing reaches the live prefs until
        // panelFinish.
        state.setApplicationName(request.getParameter("prefName"));
        state.setDocumentationServer(request.getParameter("documentationServer"));
        state.setPrefsObjectStoreName(request.getParameter("objectStoreName"));
        state.setSSLInfo(request.getParameter("sslInfo"));
        state.setJavaHTTPPort(request.getParameter("javaHttpPort"));
        state.setBannerImagePath(request.getParameter("bannerPath"));
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, e.g.
        // "120" gives 120 but "abc" throws, leaving the fields set above already updated.
        state.setBannerImageWidth(Integer.parseInt(request.getParameter("bannerWidth")));
        state.setBannerImageHeight(Integer.parseInt(request.getParameter("bannerHeight")));

		// store generate user tokens preference
		this.saveGenerateUserTokens(request);
		
		// store accept user tokens preference
		this.saveAcceptUserTokens(request);
		
		// store token timeout interval preference
		state.setTokenTimeoutInterval(
			PrefSiteGeneralInfoPage.getRequestParameterInt(request, "tokenTimeoutInterval", wsTokenTimeoutInterval, 1, 15));
				
		// Boolean.valueOf yields true only for "true" in any letter case; a missing parameter
		// yields false.
		state.setPromptAddOnSend(Boolean.valueOf(request.getParameter("promptaddonsend")));
		state.setIsraInterfaceServletURL(request.getParameter("israInterfaceServletURL"));

        // Guest fields are read only when they were rendered, so the subset view keeps their
        // stored values.
        if (this.showAllFields) {
            String sAllowGuest = request.getParameter("allowGuest");
            // Only the exact string "true" enables guest access; the parameter must be present or
            // equals throws.
            boolean value = sAllowGuest.equals("true");
            state.setAllowGuest(value);
            state.setGuestUser(request.getParameter("guestUser"));
        }
    }

    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
    	// Cleared here so that, after finish, a password is no longer marked as newly entered.
    	this.newPassword = false;
        
        // Pushes the edited values into the live bootstrap prefs before saving.
        copySettings(state, bootstrap);

        // A fresh baseline equal to the working copy makes isModified return false right after
        // finish.
        original = new WcmBootstrapPrefs();
        copySettings(state, original);
        setModuleProperty(ORIGINAL_STATE_KEY, original);

        WcmDataStore ds = getDataStore();
        // Read after the copy, so these are the newly edited store and name used to reinitialize
        // the config below.
        String objectStore = bootstrap.getPrefsObjectStoreName();
        String appName = bootstrap.getApplicationName();

        // Saves first, then the reload below reads the saved values back into WcmConfiguration.
        config.saveBootstrapPreferences();

        // Now reload bootstrap preferences
        WcmConfiguration.reloadBootstrap(locale);

        // If we are in the Access Roles context, update the Administrator's role.
        if (!this.showAllFields) {
            // Force an update of the stored administrators access role
            AccessRoles.initializeRoles(ds, adminRoleTemplate);
            // and reset the primary page anchors before we reload.
		    WcmWorkplaceLayoutModule.resetPrimaryPageAnchors(ds);
        }

        // Clears site preferences held for the application name, then rebuilds the config from the
        // possibly changed object store and name.
        config.resetSitePreferences(appName);
        config.initialize(ds, objectStore, appName);
        
    }

    public boolean isModified() {
        // Modified means the working copy and the baseline differ.
        boolean bEqual = checkForEqualStates(state, original);
        return !bEqual;
    }

    public boolean isApplyButtonRequired() {
        // The apply button is requested in every case.
        return true;
    }

    /**
     * Copies every bootstrap field one by one; used to seed both copies, to push edits live, and
     * to rebuild the baseline.
     */
    private static void copySettings(WcmBootstrapPrefs source, WcmBootstrapPrefs target) {
        target.setApplicationName(source.getApplicationName());
        target.setPrefsObjectStoreName(source.getPrefsObjectStoreName());
        target.setSSLInfo(source.getSSLInfo());
        target.setJavaHTTPPort(source.getJavaHTTPPort());
        target.setAllowGuest(source.getAllowGuest());
        target.setGuestUser(source.getGuestUser());
        target.setGuestPassword(source.getGuestPassword());
        // Banner size getters return strings while setters take ints, so a stored value that is
        // not numeric makes parseInt throw here.
        target.setBannerImageHeight(Integer.parseInt(source.getBannerImageHeight()));
        target.setBannerImageWidth(Integer.parseInt(source.getBannerImageWidth()));
        target.setBannerImagePath(source.getBannerImagePath());
        target.setDocumentationServer(source.getDocumentationServer());

		// Token and integration settings are copied too, so isModified and panelFinish cover them.
		target.setGenerateTokens(source.getGenerateTokens());
		target.setAcceptTokens(source.getAcceptTokens());
		target.setTokenTimeoutInterval(source.getTokenTimeoutInterval());	
		target.setPromptAddOnSend(source.getPromptAddOnSend());
		target.setIsraInterfaceServletURL(source.getIsraInterfaceServletURL());
    }

    /**
     * Any IOException from store makes the states count as unequal, so isModified then reports the
     * panel as modified.
     */
    private static boolean checkForEqualStates(WcmBootstrapPrefs s1, WcmBootstrapPrefs s2) {
        try {
            // going through the string values of each prefs ensures we compare by value
            s1.store(new ByteArrayOutputStream(), "");
            s2.store(new ByteArrayOutputStream(), "");
            // The store output buffers are discarded; equality rests on comparing the toString of
            // each prefs object.
            String a1 = s1.toString();
            String a2 = s2.toString();
            boolean bEqual = a1.equals(a2);
            return bEqual;
        } catch (IOException e) {
            return false;
        }
    }
	
	private void saveGenerateUserTokens(HttpServletRequest request) throws Exception {
                
		// Reads the submitted yes/no value through the shared helper of the site general page.
		boolean result = PrefSiteGeneralInfoPage.getRequestParameterBoolean(request, "generateUserTokens");
		UserTokenPolicyInterface utp = this.getController().getUserTokenPolicy();
		
		// If a policy is set, it is possible that the enabled state should be
		// changed (i.e. disable a configurable policy).
		
		if (result) {
			// Give policy a chance to disable the token feature.
			utp.isTokenEnabled(false);
		}
		// Only set our state if this is configurable or enabled. We
		// should prevent the user from inadvertently enabling the feature.
		if (utp.isTokenEnabled(true)) {
				state.setGenerateTokens(result);
		}
	}
	
	private void saveAcceptUserTokens(HttpServletRequest request) throws Exception {
			
		// Same steps as saveGenerateUserTokens, applied to the accept tokens setting.
		boolean result = PrefSiteGeneralInfoPage.getRequestParameterBoolean(request, "acceptUserTokens");
		UserTokenPolicyInterface utp = this.getController().getUserTokenPolicy();
		
		// If a policy is set, it is possible that the enabled state should be
		// changed (i.e. disable a configurable policy).
		
		if (result) {
			// Give Policy a chance to disable the token feature.
			utp.isTokenEnabled(false);
		}
		// Only set our state if this is configurable or enabled. We
		// should prevent the user from inadvertently enabling the feature.
		if (utp.isTokenEnabled(true)) {
			state.setAcceptTokens(result);
		}
	}
}
