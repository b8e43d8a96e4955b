package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmDataStoreBindingListener;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WindowID;
import com.fentanix.wcm.toolkit.server.util.WindowIDContext;
import com.fentanix.wcm.toolkit.server.util.WindowIDFactory;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* ControllerUtilities is a helper class to perform common, non-user-interface
* portlet task for the WcmController class.
* 
*/
public final class ControllerUtilities
{
    /**
     * MessageFormat treats single quotes in a pattern as quoting and braces as placeholders, so
     * these templates use double quotes only and hold no literal braces besides {0} and {1}.
     */
    private static String OPEN_FORM_FORMAT = 
        "\n<html><head></head><body onLoad=\"document.forms.redirectForm.submit();\"><form id=\"redirectForm\" name=\"redirectForm\" action=\"{0}\" method=\"POST\">\n";
    private static String CLOSE_FORM_FORMAT = "</form></body></html>\n";

    private static String FORM_FIELD_FORMAT = 
        "    <input type=\"hidden\" name=\"{0}\" value=\"{1}\">\n";
    
    /**
     * These shared links (close window, go back) are attached to every expired-window error.
     */
    private static final List windowExpiredLinks;
    
    static {
        windowExpiredLinks = new ArrayList();
        windowExpiredLinks.add(new WcmAnchor("javascript:window.close()", WcmErrorMessageBox.wsCloseWindow));
        windowExpiredLinks.add(new WcmAnchor("javascript:window.history.back()", WcmErrorMessageBox.wsReturn));
    }

    /**
    * Inline redirect to a new page. The contents of targetURL are parsed into 
    * URI and HTTP parameters. The new page is sent via HTTP redirect if the 
    * total length is not greater than postThreshold (0 disables 
    * threshold checking). Otherwise the new page is sent via HTTP POST.
    * 
    * @param oResponse
    * @param baseURL 
    * @param targetURL
    * @param postThreshold Set to 0 to disable
    * @throws IOException
    */
    public static boolean sendRedirect(HttpServletResponse oResponse, 
        String baseURL, String targetURL, int postThreshold) throws IOException
    {
        boolean redirected = true;
        
        // POST is used only when the threshold is positive and the URL is longer than it. For
        // example, a threshold of 2000 with a 2500-character URL sends a form. A threshold of 0
        // never uses POST.
        if (targetURL != null && postThreshold > 0 && targetURL.length() > postThreshold) {
            WcmURLBuilder oURL = new WcmURLBuilder(targetURL);
            redirected = sendRedirectViaPOST(oResponse, oURL);
        }
        else if (targetURL != null && targetURL.length() != 0 && !targetURL.equals("" + null)) {
            oResponse.sendRedirect(targetURL);
        }
        else {
            // No target URL - close popup
            redirected = sendCloseWindow(oResponse);
        }
        return redirected;
    }
    
    /**
    * Inline redirect to a new page using an HTTP POST.
    * This method is called by sendRedirect.
    * 
    * @param oResponse
    * @param oURL
    * @throws IOException
    */
    public static boolean sendRedirectViaPOST(HttpServletResponse oResponse, WcmURLBuilder oURL)
        throws IOException
    {
        // This one argument array is reused for every field. Index 0 holds the current name, and
        // index 1 is overwritten for each value.
        String[] oFormatArg = new String[2];
        Writer out = oResponse.getWriter();
        out.write(MessageFormat.format(OPEN_FORM_FORMAT, new String[] { escapeHtml(oURL.getURI()) }));
        for (Iterator i = oURL.getParameterEntrySetIterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            oFormatArg[0] = escapeHtml((String) entry.getKey());
            // Each parameter maps to a String array. A name with several values yields one hidden
            // input per value, in array order.
            String[] values = (String[]) entry.getValue();
            for (int n = 0; n < values.length; n++)
            {
                // Values are URL-decoded before escaping because the browser encodes form fields
                // again on submit. Without this, "%20" would arrive as "%2520". The one-argument
                // decode uses the platform default encoding and turns '+' into a space.
                oFormatArg[1] = escapeHtml(URLDecoder.decode(values[n]));
                out.write(MessageFormat.format(FORM_FIELD_FORMAT, oFormatArg));
            }
        }
        out.write(CLOSE_FORM_FORMAT);
        
        // This always returns true. Write failures surface as IOException instead.
        return true;
    }

    // Escapes text placed inside HTML attribute values of the redirect form
    private static String escapeHtml(String value)
    {
        // A null value passes through, and MessageFormat then prints it as "null".
        if (value == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                // Single quotes are escaped as well, so the value stays intact inside either kind
                // of attribute quote.
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
    
    
    /**
    * This is used by pages to close popup windows within the page flow.
    * 
    * @param oResponse 
    * @return boolean true if successful
    */
    public static boolean sendCloseWindow(HttpServletResponse oResponse) 
        throws IOException 
    {
        boolean windowCloseSent = false;
        // A null response writes nothing and returns false. sendRedirect returns that result
        // unchanged.
        if (oResponse != null) {
            Writer out = oResponse.getWriter();
            out.write("<script>top.window.close();</script>");
            windowCloseSent = true;
        }
        return windowCloseSent;
    }


    /**
    * Returns the String value of the specified init parameter.
    * 
    * @param controller The controller that contains the init parameter
    * @param key Name of the init parameter
    * @return Value of the init parameter, or null if not found.
    */
    public static String getInitParameter(WcmController controller, String key)
    {
        return controller.application.getInitParameter(key);
    }

    /**
    * Returns the String value of the specified init parameter. If parameter is
    * not found, the defaultValue is returned.
    * 
    * @param controller The controller that contains the init parameter
    * @param key Name of the init parameter
    * @param defaultValue Default value if the parameter is not found
    * @return Value of the init parameter, or defaultValue if not found.
    */
    public static String getInitParameter(WcmController controller, String key,
        String defaultValue)
    {
        String initParameter = getInitParameter(controller, key);
        return (initParameter != null ? initParameter : defaultValue);
    }

    /**
    * Returns the boolean value of the specified init parameter. If parameter is
    * not found, the defaultValue is returned.
    * 
    * @param controller The controller that contains the init parameter
    * @param key Name of the init parameter
    * @param defaultValue Default value if the parameter is not found
    * @return Value of the init parameter, or defaultValue if not found.
    */
    public static boolean getInitParameter(WcmController controller, String key,
        boolean defaultValue)
    {
        String initParameter = getInitParameter(controller, key);
        // Boolean.valueOf is true only for "true" in any case. Other text such as "yes" or "1"
        // gives false, not defaultValue.
        return (initParameter != null ? (Boolean.valueOf(initParameter)
            .booleanValue()) : defaultValue);
    }

    /**
    * Returns the long value of the specified init parameter. If parameter is
    * not found, the defaultValue is returned.
    * 
    * @param controller The controller that contains the init parameter
    * @param key Name of the init parameter
    * @param defaultValue Default value if the parameter is not found
    * @return Value of the init parameter, or defaultValue if not found.
    */
    public static long getInitParameter(WcmController controller, String key,
        long defaultValue)
    {
        String initParameter = getInitParameter(controller, key);
        // Non-numeric text throws NumberFormatException; only an absent parameter yields
        // defaultValue.
        return (initParameter != null ? Long.valueOf(initParameter)
            .longValue() : defaultValue);
    }

    /**
    * Returns the value of the specified init parameter. If parameter is not
    * found, false is returned. This method is for boolean values
    * only.
    * 
    * @param controller The controller that contains the init parameter
    * @param key Name of the init parameter
    * @return Value of the init parameter, or false if not found.
    */
    public static boolean getInitParameterBoolean(WcmController controller, String key)
    {
        return getInitParameterBoolean(controller, key, false);
    }

    /**
    * Returns the value of the specified init parameter. If parameter is not
    * found, the defaultValue is returned. This method is for boolean values
    * only.
    * 
    * @param controller The controller that contains the init parameter
    * @param key Name of the init parameter
    * @param defaultValue Default value if the parameter is not found
    * @return Value of the init parameter, or defaultValue if not found.
    */
    public static boolean getInitParameterBoolean(WcmController controller, 
        String key, boolean defaultValue)
    {
        boolean result = defaultValue;
        String value = controller.application.getInitParameter(key);
        if (value != null)
        {
            result = Boolean.valueOf(value).booleanValue();
        }
        return result;
    }

    /**
    * Name of the init parameter for secure authentication parameters.
    */
    public static final String SECURE_AUTNENTICATION_PARAMETERS =
        "secureAuthenticationParameters";

    /**
    * Gets setting for secure authentication parameters. If enabled, removes the
    * session id from request URL when page is displayed.
    * 
    * @param controller
    * @return 1 if enabled, otherwise 0
    */
    private static int getSecureAuthenticationParameters(
        WcmController controller)
    {
        String result = getInitParameter(controller,
            SECURE_AUTNENTICATION_PARAMETERS, "0");
        // Non-numeric text throws NumberFormatException. Any number other than 1, such as 2 or -1,
        // is normalized to 0.
        int iResult = Integer.parseInt(result);
        if (iResult != 1)
        {
            iResult = 0;
        }

        return iResult;
    }

    /**
    * Checks whether request should remove session id.
    * 
    * @param controller
    * @return
    */
    public static boolean getRemoveSessionId(WcmController controller)
    {
        boolean bResult = false;

        int iResult = getSecureAuthenticationParameters(controller);
        if (iResult == 1)
        {
            bResult = true;
        }

        return bResult;
    }

    /**
    * uiRoot defines where to look for UI JSP pages. If not defined looks in
    * WEB-INF.
    */
    public static String UI_ROOT_KEY = "uiRoot";

    public static String getUIRoot(WcmController controller)
    {
        // When uiRoot is unset, pages are looked up under "WEB-INF".
        String uiRoot = controller.application.getInitParameter(UI_ROOT_KEY);
        if (uiRoot == null)
        {
            uiRoot = "WEB-INF";
        }
        return uiRoot;
    }

    /**
    * Init parameter for the resource trace level. Values 1 to 4 and "true"
    * are raised to 5; anything that is not a number gives 0.
    */
    public static String RESOURCE_TRACE_KEY = "resourceTrace";

    public static int getResourceTrace(WcmController rc)
    {
        String sResourceTrace = rc.application.getInitParameter(RESOURCE_TRACE_KEY);
        int iResourceTrace;
        try {
            // Integer.valueOf throws NumberFormatException on null, so an unset parameter also
            // gives 0. For example, "3" gives 5, "true" gives 5, "7" stays 7, and "0" or a
            // negative number is unchanged.
            iResourceTrace = Integer.valueOf(sResourceTrace).intValue();
        } catch (NumberFormatException exc) {
            iResourceTrace=0;
        }
        if ( (iResourceTrace > 0 && iResourceTrace < 5) 
            || (sResourceTrace != null && sResourceTrace.equalsIgnoreCase("true"))) iResourceTrace = 5;
        return iResourceTrace;
    }

    public static String DEBUG_TRACE_KEY = "debugTrace";

    public static String ERROR_TRACE_KEY = "errorTrace";

    public static String WINDOW_ID_COMPATIBILITY = "windowIdCompatibility";

    /**
    * Retrieves a WindowIDManager from the dataStore. If not found creates a new
    * one and stores it.
    * 
    * @param controller
    * @return WindowIdManager
    * @throws WcmException
    */
    protected static WindowIDManager getWindowIDManager(WcmController controller)
        throws WcmException
    {
        // There is one manager per data store, created lazily on first use.
        WindowIDManager widm = (WindowIDManager) controller.dataStore
            .getValue("global.ControllerUtilities.windowIDManager");
        if (widm == null) {
            // Set check interval to 5 minutes of idle time.
            // Init-params 'enableCleanupSettings', 'cleanInlineTimeout' and
            //   'popupTimeout' can change the default expiration values.
            long widCheckInterval = 5 * 60 * 1000;

            // Use the session timeout (in seconds) to set the window 
            // id expire value (in milliseconds).
            HttpSession session = controller.currentRequest.getSession();
            // getMaxInactiveInterval() is in seconds, so a value of 1800 gives a timeout of
            // 1,800,000 ms.
            // An interval of zero or less means the session never times out.
            int maxInactive = session.getMaxInactiveInterval();
            long timeout = (maxInactive <= 0) ? CLEAN_NEVER : maxInactive * 1000L;
            widm = new WindowIDManager(controller, widCheckInterval, timeout);
     
            controller.dataStore.setValue("global.ControllerUtilities.windowIDManager", widm);

            // Do below only once per classloader
            if(!staticsInitialized) {
                cleanupSettings: {                    
                    // Timeout settings are only read if cleanupSettings are enabled
                    ENABLE_CLEANUP_SETTINGS = getInitParameter(controller, "enableCleanupSettings", false);
                    // When cleanup settings are off, POPUP_TIMEOUT stays CLEAN_USE_SESSION and
                    // CLEAN_INLINE_TIMEOUT stays CLEAN_IMMEDIATE.
                    if(!ENABLE_CLEANUP_SETTINGS) break cleanupSettings;
                    
                    // Inline windows will be removed immediately by default
                    CLEAN_INLINE_TIMEOUT = getInitParameter(controller, "cleanInlineTimeout", CLEAN_IMMEDIATE);
                    
                    POPUP_TIMEOUT = getInitParameter(controller, "popupTimeout", 5);                    
                    // Only positive values are minutes and get converted to milliseconds, e.g. 5
                    // becomes 300000. The values 0, -1 and -2 are kept as the sentinels
                    // CLEAN_IMMEDIATE, CLEAN_NEVER and CLEAN_USE_SESSION.
                    if(CLEAN_INLINE_TIMEOUT > 0)
                        CLEAN_INLINE_TIMEOUT = CLEAN_INLINE_TIMEOUT * (60 * 1000);
                    if(POPUP_TIMEOUT > 0)
                        POPUP_TIMEOUT = POPUP_TIMEOUT * (60 * 1000);
                }
                // debugCleanup is read even when enableCleanupSettings is false.
                DEBUG_CLEANUP = getInitParameter(controller, "debugCleanup", false);
                
                if(DEBUG_CLEANUP) {
                    System.out.println("DEBUG - windowId cleanup settings:");
                    System.out.println("ENABLE_CLEANUP_SETTINGS: " + ENABLE_CLEANUP_SETTINGS);
                    System.out.println("CLEAN_INLINE_TIMEOUT:    " + CLEAN_INLINE_TIMEOUT);
                    System.out.println("POPUP_TIMEOUT:           " + POPUP_TIMEOUT); 
                }
                
                staticsInitialized = true;
            }
        }
        return widm;
    }
    
    // Constants for clean timeout parameters
    private static final long CLEAN_IMMEDIATE = 0,  CLEAN_NEVER = -1,
                                CLEAN_USE_SESSION = -2;

    // Class flag to indicate if clean up statics have been initialized
    public static boolean staticsInitialized = false;
    
    // Only change default timeout settings if flag set true
    // - "enableCleanupSettings" and "debugCleanup" parms may change
    public static boolean ENABLE_CLEANUP_SETTINGS = false;
    
    // If disabled, popup windows will timeout at session timeout
    public static long POPUP_TIMEOUT = CLEAN_USE_SESSION;
    
    // If disabled, stacked inline windows will be removed immediately
    public static long CLEAN_INLINE_TIMEOUT = CLEAN_IMMEDIATE;

    // Flag for debugging cleanup process
    // - changes to true if the "debugCleanup" parm is true
    public static boolean DEBUG_CLEANUP = false;

    /**
    * getWindowState returns the WindowState from a specified dataStore.
    * 
    * @param windowId
    * @param globalMap The global table where windowMaps are stored
    * @param create If true the window map is created if it does not exist
    * @return
    */
    protected static WindowState getWindowState(String windowId,
        WcmDataStore globalMap, boolean create)
        throws WcmException
    {
        return getWindowState(getWindowMap(windowId, globalMap, create));
    }

    /**
    * getWindowState returns the WindowState from a PropertiesMap.
    * 
    * @param windowMap The map to store window settings in
    * @return
    */
    protected static WindowState getWindowState(PropertiesMap windowMap)
        throws WcmException
    {
        WindowState ws = null;
        if (windowMap != null) {
            final String key = "global.ControllerUtilities.windowState";
            // Each window map gets its own WindowState, created the first time it is requested.
            ws = (WindowState) windowMap.getValue(key);
            if (ws == null) {
                ws = new WindowState();
                windowMap.setValue(key, ws);
            }
        }
        return ws;
    }

    /**
    * getControllerState returns the ControllerState from the global dataStore.
    * 
    * @param controller
    * @return
    */
    protected static ControllerState getControllerState(WcmController controller)
        throws WcmException
    {
        final String key = "global.ControllerUtilities_WcmController.state";
        ControllerState cs = (ControllerState) controller.dataStore
            .getValue(key);
        if (cs == null) {
            cs = new ControllerState(controller.currentRequest, controller.dataStore);
            controller.dataStore.setValue(key, cs);
        }
        return cs;
    }

    /**
    * getPropertiesMap returns a PropertiesMap class from a parent map. 
    * 
    * @param key
    * @param parentMap The map to store properties in
    * @return
    */
    protected static PropertiesMap getPropertiesMap(String key,
        WcmDataStore parentMap) throws Exception
    {
        PropertiesMap result = (PropertiesMap) parentMap.getValue(key);
        if (result == null) {
            result = new PropertiesMap();
            parentMap.setValue(key, result);
        }
        return result;
    }

    /**
    * getWindowMap returns the window map from the controller's dataStore. Creates the map if requested
    * or for the main window.
    * 
    * @param windowId
    * @param controller 
    * @param create If true the window map is created if it does not exist
    * @param verify If true the windowId is checked and updated by the WindowIDManager;
    *        an expired windowId throws a FrameworkException.
    */
    protected static PropertiesMap getWindowMap(String windowId,
        WcmController controller, boolean create, boolean verify) throws FrameworkException, WcmException
    {
        // Verification runs before the lookup, so an expired id throws before its map is read or
        // created. It also refreshes the last-access times.
        if (verify) {
            WindowIDManager windowIdManager = getWindowIDManager(controller);                
            windowIdManager.update(windowId, controller.dataStore);
        }
        
        PropertiesMap result = (PropertiesMap) controller.dataStore.getValue(windowId);
        // Only "mainWindow" is created implicitly. Any other unknown id returns null unless create
        // is true.
        if (result == null && (create || windowId.equals("mainWindow"))) {
            result = new PropertiesMap();
            controller.dataStore.setValue(windowId, result);
        }
        return result;
    } 

    /**
    * getWindowMap returns the window map from the globalMap. Creates the map if requested
    * or for the main window. Does not include WindowIDManager checks.
    * 
    * @param windowId
    * @param globalMap The global table where windowMaps are stored
    * @param create If true the window map is created if it does not exist
    */
    protected static PropertiesMap getWindowMap(String windowId,
        WcmDataStore globalMap, boolean create) throws WcmException
    {
        PropertiesMap result = (PropertiesMap) globalMap.getValue(windowId);
        if (result == null && (create || windowId.equals("mainWindow"))) {
            result = new PropertiesMap();
            globalMap.setValue(windowId, result);
        }
        return result;
    } 

    /**
    * releaseWindowMap releases a windowId. This should be called by the framework on close of a Popup.
    * 
    * @param windowId
    * @param globalMap The global table where windowMaps are stored
    */
    protected static boolean releaseWindowMap(String windowId, WcmDataStore globalMap) {
        // Returns whether an entry was present. An absent id is a no-op.
        boolean remove = globalMap.containsKey(windowId);
        if (remove) {
            globalMap.remove(windowId);
        }
        return remove;
    } 

    /**
    * getScopedProperty retrieves a property from the appropriate map (window or
    * page) or returns the default value if it is not there.
    * 
    * @param key
    * @param defaultValue Must be an object instance or a class. If class it 
    *        must have a default constructor.
    * @param setIfNotFound If true places the defaultValue in the parent
    *        properties map
    * @param constructClass If true value is a class and it does not yet exists
    *        convert class to an object by calling default constructor
    * @return
    */
    protected static Object getScopedProperty(WcmDataStore parentMap,
        String key, Object defaultValue, boolean setIfNotFound,
        boolean constructClass) throws Exception
    {
        Object result = parentMap.getValue(key);
        // A missing value falls back to defaultValue. With constructClass, a Class default yields
        // a new instance from its no-argument constructor on every miss.
        if (result == null && defaultValue != null) {
            result = (defaultValue instanceof Class && constructClass)
                ? ((Class) defaultValue).newInstance() : defaultValue;
            if (setIfNotFound) {
                parentMap.setValue(key, result, false); 
            }
        }
        else if (result != null && result instanceof SoftReference) {
            result = ((SoftReference) result).get();
        }
        return result;
    }

    /**
    * WindowState is a class used to store state about a specific page.
    * 
    */
    protected static class WindowState implements Serializable
    {
        protected WindowID oRootWindowId;
        protected String homeURL;
        protected boolean windowSignedIn = false;
    }

    /**
    * ControllerState is a class used to store state about the application
    * 
    */
    protected static class ControllerState implements Serializable
    {
        protected WindowID firstWindowID = null;
        protected String baseURL;

        /**
         * Construct an ControllerState object
         * @param dataStore
         */
        protected ControllerState(HttpServletRequest req, WcmDataStore dataStore)
        {
            String scheme = req.getScheme();
            int port = req.getServerPort();

            StringBuffer suBuf = new StringBuffer(req.getScheme());
            suBuf.append("://");
            suBuf.append(req.getServerName());
            if ((scheme.equals("http") && port != 80) || (scheme.equals("https") && port != 443)) {
                 suBuf.append(":");
                 suBuf.append(String.valueOf(port));
            }
            
            suBuf.append("/");

            // baseURL comes only from "global.baseUrl" in the data store. It is null if that value
            // is unset.
            baseURL = (String)dataStore.getValue("global.baseUrl");
        }
    }
    
    /**
     * WindowIDManager maintains a map of Window IDs. The expire method will remove entries that have exceeded
     * their expiration time.
     */
    protected static class WindowIDManager implements Serializable {
        protected long checkInterval;
        protected long timeout;
        protected long lastCheck;
        protected String baseURL;
        
        protected long sequenceNumber = 0;
        protected HashMap map = new HashMap();
        
        protected WindowIDManager(WcmController controller, long checkInterval, long timeout) {
            this.checkInterval = checkInterval;
            this.timeout = timeout;
            this.lastCheck = System.currentTimeMillis();
            baseURL = (String)controller.dataStore.getValue("global.baseUrl");
            // "global.baseUrl" must already be in the data store, or endsWith fails. A trailing
            // slash is added when missing.
            if (!baseURL.endsWith("/")) baseURL = baseURL + "/";
            StringBuffer hash = new StringBuffer(String.valueOf(lastCheck));
            hash.append(controller.currentRequest.getSession().getId());
            // The main window entry is created with CLEAN_NEVER, so isExpired() never flags it.
            map.put("mainWindow", new WindowIdInfo());
        }
        
        protected WindowID getNextStackedWindowID() {
            // Stacked ids run "S0", "S1", and so on for each manager. The counter is serialized
            // with the manager.
            WindowID wid = WindowID.createFlaggedWindowID("S" + String.valueOf(sequenceNumber++));
            return wid;
        }
        
        //
        // Popup timeouts
        //
        
        private void resetPopupTimeout(WindowIdInfo widi, boolean isPopup, boolean isSignedIn) {            
            // A popup gets POPUP_TIMEOUT only while signed out, and only when cleanup settings are
            // on and a popup timeout is configured. Otherwise it keeps the timeout it was created
            // with.
            if (ENABLE_CLEANUP_SETTINGS && POPUP_TIMEOUT != CLEAN_USE_SESSION)
                if(isPopup && !isSignedIn)
                    widi.timeout = POPUP_TIMEOUT;
        }
        
        //
        // Stacked inline cleanup
        //
        
        private void cleanOldInline(String oldId, WcmDataStore dataStore) {     
            if( ENABLE_CLEANUP_SETTINGS ) {
                if( oldId != null ) {
                    // Remove this old inline windowId                     
                    release( oldId, dataStore, CLEAN_INLINE_TIMEOUT );
                }
            }
        }
        
        //
        // Updating
        //
        
        protected void initialize(WindowID windowId, WcmDataStore dataStore, boolean isStacked) throws FrameworkException, WcmException {
            // Reusing an id that is already tracked releases the old entry immediately (0 is
            // CLEAN_IMMEDIATE), which also drops its window map, before the new entry is stored.
            if( map.containsKey(windowId.toString()) ) {
                // Release the existing entry for this windowId before replacing it
                WindowIdInfo widi = (WindowIdInfo) map.get(windowId.toString());
                release( widi, dataStore, 0 );
            }
            
            WindowIdInfo prevIdInfo = null;
            String prevWindowId = windowId.getPrevId();
            // update() throws FrameworkException if the previous window has expired, so opening a
            // window from an expired one fails. On success it refreshes the previous window's
            // access time.
            if (prevWindowId != null && map.containsKey(prevWindowId)) {
                prevIdInfo = update(prevWindowId, dataStore);             
                // For a stacked window, the inline window that the previous window spawned earlier
                // is released with CLEAN_INLINE_TIMEOUT.
                if( isStacked ) {
                    // Clean up previous window
                    cleanOldInline( prevIdInfo.spawnInline, dataStore );
                }
            }          
            map.put(windowId.toString(), new WindowIdInfo(windowId, prevIdInfo, timeout, isStacked));
        }
        
        protected void setWindowSignedIn(WindowID oWindowId, boolean isSignedIn) 
        {
            if ( oWindowId.isMainWindow() == false ) {
                WindowIdInfo widi = (WindowIdInfo) map.get(oWindowId.toString());
                
                // Check if timeout reset needed
                resetPopupTimeout( widi, oWindowId.getFlag( "popup" ), isSignedIn );
            }
        }
        
        protected WindowIdInfo update(String windowId, WcmDataStore dataStore) throws FrameworkException, WcmException {
            
            WindowIdInfo widi = (WindowIdInfo) map.get(windowId);
            // An unknown or expired id throws. Any leftover entry is released immediately first;
            // release(null, ...) does nothing. The exception carries baseURL and the close/back
            // links.
            if(widi != null && !widi.isExpired( dataStore ) ) {                
                widi.update();
            } else {
                release( widi, dataStore, CLEAN_IMMEDIATE );
                WcmException we = new WcmException("toolkit.WcmController.windowIdExpired",  "This application window has expired and is no longer valid.", windowId);         
                
                FrameworkException fwe = 
                    new FrameworkException(we, baseURL, false, true, windowExpiredLinks);
                throw fwe;
            }

            return widi;
        }
        
        //
        // Releasing
        //
        
        protected void release( String windowId, WcmDataStore dataStore , long timeout ) {       
        	
            WindowIdInfo spawnIdInfo = (WindowIdInfo) map.get(windowId);
            if( spawnIdInfo != null )
                release(spawnIdInfo, dataStore, timeout );
        }
            
        protected void release( WindowIdInfo widi, WcmDataStore dataStore, long timeout ) {
            // CLEAN_NEVER makes this a no-op, and "mainWindow" is never released. CLEAN_IMMEDIATE
            // drops the entry and its window map, then follows the spawnInline chain. Any other
            // value only replaces the entry's timeout, so expire() removes it later; for example,
            // 60000 removes it one minute after its last access.
            if( widi != null && timeout != CLEAN_NEVER ){ 
                if ( widi.windowId.equals( "mainWindow" ) == false ) {
                    if( timeout == CLEAN_IMMEDIATE ) {
                        map.remove( widi.windowId );
                        releaseWindowMap( widi.windowId, dataStore );
                        debugPrintln( "Released windowId " + widi.windowId );
                        
                        // Remove earlier stacked inline windows
                        if (widi.spawnInline != null)
                            release( widi.spawnInline, dataStore, CLEAN_IMMEDIATE );
                    } else {
                        widi.timeout = timeout;
                        // Minutes come from integer division, so 90000 ms prints as 1.
                        debugPrintln( "Timeout reset for " + widi.windowId + " to " + (timeout / (60 * 1000)) + " minutes" );
                    }
                } 
            }
        }
        
        protected void expire(WcmDataStore dataStore) throws WcmException {      
            if(map.size() > 0) {
                // Scans run at most once per checkInterval, which is five minutes as set in
                // getWindowIDManager. Calls in between return without checking anything.
                long testTime = System.currentTimeMillis() - checkInterval;
                if (testTime > lastCheck) {
                    debugPrintln( "Begin expire" );
                    // Keys are copied first because release() removes entries, including chained
                    // inline ones, during the loop. A key removed that way gives null from
                    // map.get, hence the null check.
                    Object[] oKeys = map.keySet().toArray();
                    int i;
                    for (i = 0; i < oKeys.length; i++) {
                        WindowIdInfo widi = (WindowIdInfo) map.get(oKeys[i]);            
                        if(widi != null && widi.isExpired( dataStore ) ) {
                            debugPrintln( "Expired windowId " + widi.windowId );
                            release( widi, dataStore, CLEAN_IMMEDIATE );
                        }
                    }           
                    lastCheck = System.currentTimeMillis();
                    debugPrintln( "End expire" );
                }
            }
        }
              
        private void debugPrintln( String line ) {
            if( DEBUG_CLEANUP ) {
                System.out.println( "DEBUG_CLEANUP: " + line );
            }
        }
    }
    
    /**
     * Information about the windowID being tracked.  
     * - Popups expire per "POPUP_TIMEOUT" or session timeout if setting not enabled
     * - Inline windowID are stacked and expire right away by default per "CLEAN_INLINE_TIMEOUT"
     */
    protected static class WindowIdInfo implements Serializable {
        protected String windowId;
        protected WindowID oWindowId;
        protected long lastAccessed;
        protected long timeout;
        protected boolean expired = false;
        protected WindowIdInfo prevWindow = null;
        protected String spawnInline = null;
        
        public WindowIdInfo() {
            initialize(new WindowID(null),null,CLEAN_NEVER, false);
        }
        
        public WindowIdInfo(WindowID oWindowId, WindowIdInfo prevIdInfo,long timeout) {
            initialize(oWindowId,prevIdInfo,timeout, true);
        }
        
        public WindowIdInfo(WindowID oWindowId, WindowIdInfo prevIdInfo,long timeout, boolean isStacked){
            initialize(oWindowId,prevIdInfo,timeout, isStacked);
        }
        
        private void initialize(WindowID oWindowId, WindowIdInfo prevIdInfo,long timeout, boolean isStacked) {
            this.oWindowId = oWindowId;            
            this.windowId = oWindowId.toString();            
            this.prevWindow = prevIdInfo;
            // The "noExpire" flag overrides the given timeout with CLEAN_NEVER.
            this.timeout = (oWindowId.getFlag("noExpire") ? CLEAN_NEVER : timeout);             
            if( isStacked ) trackInlineId();
            
            // The first access time is the creation time, and it is also pushed to the previous
            // windows.
            this.update();
        }
        
        private void trackInlineId() {
            if( ENABLE_CLEANUP_SETTINGS ) {            
                String prevId = oWindowId.getPrevId();
                // Stacking is recorded only when prevWindow really is this id's predecessor. Each
                // window keeps a single spawnInline, so a later spawn overwrites the earlier one.
                boolean isStacked = ( prevWindow != null && prevId != null && prevWindow.windowId.equals( prevId ) );
                trackInlineId( isStacked );
            }                
        }
        
        private void trackInlineId( boolean isStacked ) {
            if( isStacked && ENABLE_CLEANUP_SETTINGS) {                
                // Then if the inline window spawns another window
                // immediately clean up the inline window since it won't be used again
                prevWindow.spawnInline = windowId;
            }
        }
        
        public void update() {
            update(System.currentTimeMillis());
        }
        
        /**
         * The access time is pushed up the whole prevWindow chain, so a parent whose child windows
         * are still in use does not expire while it sits idle itself.
         */
        private void update(long lastAccessed) {
            // Traverse the chain and update all - Important when an inline window spawns another window
            this.lastAccessed = lastAccessed; 
            if(prevWindow != null)
                this.prevWindow.update(lastAccessed);
        }
        
        public boolean isExpired(WcmDataStore dataStore) {
            // The expired flag is sticky: once set it stays true even if update() is later called.
            // The main window and CLEAN_NEVER entries never expire. For example, a timeout of
            // 1,800,000 with a last access at T expires after T + 1,800,000 ms.
            if(!expired && !oWindowId.isMainWindow() && timeout != CLEAN_NEVER) {
                long testTime = System.currentTimeMillis() - timeout;
                expired = testTime > lastAccessed;
            }
            return expired;
        }     
    }
     
    /**
    * PropertiesMap holds properties for a specific window. When the map is unbound from another
    * data store it passes the unbind on to its own listener values and clears itself.
    *  
    * 
    */
    protected static class PropertiesMap
        extends WcmDataStore
        implements WcmDataStoreBindingListener
    { 
    	
        public void init(ServletContext application, HttpServletRequest request) {
            // Nothing to do
        }
    	
        public void valueBound(WcmDataStore map, String key) {
            // Nothing to do
        }
    	
        public void valueUnbound(WcmDataStore map, String key) {
            // Unbind calls whose source map is this map itself are ignored.
            if (map == this) {
                // Nothing to do
                return;
            }
    		
            // When PropertiesMap is destroyed the window ought to be closing or has closed. 
    		
            for (Iterator iter = datastoreTable.entrySet().iterator(); iter.hasNext();){
                Map.Entry entry = (Map.Entry) iter.next();
                Object o = entry.getValue();
                // Listener values, including nested PropertiesMaps, are unbound with this map as
                // their source, so the unbind cascades. The table is cleared afterwards.
                if (o instanceof WcmDataStoreBindingListener) {    			
                    ((WcmDataStoreBindingListener) o).valueUnbound(this, (String) entry.getKey());
                }
            }
            datastoreTable.clear();
        }
    }

    /**
     * DefaultWindowIDFactory creates WindowIDs guaranteed to be unique within the HttpSession.
     * (unique unless system clock is reset.)  The format of the WindowID is "THHHHHH" where
     * HHHHHH is the hexadecimal string of the System.currentTimeMillis call at the time of the
     * window creation.
     * @see WindowID
     */
    static class DefaultWindowIDFactory implements WindowIDFactory 
    {
        public WindowID getNextPopupWindowID(WindowIDContext oContext) {
            return WindowID.createFlaggedWindowID("T" + Long.toHexString(System.currentTimeMillis()));            
        }
    }
    
    /**
     * This implementation of a WindowIDFactory guarantees that only <code>maxIDs</code> distinct
     * WindowIDs within a given page will be created.  A WindowID can be used more than once.  Without
     * a shared data store the page ID is used to differentiate WindowIDs among the different pages.
     * With a shared data store all pages share the same sequence of IDs. The default number of IDs is 5.
     * @see CycleWindowIDFactory#MAX_IDS
     * @see WindowID
     */
    static class CycleWindowIDFactory implements WindowIDFactory 
    {
        public static final int MAX_IDS = 5;
        protected static final String WID_SEQUENCE_KEY = "WIDSequenceValue";
        
        protected WcmDataStore dataStore = null;
        protected int maxIDs;
        
        /**
         * Construct CycleWindowIDFactory with default number max IDs (MAX_IDS) and
         * no shared data store.
         * @see CycleWindowIDFactory#MAX_IDS
         */
        public CycleWindowIDFactory() {
            this.maxIDs = MAX_IDS;
        }
        /**
         * Construct CycleWindowIDFactory with specified number max IDs and
         * shared data store.
         * @param maxIDs Maximum number of IDs to be cycled
         * @param dataStore shared WcmDataStore object 
         */
        public CycleWindowIDFactory(int maxIDs, WcmDataStore dataStore) {
            this.maxIDs = maxIDs;
            this.dataStore = dataStore;
        }
        /**
         * Construct CycleWindowIDFactory with specified number max IDs and
         * no shared data store.
         * @param maxIDs Maximum number of IDs to be cycled
         */
        public CycleWindowIDFactory(int maxIDs) {
            this.maxIDs = maxIDs;
        }
        
        private String getNextSequenceValue(WindowIDContext oContext) {
            String sSequence;
            if (dataStore != null) {
                sSequence = (String)dataStore.getValue(WID_SEQUENCE_KEY);
            } else {
                sSequence = (String)oContext.getPageProperty(WID_SEQUENCE_KEY);
            }
            // The sequence is stored as a string and starts at -1, so the first id uses 0. With
            // maxIDs 5 it runs 0, 1, 2, 3, 4, 0. A maxIDs of 0 or less always gives 0.
            int iSequence = (sSequence != null) ? Integer.valueOf(sSequence).intValue() : -1;
            iSequence += 1;
            if (iSequence >= maxIDs) iSequence = 0;
            sSequence = String.valueOf(iSequence);
            try {
                if (dataStore != null) {
                    dataStore.setValue(WID_SEQUENCE_KEY, sSequence);
                } else {
                    oContext.setPageProperty(WID_SEQUENCE_KEY, sSequence);
                }
            } catch (WcmException e) {
                // The checked WcmException from setValue is rethrown unchecked, keeping only its
                // text.
                throw new RuntimeException(e.toString());
            }
            return sSequence;
        }
                
        public WindowID getNextPopupWindowID(WindowIDContext oContext) throws WcmException {
            StringBuffer oBuf;
            if (dataStore != null) {
                oBuf = new StringBuffer("popup");
            } else {
                // Slashes in the page id become 'x', so page "a/b" with sequence 2 gives "axb2".
                // With a shared data store the prefix is "popup", e.g. "popup3".
                oBuf = new StringBuffer((oContext.getPageId()).replace('/', 'x'));
            }
            
            oBuf.append(getNextSequenceValue(oContext));
            return WindowID.createFlaggedWindowID(oBuf.toString());
        }        
    }
    
    /**
     * Implements the WindowIDContext interface for use with the default WindowIDFactory.
     **/
    static class WindowIDContextImpl implements WindowIDContext 
    {
        Map pageProperties;
        WcmRequestMap requestMap;
        String pageId;
        WindowIDManager windowIDManager;
        WcmDataStore dataStore;
    	
        public WindowIDContextImpl(WcmController controller) throws WcmException {
            // Page properties are keyed by pageName plus "WindowIDContext". The map is created
            // once and reused on later requests for the same page.
            String key = controller.pageName + "WindowIDContext";
            this.pageId = controller.getPageId();
            this.windowIDManager = getWindowIDManager(controller);
            this.pageProperties = (Map) controller.dataStore.getValue(key);
            this.dataStore = controller.dataStore;
            if (pageProperties == null) {
                pageProperties = new HashMap();
                this.dataStore.setValue(key, pageProperties);
            }
            this.requestMap = new WcmRequestMap(controller.currentRequest.getParameterMap(), true);
        }
    	
        public String getPageId() {
            return this.pageId;
        }
    	
        public Object getPageProperty(String key) {
            return this.pageProperties.get(key);
        }
    	
        public WcmRequestMap getRequestMap() {
            return this.requestMap;
        }
    	
        public void setPageProperty(String key, Object value) {
            if (value == null) {
                pageProperties.remove(key);
            } else {
                pageProperties.put(key, value);
            }
        }

        /**
         * The entry stays tracked and is dropped by the next expire() scan after one minute
         * without access.
         */
        public void cleanupWindowId(String windowId) {
            // Let the windowId expire after one minute
            windowIDManager.release(windowId, dataStore, 60000L);
        }
    }
}
