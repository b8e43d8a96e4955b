package com.fentanix.ae.toolkit.server.util.credentials;

import com.fentanix.ae.toolkit.server.util.credentials.impl.CredentialsBeanImpl;
import com.fentanix.ae.toolkit.server.util.credentials.impl.RequestBeanImpl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class gives access to the request-scoped CredentialsBean object.
 * The CredentialsBean can be used for:
 * <ul>
 * <li>Determining whether credentials are required.</li>
 * <li>Stashing credentials for the current request.</li>
 * </ul>
 * @see com.fentanix.ae.toolkit.server.util.credentials.CredentialsBean
 */
public class AuthenticationUtil
{
    /**
     * One bean per request, created on first use and stored under a request attribute. Later calls
     * during the same request share it and its stashed credentials.
     */
    private static CredentialsBean getCredentialsBean(ServletRequest request)
    {
    	CredentialsBean credentialsBean = (CredentialsBean) request.getAttribute("aeToolkit.credentialsBean");
        if (credentialsBean == null)
        {
    		credentialsBean = new CredentialsBeanImpl();
    		request.setAttribute("aeToolkit.credentialsBean",credentialsBean);
        }
    	return credentialsBean;
    }

    /**
     * This method returns true if credentials are required.
     * 
     * @param request    The ServletRequest object.
     * 
     * @return           True if credentials are required; false if not.
     */
    public static boolean credentialsRequired(ServletRequest request)
    {
    	// Creates the request's bean if none exists yet.
    	return getCredentialsBean(request).credentialsRequired();
    }
    
    /**
     * This method is used for stashing credentials in the request-scoped CredentialsBean.
     * 
     * @param request             The ServletRequest object.
     * @param userId              The user's name or short name.
     * @param password            The user's password.
     * @param userPrincipalName   The fully qualified name of the user, or null if unavailable.
     * @param extraParameters     Additional parameters map (may be null).
     * @param encrypt             Whether to encrypt the credentials.
     * 
     * @throws IOException        If the credentials could not be stashed away.
     */
    public static void setCredentials(ServletRequest request,String userId,String password,String userPrincipalName,Map extraParameters,boolean encrypt) throws IOException
    {
    	getCredentialsBean(request).setCredentials(userId,password,userPrincipalName,extraParameters,encrypt);
    }

    /**
     * This method gets the servlet request object, and returns the HttpServletRequest object.
     * 
	 * @param servletRequest ServletRequest object
	 * 
	 * @return  HttpServletRequest object on success, else NULL
	 */
    public static HttpServletRequest getHttpServletRequest(ServletRequest servletRequest)
    {
    	// Callers that dereference the result without checking require an HTTP request.
    	return (servletRequest instanceof HttpServletRequest ? (HttpServletRequest) servletRequest : null);
    }

    /**
     * This method gets the servlet response object, and returns the HttpServletResponse object.
     * 
	 * @param servletResponse ServletResponse object
	 * 
	 * @return  HttpServletResponse object on success, else NULL
	 */
    public static HttpServletResponse getHttpServletResponse(ServletResponse servletResponse)
    {
    	return (servletResponse instanceof HttpServletResponse ? (HttpServletResponse) servletResponse : null);
    }

    /**
     * This method pushes the parameters of an HTTP request so they can be recalled later.
     * 
     * @param servletRequest  The ServletRequest object.
     * 
     * @return                The request URL if the request was pushed, else NULL.
     */
    public static String pushRequestParameters(ServletRequest servletRequest)
    {
    	String returnUrl=null;
    	HttpServletRequest request = getHttpServletRequest(servletRequest);
    	// Nothing is pushed for non-HTTP requests. getRequestURL excludes the query string, so the
    	// returned URL has none.
    	if (request != null && RequestBeanImpl.pushRequest(request))
    		returnUrl = request.getRequestURL().toString();
    	return returnUrl;
    }
}
