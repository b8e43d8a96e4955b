/*
 * Runs one page request of a servlet-based UI. configurePage binds the controller to the request,
 * the session data store and a window ID. handleEvent or initializeModules then checks sign-in,
 * dispatches the requested event, and lets registered modules initialize, persist and clean up.
 * Window IDs let several browser windows share one session: a bit-mask mode decides whether an ID
 * is required, propagated, recovered from the Referer or created, and a newly assigned ID is put
 * into the URL by a redirect. Controller and window properties live in data-store maps keyed by
 * window, page and controller name, while trace switches, bootstrap preferences and the method
 * cache are static and loaded once for all instances.
 */
package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.ae.toolkit.server.util.credentials.CredentialsBean;
import com.fentanix.ae.toolkit.server.util.credentials.impl.CredentialsBeanImpl;
import com.fentanix.api.util.UserContext;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.servlet.WcmCredentialsServlet;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.ui.WcmHeaderModule;
import com.fentanix.wcm.toolkit.server.ui.WcmSignInModule;
import com.fentanix.wcm.toolkit.server.util.CacheManager;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmApiConfig;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmDataStoreBindingListener;
import com.fentanix.wcm.toolkit.server.util.WcmHTTPUtil;
import com.fentanix.wcm.toolkit.server.util.WcmHelpMap;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmSSLInfo;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmSystem;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WindowID;
import com.fentanix.wcm.toolkit.server.util.WindowIDFactory;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmBuildStamp;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.collections.map.LRUMap;

/**
 * Each instance serves one request. configurePage fills fields such as currentRequest, windowId
 * and the module tables, and every later step reads them; static fields are shared by all
 * instances.
 */
public abstract class WcmController extends WcmDpContainer implements WcmControllerBehaviorInterface {
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmController.class);
	public static final String BOOTSTRAP_PROPERTIES_KEY = "bootstrapFile";
	/**
	 * Message shown when a popup's session has expired; login raises it inside a
	 * FrameworkException together with popupSessionExpiredLinks instead of signing in within the
	 * popup.
	 */
	protected static final WcmString wsPopupSessionExpired = new WcmString("toolkit.WcmController.popupSessionExpired",
			"Signin into a popup window is not supported.  "
					+ "Close this window and either return to the main window, or open a new browser window to sign in.");
	private static final String REQUESTED_WINDOW_ID = "requestedWindowId";
	private static final String WINDOW_PROPERTIES_KEY = "WcmController.windowProperties";
	private static final String INVOKE_RETURN_VALUE = "WcmController.invokeReturnValue";
	private static final String POST_THRESHOLD_KEY = "postThreshold";
	private static final String CUSTOM_USER_TOKEN = "cUT";
	/**
	 * Holds one link that runs window.close(), added in the static initializer and passed with
	 * popup session errors.
	 */
	private static final List popupSessionExpiredLinks = new ArrayList();
	/**
	 * Registered modules by name, each wrapped in WcmModuleInfo so its children can be
	 * unregistered with it; iteration follows registration order.
	 */
	private WcmHashtable modules;
	/**
	 * Modules registered but not yet initialized; initialize() drains it before and after event
	 * processing.
	 */
	private WcmHashtable initQueue;
	/**
	 * Page parameters for this request: either the new request parameters or the set stored under
	 * the pageParams controller property by an earlier request.
	 */
	private Hashtable pageParams;
	/**
	 * Maps a global event name to its subscribing GlobalEventModule instances, kept in
	 * subscription order.
	 */
	private Hashtable globalEvents = new Hashtable();
	private String sessionId;
	private String pageId;
	private String windowId;
	/**
	 * Parsed form of windowId; assignWindowId always sets the two together.
	 */
	private WindowID oWindowId;
	/**
	 * Raw setWindowId request parameter; when present it forces the window ID over every other
	 * rule.
	 */
	private String setWindowId;
	private String eventTarget;
	private String eventName;
	private String name;
	private WcmUiModule rootModule;
	private WcmSystem systemInfo;
	/**
	 * These two guards stop the boolean and long configurePage overloads from calling each other
	 * more than once.
	 */
	private boolean inNewerConfigurePage = false;
	private boolean inBaseConfigurePage = false;
	/**
	 * Failure caught in configureWindowId. Once it is set, configureWindowId returns at once, and
	 * configurePage rethrows it only for signed-in users.
	 */
	private Exception configureWindowIdException = null;
	/**
	 * True when the request carried requestedWindowId; initializeModulesWork then sends no-cache
	 * headers.
	 */
	private boolean hasRequestedWindowId = false;
	/**
	 * Bean found in the request under aeToolkit.credentialsBean. When it is present and not
	 * excluded, sign-in goes through the SSO filter path.
	 */
	private CredentialsBeanImpl credentialsBean = null;
	private ControllerUtilities.ControllerState controllerState;
	private ControllerUtilities.WindowState windowState;
	private ControllerUtilities.WindowIDManager windowIDManager;
	/**
	 * windowMap is the per-window store in the data store. windowProperties and
	 * controllerProperties are sub-maps of it, the second also keyed by page ID, and both are
	 * built in configureWindowState.
	 */
	private ControllerUtilities.PropertiesMap windowMap;
	private ControllerUtilities.PropertiesMap windowProperties;
	private ControllerUtilities.PropertiesMap controllerProperties;
	/**
	 * Fetched from the data store on the first WcmDpModule registration, then shared by every such
	 * module.
	 */
	private CacheManager cacheManager;
	protected String pageName;
	protected WcmDataStore dataStore;
	protected HttpServletRequest currentRequest;
	protected HttpServletResponse currentResponse;
	protected ServletContext application;
	protected WcmSignInPolicyInterface signInPolicy;
	protected UserTokenPolicyInterface internalTokenPolicy;
	protected WcmSSLInfo sslInfo;
	/**
	 * newPageParams is set when a non-event request brings parameters other than window ID
	 * controls; for such requests noRequestParams is its negation.
	 */
	protected boolean newPageParams = false;
	protected boolean noRequestParams = false;
	protected boolean loginEnabled = true;
	/**
	 * True from the end of configurePage until executeModel finishes its second initialization
	 * pass; registerModule throws at any other time.
	 */
	protected boolean okToRegister = false;
	/**
	 * Gate for sendRedirect, closeWindow and the popup writers. It starts true and is set true
	 * again before each handler runs.
	 */
	protected boolean okToRedirect = true;
	/**
	 * While deferRedirect is set, redirects asked for by handlers are stored in deferredURL.
	 * executeModel issues them at its end, after the window ID rewrite has had its chance.
	 */
	protected boolean deferRedirect = false;
	protected String deferredURL = null;
	protected int deferPostThreshold = 0;
	/**
	 * Marks that the response has been used for a redirect or other output, so the page cycle
	 * returns REDIRECT instead of rendering.
	 */
	protected boolean sendRedirectCalled = false;
	/**
	 * Bit mask built from the constants below. configurePage replaces it, and a windowIdMode
	 * request parameter may override it for one request.
	 */
	protected long windowIdMode = PROPAGATE_WINDOW_ID;
	/**
	 * Results of configureWindowId. Assigned means the ID differs from the incoming one and
	 * triggers a URL rewrite, recovered means it came from the Referer, and created means a new
	 * popup ID was made.
	 */
	protected boolean windowIdAssigned = false;
	protected boolean windowIdRecovered = false;
	protected boolean windowIdCreated = false;
	protected WindowIDFactory widFactory = null;
	/**
	 * Values hashed into a window ID when the mode has HASH_PRIVATE_FLAG; only the four-argument
	 * configurePage sets them.
	 */
	protected String[] windowIdParams;
	/**
	 * Properties that live only as long as this controller instance, unlike the data-store-backed
	 * ones.
	 */
	protected Map tempProperties = new Hashtable();
	/**
	 * Loaded by initializeStaticClasses. getSignInPolicy, getSSLInfo, the token checks and
	 * isBootstrapRequired all read it.
	 */
	protected static WcmBootstrapPrefs bootstrap;
	protected static WcmHelpMap helpMap = null;
	/**
	 * -1 means not read yet. getWindowIDFactory loads it once from the popWindowIDCycleMax init
	 * parameter and raises negative values to 0.
	 */
	protected static int popWindowIDCycleMax = -1;
	protected static boolean popWindowIDUsePageName = true;
	private static boolean staticsInitialized = false;
	/**
	 * workaroundOAS comes from the init parameter of the same name; when true, initializeModules
	 * wraps every response in GetWriterResponse.
	 */
	private static boolean oasWrapperNeeded = false;
	private static boolean oasWriterTested = false;
	private static boolean workaroundOAS = false;
	/**
	 * Last exception swallowed while trying credentials or tokens; checkLogin reports it when SSO
	 * sign-in fails.
	 */
	protected Exception lastTokenException = null;
	/**
	 * Millisecond samples per timer key, filled by postTime and drained by getTime.
	 */
	private static Hashtable timers = new Hashtable();
	public static final String NAMED_CONTROLLERS_KEY = "wcmNamedControllers";
	public static final String SSL_PROTOCOL = "https";
	public static final String MAIN_WINDOW = "mainWindow";
	public static final String HOME_KEY = "home";
	public static final String HEADER_MODULE = "htmlHeader";
	public static final String CURRENT_MODULE_KEY = "currentModule";
	public static final String HEADER_MODULE_NAME = "WcmHeaderModule";
	/**
	 * The low byte (0xFF) holds the require value, which is 0 or REQUIRE_ID.
	 */
	protected static final long REQUIRE_MASK = 255L;
	protected static final long REQUIRE_ID = 1L;
	/**
	 * The second byte (0xFF00) holds the propagation value: PROPOGATE_ID 256 (0x100) or
	 * PROPOGATE_NONE 768 (0x300).
	 */
	protected static final long PROPOGATE_MASK = 65280L;
	protected static final long PROPOGATE_ID = 256L;
	protected static final long PROPOGATE_NONE = 768L;
	/**
	 * The third byte (0xFF0000) holds flags used only inside this class: NO_REWRITE 0x10000,
	 * PUSH_PREV 0x20000, CREATE 0x40000 and HASH 0x80000.
	 */
	protected static final long PRIVATE_FLAGS_MASK = 16711680L;
	/**
	 * The top byte (0xFF000000) holds public flags such as POPUP_FLAG 0x1000000 and NO_EXPIRE_FLAG
	 * 0x2000000.
	 */
	protected static final long FLAGS_MASK = -16777216L;
	protected static final long PUSH_PREV_PRIVATE_FLAG = 131072L;
	protected static final long CREATE_PRIVATE_FLAG = 262144L;
	protected static final long HASH_PRIVATE_FLAG = 524288L;
	protected static final long NO_REWRITE_PRIVATE_FLAG = 65536L;
	public static final long POPUP_FLAG = 16777216L;
	public static final long NO_EXPIRE_FLAG = 33554432L;
	/**
	 * -65536 is 0xFFFF0000, every bit from bit 16 up. It keeps the private and public flags and
	 * drops the require and propagate values.
	 */
	protected static final long ALL_FLAGS_MASK = -65536L;
	/**
	 * -196608 is 0xFFFD0000, which is ALL_FLAGS_MASK without bit 17, so compatibility mode drops
	 * PUSH_PREV_PRIVATE_FLAG.
	 */
	protected static final long COMPAT_FLAGS_MASK = -196608L;
	/**
	 * NO_WINDOW_ID is just PROPOGATE_NONE (768). IGNORE_WINDOW_ID adds NO_REWRITE_PRIVATE_FLAG to
	 * it: 65536 + 768 = 66304.
	 */
	public static final long NO_WINDOW_ID = 768L;
	public static final long IGNORE_WINDOW_ID = 66304L;
	public static final long PROPAGATE_WINDOW_ID = 256L;
	public static final long PROPOGATE_WINDOW_ID = 256L;
	/**
	 * REQUIRE_WINDOW_ID = POPUP_FLAG + PROPOGATE_ID + REQUIRE_ID = 16777216 + 256 + 1.
	 */
	public static final long REQUIRE_WINDOW_ID = 16777473L;
	/**
	 * CREATE_WINDOW_ID adds HASH_PRIVATE_FLAG to REQUIRE_WINDOW_ID: 16777473 + 524288 = 17301761.
	 */
	public static final long CREATE_WINDOW_ID = 17301761L;
	/**
	 * CREATE_POPUP adds CREATE_PRIVATE_FLAG to REQUIRE_WINDOW_ID: 16777473 + 262144 = 17039617.
	 * Because of that private flag, configureWindowId accepts it only from the windowIdMode
	 * request parameter.
	 */
	public static final long CREATE_POPUP = 17039617L;
	public static final String CREATE_POPUP_KEY = "CREATE_POPUP";
	/**
	 * CREATE_INLINE = CREATE 262144 + PUSH_PREV 131072 + 256 + 1 = 393473. It forces a stacked ID
	 * without the popup flag that links back to the previous window.
	 */
	public static final long CREATE_INLINE = 393473L;
	public static final String CREATE_INLINE_KEY = "CREATE_INLINE";
	protected static final String POPUP_KEY = "global.WcmController.popups";
	protected static final String FIRST_WINDOWID_KEY = "global.WcmController.firstWindowId";
	protected static final String SESSION_COUNT = "global.WcmController.sessionCount";
	protected static final String HELP_PAGE_KEY = "helpPage";
	protected static final String HELP_CONTEXT_KEY = "helpContext";
	protected static final String WINDOW_SIGNED_IN_KEY = "windowSignedIn";
	protected static final boolean DISABLE_BROWSER_CACHING = false;
	protected static final boolean DUMP_DATASTORE_KEYS = false;
	protected static final String REDIRECT = "REDIRECT";
	public static final String CREDENTIALS_BEAN_KEY = "aeToolkit.credentialsBean";
	/**
	 * Maps the int modes 0 to 3 of configurePage(..., int) to NO, PROPAGATE, REQUIRE and CREATE
	 * window ID modes; any other int throws ArrayIndexOutOfBoundsException.
	 */
	private static long[] widModeMap;
	private static String uiRoot;
	private static boolean resourceTraceLoaded;
	private static boolean resourceTrace;
	private static boolean debugTraceLoaded;
	private static boolean debugTrace;
	private static boolean errorTraceLoaded;
	private static boolean errorTrace;
	/**
	 * Starts true in the static block and is replaced once from the windowIdCompatibility init
	 * parameter. When true, the window ID manager is skipped and created IDs are hashes of page
	 * and query.
	 */
	private static boolean windowIdCompatibility;
	private static boolean windowIdCompatibilityLoaded;
	private static boolean postThresholdLoaded;
	/**
	 * Stays -1 until getPOSTThreshold reads a number; an unparsable value keeps the previous one.
	 */
	private static int postThreshold;
	private static Class[] paramList;
	private static Class[] globalParamList;
	/**
	 * Maps class hash + method name + parameter array hash to a Method, or to Boolean.FALSE for a
	 * method known to be absent.
	 */
	private static Map methodCache;
	/**
	 * Pre-controller events (Help, SignOut) run before the sign-in check; controller events
	 * (ChangePage, SignIn, Home, CloseWindow) run only after it.
	 */
	protected static HashMap preControllerEvents;
	protected static HashMap controllerEvents;
	/**
	 * One shared instance; configureWindowId rethrows it with a fresh stack trace.
	 */
	protected static final WcmException noWindowIdError;
	/**
	 * configurePage sets this request attribute to true for any method other than GET, postponing
	 * the window ID rewrite redirect until events have run.
	 */
	protected static final String DEFER_REWRITE_KEY = "deferRewrite";

	/**
	 * clear() on WcmHashtable also empties the key sequence, so both tables start with no order
	 * history.
	 */
	public WcmController() {
		this.modules = new WcmController.WcmHashtable();
		this.initQueue = new WcmController.WcmHashtable();
		this.modules.clear();
		this.initQueue.clear();
	}

	public void setAutoFixWindowId(boolean value) {
		this.windowIdMode = PROPAGATE_WINDOW_ID;
	}

	public void setName(String nameValue) {
		this.name = nameValue;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Changes the locale only when server credentials already exist in the data store; before
	 * sign-in the call does nothing.
	 */
	public void setLocale(Locale locale) throws Exception {
		WcmServerCredentials sc = WcmServerCredentials.getCurrent(this.dataStore);
		if (sc != null) {
			sc.setLocale(locale);
		}

	}

	/**
	 * Records the time between the two dates under key and returns it. The sample is stored as an
	 * int, so spans longer than about 24.8 days wrap.
	 */
	public static long postTime(String key, Date startTime, Date endTime) {
		long delta = endTime.getTime() - startTime.getTime();
		Vector v = (Vector)timers.get(key);
		if (v == null) {
			v = new Vector();
			timers.put(key, v);
		}

		v.add(new Integer((int)delta));
		return delta;
	}

	/**
	 * Removes the samples for key and returns their integer average with the count. For example,
	 * samples 10, 20 and 25 give "18(3)", and an unknown key gives "-1(0)"; because of the
	 * removal, each reading starts a new period.
	 */
	public static String getTime(String key) {
		long totalTime = 0L;
		long averageTime = -1L;
		Vector v = (Vector)timers.remove(key);
		if (v != null) {
			Enumeration e = v.elements();

			while (e.hasMoreElements()) {
				Integer i = (Integer)e.nextElement();
				totalTime += (long)i;
			}

			averageTime = totalTime / (long)v.size();
		}

		return "" + averageTime + "(" + (v != null ? v.size() : 0) + ")";
	}

	/**
	 * Returns a snapshot, so getTime may remove entries while a caller walks the array.
	 */
	public static Object[] getTimerKeys() {
		return timers.keySet().toArray();
	}

	protected boolean isEventRequest() {
		return this.eventName != null;
	}

	/**
	 * An event request carries eventName; with no eventTarget it is a global event sent to
	 * subscribers rather than to one module.
	 */
	protected boolean isGlobalEventRequest() {
		return this.eventName != null && this.eventTarget == null;
	}

	/**
	 * Base URL of the web application, taken from the shared controller state; valid only after
	 * configurePage.
	 */
	public String getWebappRootURL() {
		return this.controllerState.baseURL;
	}

	protected String getBaseURL() {
		return this.getWebappRootURL();
	}

	/**
	 * The first window ID that processWindowId or login recorded in the shared controller state,
	 * as text.
	 */
	protected String getFirstWindowId() {
		return this.controllerState.firstWindowID != null ? this.controllerState.firstWindowID.toString() : null;
	}

	protected void setFirstWindowId(String wid) {
		this.controllerState.firstWindowID = new WindowID(wid);
	}

	protected String encodeWindowId(String url) {
		if (url.indexOf(this.getBaseURL()) >= 0 || url.indexOf("://") < 0) {
			url = WcmUi.encodeWindowId(this.windowId, url);
		}

		return url;
	}

	/**
	 * Event URLs post back to the current page under the application base.
	 */
	protected String getEventBaseURL() throws Exception {
		String eventBaseUrl = this.getBaseURL() + "/" + this.getPageName();
		return eventBaseUrl;
	}

	/**
	 * The helper writes the close-window response, and its result becomes sendRedirectCalled so
	 * the cycle returns REDIRECT.
	 */
	protected void sendCloseWindow(HttpServletResponse response) throws Exception {
		this.sendRedirectCalled = ControllerUtilities.sendCloseWindow(response != null ? response : this.currentResponse);
	}

	/**
	 * Returns the previous value; a null value removes the attribute instead of storing it.
	 */
	public Object setRequestAttribute(String key, Object value) {
		Object previousObject = this.getRequestAttribute(key);
		if (value != null) {
			this.currentRequest.setAttribute(key, value);
		} else {
			this.currentRequest.removeAttribute(key);
		}

		return previousObject;
	}

	public Object getRequestAttribute(String key) {
		return this.currentRequest.getAttribute(key);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return this.application.getRequestDispatcher(path);
	}

	public boolean closeWindow() throws Exception {
		return this.closeWindow(null);
	}

	/**
	 * Modules persist and clean up before the close output is written, because that response ends
	 * the page cycle. Throws unless okToRedirect is set, which happens in handlers.
	 */
	public boolean closeWindow(HttpServletResponse response) throws Exception {
		if (this.okToRedirect) {
			this.persist();
			this.cleanup();
			this.sendCloseWindow(response);
			return this.sendRedirectCalled;
		} else {
			Locale locale = this.getClientLocale();
			throw new WcmException(locale, "server.WcmController.closeIllegalState", "Illegal state for close.  closeWindow can only be called from a targeted event handler.");
		}
	}

	/**
	 * Opens an 800 by 600 popup with an empty window name and the status bar shown.
	 */
	public void openPopup(String destinationUrl) throws Exception {
		this.openPopup(destinationUrl, "", 800, 600);
	}

	public void openPopup(String destinationUrl, String windowName, int width, int height) throws Exception {
		this.openPopup(destinationUrl, windowName, width, height, true);
	}

	/**
	 * Gives a handler the raw writer with no-cache headers. Marking sendRedirectCalled and
	 * clearing deferRedirect makes the cycle return REDIRECT, so no deferred redirect or page
	 * render is written over the handler's output.
	 */
	public Writer getWriterAndStop() throws Exception {
		this.currentResponse.setContentType("text/html;charset=UTF-8");
		this.currentResponse.setHeader("Cache-Control", "no-cache");
		this.currentResponse.setHeader("Pragma", "no-cache");
		this.currentResponse.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		PrintWriter out = this.currentResponse.getWriter();
		this.sendRedirectCalled = true;
		this.deferRedirect = false;
		return out;
	}

	/**
	 * Writes a small script page instead of a redirect. The script loads Wcm.js, opens
	 * destinationUrl in a new named window, then sends the current window back to this page with
	 * its window ID. A null window name gives an unnamed window, and spaces in the name become
	 * underscores.
	 */
	public void openPopup(String destinationUrl, String windowName, int width, int height, boolean showStatusBar) throws Exception {
		if (this.okToRedirect) {
			String baseURL = (String)this.dataStore.getValue("global.baseUrl");
			String pageURL = WcmUi.encodeWindowId(this.windowId, baseURL + "/" + this.getPageName());
			String jsURL = baseURL + "/js/Wcm.js";
			PrintWriter out = this.currentResponse.getWriter();
			WcmURLBuilder dest = new WcmURLBuilder(destinationUrl);
			if (windowName == null) {
				windowName = "";
			} else if (windowName.indexOf(" ") >= 0) {
				windowName = windowName.replace(' ', '_');
			}

			this.currentResponse.setContentType("text/html");
			out.println("<script src='" + jsURL + "'></script>\n");
			out.println("<script>\n");
			out.print("createWindowEx('");
			out.print(dest.toString());
			out.print("', '");
			out.print(windowName);
			out.print("', 'no', 'no', 'yes', 'yes', ");
			out.print(showStatusBar ? "'yes', " : "'no', ");
			out.print(width);
			out.print(", ");
			out.print(height);
			out.println(", 'center', 'middle', 'yes');\n");
			out.println("window.location='" + pageURL + "';\n");
			out.println("</script>\n");
			out.flush();
			// Marks the response as used and clears deferral, so the cycle returns REDIRECT
			// without rendering over the script.
			this.sendRedirectCalled = true;
			this.deferRedirect = false;
		} else {
			Locale locale = this.getClientLocale();
			throw new WcmException(locale, "server.WcmController.openPopupIllegalState", "Illegal state for opening a popup.  openPopup can only be called from an event handler.");
		}
	}

	/**
	 * Like openPopup, but the new window opens empty and an auto-submitted hidden form POSTs
	 * postParameters to it, so they do not travel in the URL. A null window name gets a random one
	 * because the form must target a named window. Each map value must be a String[]; every
	 * element becomes its own hidden input under the same name.
	 */
	public void openPopupViaPOST(String destinationUrl, Map postParameters, String windowName, int width, int height, boolean showStatusBar) throws Exception {
		if (this.okToRedirect) {
			String baseURL = (String)this.dataStore.getValue("global.baseUrl");
			String pageURL = WcmUi.encodeWindowId(this.windowId, baseURL + "/" + this.getPageName());
			String jsURL = baseURL + "/js/Wcm.js";
			PrintWriter out = this.currentResponse.getWriter();
			WcmURLBuilder dest = new WcmURLBuilder(destinationUrl);
			if (windowName == null) {
				windowName = WcmEncodingUtil.getRandomNumber();
			} else if (windowName.indexOf(" ") >= 0) {
				windowName = windowName.replace(' ', '_');
			}

			this.currentResponse.setContentType("text/html");
			out.println("<html><head>");
			out.println("<script src='" + jsURL + "'></script>\n");
			// Opens an empty window with the chosen name; the form below targets that name.
			String targetURL = "createWindowEx('', '" + windowName + "', 'no', 'no', 'yes', 'yes', " + (showStatusBar ? "'yes', " : "'no', ") + width + ", " + height + ", 'center', 'middle', 'yes');";
			out.println("<script>\n");
			out.println("function createWindowViaPOST()");
			out.println("{");
			out.println(targetURL);
			out.println("document.forms.redirectForm.submit();\n");
			out.println("window.location='" + pageURL + "';\n");
			out.println("}");
			out.println("</script>\n");
			out.println("</head>\n");
			out.println("<body onLoad=\"createWindowViaPOST();\">");
			// The form's action is the destination's URI as returned by WcmURLBuilder.getURI, and
			// its target is the popup's name.
			out.println(MessageFormat.format("<form id=\"redirectForm\" name=\"redirectForm\" action=\"{0}\" method=\"POST\" target=\"{1}\">", new String[]{dest.getURI(), windowName}));
			// keyValue is reused for each input: index 0 holds the parameter name and index 1 one
			// of its values.
			String[] keyValue = new String[2];
			Iterator i = postParameters.entrySet().iterator();

			// The outer loop runs once: after the inner loop writes every entry, the page is
			// closed and the method returns.
			while(true) {
				while(i.hasNext()) {
					Map.Entry entry = (Map.Entry)i.next();
					keyValue[0] = (String)entry.getKey();
					String[] values = (String[])entry.getValue();

					for(int n = 0; n < values.length; ++n) {
						keyValue[1] = values[n];
						out.write(MessageFormat.format("<input type=\"hidden\" name=\"{0}\" value=\"{1}\"/>\n", keyValue));
					}
				}

				out.write("</form></body></html>\n");
				this.sendRedirectCalled = true;
				return;
			}
		} else {
			Locale locale = this.getClientLocale();
			throw new WcmException(locale, "server.WcmController.openPopupIllegalState", "Illegal state for opening a popup.  openPopup can only be called from an event handler.");
		}
	}

	public boolean sendRedirect(String destinationUrl) throws Exception {
		return this.sendRedirect(destinationUrl, 0);
	}

	public String getInitParameter(String key) {
		return this.application.getInitParameter(key);
	}

	public String getInitParameter(String key, String defaultValue) {
		return ControllerUtilities.getInitParameter(this, key, defaultValue);
	}

	public boolean getInitParameter(String key, boolean defaultValue) {
		return ControllerUtilities.getInitParameter(this, key, defaultValue);
	}

	public long getInitParameter(String key, long defaultValue) {
		return ControllerUtilities.getInitParameter(this, key, defaultValue);
	}

	public boolean getInitParameterBoolean(String key) {
		return ControllerUtilities.getInitParameterBoolean(this, key, false);
	}

	/**
	 * Reads the postThreshold init parameter once for all instances. If it is missing or not a
	 * number, the previous value (-1 at start) is kept and still marked as loaded.
	 */
	public int getPOSTThreshold() {
		if (!postThresholdLoaded) {
			String value;
			int intValue;
			try {
				value = ControllerUtilities.getInitParameter(this, "postThreshold");
				intValue = Integer.valueOf(value);
			} catch (Exception e) {
				intValue = postThreshold;
			}

			postThreshold = intValue;
			postThresholdLoaded = true;
		}

		return postThreshold;
	}

	/**
	 * Persists and cleans up every module first. It then sends the redirect, or, while
	 * deferRedirect is set, stores the URL and threshold for executeModel to send after the window
	 * ID rewrite check; either way the cycle then returns REDIRECT. The one-argument form passes a
	 * threshold of 0.
	 */
	public boolean sendRedirect(String destinationUrl, int postThreshold) throws Exception {
		if (this.okToRedirect) {
			this.persist();
			this.cleanup();
			if (this.deferRedirect) {
				this.deferredURL = destinationUrl;
				this.deferPostThreshold = postThreshold;
			} else {
				ControllerUtilities.sendRedirect(this.currentResponse, this.getBaseURL(), destinationUrl, postThreshold);
			}

			this.sendRedirectCalled = true;
			return this.sendRedirectCalled;
		} else {
			Locale locale = this.getClientLocale();
			throw new WcmException(locale, "server.WcmController.redirectIllegalState", "Illegal state for redirect.  sendRedirect can only be called from an event handler.");
		}
	}

	public boolean sendRedirect(HttpServletResponse response, String baseURL, String targetURL, int postThreshold) throws IOException {
		return ControllerUtilities.sendRedirect(response, baseURL, targetURL, postThreshold);
	}

	/**
	 * Stores the exception and the current page name in the session data store for the error page
	 * to read; a null exception does nothing.
	 */
	public void setException(Throwable exc, boolean redirect) throws Exception {
		if (exc != null) {
			this.dataStore.setValue("global.WcmError.lastException", exc);
			this.dataStore.setValue("global.WcmError.lastUrl", this.getPageName());
			if (redirect) {
				this.currentResponse.sendRedirect(this.getErrorPage());
				this.sendRedirectCalled = true;
			}
		}

	}

	public void setLoginEnabled(boolean value) {
		this.loginEnabled = value;
	}

	public String getPageName() {
		return this.pageName;
	}

	public String getPageId() {
		return this.pageId;
	}

	/**
	 * Configures the window ID lazily if configurePage has not done so. If configuration failed
	 * earlier, the result can stay null.
	 */
	public String getWindowId() {
		if (this.windowId == null) {
			this.configureWindowId(this.currentRequest);
		}

		return this.windowId;
	}

	public WindowID getWindowIdObject() {
		if (this.oWindowId != null) {
			return this.oWindowId;
		} else {
			this.configureWindowId(this.currentRequest);
			return this.oWindowId;
		}
	}

	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Tries three sources in order: first the ";jsessionid" part the container adds when rewriting
	 * a URL (e.g. ";jsessionid=ABC"), then the session ID the browser asked for, then this
	 * controller's own session ID. The result is never null, though the last step yields
	 * ";jsessionid=null" when sessionId is unset.
	 */
	public String getEncodedSessionId() {
		String rawEncodedSessionId = this.currentResponse.encodeURL("");
		int pos = rawEncodedSessionId.indexOf(";jsessionid");
		String value = null;
		if (pos >= 0) {
			value = rawEncodedSessionId.substring(pos, rawEncodedSessionId.length());
		} else {
			String requestedSessionId = this.currentRequest.getRequestedSessionId();
			if (requestedSessionId != null) {
				value = ";jsessionid=" + requestedSessionId;
			}
		}

		if (value == null) {
			value = ";jsessionid=" + this.sessionId;
		}

		return value;
	}

	public void registerGlobalEvent(String eventName) throws Exception {
	}

	/**
	 * Creates and stores an empty list on first use, so callers can add to the returned list
	 * directly.
	 */
	private List getGlobalEventSubscribers(String eventName) {
		List subscribers = (List)this.globalEvents.get(eventName);
		if (subscribers == null) {
			subscribers = new ArrayList();
			this.globalEvents.put(eventName, subscribers);
		}

		return subscribers;
	}

	/**
	 * Adds each module at most once per event name; a repeated subscription is ignored.
	 */
	protected void subscribeGlobalEvent(GlobalEventModule eventModule, String eventName) throws Exception {
		List subscribers = this.getGlobalEventSubscribers(eventName);
		if (!subscribers.contains(eventModule)) {
			subscribers.add(eventModule);
		}

	}

	protected void subscribeGlobalEvent(GlobalEventModule eventModule, String eventName, boolean register) throws Exception {
		this.subscribeGlobalEvent(eventModule, eventName);
	}

	/**
	 * The module is queued and initialized at the next initialize() pass, not at once.
	 */
	public void registerModule(WcmModuleInterface module) throws Exception {
		this.registerModule(module, false);
	}

	public void registerModule(WcmModuleInterface module, String name) throws Exception {
		module.setName(name);
		this.registerModule(module, false);
	}

	/**
	 * Puts the module in the ordered table, links it to its parent, and hands it this controller
	 * and, for WcmDpModule, the shared cache manager; it is then initialized at once or queued.
	 * Allowed only while okToRegister is set. A name that is already taken, or the reserved name
	 * WcmController, throws.
	 */
	protected void registerModule(WcmModuleInterface module, boolean initialize) throws Exception {
		// A header module is renamed WcmHeaderModule and exposed in the request for
		// getHeaderModule; a second header module then collides on that name and gets the
		// header-specific message.
		boolean isHeaderModule = module instanceof WcmHeaderModuleInterface;
		if (this.okToRegister && isHeaderModule) {
			module.setName("WcmHeaderModule");
			this.currentRequest.setAttribute("WcmHeaderModule", module);
		}

		if (this.okToRegister) {
			// In a named controller, modules registered later become portlet children of the root
			// module; the root itself and modules initialized at once are left alone.
			if (!initialize && this.rootModule != null && this.rootModule != module && module instanceof WcmModule) {
				WcmModule mmodule = (WcmModule)module;
				mmodule.setPortletParent(this.rootModule);
			}

			if (!this.modules.containsKey(module.getName()) && !module.getName().equals("WcmController")) {
				String moduleKey = module.getName();
				// The parent key comes from the module name via WcmUi.getParentKey, and an empty
				// key means a top-level module. A parent that is not registered is skipped, and
				// the child is then not unregistered with it.
				String parentKey = WcmUi.getParentKey(moduleKey);
				this.modules.put(moduleKey, new WcmController.WcmModuleInfo(module));
				if (!parentKey.equals("")) {
					WcmController.WcmModuleInfo parentInfo = (WcmController.WcmModuleInfo)this.modules.get(parentKey);
					if (parentInfo != null) {
						parentInfo.addChild(module);
					}
				}

				module.setController(this);
				if (module instanceof WcmDpModule) {
					if (this.cacheManager == null) {
						this.cacheManager = CacheManager.getCacheManager(this.dataStore);
					}

					((WcmDpModule)module).setCacheManager(this.cacheManager);
				}

				// With initialize false the module waits in initQueue, which executeModel drains
				// before and after event handling, so handlers see initialized modules.
				if (initialize) {
					module.initialize();
				} else {
					this.initQueue.put(moduleKey, module);
				}

			} else {
				Locale locale = this.getClientLocale();
				if (isHeaderModule) {
					throw new WcmException(locale, "server.WcmController.multipleHeaderModules", "Only one header module may be defined per page");
				} else {
					throw new WcmException(locale, "server.WcmController.duplicateModuleFound", "Duplicate module found: {0}", module.getName());
				}
			}
		} else {
			Locale locale = this.getClientLocale();
			WcmException e = new WcmException(locale, "server.WcmController.registrationNotAllowed", "Module {0} cannot be registered here. " + "Modules can only be registered on a JSP page, in initialize() or in a targeted event handler.", module.getName());
			throw e;
		}
	}

	/**
	 * Compares by identity, so a different instance registered under the same name gives false.
	 */
	public boolean isRegistered(WcmModuleInterface module) {
		WcmModuleInterface regModule = null;
		if (module != null) {
			regModule = this.getRegisteredModule(module.getName());
		}

		return module == regModule;
	}

	public boolean isPopup() {
		// Reads the popup flag of the window ID; oWindowId must already be set by configurePage.
		return this.oWindowId.getFlag("popup");
	}

	/**
	 * True for a request that carries parameters but none of returnUrl, eventTarget and eventName.
	 * The encoding is set first because a servlet request ignores setCharacterEncoding once its
	 * parameters have been read.
	 */
	public static boolean isNonReturnableBookmark(HttpServletRequest req) throws Exception {
		setCharacterEncoding(req);
		boolean value = req.getParameter("returnUrl") == null && req.getParameter("eventTarget") == null && req.getParameter("eventName") == null && req.getParameterNames().hasMoreElements();
		return value;
	}

	public static boolean getErrorTrace() {
		return errorTrace;
	}

	/**
	 * Acts only when the module is the exact instance registered under its name. It is then
	 * removed from both tables, persisted, cleaned up and detached, and each child is unregistered
	 * recursively under the same rules.
	 */
	public void unRegisterModule(WcmModuleInterface module) throws Exception {
		if (module != null) {
			WcmController.WcmModuleInfo moduleInfo = (WcmController.WcmModuleInfo)this.modules.get(module.getName());
			if (moduleInfo != null) {
				WcmModuleInterface regModule = moduleInfo.getModule();
				if (module == regModule) {
					this.modules.remove(regModule.getName());
					if (this.initQueue.containsKey(regModule.getName())) {
						this.initQueue.remove(regModule.getName());
					}

					module.persist();
					module.cleanup();
					module.setController(null);
					Enumeration e = moduleInfo.getChildren();

					while (e.hasMoreElements()) {
						this.unRegisterModule((WcmModuleInterface)e.nextElement());
					}
				}
			}
		}

	}

	/**
	 * Copies the container's parameter map (name to String[]) into a new table that can be changed
	 * and stored.
	 */
	protected Hashtable transferPageParameters(HttpServletRequest request) {
		Hashtable returnValue = new Hashtable();
		returnValue.putAll(request.getParameterMap());
		return returnValue;
	}

	/**
	 * For non-event requests, copies the parameters and decides whether they are new page
	 * parameters. requestedWindowId is renamed windowId when windowId is absent, setWindowId and
	 * windowIdMode are dropped, and windowId itself is not counted. For example, ?windowId=w1
	 * counts 0 and reuses the stored parameters, while ?folder=x&windowId=w1 counts 1 and sets
	 * newPageParams. Event requests return null and leave both flags unchanged.
	 */
	private Hashtable loadPageParameters(HttpServletRequest request) {
		Hashtable xPageParams = null;
		if (!this.isEventRequest()) {
			Object requestedWindowId = null;
			xPageParams = this.transferPageParameters(request);
			requestedWindowId = xPageParams.remove("requestedWindowId");
			if (requestedWindowId != null && !xPageParams.containsKey("windowId")) {
				xPageParams.put("windowId", requestedWindowId);
			}

			xPageParams.remove("setWindowId");
			xPageParams.remove("windowIdMode");
			int newCount = xPageParams.size();
			if (xPageParams.containsKey("windowId")) {
				--newCount;
			}

			if (newCount > 0) {
				this.newPageParams = true;
			}

			this.noRequestParams = !this.newPageParams;
		}

		return xPageParams;
	}

	/**
	 * New parameters replace the stored pageParams controller property; otherwise the stored set
	 * is reused, with a windowId from this request overriding its own. A missing set is created
	 * empty and stored. This needs controllerProperties, so it must run after the window ID is
	 * configured.
	 */
	private void initializePageParameters(Hashtable xPageParams) throws Exception {
		String newWindowId = null;
		if (this.newPageParams) {
			this.setProperty("pageParams", xPageParams);
			this.pageParams = xPageParams;
		} else {
			if (xPageParams != null) {
				newWindowId = this.getParameter(xPageParams, "windowId");
			}

			this.pageParams = (Hashtable)this.getProperty("pageParams");
		}

		if (this.pageParams == null) {
			this.pageParams = new Hashtable();
			this.setProperty("pageParams", this.pageParams);
		}

		if (newWindowId != null) {
			this.pageParams.put("windowId", newWindowId);
		}

	}

	/**
	 * Returns and removes the raw value, which may be a String[] taken from the request.
	 */
	public Object popPageParameter(String key) {
		return this.pageParams.remove(key);
	}

	/**
	 * Returns the text after the first "?", or "" when there is none or url is null.
	 */
	private static String getQuery(String url) {
		String value = "";
		if (url != null) {
			int idx = url.indexOf("?");
			if (idx >= 0) {
				value = url.substring(idx + 1, url.length());
			}
		}

		return value;
	}

	public static String getWindowIdFromReferer(HttpServletRequest request) {
		String referer = request.getHeader("Referer");
		StringBuffer url = request.getRequestURL();
		url.setLength(url.toString().lastIndexOf(request.getServletPath()));
		String baseUrl = url.toString();
		return getWindowIdFromURL(referer, baseUrl);
	}

	/**
	 * Reads windowId, or requestedWindowId when that is absent, from any non-null referer.
	 */
	public static String getWindowIdFromReferer(Map popups, String referer) {
		String wid = null;
		if (referer != null) {
			WcmURLBuilder ub = new WcmURLBuilder(referer);
			wid = ub.getParameter("windowId");
			if (wid == null) {
				wid = ub.getParameter("requestedWindowId");
			}
		}

		return wid;
	}

	/**
	 * Same lookup, but only for URLs that start with baseUrl; the comparison is case-sensitive.
	 */
	public static String getWindowIdFromURL(String url, String baseUrl) {
		String wid = null;
		if (url != null && url.startsWith(baseUrl)) {
			WcmURLBuilder ub = new WcmURLBuilder(url);
			wid = ub.getParameter("windowId");
			if (wid == null) {
				wid = ub.getParameter("requestedWindowId");
			}
		}

		return wid;
	}

	/**
	 * Resolves the ID to use from a windowId value and a requestedWindowId value. With new page
	 * parameters, a popup windowId not starting with "_" is re-registered with the window ID
	 * manager. When windowId is absent, requestedWindowId is registered and used, and a null
	 * result becomes new WindowID(null).
	 */
	private WindowID getWindowId(String wid, String requestedWid, boolean hasNewPageParams) throws FrameworkException, Exception {
		if (hasNewPageParams && wid != null && !wid.startsWith("_")) {
			WindowID testID = new WindowID(wid);
			if (testID.getFlag("popup")) {
				wid = this.validateRequestedWindowId(wid);
			}
		} else if (wid == null) {
			wid = this.validateRequestedWindowId(requestedWid);
		}

		return new WindowID(wid);
	}

	/**
	 * Derives the previous window's ID from the Referer, compared case-insensitively with the base
	 * URL; a missing or foreign Referer gives new WindowID(null). The Referer counts as bringing
	 * new page parameters when it had a windowId, at least one other parameter and no event, e.g.
	 * Browse.jsp?windowId=w1&folder=x.
	 */
	private WindowID getLastWindowId(HttpServletRequest request) throws Exception {
		String referer = request.getHeader("Referer");
		WindowID returnValue;
		if (referer != null && referer.toUpperCase().startsWith(this.controllerState.baseURL.toUpperCase())) {
			WcmURLBuilder ub = new WcmURLBuilder(referer);
			String wid = ub.getParameter("windowId");
			String requestedWid = ub.getParameter("requestedWindowId");
			String lastEventName = ub.getParameter("eventName");
			String lastEventTarget = ub.getParameter("eventTarget");
			int parameterCount = ub.getParameterCount();
			if (wid != null) {
				wid = URLDecoder.decode(wid);
			}

			if (requestedWid != null) {
				requestedWid = URLDecoder.decode(requestedWid);
			}

			if (lastEventName != null) {
				lastEventName = URLDecoder.decode(lastEventName);
			}

			if (null != lastEventTarget) {
				lastEventTarget = URLDecoder.decode(lastEventTarget);
			}

			boolean hasNewPageParams = lastEventName == null && lastEventTarget == null && wid != null && parameterCount > 1;
			returnValue = this.getWindowId(wid, requestedWid, hasNewPageParams);
		} else {
			returnValue = new WindowID(null);
		}

		return returnValue;
	}

	/**
	 * Returns the windowIdMode parameter. A requestedWindowId=mainWindow request from the main
	 * window with no explicit mode is treated as IGNORE_WINDOW_ID, so no rewrite redirect follows.
	 */
	private String getRequestedWIDMode(HttpServletRequest request, WindowID currentWindowId) {
		String requestedWid = request.getParameter("requestedWindowId");
		String reqWIDMode = request.getParameter("windowIdMode");
		if (requestedWid != null && requestedWid.equals("mainWindow") && currentWindowId.isMainWindow() && reqWIDMode == null) {
			reqWIDMode = "IGNORE_WINDOW_ID";
		}

		return reqWIDMode;
	}

	/**
	 * Also records whether requestedWindowId was sent. A windowId of "0" counts as absent when the
	 * getContentServletCompatibility attribute is set.
	 */
	private WindowID getCurrentWindowId(HttpServletRequest request) throws Exception {
		String wid = request.getParameter("windowId");
		String requestedWid = request.getParameter("requestedWindowId");
		this.hasRequestedWindowId = requestedWid != null;
		if (wid != null && wid.equals("0") && request.getAttribute("getContentServletCompatibility") != null) {
			wid = null;
		}

		return this.getWindowId(wid, requestedWid, this.newPageParams);
	}

	/**
	 * Outside compatibility mode, refreshes the manager's record of the requested ID, or creates a
	 * fresh non-stacked record when the update throws. The ID is returned unchanged either way.
	 */
	private String validateRequestedWindowId(String requestedWindowId) throws Exception {
		if (!windowIdCompatibility && requestedWindowId != null) {
			try {
				this.windowIDManager.update(requestedWindowId, this.dataStore);
			} catch (Exception e) {
				this.windowIDManager.initialize(new WindowID(requestedWindowId), this.dataStore, false);
			}
		}

		return requestedWindowId;
	}

	/**
	 * windowId takes precedence over requestedWindowId; the result is null when neither is
	 * present.
	 */
	public static String getWindowId(HttpServletRequest request) {
		String wid = request.getParameter("windowId");
		if (wid == null) {
			wid = request.getParameter("requestedWindowId");
		}

		return wid;
	}

	/**
	 * The page name is the URI after the context path and its slash. For example, context /app
	 * with URI /app/folder/Browse.jsp gives "folder/Browse.jsp", and a URI no longer than the
	 * context gives "/".
	 */
	protected void configurePageName(HttpServletRequest request) {
		String contextPath = request.getContextPath();
		String requestURI = request.getRequestURI();
		if (contextPath.length() >= requestURI.length()) {
			this.pageName = "/";
		} else {
			this.pageName = requestURI.substring(contextPath.length() + 1, requestURI.length());
		}

	}

	protected boolean isNewWindowIdRequired(HttpServletRequest request) {
		return this.newPageParams;
	}

	/**
	 * Hashes URI, "?" and query, e.g. "/app/Browse.jsp?folder=x"; a missing query contributes the
	 * text "null".
	 */
	public static String getRequestHash(HttpServletRequest request) {
		String signature = request.getRequestURI() + "?" + request.getQueryString();
		return String.valueOf(signature.hashCode());
	}

	/**
	 * Outside compatibility mode, a non-popup stacking mode takes the manager's next stacked ID,
	 * and every other case asks the window ID factory for a popup ID; the popup and noExpire flags
	 * then follow the mode. In compatibility mode the ID is the hex hash of pageId plus the query
	 * string (or "none"), so the same page and query always map to the same ID.
	 */
	protected WindowID createWindowId(long createValue, HttpServletRequest request, long flags) throws WcmException {
		boolean popupWindow = (flags & POPUP_FLAG) != 0L;
		boolean noExpireWindow = (flags & NO_EXPIRE_FLAG) != 0L;
		boolean forStacking = (flags & PUSH_PREV_PRIVATE_FLAG) != 0L;
		WindowID newWindowID;
		if (!windowIdCompatibility) {
			if (!popupWindow && forStacking) {
				newWindowID = this.windowIDManager.getNextStackedWindowID();
			} else {
				newWindowID = this.getWindowIDFactory().getNextPopupWindowID(new ControllerUtilities.WindowIDContextImpl(this));
			}

			newWindowID.setFlag("popup", popupWindow);
			newWindowID.setFlag("noExpire", noExpireWindow);
		} else {
			StringBuffer hashBuf = new StringBuffer(this.pageId);
			String queryString = request.getQueryString();
			hashBuf.append(queryString != null ? queryString : "none");
			newWindowID = new WindowID(Integer.toHexString(hashBuf.toString().hashCode()));
		}

		return newWindowID;
	}

	/**
	 * The factory is created once per controller. The cycle limit and page-name switch are static
	 * and read on first use, so every controller shares the first values read. A limit above 0
	 * selects the cycling factory, which receives the data store only when popWindowIDUsePageName
	 * is false; 0 selects the default factory.
	 */
	protected WindowIDFactory getWindowIDFactory() {
		if (this.widFactory == null) {
			if (popWindowIDCycleMax < 0) {
				popWindowIDCycleMax = Integer.valueOf(ControllerUtilities.getInitParameter(this, "popWindowIDCycleMax", "0"));
				if (popWindowIDCycleMax < 0) {
					popWindowIDCycleMax = 0;
				}

				popWindowIDUsePageName = ControllerUtilities.getInitParameter(this, "popWindowIDUsePageName", true);
			}

			if (popWindowIDCycleMax > 0) {
				this.widFactory = new ControllerUtilities.CycleWindowIDFactory(popWindowIDCycleMax, popWindowIDUsePageName ? null : this.dataStore);
			} else {
				this.widFactory = new ControllerUtilities.DefaultWindowIDFactory();
			}
		}

		return this.widFactory;
	}

	public void setWindowIDFactory(WindowIDFactory widFactory) {
		this.widFactory = widFactory;
	}

	/**
	 * windowIdAssigned is true when the chosen ID differs from the one in the request. For
	 * example, a main-window request given new popup w2 is assigned, and rewriteWindowId then
	 * redirects so the URL shows w2.
	 */
	protected void assignWindowId(WindowID newWindowId, WindowID currentWindowId, boolean popupCreated) {
		this.oWindowId = newWindowId;
		this.windowId = newWindowId.toString();
		this.windowIdAssigned = !currentWindowId.toString().equals(this.windowId);
		this.windowIdCreated = popupCreated;
	}

	protected long getWindowIdModeValue(String symbolicMode) throws WcmException {
		return this.getWindowIdModeValue(symbolicMode, false);
	}

	/**
	 * Looks up a long constant of this class by name: "CREATE_POPUP" gives 17039617, or 50594049
	 * with noExpireFlag. Unknown names fall back to the current mode and get no noExpire bit.
	 * CREATE_INLINE is refused while windowIdCompatibility is on, as its message states.
	 */
	protected long getWindowIdModeValue(String symbolicMode, boolean noExpireFlag) throws WcmException {
		long result = this.windowIdMode;

		try {
			// The symbolic mode names one of this class's long constants
			Field field = WcmController.class.getDeclaredField(symbolicMode);
			result = field.getLong(WcmController.class);
			if (noExpireFlag) {
				result |= NO_EXPIRE_FLAG;
			}
		} catch (Exception e) {
			result = this.windowIdMode;
		}

		if (windowIdCompatibility && result == CREATE_INLINE) {
			Locale locale = this.getClientLocale();
			throw new WcmException(locale, "toolkit.WcmController.createInlineIllegal", "windowIdMode={0} support requires that {1} is " + "set to false.  This may be set in p8controller.xml for ConfigurableController implementations " + "and web.xml for direct WcmController implementations.", symbolicMode, "windowIdCompatibility");
		} else {
			return result;
		}
	}

	/**
	 * New IDs are created only on page requests, never on event requests.
	 */
	private boolean isTimeToCreate(HttpServletRequest req) {
		return !this.isEventRequest();
	}

	/**
	 * Keeps bits 16 and up; compatibility mode also clears PUSH_PREV and always sets POPUP_FLAG.
	 * For example, CREATE_INLINE (393473) gives 393216 normally but 262144 + 16777216 = 17039360
	 * in compatibility mode.
	 */
	private long getFlags(long windowIdMode) {
		long flags;
		if (windowIdCompatibility) {
			flags = windowIdMode & COMPAT_FLAGS_MASK | POPUP_FLAG;
		} else {
			flags = windowIdMode & ALL_FLAGS_MASK;
		}

		return flags;
	}

	/**
	 * Decides the window ID for this request once and applies it through processWindowId. Any
	 * exception is stored in configureWindowIdException instead of thrown, so getWindowId callers
	 * do not fail and configurePage decides how to react.
	 */
	private void configureWindowId(HttpServletRequest request) {
		WindowID assignedWindowId;
		try {
			if (this.windowId != null || this.configureWindowIdException != null) {
				return;
			}

			WindowID currentWindowId = this.getCurrentWindowId(request);
			WindowID lastWindowId = this.getLastWindowId(request);
			String reqWIDMode = this.getRequestedWIDMode(request, currentWindowId);
			assignedWindowId = null;
			boolean popupCreated = false;
			// staticFlags are the page's configured flags before any request override; a
			// configured mode with CREATE_PRIVATE_FLAG is refused because such modes may only come
			// from the request.
			long staticFlags = this.windowIdMode & ALL_FLAGS_MASK;
			// noExpire from the configured mode carries over to any mode the request picks and to
			// a setWindowId ID.
			boolean noExpireFlag = (this.getFlags(this.windowIdMode) & NO_EXPIRE_FLAG) != 0L;
			long configuredWindowIdMode = this.windowIdMode;
			if ((staticFlags & CREATE_PRIVATE_FLAG) > 0L) {
				Locale locale = this.getClientLocale();
				throw new WcmException(locale, "toolkit.WcmController.createPageidIllegal", "Calling WcmController.configurePage with this windowId mode is not supported.\nThis mode can only be passed using the page parameter: {0}", "windowIdMode");
			}

			// A windowIdMode request parameter, naming a constant, replaces the configured mode
			// for this request.
			if (reqWIDMode != null) {
				this.windowIdMode = this.getWindowIdModeValue(reqWIDMode, noExpireFlag);
			}

			long flags = this.getFlags(this.windowIdMode);
			// Splits the mode into parts. For example, REQUIRE_WINDOW_ID 16777473 gives
			// createValue 1, propogateValue 256 and, outside compatibility mode, flags 16777216
			// (popup).
			long createValue = this.windowIdMode & REQUIRE_MASK;
			long propogateValue = this.windowIdMode & PROPOGATE_MASK;
			boolean hashMode = (flags & HASH_PRIVATE_FLAG) != 0L;
			boolean forceCreate = (flags & CREATE_PRIVATE_FLAG) != 0L;
			boolean idCreated = false;
			boolean idSet = false;
			boolean idRecovered = false;
			this.setWindowId = request.getParameter("setWindowId");
			// A NO_WINDOW_ID page accepts neither setWindowId nor a request mode other than
			// NO_WINDOW_ID.
			if (configuredWindowIdMode == NO_WINDOW_ID && (this.setWindowId != null || this.windowIdMode != NO_WINDOW_ID)) {
				throw (WcmException)noWindowIdError.fillInStackTrace();
			}

			// An explicit setWindowId wins over every other rule, and its popup flag decides
			// whether it counts as a created popup.
			if (this.setWindowId != null) {
				WindowID wid = new WindowID(this.setWindowId);
				if (noExpireFlag) {
					wid.setFlag("noExpire", true);
				}

				assignedWindowId = wid;
				popupCreated = wid.getFlag("popup");
				idSet = true;
			} else if (this.isTimeToCreate(request) && createValue != 0L) {
				// Creates a new ID when the mode forces creation, or when an ID is required and
				// the request comes from the main window. Outside hash mode, a request already in
				// another window keeps its ID.
				if (forceCreate && createValue == REQUIRE_ID || !forceCreate && createValue == REQUIRE_ID && currentWindowId.isMainWindow()) {
					assignedWindowId = this.createWindowId(createValue, request, flags);
					popupCreated = (flags & POPUP_FLAG) != 0L;
					idCreated = true;
				} else if (createValue == REQUIRE_ID && hashMode && this.windowIdParams != null) {
					StringBuffer hashString = new StringBuffer();

					for(int i = 0; i < this.windowIdParams.length; ++i) {
						hashString.append(this.windowIdParams[i]);
					}

					String hashValue = String.valueOf(hashString.toString().hashCode());
					if (!currentWindowId.idEquals(hashValue)) {
						assignedWindowId = WindowID.createFlaggedWindowID(hashValue);
						assignedWindowId.setFlag("popup", (flags & POPUP_FLAG) != 0L);
						idCreated = true;
					}
				}
			} else if (!currentWindowId.isMainWindow()) {
				if (propogateValue == PROPOGATE_NONE && !currentWindowId.isMainWindow()) {
					assignedWindowId = new WindowID(null);
				}
			} else if (!lastWindowId.isMainWindow() && propogateValue == PROPOGATE_ID) {
				assignedWindowId = lastWindowId;
				idRecovered = true;
			}

			// The last argument is the stacking flag, set by modes with PUSH_PREV_PRIVATE_FLAG
			// such as CREATE_INLINE outside compatibility mode.
			this.processWindowId(assignedWindowId, currentWindowId, lastWindowId, idCreated, idSet, idRecovered, popupCreated, (flags & PUSH_PREV_PRIVATE_FLAG) > 0L);
		} catch (Exception e) {
			this.configureWindowIdException = e;
		}

	}

	/**
	 * Hook called after the ID and window state are set. configurePage also calls it with null IDs
	 * when configuration failed for a signed-out user.
	 */
	protected void postProcessWindowId(WindowID assignedWindowId, WindowID requestWindowId, WindowID refererWindowId, boolean idCreated, boolean idSet, boolean idRecovered, boolean isPopupMode, boolean isStackedMode) throws Exception {
	}

	/**
	 * The previous window is the non-main ID of this request, else the non-main ID of the Referer,
	 * else null.
	 */
	private WindowID getPreviousWindowID(WindowID currentWindowId, WindowID lastWindowId) {
		WindowID result = null;
		if (!currentWindowId.isMainWindow()) {
			result = currentWindowId;
		} else if (!lastWindowId.isMainWindow()) {
			result = lastWindowId;
		}

		return result;
	}

	/**
	 * A stacked ID is linked to the previous window and inherits its state, or the main window's
	 * state when there is no previous window; with no assignment, the request's own ID is kept.
	 * Outside compatibility mode, stale IDs are expired first, then a non-main ID is refreshed, or
	 * registered when it was created or set. The first ID seen becomes firstWindowID, and window
	 * state loads before the hook runs.
	 */
	private void processWindowId(WindowID assignedWindowId, WindowID currentWindowId, WindowID lastWindowId, boolean idCreated, boolean idSet, boolean idRecovered, boolean popupCreated, boolean isStackedMode) throws Exception {
		WindowID previousWindowId = this.getPreviousWindowID(currentWindowId, lastWindowId);
		this.windowIdRecovered = idRecovered;
		if (idCreated && isStackedMode) {
			if (previousWindowId != null) {
				assignedWindowId = this.pushPrevId(assignedWindowId, previousWindowId);
			} else {
				this.forwardWindowState(assignedWindowId.toString(), "mainWindow");
			}
		}

		if (assignedWindowId == null) {
			assignedWindowId = currentWindowId;
		}

		this.assignWindowId(assignedWindowId, currentWindowId, popupCreated);
		if (!windowIdCompatibility) {
			this.windowIDManager.expire(this.dataStore);
			if (!this.oWindowId.isMainWindow()) {
				if (!idCreated && !idSet) {
					this.windowIDManager.update(assignedWindowId.toString(), this.dataStore);
				} else {
					this.windowIDManager.initialize(assignedWindowId, this.dataStore, isStackedMode);
				}
			}
		}

		if (this.controllerState.firstWindowID == null) {
			this.controllerState.firstWindowID = this.oWindowId;
		}

		this.configureWindowState();
		this.postProcessWindowId(assignedWindowId, currentWindowId, lastWindowId, idCreated, idSet, idRecovered, popupCreated, isStackedMode);
	}

	/**
	 * Links a stacked ID to its predecessor and inherits the popup flag, so an inline window
	 * opened from a popup stays a popup. It then forwards the predecessor's window state.
	 */
	private WindowID pushPrevId(WindowID wid, WindowID prevId) throws WcmException {
		if (!prevId.isMainWindow()) {
			wid.setPrevId(prevId.toString());
		}

		if (prevId.getFlag("popup")) {
			wid.setFlag("popup", true);
		}

		this.forwardWindowState(wid.toString(), prevId.toString());
		return wid;
	}

	/**
	 * Copies home URL and sign-in state into a newly created state for wid and sets its root
	 * window to the predecessor's root when known, else to the predecessor itself. If the
	 * predecessor has no state, the new state keeps its defaults.
	 */
	private void forwardWindowState(String wid, String prevId) throws WcmException {
		ControllerUtilities.WindowState newState = ControllerUtilities.getWindowState(wid, this.dataStore, true);
		ControllerUtilities.WindowState prevState = ControllerUtilities.getWindowState(prevId, this.dataStore, false);
		if (prevState != null) {
			newState.homeURL = prevState.homeURL;
			newState.windowSignedIn = prevState.windowSignedIn;
			if (prevState.oRootWindowId != null) {
				newState.oRootWindowId = prevState.oRootWindowId;
			} else {
				newState.oRootWindowId = new WindowID(prevId);
			}
		}

	}

	/**
	 * Runs once per controller. For example, controller name "nav" and pageId "Browse" give window
	 * key "WcmController.windowProperties::nav" and controller key
	 * "WcmController.windowProperties::navBrowse", so controller properties are separate per page
	 * and per named controller within one window.
	 */
	private void configureWindowState() throws Exception {
		if (this.windowMap == null) {
			this.windowMap = ControllerUtilities.getWindowMap(this.windowId, this.dataStore, true);
			this.windowState = ControllerUtilities.getWindowState(this.windowMap);
			if (this.windowState.oRootWindowId == null) {
				this.windowState.oRootWindowId = this.oWindowId;
			}

			String keyBase = "WcmController.windowProperties";
			if (this.name != null) {
				keyBase = keyBase + "::" + this.name;
			}

			this.windowProperties = ControllerUtilities.getPropertiesMap(keyBase, this.windowMap);
			this.controllerProperties = ControllerUtilities.getPropertiesMap(keyBase + this.pageId, this.windowMap);
		}

	}

	/**
	 * pageId drops the extension after the last '.', e.g. "folder/Browse.jsp" gives
	 * "folder/Browse". It keys controller properties and is the default help page.
	 */
	private void configurePageKeys(HttpServletRequest request) throws Exception {
		this.configurePageName(request);
		if (this.pageName.length() > 0) {
			int i = this.pageName.lastIndexOf(46);
			if (i != -1) {
				this.pageId = this.pageName.substring(0, i);
			} else {
				this.pageId = this.pageName;
			}
		}

	}

	public void configurePage(ServletContext applicationValue, HttpServletRequest request) throws Exception {
		this.configurePage(applicationValue, request, false);
	}

	/**
	 * windowIdParams must be set before the mode is applied, because configureWindowId hashes
	 * them.
	 */
	public void configurePage(ServletContext applicationValue, HttpServletRequest request, int windowIdMode, String[] windowIdParams) throws Exception {
		this.windowIdParams = windowIdParams;
		this.configurePage(applicationValue, request, windowIdMode);
	}

	/**
	 * The init parameter overrides; otherwise the current static value (true at start) is
	 * returned.
	 */
	protected boolean getWindowIdCompatibility() {
		return ControllerUtilities.getInitParameterBoolean(this, ControllerUtilities.WINDOW_ID_COMPATIBILITY, windowIdCompatibility);
	}

	/**
	 * Each setting is read from init parameters once and kept in statics shared by all
	 * controllers. A resource trace level of 5 or more turns tracing on with a report interval of
	 * level times 1000 ms (e.g. 10 gives 10000 ms). uiRoot defaults to WEB-INF.
	 */
	private void loadContextParameters() {
		int iResourceTrace;
		if (!resourceTraceLoaded) {
			iResourceTrace = ControllerUtilities.getResourceTrace(this);
			resourceTrace = iResourceTrace >= 5;
			resourceTraceLoaded = true;
			if (resourceTrace) {
				WcmController.WcmSessionCount.initialize(iResourceTrace * 1000);
			}
		}

		if (!debugTraceLoaded) {
			debugTrace = ControllerUtilities.getInitParameterBoolean(this, ControllerUtilities.DEBUG_TRACE_KEY);
			debugTraceLoaded = true;
		}

		if (!errorTraceLoaded) {
			errorTrace = ControllerUtilities.getInitParameterBoolean(this, ControllerUtilities.ERROR_TRACE_KEY);
			errorTraceLoaded = true;
		}

		if (uiRoot == null) {
			uiRoot = this.application.getInitParameter("uiRoot");
			if (uiRoot == null) {
				uiRoot = "WEB-INF";
			}
		}

		if (!windowIdCompatibilityLoaded) {
			windowIdCompatibility = this.getWindowIdCompatibility();
			windowIdCompatibilityLoaded = true;
		}

	}

	/**
	 * A failure only prints a warning; the request keeps the container's default encoding.
	 */
	private static void setCharacterEncoding(HttpServletRequest request) throws Exception {
		try {
			// Called reflectively so older servlet containers without this method still work
			Class[] paramList = new Class[]{String.class};
			String methodName = "setCharacterEncoding";
			Method method = request.getClass().getMethod(methodName, paramList);
			method.invoke(request, "UTF-8");
		} catch (Exception e) {
			System.err.println("WARNING: HttpServletRequest.setCharacterEncoding(String p0) not supported in J2EE 1.2.1");
			System.err.println(e.toString());
		}

	}

	/**
	 * Keeps a per-request table of controller names, counting an unnamed controller as "default".
	 * Two controllers on one page must therefore differ in name, or the second throws.
	 */
	protected void checkName(HttpServletRequest request) throws Exception {
		Hashtable nameTable = (Hashtable)request.getAttribute("wcmNamedControllers");
		String testName = this.name != null ? this.name : "default";
		if (nameTable == null) {
			nameTable = new Hashtable();
			request.setAttribute("wcmNamedControllers", nameTable);
		} else if (nameTable.get(testName) != null) {
			Locale locale = WcmStringResources.getClientLocale(request);
			throw new WcmException(locale, "toolkit.WcmController.duplicateControllerFound", "Duplicate named controller detected: {0}", testName);
		}

		nameTable.put(testName, testName);
	}

	/**
	 * Maps the boolean to REQUIRE_WINDOW_ID or PROPAGATE_WINDOW_ID, and the sign-in page always
	 * gets NO_WINDOW_ID. When called from the long overload, inNewerConfigurePage stops the call
	 * from going back, so an override of either overload runs exactly once.
	 */
	public void configurePage(ServletContext applicationValue, HttpServletRequest request, boolean windowIdRequired) throws Exception {
		this.application = applicationValue;
		this.inBaseConfigurePage = true;
		if (!this.inNewerConfigurePage) {
			if (request.getServletPath().indexOf(this.getSignInPage()) >= 0) {
				this.configurePage(applicationValue, request, NO_WINDOW_ID);
			} else {
				this.configurePage(applicationValue, request, windowIdRequired ? REQUIRE_WINDOW_ID : PROPAGATE_WINDOW_ID);
			}
		}

		this.inBaseConfigurePage = false;
	}

	/**
	 * The int is an index 0 to 3 into widModeMap.
	 */
	public void configurePage(ServletContext applicationValue, HttpServletRequest request, int windowIdMode) throws Exception {
		this.configurePage(applicationValue, request, widModeMap[windowIdMode]);
	}

	/**
	 * Sets the window's home URL when a popup was just created, or when none is stored yet and the
	 * window is signed in. A signed-in popup's home is this exact page with its query; otherwise
	 * only pages accepted by isValidHome become home, with the window ID encoded.
	 */
	private void captureHomeURL(HttpServletRequest request, boolean isSignedIn) throws Exception {
		if (this.windowIdCreated || this.windowState.homeURL == null && isSignedIn) {
			StringBuffer homeValue = new StringBuffer(this.getBaseURL());
			homeValue.append("/");
			homeValue.append(this.pageName);
			if (this.isPopup() && this.windowState.windowSignedIn) {
				homeValue.append("?");
				homeValue.append(request.getQueryString());
				this.windowState.homeURL = homeValue.toString();
			} else if (this.isValidHome(this.pageName)) {
				this.windowState.homeURL = WcmUi.encodeWindowId(this.windowId, homeValue.toString());
			}
		}

	}

	/**
	 * Binds the controller to the request in a fixed order: names and encoding before any
	 * parameter is read, the data store (which may clear a mismatched session) before event names,
	 * window ID before page parameters, and module registration last. A window ID failure is
	 * rethrown for signed-in users; otherwise the request falls back to a null window ID so the
	 * user can still reach sign-in.
	 */
	public void configurePage(ServletContext applicationValue, HttpServletRequest request, long windowIdMode) throws Exception {
		this.application = applicationValue;
		this.credentialsBean = (CredentialsBeanImpl)request.getAttribute("aeToolkit.credentialsBean");
		this.loadContextParameters();
		// When this overload is called directly, the boolean overload runs once so a subclass
		// override of it still takes part.
		if (!this.inBaseConfigurePage) {
			this.inNewerConfigurePage = true;
			this.configurePage(applicationValue, request, windowIdMode == REQUIRE_WINDOW_ID);
			this.inNewerConfigurePage = false;
		}

		// Non-GET requests put off the window ID rewrite, so the posted event is handled before
		// any redirect.
		request.setAttribute("deferRewrite", new Boolean(!request.getMethod().equals("GET")));
		this.checkName(request);
		setCharacterEncoding(request);
		// Multipart requests with a query string are re-wrapped so their query parameters are
		// readable.
		request = this.workaroundWebSphere(request);
		this.configurePageKeys(request);
		this.currentRequest = request;
		this.dataStore = this.getDataStore(this.application, this.currentRequest);
		// The session ID is stored URL-decoded.
		this.sessionId = URLDecoder.decode(request.getSession().getId());
		this.eventTarget = request.getParameter("eventTarget");
		this.eventName = request.getParameter("eventName");
		this.windowIDManager = ControllerUtilities.getWindowIDManager(this);
		this.controllerState = ControllerUtilities.getControllerState(this);
		this.windowIdMode = windowIdMode;
		if (windowIdMode == REQUIRE_WINDOW_ID && this.eventTarget != null && this.eventTarget.equals("WcmController") && this.eventName != null && this.eventName.equals("Help")) {
			windowIdMode = PROPAGATE_WINDOW_ID;
		}

		// Must come after eventName is read, since event requests carry no page parameters.
		Hashtable xPageParams = this.loadPageParameters(request);
		// Static classes are initialized once, by the StaticInitializerInterface from
		// getStaticInitializer when it returns one.
		if (!staticsInitialized) {
			StaticInitializerInterface sii = this.getStaticInitializer();
			if (sii != null) {
				sii.initializeStaticClasses(this);
			} else {
				this.initializeStaticClasses();
			}

			workaroundOAS = this.getInitParameter("workaroundOAS", false);
			staticsInitialized = true;
		}

		// The sign-in policy decides below whether a window ID failure may be ignored.
		WcmSignInPolicyInterface sp = this.getSignInPolicy();
		this.configureWindowId(request);
		if (this.configureWindowIdException != null) {
			if (sp.isSignedIn()) {
				throw this.configureWindowIdException;
			}

			WindowID assignedId = new WindowID(null);
			WindowID currentId = new WindowID(null);
			this.assignWindowId(assignedId, currentId, false);
			this.configureWindowState();
			this.postProcessWindowId(assignedId, currentId, currentId, false, false, false, false, false);
		}

		this.sendRedirectCalled = false;
		this.initializePageParameters(xPageParams);
		this.okToRegister = true;
		// A named controller gets a root UI module under its own name; modules registered later
		// become its portlet children.
		if (this.name != null) {
			this.rootModule = new WcmUiModule();
			this.registerModule(this.rootModule, this.name);
		}

		this.configureDataProviders();
		this.configureHeaderModule();
	}

	public void cleanupWindowId(String windowId) {
		this.cleanupWindowId(windowId, 60000L);
	}

	/**
	 * Hands the window ID to the manager for release after timeout ms; the one-argument form uses
	 * 60000 ms.
	 */
	public void cleanupWindowId(String windowId, long timeout) {
		this.windowIDManager.release(windowId, this.dataStore, timeout);
	}

	/**
	 * Builds the key "global.WcmController.home." plus the ID, defaulting to the current window
	 * ID.
	 */
	protected String getHomeURLKey(String windowId) {
		if (windowId == null) {
			windowId = this.windowId;
		}

		return "global.WcmController.home." + windowId;
	}

	protected void setHomeURL(String url) throws WcmException {
		this.windowState.homeURL = url;
	}

	protected void setHomeURL(String windowId, String url) throws FrameworkException, WcmException {
		ControllerUtilities.PropertiesMap wMap = ControllerUtilities.getWindowMap(windowId, this, false, false);
		this.setHomeURL(wMap, url);
	}

	/**
	 * For non-main windows, an existing windowId parameter in url is replaced by the current
	 * window ID; a missing one is not added.
	 */
	protected void setHomeURL(ControllerUtilities.PropertiesMap windowIdMap, String url) throws WcmException {
		if (!this.windowId.equals("mainWindow")) {
			WcmURLBuilder ub = new WcmURLBuilder(url);
			if (ub.containsParameter("windowId")) {
				ub.setParameter("windowId", this.windowId);
			}

			url = ub.toString();
		}

		ControllerUtilities.getWindowState(windowIdMap).homeURL = url;
	}

	protected String getHomeURL(String windowId) throws FrameworkException, WcmException {
		ControllerUtilities.PropertiesMap wMap = ControllerUtilities.getWindowMap(windowId, this, false, false);
		return ControllerUtilities.getWindowState(wMap).homeURL;
	}

	protected String getHomeURL() {
		return this.windowState.homeURL;
	}

	public WcmHeaderModuleInterface getHeaderModule() {
		return (WcmHeaderModuleInterface)this.currentRequest.getAttribute("WcmHeaderModule");
	}

	private String addFileSeparator(String path) {
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}

		return path;
	}

	/**
	 * An unset or empty value, or the text "bootstrapFileValue" in any case, counts as no file.
	 */
	protected String getBootstrapFile() {
		String sBootstrapFile = this.application.getInitParameter("bootstrapFile");
		if (sBootstrapFile == null || sBootstrapFile.equals("") || sBootstrapFile.equalsIgnoreCase("bootstrapFileValue")) {
			sBootstrapFile = null;
		}

		return sBootstrapFile;
	}

	/**
	 * Returns null instead of throwing when the file cannot be opened.
	 */
	private InputStream getConfigFileInputStream(String configFileName) {
		InputStream is = null;

		try {
			is = ConfigurationUtil.getConfigFileInputStream(configFileName, this.application);
		} catch (Exception exc) {
			is = null;
		}

		return is;
	}

	/**
	 * Runs once per class from configurePage. ConfigurationUtil is initialized first, since the
	 * icon files below are opened through it. Bootstrap preferences come from the bootstrapFile
	 * init parameter or, when it is unset, from the servlet context. The XSL refresh interval
	 * defaults to 3000, and the help map loads only if no earlier call loaded it.
	 */
	public void initializeStaticClasses() throws Exception {
		ConfigurationUtil.initialize(this.application);
		String sLocalPath = (String)this.dataStore.getValue("global.baseLocalPath");
		String sBootstrapFile = this.getBootstrapFile();
		long refreshInterval = ControllerUtilities.getInitParameter(this, "xslRefreshInterval", 3000L);
		WcmXSLUtil.setRefreshInterval(refreshInterval);
		WcmApiConfig.initializeWcmApiConfig(this.getClientLocale(), this.application);
		WcmIcons.load(this.getConfigFileInputStream("icons.properties"), this.getConfigFileInputStream("containericons.properties"), this.getConfigFileInputStream("customobjecticons.properties"));
		if (sBootstrapFile != null) {
			WcmConfiguration.loadBootstrap(this.getClientLocale(), sBootstrapFile);
		} else {
			WcmConfiguration.loadBootstrap(this.getClientLocale(), this.application);
		}

		bootstrap = WcmConfiguration.getBootstrapPrefs();
		WcmConfiguration.setBasePath(sLocalPath);
		if (helpMap == null) {
			helpMap = WcmHelpMap.getWcmHelpMap(this.application);
		}

		OptimizedDateFormat.setUseFastDateFormat(this.getInitParameter("useFastDateFormat", false));
		WcmParameter.setServerMode(true);
	}

	/**
	 * Returning null makes configurePage call initializeStaticClasses itself.
	 */
	public StaticInitializerInterface getStaticInitializer() throws Exception {
		return null;
	}

	/**
	 * registerModule names the module WcmHeaderModule and stores it in the request, so a second
	 * header module on the page throws.
	 */
	public void configureHeaderModule() throws Exception {
		WcmHeaderModuleInterface hm = new WcmHeaderModule();
		this.registerModule(hm);
		hm.setBuildInfo("per450.268", WcmBuildStamp.buildDate.toString(this.getClientLocale()), WcmBuildStamp.companyCopyrightString.toString(this.getClientLocale()));
	}

	public void configureDataProviders() throws Exception {
	}

	public Exception getLastTokenException() {
		return this.lastTokenException;
	}

	/**
	 * Signs in with the user ID and password from the filter-supplied bean, with verify false and
	 * the bean's JAAS mode as extra parameters. On success the bean is stored in the data store,
	 * where getDataStore later compares principals. Any exception is kept in lastTokenException
	 * and gives null.
	 */
	private String tryCredentialsBean(CredentialsBean credentials) throws Exception {
		String result = null;

		try {
			String timeZone = this.getPageParameter("timeZone");
			WcmSignInPolicyInterface signInPolicy = this.getSignInPolicy();
			WcmRequestMap extraParameters = new WcmRequestMap(this.credentialsBean.getExtraParameters());
			CredentialsBeanImpl credentialsBean = (CredentialsBeanImpl)credentials;
			extraParameters.put("verify", String.valueOf(false));
			extraParameters.put("useJAAS", String.valueOf(credentialsBean.isContainerJAASMode()));
			result = signInPolicy.setCredentials(credentialsBean.getUserId(), credentialsBean.getPassword(), extraParameters);
			if (result != null) {
				this.dataStore.setValue("aeToolkit.credentialsBean", credentials);
			}

			if (timeZone != null) {
				ClientTimeZoneUtil.setClientTimeZone(this.dataStore, TimeZone.getTimeZone(timeZone), true);
			}
		} catch (Exception exc) {
			this.lastTokenException = exc;
		}

		return result;
	}

	/**
	 * Uses the ut page parameter, or cUT when ut is absent, only if the token policy is enabled
	 * and bootstrap accepts tokens. impersonate is true only for the text "true" in any case.
	 * Exceptions are kept in lastTokenException and give null.
	 */
	private String tryUserToken() {
		String result = null;
		String userToken = this.getPageParameter("ut");
		if (userToken == null) {
			userToken = this.getPageParameter("cUT");
		}

		iaLogger.debug(DebugLevel.HIGH, "Trying user token.");

		try {
			UserTokenPolicyInterface utp = this.getUserTokenPolicy();
			if (userToken != null && utp != null && utp.isTokenEnabled(true) && bootstrap.getAcceptTokens()) {
				String timeZone = this.getPageParameter("timeZone");
				if (timeZone != null) {
					ClientTimeZoneUtil.setClientTimeZone(this.dataStore, TimeZone.getTimeZone(timeZone), true);
				}

				boolean impersonate = Boolean.valueOf(this.getPageParameter("impersonate"));
				iaLogger.debug(DebugLevel.HIGH, "Impersonate is set to {0}", String.valueOf(impersonate));
				result = utp.setCredentials(userToken, impersonate);
			}
		} catch (Exception exc) {
			this.lastTokenException = exc;
			iaLogger.debug(DebugLevel.HIGH, "User token exception caught.");
			iaLogger.debug(DebugLevel.HIGH, this.lastTokenException);
		}

		return result;
	}

	/**
	 * The iut token is read from the raw request, not from the page parameters.
	 */
	private String tryInternalUserToken(HttpServletRequest request) {
		String result = null;
		String userToken = request.getParameter("iut");
		if (userToken != null) {
			try {
				UserTokenPolicyInterface utp = this.getInternalTokenPolicy();
				if (utp != null) {
					result = utp.setCredentials(userToken, false);
				}
			} catch (Exception exc) {
				this.lastTokenException = exc;
			}
		}

		return result;
	}

	/**
	 * With an SSO filter the bean is the only source; otherwise a user token is tried first, then
	 * an internal token. Returns true when any of them signed the user in.
	 */
	protected boolean tryEncodedCredentials(HttpServletRequest request) throws Exception {
		iaLogger.debug(DebugLevel.HIGH, "Checking for encoded credentials...");
		String result = null;
		if (this.isSSOFilterConfigured()) {
			iaLogger.debug(DebugLevel.HIGH, "CMA is configured, Checking for credentials passed through the filters (credentialsBean)");
			result = this.tryCredentialsBean(this.credentialsBean);
		} else {
			iaLogger.debug(DebugLevel.HIGH, "CMA is not configured.  Checking for a tokens.");
			result = this.tryUserToken();
			if (result == null && !this.isSSOFilterConfigured()) {
				result = this.tryInternalUserToken(request);
			}
		}

		iaLogger.debug(DebugLevel.HIGH, "tryEncodedCredentials is returning {0}", String.valueOf(result != null));
		return result != null;
	}

	/**
	 * Returns whether the user is signed in, trying encoded credentials when not. With an SSO
	 * filter a failure throws, wrapping the last token exception when there is one. A fresh
	 * sign-in is sent to the bootstrap page when bootstrap is required and this is not that page.
	 * When signed in, the user context is set for the current thread.
	 */
	public boolean checkLogin(String currentUrl, HttpServletRequest request) throws Exception {
		boolean loginGood = this.getSignInPolicy().isSignedIn();
		if (!loginGood) {
			iaLogger.debug(DebugLevel.HIGH, "User is NOT signed in.  Checking for encoded credentials (user token)...");
			loginGood = this.tryEncodedCredentials(request);
			if (!loginGood && this.isSSOFilterConfigured()) {
				iaLogger.debug(DebugLevel.HIGH, "Valid encoded credentials were not found");
				if (this.lastTokenException != null) {
					throw new FrameworkException(this.lastTokenException, this.getWebappRootURL(), this.pageName, this.oWindowId, this.windowState.windowSignedIn, this.getClientLocale());
				}

				throw new WcmException(this.getClientLocale(), "toolkit.WcmController.ssoFilterCredentialsInvalid", "SSO Filter credentials are invalid or unavailable.");
			}

			if (loginGood && this.isBootstrapRequired() && !this.getBootstrapPage().equals(this.getPageName())) {
				this.currentResponse.sendRedirect(this.getBootstrapPage());
				this.sendRedirectCalled = true;
			}
		}

		if (loginGood) {
			iaLogger.debug(DebugLevel.HIGH, "User is logged in.");
			ClientTimeZoneUtil.getClientTimeZone(this.dataStore, TimeZone.getDefault());
			WcmServerCredentials serverCredentials = this.dataStore.getServerCredentials();
			if (serverCredentials != null) {
				UserContext userContext = serverCredentials.getUserContext(null);
				if (userContext != null) {
					UserContext.set(userContext);
				}
			}

			// With resource tracing, one WcmSessionCount per session is stored in the data store,
			// and the report prints at most once per interval.
			if (resourceTrace) {
				WcmController.WcmSessionCount count = (WcmController.WcmSessionCount)this.dataStore.getValue("global.WcmController.sessionCount");
				if (count == null) {
					count = new WcmController.WcmSessionCount();
					this.dataStore.setValue("global.WcmController.sessionCount", count);
				}

				WcmController.WcmSessionCount.report();
			}
		}

		return loginGood;
	}

	/**
	 * Over https, when the browser sent no valid session, redirects to the target once and returns
	 * false. If the Referer already is that target, the cookie was lost across the redirect, so it
	 * throws instead of looping.
	 */
	protected boolean validateSession(HttpServletResponse response, String redirectTo) throws Exception {
		boolean returnValue = true;
		this.getSSLInfo();
		if (this.sslInfo.getProtocol().equals("https") && !this.currentRequest.isRequestedSessionIdValid()) {
			String referer = this.currentRequest.getHeader("Referer");
			if (referer != null && referer.equals(this.getBaseURL() + "/" + (redirectTo != null ? redirectTo : ""))) {
				Locale locale = this.getClientLocale();
				throw new WcmException(locale, "toolkit.WcmController.lostSession", "The session key is not being returned from the browser.  Check to see if cookies are enabled.");
			}

			StringBuffer buf = new StringBuffer(this.getBaseURL());
			buf.append("/");
			if (redirectTo != null) {
				buf.append(redirectTo);
			}

			response.sendRedirect(buf.toString());
			returnValue = false;
		}

		return returnValue;
	}

	protected boolean forceSignInToDefaultPage() {
		return false;
	}

	/**
	 * Chooses the page to return to after sign-in, then starts the sign-in policy; the sign-in
	 * page itself is never a return target. New page parameters keep the page with its query. A
	 * page with no path info that is neither a valid home nor sticky is replaced by the default
	 * page, and non-compatibility popups get an error instead. Returns true when a redirect was
	 * sent.
	 */
	private boolean login(HttpServletResponse response) throws Exception {
		Hashtable pageParams = (Hashtable)this.getProperty("pageParams");
		String signInURL = this.getSignInPage();
		String firstPage = null;
		String pathInfo = null;
		if (signInURL != null && signInURL.equalsIgnoreCase(this.pageName)) {
			this.pageName = "";
		}

		if (this.pageName != null && this.pageName.length() > 0 && pageParams != null) {
			if (this.forceSignInToDefaultPage()) {
				if (!windowIdCompatibility && this.isPopup()) {
					throw new FrameworkException(new Exception(wsPopupSessionExpired.toString(this.getClientLocale())), this.getBaseURL(), false, true, popupSessionExpiredLinks);
				}

				firstPage = this.getDefaultPage();
			} else {
				firstPage = this.pageName;
				pathInfo = this.currentRequest.getPathInfo();
				if (this.newPageParams) {
					firstPage = firstPage + "?" + this.currentRequest.getQueryString();
				} else if (pathInfo == null && !this.isValidHome(firstPage) && !this.isStickyPage(firstPage)) {
					if (!windowIdCompatibility && this.isPopup()) {
						throw new FrameworkException(new Exception(wsPopupSessionExpired.toString(this.getClientLocale())), this.getBaseURL(), false, true, popupSessionExpiredLinks);
					}

					firstPage = this.getDefaultPage();
				}
			}

			// A non-main window is remembered as firstWindowID and registered afresh with the
			// manager; the main window clears it.
			if (!this.windowId.equals("mainWindow")) {
				this.controllerState.firstWindowID = this.oWindowId;
				if (!windowIdCompatibility) {
					this.windowIDManager.initialize(this.oWindowId, this.dataStore, false);
				}
			} else {
				this.controllerState.firstWindowID = null;
			}

			this.pageName = "";
		}

		// validateSession returning false means it has already redirected.
		if (!this.validateSession(response, firstPage)) {
			return true;
		} else {
			this.okToRedirect = true;
			boolean redirected = this.getSignInPolicy().doSignIn(response, firstPage);
			if (redirected) {
				this.persist();
				this.cleanup();
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isPopup(String windowId) {
		WindowID wid = new WindowID(windowId);
		return wid.getFlag("popup");
	}

	public static boolean isPopup(HttpServletRequest request) {
		String windowIdValue = getWindowId(request);
		return windowIdValue != null && isPopup(windowIdValue);
	}

	public static boolean isPopupSignedIn(HttpServletRequest request, WcmDataStore ds) {
		String windowIdValue = getWindowId(request);
		return windowIdValue != null && isPopupSignedIn(windowIdValue, ds);
	}

	/**
	 * Any failure, including a window with no stored state, gives false.
	 */
	public static boolean isPopupSignedIn(String windowIdValue, WcmDataStore ds) {
		boolean result = false;

		try {
			result = ControllerUtilities.getWindowState(windowIdValue, ds, false).windowSignedIn;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * After the cycle, includes the page's UI JSP unless the cycle redirected. For example, uiRoot
	 * WEB-INF and page Browse.jsp give /WEB-INF/jsp/ui/Browse.jsp.
	 */
	public void handleEvent(ServletContext application, HttpServletRequest request, HttpServletResponse response, boolean autoRedirect) throws IOException, ServletException, Exception {
		boolean result = this.handleEvent(application, request, response);
		if (autoRedirect && result) {
			String targetUrl = "/" + uiRoot + "/jsp/ui/" + this.pageName;
			this.serverSideInclude(targetUrl, null);
		}

	}

	/**
	 * Includes the named UI JSP under uiRoot instead; a null or empty name includes nothing.
	 */
	public void handleEvent(ServletContext application, HttpServletRequest request, HttpServletResponse response, String uiPageName) throws IOException, ServletException, Exception {
		boolean result = this.handleEvent(application, request, response);
		if (uiPageName != null && uiPageName.length() > 0 && result) {
			String targetUrl = "/" + uiRoot + "/jsp/ui/" + uiPageName;
			this.serverSideInclude(targetUrl, null);
		}

	}

	/**
	 * Runs the full cycle with pre-controller events, events, StartPage and response preparation,
	 * but no cleanup. True means the page should render, and okToRedirect is then set so rendering
	 * code may still redirect.
	 */
	public boolean handleEvent(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
		boolean readyToRender = false;
		this.currentResponse = response;
		String result = this.initializeModules(application, request, response, true, false);
		readyToRender = result == null || !result.equals("REDIRECT");
		if (readyToRender) {
			this.okToRedirect = true;
		}

		return readyToRender;
	}

	/**
	 * For multipart posts with a query string, parses the query. When the parsed count differs
	 * from the container's parameter count, the request is wrapped so getParameter reads the query
	 * table; otherwise it is returned unchanged.
	 */
	private HttpServletRequest workaroundWebSphere(HttpServletRequest request) throws Exception {
		String ct = request.getHeader("Content-Type");
		String queryString = request.getQueryString();
		Hashtable result = null;
		if (ct != null && queryString != null && ct.indexOf("multipart/form-data") == 0) {
			int count = 0;

			for(Enumeration e = request.getParameterNames(); e.hasMoreElements(); e.nextElement()) {
				++count;
			}

			result = WcmHTTPUtil.parseQueryString(queryString);
			if (result.size() == count) {
				result = null;
			}
		}

		if (result != null) {
			return new WcmController.WcmEventRequest(request, result);
		} else {
			return request;
		}
	}

	/**
	 * Builds an XML description of the session and the sign-in host, sent instead of a sign-in
	 * redirect when XML is requested.
	 */
	public String getLoginRoutingInfo() throws Exception {
		String loginXML = "";
		String urlRoot = (String)this.dataStore.getValue("global.urlRoot");
		String sessionId = this.getSessionId();
		String encodedSessionId = this.getEncodedSessionId();
		String localIP = this.getSystemInfo().getLocalIP();
		String localPort = this.getSystemInfo().getLocalPort();
		WcmSSLInfo ssl = this.getSSLInfo();
		String targetBase = ssl.getProtocol() + "://" + ssl.getSSLHostDecoded() + "/" + urlRoot;
		String tokenURL = WcmCredentialsServlet.getUserTokenRequestURL(targetBase);
		if (encodedSessionId == null) {
			encodedSessionId = ";jsessionid=" + sessionId;
		}

		loginXML = loginXML + "<?xml version=\"1.0\"?>";
		loginXML = loginXML + "\n<response>";
		loginXML = loginXML + "\n    <session>";
		loginXML = loginXML + "\n        <originip>" + localIP + "</originip>";
		loginXML = loginXML + "\n        <originport>" + localPort + "</originport>";
		loginXML = loginXML + "\n        <sessionid>" + sessionId + "</sessionid>";
		loginXML = loginXML + "\n        <encodedsessionid>" + encodedSessionId + "</encodedsessionid>";
		loginXML = loginXML + "\n        <appdir>" + urlRoot + "</appdir>";
		loginXML = loginXML + "\n    </session>";
		loginXML = loginXML + "\n    <signinhost>";
		loginXML = loginXML + "\n        <scheme>" + ssl.getProtocol() + "</scheme>";
		loginXML = loginXML + "\n        <host>" + ssl.getSSLHost() + "</host>";
		loginXML = loginXML + "\n        <appdir>" + urlRoot + "</appdir>";
		loginXML = loginXML + "\n        <tokenurl>" + tokenURL + "</tokenurl>";
		loginXML = loginXML + "\n    </signinhost>";
		loginXML = loginXML + "\n</response>";
		return loginXML;
	}

	private boolean rewriteWindowId(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		return this.rewriteWindowId(req, resp, null);
	}

	/**
	 * Redirects to a URL carrying the assigned ID, unless none was assigned or
	 * NO_REWRITE_PRIVATE_FLAG is set. For a deferred handler redirect that flag is not consulted,
	 * and only targets inside this application are rewritten. A recovered ID goes in as windowId
	 * and a new one as requestedWindowId; the main window removes both. For GET,
	 * Browse.jsp?folder=x with new ID w2 redirects keeping folder=x with requestedWindowId=w2;
	 * POST drops the query.
	 */
	private boolean rewriteWindowId(HttpServletRequest req, HttpServletResponse resp, String altTarget) throws IOException {
		boolean ignoreMode = (this.windowIdMode & NO_REWRITE_PRIVATE_FLAG) != 0L;
		if (altTarget != null && this.deferRedirect && this.sendRedirectCalled) {
			ignoreMode = !altTarget.toUpperCase().startsWith(this.getBaseURL().toUpperCase());
		}

		if (this.windowIdAssigned && !ignoreMode) {
			WcmURLBuilder newUrl;
			if (altTarget != null) {
				newUrl = new WcmURLBuilder(altTarget);
			} else {
				String baseUrl = this.getBaseURL();
				String queryString = null;
				StringBuffer fixUrl = new StringBuffer(baseUrl + "/" + this.getPageName());
				Boolean deferFlag = (Boolean)req.getAttribute("deferRewrite");
				if (deferFlag != null && !deferFlag) {
					queryString = req.getQueryString();
					if (queryString != null) {
						fixUrl.append("?" + queryString);
					}
				}

				newUrl = new WcmURLBuilder(fixUrl.toString());
			}

			if (!this.windowId.equals("mainWindow")) {
				if (this.windowIdRecovered) {
					newUrl.setParameter("windowId", this.windowId);
				} else {
					newUrl.setParameter("requestedWindowId", this.windowId);
					newUrl.removeParameter("windowId");
				}
			} else {
				newUrl.removeParameter("requestedWindowId");
				newUrl.removeParameter("windowId");
			}

			newUrl.removeParameter("setWindowId");
			newUrl.removeParameter("windowIdMode");
			resp.sendRedirect(newUrl.toString());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null to continue, REDIRECT when the response was used, or sign-in XML when
	 * sendXMLResponse is set. The sign-in steps run only when login is enabled, checkLogin fails
	 * and no SSO filter is configured. Away from the sign-in page, login's redirect ends the
	 * cycle; on the sign-in page without its required parameters the user is sent to the
	 * application root. A redirect from checkLogin also yields REDIRECT.
	 */
	private String performLoginTests(HttpServletRequest request, HttpServletResponse response, String currentUrl, boolean sendXMLResponse) throws Exception {
		String result = null;
		if (this.loginEnabled && !this.checkLogin(currentUrl, request) && !this.isSSOFilterConfigured()) {
			if (sendXMLResponse) {
				this.persist();
				this.cleanup();
				result = this.getLoginRoutingInfo();
			} else {
				String signInPage = this.getSignInPage();
				if (!currentUrl.equalsIgnoreCase(signInPage) && this.login(response)) {
					result = "REDIRECT";
				} else if (currentUrl.equalsIgnoreCase(signInPage) && !WcmSignInModule.areRequiredParametersPresent(this, request)) {
					this.persist();
					this.cleanup();
					response.sendRedirect(this.getBaseURL());
					result = "REDIRECT";
				}
			}
		}

		if (result == null && this.sendRedirectCalled) {
			result = "REDIRECT";
		}

		return result;
	}

	/**
	 * Turns errors in a popup into a WcmException whose return URL closes the popup, e.g.
	 * WcmDefault.jsp?windowId=w2&eventTarget=WcmController&eventName=CloseWindow. A WcmException
	 * without a target is wrapped so the original becomes the target, and a return URL already
	 * naming a windowId is kept. Other exceptions are first unwrapped from
	 * InvocationTargetException, so the handler's own error is reported.
	 */
	private WcmException handlePageCycleException(Exception e) {
		Locale locale;
		WcmException exc;
		if (e instanceof WcmException) {
			exc = (WcmException)e;
			Throwable te = exc.getTargetException();
			String returnUrl = exc.getReturnUrl();
			if (te == null) {
				locale = this.getClientLocale();
				exc = new WcmException(locale, "toolkit.WcmController.popupException", "Exception in popup: {0}", e.getLocalizedMessage());
				exc.setTargetException(e);
				exc.setReturnUrl(returnUrl);
			}

			if (returnUrl == null || returnUrl.indexOf("windowId") < 0) {
				exc.setReturnUrl("WcmDefault.jsp?" + "windowId" + "=" + this.windowId + "&" + "eventTarget" + "=WcmController&" + "eventName" + "=CloseWindow");
			}
		} else {
			Throwable te = e;
			locale = this.getClientLocale();
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException)e;
				Throwable itet = ite.getTargetException();
				if (itet != null) {
					te = itet;
				}
			}

			exc = new WcmException(locale, "toolkit.WcmController.popupException2vars", "Exception in popup: {0}, {1}", te.getClass().getName(), te.getLocalizedMessage());
			exc.setTargetException(te);
			exc.setReturnUrl("WcmDefault.jsp?" + "windowId" + "=" + this.windowId + "&" + "eventTarget" + "=WcmController&" + "eventName" + "=CloseWindow");
		}

		return exc;
	}

	/**
	 * thinClient true runs every step. False skips event processing, StartPage and response
	 * preparation, and asks for sign-in XML instead of a redirect.
	 */
	public String initializeModules(ServletContext application, HttpServletRequest request, HttpServletResponse response, boolean thinClient, boolean doCleanup) throws IOException, ServletException, Exception {
		return this.initializeModules(application, request, response, false, !thinClient, !thinClient, !thinClient, !thinClient, doCleanup);
	}

	protected boolean catchPopupExceptions() {
		return true;
	}

	protected Exception getPopupException(Exception e) {
		return this.handlePageCycleException(e);
	}

	private HttpServletResponse workaroundOAS(HttpServletResponse response) throws Exception {
		return new WcmController.GetWriterResponse(response);
	}

	/**
	 * Returns null or sign-in XML when the page may render, and REDIRECT when the response was
	 * already used. configurePage must have run first, since the deferRewrite attribute is unboxed
	 * below.
	 */
	public String initializeModules(ServletContext application, HttpServletRequest request, HttpServletResponse response, boolean skipPreControllerEvents, boolean sendNotSignedInXML, boolean skipEventProcessing, boolean skipStartPageEvent, boolean skipPrepareResponse, boolean doCleanup) throws IOException, ServletException, Exception {
		if (request.getAttribute("getContentServletCompatibility") != null) {
			skipPrepareResponse = true;
		}

		String currentUrl = this.pageName;
		String result = null;
		// Sign-in state at entry, compared later to detect a sign-in made during this request.
		boolean preIsSignedIn = this.getSignInPolicy().isSignedIn();
		if (workaroundOAS) {
			response = this.workaroundOAS(response);
		}

		request = this.workaroundWebSphere(request);
		this.currentResponse = response;
		// For GET requests the rewrite redirect comes before anything else; for other methods
		// executeModel does it after events.
		if (!(Boolean)request.getAttribute("deferRewrite") && this.rewriteWindowId(request, response)) {
			result = "REDIRECT";
		}

		if (result == null) {
			this.setProperty("currentUrl", currentUrl);
			// Pre-controller events such as SignOut and Help run before the sign-in check.
			if (!skipPreControllerEvents && this.handlePreControllerEvent(request, response)) {
				result = "REDIRECT";
			} else {
				result = this.performLoginTests(request, response, currentUrl, sendNotSignedInXML);
				if (result == null) {
					if (!preIsSignedIn && this.getSignInPolicy().isSignedIn()) {
						this.windowState.windowSignedIn = true;
					}

					if (!windowIdCompatibility) {
						this.windowIDManager.setWindowSignedIn(this.oWindowId, this.windowState.windowSignedIn);
					}

					this.captureHomeURL(request, this.windowState.windowSignedIn);
					// Popup errors are converted so the error page's return link closes the popup.
					if (this.catchPopupExceptions() && this.isPopup()) {
						try {
							result = this.initializeModulesWork(request, response, skipEventProcessing, skipStartPageEvent, skipPrepareResponse, doCleanup, this.eventTarget);
						} catch (Exception e) {
							throw this.getPopupException(e);
						}
					} else {
						result = this.initializeModulesWork(request, response, skipEventProcessing, skipStartPageEvent, skipPrepareResponse, doCleanup, this.eventTarget);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Setting headers fails once the response is committed, and that IllegalStateException is
	 * ignored.
	 */
	protected void prepareResponse(HttpServletResponse response, String contentType, boolean disableBrowserCaching) {
		try {
			response.setContentType(contentType);
			if (disableBrowserCaching) {
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
			}
		} catch (IllegalStateException ise) {
		}

	}

	/**
	 * StartPage, response preparation and cleanup run only when the model did not redirect.
	 * No-cache headers are sent when the URL carries or will carry a window ID.
	 */
	private String initializeModulesWork(HttpServletRequest request, HttpServletResponse response, boolean skipEventProcessing, boolean skipStartPageEvent, boolean skipPrepareResponse, boolean doCleanup, String eventTarget) throws IOException, ServletException, Exception {
		String result = null;
		result = this.executeModel(request, response, skipEventProcessing, eventTarget);
		if (result == null) {
			if (!skipStartPageEvent) {
				this.broadcastStartPageEvent(request, new WcmController.WcmEventResponse(response, this, this.okToRedirect));
			}

			if (!skipPrepareResponse) {
				this.prepareResponse(response, "text/html;charset=UTF-8", this.hasRequestedWindowId || this.windowIdAssigned);
			}

			if (doCleanup) {
				this.persist();
				this.cleanup();
			}
		}

		return result;
	}

	protected String executeModel(HttpServletRequest request, HttpServletResponse response, boolean skipEventProcessing, String eventTarget) throws IOException, ServletException, Exception {
		// Handler redirects are deferred when the rewrite itself was deferred, so the rewrite can
		// still redirect with the window ID.
		this.deferRedirect = this.windowIdAssigned && (Boolean)request.getAttribute("deferRewrite");
		this.setLocale(request.getLocale());
		// Queued modules are initialized before events so handlers see them ready.
		this.initialize();
		ArrayList subscribers;
		GlobalEvent evt;
		if (!skipEventProcessing && this.isEventRequest()) {
			// Global events go to every subscriber in order, with deferral forced on so each
			// redirect is only recorded; evt.currentModule indexes the subscriber being called. A
			// redirect URL collected on the event is used unless sendRedirectCalled is already
			// set. Requests naming an event with no subscribers do nothing here.
			if (this.isGlobalEventRequest() && this.globalEvents.containsKey(this.eventName)) {
				iaLogger.debug(DebugLevel.HIGH, "From page: {0}, firing global event: {1}", this.pageName, this.eventName);
				subscribers = (ArrayList)this.globalEvents.get(this.eventName);
				this.okToRedirect = true;
				this.deferRedirect = true;
				evt = new GlobalEvent(request, new WcmController.WcmEventResponse(response, this, this.okToRedirect), this.eventName, subscribers);
				evt.currentModule = 0;

				while(evt.currentModule < subscribers.size()) {
					GlobalEventModule geModule = (GlobalEventModule)subscribers.get(evt.currentModule);
					invokeNamedEvent(this.eventName, geModule, evt);
					++evt.currentModule;
				}

				String redirectURL = evt.getRedirectURL();
				if (redirectURL != null && !this.sendRedirectCalled) {
					this.deferredURL = redirectURL;
				}
			} else if (!this.isGlobalEventRequest()) {
				iaLogger.debug(DebugLevel.HIGH, "From page {0}, firing event: {1} to UI module: {2}", this.pageName, this.eventName, eventTarget);
				this.okToRedirect = true;
				// A WcmController target runs a controller event on this class; any other target
				// goes to the registered module of that name.
				if (eventTarget.equals("WcmController")) {
					if (this.handleControllerEvent(request, response) && !this.deferRedirect) {
						return "REDIRECT";
					}
				} else {
					this.dispatchEvent(eventTarget, request, response);
					if (this.sendRedirectCalled && !this.deferRedirect) {
						return "REDIRECT";
					}
				}
			}
		}

		if (iaLogger.isEnabledDebug(DebugLevel.HIGH) && !this.isEventRequest()) {
			String queryString = request.getQueryString();
			String queryPath = request.getPathInfo();
			String method = request.getMethod();
			iaLogger.debug(DebugLevel.HIGH, "Executing {0} request on page: {1}, with query path: {2}, and query string: {3}", method, this.pageName, queryString, queryPath);
		}

		// This second pass initializes modules registered by event handlers.
		this.initialize();
		// Registration closes here, so rendering code cannot add modules.
		this.okToRegister = false;
		// A pending rewrite goes first, carrying the deferred URL when there is one. Otherwise the
		// deferred URL itself is sent unless output is already committed.
		if (this.deferRedirect) {
			if (this.rewriteWindowId(request, response, this.deferredURL)) {
				this.deferRedirect = false;
				return "REDIRECT";
			}

			if (this.deferredURL != null) {
				if (!response.isCommitted()) {
					ControllerUtilities.sendRedirect(response, this.controllerState.baseURL, this.deferredURL, this.deferPostThreshold);
				}

				return "REDIRECT";
			}
		}

		return this.sendRedirectCalled ? "REDIRECT" : null;
	}

	/**
	 * Builds the target from targetUrl plus every other request parameter, URL-encoded, except
	 * eventTarget, eventName, targetUrl and, when dropWindowId is set, windowId. Only the first
	 * value of each parameter is copied, and an empty or "null" targetUrl gives null.
	 */
	protected String constructTargetUrl(HttpServletRequest request, boolean dropWindowId) throws Exception {
		String targetUrl = request.getParameter("targetUrl");
		if (targetUrl != null && !targetUrl.equals("") && !targetUrl.equals("" + (Object)null)) {
			WcmURLBuilder targetUrlBuilder = new WcmURLBuilder(targetUrl);
			Enumeration e = request.getParameterNames();

			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				if (key != null && !key.equals("eventTarget") && !key.equals("eventName") && !key.equals("targetUrl") && (!dropWindowId || !key.equals("windowId"))) {
					targetUrlBuilder.addParameter(key, URLEncoder.encode(request.getParameter(key)));
				}
			}

			targetUrl = targetUrlBuilder.toString();
		} else {
			targetUrl = null;
		}

		return targetUrl;
	}

	public void setHelpPage(String pageValue) throws Exception {
		this.setProperty("helpPage", pageValue);
	}

	public void setHelpContext(String contextValue) throws Exception {
		this.setProperty("helpContext", contextValue);
	}

	/**
	 * Uses the simple class name, e.g. com.x.FolderModule gives FolderModule.
	 */
	public void setHelpContext(Object o) throws Exception {
		String className = o.getClass().getName();
		if (className != null) {
			int idx = className.lastIndexOf(".");
			className = className.substring(idx + 1, className.length());
			this.setHelpContext(className);
		} else {
			this.setHelpContext("UnknownObject");
		}

	}

	/**
	 * Sign-in state of this window; initializeModules sets it when a sign-in happened during the
	 * request.
	 */
	public boolean isPopupSignedIn() {
		return this.windowState.windowSignedIn;
	}

	public String getUIRoot() {
		return uiRoot;
	}

	public boolean getDebugTrace() {
		return debugTrace;
	}

	public Locale getClientLocale() {
		return WcmStringResources.getClientLocale(this.currentRequest);
	}

	/**
	 * The browser's preferred locale, else the resolved client locale.
	 */
	public Locale getRequestedClientLocale() {
		Locale requestedLocale = this.currentRequest.getLocale();
		return requestedLocale != null ? requestedLocale : this.getClientLocale();
	}

	/**
	 * Falls back to the server's default time zone when none is stored for the client.
	 */
	public TimeZone getClientTimeZone() throws Exception {
		return ClientTimeZoneUtil.getClientTimeZone(this.dataStore, TimeZone.getDefault());
	}

	public InputStream getApplicationResource(String path) {
		return this.application.getResourceAsStream(path);
	}

	public String getClientCharacterEncoding() {
		return this.currentRequest.getCharacterEncoding();
	}

	public UserAgent getUserAgent() {
		return UserAgent.getUserAgent(this.currentRequest);
	}

	public String getHelpContext() throws Exception {
		return (String)this.getProperty("helpContext");
	}

	/**
	 * Defaults to pageId when no help page was set for this controller.
	 */
	public String getHelpPage() throws Exception {
		String value = (String)this.getProperty("helpPage");
		if (value == null) {
			value = this.pageId;
		}

		return value;
	}

	public static String getHelpURL(String baseUrl, String helpPage, String helpContext) {
		String helpURL = null;
		if (helpMap != null) {
			String docServer = bootstrap == null ? null : bootstrap.getDocumentationServer();
			String helpKey = helpPage;
			if (docServer == null || docServer.trim().length() == 0) {
				int idx = baseUrl.lastIndexOf("/");
				if (idx >= 0) {
					baseUrl = baseUrl.substring(0, idx);
				}

				docServer = baseUrl + "/ecm_help";
			}

			if (helpContext != null) {
				helpKey = helpKey + "_" + helpContext;
			}

			helpURL = helpMap.getQualifiedHelpURL(helpKey, docServer);
		}

		return helpURL;
	}

	/**
	 * Uses the window's home URL when it has a query; otherwise the configured home with
	 * eventName=Reset appended (e.g. "WcmDefault.jsp" gives root/WcmDefault.jsp?eventName=Reset).
	 * Redirects after persist and cleanup, unless the target equals the current page URL ignoring
	 * case, in which case it returns false.
	 */
	public boolean onHome(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String targetUrl = this.windowState.homeURL;
		String currentUrl = this.getWebappRootURL() + "/" + this.pageName;
		if (targetUrl == null || targetUrl.indexOf("?") < 0) {
			String configuredHome = this.getConfiguredHome();
			if (configuredHome.indexOf("?") < 0) {
				targetUrl = this.getWebappRootURL() + "/" + configuredHome + "?" + "eventName" + "=" + "Reset";
			} else {
				targetUrl = this.getWebappRootURL() + "/" + configuredHome + "&" + "eventName" + "=" + "Reset";
			}
		}

		if (!targetUrl.equalsIgnoreCase(currentUrl)) {
			this.persist();
			this.cleanup();
			response.sendRedirect(targetUrl);
			return true;
		} else {
			return false;
		}
	}

	public boolean isLocalTarget(String url) {
		String base = this.getBaseURL().toUpperCase();
		String upper = url.trim().toUpperCase();
		if (upper.equals(base) || upper.startsWith(base + "/") || upper.startsWith(base + "?")) {
			return true;
		}

		int q = url.indexOf('?');
		String path = (q >= 0 ? url.substring(0, q) : url).replaceAll("\\s", "").replace('\\', '/');
		return path.indexOf(':') < 0 && !path.startsWith("//");
	}

	/**
	 * Only local targets are followed; others make the handler return false without redirecting.
	 */
	public boolean onChangePage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String targetUrl = this.constructTargetUrl(request, false);
		if (targetUrl != null && this.isLocalTarget(targetUrl)) {
			this.persist();
			this.cleanup();
			response.sendRedirect(targetUrl);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops windowId because the target is another application, and adds a user token when one can
	 * be generated.
	 */
	public boolean onChangeApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String targetUrl = this.constructTargetUrl(request, true);
		if (targetUrl != null) {
			this.persist();
			this.cleanup();
			targetUrl = this.encodeUserToken(targetUrl);
			response.sendRedirect(targetUrl);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A token is made only when tokens are enabled, bootstrap allows generating them and the user
	 * has server credentials; otherwise the result is null.
	 */
	public String generateUserToken() throws Exception {
		UserTokenPolicyInterface utp = this.getUserTokenPolicy();
		WcmServerCredentials sc = this.dataStore.getServerCredentials();
		if (utp.isTokenEnabled(true) && bootstrap.getGenerateTokens() && sc != null) {
			WcmRequestMap rMap = new WcmRequestMap();
			rMap.put("appId", sc.getAppId());
			String token = utp.getUserToken(sc.getRawUserId(), sc.getPassword(), rMap, false);
			return token;
		}

		return null;
	}

	/**
	 * The URL is returned unchanged when no token could be generated.
	 */
	public String encodeUserToken(String url) throws Exception {
		String token = this.generateUserToken();
		if (token != null) {
			WcmURLBuilder ub = new WcmURLBuilder(url);
			ub.setParameter("ut", WcmEncodingUtil.encodeURL(token));
			url = ub.toString();
		}

		return url;
	}

	public boolean onHelp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String helpPage = this.getHelpPage();
		String helpContext = this.getHelpContext();
		String baseUrl = this.getBaseURL();
		String targetUrl = getHelpURL(baseUrl, helpPage, helpContext);
		response.sendRedirect(targetUrl);
		return true;
	}

	public boolean onSignIn(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return this.login(response);
	}

	/**
	 * Picks where to go after sign-out: the same page for a sticky page outside a popup, the
	 * window's home URL in a popup, else the default page. In container JAAS mode the target is
	 * passed through ContainerSignout.jsp as an encoded targetUrl. Modules persist and clean up
	 * before the session is invalidated, or, in perimeter challenge mode, before only the data
	 * store is cleared.
	 */
	public boolean onSignOut(HttpServletRequest request, HttpServletResponse response) throws Exception {
		StringBuffer targetUrl = new StringBuffer(this.getBaseURL());
		if (this.isStickyPage(this.pageName) && !this.isPopup()) {
			targetUrl.append("/");
			targetUrl.append(this.pageName);
		} else if (this.isPopup()) {
			targetUrl.setLength(0);
			targetUrl.append(this.windowState.homeURL);
		} else {
			targetUrl.append("/");
			targetUrl.append(this.getDefaultPage());
		}

		if (this.isContainerJAASMode()) {
			String directTarget = targetUrl.toString();
			targetUrl.setLength(0);
			targetUrl.append(this.getBaseURL());
			targetUrl.append("/ContainerSignout.jsp?");
			targetUrl.append("targetUrl").append("=");
			targetUrl.append(WcmEncodingUtil.encodeURL(directTarget));
		}

		this.persist();
		this.cleanup();
		if (this.isPerimeterChallengeMode()) {
			this.clearSession(request);
		} else {
			request.getSession().invalidate();
		}

		response.sendRedirect(targetUrl.toString());
		return true;
	}

	public boolean onCloseWindow(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return this.closeWindow(response);
	}

	/**
	 * Both tables are filled in the static initializer and keyed by event name.
	 */
	public boolean isPreControllerEvent(String eventName) {
		return preControllerEvents.containsKey(eventName);
	}

	public boolean isControllerEvent(String eventName) {
		return controllerEvents.containsKey(eventName);
	}

	private boolean handlePreControllerEvent(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
		boolean result = false;
		this.okToRedirect = true;
		if (this.eventTarget != null && this.eventTarget.equals("WcmController") && this.eventName != null && this.isPreControllerEvent(this.eventName)) {
			result = this.invokeControllerEvent(this.eventName, request, response);
		}

		return result;
	}

	private boolean handleControllerEvent(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
		return this.eventTarget != null && this.eventTarget.equals("WcmController") && this.eventName != null && this.isControllerEvent(this.eventName) ? this.invokeControllerEvent(this.eventName, request, response) : false;
	}

	/**
	 * Calls public on<eventName>(request, response) on the module when it exists, and stores a
	 * non-null return value as a request attribute for dispatchEvent to inspect. Returns whether a
	 * handler was found; Method.invoke delivers handler exceptions wrapped in
	 * InvocationTargetException.
	 */
	public static boolean invokeNamedEvent(String eventName, WcmUiModuleInterface uiModule, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Method method = null;
		if (eventName != null) {
			method = getEventMethod(uiModule.getClass(), eventName);
			if (method != null) {
				Object result = method.invoke(uiModule, request, response);
				if (result != null) {
					request.setAttribute("WcmController.invokeReturnValue", result);
				}
			}
		}

		return method != null;
	}

	/**
	 * Calls public on<eventName>(GlobalEvent) on the module when it exists; its return value is
	 * ignored.
	 */
	public static boolean invokeNamedEvent(String eventName, GlobalEventModule geModule, GlobalEvent evt) throws Exception {
		Method method = null;
		if (eventName != null) {
			method = getGlobalEventMethod(geModule.getClass(), eventName);
			if (method != null) {
				method.invoke(geModule, evt);
			}
		}

		return method != null;
	}

	/**
	 * Handlers found by name must return a non-null Boolean; true means the response was used.
	 */
	private boolean invokeControllerEvent(String eventName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean returnValue = false;
		if (eventName != null) {
			Method method = getEventMethod(this.getClass(), eventName);
			if (method != null) {
				Boolean temp = (Boolean)method.invoke(this, request, response);
				returnValue = temp;
			}
		}

		return returnValue;
	}

	/**
	 * For example, event "Home" looks for a public onHome(HttpServletRequest,
	 * HttpServletResponse).
	 */
	private static Method getEventMethod(Class c, String eventName) throws Exception {
		return getMethod(c, "on" + eventName, paramList);
	}

	private static Method getGlobalEventMethod(Class c, String eventName) throws Exception {
		return getMethod(c, "on" + eventName, globalParamList);
	}

	/**
	 * Caches each lookup under class hash, method name and the parameter array's own hash, so
	 * callers must pass the same array object to reuse an entry. A failed lookup caches
	 * Boolean.FALSE so it is not retried. Class.getMethod finds only public methods, inherited
	 * ones included.
	 */
	protected static Method getMethod(Class c, String methodName, Class[] paramList) throws Exception {
		String key = c.hashCode() + methodName + paramList.hashCode();
		Object obj = methodCache.get(key);

		try {
			if (obj == null) {
				Method method = c.getMethod(methodName, paramList);
				methodCache.put(key, method);
				return method;
			} else {
				// A cached Boolean.FALSE marks a method known to be missing
				return !(obj instanceof Method) ? null : (Method)obj;
			}
		} catch (Exception e) {
			methodCache.put(key, Boolean.FALSE);
			return null;
		}
	}

	/**
	 * Sends a targeted event to the registered UI module of that name; empty targets, unknown
	 * names and non-UI modules are ignored. StartPage is reserved for broadcastStartPageEvent. A
	 * handler return value whose text is "false" marks the response as used, so the cycle returns
	 * REDIRECT.
	 */
	private void dispatchEvent(String eventTarget, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!eventTarget.equals("")) {
			WcmModuleInterface module = this.getRegisteredModule(eventTarget);
			if (module instanceof WcmUiModuleInterface) {
				WcmUiModuleInterface uiModule = (WcmUiModuleInterface)module;
				if (this.eventName != null && this.eventName.equals("StartPage")) {
					Locale locale = this.getClientLocale();
					throw new WcmException(locale, "server.WcmController.startPageIllegal", "StartPage is a reserved event name, and cannot be dispatched by UI modules.  Please use another event name.");
				} else {
					try {
						invokeNamedEvent(this.eventName, uiModule, request, new WcmController.WcmEventResponse(response, this, this.okToRedirect));
						Object result = request.getAttribute("WcmController.invokeReturnValue");
						if (result != null && result.toString().equals(String.valueOf(false))) {
							this.sendRedirectCalled = true;
						}

					} catch (Exception e) {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Calls onStartPage on active UI modules and on global event modules in registration order,
	 * through a request wrapper that hides a targeted event's parameters. okToRedirect is set
	 * before each call so any module may redirect.
	 */
	private void broadcastStartPageEvent(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WcmController.WcmEventRequest eventRequest = new WcmController.WcmEventRequest(request);
		Object[] keys = this.modules.keyArray();

		for(int iter = 0; iter < keys.length; ++iter) {
			String key = (String)keys[iter];
			WcmController.WcmModuleInfo moduleInfo = (WcmController.WcmModuleInfo)this.modules.get(key);
			if (moduleInfo != null) {
				WcmModuleInterface module = moduleInfo.getModule();
				if (module instanceof WcmUiModuleInterface) {
					WcmUiModuleInterface uiModule = (WcmUiModuleInterface)module;
					if (uiModule.getActive()) {
						this.okToRedirect = true;
						uiModule.onStartPage(eventRequest, response);
					}
				} else if (module instanceof GlobalEventModule) {
					this.okToRedirect = true;
					((GlobalEventModule)module).onStartPage(eventRequest, response);
				}
			}
		}

	}

	/**
	 * Walks a snapshot of keys in registration order; entries removed meanwhile come back null and
	 * are skipped.
	 */
	private void persist() throws Exception {
		Object[] keys = this.modules.keyArray();

		for(int iter = 0; iter < keys.length; ++iter) {
			String key = (String)keys[iter];
			WcmController.WcmModuleInfo moduleInfo = (WcmController.WcmModuleInfo)this.modules.get(key);
			if (moduleInfo != null) {
				WcmModuleInterface module = moduleInfo.getModule();
				module.persist();
			}
		}

	}

	/**
	 * Same walk as persist, calling cleanup on each module.
	 */
	private void cleanup() throws Exception {
		Object[] keys = this.modules.keyArray();

		for(int iter = 0; iter < keys.length; ++iter) {
			String key = (String)keys[iter];
			WcmController.WcmModuleInfo moduleInfo = (WcmController.WcmModuleInfo)this.modules.get(key);
			if (moduleInfo != null) {
				WcmModuleInterface module = moduleInfo.getModule();
				module.cleanup();
			}
		}

	}

	private void initialize() throws Exception {
		// Modules registered while initializing are queued again and picked up by the next pass
		while (!this.initQueue.isEmpty()) {
			Object[] keys = this.initQueue.keyArray();

			for(int iter = 0; iter < keys.length; ++iter) {
				String key = (String)keys[iter];
				Object o = this.initQueue.get(key);
				// Entries whose module was unregistered meanwhile are skipped, but still removed
				// from the queue.
				if (o != null && o instanceof WcmModuleInterface && this.modules.containsKey(key)) {
					WcmModuleInterface module = (WcmModuleInterface)o;
					module.initialize();
				}

				this.initQueue.remove(key);
			}
		}

	}

	/**
	 * Controller properties are scoped to this window, page and controller name; window properties
	 * are shared by every page in the window.
	 */
	public void setProperty(String key, Object value) throws Exception {
		this.setProperty(this.controllerProperties, key, value);
	}

	/**
	 * Temporary properties live in this controller instance and are not stored in the data store.
	 */
	public Object setTemporaryProperty(String key, Object value) {
		return this.tempProperties.put(key, value);
	}

	public Object getTemporaryProperty(String key) {
		return this.tempProperties.get(key);
	}

	public Object getProperty(String key) throws Exception {
		return this.getProperty(this.controllerProperties, key);
	}

	public void setWindowProperty(String key, Object value) throws Exception {
		this.setProperty(this.windowProperties, key, value);
	}

	/**
	 * Requires both a data store and a key and throws otherwise, checking the data store first.
	 */
	private Object getProperty(ControllerUtilities.PropertiesMap scopedMap, String key) throws WcmException {
		Object result = null;
		if (key != null && this.dataStore != null) {
			result = scopedMap.getValue(key);
		} else {
			Locale locale;
			if (this.dataStore == null) {
				locale = this.getClientLocale();
				throw new WcmException(locale, "server.WcmController.dataStoreUndefined", "DataStore undefined: WcmController");
			}

			if (key == null) {
				locale = this.getClientLocale();
				throw new WcmException(locale, "server.WcmController.getPropertyKeyUndefined", "Property key undefined in WcmController");
			}
		}

		return result;
	}

	/**
	 * A null value removes the key, so null is never stored.
	 */
	private void setProperty(ControllerUtilities.PropertiesMap scopedMap, String key, Object value) throws WcmException {
		if (key != null && this.dataStore != null) {
			if (value == null) {
				scopedMap.remove(key);
			} else {
				scopedMap.setValue(key, value);
			}
		} else {
			Locale locale;
			if (this.dataStore == null) {
				locale = this.getClientLocale();
				throw new WcmException(locale, "server.WcmController.dataStoreUndefined", "DataStore undefined: WcmController");
			}

			if (key == null) {
				locale = this.getClientLocale();
				throw new WcmException(locale, "server.WcmController.setPropertyKeyUndefined", "Property key undefined in WcmController");
			}
		}

	}

	public Object getWindowProperty(String key) throws Exception {
		return this.getProperty(this.windowProperties, key);
	}

	/**
	 * Returns the first value when the stored value is a String[].
	 */
	public String getPageParameter(String key) {
		return this.getParameter(this.pageParams, key);
	}

	public String getPageParameterString(String key) {
		return this.getPageParameter(key);
	}

	public String[] getPageParameters(String key) {
		return this.getParameters(this.pageParams, key);
	}

	public Enumeration getPageParameterNames() {
		return this.pageParams.keys();
	}

	/**
	 * Accepts a String or a String[] (first element); any other type, or no value, gives null.
	 */
	protected String getParameter(Map map, String key) {
		Object value = map.get(key);
		String stringValue = null;
		if (value instanceof String) {
			stringValue = (String)value;
		} else if (value instanceof String[]) {
			String[] temp = (String[])value;
			stringValue = temp[0];
		}

		return stringValue;
	}

	/**
	 * Wraps a single String in a one-element array; any other type gives null.
	 */
	protected String[] getParameters(Map map, String key) {
		Object value = map.get(key);
		String[] stringArray = null;
		if (value instanceof String[]) {
			stringArray = (String[])value;
		}

		if (value instanceof String) {
			stringArray = new String[1];
			stringArray[0] = (String)value;
		}

		return stringArray;
	}

	/**
	 * Returns a copy in which single-value arrays become plain Strings, while longer arrays stay
	 * arrays.
	 */
	public Hashtable getPageParameters() {
		Hashtable returnCopy = new Hashtable();
		Enumeration e = this.pageParams.keys();

		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			Object value = this.pageParams.get(key);
			if (value instanceof String[]) {
				String[] stringArrayValue = (String[])value;
				if (stringArrayValue.length == 1) {
					value = stringArrayValue[0];
				}
			}

			returnCopy.put(key, value);
		}

		return returnCopy;
	}

	/**
	 * Returns a value only on requests that brought new page parameters, so stored parameters from
	 * earlier pages are not mistaken for fresh ones.
	 */
	public String getNewPageParameter(String key) {
		return this.newPageParams ? this.getPageParameter(key) : null;
	}

	/**
	 * Reads the raw request, so it answers before the event is dispatched.
	 */
	public boolean peekGlobalEvent(String uiEventName) {
		String eventName = this.currentRequest.getParameter("eventName");
		String eventTarget = this.currentRequest.getParameter("eventTarget");
		boolean result = eventTarget == null && eventName != null && eventName.equals(uiEventName);
		return result;
	}

	/**
	 * Also reads the raw request; with no current request it returns false.
	 */
	public boolean peekEvent(WcmUiModule uiModule, String uiEventName) {
		boolean result = false;
		if (this.currentRequest != null) {
			String eventTarget = this.currentRequest.getParameter("eventTarget");
			String eventName = this.currentRequest.getParameter("eventName");
			result = eventTarget != null && eventName != null && eventTarget.equals(uiModule.getName()) && eventName.equals(uiEventName);
		}

		return result;
	}

	public String getLocalIP() throws Exception {
		InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostAddress();
	}

	public boolean peekNewPageParameters() {
		return this.newPageParams;
	}

	public boolean peekNoRequestParameters() {
		return this.noRequestParams;
	}

	protected ControllerUtilities.PropertiesMap getWindowMap() {
		return this.windowMap;
	}

	public WcmDataStore getDataStore() {
		return this.dataStore;
	}

	boolean isContainerJAASMode() {
		return this.credentialsBean != null && this.credentialsBean.isContainerJAASMode();
	}

	public boolean isSSOFilterConfigured() {
		return testSSOFilterConfigured(this.credentialsBean);
	}

	/**
	 * Perimeter challenge mode makes sign-out clear only the data store instead of invalidating
	 * the session.
	 */
	private boolean isPerimeterChallengeMode() {
		return testSSOFilterConfigured(this.credentialsBean) && this.credentialsBean.isPerimeterChallengeMode();
	}

	public boolean isSSOConfigured() {
		return testSSOConfigured(this.credentialsBean);
	}

	boolean isSSOServerPluginMode() {
		return this.credentialsBean != null && this.credentialsBean.isServerPluginMode();
	}

	public static boolean isSSOFilterConfigured(HttpServletRequest request) {
		return testSSOFilterConfigured((CredentialsBeanImpl)request.getAttribute("aeToolkit.credentialsBean"));
	}

	public static boolean isSSOConfigured(HttpServletRequest request) {
		return testSSOConfigured((CredentialsBeanImpl)request.getAttribute("aeToolkit.credentialsBean"));
	}

	/**
	 * A bean marked exclude counts as no SSO filter.
	 */
	private static boolean testSSOFilterConfigured(CredentialsBeanImpl credentialsBean) {
		return credentialsBean != null && !credentialsBean.exclude();
	}

	/**
	 * SSO counts as configured only when the filter is active and both perimeter challenge and
	 * server plugin modes are on.
	 */
	private static boolean testSSOConfigured(CredentialsBeanImpl credentialsBean) {
		return testSSOFilterConfigured(credentialsBean) && credentialsBean.isPerimeterChallengeMode() && credentialsBean.isServerPluginMode();
	}

	/**
	 * True whenever a ut parameter is present, whatever its value.
	 */
	public static boolean isForcedToken(HttpServletRequest request) {
		String userToken = request.getParameter("ut");
		return userToken != null;
	}

	/**
	 * Clears the session data and drops the cached store and sign-in policy, so both are rebuilt
	 * on next use.
	 */
	private void clearSession(HttpServletRequest request) {
		WcmDataStore.clear(request);
		this.dataStore = null;
		this.signInPolicy = null;
	}

	/**
	 * Gets or creates the session data store and clears it when the incoming identity differs from
	 * the signed-in one. Without an SSO filter, that is a ut or iut token the matching policy does
	 * not accept for the current user; errors in this check simply skip it. With a filter, it is a
	 * bean whose principal name differs from the stored bean's. A cleared store is created anew
	 * before returning.
	 */
	protected WcmDataStore getDataStore(ServletContext application, HttpServletRequest request) {
		UserTokenPolicyInterface utp = null;
		boolean isSignedIn = false;
		String token = null;
		this.dataStore = WcmDataStore.get(application, request, true);
		if (!this.isSSOFilterConfigured()) {
			try {
				String userToken = request.getParameter("ut");
				String internalToken = request.getParameter("iut");
				if (userToken != null) {
					token = userToken;
					utp = this.getUserTokenPolicy();
				} else if (internalToken != null) {
					token = internalToken;
					utp = this.getInternalTokenPolicy();
				}

				WcmSignInPolicyInterface sp = this.getSignInPolicy();
				if (sp != null) {
					isSignedIn = sp.isSignedIn();
				}
			} catch (Exception e) {
				utp = null;
			}

			if (isSignedIn && utp != null && token != null && !utp.isSignedIn(token)) {
				iaLogger.debug(DebugLevel.HIGH, "User token does not match with the current signed in user." + "  Session authentication is being cleared.");
				this.clearSession(request);
			}
		} else {
			CredentialsBeanImpl signedInBean = (CredentialsBeanImpl)this.dataStore.getValue("aeToolkit.credentialsBean");
			if (signedInBean != null && !signedInBean.getUserPrincipalName().equals(this.credentialsBean.getUserPrincipalName())) {
				iaLogger.debug(DebugLevel.HIGH, "CMA/SSO Incoming credentials bean user {0} does not match the current authenticated user {1}.  Session authentication is being cleared.", signedInBean.getUserPrincipalName(), this.credentialsBean.getUserPrincipalName());
				WcmDataStore.clear(request);
				this.dataStore = null;
				this.signInPolicy = null;
			}
		}

		if (this.dataStore == null) {
			this.dataStore = WcmDataStore.get(application, request, true);
		}

		return this.dataStore;
	}

	public ServletContext getServletContext() {
		return this.application;
	}

	protected HttpServletRequest getCurrentRequest() {
		return this.currentRequest;
	}

	public WcmErrorMessageBox getErrorMessageBox(Throwable t) {
		return new WcmErrorMessageBox(this.currentRequest, this.dataStore, t);
	}

	/**
	 * Built once per controller from the SSL settings, the guest user when bootstrap allows
	 * guests, and the bootstrap page when bootstrap is required; bootstrap must already be loaded.
	 */
	public WcmSignInPolicyInterface getSignInPolicy() throws Exception {
		if (this.signInPolicy == null) {
			String guestUser = null;
			WcmSSLInfo ssl = this.getSSLInfo();
			if (bootstrap.getAllowGuest()) {
				guestUser = bootstrap.getGuestUser();
			}

			this.signInPolicy = new WcmSignInPolicy(this, ssl.getProtocol(), ssl.getSSLHostDecoded(), guestUser, null, this.isBootstrapRequired() ? this.getBootstrapPage() : null);
		}

		return this.signInPolicy;
	}

	/**
	 * Created once per controller and reused.
	 */
	public UserTokenPolicyInterface getInternalTokenPolicy() throws Exception {
		if (this.internalTokenPolicy == null) {
			this.internalTokenPolicy = new InternalTokenPolicy(this);
		}

		return this.internalTokenPolicy;
	}

	/**
	 * A new policy on every call, bound to the current data store.
	 */
	public UserTokenPolicyInterface getUserTokenPolicy() throws Exception {
		return new UserTokenPolicy(this, this.dataStore);
	}

	public WcmUserInformationInterface getUserInfo() throws Exception {
		return WcmServerCredentials.getCurrent(this.dataStore);
	}

	/**
	 * Bootstrap is required while no preferences object store name is configured.
	 */
	public boolean isBootstrapRequired() {
		String prefsObjectStore = bootstrap.getPrefsObjectStoreName();
		boolean retVal = prefsObjectStore == null || prefsObjectStore.length() == 0;
		return retVal;
	}

	protected boolean isGuest() throws Exception {
		WcmServerCredentials sc = this.getServerCredentials();
		return sc != null ? sc.isGuest() : false;
	}

	protected WcmServerCredentials getServerCredentials() throws Exception {
		return WcmServerCredentials.getCurrent(this.dataStore);
	}

	/**
	 * Built once per controller from bootstrap's SSL settings and the data store.
	 */
	protected WcmSSLInfo getSSLInfo() throws Exception {
		if (this.sslInfo == null) {
			this.sslInfo = new WcmSSLInfo(bootstrap.getSSLInfo(), this.dataStore);
		}

		return this.sslInfo;
	}

	/**
	 * Built once per controller from the context, the current request and bootstrap's HTTP port.
	 */
	public WcmSystem getSystemInfo() throws Exception {
		if (this.systemInfo == null) {
			this.systemInfo = new WcmSystem(this.application, this.currentRequest, bootstrap.getJavaHTTPPort());
		}

		return this.systemInfo;
	}

	/**
	 * The writer, if given, is flushed first so text already written comes before the included
	 * output.
	 */
	public void serverSideInclude(String path, Writer w) throws IOException, ServletException {
		if (w != null) {
			w.flush();
		}

		RequestDispatcher rd = this.application.getRequestDispatcher(path);
		rd.include(this.currentRequest, this.currentResponse);
	}

	private WcmModuleInterface getRegisteredModule(String moduleName) {
		WcmController.WcmModuleInfo moduleInfo = (WcmController.WcmModuleInfo)this.modules.get(moduleName);
		return moduleInfo != null ? moduleInfo.getModule() : null;
	}

	/**
	 * Debug helper printing the request URI, port and every header to standard output.
	 */
	private void dumpHeaders(HttpServletRequest request) {
		System.out.println("HEADERS>>");
		System.out.println("    getRequestURI():  " + request.getRequestURI());
		System.out.println("    getServerPort():  " + request.getServerPort());
		Enumeration e = request.getHeaderNames();

		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			System.out.println("    " + key + ":  " + request.getHeader(key));
		}

	}

	/**
	 * Returns null when that window's map cannot be read.
	 */
	public WcmController.WindowProperties getWindowProperties(String windowId) throws Exception {
		WcmController.WindowProperties result = null;

		try {
			result = new WcmController.WindowProperties(windowId);
		} catch (Exception e) {
		}

		return result;
	}

	static {
		// Static setup: the int-to-mode table, trace defaults, the handler parameter lists used
		// for on<Event> lookups, and the controller event tables.
		widModeMap = new long[]{NO_WINDOW_ID, PROPAGATE_WINDOW_ID, REQUIRE_WINDOW_ID, CREATE_WINDOW_ID};
		uiRoot = null;
		resourceTraceLoaded = false;
		resourceTrace = false;
		debugTraceLoaded = false;
		debugTrace = false;
		errorTraceLoaded = false;
		errorTrace = false;
		windowIdCompatibility = true;
		windowIdCompatibilityLoaded = false;
		postThresholdLoaded = false;
		postThreshold = -1;
		paramList = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
		globalParamList = new Class[]{GlobalEvent.class};
		methodCache = new Hashtable(101);
		preControllerEvents = null;
		controllerEvents = null;
		noWindowIdError = new WcmException("toolkit.WcmController.noWindowIdError", "setWindowId or windowIdMode are not allowed on a request to a page that is configured with NO_WINDOW_ID mode.");
		preControllerEvents = new HashMap();
		controllerEvents = new HashMap();
		preControllerEvents.put("Help", "Help");
		preControllerEvents.put("SignOut", "SignOut");
		controllerEvents.put("ChangePage", "ChangePage");
		controllerEvents.put("SignIn", "SignIn");
		controllerEvents.put("Home", "Home");
		controllerEvents.put("CloseWindow", "CloseWindow");
		popupSessionExpiredLinks.add(new WcmAnchor("javascript:window.close()", WcmErrorMessageBox.wsCloseWindow));
	}

	/**
	 * Counts sessions through data store binding callbacks and prints memory and timer reports at
	 * a fixed interval. All of its state is static and shared by every session.
	 */
	private static class WcmSessionCount implements WcmDataStoreBindingListener {
		private static int sessionCount = 0;
		private static long lastTime = 0L;
		private static long interval = 5000L;

		/**
		 * Intervals of 1000 ms or less are ignored, keeping the default 5000 ms.
		 */
		public static void initialize(int pInterval) {
			if (pInterval > 1000) {
				interval = (long)pInterval;
			}

		}

		public void valueBound(WcmDataStore ds, String key) {
			++sessionCount;
		}

		public void valueUnbound(WcmDataStore ds, String key) {
			--sessionCount;
		}

		/**
		 * Prints only on the first call or once the interval has passed since the last report.
		 * Memory is shown in KB, with used equal to total minus free. Each timer is read through
		 * getTime, which also resets it.
		 */
		public static void report() throws Exception {
			long latestTime = System.currentTimeMillis();
			if (lastTime == 0L || latestTime >= lastTime + interval) {
				Runtime r = Runtime.getRuntime();
				long fm = r.freeMemory() / 1024L;
				long tm = r.totalMemory() / 1024L;
				long um = tm - fm;
				lastTime = latestTime;
				System.out.println((new Date()).toString() + ":");
				System.out.println("   ** Total sessions: " + sessionCount + ";  MEMORY - total: " + tm + "K, used: " + um + "K, free: " + fm + "K **");
				Object[] timerKeys = WcmController.getTimerKeys();
				int timerKeysSize = timerKeys.length;
				if (timerKeysSize > 0) {
					System.out.print("   ** TIMER(S): ");

					for(int idx = 0; idx < timerKeysSize; ++idx) {
						String value = WcmController.getTime((String)timerKeys[idx]);
						if (idx + 1 < timerKeysSize) {
							System.out.print((String)timerKeys[idx] + ": " + value + "; ");
						} else {
							System.out.println((String)timerKeys[idx] + ": " + value);
						}
					}
				}
			}

		}

		/**
		 * Sums the serialized size in bytes of every value of an LRUMap. Strings count their bytes
		 * in the platform charset, and values that cannot be serialized count 0. Keys must be
		 * Strings and values non-null.
		 */
		public static int reportCollectionSize(Object map) {
			int totalLength = 0;
			int oLength = 0;
			LRUMap mruMap = (LRUMap)map;
			Set keySet = mruMap.keySet();
			Iterator it = keySet.iterator();

			while(it.hasNext()) {
				String keyName = (String)it.next();
				Object o = mruMap.get(keyName);
				Class c = o.getClass();
				byte[] serializedObject;
				if (c.getName().equalsIgnoreCase("java.lang.String")) {
					serializedObject = ((String)o).getBytes();
					oLength = serializedObject.length;
				} else {
					try {
						serializedObject = serialize(o);
						oLength = serializedObject.length;
					} catch (Exception e) {
						oLength = 0;
					}
				}

				totalLength += oLength;
			}

			return totalLength;
		}

		public static Object deserialize(byte[] data) throws Exception {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object o = ois.readObject();
			return o;
		}

		/**
		 * Closing the stream flushes it before the bytes are taken.
		 */
		public static byte[] serialize(Object o) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			byte[] b = baos.toByteArray();
			return b;
		}

		/**
		 * The stream is closed before toByteArray so the gzip trailer is written and the data is
		 * complete.
		 */
		public static byte[] serializeAndCompress(Object o) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			ObjectOutputStream oos = new ObjectOutputStream(gzos);
			oos.writeObject(o);
			oos.close();
			byte[] b = baos.toByteArray();
			return b;
		}
	}

	/**
	 * Pairs a module with the modules registered as its children, so unRegisterModule can remove
	 * them together.
	 */
	private class WcmModuleInfo {
		private WcmModuleInterface module;
		private Vector children;

		public WcmModuleInfo(WcmModuleInterface moduleRef) {
			this.module = moduleRef;
			this.children = new Vector();
		}

		public WcmModuleInterface getModule() {
			return this.module;
		}

		public void addChild(WcmModuleInterface child) {
			this.children.add(child);
		}

		public void removeAllChildren() {
			this.children.removeAllElements();
		}

		public Enumeration getChildren() {
			return this.children.elements();
		}
	}

	// Hashtable that also remembers the insertion order of its keys
	private class WcmHashtable extends Hashtable {
		/**
		 * Keys in put order. registerModule puts a key only when it is not yet in the modules
		 * table, and keyArray returns a snapshot that is safe to walk while entries are removed.
		 */
		private LinkedList sequence = new LinkedList();

		public WcmHashtable() {
		}

		public void clear() {
			super.clear();
			this.sequence.clear();
		}

		public Object put(Object key, Object value) {
			this.sequence.add(key);
			return super.put(key, value);
		}

		public Object remove(Object key) {
			this.sequence.remove(key);
			return super.remove(key);
		}

		public Object[] keyArray() {
			return this.sequence.toArray();
		}
	}

	/**
	 * View of another window's window-level properties, keyed without a controller name.
	 */
	public class WindowProperties {
		private ControllerUtilities.PropertiesMap windowProperties;

		private WindowProperties() {
		}

		private WindowProperties(String windowId) throws Exception {
			this.initialize(ControllerUtilities.getWindowMap(windowId, WcmController.this.dataStore, false));
		}

		protected WindowProperties(ControllerUtilities.PropertiesMap windowMap) throws Exception {
			this.initialize(windowMap);
		}

		private void initialize(ControllerUtilities.PropertiesMap windowMap) throws Exception {
			this.windowProperties = ControllerUtilities.getPropertiesMap("WcmController.windowProperties", windowMap);
		}

		public Object getWindowProperty(String key) {
			return this.windowProperties.getValue(key);
		}

		public Object setWindowProperty(String key, Object value) throws WcmException {
			return this.windowProperties.setValue(key, value);
		}
	}

	// PrintWriter that flushes after every write
	public class WorkplacePrintWriter extends PrintWriter {
		/**
		 * The true argument also enables autoflush on println.
		 */
		public WorkplacePrintWriter(OutputStream out) {
			super(out, true);
		}

		public void write(char[] buf, int off, int len) {
			super.write(buf, off, len);
			super.flush();
		}

		public void write(String s) {
			super.write(s);
			super.flush();
		}

		public void write(String s, int off, int len) {
			super.write(s, off, len);
			super.flush();
		}

		public void write(char[] buf) {
			super.write(buf);
			super.flush();
		}
	}

	/**
	 * Replaces the container's writer with a flushing writer over the output stream, created on
	 * the first getWriter call and reused after that.
	 */
	protected class GetWriterResponse extends HttpServletResponseWrapper {
		WorkplacePrintWriter w;

		public GetWriterResponse(HttpServletResponse httpServletResponse) {
			super(httpServletResponse);
		}

		public PrintWriter getWriter() throws IOException {
			if (this.w == null) {
				this.w = WcmController.this.new WorkplacePrintWriter(WcmController.this.currentResponse.getOutputStream());
			}

			return this.w;
		}
	}

	/**
	 * Wraps the request for StartPage and for multipart requests. For a targeted event request
	 * every parameter is hidden, so modules do not act on the event's parameters again during
	 * StartPage. With a parsed query table, lookups use the table, and names it lacks fall back to
	 * the container.
	 */
	public class WcmEventRequest extends HttpServletRequestWrapper {
		Hashtable mimeEvent;
		boolean hideParameters;

		public WcmEventRequest(HttpServletRequest r) throws WcmException {
			super(r);
			this.mimeEvent = null;
			String eventName = r.getParameter("eventName");
			String eventTarget = r.getParameter("eventTarget");
			this.hideParameters = eventName != null && eventTarget != null;
		}

		public WcmEventRequest(HttpServletRequest r, Hashtable pMimeEvent) throws WcmException {
			super(r);
			this.mimeEvent = pMimeEvent;
			this.hideParameters = false;
		}

		public String getParameter(String name) {
			if (this.hideParameters) {
				return null;
			} else if (this.mimeEvent != null) {
				Object o = this.mimeEvent.get(name);
				if (o instanceof String) {
					return (String)o;
				} else {
					if (o instanceof String[]) {
						String[] s = (String[])o;
						return s[0];
					}

					return super.getParameter(name);
				}
			} else {
				return super.getParameter(name);
			}
		}

		public Enumeration getParameterNames() {
			if (this.hideParameters) {
				// An empty StringTokenizer serves as an empty Enumeration.
				return new StringTokenizer("");
			} else {
				return this.mimeEvent != null ? this.mimeEvent.keys() : super.getParameterNames();
			}
		}

		public String[] getParameterValues(String name) {
			if (this.hideParameters) {
				return null;
			} else if (this.mimeEvent != null) {
				Object o = this.mimeEvent.get(name);
				String[] s = null;
				if (o instanceof String) {
					s = new String[1];
					s[0] = (String)o;
				} else if (o instanceof String[]) {
					s = (String[])o;
				}

				return s;
			} else {
				return super.getParameterValues(name);
			}
		}

		public String getQueryString() {
			return this.hideParameters ? "" : super.getQueryString();
		}

		public ServletInputStream getInputStream() throws IOException {
			return this.hideParameters ? null : super.getInputStream();
		}
	}

	/**
	 * Response given to handlers. Redirects follow the controller's deferral and close-window
	 * rules and are refused when redirects were not allowed at creation time.
	 */
	private class WcmEventResponse extends HttpServletResponseWrapper {
		WcmController theController;
		boolean isRedirectOK;

		/**
		 * Always throws, because a controller and a redirect permission are required.
		 */
		public WcmEventResponse(HttpServletResponse r) throws WcmException {
			super(r);
			Locale locale = WcmController.this.getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEventResponse.constructorUnsupported", "The constructor WcmEventResponse(HttpServletResponse r) is not supported");
		}

		public WcmEventResponse(HttpServletResponse r, WcmController c, boolean redirectOK) throws WcmException {
			super(r);
			this.theController = c;
			this.isRedirectOK = redirectOK;
		}

		/**
		 * With doCleanup true, the controller's sendRedirect runs, which persists and cleans up
		 * modules first.
		 */
		public void sendRedirect(String location, boolean doCleanup) throws Exception {
			if (doCleanup) {
				this.theController.sendRedirect(location);
			} else {
				this.sendRedirect(location);
			}

		}

		/**
		 * An empty, null or "null" location closes the window instead; while deferral is on, the
		 * location is stored for executeModel. Either way sendRedirectCalled is set. When
		 * redirects were not allowed, it throws IOException.
		 */
		public void sendRedirect(String location) throws IOException {
			boolean isLocationNull = location == null || location.length() == 0 || location.equals("" + (Object)null);
			if (this.isRedirectOK) {
				if (isLocationNull) {
					try {
						this.theController.sendCloseWindow(null);
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else if (WcmController.this.deferRedirect) {
					WcmController.this.deferredURL = location;
				} else {
					super.sendRedirect(location);
				}

				this.theController.sendRedirectCalled = true;
			} else {
				Locale locale = WcmController.this.getClientLocale();
				WcmString ws = new WcmString(locale, "server.WcmEventResponse.illegalState", "Illegal state for redirect.");
				throw new IOException(ws.toString());
			}
		}
	}
}
