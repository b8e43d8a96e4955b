package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmSecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.FormProperty;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Wizard to add and modify workflow policy documents. The Add mode workflow
 * policy wizard contains the following wizard pages (in sequence):
 * SelectWorkflowWizardPage, DefineStepMapWizardPage,
 * FormManagerFolderSelectionWizardPage, FormManagerPropertiesWizardPage,
 * FormManagerSecurityWizardPage. The Modify mode workflow policy wizard contains
 * the following wizard pages (in sequence): SelectWorkflowWizardPage,
 * DefineStepMapWizardPage, FormManagerPropertiesWizardPage,
 * FormManagerSecurityWizardPage.
 * 
 */
public class WorkflowManagerWizard extends WcmWizardModule {
	// Wizard title for Add mode
	private static final WcmString wsAddTitle = new WcmString(
			"server.WorkflowManagerWizard.addTitle", "Add Workflow Policy"); 
	
	// Wizard title for Modify mode
	private static final WcmString wsModifyTitle = new WcmString(
			"server.WorkflowManagerWizard.modifyTitle", "Modify Workflow Policy"); 
	
	private static final WcmString wsSteps = new WcmString(
			"server.WorkflowManagerWizard.steps", "Steps"); 
	
	private static final WcmString wsCreatePolicy = new WcmString(
			"server.WorkflowManagerWizard.createPolicy", "Create Policy"); 
	
	private static final WcmString wsModifyPolicy = new WcmString(
			"server.WorkflowManagerWizard.modifyPolicy", "Modify Policy"); 
	
	private static final WcmString wsSavePolicy = new WcmString(
			"server.WorkflowManagerWizard.savePolicy", "Save Policy"); 
	
	private static final WcmString wsCancelAddText = new WcmString(
			"server.WorkflowManagerWizard.AddCancelText", "To exit Add Workflow Policy, click {0}Cancel{1}"); 

	private static final WcmString wsCancelModText = new WcmString(
			"server.WorkflowManagerWizard.ModifyCancelText", "To exit Modify Workflow Policy, click {0}Cancel{1}"); 

	// The label of the object store item in the wizard summary
	private static final WcmString wsObjectStore = new WcmString(
			"server.WorkflowManagerWizard.ObjectStore", "Object Store"); 
	
	// The value to display in the object store item of the wizard summary
	// if an object store hasn't been selected yet
	private static final WcmString wsNotSelected = new WcmString(
			"server.WorkflowManagerWizard.NotSelected", "(Not Selected)"); 
	
	private static final WcmString wsActions = new WcmString(
			"server.WorkflowManagerWizard.Actions", "Actions"); 

	private static final WcmString wsFinishText = new WcmString(
			"server.WorkflowManagerWizard.FinishText", "To save, click {0}Finish{1}"); 
	
    private static final WcmString wsNone = new WcmString(
    		"server.WorkflowManagerWizard.none", "None"); 

	// Add Workflow Policy mode Wizard Module Parameter
	public static final String MODE_ADD = "ADD";

	// Modify Workflow Policy mode Wizard Module Parameter
	public static final String MODE_MODIFY = "MODIFY";

	// Update Workflow Policy mode Wizard Module Parameter (updates the policy, then modifies it)
	public static final String MODE_UPDATE = "UPDATE";
	
	// variable to track type of wizard being run
	private String wizardMode = null;
	
	// authoring data provider
	private WcmAuthoringDataProvider adp = null;
	
	// navigation data provider
	private WcmNavigationDataProvider ndp = null;
	
	// eProcess data provider
	private WcmEProcessDataProvider edp = null;
	
	// stores form state data
	private FormState formState = null;
	
	// wizard page for selecting a workflow definition
	private SelectWorkflowWizardPage selectWorkflowPage = null;
	
	// wizard page to create or modify a step map for 
	// the selected workflow definition
	private DefineStepMapWizardPage stepMapPage = null;
	
	// wizard page for selecting a folder
	private FormManagerFolderSelectionWizardPage folderSelectionPage = null;
	
	// wizard page for setting properties
	private FormManagerPropertiesWizardPage propertiesPage = null;
	
	// wizard page for setting security
	private FormManagerSecurityWizardPage securityPage = null;
	
	// panel index for Define Step Map panel
	private int stepMapPageIndex;
	
	// panel index for Security panel
	private int securityPageIndex;
	
	// hashtable to hold the wizard modules listed under the Create/Modify Policy section
	private Hashtable createMapWizard = new Hashtable();

	// root anchor tree node
	private WcmTreeNode rootNode;

	// anchor tree node for the Create/Modify Policy section
	private WcmTreeNode createMapRootNode;

	// anchor tree node for the Save Policy section
	private WcmTreeNode saveMapRootNode;

	/**
	 * Contains a list of all of the action buttons that are currently registered.
	 */
	@SuppressWarnings("unchecked")
	protected List actionButtons = new ArrayList();
	
	//------------------------------------------------------------------------
	public void initialize() throws Exception { 
		//------------------------------------------------------------------------
		WcmController controller = getController();
		
		subscribeGlobalEvent("BannerClose");
		
		// Save off these functions locally so we don't have to make calls back to the
		// controller any more than necessary.
		locale = controller.getClientLocale();
		
		// set up the data providers
		this.adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		this.ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		this.edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		if (this.adp == null || this.ndp == null || this.edp == null) {
			// error
			throw new WcmException(locale,"server.WorkflowManagerWizard.NoDataProvider","No data provider"); 
		}
		
		formState = FormState.getInstance(this.adp);
		
		String returnUrl = controller.getPageParameter("returnUrl");
		if (returnUrl != null && returnUrl.length() > 0)
			adp.setClassProperty("WorkflowManager.returnUrl", returnUrl);
		
		// If op=StartWizard is passed then treat this as a first and clear any 
		// current state.
		String op = controller.getNewPageParameter("op");
		if (op != null && op.equals("StartWizard")) {
			formState.clearData(true);
			initialStateData();
			
			String mode = controller.getNewPageParameter("mode");
			
			// Default to add if nothing is passed
			if (mode == null) {
				mode = MODE_ADD;
			}
			
			if (mode != null && (mode.equalsIgnoreCase(MODE_MODIFY) || mode.equalsIgnoreCase(MODE_UPDATE))) {
				// Modification mode so the wizard was started on a workflow policy to modify
				// Get the object store and object id from the page parameters
				String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
				String vsId = controller.getPageParameter("vsId");
				
				vsId = adp.getCurrentVersionDocID(objectStoreName, vsId);
				String objectId = null;
				try {
					objectId = adp.doCheckoutDocument(objectStoreName, vsId, 1, 32);			
				} catch (VersioningException e) {
					if (adp.isCheckedOutByCurrenUser(objectStoreName, vsId, 1)) {
						objectId = adp.getReservationID(objectStoreName, vsId);
					} else {
						throw new WcmException(
								locale,
								"server.WorkflowManagerWizard.CheckedOutByAnotherUser",
								"This workflow policy is already checked out by another user.");
					}
				}
				
				// If the user doesn't have version update rights then abort. 
				if (!adp.getSecurityRight(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, 64L, true)) {
					if (adp.canCancelCheckout(objectStoreName, objectId)) {
						adp.doCancelCheckout(objectStoreName, objectId, 1);
					}
						
					WcmException e = new WcmException(
							locale, 
							"server.WorkflowManagerWizard.DoNotHavePermissionError", 
					"User does not have permission to change this workflow policy");		
		
					if (returnUrl == null) {
						returnUrl = new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString();
					}
					e.setReturnUrl(returnUrl);
					throw e;
				}		
				
				// set variables into the module session
				adp.setWindowProperty(new StringBuffer().append(this.getName()).append("objectStoreName").toString(), objectStoreName, false);
				adp.setWindowProperty(new StringBuffer().append(this.getName()).append("objectId").toString(), objectId, false);
			
				// Load the workflow policy and store it in the form state
				WorkflowPolicy policy = new WorkflowPolicy();
				policy.setAuthoringDataProvider(adp);
				policy.setEProcessDataProvider(edp);
				policy.doLoadFromId(objectStoreName, vsId);
				
				if (mode.equalsIgnoreCase(MODE_UPDATE)) {
					// Need to update some of the mapping details
					WorkflowUtil workflowUtil = new WorkflowUtil();
					workflowUtil.setAuthoringDataProvider(adp);
					workflowUtil.setEProcessDataProvider(edp);
					workflowUtil.updateWorkflowPolicy(policy, objectStoreName);
					mode = MODE_MODIFY;
				}
				
				formState.setWorkflowPolicy(policy);
				
				// initialize the anchor page data providers
				WcmNavigationState.setKey("_workflowMapNavigationPageState", this);
				WcmAuthoringState.setKey("_workflowMapAuthorPageState", this);
				WcmAuthoringState authoringState = WcmAuthoringState.getInstance(adp);
				WcmNavigationState navigationState = WcmNavigationState.getInstance(ndp);
				
				// set the default object store to the one used from the workflow policy
				objectStoreName = policy.getWorkflowData().objectStoreName;
				if (objectStoreName != null) {
					if (objectStoreName.length() > 0) {
						navigationState.objectStoreName = objectStoreName;
						navigationState.objType = WcmParameter.getObjectTypeInt("objectstore");
					}
				}

				// set the authoring page values with the doc info
				authoringState.objectStoreName  = objectStoreName;
				authoringState.objectType = WcmParameter.getObjectTypeInt("document");
				authoringState.objectID = policy.getWorkflowData().objectId;
				authoringState.selectedID = authoringState.objectID;
				authoringState.verSerID = policy.getWorkflowData().versionId;
			}

			// store the mode
			adp.setWindowProperty("mode", mode, false);
		}
		
		// clear the view/properties policy id value
		adp.setClassProperty("viewPolicy", null);
		
		// get the mode value
		wizardMode = (String) adp.getWindowProperty("mode");
		
		// configure the select workflow definition panel
		configureWorkflowSelectionPage();
		
		// configure the step map creation wizard page
		stepMapPageIndex = configureDefineStepMapPage();
		
		if (wizardMode.equalsIgnoreCase(MODE_ADD)) {
			// configure the folder selection panel if we are in Add mode
			configureWorkflowPolicyFolderSelectionPage();
		}
		
		// configure the properties page
		configureWorkflowPolicyPropertiesSelectionPage();
		
		// configure the security page
		securityPageIndex = configureWorkflowPolicySecuritySelectionPage();

		super.initialize();
		
		if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) {
			setMultiPanelModuleTitle(wsModifyTitle);
			setCancelLinkText(wsCancelModText);
		} else {
			setMultiPanelModuleTitle(wsAddTitle);
			setCancelLinkText(wsCancelAddText);
		}
		// Add the anchor tree root node
		if (createMapRootNode == null) {
			rootNode = stepTreeModule.addRootNode(null, wsSteps,
			        wsSteps.toString(locale));
			if (wizardMode.equalsIgnoreCase(MODE_ADD)) {
				createMapRootNode = stepTreeModule.addRootNode(null, wsCreatePolicy,
			        wsCreatePolicy.toString(locale));
			} else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) {
				createMapRootNode = stepTreeModule.addRootNode(null, wsModifyPolicy,
			        wsModifyPolicy.toString(locale));
			}
			saveMapRootNode = stepTreeModule.addRootNode(null, wsSavePolicy,
			        wsSavePolicy.toString(locale));
		}
	}
	
    //------------------------------------------------------------------------
    /**
     * Override onStartPage to add a Finish link in Modify mode on the pages
     * before the security page.
     */
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        //------------------------------------------------------------------------
		if (wizardMode.equalsIgnoreCase(MODE_MODIFY) && currentPanelNumber < securityPageIndex) {	
			WcmTextLinksBar tlb = getTextLinksBar();
			String formName = getFormName();
			String onClick = "";
	        onClick = getAnchor("Finish", formName, currentPanelNumber);
			if (formName != null) {
				onClick = new StringBuffer().append(onClick).append("document.getElementById('finishWizard').href='';").toString();
			}
			tlb.addItemWithId(0, wsFinishText, onClick, "finishWizard");
		}
        super.onStartPage(request, response);
    }
    
	//------------------------------------------------------------------------
	protected void configureSummary() throws Exception { 
		//------------------------------------------------------------------------
		WcmAuthoringState.setKey("_workflowMapAuthorPageState", this);
		String objectStoreName = WcmAuthoringState.getInstance(adp).objectStoreName;		
		addSummaryItem(wsObjectStore,((objectStoreName == null) ? wsNotSelected.toString(locale) : objectStoreName));
	}
	
	//------------------------------------------------------------------------
	public void onCancel(HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		//------------------------------------------------------------------------
		cancel();
		String returnUrl = (String)adp.getClassProperty("WorkflowManager.returnUrl");
		if (returnUrl != null) {
			controller.sendRedirect(WcmUi.encodeWindowId(controller.getWindowId(), returnUrl));
		} else {
			controller.closeWindow();
		}
		setActive(false);
	}
	
	//------------------------------------------------------------------------
	public void onBannerClose(GlobalEvent e) throws Exception {
		//------------------------------------------------------------------------
		onCancel(e.request, e.response);
	}
	
	//------------------------------------------------------------------------
	private void cancel() throws Exception {
		//------------------------------------------------------------------------
		String objectStoreName = (String)adp.getWindowProperty(new StringBuffer().append(this.getName()).append("objectStoreName").toString());
		String objectId = (String)adp.getWindowProperty(new StringBuffer().append(this.getName()).append("objectId").toString());
		if (objectStoreName != null && objectStoreName.length() > 0 && objectId != null && objectId.length() > 0) {
			adp.doCancelCheckout(objectStoreName, objectId, 1);
		}
		formState.clearData(true);
		cleanup();
	}
	
	//------------------------------------------------------------------------
	public void onFinish(HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		//------------------------------------------------------------------------
		WcmAuthoringState.setKey("_authorPageState", this);
		WcmNavigationState.setKey("_navigationPageState", this);
		WcmAuthoringState authoringState = WcmAuthoringState.getInstance(adp);
		WcmNavigationState navigationState = WcmNavigationState.getInstance(ndp);
		FormState formState = FormState.getInstance(adp);
		WcmPanelInterface panel = null;
		Document docPropsXML = null;
		Document docPermsXML = null;

		// Grab the flag for preserving direct permissions	   
		String onChange = (String) authoringState
				.getValue("PreservedDirectPermissions");
		if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) {
			// If the current panel is not the last one, save, validate and
			// finish the current panel
			int maxIndex = panelList.size() - 1;
			if (currentPanelNumber < maxIndex ) {
				if (currentModule instanceof WcmSequencePanelInterface) {
					panel = (WcmSequencePanelInterface) currentModule;
					panel.panelSave(request, response);
				}
				if (currentModule instanceof WcmPanelValidationInterface) {
					((WcmPanelValidationInterface) currentModule).panelValidate();
				}
				if (panel != null) {
					((WcmSequencePanelInterface) panel).panelFinish(request, response);
				}
			}
			
			String objectStoreName = (String)adp.getWindowProperty(new StringBuffer().append(this.getName()).append("objectStoreName").toString());
			String objectId = (String)adp.getWindowProperty(new StringBuffer().append(this.getName()).append("objectId").toString());
			if (objectStoreName != null && objectStoreName.length() > 0 && objectId != null && objectId.length() > 0) {
				// Code to handle updating an existing workflow policy
				docPropsXML = (Document)adp.getWindowProperty("OutputXMLmapProperties");
				WcmXMLProperties docProps = WcmXMLProperties.getXMLProperties(docPropsXML);
				// Set the workflow object store and id properties of the policy
				ObjectRef formRef = formState.getWorkflowPolicy().getWorkflowData();			
				docProps.createPropertyElement(null, formRef.objectStoreName, "FormPolicyWorkflowObjectStore", "8", false);
				docProps.createPropertyElement(null, formRef.objectId, "FormPolicyWorkflowId", "8", false);
				
				if (securityPage != null) {
					String secPolicyId = ((WcmSecurityWizardPage) securityPage).getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyId();
					String secPolicyName = ((WcmSecurityWizardPage) securityPage).getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyName();
					// Check if user has the permissions right on the checked out document.
					boolean bPermissions = adp.getSecurityRight(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, 998871L, "Permissions");
					// If we have an outputXML document and the right, set
					// Security Policy Info
					if (docPropsXML != null && bPermissions) {
						if (secPolicyId == null || secPolicyId.length() == 0) {
							docProps.removePropertyByName("SecurityPolicy");
						} else {							
							docProps.setObjectElement("SecurityPolicy", secPolicyId, secPolicyName, BaseObject.TYPE_SECURITY_POLICY);
						}
					}
					
					if(onChange!=null && onChange.equalsIgnoreCase("1")){
						docPermsXML = (Document)adp.getWindowProperty(new StringBuffer().append("objPerms").append(objectStoreName).append( objectId).toString()) ;
					}
				}
				
				// Now update the document information
				boolean isMaj = getCheckinAsMajor(authoringState);
				
				TransportInputStream tis = ((XMLFormObject) formState.getWorkflowPolicy()).getContents(null);
				authoringState.objectID = adp.doCheckinDocument(objectStoreName, objectId,
				        1, docPropsXML, docPermsXML, tis, null,
				        "application/x-filenet-workflowpolicy", false, !isMaj );
				// synchronize with eProcess
				WorkflowUtil workflowUtil = new WorkflowUtil();
				workflowUtil.setAuthoringDataProvider(adp);
				workflowUtil.setPolicyFormTemplate(formState.getWorkflowPolicy(), objectStoreName, authoringState.objectID);

				
				// clear the checked out document information
				adp.setWindowProperty(new StringBuffer().append(this.getName()).append("objectStoreName").toString(), null, false);
				adp.setWindowProperty(new StringBuffer().append(this.getName()).append("objectId").toString(), null, false);
			}
		} else {
			// Code to handle adding a new workflow policy
			if (securityPage != null) {
				// Need to grab the security related XML from the data provider
				docPropsXML = (Document) adp.getWindowProperty("OutputXMLmapProperties");
				adp.setWindowProperty("OutputXML", docPropsXML, false);
				((WcmSecurityWizardPage) securityPage).panelSave(request,
				        response);	
				if(onChange!=null && onChange.equalsIgnoreCase("1")){
					docPermsXML = (Document) adp.getWindowProperty(new StringBuffer().append("objPerms").append(authoringState.objectStoreName)
							.append(authoringState.classID).toString());
				}
				
			} else {			
				propertiesPage.panelSave(request, response);
				propertiesPage.panelValidate();
				docPropsXML = (Document) adp.getWindowProperty("OutputXMLmapProperties");
				adp.setWindowProperty("OutputXML", docPropsXML, false);
			}

			// Now save the document information
			boolean isMajor = false;
			isMajor = getCheckinAsMajor(authoringState);
			
			TransportInputStream tis = ((XMLFormObject) formState.getWorkflowPolicy()).getContents(null);
			
			authoringState.objectID = adp.addDocument(authoringState.objectStoreName,
			        authoringState.selectedID, authoringState.classID, docPropsXML,
			        docPermsXML, tis, "application/x-filenet-workflowpolicy", false, !isMajor);
			// synchronize with eProcess
			WorkflowUtil workflowUtil = new WorkflowUtil();
			workflowUtil.setAuthoringDataProvider(adp);
			workflowUtil.setPolicyFormTemplate(formState.getWorkflowPolicy(), authoringState.objectStoreName, authoringState.objectID);
		}

		// get the site prefs
	    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();

		// if the view confirmation is set pop up the confirmation
		// page for the checked in workflow policy
		if (config.getCommonPrefs().getConfirmView() == 1) {
			// cancel has saved us any cleanup work
			cancel();

			String foldername = wsNone.toString(locale);
			if (navigationState.objectStoreName != null) {
				foldername = navigationState.selectedLabel;
			} else if (authoringState.objectStoreName != null) {
				foldername = authoringState.selectedLabel;
			}

			String doclabel = wsNone.toString(locale);
			if (docPropsXML != null) {
				doclabel = WcmXMLProperties.getXMLProperties(docPropsXML)
						.getPropertyValueByName(prefs.getDocumentNameProperty());
			}
			authoringState.objectLabel = doclabel;

			String url = new StringBuffer().append(this.getControllerEventUrl("ChangePage")).append("&")
											.append("op").append("=").append("startWizard").toString();
			url = new StringBuffer().append(url).append("&").append("id").append("=").append(authoringState.objectID)
					.append("&").append("label").append("=").append(WcmEncodingUtil.encodeLabel(authoringState.objectLabel))
					.append("&").append("objectType").append("=").append(WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT))
					.append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authoringState.objectStoreName)) 
					.append("&").append("class").append("=").append(WcmEncodingUtil.encodeLabel(FormProperty.FORM_POLICY_CLASS_NAME.toString(locale)))
					.append("&").append("folderName").append("=").append(WcmEncodingUtil.encodeLabel(foldername))
					.append("&").append("folderId").append("=").append(navigationState.selectedID)
					.append("&").append("mode").append("=").append((wizardMode.equalsIgnoreCase(MODE_MODIFY)? 32: 16 ))
					.append("&").append("targetUrl").append("=").append(this.getBasePath()).append("/operations/WcmConfirmPrompt.jsp").toString();

			String returnUrl = getController().getPageParameter("returnUrl");
			String selectEventName = controller.getPageParameter("selectEventName");
			String op = null;
			Boolean isMajorVersion = (Boolean) authoringState
				.getValue("checkinAsMajorVersion");
			if( selectEventName != null && returnUrl != null) {
				op = isMajorVersion.booleanValue() ? "checkinMajor" : "checkinMinor";
				returnUrl = this.getPageUrl(returnUrl, new StringBuffer().append("eventName").append("=").append(selectEventName).
							append("&").append("op").append("=").append(op).toString());
			}
			
			if (returnUrl != null)
				url = new StringBuffer().append(url).append("&").append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(returnUrl)).toString();
			getController().sendRedirect(url);
		} else {
			// no confirmation so just close the window
			onCancel(request, response);
		}
	}

    //------------------------------------------------------------------------
    /**
     * Gets the Checkin As major flag.
     * 
     * @return The majorFlag.
     */
    private boolean getCheckinAsMajor(WcmAuthoringState authoringState)
            throws Exception {
    	boolean majorFlag = 0 != 0;
		Object tempValue = authoringState
		.getValue("checkinAsMajorVersion");
		if (tempValue != null) {
			majorFlag = ((Boolean) tempValue).booleanValue();
		} else {	
				majorFlag = getDefaultCheckinAsMajor();
				authoringState.setValue("checkinAsMajorVersion", new Boolean(majorFlag));
		}
    	return majorFlag; 
    }
    //------------------------------------------------------------------------
    /**
     * Get the default value for the Major Version 
     * 
     */
    //------------------------------------------------------------------------
    
    private boolean getDefaultCheckinAsMajor() throws Exception{
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		WcmAuthoringState authState = WcmAuthoringState.getInstance(adp);
		if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
			if (adp.getSecurityRight(authState.objectStoreName, authState.selectedID, authState.objectType, 4L, "Permissions"))  	 
				return config.getSitePrefs().getCheckinAsMajorVersion();
			else
				return false;
		else
			return config.getSitePrefs().getAddAsMajorVersion();
		
	}
	
	//------------------------------------------------------------------------
	protected int configureWorkflowSelectionPage() throws Exception {
		//------------------------------------------------------------------------
		if (wizardMode.equalsIgnoreCase(MODE_ADD)) {
			selectWorkflowPage = new SelectWorkflowWizardPage(1, 1);
		} else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) {
			selectWorkflowPage = new SelectWorkflowWizardPage(2, 1);
		}
		selectWorkflowPage.addDataProvider(adp);
		selectWorkflowPage.addDataProvider(edp);
		final WcmString panelTitle = new WcmString(locale,"server.WorkflowManagerWizard.SelectWorkflowPageTitle","Select Workflow");		 
		final WcmString panelText = new WcmString(locale, "server.WorkflowManagerWizard.SelectWorkflowPageText",
				"Select the workflow definition that you wish to use "
				+ "to create a form template mapping specification. "
				+ "Click Next."); 
		createMapWizard.put(selectWorkflowPage.getName(), selectWorkflowPage);
		return addPanel(selectWorkflowPage, panelTitle, panelText);
	}

	//------------------------------------------------------------------------
	protected int configureDefineStepMapPage() throws Exception {
		//------------------------------------------------------------------------
		if (wizardMode.equalsIgnoreCase(MODE_ADD)) {
			stepMapPage = new DefineStepMapWizardPage(1);
		} else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) {
			stepMapPage = new DefineStepMapWizardPage(2);
		}
		stepMapPage.addDataProvider(adp);
		stepMapPage.addDataProvider(edp);
		final WcmString panelTitle = new WcmString(locale,"server.WorkflowManagerWizard.StepMapPageTitle","Define Step Map");		 
		final WcmString panelText = new WcmString(locale, "server.WorkflowManagerWizard.StepMapPageText",
				"Define the workflow step to form template mapping including the form field to step parameter mappings as well. "
				+ "Click Next."); 
		createMapWizard.put(stepMapPage.getName(), stepMapPage);
		return addPanel(stepMapPage, panelTitle, panelText);
	}
	
	//------------------------------------------------------------------------
	protected int configureWorkflowPolicyFolderSelectionPage() throws Exception {
		//------------------------------------------------------------------------
		folderSelectionPage = new FormManagerFolderSelectionWizardPage(1);
		folderSelectionPage.setName("folderSelectionPage");
		folderSelectionPage.addDataProvider(adp);
		folderSelectionPage.addDataProvider(ndp);
		final WcmString panelTitle = new WcmString(locale,"server.WorkflowManagerWizard.EntryFolderPageTitle","Select Folder");		 
		final WcmString panelText = new WcmString(locale, "server.WorkflowManagerWizard.EntryFolderPageText",
				"Select an object store and a folder from the list below. "
				+ "Click Next to proceed.");
		return addPanel(folderSelectionPage, panelTitle, panelText);
	}		

	//------------------------------------------------------------------------
	protected int configureWorkflowPolicyPropertiesSelectionPage() throws Exception {
		//------------------------------------------------------------------------		
		if (wizardMode.equalsIgnoreCase(MODE_ADD)) {
			propertiesPage = new FormManagerPropertiesWizardPage(1, 1);
		} else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) {
			propertiesPage = new FormManagerPropertiesWizardPage(2, 1);
		}
		propertiesPage.setName("propertiesPage");
		propertiesPage.addDataProvider(adp);
		propertiesPage.addDataProvider(ndp);
		final WcmString panelTitle = new WcmString(locale, "server.WorkflowManagerWizard.EntryPropPageTitle","Set Properties"); 
		final WcmString panelText = new WcmString(locale, "server.WorkflowManagerWizard.EntryPropPageText",
				"Set the properties on the workflow policy.  "
				+ "You must fill in all required properties (indicated with *). "
				+ "Click Next to proceed."); 
		return addPanel(propertiesPage, panelTitle, panelText);
	}
	
	//------------------------------------------------------------------------
	protected int configureWorkflowPolicySecuritySelectionPage() throws Exception {
		//------------------------------------------------------------------------
		if(WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getShowSecurityPage()) {
			if (wizardMode.equalsIgnoreCase(MODE_ADD)) {
				securityPage = new FormManagerSecurityWizardPage(1);
			} else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) {
				securityPage = new FormManagerSecurityWizardPage(2);
			}
			securityPage.setName("securityPage");
			securityPage.addDataProvider(adp);
			securityPage.addDataProvider(ndp);
			final WcmString panelTitle = new WcmString(locale,"server.WorkflowManagerWizard.EntrySecurityPageTitle","Set Security");		 
			final WcmString panelText = new WcmString(locale, "server.WorkflowManagerWizard.EntrySecurityPageText",
					"Set security on the new workflow policy object. If needed, "
					+ "add new users or groups, change the current settings for a "
					+ "user or group, or remove users or groups from the list. "
					+ "Click Finish."); 
			return addPanel(securityPage, panelTitle, panelText);
		} else return -1;
	}
	
    //------------------------------------------------------------------------
    /**
     * This function appends a panel selection anchor to the anchor list.
     * 
     * @param panelIndex
     *            The index of the selected panel.
     * @exception Exception
     */
    //------------------------------------------------------------------------
    protected void addPanelSelectionAnchor(int panelIndex) throws Exception {
        WcmPanel p1 = (WcmWizardPanel) getPanel(panelIndex);
        String href = getAnchor ("SelectPanel", getFormName(),
				currentPanelNumber, panelIndex);

        // create the anchor element
        WcmString wsParam1 = new WcmString(locale,"server.WorkflowManagerWizard.StepName", "{0}. {1}",
				new Integer(panelIndex + 1), p1.title.toString(locale));
        WcmAnchor anchor = new WcmAnchor(href, wsParam1);

		// enable/disable the anchor
		anchor.setDisabled(!isPanelEnabled(panelIndex, false));

		WcmTreeNode node = new WcmTreeNode(anchor, Integer.toString(panelIndex));
		// add the node under the create/modify section or under the save section
		String moduleName = p1.uiModule.getName();
		int index = -1;
		index = moduleName.indexOf("!");
		if (index != -1) {
			moduleName = moduleName.substring(index+1);
		}
		if (createMapWizard.containsKey(moduleName)) {
			createMapRootNode.addChild(node);
		} else {
			saveMapRootNode.addChild(node);
		}
	}

    //------------------------------------------------------------------------
    /**
     * Method to cleanup the module refs.
     * 
     * @throws Exception
     */
     //------------------------------------------------------------------------
	public void cleanup() throws Exception {
    	if (adp == null)
    		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    		adp.setWindowProperty(new StringBuffer().append(this.getName()).append("objectStoreName").toString(), null, false);
			adp.setWindowProperty(new StringBuffer().append(this.getName()).append("objectId").toString(), null, false);
			
		FormState.getInstance(adp).clearData(true);
		super.cleanup();
	}
    //------------------------------------------------------------------------
    /**
     * Method to set initial state information if the wizard has been started on a
     * first request without a prior request to a navigation or authoring page that
     * will have preset the navigation or authoring states. This method allows anchor
     * trees on the mapping wizard to show the appropriate information when
     * bookmarking the startwizard page.
     * 
     * @throws Exception
     */
     //------------------------------------------------------------------------
    protected void initialStateData() throws Exception {
		// clear any current authoring state data
		WcmAuthoringState.setKey("_workflowMapAuthorPageState", this);
		WcmAuthoringState.getInstance(adp).clearObjectStoreData();
		
		// clear any current authoring state data
		WcmAuthoringState.setKey("_authorPageState", this);		
		WcmAuthoringState.getInstance(adp).clearObjectStoreData();

		// clear any current navigation state data
		WcmNavigationState.setKey("_navigationPageState", this);
		WcmNavigationState.getInstance(ndp).clearData();
    }
    
	/**
	 * Add the action buttons to the anchor tree.
	 * 
	 * @exception Exception
	 */
	protected void addActionButtons() throws Exception {

		int action_btn_length = actionButtons.size();
		if (action_btn_length == 0) {
			return;
		}

		// add the node with action buttons to show
		stepTreeModule.addSpacer();
		WcmTreeNode root = stepTreeModule.addRootNode(null, wsActions,
				"action_");
		for (int i = 0; i < action_btn_length; i++) {
			WcmAnchor button = (WcmAnchor) actionButtons.get(i);
			root.addChild(new WcmTreeNode(button, "action_" + i));
		}
	}

	/**
	 * Append an action button to the anchor list.
	 * 
	 * @param button
	 *            An action button.
	 */
	public void addActionButton(WcmAnchor button) {
		actionButtons.add(button);
	}

	/**
	 * Append an action button to the anchor list and create the link automatically.
	 * 
	 * @param label
	 *            Text label for the button.
	 * @param icon
	 *            Icon file name for the button.
	 * @param action
	 *            Event name (must match that of a wizard event handler).
	 * @param value
	 *            Event value (optional, can be null).
	 * @exception Exception
	 */
	public void addActionButton(WcmString label, String icon, String action,
			String value) throws Exception {

		WcmEventURL eventUrl = new WcmEventURL(this, action, value);
		WcmAnchor button = new WcmIconAnchor(eventUrl.toString(), label, icon);
		addActionButton(button);
	}
}
