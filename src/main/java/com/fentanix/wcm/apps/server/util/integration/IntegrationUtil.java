package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WindowID;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Utility methods for the integration subsystem.
 *
 */
public class IntegrationUtil
{

    public static final String WEB_BASED_PREFIX = "C_WB!";
    public static final String THICK_CLIENT_PREFIX = "C_THICK!";
    public static final String COMMON_CLIENT_PREFIX = "C_";

    public static final String COMMAND_KEY = "_COMMAND";
    public static final String RESPONSE_KEY = "_RESPONSE";

    public static final String COMMAND_ID = "_commandId";
    public static final String RESPONSE_URL = "_responseURL";
    public static final String WINDOW_TITLE = "_windowTitle";
    public static final String DISMISS_LABEL = "_dismissLabel";
    public static final String AUTO_CONFIRM = "_autoConfirm";
    public static final String CUSTOM_CSS = "_customCss";
    public static final String REMOVE_BANNER = "_removeBanner";
    public static final String REMOVE_FOOTER = "_removeFooter";
    public static final String REMOVE_ACTION = "_removeAction";
    public static final String RETURN_CODE = "_returnCode";
    public static final String MESSAGE = "_message";

    public static final WcmString wsCommandCancelled = new WcmString("server.IntegrationUtil.commandCancelled","The operation was cancelled by the user");
    public static final WcmString wsCommandCompleted = new WcmString("server.IntegrationUtil.commandCompleted","The command was successfully completed");

    /**
     * Set of parameters that contain label strings that must be internationalized.
     */
    private static Set labelParameters = new HashSet();

    /**
     * Entries are only ever added, never cleared, so repeated loads accumulate. A missing
     * "labelParameters" preference leaves the set as it was.
     */
    protected static void loadLabelParameters(WcmPrefsObject prefs)
    {
        String[] lParams = prefs.getStringArray("labelParameters");
        if ( lParams != null )
        {
            for ( int i = 0; i < lParams.length; i++ )
            {
                labelParameters.add(lParams[i]);
            }
        }
    }

    public static boolean isClientWindow(WcmController controller)
    {
        return isClientWindow(controller.getWindowId());
    }

    public static boolean isThickClientWindow(WcmController controller)
    {
        return isThickClientWindow(controller.getWindowId());
    }

    public static boolean isWebBasedWindow(WcmController controller)
    {
        return isWebBasedWindow(controller.getWindowId());
    }

    public static boolean isClientWindow(String windowId)
    {
        return WindowIDTester.get(windowId).isClientWindow();
    }

    public static boolean isClientSubWindow(WcmController controller)
    {
        return isClientSubWindow(controller.getWindowId());
    }

    public static boolean isClientSubWindow(String windowId)
    {
        return WindowIDTester.get(windowId).isClientSubWindow();
    }
    
    public static boolean isThickSubWindow(WcmController controller)
    {
        return isThickSubWindow(controller.getWindowId());
    }

    public static boolean isThickSubWindow(String windowId)
    {
        return WindowIDTester.get(windowId).isThickSubWindow();
    }
    
    public static boolean isThickClientWindow(String windowId)
    {
        return WindowIDTester.get(windowId).isThickClientWindow();
    }

    public static boolean isWebBasedWindow(String windowId)
    {
        return WindowIDTester.get(windowId).isWebBasedWindow();
    }

    public static boolean isWebBasedSubWindow(WcmController controller)
    {
        return isWebBasedSubWindow(controller.getWindowId());
    }

    public static boolean isWebBasedSubWindow(String windowId)
    {
        return WindowIDTester.get(windowId).isWebBasedSubWindow();
    }

    public static void sendResponse(WcmController controller, ResponseCall responseCall) throws Exception
    {
        // A null servlet response makes the redirect go through the controller instead.
        sendResponse(null, controller, responseCall);
    }

    public static void sendResponse(HttpServletResponse resp, WcmController controller, ResponseCall responseCall) throws Exception
    {
        sendResponse(resp, controller, getCommandCall(controller), responseCall);
    }

    /**
     * Dispatches on the prefix of the command's launched window id. The thick-client test runs
     * first, and an id with neither prefix sends nothing. The prefix is tested on the raw id here,
     * whereas the WindowIDTester checks use only the id part.
     */
    public static void sendResponse(HttpServletResponse resp, WcmController controller, CommandCall command, ResponseCall responseCall) throws Exception
    {
        WcmDataStore ds = controller.getDataStore();
        String windowId = command.getLaunchedWindowId();

        if ( windowId.startsWith(THICK_CLIENT_PREFIX) )
        {
            // For thick clients, add a response object to the data store
            // and redirect to the integration response page.
            String responseKey = getResponseKey(windowId);
            // The response must be stored before the redirect. The integration response page reads
            // it back through getResponseCall with this same window id.
            ds.setValue(responseKey, responseCall);
            String baseURL = (String) ds.getValue("global.baseUrl");
            if ( resp != null )
            {
                // direct to server responses
                resp.sendRedirect(new StringBuffer().append(baseURL).append("/integrationResponse?windowId=").append(windowId).toString());
            }
            else
            {
                // browser client responses
                controller.sendRedirect(new StringBuffer().append(baseURL).append("/integrationResponse?windowId=").append(windowId).toString());
            }
        }
        else if ( windowId.startsWith(WEB_BASED_PREFIX) )
        {
            // For web-based clients, redirect to the response URL of the
            // command, carrying the response data as parameters.
            String url = getWebBasedResponseURL(command, responseCall);
            // With a servlet response, the redirect is written to it directly, using the base URL
            // and the controller's POST threshold.
            if ( resp != null )
            {
                String baseUrl = (String)ds.getValue("global.baseUrl");
                controller.sendRedirect(resp, baseUrl, url, controller.getPOSTThreshold());
            }
            else
            {
                controller.sendRedirect(url, controller.getPOSTThreshold());
            }
        }
    }

    /**
     * Build a string detailing the completion of a command using the web-based integration API.
     * The string can be used as a complete URL.
     *
     * @param command    Command called through the Integration API
     * @param returnCode the returnCode for the response
     * @param message    an optional message for the response (may be null)
     * @return a String that can be used as a complete URL
     */
    public static String getWebBasedResponseURL(CommandCall command, int returnCode, String message)
    {
        return getWebBasedResponseURLBuilder(command, returnCode, message).toString();
    }

    /**
     * Build a WcmURLBuilder instance initialized with the response URL of the command
     * along with the _returnCode and _commandId parameters.
     *
     * @param command    Command called through the Integration API
     * @param returnCode the returnCode for the response
     * @param message    an optional *external* message, not-localized for this server, for
     *                   the response (may be null)
     * @return a WcmURLBuilder instance
     */
    private static WcmURLBuilder getWebBasedResponseURLBuilder(CommandCall command, int returnCode, String message)
    {
        WcmURLBuilder urlBuilder = new WcmURLBuilder(command.getResponseURL());
        urlBuilder.addParameter(RETURN_CODE, returnCode);
        urlBuilder.addParameter(COMMAND_ID, command.getId());
        if ( message != null )
        {
            // Only the message is URL-encoded here before being added. The return code and command
            // id are always present, even when no message is given.
            urlBuilder.addParameter(MESSAGE, WcmEncodingUtil.encodeURL(message));
        }
        return urlBuilder;
    }

    /**
     * Build a response URL using the web-based integration API and the data in the responseCall
     * object The string can be used as a complete URL to return control to the web-based client
     * that initiated this call.
     *
     * @param command      Command called through the Integration API
     * @param responseCall How the call should be responded to. May contain additional
     *                     parameters for the url.
     * @return a String that can be used as a complete URL.
     */
    private static String getWebBasedResponseURL(CommandCall command, ResponseCall responseCall) throws Exception
    {
        WcmURLBuilder urlBuilder = getWebBasedResponseURLBuilder(command, responseCall.getReturnCode(), responseCall.getMessage());
        // Only String and String[] values are written. Any other value type is silently skipped.
        // Each element of an array becomes a repeated parameter under the same key. Keys listed in
        // labelParameters are flagged so their values get label-encoded.
        if ( responseCall.parameters != null )
        {
            Iterator iter = responseCall.parameters.entrySet().iterator();
            while ( iter.hasNext() )
            {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String) entry.getKey();
                boolean encodeLabel = labelParameters.contains(key);
                Object value = entry.getValue();
                if ( value instanceof String )
                {
                    urlBuilder.addParameter(key, value.toString(), encodeLabel);
                }
                if ( value instanceof String[] )
                {
                    String[] values = (String[]) value;
                    for ( int i = 0; i < values.length; i++ )
                    {
                        String s = values[i];
                        urlBuilder.addParameter(key, s, encodeLabel);
                    }
                }
            }
        }
        return urlBuilder.toString();
    }

    public static void sendCancelledResponse(WcmController controller) throws Exception
    {
        ResponseCall responseCall = createResponseCall(controller, null);
        // 1020 is the cancelled return code. createCancelledResponse sets the same value, so
        // change both together.
        responseCall.setReturnCode(1020);
        responseCall.setMessage(wsCommandCancelled.toString(controller.getClientLocale()));
        sendResponse(controller, responseCall);
    }

    /**
     * Create a response for the cancelled command.
     *
     * @return the response.
     */
    public static ResponseCall createCancelledResponse(WcmController controller) throws Exception
    {
        ResponseCall responseCall = createResponseCall(controller, null);
        responseCall.setReturnCode(1020);
        responseCall.setMessage(wsCommandCancelled.toString(controller.getClientLocale()));
        return responseCall;
    }

    public static void sendCompletedResponse(WcmController controller) throws Exception
    {
        ResponseCall responseCall = createResponseCall(controller, null);
        responseCall.setReturnCode(0);
        responseCall.setMessage(wsCommandCompleted.toString(controller.getClientLocale()));
        sendResponse(controller, responseCall);
    }

    public static void sendResponse(HttpServletResponse response, WcmController controller, FrameworkException e) throws Exception
    {
        ResponseCall responseCall = createResponseCall(controller, null);
        responseCall.processException(e);
        sendResponse(response, controller, responseCall);
    }

    public static CommandCall getCommandCall(WcmController controller) throws Exception
    {
        WcmDataStore ds = controller.getDataStore();
        String key = getCommandKey(controller.getWindowId());
        // Returns null when no command was stored for this window. The sendResponse overloads then
        // fail when they read the launched window id.
        return (CommandCall) ds.getValue(key);
    }

    public static String getCommandKey(String windowId)
    {
        // The key is the window id part plus "_COMMAND". An id part "X" gives "X_COMMAND".
        // getResponseKey differs only by suffix, so the command and the response for one window
        // never share a key.
        return new StringBuffer().append(WindowID.getIdPart(windowId)).append(COMMAND_KEY).toString();
    }

    public static String getResponseKey(String windowId)
    {
        return new StringBuffer().append(WindowID.getIdPart(windowId)).append(RESPONSE_KEY).toString();
    }

    /**
     * Get a ResponseCall object from the WcmDataStore.
     *
     * @return null if the ResponseCall object is not available
     */
    public static ResponseCall getResponseCall(WcmDataStore ds, String windowId)
    {
        return (ResponseCall) ds.getValue(getResponseKey(windowId));
    }

    /**
     * Create a ResponseCall object based on the CommandCall object in the specified context. The
     * optional parameters variable is stored in the ResponseCall object.
     *
     * @param parameters Optional parameters to include in the response.
     * @return a ResponseCall object.
     */
    public static ResponseCall createResponseCall(WcmController controller, Map parameters) throws Exception
    {
        CommandCall commandCall = getCommandCall(controller);
        // The parameters map is stored as given. A null map means only the return code, command id
        // and message reach a web-based response.
        ResponseCall responseCall = new ResponseCall(commandCall);
        responseCall.setParameters(parameters);
        return responseCall;
    }

    /**
     * Get a single parameter from the parameters map.
     *
     * @param parameters Map of parameters from an HTTP request.
     * @param remove     remove the parameter from the map after getting the value. If the parameter
     *                   is not in the map, the remove does nothing.
     * @return the String value of the parameter.
     */
    public static String getSingleParameter(Map parameters, String key, boolean remove)
    {
        String result = null;
        // Values are expected as String[], as in a servlet parameter map. Any other value type
        // throws ClassCastException. Only the first value is returned.
        String[] values = (String[]) parameters.get(key);
        if ( values != null && values.length != 0 )
        {
            result = values[0];
            // The key is removed only when it had at least one value. A missing key or an empty
            // array returns null and leaves the map untouched.
            if ( remove )
            {
                parameters.remove(key);
            }
        }
        return result;
    }

    /**
     * Encode the label if it is a label as defined by {@link #labelParameters}
     *
     * @return the encoded parameter, or the original value if it is not a label parameter.
     */
    public static String encodeLabelParameter(String key, String value)
    {
        // encodeLabelParameter and decodeLabelParameter test the same set. A key is therefore
        // encoded and decoded symmetrically only while labelParameters is unchanged between the
        // two calls.
        if ( labelParameters.contains(key) )
        {
            value = WcmEncodingUtil.encodeLabel(value);
        }
        return value;
    }

    /**
     * Decode the label if it is a label as defined by {@link #labelParameters}
     *
     * @return the decoded parameter, or the original value if it is not a label parameter.
     */
    public static String decodeLabelParameter(String key, String value)
    {
        if ( labelParameters.contains(key) )
        {
            value = WcmEncodingUtil.decodeLabel(value);
        }
        return value;
    }

    public static String getURL(String baseURLKey, String url, WcmSitePrefs sitePrefs, WcmDataStore dataStore) throws Exception
    {
        // Absolute URLs are returned unchanged, and the scheme test is case-sensitive. A relative
        // URL whose baseURLKey is neither empty, "rm" nor "wcm" is also returned unchanged.
        if ( !url.startsWith("http://") && !url.startsWith("https://") )
        {
            String workplaceBaseURL = (String)dataStore.getValue("global.baseUrl");
            if ( baseURLKey == null || baseURLKey.length() == 0 )
            {
                // No baseURLKey so default to Workplace base URL
                url = new StringBuffer().append(workplaceBaseURL).append("/").append(url).toString();
            }
            else if ( baseURLKey.equals("rm") )
            {
                String rmBaseURL = sitePrefs.getRMbaseURL();
                if ( rmBaseURL == null || rmBaseURL.length() == 0 )
                {
                    // An unset RM base URL falls back to the Workplace base URL.
                    rmBaseURL = workplaceBaseURL;
                }
                url = new StringBuffer().append(rmBaseURL).append("/").append(url).toString();
            }
            else if ( baseURLKey.equals("wcm") )
            {
                String wcmBaseURL = sitePrefs.getWcmBaseURL();
                if ( wcmBaseURL == null || wcmBaseURL.length() == 0 )
                {
                    // An unset WCM base URL falls back to the Workplace base URL.
                    wcmBaseURL = workplaceBaseURL;
                }
                url = new StringBuffer().append(wcmBaseURL).append("/").append(url).toString();
            }
        }
        return url;
    }

    /**
     * Utility class used to hide the tests of WindowIDs.
     *
     */
    protected static class WindowIDTester
    {
        String windowId;

        private WindowIDTester(String windowId)
        {
            // Every test below runs on the id part of the window id, not on the full id.
            this.windowId = WindowID.getIdPart(windowId);
        }

        public static WindowIDTester get(String windowId)
        {
            return new WindowIDTester(windowId);
        }

        public boolean isClientWindow()
        {
            // Both the thick-client and web-based prefixes begin with this common prefix, so
            // either kind of window also counts as a client window.
            return windowId.startsWith(IntegrationUtil.COMMON_CLIENT_PREFIX);
        }

        public boolean isClientSubWindow()
        {
            // A sub-window carries the prefix somewhere after position 0 of the id part, never at
            // the start. For example, "abcC_1" is a client sub-window, while "C_1" is a client
            // window.
            return !isClientWindow() && windowId.indexOf(IntegrationUtil.COMMON_CLIENT_PREFIX) > 0;
        }

        public boolean isThickSubWindow()
        {
            // Same rule as isClientSubWindow, applied to the thick-client prefix.
            return !isThickClientWindow() && windowId.indexOf(IntegrationUtil.THICK_CLIENT_PREFIX) > 0;
        }
        
        public boolean isThickClientWindow()
        {
            return windowId.startsWith(IntegrationUtil.THICK_CLIENT_PREFIX);
        }

        public boolean isWebBasedWindow()
        {
            return windowId.startsWith(IntegrationUtil.WEB_BASED_PREFIX);
        }

        public boolean isWebBasedSubWindow()
        {
            // Same rule as isClientSubWindow, applied to the web-based prefix.
            return !isWebBasedWindow() && windowId.indexOf(IntegrationUtil.WEB_BASED_PREFIX) > 0;
        }
    }
}
