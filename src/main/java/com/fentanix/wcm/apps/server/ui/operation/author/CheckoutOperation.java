/*
 * Checks out the document chosen in the shared authoring state and builds the page that reports
 * the result. initialize gathers the data providers, authoring state and site preferences, and
 * registers the path view and links bar. onStartPage checks out web content pages and sections
 * through their page or section objects. Any other document is first moved to its current version
 * and checked out through the authoring provider, then offered for download or redirected to a
 * tracked download. Known checkout exceptions become a message in wsMessage, and that message
 * decides which Close or Exit link ends the page. onControlNotLoaded sets a flag that makes
 * checkoutDocument skip the checkout call.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ContentEngineUnsupportedOperationException;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.filemanagement.FileManagementModule;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpPage;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpSection;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckoutOperation extends WcmWorkplaceLayoutModule {
    /**
     * Localizable strings built from a resource key and default text; the {0} and {1} markers in
     * the link texts are left for the links bar to fill.
     */
    private static final WcmString wsCheckOutTitle = new WcmString("server.CheckoutOperation.OperationTitle","Check Out");
    private static final WcmString wsCloseText = new WcmString("server.CheckoutOperation.CloseTxt","To continue, click {0}Close{1}");
    private static final WcmString wsExitText = new WcmString("server.CheckoutOperation.ExitTxt","To continue, click {0}Exit{1}");
    private static final WcmString wsDownloadText = new WcmString("server.CheckoutOperation.DownloadText","To Download this document, click {0}Download{1}");
    private static final WcmString wsUndefined = new WcmString("server.CheckoutOperation.Undefined name","undefined name");
    private static final WcmString wsCheckedOut = new WcmString("server.CheckoutOperation.CheckedOut","Checked Out");
    /**
     * Used as a parameter name on the download URL to ask for a tracking record when file tracking
     * is on.
     */
    public static final String CREATE_TRACKING_RECORD = "createTrackingRecord";

    private WcmAuthoringDataProvider dp;
    private WebContentDataProvider wdp;
    private WcmAuthoringState authState;
    private WcmSitePrefs sitePrefs;
    private WcmOperationPathViewModule checkoutPathView = new WcmOperationPathViewModule();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    /**
     * Stays null on success; any catch block or a failed checkoutDocument sets it, and onStartPage
     * then shows it with an Exit or Close link.
     */
    private WcmString wsMessage;
    private WcmController controller;
    private String sReturnURL;
    /**
     * When true, checkoutDocument makes no checkout call and still reports success.
     */
    private boolean isActiveXControlNotLoaded = false;

    public void initialize() throws Exception {
        controller = getController();
        // The provider is looked up by the class's canonical name, while the web content provider
        // below is looked up by its TYPE constant.
        dp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getCanonicalName());
        authState = WcmAuthoringState.getInstance(dp, controller);
        sitePrefs = ((WcmWorkplaceConfig)getConfiguration()).getSitePrefs();
        if (sitePrefs.getIsWebContentManagementInstalled()) {
            WebContentDataProvider.addWebContentDataProvider(this);
            // The MIME type must be non-null here, because equalsIgnoreCase is called on it; wdp
            // is only fetched for the page and section types handled by the web content branch of
            // onStartPage.
            if (authState.mimeType.equalsIgnoreCase("application/x-filenet-sp-page") || authState.mimeType.equalsIgnoreCase("application/x-filenet-sp-section")) {
                wdp = (WebContentDataProvider) queryDataProvider(WebContentDataProvider.TYPE);
            }
        }
        // Setup and initialize modules
        addModule(checkoutPathView, "checkoutPathView");
        addModule(linksBar, "linksBar");
        setOperationTitle(wsCheckOutTitle);
        setMode(OPERATION_MODE);
        // Runs after the child modules, title and mode are set on this module.
        super.initialize();
        sReturnURL = controller.getPageParameter("returnUrl");
        // Any non-null value stored under this key sets the flag; the stored value itself is never
        // read.
        isActiveXControlNotLoaded = (authState.getValue("isActiveXControlNotLoaded") != null);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Saved before getLatestVersionProperties can replace selectedID, so the window property
        // cleared after a successful checkout is keyed by the originally selected ID.
        String currentId = authState.selectedID;
        try {
            // Both comparisons must be non-zero, which means the type is neither the page type nor
            // the section type.
            if (authState.mimeType.compareToIgnoreCase("application/x-filenet-sp-page") != 0 && authState.mimeType.compareToIgnoreCase("application/x-filenet-sp-section") != 0) {
                // For non-WCM pages and sections

                // Get the latest version if the selected version status was not current.
                if (authState.versionStatus != 2) {
                    // Ask the object store for the current version id
                    String tipVersionId = dp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID);
                    // Reload the properties if the selected version is not the current one
                    if (authState.selectedID == null || !tipVersionId.equals(authState.selectedID)) {
                        // Overwrites selectedID, label, version numbers, version status and MIME
                        // type in the shared state, so everything below refers to the tip version;
                        // the MIME type can become null, which the check before the download link
                        // allows for.
                        getLatestVersionProperties(authState.objectStoreName, tipVersionId);
                    }
                }

                // A false result means the document was already checked out and wsMessage now
                // holds that error.
                boolean isSuccessful = checkoutDocument();

                if (isSuccessful) {
                    // Add a link for downloading the content
                    if (authState.mimeType != null && authState.mimeType.length() != 0) {
                        // The download link points at getContent in download mode for the current
                        // object store, ID and object type.
                        WcmURLBuilder downLoadUrl = new WcmURLBuilder(getBasePath() + "/getContent?");
                        downLoadUrl.addParameter("id", authState.selectedID);
                        downLoadUrl.addParameter("objectStoreName", authState.objectStoreName, true);
                        downLoadUrl.addParameter("objectType", WcmParameter.getObjectTypeString(authState.objectType));
                        downLoadUrl.addParameter("mode", "download");
                        // Construct the returnUrl for the link
                        WcmURLBuilder url = new WcmURLBuilder(sReturnURL);
                        // The event name and command are added only when both page parameters are
                        // present; if either one is missing, the return URL is left unchanged.
                        String eventName = controller.getPageParameter("selectEventName");
                        String eventOp = controller.getPageParameter("selectEventCommand");
                        if (eventName != null && eventOp != null) {
                            url.addParameter("eventName", eventName);
                            url.addParameter("op", eventOp);
                        }
                        // Encoded because the whole return URL travels as a single parameter value
                        // inside the download URL.
                        downLoadUrl.addParameter("returnUrl", WcmEncodingUtil.encodeURL(url.toString()));
                        // Tracking applies only to non-external MIME types and only when
                        // FileManagementModule allows it; otherwise the user gets a plain download
                        // link instead of a redirect.
                        if (!authState.mimeType.equals("application/x-filenet-external") && FileManagementModule.useFileTracking(getDataStore(), sitePrefs, controller)) {
                            downLoadUrl.addParameter("vsId", authState.verSerID);
                            downLoadUrl.addParameter("title", wsCheckOutTitle.toString(locale), true);
                            downLoadUrl.addParameter("path", wsCheckedOut.toString(locale), true);
                            downLoadUrl.addParameter(CREATE_TRACKING_RECORD, Boolean.TRUE.toString());
                            // Points back at this operation's ControlNotLoaded event, which
                            // onControlNotLoaded handles by setting the flag that skips the
                            // checkout call.
                            downLoadUrl.addParameter("targetUrl", WcmEncodingUtil.encodeURL(getEventUrl("ControlNotLoaded")));
                            downLoadUrl.addParameter("isFileManagement", "true");
                            // The method keeps running after this call, so the path view and links
                            // below are still built.
                            controller.sendRedirect(downLoadUrl.toString());
                        } else {
                            linksBar.addItem(wsDownloadText, downLoadUrl.toString());
                        }
                    }
                    // If checkout was successful, remove this property so it doesn't cause problems if user checks out content again.
                    dp.setWindowProperty("docVers" + authState.objectStoreName + currentId, null, true);
                }
            } else {
                // For WCM pages and sections
                if (authState.mimeType.compareToIgnoreCase("application/x-filenet-sp-page") == 0) {
                    // Pages and sections are loaded by the selected ID with no move to the tip
                    // version, unlike other documents.
                    DpPage page = wdp.getPage(authState.objectStoreName, null, authState.selectedID, false);
                    page.doCheckout();
                } else {
                    DpSection section = wdp.getSection(authState.objectStoreName, null, authState.selectedID, false);
                    section.doCheckout();
                }
            }
        } catch (ContentEngineUnsupportedOperationException e) {
            wsMessage = new WcmString(locale, "server.WcmCheckoutOperation.notSupported", "Checkout is not supported for this document");
        } catch (InsufficientPermissionException e) {
            wsMessage = new WcmString(locale, "server.WcmCheckoutOperation.errNoPermission", "Checkout failed with this error: User does not have permission to checkout this document.");
        } catch (VersioningException e) {
            wsMessage = new WcmString(locale, "server.WcmCheckoutOperation.checkoutFailedError", "Checkout failed with this error: {0}", e.getLocalizedMessage());
        } catch (BadReferenceException e) {
            wsMessage = new WcmString(locale, "server.WcmCheckoutOperation.CannotAccessLatestVersion", "Checkout failed with this error: Cannot access the latest version.");
        }

        // Runs on success and on failure alike, so the path view always shows the title, label and
        // version.
        checkoutPathView.setTitle(wsCheckedOut);
        //Set the selectedId and -version for the nav bar
        String[] versionStatus = dp.getVersionStatusLookups(authState.objectStoreName);
        // The status lookup is zero-based while the status is not: a version status of 2 reads
        // versionStatus[1] into the {2} slot.
        WcmString wsSelectedLabel = new WcmString(locale, "server.WcmCheckoutOperationHeader.SelectedLabel", "(Version {0}.{1}, {2})", new Object[] {String.valueOf(authState.majorVersion), String.valueOf(authState.minorVersion),
                                                                                                                                                            versionStatus[authState.versionStatus - 1]});
        // The label is HTML-encoded, and the anchor has no target and is disabled, so it shows as
        // plain text.
        WcmAnchor pathAnchor = new WcmAnchor((String) null, WcmEncodingUtil.encodeHTML(authState.selectedLabel));
        pathAnchor.setDisabled(true);
        checkoutPathView.addAnchor(pathAnchor);
        checkoutPathView.setLabelInfo(wsSelectedLabel);

        // Define a completion state
        if (wsMessage != null) {
            checkoutPathView.setMessage(wsMessage);
            // After a failure a popup is closed through script, and a normal page links to the raw
            // return URL with no event parameters.
            if (controller.isPopup()) {
                linksBar.addItem(wsCloseText, "javascript:window.close()");
            } else {
                linksBar.addItem(wsExitText, sReturnURL);
            }
        } else {
            // After success the return URL carries the selection event parameters when both are
            // given; in a popup the Close link also uses this URL instead of closing the window.
            WcmURLBuilder url = new WcmURLBuilder(sReturnURL);
            String eventName = controller.getPageParameter("selectEventName");
            String eventOp = controller.getPageParameter("selectEventCommand");
            if (eventName != null && eventOp != null) {
                url.addParameter("eventName", eventName);
                url.addParameter("op", eventOp);
            }
            if (controller.isPopup()) {
                linksBar.addItem(wsCloseText, url.toString());
            } else {
                linksBar.addItem(wsExitText, url.toString());
            }
        }
    }

    /**
     * Returns false only when the document is already checked out, and in that case sets
     * wsMessage; a skipped checkout also returns true.
     */
    private boolean checkoutDocument() throws Exception{
        boolean isSuccessful = true;
        if (!isActiveXControlNotLoaded) {
            // Checked first so that a second checkout of the same document gives an error message
            // instead of calling doCheckoutDocument again.
            if(dp.isCheckedOut(authState.objectStoreName, authState.selectedID)) {
                // If user checkouts the same document multiple times using non-activeX client, report an error saying the document is already checked out.
                // non-activeX client does not use window property, user can double checkout the same document w/o getting an error.
                wsMessage = new WcmString(locale, "server.WcmCheckoutOperation.errAlreadyCheckout", "Checkout failed with this error: Object is already checked out.");
                isSuccessful = false;
            }
            else {
                dp.doCheckoutDocument(authState.objectStoreName, authState.selectedID, authState.objectType);
            }
        }
        return isSuccessful;
    }

    /**
     * Only changes this instance's flag, so it affects the checkout only if checkoutDocument runs
     * later on the same instance.
     */
    public void onControlNotLoaded(HttpServletRequest request, HttpServletResponse response) throws Exception {
        isActiveXControlNotLoaded = true;
    }

    /**
     * This method will set on the authoring state the properties related to the latest
     * version for the document.
     */
    private void getLatestVersionProperties(String objectStore, String currentVersionId) throws Exception {
        // Get some properties from the latest version
        WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(authState.objectStoreName);
        // The property that holds the document's name is set per object store, so it is read from
        // that store's preferences.
        String documentNameProperty = osp.getDocumentNameProperty();
        // Reads the name, version numbers, status and MIME type of the given version in a single
        // call; a key missing from the map leaves the matching field unchanged, except for the
        // MIME type.
        Map props = dp.getPropertyValue(objectStore, currentVersionId, BaseObject.TYPE_DOCUMENT, new String[]{documentNameProperty, "MajorVersionNumber", "MinorVersionNumber", "VersionStatus", "MimeType"});

        // Start by getting ID and Label
        if (props.containsKey(documentNameProperty)) {
            authState.selectedLabel = (String)props.get(documentNameProperty);
            // A null or empty name is shown as the localized "undefined name" text.
            if (authState.selectedLabel == null || authState.selectedLabel.length() == 0) {
                authState.selectedLabel = wsUndefined.toString();
            }
            authState.selectedID = currentVersionId;
        } else {
            authState.selectedLabel = wsUndefined.toString();
        }
       // A null value sets the number to 0, while a missing key leaves the previous value in
       // place.
       if(props.containsKey("MajorVersionNumber")) {
           Integer majorVersion = (Integer) props.get("MajorVersionNumber");
           if (majorVersion != null)
               authState.majorVersion = majorVersion.intValue();
           else
               authState.majorVersion = 0;
       } 

       if(props.containsKey("MinorVersionNumber")) {
           Integer minorVersion = (Integer) props.get("MinorVersionNumber");
           if (minorVersion != null)
               authState.minorVersion = minorVersion.intValue();
           else
               authState.minorVersion = 0;
       }
       // A null status is stored as 0, the same as a null version number.
       if(props.containsKey("VersionStatus")) {
           Integer versionStatus = (Integer) props.get("VersionStatus");
           if (versionStatus != null)
               authState.versionStatus = versionStatus.intValue();
           else
               authState.versionStatus = 0;
       }
        // Unlike the other fields, a missing MIME type resets it to null rather than keeping the
        // old value.
        authState.mimeType = props.containsKey("MimeType") ? (String) props.get("MimeType") : null;
    }
}
