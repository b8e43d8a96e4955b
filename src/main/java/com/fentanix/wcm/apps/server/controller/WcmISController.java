/*
 * Controller for IS that returns fixed answers for most settings: empty home, default and
 * bootstrap pages, null configuration and routers, any page valid as home, and no page sticky. Its
 * sign-in and error pages are constant JSP paths. Its sign-in policy is a WcmISSignInPolicy built
 * on first request from the bootstrap SSL info and kept in the inherited signInPolicy field. The
 * header module it registers is a WcmWorkplaceHeader.
 */
package com.fentanix.wcm.apps.server.controller;

import com.fentanix.wcm.apps.server.ui.WcmWorkplaceHeader;
import com.fentanix.wcm.apps.server.util.WcmISSignInPolicy;
import com.fentanix.wcm.toolkit.server.base.WcmConfigurationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicyInterface;
import com.fentanix.wcm.toolkit.server.util.WcmSSLInfo;

import java.util.Vector;

/**
 * WcmISController is the concrete implementation of a WcmController for IS
 * @see com.fentanix.wcm.toolkit.server.base.WcmController
 * 
 */

public class WcmISController extends WcmController 
{
	@Override
     public WcmConfigurationInterface getConfiguration() throws Exception
     {
     return null;
     }

     @Override
     public String getConfiguredHome() throws Exception
     {
        return "";   
     }

     @Override
     public String getDefaultPage() throws Exception
     {
     return "";
     }

     @Override
     public boolean isValidHome(String pageName) throws Exception
     {
     // Accepts every page name without inspecting it.
     return true;
     }
     
     @Override
     public Vector getRouters() throws Exception
     {
     return null;
     }
     /**
      * Relative page path returned by getSignInPage.
      */
     private static final String SIGNIN_URL = "is/WcmISSignIn.jsp";
     /**
      * Relative page path returned by getErrorPage.
      */
     private static final String ERROR_URL = "WcmError.jsp";
     @Override
     public boolean isStickyPage(String pageName)
     {
     return false;
     }

     @Override
     public String getSignInPage()
     {
        return SIGNIN_URL;
     }
     
     @Override
     public String getErrorPage() throws Exception
     {
     return ERROR_URL;
     }
     
     @Override
     public String getBootstrapPage()
     {
        return "";
     }

     /**
      * This version returns a WcmISSignInPolicy, created on first use.
      * @return WcmSignInPolicyInterface
      */
     @Override
     public WcmSignInPolicyInterface getSignInPolicy() throws Exception
     {
     // Built only once; later calls return the same instance.
     if (signInPolicy == null)
     {
     	// Combines the bootstrap SSL info with the data store to obtain the protocol and decoded
     	// host.
     	WcmSSLInfo ssl = new WcmSSLInfo(bootstrap.getSSLInfo(), dataStore); 
     	// The guest user and router info are passed as null; because isBootstrapRequired returns
     	// false, the bootstrap page argument is null too.
     	signInPolicy = new WcmISSignInPolicy(this, ssl.getProtocol(), ssl.getSSLHostDecoded(), null, null, isBootstrapRequired() ? getBootstrapPage() : null);
     }
     return signInPolicy;
     }

     @Override
     public boolean isBootstrapRequired()
     {
     return false;
     }
     
     @Override
     public void configureHeaderModule() throws Exception
     {
     	registerModule(new WcmWorkplaceHeader());
     }

}
