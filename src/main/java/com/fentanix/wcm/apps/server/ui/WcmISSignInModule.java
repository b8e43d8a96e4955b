/*
 * Sign-in module that, after base initialization, switches its page to
 * apps/WcmISSignInModuleJSP.jsp and reports the current server name read from the controller's
 * data store.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.WcmISServer;
import com.fentanix.wcm.toolkit.server.ui.WcmSignInModule;

public class WcmISSignInModule extends WcmSignInModule
{
  public void initialize() throws Exception
  {
    super.initialize();
    setJSP("apps/WcmISSignInModuleJSP.jsp");
  }
  
  public String getServerName()
  {
    return WcmISServer.getCurrentServerName(getController().getDataStore());
  }
}
