/*
 * Contract for the handlers that CommandHandler creates by class name. registerModules prepares
 * the controller, handleCommand acts on the command and writes the response, and getResponseCall
 * builds a ResponseCall from a later request.
 */
package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CommandService {

  public void handleCommand(CommandCall command, String windowId,
      String proxyReturnURL, WcmPrefsObject commandPrefs, HttpServletResponse response,
      WcmWorkplaceController wwc) throws WcmException;

  public boolean registerModules(WcmWorkplaceController wwc) throws WcmException;
  
  public ResponseCall getResponseCall(CommandCall command, String windowId, HttpServletRequest request,
      WcmWorkplaceController wwc) throws WcmException;
  
  
}
