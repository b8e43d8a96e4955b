/*
 * Runs a multi-page check-in wizard for a document that has a reservation. initialize finds the
 * reservation, checks check-in permission, clears leftover window state and adds the property,
 * security and file panels. A finished check-in then moves from onFinish through onComplete, an
 * optional local-file deletion and completeWizard, and ends on a confirmation page, in a workflow
 * launch or with a client response. State is shared through the authoring state and through window
 * properties on the authoring data provider, keyed by object store and document ID. Thick-client
 * windows, other client windows and quick check-in each branch away from the plain browser path,
 * and cleanup clears the window entries that initialize and onStartPage create.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmSecurityUtil;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.integration.ThickClientIntegrationException;
import com.fentanix.wcm.apps.server.util.integration.ThickIntegrationWizardUtility;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webcontent.CFWUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Extends the wizard module, so the panels shown and their order are fixed by the addPanel calls
 * that initialize makes before it calls the base initialize.
 */
public class WcmCheckinWizard extends WcmWizardModule
{
    //	Internationalized Strings
    private static final WcmString wsClass = new WcmString("server.WcmCheckinWizard.Class", "{0}");
    /**
     * wsClass above holds only a {0} placeholder; configureSummary fills it with the configured
     * Class label, so the summary caption follows the site's label setting.
     */
    private static final WcmString wsCheckinDocument = new WcmString("server.WcmCheckinWizard.CheckInDocument", "Check In Document");
    private static final WcmString wsPropPageTitle = new WcmString("server.WcmCheckinWizard.PropPageTitle", "Set Properties");
    private static final WcmString wsFilePageTitle = new WcmString("server.WcmCheckinWizard.FilePageTitle", "Select File");
    private static final WcmString wsFilePageText = new WcmString("server.WcmCheckinWizard.FilePageText", "Select the new file to checkin. The document can be on your local computer, a web page, or a non-document (such as a video tape). Click Finish.");
    private static final WcmString wsSecurityPageTitle = new WcmString("server.WcmCheckinWizard.SecurityPageTitle", "Set Security");
    private static final WcmString wsSecurityPageText = new WcmString("server.WcmCheckinWizard.SecurityPageText", "Set security on the document. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Next to proceed.");
    private static final WcmString wsNone = new WcmString("server.WcmCheckinWizard.none", "None");
    /**
     * In the cancel and finish texts, {0} and {1} wrap the link word; wsFinishText is used only by
     * addFinishButton.
     */
    private static final WcmString wsCancelText = new WcmString("server.WcmCheckinWizard.CancelTxt", "To cancel Check In Document, click {0}Cancel{1}");
    private static final WcmString wsFileName = new WcmString("server.WcmAddWizard.fileName", "Filename");
    private static final WcmString wsUnspecified = new WcmString("server.WcmAddWizard.unspecified", "Unspecified");
    private static final WcmString wsFinishText = new WcmString("server.WcmEntryDesignerWizard.FinishText", "To save, click {0}Finish{1}");

    private static final String ITX_FORM_TEMPLATE = "{F9A1F1E9-354B-49C5-AEC5-8FC81F2B3A11}";
    
    //	Members
    private WcmAuthoringDataProvider authoringDataProvider;
    private WcmNavigationDataProvider navigationDataProvider;
    private CompoundDocumentDataProvider cdDataProvider;
    private CompoundDocumentState cdState;
    private WcmAuthoringState authorState;
    private WcmController controller;
    /**
     * Window-property key for the cached properties document. initialize builds it from the object
     * store and selectedID before any reservation lookup replaces selectedID. configureSummary,
     * isWorkflowRunning and loadEntryTemplate read it, and handlePropertiesForQuickCheckin writes
     * it.
     */
    private String propCacheKey;
    /**
     * True only when the quickCheckin page parameter equals true, ignoring case. It keeps the
     * property and security panels out of the wizard, and the class name is then taken from the
     * cached properties document.
     */
    private boolean isQuickCheckin;
    /**
     * Restored from the _entryTemplate window property at the end of every initialize. If it is
     * still null, completeWizard loads it from the document's entry-template properties.
     */
    private WcmEntryTemplate entryTemplate;

    /**
     * All three panels are created with each module instance, and initialize only decides which of
     * them are added. The getters still return all three, and onFinish and
     * finishSecuritySelectionPage save securityPage even when it was never added as a panel.
     */
    private WcmPropertiesWizardPage propertyPage = new WcmPropertiesWizardPage(2);
    private WcmSecurityWizardPage securityPage = new WcmSecurityWizardPage(2);
    private WcmFileSelectWizardPage filePage = new WcmFileSelectWizardPage(2);

    /**
     * Created and registered with the controller by getWorkflowUtil, at most once per instance;
     * completeWizard recreates it only if it is still null.
     */
    private WcmWorkflowUtil workflowUtil;

    private PrefsLabel objectStoreLabel;
    private PrefsLabel classLabel;

    //	Constructor
    public WcmCheckinWizard() throws Exception
	{
    }

    //	Initialize
    public void initialize() throws Exception
	{
        // The order here matters. The data providers must exist before getWorkflowUtil and
        // WcmAuthoringState use them, and authorState must exist before cdState and propCacheKey
        // are built from its selectedID.
        controller = getController();
        locale = controller.getClientLocale();
        //	Get data providers
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        cdDataProvider = (CompoundDocumentDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");
        
        // The return value is not needed here, because the method stores the helper in
        // workflowUtil itself.
        getWorkflowUtil();
        //  Use the Window Based authoring state now        
        authorState = WcmAuthoringState.getInstance(authoringDataProvider, controller);
        // Initialize the page
        cdState = CompoundDocumentState.getInstance(cdDataProvider, authorState.selectedID);
        
        // Read on every request, so quick-check-in mode holds only while the page parameter is
        // present.
        String sQC = controller.getPageParameter("quickCheckin");
        if( sQC != null && sQC.equalsIgnoreCase("true") ) {
            isQuickCheckin = true;
        }
        
        // The key uses selectedID as it stands before the reservation lookup below. It can
        // therefore name the selected version rather than the reservation, and
        // handlePropertiesForQuickCheckin writes under both forms of the key.
        propCacheKey = "OutputXML" + authorState.objectStoreName + authorState.selectedID ;

        //	Get the operation specified in the URL
        String sPageParam = controller.getNewPageParameter("op");
        // The state below is reset only when an op parameter is present. Without one, the wizard
        // keeps using what earlier requests stored in the window.
        if (sPageParam != null)
        {
            String returnUrl = controller.getPageParameter("returnUrl");
            // With no returnUrl parameter, error pages return to the page that closes the window.
            if(returnUrl == null){
        	returnUrl = getBasePath() + "/WcmCloseWindow.jsp";
            }
            if (sPageParam.equals("UsePageParams"))
            {
                // Only the UsePageParams operation sets sequenceInit and resolves the reservation;
                // any other op still clears the stored state below.
                sequenceInit = true;

                // 3: the selected version is already the reservation
                if (authorState.versionStatus != 3)
                {
                    //  Get the reservation object ID
                    authorState.selectedID = 
                            authoringDataProvider.getReservationID(authorState.objectStoreName, authorState.selectedID);
                }

                // Store a reference to the new properties document
                //      in the window properties
                String propXMLKey = controller.getNewPageParameter("PropertiesXMLKey");
                // The properties document passed in through the data store is moved into a window
                // property under an objProps key. Its data-store entry is removed, so the hand-off
                // can be read only once.
                if(propXMLKey != null) {
                    WcmDataStore ds = controller.getDataStore();
                    
                    Document docProperties = (Document) ds.getValue(propXMLKey);
                    ds.remove(propXMLKey); // delete the key once it has been retrieved
                    
                    authoringDataProvider.setWindowProperty("objProps" + authorState.objectStoreName + authorState.selectedID + null, docProperties, true);
                    
                }
                
                // Validate that the selectedID is set
                if (authorState.selectedID == null || authorState.selectedID.equals("")) {
                    // Thick-client windows get a ThickClientIntegrationException with a numeric
                    // code, 1302 here and 1303 for the permission check. Other windows get a
                    // WcmException that carries the return URL.
                    if(IntegrationUtil.isThickClientWindow(controller)||IntegrationUtil.isThickSubWindow(controller)){
                	WcmString msg = new WcmString(locale, "server.WcmCheckinWizard.noReservation", "Cannot access the checked out document.");
                	Exception e = new Exception(msg.toString());
                	ThickClientIntegrationException tce = new ThickClientIntegrationException(e, controller, 1302);
                	throw tce;
            	    }
                	else{
                	WcmException ce = new WcmException(locale,"server.WcmCheckinWizard.noReservation", "Cannot access the checked out document.");
                	ce.setReturnUrl(returnUrl);
                	throw ce;
        	    }
                }
                
                // validate the the checkin permission bit is set
                boolean canCheckin = authoringDataProvider.canCheckIn(authorState.objectStoreName, authorState.selectedID);
                // The permission check runs against the reservation ID resolved above, not against
                // the version that was selected.
                if (canCheckin == false) {
                    if(IntegrationUtil.isThickClientWindow(controller)||IntegrationUtil.isThickSubWindow(controller)){
                	WcmString msg = new WcmString(locale, "server.WcmCheckinWizard.permission", "User does not have permission to checkin this document");
                	Exception e = new Exception(msg.toString());
                	ThickClientIntegrationException tce = new ThickClientIntegrationException(e, controller, 1303);
                    throw tce;
            	    }
                	else{
                	WcmException ce = new WcmException(locale,  "server.WcmCheckinWizard.permission", "User does not have permission to checkin this document");
                	ce.setReturnUrl(returnUrl);
                	throw ce;
        	    }
                }
            	 if (IntegrationUtil.isClientWindow(controller)) {
                     // Removes op from the command call's parameter map, which this code treats as
                     // the live map held by the command call.
                     CommandCall cc = IntegrationUtil.getCommandCall(controller);
                     Map inputParams = cc.getParameters();
                     inputParams.remove("op");
                 }
            	// Create entry template
                String key = controller.getPageParameterString("_entryTemplate");
                // The entry template is handed over by data-store key. It is copied into the
                // _entryTemplate window property, which the end of initialize reads back into the
                // field, and the key is then removed from the data store.
                if (key != null && key.length() > 0){
                    WcmDataStore ds = controller.getDataStore();
                    entryTemplate = (WcmEntryTemplate) ds.getValue(key);
                    authoringDataProvider.setWindowProperty("_entryTemplate", entryTemplate, false);
                    ds.remove(key); // remove it from the data store once retrieved
                }
            }

            // Clear the authoringState variables present in the clone
            authorState.setValue("checkinAsMajorVersion", null);
            
            //** Clear the authoring state of the class page property values
            authoringDataProvider.setModuleProperty("classWizardPage.classAlreadySelected", null);

            // Clear the saved security proxy data
            authoringDataProvider.setWindowProperty("securityProxyData.fetched", null, false);
            // The fetched marker and the data are cleared together, so the next onStartPage
            // computes the security proxy data again.
            authoringDataProvider.setWindowProperty("securityProxyData", null, false);
            
            // Set the instance
            WcmAuthoringState.setGlobalInstance(authoringDataProvider, null);

            // Clear the compound document state
            cdState.clear();
        }

        //	Add panels
        propertyPage.addDataProvider(authoringDataProvider);
        // Quick check-in adds neither the properties panel nor the security panel. The file panel
        // is added for every window except a thick-client window, so a thick-client quick check-in
        // has no panels at all.
        if (!isQuickCheckin){
            WcmString wsPropPageText = new WcmString("server.WcmCheckinWizard.PropPageText", "Set the properties on the document. If the properties are hidden, click Show Properties.  You must fill in all required properties (indicated with *). Click Next to proceed.");
            addPanel(propertyPage, wsPropPageTitle, wsPropPageText);
        }
        //   Set the security pages
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
        // The security panel appears only when the site preferences ask for it. It still gets the
        // data provider, so finishSecuritySelectionPage can save it during a thick-client quick
        // check-in.
        if (config.getSitePrefs().getShowSecurityPage()){
            securityPage.addDataProvider(authoringDataProvider);
            //   Set the security pages
            if (!isQuickCheckin) {
                addPanel(securityPage, wsSecurityPageTitle, wsSecurityPageText);
            }
        }
        // The data provider is attached even for thick-client windows, where the panel is not
        // added, because getAnchor queries filePage for every Finish link.
        filePage.addDataProvider(authoringDataProvider);
        if(!(IntegrationUtil.isThickClientWindow(controller))){
            addPanel(filePage, wsFilePageTitle, wsFilePageText);
        }
        setMultiPanelModuleTitle(wsCheckinDocument);
        setCancelLinkText(wsCancelText);
        // Panels and titles have to be set before the base initialize runs; the banner and footer
        // settings are applied after it returns.
        super.initialize();

        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
        footerLinksBarModule.setHideLeftAnchors(true);
        
        // Runs for every request, so an entry template stored by an earlier request in the same
        // window is restored even when no op parameter is present.
        entryTemplate = (WcmEntryTemplate) authoringDataProvider.getWindowProperty("_entryTemplate");
    }

    /**
     * Security proxy data is computed once per window. The fetched marker is set only after the
     * data is stored, and initialize and cleanup clear both entries. If authorState has no class
     * ID, the class ID is taken from the document's properties and written as both the original
     * and the current class.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {		
		// Fetch the security proxy data once per window
    	if(authoringDataProvider.getWindowProperty("securityProxyData.fetched") == null && authorState.objectStoreName != null &&
    			authorState.selectedID != null) {
    		Document propertiesXML = authoringDataProvider.getProperties(authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);
    		String classId = authorState.classID;
    		if(classId == null)
    			classId = WcmXMLProperties.getXMLProperties(propertiesXML).getClassId();
			authorState.originalClassID = classId;
			authorState.classID = classId;
    		Document propDescsXML = authoringDataProvider.getClassProperties(authorState.objectStoreName, classId, false);
    		
    		String[] securityProxyData = WcmSecurityUtil.getSecurityProxyData(propDescsXML, propertiesXML);
       		authoringDataProvider.setWindowProperty("securityProxyData", securityProxyData, false);
       		authoringDataProvider.setWindowProperty("securityProxyData.fetched", "securityProxyData.fetched", false);
    	}
        // A thick-client quick check-in never shows a page. On the first request it saves the
        // default security, checks permission, caches the properties and sends the initial
        // response. After that, the initialResponseSent window flag sends each later request
        // straight to onFinish.
        if (isQuickCheckin && IntegrationUtil.isThickClientWindow(controller))
        {
            Boolean initialResponseSent = (Boolean) controller.getWindowProperty("initialResponseSent");
            if (initialResponseSent == null){
                finishSecuritySelectionPage(request, response);
                thickClientValidateSteps(request, response);
                handlePropertiesForQuickCheckin();
                ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility(authorState, controller, authoringDataProvider);
                // The extras name a Finish event on the wizard and set hasContent to 1, which is
                // the parameter onFinish checks to pick the final thick-client step instead of
                // resending the initial response.
                String szExtras = "&eventTarget=wizard&eventName=Finish&eventParam1=1&hasContent=1";

                tcwu.sendThickClientIntialResponse(request, response, getBasePath(), this, szExtras);

                controller.setWindowProperty("initialResponseSent", Boolean.TRUE);
            }else {
                onFinish(request, response);
            }
        } 
        else if(isQuickCheckin) {
            // A browser quick check-in still needs the cached properties, because configureSummary
            // and completeWizard read the class name from them.
            handlePropertiesForQuickCheckin();
        }
        // The base page start runs in every branch, including after onFinish has already completed
        // the wizard.
        super.onStartPage(request, response);
    }
    protected void configureSummary() throws Exception
	{
        // The navigation state is used only as a fallback when authorState has no object store
        // name; if both are null, the summary shows None.
        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);

        //	Get the object store and class names
        String sObjectStore = authorState.objectStoreName;
        if(sObjectStore == null)
            sObjectStore = navState.objectStoreName;
        
        addSummaryItem(objectStoreLabel.getResource(locale), (sObjectStore != null)? sObjectStore : wsNone.toString(locale));

        String sClass;
        // With the property panel present, the class comes from that panel. Otherwise it comes
        // from the properties document that handlePropertiesForQuickCheckin cached under
        // propCacheKey.
        if( !isQuickCheckin ) {
            sClass = propertyPage.getPropertiesInfoPage().getClassName();
        }
        else {
            Document docOutput = (Document) authoringDataProvider.getWindowProperty(propCacheKey);
            sClass = WcmXMLObject.getXMLObject(docOutput).getClassName();
        }

        // The raw class name is stored as a module property, and completeWizard puts it into the
        // confirmation URL; only the summary text is HTML-encoded.
        addSummaryItem(wsClass.toString(locale, classLabel.getResource(locale)), (sClass != null)? WcmEncodingUtil.encodeHTML(sClass) : wsNone.toString(locale));
        setModuleProperty("class",sClass);
        // Thick-client summaries also show the fileName page parameter, or Unspecified when the
        // parameter is missing.
        if(IntegrationUtil.isThickClientWindow(controller)){
     	   String fileName = controller.getPageParameter("fileName");
     	    addSummaryItem(wsFileName,((fileName != null)? WcmEncodingUtil.encodeHTML(fileName):wsUnspecified.toString(locale)));
        }
    }
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
        // Clearing the entry template first keeps the next initialize in this window from
        // restoring it.
        authoringDataProvider.setWindowProperty("_entryTemplate", null, false);
        if(IntegrationUtil.isClientWindow(controller)){
			 String cancelReturn =  controller.getPageParameter("CancelReturn");
			//if supplied, the value of this parameter determines whether a 'Cancel' response 
			//to the client is given immediately.  If this is false, a response is sent to the client 
			//only after successful completion of the wizard.
			 if(cancelReturn == null || !cancelReturn.equalsIgnoreCase("false" ) ) {
				 // The response is sent immediately unless CancelReturn is exactly false, ignoring
				 // case; a missing parameter counts as an immediate cancel.
				 IntegrationUtil.sendCancelledResponse(controller);
			 }
			else{
			       setModuleProperty("RetURL", null);
			        super.onCancel(request, response);
			    
			 }
	   }
	    else{
           // Non-client windows always go through the base cancel handling, after RetURL has been
           // cleared.
           setModuleProperty("RetURL", null);
            super.onCancel(request, response);
       }
    }

    public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
        //  Save the authorState, so we can use it on the final page of the wizard (to display the
        //     appropriate prompts)
        WcmAuthoringState.setGlobalInstance(authoringDataProvider, (WcmAuthoringState)authorState.clone());
        
        // Thick-client windows finish in two phases, chosen by hasContent. Without it, the current
        // panel is saved (the properties panel is also validated) and the initial response is
        // sent. With it, the thick-client finish runs and the wizard completes.
        if(IntegrationUtil.isThickClientWindow(controller)){
        	String hasContent = request.getParameter("hasContent");
    	    if (hasContent == null) {
		        if (!isQuickCheckin) {
	                WcmWizardPanel currentPanel = (WcmWizardPanel) getCurrentPanel();
	                if(currentPanel != null){
	                    WcmUiModule currentStep = currentPanel.uiModule;
	                    if(currentStep instanceof WcmPropertiesWizardPage){ 
	                        propertyPage.panelSave(request, response);
	                        propertyPage.panelValidate();
	                    }else{
	                        // Any current panel other than the properties page is treated as the
	                        // security page here.
	                        securityPage.panelSave(request, response);
	                    }
	                }
		        }
		        ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility(authorState, controller, authoringDataProvider);
		        tcwu.sendThickClientIntialResponse(request, response, getBasePath(), this);
		    }else {
			    ThickIntegrationWizardUtility tcwu = new ThickIntegrationWizardUtility( authorState, controller, authoringDataProvider);
			    tcwu.ThickClientWizardFinish(this);
			    onComplete(request, response);
		    }
    	}else {
            // The current module must implement WcmSequencePanelInterface. Save, an optional
            // validation and panelFinish run in that order, and onComplete runs only if the panel
            // then reports that it is finished.
            WcmSequencePanelInterface ui = (WcmSequencePanelInterface)currentModule;
            ui.panelSave(request, response);
            if (currentModule instanceof WcmPanelValidationInterface) {
                ((WcmPanelValidationInterface)currentModule).panelValidate();
            }
            ui.panelFinish(request, response);
            if(ui.isFinished())
                onComplete(request, response);
    	}
    }

    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        controller.closeWindow();
    }

    /**
     * Returns true only if the incoming flag is true, a declareAsRecord action definition exists,
     * docClass is non-null and not in the excluded set, and the user passes the role check. For
     * example, a true flag with an excluded class, or with no action definition, gives false.
     */
    protected boolean canDeclare(boolean canDeclare, String docClass, ActionConfiguration ac, AccessRoles accessRoles)
    {
        boolean result = canDeclare;
        if(canDeclare){
            ActionDefinition ad = ActionConfiguration.getActionDefinition("declareAsRecord");
            if(ad != null){
                Set excludedClass = ad.getExcludedClasses();
                // A null document class also turns declaring off, the same as an excluded class.
                if(docClass ==  null || (excludedClass != null && excludedClass.contains(docClass))){
                    result = false;
                }
                // The role check runs even after the class check has already cleared the result;
                // either failure leaves the result false.
                if(!(accessRoles.checkRoleAccess(ad.getRoles()))){
                    result = false;
                }
            }else{
                result = false;
            }
        }
        return result;
    }
    
    public void onComplete(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        //Determine whether or not the user wants to delete the local file
        boolean deleteFile = false;
        // A missing deleteLocalCopy value counts as false, so the wizard completes without
        // deleting the local file.
        Boolean deleteLocalCopy = (Boolean)authorState.getValue("deleteLocalCopy");
        if (deleteLocalCopy != null)
            deleteFile = deleteLocalCopy;
        if (deleteFile)
        {
            String localPath = (String)authorState.getValue("localPath");
            String fileName = (String)authorState.getValue("fileName");
            // The redirect goes to the local-file delete operation. Its returnUrl is this module's
            // LocalCopyDeleted event URL, which brings the flow back through onLocalCopyDeleted to
            // completeWizard.
            WcmURLBuilder deleteLocalCopyUrl = new WcmURLBuilder(getBasePath() + "/operations/DeleteLocalFile.jsp");
            deleteLocalCopyUrl.addParameter("objectstore", authorState.objectStoreName, true);
            deleteLocalCopyUrl.addParameter("id", authorState.objectID);
            deleteLocalCopyUrl.addParameter("vsId", authorState.verSerID);
            deleteLocalCopyUrl.addParameter("fileName", fileName, true);
            deleteLocalCopyUrl.addParameter("filePath", localPath, true);
            deleteLocalCopyUrl.addParameter("returnUrl", WcmEncodingUtil.encodeURL(getEventUrl("LocalCopyDeleted")));
            response.sendRedirect(deleteLocalCopyUrl.toString());
        }
        else {
            completeWizard(request, response);
        }
    }

    public void onLocalCopyDeleted(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The end point after the local copy is deleted, so completeWizard runs exactly as it
        // would if no deletion had been asked for.
        completeWizard(request, response);
    }

    /**
     * Method completeWizard() is placed here since it must be
     * called from multiple locations after deletion of the local file.
     */
    
    public void completeWizard(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
        // Updates the compound-document relationships first. A false result forces the
        // confirmation page and sets displayCompoundDocumentError to 1 in its URL.
        boolean isSucceeded = CompoundDocumentUtil.updateComponentRelationshipItems(cdDataProvider,authorState, cdState, locale);
        String returnUrl = getController().getPageParameter("returnUrl");

        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
        // Both flags ask the navigation view to refresh its contents after the check-in.
        navState.updateContents = true;
        navigationDataProvider.setClassProperty("updateContents","YES");
        //  Conditionally display the view page based on whether or not a workflow is being programmed
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        // Conversion for the web needs all four conditions: a known MIME type listed as a
        // conversion source, web content management installed for the site, and web content
        // management enabled for this object store.
        boolean convertForWeb = (authorState.mimeType!=null && 
            CFWUtil.cfwSourceMimeTypes.contains(authorState.mimeType) &&
            config.getSitePrefs().getIsWebContentManagementInstalled() &&
            config.getObjectStorePrefs(authorState.objectStoreName).getWebContentManagementEnabled());
       
        // mode starts at 2 and becomes 32 when a workflow launched by the entry template is still
        // running; the value is passed on in the confirmation URL.
        int mode = 2;
        String hasWorkflow = null;
        String displayWorkflowPrompt = null;
        String workflowName = null;

        if(workflowUtil == null)
            workflowUtil = getWorkflowUtil();

        // The entry template is loaded lazily, and it stays null when the document's properties
        // name no template or loading fails.
        if(entryTemplate == null)
            entryTemplate = loadEntryTemplate();

        boolean workflowIsRunning = isWorkflowRunning(workflowUtil);

        // A running workflow sets displayWorkflowPrompt to 0, which keeps the entry template's
        // prompt instruction from being read below and leaves hasWorkflow null.
        if(workflowIsRunning){
            displayWorkflowPrompt = "0";
            mode = 32;
        }else if(entryTemplate != null){
            hasWorkflow = entryTemplate.getInstructionValue("runworkflow");
        }
                
        WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(authorState.objectStoreName);
    
        boolean canDeclare;
        ActionConfiguration ac = new WorkplaceActionConfiguration(config,this.getDataStore(), this.getController());
        AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
        // Declaring is considered only when records management is installed and this object store
        // supports declaring records; canDeclare then applies the action rules.
        canDeclare = canDeclare((config.getSitePrefs().getIsRecordsManagementInstalled() && 
                                 objectStorePref.getSupportDeclareRecords()), authorState.classID, ac, accessRoles);
    
        // The confirmation page is used when confirmation is switched on, conversion applies, the
        // template runs a workflow, declaring is allowed, the compound update failed, or the
        // window is a client window. For example, confirmation off, no conversion, no workflow, no
        // declaring, a successful update and a browser window together lead to finishWorkflow
        // instead.
        if ((config.getCommonPrefs().getConfirmView() == 1 || convertForWeb) ||
                (hasWorkflow !=null && hasWorkflow.equals("1")) || canDeclare || (!isSucceeded) || IntegrationUtil.isClientWindow(getController()) )
        {
            // always display the Confirm Checkin page during stand-alone client calls
            if(entryTemplate != null && displayWorkflowPrompt == null)
                displayWorkflowPrompt = entryTemplate.getInstructionValue("promptworkflow");

            // A workflow name is sent only when the template asks for a prompt with 1 and no
            // workflow is already running.
            if(!workflowIsRunning && displayWorkflowPrompt!=null && displayWorkflowPrompt.equals("1"))
                workflowName = WcmEncodingUtil.encodeLabel( entryTemplate.getWorkflowName());

			String rmDocumentIds="";
			boolean thickDeclareAsRecord = false;

			// if declare record is true, we need to send the ids of the document
			if (objectStorePref != null && objectStorePref.getSupportDeclareRecords() && IntegrationUtil.isThickClientWindow(controller)){
	            // For a thick client on a store that supports declaring, declareRecordOn decides.
	            // A value of true collects the documentIDs parameter; any other value turns
	            // canDeclare off.
	            Map pageParams = (Map)controller.getPageParameters();
	            String declareRecordOn = (String) pageParams.get("declareRecordOn");
	            if(declareRecordOn !=null && 
	               declareRecordOn.equalsIgnoreCase("true")){		      
	               thickDeclareAsRecord = true;
	               String[] documentIds;
	               // documentIDs can be a single String or a String array, and both are joined
	               // with commas. IDs a, b and c give a,b,c, and a single ID gives just that ID.
	               if(pageParams.get("documentIDs") instanceof String){
	            	   documentIds = new String[1];
	            	   documentIds[0]=(String) pageParams.get("documentIDs");
	               }else{
	            	   documentIds = (String[]) pageParams.get("documentIDs");
	               }	
	               if(documentIds !=null){
	                	for(int i=0;i<documentIds.length;i++){
	                		rmDocumentIds = rmDocumentIds+documentIds[i];
	                		if(i< documentIds.length-1){
	                			rmDocumentIds =rmDocumentIds+",";
	                		}
	                	}
	                }
	            }else{
	           		canDeclare = false;
	            }
			 } 

            // The confirmation URL goes back through the ChangePage event with op set to
            // startWizard and targetUrl set to the confirm prompt page. canDeclare=off is added
            // only when declaring is not allowed, ids only for a thick-client declare with IDs,
            // and fileName only for thick clients.
            String url = getControllerEventUrl("ChangePage") +
                "&" + "op" + "=" + "startWizard" +
                "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl) +
                "&" + "id" + "=" + authorState.objectID +
                "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectLabel) +
                "&" + "objectType" + "=" + WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT) +
                "&" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectStoreName) +
                "&class=" + WcmEncodingUtil.encodeLabel((String)getModuleProperty("class")) +
                "&displayWorkflow=" + (displayWorkflowPrompt == null ? "" : displayWorkflowPrompt) +
                "&workflowName=" + (entryTemplate == null ? "" : workflowName) +
                "&convertForWeb=" + (convertForWeb? "1" : "0") +
                "&displayCompoundDocumentError=" + (isSucceeded ? "0" : "1") + 
                "&" + "mode" + "=" + mode + 
                (canDeclare ? "" : "&canDeclare=off") +
                
                ((thickDeclareAsRecord && !rmDocumentIds.equalsIgnoreCase(""))?"&ids="+rmDocumentIds:"" ) + 
                (IntegrationUtil.isThickClientWindow(controller) ? "&fileName="+WcmEncodingUtil.encodeLabel(controller.getPageParameter("fileName")) :"") +
                "&" + "targetUrl" + "=" + getBasePath() + "/operations/WcmConfirmPrompt.jsp";
        
             if(IntegrationUtil.isClientWindow(controller)){
                 
                   Map parameters = new HashMap();
            		
        	       String vsId;
        	       // The version series ID goes into both the auto-confirm redirect and the
        	       // response parameters, so it is looked up before branching.
        	       vsId = authoringDataProvider.getVersionSeriesIDFromDocID(authorState.objectStoreName, authorState.selectedID);
        	       
        	       //auto-confirm skips the confirmation page when no prompt is needed
        	       CommandCall cc = IntegrationUtil.getCommandCall(controller);
                   String autoConfirm =  cc.getAutoConfirm();
                   
                   // With auto-confirm, the client is redirected to the confirmation URL (with
                   // vsId added) when a prompt is needed, or gets a success response with return
                   // code 0. Unlike the outer test, this one ignores the workflow and
                   // client-window conditions.
                   if ((null != autoConfirm) && (!autoConfirm.equalsIgnoreCase("false"))){
                       if((config.getCommonPrefs().getConfirmView() == 1 || convertForWeb) ||
                              canDeclare || (!isSucceeded))
                       {
                           url += "&" + "vsId" + "=" + vsId;
                           response.sendRedirect(url);
                       
                       }else { //  send final success response to client
                           ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
                           responseCall.setReturnCode(0);    
                           IntegrationUtil.sendResponse(controller, responseCall);
                           
                       }

                   }else { //  add document info to prompt url
                       // Without auto-confirm, the response to the client carries the document's
                       // identity, plus a confirmationURL when a prompt is needed.
                       parameters.put("objectStoreName", authorState.objectStoreName);
                       parameters.put("label", authorState.objectLabel);
                       parameters.put("id", authorState.objectID);
                       parameters.put("vsId", vsId);
                       parameters.put("objectType", WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT));

                       if((config.getCommonPrefs().getConfirmView() == 1 || convertForWeb) ||
                               canDeclare || (!isSucceeded))
                       {
                           // Thick clients get the raw URL and finalResponse set to false. Other
                           // clients get the URL in URL-encoded form.
                           if(IntegrationUtil.isThickClientWindow(controller)){
                               parameters.put("confirmationURL", url);
                               parameters.put("finalResponse","false");
                           }else{
                               parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url));
                           }
                       }else{
                           // When no prompt is needed, thick clients get an empty confirmationURL
                           // and finalResponse set to true, while other clients get neither key.
                           if(IntegrationUtil.isThickClientWindow(controller)){
                               parameters.put("confirmationURL", "");
                               parameters.put("finalResponse","true");
                           }
                           
                       }

                       
                       ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
                       IntegrationUtil.sendResponse(controller, responseCall);
                   }
               
            }else{
           	 
                response.sendRedirect(url);
            }
        }
         else
        {
            // When finishWorkflow returns true, nothing more is sent here. Otherwise the wizard's
            // state is cancelled and the user is redirected to returnUrl, which can be null if the
            // page parameter was not supplied.
            if (!finishWorkflow(returnUrl,workflowIsRunning)) {
                cancelAll(request, response);
                controller.sendRedirect(returnUrl);
            }
        }
    }

	private WcmWorkflowUtil getWorkflowUtil() throws Exception {
		// The helper is created lazily and registered with the controller only once for each
		// instance of this wizard.
		if(workflowUtil == null){
            WcmEProcessDataProvider eprocessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
            // Fetches the authoring provider itself when it is still null, so the helper never
            // receives a null provider.
            if(authoringDataProvider == null)
                authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
            workflowUtil = new WcmWorkflowUtil();
            workflowUtil.setName("WcmWorkflowUtil");
            workflowUtil.setEProcessDataProvider(eprocessDataProvider);
            workflowUtil.setAuthoringDataProvider(authoringDataProvider);
            getController().registerModule(workflowUtil);
		}
		return workflowUtil;
	}

	private boolean isWorkflowRunning(WcmWorkflowUtil workflowUtil) throws Exception {
        // Reads the properties document that was cached under propCacheKey; the workflow number
        // recorded on the document decides the result.
        Document docProperties = (Document) authoringDataProvider.getWindowProperty( propCacheKey);
        //  Create XML properties structure
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);

        //  If the recorded workflow is no longer running, clear the property on the document
        String workflowNumber = xmlProperties.getPropertyValueByName("EntryTemplateLaunchedWorkflowNumber");
        if(workflowNumber != null && workflowNumber.length() > 0){
            // Returns true only for a non-empty workflow number that the workflow helper reports
            // as still running.
            if(workflowUtil.isWorkflowRunning(workflowNumber)){
                return true;
            }else {
                // A number whose workflow has ended is cleared on the document by writing an empty
                // string, so the next check finds no number.
                authoringDataProvider.setProperty(authorState.objectStoreName, authorState.selectedID, 1, "EntryTemplateLaunchedWorkflowNumber", new String());
            }
        }
        return false;
	}

	private WcmEntryTemplate loadEntryTemplate() throws Exception {
        Document docProperties = (Document) authoringDataProvider.getWindowProperty( propCacheKey);
        //  Create XML properties structure
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);

        //  Get the entry template properties.  Use these properties to create the entry Template
        //      and load the entry template
        String entryTemplateId = xmlProperties.getPropertyValueByName("EntryTemplateId");
        String objectStoreName = xmlProperties.getPropertyValueByName("EntryTemplateObjectStoreName");
        // Both the template's object store name and a non-empty template ID are required;
        // otherwise no template is loaded.
        if(objectStoreName != null && entryTemplateId != null && entryTemplateId.length() > 0)
        {
            try{
                // Resolves the current version of the template before loading, so the latest
                // template document is used rather than the stored ID.
                String id = authoringDataProvider.getCurrentVersionDocID(objectStoreName, entryTemplateId, 1);
                WcmEntryTemplate entryTemplate = new WcmEntryTemplate();
                WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
                entryTemplate.setEProcessDataProvider(eProcessDataProvider);
                entryTemplate.setAuthoringDataProvider(authoringDataProvider);
                entryTemplate.doLoadFromId(objectStoreName, id);
                // Caches the loaded template in the window, where the next initialize restores it
                // into the field.
                authoringDataProvider.setWindowProperty("_entryTemplate", entryTemplate, false);
                return entryTemplate;
            }catch(Exception e){
                // Any failure while loading gives null, which the callers treat the same as having
                // no entry template.
                return null;
            }
        }
        return null;
	}

	private boolean finishWorkflow(String returnUrl, boolean workflowIsRunning)
			throws Exception {
		boolean redirect = false;
		// When no workflow is running, the recorded workflow number is cleared on the document
		// before the template's instructions are checked.
		if (!workflowIsRunning)
			authoringDataProvider.setProperty(this.authorState.objectStoreName, this.authorState.selectedID, 1,
					"EntryTemplateLaunchedWorkflowNumber", new String());
		// Loads the template again here instead of using the entryTemplate field.
		WcmEntryTemplate entryTemplate = loadEntryTemplate();
		if(entryTemplate != null){
			String runWorkflow = entryTemplate.getInstructionValue("runworkflow");
			if(runWorkflow != null && runWorkflow.equals("1")){
				//  Use the Window Based authoring state now
				WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider);
				WcmAuthoringState authorStateClone = (WcmAuthoringState)authorState.clone();
				
				// Set the instance
				WcmAuthoringState.setGlobalInstance(authoringDataProvider, authorStateClone);
				// The returned flag decides whether completeWizard skips its own cancel and
				// redirect.
				redirect = workflowUtil.doProcessWorkflow(entryTemplate,returnUrl,authorState.objectStoreName, authorState.objectLabel, authorState.selectedID, authorState.objectType);
			}
		}
		return redirect;
	}


    //	Getters
    public WcmPropertiesWizardPage getPropertiesWizardPage(){
        return propertyPage;
    }

    public WcmSecurityWizardPage getSecurityWizardPage(){
        return securityPage;
    }
    
    public WcmFileSelectWizardPage getFileSelectWizardPage() {
        return filePage;
    }
    
    public void cleanup() throws Exception
    {
    
        if (authoringDataProvider != null) {
            // Set the instance
            WcmAuthoringState.setGlobalInstance(authoringDataProvider, null, "webPublishing");

            // cleanup userMask data
            authoringDataProvider.setWindowProperty("userMask" + authorState.objectStoreName + authorState.selectedID + authorState.objectType, null, true);
            
            //** Clear the authoring state of the class page property values
            authoringDataProvider.setModuleProperty("classWizardPage.classAlreadySelected", null);

            // Clear the saved security proxy data
            authoringDataProvider.setWindowProperty("securityProxyData.fetched", null, false);
            authoringDataProvider.setWindowProperty("securityProxyData", null, false);
        }
        super.cleanup();
    }

	protected void setIsFinished() throws Exception {
		// The base class runs first. For a thick client on the properties page, with the security
		// page switched on in the site preferences, a Finish link is then added.
		super.setIsFinished();
		if ((IntegrationUtil.isThickClientWindow(controller))) {
            WcmWizardPanel currentPanel = (WcmWizardPanel) getCurrentPanel();
            if(currentPanel != null){
                WcmUiModule currentStep = currentPanel.uiModule;
                if(currentStep instanceof WcmPropertiesWizardPage){
                    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(this.getController());
                    WcmSitePrefs sitePrefs = config.getSitePrefs();
                    if (sitePrefs.getShowSecurityPage()) {
                    	addFinishButton();
                    }
                }
            }
		}			
	}

    private void addFinishButton() throws Exception {    
	    WcmTextLinksBar textLinksBar = getTextLinksBar();
	    String formName = getFormName();
	    // Builds the Finish anchor for the current panel through the overridden getAnchor, so the
	    // ActiveX script form is used when it applies.
	    String anchor = getAnchor("Finish", formName, currentPanelNumber);
	    if (formName !=null){
	    	// When a form is present, the script also empties the link's href once it runs.
	    	anchor = anchor+"document.getElementById('finishWizard').href='';";
	    }	   
	    // Added at position 0 with the id finishWizard, which the script above looks up by
	    // getElementById.
	    textLinksBar.addItemWithId(0, wsFinishText,anchor,"finishWizard");
	}

    // Ensures a permissions document exists and saves the security page with its
    // default selections, so a thick client finish works without visiting that page.
    private void finishSecuritySelectionPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// The permissions document is keyed by object store and class ID. An empty one is created
		// when none exists, so saving the security page has a document to work on.
		Document docPermissions = (Document) authoringDataProvider.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID);
		if(docPermissions ==null){
			docPermissions = WcmAuthoringUtil.createEmptyDocumentPermissionXML();
			authoringDataProvider.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, docPermissions, false);
		}
		if(securityPage != null){
			// Saves the security page with whatever selections it holds; during a quick check-in
			// these are its defaults, because the page was never shown.
			securityPage.panelSave(request, response);
		}

		// if no permission option is set, use the preserved permission option
		String preservedDirectPermission= (String)authorState.getValue("PreservedDirectPermissions");
		// A missing preserved-permissions option defaults to 1; an option that is already set is
		// left as it is.
		if(preservedDirectPermission==null){
			authorState.setValue("PreservedDirectPermissions","1");
		}
	}

    private void thickClientValidateSteps(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
    	// Permission is checked only when selectedID is set. A failure raises a thick-client
    	// exception with code 1401.
    	if (authorState.selectedID != null)
		{		
			boolean canWrite = authoringDataProvider.canCheckIn(authorState.objectStoreName, authorState.selectedID);
			if( ! canWrite ){
				WcmString msg = new WcmString (locale,"server.WcmEntryWizard.thickClientFolderAccessError", "User does not have permission to add to this folder");
        		Exception e = new Exception(msg.toString());
		        ThickClientIntegrationException tce = new ThickClientIntegrationException(e, controller, 1401);		 
		        throw tce;
			}
		}
    	// In onStartPage this repeats the call made just before, and the second run finds the
    	// permissions document already in place.
    	finishSecuritySelectionPage(request, response);
	}
    
    private void handlePropertiesForQuickCheckin() throws Exception{
        // Properties are fetched for the id page parameter, not for authorState.selectedID.
        String id = controller.getPageParameter("id");
        Document docProperties  = authoringDataProvider.getProperties(authorState.objectStoreName, id, BaseObject.TYPE_DOCUMENT, null , false);            
        authoringDataProvider.setWindowProperty(propCacheKey, docProperties, false ) ;
        // Also stored under a key built from the current selectedID. This differs from
        // propCacheKey when the reservation lookup in initialize has replaced selectedID.
        authoringDataProvider.setWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID , docProperties, false ) ;
    
        Document docOutput = (Document) authoringDataProvider.getWindowProperty(propCacheKey);
        // Stores the class name as a module property, where configureSummary and completeWizard
        // can read it during a quick check-in.
        String sClass = WcmXMLObject.getXMLObject(docOutput).getClassName();
        setModuleProperty("class", (sClass));
    }

    protected String getAnchor(String eventName, String sFormName, int nId) throws Exception{
    	// when the ActiveX file control is in use, Finish submits through script
    	if(eventName.equals("Finish") && filePage.isUsingActiveXControl()){
    		// While the ActiveX file control is in use, Finish submits through script instead of
    		// the base anchor; every other event uses the base anchor.
    		return "javascript:submitEvent(this);";
    	}
    	return super.getAnchor(eventName, sFormName, nId);
    }

}
