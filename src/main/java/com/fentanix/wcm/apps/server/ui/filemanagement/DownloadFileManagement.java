package com.fentanix.wcm.apps.server.ui.filemanagement;

import com.fentanix.wcm.apps.server.util.filemanagement.FileManagementUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.URI;
import java.net.URISyntaxException;

/**
* This page downloads a content file.
*/
public class DownloadFileManagement extends FileManagementModule {
    /**
     * (left blank)
     */
    private WcmAuthoringDataProvider adp;

    protected String objectStoreName;
    protected String objectId;
    protected String versionSeriesId;
    protected String reservationId;
    protected String versionStatus;
    protected String createTrackingRecord;

    /**
     * Performs module initialization.
     * @throws Exception on error
     */
    public void initialize() throws Exception {
        // This must run first, because the base initialize sets controller, and every parameter
        // read below goes through it.
        super.initialize();

        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // The object store name arrives label-encoded and is decoded here; the id values are used
        // as received.
        objectStoreName = WcmEncodingUtil.decodeLabel(this.controller.getPageParameter("objectStoreName"));
        objectId = this.controller.getPageParameter("id");
        versionSeriesId = this.controller.getPageParameter("vsId");
        reservationId = this.controller.getPageParameterString("reservationId");
        versionStatus = this.controller.getPageParameterString("versionStatus");
        createTrackingRecord = this.controller.getPageParameterString("createTrackingRecord");
    }

    // this method is intended for allowing child classes to override the Descriptor XML
    protected String getDescriptorXML() {
        return FileManagementUtil.getDownloadDescriptorXML();
    }

    // this method is intended for allowing child classes to override the command XML
    protected String getCommandXML(boolean isSecured) throws Exception {
        // get content versionId
        String contentVersionId = objectId;

        // set file management parameters
        return FileManagementUtil.getDownloadCommandXML(controller, isSecured, 
                                                        getCallBackUrl(), objectStoreName, 
                                                        contentVersionId, versionSeriesId);        
    }

    // this method is intended for allowing child classes to override the FileTracking XML
    protected String getFileTrackingXML() throws Exception {
        // a tracking record is created when explicitly requested or when the version status is 3
        boolean createTrackingRecord = false;
        // versionStatus must be a decimal integer. It is parsed only after the explicit request is
        // checked, so a missing or non-numeric value throws only when createTrackingRecord is not
        // "true".
        // Only the exact lowercase string "true" requests a record. "TRUE", "yes" or a missing
        // parameter fall through to the version status check.
        if (this.createTrackingRecord != null && this.createTrackingRecord.equals(Boolean.TRUE.toString()))
        {
            createTrackingRecord = true;
        }
        else if (Integer.parseInt(this.versionStatus) == 3)
        {
            createTrackingRecord = true;
        }
        return FileManagementUtil.getDownloadFileTrackingXML(objectStoreName, 
                                                             reservationId, 
                                                             versionSeriesId, 
                                                             createTrackingRecord);
    }

    // this method is intended for allowing child classes to override the FileManagement XML
    protected String getFileManagementXML() throws Exception {
        // set unresolved default values via control parameters
        String fileName = WcmEncodingUtil.decodeLabel(this.controller.getPageParameterString("fileName"));

        // get default values for unresolved control parameters from a site preferences object
        WcmSitePrefs sitePrefs = ((WcmWorkplaceConfig) getConfiguration()).getSitePrefs();

        // set file management parameters
        return FileManagementUtil.getDownloadFileManagementXML(fileName, 
                                                               sitePrefs.getDefaultDocumentDirectory(), 
                                                               sitePrefs.getAppendedPath());

    }

    // this method is intended for allowing child classes to override the Display XML
    protected String getDisplayXML(FileManagementUtil.FileControl fileControl) {
        return FileManagementUtil.getDownloadDisplayXML(this.locale, fileControl);
    }

    // this method is intended for allowing child classes to override the initial setting of the Save As button
    protected FileManagementUtil.FileControl initializeFileControl() {
        // initialize the standard download file control

        // create the file control object
        FileManagementUtil.FileControl fileControl = new FileManagementUtil.FileControl();

        // Each addRow call reassigns this, and controls added afterwards land in the newest row.
        // The order of the calls below is therefore the on-screen order.
        FileManagementUtil.FileControl.ControlRow rowAnchor; // anchor row for adding controls

        // first row control definition
        rowAnchor = fileControl.addRow();
        FileManagementUtil.FileControl.StaticControl staticTextControl = rowAnchor.addStaticTextControl();
        WcmString wsPathLabelTooltip = new WcmString(this.locale, "server.DownloadContentOperation.pathLabelTooltip", "File pathname for download");
        staticTextControl.setName("PathName");
        staticTextControl.setLabel(wsPathLabelTooltip.toString());
        staticTextControl.setToolTip(wsPathLabelTooltip.toString());

        // add spacer
        rowAnchor.addSpacer();

        // second row control definition
        rowAnchor = fileControl.addRow();
        FileManagementUtil.FileControl.TextControl pathNameControl = rowAnchor.addEditTextControl();
        WcmString wsPathNameTooltip = new WcmString(this.locale, "server.DownloadContentOperation.pathNameTooltip", "File pathname for download");
        pathNameControl.setName("PathName");
        pathNameControl.setToolTip(wsPathNameTooltip.toString());
        // The field is read-only, so the path changes only through the control's set-local-path
        // action, not by typing.
        pathNameControl.setReadOnly(true);
        pathNameControl.setAction(FileManagementUtil.ACTION_SET_LOCAL_PATH);

        FileManagementUtil.FileControl.ButtonControl saveAsButtonControl = rowAnchor.addActionButton();
        WcmString wsSaveAsButtonLabel = new WcmString(this.locale, "server.DownloadContentOperation.saveAsButtonLabel", "Save As");
        WcmString wsSaveAsButtonTooltip = new WcmString(this.locale, "server.DownloadContentOperation.saveAsButtonTooltip", "Save the local file via the Save As dialog");
        saveAsButtonControl.setName("SaveAs");
        saveAsButtonControl.setValue(wsSaveAsButtonLabel.toString());
        saveAsButtonControl.setToolTip(wsSaveAsButtonTooltip.toString());
        saveAsButtonControl.setAction(FileManagementUtil.ACTION_SAVE_AS);
        saveAsButtonControl.setEventName(FileManagementUtil.ONCLICK_EVENT);

        // third row control definition
        rowAnchor = fileControl.addRow();

        FileManagementUtil.FileControl.CheckboxControl checkboxControl = rowAnchor.addCheckboxButton();
        WcmString wsOpenLocalFileCheckboxLabel = new WcmString(this.locale, "server.DownloadContentOperation.openLocalFileCheckboxLabel", "Open File");
        WcmString wsOpenLocalFileCheckboxTooltip = new WcmString(this.locale, "server.DownloadContentOperation.openLocalFileCheckboxTooltip", "Open local file on download");
        checkboxControl.setName("Open");
        checkboxControl.setLabel(wsOpenLocalFileCheckboxLabel.toString());
        checkboxControl.setToolTip(wsOpenLocalFileCheckboxTooltip.toString());
        // The box starts unchecked, so the downloaded file is opened only when the user ticks
        // Open.
        checkboxControl.setChecked(false);
        checkboxControl.setAction(FileManagementUtil.ACTION_OPEN);

        FileManagementUtil.FileControl.ButtonControl saveButtonControl = rowAnchor.addActionButton();
        WcmString wsSaveButtonLabel = new WcmString(this.locale, "server.DownloadContentOperation.saveButtonLabel", "Save");
        WcmString wsSaveButtonTooltip = new WcmString(this.locale, "server.DownloadContentOperation.saveButtonTooltip", "Save the local file");
        saveButtonControl.setName("Save");
        saveButtonControl.setValue(wsSaveButtonLabel.toString());
        saveButtonControl.setToolTip(wsSaveButtonTooltip.toString());
        saveButtonControl.setAction(FileManagementUtil.ACTION_SAVE);
        saveButtonControl.setEventName(FileManagementUtil.ONCLICK_EVENT);


        // return the standard download file control
        return fileControl;
    }

    // this method is intended for allowing child classes to override the Status Url
    protected String getStatusUrl(String filePath) throws Exception {
        // Downloads reuse the UploadStatus.jsp page in mode 3, as the base class helpers do.
        // Unlike getDownloadStatusUrl, the title and status texts are label-encoded, and the page
        // is asked to open as a popup.
        WcmURLBuilder statusUrl = new WcmURLBuilder(WcmUi.encodeWindowId(this.controller.getWindowId(), getBasePath() + "/operations/UploadStatus.jsp"));

        // add mode
        statusUrl.addParameter("mode", 3);

        // add title and status
        String title = WcmString.localize(this.locale, "server.DownloadFileManagement.downloadTitle", "Downloading File");
        String status = WcmString.localize(this.locale, "server.DownloadFileManagement.downloadStatus", "Please wait while the file is downloaded.");
        statusUrl.addParameter("title", WcmEncodingUtil.encodeLabel(title));
        statusUrl.addParameter("status", WcmEncodingUtil.encodeLabel(status));

        // add pathName variable
        statusUrl.addParameter("pathName", WcmString.localize(this.locale, "server.DownloadFileManagement.downloadPathName", "Download Document"));

        // add filePath variable
        statusUrl.addParameter("filePath", filePath, true);

        // add windowId mode to display in a popup window
        statusUrl.addParameter("windowIdMode", "CREATE_POPUP");

        // return status url
        return statusUrl.toString();
    }

    // this method is intended for allowing child classes to override the control not loaded redirect Url
    protected String getControlNotLoadedRedirectUrl() throws Exception {
        // use the target url page parameter when given
        String targetUrl = this.controller.getPageParameter("targetUrl");
        // A targetUrl is used only when it stays inside this application. A missing or external
        // one falls back to the base class redirect, which is the current page URL.
        if (targetUrl != null && isLocalUrl(targetUrl)) {
            return targetUrl;
        }
        else {
            return super.getControlNotLoadedRedirectUrl();
        }
    }

    // determines whether the url refers to a location within this application
    private static boolean isLocalUrl(String url) {
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        }
        catch (URISyntaxException e) {
            return false;
        }
    }
}
