package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.servlet.IntegrationServlet;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.CommandService;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmBasePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.ConfigurableController;
import com.fentanix.wcm.toolkit.server.base.WcmDpContainer;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashMap;
import java.util.Locale;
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

public class CheckinWizard implements CommandService {

    protected String baseURLKey;

    protected InfoPageConfig.InfoPagePrefs pagePrefs;

    protected WcmSitePrefs sitePrefs;

    /**
     * Creates a Checkin Wizard
     */
    public CheckinWizard() {
        baseURLKey = null;
    }

    /**
     *
     * Handles the checkin command. Web content pages and sections are
     * redirected to the run-time entry wizard when an entry template is set,
     * otherwise to the web based checkin command. Other documents are
     * dispatched to the checkin wizard, using the reservation id unless the
     * version status is 3.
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
        // This map is written back to the call when a reservation id replaces "id".
        WcmRequestMap map = new WcmRequestMap(call.getParameters());
        String id = null;
        String strObjectStore = null;

        id = map.getParameter("id");
        strObjectStore = map.getParameter("objectStoreName");
        // The store name arrives label-encoded. It is decoded for data provider calls and
        // re-encoded wherever it goes into a URL.
        strObjectStore = WcmEncodingUtil.decodeLabel(strObjectStore);

        Locale locale = controller.getClientLocale();
        // Kept in a field because the non-WebContent branch passes it to dispatchInternal.
        dataStore = controller.getDataStore();

        try {
            WcmAuthoringDataProvider dp = (WcmAuthoringDataProvider)controller
                    .queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            Document doc = dp.getProperties(strObjectStore, id,
                    BaseObject.TYPE_DOCUMENT, null, false);
            WcmXMLProperties props = WcmXMLProperties.getXMLProperties(doc);
            String mimeType = props.getPropertyValueByName("MimeType");

            // The match ignores case. A null MimeType goes to the non-WebContent branch.
            if (mimeType != null
                    && (mimeType.compareToIgnoreCase("application/x-filenet-wcm-page") == 0 || mimeType
                            .compareToIgnoreCase("application/x-filenet-wcm-section") == 0)) {
                // Checking in WebContent instance.
                // If entryTemplateId is set, then redirect to
                // wizards\WebContentEntryRunTime.jsp.
                // If no entryTemplate is set, then redirect to the
                // web based checkin command.
                String entryTemplateId = props
                        .getPropertyValueByName("EntryTemplateId");

                // An empty EntryTemplateId counts as not set and falls through to the web based
                // checkin command.
                if (entryTemplateId != null && entryTemplateId.length() > 0) {
                    // Redirect to wizards\WebContentEntryRunTime.jsp with
                    // properties as initial parameters.
                    WcmURLBuilder rurl = new WcmURLBuilder(
                            "wizards/WebContentEntryRunTime.jsp");
                    rurl.addParameter("objectStoreName", WcmEncodingUtil
                            .encodeLabel(strObjectStore));
                    rurl.addParameter("id", entryTemplateId);
                    rurl.addParameter("objectType", "document");
                    rurl.addParameter("op", "UsePageParams");
                    rurl.addParameter("smode", WEB_INTEGRATION);
                    rurl.addParameter("returnUrl", WcmEncodingUtil
                            .encodeURL(returnUrl));
                    rurl.setParameter("windowIdMode", "CREATE_POPUP");
                    // The properties document goes into the data store under a key that ends in
                    // the current time in milliseconds. The entry wizard gets only the key,
                    // through PropertiesXMLKey, instead of the XML itself.
                    String contextKey = "global.checkinPropertiesXML"
                            + System.currentTimeMillis();
                    controller.getDataStore().setValue(contextKey, doc);
                    rurl.addParameter("PropertiesXMLKey", contextKey);
                    rurl.addParameter("op", "UsePageParams");
                    response.sendRedirect(rurl.toString());
                } else { // Entry Template is not set, redirect to the web based checkin command.
                         // Construct the command URL.
                    String newURL = "";
                    // Pages use command 1510. Every other match, which here means sections, uses
                    // command 1520.
                    if (mimeType.compareToIgnoreCase("application/x-filenet-wcm-page") == 0) {
                        newURL = WcmStringEditor.catPathParts(
                                getWcmBasePath( controller ),
                                "integrationWebBasedCommand?_commandId=1510",
                                "/");
                    } else {
                        newURL = WcmStringEditor.catPathParts(
                                getWcmBasePath( controller ),
                                "integrationWebBasedCommand?_commandId=1520",
                                "/");
                    }
                    // The user token is encoded into the base URL before the builder adds the
                    // query parameters.
                    newURL = controller.encodeUserToken( newURL );
                    WcmURLBuilder rurl = new WcmURLBuilder(newURL);

                    rurl.addParameter("objectStoreName", WcmEncodingUtil
                            .encodeLabel(strObjectStore));
                    rurl.addParameter("objectId", id);
                    // Only a confirm view of exactly 1 shows the confirmation page. Any other
                    // value sends "false".
                    if ( getConfirmView(controller) == 1 )
                        rurl.addParameter("showConfirmationPage", "true");
                    else
                        rurl.addParameter("showConfirmationPage", "false");
                    rurl.addParameter("returnUrl", WcmEncodingUtil
                            .encodeURL(returnUrl));
                    rurl.addParameter("windowIdMode", "CREATE_POPUP");
                    response.sendRedirect(rurl.toString());
                }
            } else {
                // Not a WebContent instance document.
                String currentVersionStatus = props
                .getPropertyValueByName("VersionStatus");
                boolean reservation = true;
                // A VersionStatus of "3" checks in the given id directly. Any other value swaps
                // "id" for the reservation id before dispatching.
                if (currentVersionStatus.compareToIgnoreCase("3") == 0)
                reservation = false;

                if (reservation) {
                    String resId = dp.getReservationID(strObjectStore, id);
                    map.put("id", resId);
                    // The updated map is written back into the call so the dispatched checkin page
                    // receives the reservation id.
                    call.setParameters(map);
                }

                // dispatching to the check-in document page
                String path = "wizards/WcmCheckinDocument.jsp";
                IntegrationServlet.dispatchInternal(servletName, path,
                        response, dataStore);
            }
        } catch (Exception e) {
            // Every failure, including redirect and dispatch errors, is rethrown as one
            // WcmException with the cause attached.
            WcmException ex = new WcmException(locale,
                    "server.CheckinWizarda.exception",
                    "Exception in CheckinWizarda");
            ex.setTargetException(e);
            throw ex;
        }
    }

    /**
     * Obtains a response call parsing the parameters from the
     * http request. If the user cancels the current operation then
     * a null value is returned.
     *
     * @param call command
     * @param servletName servlet name
     * @param request http request from which to obtain each resolver call
     * @param controller wcm controller
     * @return response call or null if the user cancels the operation
     * @throws WcmException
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
        Locale locale = controller.getClientLocale();

        try {
            WcmAuthoringDataProvider dpauthoring = (WcmAuthoringDataProvider)controller
                    .queryDataProvider(
                            "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

            // if strDocId != null, then it means checkin is done.
            if (strDocId != null) {
                // "current" and "release" stand for the current version and the current major
                // version of series vsId. Both are resolved to real document ids here.
                if (strDocId.equals("current")) {
                    strDocId = dpauthoring.getCurrentVersionDocID(
                            strObjectStore, strVsId);
                } else if (strDocId.equals("release")) {
                    strDocId = dpauthoring.getCurrentMajorVersionDocID(
                            strObjectStore, strVsId);
                }

                // The store name is label-encoded again and the confirmation URL is URL-encoded
                // before they go into the response call.
                map.put("objectStoreName", WcmEncodingUtil
                        .encodeLabel(strObjectStore));
                map.put("id", strDocId);
                map.put("vsId", strVsId);
                map.put("label", strLabel);

                strConfirmationURL = WcmEncodingUtil
                        .encodeURL(strConfirmationURL);
                map.put("confirmationURL", strConfirmationURL);
                // A missing id means the checkin was cancelled. Here that returns null, while
                // EntryTempWizard returns a cancelled response.
                return IntegrationUtil.createResponseCall(controller, map);
            } else {
                // if strDocId == null, the user has cancelled checkin and we
                // cannot redirect to confirmation page.
                return null;
            }
        } catch (Exception e) {
            WcmException ex = new WcmException(locale,
                    "server.CheckinWizarda.exception",
                    "Exception in CheckinWizarda");
            ex.setTargetException(e);
            throw ex;
        }
    }

    /**
     * Registers all the modules used as dependent lists on the page specified
     * it creates the right extension data provider for the locale specified for
     * this page and registers them to the controller
     *
     * @param controller
     */
    public boolean registerModules(WcmWorkplaceController controller)
            throws WcmException {

        try {
            // Each call adds a new authoring data provider both as a provider and as a module.
            // handleCommand later looks it up by class name.
            WcmAuthoringDataProvider obj = new WcmAuthoringDataProvider();
            ((WcmDpContainer)controller).addDataProvider(obj);
            controller.registerModule(obj);

            return true;
        } catch (Exception e) {
            WcmException ex = new WcmException(controller.getClientLocale(),
                    "server.CheckinWizarda.exception",
                    "Exception in CheckinWizarda");
            ex.setTargetException(e);
            throw ex;
        }
    }

    protected WcmDataStore dataStore;

    public static final String WEB_INTEGRATION = "webIntegration";

    /**
     * Base URL of the contributor web-app
     * @param controller
     * @return SitePrefs.getWCMBaseURL(), or, if that is null, ""
     */
    public final String getWcmBasePath( WcmWorkplaceController controller )
        throws Exception
        {
        WcmWorkplaceConfig wpConfig = (WcmWorkplaceConfig)
            ((ConfigurableController)controller).getConfiguration();
        String basePath = wpConfig.getSitePrefs().getWCMBaseURL();
        // A null base URL becomes "", so the command URL in handleCommand is built from the
        // relative command path only.
        if ( basePath==null )
            basePath = "";
        return basePath;
        }



    /**
     * Returns the confirm view from the site preferences. handleCommand shows the confirmation
     * page only when this is 1.
     */
    public final int getConfirmView( WcmWorkplaceController controller )
        throws Exception
        {
        WcmWorkplaceConfig wpConfig = (WcmWorkplaceConfig)
            ((ConfigurableController)controller).getConfiguration();
        WcmBasePrefs bPrefs = (WcmBasePrefs)wpConfig.getSitePrefs();
        return bPrefs.getConfirmView();
        }


}
