package com.fentanix.ae.toolkit.server.servlet.filter;

import com.fentanix.ae.toolkit.server.util.credentials.AuthenticationUtil;
import com.fentanix.ae.toolkit.server.util.credentials.UserTokenUtil;
import com.fentanix.ae.toolkit.server.util.credentials.impl.CredentialsBeanImpl;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This filter performs pre-processing needed to handle credentials.
 * 
 * If the request needs credentials and is not excluded, the filter takes
 * the credentials from a user token passed in the "ut" request parameter.
 * Without a user token, credentials of a stored credentials bean that was
 * authorized via user token are copied to the request's credentials bean.
 * 
 * The following parameters are optional to the filter. If they are not
 * set they are defaulted to basic values.
 * 
 *  challenge:  true|false (default: true) - determines if invalid user
 *              tokens will require credentials
 *  tokenTimeoutSeconds: default = 300 - determines how long the user
 *              token is valid for
 *  exclude: List of URI patterns to exclude from filter processing.
 *           Wildcarded patterns may be specified by starting and/or
 *           ending the pattern with an asterisk.
 */
public class PreprocessorFilter implements Filter
{            
    protected static boolean challenge = true;
    protected static long timeoutSeconds = 300;
    protected static List excludeList = new ArrayList();
    protected static Set excludeTested = SetUtils.synchronizedSet(new HashSet());
    protected static Set excludeExcluded = SetUtils.synchronizedSet(new HashSet());

    private static String  execKey = getClassForName
        ("com.fentanix.ae.toolkit.server.servlet.filter.PreprocessorFilter").getName() + ".exec";

    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException
    {
        String sChallenge = filterConfig.getInitParameter("challenge");
        String sTimeoutSeconds = filterConfig.getInitParameter("tokenTimeoutSeconds");
        String sExcludes = filterConfig.getInitParameter("exclude");
        
        if (sChallenge != null)
            challenge = Boolean.valueOf(sChallenge).booleanValue();

       if (sTimeoutSeconds != null)
            timeoutSeconds = Long.valueOf(sTimeoutSeconds).longValue();
       
        UserTokenUtil.initialize(filterConfig.getServletContext());
      
        loadExcludeList(sExcludes);
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
                         FilterChain chain) throws IOException, ServletException
    {
        request.setCharacterEncoding("UTF-8");
    
        // check if this filter has already run for this request
        if (request.getAttribute(execKey) == null)
        {
            request.setAttribute(execKey, Boolean.TRUE);

            // ask AuthenticationUtil if this HTTP request needs credentials
            if (AuthenticationUtil.credentialsRequired(request))
            {
                // get HttpServletRequest from ServletRequest (if possible)
                HttpServletRequest httpRequest = 
                    AuthenticationUtil.getHttpServletRequest(request);                
                
                // make sure not an excluded request; if it's an excluded request we're
                // done.
                if (httpRequest != null && !exclude(httpRequest))
                {
                    String userToken = httpRequest.getParameter("ut");
                    if (userToken != null)
                    {
                        setUserToken(request, userToken);
                    }
                    else
                    {
                        // Check if there is a stored credentials bean with the
                        // authViaUserToken flag set
                        WcmDataStore dataStore = WcmDataStore.get(httpRequest);
                        
                        CredentialsBeanImpl authCredentialsBean = (CredentialsBeanImpl)
                            dataStore.getValue("aeToolkit.credentialsBean");
                        
                        if (authCredentialsBean != null && 
                            authCredentialsBean.authViaUserToken())
                        {   
                            // copy authCredentialsBean to the request's
                            // credentialsBean
                            CredentialsBeanImpl credentialsBean =
                                CredentialsBeanImpl.getCredentialsBean(request);
                            credentialsBean.copy(authCredentialsBean);
                        }
                    }
                }
            }
        }
        
        chain.doFilter(request, response);
    }

    /**
     * Set the credentials for this request from a user token.
     * 
     * @param request request being processed
     * @param userToken user token to crack
     * @return false if cracking the user token failed, true otherwise
     * @throws IOException if setting the credentials fails
     */
    public static boolean setUserToken(ServletRequest request, String userToken)
        throws IOException
    {
        // get logon credential response bean from request
        CredentialsBeanImpl credentialsBean = CredentialsBeanImpl.getCredentialsBean(request);
            
        //
        // If a user token is available, extract user id, password
        // and logon options
        //
        Map credentials = null;
        boolean invalid = false;
        
        try
        {
            credentials = UserTokenUtil.crackUserToken(userToken, timeoutSeconds);
        }
        catch (Throwable e)
        {
            invalid = true;
        }
       
        if (challenge && (invalid || credentials == null))
        {               
            // force login by indicating that credentials are required
            credentialsBean.setCredentialsRequired(true);
        }
        else
        {
            String userId = "";
            String password = "";
            String userPrincipalName = "";
            
            if (credentials != null)
            {
                userId = (String) credentials.remove("userid");
                password = (String) credentials.remove("password");
                userPrincipalName = (String)credentials.remove("userPrincipalName");
            }
            
            AuthenticationUtil.setCredentials(request, userId, password, 
                userPrincipalName, credentials, false);
            
            // indicate this request was authorized by user token
            credentialsBean.setAuthViaUserToken(true);
        }
        
        return !invalid;
    }
    
    protected boolean exclude(HttpServletRequest httpRequest)
    {
        String test = httpRequest.getServletPath();
        String pathInfo = httpRequest.getPathInfo();
        boolean exclude = false;
        
        if (pathInfo != null)
        {
            test = new StringBuffer().append(test).append(pathInfo).toString();
        }
        
        // once a URI has matched an exact exclude pattern, the result is cached
        if (excludeTested.contains(test))
        {
            exclude = excludeExcluded.contains(test);
        }
        else
        {
            Iterator i = excludeList.iterator();
            
            // try to match one or more exclude patterns
            while (i.hasNext() && !exclude)
            {
                WildcardExpression wce = (WildcardExpression) i.next();
                
                if (wce.matches(test))
                {
                    exclude = true;
                    // only exact patterns are cached, which keeps the cache bounded
                    if (wce.mode == 1)
                    {
                        excludeExcluded.add(test);
                        excludeTested.add(test);
                    }
                }
            }
        }
        
        if (exclude)
        {
            // mark the request as excluded and not requiring credentials
            CredentialsBeanImpl cb = CredentialsBeanImpl.getCredentialsBean(httpRequest);
            cb.setCredentialsRequired(false);
            cb.setExclude(true);
        }
        
        return exclude;
    }
    
    protected void loadExcludeList(String sExcludes)
    {
        if (sExcludes != null)
        {
            StringTokenizer st = new StringTokenizer(sExcludes, ",");
            
            while (st.hasMoreTokens())
            {
                String pattern = st.nextToken().trim();
                excludeList.add(new WildcardExpression(pattern));
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
        // no action
    }
        
    private static class WildcardExpression
    {
        int mode;
        String matchValue;
    
        private WildcardExpression(String pattern)
        {
            // set mode so we can rapidly process the inputs during processing
            if (pattern.startsWith("*") && pattern.endsWith("*"))
            {
                mode = 4;
            }
            else if (pattern.startsWith("*"))
            {
                mode = 3;
            }
            else if (pattern.endsWith("*"))
            {
                mode = 2;
            }
            else
            {
                mode = 1;
            }
            
            // remove any leading or trailing wildcards
            matchValue = pattern;
            matchValue = StringUtils.removeStart(matchValue, "*");
            matchValue = StringUtils.removeEnd(matchValue, "*");
        }
        
        protected boolean matches(String value)
        {
            boolean matches = false;
            
            if (value == null)
            {
                matches = true;
            }
            else
            {
                switch (mode)
                {
                    case 1:
                        matches = value.equals(matchValue);
                    break;
                    
                    case 2:
                        matches = value.startsWith(matchValue);
                    break;
                    
                    case 3:
                        matches = value.endsWith(matchValue);
                    break;
                    
                    case 4:
                        matches = (value.indexOf(matchValue) >= 0);
                    break;
                }
            }
            
            return matches;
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
