package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.forms.api.notifications.Notification;
import com.fentanix.forms.api.parameters.HtmlFormParameters;
import com.fentanix.forms.api.postback.PostbackParameters;
import com.fentanix.forms.api.sources.InlineToolbarSource;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWStepElement;

import java.io.File;
import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The StepFormProcessor is an extension of the FormProcessor class and is used
 * for rendering Workflow step forms with the WCM Forms API. The StepFormProcessor
 * resolves the WorkflowPolicy of the step, sets it to the form state together with
 * the step reference, gets the ObjectRefs of the Form Template and Form Data for
 * the step, checks out the Form Data and then maps the form fields with the
 * doMapFormFields methods in the FormProcessor base class.
 */
public class StepFormProcessor extends FormProcessor {

	// processor name
	private static final String name = "StepFormProcessor";

	// objectRefs
	private ObjectRef formRef = null;
	private ObjectRef dataRef = null;
	
	/**
	 * Default constructor
	 */
	public StepFormProcessor() throws Exception {
		super();
		setName(name);
	}

	/**
	 * Returns the processor type which is 'step' for this Step Form Processor.
	 */
	public String getProcessorType() throws Exception {
		return "step";
	}
	
	/**
	 * Initialize method must be called before any of the methods 
	 * on the StepFormProcessor are invoked.
	 */
	public void initialize() throws Exception {
		super.initialize();
	}
	
	/**
	 * Executes on onStartPage method of the Base Class FormProcessor. Also modifies
	 * the global scope of the base Step Form Processor with Step specific values. 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Document stepElementXML = stepElementState.getStepElementXML();
		// This setup runs only while no workflow policy is in the form state. On later requests it
		// is skipped, and formRef and dataRef are read back from the "stepForm.*" window
		// properties stored here.
		if ((stepElementXML != null) && (formState.getWorkflowPolicy() == null)) {
			// get the step element
			VWStepElement vwStepElement = stepElementState.getVWStepElement();
			// get the source doc property
			String sourceDoc = (String) vwStepElement.getParameterValue("*F_SourceDoc");
			if ((sourceDoc != null) && (sourceDoc.length() > 0)) {
				String workflowNumber = vwStepElement.getWorkflowNumber();
				// get the workflow policy
				WorkflowPolicy wfPolicy = getWorkflowPolicy(request, response, sourceDoc, workflowNumber);
				if (wfPolicy == null) {
					WcmException wcme = new WcmException("toolkit.StepFormProcessor.noPolicyFound", "No Workflow Policy could be found.");
					wcme.setReturnUrl("javascript:window.close()");
					throw wcme;
				}
				formState.setWorkflowPolicy(wfPolicy);
				// get the step name and step id to create a uniue step reference key
				Element stepElementNode = (Element) edp.getStepElementNode(stepElementXML);
				StepRef stepRef = new StepRef();
				stepRef.sheetName = (String) vwStepElement.getParameterValue("*F_ISheetName");
				stepRef.stepName = stepElementNode.getAttribute("StepName");
				// The step id is the work order id as text; together with the sheet and step names
				// it keys the step in the policy.
				stepRef.stepId = Integer.toString(vwStepElement.getWorkOrderId());
				formState.stepRef = stepRef;
				// get the formref and datare using the workflow policy and step info
				formRef = wfPolicy.getStepFormTemplateData(stepRef);
				if (formRef == null){
					WcmException wcme = new WcmException("toolkit.StepFormProcessor.noStepFormTemplate", "No Form Template information could be found for step.");
					wcme.setReturnUrl("javascript:window.close()");
					throw wcme;
				}
				// set the formref for local and global scope
				if (formRef.objectId.equals("release")) {
					// The "release" and "current" markers are replaced by a concrete document id
					// for the version series. The resolved id is what gets stored in the window
					// property, so later requests never see the marker.
					formRef.objectId = adp.getCurrentMajorVersionDocID(formRef.objectStoreName, formRef.versionId);
				} else if (formRef.objectId.equals("current")) {
					formRef.objectId = adp.getCurrentVersionDocID(formRef.objectStoreName, formRef.versionId);
				}
				adp.setWindowProperty("stepForm.formRef", formRef, false);
				// get the form data ref for step and source doc
				dataRef = getFormData(formRef.objectStoreName, formRef.objectId, stepRef, workflowNumber);
				if (dataRef != null) {
					// set the dataref for local and global scope
					adp.setWindowProperty("stepForm.dataRef", dataRef, false);
					String reservationId = null;
					try {
						// check out the form data document
						reservationId = adp.doCheckoutDocument(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT);
					} catch (VersioningException versioningException) {
						// Checkout failed because the document is already checked out. If the
						// current user holds the reservation, its id is reused. Otherwise the
						// state becomes "checkedout", a null reservation id is stored, and render
						// shows the form read-only without complete or save buttons.
						if (adp.isCheckedOutByCurrenUser(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT)) {
							reservationId = adp.getReservationID(dataRef.objectStoreName, dataRef.objectId);
						} else {
							formState.state = "checkedout";
						}
					} catch (InsufficientPermissionException insufficientPermissionException) {
						int permissions = adp.getUserAccess(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT, true);
						// Access is refused unless both bit 0x80 and bit 1 are set in the returned
						// mask. If only the checkout was denied, the state becomes "permissions"
						// and the reservation id stays null.
						if (((permissions & 0x80) != 0x80) || ((permissions & 1) != 1)) {
							WcmException wcme = new WcmException("toolkit.StepFormProcessor.insufficientPermissions", "You do not have access rights to view form data.");
							wcme.setTargetException(insufficientPermissionException);
							wcme.setReturnUrl("javascript:window.close()");
							throw wcme;
						}
						// the user may view the form data but not check it out
						formState.state = "permissions";
					}
					// set the reservation id for local and global scope
					adp.setWindowProperty("stepForm.formData.reservationId", reservationId, false);
				}
				// get the region reference and set form state to router readonly
				// if router is in read-only mode other regions are disabled
				Hashtable regions = wfPolicy.getStepRegionRefs(stepRef);
				if (regions != null) {
					if (regions.size() > 0) {
						RegionRef router = (RegionRef) regions.get(RegionRef.ROUTER);
						if ((router != null) && (router.router != null)) {
							// This marks the state "router" whatever the region type. render still
							// adds complete and save for "router"; the template is made read-only
							// only when getRouterReadOnly also sees region rendering turned on.
							if (router.router.readOnly == true){
								formState.state = "router";
							}
						}
					}
				}
			}
		}
		
		// From here on the code also runs on later requests, so formRef must be recoverable from
		// the window property set on the first pass.
		super.onStartPage(request, response);
		
		// get formref from global scope
		if (formRef == null) formRef = (ObjectRef) adp.getWindowProperty("stepForm.formRef");
		// create basic local template source 
		createLocalTemplateSource(formRef.objectStoreName, formRef.objectId);
		// modify template based on user interface or document state
		if (modifiers == null) {
			// The modifier list is created once and shared with render, which adds read-only
			// modifiers to it.
			modifiers = ((AbstractForm) formState.getForm()).getParameterFactory().createModifierList();
		}
		// use the form label as the form title
		if (formRef.objectLabel != null) {
			((AbstractForm) formState.getForm()).setTitle(formRef.objectLabel);
		}
		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		// get the form data ref from global scope
		if (dataRef == null) dataRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
		// we have form data 
		if (dataRef != null) {
			// create the datasource for form render
			if (getLocalDataSource() == null) createLocalDataSource(dataRef.objectStoreName, dataRef.objectId);
			// map form fields
			doMapFormFields(workflowPolicy, loadEntryTemplate(workflowPolicy.getStepEntryTemplateData(formState.getStepReference())), dataRef.objectStoreName, dataRef.objectId);
		} else {
			// Without form data, fields are mapped from the entry template only when the policy
			// defines one for the step.
			ObjectRef entryTemplateDataRef = workflowPolicy.getStepEntryTemplateData(formState.getStepReference());
			if (entryTemplateDataRef != null) {
				doMapFormFields(workflowPolicy, loadEntryTemplate(entryTemplateDataRef));
			}
		}
		// set form state, navigation variables and validate form if necessary 
		doMapFormFields(workflowPolicy);
	}
	
	/**
	 * Executes the onStartPage method of the Base Class FormProcessor. Also modifies
	 * the global scope of the base Step Form Processor. Returns whether regions
	 * are rendered for the step.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public boolean startPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Document stepElementXML = stepElementState.getStepElementXML();
		if ((stepElementXML != null) && (formState.getWorkflowPolicy() == null)) {
			// get the step element
			VWStepElement vwStepElement = stepElementState.getVWStepElement();
			// get the source doc property
			String sourceDoc = (String) vwStepElement.getParameterValue("*F_SourceDoc");
			if ((sourceDoc != null) && (sourceDoc.length() > 0)) {
				String workflowNumber = vwStepElement.getWorkflowNumber();
				// get the workflow policy
				WorkflowPolicy wfPolicy = getWorkflowPolicy(request, response, sourceDoc, workflowNumber);
				if (wfPolicy == null) {
					WcmException wcme = new WcmException("toolkit.StepFormProcessor.noPolicyFound", "No Workflow Policy could be found.");
					wcme.setReturnUrl("javascript:window.close()");
					throw wcme;
				}
				formState.setWorkflowPolicy(wfPolicy);
				// get the step name and step id to create a uniue step reference key
				Element stepElementNode = (Element) edp.getStepElementNode(stepElementXML);
				StepRef stepRef = new StepRef();
				stepRef.sheetName = (String) vwStepElement.getParameterValue("*F_ISheetName");
				stepRef.stepName = stepElementNode.getAttribute("StepName");
				stepRef.stepId = Integer.toString(vwStepElement.getWorkOrderId());
				formState.stepRef = stepRef;
				// get the formref and datare using the workflow policy and step info
				formRef = wfPolicy.getStepFormTemplateData(stepRef);
				if (formRef == null){
					WcmException wcme = new WcmException("toolkit.StepFormProcessor.noStepFormTemplate", "No Form Template information could be found for step.");
					wcme.setReturnUrl("javascript:window.close()");
					throw wcme;
				}
				if (formRef.objectId.equals("release")) {
					formRef.objectId = adp.getCurrentMajorVersionDocID(formRef.objectStoreName, formRef.versionId);
				} else if (formRef.objectId.equals("current")) {
					formRef.objectId = adp.getCurrentVersionDocID(formRef.objectStoreName, formRef.versionId);
				}
				adp.setWindowProperty("stepForm.formRef", formRef, false);
				// set region rendering
				regionRendering = getRegionRenderingInformation(wfPolicy, stepRef); 
				// get the form data ref
				dataRef = getFormData(formRef.objectStoreName, formRef.objectId, stepRef, workflowNumber);
				if (dataRef != null) {
					// set the dataref for local and global scope
					adp.setWindowProperty("stepForm.dataRef", dataRef, false);
					String reservationId = null;
					boolean ignoreCheckout = false;
					// ignoreCheckout depends on formState.state being "router", which
					// getRegionRenderingInformation sets just above only when the step uses
					// default or custom regions, so that call must stay before this check. A
					// read-only router skips the checkout and stores no reservation id.
					if (regionRendering == true){
						if (formState.state.equals("router")) ignoreCheckout = true;
					}
					if (ignoreCheckout == false){
						try {
							// check out the form data document
							reservationId = adp.doCheckoutDocument(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT);
						} catch (VersioningException versioningException) {
							// The checkout fallbacks here work the same way as in onStartPage:
							// reuse the current user's reservation, or mark the form "checkedout"
							// or "permissions".
							if (adp.isCheckedOutByCurrenUser(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT)) {
								reservationId = adp.getReservationID(dataRef.objectStoreName, dataRef.objectId);
							} else {
								formState.state = "checkedout";
							}
						} catch (InsufficientPermissionException insufficientPermissionException) {
							int permissions = adp.getUserAccess(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT, true);
							if (((permissions & 0x80) != 0x80) || ((permissions & 1) != 1)) {
								WcmException wcme = new WcmException("toolkit.StepFormProcessor.insufficientPermissions", "You do not have access rights to view form data.");
								wcme.setTargetException(insufficientPermissionException);
								wcme.setReturnUrl("javascript:window.close()");
								throw wcme;
							}
							// the user may view the form data but not check it out
							formState.state = "permissions";
						}
						// set the reservation id in local and global scope
						adp.setWindowProperty("stepForm.formData.reservationId", reservationId, false);
					} else {
						// check that the user may view the form data
						int permissions = adp.getUserAccess(dataRef.objectStoreName, dataRef.objectId, BaseObject.TYPE_DOCUMENT, true);
						// This is the same mask test as after a failed checkout, so a read-only
						// router still needs view access to the form data.
						if (((permissions & 0x80) != 0x80) || ((permissions & 1) != 1)) {
							WcmException wcme = new WcmException("toolkit.StepFormProcessor.insufficientPermissions", "You do not have access rights to view form data.");
							wcme.setReturnUrl("javascript:window.close()");
							throw wcme;
						}
					}
				}
			}
		}
		super.onStartPage(request, response);
		return (regionRendering);
	}

	/**
	 * Completes the page started with startPage: creates the template and data
	 * sources and maps the form fields.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void finishPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// get form ref from global scope
		if (formRef == null) formRef = (ObjectRef) adp.getWindowProperty("stepForm.formRef");
		// the template source kept went with the form that render dropped: make one for this form
		formState.setFormTemplate(formRef.objectStoreName + "." + formRef.objectId, null);
		// create local template source
		createLocalTemplateSource(formRef.objectStoreName, formRef.objectId);
		// modify template for user interface or document state
		if (modifiers == null) {
			modifiers = ((AbstractForm) formState.getForm()).getParameterFactory().createModifierList();
		}
		// use the form label as the form title
		if (formRef.objectLabel != null) {
			((AbstractForm) formState.getForm()).setTitle(formRef.objectLabel);
		}
		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		// get the form data ref
		if (dataRef == null) dataRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
		// we have form data 
		if (dataRef != null) {
			// create a local data source
			if (getLocalDataSource() == null) createLocalDataSource(dataRef.objectStoreName, dataRef.objectId);
			// map form fields
			doMapFormFields(workflowPolicy, loadEntryTemplate(workflowPolicy.getStepEntryTemplateData(formState.getStepReference())), dataRef.objectStoreName, dataRef.objectId);
		} else {
			ObjectRef entryTemplateDataRef = workflowPolicy.getStepEntryTemplateData(formState.getStepReference());
			if (entryTemplateDataRef != null) {
				doMapFormFields(workflowPolicy, loadEntryTemplate(entryTemplateDataRef));
			}
		}
		// set form state, navigation variables and validate form if necessary 
		doMapFormFields(workflowPolicy);
		// check url parameters for initial data
		checkUrlParametersForInitialData(request, response);
	}

	/**
	 * Creates toolbar buttons based on user interface mode and form state. Executes 
	 * methods of the Base Class FormProcessor. Renders and displays the final form 
	 * in the UI. 
	 * @param outWriter - writer obtained from Servlet
	 * @throws Exception
	 */
	public void render(Writer outWriter) throws Exception  {
		
		super.render(outWriter);
		Form form = formState.getForm();
		
		InlineToolbarSource inlineToolbar = ((AbstractForm) form).getSourceFactory().createInlineToolbarSource();
		ToolbarButton toolbarButton = null;
		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		
		// configure the application buttons for dispatch
		configureApplicationButtons(inlineToolbar);
		
		// Any state other than "normal" or "router" (for example "checkedout" or "permissions")
		// gives a read-only template and no complete or save buttons.
		if (!formState.state.equals("normal") && !formState.state.equals("router")) {
			if (modifiers == null) {
				modifiers = ((AbstractForm) form).getParameterFactory().createModifierList();
			}
			modifiers.modifyTemplateReadOnly(true);
		} else {
			// add the complete button
			toolbarButton = (ToolbarButton) toolbarButtons.get("complete");
			// The "complete" and "close" entries are used without a null check, so toolbarButtons
			// must contain both. The complete button is added even when its display flag is off,
			// while the other buttons are optional and honor display.
			createToolbarButton(inlineToolbar, "complete", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, true, "F_StepComplete");
			// add the save button
			toolbarButton = (ToolbarButton) toolbarButtons.get("save");
			if (toolbarButton != null) {
				if (toolbarButton.display) {
					createToolbarButton(inlineToolbar, "save", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, true, "F_StepSave");
				}
			}
			// apply template modifiers
			if (getRouterReadOnly()) {
				if (modifiers == null) {
					modifiers = ((AbstractForm) form).getParameterFactory().createModifierList();
				}
				modifiers.modifyTemplateReadOnly(true);
			}
		}
					
		// get the form notification
		Notification notify = createFormNotification(form, formState.state);
		// get the form parameters
		HtmlFormParameters parameters = createFormParameters(form, workflowPolicy.getStepFormTemplatePages(formState.stepRef), notify);
		// add the attachments button
		if (addAttachmentsButton(stepElementState)) {
			toolbarButton = (ToolbarButton) toolbarButtons.get("attachments");
			if (toolbarButton != null) {
				if (toolbarButton.display) {
					createToolbarButton(inlineToolbar, "attachments", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
				}
			}
		}
		// add the workflow groups button
		if (addWorkflowGroupsButton(stepElementState)) {
			toolbarButton = (ToolbarButton) toolbarButtons.get("workflowgroups");
			if (toolbarButton != null) {
				if (toolbarButton.display) {
					createToolbarButton(inlineToolbar, "workflowgroups", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
				}
			}
		}
		// add the reassign button
		if (addReassignButton(stepElementState)) {
			toolbarButton = (ToolbarButton) toolbarButtons.get("reassign");
			if (toolbarButton != null) {
				if (toolbarButton.display) {
					createToolbarButton(inlineToolbar, "reassign", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, "F_StepSave");
				}
			}
		}
		// add the move to inbox button
		if (addMoveToInboxButton(stepElementState)) {
			toolbarButton = (ToolbarButton) toolbarButtons.get("movetoinbox");
			if (toolbarButton != null) {
				if (toolbarButton.display) {
					createToolbarButton(inlineToolbar, "movetoinbox", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
				}
			}
		}
		// add the return to sender button
		if (addReturnToSenderButton(stepElementState)) {
			toolbarButton = (ToolbarButton) toolbarButtons.get("returntosender");
			if (toolbarButton != null) {
				if (toolbarButton.display) {
					createToolbarButton(inlineToolbar, "returntosender", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
				}
			}
		}

		// add the close button
		toolbarButton = (ToolbarButton) toolbarButtons.get("close");
		createToolbarButton(inlineToolbar, "close", toolbarButton.label.toString(locale), toolbarButton.tooltip, toolbarButton.icon, toolbarButton.url, false, null);
		// get the stored toolbar location
		String toolbarLocation = workflowPolicy.getStepToolbarLocation(formState.stepRef);
		setToolbarLocation(inlineToolbar, toolbarLocation);
		// give custom forms access to the toolbar and allow them to add more custom buttons /
		((AbstractForm) form).appendCustomToolbarSource(inlineToolbar);
		// render the form
		if (parameters != null){
			((AbstractForm) form).render(parameters);
		} else {
			((AbstractForm) form).render();
		}
		// The form is removed from the form state after rendering, and panelFinish builds a new
		// one from the request.
		notify = null;
		// clear form state
		formState.setForm(null);
	}
	
	protected boolean getRegionRenderingInformation(WorkflowPolicy workflowPolicy, StepRef stepRef) throws Exception {
		boolean renderRegion = false;
		if (workflowPolicy != null){
			// we have a step reference
			String regionType = workflowPolicy.getStepRegionType(stepRef);
			if (regionType != null) {
				if ((regionType.equalsIgnoreCase("default")) || (regionType.equalsIgnoreCase("custom"))) {
					renderRegion = true;
					// The flag is stored only when regions are rendered. getRouterReadOnly treats
					// a missing flag as false.
					formState.setValue("regionRendering", new Boolean(renderRegion));
					Hashtable regions = workflowPolicy.getStepRegionRefs(stepRef);
					if (regions != null) {
						if (regions.size() > 0) {
							RegionRef router = (RegionRef) regions.get(RegionRef.ROUTER);
							if ((router != null) && (router.router != null)){
								if (router.router.readOnly == true){
									formState.state = "router";
								}
							}
						}
					}
				}
			}
		}
		return(renderRegion);
	}
	
	public boolean getRouterReadOnly(){
		boolean routerReadOnly = false;
		// Read-only applies only when region rendering is on and the state is "router". A "router"
		// state set without region rendering is ignored here.
		Boolean rb = (Boolean) formState.getValue("regionRendering");
		if (rb != null) {
			if (rb.booleanValue() == true){
				if (formState.state.equals("router")) routerReadOnly = true;
			}
		}
		return(routerReadOnly);
	}
	
	public PageSize getPageSize() throws Exception {
		PageSize pageSize = null;
		StringBuffer sbFormTemplateKey = new StringBuffer();
		sbFormTemplateKey.append(formRef.objectStoreName);
		sbFormTemplateKey.append(".");
		sbFormTemplateKey.append(formRef.objectId);
		// The template key is "<store>.<id>", for example "OS1" and "123" give "OS1.123". It must
		// match the key built in panelFinish, or the cached template is not found.
		FormTemplate formTemplate = formState.getFormTemplate(sbFormTemplateKey.toString());
		if (formTemplate != null){
			// get the page size for current page of form template
			pageSize = formTemplate.getPageSize();
		}
		return(pageSize);
	}

	/**
	 * Executes panelSave method for Step Form Processor at the end of the panel save event.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {

		super.panelSave(request, response);
	}
	
	/**
	 * Executes panelValidate method for Step Form Processor at the end of the panel save event.
	 * @throws Exception
	 */
	public boolean panelValidate() throws Exception {
		// This returns true whatever the base validation did.
		super.panelValidate();
		return(true);	
	}
	
	/**
	 * Executes panelFinish method for Step Form Processor at the end of the panel save event.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// clear the exceptions array
		exceptions.clear();
		// The exceptions are cleared before the base finish so that only errors from this postback
		// can block the step updates below.
		super.panelFinish(request, response);
		// set form state from global scope if it is missing
		if (formState == null) formState = FormState.getGlobalInstance(adp);
		// get the post back parameters
		PostbackParameters postBackParams;
		// The "params" request parameter carries the postback, and its required "data" entry is
		// the cell tag used to reload the data source.
		postBackParams = new PostbackParameters(request.getParameter("params"));
		String cellTag = postBackParams.getRequiredString("data");
		// get the form object and add to form state
		Form form = FormFactory.createForm(request, response, getController());
		formState.setForm(form);
		// create FormData and add to form state
		FormData formData = new FormData(form);
		// create a data source and reload the data source
		formData.createDataSource(cellTag);
		formState.setFormData(formData);
		// give the form data source to the FormTemplate so we dont have to get it again
		formRef = (ObjectRef) adp.getWindowProperty("stepForm.formRef");
		// The key format must match getPageSize so the same cached FormTemplate is reused.
		StringBuffer sbFormTemplateKey = new StringBuffer();
		sbFormTemplateKey.append(formRef.objectStoreName);
		sbFormTemplateKey.append(".");
		sbFormTemplateKey.append(formRef.objectId);
		FormTemplate formTemplate = formState.getFormTemplate(sbFormTemplateKey.toString());
		formTemplate.setForm(form);
		formTemplate.createTemplateSource(adp.getObjectStoreId(formRef.objectStoreName), formRef.objectId);
		// get the current workflow policy
		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		// override panel save events with config. 
		boolean panelSaveDefault = doMapParametersList(workflowPolicy, formData);
		boolean renderRegion = useRegionRendering(workflowPolicy);
		if (renderRegion == true){
			// With region rendering, the STEP_RESPONSE and STEP_COMMENT postback values are passed
			// as router data before the step's general info is set.
			setRouterData(null, getFormParameter(postBackParams, "STEP_RESPONSE"), getFormParameter(postBackParams, "STEP_COMMENT"));
			edp.setStepElementGeneralInfo(1);
		}
		// The selected response is checked only when doMapParametersList did not handle the panel
		// save itself.
		if (panelSaveDefault == false){
			checkSelectedResponse(renderRegion);
		}
		// Step element parameters are written only if no errors were collected. Data is always
		// written; participant and attachment data are written only when flagged as modified.
		if (exceptions.size() <= 0){
			// set the step element parameters data is default
			edp.setStepElementParameters("data");
			// set the participant parameters if modified last
			Boolean modified = (Boolean) stepElementState.getValue("Groups.modified");
			if (modified != null){
				if (modified.booleanValue()) {
					edp.setStepElementParameters("participant");
					// The flag is reset after writing so the same changes are not applied again on
					// the next save.
					stepElementState.setValue("Groups.modified", new Boolean(false));
				}
			} 
			// set the attachment parameters if modified last
			modified = (Boolean) stepElementState.getValue("Attachments.modified");
			if (modified != null){
				if (modified.booleanValue()){
					edp.setStepElementParameters("attachment");
					stepElementState.setValue("Attachments.modified", new Boolean(false));
				}
			}
		}
		// A read-only router never writes form data properties.
		if (!getRouterReadOnly()) {
			// save the form data 
			WcmEntryTemplate entryTemplate = null;
			// load the entry template
			entryTemplate = loadEntryTemplate(workflowPolicy.getStepEntryTemplateData(formState.getStepReference()));
			// set the properties for the entry template from data source
			if (entryTemplate != null){
				doMapProperties(workflowPolicy, entryTemplate, formData);
			}
			// System properties are set only if mapping the properties raised no errors. The entry
			// template passed here may be null.
			if (exceptions.size() <= 0){
				// set the system properties
				setFormDataSystemProperties(workflowPolicy, entryTemplate, null, null, null);
			}
		}
	}
	
	/**
	 * Completes the workflow step, dispatching or saving the step element first.
	 * @param formRef
	 * @throws Exception
	 */
	public void completeWorkflowStep(ObjectRef formRef) throws Exception {
		// This completes the step with dispatch turned on.
		completeWorkflowStep(formRef, true);
	}

	/**
	 * Executes method to complete the workflow step based upto the value of Boolean dispatch
	 * @param formRef
	 * @param dispatch
	 * @throws Exception
	 */
	public void completeWorkflowStep(ObjectRef formRef, boolean dispatch) throws Exception {
		
		if (dispatch){
			// When dispatching, a form marked saveForm is saved rather than dispatched.
			if (!formState.saveForm) {
				edp.doStepElementDispatch();
			} else {
				edp.doStepElementSave(true);
			}
		}
		// get the workflow policy object
		XMLFormObject policy = formState.getWorkflowPolicy();
		ObjectRef proxyRef = formState.getProxyRef();
		// A proxy is created only when none was found when the policy was resolved. The workflow
		// number is then read from the proxy's "workflowNumber" value.
		if ((proxyRef == null) || (proxyRef.objectId == null)){
			PolicyUtil policyUtil = new PolicyUtil();
			policyUtil.setAuthoringDataProvider(adp);
			policyUtil.setEProcessDataProvider(edp);
			proxyRef = policyUtil.createWorkflowFormProxy(policy.getObjectStoreName(), policy.getObjectId(), getDataStore());
			// set the proxy ref in global scope
			formState.setProxyRef(proxyRef);
		}
		// get the workflow number from the object ref
		String workflowNumber = (String) proxyRef.getValue("workflowNumber");
		// update the system properties of the step form data for all cases
		WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
		if (entryTemplate != null){
			updateFormDataSystemProperties(entryTemplate, workflowNumber, formRef);
		}
		// set the windows property for form ref to null
		adp.setWindowProperty("stepForm.formRef", null, false);
	}

	protected WorkflowPolicy getWorkflowPolicy(HttpServletRequest request, HttpServletResponse response, String sourceDoc, String workflowNumber) throws Exception {
		WorkflowPolicy workflowPolicy = null;
		if (sourceDoc != null) {
			int i = 0;
			// sourceDoc is split on colons: the text before the first colon is skipped, the next
			// three fields are the app id, object store name and object id, and everything after
			// the fourth colon is the policy name. For example, "x:app:OS1:id7:pol" gives app
			// "app", store "OS1", id "id7" and policy "pol". With fewer than four colons, indexOf
			// returns -1 and substring throws.
			i = sourceDoc.indexOf(':', i);
			int j = i + 1;
			i = sourceDoc.indexOf(':', j);
			String wcmAppId = sourceDoc.substring(j, i);
			j = i + 1;
			i = sourceDoc.indexOf(':', j);
			String objectStoreName = sourceDoc.substring(j, i);
			j = i + 1;
			i = sourceDoc.indexOf(':', j);
			String objectId = sourceDoc.substring(j, i);
			String policyName = sourceDoc.substring(i + 1, sourceDoc.length());
			if ((objectStoreName == null) || (objectId == null)) {
				throw new WcmException("toolkit.StepFormProcessor.InvalidWorkflowId", "Invalid workflow definition id ''{0}''", policyName);
			}
			workflowPolicy = getWorkflowPolicyfromProxy(objectStoreName, workflowNumber);
			if (workflowPolicy == null){
				workflowPolicy = getWorkflowPolicyfromQuery(objectStoreName, policyName, workflowNumber);
			}
		}
		return (workflowPolicy);
	}
	
	protected WorkflowPolicy getWorkflowPolicyfromProxy(String objectStoreName, String workflowNumber) throws Exception {

		WorkflowPolicy workflowPolicy = null;
		
		try {

			// create the query string
			StringBuffer sbQuery = new StringBuffer();
			sbQuery.append("<request>\n" + "<objectstores mergeoption='union'>\n");
			sbQuery.append("<objectstore id='");
			sbQuery.append(objectStoreName);
			sbQuery.append("'/>\n");
			sbQuery.append("</objectstores>\n");
			sbQuery.append("<querystatement>");
			sbQuery.append("select OIID, Id, ObjectType, FormPolicyLaunchedWorkflowNumber, FormPolicy");
			sbQuery.append(" from customobject c where IsClass(c, FormProxy) and FormPolicyLaunchedWorkflowNumber = ");
			// Single quotes are doubled so the workflow number stays a single literal in the
			// query. A null number becomes the text "null".
			sbQuery.append("'").append(String.valueOf(workflowNumber).replace("'", "''")).append("'");
			sbQuery.append("</querystatement>\n");
			sbQuery.append("<options maxrecords='1000' cursorlocation='client' objectasid='true' />\n");
			sbQuery.append("</request>");
			
			Document xmlResultset = sdp.executeSearch(sbQuery.toString());
			WcmXSLUtil wcmXSL = new WcmXSLUtil(locale);
			wcmXSL.setXML(xmlResultset);
			StringBuffer sbXSLPath = new StringBuffer();
			sbXSLPath.append(getDataStore().getValue("global.baseLocalPath"));
			// Nothing is inserted after global.baseLocalPath, so that value must end with a path
			// separator.
			sbXSLPath.append("WEB-INF").append(File.separator);
			sbXSLPath.append("xsl").append(File.separator);
			sbXSLPath.append("include").append(File.separator);
			sbXSLPath.append("WcmAdoTransform.xsl");
			wcmXSL.setXSL(sbXSLPath.toString());
			wcmXSL.setXSLParameter("objectStore", objectStoreName);
			Document xmlDom = wcmXSL.transformToDom();
			Element rootNode = xmlDom.getDocumentElement();
			Element aliasNode = xmlDom.createElement("ns");
			aliasNode.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
			Node customObjectNode = WcmXPathUtil.getNode(rootNode, "wcm:objectset/wcm:customobject", aliasNode);
			if (customObjectNode != null) {
				Node valueNodeRef = WcmXPathUtil.getNode(customObjectNode, "wcm:properties/wcm:property[wcm:symname='FormPolicy']/wcm:value", aliasNode);
				if (valueNodeRef != null) {
					// The policy id is the text of the value node's first child. When a proxy is
					// found, its id and the workflow number are stored as the proxy ref, which
					// completeWorkflowStep later reads.
					String policyId = valueNodeRef.getFirstChild().getNodeValue();
					// get policy
					workflowPolicy = new WorkflowPolicy();
					workflowPolicy.setAuthoringDataProvider(adp);
					workflowPolicy.doLoadFromId(objectStoreName, policyId);
				}
				valueNodeRef = WcmXPathUtil.getNode(customObjectNode, "wcm:id", aliasNode);
				if (valueNodeRef != null) {
					String docId = valueNodeRef.getFirstChild().getNodeValue();
					// get proxy
					ObjectRef proxyRef = new ObjectRef(objectStoreName, docId, null, null, "customobject");
					proxyRef.setValue("workflowNumber", workflowNumber);
					formState.setProxyRef(proxyRef);
				}
			}

		} catch (Exception queryException) {
			// errors are ignored; the caller falls back to the policy query
		}
		return (workflowPolicy);
	}

	protected WorkflowPolicy getWorkflowPolicyfromQuery(String objectStoreName, String policyName, String workflowNumber) throws Exception {
		// get the policy object ref
		WorkflowPolicy workflowPolicy = null;
		ObjectRef policyRef = FormQuery.getWorkflowPolicyfromQuery(getDataStore(), objectStoreName, policyName, workflowNumber);
		if (policyRef != null) {
			workflowPolicy = new WorkflowPolicy();
			workflowPolicy.setAuthoringDataProvider(adp);
			workflowPolicy.doLoadFromId(objectStoreName, policyRef.objectId);
		}
		return(workflowPolicy);
	}

	protected ObjectRef getFormData(String objectStoreName, String parentObjectId, StepRef stepRef, String workflowNumber) throws Exception {
		ObjectRef formDataRefObjectRef = FormQuery.getFormData(getDataStore(), objectStoreName, parentObjectId, stepRef, workflowNumber);
		return(formDataRefObjectRef);
	}
	
	private boolean addReassignButton(WcmStepElementState stepState) throws Exception {
		// get the step element
		VWStepElement stepElement = stepState.getVWStepElement();	
		return(stepElement.getCanReassign());
	}

	private boolean addMoveToInboxButton(WcmStepElementState stepState) throws Exception {
		// get the step element xml
		Document stepElementXML = stepState.getStepElementXML();
		// get the element for step and participant information
		Element stepElement = ((Element) edp.getStepElementNode(stepElementXML));
		// check the queue type
		String queueType = stepElement.getAttribute("QueueType");
		if (queueType != null) {
			// The move-to-inbox button is offered only for steps in a process-type queue.
			if (WcmString.compare(queueType, WcmEProcessDataProvider.QUEUE_TYPE_PROCESS) == 0){
				return(true);
			}
		}
		return(false);
	}

	private boolean addReturnToSenderButton(WcmStepElementState stepState) throws Exception {
		// get the step element
		VWStepElement stepElement = stepState.getVWStepElement();	
		return(stepElement.getCanReturnToSource());
	}
}
