/*
 * Shows the versions of one document in a paged list and hands the chosen version back to a
 * caller. initialize sets up an authoring data provider, a path view, the list and a links bar,
 * and keeps returnUrl in a module property so it survives requests that omit it. onStartPage reads
 * the object store, id, label and mime type from the request and fetches the versions through the
 * provider with the store's magazine query properties. It also saves selectUrl in a module
 * property. onSelectVersion appends the chosen version's identifiers to that URL and either
 * redirects there or goes through WcmCloseWindow.jsp with it as refreshUrl; onClose handles the
 * Close link and the non-local case.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Select Version in the workplace.
 *
 */

public class VersionSelect extends WcmWorkplaceLayoutModule
{
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance variables

    // Strings
    private static final WcmString wsTitle = new WcmString(
        "server.VersionSelect.Title",
        "Select Version");
    private static final WcmString wsExitText = new WcmString(
        "server.VersionSelect.ExitText",
        "To exit Select Version, click {0}Exit{1}");
    private static final WcmString wsCloseText = new WcmString(
        "server.VersionSelect.CloseText",
        "To exit Select Version, click {0}Close{1}");

    // WCM authoring data provider for working with the repository
    private WcmAuthoringDataProvider adp = null;

    private WcmItemsListView versionsList = null;
    private WcmTextLinksBar linksBar = null;
    private PathView pathView = null;
    private WcmWorkplaceConfig config = null;

    private String returnUrl;
    /**
     * Read from page parameters in initialize only; a non-null value makes the links bar offer
     * Close and makes onClose go through WcmCloseWindow.jsp.
     */
    private String refreshUrl;
    /**
     * Filled in onSelectVersion from the module property that onStartPage saves.
     */
    private String selectEventUrl;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    /*
     * Method Overridden from WcmWorkplaceLayoutModule.
     */
    @Override
    public void initialize()
        throws Exception
    {
        adp = (WcmAuthoringDataProvider)
            queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Unpack request parameters
        WcmController controller = getController();

        config = WcmWorkplaceConfig.getInstance(controller);

        refreshUrl = controller.getPageParameter("refreshUrl");
        returnUrl = controller.getPageParameter("returnUrl");

        // A non-empty returnUrl is saved in the provider's module property; an absent or empty one
        // is restored from it, so a later request without the parameter still knows where to
        // return.
        if ((returnUrl != null) && (returnUrl.length() > 0)) {
            adp.setModuleProperty("returnUrl",returnUrl,false);
        } else {
            returnUrl = (String) adp.getModuleProperty("returnUrl");
        }

        // Create the path view
        pathView = new PathView();
        addModule(pathView,"pathView");

        // Create the list view of the versions
        versionsList = new WcmItemsListView();
        versionsList.addDataProvider(adp);
        addModule(versionsList,"versionsList");

        // Add links bar
        linksBar = new WcmTextLinksBar();
        // refreshUrl takes precedence: Close if it is set, otherwise Exit if returnUrl is set,
        // otherwise no link at all.
        if (refreshUrl != null) {
            linksBar.addItem(
                wsCloseText.toString(locale),
                getEventUrl("Close"));
        } else if (returnUrl != null) {
            linksBar.addItem(
                wsExitText.toString(locale),
                getEventUrl("Exit"));
        }

        addModule(linksBar,"LinksBar");

        // Set operation
        setMode(OPERATION_MODE);

        setOperationTitle(wsTitle);

        // Initialize superclass
        super.initialize();
    }

    /*
     * Method Overridden from WcmWorkplaceLayoutModule.
     */
    @Override
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Labels are decoded with decodeLabel; selectUrl uses the one-argument URLDecoder.decode,
        // which applies the platform default encoding.
        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String objectId = request.getParameter("id");
        String objectLabel = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String mimeType = request.getParameter("mimeType");
        String selectUrlParam = request.getParameter("selectUrl");
        String selectEventUrl = (selectUrlParam != null) ? URLDecoder.decode(selectUrlParam) : null;
        String pathTitle = WcmEncodingUtil.decodeLabel(request.getParameter("pathTitle"));

        // The title is HTML-encoded before display; an absent or empty pathTitle leaves the path
        // view title unchanged.
        if (pathTitle != null && (pathTitle.length() > 0)) {
            pathView.setTitle(
                new WcmString("server.VersionSelect.pathTitle",
                    "{0}",
                    WcmEncodingUtil.encodeHTML(pathTitle)));
        }

        // Saving selectUrl lets onSelectVersion read it back from the module property; when the
        // request lacks it, the saved value is used.
        if (selectEventUrl != null) {
            setModuleProperty("selectEventUrl",selectEventUrl);
        } else {
            selectEventUrl = (String) getModuleProperty("selectEventUrl");
        }

        // Add the label
        WcmAnchor labelAnchor =new WcmAnchor(
            getEventUrl(),
            new WcmString(locale,"server.VersionSelect.objectLabel"
                ,"{0}",
                WcmEncodingUtil.encodeHTML(objectLabel)));
        // The object label is shown in the path view but cannot be clicked.
        labelAnchor.setDisabled(true);

        pathView.addAnchor(labelAnchor);
        pathView.setIcon(WcmIcons.getSmallIcon(mimeType));

        // Set appropriate magazine view
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(objectStoreName);

        // List settings come from the object store preferences, so a store name unknown to config
        // leaves osp without the values these calls need.
        versionsList.setVersionNumbers(true);
        versionsList.setInfoLinkMode(false);
        versionsList.setDetailedView(false);
        versionsList.setPageSize(config.getCommonPrefs().getMagazinePageSize());
        versionsList.setDisplayedProperties(osp.getMagazineProps());
        versionsList.setMagazineViewFormatString(osp.getMagazineFormatString(locale));
        versionsList.setDocumentNameProperty(osp.getDocumentNameProperty());
        versionsList.setXSLParameter("versionSeriesMode",true);

        // Set select event URL
        versionsList.setSelectLinkEventURL(getEventUrl("SelectVersion"));

        // Disable item link URLs
        versionsList.setAddItemLinkUrl(false);

        // Fetch the document versions
        Document versionsDoc = adp.getDocumentVersions(
            objectStoreName,
            objectId,
            osp.getMagazineQueryProps(),
            true);

        versionsList.setXML(versionsDoc);

        // Initialize superclass
        super.onStartPage(request,response);

        // Update banner module
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
    }

    /**
     * Render this module.
     *
     * @param w <code>java.io.Writer</code> writer for outputing html.
     * @throws Exception If any exceptional condition occurs.
     */
    @Override
    public void render(java.io.Writer w)
        throws Exception
    {
        super.render(w);
    }

    /**
     * Triggered when a version is selected.
     *
     * @param request A servlet request object.
     * @param response A servlet response object.
     * @throws Exception If any exceptional condition occurs.
     */
    public void onSelectVersion(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // These values arrive raw, not passed through decodeLabel as in onStartPage, and are
        // copied as they are onto the select URL.
        String objectStoreName = request.getParameter("objectStoreName");
        String objectId = request.getParameter("id");
        String versionId = request.getParameter("vsId");
        String objectLabel = request.getParameter("label");
        String majorVersion = request.getParameter("majorVersion");
        String minorVersion = request.getParameter("minorVersion");

        // Close-page URL carrying the window id; followed only when returnUrl is null.
        WcmURLBuilder url =
            new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
            getBasePath() + "/WcmCloseWindow.jsp"));

        if (selectEventUrl == null) {
            selectEventUrl = (String) getModuleProperty("selectEventUrl");
        }
        // A select URL that the controller does not treat as local is never followed; the window
        // is closed through onClose instead.
        if (!getController().isLocalTarget(selectEventUrl)) {
            onClose(request, response);
            return;
        }

        WcmURLBuilder selectUrl =
            new WcmURLBuilder(selectEventUrl);

        selectUrl.addParameter("objectStoreName",objectStoreName);
        selectUrl.addParameter("id",objectId);
        selectUrl.addParameter("vsId",versionId);
        selectUrl.addParameter("label",objectLabel);
        selectUrl.addParameter("majorVersion",majorVersion);
        selectUrl.addParameter("minorVersion",minorVersion);

        // The select URL is URL-encoded so its own query string travels as one parameter value of
        // the close page.
        url.addParameter("refreshUrl", URLEncoder.encode(selectUrl.toString()));

        // With a returnUrl the browser goes straight to the select URL in this window; without one
        // it goes to the close page, which gets the select URL as refreshUrl.
        if (returnUrl != null) {
            getController().sendRedirect(selectUrl.toString());
        } else {
            response.sendRedirect(url.toString());
        }
    }

    /**
     * Triggered when the close link is clicked.
     *
     * @param request A servlet request object.
     * @param response A servlet response object.
     * @throws Exception If any exceptional condition occurs.
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Cleanup runs before either way of leaving, so it happens whether or not refreshUrl is
        // set.
        cleanup();

        // Close through the close window page, passing on the refresh URL
        if (refreshUrl != null) {
            WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                getBasePath() + "/WcmCloseWindow.jsp"));
            // Encoding keeps refreshUrl's own query string intact as a single parameter of the
            // close page.
            url.addParameter("refreshUrl", URLEncoder.encode(refreshUrl));

            response.sendRedirect(url.toString());
        } else {
            getController().closeWindow();
        }
    }
}
