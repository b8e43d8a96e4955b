/*
 * Runs one wizard step in which the user picks a workflow definition, either for building a
 * workflow policy or for a workflow subscription, as chosen by the type passed to the constructor.
 * initialize looks up three data providers, binds the shared authoring and form state, and
 * configures an embedded SelectObjectModule child that draws the picker; render adds toolbar links
 * to that child before drawing it. The pick lives in the authoring state: onSelectObject and the
 * release/current handlers update it, check that the definition has a VWVersion value, and for
 * subscriptions hand it to the parent wizard. panelValidate re-reads the pick and, for policies,
 * builds a policy from the definition. A clone of the authoring state taken in initialize lets a
 * rejected pick be rolled back.
 */
package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmWorkflowSubscription;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.PolicyProcessorsConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.FormFactory;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.PolicyUtil;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Of the panel hooks from the two wizard interfaces, only panelInit, panelValidate and panelCancel
 * do any work; the others are empty or return null.
 */
public class SelectWorkflowWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface 
{
	/**
	 * Set as this module's name in the constructor, and handed to the child picker through
	 * getName() as its event target.
	 */
	private static final String NAME = "SelectWorkflowWizardPage";

	// Values for a wizard type.
    public static final int WIZARD_TYPE_WORKFLOW_POLICY = 1;
    /**
     * With the subscription type, the selection is read from the parent WcmWorkflowSubscription's
     * WorkflowDefinitionState; with the policy type, it is read from authorState and formState.
     */
    public static final int WIZARD_TYPE_WORKFLOW_SUBSCRIPTION = 2;

	/**
	 * Each WcmString pairs a resource key with default text and is turned into display text with
	 * toString(locale).
	 */
	private static final WcmString wsSelectedWorkflow = new WcmString("server.SelectWorkflowWizardPage.SelectedWorkflow", "Selected Workflow:");
	private static final WcmString wsSelectWorkflow = new WcmString("server.SelectWorkflowWizardPage.SelectWorkflow", "Select Workflow");
	private static final WcmString wsBrowseWorkflow = new WcmString("server.SelectWorkflowWizardPage.BrowseWorkflow", "Browse/Search for Workflow Definition");
	private static final WcmString wsSelectCurrent = new WcmString("server.SelectWorkflowWizardPage.SelectCurrent", "Select Current");
	private static final WcmString wsSelectRelease = new WcmString("server.SelectWorkflowWizardPage.SelectRelease", "Select Release");
    private static final WcmString wsWarningTitle = new WcmString("server.SelectWorkflowWizardPage.WarningTitle", "Select Workflow - Warning");
    private static final WcmString wsPathTitle = new WcmString("server.SelectWorkflowWizardPage.PathTitle", "Select Workflow");
    /**
     * The {0} and {1} placeholders take the major and minor version in both warning popups; major
     * 2 and minor 1 give "(Version 2.1)".
     */
    private static final WcmString wsPathInfo = new WcmString("server.SelectWorkflowWizardPage.PathInfo", "(Version {0}.{1})");
    /**
     * Shown by displayValidWorkflowWarning when isWorkflowDefinitionValid rejects a pick.
     */
    private static final WcmString wsWarning = new WcmString("server.SelectWorkflowWizardPage.Warning", "The selected workflow is already mapped to a workflow policy.  Please select a different workflow definition.");
    /**
     * Shown by displayTransferWorkflowWarning when the picked definition has no VWVersion value.
     */
    private static final WcmString wsTransferWarning = new WcmString("server.SelectWorkflowWizardPage.TransferWorkflow", "The selected workflow has not been transferred.  Please perform a transfer workflow operation before proceeding.");

	/**
	 * The three providers are filled in by initialize, which throws if any of them is missing.
	 */
	private WcmAuthoringDataProvider adp = null;
	private WcmEProcessDataProvider edp = null;
	private WcmSearchDataProvider sdp = null;
	/**
	 * Holds the current pick in objectID and the last accepted pick in selectedID; the two are
	 * compared to detect a changed selection.
	 */
	private WcmAuthoringState authorState;
    /**
     * Snapshot of authorState, copied back by displayValidWorkflowWarning to undo a rejected pick.
     */
    private WcmAuthoringState cloneAuthoringState;
	/**
	 * Carries the WorkflowPolicy being built and its Form across wizard steps.
	 */
	private FormState formState = null;
	protected Locale locale;
	private SelectObjectModule selectWorkflowDefinition;
	/**
	 * Only the values 1 and 2 are tested; with 2, render adds Select Release/Select Current links
	 * and isWorkflowDefinitionValid accepts a definition whose existing policy matches the current
	 * selection.
	 */
	private int mode = 0;
	private int type = 0;
	/**
	 * Refreshed from the "showTransferLink" module property on every render.
	 */
	private Boolean showTransferLink = Boolean.FALSE;


    /**
     * Only stores the arguments; data providers and child modules are not available until
     * initialize runs.
     */
    public SelectWorkflowWizardPage(int mode, int type) throws Exception
    {
		this.setName(NAME);
		this.mode = mode;
		this.type = type;
    }

    /**
     * The order matters: providers first, then the states that are built from adp, then the child,
     * and super.initialize last, once the child has been added.
     */
    public void initialize() throws Exception
    {
        locale = getController().getClientLocale();

		// The providers are looked up by their fully qualified class names.
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		sdp = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

		if((adp == null) || (edp == null) || (sdp == null)) 
		{
            throw new WcmException(locale, "server.SelectWorkflowWizardPage.NoDataProvider", "No data provider");
		}

		// Set up authorState
		WcmAuthoringState.setKey("_workflowMapAuthorPageState", this);
		// Called right after setKey with this page's key; isWorkflowDefinitionValid sets
		// "_authorPageState" before its own getInstance call to read a second state.
		authorState = WcmAuthoringState.getInstance(adp);

		formState = FormState.getInstance(adp);

		// Select Object Module
		selectWorkflowDefinition = new SelectObjectModule();
		// The child is added before it is configured, and its event target is this page, so picker
		// events come back here.
		addChild(selectWorkflowDefinition, "selectWorkflowDefinition");
		// Restricts the picker to documents of the workflow-definition MIME type and class
		// (subclasses included), and hides the search page and the select links.
		selectWorkflowDefinition.setSelectMode("documentsOnly");
		selectWorkflowDefinition.setHideSelectCurrent(true);
		selectWorkflowDefinition.setHideSelectReleased(true);
		selectWorkflowDefinition.setLabel(wsSelectedWorkflow);
		selectWorkflowDefinition.setSelectLinkLabel(wsBrowseWorkflow);
		selectWorkflowDefinition.setEventTargetName(getName());
		selectWorkflowDefinition.setMimeType("application/x-filenet-workflowdefinition");
		selectWorkflowDefinition.setHideSearchPage(true);
		selectWorkflowDefinition.setHideSelectLinks(true);
		selectWorkflowDefinition.setTitle(wsSelectWorkflow);
		selectWorkflowDefinition.setClass("WorkflowDefinition");
		selectWorkflowDefinition.setHideMySearchFilterClass(true);
		selectWorkflowDefinition.setIncludeSubClass(true);
		
        // Make a clone of authorstate, only once per module.
        cloneAuthoringState = (WcmAuthoringState) getModuleProperty("cloneAuthoringState");
        // The clone is taken only when the module property is empty, so calling initialize again
        // keeps the first snapshot until panelInit or onSelectObject clears the property.
        if (cloneAuthoringState == null) 
        {
            cloneAuthoringState = (WcmAuthoringState) authorState.clone();
            setModuleProperty("cloneAuthoringState", cloneAuthoringState);
        }

		super.initialize();
    }

    /**
     * Adds nothing to the base class's handling.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		super.onStartPage(request, response);
	}

    /**
     * Toolbar anchors must be added before selectWorkflowDefinition.render at the end, or they
     * would not appear in the output.
     */
    public void render(Writer writer) throws Exception
    {
		//add action link for workflow version selection
		if (mode == 2) {
			String url;
			WcmAnchor anchor;

			//Release
			url = getEventUrl("UpdateRelease");
			// The event names UpdateRelease and UpdateCurrent match the onUpdateRelease and
			// onUpdateCurrent handlers below.
			anchor = new WcmIconAnchor(url, wsSelectRelease.toString(locale), "images/action/UpdateReleased16.gif");
			((WcmAnchorList) selectWorkflowDefinition.getToolBar()).addAnchor(anchor);

			//Current
			url = getEventUrl("UpdateCurrent");
			anchor = new WcmIconAnchor(url, wsSelectCurrent.toString(locale), "images/action/UpdateCurrent16.gif");
			((WcmAnchorList) selectWorkflowDefinition.getToolBar()).addAnchor(anchor);
		} else 
		if(mode == 1 && type == WIZARD_TYPE_WORKFLOW_SUBSCRIPTION){
			// Copies the parent's stored definition into authorState, so the info link here and
			// the transfer link below point at the definition the subscription already holds.
			WcmWorkflowSubscription.WorkflowDefinitionState state = ((WcmWorkflowSubscription)getParent()).getWorkflowDefinitionState();
			if(state != null){
				authorState.objectID = state.selectedId;
				authorState.selectedID = state.selectedId;
				authorState.selectedLabel = state.selectedLabel;
				authorState.objectStoreName = state.objectStoreName;
				authorState.verSerID = state.verSerID;
				authorState.objectType = BaseObject.TYPE_DOCUMENT;
				authorState.majorVersion = state.majorVersion;
				authorState.minorVersion = state.minorVersion;
				authorState.versionStatus = state.versionStatus;
				authorState.mimeType = state.mimeType;
				// The info link opens the object read-only, with returnUrl set to this page's base
				// URL.
				String url = getControllerEventUrl("GetInfo");
				WcmURLBuilder urlBuilder = new WcmURLBuilder(url);
				urlBuilder.addParameter("objectStoreName", authorState.objectStoreName, true);
				urlBuilder.addParameter("id", authorState.objectID);
				urlBuilder.addParameter("vsId", authorState.verSerID);
				urlBuilder.addParameter("objectType", WcmParameter.getObjectTypeString(authorState.objectType));
				urlBuilder.addParameter("mimeType", authorState.mimeType);
				urlBuilder.addParameter("majorVersion", authorState.majorVersion);
				urlBuilder.addParameter("minorVersion", authorState.minorVersion);
				urlBuilder.addParameter("versionStatus", authorState.versionStatus);
				urlBuilder.addParameter("mode", "readonly");
				urlBuilder.addParameter("returnUrl", getBaseUrl());
				selectWorkflowDefinition.setInfoUrl(urlBuilder.toString());
			}
		}
        // Set to TRUE by onSelectObject, selectWorkflowVersion and panelValidate when VWVersion is
        // missing, and set to FALSE when it is present; it stays null until one of them runs.
        showTransferLink = (Boolean) getModuleProperty("showTransferLink");
        // The null check comes first because the property may never have been set, and unboxing
        // null would throw.
        if (null != showTransferLink && showTransferLink)
        {
            WcmAnchorList toolBar = selectWorkflowDefinition.getToolBar();
            WcmAnchor anchor;

            ActionDefinition actionDefinition;
            ActionLink actionLink;
            int objectType;
            String actionURL;
            String onClickScript;


            // The transfer action is configured for the selected definition, with object type
            // TYPE_WORKFLOWDEFINITION.
            actionDefinition = ActionConfiguration.getActionDefinition("transfer");
            actionLink = new ActionLink( actionDefinition );
            
            objectType = BaseObject.TYPE_WORKFLOWDEFINITION;
            
            actionLink.setObjectStoreName(authorState.objectStoreName);
            actionLink.setObjectID(authorState.selectedID);
            actionLink.setObjectLabel(authorState.selectedLabel);
            actionLink.setVersionSeriesID(authorState.verSerID);
            actionLink.setObjectType(WcmParameter.getObjectTypeString(objectType));
            actionLink.setTimeZone(DateControlUtil.getTimeZone(getController()));
            actionLink.setReturnURL(this);

            actionURL = actionLink.getActionURL();
            // A relative action URL gets the base path added in front; "act.do?x=1" becomes base
            // path + "/act.do?x=1".
            if ( !actionURL.startsWith("http") )
                actionURL = getBasePath() + '/' + actionURL;
            // Opens the action in a popup sized from the action definition, and returns false so
            // the "#" href of the anchor is not followed.
            onClickScript =
                "createNewWindow('" + actionURL +
                    "&windowIdMode=CREATE_POPUP', 'window_" + actionDefinition.getId() + "', " +
                    "'no', 'no', 'yes', 'yes', " +
                    actionDefinition.getPopupWidth() + ", " + actionDefinition.getPopupHeight() + ", 'center', 'middle', 'yes'); return false;";
            anchor = new WcmIconAnchor("#", actionDefinition.getTitle(locale), actionDefinition.getIconURL());
            anchor.setOnClick(onClickScript);
            toolBar.addAnchor(anchor);        
        }
        // Draws the child picker together with every anchor added above.
        selectWorkflowDefinition.render(writer);
    }

	/**
	 * If objectID is set but no label has been loaded yet, the definition's properties are fetched
	 * into authorState; for example, objectID "abc" with objectLabel null triggers the lookup. An
	 * empty or null objectID clears the object-store data instead. After either branch, the clone
	 * property is cleared so the next initialize takes a new snapshot.
	 */
	public void panelInit() throws Exception
	{
		if ((authorState.objectID != null) && (authorState.objectID.length() > 0) & (authorState.objectLabel == null))
		{
			authorState.selectedID = authorState.objectID;
			// Sets the MIME type to the workflow-definition type before the properties are looked
			// up.
			authorState.mimeType = "application/x-filenet-workflowdefinition";
			getSelectedObjectProperties();
		}
        else
        {
            authorState.clearObjectStoreData();
        }
		// Reset cloneAuthoringState.
        setModuleProperty("cloneAuthoringState", null);
	}

	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Nothing to do for panelSave
	}

	/**
	 * Either returns true or throws a WcmException with the message to show; it never returns
	 * false. adp, authorState and formState are fetched again here if they are null.
	 */
	public boolean panelValidate() throws Exception
	{
		if(adp == null){
			adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		}
		if (authorState == null) {
			authorState = WcmAuthoringState.getInstance(adp);
		}
		if (formState == null) {
			formState = FormState.getInstance(adp);
		}

		boolean valid = true;

		// The three values come from authorState for policies and from the parent's definition
		// state for subscriptions; any other type leaves them null.
		String workflowId = null;
		String workflowStoreName = null;
		String versionSeriesId = null;
		if (type == WIZARD_TYPE_WORKFLOW_POLICY) {
			workflowId = authorState.objectID;
			workflowStoreName = authorState.objectStoreName;
			versionSeriesId = authorState.verSerID;
		} else if (type == WIZARD_TYPE_WORKFLOW_SUBSCRIPTION) {
			WcmWorkflowSubscription.WorkflowDefinitionState workflowDefinitionState = ((WcmWorkflowSubscription)getParent()).getWorkflowDefinitionState();
			if (workflowDefinitionState != null) {
				workflowId = workflowDefinitionState.selectedId;
				workflowStoreName = workflowDefinitionState.objectStoreName;
				versionSeriesId = workflowDefinitionState.verSerID;
			}
		}

		// A null workflowId falls through to valid = false and the "must be selected" exception
		// below.
		if (workflowId != null) {
			
			WorkflowUtil workflowUtil = new WorkflowUtil();
			workflowUtil.setAuthoringDataProvider(adp);
			workflowUtil.setEProcessDataProvider(edp);
			
			// A null or empty VWVersion value is taken to mean the definition has not been
			// transferred.
			String [] info={"VWVersion"};
     		Map dsProperties = adp.getPropertyValue(workflowStoreName, workflowId, BaseObject.TYPE_DOCUMENT, info);
     		String vwVersion = (String)dsProperties.get("VWVersion");
			if(null!=vwVersion && !vwVersion.equals("")){
	            // Only the policy type builds a policy here, using the configured processor list;
	            // the subscription type passes as soon as VWVersion is present.
	            if (type == WIZARD_TYPE_WORKFLOW_POLICY) {
	                List processors = PolicyProcessorsConfig.getProcessors();
	                workflowUtil.createWorkflowPolicyFromDefinition(workflowStoreName, workflowId, versionSeriesId, vwVersion, processors);
	            }
			}else{
				// The flag is set before the throw, so the next render shows the transfer link
				// that the message points the user to.
				setModuleProperty("showTransferLink", Boolean.TRUE);
		        throw new WcmException(locale, "server.SelectWorkflowWizardPage.WorkflowDefinitionNotTransferred", "The selected Workflow Definition must be transferred before continuing.  Click Return to go back and use the Transfer Workflow link to perform the transfer operation.");
			}			

		}
        else valid = false;
        
		if (!valid) 
		{
            throw new WcmException(locale, "server.SelectWorkflowWizardPage.MustWorkflowSelected", "A Workflow Definition must be selected before continuing to the next step.");
		}
		return true;
    }

    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		// Nothing to do for panelFinish
	}

    public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		// Clean up
		cleanup();
	}

	/**
	 * Errors are reported by the exceptions thrown from panelValidate, not through this method.
	 */
	public Iterator getValidationErrors()
	{
		return null;
	}

	/**
	 * For subscriptions, the step is finished once the parent's state exists and has a selectedId;
	 * for policies, it is finished once authorState.objectID is non-null.
	 */
	public boolean isFinished() throws Exception
	{
		boolean finished;
		if(type == WIZARD_TYPE_WORKFLOW_SUBSCRIPTION){
			WcmWorkflowSubscription.WorkflowDefinitionState state = ((WcmWorkflowSubscription)getParent()).getWorkflowDefinitionState();
			finished = state != null && (state.selectedId != null);
		}else{
			finished = authorState.objectID != null;
		}

		return finished;
	}

	/**
	 * objectID holds the new pick and selectedID holds the previous accepted one. For policies,
	 * the pick is checked against existing policies only when it differs from selectedID; for
	 * example, selectedID "A" and objectID "B" trigger the check, while picking "A" again skips
	 * it.
	 */
	public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		boolean valid = true;
		//Rework a selected workflow
		if(type == WIZARD_TYPE_WORKFLOW_POLICY && (authorState.selectedID == null || !authorState.selectedID.equalsIgnoreCase(authorState.objectID))){
			valid =  isWorkflowDefinitionValid(authorState.objectStoreName, authorState.objectID);			
		}
		if (valid) {
			String [] info={"VWVersion"};
     		// A missing VWVersion raises the transfer warning, but the pick is still accepted
     		// below and only the toolbar flag changes.
     		Map dsProperties = adp.getPropertyValue(authorState.objectStoreName, authorState.objectID, BaseObject.TYPE_DOCUMENT, info);
     		String vwVersion = (String)dsProperties.get("VWVersion");
			if ((vwVersion == null || vwVersion.equals(""))) {
				setModuleProperty("showTransferLink", Boolean.TRUE);
				displayTransferWorkflowWarning();           
	        }else
	        	setModuleProperty("showTransferLink", Boolean.FALSE);
			
			// The pick is accepted here, so from now on selectedID and objectID match.
			authorState.selectedID = authorState.objectID;
			authorState.selectedLabel = authorState.objectLabel;

			WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
			if (workflowPolicy != null) {
				ObjectRef workflowData = workflowPolicy.getWorkflowData();
				// Three cases are handled. The same version series with a different object id is a
				// newer or older version of the current workflow, so the form is rebuilt and the
				// workflow is checked again. A different object id in another series is a new
				// workflow, so the form state is cleared. The same object id leaves everything as
				// it is.
				if (authorState.objectID != null && workflowData != null) 
				{
					// Selected object is another version of the previous workflow object
					if (authorState.verSerID.equalsIgnoreCase(workflowData.versionId) && (!authorState.objectID.equalsIgnoreCase(workflowData.objectId))) {

						// Recreate existing map form, so map properties are available
						getForm(request,  response);

						// See what updates have to be made and warn user, if something incompatible (e.g. steps) found
						WorkflowUtil workflowUtil = new WorkflowUtil();
						workflowUtil.setAuthoringDataProvider(adp);
						List optionalProcessors = PolicyProcessorsConfig.getProcessors();
						// Re-runs the workflow check for the picked version with the configured
						// optional processors.
						workflowUtil.validateWorkflow(authorState.objectStoreName, authorState.objectID, authorState.verSerID, optionalProcessors);
					} else if (!workflowData.objectId.equalsIgnoreCase(authorState.objectID)) {
						// Selection is a different workflow, so clear the formState
						formState.clearData(true);
					}
				}
			}
			if(type == WIZARD_TYPE_WORKFLOW_SUBSCRIPTION){
				// For subscriptions, the window's OutputXML document gets the new source id, and
				// the parent wizard is updated from authorState.
				WcmXMLSubscription.getXMLSubscription((Document) ((WcmModule) adp).getWindowProperty("OutputXML")).setSourceId(authorState.objectID);
				((WcmWorkflowSubscription)getParent()).configureSelectedWorkflowDefinition(authorState);
			}
 		} else {
            // The warning popup also undoes the pick by restoring authorState from the clone.
            displayValidWorkflowWarning();
    	}
		// Reset cloneAuthoringState upon submit.
        setModuleProperty("cloneAuthoringState", null);
	}

	/**
	 * Reads the name property set for this object store, together with the version fields. If the
	 * name property is missing from the result, the label falls back to objectID; for example, a
	 * missing name for id "X" gives the label "X". The version values are cast straight to
	 * Integer.
	 */
	private void getSelectedObjectProperties() throws Exception
	{
		// Get detailed information about selected object
		String nameProp = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(authorState.objectStoreName).getDocumentNameProperty();
		String[] properties = { nameProp, "MajorVersionNumber", "MinorVersionNumber", "VersionStatus" };
		Map propValues = adp.getPropertyValue(authorState.objectStoreName, authorState.objectID, BaseObject.TYPE_WORKFLOWDEFINITION, properties);
		if (propValues.containsKey(nameProp)) 
		{
			authorState.objectLabel = (String) propValues.get(nameProp);
		} else {
			authorState.objectLabel = authorState.objectID;
		}
		authorState.selectedLabel = authorState.objectLabel;
		authorState.majorVersion = (Integer)propValues.get("MajorVersionNumber");
		authorState.minorVersion = (Integer)propValues.get("MinorVersionNumber");
		authorState.versionStatus = (Integer)propValues.get("VersionStatus");
	}

	public void onUpdateRelease(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		selectWorkflowVersion(request, response, "release");
	}

	public void onUpdateCurrent(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		selectWorkflowVersion(request, response, "current");
	}

	/**
	 * Finds the id, version series and store of the definition currently in use, then works out
	 * the target version in that series. "release" asks for the current major version and falls
	 * back to the current version when none exists, while any other value takes the current
	 * version. Nothing happens when the target id matches the current one, compared without regard
	 * to case.
	 */
	private void selectWorkflowVersion(HttpServletRequest request, HttpServletResponse response, String versionSelection) throws Exception
	{
		String currentMapId = null;
		String revisedMapId = null;
		String mapVersionSeriesId = null;
		String documentStoreName = null;
		
        if (type == WIZARD_TYPE_WORKFLOW_POLICY) {

			WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
			if (workflowPolicy == null) {
				// For policies, a WorkflowPolicy with workflow data must already exist; otherwise
				// there is nothing to change the version of.
				throw new WcmException(locale, "server.SelectWorkflowWizardPage.NoWorkflowSelected", "No Workflow Definition has been selected yet.");
			}
			ObjectRef workflowData = workflowPolicy.getWorkflowData();
			if (workflowData == null) {
				throw new WcmException(locale, "server.SelectWorkflowWizardPage.NoWorkflowSelected", "No Workflow Definition has been selected yet.");
			}
			currentMapId = workflowData.objectId;
			mapVersionSeriesId = workflowData.versionId;
			documentStoreName = workflowData.objectStoreName;
	
        }else if(type == WIZARD_TYPE_WORKFLOW_SUBSCRIPTION){
			WcmWorkflowSubscription.WorkflowDefinitionState workflowDefinitionState = ((WcmWorkflowSubscription)getParent()).getWorkflowDefinitionState();
			currentMapId = workflowDefinitionState.selectedId;
			mapVersionSeriesId = workflowDefinitionState.verSerID;
			documentStoreName = workflowDefinitionState.objectStoreName;
		}

		if (versionSelection.equals("release"))
		{
			revisedMapId = adp.getCurrentMajorVersionDocID(documentStoreName, mapVersionSeriesId);
			if (revisedMapId == null) 
			{
				// Only "current" version available, so no change
				revisedMapId = adp.getCurrentVersionDocID(documentStoreName, mapVersionSeriesId);
			}
		} else {
			// Get newest version available
			revisedMapId = adp.getCurrentVersionDocID(documentStoreName, mapVersionSeriesId);
		}

		
		// For example, a current id "X" with newest version "Y" switches the selection to "Y"; if
		// both are "X", the call does nothing.
		if (!currentMapId.equalsIgnoreCase(revisedMapId)) {
			boolean valid = true;
			if (type == WIZARD_TYPE_WORKFLOW_POLICY) {
				// Only the policy type checks whether a policy already maps the new version.
				valid =  isWorkflowDefinitionValid(documentStoreName, revisedMapId);
			}

			if (valid) {
				// Selectable workflow, so make the selection
				authorState.objectID = revisedMapId;
				authorState.selectedID = authorState.objectID;
				authorState.selectedLabel = authorState.objectLabel;
				// Loads the label and version numbers for the new id, overwriting selectedLabel,
				// so the warnings and the parent see the new version's data.
				getSelectedObjectProperties();
				// Makes sure a form exists in formState before validateWorkflow runs.
				getForm(request, response);
				String [] info={"VWVersion"};
	     		Map dsProperties = adp.getPropertyValue(documentStoreName, revisedMapId, BaseObject.TYPE_DOCUMENT, info);
	     		String vwVersion = (String)dsProperties.get("VWVersion");
				if ((vwVersion == null || vwVersion.equals(""))) {
					setModuleProperty("showTransferLink", Boolean.TRUE);
					displayTransferWorkflowWarning();           
		        }else
		        	setModuleProperty("showTransferLink", Boolean.FALSE);
	     		
				// See what updates have to be made and warn user, if something incompatible (e.g. steps) found
				WorkflowUtil workflowUtil = new WorkflowUtil();
				workflowUtil.setAuthoringDataProvider(adp);
				List optionalProcessors = PolicyProcessorsConfig.getProcessors();
				workflowUtil.validateWorkflow(documentStoreName, revisedMapId, mapVersionSeriesId, optionalProcessors);

				// For subscriptions, the output XML and the parent are updated in the same way as
				// in onSelectObject.
				if(type == WIZARD_TYPE_WORKFLOW_SUBSCRIPTION){
					WcmWorkflowSubscription parent = (WcmWorkflowSubscription)getParent();
					WcmXMLSubscription.getXMLSubscription((Document) ((WcmModule) adp).getWindowProperty("OutputXML")).setSourceId(authorState.objectID);
					parent.configureSelectedWorkflowDefinition(authorState);
				}

			} else {
                displayValidWorkflowWarning();
			}
		}
	}

	public SelectObjectModule getSelectObjectModule() throws Exception
	{
		return selectWorkflowDefinition;
	}

//	Check Workflow Definition.
	private boolean isWorkflowDefinitionValid(String objectStoreName, String id) throws Exception
	{
		boolean valid = true;
		PolicyUtil policyUtil = new PolicyUtil();
		policyUtil.setSearchDataProvider(sdp);
		policyUtil.setBasePath(WcmConfiguration.getBasePath());
  		Document doc = policyUtil.getWorkflowPoliciesfromQuery(objectStoreName, id);	

		if (doc != null) {
			
			NodeList nodes = doc.getElementsByTagName("document");
			int numberOfNodes = nodes.getLength();
			if(numberOfNodes != 0) 
				valid = false;
			//if there are workflow policies for this definition, then...
			if (!valid) 
			{
				if(mode == 2){
					//the definition is still selectable if one of the policies is the currently selected object
					WcmAuthoringState.setKey("_authorPageState", this);
					WcmAuthoringState authorState2 = WcmAuthoringState.getInstance(adp);
					Element document;
					String childId;
					for (int i=0;i<numberOfNodes;i++) 
					{
						document = (Element) nodes.item(i);
						childId = WcmXMLUtil.getChildElementText(document, "id");
						if (childId.equalsIgnoreCase(authorState2.selectedID)) 
						{
							valid = true;
							break;
						}
					}
				}
			}
		}

		return valid;
	}
	
	/**
	 * Display the invalid selected workflow warning message in popup window.
	 */
	private void displayValidWorkflowWarning() throws Exception
	{
        // The popup parameters are read from authorState before the restore below, so the popup
        // shows the rejected definition's label and version.
        String confirmURL = WcmUi.encodeWindowId(getController().getWindowId( ), getBasePath( ) + "/operations/WcmWarningPrompt.jsp");
        WcmURLBuilder builder = new WcmURLBuilder(confirmURL);
        
		// Display warning
        builder.addParameter( "title", wsWarningTitle.toString(locale), true );
        builder.addParameter( "path", wsPathTitle.toString(locale), true );
        builder.addParameter( "pathValue", authorState.selectedLabel, true );
        // Both version numbers go through String.valueOf, so a null version shows as "null".
        builder.addParameter( "pathLabelInfo", wsPathInfo.toString(locale, String.valueOf(authorState.majorVersion), String.valueOf(authorState.minorVersion)), true );
        builder.addParameter( "warning", wsWarning.toString(locale), true );

        // Copies every selection field back from the clone, returning authorState to how it was
        // when initialize took the snapshot.
        authorState.objectStoreName = cloneAuthoringState.objectStoreName;
        authorState.verSerID = cloneAuthoringState.verSerID;
        authorState.selectedID = cloneAuthoringState.selectedID;
        authorState.objectID = cloneAuthoringState.objectID;
        authorState.objectType = cloneAuthoringState.objectType;
        authorState.objectLabel = cloneAuthoringState.objectLabel;
        authorState.selectedLabel = cloneAuthoringState.selectedLabel;
        authorState.majorVersion = cloneAuthoringState.majorVersion;
        authorState.minorVersion = cloneAuthoringState.minorVersion;
        authorState.versionStatus = cloneAuthoringState.versionStatus;
        
        // Open confirm Window
        getController().openPopup( builder.toString(), "Select_Workflow", 800, 600, true );
	}
	
	/**
	 * Display the workflow-not-transferred warning message in popup window.
	 */
	private void displayTransferWorkflowWarning() throws Exception
	{
        // Unlike the other warning, this one keeps the current selection, because the definition
        // only needs a transfer and is not rejected.
        String confirmURL = WcmUi.encodeWindowId(getController().getWindowId( ), getBasePath( ) + "/operations/WcmWarningPrompt.jsp");
        WcmURLBuilder builder = new WcmURLBuilder(confirmURL);
        
		// Display warning
        builder.addParameter( "title", wsWarningTitle.toString(locale), true );
        builder.addParameter( "path", wsPathTitle.toString(locale), true );
        builder.addParameter( "pathValue", authorState.selectedLabel, true );
        builder.addParameter( "pathLabelInfo", wsPathInfo.toString(locale, String.valueOf(authorState.majorVersion), String.valueOf(authorState.minorVersion)), true );
        builder.addParameter( "warning", wsTransferWarning.toString(locale), true );

        // Open confirm Window
        getController().openPopup( builder.toString(), "Select_Workflow", 800, 600, true );
	}
	
	/**
	 * Builds the form only once per form state and caches it there; later calls return the cached
	 * form.
	 */
	private Form getForm(HttpServletRequest request,  HttpServletResponse response) throws Exception
	{
		Form form = formState.getForm();
	
		if (form == null) {
			form = FormFactory.createForm(request, response, getController());
			formState.setForm(form);
		}
		return form;
	}

}
