/*
 * Loads security plugins listed in the web application's SecurityFilter.xml and checks every
 * request against them before passing it on. init reads the file, creates each plugin by
 * reflection from its class name, gives it an id and its configuration block, and stores it in
 * pluginList; any failure aborts filter startup with a ServletException. doFilter runs the plugins
 * once per request, in configured order, and throws on the first parameter a plugin rejects.
 */
package com.fentanix.ae.toolkit.server.servlet.filter;

import com.fentanix.ae.toolkit.server.util.credentials.AuthenticationUtil;
import com.fentanix.ae.toolkit.server.util.security.SecurityPlugin;
import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This class implements a servlet filter that enforces security policies implemented by the installed security plugins.
 */
public class SecurityPluginFilter implements Filter
{
    private static final ApplicationLogger loggerImpl =
        new ApplicationLogger(SecurityPluginFilter.class);
    private static final WcmString invalidXml =
        new WcmString("toolkit.SecurityPluginFilter.invalidXml","A valid SecurityFilter.xml file was not found. Reason: {0}");
    private static final WcmString invalidPlugin =
        new WcmString("toolkit.SecurityPluginFilter.invalidPlugin","The security plugin \"{0}\" was not found or could not be loaded.");
    private static final WcmString noPluginResult =
        new WcmString("toolkit.SecurityPluginFilter.noPluginResult","The security plugin \"{0}\" did not return an initialization result.");
    private static final WcmString pluginInitFailure =
        new WcmString("toolkit.SecurityPluginFilter.pluginInitFailure","The security plugin \"{0}\" was unable to initialize itself. Reason: {1}");
    private static final WcmString invalidParameterValue = 
        new WcmString("toolkit.SecurityPluginFilter.invalidParameterValueCaught","The {0} parameter has an invalid value. Caught by {1}.");
    private static final WcmString invalidParameterValueExc = 
        new WcmString("toolkit.SecurityPluginFilter.invalidParameterValueExc","The {0} parameter has an invalid value.");
    
    /**
     * Plugins in the order they appear in the XML, filled by init and read by doFilter, so that
     * order is also the order of checks.
     */
    private List pluginList;

    public void init(FilterConfig filterConfig) throws ServletException
    {
        WcmPrefsObject securityXml = null;
        SecurityPlugin curr = null;
        try {
            // Any load failure is printed to stderr in the default locale and stops initialization
            // of the filter.
            securityXml = WcmPrefsObject.loadPreferences(filterConfig.getServletContext().getResourceAsStream("/WEB-INF/SecurityFilter.xml"));
        }
        catch (Exception exc) {
            System.err.println(invalidXml.toString(Locale.getDefault(),exc.getMessage()));
            throw new ServletException(exc);
        }
        if (securityXml != null) {
            // Each entry is read as a prefs object carrying className, an optional id and a
            // configuration block.
            List pluginObjectList = securityXml.getList("plugins");
            pluginList = new ArrayList();
            Iterator itr = pluginObjectList.iterator();
            while (itr.hasNext()) {
                WcmPrefsObject pluginRef = (WcmPrefsObject) itr.next();
                String className = pluginRef.getString("className");
                String id = pluginRef.getString("id");
                // An entry with className set but no id uses the class name as its id, which
                // doFilter later puts in the log message.
                if (id == null) {
                    id = className;
                }
                WcmPrefsObject configInfo = (WcmPrefsObject) pluginRef.get("configuration");
                try {
                    // The class needs a public no-argument constructor; a reflection error or a
                    // class that is not a SecurityPlugin (ClassCastException) ends init.
                    curr = (SecurityPlugin) Class.forName(className).newInstance();
                }
                catch (Exception exc) {
                    System.err.println(invalidPlugin.toString(Locale.getDefault(),className));
                    throw new ServletException(exc);
                }
                curr.setId(id);
                try {
                    // A null result from loadConfig counts as a failure; the ServletException
                    // thrown here is caught by the handler below and wrapped again.
                    if (curr == null || curr.loadConfig(configInfo) == null) {
                        String message = noPluginResult.toString(Locale.getDefault(),className);
                        System.err.println(message);
                        throw new ServletException(message);
                    }
                }
                catch (Exception exc) {
                    System.err.println(pluginInitFailure.toString(Locale.getDefault(),className,exc.getMessage()));
                    throw new ServletException(exc);
                }
                // A plugin is added only after its configuration loaded and returned a result.
                pluginList.add(curr);
            }
        }
    }

    public void doFilter(ServletRequest servletRequest,ServletResponse servletResponse,FilterChain filterChain) throws IOException, ServletException
    {
        String thisClassName = SecurityPluginFilter.class.getName();
        // The attribute keyed by this class name marks the request as checked, so if the same
        // request passes through this filter again the plugins are skipped but the chain still
        // continues.
        if (servletRequest.getAttribute(thisClassName) == null) {
            servletRequest.setAttribute(thisClassName,Boolean.TRUE);
            // For a non-HTTP request this is null, and that null is what the plugins receive.
            HttpServletRequest request = AuthenticationUtil.getHttpServletRequest(servletRequest);
            Iterator itr = pluginList.iterator();
            while (itr.hasNext()) {
                SecurityPlugin curr = (SecurityPlugin) itr.next();
                String badParam = curr.findBadParameter(request);
                // The first plugin that reports a parameter stops the loop; later plugins are not
                // asked.
                if (badParam != null) {
                    // The logged text uses the client's locale and names the plugin id, while the
                    // thrown message below names only the parameter.
                    String message = invalidParameterValue.toString(WcmStringResources.getClientLocale(request),badParam,curr.getId());
                    loggerImpl.info(message);
                    message = invalidParameterValueExc.toString(WcmStringResources.getClientLocale(request),badParam);
                    throw new ServletException(message);
                }
            }
        }
        // Reached both for newly checked and already marked requests, but not when a plugin
        // rejects a parameter.
        filterChain.doFilter(servletRequest,servletResponse);
    }

    public void destroy() { }

}
