package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.servlet.IntegrationServlet;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the caller to the info page chosen by object type, MIME type, class and object store. The
 * fields are filled on each handleCommand call and read by the helpers after that.
 */
public class GetInfoCommandService implements CommandService
{
    protected InfoPageConfig.InfoPagePrefs pagePrefs = null;

    protected WcmSitePrefs sitePrefs = null;

    /**
     * Key into the site prefs object that will be used to build the URL of the info page. If it is null, the page
     * is treated as hosted by the current application server unless its absolute URL points elsewhere.
     */
    protected String baseURLKey = null;

    protected WcmDataStore dataStore = null;

    private boolean isInternalPage(String baseURLKey, String url)
    {

        boolean isInternalPage = true;

        // An absolute URL is internal only if it starts with the workplace base URL.
        if (baseURLKey == null && url.toLowerCase().startsWith("http"))
        {
            // dataStore is assigned in handleCommand before this method runs.
            String workplaceBase = (String) dataStore.getValue("global.baseUrl");
            isInternalPage = url.toLowerCase().startsWith(workplaceBase.toLowerCase());
        }
        else
        {
            // a base URL key means an external page
            isInternalPage = (baseURLKey == null) ? true : false;
        }
        return isInternalPage;
    }

    public GetInfoCommandService()
    {
    }

    public void handleCommand(CommandCall command, String setWindowId, String proxyReturnURL,
            WcmPrefsObject servicePrefs, HttpServletResponse response, WcmWorkplaceController wwc)
            throws WcmException
    {

        WcmRequestMap rMap = new WcmRequestMap(command.getParameters());
        String objectType = rMap.getParameter("objectType");
        String contentType = rMap.getParameter("mimeType");
        String classId = rMap.getParameter("classId");
        String objectStoreName = rMap.getParameter("objectStoreName");
        dataStore = wwc.getDataStore();

        try
        {
            // Retrieves the Info page prefs
            String url = getPagePrefs(wwc, objectType, contentType, classId, objectStoreName);
            boolean isInternalPage = true;
            // Retrieve the baseURLKey from the page prefs.
            String userToken = null;
            baseURLKey = pagePrefs.getBaseURLKey();
            // Decided from the configured URL before a base URL key rewrites it below.
            isInternalPage = isInternalPage(baseURLKey, url);

            if (baseURLKey != null) url = IntegrationUtil.getURL(baseURLKey, url, sitePrefs, dataStore);
            /** Set up the authentication token. */
            if (pagePrefs.getUseToken()) userToken = wwc.generateUserToken();

            // dispatch the command based on where the target page is located
            if (isInternalPage)
            {
                // Internal pages are dispatched without the user token, returnUrl or popup
                // setting.
                IntegrationServlet.dispatchInternal(setWindowId, url, response, dataStore);
            }
            else
            {
                // Build the complete URL from the base, path, and parameters
                WcmURLBuilder urlBuilder = new WcmURLBuilder(url);
                // setParameter replaces any existing returnUrl instead of adding a second one.
                urlBuilder.setParameter("returnUrl", WcmEncodingUtil
                        .encodeURL(proxyReturnURL));

                // Add the parameters of the command's request map.
                urlBuilder.addParameters(command.getCommandRequestMap());

                // The ut= parameter is only sent if the page prefs ask for a token.
                if (userToken != null)
                    urlBuilder.setParameter("ut", WcmEncodingUtil.encodeURL(userToken));
                else
                    urlBuilder.removeParameter("ut");

                // If popup is set to true, then open in a new window
                if (pagePrefs.isPopup())
                    urlBuilder.setParameter("windowIdMode", "CREATE_POPUP");

                // Redirect to the targetURLString
                response.sendRedirect(urlBuilder.toString());
            }
        } // End try.
        catch (Exception e)
        {
            WcmException we = new WcmException("server.GetInfoCommandService.exception",
                    "Exception in GetInfoCommandService");
            we.setTargetException(e);
            throw we;
        } // End catch.
    } // End handleCommand.

    public ResponseCall getResponseCall(CommandCall command, String windowId,
            HttpServletRequest request, WcmWorkplaceController wwc)
    {
        // No result is collected from info pages, so there is no ResponseCall.
        return null;
    }

    public boolean registerModules(WcmWorkplaceController wwc)
    {
        return true;
    }

    private String getPagePrefs(WcmWorkplaceController wwc, String objectType, String contentType,
            String classId, String objectStoreName) throws Exception
    {
        // Site prefs are read again on every command, and the info page is looked up against them.
        sitePrefs = WcmWorkplaceConfig.getInstance(wwc).getSitePrefs();

        pagePrefs = InfoPageConfig.getInfoPage(objectType, contentType, classId, objectStoreName,
                sitePrefs);
        return pagePrefs.getURL();
    }
}
