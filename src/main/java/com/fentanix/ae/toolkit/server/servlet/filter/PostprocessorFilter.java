package com.fentanix.ae.toolkit.server.servlet.filter;

import com.fentanix.ae.toolkit.server.util.credentials.AuthenticationUtil;
import com.fentanix.ae.toolkit.server.util.credentials.impl.CredentialsBeanImpl;
import com.fentanix.ae.toolkit.server.util.credentials.impl.RequestBeanImpl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This filter performs post-processing of requests. When a request is not
 * excluded, was not authorized via a user token and no longer requires
 * credentials, the request is replaced with the one popped by
 * RequestBeanImpl.popRequest.
 */
public class PostprocessorFilter implements Filter
{
    private static String  execKey = getClassForName
        ("com.fentanix.ae.toolkit.server.servlet.filter.PostprocessorFilter").getName() + ".exec";

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // no action
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
                         FilterChain chain) throws IOException, ServletException
    {
            // check if this filter has already run for this request
        if (request.getAttribute(execKey) == null)
        {
            request.setAttribute(execKey, Boolean.TRUE);
            
            // excluded requests are left untouched
            CredentialsBeanImpl credentialsBean = CredentialsBeanImpl.getCredentialsBean(request);
            if (credentialsBean == null || !credentialsBean.exclude())
            {
                if (credentialsBean != null &&
                		!credentialsBean.authViaUserToken() &&
                		!credentialsBean.credentialsRequired())
                {

                    HttpServletRequest httpRequest = 
                        AuthenticationUtil.getHttpServletRequest(request);
                    
                    if (httpRequest != null)
                    {
                        request = RequestBeanImpl.popRequest(httpRequest);
                    }
                }
            }
        }

        chain.doFilter(request, response);
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
        // no action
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
