package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.filemanagement.FileManagementModule;
import com.fentanix.wcm.apps.server.ui.info.MultiTransferElementInfo;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmFileSelectWizardPage;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiTransferElementUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.filemanagement.FileManagementUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmMimeFormParser;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmUploadInputStream;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Operation module that saves new content to the reservation of a document.
 * Depending on the configuration, the content is chosen with a file select
 * wizard, with the file tracking control, or, for multi-transfer documents,
 * added as a new content element or used to replace an existing one.
 */
public class WcmSaveOperation extends WcmWorkplaceLayoutModule
{
    /* Form name constant */
    private static final String FORM_NAME = "SaveOperationForm";

    private static final WcmString wsOperationTitle = 
        new WcmString("server.WcmSaveOperation.OperationTitle", "Save Content");

    /* localized string constants */
    private static final WcmString wsSaveText = 
        new WcmString("server.WcmSaveOperation.SaveTxt", "To Save, click {0}Accept{1}");
    private static final WcmString wsExitText = 
        new WcmString("server.WcmSaveOperation.ExitTxt", "To cancel Save, click {0}Close{1}");
    private static final WcmString wsUndefined = 
        new WcmString("server.WcmSaveOperation.Undefined name", "undefined name");
    private static final WcmString wsSaveTitle = 
        new WcmString("server.WcmSaveOperation.SaveTitle", "Save File");
    private static final WcmString wsListViewLabel =
        new WcmString("server.WcmSaveOperation.ListViewLabel", "Save File:");
    private static final WcmString wsContinue = 
        new WcmString("server.WcmSaveOperation.continue", "Continue");
    private static final WcmString wsWarning =
        new WcmString("server.WcmSaveOperation.warning", "The selected file has zero length.");

    private static final WcmString wsDocumentTitle =
        new WcmString("server.WcmSaveOperation.Document", "Document");

    /* Modules used */
    private WcmController controller;
    private WcmAuthoringDataProvider adp;
    private WcmAuthoringState authState;
    private AccessRoles accessRoles;
    private WcmSitePrefs sitePrefs;
    private WcmOperationPathViewModule savePathView = new WcmOperationPathViewModule();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    private MultiTransferElementUtil mteUtil;
    private MultiTransferElementInfo mteInfo;
    private WcmFileSelectWizardPage fileSelect;

    /* Internal variables */
    private WcmString wsMessage;
    private String resvID;
    private boolean multiTransfer = false;
    private boolean useActiveXControl = false;
    private SaveFileManagement fileManagement;



    public void initialize()
         throws Exception
    {
        controller = getController();

        /*
         * Query the data provider to get its reference
         */
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        authState = WcmAuthoringState.getInstance(adp, controller);

        // Initialize user prefs
        sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
        accessRoles = AccessRoles.getInstance(getDataStore());

        // If this is a new page, clean up session variables
        if ( controller.peekNewPageParameters() )
        {
            cleanup();
        }

        /* get the current reservation, check if it exists and if the
         * current user has permission to save it.  If there is an error
         * or the user does not have permission to access this document,
         * a message will be shown and the Save link will not be offered.
         */
        try
        {
            // get the current reservation of the selected document
            resvID = adp.getReservationID(authState.objectStoreName, authState.selectedID);

            if ( resvID == null || resvID.length() == 0 )
            {
                wsMessage = new WcmString(
                    locale,
                    "server.WcmSaveOperation.errNoAccess", 
                    "Save content failed with this error: Cannot access the checked out document version.");
            }
            else
            {
                boolean canWrite = adp.getSecurityRight(authState.objectStoreName, resvID,
                        authState.objectType, 2L, "Permissions");

                if ( !canWrite )
                {
                    wsMessage = new WcmString(
                        locale,
                        "server.WcmSaveOperation.errNoPermission", 
                        "Save content failed with this error: User does not have permission to save.");
                }

                // keep the reservation ID in the module properties
                setModuleProperty("reservationID", resvID);
            }

            useActiveXControl = useActiveXControl();

            // determine if we will support single or multi-transfer
            if ( !useActiveXControl )
                multiTransfer = showMultiSelectOperations();
        }
        catch(WcmException e)
        {
            wsMessage = new WcmString(
                locale,
                "server.WcmSaveOperation.errNotCheckedOut", 
                 "Save content failed with this error: {0}",
                e.getLocalizedMessage() );
        }

        if ( wsMessage == null )
        {
            if ( multiTransfer )
            {
                // add mte info module
                mteUtil = new MultiTransferElementUtil(adp, locale);
                mteInfo = new MultiTransferElementInfo();
                mteInfo.getOperationPathView().setTitle(wsDocumentTitle);            
                mteInfo.setDocumentId(resvID);
                addModule(mteInfo, "mteInfo");
            }
            else 
            {
                // Load the reservation properties unless the version status is 3
                if (!(authState.versionStatus == 3))
                {
                    //Get reservation properties
                    getReservationProperties();
                }

                /* add a view for the path: text to show the name of the
                 * currently selected document, if the user is replacing or reserving the document,
                 * and the version number selected, if any.
                 */
                addModule(savePathView, "savePathView");
                fillPathViewInfo(savePathView);

                if ( useActiveXControl )
                {
                    fileManagement = new SaveFileManagement();
                    addModule(fileManagement, "fileTracking");
                    fileManagement.setFinishUrl(getEventUrl("Complete"));
                }
                else
                {
                    // file select wizard
                    fileSelect = new WcmFileSelectWizardPage(11);
                    addModule(fileSelect, "fileSelect");
                }
            }
        }
        else
        {
            /* add a view for the path: text to show the name of the
             * currently selected document, if the user is replacing or reserving the document,
             * and the version number selected, if any.
             */
            addModule(savePathView, "savePathView");
            fillPathViewInfo(savePathView);

            //Set message for path
            setModuleProperty("errorMessage", wsMessage);
            savePathView.setMessage(wsMessage);
        }


        // add a view for the links bar that will be used to exit this page
        addModule(linksBar, "linksBar");

        // set the layout mode
        setMode(OPERATION_MODE);

        setOperationTitle(wsOperationTitle);

        // call superclass initialize
        super.initialize();
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
         throws Exception
    {
        // call superclass onStartPage
        super.onStartPage(request, response);

        // set options that depend on the selected operation
        if ( wsMessage == null )
        {
            if ( multiTransfer )
            {
                linksBar.addItem(wsSaveText, getFormSubmitUrl(mteInfo.getFormName(), "Save", null));
                renderLeftBar = false;
            }
            else
            {
                if (useActiveXControl)
                {
                    linksBar.addItemWithId(wsSaveText, "javascript:submitEvent(this);", "saveButtonId");
                }
                else
                {
                    String submitUrl = getFormSubmitUrl(fileSelect.getFormName(), "Save", null);
                    linksBar.addItem(wsSaveText, submitUrl);
                }

                savePathView.setTitle(wsSaveTitle);
                renderLeftBar = false;
            }
        }

        /*
         * if not in a popup, just return to the returnUrl.  If in a popup, close
         * the current window.
         */
        String returnUrl = controller.getPageParameter("returnUrl");
        if ( !controller.isPopup() && returnUrl != null )
        {
            linksBar.addItem(wsExitText, returnUrl);
        }
        else
        {
            linksBar.addItem(wsExitText, "javascript:window.close();");
        }

        if ( multiTransfer )
        {
            if (mteInfo != null)
            {
                mteInfo.setFileUploadStyle(true);
                mteInfo.getListView().setXSLParameter("listViewLabel", wsListViewLabel.toString(locale));
                mteInfo.getListView().setXSLParameter("showRadioButtonColumn", true);
                mteInfo.getListView().setXSLParameter("showAddNewItem", true);
            }
        }
    }



    /* ==============================================
     * Utility methods
     * ============================================== */

    /**
     * Fills the path view with the current selection information
     *
     * @param path a module which shows path information
     */
    protected void fillPathViewInfo(WcmOperationPathViewModule path)
         throws Exception
    {
        // Get version full status from registry
        String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);

        /*
         * Fill in the info into the text
         */
        WcmString wsSelectedLabel = new WcmString(locale,
            "server.WcmSaveOperation.SelectedLabel", "(Version {0}.{1}, {2})",
                new Object[] { String.valueOf(authState.majorVersion), String.valueOf(authState.minorVersion), versionStatus[authState.versionStatus-1] });

        /*
         * Add the selected label into the path
         */
        WcmAnchor pathAnchor = new WcmAnchor((String) null, WcmEncodingUtil.encodeHTML(authState.selectedLabel));

        pathAnchor.setDisabled(true);
        path.addAnchor( pathAnchor );

        path.setLabelInfo(wsSelectedLabel);
    }

    /*
     * Complete the save operation.
     */
    public void onSave(HttpServletRequest request, HttpServletResponse response)
         throws Exception
    {
        if ( multiTransfer )
        {
            // process new upload file, and add it to the reservation 
            ArrayList exceptions = new ArrayList();
    
            WcmMimeFormParser mfp = new WcmMimeFormParser(request);
            Map requestParams = mfp.getMimeEncodedParameters(getDataStore());
    
            String inputType = (String) requestParams.get("selectRadioButton");
            WcmUploadInputStream uploader = (WcmUploadInputStream) requestParams.get("fileName");
    
            if(inputType != null)
            {
                uploader = (WcmUploadInputStream)requestParams.get("fileName");
                if (uploader.isValid())
                {
                    String fileName = uploader.getFilename();
    
                    if (fileName.length() == 0)
                    {
                        exceptions.add(new WcmException(locale,
                            "server.WcmSaveOperation.zeroLengthFileName",
                            "Please specify a file name"));
                    }
    
                    try
                    {
                        if (uploader.getContentSize() == 0)
                        {
                            if (exceptions.size() == 0)
                            {
                                exceptions.add(new WcmException("server.WcmFileSelectWizardPage.warningZeroFileLength",
                                        "The selected file has zero length."));
                            }
                        }
                        else if (exceptions.size() == 0)
                        {
                            if (inputType.equalsIgnoreCase("AddNew"))
                            {
                                adp.saveDocument(authState.objectStoreName, resvID,
                                                        1, uploader, null);
                            }
                            else
                            {
                                // Parse the element number from the selected radio button value
                                int index = Integer.parseInt(MultiTransferElementUtil.parseElementNumber(inputType));
                                adp.replaceDocument(authState.objectStoreName, resvID,
                                            1, index, uploader, null);
                            }
                        }
                    }
                    finally
                    {
                        uploader.close();
                    }
    
                    if (exceptions.size() == 0)
                        onComplete(request, response);
                }
                else
                    exceptions.add(new WcmException(locale,
                        "server.WcmFileSelectWizardPage.notFoundFileName", "File Not Found"));
            }
            else
                exceptions.add(new WcmException(locale,
                    "server.WcmFileSelectWizardPage.noSelection", "Please make a selection first"));
    
            if (exceptions.size() > 0)
            {
                // Show the collected errors on the exception page.
                WcmPropertiesUtil.getPropertiesUtil();
                WcmPropertiesUtil.openExceptionPage(exceptions, getController(), getName());
            }
        }
        else
        {
            fileSelect.panelFinish(request, response);

            if ( fileSelect.isFinished() )
            {
                onComplete(request, response);
            }
        }
    }

    protected String getWarningPageUrl(String fileName)
        throws Exception
    {
        // Show warning dialog.
        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
                getBasePath() + "/operations/WcmWarningPrompt.jsp"));
        getParent();

        WcmString wsSave = new WcmString(locale, "server.WcmFileSelectWizardPage.Save", "Save");
        url.addParameter("title", wsSave.toString(locale), true);
        url.addParameter("path", wsSave.toString(locale), true);

        url.addParameter("pathValue", fileName, true);
        url.addParameter("warning", wsWarning.toString(locale), true);
        url.addParameter("returnUrl", WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));

        WcmURLBuilder continueUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBaseUrl()));
        url.addParameter("selectEventTarget", getName());
        url.addParameter("selectEventName", "Continue");

        // pop-up url
        url.addParameter("selectText", wsSaveText.toString(locale), true);
        url.addParameter("selectWord", wsContinue.toString(locale), true);
        url.addParameter("selectUrl", continueUrl.toString());

        return url.toString();
    }


    /**
     * Complete the operation.  Update the object cache, then return to the
     * return url.
     *
     */
    public void onComplete(HttpServletRequest request, HttpServletResponse response)
         throws Exception
    {
        String vsId = adp.getVersionSeriesIDFromDocID(authState.objectStoreName, authState.selectedID);
        String id = adp.getCurrentMajorVersionDocID(authState.objectStoreName, vsId);
        if (id == null)
            id = adp.getCurrentVersionDocID(authState.objectStoreName, vsId);

        adp.setWindowProperty(new StringBuffer().append("docVers").append(authState.objectStoreName).append(id).toString(), null, true);

        /*
         * Return to the users context
         */
        String url = controller.getPageParameter("returnUrl");

        controller.sendRedirect(url);
    }



     /**
      * Not used by this operation.
      *
      */
    public void onReplace(HttpServletRequest request, HttpServletResponse response)
         throws Exception
    {
    }


     /**
      * Not used by this operation.
      *
      */
    public void onDelete(HttpServletRequest request, HttpServletResponse response)
         throws Exception
    {
    }


     /**
      * Redirect to the file selection wizard.
      *
      */
    public void onAddNew(HttpServletRequest request, HttpServletResponse response)
         throws Exception
    {        
        String url = getBasePath() + "/operations/WcmSelectFile.jsp" + "?" + "op" + "=" + "startWizard";
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
        getController().sendRedirect(url);
    }



    /*
     * Cleanup module session information
     */
    public void cleanup()
        throws Exception
    {
        setModuleProperty("errorMessage", null);
        setModuleProperty("reservationID", null);
    }

    private void getReservationProperties()
        throws Exception
    {
        WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(authState.objectStoreName);
        String documentNameProperty = osp.getDocumentNameProperty();

        String[] wsProps = new String[] { documentNameProperty,
                        "MajorVersionNumber",
                        "MinorVersionNumber",
                        "VersionStatus" };

        Map props = adp.getPropertyValue(authState.objectStoreName, resvID, authState.objectType, wsProps);

        /*
         * Get important information from the document
         */
        if (props.containsKey(documentNameProperty))
        {
            authState.selectedLabel = (String) props.get(documentNameProperty);
            if (authState.selectedLabel == null || authState.selectedLabel.length() == 0)
                authState.selectedLabel = wsUndefined.toString();
        }
        else
            authState.selectedLabel = wsUndefined.toString();

        // Get major version information
        if (props.containsKey("MajorVersionNumber"))
        {
            Integer majorVersion =(Integer)props.get("MajorVersionNumber");
            if ( majorVersion != null )
                authState.majorVersion = majorVersion.intValue();
            else
                authState.majorVersion = 0;
        }

        // Get minor version information
        if (props.containsKey("MinorVersionNumber"))
        {
            Integer minorVersion =(Integer)props.get("MinorVersionNumber");
            if ( minorVersion != null )
                authState.minorVersion = minorVersion.intValue();
            else
                authState.minorVersion = 0;
        }

        // Get version status information
        if (props.containsKey("VersionStatus"))
        {
            Integer versionStatus =(Integer)props.get("VersionStatus");
            if ( versionStatus != null )
                authState.versionStatus = versionStatus.intValue();
            else
                authState.versionStatus = 0;
        }        
    }

    public String getFormName() 
    {
        return FORM_NAME;
    }

    protected boolean showMultiSelectOperations() throws Exception
    {
        // get the set of roles that have the ability to perform multi-select operations
        Set msRoles = sitePrefs.getMultiSaveAccessRoles();
        if ( accessRoles.checkRoleAccess(msRoles) && adp.documentHasContent(authState.objectStoreName, resvID) )
            return true;
        else
            return false;
    }

    private boolean useActiveXControl() throws Exception
    {
        boolean isEnabled = FileManagementModule.useFileTracking(getDataStore(), sitePrefs, controller);

        if ( isEnabled )
        {
            // check if all data has loaded correctly
            if ( wsMessage != null )
                isEnabled = false;
        }

        return isEnabled;
    }


    public class SaveFileManagement extends FileManagementModule
    {
        private String currentVersionId;
        private String fileName;


        public void initialize()
             throws Exception
        {
            // call superclass initialize first
            super.initialize();

            // init the control members
            fileName =  (String)authState.getValue("fileName");
            currentVersionId = (String)authState.getValue("currentVersionId");
        }

        public void onStartPage(HttpServletRequest request, HttpServletResponse response)
             throws Exception
        {
            if ( currentVersionId == null )
            {
                /*
                 * Pick a document to query for default values.  If the version status
                 * is 2 or 3, the selected id is used for defaults.  Otherwise the
                 * current version of the version series is looked up.
                 */
                if (authState.versionStatus == 2 ||
                    authState.versionStatus == 3 )
                {
                    currentVersionId = authState.selectedID;
                }
                else
                {
                    currentVersionId = adp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID );
                }

                // set the values in authstate
                authState.setValue("currentVersionId", currentVersionId);

                /*
                 * Get the filename from the reservation, if possible.  Otherwise, we
                 * can get an element from the current document and use that filename.
                 */
                TransportInputStream is = adp.getDocumentElement( authState.objectStoreName, resvID, 1, 1 );
                if ( is == null )
                {
                    is = adp.getDocumentElement( authState.objectStoreName, currentVersionId, 1, 1 );
                }

                fileName = is != null ? is.getFilename() : null;
                if ( is != null )
                {
                    is.close();
                }

                // set this value in authstate
                authState.setValue("fileName", fileName);
            }

            // call super class onStartPage
            super.onStartPage(request, response);
        }



        // ================================================
        // implementation of abstract base methods
        // ================================================

        protected String getDescriptorXML()
        {
            return FileManagementUtil.getSaveDescriptorXML();
        }

        protected String getCommandXML(boolean isSecured)
            throws Exception
        {
            return FileManagementUtil.getSaveCommandXML(
                    controller,
                    isSecured,
                    fileManagement.getCallBackUrl(),
                    authState.objectStoreName,
                    currentVersionId,
                    authState.verSerID);
        }

        protected String getFileTrackingXML()
            throws Exception
        {
            return FileManagementUtil.getSaveFileTrackingXML(
                    authState.objectStoreName,
                    resvID,
                    authState.verSerID,
                    true );
        }

        protected String getFileManagementXML()
            throws Exception
        {
            WcmSitePrefs sitePrefs = ((WcmWorkplaceConfig)getConfiguration()).getSitePrefs();

            String xml = FileManagementUtil.getSaveFileManagementXML(
                fileName,
                sitePrefs.getDefaultDocumentDirectory(),
                sitePrefs.getAppendedPath(),
                sitePrefs.getDeleteLocalCopy(),
                sitePrefs.getDeleteLocalCopyReadOnly());

            return xml;
        }

        protected String getDisplayXML(FileManagementUtil.FileControl fileControl)
        {
            return FileManagementUtil.getSaveDisplayXML(locale, fileControl);
        }

        protected FileManagementUtil.FileControl initializeFileControl()
        {
            FileManagementUtil.FileControl fileControl = new FileManagementUtil.FileControl();

            // add a row to the bottom
            FileManagementUtil.FileControl.ControlRow controlRow = fileControl.addRow();
            FileManagementUtil.FileControl.StaticControl staticTextControl = controlRow.addStaticTextControl();
            WcmString wsPathLabelTooltip = new WcmString(locale,
                    "server.WcmSaveOperation.pathLabelTooltip", "File pathname to local file");
            staticTextControl.setName("PathName");
            staticTextControl.setLabel(wsPathLabelTooltip.toString());
            staticTextControl.setToolTip(wsPathLabelTooltip.toString());

            // add a spacer
            controlRow.addSpacer();

            // add another row
            controlRow = fileControl.addRow();

            // add a textbox to show the path name
            FileManagementUtil.FileControl.TextControl pathNameControl = controlRow.addEditTextControl();
            WcmString wsPathNameTooltip = new WcmString(locale,
                    "server.WcmSaveOperation.pathNameTooltip", "File pathname to local file");
            pathNameControl.setName("PathName");
            pathNameControl.setToolTip(wsPathNameTooltip.toString());
            pathNameControl.setReadOnly(true);
            pathNameControl.setAction(FileManagementUtil.ACTION_SET_LOCAL_PATH);

            // add the browse button
            FileManagementUtil.FileControl.ButtonControl browseButtonControl = controlRow.addActionButton();
            WcmString wsBrowseButtonLabel = new WcmString(locale,
                    "server.WcmSaveOperation.browseButtonLabel", "Browse...");
            WcmString wsBrowseButtonTooltip = new WcmString(locale,
                    "server.WcmSaveOperation.browseButtonTooltip", "Browse to location of local file");
            browseButtonControl.setName("Browse");
            browseButtonControl.setValue(wsBrowseButtonLabel.toString());
            browseButtonControl.setToolTip(wsBrowseButtonTooltip.toString());
            browseButtonControl.setAction(FileManagementUtil.ACTION_BROWSE);
            browseButtonControl.setEventName(FileManagementUtil.ONCLICK_EVENT);

            // add another row
            controlRow = fileControl.addRow();

            // add the checkbox
            FileManagementUtil.FileControl.CheckboxControl checkboxControl = controlRow.addCheckboxButton();
            WcmString wsDeleteLocalFileCheckboxLabel = new WcmString(locale,
                    "server.WcmSaveOperation.deleteLocalFileCheckboxLabel", "Delete Local File");
            WcmString wsDeleteLocalFileCheckboxTooltip = new WcmString(locale,
                    "server.WcmSaveOperation.deleteLocalFileCheckboxTooltip", "Delete Local File on Save");
            checkboxControl.setName("DeleteLocalFile");
            checkboxControl.setLabel(wsDeleteLocalFileCheckboxLabel.toString());
            checkboxControl.setToolTip(wsDeleteLocalFileCheckboxTooltip.toString());
            checkboxControl.setChecked(false);
            try
            {
                WcmSitePrefs sitePrefs = ((WcmWorkplaceConfig)getConfiguration()).getSitePrefs();
                checkboxControl.setDisabled(sitePrefs.getDeleteLocalCopyReadOnly());
            }
            catch (Exception e)
            {
                // ignore, use default (checkbox is enabled)
            }
            checkboxControl.setAction(FileManagementUtil.ACTION_DELETE_LOCAL_FILE);

            // add a spacer
            controlRow.addSpacer();

            // add the save button
            FileManagementUtil.FileControl.ButtonControl saveButtonControl = fileControl.addHTMLButton();
            saveButtonControl.setId("saveButtonId");
            saveButtonControl.setName("Accept");
            saveButtonControl.setAction(FileManagementUtil.ACTION_ACCEPT);

            return fileControl;
        }

        protected String getStatusUrl(String filePath)
            throws Exception
        {
            // create base URL
            WcmURLBuilder statusUrl = new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), getBasePath() + "/operations/UploadStatus.jsp"));

            // add parameters
            statusUrl.addParameter("mode", 3);
            String title = WcmString.localize(locale, "server.FileManagementModule.uploadTitle", "Uploading File");
            String status = WcmString.localize(locale, "server.FileManagementModule.uploadStatus", "Please wait while the file is uploaded.");
            statusUrl.addParameter("title", WcmEncodingUtil.encodeLabel(title));
            statusUrl.addParameter("status", WcmEncodingUtil.encodeLabel(status));
            statusUrl.addParameter("pathName", WcmString.localize(locale, "server.FileManagementModule.uploadPathName", "Upload Document"));
            statusUrl.addParameter("filePath", filePath, true);

            return statusUrl.toString();
        }
    }
}
