package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.GlobalEventModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.AttachmentRef;
import com.fentanix.wcm.toolkit.server.util.form.CommandRef;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttachmentSettings extends WcmWorkplaceLayoutModule {

	/* References to some of the modules used in this ui. */
	protected WcmController controller;
	/* Data Providers */
	private WcmAuthoringDataProvider authoringDataProvider = null;
	private WorkflowUtil workflowUtil = null;
	private FormState formState = null;
	/* Class Properties */
	static final private String formName = "AttachmentSettings";
	static final private WcmString wsPageTitle = new WcmString("server.AttachmentSettings.title", "Attachments - Settings");
	static final private WcmString wsContinueText = new WcmString("server.AttachmentSettings.continue", "To proceed with changes, click {0}Continue{1}");
	static final private WcmString wsCloseText = new WcmString("server.AttachmentSettings.close", "To exit Display Properties, click {0}Close{1}");
	static final private WcmString wsSelectEntryTemplate= new WcmString("server.AttachmentSettings.selectEntryTemplate", "Select Entry Template");
	static final private WcmString wsStepName= new WcmString("server.AttachmentSettings.StepName", "Step Name");
	static final private WcmString wsAvailableOn = new WcmString("server.AttachmentSettings.AvailableOn", "Attachment is only available on step(s): ");
	/* Fields */
	private String stepId;
	private String sheetName;
	private String stepName;
	private String refreshUrl;
	private String returnUrl;
	/* Modules */
	private PathView stepView;
	private WcmJSPModule jspModule = null;
	private WcmTextLinksBar textLinksBar = null;

	public void initialize() throws Exception {
		this.controller = getController();

		subscribeGlobalEvent("BannerClose");

		// Query DataProviders.
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		formState = FormState.getInstance(authoringDataProvider);

		// Read the parameters.
		stepName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("stepName"));
		refreshUrl = controller.getPageParameter("refreshUrl");
		stepId = controller.getPageParameter("stepId");
		sheetName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("sheetName"));

		// Set or get the values on the class property.
		if (stepName != null)
			setClassProperty("stepName", stepName, false);
		else
			stepName = (String)getClassProperty("stepName");
		// A page parameter, when present, overwrites the stored class property. When it is absent,
		// the stored value is used, so these values survive requests that do not resend them.
		if (stepId != null)
			setClassProperty("stepId", stepId, false);
		else
			stepId = (String)getClassProperty("stepId");
		if (sheetName != null)
			setClassProperty("sheetName", sheetName, false);
		else
			sheetName = (String)getClassProperty("sheetName");
		if (refreshUrl != null)
			setClassProperty("refreshUrl", refreshUrl, false);
		else
			refreshUrl = (String)getClassProperty("refreshUrl");

		setOperationTitle(wsPageTitle);
		setMode(OPERATION_MODE);

		// The step path view is shown only for a non-empty step name. It lists every selected step
		// joined by ", ", for example "Review, Approve". When the form state has no step
		// references, it falls back to the passed step name.
		if (stepName != null && stepName.length() > 0){
			// Add module for the path view.
			stepView = new PathView();
			stepView.setTitle(wsStepName);
			addModule(stepView, "stepView");

			String stepString = null;
			ArrayList stepRefsList = formState.getStepReferences();
			int numSteps = stepRefsList.size();
			if (numSteps > 0){
				for (int i = 0; i < numSteps; i++){
					StepRef sRef = (StepRef)stepRefsList.get(i);
					if (stepString == null)
						stepString = ((StepRef)stepRefsList.get(i)).stepName;
					else
						stepString = stepString+", "+sRef.stepName;
				}
			}else // Just take the string from the property.
				stepString = stepName;

			WcmAnchor stepAnchor = new WcmAnchor((String)null, stepString);		
			// The anchor has no link and is disabled, so the step list is display only.
			stepAnchor.setDisabled(true);
			((WcmAnchorList)stepView).addAnchor(stepAnchor);
		}

		// Add module for jsp.
		jspModule = new WcmJSPModule();
		jspModule.setJSP("apps/form/AttachmentSettingsJSP.jsp");
		addModule(jspModule, "jspModule");

		textLinksBar = new WcmTextLinksBar();
		textLinksBar.addItem(wsContinueText.toString(locale), getFormSubmitUrl(null, "Continue", null));
		// Close goes through onClose to onFinish and never calls writeDataToWorkflowPolicy, so
		// edits are not written. Continue writes them first.
		textLinksBar.addItem(wsCloseText.toString(locale), getEventUrl("Close"));
		addModule(textLinksBar, "textLinksBar");

		// Suppress the banner image.
		((BannerBar)bannerModule).setRenderImage(false);
		bannerModule.setVisibleLinks(true, false, false, false, true);
		footerLinksBarModule.setHideLeftAnchors(true);

		super.initialize();
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ArrayList stepRefsList = (ArrayList)getClassProperty("stepReferences");

		// WorkflowUtil is created before the tables are assembled, because assembleDataHashtables
		// uses it to generate missing step attachments.
		if (workflowUtil == null){
			workflowUtil = new WorkflowUtil();
			workflowUtil.setAuthoringDataProvider(authoringDataProvider);
		}

		// Regenerate the tables for data if any are empty due to page navigation.
		// We only regenerate if the step references list array is null.
		if (stepRefsList == null)
			assembleDataHashtables();

		super.onStartPage(request, response);
	}

	/**
	 * This method builds the hashtable of information about the step Ref, numerical Attachment Index with key of step Id,
	 * and the attachment reference.
	 * @throws Exception
	 */
	private void assembleDataHashtables() throws Exception {
		Hashtable stepAttachmentsTable;
		Hashtable displayedStepAttachmentTable;
		Hashtable attachmentStepsTable;

		ArrayList stepRefsList = formState.getStepReferences();
		// With no selected steps, a single reference is built from the stored sheet name, step
		// name and step id, so the tables always cover at least one step.
		if (stepRefsList.size() == 0) // Create a step Ref for the selected step.
			stepRefsList.add(new StepRef(getSheetName(), getStepName(), getStepId()));
		
		setClassProperty("stepReferences", stepRefsList);

		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		WorkflowPolicy wPolicy = formState.getWorkflowPolicy();

		stepAttachmentsTable = (Hashtable)getClassProperty("stepAttachmentsTable");
		if (stepAttachmentsTable == null)
			stepAttachmentsTable = new Hashtable();

		// Stores <Attachment Name, ArrayList<StepReferences> >.
		attachmentStepsTable = (Hashtable)getClassProperty("attachmentStepsTable");
		if (attachmentStepsTable == null){
			attachmentStepsTable = new Hashtable();
		}

		// Stores attachment name with a StepReference that represents the attachment.
		// This is tracked to handle case where selected steps have attachments of the same name that represent different ones.
		displayedStepAttachmentTable = (Hashtable)getClassProperty("displayedStepAttachmentTable");
		if (displayedStepAttachmentTable == null){
			displayedStepAttachmentTable = new Hashtable();
		}
		int size = stepRefsList.size();

		for (int i = 0; i < size; i++){
			StepRef stepRef = (StepRef)stepRefsList.get(i);
			ArrayList attachmentsList = wPolicy.getStepAttachmentRefList(stepRef);

			// If attachment list was not generated yet, generate it from the attachments from workflow.
			if (attachmentsList.size() == 0){
				workflowUtil.processStepAttachments(wPolicy, stepRef.sheetName, stepRef.stepId, stepRef.stepName);
				attachmentsList = wPolicy.getStepAttachmentRefList(stepRef);
			}

			// Entries are keyed by step id, so two references with the same id leave only the last
			// list.
			stepAttachmentsTable.put(stepRef.stepId, attachmentsList);

			// Add the attachment to the table of utilized attachment names, each with a particular StepRef.
			int attCount = attachmentsList.size();
			for (int j = 0; j < attCount; j++){
				AttachmentRef attRef = (AttachmentRef)attachmentsList.get(j);
				// The first instance of the attachment name will represent which step the attachment is going to be the displayed attachment for.
				if (!displayedStepAttachmentTable.containsKey(attRef.attachmentName))
					displayedStepAttachmentTable.put(attRef.attachmentName, stepRef); 
				ArrayList attachmentStepsList = (ArrayList)attachmentStepsTable.get(attRef.attachmentName);
				if (attachmentStepsList == null)
					attachmentStepsList = new ArrayList();
				// Every step is appended under each attachment name it holds. Example: step A has
				// X and Y, step B has X. Then X maps to [A, B], Y maps to [A], and both names are
				// displayed from A.
				attachmentStepsList.add(stepRef);
				attachmentStepsTable.put(attRef.attachmentName, attachmentStepsList);
			}

			// Store this hashtable at class property scope because it is modified and should be persisted.
			setClassProperty("attachmentStepsTable", attachmentStepsTable);
		}
		// Store the tables in a class property scope.
		setClassProperty("displayedStepAttachmentTable", displayedStepAttachmentTable);
		setClassProperty("stepAttachmentsTable", stepAttachmentsTable);

		// Create the linetItems elements from the data.
		createLineItems();
	}

	/**
	 * This method creates an array of LineItems for display in the jsp, from the collected attachment information.
	 * @throws Exception
	 */
	private void createLineItems() throws Exception{
		Hashtable attachmentStepsTable = (Hashtable)getClassProperty("attachmentStepsTable");
		Hashtable displayedStepAttachmentTable = (Hashtable)getClassProperty("displayedStepAttachmentTable");
		WorkflowPolicy wPolicy = formState.getWorkflowPolicy();

		// There is one row per distinct attachment name. Sorting the names gives a stable
		// alphabetical order, since Hashtable iteration order is unspecified.
		LineItem[] lineItems = new LineItem[attachmentStepsTable.size()];
		int i = 0;
		// Create an array of LinItem objects, each representing one line of the UI table.
		ArrayList attKeyList = new ArrayList(attachmentStepsTable.keySet());
		Collections.sort(attKeyList);
		Iterator it = attKeyList.iterator();
		while (it.hasNext()){
			String attachmentName = (String)it.next();
			LineItem li = new LineItem();
			ArrayList __stepList = (ArrayList)attachmentStepsTable.get(attachmentName);
			li.setStepRefs(__stepList);

			li.setAttachmentName(attachmentName);

			// Obtain the stepRef from the table for the particular attachment.
			// The reason for this is that it might be a different step that bound it.
			StepRef sRef = (StepRef)displayedStepAttachmentTable.get(attachmentName);

			// Alias, array flag, expanded flag, template and commands for the row are all read
			// from the displaying step only. Same-named attachments on other steps are not
			// consulted here.
			AttachmentRef aRef = wPolicy.getStepAttachmentRef(sRef, attachmentName);

			li.setAttachmentAlias(aRef.attachmentAlias);

			ObjectRef otRef = wPolicy.getStepAttachmentEntryTemplateData(sRef, aRef);
			// This sets the template without raising templateChanged, so a template loaded for
			// display is not written back on Continue unless it is changed afterwards.
			li.initializeEntryTemplateRef(otRef);
			li.setIsArray(aRef.attachmentIsArray);
			ArrayList commandsList = wPolicy.getStepAttachmentCommandList(sRef, aRef.attachmentName);
			li.setCommands(commandsList);
			// Only the exact lowercase string "true" marks the attachment as expanded.
			li.setExpanded(aRef.attachmentExpanded.equals("true"));

			lineItems[i++] = li;
		}

		setClassProperty("lineItems", lineItems);

		// Now assemble the warning strings for each line item.
		assembleWarningStrings();
	}

	/**
	 * This method assembles the strings per lineItem and sets then of each lineItem, so that if an attachment does not exist on a particular step, it will be displayed.
	 * @throws Exception
	 */
	private void assembleWarningStrings() throws Exception{
		LineItem[] lineItems = (LineItem[])getClassProperty("lineItems");
		String approvedStepString = null;
		ArrayList stepRefsList = (ArrayList)getClassProperty("stepReferences");
		for (int i=0; i < lineItems.length; i++){
			LineItem lineItem = lineItems[i];

			StepRef[] __stepRefs = lineItem.getStepRefs();
			// If there is a mismatch in the number of steps the attachment is available on versus the step references, we need to inform the user.
			if (__stepRefs.length < stepRefsList.size()){
				for (int k=0; k < __stepRefs.length; k++){
					StepRef sRef = __stepRefs[k];
					if (k == 0)
						approvedStepString = wsAvailableOn.toString(locale)+sRef.stepName;
					else
						approvedStepString += ", "+sRef.stepName;
				}
				lineItem.setWarning(approvedStepString);
			}
		}
	}

	/**
	 * This method opens a popup for selecting the Entry Template to be used for adding a new attachment of the selected type.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onAssignEntryTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String attachmentName = request.getParameter("attachmentName");
		// The row is kept in the form state so the popup's SelectObject event, handled by
		// onSelectObject, knows which row to update.
		formState.setValue("selectedLineItem", getLineItemByAttachmentName(attachmentName));
		WcmURLBuilder urlb = new WcmURLBuilder(getBasePath()+"/operations/SelectEntryTemplate.jsp");
		urlb.addParameter("path", wsSelectEntryTemplate.toString(locale), true);
		urlb.addParameter("showSelectReleased", "false");
		urlb.addParameter("showSelectCurrent", "false");
		urlb.addParameter("showSelectFromVersions", "true");
		// The popup reports its selection back to this module through the SelectObject event,
		// using the current base URL encoded with the window id.
		urlb.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, getBaseUrl())));
		urlb.addParameter("selectEventTarget", getName());
		urlb.addParameter("selectEventName", "SelectObject");
		urlb.addParameter("windowIdMode", "CREATE_POPUP");
		urlb.addParameter("entryTemplateTypes", "documentFolderCustom");

		getController().openPopup(urlb.toString(), "Select_Object", 800, 500, true);
	}

	public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String id = request.getParameter("id");
		String vsId = request.getParameter("vsId");
		String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		String majorVers = request.getParameter("majorVersion");
		String minorVers = request.getParameter("minorVersion");
		String osn = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));

		ObjectRef objRef = new ObjectRef(osn, id, vsId, label, "document");
		objRef.setValue("majorvernum", majorVers);
		objRef.setValue("minorvernum", minorVers);

		// Obtain the item that is being edited.
		LineItem li = (LineItem)formState.getValue("selectedLineItem");
		// Write the collected information on the line item.
		writeAttachmentTemplateDataToLineItem(li.getAttachmentName(), objRef);

		// After the selection is stored, the popup is closed through WcmCloseWindow.jsp, with the
		// settings page for the current window id as its refreshUrl.
		WcmURLBuilder urlb1 = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath()+"/properties/AttachmentSettings.jsp"));

		WcmURLBuilder urlb = new WcmURLBuilder(getBasePath()+"/WcmCloseWindow.jsp");
		urlb.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(urlb1.toString()));
		getController().sendRedirect(urlb.toString());
	}

	public void onRemoveEntryTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String attachmentName = request.getParameter("attachmentName");
		formState.setValue("selectedLineItem", getLineItemByAttachmentName(attachmentName));
		// Passing null clears the template but still marks it as changed, so Continue writes null
		// to every step sharing this name.
		writeAttachmentTemplateDataToLineItem(attachmentName, null);
	}

	public void onConfigureCommands(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String attachmentName = request.getParameter("attachmentName");
		formState.setValue("selectedLineItem", getLineItemByAttachmentName(attachmentName));
		WcmURLBuilder urlb = new WcmURLBuilder(getBasePath()+"/properties/AttachmentCommands.jsp");
		urlb.addParameter("path", "Title", true);
		urlb.addParameter("windowIdMode", "CREATE_POPUP");
		urlb.addParameter("stepId", request.getParameter("stepId"));
		urlb.addParameter("stepName", request.getParameter("stepName"));
		urlb.addParameter("sheetName", request.getParameter("sheetName"));
		urlb.addParameter("attachmentName", request.getParameter("attachmentName"));
		// The commands popup is given this page's URL as its refresh target.
		urlb.addParameter("refreshUrl", URLEncoder.encode(getPageUrl(null, null)));

		getController().openPopup(urlb.toString(), "Configure_Commands", 800, 500, true);
	}

	public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception{
		onFinish(request, response);
	}

	public void onBannerClose(GlobalEvent globalEvent) throws Exception
	{
		onClose(globalEvent.request, globalEvent.response);
		// The module is deactivated after closing when the banner's close is used.
		setActive(false);
	}

	public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The modified flag is raised on every Continue, whether or not any row was changed.
		setIsModified(true);
		writeDataToWorkflowPolicy();
		returnUrl = (String)getClassProperty("returnUrl");
		if (returnUrl != null)
			getController().sendRedirect(returnUrl);
		else
			onFinish(request, response);
	}

	public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Clearing these properties makes the next opening rebuild everything, because onStartPage
		// rebuilds only when stepReferences is null. stepId and sheetName are not cleared, so a
		// later opening without those parameters reuses them.
		cleanup();
		formState.setForm(null);
		setClassProperty("stepName", null);
		setClassProperty("refreshUrl", null);
		setClassProperty("stepReferences", null);
		setClassProperty("displayedAttachmentsRefsList", null);
		setClassProperty("attachmentStepsTable", null);
		setClassProperty("displayedStepAttachmentTable", null);
		setClassProperty("stepAttachmentsTable", null);
		setClassProperty("lineItems", null);

		// With a refresh URL, the window is closed by redirecting through WcmCloseWindow.jsp and
		// passing that URL on. Without one, the controller closes the window directly.
		if (refreshUrl != null){
			WcmURLBuilder urlb = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath()+"/WcmCloseWindow.jsp"));
			urlb.addParameter("refreshUrl", URLEncoder.encode(refreshUrl));
			response.sendRedirect(urlb.toString());	
		}else
			getController().closeWindow();
	}

	/**
	 * This method sets the value for the object reference for the line item.
	 * @param attachmentName
	 * @param objRef - the object reference.
	 * @throws Exception
	 */
	private void writeAttachmentTemplateDataToLineItem(String attachmentName, ObjectRef objRef) throws Exception{
		LineItem[] lineItems = (LineItem[])getClassProperty("lineItems");
		LineItem li = null;
		for (int i=0; i < lineItems.length; i++){
			li = lineItems[i];
			if (li.getAttachmentName().equals(attachmentName))
				break;
		}
		if (li == null)
			return;

		li.setEntryTemplateRef(objRef);
		setClassProperty("lineItems", lineItems);	
	}

	private void writeDataToWorkflowPolicy() throws Exception{
		WorkflowPolicy wPolicy = formState.getWorkflowPolicy();
		LineItem[] lineItems = (LineItem[])getClassProperty("lineItems");
		for (int i=0; i < lineItems.length; i++){
			LineItem lineItem = lineItems[i];
			String attachmentName = lineItem.getAttachmentName();
			// If the templte data is modified, we want to update all the attachments that match this name.
			if (lineItem.getTemplateSet()){
				ObjectRef objRef = lineItem.getEntryTemplateRef();
				StepRef[] stepRefs = lineItem.getStepRefs();
				for (int j=0; j < stepRefs.length; j++){
					StepRef tempStepRef = stepRefs[j];
					wPolicy.setStepAttachmentEntryTemplateData(tempStepRef, attachmentName, objRef);
				}
			}
			// If the commands are modified, we want to update all the attachments that match this name.
			if (lineItem.getCommandsModified()){
				ArrayList commandList = lineItem.getCommands();
				StepRef[] stepRefs = lineItem.getStepRefs();
				for (int j=0 ; j < stepRefs.length; j++){
					StepRef tempStepRef = stepRefs[j];
					// The step's existing commands for this name are removed first, so the row's
					// list replaces them rather than adding to them. An empty list leaves the step
					// with no commands and skips setStepAttachmentData.
					wPolicy.removeStepAttachmentCommands(tempStepRef, attachmentName);
					for (int k=0; k < commandList.size(); k++){
						CommandRef cmdRef = (CommandRef)commandList.get(k);
						String isExpanded = "false";
						if (lineItem.getExpanded())
							isExpanded = "true";
						String isArray = "false";
						if (lineItem.getIsArray())
							isArray = "true";
						// The attachment reference is rebuilt for each command, with the array and
						// expanded flags turned back into the strings "true" and "false".
						AttachmentRef aRef = new AttachmentRef(lineItem.getAttachmentName(), lineItem.getAttachmentAlias(), isArray, isExpanded);
						wPolicy.setStepAttachmentData(tempStepRef, lineItem.getAttachmentName(), lineItem.getIsArray(), lineItem.getAttachmentAlias(), lineItem.getExpanded());
						wPolicy.setStepAttachmentCommandData(tempStepRef, aRef, cmdRef);
					}
				}
			}
		}
	}

	// GETTERS & SETTERS

	/**
	 * Method to set the isModified boolean true/false on the FormState object.
	 * @param isModified
	 * @throws Exception
	 */
	public void setIsModified(boolean isModified) throws Exception{
		// The flag is stored in the form state under "Attachments.modified" as a Boolean.
		formState.setValue("Attachments.modified", new Boolean(isModified));
	}

	// ----------------------------------------------

	public String getSheetName() throws Exception{
		return (String)getClassProperty("sheetName");
	}

	// ----------------------------------------------

	public String getFormName(){
		return formName;
	}

	// ----------------------------------------------

	public String getStepName() throws Exception{
		return (String)getClassProperty("stepName");
	}

	// ----------------------------------------------

	public String getStepId() throws Exception{
		return (String)getClassProperty("stepId");
	}

	// ----------------------------------------------

	public ArrayList getAttachments() throws Exception{
		// The list is built once and cached in a class property until onFinish clears it. Its
		// order follows Hashtable iteration, not the sorted order of the line items.
		ArrayList displayedAttachmentsRefsList = (ArrayList)getClassProperty("displayedAttachmentsRefsList");
		WorkflowPolicy wPolicy = formState.getWorkflowPolicy();
		if (displayedAttachmentsRefsList == null){
			displayedAttachmentsRefsList = new ArrayList();
			Hashtable displayedStepAttachmentsTable = (Hashtable)getClassProperty("displayedStepAttachmentTable");

			Set keySet = displayedStepAttachmentsTable.keySet(); 
			Iterator it = keySet.iterator();
			while (it.hasNext()){
				String attachmentName = (String)it.next();
				StepRef sRef = (StepRef)displayedStepAttachmentsTable.get(attachmentName);
				displayedAttachmentsRefsList.add(wPolicy.getStepAttachmentRef(sRef, attachmentName));
			}
			setClassProperty("displayedAttachmentsRefsList", displayedAttachmentsRefsList);
			return displayedAttachmentsRefsList;
		}else{
			return displayedAttachmentsRefsList;
		}
	}

	public StepRef getDisplayedAttachmentStepRef(LineItem lineItem) throws Exception{
		Hashtable displayedStepAttachmentsTable = (Hashtable)getClassProperty("displayedStepAttachmentTable");
		StepRef sRef = (StepRef)displayedStepAttachmentsTable.get(lineItem.getAttachmentName());
		return sRef;
	}

	// ----------------------------------------------

	public LineItem[] getLineItems() throws Exception{
		// Never returns null. An empty array is stored when no rows have been built yet.
		if ((LineItem[])getClassProperty("lineItems") == null)
			setClassProperty("lineItems", new LineItem[0]);

		return (LineItem[])getClassProperty("lineItems");
	}

	/**
	 * This method returns the lineItem object for the supplied attachment name.
	 * @param attachmentName
	 * @return
	 * @throws Exception
	 */
	public LineItem getLineItemByAttachmentName(String attachmentName) throws Exception{
		LineItem[] lineItems = getLineItems();
		LineItem li = null;
		for (int i=0; i < lineItems.length; i++){
			li = lineItems[i];
			if (li.getAttachmentName().equals(attachmentName))
				break;
		}
		return li;
	}

	/**
	 * This class defines an object that is kept information for one line of item we display in the list.
	 *
	 */
	public class LineItem{

		String attachmentName;
		String attachmentAlias;
		ObjectRef entryTemplateRef;
		boolean isArray;
		/**
		 * templateChanged and commandsModifed start false and decide whether
		 * writeDataToWorkflowPolicy writes this row at all.
		 */
		boolean templateChanged = false;
		StepRef[] steps;
		ArrayList commands;
		boolean expanded;
		boolean commandsModifed = false;
		
		String warningText = null;

		/**
		 * This method saves the attachment name.
		 * @param attachmentName
		 */
		public void setAttachmentName(String attachmentName){
			this.attachmentName = attachmentName;
		}

		/**
		 * This method returns the attachmentName.
		 * @return
		 */
		public String getAttachmentName(){
			return attachmentName;
		}

		// -----------------------------------------------

		/**
		 * This method saves the alias.
		 * @param attachmentAlias
		 */
		public void setAttachmentAlias(String attachmentAlias){
			this.attachmentAlias = attachmentAlias;
		}

		/**
		 * This method returns the alias.
		 * @return
		 */
		public String getAttachmentAlias(){
			return attachmentAlias;
		}

		// -----------------------------------------------

		/**
		 * This method saves the ObjectRef.
		 * @param otRef
		 */
		public void initializeEntryTemplateRef(ObjectRef otRef){
			entryTemplateRef = otRef;
		}

		/**
		 * This method saves the ObjectRef.
		 * @param otRef
		 */
		public void setEntryTemplateRef(ObjectRef otRef){
			entryTemplateRef = otRef;
			// Unlike initializeEntryTemplateRef, this marks the template as changed, which makes
			// writeDataToWorkflowPolicy push it to every step of the row.
			templateChanged = true;
		}

		/**
		 * This method returns the ObjectRef.
		 * @return
		 */
		public ObjectRef getEntryTemplateRef(){
			return entryTemplateRef;
		}

		// -----------------------------------------------

		/**
		 * This method saves an array of all stepRefs for the attachment.
		 * @param stepArrayList
		 */
		public void setStepRefs(ArrayList stepArrayList){
			// The steps are copied into a new array, so later changes to the passed list do not
			// reach this row.
			steps = new StepRef[stepArrayList.size()];
			stepArrayList.toArray(steps);
		}

		/**
		 * This method returns an array of the step references.
		 * @return
		 */
		public StepRef[] getStepRefs(){
			return steps;
		}

		// -----------------------------------------------

		public void setIsArray(String isArray){
			// Only the exact string "true" sets the flag. A null argument throws
			// NullPointerException.
			if (isArray.equals("true"))
				this.isArray = true;
			else
				this.isArray = false;
		}

		/**
		 * This method returns if the attachment is array or not.
		 * @return.
		 */
		public boolean getIsArray(){
			return isArray;
		}

		// -----------------------------------------------

		/**
		 * This method returns if the template was modified.
		 * @return
		 */
		public boolean getTemplateSet(){
			return templateChanged;
		}

		// -----------------------------------------------

		/**
		 * This method saves the commands.
		 * @param commands
		 */
		public void setCommands(ArrayList commands){
			this.commands = commands;
		}

		/**
		 * This method returns the commands associated with this attachment.
		 * @return
		 */
		public ArrayList getCommands(){
			return commands;
		}

		// -----------------------------------------------

		/**
		 * This method sets if the attachment has always expand property.
		 * @param expanded
		 */
		public void setExpanded(boolean expanded){
			this.expanded = expanded;
		}

		/**
		 * This method returns if the attachment has always expand property.
		 * @return
		 */
		public boolean getExpanded(){
			return expanded;
		}

		// -----------------------------------------------

		/**
		 * This method sets the commandsModified flag.
		 * @param isModified
		 */
		public void setCommandsModified(boolean isModified){
			commandsModifed = isModified;
		}

		/**
		 * This method returns the commandsModified flag.
		 * @return
		 */
		public boolean getCommandsModified(){
			// Commands are written to the policy on Continue only when this flag has been set by
			// the caller.
			return commandsModifed;
		}

		// -----------------------------------------------

		/**
		 * This method sets the warning text.
		 * @param warnString
		 */
		public void setWarning(String warnString){
			warningText = warnString;
		}
		
		/**
		 * This method returns the warning text.
		 * @return
		 */
		public String getWarning(){
			return warningText;
		}
	}
}
