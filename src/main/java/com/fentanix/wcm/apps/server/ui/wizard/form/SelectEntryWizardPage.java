/*
 * Drives one wizard page where the user picks the Entry Template that a custom form's policy maps
 * to: the first workflow step of a workflow policy when type is 1, otherwise a document policy.
 * panelInit copies the policy's stored template reference into the shared authoring state, and
 * onStartPage then loads its label and version properties. The picker child and the event handlers
 * change that state. Replacing a template by another version of the same version series is
 * validated against the form template at once and written to the policy. Any other new pick raises
 * the validateEntryTemplate flag, so panelValidate rebuilds the entry map when the wizard moves
 * on.
 */
package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.DocumentValidator;
import com.fentanix.wcm.toolkit.server.util.form.FormFactory;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowValidator;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wizard page used to choose the Entry Template that a custom form
 * is based on, for either a workflow policy step or a document policy.
 */
public class SelectEntryWizardPage extends WcmUiModule 
	implements WcmSequencePanelInterface, WcmPanelValidationInterface
{
    private static final WcmString wsPathTitle =
		new WcmString("server.SelectEntryWizardPage.pathTitle", "Workflow Step Name");
		
	private static final WcmString wsSelectedTemplate =
		new WcmString("server.SelectEntryWizardPage.SelectedTemplate", "Selected Entry Template:");

	private static final WcmString wsSelectTemplate =
		new WcmString("server.SelectEntryWizardPage.SelectTemplate", "Select Entry Template");

	private static final WcmString wsSelectCurrent = 
		new WcmString("server.SelectEntryWizardPage.SelectCurrent", "Select Current");
		
	private static final WcmString wsSelectRelease = 
		new WcmString("server.SelectEntryWizardPagemWizardPage.SelectRelease", "Select Release");
		 
	private static final WcmString wsBrowseTemplate = 
		new WcmString("server.SelectEntryWizardPage.BrowseTemplate", "Browse/Search for Entry Template");
	
	private static final WcmString wsClearTemplate = 
		new WcmString("server.SelectEntryWizardPage.ClearTemplate", "Clear Entry Template");
		
	private static final String NAME = "SelectEntryWizardPage";
	
	private WcmAuthoringDataProvider adp = null;				
	private WcmAuthoringState authorState;		
	private FormState formState;
	private PathView pathView;
	private SelectObjectModule selectEntryTemplate;
	/**
	 * Only the value 2 changes behaviour: render then adds Select Release and Select Current
	 * toolbar actions, and only once a template is already chosen.
	 */
	private int mode = 0;
	// 1 = workflow policy, otherwise document policy
	private int type = 0;
	
	/**
	* Construct the page with the mode and policy type.
	* @param mode int - mode value.
	* @param type int - policy type value.
	*/
	public SelectEntryWizardPage(int mode, int type) throws Exception
	{
		super();
		this.setName(NAME);
		this.mode = mode;
		this.type = type;
	}
			
	/**
	* initialize module
	* @exception java.lang.Exception on error
	*/
	public void initialize() throws Exception
	{
		// The page cannot work without this provider, so initialize fails at once rather than
		// leaving adp null for the handlers.
		adp = (WcmAuthoringDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		if(adp == null)
			throw new WcmException(locale, "server.SelectEntryWizardPage.NoDataProvider", "No data provider");
		
		WcmAuthoringState.setKey("_entryMapAuthorPageState", this);
		// authorState holds the pending selection (object store, object id, version series id,
		// label) that the handlers read and write, and formState holds the policy being edited;
		// both come from the same data provider.
		authorState = WcmAuthoringState.getInstance(adp);
		formState = FormState.getInstance(adp);
			
		// Only workflow policies show a path title, which onStartPage later fills with the step
		// names.
		if (type == 1)
		{
			pathView = new PathView();
			pathView.setTitle(wsPathTitle);
			this.addChild(pathView,"pathView");
		}

		selectEntryTemplate = new SelectObjectModule();
		this.addChild(selectEntryTemplate, "selectEntryTemplate");
		// Picker settings: documents only, of class EntryTemplate including subclasses, with the
		// picker's own current/released links, select links and search page hidden, and a clear
		// button shown.
		selectEntryTemplate.setSelectMode("documentsOnly");
		selectEntryTemplate.setHideSelectCurrent(true);
		selectEntryTemplate.setHideSelectReleased(true);
		selectEntryTemplate.setLabel(wsSelectedTemplate);
		selectEntryTemplate.setSelectLinkLabel(wsBrowseTemplate);
		// The browse link opens the entry template selection page with the query type=formdata
		// appended to the base path.
		selectEntryTemplate.setSelectPageUrl(this.getBasePath() + "/operations/SelectEntryTemplate.jsp?" + "type" + "=" + "formdata");
		selectEntryTemplate.setShowClearButton(true);
		selectEntryTemplate.setClearLinkLabel(wsClearTemplate);
		// Sends the picker's select and clear events to this module by name, where onSelectObject
		// and onClearObject handle them.
		selectEntryTemplate.setEventTargetName(this.getName());
		selectEntryTemplate.setHideSelectLinks(true);
		selectEntryTemplate.setHideSearchPage(true);
		selectEntryTemplate.setTitle(wsSelectTemplate);
		selectEntryTemplate.setClass("EntryTemplate");
		selectEntryTemplate.setHideMySearchFilterClass(true);
		selectEntryTemplate.setIncludeSubClass(true);
		
		// The base class is initialized only after both children are added.
		super.initialize();
	}	

	/**
	* Implementation of onStartPage interface
	* @param request is the request object
	* @exception java.lang.Exception on error
	*/
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		if (type == 1)
		{
			String stepNameList = null;
			ArrayList stepRefList = formState.getStepReferences();
			// Joins the names of all step references with ", ", so steps "Review" and "Approve"
			// give "Review, Approve"; an empty list leaves the text null.
			for (int i = 0; i < stepRefList.size(); i++)
			{
				if (stepNameList == null) stepNameList = ((StepRef)stepRefList.get(i)).stepName;
				else stepNameList = stepNameList + ", " +  ((StepRef)stepRefList.get(i)).stepName;
			}
			// The anchor has no URL and is disabled, so it only displays the step names.
			WcmAnchor anchor = new WcmAnchor((String)null, stepNameList);
			anchor.setDisabled(true);
			((WcmAnchorList)pathView).addAnchor(anchor);
			// panelInit sets this property only when the policy had no template, so this block
			// runs once after such an init: it re-reads the first step's template, loads it into
			// authorState or clears it, and resets the property so later requests skip it.
			if (((String)adp.getModuleProperty("initEntryTemplate")) != null)
			{
				WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
			    StepRef sr = (StepRef)formState.getStepReferences().get(0);
				ObjectRef templateData = workflowPolicy.getStepEntryTemplateData(sr);
				if (templateData != null)
				{		
		        	authorState.objectStoreName = templateData.objectStoreName;
		        	authorState.objectID = templateData.objectId;
		        	authorState.verSerID = templateData.versionId;
		        	authorState.objectLabel = null;
		        	authorState.objectType = BaseObject.TYPE_DOCUMENT;
		        	authorState.mimeType = "application/x-filenet-entrytemplate";
				}
				else
				{
					authorState.clearObjectStoreData();
				}
				adp.setModuleProperty("initEntryTemplate", null);
			}
		}
		// An id without a label means a template was chosen but its properties were not loaded
		// yet; loading them sets the label, so this runs once per new choice, and the cached entry
		// template and property list are dropped to be rebuilt for it.
		if ((authorState.objectID != null) && (authorState.objectLabel == null))
		{	
			getSelectedObjectProperties();
			formState.setEntryTemplate(null);						
			adp.setClassProperty("availablePropertyList", null);
		}
		super.onStartPage(request, response);
	}

	/**
	* Implementation of render interface
	* @param out object
	* @exception java.lang.Exception on error
	*/
	public void render(Writer out) throws Exception
	{
		boolean templateChosen = false;
		if (type == 1)
		{
			 // Only the first step reference decides whether a template is chosen for a workflow
			 // policy; the list must not be empty here.
			 ObjectRef od = formState.getWorkflowPolicy().getStepEntryTemplateData((StepRef)formState.getStepReferences().get(0));
			 if (od != null) templateChosen = true;
			((WcmAnchorList)pathView).render(out);
			out.write("</br>\n");			
		}
		else
		{
			 ObjectRef od = formState.getDocumentPolicy().getEntryTemplateData();
			 if (od != null) templateChosen = true;
		}
		// For example, mode 2 with a document policy that holds template data adds both toolbar
		// anchors; mode 2 with no template, or any other mode, renders the picker alone.
		if ((mode == 2) && (templateChosen) )
		{
			String url = this.getEventUrl("UpdateRelease");
			WcmIconAnchor ia = new WcmIconAnchor(url, wsSelectRelease.toString(locale), "images/action/UpdateReleased16.gif");
			((WcmAnchorList)selectEntryTemplate.getToolBar()).addAnchor(ia);
			url = this.getEventUrl("UpdateCurrent");
			ia = new WcmIconAnchor(url, wsSelectCurrent.toString(locale), "images/action/UpdateCurrent16.gif");
			((WcmAnchorList)selectEntryTemplate.getToolBar()).addAnchor(ia);
		}
		selectEntryTemplate.render(out);
	}


	/**
	 * WcmPanelInterface implementation
	 * @exception java.lang.Exception on error
	 */
	public void panelInit() throws Exception
   	{

	    // Reads the stored template of the first step or of the document policy; a missing policy
	    // leaves od null, as if no template were stored.
	    ObjectRef od = null;
	    if (type == 1)
	    {
		    WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		    if (workflowPolicy != null)
		    {
			    StepRef sr = (StepRef)formState.getStepReferences().get(0);
				od = workflowPolicy.getStepEntryTemplateData(sr);
		    }
	    }
	    else
	    {
			DocumentPolicy documentPolicy = formState.getDocumentPolicy();
			if (documentPolicy != null)
			{
				od = documentPolicy.getEntryTemplateData();
			}	    	
	    }

		// A stored template is copied into authorState with a null label, which makes onStartPage
		// load its properties; otherwise the state is cleared and initEntryTemplate is set so
		// onStartPage re-checks the policy.
		if (od != null)
		{		
        	authorState.objectStoreName = od.objectStoreName;
        	authorState.objectID = od.objectId;
        	authorState.verSerID = od.versionId;
        	authorState.objectLabel = null;
        	authorState.objectType = BaseObject.TYPE_DOCUMENT;
        	authorState.mimeType = "application/x-filenet-entrytemplate";
			adp.setModuleProperty("initEntryTemplate", null);
		}
		else
		{
			authorState.clearObjectStoreData();
			adp.setModuleProperty("initEntryTemplate", "initEntryTemplate");
		}
   	}

 	/**
 	 * WcmPanelInterface implementation
 	 * @exception java.lang.Exception on error
 	 */
 	public void panelSave(HttpServletRequest req, HttpServletResponse res) throws Exception
 	{}
	
	/**
	 * WcmPanelValidationInterface implementation
 	 * @exception java.lang.Exception on error
	 * @return boolean value
	 */
	public boolean panelValidate() throws Exception 
	{
		// Fills adp and authorState if still null, so validation can run even when initialize has
		// not set them.
		if (adp == null) adp = (WcmAuthoringDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		if (authorState == null) authorState = WcmAuthoringState.getInstance(adp);
		FormState formState = FormState.getInstance(adp);
	    // The flag is set by onSelectObject for a pick not yet applied, and by onClearObject; if
	    // it is false nothing is rebuilt.
	    if (formState.validateEntryTemplate == true)
	    {
	    	formState.setEntryTemplate(null);
		    if (type == 1)
		    {
			    WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
			    ArrayList stepRefList = formState.getStepReferences();
			    // When the selection was cleared, objectID is null and no entry map is built; for
			    // a workflow the step's map was already removed by onClearObject.
			    if (authorState.objectID != null)
			    {
					WorkflowUtil util = new WorkflowUtil();
					util.setAuthoringDataProvider(adp);
					// The entry map is built from the step's form template reference together with
					// the newly chosen entry template.
					ObjectRef od = workflowPolicy.getStepFormTemplateData((StepRef)stepRefList.get(0));			    	
				    util.createEntryMapFromEntryTemplate(workflowPolicy, od, authorState.objectStoreName, 
					    authorState.objectID, authorState.verSerID, authorState.objectLabel);
			    }
		    }
		    else
		    {
				DocumentPolicy documentPolicy = formState.getDocumentPolicy();
				if (authorState.objectID != null)
				{
					// The form template is fetched before the old entry map data is removed and
					// the new template reference stored, and the map is then rebuilt from both.
					ObjectRef od = documentPolicy.getFormTemplateData();
					FormTemplate formTemplate = getFormTemplate(od.objectStoreName, od.objectId);
					documentPolicy.removeEntryMapPropertyData();
					documentPolicy.setEntryTemplateData(authorState.objectStoreName, authorState.objectID, authorState.verSerID, authorState.objectLabel);
					DocumentUtil util = new DocumentUtil();
					util.setAuthoringDataProvider(adp);
					util.initializeEntryMapFromTemplate(formTemplate, documentPolicy);					
				}	    	
		    }
		    
	    	formState.setEntryTemplate(null);						
			adp.setClassProperty("availablePropertyList", null);
	    	// Resetting the flag makes a second validation without a new pick do nothing.
	    	formState.validateEntryTemplate = false;
		}
		
   		// Always reports success; errors from the rebuild above surface only as exceptions.
   		return true;			
	}
	
 	/**
 	 * WcmPanelInterface implementation
 	 * @exception java.lang.Exception on error
 	 */
	public void panelFinish(HttpServletRequest req, HttpServletResponse res) throws Exception
	{}

 	/**
 	 * WcmPanelInterface implementation
 	 * @exception java.lang.Exception on error
 	 */
 	public void panelCancel(HttpServletRequest req, HttpServletResponse res) throws Exception
 	{
		// Cancelling only runs cleanup; the policy keeps whatever the handlers already wrote to
		// it.
		cleanup();
 	}
 	
	/**
	 * Gets the list of validation errors
	 * @return iterator on list of errors
	 */
	public Iterator getValidationErrors() {
		// No error list is kept, so callers get null here.
		return null;
	}

	/**
	 * required for WcmPanelInterface implementation
	 * @return boolean value
	 */
	public boolean isFinished() throws Exception
	{
		// The page never holds the wizard back; panelValidate always returns true as well.
		return true;
	}

	/**
	* Select object event handler.
	* When an object is selected from the dialog, the validateEntryTemplate flag will be set. 
	* If this flag is still set, an entry map will be generated when the panel is validated.
	* @param request object
	*/
	public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	   
		// Raised first so that every case below that does not reset it leaves the map to be
		// rebuilt by panelValidate.
		formState.validateEntryTemplate = true;
	
		if (type == 1)
		{
			WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
			StepRef sr = (StepRef)formState.getStepReferences().get(0);
			// Stored template for the first step; if none is stored the flag stays set and
			// panelValidate builds the map from the new pick.
			ObjectRef od = workflowPolicy.getStepEntryTemplateData(sr);

			if (od != null)
			{
				// Same version series id but a different object id means another version of the
				// stored template: it is validated and applied at once. A different series id
				// matches neither branch and keeps the flag set for a full rebuild.
				if (!od.objectId.equalsIgnoreCase(authorState.objectID) && od.versionId.equalsIgnoreCase(authorState.verSerID))
				{
					// Another version of the same entry template was selected
					WorkflowUtil util = new WorkflowUtil();
					util.setAuthoringDataProvider(adp);

					ObjectRef od1 = workflowPolicy.getStepFormTemplateData(sr);
					// Uses the cached form template or builds and caches a new one, keyed by store
					// and object id.
					FormTemplate formTemplate = getFormTemplate(od1.objectStoreName, od1.objectId);
					formState.setEntryTemplate(null);						
					WcmEntryTemplate entryTemplate = util.getEntryTemplate(authorState.objectStoreName, 
						authorState.objectID, authorState.verSerID, true);
			
					WorkflowValidator validator = new WorkflowValidator(locale);
					// Any exception from validation skips the update below, leaving the policy
					// pointing at the old version and the flag still set.
					validator.validateEntryMap(workflowPolicy, sr, formTemplate, entryTemplate);
					// validation was successful, so set the properties
					workflowPolicy.setStepEntryTemplateData(sr, authorState.objectStoreName, authorState.objectID,
						authorState.verSerID, authorState.objectLabel);
					adp.setClassProperty("availablePropertyList", null);
					formState.validateEntryTemplate = false;
				}
				else
					if (od.objectId.equalsIgnoreCase(authorState.objectID) && od.versionId.equalsIgnoreCase(authorState.verSerID))
					{
						// No change - just reset the validate flag.
						formState.validateEntryTemplate = false;
					}
			}
		}
		else
		{
			DocumentPolicy documentPolicy = formState.getDocumentPolicy();
			// Same three cases as the workflow branch, but against the document policy's single
			// template reference.
			ObjectRef od = documentPolicy.getEntryTemplateData();

			if (od != null)
			{
				// A new version of the same series is validated against the form template before
				// being written to the document policy.
				if (!od.objectId.equalsIgnoreCase(authorState.objectID) && od.versionId.equalsIgnoreCase(authorState.verSerID))
				{
					// Another version of the same entry template was selected
					DocumentUtil util = new DocumentUtil();
					util.setAuthoringDataProvider(adp);

					ObjectRef od1 = documentPolicy.getFormTemplateData();
					FormTemplate formTemplate = getFormTemplate(od1.objectStoreName, od1.objectId);
					formState.setEntryTemplate(null);						
					WcmEntryTemplate entryTemplate = util.getEntryTemplate(authorState.objectStoreName, 
						authorState.objectID, authorState.verSerID, true);
			
					DocumentValidator validator = new DocumentValidator(locale);
					// An exception here leaves the document policy's template reference unchanged.
					validator.validateEntryMap(documentPolicy, formTemplate, entryTemplate);
					// validation was successful, so set the properties
					documentPolicy.setEntryTemplateData(authorState.objectStoreName, authorState.objectID,
						authorState.verSerID, authorState.objectLabel);
					adp.setClassProperty("availablePropertyList", null);
					formState.validateEntryTemplate = false;
				}
				else
					if (od.objectId.equalsIgnoreCase(authorState.objectID) && od.versionId.equalsIgnoreCase(authorState.verSerID))
					{
						// No change - just reset the validate flag.
						formState.validateEntryTemplate = false;
					}
			}
		}
	}

	/**
	* Called to keep the Entry Template pointing to the release version.
	*/
	public void onUpdateRelease(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Both update events only move within the stored template's version series; they fail if
		// no template is stored.
		if (type == 1)
			selectEntryVersionForWorkflowPolicy(request, response, "release");
		else
			selectEntryVersionForDocumentPolicy(request, response, "release");
	}
	
	/**
	* Called to keep the Entry Template pointing to the current version.
	*/
	public void onUpdateCurrent(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (type == 1)
			selectEntryVersionForWorkflowPolicy(request, response, "current");
		else
			selectEntryVersionForDocumentPolicy(request, response, "current");
	}
	
	private void selectEntryVersionForWorkflowPolicy(HttpServletRequest request, HttpServletResponse response, String versionType) throws Exception
	{
		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		if (workflowPolicy != null)
		{
			StepRef sr = (StepRef)formState.getStepReferences().get(0);
			ObjectRef od = workflowPolicy.getStepEntryTemplateData(sr);
	
			if (od != null)
			{
				String selectedObjectId;
				if (versionType.equals("release"))
				{
					// Release picks the current major version of the series and falls back to the
					// current version when there is none; current always takes the current
					// version.
					selectedObjectId = adp.getCurrentMajorVersionDocID(od.objectStoreName, od.versionId);
					if (selectedObjectId == null) selectedObjectId = adp.getCurrentVersionDocID(od.objectStoreName, od.versionId);
				}
				else
				{	
					selectedObjectId = adp.getCurrentVersionDocID(od.objectStoreName, od.versionId);}
				// If the stored object is already the requested version, nothing changes; the id
				// comparison ignores case.
				if (!od.objectId.equalsIgnoreCase(selectedObjectId))
				{
					// Selected template is not at the requested version - move to it
					authorState.objectID = selectedObjectId;
					this.getSelectedObjectProperties();
					WorkflowUtil util = new WorkflowUtil();
					util.setAuthoringDataProvider(adp);

					// A fresh form must be stored before getFormTemplate, which builds an uncached
					// template from formState's form.
					getForm(request, response);  // Reset the form in the formFactory
					ObjectRef od1 = workflowPolicy.getStepFormTemplateData(sr);
					FormTemplate formTemplate = getFormTemplate(od1.objectStoreName, od1.objectId);
					formState.setEntryTemplate(null);						
					WcmEntryTemplate entryTemplate = util.getEntryTemplate(authorState.objectStoreName, 
						authorState.objectID, authorState.verSerID, true);
			
					WorkflowValidator validator = new WorkflowValidator(locale);
					// An exception here leaves the policy on its old version, although authorState
					// already holds the new id.
					validator.validateEntryMap(workflowPolicy, sr, formTemplate, entryTemplate);
					// validation was successful, so set the properties
					workflowPolicy.setStepEntryTemplateData(sr, authorState.objectStoreName, authorState.objectID,
						authorState.verSerID, authorState.objectLabel);
					adp.setClassProperty("availablePropertyList", null);
					formState.validateEntryTemplate = false;
				}
			}
			else
			{
				// Thrown both when no template is stored for the step and when there is no
				// workflow policy.
				throw new WcmException(locale, "server.SelectEntryWizardPage.NoFormSelected", "No Entry Template has been selected yet.");		
			}
		}
		else
		{
			throw new WcmException(locale, "server.SelectEntryWizardPage.NoFormSelected", "No Entry Template has been selected yet.");		
		}
	}

	private void selectEntryVersionForDocumentPolicy(HttpServletRequest request, HttpServletResponse response, String versionType) throws Exception
	{
		DocumentPolicy documentPolicy = formState.getDocumentPolicy();
		if (documentPolicy != null)
		{
			ObjectRef od = documentPolicy.getEntryTemplateData();
	
			if (od != null)
			{
				String selectedObjectId;
				if (versionType.equals("release"))
				{
				 // Same release and current lookup as the workflow variant: the current major
				 // version, else the current version.
				 selectedObjectId = adp.getCurrentMajorVersionDocID(od.objectStoreName, od.versionId);
				 if (selectedObjectId == null) selectedObjectId = adp.getCurrentVersionDocID(od.objectStoreName, od.versionId);
				}
				else
				 selectedObjectId = adp.getCurrentVersionDocID(od.objectStoreName, od.versionId);
				// Case-insensitive compare; an equal id means the template is already at the
				// requested version and nothing happens.
				if (!od.objectId.equalsIgnoreCase(selectedObjectId))
				{
					// Selected Entry template is not at the requested version - move to it
					authorState.objectID = selectedObjectId;
					this.getSelectedObjectProperties();
					DocumentUtil util = new DocumentUtil();
					util.setAuthoringDataProvider(adp);
					// Unlike the workflow variant, the entry template is fetched before the form
					// is reset and the form template looked up.
					formState.setEntryTemplate(null);						
					WcmEntryTemplate entryTemplate = util.getEntryTemplate(authorState.objectStoreName, 
						authorState.objectID, authorState.verSerID, true);
			
					getForm(request, response);  // Reset the form in the formFactory
					od = documentPolicy.getFormTemplateData();
					FormTemplate formTemplate = getFormTemplate(od.objectStoreName, od.objectId);
					
					DocumentValidator validator = new DocumentValidator(locale);
					// The new version is stored on the policy only if validation completes without
					// an exception.
					validator.validateEntryMap(documentPolicy, formTemplate, entryTemplate);
					// validation was successful, so set the properties
					documentPolicy.setEntryTemplateData(authorState.objectStoreName, authorState.objectID,
						authorState.verSerID, authorState.objectLabel);
					adp.setClassProperty("availablePropertyList", null);
					formState.validateEntryTemplate = false;
				}
			}
			else
			{
				throw new WcmException(locale, "server.SelectEntryWizardPage.NoEntrySelected", "No Entry Template has been selected yet.");		
			}
		}
		else
		{
			// Thrown both when the document policy has no template data and when there is no
			// policy.
			throw new WcmException(locale, "server.SelectEntryWizardPage.NoEntrySelected", "No Entry Template has been selected yet.");		
		}
																 	
	}
	
	/**
	* Gets the label and version properties of the selected entry template.
	*/
 	private void getSelectedObjectProperties() throws Exception
 	{
 		// The name property is configured per object store, so the store in authorState must be
 		// set before this runs.
 		String objectStorePropertiesJndi = WcmWorkplaceConfig.getInstance(getController()).getObjectStorePrefs(authorState.objectStoreName).getDocumentNameProperty();
		String[] selectProperties = new String[4];
		selectProperties[0] = objectStorePropertiesJndi;
		selectProperties[1] = "MajorVersionNumber";
		selectProperties[2] = "MinorVersionNumber";
		selectProperties[3] = "VersionStatus";
		Map propertyMap = adp.getPropertyValue(authorState.objectStoreName, authorState.objectID, BaseObject.TYPE_DOCUMENT, selectProperties);
		// Falls back to the object id as label when the name property is not returned, so the
		// label is never left null by this method.
		if (propertyMap.containsKey(objectStorePropertiesJndi))
			authorState.objectLabel = (String)propertyMap.get(objectStorePropertiesJndi);
		else
			authorState.objectLabel = authorState.objectID;
		authorState.selectedLabel = authorState.objectLabel;
		// Version number and status values are stored into authorState as Integers.
		authorState.majorVersion = (Integer)propertyMap.get("MajorVersionNumber");
		authorState.minorVersion = (Integer)propertyMap.get("MinorVersionNumber");
		authorState.versionStatus = (Integer)propertyMap.get("VersionStatus");
 	}

	/**
	* Called when the remove button is clicked.
	* @param request object
	*/
	public void onClearObject(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		authorState.clearObjectStoreData();
		formState.setEntryTemplate(null);
	    // Raised so that panelValidate clears the cached entry template and skips the rebuild
	    // because objectID is now null.
	    formState.validateEntryTemplate = true;

		if (type == 1)
		{
			WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
			StepRef sr = (StepRef)formState.getStepReferences().get(0);
			// Drops the first step's object map.
			workflowPolicy.removeObjectMap(sr);			
		}
		else
		{
			// The entry template is removed, so drop its mapped properties too.
			DocumentPolicy documentPolicy = formState.getDocumentPolicy();
			// Mapped properties are removed before the template reference itself.
			documentPolicy.removeEntryMapPropertyData();
			documentPolicy.removeEntryTemplateData();
		}	
	}
	
	/**
	* Returns PathView.
	* @return PathView is returned.
	*/
	public PathView getPathView() throws Exception {
		return (pathView);
	}

	/**
	* Returns the module used to select the entry template.
	* @return SelectObjectModule.
	*/
	public SelectObjectModule getSelectObjectModule() throws Exception {
		return ( selectEntryTemplate);
	}
   		
	private Form getForm(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    // Creates a new form from the request and stores it in formState, replacing the previous
	    // one.
	    Form form = FormFactory.createForm(request, response, getController());	
		formState.setForm(form);
		return form;
	}
	
	private FormTemplate getFormTemplate(String objectStoreName, String objectId) throws Exception
	{
		// Cache key is store name, a dot, and object id: store "OS1" with id "X9" gives "OS1.X9".
		FormTemplate formTemplate = 
			formState.getFormTemplate(objectStoreName + "." + objectId);		
	    if (formTemplate == null)
	    {
	    	// On a cache miss the template is built from the form currently in formState and
	    	// cached under the same key, so later calls reuse it.
	    	formTemplate = new FormTemplate(formState.getForm());
	    	formTemplate.createTemplateSource(adp.getObjectStoreId(objectStoreName), objectId);
	    	formState.setFormTemplate(objectStoreName + "." + objectId, formTemplate);
	    }
	    return formTemplate;
	}

}
