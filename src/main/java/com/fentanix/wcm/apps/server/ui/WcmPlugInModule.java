/*
 * Builds a page fragment that launches a client plug-in. Once per module, initialize gathers site
 * preferences, roles, archive and version lists, server credentials and connection-point data. On
 * each request, onStartPage captures request parameters, the session cookie, browser traits and
 * locale. render then writes every field as a JavaScript string variable through writevar, which
 * escapes each value. initialize must run before the first render because it fills the URLs,
 * archive lists and router lists that the output reads. All values live in instance fields, so
 * each step reads whatever the previous steps left there.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.AppletConfig;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.DefaultPrefsObjects;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.CBRSearchCompatibilityUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmWorkflowVersionHelper;

import filenet.pe.ceutils.ConnectionPoint;
import filenet.pe.ceutils.ConnectionPoints;
import filenet.vw.server.Configuration;
import filenet.vw.server.VWRMIRouterURL;
import filenet.vw.toolkit.utils.VWStringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Module whose state is built in two stages: configuration-wide in initialize and per-request in
 * onStartPage. render emits that state, and the setters supply configuration that has to be in
 * place before initialize runs.
 */
public class WcmPlugInModule extends WcmUiModule
{

    /** debug mode **/
    private static final boolean DEBUG_MODE = false;
    /** JAR file information from the download directory */
    private static final String MLA_JAR_FILE_NAME = "PEAuthoredNames.jar";
    /**
     * Version paired with the optional archive above; initialize appends both together so the
     * archive and version lists stay aligned entry for entry.
     */
    private static final String MLA_JAR_FILE_VERSION = "1.0.0.0";

    // new m_ prefix applied to all setable parameters
    private String m_appletClassName;
    /**
     * Comma-separated archive list. It starts from the setter or the applet configuration, then
     * grows in initialize with the optional archive and one file per registered palette.
     */
    private String m_jarArchiveValues;
    /**
     * Comma-separated versions, one per entry in m_jarArchiveValues. initialize rewrites each
     * entry to exactly four dot-separated parts.
     */
    private String m_jarVersionValues;
    /**
     * Set only by a case-insensitive "true" passed to setRetrieveRunningRoutersFlag; while false,
     * retrieveRunningRouters skips the connection-point lookup and uses only the fallbacks.
     */
    private boolean m_bRetrieveRunningRouters = false;

    // Message shown when the required Java runtime is missing.
    private static final WcmString noJava150Support = new WcmString(
            "server.WcmPlugInModule.noJava150Support", "Need Java 1.5.0 update 9 runtime support for the applet!");

    // Internal fields for launch applet specific things.
    private String m_filterObjectStores;
    /**
     * Router name parsed from the site connection point; stays the empty string when no connection
     * point is configured.
     */
    private String m_defaultRouterName;
    /**
     * m_routerNames, m_routerPorts, m_routerServiceNames and m_routerIsolatedRegions are parallel
     * ", "-separated lists built by retrieveRunningRouters, so the n-th entry of each describes
     * the same connection point.
     */
    private String m_routerNames;
    private String m_routerPorts;
    /**
     * Local host name, replaced by the host's IP address when the name contains an underscore.
     */
    private String m_routerHostName;
    private String m_routerServiceNames;
    private String m_routerIsolatedRegions;
    /**
     * Holds "JSESSIONID=<id>", optionally followed by "; JROUTE=<route>", and is rebuilt on every
     * onStartPage.
     */
    private String m_sessionId;
    private String m_authenticationToken;
    /**
     * Default that applies only until initialize overwrites it with the keep-alive interval from
     * the site preferences.
     */
    private String m_keepAliveInterval = "5";

    /**
     * Name of the applet configuration from which initialize reads the class name and both archive
     * lists; when null, whatever the setters supplied is kept.
     */
    protected String useAppletConfig = null;
    private String m_sessionTunnelURL;
    private String m_keepAliveURL;
    private String m_ceURI;
    /**
     * The three browser flags are set from the User-Agent header in onStartPage. They keep their
     * previous values when that header is absent or empty.
     */
    private boolean m_bMSIE = false;
    private boolean m_bMacintosh = false;
    private boolean m_bOpera = false;
    /**
     * Base path ending in "/", from which the keep-alive URL and the session tunnel URL are both
     * derived.
     */
    private String m_baseURL;
    /**
     * Site preferences XML, URL-encoded as UTF-8 so the whole document travels as a single
     * parameter value.
     */
    private String m_sitePreferences;
    private String m_defaultPrefsObjects;
    private String m_documentServerURL;
    /**
     * Role identifiers joined by "," with no space: a system role contributes its type, any other
     * role its name.
     */
    private String m_systemRoles;
    /**
     * ", "-separated names of the non-empty step palette files taken from all registered palettes,
     * in registration order.
     */
    private String m_stepPalettes;
    /**
     * Cookies of the current request as "name=value" pairs joined by ", ", or null when the
     * request carries none.
     */
    private String m_requestInformation;
    /**
     * Formatted as "language=<lang>,country=<country>", for example "language=en,country=US" for
     * an English, United States locale.
     */
    private String m_browserLocale;

    /**
     * The fields from here down to m_wobNum are page parameters read in onStartPage. Some are
     * label-decoded, and m_id may be replaced by a resolved document ID.
     */
    private String m_objectStoreName;
    private String m_objectType;
    private String m_id;
    private String m_vsId;
    private String m_workflowVersion;
    private String m_subject;
    private String m_attachmentId;
    private String m_propertyMap;
    private String m_queueName;
    private String m_wobNum;

    protected Locale m_locale;
    protected WcmNavigationDataProvider ndp;
    protected ObjectStoreAccessUtil osau;
    protected java.lang.String pe3ptJarVersion = null;
    protected java.lang.String psclientJarVersion = null;
    /**
     * Becomes true in onStartPage when the servlet context parameter equals "true" ignoring case;
     * nothing in this class sets it back to false.
     */
    private boolean m_cbrSearchTypePromptEnabled = false;
    /**
     * Checked in initialize only when the site preferences name a default object store; otherwise
     * it stays false.
     */
    private boolean m_isDefaultObjectStoreEnabledForVerity = false;
    /**
     * This flag is set to true if Cascade mode is supported.
     */
    private boolean m_isCascadeSupported = false;

    /**
     * Builds configuration-wide state in a fixed order. Applet configuration values come first,
     * then preferences, roles, and the optional archive and palette lists; version normalization,
     * credentials, URLs, object stores and routers follow, and super.initialize runs last. Most of
     * the first block sits in one try that only prints failures. An exception part-way through
     * therefore leaves the rest of that block's fields unset while the remainder of the method
     * still runs, and sitePrefs may then be null.
     */
    @Override
    public void initialize() throws Exception
    {
        String routerPort = null;
        WcmWorkplaceConfig config;
        WcmSitePrefs sitePrefs = null;

        WcmDataStore myDataStore = getDataStore();

        try
        {
            if (null != useAppletConfig)
            {
                // Loads the class name and archive lists from the named configuration before
                // anything is appended to them below, so the appended entries follow the
                // configured ones.
                setAppletClassName(AppletConfig.getValue("code", useAppletConfig));
                setJarArchiveValues(AppletConfig.getArchiveList(getController().getServletContext(), useAppletConfig));
                setJarVersionValues(AppletConfig.getArchiveVersionList(useAppletConfig));
            }

            m_locale = getController().getClientLocale();

            // initialize SitePrefs.
            config = WcmWorkplaceConfig.getInstance(getController());
            sitePrefs = config.getSitePrefs();
            String sitePrefsXML = sitePrefs.toXML();
            // initialize DefaultPrefsObjects.
            DefaultPrefsObjects defaultPrefsObjects = WcmWorkplaceConfig.getDefaultPrefsObjects();
            String defaultPrefsObjectXML = defaultPrefsObjects.toXML();
            WcmBootstrapPrefs bootstrapPrefs = WcmConfiguration.getBootstrapPrefs();

            // get system roles for the domain.
            AccessRoles roles = AccessRoles.getInstance(myDataStore);
            List systemRoles = roles.getRoleList();
            // Builds the role string: a system role of type A followed by a custom role named B
            // gives "A,B". The comma is added only when another role follows, so there is never a
            // trailing separator.
            StringBuffer sb = new StringBuffer(256);

            Iterator iterator = systemRoles.iterator();
            while (iterator.hasNext())
            {
                AccessRoles.Role role = (AccessRoles.Role) iterator.next();
                if (role.isSystemRole())
                {
                    sb.append(role.getType());
                }
                else
                {
                    sb.append(role.getName());
                }
                if (iterator.hasNext())
                {
                    sb.append(',');
                }
            }
            m_systemRoles = sb.toString();
            m_keepAliveInterval = String.valueOf(sitePrefs.getKeepAliveInterval());

            m_defaultRouterName = "";
            String conPoint = sitePrefs.getConnectionPoint();
            // Port and router name come from the configured connection point. With none
            // configured, routerPort stays null and the default router name stays empty, and both
            // are later passed to retrieveRunningRouters as fallbacks.
            if (conPoint != null && conPoint.length() > 0)
            {
                VWRMIRouterURL rmiRouterURL = new VWRMIRouterURL(conPoint);
                routerPort = Integer.toString(rmiRouterURL.getPort());
                m_defaultRouterName = rmiRouterURL.getRouter();
            }

            m_routerHostName = InetAddress.getLocalHost().getHostName();
            // Host names containing an underscore may not resolve,
            // so fall back to the IP address.
            if (m_routerHostName.indexOf("_") != -1)
            {
                m_routerHostName = InetAddress.getLocalHost().getHostAddress();
            }
            // Both XML documents are URL-encoded so each can be carried as one value in the script
            // variables and applet arguments.
            m_sitePreferences = URLEncoder.encode(sitePrefsXML, "UTF-8");
            m_defaultPrefsObjects = URLEncoder.encode(defaultPrefsObjectXML, "UTF-8");
            // Get the site based documentationServer location.
            m_documentServerURL = bootstrapPrefs.getDocumentationServer();

            try
            {
                // Resolves the web application's real directory so the optional archive under
                // download/ can be checked on disk. Any failure in this block is swallowed and
                // only skips adding that archive.
                String basePath = getController().getServletContext().getRealPath("/");
                if (basePath.endsWith(File.separator) == false)
                {
                    basePath += File.separator;
                }

                // Add the authored names archive if it has been deployed.
                String jarFilePath = basePath + "download/" + MLA_JAR_FILE_NAME;
                File jarFile = new File(jarFilePath);
                if (null != jarFile && true == jarFile.exists())
                {
                    if (null != m_jarArchiveValues && m_jarArchiveValues.length() > 0)
                    {
                        m_jarArchiveValues += ", " + MLA_JAR_FILE_NAME;
                    }
                    else
                    {
                        m_jarArchiveValues = MLA_JAR_FILE_NAME;
                    }

                    if (null != m_jarVersionValues && m_jarVersionValues.length() > 0)
                    {
                        m_jarVersionValues += ", " + MLA_JAR_FILE_VERSION;
                    }
                    else
                    {
                        m_jarVersionValues = MLA_JAR_FILE_VERSION;
                    }
                }
            }
            catch (Exception e)
            {
            }
            // Step through the registered palettes and add their archives
            // and versions to the list that the applet uses to load classes.
            List pallets = sitePrefs.getRegisteredPalettes();
            if (null != pallets)
            {
                for (int i = 0; i < pallets.size(); i++)
                {
                    WcmSitePrefs.Palette palette = (WcmSitePrefs.Palette) pallets.get(i);
                    if (null != palette)
                    {
                        // Each non-null palette adds exactly one archive and one version, keeping
                        // both lists aligned entry for entry.
                        if (null != m_jarArchiveValues && m_jarArchiveValues.length() > 0)
                        {
                            m_jarArchiveValues += ", " + palette.getFileName();
                        }
                        else
                        {
                            m_jarArchiveValues = palette.getFileName();
                        }

                        if (null != m_jarVersionValues && m_jarVersionValues.length() > 0)
                        {
                            m_jarVersionValues += ", " + palette.getFileVersion();
                        }
                        else
                        {
                            m_jarVersionValues = palette.getFileVersion();
                        }
                        // Finally capture the step palette files themselves
                        // for processing
                        // later on in the applet.
                        String files[] = palette.getFiles();
                        if (files != null && files.length > 0)
                        {
                            for (int j = 0; j < files.length; j++)
                            {
                                String paletteFileName = files[j];
                                if (null != paletteFileName && paletteFileName.length() > 0)
                                {
                                    // Null or empty file names are skipped and the rest are joined
                                    // with ", "; for example, files x and y give "x, y".
                                    if (null != m_stepPalettes && m_stepPalettes.length() > 0)
                                    {
                                        m_stepPalettes += ", " + files[j];
                                    }
                                    else
                                    {
                                        m_stepPalettes = files[j];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (null != m_jarVersionValues && m_jarVersionValues.length() > 0)
        {
            String[] versionStrings = parseString(m_jarVersionValues);
            if (null != versionStrings)
            {
                m_jarVersionValues = "";
                int nIndex = 0;
                for (nIndex = 0; nIndex < versionStrings.length; nIndex++)
                {
                    if (nIndex > 0)
                    {
                        // Not the first time through so add a comma
                        m_jarVersionValues += ",";
                    }

                    // Validate the jar version string
                    String version = validateVersion(versionStrings[nIndex]);
                    m_jarVersionValues += version;
                }
            }
        }

        // The credentials supply the token (the user ID) and the remote server URL. The URL is
        // normalized here, before retrieveRunningRouters uses it for the connection-point lookup.
        WcmServerCredentials serverCredentials = myDataStore.getServerCredentials();
        m_authenticationToken = serverCredentials.getUserId();
        m_ceURI = serverCredentials.getSession().getRemoteServerUrl();
        m_ceURI = Configuration.NormalizeCEURI(m_ceURI);

        // m_baseURL must be set before getSessionTunnelURL runs, because that method parses it.
        m_baseURL = getBasePath() + "/";
        m_sessionTunnelURL = getSessionTunnelURL();
        m_keepAliveURL = new String(m_baseURL + "keepAlive");

        // The navigation data provider is kept in ndp and shared with the ObjectStoreAccessUtil
        // that produces the filtered object store list.
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        osau = new ObjectStoreAccessUtil(getController(), ndp);

        List filterObjectStores = osau.getFilteredObjectStoreIDList();

        StringBuffer osList = new StringBuffer();
        // IDs are appended in list order. When the utility returns no list, the filter field stays
        // null and writeArgs omits it.
        if (filterObjectStores != null)
        {
            for (int i = 0; i < filterObjectStores.size(); i++)
                osList.append(((String) filterObjectStores.get(i)));

            this.m_filterObjectStores = osList.toString();
        }

        // Called only after m_ceURI and m_routerHostName are set, since the router lookup reads
        // m_ceURI.
        this.retrieveRunningRouters(this.m_routerHostName, routerPort, this.m_defaultRouterName);

        // Get cascade support
        m_isCascadeSupported = CBRSearchCompatibilityUtil.isCascadeSupported();

        // Determine whether the default object store is verity enabled,
        // only if specified.
        String defaultObjStoreName = sitePrefs != null ? sitePrefs.getDefaultObjectStoreName() : null;
        // sitePrefs is null here if its lookup threw above, in which case this check is skipped
        // and the flag stays false.
        if (defaultObjStoreName != null)
        {
            Session m_session = myDataStore.getServerCredentials().getSession();
            m_isDefaultObjectStoreEnabledForVerity = CBRSearchCompatibilityUtil.isObjectStoreEnabledForVerity(
                    m_session, defaultObjStoreName);
        }
        // The superclass initialization runs last, after every field this module renders has been
        // filled.
        super.initialize();
    }

    /**
     * Captures per-request state for the following render: page parameters, the session cookie,
     * the proxy route, browser type, all cookies and the locale. Because these are instance
     * fields, values from one request persist until the next call overwrites them.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WcmController controller = getController();

        m_objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter(("objectStoreName")));
        m_objectType = controller.getPageParameter("objectType");
        m_vsId = controller.getPageParameter("vsId");
        // The id parameter may also be one of two keywords. "current" and "release" are replaced
        // by the document ID of the current version or of the current major version for m_vsId in
        // m_objectStoreName; any other value passes through unchanged.
        m_id = controller.getPageParameter("id");
        // If id is current, retrieve the current docID.
        if (m_id != null && m_id.equals("current"))
        {
            WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class
                    .getName());
            m_id = adp.getCurrentVersionDocID(m_objectStoreName, m_vsId);
        }
        else
        {
            if (m_id != null && m_id.equals("release"))
            {
                WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class
                        .getName());
                m_id = adp.getCurrentMajorVersionDocID(m_objectStoreName, m_vsId);
            }
        }

        // The workflow version is decoded by the helper and then URL-encoded again before it is
        // stored for output.
        m_workflowVersion = WcmWorkflowVersionHelper.decode(controller.getPageParameter("workflowVersion"));
        m_workflowVersion = WcmEncodingUtil.encodeURL(m_workflowVersion);
        m_subject = WcmEncodingUtil.decodeLabel(controller.getPageParameter("subject"));
        m_attachmentId = WcmEncodingUtil.decodeLabel(controller.getPageParameter("attachmentId"));
        m_propertyMap = controller.getPageParameter("propertyMap");
        m_queueName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("queueName"));
        m_wobNum = controller.getPageParameter("wobNum");

        // get the cookie information
        Cookie[] reqCookies = request.getCookies();
        // Reset first so a session ID from an earlier request is never reused. The loop stops at
        // the first JSESSIONID cookie, and if that cookie's value is null the field stays null so
        // the fallback below applies.
        m_sessionId = null;
        if (reqCookies != null)
        {
            String name;
            for (int i = 0; i < reqCookies.length; i++)
            {
                name = reqCookies[i].getName();
                if ((name != null) && (name.compareTo("JSESSIONID") == 0))
                {
                    String sessionId = reqCookies[i].getValue();
                    if (sessionId != null)
                    {
                        m_sessionId = "JSESSIONID=" + sessionId;
                    }
                    break;
                }
            }
        }

        // If there was no cookie, use the requested session id
        if (m_sessionId == null)
            m_sessionId = "JSESSIONID=" + request.getRequestedSessionId();

        // If we were sent a JROUTE header (assigned by the proxy), append it to
        // the session id
        Enumeration e = request.getHeaderNames();
        String name;
        // Header names are matched exactly against "proxy-jroute". The route is appended once,
        // giving for example "JSESSIONID=abc; JROUTE=r1".
        while (e.hasMoreElements())
        {
            name = (String) e.nextElement();
            if ((name != null) && (name.compareTo("proxy-jroute") == 0))
            {
                String jRoute = request.getHeader(name);
                if (jRoute != null)
                    m_sessionId += "; JROUTE=" + jRoute;
                break;
            }
        }

        // Determine browser type.
        String header = request.getHeader("User-Agent");
        if (header != null && header.length() > 0)
        {
            m_bMSIE = header.indexOf("MSIE") != -1 ? true : false;
            // Macintosh is detected by either "Macintosh" or "Mac_" appearing anywhere in the
            // agent string.
            m_bMacintosh = header.indexOf("Macintosh") != -1 || header.indexOf("Mac_") != -1 ? true : false;
            m_bOpera = header.indexOf("Opera") != -1 ? true : false;
        }
        // Get any request information that we can pass into the
        // applet e.g. authentication cookie.
        this.m_requestInformation = this.getRequestInformation(request);

        Locale browserLocale = controller.getClientLocale();
        // When the client locale is null, the previous m_browserLocale stays in place.
        if (browserLocale != null)
        {
            m_browserLocale = "language=" + browserLocale.getLanguage() + "," + "country=" + browserLocale.getCountry();
        }

        // Check whether CBR prompt is enabled.
        String cbrSearchTypePromptEnabledString = request.getSession().getServletContext().getInitParameter(
                "cbrSearchTypePromptEnabled");
        if (cbrSearchTypePromptEnabledString != null && cbrSearchTypePromptEnabledString.equalsIgnoreCase("true"))
        {
            m_cbrSearchTypePromptEnabled = true;
        }
    }

    /**
     * Writes one JavaScript declaration; for example, varname x and value it's give "  var x
     * ='it\'s';". Null and empty values both become ''. Every non-empty value passes through
     * escapeScriptString so it cannot end the string literal early.
     */
    public void writevar(Writer writer, String varname, String value) throws IOException
    {
        if (value == null || value.length() == 0)
        {
            writer.write("  var " + varname + " ='';\n");
        }
        else
        {
            writer.write("  var " + varname + " =" + "'" + escapeScriptString(value) + "'" + ";\n");
        }
    }

    // Escape a value for use inside a JavaScript string literal.
    private static String escapeScriptString(String value)
    {
        StringBuffer sb = new StringBuffer(value.length() + 16);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
                    {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int p = hex.length(); p < 4; p++)
                        {
                            sb.append('0');
                        }
                        sb.append(hex);
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Emits a script include for the helper script under m_baseURL, then one variable per field,
     * then the call to plugInUserControl, so every variable is declared before that call runs.
     * Booleans are written directly as the quoted strings 'true' or 'false', not through writevar.
     * The version value from AppletConfig near the end is written the same way.
     */
    public void render(Writer writer) throws Exception
    {
        writer.write("\n");

        // Import the applet/plugin-related javascript functions.
        writer.write(" <script  src='" + m_baseURL + "js/FnRenderPlugIn.js'></script> \n");

        writer.write("<script>\n ");
        writevar(writer, "m_appletClassName", m_appletClassName);

        writevar(writer, "m_attachmentId", m_attachmentId);

        writevar(writer, "m_authenticationToken", m_authenticationToken);
        writevar(writer, "m_baseURL", m_baseURL);
        writevar(writer, "m_browserLocale", m_browserLocale);
        writer.write("  var m_bMacintosh  =" + "'" + m_bMacintosh + "';\n");
        writer.write("  var m_bMSIE  =" + "'" + m_bMSIE + "';\n");
        writer.write("  var m_bOpera  =" + "'" + m_bOpera + "';\n");

        writevar(writer, "m_documentServerURL", m_documentServerURL);
        writevar(writer, "m_defaultPrefsObjects", m_defaultPrefsObjects);
        writevar(writer, "m_defaultRouterName", m_defaultRouterName);
        writevar(writer, "m_filterObjectStores", m_filterObjectStores);
        writevar(writer, "m_id", m_id);
        writevar(writer, "m_jarArchiveValues", m_jarArchiveValues);
        writevar(writer, "m_jarVersionValues", m_jarVersionValues);
        writevar(writer, "m_keepAliveInterval", m_keepAliveInterval);
        writevar(writer, "m_keepAliveURL", m_keepAliveURL);
        writevar(writer, "m_objectStoreName", m_objectStoreName);
        writevar(writer, "m_objectType", m_objectType);
        writevar(writer, "m_propertyMap", m_propertyMap);
        writevar(writer, "m_requestInformation", m_requestInformation);
        writevar(writer, "m_routerHostName", m_routerHostName);
        writevar(writer, "m_routerIsolatedRegions", m_routerIsolatedRegions);
        writevar(writer, "m_routerNames", m_routerNames);
        writevar(writer, "m_routerPorts", m_routerPorts);
        writevar(writer, "m_routerServiceNames", m_routerServiceNames);
        writevar(writer, "m_sessionId", m_sessionId);
        writevar(writer, "m_sessionTunnelURL", m_sessionTunnelURL);
        writevar(writer, "m_sitePreferences", m_sitePreferences);
        writevar(writer, "m_defaultPrefsObjects", m_defaultPrefsObjects);
        writevar(writer, "m_stepPalettes", m_stepPalettes);
        // The message text comes from the WcmString's toString and is escaped like any other
        // value.
        writevar(writer, "m_strNoJavaSupport", noJava150Support.toString());
        writevar(writer, "m_subject", m_subject);
        writevar(writer, "m_systemRoles", m_systemRoles);
        writevar(writer, "m_queueName", m_queueName);
        writevar(writer, "m_wobNum", m_wobNum);
        writevar(writer, "m_workflowVersion", m_workflowVersion);
        writevar(writer, "m_objectType", m_objectType);
        writevar(writer, "m_vsId", m_vsId);
        writevar(writer, "m_workflowVersion", m_workflowVersion);
        // The installer path is the base path with the configured JRE location appended.
        writevar(writer, "m_jreInstaller", getBasePath() + AppletConfig.getJre());

        writer.write("  var m_cbrSearchTypePromptEnabled = '" + m_cbrSearchTypePromptEnabled + "';\n");
        writer.write("  var m_isCascadeSupported = '" + m_isCascadeSupported + "';\n");
        writer.write("  var m_isDefaultObjectStoreEnabledForVerity = '" + m_isDefaultObjectStoreEnabledForVerity
                + "';\n");
        // component version and auto update
        writer.write("  var m_jaceVersion = '" + AppletConfig.getJaceVersion() + "';\n");

        writer.write(" plugInUserControl();  \n  ");
        writer.write("</script> \n ");
    }

    /**
     * Names the applet configuration that initialize reads; it must be set before initialize to
     * have any effect.
     */
    public void setUseAppletConfig(String useAppletConfig)
    {
        this.useAppletConfig = useAppletConfig;
    }

    public void setAppletClassName(String appletClassName)
    {
        m_appletClassName = appletClassName;
    }

    /**
     * Values set through this and the neighbouring setters are replaced in initialize when a
     * configuration name is set. The archive and version lists are then appended to there.
     */
    public void setJarArchiveValues(String jarArchiveValues)
    {
        m_jarArchiveValues = jarArchiveValues;
    }

    public void setJarVersionValues(String jarVersionValues)
    {
        m_jarVersionValues = jarVersionValues;
    }

    /**
     * Only a case-insensitive "true" enables the lookup. Null or any other text leaves the current
     * setting unchanged, so a flag once enabled is not turned off here.
     */
    public void setRetrieveRunningRoutersFlag(String retrieveRunningRoutersFlag)
    {
        if (null != retrieveRunningRoutersFlag)
        {
            if (0 == retrieveRunningRoutersFlag.compareToIgnoreCase("true"))
            {
                this.m_bRetrieveRunningRouters = true;
            }
        }
    }

    // Write the applet args in form needed by either the applet or param tags
    private void writeArgs(Writer writer, boolean isParam) throws Exception
    {
        // Writes each optional argument only when its field is non-null, non-empty and not the
        // text "null" in any case. webApp and the session, token, keep-alive, URL and preference
        // arguments are written unconditionally. isParam selects PARAM tags or name='value' lines
        // through writeArg. Argument names differ from field names; for example, m_vsId is written
        // as docId and m_id as version.
        if (this.m_filterObjectStores != null && this.m_filterObjectStores.length() != 0
                && !this.m_filterObjectStores.equalsIgnoreCase("null"))
        {
            writeArg(writer, "filteredObjectStoreList", this.m_filterObjectStores, isParam);
        }

        if (this.m_defaultRouterName != null && this.m_defaultRouterName.length() != 0
                && !this.m_defaultRouterName.equalsIgnoreCase("null"))
        {
            writeArg(writer, "defaultRouter", this.m_defaultRouterName, isParam);
        }

        if (this.m_routerNames != null && this.m_routerNames.length() != 0
                && !this.m_routerNames.equalsIgnoreCase("null"))
        {
            writeArg(writer, "routerNames", this.m_routerNames, isParam);
        }

        if (this.m_routerPorts != null && this.m_routerPorts.length() != 0
                && !this.m_routerPorts.equalsIgnoreCase("null"))
        {
            writeArg(writer, "routerPorts", this.m_routerPorts, isParam);
        }

        if (this.m_routerHostName != null && this.m_routerHostName.length() != 0
                && !this.m_routerHostName.equalsIgnoreCase("null"))
        {
            writeArg(writer, "routerHostName", this.m_routerHostName, isParam);
        }

        if (this.m_routerServiceNames != null && this.m_routerServiceNames.length() != 0
                && !this.m_routerServiceNames.equalsIgnoreCase("null"))
        {
            writeArg(writer, "routerServiceNames", this.m_routerServiceNames, isParam);
        }

        if (this.m_routerIsolatedRegions != null && this.m_routerIsolatedRegions.length() != 0
                && !this.m_routerIsolatedRegions.equalsIgnoreCase("null"))
        {
            writeArg(writer, "routerIsolatedRegions", this.m_routerIsolatedRegions, isParam);
        }

        if (this.m_objectStoreName != null && this.m_objectStoreName.length() != 0
                && !this.m_objectStoreName.equalsIgnoreCase("null"))
        {
            writeArg(writer, "library", this.m_objectStoreName, isParam);
        }

        if (this.m_objectType != null && this.m_objectType.length() != 0
                && !this.m_objectType.equalsIgnoreCase("null"))
        {
            writeArg(writer, "docType", this.m_objectType, isParam);
        }

        if (this.m_vsId != null && this.m_vsId.length() != 0 && !this.m_vsId.equalsIgnoreCase("null"))
        {
            writeArg(writer, "docId", this.m_vsId, isParam);
        }

        if (this.m_id != null && this.m_id.length() != 0 && !this.m_id.equalsIgnoreCase("null"))
        {
            writeArg(writer, "version", this.m_id, isParam);
        }

        if (this.m_workflowVersion != null && this.m_workflowVersion.length() != 0
                && !this.m_workflowVersion.equalsIgnoreCase("null"))
        {
            writeArg(writer, "workflowDefinitionDocID", this.m_workflowVersion, isParam);
        }

        if (this.m_subject != null && this.m_subject.length() != 0 && !this.m_subject.equalsIgnoreCase("null"))
        {
            writeArg(writer, "subject", this.m_subject, isParam);
        }

        if (this.m_attachmentId != null && this.m_attachmentId.length() != 0
                && !this.m_attachmentId.equalsIgnoreCase("null"))
        {
            writeArg(writer, "mainAttachmentDocID", this.m_attachmentId, isParam);
        }

        if (this.m_propertyMap != null && this.m_propertyMap.length() != 0
                && !this.m_propertyMap.equalsIgnoreCase("null"))
        {
            writeArg(writer, "propertyMap", this.m_propertyMap, isParam);
        }

        if (this.m_queueName != null && this.m_queueName.length() != 0 && !this.m_queueName.equalsIgnoreCase("null"))
        {
            writeArg(writer, "queueName", this.m_queueName, isParam);
        }

        if (this.m_wobNum != null && this.m_wobNum.length() != 0 && !this.m_wobNum.equalsIgnoreCase("null"))
        {
            writeArg(writer, "wobNumber", this.m_wobNum, isParam);
        }
        // WebApp type for Filenet, used by applet.
        writeArg(writer, "webApp", "WORKPLACE", isParam);
        writeArg(writer, "sessionId", this.m_sessionId, isParam);
        writeArg(writer, "token", this.m_authenticationToken, isParam);
        writeArg(writer, "keepAlive", this.m_keepAliveInterval, isParam);
        writeArg(writer, "keepAliveURL", this.m_keepAliveURL, isParam);
        writeArg(writer, "sessionTunnelURL", this.m_sessionTunnelURL, isParam);
        writeArg(writer, "baseURL", this.m_baseURL, isParam);
        writeArg(writer, "ceURI", this.m_ceURI, isParam);
        writeArg(writer, "sitePreferences", this.m_sitePreferences, isParam);
        writeArg(writer, "defaultPrefsObjects", this.m_defaultPrefsObjects, isParam);
        if (this.m_systemRoles != null && this.m_systemRoles.length() != 0
                && !this.m_systemRoles.equalsIgnoreCase("null"))
        {
            writeArg(writer, "systemRoles", this.m_systemRoles, isParam);
        }
        if (this.m_stepPalettes != null && this.m_stepPalettes.length() != 0
                && !this.m_stepPalettes.equalsIgnoreCase("null"))
        {
            writeArg(writer, "step_palettes", this.m_stepPalettes, isParam);
        }
        if (this.m_documentServerURL != null && this.m_documentServerURL.length() != 0
                && !this.m_documentServerURL.equalsIgnoreCase("null"))
        {
            writeArg(writer, "documentServerURL", this.m_documentServerURL, isParam);
        }
        if (this.m_requestInformation != null && this.m_requestInformation.length() != 0
                && !this.m_requestInformation.equalsIgnoreCase("null"))
        {
            writeArg(writer, "requestInformation", this.m_requestInformation, isParam);
        }
        if (this.m_browserLocale != null && this.m_browserLocale.length() != 0
                && !this.m_browserLocale.equalsIgnoreCase("null"))
        {
            writeArg(writer, "browserLocale", this.m_browserLocale, isParam);
        }
    }

    // Write a single arg
    private void writeArg(Writer writer, String name, String value, boolean isParam) throws Exception
    {
        // Example: name docId and value 42 give "  <PARAM NAME='docId' VALUE='42'>" when isParam
        // is true, or "    docId='42'" otherwise. The value is written exactly as given.
        if (isParam)
        {
            writer.write("  <PARAM NAME='" + name + "' VALUE='" + value + "'>\n");
        }
        else
        {
            writer.write("    " + name + "='" + value + "'" + "\n");
        }
    }

    /**
     * Retrieve the connection points that can be used by the applet.
     *
     * This method is not localizable since the properties are used only inside applets.
     */
    private void retrieveRunningRouters(String hostName, String routerPort, String defaultRouterName)
    {
        // Builds the parallel router lists with the default router first. The first pass copies
        // only the first connection point whose trimmed name compares equal (result 0) to
        // defaultRouterName; the second pass appends every other point. Example: points A, B and C
        // with default B give names "B, A, C", with ports, DNS names and region numbers in the
        // same order. When the lookup is disabled or returns nothing, names and ports fall back to
        // the default router and its port.
        try
        {
            // Retrieve all applicable connection points if needed.
            if (true == m_bRetrieveRunningRouters)
            {
                // first retrieve all connection points (even if default)
                ConnectionPoint[] cpList = ConnectionPoints.GetConnectionPoints(m_ceURI, null, null);
                if (null != cpList && cpList.length > 0)
                {
                    // Next need to grab the default router
                    for (int i = 0; i < cpList.length; i++)
                    {
                        // Compare with specified router
                        if (0 == VWStringUtils.compare(cpList[i].Name.trim(), defaultRouterName))
                        {
                            // Add this first on the list
                            this.m_routerNames = cpList[i].Name.trim();
                            this.m_routerPorts = Integer.toString(cpList[i].BrokerPort);
                            this.m_routerServiceNames = cpList[i].DNSName.trim();
                            this.m_routerIsolatedRegions = Integer.toString(cpList[i].IsolatedRegionNumber);
                            break;
                        }
                    }

                    // Now append the remaining connection points
                    if (cpList.length > 0)
                    {
                        for (int i = 0; i < cpList.length; i++)
                        {
                            if (0 != VWStringUtils.compare(cpList[i].Name.trim(), defaultRouterName))
                            {
                                if (null == this.m_routerNames)
                                {
                                    this.m_routerNames = cpList[i].Name.trim();
                                    this.m_routerPorts = Integer.toString(cpList[i].BrokerPort);
                                    this.m_routerServiceNames = cpList[i].DNSName.trim();
                                    this.m_routerIsolatedRegions = Integer.toString(cpList[i].IsolatedRegionNumber);
                                }
                                else
                                {

                                    this.m_routerNames += ", " + cpList[i].Name.trim();
                                    this.m_routerPorts += ", " + Integer.toString(cpList[i].BrokerPort);
                                    this.m_routerServiceNames += ", " + cpList[i].DNSName.trim();
                                    this.m_routerIsolatedRegions += ", " + Integer.toString(cpList[i].IsolatedRegionNumber);
                                }
                            }
                        }
                    }
                }
            }

            // No router loaded add at least the current
            if (null == this.m_routerNames)
            {
                // The two fallbacks are independent. With routerPort null from initialize,
                // m_routerPorts remains null after this step, while service names and regions are
                // set only by the lookup.
                this.m_routerNames = defaultRouterName;
            }

            if (null == this.m_routerPorts)
            {
                this.m_routerPorts = routerPort;
            }
        }
        catch (Exception parseE)
        {
            // An exception prints its trace and keeps whatever lists were built so far, possibly
            // before the fallbacks above are applied.
            parseE.printStackTrace();
        }
    }

    /**
     * Parse a comma separated string into substrings.
     * 
     * @param sourceStr
     *            source string
     * @return String[] an array of sub strings.
     */
    private String[] parseString(String sourceStr)
    {
        // Splits on every comma and keeps each piece as it is, spaces included. "a, b" gives "a"
        // and " b", "a,,b" keeps the empty middle piece, and a trailing comma adds nothing.
        // Returns null for null or empty input, so callers check the result before using it.
        try
        {
            if (null != sourceStr && sourceStr.length() != 0)
            {
                int nIndex = 0;
                String subStr = "";
                Vector items = new Vector();
                while (-1 != (nIndex = sourceStr.indexOf(',')))
                {
                    // get sub string before delimiter
                    subStr = sourceStr.substring(0, nIndex);

                    // add to vector
                    items.addElement(subStr);

                    // move start to end of delimiter
                    sourceStr = sourceStr.substring(nIndex + 1);
                }

                // pick up remaining string
                if (sourceStr.length() > 0)
                {
                    items.addElement(sourceStr);
                }

                // copy to an array of String.
                if (!items.isEmpty())
                {
                    String[] sa = new String[items.size()];
                    items.copyInto(sa);
                    return sa;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Build a valid version string for the JAR file that is composed of 4 numbers separated by periods.
     * 
     * @param versionString
     *            version String of the applet archive (JAR file)
     * @return String valid version string.
     */
    private String validateVersion(String versionString)
    {
        try
        {
            if (null != versionString && versionString.length() > 0)
            {
                Vector vec = new Vector();

                // parse version string by "." delimiter first.
                StringTokenizer tok = new StringTokenizer(versionString, ".");

                while (tok.hasMoreTokens())
                {
                    // get sub version String.
                    String s = tok.nextToken();
                    // add each sub String to vector.
                    vec.addElement(s);
                }

                // add valid "aaa" version number if it's less than the valid version number.
                while (vec.size() < 4) // valid versionstring number is 4
                {
                    vec.addElement("aaa");
                }

                // remove the second last version number if the original
                // version string has more than the valid version number.
                while (vec.size() > 4) // valid versionstring number is 4
                {
                    vec.removeElementAt(vec.size() - 2); // remove the second
                    // last version
                }

                String validVersionStr = "";
                for (int nIndex = 0; nIndex < vec.size(); nIndex++)
                {
                    if (nIndex > 0)
                    {
                        validVersionStr += ".";
                    }
                    validVersionStr += (String) vec.elementAt(nIndex);
                }
                return validVersionStr;
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get URL of session tunnel servlet based on the base URL.
     * 
     * @return a <code>String</code> value defining the URL of the session tunnel servlet.
     */
    private String getSessionTunnelURL() throws Exception
    {
        URL parsedURL = new URL(m_baseURL);
        String protocol = parsedURL.getProtocol();
        int port = parsedURL.getPort();

        StringBuffer tunnelURL = new StringBuffer(protocol);
        tunnelURL.append("://").append(parsedURL.getHost());
        if (port >= 0)
            tunnelURL.append(":").append(port);

        tunnelURL.append("/").append(parsedURL.getPath().substring(1));

        return WcmStringEditor.catPathParts(tunnelURL.toString(), "ceTunnel", "/");
    }

    /**
     * Get any request information in String form which will be appended to the applet parameter. To start we just
     * extract any cookie settings
     * 
     * @return a <code>String</code> value defining the request information.
     */
    private String getRequestInformation(HttpServletRequest request)
    {
        // Joins every cookie as "name=value" with ", ", for example "a=1, b=2". The first cookie
        // starts the string, so later appends never build on a null value. Returns null when the
        // request carries no cookies.
        String requestInformation = null;
        // get the cookie information
        Cookie[] reqCookies = request.getCookies();
        if (reqCookies != null)
        {
            for (int i = 0; i < reqCookies.length; i++)
            {
                if (i > 0)
                {
                    requestInformation += ", " + reqCookies[i].getName() + "=" + reqCookies[i].getValue();
                }
                else
                {
                    requestInformation = reqCookies[i].getName() + "=" + reqCookies[i].getValue();
                }
            }
        }
        return requestInformation;
    }
}
