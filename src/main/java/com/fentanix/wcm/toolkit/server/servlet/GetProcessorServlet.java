package com.fentanix.wcm.toolkit.server.servlet;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmOpenItemInfo;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.URLParser;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The GetProcessorServlet retrieves a window URL for a Launch step processor
 * or a generic document step processor. The URL is generated using the URL
 * template information stored in the workflow system.
 */
public abstract class GetProcessorServlet extends HttpServlet
{
    private static final WcmString wsErrorPageTitle = new WcmString(
            "server.GetProcessorServlet.errorPageTitle",
            "Error in step processor retrieval");

    /**
     * Gets a Wcm Controller instance.
     *
     * @return                       A WcmController instance.
     */
    protected abstract WcmController getController();

    // Location type values
    private static final int PREFS_CURRENT = 0;
    private static final int PREFS_USER = 1;
    private static final int PREFS_REGION = 2;
    private static final int PREFS_SYSTEM = 3;
    private static final int PREFS_COUNT = 4;

    // Processor call types
    public static final String TYPE_STEP = "step";
    public static final String TYPE_LAUNCH = "launch";

    /**
     * Default constructor.
     */
    public GetProcessorServlet()
    {
    }

    /**
     * Handle a GET request.
     *
     * @param request                The HTTP request.
     * @param response               The HTTP response.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        try
        {
            // create/initialize the controller
            ServletContext application = getServletContext();
            WcmController controller = getController();
            controller.configurePage(application, request, 66304L);
             
            // call event handler
            if (controller.handleEvent(application, request, response))
            {
                // generate the redirect URL for the processor
                String queryString = request.getQueryString();
                Map queryMap = URLParser.parseQueryString(queryString);
                String processorType = getParameterString(queryMap.remove("processorType"));

                if (processorType == null)
                {
                    throw new WcmException("server.GetProcessorServlet.invalidQueryStringParameters",
                                           "Invalid query string parameters. The {0} is required.",
                                           "processorType");
                }

                String returnUrl = WcmEncodingUtil.decodePath(getParameterString(queryMap.remove("returnUrl")));

                WcmDataStore dataStore = controller.getDataStore();
                WcmServerCredentials credentials = dataStore.getServerCredentials();
                String baseUrl = (String)dataStore.getValue("global.baseUrl");

                String processorUrl;
                if (processorType.equalsIgnoreCase(TYPE_STEP))
                {
                    processorUrl = getStepProcessor(request, controller, credentials, baseUrl, queryMap);
                }
                else if (processorType.equalsIgnoreCase(TYPE_LAUNCH))
                {
                    processorUrl = getLaunchProcessor(request, controller, credentials, baseUrl, queryMap);
                }
                else
                {
                    throw new WcmException("server.GetProcessorServlet.invalidProcessorType",
                                           "Invalid processor type: {0}",
                                           processorType);
                }

                // generate a user token and append it to the URL
                boolean generateToken = 
                    WcmConfiguration.getBootstrapPrefs().getGenerateTokens();
                if (generateToken == true)
                {
                    String token = controller.generateUserToken();
                    if (token != null)
                    {
                        processorUrl += "&ut=" + WcmEncodingUtil.encodeURL(token);
                     }
                }

                // append the return url after the user token
                if ((returnUrl != null) && (returnUrl.length() > 0))
                {
                    processorUrl += "&returnUrl=" + WcmEncodingUtil.encodeURL(returnUrl);
                }

                // redirect to the step processor
                response.sendRedirect(processorUrl);
            }
        }
        catch (Exception e)
        {
            // send the error to the HTTP response
            renderException(request, response, e);
        }
    }

    private String getStepProcessor(HttpServletRequest request, WcmController controller,
                                    WcmServerCredentials credentials, String baseUrl, Map queryMap)
        throws Exception
    {
        // generate the redirect URL for the step processor
        String queueName = WcmEncodingUtil.decodeLabel(getParameterString(queryMap.remove("queueName")));
        String wobNum = getParameterString(queryMap.remove("wobNum"));
        String stepName = WcmEncodingUtil.decodeLabel(getParameterString(queryMap.remove("stepName")));
        String stepProcId = getParameterString(queryMap.remove("stepProcId"));

        if (queueName == null)
        {
            throw new WcmException("server.GetProcessorServlet.invalidQueryStringParameters",
                                   "Invalid query string parameters. The {0} is required.",
                                   "queueName");
        }
        else if (wobNum == null)
        {
            throw new WcmException("server.GetProcessorServlet.invalidQueryStringParameters",
                                   "Invalid query string parameters. The {0} is required.",
                                   "wobNum");
        }
        else if (stepProcId == null)
        {
            throw new WcmException("server.GetProcessorServlet.invalidQueryStringParameters",
                                   "Invalid query string parameters. The {0} is required.",
                                   "stepProcId");
        }

        String processorUrl = null;

        // get the step processor info
        VWSession vwSession = credentials.getVWSession();
        VWStepProcessorInfo stepProcInfo = vwSession.fetchStepProcessorInfo(stepProcId);
        if (stepProcInfo != null)
        {
            // create the web application preferences table
            Integer[] webAppPrefs = new Integer[PREFS_COUNT];
            Hashtable settings = new Hashtable();

            // initialize the web application preferences
            initializeOpenItemInfo(vwSession, webAppPrefs, settings, baseUrl);

            // look for preferences to resolve the url
            WcmOpenItemInfo itemInfo = getOpenItemInfo(webAppPrefs, settings, stepProcInfo, 1);
            if (itemInfo != null)
            {
                // get the base url and template
                String stepProcBaseUrl = itemInfo.getBaseURL();
                String stepProcTemplate = itemInfo.getSpUrlTemplate();
                String stepProcLocation = stepProcInfo.getLocation(itemInfo.getWebAppId());

                // encode the step processor URL parameters
                String[] templateArgs = new String[5];
                templateArgs[0] = stepProcBaseUrl;
                templateArgs[1] = stepProcLocation;
                templateArgs[2] = WcmEncodingUtil.encodeLabel(queueName);
                templateArgs[3] = wobNum;
                templateArgs[4] = WcmEncodingUtil.encodeLabel(stepName);
                processorUrl = MessageFormat.format(stepProcTemplate, templateArgs);

                // encode the windowId
                processorUrl = encodeWindowId(controller.getWindowId(), processorUrl);

                // append any other query string parameters
                processorUrl = processorUrl + "&" + URLParser.buildQueryString(queryMap).toString();
            }
            else
            {
                throw new WcmException("server.GetProcessorServlet.invalidProcessorId",
                                       "Invalid processor id: {0}",
                                       stepProcId);
            }
            return processorUrl;
        }
        else
        {
            throw new WcmException("server.GetProcessorServlet.invalidProcessorId",
                                   "Invalid processor id: {0}",
                                   stepProcId);
        }
    }

    private String getLaunchProcId(String workflowVersion, WcmServerCredentials credentials, Map queryMap)
        throws Exception
    {
        String stepProcId = getParameterString(queryMap.remove("stepProcId"));
        if (stepProcId == null)
        {
            VWSession vwSession = credentials.getVWSession();
            VWStepProcessorInfo stepProcessorInfo = vwSession.fetchLaunchStepProcessor(workflowVersion);
            stepProcId = String.valueOf(stepProcessorInfo.getId());
        }
        return stepProcId;
    }

    private String getLaunchProcessor(HttpServletRequest request, WcmController controller,
                                      WcmServerCredentials credentials, String baseUrl, Map queryMap)
        throws Exception
    {
        // generate the redirect URL for the launch step processor
        String workflowVersion = WcmEncodingUtil.decodeLabel(getParameterString(queryMap.remove("workflowVersion")));
        if (workflowVersion == null)
        {
            throw new WcmException("server.GetProcessorServlet.invalidQueryStringParameters",
                                   "Invalid query string parameters. The {0} is required.",
                                   "workflowVersion");
        }

        String subject = WcmEncodingUtil.decodeLabel(getParameterString(queryMap.remove("subject")));
        String attachmentId = getParameterString(queryMap.remove("attachmentId"));
        String propertyMap = WcmEncodingUtil.decodeLabel(getParameterString(queryMap.remove("propertyMap")));
        String stepProcId = getLaunchProcId(workflowVersion, credentials, queryMap);

        if (stepProcId == null)
        {
            throw new WcmException("server.GetProcessorServlet.invalidQueryStringParameters",
                                   "Invalid query string parameters. The {0} is required.",
                                   "stepProcId");
        }

        String processorUrl = null;

        // get the step processor info
        VWSession vwSession = credentials.getVWSession();
        VWStepProcessorInfo stepProcInfo = vwSession.fetchStepProcessorInfo(stepProcId);
        if (stepProcInfo != null)
        {
            // create the web application preferences table
            Integer[] webAppPrefs = new Integer[PREFS_COUNT];
            Hashtable settings = new Hashtable();

            // initialize the web application preferences
            initializeOpenItemInfo(vwSession, webAppPrefs, settings, baseUrl);

            // look for preferences to resolve the url
            WcmOpenItemInfo itemInfo = getOpenItemInfo(webAppPrefs, settings, stepProcInfo, 0);
            if (itemInfo != null)
            {
                // get the base url and template
                String launchProcBaseUrl = itemInfo.getBaseURL();
                String launchProcTemplate = itemInfo.getLspUrlTemplate();
                String launchProcLocation = stepProcInfo.getLocation(itemInfo.getWebAppId());

                // encode the launch step processor URL parameters
                String[] templateArgs = new String[6];
                templateArgs[0] = launchProcBaseUrl;
                templateArgs[1] = launchProcLocation;
                templateArgs[2] = WcmEncodingUtil.encodeLabel(workflowVersion);
                String tempParam = null;

                // encode the launch step subject
                tempParam = WcmEncodingUtil.encodeLabel(subject);
                if ((tempParam != null) && (tempParam.length() > 0))
                {
                    templateArgs[3] = tempParam;
                }
                else
                {
                    templateArgs[3] = "";
                }

                // encode the launch step attachmentId
                tempParam = attachmentId;
                if ((tempParam != null) && (tempParam.length() > 0))
                {
                    templateArgs[4] = tempParam;
                }
                else
                {
                    templateArgs[4] = "";
                }

                // encode the launch step properties
                tempParam = WcmEncodingUtil.encodeLabel(propertyMap);
                if ((tempParam != null) && (tempParam.length() > 0))
                {
                    templateArgs[5] = tempParam;
                }
                else
                {
                    templateArgs[5] = "";
                }

                // format the launch step processor URL
                processorUrl = MessageFormat.format(launchProcTemplate, templateArgs);

                // append the windowId
                processorUrl = encodeWindowId(controller.getWindowId(), processorUrl);

                // append any other query string parameters
                processorUrl = processorUrl + "&" + URLParser.buildQueryString(queryMap).toString();
            }
            else
            {
                throw new WcmException("server.GetProcessorServlet.invalidProcessorId",
                                       "Invalid processor id: {0}",
                                       stepProcId);
            }
            return processorUrl;
        }
        else
        {
            throw new WcmException("server.GetProcessorServlet.invalidProcessorId",
                                   "Invalid processor id: {0}",
                                   stepProcId);
        }
    }

    private String encodeWindowId(String windowId, String processorUrl)
    {
        String url = processorUrl;

        // only if the windowId is not the default
        if ((windowId != null) && (!(windowId.equals("mainWindow"))))
        {
            // encode the windowId
            url = url + "&windowId=" + windowId;
        }

        return url;
    }

    // find first value in the array, then fall through the table
    private WcmOpenItemInfo getOpenItemInfo(Integer[] webAppPrefs, Hashtable settings,
                                            VWStepProcessorInfo stepProcInfo, int type)
        throws Exception
    {
        for (int index=0; index<webAppPrefs.length; ++index)
        {
            Integer key = webAppPrefs[index];
            if (key != null)
            {
                // look for an exact match
                WcmOpenItemInfo itemInfo;
                itemInfo = (WcmOpenItemInfo)settings.get(key);
                if (itemInfo != null)
                {
                    // if the item info is valid
                    if (itemInfo.isValid(type) == true)
                    {
                        // look for the location
                        String location;
                        location = stepProcInfo.getLocation(itemInfo.getWebAppId());
                        if ((location != null) && (location.length() > 0))
                        {
                            // found at least one setting, stop looking
                            return itemInfo;
                        }
                    }
                }
            }
        }

        // look through all of the hashtable keyed entries
        Enumeration keys = settings.keys();
        if (keys != null)
        {
            while (keys.hasMoreElements())
            {
                // get the next entry
                WcmOpenItemInfo itemInfo;
                itemInfo = (WcmOpenItemInfo)settings.get(keys.nextElement());
                if (itemInfo != null)
                {
                    // if the item info is valid
                    if (itemInfo.isValid(type) == true)
                    {
                        // look for the location
                        String location;
                        location = stepProcInfo.getLocation(itemInfo.getWebAppId());
                        if ((location != null) && (location.length() > 0))
                        {
                            // found at least one setting, stop looking
                            return itemInfo;
                        }
                    }
                }
            }
        }

        return null;
    }

    private void initializeOpenItemInfo(VWSession vwSession, Integer[] webAppPrefs,
                                        Hashtable settings, String baseUrl)
        throws Exception
    {
        // get the current user info
        VWUserInfo userInfo = vwSession.fetchCurrentUserInfo();
        if (userInfo != null)
        {
            // get the current web application id preferences
            Object value = userInfo.getFieldValue("F_WebApp");

            // set the user web application id preference
            setWebAppId(webAppPrefs, PREFS_USER, value);
        }

        // get user level settings
        initializeUsingAttributes(vwSession, 1, webAppPrefs, settings);

        // get region level settings
        initializeUsingAttributes(vwSession, 2, webAppPrefs, settings);

        // get the default web application
        Integer webAppId = new Integer(vwSession.getDefaultWebApplication());
        WcmOpenItemInfo itemInfo = (WcmOpenItemInfo)settings.get(webAppId);
        if (itemInfo != null)
        {
            // override the base url if one is given
            if ((baseUrl != null) && (baseUrl.length() > 0))
            {
                itemInfo.setBaseURL(baseUrl);
            }

            // update the best web application id preference
            setWebAppId(webAppPrefs, PREFS_CURRENT, webAppId);
        }
    }

    private void setWebAppId(Integer[] webAppPrefs, int index, Object value)
        throws Exception
    {
        // make sure value exists
        if (value == null)
        {
            return;
        }

        // set the value
        if (value instanceof String)
        {
            String strValue = ((String)value).trim();

            // make sure string has a non-empty value
            if (strValue.length() > 0)
            {
                // convert to a value
                try
                {
                    int webAppId = Integer.parseInt(strValue);
                    if (webAppId != -1)
                    {
                        // save the integer value
                        webAppPrefs[index] = new Integer(webAppId);
                    }
                }
                // ignore exception for invalid web application id
                catch (NumberFormatException ex)
                {
                }
            }
        }
        else if (value instanceof Integer)
        {
            // save the integer value
            webAppPrefs[index] = (Integer)value;
        }
    }

    private void initializeUsingAttributes(VWSession vwSession, int type, Integer[] webAppPrefs,
                                           Hashtable settings)
        throws Exception
    {
        // read user attributes from the workflow system
        VWAttributeInfo vwAttributeInfo;
        vwAttributeInfo = vwSession.fetchAttributes(type);
        if (vwAttributeInfo != null)
        {
            String[] names;
            names = vwAttributeInfo.getAttributeNames();
            if (names != null)
            {
                // process the attributes
                for (int index=0; index<names.length; ++index)
                {
                    // get the current attribute name
                    String name = names[index];

                    // look for the webApp setting
                    if (name.startsWith("F_WebApp") == true)
                    {
                        if (type == 2)
                        {
                            setWebAppId(webAppPrefs, PREFS_REGION,
                                        vwAttributeInfo.getFieldValue(name));
                        }
                        else
                        {
                            setWebAppId(webAppPrefs, PREFS_SYSTEM,
                                        vwAttributeInfo.getFieldValue(name));
                        }
                    }
                    else
                    {
                        WcmOpenItemInfo itemInfo = null;

                        // do we have a web application id
                        Integer webAppId = getIdFromKey(name);
                        if (webAppId != null)
                        {
                            // if the entry doesn't exist
                            if (settings.containsKey(webAppId) == false)
                            {
                                // then create it and add it to the hashtable
                                itemInfo = new WcmOpenItemInfo(webAppId);
                                settings.put(webAppId, itemInfo);
                            }

                            // get the current entry
                            itemInfo = (WcmOpenItemInfo)settings.get(webAppId);
                            if (itemInfo != null)
                            {
                                // get the url setting
                                if (name.startsWith("F_WebServer") == true)
                                {
                                    itemInfo.setBaseURL((String)vwAttributeInfo.getFieldValue(name));
                                }

                                // get the launch step processor url template
                                else if (name.startsWith("F_LSPTemplate") == true)
                                {
                                    itemInfo.setLspUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
                                }

                                // get the step processor url template
                                else if (name.startsWith("F_SPTemplate") == true)
                                {
                                    itemInfo.setSpUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Integer getIdFromKey(String key)
        throws Exception
    {
        if (key != null)
        {
            if (key.length() > 0)
            {
                StringTokenizer st = new StringTokenizer(key, ".");
                if (st.hasMoreTokens() == true)
                {
                    String token = st.nextToken();
                    if (st.hasMoreTokens() == true)
                    {
                        token = st.nextToken();
                        return Integer.valueOf(token);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Render the exception to the http response buffer.
     *
     * @param request                The HTTP request.
     * @param response               The HTTP response.
     * @param e                      The exception.
     */
    private void renderException(HttpServletRequest request, HttpServletResponse response,
                                 Exception e)
    {
        try
        {
            // get the data store
            WcmDataStore dataStore = WcmDataStore.get(getServletContext(), request, true);

            // get the base url
            String baseURL = (String)dataStore.getValue("global.baseUrl");

            // get the clients locale
            Locale locale = WcmStringResources.getClientLocale(request);

            // set the error header
            String headerMessage = WcmException.getLocalizedMessage(locale, e);
            if (headerMessage != null)
            {
                headerMessage = headerMessage.replaceAll("\\p{Cntrl}", " ");
            }
            response.setHeader("GetProcessor-Error", headerMessage);

            // set the content type
            response.setContentType("text/html");

            // generate the page header
            PrintWriter out = response.getWriter();
            out.println("<html>\n");
            out.println("<head><title>" + wsErrorPageTitle.toString(locale) + "</title></head>\n");

            // add in the base url and the Wcm.css stylesheet
            out.println("<base href='" + baseURL + "/'>\n");
            out.println("<link rel='stylesheet' " +
                        "href='" + baseURL + "/css/Wcm.css' " +
                        "type='text/css'>\n");

            out.println("<body class='wcmBody'>\n");
            out.println("<br>\n");
            out.println("<br>\n");
            out.println("<br>\n");

            // generate the error message
            WcmErrorMessageBox box;
            box = new WcmErrorMessageBox(request, dataStore, e);
            box.setShowCloseAnchor(true);
            box.setShowReturnAnchor(false);
            box.render(out);

            // generate the page footer
            out.println("</body>\n");
            out.println("</html>");
        }
        catch (Exception ex)
        {
            // send the error to stderr, nothing more can be done
            ex.printStackTrace();
        }
    }

    private Hashtable transferPageParameters(HttpServletRequest request,
                                             WcmController controller)
    {
        // get the page parameters from the controller
        Hashtable newParameters;
        newParameters = controller.getPageParameters();

        // return the page parameters
        return newParameters;
    }

    private String getParameterString(Object value)
    {
        String stringValue = null;

        // does the parameter exist
        if (value instanceof String)
        {
            stringValue = (String)value;
        }
        else if (value instanceof String[])
        {
            String[] temp = (String[])value;
            stringValue = temp[0];
        }

        // if the string value is not null
        if ((stringValue != null) && (stringValue.length() > 0))
        {
            // decode the parameter value
            stringValue = URLDecoder.decode(stringValue);
        }

        return stringValue;
    }

    private String getURLParameters(Hashtable pageParams)
        throws Exception
    {
        // create a buffer to hold the parameters
        StringBuffer sb = new StringBuffer();

        // iterate over the page parameters
        Iterator iter = pageParams.entrySet().iterator();
        while (iter.hasNext() == true)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();

            // extract the value
            Object v = entry.getValue();
            if (v instanceof String)
            {
                String value = (String)v;
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
            else if (v instanceof String[])
            {
                String[] values = (String[])v;
                sb.append(key);
                sb.append("=");
                sb.append(values[0]);
            }

            // append an ampersand after each parameter
            // except the last one
            if (iter.hasNext() == true)
            {
                sb.append("&");
            }
        }

        // return the URL parameters
        return sb.toString();
    }
}
