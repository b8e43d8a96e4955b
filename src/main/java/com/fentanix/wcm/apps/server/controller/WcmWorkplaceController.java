/*
 * Runs the workplace application's controller on top of ConfigurableController. At startup, and
 * again on a reload event, it loads static configuration from XML and properties files. It caches
 * one workplace configuration object per data store, reloads site preferences at most once per
 * interval shared by all instances, and picks the home page by trying the user's page, then the
 * site's page, then the configured page order, with role checks. It also routes info-page requests
 * to a redirect or a popup and asks the browser for its time zone after sign-in. For integrated
 * windows, it passes command calls between windows through the "_COMMAND" window property and
 * turns exceptions into integration responses or integration exceptions.
 */
package com.fentanix.wcm.apps.server.controller;

import com.fentanix.eforms.api.Configuration;
import com.fentanix.pch.Listener;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.util.logging.LoggingConfigLoader;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.ui.TimeZoneAppletModule;
import com.fentanix.wcm.apps.server.ui.info.prefs.PrefSiteInfo;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.AppletConfig;
import com.fentanix.wcm.apps.server.util.InfoPageViewsConfiguration;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.integration.ClientRequestInfo;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.CommandHandler;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.integration.WebBasedIntegrationException;
import com.fentanix.wcm.apps.server.util.prefs.ClassFilterConfig;
import com.fentanix.wcm.apps.server.util.prefs.CustomFormsMessage;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.PagingConfig;
import com.fentanix.wcm.apps.server.util.prefs.PolicyProcessorsConfig;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.SearchConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmBasePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.prefs.WebDAVConfiguration;
import com.fentanix.wcm.toolkit.server.base.ConfigurableController;
import com.fentanix.wcm.toolkit.server.base.WcmConfigurationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WindowID;
import com.fentanix.wcm.toolkit.server.util.xml.SearchChoiceListUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmWorkplaceController extends ConfigurableController {
	/**
	 * Logger used only while loading the integration command files.
	 */
	private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmWorkplaceController.class);
	/**
	 * Data-store key for the cached workplace configuration, so every controller sharing the data
	 * store reuses one object.
	 */
	public static final String WORKPLACE_CONFIGURATION_KEY = "global.wcmWorkplaceConfigKey";
	/**
	 * Parameter name that carries the client token for thick client windows; other windows get it
	 * as "ut".
	 */
	private static final String CUSTOM_USER_TOKEN = "cUT";
	
	/**
	 * Static, so the time of the last site-preference reload is shared by all controller
	 * instances; it starts at class load time.
	 */
	private static long prefsLastUpdated = System.currentTimeMillis();
	/**
	 * 20 * 60 * 1000 = 1,200,000 milliseconds between reload checks.
	 */
	private static long prefsUpdateInterval = 20 * 60 * 1000;	// 20 minutes 
	
	/**
	 * Read by executeModel after each model run; false stops the browser from being asked for its
	 * time zone.
	 */
	private boolean queryTimeZone = true;	// The default is to query for the time zone but the callback can override this
	/**
	 * Filled lazily by getWorkplaceConfig; until then it is null, and executeModel skips the time
	 * zone query.
	 */
	private WcmWorkplaceConfig configuration;
	/**
	 * Replaced with a new Listener each time initializeStaticClasses runs, including on a config
	 * reload.
	 */
	private static Listener pchListener;

	/**
	 * This is called to enable or disable time zone querying.
	 */
	public void setQueryTimeZone(boolean value){
		// Takes effect on the next executeModel call.
		queryTimeZone = value;
	}

	/**
	 * The superclass runs first so the window id has been assigned before any command call is
	 * stored against it.
	 */
	protected void postProcessWindowId(WindowID assignedWindowId, WindowID requestWindowId, WindowID refererWindowId, boolean idCreated, boolean idSet, boolean idRecovered, boolean isPopupMode, boolean isStackedMode) throws Exception {
		super.postProcessWindowId(assignedWindowId, requestWindowId, refererWindowId, idCreated, idSet, idRecovered, isPopupMode, isStackedMode);
		
		// A client popup window that has just been created or set takes its command call from
		// IntegrationUtil and keeps it as the "_COMMAND" property.
		if (isPopupMode && (idCreated || idSet) && IntegrationUtil.isClientWindow(assignedWindowId.toString())) {
			CommandCall cc = IntegrationUtil.getCommandCall(this);
			setWindowProperty("_COMMAND", cc);

			getUserAgent().getName();
		} else if (idCreated || idSet) {
			// Try to propagate the command call from the parent window.  
			WcmController.WindowProperties wp = null;
			CommandCall cc = null;
			// The request window wins over the referer; if both are the main window, wp stays null
			// and nothing is propagated.
			if (!requestWindowId.isMainWindow()) {
				wp = getWindowProperties(requestWindowId.toString());
			} else if (!refererWindowId.isMainWindow()) {
				wp = getWindowProperties(refererWindowId.toString());
			}

			if (wp != null) {
				cc = (CommandCall)wp.getWindowProperty("_COMMAND");
			}
			
			// Copied only when the parent has one, so a missing parent command does not clear this
			// window's property.
			if (cc != null) {
				setWindowProperty("_COMMAND", cc);
			}
		}
	}
	
	/**
	 * Adds the integration command's parameters to the page parameters, but only for an assigned
	 * client window.
	 */
	protected Hashtable transferPageParameters(HttpServletRequest request) {
		Hashtable returnValue = super.transferPageParameters(request);
		
		String theWindowId = getWindowId();
		
		if (windowIdAssigned && IntegrationUtil.isClientWindow(this)) {
			// The command call is looked up in the data store under a key built from this window's
			// id.
			CommandCall command = (CommandCall)dataStore.getValue(IntegrationUtil.getCommandKey(theWindowId));
			
			Map params = command.getParameters();
			if (params != null) {
				// Added after the superclass's parameters, so a command parameter with the same
				// name replaces the request value.
				returnValue.putAll(params);
			}
			
			/**
			 * If there is a token associated with the client request, a thick client
			 * window gets it in the custom user token parameter, any other window
			 * in the ut parameter.
			 */
			ClientRequestInfo clientRequestInfo = command.getClientRequestInfo();
			if (clientRequestInfo != null) {
				String userToken = clientRequestInfo.getToken();
				if (userToken != null) {
					if (IntegrationUtil.isThickClientWindow(this)) {
						returnValue.put(CUSTOM_USER_TOKEN, userToken);
					} else {
						returnValue.put("ut", userToken);
					}
				}
			}

			
			/**
			 * Must request that Workplace does not redirect.
			 */
			request.setAttribute("deferRewrite", Boolean.TRUE);


		}
		
		// Holds the superclass parameters plus any integration parameters and token added above.
		return returnValue;
	}

	
	
	/**
	 * Forces a reset of the Home page URL.
	 * @throws Exception
	 */
	public void resetHomePageUrl() throws Exception {
		// if user prefs include a home page, make sure user has access to that page
		// if not use site prefs home page
		// if not use first page user has access to
		// if none, fail
		super.setHomeURL( getHomePageURL(isGuest()) );
		
	}
	
	/**
	 * The first valid page wins: the user's page, then the site's page, then each id in
	 * PrimaryViewConfiguration.getPageOrder(). For example, a guest whose user page is not
	 * guest-allowed but whose site page "browse" is gets the browse URL. If no page passes, a
	 * WcmException is thrown.
	 */
	private String getHomePageURL(boolean isGuest) throws Exception {
		WcmUserPrefs userPrefs = getWorkplaceConfig().getUserPrefs();
		WcmSitePrefs sitePrefs = getWorkplaceConfig().getSitePrefs();
		
		String userDefinedTab = userPrefs.getHomePage();
		String siteDefinedTab = sitePrefs.getHomePage();
		// A site without a home page preference falls back to "browse".
		if (siteDefinedTab == null) {
			System.out.println("siteDefinedTab not found in Site Preferences - setting to browse");
			siteDefinedTab = "browse";
		}
		String tab;
		boolean isUserDefinedTab = false;
		
		// An empty user preference counts as unset, the same as null.
		if (userDefinedTab == null || userDefinedTab.equals("")) {
			tab = siteDefinedTab;
		} else {
			tab = userDefinedTab;
			isUserDefinedTab = true;
		}
		AccessRoles roles = AccessRoles.getInstance(getDataStore());
		PrimaryView primaryView = PrimaryViewConfiguration.getConfiguredPage(tab);
		if (validatePage(primaryView, sitePrefs, roles, isGuest))
			return primaryView.getURL();

		// The site page is retried only when the user's page was the one that failed; otherwise it
		// was already checked above.
		if (isUserDefinedTab) {
			primaryView = PrimaryViewConfiguration.getConfiguredPage(siteDefinedTab);
			if (validatePage(primaryView, sitePrefs, roles, isGuest))
				return primaryView.getURL();
		}

		// Last resort: the pages in their configured order, in full, including any already
		// rejected above.
		String [] ids = PrimaryViewConfiguration.getPageOrder();
		int size = ids.length;
		for (int i = 0; i < size; i++) {
			primaryView = PrimaryViewConfiguration.getConfiguredPage(ids[i]);
			if (validatePage(primaryView, sitePrefs, roles, isGuest)) {
				return primaryView.getURL();
			}
		}
		Locale locale = getClientLocale();
		// The message is built with the client's locale.
		throw new WcmException(locale, "server.WcmWorkplaceController.noValidHomePages", "You don''t have access to any of the primary pages");		
	}
	
	/**
	 * Checks run in order: a guest is refused any page that does not allow guests, even admin.
	 * Next, the "admin" page is granted to the AEAdmin role even when hidden. Otherwise the page
	 * must be visible and pass its own role check.
	 */
	private boolean validatePage(PrimaryView pv, WcmSitePrefs sitePrefs, AccessRoles roles, boolean isGuest) throws Exception {
		if (isGuest && !pv.isGuestAllowed()) {
			return false;
		}
		
		if (pv.getId().equals("admin") && roles.checkRoleAccess("AEAdmin")) {
			return true;
		}
			
		if (!pv.isVisible()) {
			return false;
		}
		
		return roles.checkRoleAccess( pv.getRoles() );
	}
	
	public String getConfiguredHome() throws Exception {
		return getHomePageURL(isGuest());
	}
	
	/**
	 * Returns null, not an empty Vector, when the site preferences have no connection point;
	 * otherwise it returns a one-element Vector.
	 */
	public Vector getRouters() throws Exception {

		Vector routers = null;
		try {
			String router = getWorkplaceConfig().getSitePrefs().getConnectionPoint();
			if (router != null) {
				routers = new Vector();
				routers.add(router);
			}
		} catch (Exception e) {
			throw e;
		}

		return routers;
		
	}

	/**
	 * Reloads site preferences once the shared interval has passed. With a last reload at T, the
	 * first call after T + 1,200,000 ms reloads and moves the mark to that call's time.
	 */
	private void checkForUpdatedPreferences() throws Exception {
		long time = System.currentTimeMillis();
		// Strictly greater, so a call exactly at the interval boundary does not reload.
		if ((time - prefsUpdateInterval) > prefsLastUpdated) {
			prefsLastUpdated = time;
			configuration.loadSitePreferences();
			System.out.println("Reloaded site preferences " + time);
		}
	}
	
	/**
	 * Looks for the configuration in the data store, then in the superclass, which must return a
	 * WcmWorkplaceConfig or a WcmException naming the actual class is thrown. Every call also runs
	 * the preference refresh check.
	 */
	private WcmWorkplaceConfig getWorkplaceConfig() throws Exception {

		if (configuration == null) {
			configuration = (WcmWorkplaceConfig)dataStore.getValue(WORKPLACE_CONFIGURATION_KEY);
			if (configuration == null) {
				WcmConfigurationInterface ci = super.getConfiguration();
				if (!(ci instanceof WcmWorkplaceConfig)) {
					Locale locale = getClientLocale();
					throw new WcmException(locale, "server.WcmWorkplaceController.wcmWorkplaceConfigRequired", "The ConfigurableController.getConfiguration() returned an interface that was not instanceof WcmWorkplaceConfiguration.  Class name was: {0}", ci.getClass().getName());
				}
				configuration = (WcmWorkplaceConfig) ci;
				// Cached in the data store so later controllers skip the type check.
				dataStore.setValue(WORKPLACE_CONFIGURATION_KEY, configuration);
			}
		}

		if (configuration != null) {

			checkForUpdatedPreferences();
			
			WcmSitePrefs sitePrefs = configuration.getSitePrefs();
			// If the workplace base URL has never been set, the site preferences are reloaded and
			// the URL is filled from the data store's "global.baseUrl". The result is saved, so
			// later calls skip this step.
			if (sitePrefs.getWorkplaceBaseURL() == null) {
				String baseURL = (String) dataStore.getValue("global.baseUrl");
				configuration.loadSitePreferences();
				sitePrefs = configuration.getSitePrefs();
				sitePrefs.setWorkplaceBaseURL(baseURL);
				configuration.saveSitePreferences(false);
			}
			
		}

		return configuration;
	}

	/**
	 * Runs at startup and again from onReloadConfigFiles, and replaces static state for every
	 * controller. The superclass runs first, then the eforms configuration, the preference class
	 * registration and logging, and only then the XML and properties files.
	 */
	public void initializeStaticClasses() throws Exception {
		
		super.initializeStaticClasses();

		Configuration.initialize(ConfigurationUtil.getConfigurationDirPath());
		// Registered before any preference file below is loaded.
		WcmBasePrefs.registerWorkplacePrefsClasses();
		
		
		String log4jProperties = ConfigurationUtil.getCofigFileFullPath("log4j.properties");
		System.out.println("Loading logging config: " + log4jProperties);
		LoggingConfigLoader.loadConfig(log4jProperties);								
		
		// application is the inherited ServletContext used to resolve each config file stream.
		ActionConfiguration.loadActions(ConfigurationUtil.getConfigFileInputStream("Actions.xml", application));		

		String wpVersion = "FileNet P8 AE build " + "per450.268.";
		pchListener = new Listener("Workplace",wpVersion);
		System.out.println("Starting PCH Listener: " + wpVersion);

		InfoPageConfig.load(ConfigurationUtil.getConfigFileInputStream("InfoPages.xml", application));
		InfoPageConfig.loadPropertiesPageConfig(ConfigurationUtil.getConfigFileInputStream("PropertiesPage.xml", application));

		// Loads Integration.xml, which must load; BpfIntegration.xml may be absent.
		loadIntegrationServletConfig();

		PolicyProcessorsConfig.load(ConfigurationUtil.getConfigFileInputStream("PolicyProcessors.xml", application));

		ClassFilterConfig.load(ConfigurationUtil.getConfigFileInputStream("ClassFilter.xml", application));
		
		PrefSiteInfo.load(ConfigurationUtil.getConfigFileInputStream("SitePreferencesPrimaryViews.xml", application));		
		PrimaryViewConfiguration.load(ConfigurationUtil.getConfigFileInputStream("PrimaryViews.xml", application));
		SearchConfig.load(ConfigurationUtil.getConfigFileInputStream("SimpleSearch.xml", application));
		PagingConfig.load(ConfigurationUtil.getConfigFileInputStream("PagingConfiguration.xml", application));
		WebDAVConfiguration.load(ConfigurationUtil.getConfigFileInputStream("WebDAVConfiguration.xml", application));
		LabelConfiguration.load(ConfigurationUtil.getConfigFileInputStream("ConfigurableLabels.xml", application));		
		InfoPageViewsConfiguration.load(ConfigurationUtil.getConfigFileInputStream("InfoPageViews.xml", application));
		SystemPropertiesFilterUtil.load(ConfigurationUtil.getConfigFileInputStream("SystemPropertiesView.xml", application));
		CustomFormsMessage.load(ConfigurationUtil.getConfigFileInputStream("eforms-messages.xml", application));

		AppletConfig.load(application, ConfigurationUtil.getConfigFileInputStream("appletParameters.properties", application));

		// Clears cached choice lists so they are rebuilt against the freshly loaded configuration.
		SearchChoiceListUtil.clear();
	}
	
	private void loadIntegrationServletConfig() throws Exception {
		iaLogger.debug(DebugLevel.MEDIUM, "Loading Integration.xml...");
		CommandHandler.load(ConfigurationUtil.getConfigFileInputStream("Integration.xml", application));
		// A failure here is only logged at debug level and does not stop initialization.
		try {
			iaLogger.debug(DebugLevel.MEDIUM, "Loading BpfIntegration.xml...");
			CommandHandler.load(ConfigurationUtil.getConfigFileInputStream("BpfIntegration.xml", application));
		} catch (Exception exc) {
			// BpfIntegration.xml is optional
			iaLogger.debug(DebugLevel.MEDIUM, "BpfIntegration.xml was not found");
			iaLogger.debug(DebugLevel.HIGH, exc);
		}
	}

	/**
	 * Sets the client time zone from the request and its locale, falling back to the server's
	 * default zone. It returns false, unlike onGetInfo, which returns true after redirecting or
	 * opening a popup.
	 */
	public boolean onGetTimeZone(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ClientTimeZoneUtil.configureClientTimeZone(request, null, request.getLocale(), dataStore);
		if (!ClientTimeZoneUtil.isClientTimeZoneDefined(dataStore)) {
			ClientTimeZoneUtil.setClientTimeZone(dataStore, TimeZone.getDefault());
		}

		return false;
	}

	/**
	 * Re-runs the full static initialization, so every controller sees the new configuration.
	 */
	public boolean onReloadConfigFiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
		initializeStaticClasses();
		return false;
	}

	//
	// opens the info page (property viewer) for an object
	//
	public boolean onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Only the object store name is decoded; the other parameters are used as they arrive.
		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String objectType = request.getParameter("objectType");
		String classId = request.getParameter("classId");
		String contentType = request.getParameter("mimeType");
		String objectId = request.getParameter("id");
		
		String windowId = getWindowId();
		String isPopupParam = request.getParameter("isPopup");

		WcmSitePrefs sitePrefs = getWorkplaceConfig().getSitePrefs();

		// The class id may be corrected before it is used to choose the info page.
		classId = InfoPageConfig.fixClassId(dataStore, objectType, classId, objectStoreName, objectId);
				
		InfoPageConfig.InfoPagePrefs pagePrefs = InfoPageConfig.getInfoPage(objectType, contentType, classId, objectStoreName, sitePrefs);

		String url = pagePrefs.getURL();

		boolean popUp = pagePrefs.isPopup();

		boolean paramPopup = false;
		
		// Only a case-insensitive "true" asks for popup behaviour; anything else, including a
		// missing value, does not.
		if( isPopupParam != null && isPopupParam.equalsIgnoreCase("true")) paramPopup = true;
	
		
		// The token is added while the URL may still be relative, before any base URL is put in
		// front of it.
		if (pagePrefs.getUseToken()) {
			url = InfoPageConfig.addToken(this, url);
		}

		// A relative URL gets a base: an empty key uses the workplace base, and "rm" or "wcm" use
		// the site preference base, or the workplace base when that is empty. For example, key
		// "rm" with no RM base and page "x.jsp" gives workplaceBase + "/x.jsp". Any other key
		// leaves the URL relative.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			
			String baseURLKey = pagePrefs.getBaseURLKey();
			String workplaceBaseURL = (String) getDataStore().getValue("global.baseUrl");
			
			if (baseURLKey == null || baseURLKey.length() == 0) {
				
				url = workplaceBaseURL + "/" + url;
				
			} else if (baseURLKey.equals("rm")) {
				String rmBaseURL = sitePrefs.getRMbaseURL();
				if (rmBaseURL == null || rmBaseURL.length() == 0) {
					rmBaseURL = workplaceBaseURL;
				}
				
				url = rmBaseURL + "/" + url;
				
			} else if (baseURLKey.equals("wcm")) {
				String wcmBaseURL = sitePrefs.getWCMBaseURL();
				if (wcmBaseURL == null || wcmBaseURL.length() == 0) {
					wcmBaseURL = workplaceBaseURL;
				}
				
				url = wcmBaseURL + "/" + url;
				
			}
			
		}
		
		WcmURLBuilder b = new WcmURLBuilder(url);
		
		// Popups get no return URL; otherwise the window id is added if absent, and the result is
		// URL-encoded.
		String returnURL = request.getParameter("returnUrl");		
		if (returnURL != null
				&& !popUp) {
			if (returnURL.indexOf("windowId=") == -1) {
				returnURL = WcmUi.encodeWindowId(windowId, returnURL);
			}
			returnURL = WcmEncodingUtil.encodeURL(returnURL);
			b.addParameter("returnUrl", returnURL);
		}

		// The main window's id is not passed on.
		if (!windowId.equals("mainWindow")) {
			b.setParameter("windowId", windowId);
		}
				
		// Copies every other request parameter except the four control names, compared
		// case-insensitively; addParam drops empty values.
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String next = (String) names.nextElement();
			if (!next.equalsIgnoreCase("returnUrl") && !next.equalsIgnoreCase("eventTarget") && !next.equalsIgnoreCase("eventName") && !next.equalsIgnoreCase("windowId")) {
				addParam(b, next, request);
			}
		}

		// Set after the copy loop so it uses the class id from fixClassId rather than the raw
		// request value.
		if (classId != null && classId.length() > 0) {
			b.setParameter("classId", classId);
		}
		
		// Three outcomes: a popup requested by the caller redirects in place as a popup, a popup
		// configured for the page opens a new popup window, and anything else redirects inline.
		if (paramPopup) {
			b.setParameter("windowIdMode", "CREATE_POPUP");
			// The caller asked for a popup, so redirect rather than open a new popup window
			response.sendRedirect(b.toString());
		} else if (popUp) {

			b.setParameter("windowIdMode", "CREATE_POPUP");
			String destinationUrl = b.toString();

			openPopup(destinationUrl, null, pagePrefs.getPopupWidth(), pagePrefs.getPopupHeight());
		} else {
			b.setParameter("windowIdMode", "CREATE_INLINE");
			response.sendRedirect(b.toString());
		}

		// True is returned in every branch, since a redirect or popup has always been issued.
		return true;
	}

	/**
	 * Null or empty values are skipped, so the target URL carries no blank parameters.
	 */
	private static void addParam(WcmURLBuilder b, String paramName, HttpServletRequest request) {

		String value = request.getParameter(paramName);

		if (value != null && value.length() != 0) {
			b.addParameter(paramName, value);
		}
	}

	/**
	 * The browser is queried only when the data store has no client time zone and the request
	 * carries no browser time parameter. The applet is rendered first, and the result is whatever
	 * ClientTimeZoneUtil.queryBrowserTimeZone returns.
	 */
	private boolean queryBrowserTimeZone(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String clientTime = ClientTimeZoneUtil.getTimeZoneParameter(request, null, ClientTimeZoneUtil.BROWSER_TIME1_KEY);
		boolean result = !ClientTimeZoneUtil.isClientTimeZoneDefined(dataStore) && clientTime == null;

		if (result) {
			TimeZoneAppletModule.renderApplet(dataStore, request, response);
			result = ClientTimeZoneUtil.queryBrowserTimeZone(dataStore, request, response, getWindowId(), "WcmController", "GetTimeZone");
		}

		return result;
	}
	
	
	// overridden so we can query the user for the time zone after sign-in
	protected String executeModel(HttpServletRequest request, HttpServletResponse response, boolean skipEventProcessing, String eventTarget) throws IOException, ServletException, Exception {
		// The time zone is queried only when all of these hold: querying is enabled, the
		// superclass returned null, the configuration is loaded, the user is signed in, no zone is
		// known yet and the common preferences ask for the client's zone. A query that happened
		// turns the result into "REDIRECT".
		String result = super.executeModel(request, response, skipEventProcessing, eventTarget);

		if (queryTimeZone && result == null && configuration != null && getSignInPolicy().isSignedIn() && !ClientTimeZoneUtil.isClientTimeZoneDefined(dataStore) && configuration.getCommonPrefs().useClientTimeZone()) {
			if (queryBrowserTimeZone(request, response)) {
				result = "REDIRECT";
			}
		}

		return result;
	}

	/**
	 * Translates exceptions. A FrameworkException from a thick client window or subwindow is sent
	 * to the client as a response, unless its cause is a ThickClientIntegrationException that must
	 * be thrown instead. For web-based windows that have a command call, it becomes a
	 * WebBasedIntegrationException. Any other FrameworkException is rethrown, and other exceptions
	 * are wrapped.
	 */
	public boolean handleEvent(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
		boolean result = false;

		/**
		 * Exceptions of integrated windows are turned into integration responses
		 * or integration exceptions here.
		 */
		try {
			result = super.handleEvent(application, request, response);
		}catch (Exception e) {
			if (e instanceof FrameworkException) {
				FrameworkException fe = (FrameworkException)e;

				/**
				 * Send the error response if coming from the thick client.
				 */
				if (IntegrationUtil.isThickClientWindow(this) || IntegrationUtil.isThickSubWindow(this)) {
					ThickClientIntegrationException thickException = null;
					Throwable ce = fe.getCauseException();
					if (null != ce && ce instanceof ThickClientIntegrationException) {
						thickException = (ThickClientIntegrationException)ce;
					}
					// A missing thick cause, or one that asks for it, means the error goes back to
					// the client as a response.
					if (null == thickException || thickException.sendAsResponse()) {
						IntegrationUtil.sendResponse(response, this, fe);
						// result is still false here because the superclass threw.
						return result;				// Respond to client so that the client will know the error.
					}
					throw thickException;
				} else {
					if (IntegrationUtil.isWebBasedWindow(this) || IntegrationUtil.isWebBasedSubWindow(this)) {
						CommandCall cc = IntegrationUtil.getCommandCall(this);
						if (cc == null) {
							// Falls back to the command call that postProcessWindowId copied from
							// a parent window.
							cc = (CommandCall)getWindowProperty("_COMMAND");
						}
						if (cc != null) {
							throw new WebBasedIntegrationException(cc, fe.getCauseException(), getBaseURL(), getPageName(), getWindowIdObject(), isPopupSignedIn());
						}
					}
				}

				throw fe;
			}
			else {
				// Wraps the exception with the base URL, page name, window id, popup sign-in state
				// and client locale.
				FrameworkException fe = new FrameworkException(e, getBaseURL(), getPageName(), getWindowIdObject(), isPopupSignedIn(request, getDataStore()), getClientLocale());
				throw fe;
			}
		}

		return result;
	}

	protected Exception getPopupException(Exception e) {
		// Wraps the same way as handleEvent, but uses the no-argument popup sign-in check.
		return new FrameworkException(e, getBaseURL(), getPageName(), getWindowIdObject(), isPopupSignedIn(), getClientLocale());
	}
	
}
