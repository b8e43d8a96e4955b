package com.fentanix.wcm.apps.server.controller;

import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmCommonPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicy;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.webcontent.WcmSessionData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * The WorkplaceSignInPolicy class handles the standard sign-in as well as
 * sign-in requests from thick-client windows, which are answered with a
 * response call of return code 1000 instead of a sign-in page.
 */

public class WorkplaceSignInPolicy extends WcmSignInPolicy
{
    public WorkplaceSignInPolicy (
        WcmController c,
        String sslProtocolValue, 
        String sslHostValue, 
        String guestUserValue, 
        Vector routerInfoValues, 
        String bootstrapPageValue)
        throws Exception
    {
         super(c, sslProtocolValue, sslHostValue,
             guestUserValue, routerInfoValues, bootstrapPageValue);
    }

    /**
     * This method checks to see if the client initiating this request
     * is a thick-client window. If so, it builds and sends a ResponseCall
     * with return code 1000 containing the last token exception, if any.
     *
     * All other clients are handled by the super class.
     */

    public boolean doSignIn(HttpServletResponse response, String requestedPage)
            throws Exception
    {
        boolean result = false;

        // return code 1000 for a thick-client window

        if (IntegrationUtil.isThickClientWindow(controller))
        {
            Map parameters = new HashMap();

            ResponseCall rc =
                IntegrationUtil.createResponseCall(controller, parameters);

            // include the last login exception if there was one

            Exception e = controller.getLastTokenException();
            rc.setReturnCode(1000);
            if (e != null)
            {
                rc.setMessage(e.getLocalizedMessage());
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                rc.setDetails(sw.toString());
            }
            IntegrationUtil.sendResponse(controller, rc);
            result = true;
        }
        else
        {
            result = super.doSignIn(response, requestedPage);
        }
        return result;
    }

    /**
     * This method handles setting a users' credentials during the
     * sign-in process.
     *
     * After a successful sign-in it configures the client and browser
     * time zones from the common preferences and sets up the WCM
     * session data.
     *
     */
    public String setCredentials (
        String user,
        String password,
        WcmRequestMap extraParameters)
        throws Exception
    {
        String result = super.setCredentials(user, password, extraParameters);
        if (result != null)
        {
            WcmWorkplaceConfig wc = WcmWorkplaceConfig.getInstance(controller);
            WcmSitePrefs sp = (wc != null) ? wc.getSitePrefs() : null;
            WcmCommonPrefs cp = (wc != null) ? wc.getCommonPrefs() : null;
            if (cp != null)
            {
                if (cp.useClientTimeZone())
                {
                    ClientTimeZoneUtil.configureClientTimeZone (
                        null, extraParameters, controller.getClientLocale(),
                        dataStore);
                }
                else if (!cp.useServerTimeZone())
                {
                    ClientTimeZoneUtil.setClientTimeZone (
                        dataStore, TimeZone.getTimeZone(cp.getTimeZoneID()) );
                }
                if ( sp != null && sp.getIsEformsInstalled() )
                {
                    ClientTimeZoneUtil.configureBrowserTimeZone(
                        null, extraParameters, controller.getClientLocale(),
                        dataStore);
                }

            }

            if (sp != null && cp != null)
            {
                WcmSessionData.configureWcmSessionData(
                    user, 
                    password, 
                    extraParameters, 
                    sp.getWCMEJBServer(),
                    sp.getWCMBaseURL(), 
                    sp.getWCMInitialContextFactory(), 
                    sp.getWorkplaceBaseURL(),
                    sp.getIsWebContentManagementInstalled(), 
                    cp.useServerTimeZone(), 
                    dataStore);
            }
        }
        return result;

    }
}
