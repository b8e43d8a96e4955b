package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.integration.ThickIntegrationWizardUtility;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webcontent.CFWUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multi-Panel Wizard used for adding a new document and its properties to a folder
 * in a Content Engine object store
 */
public class WcmAddWizard extends WcmWizardModule {

    /**
     * Web Resource for Class
     */
    private static final WcmString wsClass = new WcmString("server.WcmAddWizard.Class", "Document {0}");

    /**
     * Web Resource for Add Document
     */
    private static final WcmString wsAddDocument = new WcmString("server.WcmAddWizard.addDocument", "Add Document");

    /**
     * Web Resource for Folder
     */
    private static final WcmString wsFolder = new WcmString("server.WcmAddWizard.folder", "Folder");

    /**
     * Web Resource for (Not Selected)
     */
    private static final WcmString wsNotSelected = new WcmString("server.WcmAddWizard.notSelected", "(Not Selected)");

    /**
     * Web Resource for Exit Link Text
     */
    private static final WcmString wsExitText = new WcmString("server.WcmAddWizard.ExitText", "To exit Add Document, click {0}Exit{1}"); 

    /**
     * Web Resource for Cancel Link Text
     */
    private static final WcmString wsCancelText = new WcmString("server.WcmAddWizard.CancelText", "To cancel Add Document, click {0}Cancel{1}"); 

    /**
     * Web Resource for Filename
     */
    private static final WcmString wsFileName = new WcmString("server.WcmAddWizard.fileName", "Filename");

    /**
     * Web Resource for Unspecified
     */
    private static final WcmString wsUnspecified = new WcmString("server.WcmAddWizard.unspecified", "Unspecified");
    
    /**
     * Web Resource for Finish Link text
     */
    private static final WcmString wsFinishText = new WcmString("server.WcmEntryDesignerWizard.FinishText", "To save, click {0}Finish{1}");

    /**
     * Authoring Data Provider
     */
    private WcmAuthoringDataProvider authoringDataProvider;

    /**
     * Navigation Data Provider
     */
    private WcmNavigationDataProvider navigationDataProvider;

    /**
     * Compound Document Data Provider
     */
    private CompoundDocumentDataProvider cdDataProvider;

    /**
     * Authoring state for the Add Document Wizard
     */
    private WcmAuthoringState authState;
    
    /**
     * Compound document state
     */
    private CompoundDocumentState cdState;

    /**
     * Folder Selection Wizard Page
     */
    private WcmFolderSelectionWizardPage folderPage;

    /**
     * Properties Wizard Page
     */
    private WcmPropertiesWizardPage propertyPage;

    /**
     * Security Wizard Page
     */
    private WcmSecurityWizardPage securityPage;

    /**
     * File Select Wizard Page
     */
    private WcmFileSelectWizardPage filePage;

    /**
     * ReturnURL for changed Wizard
     */
    private String sRetURL;

    /**
     * Indicates whether or not to include the folder selection dialog
     */
    private boolean bAddFirstPage = false;
    
    /**
     * Object store label for the active editor
     */
    private PrefsLabel objectStoreLabel;
    
    /**
     * "Class" label for the active editor
     */
    private PrefsLabel classLabel;

    /**
     * Constructs a new instance of WcmAddWizard
     *
     * @throws Exception
     */
    public WcmAddWizard() throws Exception {
        // Create the wizard pages
        folderPage = new WcmFolderSelectionWizardPage(1);
        // All pages are built up front, even those that initialize may not add.
        propertyPage = new WcmPropertiesWizardPage(1);
        securityPage = new WcmSecurityWizardPage(1);
        filePage = new WcmFileSelectWizardPage(1);
    }

    /**
     * Sets up Add Wizard and sets the initial state based on page parameters
     *
     * @throws Exception
     */
    public void initialize() throws Exception {
        WcmController controller = getController();
        locale = controller.getClientLocale();

        // Get data provider
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        cdDataProvider = (CompoundDocumentDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
        
        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");

        // Must be obtained before the permission check, which reads the selected object store, id
        // and type from this state.
        authState = WcmAuthoringState.getInstance(authoringDataProvider, controller);

        // Get the navigation state
        WcmNavigationState naviState = WcmNavigationState.getInstance(navigationDataProvider);

        // Setup the compound document state
        String sPageParam = controller.getNewPageParameter("op");
        // Obtained before the parameter check because any op parameter clears the compound
        // document state.
        cdState = CompoundDocumentState.getInstance(cdDataProvider);
        
        // handle page parameters
        if (sPageParam != null) {
            // "UsePageParams" means the folder comes from the current authoring state. Write
            // permission on it is checked before any panel is added, so the wizard fails at once.
            if (sPageParam.equals("UsePageParams")) {
                // Indicate that we are in the middle of handling a sequence command
                sequenceInit = true;
                
                // Ensure that the user has permission to add a document to this folder
                boolean canWrite = authoringDataProvider.getSecurityRight(authState.objectStoreName, authState.selectedID,
                        authState.objectType, 16L,
                        null);
                if (!canWrite) {
                    // throw an exception
                    WcmException we = new WcmException(locale, "server.WcmAddWizard.folderPermissionError", "User does not have permission to add to this folder");
                    // In a popup, the error's return URL closes the window instead of navigating.
                    if (controller.isPopup()) {
                        we.setReturnUrl("javascript:window.close()");
                    }
                    throw we;
                }
            }
            
            // Setup the compound document state
            cdState.clear();
        }

        // Show the folder selection page only when the wizard is started without a preset folder
        sPageParam = controller.getPageParameter("op");
        // The match is case-sensitive. Any other op value, such as "UsePageParams", skips the
        // folder page and uses the preset folder from the authoring state.
        bAddFirstPage = (sPageParam == null || sPageParam.equals("StartWizard"));

        sRetURL = controller.getPageParameter("returnUrl");

        // Add folder page - if necessary
        if (bAddFirstPage) {
            folderPage.addDataProvider(authoringDataProvider);
            folderPage.addDataProvider(navigationDataProvider);
            WcmString sFolderPageTitle = new WcmString(locale, "server.WcmAddWizard.FolderPageTitle", "Select Folder");
            WcmString sFolderPageText = new WcmString(locale, "server.WcmAddWizard.FolderPageText", "Select the {0} and a folder from the list below, and then click Next.", objectStoreLabel);
            addPanel(folderPage, sFolderPageTitle, sFolderPageText);
        }
        else {
            // use current selections
            naviState.objectStoreName  = authState.objectStoreName;
            // Copied so that later steps reading the navigation state see the preset folder.
            naviState.selectedID       = authState.selectedID;
            naviState.selectedLabel    = authState.selectedLabel;
            naviState.objType          = authState.objectType;
        }

        // Properties page
        propertyPage.addDataProvider(authoringDataProvider);
        propertyPage.addDataProvider(navigationDataProvider);
        WcmString sPropPageTitle = new WcmString(locale, "server.WcmAddWizard.PropPageTitle", "Set Properties");
        WcmString sPropPageText = new WcmString(locale, "server.WcmAddWizard.PropPageText", "Set the properties on the new document.  You must fill in all required properties (indicated with *). Click Next to proceed.");
        addPanel(propertyPage, sPropPageTitle, sPropPageText);

        // Security page
        // depending upon application configuration
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);        
        // setIsFinished also reads this preference to decide whether to add a Finish link for
        // thick client windows.
        if (config.getSitePrefs().getShowSecurityPage()) {
            securityPage.addDataProvider(authoringDataProvider);
            WcmString sSecurityPageTitle = new WcmString(locale, "server.WcmAddWizard.SecurityPageTitle", "Set Security");
            WcmString sSecurityPageText = new WcmString(locale, "server.WcmAddWizard.SecurityPageText", "Set security on the new document. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Next to proceed.");
            addPanel(securityPage, sSecurityPageTitle, sSecurityPageText);
        }

        // File page
        filePage.addDataProvider(authoringDataProvider);
        WcmString sFilePageTitle = new WcmString(locale, "server.WcmAddWizard.FilePageTitle", "Select File");
        WcmString sFilePageText = new WcmString(locale, "server.WcmAddWizard.FilePageText", "Select the new document to add. The document can be on your local computer, a web page, or a non-document (such as a video tape). Click Finish.");
        
        // Don't add the File page for ThickClient
        if( ! IntegrationUtil.isThickClientWindow(controller) ) {
            addPanel(filePage, sFilePageTitle, sFilePageText);
        }

        setMultiPanelModuleTitle(wsAddDocument);

        if (controller.isPopup()) {
            setCancelLinkText(wsCancelText);
        }
        else {
            setCancelLinkText(wsExitText);
        }

        // Called after all addPanel calls so that the base wizard sees the final set of panels.
        super.initialize();
    }

    /**
     * Add the custom summary items
     *
     * @throws Exception
     */
    protected void configureSummary() throws Exception {

        // Get the object store, folder (id/label) and Class
        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
        String sFolder = null;
        String sObjectStore = null;

        // When the folder page is shown, the folder comes from the navigation state and is shown
        // only once an object store is chosen. Otherwise the preset authoring state is used, and
        // it needs a non-empty selected id.
        if (bAddFirstPage) {
            sObjectStore = navState.objectStoreName;

            if (sObjectStore != null) {
                sFolder = navState.selectedLabel;
            }
        }
        else {
            sObjectStore = authState.objectStoreName;

            if (authState.selectedID != null && authState.selectedID.length() > 0) {
                sFolder = authState.selectedLabel;
            }
        }

        // Object Store
        addSummaryItem(objectStoreLabel.getResource(locale), (sObjectStore == null ? wsNotSelected.toString(locale) : sObjectStore));

        // Folder
        addSummaryItem(wsFolder, (sFolder == null ? wsNotSelected.toString(locale) : sFolder));

        // Class from properties page
        String className = propertyPage.getPropertiesInfoPage().getClassName();
        if (className == null)
            className = wsNotSelected.toString(locale);
        // The class label is inserted into the "Document {0}" resource.
        addSummaryItem(wsClass.toString(locale, classLabel.getResource(locale)), className);

        // Store the class name so we don't have to go back to the property page
        // later
        setModuleProperty("class", className);

        // Show the file name when the file page has been skipped for thick client 
        if( IntegrationUtil.isThickClientWindow(controller) ) {
            // The thick client has no file page, so the file name comes from the page parameter.
            // If it is absent, "Unspecified" is shown.
            String fileName = controller.getPageParameter("fileName");
            addSummaryItem(wsFileName, (fileName == null ? wsUnspecified.toString(locale) : fileName));
        }
    }

    /**
     * Processes the Cancel link
     *
     * @param request
     *            Servlet request
     * @param response
     *            Servlet response
     * @throws Exception
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Check for client window
        if (IntegrationUtil.isClientWindow(getController())) {
            // Send a cancelled response to the client
            IntegrationUtil.sendCancelledResponse(getController());
        }
        else {
            // Outside client windows, cancelling follows the base wizard behaviour.
            super.onCancel(request, response);
        }
    }

    /**
     * Processes the Finish link
     *
     * @param request
     *            Servlet request
     * @param response
     *            Servlet response
     * @throws Exception
     */
    public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean thickClientWindow = IntegrationUtil.isThickClientWindow(controller);
        
        if( thickClientWindow ){
            // Thick client finishing takes two requests. Without hasContent, the current panel is
            // saved and the initial response is sent to the thick client. Once hasContent is
            // present, the wizard is finished and completed.
            String hasContent = request.getParameter("hasContent");
            if (null == hasContent){
                // Need to save the current panel's values into the state
                WcmWizardPanel currentPanel = (WcmWizardPanel)getCurrentPanel();
                if(null != currentPanel) {
                    WcmUiModule currentStep = currentPanel.uiModule;
                    // Only the properties panel is validated here. Any other current panel is
                    // treated as the security panel, because no file panel is added for thick
                    // client windows.
                    if(currentStep instanceof WcmPropertiesWizardPage) {
                        propertyPage.panelSave(request, response);
                        propertyPage.panelValidate();
                    } else {
                        // assume this is the security step in the wizard
                        securityPage.panelSave(request, response);
                    }
                }                
                // If ThickClient just forwards the page 
                ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility(authState, controller, authoringDataProvider);
                tcwu.sendThickClientIntialResponse(request, response, getBasePath(), this);
            } else {
                ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility(authState, controller, authoringDataProvider);
                tcwu.ThickClientWizardFinish(this);
                onComplete(request, response);
            }
        } else {
            // In a browser the file page must save and finish first. onComplete runs only once the
            // file page reports it is finished; otherwise the wizard stays on that page.
            filePage.panelSave(request, response);
            filePage.panelFinish(request, response);
            if ( filePage.isFinished() ) {
                onComplete(request, response);
            }
        }
    }
    
    /**
     * Check for records declaration action
     *
     * @param canDeclare
     * @param docClass
     * @param ac
     * @param accessRoles
     * @return boolean indicating if record can be  declared
     */
    protected boolean canDeclare(boolean canDeclare, String docClass, ActionConfiguration ac, AccessRoles accessRoles) {
        boolean result = canDeclare;
        // A false input is returned unchanged. A true input becomes false when the declareAsRecord
        // action is not defined, the class is null or excluded, or the user lacks the action's
        // roles.
        if (canDeclare) {
            ActionDefinition ad = ActionConfiguration.getActionDefinition("declareAsRecord");
            if (ad != null) {
                Set excludedClass = ad.getExcludedClasses();
                if ((docClass == null) || ((excludedClass != null) && excludedClass.contains(docClass))) {
                    result = false;
                }

                if (!accessRoles.checkRoleAccess(ad.getRoles())) {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }


    /**
     * Processes the Complete event for this Add Wizard
     *
     * @param request
     *            Servlet request
     * @param response
     *            Servlet response
     * @throws Exception
     */
    public void onComplete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean deleteFile = false;

        // Check for the deleteLocalCopy parameter, then delete the local
        // copy and redirect to either close the Add Document popup window
        // or continue to the ObjectProperties page.
        Boolean deleteLocalCopy = (Boolean) authState.getValue("deleteLocalCopy");
        // A missing deleteLocalCopy value counts as false, and the wizard completes at once.
        if (deleteLocalCopy != null) {
            deleteFile = deleteLocalCopy.booleanValue();
        }

        if (deleteFile) {
            String localPath = (String) authState.getValue("localPath");
            String fileName = (String) authState.getValue("fileName");

            // Completion is deferred. DeleteLocalFile.jsp returns to the LocalCopyDeleted event,
            // which then calls completeWizard.
            WcmURLBuilder deleteLocalCopyUrl = new WcmURLBuilder(getBasePath() + "/operations/DeleteLocalFile.jsp");

            // Set runtime parameter objectStore
            deleteLocalCopyUrl.addParameter("objectstore", authState.objectStoreName, true);
            deleteLocalCopyUrl.addParameter("id", authState.objectID);
            deleteLocalCopyUrl.addParameter("vsId", authState.verSerID);
            deleteLocalCopyUrl.addParameter("fileName", fileName, true);
            deleteLocalCopyUrl.addParameter("filePath", localPath, true);
            deleteLocalCopyUrl.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("LocalCopyDeleted")));

            // Redirect to the Delete Local File JSP page
            response.sendRedirect(deleteLocalCopyUrl.toString());
        }
        else {
            // Process Complete
            completeWizard(request, response);
        }
    }

    /**
     * Processes the LocalCopyDeleted event, indicating that the local copy of the file that
     * was selected has been successful deleted by the DeleteLocalFile.jsp page.
     *
     * @param request
     *            Servlet request
     * @param response
     *            Servlet response
     * @throws Exception
     */
    public void onLocalCopyDeleted(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Process complete
        completeWizard(request, response);
    }

    /**
     * Complete the wizard and display the object properties on the new object.
     *
     * @param request
     *            Servlet request
     * @param response
     *            Servlet response
     * @throws Exception
     */
    public void completeWizard(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The result decides the displayCompoundDocumentError flag, and on failure it forces the
        // confirmation page to be shown.
        boolean isSucceeded = CompoundDocumentUtil.updateComponentRelationshipItems(cdDataProvider, authState, cdState, locale);

        // Process complete - redirect to ChangePage for the object options
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);

        // Ensure that the list will be refreshed
        navState.updateContents = true;
        navigationDataProvider.setClassProperty("updateContents", "YES");

        // Without an object store there is nothing to confirm, so the wizard is cancelled instead.
        if (navState.objectStoreName != null) {
            
            boolean convertForWeb = CFWUtil.isDocumentValidForCFW(authState, config);
            
            // Display the object properties for the new document
            String classId = authState.classID;
            // Falls back to the navigation state class when the authoring state has no class id,
            // or an empty one.
            if( classId == null || classId.length() == 0 ) {
                classId = navState.classID;
            }
            WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(authState.objectStoreName);

            ActionConfiguration ac = new WorkplaceActionConfiguration(config, getDataStore(), getController());
            AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
            
            // Declaring is considered only when records management is installed and this object
            // store supports declaring records. canDeclare then checks the class and roles.
            boolean canDeclare = canDeclare(((config.getSitePrefs().getIsRecordsManagementInstalled()) && objectStorePref.getSupportDeclareRecords()),
                                            classId, ac, accessRoles);

            //if config is set to not display confirmation page, exit this dialog or redirect to object properties
            if ((config.getCommonPrefs().getConfirmView() != 1) && !convertForWeb && !IntegrationUtil.isClientWindow(controller) && !canDeclare && isSucceeded) {
                super.onCancel(request, response);
            }
            else {
                //convert folder label argument to string.
                String sFolder = wsNotSelected.toString(locale);

                //Make sure we have a valid objectstore to go along with this folder selection.
                if (navState.objectStoreName != null && navState.selectedID != null) {
                    if (bAddFirstPage) {
                        sFolder = navState.selectedLabel;
                    } else {
                        sFolder = authState.selectedLabel;
                    }
                }

                // Compute if the document can be declared as a record
                boolean thickDeclareAsRecord = false;
                String rmDocumentIds = "";
                // Applies only to thick client windows on an object store that supports record
                // declaration. In that case declareRecordOn must equal "true", ignoring case, or
                // canDeclare is forced off even if the role check passed.
                if( ( objectStorePref != null && objectStorePref.getSupportDeclareRecords() )
                      && IntegrationUtil.isThickClientWindow(controller) ) {
                    // check for Declare As Record roles etc.
                    Map pageParams = controller.getPageParameters();
                    String declareRecordOn = (String) pageParams.get("declareRecordOn");
                    if( null != declareRecordOn && declareRecordOn.equalsIgnoreCase("true") ) {
                        thickDeclareAsRecord = true;
                        // Get the selected Ids
                        String[] documentIds;
                        // documentIDs arrives as a String for one selection and as a String[] for
                        // several. If it is absent, the cast yields null and rmDocumentIds stays
                        // empty.
                        if(pageParams.get("documentIDs") instanceof String) {
                            // Single object selected 
                            documentIds = new String[1];
                            documentIds[0] = (String)pageParams.get("documentIDs");
                        } else {
                            // One or more documents selected
                            documentIds = (String[])pageParams.get("documentIDs");
                        }
                        if(null != documentIds) {
                            // Put documentIds into a single comma separated string 
                            for(int i = 0; i < documentIds.length; i++) {
                                // Joins the ids with commas and no trailing comma, so
                                // {"a","b","c"} becomes "a,b,c".
                                rmDocumentIds = rmDocumentIds + documentIds[i];
                                if(i < (documentIds.length-1)) {
                                    rmDocumentIds = rmDocumentIds + ",";
                                }
                            }
                        }
                    } else {
                        canDeclare = false;
                    }
                }
                
                // Construct URL used for both client and native windows
                String url = getControllerEventUrl("ChangePage") + "&" + "op" + "=" + "startWizard" + "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(sRetURL) + "&" + "id" + "=" + authState.objectID + "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(authState.objectLabel) + "&" + "objectType" + "=" + WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT) + "&" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authState.objectStoreName) + "&" + "class" + "=" + WcmEncodingUtil.encodeLabel((String) getModuleProperty("class")) + "&" + "folderName" + "=" + WcmEncodingUtil.encodeLabel(sFolder) + "&" + "folderId" + "=" + navState.selectedID + "&" + "convertForWeb" + "=" + (convertForWeb ? "1" : "0") + "&" + "displayCompoundDocumentError" + "=" + (isSucceeded ? "0" : "1") + "&" + "mode" + "=" + 1 + ( canDeclare ? "" : "&canDeclare=off" ) + ( (!thickDeclareAsRecord && !rmDocumentIds.equalsIgnoreCase("")) ? "" : "&ids="+rmDocumentIds ) + (IntegrationUtil.isThickClientWindow(controller) ? "&fileName=" + WcmEncodingUtil.encodeLabel(controller.getPageParameter("fileName")) :"") + "&" + "targetUrl" + "=" + getBasePath() + "/operations/" + "WcmConfirmPrompt.jsp";
                if (IntegrationUtil.isClientWindow(controller)) {
                    Map parameters = new HashMap();
                    CommandCall cc = IntegrationUtil.getCommandCall(controller);
                    
                    // Without auto-confirm, return the confirmation details to the caller
                    String autoConfirm = cc.getAutoConfirm();
                    // A null auto-confirm value counts as "false", so the confirmation details are
                    // returned to the calling client.
                    if ((null == autoConfirm) || autoConfirm.equalsIgnoreCase("false")) {
                        // setup parameters for confirm page
                        parameters.put("objectStoreName", authState.objectStoreName);
                        parameters.put("label", authState.objectLabel);
                        parameters.put("id", authState.selectedID);
                        parameters.put("vsId", authoringDataProvider.getVersionSeriesIDFromDocID(authState.objectStoreName, authState.selectedID));
                        parameters.put("objectType", WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT));
                        parameters.put("folderId", navState.selectedID);
                        
                        // Same skip rule as the redirect decision above, minus the client window
                        // test. A thick client is told this is the final response with an empty
                        // confirmationURL. Other clients get no confirmationURL at all.
                        if ((config.getCommonPrefs().getConfirmView() != 1) && !convertForWeb && !canDeclare && isSucceeded) {
                            // Don't confirm
                            if(IntegrationUtil.isThickClientWindow(controller) ) {
                                parameters.put("confirmationURL", "");
                                parameters.put("finalResponse", "true");
                            }
                        } else {
                            // Confirm, so build confirmationURL and return this to the thick client caller 
                            if(IntegrationUtil.isThickClientWindow(controller) ) {
                                // The thick client receives the raw URL, while other clients
                                // receive it URL-encoded.
                                parameters.put("confirmationURL", url);
                                parameters.put("finalResponse", "false");
                            } else {
                                parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url));
                            }
                        }

                        ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
                        IntegrationUtil.sendResponse(controller, responseCall);
                    } else {
                        // Auto-confirm
                        if ((config.getCommonPrefs().getConfirmView() != 1) && !convertForWeb && !canDeclare && isSucceeded) {
                            // Don't confirm
                            ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
                            // With auto-confirm and nothing to confirm, the response carries an
                            // empty parameter map and return code 0.
                            responseCall.setReturnCode(0);
                            IntegrationUtil.sendResponse(controller, responseCall);
                        } else {
                            // need to pop the confirm page before returning URL
                            getController().sendRedirect(url);
                        }
                    }
                }
                else {
                    // just follow the redirect
                    getController().sendRedirect(url);
                }
            }
        } 
        else {
            // No object store has been selected; fall back to cancelling the wizard
            super.onCancel(request, response);
        }
    }

    /**
     * Get the folder selection wizard page
     *
     * @return the folder selection wizard page
     */
    public WcmFolderSelectionWizardPage getFolderSelectionWizardPage() {
        return folderPage;
    }

    /**
     * Get the properties wizard page
     *
     * @return the properties wizard page
     */
    public WcmPropertiesWizardPage getPropertiesWizardPage() {
        return propertyPage;
    }

    /**
     * Get the security wizard page
     *
     * @return the security wizard page
     */
    public WcmSecurityWizardPage getSecurityWizardPage() {
        return securityPage;
    }

    /**
     * Get the file select wizard page
     *
     * @return the file selectwizard page
     */
    public WcmFileSelectWizardPage getFileSelectWizardPage() {
        return filePage;
    }

    /**
     * Clean up the wizard by removing any global data in the authoring state
     *
     */
    public void cleanup() throws Exception {
        // Clean up any global data in the authoring state
        if (authoringDataProvider != null) {
            // Clears the "webPublishing" global authoring state. The null check covers a cleanup
            // before initialize has set the provider.
            WcmAuthoringState.setGlobalInstance(authoringDataProvider, null, "webPublishing");
        }

        super.cleanup();
    }
    
    /**
     * Set the finished event on the current panel, and
     * if this is a thick client and the final panel is the Security panel, put
     * a finish event into the textlinks bar.
     *
     * @throws Exception
     */
    protected void setIsFinished() throws Exception {
        super.setIsFinished();
        
        // If final panel is reached, allow the finish event on the File panel/page
        // ... but for ThickClient Windows remove the File panel/page and put the Finish link on the bar        
        if( IntegrationUtil.isThickClientWindow(controller) ) {
            WcmWizardPanel currentPanel = (WcmWizardPanel)getCurrentPanel();
            if(null != currentPanel) {
                WcmUiModule currentStep = currentPanel.uiModule;
                // Only for thick client windows when the properties panel is current and the
                // security page is enabled. In that case the Finish link is added to the bar,
                // since no file panel follows.
                if( currentStep instanceof WcmPropertiesWizardPage ) {
                    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
                    WcmSitePrefs sitePrefs = config.getSitePrefs();
                    if( sitePrefs.getShowSecurityPage() ) {
                        // Turn on the Finish link
                        addFinishButton();
                    } 
                }
            }
        } 
    }
    
    /**
     * Add on the bar the Finish link 
     * Used in Thick Client only, swap out the File panel for the bar Finish link
     * @throws Exception
     */
    private void addFinishButton() throws Exception{
        WcmTextLinksBar textLinksBar = getTextLinksBar();
        String formName = getFormName();
        String anchor = getAnchor("Finish", formName, currentPanelNumber);
        
        // Put invalid link into the anchor to start since the user is finished and there
        // should not be a click event on the Finish link.
        if( formName != null ) {
            // Blanks the link's href after the first click so the Finish link cannot be triggered
            // again. This is added only when a form name exists.
            anchor = anchor + "document.getElementById('finishWizard').href='';";
        }
        // The Finish link goes at position 0 with id "finishWizard", which the script above looks
        // up.
        textLinksBar.addItemWithId(0, wsFinishText, anchor, "finishWizard");
    }
    
    /**
     * Overridden to support the ActiveX View (AV) bypass of File Select page
     * @param eventName
     * @param     sFormName
     * @param     nId
     * @return The anchor to invoke the event.  If file is in AV then use the AV-specific javascript
     * @throws Exception
     */
    protected String getAnchor(String eventName, String sFormName, int nId) throws Exception{
        // For AV files do the Finish event directly.
        String anchor = null;
        // When the file page uses the ActiveX control, Finish submits the event directly. This
        // also applies to the bar Finish link built in addFinishButton.
        if( eventName.equals("Finish") && filePage.isUsingActiveXControl() ) {
            anchor = "javascript:submitEvent(this);";
        } else {
            anchor = super.getAnchor(eventName, sFormName, nId);
        }
        
        return anchor;
    }

}
