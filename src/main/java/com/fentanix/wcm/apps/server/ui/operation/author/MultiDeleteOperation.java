/*
 * Builds the confirmation page for deleting the selected items and forwards a confirmed request to
 * the batch action page. Unlike the check-out and download pages, it inspects no items, so the
 * Delete link is always offered. initialize stores the controller and the returnUrl parameter,
 * which onDelete and onCancel rely on later.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Operation allows selected items from the Selection Set list
 * to be deleted
 */

public class MultiDeleteOperation extends WcmWorkplaceLayoutModule {


    private static final WcmString wsOperationTitle = new WcmString("server.MultiDeleteOperation.OperationTitle", "Delete");
    private static final WcmString wsExitText = new WcmString("server.MultiDeleteOperation.ExitTxt","To exit Delete, click {0}Exit{1}");
    private static final WcmString wsCancelText = new WcmString("server.MultiDeleteOperation.CancelTxt","To cancel Delete, click {0}Cancel{1}");
    private static final WcmString wsDeleteItemsText = new WcmString("server.MultiDeleteOperation.FinishDeleteItemsText","To Delete these items, click {0}Delete{1}");
    private MultiSelectOperationListView selectedItemsList = new MultiSelectOperationListView();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    private WcmController controller;
    /**
     * Read from the returnUrl page parameter; onDelete forwards it encoded, and onCancel redirects
     * to it only if isLocalUrl accepts it.
     */
    private String sReturnURL;


    public void initialize() throws Exception {
        controller = getController();
        sReturnURL = controller.getPageParameter("returnUrl");

        // Add the XML list which shows the selected items
        addModule(selectedItemsList, "selectedItemsList");

        // This creates the linksBar to be shown in the page with URLs to allow
        // completion of the operation or to abort it.

        // Links bar URL for the delete operation
        String deleteUrl = getEventUrl("Delete");
        // Added unconditionally and before the exit or cancel link, since no item is checked
        // beforehand.
        linksBar.addItem(wsDeleteItemsText.toString(locale), deleteUrl);

        // Creates the exit/cancel link
        String exitUrl = getEventUrl("Cancel");
        // Both the popup and non-popup links fire the same Cancel event; only the wording differs.
        if (controller.isPopup()) {
           linksBar.addItem(wsCancelText.toString(locale), exitUrl);
        } else {
           linksBar.addItem(wsExitText.toString(locale), exitUrl);
        }

        addModule(linksBar, "linksBar");

        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle);
        super.initialize();
    }

    /**
     * event handler for the Delete button click
     */
    public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Redirects to the batch action page with the URL-encoded return URL and op=4 in the query
        // string.
        String sOperationURL = this.getPageUrl(getBasePath() + "/" + "operations/WcmBatchAction.jsp?"
                ,"returnUrl=" + WcmEncodingUtil.encodeURL(sReturnURL) + "&" + "op" + "=" + 4);
        controller.sendRedirect(sOperationURL);
    }

    /**
     * Same three-way choice as in the other operations: close a popup, go to a return URL that
     * isLocalUrl accepts, or fall back to the application base path.
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (controller.isPopup()) {
            controller.closeWindow();
        } else if (isLocalUrl(request, sReturnURL)) {
            controller.sendRedirect(sReturnURL);
        } else {
            controller.sendRedirect(getBasePath() + "/");
        }
    }

    /**
     * Returns true for relative URLs with no scheme and no authority, and for http or https URLs
     * on the request's own server name, ignoring case; null, unparsable and all other URLs give
     * false.
     */
    private static boolean isLocalUrl(HttpServletRequest request, String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return true;
            }
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Only delegates to the base class.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.onStartPage(request, response);
    }

}
