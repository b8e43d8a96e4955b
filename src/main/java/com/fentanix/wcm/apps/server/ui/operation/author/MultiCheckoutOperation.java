/*
 * Builds the confirmation page for checking out the items in the shared multi-select state, then
 * sends a confirmed request on to the batch action page. initialize reads the parallel id, type
 * and object store arrays from MultiSelectState. For each item that is not a folder or custom
 * object, it fetches the item's MIME type from its object store. It collects the ids and
 * warning-prompt URLs of items that cannot be checked out. These results reach the list view as
 * XSL parameters and decide whether an Accept link or an error header is shown. onCheckout and
 * onCancel handle the link events and use the controller and sReturnURL that initialize stored.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NodeList;

/**
 * This Operation allows selected items from the Selection Set list to be checked out
 */

public class MultiCheckoutOperation extends WcmWorkplaceLayoutModule {

    /**
     * Message strings rendered through toString(locale) for the page title, the link texts, the
     * warning-prompt parameters and the error header.
     */
    private static final WcmString wsOperationTitle = new WcmString("server.MultiCheckoutOperation.OperationTitle", "Check Out");
    private static final WcmString wsCancelText = new WcmString("server.MultiCheckoutOperation.CancelText","To cancel Check Out, click {0}Cancel{1}");
    private static final WcmString wsExitText = new WcmString("server.MultiCheckoutOperation.ExitText","To exit Check Out, click {0}Close{1}");
    private static final WcmString wsCheckoutItemsText = new WcmString("server.MultiCheckoutOperation.AcceptText","To Check Out these items, click {0}Accept{1}");
    private static final WcmString wsWarning = new WcmString("server.MultiCheckoutOperation.Warning"," with this error: Incorrect type for Check Out");
    private static final WcmString wsTransaction = new WcmString("server.MultiCheckoutOperation.Transaction","Object(s) identified with ({0}) do not support the Check Out action. ");
    private static final WcmString wsTransaction2 = new WcmString("server.MultiCheckoutOperation.Transaction2","You need to remove the items from the selected list to complete the selected action.");

    /**
     * Set in initialize and reused by the event handlers, so onCheckout and onCancel assume
     * initialize has already run on this instance.
     */
    private WcmController controller;
    private MultiSelectState mss;
    private WcmErrorHeader errorHeader = new WcmErrorHeader();
    private MultiSelectOperationListView selectedItemsList = new MultiSelectOperationListView();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    private String sReturnURL;
    /**
     * Parallel arrays taken from the selection set: index i of each one describes the same item,
     * so the type and object store arrays must be at least as long as the id array.
     */
    private String[] sIDs;
    private String[] sTypes;
    private String[] sObjStrs;
    /**
     * Becomes true as soon as any item fails the check; it then suppresses the Accept link and
     * adds the error header instead.
     */
    private boolean error = false;
    /**
     * Space-separated ids of failing items, each followed by a space; if items A and C fail, it
     * ends as "A C ".
     */
    private String exceptionIDs;

    public void initialize() throws Exception {
        controller = getController();

        // Kept for onCheckout, which forwards it encoded to the batch page, and for onCancel,
        // which may redirect to it.
        sReturnURL = controller.getPageParameter("returnUrl");

        addModule(selectedItemsList, "selectedItemsList");

        // Cycle through the selected items in our selection set and check that they
        // are allowed to be checked out. Objects of type 2 or 15, and documents that are
        // templates or searches, are not allowed to be checked out.

        // Get the Selection Set
        mss = MultiSelectState.getInstance(getDataStore());
        // Event URL named Checkout, matching the onCheckout handler below; it is used only if no
        // item fails.
        String checkoutUrl = getEventUrl("Checkout");
        sIDs = mss.getIdsAsArray();
        sTypes = mss.getObjectTypesAsArray();
        sObjStrs = mss.getObjectStoresAsArray();
        
        // Ids of the objects that cannot be checked out and their corresponding URLs
        exceptionIDs = "";
        // Holds one warning-prompt URL per failing item, in selection order; it is converted to a
        // DOM node list for the XSL after the loop.
        ArrayList errs = new ArrayList();

        for (int i = 0; i < sIDs.length; i++) {
            String sCurrID = sIDs[i];
            String sOS = sObjStrs[i];
            // The type string becomes the integer form that is compared with the BaseObject
            // constants below.
            int currentType = WcmParameter.getObjectTypeInt(sTypes[i]);
            String mimeString = "";
            boolean typeError = false;
            
            // Depending on the type of object, check for the MimeType
            if (sTypes != null && sTypes.length >= i) {
                // Folders and custom objects fail without any repository call; every other type
                // has its MimeType read, which costs one object fetch per item.
                if (currentType == BaseObject.TYPE_FOLDER || currentType == BaseObject.TYPE_CUSTOMOBJECT)
                    typeError = true;
                else    
                    mimeString = getMimeType(sOS, sCurrID, currentType);
            }

            // Object types that cannot be checked out are:
            // objects of type 2 or 15,
            // templates and searches (MimeType based)
            if (typeError || (mimeString != null && mimeString.length() > 0 &&
                              (mimeString.compareToIgnoreCase("application/x-filenet-searchtemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-search") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-publishtemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-entrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-documententrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-folderentrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-customobjectentrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-formdataentrytemplate") == 0))) {
                // Reached when typeError is set or the MIME type equals one of the listed template
                // or search types, ignoring case; a null or empty MIME type never fails on its
                // own. For example, a document with MimeType "text/plain" passes, while a folder
                // fails without its MIME type ever being read.
                error = true;
                exceptionIDs = exceptionIDs + sCurrID + " ";

                // Creates the WcmWarningPrompt URL for this doc.
                WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath() + "/operations/WcmWarningPrompt.jsp"));
                // The prompt receives the operation title as both title and path, plus the failing
                // id, plus a warning made by appending the type-error message to the title.
                url.addParameter("title", wsOperationTitle.toString(locale), true);
                url.addParameter("path", wsOperationTitle.toString(locale), true);
                url.addParameter("id", sCurrID);
                url.addParameter("warning", wsOperationTitle.toString(locale) + wsWarning.toString(locale), true);

                // build up return URL
                url.addParameter("returnUrl", WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));

                // build up url to keep this same object in the selection set on continue
                WcmURLBuilder continueUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));
                // These three parameters give the prompt an Update event, the target named by
                // getName(), and the window-encoded base URL of this module, so that continuing
                // can return here.
                url.addParameter("selectEventTarget", getName());
                url.addParameter("selectEventName", "Update");
                url.addParameter("selectUrl", continueUrl.toString());

                errs.add(url.toString());

            }
        }
        
        // If an error occurred, mark the failed items in the list
        if (error) {
            selectedItemsList.setXSLParameter("failedItems", exceptionIDs);
            selectedItemsList.setXSLParameter("operationStatusMode", true);
        }

        // errURLs is set on every call, including when errs is empty because nothing failed.
        NodeList nodeURLs = WcmXSLUtil.convertToNodeList(errs);
        selectedItemsList.setXSLParameter("errURLs", nodeURLs);

        // The Accept link is added only when every item passed; otherwise the page offers the
        // error header and the cancel or exit link.
        if (!error) {
            linksBar.addItem(wsCheckoutItemsText.toString(locale), checkoutUrl);
        } else {
            addModule(errorHeader, "errorHeader");
        }

        String cancelUrl = getEventUrl("Cancel");
        // Popup windows get the Cancel wording and other pages the Close wording; both links fire
        // the same Cancel event.
        if (controller.isPopup()) {
            linksBar.addItem(wsCancelText.toString(locale), cancelUrl);
        }else {
            linksBar.addItem(wsExitText.toString(locale), cancelUrl);
        }

        addModule(linksBar, "linksBar");

        // Called last, once all child modules, the mode and the title are in place.
        setMode(OPERATION_MODE);
        setOperationTitle(wsOperationTitle);
        super.initialize();
    }


    /**
     * Opens the named object store with the session from the data store's server credentials,
     * fetches the object by type and id, and returns its MimeType property; any exception from
     * these calls propagates out of initialize.
     */
    private String getMimeType(String objstore, String id, int objectType) throws Exception {
        ObjectStore os = ObjectFactory.getObjectStore(objstore, getDataStore().getServerCredentials().getSession());
        ReadableMetadataObject obj = (ReadableMetadataObject) os.getObject(objectType, id);
        return obj.getPropertyStringValue("MimeType");
    }

    /**
     * Call back for when the Checkout button is clicked.
     */
    public void onCheckout(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Builds the batch action page URL with a query string carrying the URL-encoded return URL
        // and op=1, then redirects there.
        String sCheckoutURL = this.getPageUrl(getBasePath() + "/" + "operations/WcmBatchAction.jsp?"
                ,"returnUrl=" + WcmEncodingUtil.encodeURL(sReturnURL) + "&" + "op" + "=" + 1);
        controller.sendRedirect(sCheckoutURL);

    }

    /**
     * Closes a popup window. Otherwise it redirects to sReturnURL only when isLocalUrl accepts it,
     * and to the application base path in every other case, including a missing returnUrl.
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
     * Accepts a URL with neither scheme nor authority, such as "/browse?x=1", and an absolute http
     * or https URL whose host equals the request's server name, ignoring case. A URL starting with
     * two slashes has an authority but no scheme, so it is rejected; so are other schemes, null
     * and unparsable strings.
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

    // Adds Error msg on top of the page
    private class WcmErrorHeader extends WcmUiModule {
        /**
         * Writes a fixed table with a spacer cell and the localized message; the required-state
         * image markup is passed as the argument for the {0} placeholder of wsTransaction, and
         * wsTransaction2 follows it.
         */
        public void render(Writer w) throws Exception {
            w.write("<br>\n");
            w.write("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>");
            w.write("<tr>");
            w.write("<td class='wcmFormText' width='1%'>");
            w.write("<img alt='' src='images/web/common/Spacer.gif' width='16' height='16' />");
            w.write("</td>");
            w.write("<td class='wcmPathText'>");
            w.write("<span class='wcmPathLabel'>" + wsTransaction.toString(locale,"<img src='images/state/Required16.gif' width='10' height='10' border='0' alt='' title=''>") + wsTransaction2.toString(locale) + "&#160;</span>");
            w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
            w.write("<br/>");
        }
    }
}
