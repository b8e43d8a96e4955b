package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.servlet.WcmCredentialsServlet;

/**
 *
 * Subclasses WcmCredentialsServlet to provide the controller
 * returned by getController().
 */
public class WcmWorkplaceCredentialsServlet extends WcmCredentialsServlet
{
   /**
    * Instantiate and return a WcmController instance
    */
   protected WcmController getController()
   {
      // Each call returns a new controller, with setQueryTimeZone(false) applied before the base
      // servlet uses it.
      WcmWorkplaceController wpc = new WcmWorkplaceController();
      wpc.setQueryTimeZone( false );
      return wpc;
   }
}
