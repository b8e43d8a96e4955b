package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.servlet.IntegrationServlet;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.CommandService;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmDpContainer;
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

/**
 *
 ******************************************************************
 ** used by the WcmIntegrationServlet to implement command
 ** return a resolver call that represents the current selection
 ******************************************************************
 */

public class EntryTempWizard implements CommandService {

    protected String baseURLKey;

    protected InfoPageConfig.InfoPagePrefs pagePrefs;

    protected WcmSitePrefs sitePrefs;

    /**
     * Creates an Entry Template Wizard
     */
    public EntryTempWizard() {
        baseURLKey = null;
    }

    /**
     *
     * Handles the entry template command. Document, folder and custom object
     * entry templates are dispatched to the entry wizard; page and section
     * entry templates are redirected to the web content run-time entry wizard.
     *
     * @param call
     * @param servletName
     * @param returnUrl
     * @param response
     *            the HTTPServletResponse
     * @param controller
     *            the wcmController that will be passed to different stages
     */
    public void handleCommand(CommandCall call, String servletName,
            String returnUrl, WcmPrefsObject bc, HttpServletResponse response,
            WcmWorkplaceController controller) throws WcmException {

        WcmRequestMap map = new WcmRequestMap(call.getParameters());
        String templateId = null;
        String templateObjectStoreName = null;
        String templateVsId = null;

        // The template's id, version series and store are read here. This differs from checkin,
        // which uses "id" and "objectStoreName".
        templateId = map.getParameter("templateId");
        templateVsId = map.getParameter("templateVsId");
        templateObjectStoreName = map.getParameter("templateObjectStoreName");
        // The store name is decoded for the properties lookup and label-encoded again for the
        // redirect URL.
        templateObjectStoreName = WcmEncodingUtil
                .decodeLabel(templateObjectStoreName);

        // Kept in a field so dispatchInternal below can use the controller's data store.
        dataStore = controller.getDataStore();

        try {
            WcmAuthoringDataProvider dp = (WcmAuthoringDataProvider)controller
                    .queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            Document doc = dp.getProperties(templateObjectStoreName,
                    templateId, BaseObject.TYPE_DOCUMENT, null, false);
            WcmXMLProperties props = WcmXMLProperties.getXMLProperties(doc);
            String mimeType = props.getPropertyValueByName("MimeType");

            // Document, folder and custom object templates are dispatched inside the servlet. Page
            // and section templates are redirected. Any other MimeType, or null, does neither.
            if (mimeType != null
                    && (mimeType
                            .compareToIgnoreCase("application/x-filenet-documententrytemplate") == 0
                            || mimeType
                                    .compareToIgnoreCase("application/x-filenet-folderentrytemplate") == 0 || mimeType
                            .compareToIgnoreCase("application/x-filenet-customobjectentrytemplate") == 0)) {

                // dispatching to the entry wizard page
                String path = "wizards/WcmEntryWizard.jsp";
                IntegrationServlet.dispatchInternal(servletName, path,
                        response, dataStore);
            } else if (mimeType != null
                    && (mimeType
                            .compareToIgnoreCase("application/x-filenet-pageentrytemplate") == 0 || mimeType
                            .compareToIgnoreCase("application/x-filenet-sectionentrytemplate") == 0)) {
                // redirecting to wizards\WebContentEntryRunTime.jsp
                WcmURLBuilder rurl = new WcmURLBuilder(
                        "wizards/WebContentEntryRunTime.jsp");
                rurl.addParameter("objectStoreName", WcmEncodingUtil
                        .encodeLabel(templateObjectStoreName));
                rurl.addParameter("id", templateId);
                // vsId is added only when the caller supplied one.
                if (templateVsId != null)
                    rurl.addParameter("vsId", templateVsId);
                rurl.addParameter("objectType", "document");
                // StartWizard opens the wizard from the template. Checkin uses UsePageParams
                // instead, with a stored properties document.
                rurl.addParameter("op", "StartWizard");
                // This literal has the same value as CheckinWizard.WEB_INTEGRATION.
                rurl.addParameter("smode", "webIntegration");
                rurl.addParameter("returnUrl", WcmEncodingUtil
                        .encodeURL(returnUrl));
                rurl.setParameter("windowIdMode", "CREATE_POPUP");
                response.sendRedirect( rurl.toString() );
            }
        } catch (Exception e) {
            WcmException ex = new WcmException(controller.getClientLocale(),
                    "server.EntryTempWizard.exception",
                    "Exception in EntryTempWizard");
            ex.setTargetException(e);
            throw ex;
        }
    }

    /**
     * Obtains a response call parsing the parameters from the http request. If
     * the user cancels the current operation then a cancelled response is
     * returned.
     *
     * @param call
     * @param servletName
     * @param request
     *            http request from which to obtain each resolver call
     * @param controller
     *            wcm controller
     * @return response call or a cancelled response if the user cancels the operation
     */
    public ResponseCall getResponseCall(CommandCall call, String servletName,
            HttpServletRequest request, WcmWorkplaceController controller)
            throws WcmException {

        Map map = new HashMap();
        String strObjectStore = request.getParameter("objectStoreName");
        strObjectStore = WcmEncodingUtil.decodeLabel(strObjectStore);
        String strDocId = request.getParameter("id");
        String strVsId = request.getParameter("vsId");
        String strConfirmationURL = request.getParameter("confirmationURL");
        String strLabel = request.getParameter("label");

        try {
            WcmAuthoringDataProvider dpauthoring = (WcmAuthoringDataProvider)controller
                    .queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

            // "current" and "release" are resolved through vsId, as in CheckinWizard. A null id
            // returns a cancelled response, not null.
            if (strDocId != null) {
                if (strDocId.equals("current")) {
                    strDocId = dpauthoring.getCurrentVersionDocID(
                            strObjectStore, strVsId);
                } else if (strDocId.equals("release")) {
                    strDocId = dpauthoring.getCurrentMajorVersionDocID(
                            strObjectStore, strVsId);
                }

                // The store name is label-encoded again before it goes into the response call.
                map.put("objectStoreName", WcmEncodingUtil
                        .encodeLabel(strObjectStore));
                map.put("id", strDocId);
                map.put("vsId", strVsId);
                map.put("label", strLabel);
                // url encode the confirmationURL
                strConfirmationURL = WcmEncodingUtil
                        .encodeURL(strConfirmationURL);
                map.put("confirmationURL", strConfirmationURL);
                return IntegrationUtil.createResponseCall(controller, map);
            } else
                return IntegrationUtil.createCancelledResponse(controller);
        } catch (Exception e) {
            WcmException ex = new WcmException(controller.getClientLocale(),
                    "server.EntryTenpWizard.exception",
                    "Exception in EntryTempWizard");
            ex.setTargetException(e);
            throw ex;
        }
    }

    /**
     * registers all the modules used as dependent lists on the page specified
     * it creates the right extension data provider for the locale specified for
     * this page and registers them to the controller
     *
     * @param controller
     */
    public boolean registerModules(WcmWorkplaceController controller)
            throws WcmException {

        try {
            // A new authoring data provider is added as a provider and registered as a module.
            // handleCommand finds it by class name.
            WcmAuthoringDataProvider obj = new WcmAuthoringDataProvider();
            ((WcmDpContainer)controller).addDataProvider(obj);
            controller.registerModule(obj);

            return true;
        } catch (Exception e) {
            WcmException ex = new WcmException(controller.getClientLocale(),
                    "server.EntryTenpWizard.exception",
                    "Exception in EntryTempWizard");
            ex.setTargetException(e);
            throw ex;
        }
    }

    /**
     * Assigned on every handleCommand call before dispatching.
     */
    protected WcmDataStore dataStore;
}
