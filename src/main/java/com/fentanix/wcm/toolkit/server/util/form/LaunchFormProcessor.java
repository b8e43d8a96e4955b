/*
 * Drives the form at a workflow's launch step, working on the form processor state held in adp,
 * edp and formState. initialize reads the form template reference from the window properties and
 * loads the template's single workflow policy. It also creates the workflow unless both the policy
 * and the template are already cached in formState. A page is then prepared either by onStartPage
 * alone or by startPage followed by finishPage; each checks out any existing form data document
 * and maps entry template and field values into the form. render adds the toolbar, draws the form
 * and then drops it from formState. panelFinish rebuilds the form from the post and passes its
 * values to the step, and completeLaunchProcess dispatches the step and records the workflow
 * number.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.forms.api.notifications.Notification;
import com.fentanix.forms.api.parameters.HtmlFormParameters;
import com.fentanix.forms.api.postback.PostbackParameters;
import com.fentanix.forms.api.sources.InlineToolbarSource;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// class for launching workflows

public class LaunchFormProcessor extends com.fentanix.wcm.toolkit.server.util.form.FormProcessor
{
    private static final String name = "LaunchFormProcessor";
    private WorkflowPolicy workflowPolicy = null;
    
    private com.fentanix.wcm.toolkit.server.util.form.ObjectRef formRef;
    private com.fentanix.wcm.toolkit.server.util.form.ObjectRef dataRef;    
    
    public LaunchFormProcessor()
    	throws Exception
    {
    	super();
    	setName(name);	
    }

    /**
     * Reports the launch kind, the same identifier the launch toolbar button is keyed by.
     */
    public String getProcessorType()
    	throws Exception
    {
        return FormToolbar.LAUNCH;
    }

    /**
     * Must run before the page methods, because it sets formRef and the field workflowPolicy,
     * which onStartPage, finishPage, getPageSize and completeLaunchProcess read without null
     * checks. A missing formRef fails at once with a localized error.
     */
    public void initialize()
    	throws Exception
    {	
    	// initialize and check for errors
    	super.initialize();
    	
    	formRef = (ObjectRef)adp.getWindowProperty("launchForm.formRef");
		if (formRef == null)
		{
			throw new WcmException(locale, "server.LaunchFormProcessor.NoFormTemplate", "Can not Launch the Workflow. No Form Template has been specified on the Launch Step.");
		}	
		
    	workflowPolicy = formState.getWorkflowPolicy();
    	if (workflowPolicy == null)
    	{
    		Hashtable ht = adp.getPropertyValue(formRef.objectStoreName, formRef.objectId, BaseObject.TYPE_DOCUMENT, new String[] {"FormPolicies"});
    		if (ht.containsKey("FormPolicies"))
    		{
   				Object pobj = ht.get("FormPolicies");
    			if (pobj == null)
    		    {
    				throw new WcmException("server.LaunchFormProcessor.NoPolicy", "No Form Policy associated with template");	
    		    }

    			Values policies = (Values)pobj;
    			// Any count other than exactly one is rejected, so a template with no policy value
    			// fails here just as one with several does.
    			if (policies.size() != 1)
    			{
    				throw new WcmException("server.LaunchFormProcessor.multiplePolicies", "Multiple Polices associated, can not resolve template");
    			}
    				
    			// The single value is the policy document itself. Its FormType property must read
    			// Workflow, and a null type also fails.
    			Document document = (Document)((Value)policies.get(0)).getValue();
    			String formType = ((ReadableMetadataObject)document).getPropertyStringValue("FormType");
    			if (formType == null || !formType.equals("Workflow"))
    			{
    				throw new WcmException("server.LaunchFormProcessor.invalidPolicyType", "Invalid Form Policy Type: {0}", formType);
    			}
    				
    			workflowPolicy = new WorkflowPolicy();
    			// The policy body is parsed from the document content and tagged with the
    			// template's object store and the policy document's id. It is then cached in
    			// formState, so a later initialize takes the other branch.
    			workflowPolicy.doLoadFromStream(document.getContent());
    			workflowPolicy.setObjectStoreName(formRef.objectStoreName);
    			workflowPolicy.setObjectId(((BaseObject)document).getId());
    			formState.setWorkflowPolicy(workflowPolicy);
    			initializeTemplateData(formRef.objectStoreName, formRef.objectId, workflowPolicy);		
    		}	
    	}
    	else
    	{
    		// Templates are cached under the object store name and id joined by a dot, so OS1 and
    		// 1234 give OS1.1234. The workflow is created again only when that entry is missing.
    		FormTemplate formTemplate = formState.getFormTemplate(formRef.objectStoreName + "." + formRef.objectId);
    	    if (formTemplate == null)
    	    {
        		initializeTemplateData(formRef.objectStoreName, formRef.objectId, workflowPolicy);	
    	    }	
    	}	
    }
    
    /**
     * Creates the workflow from the policy's workflow data document. Its VWVersion property must
     * be present and non-empty; otherwise an error is thrown and nothing is created.
     */
    private void initializeTemplateData(String objectStoreName, String documentId, WorkflowPolicy workflowPolicy)
    	throws Exception
    {
    	//create workflow and verify its created
    	ObjectRef workflowData = workflowPolicy.getWorkflowData();
    	Hashtable ht = adp.getPropertyValue(workflowData.objectStoreName, workflowData.objectId, BaseObject.TYPE_DOCUMENT, new String[] { "VWVersion" });
    	String wfVersion = null;
        if (ht.containsKey("VWVersion"))
        {
        	wfVersion = (String)ht.get("VWVersion");
        }
        if (wfVersion == null || wfVersion.length() == 0)
        {
        	throw new WcmException("server.LaunchFormProcessor.InvalidWorkflow", "Workflow has not been transfered.");
        }	

        String attachmentId = (String)adp.getWindowProperty("launchForm.attachmentId");
        org.w3c.dom.Document doc = (org.w3c.dom.Document)edp.doCreateWorkflow(wfVersion, null, attachmentId);
        // Only a returned document sets the step reference to the launch step, with 0 as its last
        // part; a null result leaves stepRef as it was.
        if (doc != null)
        {
        	formState.stepRef = new StepRef("Workflow", "LaunchStep", "0");
        }    
    }
    
    /**
     * Prepares the whole page in one call: checkout, superclass setup, template source, title and
     * value mapping. startPage and finishPage split the same work in two.
     */
    public void onStartPage(HttpServletRequest request,	HttpServletResponse response)
    	throws Exception
    {
    	// initialize and check for errors
    	
    	// if form data then check out document
    	dataRef = (ObjectRef)adp.getWindowProperty("launchForm.dataRef");
    	// A checkout is tried only when a data document exists and the form is still in the normal
    	// state. The state left afterwards decides in render whether the form is editable.
    	if (dataRef != null)
    	{
    		if (formState.state.equals("normal"))
    		{
    			// check out document
    			String reservationID = null;
    			try
    			{
    				reservationID = adp.doCheckoutDocument(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT);
    			} 
    			catch (VersioningException ve)
    			{
    				// A versioning failure is handled as a reservation that already exists. The
    				// user's own reservation is reused; anyone else's switches the form to the
    				// checkedout state and leaves reservationID null.
    				if (adp.isCheckedOutByCurrenUser(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT))
    				{
    					reservationID = adp.getReservationID(dataRef.objectStoreName, dataRef.objectId);
    				}	
    				else
    				{
    					formState.state = "checkedout";
    				}	
    			}
    			catch(InsufficientPermissionException dre)
    			{
    				// Two bits of the access mask decide the outcome. 0x81, which is 129, has both
    				// 128 and 1 set, so the form only drops to the permissions state. 128 alone
    				// gives 128 & 1 = 0, and the page ends with an error whose return URL closes
    				// the window.
    				int userAccess = adp.getUserAccess(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT, true);
    				if (((userAccess & 0x80) == 128) && ((userAccess & 1) == 1))
    				{
    					formState.state = "permissions";
    				}
    				else
    				{
    					WcmException wex = new WcmException("toolkit.LaunchFormProcessor.insufficientPermissions", "You do not have access rights to view form data.");
                        wex.setTargetException(dre);
                        wex.setReturnUrl("javascript:window.close()");
                        throw wex;
    				}
    			}
    			// The id is passed on whatever the outcome, so it is null after a checkout by
    			// someone else or after a permissions downgrade.
    			adp.setWindowProperty("launchForm.formData.reservationId", reservationID, false);	
    		}
    	}
    	
    	// setup form rendering
    	super.onStartPage(request, response);
		
    	// add form template source
    	createLocalTemplateSource(formRef.objectStoreName, formRef.objectId);
    	
		if (modifiers == null)
		{
			modifiers = ((AbstractForm)formState.getForm()).getParameterFactory().createModifierList();	
		}
    	
    	// set the dynamic title        	
    	if (formRef.objectLabel != null)
    	{
    		((AbstractForm)formState.getForm()).setTitle(formRef.objectLabel);
    	}
    	else
    	{
    		// Without a label on formRef, the title falls back to the label of the current step's
    		// form template. When neither has a label, the form keeps its own title.
    		ObjectRef formTemplateRef = workflowPolicy.getStepFormTemplateData(formState.getStepReference());
        	if (formTemplateRef.objectLabel != null)
        	{
        		((AbstractForm)formState.getForm()).setTitle(formTemplateRef.objectLabel);
        	}
        }    	       
        		
		// if no form data then populate entry from Workflow Document, else Databind 
		if (dataRef == null)
		{
    		// setup entry if defined
        	ObjectRef entryRef = workflowPolicy.getStepEntryTemplateData(formState.getStepReference());
        	// With no data document the values come from the workflow: the entry template mapping
        	// runs first when the step defines one, and the plain field mapping always runs after
        	// it.
        	if (entryRef != null)
        	{
        		// map to entry template
        		WcmEntryTemplate entryTemplate = loadEntryTemplate(entryRef);
            	doMapFormFields(workflowPolicy, entryTemplate);    		
        	}	
        	
        	// map to form fields
    		doMapFormFields(workflowPolicy);
		}
		else
		{
    		// ensure local data source
    		if (getLocalDataSource() == null)
    		{
    			createLocalDataSource(dataRef.objectStoreName, dataRef.objectId);
    		}	
			
			// setup form fields responses
			doMapFormFieldResponses(workflowPolicy);
			
    		// setup entry if defined
        	ObjectRef entryRef = workflowPolicy.getStepEntryTemplateData(formState.getStepReference());
    		WcmEntryTemplate entryTemplate = loadEntryTemplate(entryRef);
        	// With a data document the fields are bound to it by store and id, after the step
        	// responses have been mapped. A data source made on an earlier call is reused rather
        	// than created again.
        	doMapFormFields(workflowPolicy, entryTemplate, dataRef.objectStoreName, dataRef.objectId);
        }
    }	

    /**
     * First half of the split setup. It repeats onStartPage's checkout and superclass setup, then
     * returns whether the form is drawn in regions, using the policy of the global form state.
     * finishPage does the remaining template, title and mapping work.
     */
    public boolean startPage(HttpServletRequest request,	HttpServletResponse response)
    	throws Exception
    {
    	// initialize and check for errors
    	
    	// if form data then check out document
    	dataRef = (ObjectRef)adp.getWindowProperty("launchForm.dataRef");
    	if (dataRef != null)
    	{
    		if (formState.state.equals("normal"))
    		{
    			// check out document
    			String reservationID = null;
    			try
    			{
    				reservationID = adp.doCheckoutDocument(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT);
    			} 
    			catch (VersioningException ve)
    			{
    				if (adp.isCheckedOutByCurrenUser(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT))
    				{
    					reservationID = adp.getReservationID(dataRef.objectStoreName, dataRef.objectId);
    				}	
    				else
    				{
    					formState.state = "checkedout";
    				}	
    			}
    			catch(InsufficientPermissionException dre)
    			{
    				int userAccess = adp.getUserAccess(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT, true);
    				if (((userAccess & 0x80) == 128) && ((userAccess & 1) == 1))
    				{
    					formState.state = "permissions";
    				}
    				else
    				{
    					WcmException wex = new WcmException("toolkit.LaunchFormProcessor.insufficientPermissions", "You do not have access rights to view form data.");
                        wex.setTargetException(dre);
                        wex.setReturnUrl("javascript:window.close()");
                        throw wex;
    				}
    			}
    			adp.setWindowProperty("launchForm.formData.reservationId", reservationID, false);	
    		}
    	}
    	
    	// setup form rendering
    	super.onStartPage(request, response);
    	
    	// determine its we should render form using region regions or in one page
    	regionRendering = useRegionRendering(FormState.getGlobalInstance(adp).getWorkflowPolicy());
    	return regionRendering;
    }
    
    /**
     * Second half of the split setup. When dataRef is null but formState already holds form data
     * from panelFinish, neither mapping branch runs, so the posted values are left as they are.
     */
    public void finishPage(HttpServletRequest request, HttpServletResponse response)
    	throws Exception
    {
    	// the template source kept went with the form that render dropped: make one for this form
    	formState.setFormTemplate(formRef.objectStoreName + "." + formRef.objectId, null);
    	// add form template source
    	createLocalTemplateSource(formRef.objectStoreName, formRef.objectId);
    	
		if (modifiers == null)
		{
			modifiers = ((AbstractForm)formState.getForm()).getParameterFactory().createModifierList();	
		}
    	
    	// set the dynamic title        	
    	if (formRef.objectLabel != null)
    	{
    		((AbstractForm)formState.getForm()).setTitle(formRef.objectLabel);
    	}
    	else
    	{
    		ObjectRef formTemplateRef = workflowPolicy.getStepFormTemplateData(formState.getStepReference());
        	if (formTemplateRef.objectLabel != null)
        	{
        		((AbstractForm)formState.getForm()).setTitle(formTemplateRef.objectLabel);
        	}
        }    	       
        		
		// if no form data then populate entry from Workflow Document (unless the form holds the values posted in it), else Databind 
		if (dataRef == null && formState.getFormData() == null)
		{
    		// setup entry if defined
        	ObjectRef entryRef = workflowPolicy.getStepEntryTemplateData(formState.getStepReference());
        	if (entryRef != null)
        	{
        		// map to entry template
        		WcmEntryTemplate entryTemplate = loadEntryTemplate(entryRef);
            	doMapFormFields(workflowPolicy, entryTemplate);    		
        	}	
        	
        	// map to form fields
    		doMapFormFields(workflowPolicy);
		}
		else if (dataRef != null)
		{
    		// ensure local data source
    		if (getLocalDataSource() == null)
    		{
    			createLocalDataSource(dataRef.objectStoreName, dataRef.objectId);
    		}	
			
			// setup form fields responses
			doMapFormFieldResponses(workflowPolicy);
			
    		// setup entry if defined
        	ObjectRef entryRef = workflowPolicy.getStepEntryTemplateData(formState.getStepReference());
    		WcmEntryTemplate entryTemplate = loadEntryTemplate(entryRef);
        	doMapFormFields(workflowPolicy, entryTemplate, dataRef.objectStoreName, dataRef.objectId);
        }
		
		// URL parameters are examined only after all mapping, whichever branch ran.
		checkUrlParametersForInitialData(request, response);
    }	
    
    /**
     * Adds a custom toolbar and draws the prepared form. Only the normal state gets the launch
     * button and possibly save; any other state makes the template read-only instead. The
     * attachments and groups buttons depend on the step element state and their display flag,
     * while close is always added.
     */
    public void render(Writer writer)
    	throws Exception
    {
    	super.render(writer);    	

    	// get and check the form
    	Form form = formState.getForm();
    	
    	// create toolbar
   		InlineToolbarSource toolbarSource = ((AbstractForm)form).getSourceFactory().createInlineToolbarSource();
   		ToolbarButton toolbarButton = null;		    	
		// enabled stays true and is passed only for the launch and save buttons; the other buttons
		// pass false in its place.
		boolean enabled = true;	

		// get the policy
		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		
        // configure application buttons
        configureApplicationButtons(toolbarSource);
        		
    	if (formState.state.equals("normal"))
    	{
    	    // set the launch button
    		toolbarButton = (ToolbarButton)toolbarButtons.get(FormToolbar.LAUNCH);
    		// The launch entry is used without a null check, so the button table must contain
    		// LAUNCH. Its label is turned into text for the current locale.
    		createToolbarButton(toolbarSource, FormToolbar.LAUNCH, toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, enabled, "F_StepLaunch");
    		    		
    		// add the save button if an entry template is defined
    		ObjectRef entryTemplateData = workflowPolicy.getStepEntryTemplateData(formState.stepRef);
    		// Save appears only when the current step has an entry template and the save entry
    		// exists and is marked for display.
    		if (entryTemplateData != null)
    		{
				toolbarButton = (ToolbarButton)toolbarButtons.get(FormToolbar.SAVE);
           		if (toolbarButton != null && toolbarButton.display)
				{	
					createToolbarButton(toolbarSource, FormToolbar.SAVE, toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, enabled, "F_StepSave");
				}		    				
    		}   	    		
    	}
    	else
    	{
    		// enforce read only
			if (modifiers == null)
			{
				modifiers = ((AbstractForm)form).getParameterFactory().createModifierList();	
			}
    		// Any state other than normal, such as checkedout or permissions from the checkout
    		// step, gets no launch button and a read-only template.
    		modifiers.modifyTemplateReadOnly(true);
    	}	

		// create the notification and form parameters
		Notification stepNotification = createFormNotification(form, formState.state);
		// The parameters carry the launch step's pages from the policy and a notification built
		// from the state. When they come back null, the form is rendered without parameters below.
		HtmlFormParameters stepFormParameters = createFormParameters(form, workflowPolicy.getStepFormTemplatePages(formState.stepRef), stepNotification);
    	
    	// attachment button 
    	if (addAttachmentsButton(stepElementState))
    	{
			toolbarButton = (ToolbarButton)toolbarButtons.get(FormToolbar.ATTACHMENTS);
       		if (toolbarButton != null && toolbarButton.display)
			{	
				createToolbarButton(toolbarSource, FormToolbar.ATTACHMENTS, toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
			}		    				
    	}	
    	
    	// workflow groups button
    	if (addWorkflowGroupsButton(stepElementState))
    	{
			toolbarButton = (ToolbarButton)toolbarButtons.get(FormToolbar.GROUPS);
       		if (toolbarButton != null && toolbarButton.display)
			{	
				createToolbarButton(toolbarSource, FormToolbar.GROUPS, toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
			}		    				
    	}	
    	
		// close button
		toolbarButton = (ToolbarButton)toolbarButtons.get(FormToolbar.CLOSE);
		// Like LAUNCH, the close entry must be present in the table.
		createToolbarButton(toolbarSource, FormToolbar.CLOSE, toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
  
    	// set the toolbar location
    	setToolbarLocation(toolbarSource, workflowPolicy.getStepToolbarLocation(formState.stepRef));		       			
	
		// append to form
		((AbstractForm)form).appendCustomToolbarSource(toolbarSource);

		// render
    	if (stepFormParameters != null)
        {
    		((AbstractForm)form).render(stepFormParameters);	
        }
        else
        {
           	((AbstractForm)form).render();	
        }	

        // cleanup rendered form from memory
    	stepFormParameters = null;
    	// The form is dropped after rendering, so the next page setup must start without it.
    	// finishPage recreates the template source for this reason, and panelFinish builds a new
    	// form from the post.
    	formState.setForm(null);
    }

    /**
     * Returns the page size of the template cached under formRef's store.id key, or null when no
     * template is cached there.
     */
    public PageSize getPageSize()
		throws Exception
	{
		PageSize pageSize = null;
    	FormTemplate formTemplate = formState.getFormTemplate(formRef.objectStoreName + "." + formRef.objectId);
    	if (formTemplate != null)
    	{
    		pageSize = formTemplate.getPageSize();
    	}	
		
		return pageSize;
	}	

	
    public void panelSave(HttpServletRequest request, HttpServletResponse response)
    	throws Exception
    {
    	super.panelSave(request, response);
    }	
    
    /**
     * Calls the superclass validation and reports success whatever that call returns.
     */
    public boolean panelValidate()
    	throws Exception
    {
    	super.panelValidate();

    	return true;
    }	
    
    /**
     * Handles the posted form at the end of the launch step. It rebuilds the form from the params
     * request parameter and stores it and its data in formState. Unless the user chose save, it
     * also sends the values to the step. Entry template mapping follows in both cases, and system
     * properties are written only when no exceptions were recorded.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
    	throws Exception
    {
    	// recreate form
    	exceptions.clear();
    	super.panelFinish(request, response);
    	if (formState == null)
    	{
    		formState = FormState.getGlobalInstance(adp);
    	}	
    	WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();

        // databind data
        PostbackParameters params = new PostbackParameters(request.getParameter("params"));
        String data = params.getRequiredString("data");
        Form form = FormFactory.createForm(request, response, getController());
        formState.setForm(form);
        FormData formData = new FormData(form);
        formData.createDataSource(data);
        formState.setFormData(formData); 

        // add template source and set rendering attributes on form
        FormTemplate formTemplate = formState.getFormTemplate(formRef.objectStoreName + "." + formRef.objectId);
    	// The template must already be cached by initialize. It is pointed at the new form, and
    	// its source is rebuilt with the store id resolved from the store name.
    	formTemplate.setForm(form);    
        formTemplate.createTemplateSource(adp.getObjectStoreId(formRef.objectStoreName), formRef.objectId);    

        // saveForm separates a save from a launch: only a launch maps the parameter list, sets
        // router data and updates the step element.
        boolean startProcess = !formState.saveForm;	
		
		boolean hasSubject = false;		
        if (startProcess)
        {
    		// hasSubject records whether the parameter mapping supplied a subject. Only when it
    		// did not does checkSelectedResponse run to map the chosen response.
    		hasSubject = doMapParametersList(workflowPolicy, formData);
    		boolean regionRendering = useRegionRendering(workflowPolicy);
            // In region rendering, the subject, response and comment are read from the posted
            // params and set on the router before the step's general info is updated.
            if (regionRendering)
            {
            	// set router
            	String stepSubject = getFormParameter(params, "STEP_SUBJECT");
            	String stepResponse = getFormParameter(params, "STEP_RESPONSE");
            	String stepComment = getFormParameter(params, "STEP_COMMENT");
         
				// set the step subject, response, and info
				setRouterData(stepSubject, stepResponse, stepComment);
				edp.setStepElementGeneralInfo(2);	            	        	            
            }	
			
            if (!hasSubject)
            {
        		// map the selected response to router
				checkSelectedResponse(regionRendering);
            }	
            	
            // The step element is updated only when no check failed. The data parameters are
            // always sent; participants and attachments are sent only when their modified flags
            // are set.
            if (exceptions.size() <= 0)
            {
				// update step element with any group and attachment modifications
            	edp.setStepElementParameters("data");
            	
				// check for group update
				Boolean groupsModified = (Boolean)stepElementState.getValue("Groups.modified");
				if (groupsModified != null && groupsModified.booleanValue())
				{
					edp.setStepElementParameters("participant");
					// Resetting a flag to false after sending stops the same changes from being
					// sent again on a later finish; the attachments flag below works the same way.
					stepElementState.setValue("Groups.modified", new Boolean(false));
				}	
				
				// check for attachment update
				Boolean attachmentsModified = (Boolean)stepElementState.getValue("Attachments.modified");
				if (attachmentsModified != null && attachmentsModified.booleanValue())
				{
					edp.setStepElementParameters("attachment");
					stepElementState.setValue("Attachments.modified", new Boolean(false));
				}				
            }	
        }	

		// do mapping
        WcmEntryTemplate entryTemplate = null;
						
        // map to entry template first
		ObjectRef entryTemplateRef = workflowPolicy.getStepEntryTemplateData(formState.getStepReference());
		// Entry template properties are mapped for both save and launch when the step defines an
		// entry template; otherwise entryTemplate stays null and is passed on as null.
		if (entryTemplateRef != null)
		{
			// now map to entry template
			entryTemplate = loadEntryTemplate(entryTemplateRef);
           	doMapProperties(workflowPolicy, entryTemplate, formData);
		}

        // set other map to object system fields
        if (exceptions.size() <= 0)
        {
        	if (startProcess)
        	{
            	// A launch passes null as the last argument, while a save passes
            	// Workflow:Launch:Saved.
            	setFormDataSystemProperties(workflowPolicy, entryTemplate, null, null, null);
        	}
        	else
        	{
            	setFormDataSystemProperties(workflowPolicy, entryTemplate, null, null, "Workflow:Launch:Saved");
        	}	
        }
    }
    
    /**
     * Finishes a launch after panelFinish. It dispatches the step and reads workflowNumber from a
     * proxy built from the policy document and this processor's data store. It then writes that
     * number and workflowRef into the entry template's system properties, a step skipped when
     * formState holds no entry template. When the form was only saved, it does nothing.
     */
    public void completeLaunchProcess(ObjectRef workflowRef)
    	throws Exception
    {
    	PolicyUtil policyUtil = null;
		String workflowNumber = null;	
		
		if (!formState.saveForm)
		{
 			// complete the launch step
			edp.doStepElementDispatch();

			// get the workflow number
    		policyUtil = new PolicyUtil();
    		policyUtil.setAuthoringDataProvider(adp);
    		policyUtil.setEProcessDataProvider(edp);
    		// Both providers are set on PolicyUtil before the proxy is created, and the policy
    		// used is the field that initialize set.
    		workflowNumber = (String)policyUtil.createWorkflowFormProxy(workflowPolicy.getObjectStoreName(), workflowPolicy.getObjectId(), this.getDataStore()).getValue("workflowNumber");							
			
	        // update system fields with the workflow number
	        WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
	        if (entryTemplate != null)
	        {
	            updateFormDataSystemProperties(entryTemplate, workflowNumber, workflowRef);
	        }
		}		
    }
}
