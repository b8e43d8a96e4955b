package com.fentanix.wcm.apps.server.controller;

import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicy;
import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicyInterface;

import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * The WebDAVSignInPolicy class is responsible for sending an HTTP 401
 * notification and headers to a WebDAV client.
 */

public class WebDAVSignInPolicy extends WcmSignInPolicy
        implements WcmSignInPolicyInterface
{

    public WebDAVSignInPolicy (
        WcmController controller,
        String sslProtocol,
        String sslHost, 
        String guestUser, 
        Vector routers, 
        String bootstrapPage)
        throws Exception
    {
         super(controller, sslProtocol, sslHost,
              guestUser, routers, bootstrapPage);
    }

    /**
     * This method sets the headers on the response for a 401 (Not Authorized)
     * sign-on.
     */


    public boolean doSignIn(
            HttpServletResponse response,
            String requestedPage)
            throws Exception
    {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.addHeader(WebDAVHeader.HEADER_WWW_AUTHENTICATE, "Basic");
        return true;
    }
}
