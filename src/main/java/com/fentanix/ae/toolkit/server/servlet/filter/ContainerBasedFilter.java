package com.fentanix.ae.toolkit.server.servlet.filter;

import com.fentanix.ae.toolkit.server.util.credentials.AuthenticationUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmStringResources;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
* This filter is used with applications that rely on container-based
* authentication.
*
* When credentials are required and the container has authenticated the
* user, this filter sets the credentials for the request to the container
* authenticated user and the useJAAS logon option.
*
* If no user principal is available and challengeProxyEnabled is true, this
* filter redirects to the challenge proxy specified by challengeProxyURI,
* passing the original request URL as the returnUrl parameter.
*
* If SSO proxy values are configured, requests of authenticated users are
* wrapped so that context path, host and port reflect the proxy.
*/
public class ContainerBasedFilter implements Filter
{   
    public static final WcmString incompleteConfiguration =
        new WcmString("toolkit.ContainerBasedFilter.incompleteConfiguration",
                 "ContainerBasedFilter is missing configuration parameter: {0}");
    
    public static final String  CHALLENGE_PROXY_ENABLED  =
                                                          "challengeProxyEnabled";
    public static final String  CHALLENGE_PROXY_URI_KEY  =
                                                          "challengeProxyURI";
    public static final String  PERIMETER_CHALLENGE_MODE_KEY =
                                                          "perimeterChallengeMode";
    
    public static final String  SSO_PROXY_CONTEXT_PATH   = "ssoProxyContextPath";
    public static final String  SSO_PROXY_HOST           = "ssoProxyHost";
    public static final String  SSO_PROXY_SSL_PORT       = "ssoProxySSLPort";
    public static final String  SSO_PROXY_PORT           = "ssoProxyPort";

    protected static Boolean challengeProxyEnabled = null;
    protected static String  challengeProxyURI = null;
    protected static Boolean perimeterChallengeMode = null;

    protected static Map jaasMap = null;
    
    protected static String ssoProxyContextPath = null;
    protected static String ssoProxyHost = null;
    protected static String ssoProxySSLPort = null;
    protected static String ssoProxyPort = null;
    
    private static String  execKey = getClassForName
        ("com.fentanix.ae.toolkit.server.servlet.filter.ContainerBasedFilter").getName() + ".exec";
    
    private void configureJAASMap()
    {
        Map temporaryMap = new HashMap();
        
        temporaryMap.put("a15e6584-cd9d-4125-8e49-95f4cee6a6a4", Boolean.TRUE);
        temporaryMap.put("e50aa123-3df2-4c56-949a-a6964560193c", perimeterChallengeMode);
        temporaryMap.put("4e927148-38b4-4bcd-b146-487834a22984", Boolean.FALSE);
        
        jaasMap = Collections.unmodifiableMap(temporaryMap);
    }
    
    private Boolean getInitParameterBoolean(FilterConfig filterConfig, 
                                            String key, 
                                            Boolean defaultValue)
    {
        Boolean value;
        String initValue = filterConfig.getInitParameter(key);
        
        if (initValue != null)
        {
            value = Boolean.valueOf(initValue);
        }
        else
        {
            value = defaultValue;
        }
        
        return value;
    }
    
    private String getSSOProxyParameter(FilterConfig filterConfig, String key)
    {
        String value = null;
        String initValue = filterConfig.getInitParameter(key);
        
        if (initValue != null && initValue.length() > 0)
        {
            value = initValue;
        }
        
        return value;
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException
    {
        challengeProxyEnabled = getInitParameterBoolean(filterConfig, 
                                                        CHALLENGE_PROXY_ENABLED, 
                                                        Boolean.TRUE);
        challengeProxyURI = filterConfig.getInitParameter(CHALLENGE_PROXY_URI_KEY);
        perimeterChallengeMode = getInitParameterBoolean(filterConfig, 
                                                         PERIMETER_CHALLENGE_MODE_KEY, 
                                                         Boolean.FALSE);
        
        ssoProxyContextPath = getSSOProxyParameter(filterConfig, SSO_PROXY_CONTEXT_PATH);
        ssoProxyHost = getSSOProxyParameter(filterConfig, SSO_PROXY_HOST);
        ssoProxySSLPort = getSSOProxyParameter(filterConfig, SSO_PROXY_SSL_PORT);
        ssoProxyPort = getSSOProxyParameter(filterConfig, SSO_PROXY_PORT);
        
        configureJAASMap();
    }
        
    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
                         FilterChain chain) throws IOException, ServletException
    {
        // check if this filter has already run for this request
        if (request.getAttribute(execKey) != null)
        {
            chain.doFilter(request, response);
        }
        else
        {
            request.setAttribute(execKey, Boolean.TRUE);
            boolean chainContinue = true;
            
            // get HttpServletRequest from ServletRequest (if possible)
            HttpServletRequest httpRequest = AuthenticationUtil.getHttpServletRequest(request);
            
            // determine if container authentication has occurred
            Principal userPrincipal = httpRequest.getUserPrincipal();
            
            // ask AuthenticationUtil if this request needs credentials
            if (AuthenticationUtil.credentialsRequired(request))
            {
                if ((userPrincipal == null) && challengeProxyEnabled)
                {
                    // no authenticated user, send request to challenge proxy
                    HttpServletResponse httpResponse = 
                        AuthenticationUtil.getHttpServletResponse(response);
                    sendUserChallenge(httpRequest, httpResponse);
                    chainContinue = false;
                }
                else
                {
                    // set logon credentials from the container user
                    String userId = httpRequest.getRemoteUser();
                    AuthenticationUtil.setCredentials(request, userId, "useJAAS", userId, 
                        new HashMap(jaasMap), false);
                }
            }
            
            if (chainContinue)
            {
                // check if request has already been proxied
                Boolean proxyExecuted = (Boolean)
                    httpRequest.getAttribute(getClassForName
                    ("com.fentanix.ae.toolkit.server.servlet.filter.ContainerBasedFilter").getName());
                
                // Wrap only if user is logged in, not already proxied, and proxy values are set
                if ((userPrincipal != null) && 
                    ((proxyExecuted == null) || !proxyExecuted) &&
                    (ssoProxyContextPath != null || ssoProxyHost != null || 
                     ssoProxySSLPort != null || ssoProxyPort != null))
                {
                    request = new ProxyRequestWrapper(httpRequest);
                    
                    // Flag this request as being proxied
                    httpRequest.setAttribute(getClassForName
                    ("com.fentanix.ae.toolkit.server.servlet.filter.ContainerBasedFilter").getName(),
                                             Boolean.TRUE);
                }
                
                chain.doFilter(request, response);
            }
        }
    }
    
    /**
     * Redirect the requestor to the configured challenge proxy, passing the
     * current request URL as the returnUrl parameter.
     * 
     * @param httpRequest Current HTTP request
     * @param httpResponse Current HTTP response
     * @throws IOException if the redirect fails or no challenge proxy URI is configured
     */
    protected void sendUserChallenge(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException
    {
        // push request parameters into HTTP session - credentials not yet available
        AuthenticationUtil.pushRequestParameters(httpRequest);
        
        if (challengeProxyURI != null)
        {        
            // send client to a page that will establish credentials
            WcmURLBuilder challengeURL = new WcmURLBuilder(
                WcmStringEditor.catPathParts(getBaseURL(httpRequest), challengeProxyURI, "/"));
        
            // append return URL as parameter
            challengeURL.setParameter("returnUrl", 
                URLEncoder.encode(httpRequest.getRequestURL().toString()));
                
            httpResponse.sendRedirect(challengeURL.toString()); 
        }
        else
        {
            throw new IOException(incompleteConfiguration.toString(
                    WcmStringResources.getClientLocale(httpRequest), 
                    CHALLENGE_PROXY_URI_KEY));
        }
    }
    
    /**
     * Utility to construct the base URL from a request
     * 
     * @return base URL for this request
     */
    public static String getBaseURL(HttpServletRequest httpRequest)
    {
        StringBuffer baseURL = httpRequest.getRequestURL();
        baseURL.setLength(baseURL.length() - httpRequest.getRequestURI().length());
        baseURL.append(httpRequest.getContextPath());
        return baseURL.toString();
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
        // no action
    }

    /* Class to wrap an HttpServletRequest for proxying. This is done to avoid
     * directly modifying the Servlet API request.
     */
    private static class ProxyRequestWrapper extends HttpServletRequestWrapper
    {
        private String requestURI = null;
        private String requestURL = null;
        private String localAddr = null;
        private int localPort = -1;
        private int serverPort = -1;

        private ProxyRequestWrapper(HttpServletRequest request)
        {
            super(request);
        }

        public String getContextPath()
        {
            return ssoProxyContextPath != null ?
                ssoProxyContextPath : super.getContextPath();
        }

        public String getRequestURI()
        {
            if (requestURI == null)
            {
                requestURI = new StringBuffer().append(getContextPath()).append(getServletPath())
                    .append(getPathInfo() != null ? getPathInfo() : "").toString();
            }
                
            return requestURI;
        }

        public StringBuffer getRequestURL()
        {
            if (requestURL == null)
            {
                // build the request URL from the proxied values so the
                // original request is not modified
                String scheme = getScheme();
                int port = getServerPort();

                StringBuffer buf = new StringBuffer(scheme);
                buf.append("://");
                buf.append(getServerName());
                
                if ((scheme.equalsIgnoreCase("https") && port != 443) ||
                    (scheme.equalsIgnoreCase("http") && port != 80))
                {
                    buf.append(":").append(port);
                }

                buf.append(getRequestURI());
                requestURL = buf.toString();
            }

            return new StringBuffer(requestURL);
        }

        /* Returns the configured proxy port for the current scheme, or -1
         * if none is configured
         */
        private int getPortValue()
        {
            int portValue = -1;

            // prefer ssl port if current connection is https
            if (getScheme().equalsIgnoreCase("https") && ssoProxySSLPort != null)
            {
                portValue = Integer.valueOf(ssoProxySSLPort);
            }
            else
            {
                if (ssoProxyPort != null)
                {
                    portValue = Integer.valueOf(ssoProxyPort);
                }
            }

            return portValue;
        }

        public String getServerName()
        {
            return ssoProxyHost != null ?
                ssoProxyHost : super.getServerName();

        }

        public int getServerPort()
        {
            if (serverPort == -1)
            {
                serverPort = getPortValue();

                if (serverPort == -1)
                {
                    serverPort = super.getServerPort();
                }
            }

            return serverPort;
        }
    }

    static Class getClassForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
