package com.fentanix.wcm.apps.server.controller;

import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicyInterface;
import com.fentanix.wcm.toolkit.server.ui.WcmSignInModule;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
* This controller allows the WebDAVServlet to extend
* a Workplace controller and inherit some of the Workplace
* security and configuration services.
*
*/
public class WebDAVController extends WcmWorkplaceController
{

    public WebDAVController ()
    {
        setControllerConfigName("WebDAVServlet");
        setQueryTimeZone(false);
    }


    /**
     * If the inherited credential check fails, this method reads the Basic
     * Authorization header and signs the user in with its name and password.
     */
    protected boolean tryEncodedCredentials(HttpServletRequest request)
        throws Exception
    {
        boolean result = super.tryEncodedCredentials(request);
        if (!result)
        {
            String authorization = request.getHeader("Authorization");
            if (authorization != null &&
                authorization.regionMatches(true, 0, "Basic ", 0, 6))
            {
                String userInfo = authorization.substring(6).trim();
                String nameAndPassword =
                  new String(Base64.getMimeDecoder().decode(userInfo),
                      StandardCharsets.UTF_8);
                int index = nameAndPassword.indexOf(":");
                String userName;
                String password;

                // Windows WebDAV mini-redirector: the user name may carry
                // a "DOMAIN\" prefix, which is stripped

                String userAgent = request.getHeader("User-Agent");
                if (userAgent != null &&
                    userAgent.startsWith("Microsoft-WebDAV-MiniRedir"))
                {
                    userName = nameAndPassword.substring(0,index);
                    int domainDelimiter = userName.indexOf("\\");
                    userName = userName.substring(domainDelimiter + 1);
                    password = nameAndPassword.substring(index + 1);
                }

                // Standard Case

                else
                {
                    userName = nameAndPassword.substring(0,index);
                    password = nameAndPassword.substring(index + 1);
                }
                WcmSignInPolicyInterface signInPolicy = getSignInPolicy();
                WcmRequestMap parameters = new WcmRequestMap();
                parameters.put("appId", "Workplace");
                parameters.put("verify", "true");        //$NON-NLS-1$ //$NON-NLS-2$
                result = signInPolicy.setCredentials(
                    userName, password, parameters) != null;
            }
        }
        return result;
    }




    /**
     * This method overrides the controller's handleEvent method to catch user
     * credential exceptions and answer them with a 401 challenge from the
     * sign-in policy.
     */

    public boolean handleEvent (
        ServletContext application,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException, Exception
    {

       boolean result;

       try
       {
        result = super.handleEvent(application,request,response);
       }
       catch (Exception e)
       {
          String message = e.getMessage();
          if (WcmSignInModule.CREDENTIALS_EXCEPTION.toString().equals(message))
          {
                    WebDAVSignInPolicy policy =
                      (WebDAVSignInPolicy)getSignInPolicy();
                    policy.doSignIn(response, null);
                    result = false;
          }
          else
          {
             throw e;
          }
       }
       return result;
    }    



    /**
    * Session validation is skipped for WebDAV requests.
    */
    protected boolean validateSession(
        HttpServletResponse response,
        String redirectTo)
        throws Exception
    {
        return true;
    }
}
