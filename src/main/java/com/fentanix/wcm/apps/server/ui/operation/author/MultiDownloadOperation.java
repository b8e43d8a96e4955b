/*
 * Builds the confirmation page for downloading the selected items as a zip, checking each item
 * before offering the download link. initialize reads the parallel id, type and object store
 * arrays from MultiSelectState. For each item it runs a type and MIME check, a content check and a
 * permission check against the item's object store. Each failure adds the id to exceptionIDs and a
 * warning-prompt URL to errs, and the list view receives both as XSL parameters. The Accept link
 * points straight at the getMultiContent path rather than at an event handler. It appears only
 * when no item failed and the site preference allows zip download.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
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
 * This Operation allows selected items from the Selection Set list to be downloaded
 */

public class MultiDownloadOperation extends WcmWorkplaceLayoutModule {
    private static final WcmString wsOperationTitle = new WcmString("server.MultiDownloadOperation.OperationTitle", "Download");
    private static final WcmString wsCancelText = new WcmString("server.MultiDownloadOperation.CancelText","To close Download, click {0}Close{1}");
    private static final WcmString wsExitText = new WcmString("server.MultiDownloadOperation.ExitText","To exit Download, click {0}Exit{1}");
    private static final WcmString wsDownloadItemsText = new WcmString("server.MultiDownloadOperation.DownloadItemsText","To Download these items using a zip file, click {0}Accept{1}");
    private static final WcmString wsWarning = new WcmString("server.MultiDownloadOperation.Warning"," with this error: Incorrect type for Download");
    private static final WcmString wsWarningPermissions = new WcmString("server.MultiDownloadOperation.WarningPermissions"," with this error: User has Insufficient Permission to Download");
    private static final WcmString wsTransaction = new WcmString("server.MultiDownloadOperation.Transaction","Object(s) identified with ({0}) do not support the Download action. ");
    private static final WcmString wsTransaction2 = new WcmString("server.MultiDownloadOperation.Transaction2","You need to remove the items from the selected list to complete the selected action.");    

    
    private WcmController controller;
    private MultiSelectState mss;
    private WcmErrorHeader errorHeader = new WcmErrorHeader();
    private MultiSelectOperationListView selectedItemsList = new MultiSelectOperationListView();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    private String sReturnURL;
    private String[] sIDs;
    private String[] sTypes;
    private String[] sObjStrs;
    private boolean error = false;
    private String exceptionIDs;
    /**
     * Site preferences obtained through WcmWorkplaceConfig in initialize; only the multi-select
     * zip download flag is read from them.
     */
    private WcmSitePrefs sitePrefs;
    
    public void initialize() throws Exception {
        controller = getController();
        WcmWorkplaceConfig wpConfig = WcmWorkplaceConfig.getInstance(controller);
        sitePrefs = wpConfig.getSitePrefs();

        sReturnURL = controller.getPageParameter("returnUrl");

        addModule(selectedItemsList, "selectedItemsList");
        
        // Cycle through the selected items in our selection set. Check that they
        // are allowed to be downloaded, in our case that they are documents. If they are
        // documents that do not have content they are also not allowed to be downloaded.

        // Get the Selection Set
        mss = MultiSelectState.getInstance(getDataStore());
        // A plain path under the base path, not an event URL, so clicking Accept reaches no
        // handler in this module.
        String downloadUrl = getBasePath() + "/" + "getMultiContent";
        sIDs = mss.getIdsAsArray();
        sTypes = mss.getObjectTypesAsArray();
        sObjStrs = mss.getObjectStoresAsArray();
        
        // Ids of the objects that cannot be downloaded and their corresponding URLs
        exceptionIDs = "";
        ArrayList errs = new ArrayList();

        // Each item goes through two independent checks: first type, MIME and content, then
        // permissions. An item failing both has its id added twice to exceptionIDs and adds two
        // prompt URLs.
        for (int i = 0; i < sIDs.length; i++) {
            String sCurrID = sIDs[i];
            String sOS = sObjStrs[i];
            int currentType = WcmParameter.getObjectTypeInt(sTypes[i]);
            String mimeString = "";
            boolean typeError = false;
            
            // Depending on the type of object, check for the MimeType
            if (sTypes != null && sTypes.length >= i) {
                // Folders and custom objects fail without a fetch; every other type has its
                // MimeType read from the repository.
                if (currentType == BaseObject.TYPE_FOLDER || currentType == BaseObject.TYPE_CUSTOMOBJECT)
                    typeError = true;
                else
                    mimeString = getMimeType(sOS, sCurrID, currentType);
            }

            // Object types that cannot be downloaded are:
            // objects of type 2 or 15,
            // templates and searches (MimeType based),
            // objects without content
            if (typeError || (mimeString != null && mimeString.length() > 0 &&
                              (mimeString.compareToIgnoreCase("application/x-filenet-searchtemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-search") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-publishtemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-entrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-documententrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-folderentrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-customobjectentrytemplate") == 0
                            || mimeString.compareToIgnoreCase("application/x-filenet-formdataentrytemplate") == 0))
                            || !ContainsContent(sOS, sCurrID, currentType)) {
                // Because of the || order, ContainsContent runs only when the type and MIME checks
                // pass. ContainsContent returns false for anything that is not a document, so any
                // non-document type reaching it fails here. The warning parameter uses wsWarning
                // whichever of these causes failed.
                error = true;
                exceptionIDs = exceptionIDs + sCurrID + " ";

                // Creates the WcmWarningPrompt URL for this doc.
                WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath() + "/operations/WcmWarningPrompt.jsp"));
                url.addParameter("title", wsOperationTitle.toString(locale), true);
                url.addParameter("path", wsOperationTitle.toString(locale), true);
                url.addParameter("id", sCurrID);
                url.addParameter("warning", wsOperationTitle.toString(locale) + wsWarning.toString(locale), true);

                // build up return URL
                url.addParameter("returnUrl", WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));

                // build up url to keep this same object in the selection set on continue
                WcmURLBuilder continueUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));
                // These three parameters give the prompt an Update event, the target named by
                // getName(), and the window-encoded base URL of this module.
                url.addParameter("selectEventTarget", getName());
                url.addParameter("selectEventName", "Update");
                url.addParameter("selectUrl", continueUrl.toString());

                errs.add(url.toString());

            }

            // If the user lacks the required access rights, show the error
            if (!HasAccess(sOS, sCurrID, currentType)) {
                // Runs for every item, including those that already failed above; for a folder or
                // custom object, HasAccess returns true without a fetch. This prompt differs from
                // the first only in carrying the permissions warning.
                error = true;
                exceptionIDs = exceptionIDs + sCurrID + " ";

                // Creates the WcmWarningPrompt URL for this doc.
                WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath() + "/operations/WcmWarningPrompt.jsp"));
                url.addParameter("title", wsOperationTitle.toString(locale), true);
                url.addParameter("path", wsOperationTitle.toString(locale), true);
                url.addParameter("id", sCurrID);
                url.addParameter("warning", wsOperationTitle.toString(locale) + wsWarningPermissions.toString(locale), true);

                // build up return URL
                url.addParameter("returnUrl", WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));

                // build up url to keep this same object in the selection set on continue
                WcmURLBuilder continueUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl()));
                url.addParameter("selectEventTarget", getName());
                url.addParameter("selectEventName", "Update");
                url.addParameter("selectUrl", continueUrl.toString());

                errs.add(url.toString());

            }
        }
        if (error) {
            selectedItemsList.setXSLParameter("failedItems", exceptionIDs);
            selectedItemsList.setXSLParameter("operationStatusMode", true);
        }

        // errURLs is set on every call, including when errs is empty.
        NodeList nodeURLs = WcmXSLUtil.convertToNodeList(errs);
        selectedItemsList.setXSLParameter("errURLs", nodeURLs);
        
        if(!error)
        {
            // With no errors but the zip preference off, the bar ends up holding only the close or
            // exit link.
            if (sitePrefs.getMultiSelectDownloadZip())
                linksBar.addItem(wsDownloadItemsText.toString(locale), downloadUrl);
        }
        else
        {
            addModule(errorHeader, "errorHeader");
        }        

        // Popup windows get the Close wording and other pages the Exit wording; both fire the same
        // Cancel event.
        String cancelUrl = getEventUrl("Cancel");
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
     * Opens the named object store with the session from the data store's server credentials and
     * returns the object's MimeType property; exceptions propagate out of initialize.
     */
    private String getMimeType(String objstore, String id, int objectType) throws Exception {
        ObjectStore os = ObjectFactory.getObjectStore(objstore, getDataStore().getServerCredentials().getSession());
        ReadableMetadataObject obj = (ReadableMetadataObject) os.getObject(objectType, id);
        return obj.getPropertyStringValue("MimeType");
    }
    
    // Check if the object contains a valid content
    private boolean ContainsContent(String objstore, String id, int objectType) throws Exception {
        // Fetches only documents, and returns true only when the document has at least one content
        // element and the first element type equals 1038. Types {1038} give true; an empty array,
        // or any non-document, gives false. Elements after the first are not examined.
        boolean contains = false;
        
        if (objectType == BaseObject.TYPE_DOCUMENT)
        {
            ObjectStore os = ObjectFactory.getObjectStore(objstore, getDataStore().getServerCredentials().getSession());
            Document doc = (Document) os.getObject(objectType, id);
            int types[] = doc.getContentElementObjectTypes();
            if ( types.length != 0 && types[0] == 1038) 
                contains = true;
        }    
        return contains;
    }
    
    // Check if the user has the access rights required to download the document
    private boolean HasAccess(String objstore, String id, int objectType) throws Exception {
        // Starts as true, so non-documents pass without a fetch. For documents, an exception while
        // reading the access mask counts as no access, while exceptions from getObjectStore or
        // getObject propagate.
        boolean access = true;
        if (objectType == BaseObject.TYPE_DOCUMENT) {
            ObjectStore os = ObjectFactory.getObjectStore(objstore, getDataStore().getServerCredentials().getSession());
            Document doc = (Document) os.getObject(objectType, id);
            try {
                int accessMask = doc.getAccessMask();
                // Every bit of LEVEL_VIEW (0x00020081) must be set. A mask of 0x00020001, for example, fails.
                access = ((accessMask & Permission.LEVEL_VIEW) == Permission.LEVEL_VIEW);      
            } catch (Exception e) {
                access = false;
            }
        }
        return access;
    }

    /**
     * Closes a popup window; otherwise it redirects to sReturnURL when isLocalUrl accepts it, and
     * to the application base path otherwise.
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
     * Accepts URLs with neither scheme nor authority, and http or https URLs whose host equals the
     * request's server name, ignoring case. It rejects null, unparsable strings, URLs starting
     * with two slashes, and other schemes.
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
         * image markup fills the {0} placeholder of wsTransaction, and wsTransaction2 follows it.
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
