/*
 * Starts a wizard for an entry template. handleCommand reads templateId, templateVsId and
 * templateObjectStoreName from the command and fetches the template's properties through the
 * authoring data provider. It then picks the wizard by MimeType: document, folder and
 * custom-object templates go to WcmEntryWizard.jsp by internal dispatch, and page and section
 * templates go to WebContentEntryRunTime.jsp by redirect. getResponseCall turns the wizard's
 * result parameters into a ResponseCall, or into a cancelled response when no id comes back.
 * registerModules adds the provider that the other two methods look up by class name. Each failure
 * is rethrown as a WcmException with the same message key.
 */
package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.servlet.IntegrationServlet;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import com.fentanix.wcm.api.BaseObject;

/**
 * This service implements the "Entry Wizard" service. It will launch a wizard
 * to add a new item based on an entry template.
 * 
 * 
 */
public class EntryTemplateCommandService implements CommandService {

  protected InfoPageConfig.InfoPagePrefs pagePrefs;

  protected String baseURLKey = null;

  /**
   * Taken from the controller on each handleCommand call and passed to the internal dispatch.
   */
  protected WcmDataStore dataStore;

  protected WcmSitePrefs sitePrefs;

  public EntryTemplateCommandService() {

  }

  public void handleCommand(CommandCall command, String setWindowId, String proxyReturnURL,
      WcmPrefsObject commandPrefs, HttpServletResponse response, WcmWorkplaceController wwc)
      throws WcmException {
    
    WcmRequestMap rMap = new WcmRequestMap(command.getParameters());
    String objectId = rMap.getParameter("templateId");
    String VSID = rMap.getParameter("templateVsId");
    // The store name arrives label-encoded and is decoded here, then encoded again when it is
    // added to the redirect URL.
    String objectStoreName = WcmEncodingUtil.decodeLabel(rMap.getParameter("templateObjectStoreName"));

    dataStore = wwc.getDataStore();

    try {
      WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) wwc.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      Document properties = adp.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, false);
      WcmXMLProperties propertiesXML = WcmXMLProperties.getXMLProperties(properties);
      String sMimeType = propertiesXML.getPropertyValueByName("MimeType");

      // compareToIgnoreCase(...) == 0 is a case-insensitive equality test. A null or other
      // MimeType matches neither branch, and the method returns without writing a response.
      if (sMimeType != null
          && (sMimeType.compareToIgnoreCase("application/x-filenet-documententrytemplate") == 0
              || sMimeType.compareToIgnoreCase("application/x-filenet-folderentrytemplate") == 0 || sMimeType
              .compareToIgnoreCase("application/x-filenet-customobjectentrytemplate") == 0)) {
        IntegrationServlet.dispatchInternal(setWindowId, "wizards/WcmEntryWizard.jsp", response,
            dataStore);
      } else if (sMimeType != null
          && (sMimeType.compareToIgnoreCase("application/x-filenet-pageentrytemplate") == 0 || sMimeType
              .compareToIgnoreCase("application/x-filenet-sectionentrytemplate") == 0)) {
        WcmURLBuilder url = new WcmURLBuilder("wizards/WebContentEntryRunTime.jsp");
        url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectStoreName));
        url.addParameter("id", objectId);
        if (VSID != null)
          url.addParameter("vsId", VSID);
        url.addParameter("objectType", "document");
        url.addParameter("op", "StartWizard");
        url.addParameter("smode", "webIntegration");
        // The proxy return URL is URL-encoded so that its own query string travels as a single
        // parameter value.
        url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(proxyReturnURL));
        url.setParameter("windowIdMode", "CREATE_POPUP");
        // The container resolves this relative redirect target against the current request URI.
        response.sendRedirect(url.toString());
      }

    } catch (Exception e) {
      WcmException we =
          new WcmException(wwc.getClientLocale(),
              "server.EntryTemplateCommandService.exception",
              "Exception in Entry Template Command Service");
      we.setTargetException(e);
      throw we;
    }
  }

  public ResponseCall getResponseCall(CommandCall command, String windowId,
      HttpServletRequest request, WcmWorkplaceController wwc) throws WcmException {
    Map parameters = new HashMap();
    // The result values are read from the incoming request, not from the original command's
    // parameters.
    String sObjectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
    String sId = request.getParameter("id");
    String sVsID = request.getParameter("vsId");
    String sConfirmation = request.getParameter("confirmationURL");
    String sLabel = request.getParameter("label");

    try {
      WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) wwc.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      // Without an id, the cancelled response below is returned.
      if (sId != null) {
        // "current" and "release" are resolved through the version series id to a concrete
        // document id: the current version or the current major version.
        if (sId.equals("current")) {
          sId = adp.getCurrentVersionDocID(sObjectStoreName, sVsID);
        } else if (sId.equals("release")) {
          sId = adp.getCurrentMajorVersionDocID(sObjectStoreName, sVsID);
        }
        parameters.put("objectStoreName", WcmEncodingUtil.encodeLabel(sObjectStoreName));
        parameters.put("id", sId);
        parameters.put("vsId", sVsID);
        parameters.put("label", sLabel);
        // The store name and confirmation URL are encoded again before being handed to
        // createResponseCall.
        parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(sConfirmation));
        ResponseCall responseCall = IntegrationUtil.createResponseCall(wwc, parameters);
        return responseCall;
      }
      return IntegrationUtil.createCancelledResponse(wwc);
    } catch (Exception e) {
      WcmException we =
          new WcmException(wwc.getClientLocale(),
              "server.EntryTemplateCommandService.exception",
              "Exception in Entry Template Command Service");
      we.setTargetException(e);
      throw we;
    }
  }
  
  /**
   * Creates a new provider on each call. Returning true lets CommandHandler go on to the
   * controller's handleEvent.
   */
  public boolean registerModules(WcmWorkplaceController wwc) throws WcmException {
    try {
      // Register providers.
      WcmAuthoringDataProvider adp = new WcmAuthoringDataProvider();
      wwc.addDataProvider(adp);
      wwc.registerModule(adp);
      return true;
    } catch (Exception e) {
      WcmException we =
          new WcmException(wwc.getClientLocale(),
              "server.EntryTemplateCommandService.exception",
              "Exception in Entry Template Command Service");
      we.setTargetException(e);
      throw we;
    }
  }
 
}
