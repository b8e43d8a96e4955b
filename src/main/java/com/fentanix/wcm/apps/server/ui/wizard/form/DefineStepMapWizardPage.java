package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.ui.table.WorkflowStepTable;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.FormFactory;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefineStepMapWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface 
{
	private static final String NAME = "DefineStepMapWizardPage"; //$NON-NLS-1$

	// Path Title: Workflow
	private static final WcmString wsPathTitle = new WcmString("server.DefineStepMapWizardPage.Title", "Workflow"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final WcmString wsDefineMaps = new WcmString("server.DefineStepMapWizardPage.DefineMaps", "Define Step Maps"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final WcmString wsSelectVersion = new WcmString("server.DefineStepMapWizardPage.SelectVersion", "Select Form Version"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final WcmString wsUpdateCurrent = new WcmString("server.DefineStepMapWizardPage.UpdateCurrent", "Update to Current"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final WcmString wsUpdateRelease = new WcmString("server.DefineStepMapWizardPage.UpdateRelease", "Update to Release"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final WcmString wsDisplaySettings = new WcmString("server.DefineStepMapWizardPage.DisplaySettings", "Display Settings"); //$NON-NLS-1$ //$NON-NLS-2$	
	private static final WcmString wsSelectLabel = new WcmString("server.DefineStepMapWizardPage.MultiSelectLabel", "Multi-Select Actions"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final WcmString wsSelectTitle = new WcmString("server.DefineStepMapWizardPage.SelectTitle", "Selected Template"); //$NON-NLS-1$ //$NON-NLS-2$

	// Data Providers | Data Containers
	private WcmAuthoringDataProvider adp = null;
	private WcmEProcessDataProvider edp = null;
	
	// Form State
	private FormState formState = null;

	// Page Artifacts
	private WcmPathLabel pathLabel = null;
	private WorkflowStepTable workflowStepTable = null;
	private PathView pathView = null;
	private ToolBar toolBar = null;	

	// Web Artifact data
	private int mode = 0;
	
	/**
	 * Constructor
	 * @param module mode
	 */
	public DefineStepMapWizardPage(int mode) throws Exception
	{
		super();
		setName(NAME);
		
		// Set the mode
		this.mode = mode;
	}

	/**
	 * Initialize the Module
	 * @exception Exception
	 */
	@Override
	public void initialize() throws Exception
	{
		// Get the data provider. If no data provider is available, then throw an exception
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); //$NON-NLS-1$
		edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider"); //$NON-NLS-1$
		// Both providers are required: the authoring provider for templates and properties, and
		// the process provider for the step table.
		if ((adp == null) || (edp == null))
		{
			throw new WcmException(locale,"server.DefineStepMapWizardPage.NoDataProvider","No data provider"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Setup this bean for removal and navigation
		WcmAuthoringState.setKey("_workflowMapAuthorPageState", this); // indicate that the authoring page was visited
		// Registers this page under both keys, marking it as visited for authoring and as the
		// current navigation page.
		WcmNavigationState.setKey("_workflowMapNavigationPageState", this); // indicate that this page is the navigation page		

		// Setup the Data Container
		formState = FormState.getInstance(adp);
		
		// Setup the Page Artifacts
		pathLabel = new WcmPathLabel();
		pathLabel.addDataProvider(adp);
		pathLabel.setPathTitle(wsPathTitle.toString(locale));
		addChild(pathLabel,"pathLabel"); //$NON-NLS-1$

		// The step table uses both data providers.
		workflowStepTable = new WorkflowStepTable();
		workflowStepTable.addDataProvider(adp);
		workflowStepTable.addDataProvider(edp);
		addChild(workflowStepTable, "workflowStepTable"); //$NON-NLS-1$
		
		pathView = new PathView();
		pathView.setTitle(wsSelectLabel);
		addChild(pathView,"pathView"); //$NON-NLS-1$
		
		toolBar = new ToolBar();
		addChild(toolBar,"toolBar"); //$NON-NLS-1$

		// Initialize children
		super.initialize();
	}
	
	/**
	 * On Start Page
	 * @param HttpServletRequest servlet request
	 * @param HttpServletResponse servlet response
	 * @exception Exception
	 */
	@Override
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String actionUrl;
		WcmIconAnchor actionAnchor;
		String eventUrl;
		
		// Setup the Tool Bar
		actionUrl = getFormSubmitUrl(getWorkflowStepTable().getFormName(), "DefineStepMaps", null); //$NON-NLS-1$
		actionAnchor = new WcmIconAnchor(actionUrl, wsDefineMaps, "images/action/DefineStepMap16.gif", locale); //$NON-NLS-1$
		toolBar.addAnchor(actionAnchor);

		actionUrl = getFormSubmitUrl(getWorkflowStepTable().getFormName(), "SelectVersion", null); //$NON-NLS-1$
		actionAnchor = new WcmIconAnchor(actionUrl, wsSelectVersion, "images/action/SelectContainer16.gif", locale); //$NON-NLS-1$
		toolBar.addAnchor(actionAnchor);
			
		actionUrl = getFormSubmitUrl(getWorkflowStepTable().getFormName(), "UpdateRelease", null); //$NON-NLS-1$
		actionAnchor = new WcmIconAnchor(actionUrl, wsUpdateRelease, "images/action/UpdateReleasedTemp16.gif", locale); //$NON-NLS-1$
		toolBar.addAnchor(actionAnchor);

		actionUrl = getFormSubmitUrl(getWorkflowStepTable().getFormName(), "UpdateCurrent", null); //$NON-NLS-1$
		actionAnchor = new WcmIconAnchor(actionUrl, wsUpdateCurrent, "images/action/UpdateCurrentTemp16.gif", locale); //$NON-NLS-1$
		toolBar.addAnchor(actionAnchor);
		
		actionUrl = getFormSubmitUrl(getWorkflowStepTable().getFormName(), "DisplaySettings", null); //$NON-NLS-1$
		actionAnchor = new WcmIconAnchor(actionUrl, wsDisplaySettings, "images/action/Properties16.gif", locale); //$NON-NLS-1$
		toolBar.addAnchor(actionAnchor);

		// Setup single select action urls
		eventUrl = getEventUrl("DefineStepMap");
		// These URLs are passed to the table's XSL for the per-row links, which are handled by
		// onDefineStepMap and onDisplayStepMap and act on a single step.
		workflowStepTable.setXSLParameter("defineStepMapURL",eventUrl);
		eventUrl = getEventUrl("DisplayStepMap");
		workflowStepTable.setXSLParameter("displayStepMapURL",eventUrl);
		
		super.onStartPage(request, response);
	}

	/**
	 * Render the Module
	 * @param writer Writer
	 * @exception Exception
	 */
	@Override
	public void render(Writer writer) throws Exception
	{
		// The page is drawn in a fixed order: path label, step table, path view, then toolbar.
		pathLabel.render(writer);
		writer.write("<br/>");
		workflowStepTable.render(writer);
		writer.write("<br/>");
		pathView.render(writer);
		toolBar.render(writer);
	}		
	
	/**
	 * Run the Step Manager Wizard to define a step map
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
	public void onDefineStepMaps(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		WcmURLBuilder urlBuilder;
		String popupUrl;
		
		// Fetch the Step References from the parameters
		fetchStepReferences(request);
		compareStepReferences();
		
		// Fetch the step reference object
		StepRef reference = (StepRef)formState.getStepReferences().get(0);
		if (reference != null)
		{
			// Build Popup URL
			urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/wizards/StepManager.jsp"));//$NON-NLS-1$
			// This local shadows the mode field. The wizard receives the window's "mode" property,
			// not the value passed to the constructor.
			String mode = (String)adp.getWindowProperty("mode"); //$NON-NLS-1$
	    	urlBuilder.addParameter("op", "StartWizard"); //$NON-NLS-1$ //$NON-NLS-2$
	    	urlBuilder.addParameter("mode", mode); //$NON-NLS-1$ //$NON-NLS-2$	    	
	    	urlBuilder.addParameter("sheetName", reference.sheetName, true);
	    	urlBuilder.addParameter("stepName", reference.stepName, true);
	    	urlBuilder.addParameter("stepId", reference.stepId);
	    	// The page URL is URL-encoded so that it travels as a single parameter value, even
	    	// though it carries its own query string.
	    	urlBuilder.addParameter("refreshUrl", java.net.URLEncoder.encode(getPageUrl(null,null)));	    	        
	    	popupUrl = urlBuilder.toString(); //$NON-NLS-1$

	    	// Open Popup
	    	getController().openPopup(popupUrl, "Step_Manager_Wizard", 800, 640, true); //$NON-NLS-1$		
		}
	}
	
	/**
	 * Run the modeless popup dialog to see the Display Settings dialog
	 * @param request HttpServletRequest http request
	 * @param response HttpServletResponse http response
	 * @exception Exception
	 */
	public void onDisplaySettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		WcmURLBuilder urlBuilder;
		String popupUrl;
		
		// Fetch the Step References from the parameters
		fetchStepReferences(request);
		compareStepReferences();
		
		// Fetch the step reference object
		StepRef reference = (StepRef) formState.getStepReferences().get(0);
		if (reference != null)
		{
			// Build Popup URL
			urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/properties/StepFormInfo.jsp"));//$NON-NLS-1$
	    	urlBuilder.addParameter("type", "Workflow"); //$NON-NLS-1$
	    	urlBuilder.addParameter("sheetName", reference.sheetName, true);
	    	urlBuilder.addParameter("stepName", reference.stepName, true);
	    	urlBuilder.addParameter("stepId", reference.stepId);
	    	urlBuilder.addParameter("refreshUrl", java.net.URLEncoder.encode(getPageUrl(null,null)));
	    	
	    	popupUrl = urlBuilder.toString(); //$NON-NLS-1$

	    	// Open Popup
	    	getController().openPopup(popupUrl, "Display_Properties", 800, 600, true); //$NON-NLS-1$		
		}
	}
	
	/**
	 * Two null references count as the same, and a single null counts as different. Otherwise
	 * object store, version series and object id must all match. objectLabel is not compared, so a
	 * relabelled template still matches.
	 */
	private boolean isAssignedObjectDataTheSame(ObjectRef objectRef1, ObjectRef objectRef2) throws Exception
	{
		if((objectRef1 == null) && (objectRef2 == null))
		{
			return true;
		}
		else if(((objectRef1 != null) && (objectRef2 == null)) || ((objectRef1 == null) && (objectRef2 != null)))
		{
			return false;
		}
		
		if(objectRef1.objectStoreName.equals(objectRef2.objectStoreName)
			&& objectRef1.versionId.equals(objectRef2.versionId)
			&& objectRef1.objectId.equals(objectRef2.objectId))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Run the Step Manager Wizard to define a step map
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
	public void onDefineStepMap(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		WcmURLBuilder urlBuilder;
		String popupUrl;

		// Clear the selected Step References
		formState.getStepReferences().clear();
		
		StepRef reference = new StepRef();
		// Names arrive label-encoded and are decoded before use. The step id is used as given.
		reference.stepName = (WcmEncodingUtil.decodeLabel(request.getParameter("stepName")));
		reference.stepId = request.getParameter("stepId");
		reference.sheetName = (WcmEncodingUtil.decodeLabel(request.getParameter("sheetName")));
		formState.addStepReference(reference);
		
		// Build Popup URL
		urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/wizards/StepManager.jsp"));//$NON-NLS-1$
		// This local shadows the mode field. The wizard gets the window's "mode" property.
		String mode = (String)adp.getWindowProperty("mode"); //$NON-NLS-1$
    	urlBuilder.addParameter("op", "StartWizard"); //$NON-NLS-1$ //$NON-NLS-2$
    	urlBuilder.addParameter("mode", mode); //$NON-NLS-1$ //$NON-NLS-2$      	
    	urlBuilder.addParameter("sheetName", reference.sheetName, true);
    	urlBuilder.addParameter("stepName", reference.stepName, true);
    	urlBuilder.addParameter("stepId", reference.stepId);
    	urlBuilder.addParameter("refreshUrl", java.net.URLEncoder.encode(getPageUrl(null,null)));
    	popupUrl = urlBuilder.toString(); //$NON-NLS-1$

    	// Open Popup
    	getController().openPopup(popupUrl, "Step_Manager_Wizard", 800, 640, true); //$NON-NLS-1$
	}
	
	/**
	 * Run the "Display Settings" modeless popup
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
	public void onDisplayStepMap(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		WcmURLBuilder urlBuilder;
		String popupUrl;

		// Clear the selected Step References
		formState.getStepReferences().clear();

		StepRef reference = new StepRef();
		reference.stepName = (WcmEncodingUtil.decodeLabel(request.getParameter("stepName")));
		reference.stepId = request.getParameter("stepId");
		reference.sheetName = (WcmEncodingUtil.decodeLabel(request.getParameter("sheetName")));
		formState.addStepReference(reference);
		
		// Build Popup URL
		urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),getBasePath() + "/properties/StepFormInfo.jsp"));//$NON-NLS-1$
    	urlBuilder.addParameter("sheetName", reference.sheetName, true);
    	urlBuilder.addParameter("stepName", reference.stepName, true);
    	urlBuilder.addParameter("stepId", reference.stepId);
    	urlBuilder.addParameter("refreshUrl", java.net.URLEncoder.encode(getPageUrl(null,null)));
    	popupUrl = urlBuilder.toString(); //$NON-NLS-1$

    	// Open Popup
    	getController().openPopup(popupUrl, "Step_Display_Settings", 800, 500, true); //$NON-NLS-1$		
	}
	
	/**
	 * Run the Select Version popup; all selected steps must be mapped to a form template
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
	public void onSelectVersion(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		WcmURLBuilder urlBuilder;
		String popupUrl;
		
		// Fetch the Step References from the parameters
		fetchStepReferences(request);
		compareStepReferences();
		// The selection stored here is also what onUpdateVersion later works on, when the version
		// picker calls back.
		ArrayList stepReferenceArray = formState.getStepReferences();
		StepRef stepRef = (StepRef)stepReferenceArray.get(0);
		
		// Check to make sure the step is mapped to a form template 
		int numSteps = stepReferenceArray.size();
		// compareStepReferences guarantees at least one step, so this branch is always taken in
		// practice.
		if (numSteps > 0)
		{
			String mappedID = null;
			String mappedVSID = null;
			boolean allMapped = true;
			ObjectRef ref = null;
			
			// Retrieve the Policy
			WorkflowPolicy policy = formState.getWorkflowPolicy();
			
			// Check to see if the step is mapped or has pending template data for mapping
			for (int i = 0; i < numSteps; ++i)
			{
				// A step counts as mapped only when its template data exists and carries an object
				// id. One unmapped step blocks the whole popup.
				ref = policy.getStepFormTemplateData((StepRef) stepReferenceArray.get(i));
				if ((ref == null) || (ref.objectId == null))
				{
					allMapped = false;
					break;
				}
			}
			
			if(allMapped)
			{
				// Build Popup URL
				urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/select/SelectVersion.jsp"));//$NON-NLS-1$
				
				// Assign the Object data because the step is mapped to a form template
				ref = policy.getStepFormTemplateData(stepRef);
		    	urlBuilder.addParameter("objectStoreName", ref.objectStoreName, true); //$NON-NLS-1$
		    	urlBuilder.addParameter("id", ref.objectId);
		    	urlBuilder.addParameter("vsId", ref.versionId);
		    	urlBuilder.addParameter("label", ref.objectLabel, true);
		    	urlBuilder.addParameter("mimeType", "application/x-filenet-itxformtemplate"); //$NON-NLS-1$ //$NON-NLS-2$
		    	// The picker posts its choice back to the UpdateVersion event, which is handled by
		    	// onUpdateVersion.
		    	urlBuilder.addParameter("selectUrl", WcmEncodingUtil.encodeURL(getEventUrl("UpdateVersion"))); //$NON-NLS-1$ //$NON-NLS-2$
		    	urlBuilder.addParameter("pathTitle", wsSelectTitle.toString(locale), true);
		    	urlBuilder.addParameter("refreshUrl", java.net.URLEncoder.encode(getPageUrl(null,null)));
		    	popupUrl = urlBuilder.toString(); //$NON-NLS-1$
	
		    	// Open Popup
		    	getController().openPopup(popupUrl, "Step_Manager_Wizard", 800, 540, true); //$NON-NLS-1$			
			}
			else
			{
				throw new WcmException(locale,"server.DefineStepMapWizardPage.NoTemplateMapped","A Form Template is not mapped on one of the selected steps."); //$NON-NLS-1$ //$NON-NLS-2$		
			}
		}
		else
		{
			throw new WcmException(locale,"server.DefineStepMapWizardPage.NoTemplateSelected","A Form Template is not mapped to the step: {0}.",stepRef.stepName); //$NON-NLS-1$ //$NON-NLS-2$		
		}
	}
	
	/**
	 * Selected a new template version for the step.
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
	public void onUpdateVersion(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Fetch Parameters from the request. Note the parameters were passed in the url
		String osName = (WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"))); //$NON-NLS-1$
		String vsId = request.getParameter("vsId"); //$NON-NLS-1$
		String id = request.getParameter("id"); //$NON-NLS-1$
		String label = (WcmEncodingUtil.decodeLabel(request.getParameter("label")));  //$NON-NLS-1$
		String majorVersion = request.getParameter("majorVersion"); //$NON-NLS-1$
		String minorVersion = request.getParameter("minorVersion"); //$NON-NLS-1$

		// The request comes from the version picker, not from the step table, so nothing is
		// fetched from it. The steps chosen when the picker was opened are reused.
		ArrayList stepReferenceArray = formState.getStepReferences();
		if(stepReferenceArray != null)
		{
			// Retrieve the Policy
			WorkflowPolicy policy = formState.getWorkflowPolicy();
			
			// Nothing to do if the selected template is already mapped to the first step
			ObjectRef ref = policy.getStepFormTemplateData((StepRef)stepReferenceArray.get(0));
			// If the first step already points at the chosen object store and id, nothing is
			// changed. Only the store and id are compared, not the version series.
			if(!(osName.equals(ref.objectStoreName) && id.equals(ref.objectId)))
			{
				WorkflowUtil wfUtil = new WorkflowUtil();
				
				// Set the Data Provider
				wfUtil.setAuthoringDataProvider(adp);
				
				// Get The Form Template
				Form templateForm = getForm(request,response);
				String osId = adp.getObjectStoreId(osName);
	
				// Create Form Template Source
				FormTemplate wcmFormTemplate = new FormTemplate(templateForm);
				wcmFormTemplate.createTemplateSource(osId, id);
				
				// Set values into Form State
				String templateKey = osName + "." + id; //$NON-NLS-1$
				formState.setFormTemplate(templateKey, wcmFormTemplate);
	
				// Retrieve the Object Policy
				Node objectPolicyNode = wfUtil.getStepObjectPolicy(policy,osName, id, vsId);
				
				// Setup Parameters
				WcmEntryTemplate entryTemplate = null;
				WcmEntryTemplate entryTemplateObject = null;
				int numSteps = stepReferenceArray.size();
				NodeList rosterList = null;
				StepRef stepRef = null;

				// Build the action item array
				ArrayList actionItemArray = wfUtil.createAvailableParameterArray(stepReferenceArray,formState.getWorkflowDefinition(),31);
				
				// Process Steps
				for (int i = 0; i < numSteps; ++i)
				{
					// Setup Parameters
					stepRef = (StepRef)stepReferenceArray.get(i);	
					
					// Each step gets its own deep copy of the policy node, so that no two steps
					// share one DOM node. Any roster policy the step already has is removed first,
					// so it is replaced rather than added to.
					if (objectPolicyNode != null)
					{
						// Remove Existing Roster Object Policy to replace it with the new one
						wfUtil.removeStepObjectPolicy(policy, stepRef);
						
						// Update the policy with the cloned object policy
						policy.setStepObjectPolicy(stepRef,objectPolicyNode.cloneNode(true));
					}
					else if(i == 0)
					{				
						// Branch the policy if it needs to be branched
						rosterList = policy.getStepObjectPolicies(stepRef);
						if(rosterList != null)
						{						
							int rosterLength = rosterList.getLength();
							// If the first step's roster list holds more entries than there are
							// selected steps, the mapping is branched.
							if(numSteps < rosterLength)
							{
								wfUtil.branchStepObjectPolicyMapping(policy,stepReferenceArray);
							}
						}
						
						// Get the entry template
						ref = policy.getStepEntryTemplateData(stepRef);
						if(ref != null)
						{
							entryTemplate = wfUtil.getEntryTemplate(ref.objectStoreName, ref.objectId, ref.versionId, true);
						}
						else
						{
							entryTemplate = null;
						}						
							
						// Set entry template object						
						entryTemplateObject = entryTemplate;
					}
					
					// Set Form Template
					policy.setStepFormTemplateData(stepRef,osName,id,vsId,label,majorVersion,minorVersion);
					
					// Validate the step
					wfUtil.validateStep(policy,stepRef,wcmFormTemplate,actionItemArray,entryTemplateObject);					
				}
			}
		}
	}
	
	
	/**
	 * Update Release
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
	public void onUpdateRelease(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Fetch the Step References from the parameters
		fetchStepReferences(request);
		// Throws if nothing is selected, or if the selected steps differ in form or entry
		// template.
		compareStepReferences();		
		
		// Get mapped ObjectRef
		ArrayList stepReferenceArray = formState.getStepReferences();
		if(stepReferenceArray != null)
		{
			// Retrieve the Policy
			WorkflowPolicy policy = formState.getWorkflowPolicy();
			StepRef stepRef = (StepRef)stepReferenceArray.get(0);			
			ObjectRef ref = policy.getStepFormTemplateData(stepRef);
			// A version series id is required, because the release lookup below works from it.
			if((ref != null) && (ref.versionId != null))
			{
				// Data Save Vars
				String majorId = null;
				
				// Assign Friendly Names
				String osName = ref.objectStoreName;
				String vsId = ref.versionId;			
					
				// Get Current Major Version
				majorId = adp.getCurrentMajorVersionDocID(osName, vsId);
				if(majorId == null)
				{
					majorId = adp.getCurrentVersionDocID(osName, vsId);
				}
				
				// Get Data for release major
				String[] namesToFetch = {
						"DocumentTitle", //$NON-NLS-1$
						"MajorVersionNumber", //$NON-NLS-1$
						"MinorVersionNumber"}; //$NON-NLS-1$
				
				String documentName = null;
				String majorVersionNumber = null;
				String minorVersionNumber = null;
				
				// Only the properties that are present and non-null are used. A missing version
				// number stays null and is stored as null in the mapping.
				Hashtable data = adp.getPropertyValue(osName, majorId, BaseObject.TYPE_DOCUMENT, namesToFetch);
				if(data.containsKey("DocumentTitle"))
				{
					documentName = (String)data.get("DocumentTitle");
				}
				
				// Major Version Number
				if(data.containsKey("MajorVersionNumber"))
				{
					Object majorVersionObj = data.get("MajorVersionNumber");
					if(majorVersionObj != null)
					{
						// Version numbers come back as Integer and are stored as strings, so 2
						// becomes "2".
						majorVersionNumber = ((Integer)majorVersionObj).toString();
					}
				}
				
				// Minor Version Number
				if(data.containsKey("MinorVersionNumber"))
				{
					Object minorVersionObj = data.get("MinorVersionNumber");
					if(minorVersionObj != null)
					{
						minorVersionNumber = ((Integer)minorVersionObj).toString();
					}
				}				
					
				// Setup Parameters
				int numSteps = stepReferenceArray.size();
					
				// When the release document is already the mapped one, only the stored title and
				// version numbers are refreshed. No template source is rebuilt and no step is
				// revalidated.
				if(majorId.equals(ref.objectId))
				{
					// Process Steps
					for(int i = 0; i < numSteps; ++i)
					{
						// Set Form Template
						policy.setStepFormTemplateData((StepRef)stepReferenceArray.get(i),osName,majorId,vsId,documentName,majorVersionNumber,minorVersionNumber);
					}					
				}
				else
				{
					WorkflowUtil wfUtil = new WorkflowUtil();
				
					// Set the Data Provider
					wfUtil.setAuthoringDataProvider(adp);
					
					// Get The Form Template
					Form templateForm = getForm(request,response);
					String osId = adp.getObjectStoreId(osName);

					// Create Form Template Source
					FormTemplate wcmFormTemplate = new FormTemplate(templateForm);
					wcmFormTemplate.createTemplateSource(osId, majorId);
					
					// Set values into Form State
					String templateKey = osName + "." + majorId; //$NON-NLS-1$
					formState.setFormTemplate(templateKey, wcmFormTemplate);

					// Retrieve the Object Policy
					Node objectPolicyNode = wfUtil.getStepObjectPolicy(policy,osName, majorId, vsId);
					
					// Setup Parameters
					WcmEntryTemplate entryTemplate = null;
					WcmEntryTemplate entryTemplateObject = null;
					NodeList rosterList = null;

					// Building the action item array
					ArrayList actionItemArray = wfUtil.createAvailableParameterArray(stepReferenceArray,formState.getWorkflowDefinition(),31);
						
					// Process Steps
					for(int i = 0; i < numSteps; ++i)
					{
						// Setup Parameters
						stepRef = (StepRef)stepReferenceArray.get(i);
						
						// Each step gets an independent deep copy of the template's object policy,
						// after the old one is removed.
						if(objectPolicyNode != null)
						{
							// Remove Existing Roster Object Policy to replace it with the new one
							wfUtil.removeStepObjectPolicy(policy, stepRef);
							
							// Update the policy with the cloned object policy
							policy.setStepObjectPolicy(stepRef,objectPolicyNode.cloneNode(true));
						}
						else if(i == 0)
						{
							// Branch the policy if it needs to be branched
							rosterList = policy.getStepObjectPolicies(stepRef);
							if(rosterList != null)
							{									
								int rosterLength = rosterList.getLength();
								if(numSteps < rosterLength)
								{
									wfUtil.branchStepObjectPolicyMapping(policy,stepReferenceArray);
								}
							}							
							
							// Get the entry template
							ref = policy.getStepEntryTemplateData(stepRef);
							if(ref != null)
							{
								entryTemplate = wfUtil.getEntryTemplate(ref.objectStoreName, ref.objectId, ref.versionId, true);
							}
							else
							{
								entryTemplate = null;
							}						
								
							// Set entry template object						
							entryTemplateObject = entryTemplate;
						}
						
						// Set Form Template
						policy.setStepFormTemplateData((StepRef)stepReferenceArray.get(i),osName,majorId,vsId,documentName,majorVersionNumber,minorVersionNumber);
						
						// Validate the step
						wfUtil.validateStep(policy,stepRef,wcmFormTemplate,actionItemArray,entryTemplateObject);					
					}
				}
			}
			else
			{
				throw new WcmException(locale,"server.DefineStepMapWizardPage.NoFormSelected","No Form Template has been selected for step."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}		
	}

	
	/**
	 * Update Current
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
	public void onUpdateCurrent(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Fetch the Step References from the parameters
		fetchStepReferences(request);
		// Throws if nothing is selected, or if the selected steps' templates differ.
		compareStepReferences();
		
		// Get mapped ObjectRef
		ArrayList stepReferenceArray = formState.getStepReferences();
		if(stepReferenceArray != null)
		{
			// Retrieve the Policy
			WorkflowPolicy policy = formState.getWorkflowPolicy();
			StepRef stepRef = (StepRef)stepReferenceArray.get(0);
			ObjectRef ref = policy.getStepFormTemplateData(stepRef);
			// A version series id is needed to find the current version.
			if((ref != null) && (ref.versionId != null))
			{
				// Data Save Vars
				String currentId = null;
				
				// Assign Friendly Names
				String osName = ref.objectStoreName;
				String vsId = ref.versionId;
			
				// Get Current Doc Id
				currentId = adp.getCurrentVersionDocID(osName, vsId);
				
				// Get Data for the current version
				String[] namesToFetch = {
						"DocumentTitle", //$NON-NLS-1$
						"MajorVersionNumber", //$NON-NLS-1$
						"MinorVersionNumber"}; //$NON-NLS-1$
					
				String documentName = null;
				String majorVersionNumber = null;
				String minorVersionNumber = null;
				
				// Missing or null properties leave the matching value null.
				Hashtable data = adp.getPropertyValue(osName, currentId, BaseObject.TYPE_DOCUMENT, namesToFetch);
				if(data.containsKey("DocumentTitle"))
				{
					documentName = (String)data.get("DocumentTitle");
				}
				
				// Major Version Number
				if(data.containsKey("MajorVersionNumber"))
				{
					Object majorVersionObj = data.get("MajorVersionNumber");
					if(majorVersionObj != null)
					{
						majorVersionNumber = ((Integer)majorVersionObj).toString();
					}
				}
					
				// Minor Version Number
				if(data.containsKey("MinorVersionNumber"))
				{
					Object minorVersionObj = data.get("MinorVersionNumber");
					if(minorVersionObj != null)
					{
						minorVersionNumber = ((Integer)minorVersionObj).toString();
					}
				}					
					
				// Setup Parameters
				int numSteps = stepReferenceArray.size();
				
				// If the current document is already the mapped one, only the title and version
				// numbers are refreshed and no revalidation happens.
				if(currentId.equals(ref.objectId))
				{
					// Process Steps
					for(int i = 0; i < numSteps; ++i)
					{
						// Set Form Template
						policy.setStepFormTemplateData((StepRef)stepReferenceArray.get(i),osName,currentId,vsId,documentName,majorVersionNumber,minorVersionNumber);
					}
				}
				else
				{
					WorkflowUtil wfUtil = new WorkflowUtil();
			
					// Set the Data Provider
					wfUtil.setAuthoringDataProvider(adp);
					
					// Get The Form Template
					Form templateForm = getForm(request,response);					
					String osId = adp.getObjectStoreId(osName);
					
					// Create Form Template Source
					FormTemplate wcmFormTemplate = new FormTemplate(templateForm);
					wcmFormTemplate.createTemplateSource(osId, currentId);
					
					// Set values into Form State
					String templateKey = osName + "." + currentId; //$NON-NLS-1$
					formState.setFormTemplate(templateKey, wcmFormTemplate);
					
					// Retrieve the Object Policy
					Node objectPolicyNode = wfUtil.getStepObjectPolicy(policy,osName, currentId, vsId);
					
					// Setup Parameters
					WcmEntryTemplate entryTemplate = null;
					WcmEntryTemplate entryTemplateObject = null;
					NodeList rosterList = null;
					
					// Building the action item array
					ArrayList actionItemArray = wfUtil.createAvailableParameterArray(stepReferenceArray,formState.getWorkflowDefinition(),31);
						
					// Process Steps
					for (int i = 0; i < numSteps; ++i)
					{
						// Setup Parameters
						stepRef = (StepRef)stepReferenceArray.get(i);	
						
						// Each step receives its own deep copy of the new object policy, and its
						// previous roster policy is removed first.
						if(objectPolicyNode != null)
						{
							// Remove Existing Roster Object Policy to replace it with the new one
							wfUtil.removeStepObjectPolicy(policy, stepRef);
							
							// Update the policy with the cloned object policy
							policy.setStepObjectPolicy(stepRef,objectPolicyNode.cloneNode(true));
						}
						else if(i == 0)
						{
							// Branch the policy if it needs to be branched
							rosterList = policy.getStepObjectPolicies(stepRef);
							if(rosterList != null)
							{									
								int rosterLength = rosterList.getLength();
								if(numSteps < rosterLength)
								{
									wfUtil.branchStepObjectPolicyMapping(policy,stepReferenceArray);
								}						
							}
							
							// Get the entry template
							ref = policy.getStepEntryTemplateData(stepRef);
							if(ref != null)
							{
								entryTemplate = wfUtil.getEntryTemplate(ref.objectStoreName, ref.objectId, ref.versionId, true);
							}
							else
							{
								entryTemplate = null;
							}						
								
							// Set entry template object						
							entryTemplateObject = entryTemplate;
						}
	
						// Set Form Template
						policy.setStepFormTemplateData((StepRef)stepReferenceArray.get(i),osName,currentId,vsId,documentName,majorVersionNumber,minorVersionNumber);
						
						// Validate the step
						wfUtil.validateStep(policy,stepRef,wcmFormTemplate,actionItemArray,entryTemplateObject);					
					}
				}
			}
			else
			{
				throw new WcmException(locale,"server.DefineStepMapWizardPage.NoFormSelected","No Form Template has been selected for step."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	
	/**
	 * Fetch Step References
	 * @param request HttpServletRequest servlet request
	 * @exception Exception
	 */
	private void fetchStepReferences(HttpServletRequest request) throws Exception
	{
		int i = 0;
		int length = 0;
		String value = null;
		String id = null;
		String stepId = null;
		String multiKey = null;
		Iterator iterator = null;
		
		// The TreeMap is keyed by step id, so a step id that appears twice is kept only once. The
		// result is ordered by string comparison of the ids, so "10" sorts before "9". This order
		// decides which step counts as the first one.
		TreeMap map = new TreeMap();
		
		// Clear the Step References
		formState.getStepReferences().clear();
		
		// Get the selected step parameters
		String[] stepSelection = request.getParameterValues("selectCheckBox"); //$NON-NLS-1$
		if(stepSelection != null)
		{
			length = stepSelection.length;
			for(i = 0; i < length; ++i)
			{
				value = WcmEncodingUtil.decodeLabel(stepSelection[i]);
				
				int lastColonIndex = value.lastIndexOf(":", value.length());
				
				// Values with no colon, or with a colon only at position 0, are ignored.
				if (lastColonIndex > 0)
				{
					stepId = value.substring(lastColonIndex + 1);
					value = value.substring(0, lastColonIndex);
					
					// Value is now __STAGE__:__STEP__:__MULTI__ | __STAGE__:__STEP__:__SINGLE__
					int secondColonIndex = value.lastIndexOf(":", value.length());
					
					// Checkbox values whose second-to-last segment is anything other than "multi"
					// are skipped.
					if (value.substring(secondColonIndex + 1).equals("multi"))
					{
						map.put(stepId, new StepRef(value.substring(0, secondColonIndex)));
					}
				}
			}
		}
		
		if (map.size() > 0)
		{
			iterator = map.keySet().iterator();
			while (iterator.hasNext())
			{
				multiKey = (String) iterator.next();
				formState.addStepReference((StepRef)map.get(multiKey));
			}
		}
	}
	
	/**
	 * Compare Step References
	 * @exception Exception
	 */
	private void compareStepReferences() throws Exception
	{
		// Selection rule for the multi-step actions: at least one step must be selected. When
		// several are selected, all must share the same form template and the same entry template.
		// Each step is compared with the one before it, so a single mismatch anywhere fails the
		// whole selection.
		int numItems = formState.getStepReferences().size();
		
		if(numItems < 1)
		{
			throw new WcmException(locale,"server.DefineStepMapWizardPage.NoItemsSelected","No Workflow Steps are selected."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if(numItems > 1)
		{
			StepRef reference = null;
			ObjectRef formTemplateRef = null;
			ObjectRef prevFormTemplateRef = null;
			ObjectRef entryTemplateRef = null;
			ObjectRef prevEntryTemplateRef = null;
			
			WorkflowPolicy policy = formState.getWorkflowPolicy();
			ArrayList referenceArray = formState.getStepReferences();
			for(int i = 0; i < numItems; ++i)
			{
				reference = (StepRef)referenceArray.get(i);
				
				//	Retrieve the Form Template Object Reference
				formTemplateRef = policy.getStepFormTemplateData(reference);
				entryTemplateRef = policy.getStepEntryTemplateData(reference);
				
				if (i == 0)
				{
					// Initialize entry template and form template object references if we are on the first item
					prevFormTemplateRef = formTemplateRef;
					prevEntryTemplateRef = entryTemplateRef;
				}
				
				// Steps where both templates are null count as matching, so several unmapped steps
				// can still be selected together.
				if(!isAssignedObjectDataTheSame(prevFormTemplateRef,formTemplateRef) )
				{
					throw new WcmException(locale,"server.DefineStepMapWizardPage.UniqueFormTemp","The Form Template objects must match when defining the mapping on multiple steps."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if(!isAssignedObjectDataTheSame(prevEntryTemplateRef,entryTemplateRef) )
				{
					throw new WcmException(locale,"server.DefineStepMapWizardPage.UniqueEntryTemp","The Entry Template objects must match when defining the mapping on multiple steps."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				if (i > 0)
				{
					// Reset previous Object Reference values when on item > 0
					prevFormTemplateRef = formTemplateRef;
					prevEntryTemplateRef = entryTemplateRef;
				}
			}
		}
	}
	
	/**
	 * Get Form
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @return Form form
	 * @exception Exception
	 */
	private Form getForm(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return (FormFactory.createForm(request, response, getController()));
	}
	
	/**
	 * Get Form Name
	 * @return String form name
	 */
	@Override
	public String getFormName()
	{		
		return null;
	}

	/**
	 * Wizard Panel Initialize
	 * @exception Exception
	 */
	@Override
    public void panelInit() throws Exception 
	{
		
	}

	/**
	 * Wizard Panel Save (does nothing)
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response
	 * @exception Exception
	 */
    @Override
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {		
	}

    /**
     * Wizard Panel Validate (validate the step map)
     * @return boolean panel validated
     * @exception Exception
     */
    @Override
	public boolean panelValidate() throws Exception 
    {
    	boolean valid = true;
    	WcmException exception = null;
    	
    	// Validate the Step Map
		WorkflowPolicy policy = formState.getWorkflowPolicy();
		// A non-null result lists the required steps that have no template assigned.
		String missingSteps = WorkflowUtil.validateStepMap(policy);
		if(missingSteps != null)
		{
			WcmException wcmException = null;
			// A comma after the first character is taken to mean more than one step is listed,
			// which selects the plural message.
			if(missingSteps.indexOf(",") > 0)
			{
    			wcmException = new WcmException(locale, "server.DefineStepMapWizardPage.multipleRequiredSteps",
    													"The following required Steps were not assigned a template:<br>{0}",
    													missingSteps );
			}
			else	
			{
				wcmException = new WcmException(locale, "server.DefineStepMapWizardPage.oneRequiredStep",
						"The following required Step was not assigned a template: {0}",
						missingSteps );							
			}
			// The error returns the user to this page so the missing mappings can be assigned.
			wcmException.setReturnUrl(getPageUrl(getBaseUrl(),null));			
			// Failures are reported by throwing, so this method only ever returns true.
			throw wcmException;
		}
    	
    	return valid;
	} 
    
	/**
	 * Run when wizard is finished (does nothing)
	 * @param request HttpServletRequest servlet request
	 * @param response HttpServletResponse servlet response 
	 * @exception Exception
	 **/
    @Override
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {

    	
    }

   /**
    * Wizard panel cancel action (does nothing)
    * @param request HttpServletRequest servlet request
    * @param response HttpServletResponse servlet response
    * @exception Exception
   */
    @Override
	public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
   {	
   }


    /**
     * Wizard Panel Finished
     * @return boolean true
     * @exception Exception
     */
    @Override
	public boolean isFinished() throws Exception 
    {
    	return true;
    }    

	/**
	 * Get the Validation Errors
	 * @return Iterator iterator
	 */
    @Override
	public Iterator getValidationErrors()
	{
		// Validation errors are never collected here. panelValidate reports them by throwing
		// instead.
		return null;
	}

	/**
	 * Get the Workflow Step Table
	 * @return workflowStepTable
	 */
    public WorkflowStepTable getWorkflowStepTable()
    {
    	return workflowStepTable;
    }
    
}
