/*
 * Builds the confirmation page shown after an add, check in, launch, search, link, declare or
 * classify operation, and handles the follow-up links on that page. On a startWizard request,
 * initialize copies the request parameters into module properties on the authoring data provider,
 * reads them back into fields, and picks a prompt from the mode bit flags. At render time
 * configureSummary fills the summary bar and then addLinksBar builds the links, before the base
 * layout draws. The onOK, onLaunch, onAddToWeb and onDeclareAsRecord handlers redirect onward,
 * answer an integration client, or close the window. cleanup clears the stored module properties.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.ui.WcmSummaryModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAddToWebUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Presents a confirmation page to the user after an operation such as add, check in,
 * launch, search, link or declare record, with follow-up links for the next steps.
 */
public class WcmConfirmOperation extends WcmWorkplaceLayoutModule {

    /**
     * Used only by getDeclareAsRecordURL, to trace the entry template's check in instruction.
     */
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmConfirmOperation.class);

	
	// mode bit flags
	public static final int MODE_ADD = 0x01; //1
	/**
	 * Each mode is a single bit, so one confirmation mode can combine several by OR. For example,
	 * add plus declare record is 0x01 | 0x100 = 257. The code tests each bit with (mode & X) == X.
	 */
	public static final int MODE_CHECKIN = 0x02; //2
	public static final int MODE_LAUNCH = 0x04; //4
	public static final int MODE_SEARCH = 0x08; //8
	public static final int MODE_ET_ADD = 0x10; //16
	public static final int MODE_ET_CHECKIN = 0x20; //32
	public static final int MODE_RT_ADD = 0x40; //64
	public static final int MODE_RT_CHECKIN = 0x80; //128
	public static final int MODE_DECLARERECORD = 0x100; //256
	public static final int MODE_FORM_ADD = 0x200; //512
	public static final int MODE_CFW = 0x400; //1024
	public static final int MODE_LINK = 0x800; //2048
	public static final int MODE_CLASSIFYRECORD = 0x1000; //4096

	// titles and other labels
	protected static final WcmString wsTitle = new WcmString("server.WcmConfirmOperation.title", "Confirmation");
	protected static final WcmString wsAddTitle = new WcmString("server.WcmConfirmOperation.addTitle", "Add Confirmation");
	protected static final WcmString wsCheckinTitle = new WcmString("server.WcmConfirmOperation.checkinTitle", "Check In Confirmation");
	protected static final WcmString wsLaunchTitle = new WcmString("server.WcmConfirmOperation.launchTitle", "Launch Confirmation");
	protected static final WcmString wsSearchTitle = new WcmString("server.WcmConfirmOperation.searchTitle", "Search Confirmation");
	protected static final WcmString wsDeclareTitle = new WcmString("server.WcmConfirmOperation.declareTitle", "Declare Record Confirmation");

	/**
	 * The {0} in these class labels is filled in configureSummary with the configured Class label
	 * for the locale. For a document, the row reads Document followed by that label.
	 */
	protected static final WcmString wsDocClassLabel = new WcmString("server.WcmConfirmOperation.docClassLabel", "Document {0}");
	protected static final WcmString wsFolderClassLabel = new WcmString("server.WcmConfirmOperation.fldClassLabel", "Folder {0}");
	protected static final WcmString wsLinkClassLabel = new WcmString("server.WcmConfirmOperation.linkClassLabel", "Link {0}");
	protected static final WcmString wsCustomClassLabel = new WcmString("server.WcmConfirmOperation.customClassLabel", "Custom Object {0}");
	protected static final WcmString wsRecordClassLabel = new WcmString("server.WcmConfirmOperation.recordClassLabel", "Record {0}");
	protected static final WcmString wsFolderLabel = new WcmString("server.WcmConfirmOperation.folderLabel", "Folder");
	protected static final WcmString wsParentFolderLabel = new WcmString("server.WcmConfirmOperation.parentFolderLabel", "Parent Folder");
	protected static final WcmString wsNone = new WcmString("server.WcmConfirmOperation.none", "(Not Selected)");
	protected static final WcmString wsWorkflowName = new WcmString("server.WcmConfirmOperation.workflowToLaunch", "Workflow to launch: ");
	protected static final WcmString wsNotDefined = new WcmString("server.WcmConfirmOperation.notDefined", "Not defined");
	protected static final WcmString wsOKMessage = new WcmString("server.WcmConfirmOperation.OKMessage", "To continue, click {0}OK{1}");
	protected static final WcmString wsConvertForWebMessage = new WcmString("server.WcmConfirmOperation.convertForWebMessage", "To Convert this document for Web, click {0}Convert for Web{1}");
	protected static final WcmString wsLaunchMessage = new WcmString("server.WcmConfirmOperation.LaunchMessage", "To Launch this object into a workflow, click {0}Launch{1}");
	protected static final WcmString wsDeclareAsRecordMessage = new WcmString("server.WcmConfirmOperation.DeclareAsRecordMessage", "To Declare this document as record, click {0}Declare as Record{1}");
	protected static final WcmString wsFileName = new WcmString("server.WcmConfirmOperation.fileName", "Filename");

	// prompts
	protected static final WcmString wsAddedAndDeclaredSucceeded = new WcmString("server.WcmConfirmOperation.AddAndDeclareSucceeded", "Add and declare record succeeded for:");
	protected static final WcmString wsChkInAndDeclaredSucceeded = new WcmString("server.WcmConfirmOperation.ChkInAndDeclaredSucceeded", "Checkin and declare record succeeded for:");
	protected static final WcmString wsAddSucceeded = new WcmString("server.WcmConfirmOperation.AddSucceeded", "Add succeeded for:");
	protected static final WcmString wsLinkSucceeded = new WcmString("server.WcmConfirmOperation.LinkSucceeded", "Link succeeded for:");
	protected static final WcmString wsCheckinSucceeded = new WcmString("server.WcmConfirmOperation.CheckinSucceeded", "Checkin succeeded for:");
	protected static final WcmString wsDeclareRecordSucceeded = new WcmString("server.WcmConirmOperation.DeclareSucceeded", "Declare record succeeded for:");
	protected static final WcmString wsClassifyRecordSucceeded = new WcmString("server.WcmConirmOperation.ClassifySucceeded", "Classify record succeeded for:");
	protected static final WcmString wsLaunched = new WcmString("server.WcmConfirmOperation.launched", "Launch succeeded for:");
	protected static final WcmString wsSearched = new WcmString("server.WcmConfirmOperation.searched", "Search completed:");
	protected static final WcmString wsOperationSucceeded = new WcmString("server.WcmConfirmOperation.operationSucceeded", "Operation succeeded for:");

	protected static final WcmString wsLinkFrom = new WcmString("server.WcmConfirmOperation.linkFromLabel", "Link From");
	protected static final WcmString wsLinkTo = new WcmString("server.WcmConfirmOperation.linkToLabel", "Link To");
	
	/**
	 * getCompoundDocumentErrorMessage picks the add or check in variant from the mode bits and
	 * falls back to this general message.
	 */
	protected static final WcmString wsCompoundDocumentMessage =
	    new WcmString(
	        "server.WcmConfirmOperation.compoundDocumentMessage",
	        "Unable to update one or more component relationship items.");
	
	protected static final WcmString wsAddCompoundDocumentMessage =
        new WcmString(
            "server.WcmConfirmOperation.addCompoundDocumentMessage",
            "The document was added successfully, but its compound " + 
            "document component relationship items could not be updated.");

	protected static final WcmString wsCheckinCompoundDocumentMessage =
        new WcmString(
            "server.WcmConfirmOperation.checkinCompoundDocumentMessage",
            "The document was checked in successfully, but its compound " + 
            "document component relationship items could not be updated.");

	
	/**
	 * Both data providers are looked up in initialize. adp also holds the module properties that
	 * initialize stores and reads back, and the prompt header looks it up again at each page
	 * start.
	 */
	private WcmEProcessDataProvider edp;
	private WcmAuthoringDataProvider adp;

	/**
	 * This module is created with the page. initialize adds it as a child only when mode is not
	 * zero, but render always places it in the layout's center region.
	 */
	protected WcmSummaryModule summaryModule = new WcmSummaryModule();

	protected WcmController controller;
	
	/**
	 * OK and Launch send the user back here. The URL is followed only when the controller reports
	 * it as a local target; otherwise the window is closed.
	 */
	protected String returnUrl;
	protected WcmAuthoringState authorState;
	protected WcmNavigationState naviState;
	
	protected String objectStoreName;
	protected String className;
	protected String folderName;
	protected String objectId;
	protected String title;
	protected String objectLabel;
	protected String convertForWeb;
	protected String launchWorkflow;
	protected String workflowName;
	/**
	 * Holds the canDeclare page parameter. Any non-empty value hides the Declare as Record link in
	 * addLinksBar.
	 */
	protected String turnOffRT;
	protected String filePlan;
	protected String recordClassName;
	
	/**
	 * mode holds the confirmation bit flags, with zero meaning the generic page. type is the
	 * object type code and is set only on a startWizard request; otherwise it keeps the int
	 * default of zero.
	 */
	protected int mode; 
	protected int type;
	/**
	 * addLinksBar clears this when it shows the Convert for Web link, which stops the prompt
	 * header from printing the workflow row.
	 */
	protected boolean displayWorkflowTitle = true;
	/**
	 * The value "1" makes the prompt header add the compound document warning row.
	 */
	protected String displayCompoundDocError;
	
	protected PrefsLabel classLabel;

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmModule#initialize()
	 */
	public void initialize() throws Exception {
	    // The data providers, authoring state and class label are fetched first, because the steps
	    // below read and write module properties on adp.
	    edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
	    adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
	    authorState = WcmAuthoringState.getGlobalInstance(adp);
	    // classLabel is the configured name for Class, reused as the {0} in the summary class
	    // labels.
	    classLabel  = LabelConfiguration.getConfiguredLabel("Class");

		controller = getController();
		// A startWizard request carries the operation's details as page parameters. They are
		// copied into adp module properties so the read-back below and later handlers use the same
		// values. Names and labels are decoded before being stored, while id, displayWorkflow and
		// convertForWeb are stored exactly as sent.
		String command =  controller.getPageParameter("op");
		if (command!=null && command.equals("startWizard"))
		{
			// get the page parameters and set them in the adp.
			objectStoreName =  controller.getPageParameter("objectStoreName");
			adp.setModuleProperty("objectStoreName", WcmEncodingUtil.decodeLabel(objectStoreName));
			
			className =  controller.getPageParameter("class");
			adp.setModuleProperty("class", WcmEncodingUtil.decodeLabel(className));

			folderName =  controller.getPageParameter("folderName");
			adp.setModuleProperty("folderName", WcmEncodingUtil.decodeLabel(folderName));

			objectId =  controller.getPageParameter("id");
			adp.setModuleProperty("id", objectId);

			launchWorkflow =  controller.getPageParameter("displayWorkflow");
			adp.setModuleProperty("displayWorkflow", launchWorkflow);
			
			convertForWeb =  controller.getPageParameter("convertForWeb");
			adp.setModuleProperty("convertForWeb", convertForWeb);

			workflowName = controller.getPageParameter("workflowName");
			adp.setModuleProperty("workflowName", WcmEncodingUtil.decodeLabel(workflowName));

			objectLabel = WcmEncodingUtil.decodeLabel(controller.getPageParameter("label"));
			adp.setModuleProperty("label", objectLabel);

			// title starts as the decoded label, or an empty string when no label was sent, so
			// title is not null.
			title = objectLabel;
			if (title==null) title="";

			String sMode = controller.getPageParameter("mode");
			// The same mode string goes into both confirmMode and originalConirmMode.
			// getDeclareAsRecordURL reads the latter.
			adp.setModuleProperty("confirmMode", sMode);
			adp.setModuleProperty("originalConirmMode", sMode);
			
			turnOffRT = controller.getPageParameter("canDeclare");
			adp.setModuleProperty("type",turnOffRT, false);
			
			filePlan = WcmEncodingUtil.decodeLabel(controller.getPageParameter("filePlan"));
			adp.setModuleProperty("filePlan", filePlan);
			
			recordClassName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("recordClass"));
			adp.setModuleProperty("recordClass", recordClassName);
			
	      // type comes only from this request. It is not stored in adp, so the read-back below
	      // does not restore it.
	      String sType = controller.getPageParameter("objectType");
	      type = WcmParameter.getObjectTypeInt(sType);
	      
	      displayCompoundDocError =
	          controller.getPageParameter("displayCompoundDocumentError");
	      adp.setModuleProperty(
	          "displayCompoundDocumentError", displayCompoundDocError);
		}
		else
		{
			// set confirmMode to 0 to show the generic confirmation
			adp.setModuleProperty("confirmMode", "0");
		}
		
		// Get the properties from the adp and set them to the instance members.
		String sMode = (String)adp.getModuleProperty("confirmMode");
		// Integer.parseInt throws NumberFormatException if confirmMode is null or not numeric, so
		// a startWizard request must carry a numeric mode. For example, mode=257 gives MODE_ADD
		// plus MODE_DECLARERECORD.
		mode = Integer.parseInt(sMode);
		String prompt;
		if (mode!=0)
		{
			// Reloads the fields from the module properties stored above. The labels were already
			// decoded before storing, so they are used as read. title changes only when a label
			// exists, so an empty title set above stays empty.
			objectStoreName = (String)adp.getModuleProperty("objectStoreName");
			className = (String)adp.getModuleProperty("class");
			folderName = (String)adp.getModuleProperty("folderName");
			objectId = (String)adp.getModuleProperty("id");
			objectLabel = (String)adp.getModuleProperty("label");
			if (objectLabel != null) 
			    title = objectLabel;
			convertForWeb = (String)adp.getModuleProperty("convertForWeb");
			workflowName = (String)adp.getModuleProperty("workflowName");
	        displayCompoundDocError =
	            (String)adp.getModuleProperty("displayCompoundDocumentError");

			// An explicit prompt parameter overrides the mode-based prompt and keeps the generic
			// title. When mode equals MODE_FORM_ADD exactly (512, compared by equality), the
			// object title is blanked. Without a prompt parameter, selectPrompt sets both the
			// title and the prompt from the mode bits.
			prompt = WcmEncodingUtil.decodeLabel(controller.getPageParameter("prompt"));

			if (prompt==null)
			{
				prompt = selectPrompt(type, mode);
			}
			else
			{
				//set title
				setOperationTitle(wsTitle);
				if (mode == MODE_FORM_ADD)
					title="";
			}
			
			addChild(summaryModule, "summaryModule");
		}
		else
		{
			// On the generic confirmation, prompt and title come straight from the page parameters
			// and no summary child is added.
			prompt = WcmEncodingUtil.decodeLabel(controller.getPageParameter("prompt"));
			title =  WcmEncodingUtil.decodeLabel(controller.getPageParameter("title"));
			if (title==null)
				title="";
			//set title
			setOperationTitle(wsTitle);
		}
		
		// The header keeps only the prompt string. It reads title, mode, workflowName and the
		// display flags from the outer instance when it renders, so later changes to those fields
		// show up.
		WcmPromptOperationHeader promptHeader = new WcmPromptOperationHeader(prompt);		
		addModule(promptHeader, "promptHeader");

		// returnUrl is taken raw from the page parameters and is re-encoded wherever it is put
		// into another URL.
		returnUrl = getController().getPageParameter("returnUrl");
	
		// setMode and the base initialize run before the banner and footer settings. The banner
		// then hides its image and gets true only for its first and fifth link flags.
		setMode(OPERATION_MODE);
		super.initialize();

        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
        footerLinksBarModule.setHideLeftAnchors(true);
	}

	/**
	 * Returns a prompt for the <code>mode</code> parameter.
	 * @param type the object type
	 * @param mode the confirmation window mode
	 * @return a String representing the prompt for the particular mode
	 * @throws Exception
	 */
	protected String selectPrompt(int type, int mode) throws Exception 
	{
		// The groups are checked in a fixed order and the first match wins, with the page title
		// set as a side effect. The order is add bits, check in bits, declare, classify, launch,
		// search, then link. For example, 0x104 (launch plus declare) yields the Declare Record
		// title and prompt, because declare is tested before launch. Add and check in report a
		// joint declare only when MODE_DECLARERECORD is also set.
		if (((mode & MODE_ET_ADD) == MODE_ET_ADD)
				|| ((mode & MODE_RT_ADD) == MODE_RT_ADD)
				|| ((mode & WcmConfirmOperation.MODE_ADD) == WcmConfirmOperation.MODE_ADD)) 
		{
			setOperationTitle(wsAddTitle);
			if ((mode & MODE_DECLARERECORD) == MODE_DECLARERECORD) 
			{
				return wsAddedAndDeclaredSucceeded.toString(locale);
			}
			return  wsAddSucceeded.toString(locale);
		} else if (((mode & MODE_ET_CHECKIN) == MODE_ET_CHECKIN)
				|| ((mode & MODE_RT_CHECKIN) == MODE_RT_CHECKIN)
				|| ((mode & WcmConfirmOperation.MODE_CHECKIN) == WcmConfirmOperation.MODE_CHECKIN)) 
		{
			setOperationTitle(wsCheckinTitle);
			if ((mode & MODE_DECLARERECORD) == MODE_DECLARERECORD) 
			{
				return wsChkInAndDeclaredSucceeded.toString(locale);
			}
			return wsCheckinSucceeded.toString(locale);
		} 
		else if ((mode & MODE_DECLARERECORD) == MODE_DECLARERECORD) 
		{
			setOperationTitle(wsDeclareTitle);
			return wsDeclareRecordSucceeded.toString(locale);
		} 
		else if ((mode & MODE_CLASSIFYRECORD) == MODE_CLASSIFYRECORD) 
		{
			// Classify shares the declare title but has its own prompt.
			setOperationTitle(wsDeclareTitle);
			return wsClassifyRecordSucceeded.toString(locale);
		} 
		else if ((mode & MODE_LAUNCH) == MODE_LAUNCH) 
		{
			setOperationTitle(wsLaunchTitle);
			return wsLaunched.toString(locale);
		} 
		else if ((mode & MODE_SEARCH) == MODE_SEARCH) 
		{
			setOperationTitle(wsSearchTitle);
			return wsSearched.toString(locale);
		} 
		else if ((mode & MODE_LINK) == MODE_LINK) 
        {
            // Link confirmations reuse the Add Confirmation title with their own prompt.
            setOperationTitle(wsAddTitle);
            return wsLinkSucceeded.toString(locale);
        }
		else
		{
			// No tested bit matched, for example MODE_CFW or MODE_FORM_ADD alone, so the generic
			// title and prompt are used.
			setOperationTitle(wsTitle);
			return wsOperationSucceeded.toString(locale);
		}
	}
	
    /**
     * Returns a message explaining the meaning of the compound document
     * error information.  This method is called only if the parameters
     * to the page indicated that a compound document error occurred.  It
     * doesn't compute whether the error occurred.
     * @return a message explaining the meaning of the compound document
     *         error information
     * @throws Exception if an error occurs
     */
	protected String getCompoundDocumentErrorMessage() throws Exception {
	    // Add bits are checked before check in bits, so a mode with both gets the add message.
	    if ((mode & MODE_ET_ADD) == MODE_ET_ADD ||
	        (mode & MODE_RT_ADD) == MODE_RT_ADD ||
            (mode & MODE_ADD) == MODE_ADD) {
	        return wsAddCompoundDocumentMessage.toString(locale);
	    }
	    else if ((mode & MODE_ET_CHECKIN) == MODE_ET_CHECKIN ||
	        (mode & MODE_RT_CHECKIN) == MODE_RT_CHECKIN ||
            (mode & MODE_CHECKIN) == MODE_CHECKIN) {
	        return wsCheckinCompoundDocumentMessage.toString(locale);
	    } else {
	        return wsCompoundDocumentMessage.toString(locale);
	    }
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.base.WcmModule#onStartPage(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// After the base start-page work, any window whose id is present and is not mainWindow
		// (compared without case) gets the same banner settings that initialize applies.
		super.onStartPage(request,response);
		
        String windowId = WcmController.getWindowId(request);
        if (windowId != null && !windowId.equalsIgnoreCase("mainWindow")) {
        	bannerModule.setRenderImage(false);
        	bannerModule.setVisibleLinks(true, false, false, false, true);
        }
	
	}

	/**
	 * Click event called when user clicks OK anchor.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onOK(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // redirect becomes true only when autoLaunchWorkflow returns true. In that case the
        // non-client path below neither redirects nor closes the window.
        boolean redirect = false;
        
        // Do the auto launch here.
        if ((mode & MODE_ET_ADD) != MODE_ET_ADD &&
            (mode & MODE_ET_CHECKIN) != MODE_ET_CHECKIN &&
            (mode & MODE_RT_ADD) != MODE_RT_ADD &&
            (mode & MODE_RT_CHECKIN) != MODE_RT_CHECKIN) {
            // No Auto Launch workflow for Record Types         
            String hasWorkflow = null;
            // Auto launch is skipped for any entry template or record template add or check in.
            // Otherwise it runs only when the stored entry template's runworkflow instruction is
            // "1" and displayWorkflow was "0". When displayWorkflow is "1", addLinksBar offers a
            // Launch link instead.
            WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
            if (entryTemplate != null)
                hasWorkflow = entryTemplate.getInstructionValue("runworkflow");
            
            if (hasWorkflow != null && hasWorkflow.equalsIgnoreCase("1")) {
                if (launchWorkflow != null && launchWorkflow.equalsIgnoreCase("0"))
                    redirect = autoLaunchWorkflow();
            }
        }

        // Integration client windows always get a response call, even after an auto launch. Thick
        // clients also get finalResponse=true.
        if (IntegrationUtil.isClientWindow(getController())) {
            Map parameters = new HashMap();
            if (IntegrationUtil.isThickClientWindow(getController())) {
                parameters.put("finalResponse", "true");
            }
            ResponseCall responseCall = IntegrationUtil.createResponseCall(
                getController(), parameters);
            IntegrationUtil.sendResponse(getController(), responseCall);
        } else {
            if (!redirect) {
                if (returnUrl != null && getController().isLocalTarget(returnUrl))
                    response.sendRedirect(returnUrl);
                else
                    closeWindow(response);
            }
        }
	}
	
	/**
	 * Re-reads the entry template and checks runworkflow with a case-sensitive equals. It then
	 * registers a workflow helper wired to both data providers and passes it the object together
	 * with a return URL that carries the selection parameters. Returns the helper's
	 * doProcessWorkflow result, or false when there is no template or the instruction is not "1".
	 */
	protected boolean autoLaunchWorkflow() throws Exception {
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
		if (entryTemplate != null) {
	        String runWorkflow = entryTemplate.getInstructionValue("runworkflow");
	        if (runWorkflow != null && runWorkflow.equals("1")) {
                WcmWorkflowUtil workflowUtil = new WcmWorkflowUtil();
                workflowUtil.setName("WcmWorkflowUtil");
                workflowUtil.setEProcessDataProvider(edp);
                workflowUtil.setAuthoringDataProvider(adp);
    		    getController().registerModule(workflowUtil);
    		    String newReturnUrl = WcmAddToWebUtil.appendSelectParametersToUrl(getController(), returnUrl);
    		    entryTemplate.setAuthoringDataProvider(adp);
    		    entryTemplate.setEProcessDataProvider(edp);
	    		return workflowUtil.doProcessWorkflow(entryTemplate, newReturnUrl, objectStoreName, objectLabel, objectId, type);
	        }				
		}
		return false;
	}
	
	/**
	 * 
	 * Click event called when user clicks the "Convert for Web" link.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onAddToWeb(HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{	
		// build the URL for the ConvertForWeb.jsp
		String url = new StringBuffer()
			.append(getControllerEventUrl("ChangePage"))
			.append("&")
            .append("op").append("=").append("startWizard").append("&")
            .append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(returnUrl)).append("&")
            .append("id").append("=").append(objectId).append("&")
            .append("label").append("=").append(WcmEncodingUtil.encodeLabel(objectLabel)).append("&")
            .append("objectType").append("=").append(WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT)).append("&")
            .append("majorVersion").append("=").append(authorState.majorVersion).append("&")
            .append("minorVersion").append("=").append(authorState.minorVersion).append("&")
            .append("versionStatus").append("=").append(authorState.versionStatus).append("&")
            .append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(objectStoreName)).append("&")
            .append("mimeType").append("=").append(WcmEncodingUtil.encodeURL(authorState.mimeType)).append("&")
			.append("folderId").append("=").append(controller.getPageParameter("folderId")).append("&")
			.append("vsId").append("=").append(controller.getPageParameter("vsId")).append("&")            
            .append("targetUrl").append("=").append(getBasePath()).append("/operations/ConvertForWeb.jsp")
			.toString();
		
		// The URL above sends a ChangePage event to ConvertForWeb.jsp with op=startWizard,
		// objectType fixed to document, and the object's id, label, version data and MIME type.
		// id, folderId and vsId are appended as-is, and StringBuffer writes a missing page
		// parameter as the text null. The selection parameters are added last, then redirectTo
		// sends the user there.
		url = WcmAddToWebUtil.appendSelectParametersToUrl(getController(), url);
		redirectTo(response, url);
	}

	/**
	 * Click event called when user clicks the "Declare As Record" link.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onDeclareAsRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The URL builder is chosen from the configured declareAsRecord action. Any action URL not
        // containing operations/DeclareRecordsSelectVersion.jsp goes through ActionLink; that page
        // itself gets the hand-built startWizard URL.
        ActionDefinition actionDefinition = WorkplaceActionConfiguration.getActionDefinition("declareAsRecord");
        if (actionDefinition.getURL().indexOf("operations/DeclareRecordsSelectVersion.jsp") < 0) {
            // use ActionLink for any action other than DeclareRecordsSelectVersion.jsp
            redirectTo(response, getDeclareAsRecordActionURL(actionDefinition));
        } else {
            // old way to process Declare As Record
            redirectTo(response, getDeclareAsRecordURL());
        }
	}
	
    /**
     * Use ActionLink to generate destination URL.
     * It is mainly used for dealing with non-out-box source 
     * (for example, source from TAP > "Declare As Record" link).
     * 
     * @param actionDefinition 
     * @return destination URL
     */
    private String getDeclareAsRecordActionURL(ActionDefinition actionDefinition) throws Exception {
        // Fills an ActionLink with the object's store, id, encoded label, class ID, type string
        // and client time zone, then edits the resulting URL. returnUrl is set, and the vsId, MIME
        // type, version and targetUrl parameters are removed.
        WcmSitePrefs sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
        ActionLink actionLink = new ActionLink(actionDefinition);
        actionLink.setObjectStoreName(this.objectStoreName);
        actionLink.setObjectID(this.objectId);
        actionLink.setObjectLabel(WcmEncodingUtil.encodeLabel(this.objectLabel));
        actionLink.setClassID(authorState.classID);
        actionLink.setObjectType(WcmParameter.getObjectTypeString(type));
        actionLink.setTimeZone(controller.getClientTimeZone());
         
        WcmURLBuilder urlBuilder = new WcmURLBuilder(actionLink.getActionURL());
        // set returnUrl -- keep tracking returnUrl .
        urlBuilder.setParameter("returnUrl",              WcmEncodingUtil.encodeURL(returnUrl));
        // remove unnecessary parameters -- either empty or specific Confirm Operation only
        urlBuilder.removeParameter("vsId");
        urlBuilder.removeParameter("mimeType");
        urlBuilder.removeParameter("majorVersion");
        urlBuilder.removeParameter("minorVersion");
        urlBuilder.removeParameter("versionStatus");
        urlBuilder.removeParameter("targetUrl");
        String url = urlBuilder.toString();
        // A URL not starting with http is treated as relative and joined to a base chosen by the
        // action's base URL key. rm gives the site RM base, wcm the WCM base, and anything else,
        // including null, the application base path.
        if (!url.startsWith("http")) {
            // determine baseURL
            String baseURLKey = actionDefinition.getBaseURLKey();
            if((baseURLKey != null) && (baseURLKey.equalsIgnoreCase("rm"))) {
                url = WcmStringEditor.catPathParts(sitePrefs.getRMbaseURL(), url, "/");
            } else if ((baseURLKey != null) && (baseURLKey.equalsIgnoreCase("wcm"))) {
                url = WcmStringEditor.catPathParts(sitePrefs.getWCMBaseURL(), url, "/");
            } else {
                url = WcmStringEditor.catPathParts(getBasePath(), url, "/");
            }
        }
        // When the action uses a token, the finished URL is URL-encoded and wrapped as the
        // targetUrl of a ChangeApp controller event.
        if (actionDefinition.getUseToken()) {
            // add direct action token
            String encodedURL = WcmEncodingUtil.encodeURL(url);
            url = getControllerEventUrl("ChangeApp", new StringBuffer().append("targetUrl=").append(encodedURL).toString());
        }
        return url;
    }
	
    /**
     * Builds the startWizard URL for DeclareRecordsSelectVersion.jsp. When present, it appends the
     * records template id and store, the check in instruction and the ids page parameter, and
     * finally the selection parameters.
     */
    private String getDeclareAsRecordURL() throws Exception {
        String url = new StringBuffer()
            .append(getControllerEventUrl("ChangePage")).append("&")
            .append("op").append("=").append("startWizard").append("&")
            .append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(returnUrl)).append("&")
            .append("id").append("=").append(objectId).append("&")
            .append("label").append("=").append(WcmEncodingUtil.encodeLabel(objectLabel)).append("&")
            .append("objectType").append("=").append(WcmParameter.getObjectTypeString(type)).append("&")
            .append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(objectStoreName)).append("&")
            .append("targetUrl").append("=").append(getBasePath()).append("/operations/DeclareRecordsSelectVersion.jsp")
            .toString();

        // This is for records management to get the requires info for filing
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
        // Template parameters are appended only when an entry template is stored on the window.
        // The records template store is added only together with a non-null template id.
        if (entryTemplate != null) {
        	if (entryTemplate.getRecordsTemplateId() != null)
                    url = new StringBuffer().append(url).append("&templateId=")
                        .append(entryTemplate.getRecordsTemplateId()).append("&")
                        .append("templateObjectStoreName").append("=")
                        .append(entryTemplate.getRecordsTemplateObjectStoreName())
                        .toString();

            // set the useEntryTemplate param to indicate the value of the instruction only in the case of a checkin
            // because we only care about the case where entrytemplates intervenes
            String confirmMode = (String)adp.getModuleProperty("originalConirmMode");
            // This local mode shadows the field and comes from originalConirmMode, which cleanup
            // does not clear. It must equal MODE_CHECKIN (2) exactly, so a combined mode such as
            // 0x102 adds no check in parameter. parseInt throws if the property is missing.
            int mode = Integer.parseInt(confirmMode);
            if (mode == WcmConfirmOperation.MODE_CHECKIN)
            {
                iaLogger.debug(DebugLevel.HIGH, "Performing a checkin with entry template.");
                String useForCheckin = entryTemplate.getInstructionValue("useforcheckin");
                if (useForCheckin == null)
                    iaLogger.debug(DebugLevel.HIGH, "ERROR CONDITION: The value of the instruction {0} value is null", "useforcheckin");
                else
                    iaLogger.debug(DebugLevel.HIGH, "Getting instruction {0} returned {1}", "useforcheckin", useForCheckin);
                // useForCheckin may be null, in which case StringBuffer appends the text null.
                url = new StringBuffer().append(url).append("&useEntryTemplateForCheckin=").append(useForCheckin).toString();
            }
        }

        // ids is passed through unencoded when present.
        String ids = getController().getPageParameter("ids");
        if (ids != null) {
            url = new StringBuffer().append(url).append("&ids=").append(ids).toString();
        }
        
        // Update the url
        url = WcmAddToWebUtil.appendSelectParametersToUrl(getController(), url);
        return url;
    }
	
	/***************************************************************************
	 * 
	 * Click event called when user clicks the "Launch" link.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onLaunch(HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{
	    // Wires a workflow helper and the stored entry template to both data providers, then
	    // launches. The entry template is used without a null check, so this handler needs one
	    // stored in the window properties.
	    WcmWorkflowUtil workflowUtil = new WcmWorkflowUtil();
        workflowUtil.setName("WcmWorkflowUtil");
	    workflowUtil.setAuthoringDataProvider(adp);
        workflowUtil.setEProcessDataProvider(edp);
	    getController().registerModule(workflowUtil); 
	    WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
	    entryTemplate.setAuthoringDataProvider(adp);
	    entryTemplate.setEProcessDataProvider(edp);
	    
	    String newReturnUrl = WcmAddToWebUtil.appendSelectParametersToUrl(getController(), returnUrl);
	    boolean redirect = workflowUtil.doLaunchWorkflow(entryTemplate, objectStoreName, objectLabel, objectId, type, newReturnUrl);
	    // When doLaunchWorkflow returns false, the page finishes as onOK does: a response call for
	    // client windows, otherwise a redirect to a local returnUrl or a closed window. When it
	    // returns true, nothing more is sent here.
	    if (!redirect) {
	        if (IntegrationUtil.isClientWindow(getController())) {
	            Map parameters = new HashMap();
	            if (IntegrationUtil.isThickClientWindow(getController())) {
	                parameters.put("finalResponse", "true");
	            }
	            ResponseCall responseCall = IntegrationUtil.createResponseCall(
	                getController(), parameters);
	            IntegrationUtil.sendResponse(getController(), responseCall);
	        } else {
	            if (returnUrl != null && getController().isLocalTarget(returnUrl)) {
		            response.sendRedirect(returnUrl);
	            } else {
		            closeWindow(response);
	            }
	        }
	    }
	}

	/**
     * redirects to a specified url or closes the window if there isn't one.
     * @param response the response
     * @param destinationUrl the URL to process
     * @throws Exception
     */
	private void redirectTo(HttpServletResponse response, String destinationUrl) throws Exception 
	{
        // A null or empty destination closes the window. Any other destination goes through the
        // controller's redirect rather than the raw response.
        if (destinationUrl != null && destinationUrl.length() > 0)
        {
            getController().sendRedirect(destinationUrl);
        }
        else
            closeWindow(response);
    }

	private void closeWindow(HttpServletResponse response) throws Exception {
        getController().closeWindow();
	}

	/* 
	 * Puts a summary on the page.
	 */
	protected void configureSummary() throws Exception 
	{
		// Mode zero hides the summary. Otherwise rows are added in this order: object store,
		// parent folder unless a check in bit is set, the class row chosen by type, file plan and
		// record class for declare or classify, and the file name for thick clients. Missing
		// values show the (Not Selected) text.
		WcmSummaryBar summaryBarModule = summaryModule.getSummaryBar();

		if (mode==0)
		{
			summaryModule.setShowSummary(false);
		}
		else
		{
			WcmString wsTitle;
			PrefsLabel objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
		
			summaryBarModule.addItem(objectStoreLabel.getResource(locale), objectStoreName==null? wsNone.toString(locale): objectStoreName);
			// Check in confirmations skip the parent folder row. Documents and stored searches get
			// it only when folderName is set, while folders and custom objects always get it, with
			// (Not Selected) when null. Links and other types get no parent folder row.
			if (((mode & MODE_CHECKIN) != MODE_CHECKIN)&& 
            ((mode & MODE_ET_CHECKIN) != MODE_ET_CHECKIN) &&
            ((mode & MODE_RT_CHECKIN) != MODE_RT_CHECKIN))
			{
				// no need to show parent folder in checkin mode
				switch(type) 
				{
					case BaseObject.TYPE_STORED_SEARCH:
					case BaseObject.TYPE_DOCUMENT:
						if (((mode & MODE_DECLARERECORD) == MODE_DECLARERECORD) ||
								((mode & MODE_CLASSIFYRECORD) == MODE_CLASSIFYRECORD))
						{
								if (folderName != null)
								{
									wsTitle = wsParentFolderLabel;
									summaryBarModule.addItem(wsTitle, folderName==null?wsNone.toString(locale): folderName);
								}
							break;
						}
						if (folderName != null)
						{
							wsTitle = wsParentFolderLabel;
							summaryBarModule.addItem(wsTitle, folderName==null?wsNone.toString(locale): folderName);
						}
						break;
					case BaseObject.TYPE_FOLDER:
						wsTitle = wsParentFolderLabel;
						summaryBarModule.addItem(wsTitle, folderName==null?wsNone.toString(locale): folderName);
						break;
					case BaseObject.TYPE_CUSTOMOBJECT:
						wsTitle = wsParentFolderLabel;
						summaryBarModule.addItem(wsTitle, folderName==null?wsNone.toString(locale):folderName);
						break;
					default: ;
				}			
			}

			switch(type) 
			{
				case BaseObject.TYPE_STORED_SEARCH:
				case BaseObject.TYPE_DOCUMENT:
					// The document class row is left out when both the declare and classify bits
					// are set, and also when className is null. For example, mode 0x100 still
					// shows it.
					if (! ( ((mode & WcmConfirmOperation.MODE_DECLARERECORD) == WcmConfirmOperation.MODE_DECLARERECORD) &&
							((mode & WcmConfirmOperation.MODE_CLASSIFYRECORD) == WcmConfirmOperation.MODE_CLASSIFYRECORD) ) )
					{
						if (className != null)
						{
							wsTitle = wsDocClassLabel;
							summaryBarModule.addItem(wsTitle.toString(locale,classLabel.getResource(locale)), className==null?wsNone.toString(locale):className);
						}
					}
					break;
				case BaseObject.TYPE_LINK:
				{
					// Link confirmations read both ends from the linkFrom and linkTo page
					// parameters rather than from adp.
					String linkFrom = WcmEncodingUtil.decodeLabel(controller.getPageParameter("linkFrom"));
					String linkTo = WcmEncodingUtil.decodeLabel(controller.getPageParameter("linkTo"));
					summaryBarModule.addItem(wsLinkFrom, linkFrom==null?wsNone.toString(locale): linkFrom);
					summaryBarModule.addItem(wsLinkTo, linkTo==null?wsNone.toString(locale): linkTo);
					wsTitle = wsLinkClassLabel;
					summaryBarModule.addItem(wsTitle.toString(locale,classLabel.getResource(locale)), className==null?wsNone.toString(locale):className);
					break;
				}
				case BaseObject.TYPE_FOLDER:
					wsTitle = wsFolderClassLabel;
					summaryBarModule.addItem(wsTitle.toString(locale, classLabel.getResource(locale)), className==null?wsNone.toString(locale):className);
					break;
				case BaseObject.TYPE_CUSTOMOBJECT:
					wsTitle = wsCustomClassLabel;
					summaryBarModule.addItem(wsTitle.toString(locale, classLabel.getResource(locale)), className==null?wsNone.toString(locale):className);
					break;
					default: ;
			}

			// Record rows use filePlan and recordClassName, which are read only on the startWizard
			// request and are not reloaded from adp.
			if (((mode & WcmConfirmOperation.MODE_DECLARERECORD) == WcmConfirmOperation.MODE_DECLARERECORD) ||
					((mode & WcmConfirmOperation.MODE_CLASSIFYRECORD) == WcmConfirmOperation.MODE_CLASSIFYRECORD) )
			{
				PrefsLabel filePlanLabel = LabelConfiguration.getConfiguredLabel("FilePlan");
				summaryBarModule.addItem(filePlanLabel.getResource(locale), filePlan==null?wsNone.toString(locale): filePlan);
				summaryBarModule.addItem(wsRecordClassLabel.toString(locale, classLabel.getResource(locale)), recordClassName==null?wsNone.toString(locale): recordClassName);
			}
			
			// the thick client passes the file name as a page parameter
			if (IntegrationUtil.isThickClientWindow(getController()))
			{
	          String fileName = getController().getPageParameter("fileName");
	          if (null != fileName) 
	          {
	              // The thick client sends the file name encoded. It is decoded before display and
	              // skipped when absent.
	              summaryBarModule.addItem(wsFileName, WcmEncodingUtil.decodeLabel(fileName));
	          }
			}
		}

	}

	/*
	 * Adds the links bar.
	 */
	protected void addLinksBar() throws Exception 
	{
		// Adds the links in a fixed order, with OK always last. This runs in render before
		// super.render, and it may change workflowName and displayWorkflowTitle, which the prompt
		// header reads.
		WcmTextLinksBar textLinksBar = summaryModule.getTextLinksBar();
		
		// We have to go to the window session property to find the entry template
		String hasWorkflow = null;
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");
        if (entryTemplate != null)
            hasWorkflow = entryTemplate.getInstructionValue("runworkflow");
        
		// Declare as Record is offered only when canDeclare was empty or absent, the type is
		// document, and no entry template or record template bit is set.
		if ((turnOffRT == null) || (turnOffRT.length() == 0))
		{
			// declare as record should only be available for content (document) of filenet records
			if ((type == BaseObject.TYPE_DOCUMENT)&& 
          ((mode & MODE_ET_ADD) != MODE_ET_ADD)&& 
          ((mode & MODE_ET_CHECKIN) != MODE_ET_CHECKIN)&& 
          ((mode & MODE_RT_ADD) != MODE_RT_ADD)&& 
          ((mode & MODE_RT_CHECKIN) != MODE_RT_CHECKIN))
			{
				// don't generate Declare As Record link if a type of records
				String declareAsRecordUrl = getEventUrl("DeclareAsRecord");
				textLinksBar.addItem(wsDeclareAsRecordMessage.toString(locale), declareAsRecordUrl);
			}
		}

		if (hasWorkflow != null && hasWorkflow.equalsIgnoreCase("1")) 
		{
			// When there is a workflow instruction but no workflow name, workflowName becomes the
			// Not defined text, which the header then shows.
			if (workflowName==null || workflowName.length()==0)
			{
				workflowName = wsNotDefined.toString(locale);
			}
			
			// A Launch link is added when displayWorkflow is "1". It also sets convertForWeb to
			// "0", so the Convert for Web link below is not offered alongside it.
			if (launchWorkflow!=null && launchWorkflow.equalsIgnoreCase("1"))
			{
				// Generate Launch Workflow link if not done in OnOK
					String launchWorkflowUrl = getEventUrl("Launch");
					textLinksBar.addItem(wsLaunchMessage.toString(locale), launchWorkflowUrl);
					convertForWeb = "0";
			}
		}

		// hide the workflow title when Convert for Web is offered
        if (convertForWeb != null && convertForWeb.equalsIgnoreCase("1")) {
			// Offering Convert for Web hides the header's workflow row, so the two never appear
			// together.
			displayWorkflowTitle = false;
			String addToWebUrl = getEventUrl("AddToWeb");
			textLinksBar.addItem(wsConvertForWebMessage.toString(locale), addToWebUrl);
        }

       String exitUrl = getEventUrl("OK");
       textLinksBar.addItem(wsOKMessage.toString(locale), exitUrl);
	}
	
	/* 
	 * Overrides render.
	 */
	public void render(Writer w) throws Exception 
	{
		// Summary rows and links are built on each render, before the summary is placed in the
		// center region and the base layout draws.
		configureSummary();
		addLinksBar();
		layout.addModule("center", summaryModule);
		super.render(w);
	}

	/* 
	 * Overrides cleanup.
	 */
	public void cleanup() throws Exception 
	{
		// After the base cleanup, resets to null the module properties that a startWizard request
		// sets, so a later confirmation starts without them. originalConirmMode is left as it is.
		super.cleanup();
		adp.setModuleProperty("objectStoreName", null);
		adp.setModuleProperty("class", null);
		adp.setModuleProperty("folderName", null);
		adp.setModuleProperty("id", null);
		adp.setModuleProperty("convertForWeb", null);
		adp.setModuleProperty("webFolder", null);
		adp.setModuleProperty("displayWorkflow", null);
		adp.setModuleProperty("convertForWeb", null);
		adp.setModuleProperty("workflowName", null);
		adp.setModuleProperty("label", null);
		adp.setModuleProperty("confirmMode", null);
		adp.setModuleProperty("type", null);
		adp.setModuleProperty("filePlan", null);
		adp.setModuleProperty("recordClass", null);
        adp.setModuleProperty("displayCompoundDocumentError", null);
	}
	
	/**
	 * Draws the prompt area as an HTML table: a prompt and title row, an optional workflow row and
	 * an optional compound document warning row. As an inner class, it reads title, mode,
	 * workflowName, displayWorkflowTitle and displayCompoundDocError from the outer page at render
	 * time.
	 */
	private class WcmPromptOperationHeader extends WcmUiModule 
	{
		String label = null;                                       	
		String prompt = null;                                      
	
		public WcmPromptOperationHeader(String prompt) 
		{
			this.prompt = prompt;
		}
	
		public void onStartPage(HttpServletRequest request,
				HttpServletResponse response) throws Exception 
		{
			
		    // Looks up the authoring data provider again and stores it in the outer page's adp
		    // field before the base start-page work.
		    WcmConfirmOperation.this.adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
			 
			super.onStartPage(request, response);
		}

		public void render(Writer w) throws Exception 
		{
			w.write("<br/>");
			w.write("<table align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
			w.write("<tr>");
			w.write("<td class=\"wcmFormText\" width=\"1%\">");
			w.write("<img alt=\"\" src=\"images/web/common/Spacer.gif\" width=\"16\" height=\"16\" />");
			w.write("</td>");
			w.write("<td class=\"wcmPathText\">");
			
			// Prompt and title are HTML-encoded before writing; the localized workflow label
			// further down is written as is.
			w.write(new StringBuffer().append("<span class=\"wcmPathLabel\">&#160;")
				.append(WcmEncodingUtil.encodeHTML(prompt)).append("</span>").toString());
				
			w.write(new StringBuffer().append("<span class=\"wcmPathLinkEnd\">&#160;")
				.append(WcmEncodingUtil.encodeHTML(title)).append("</span>").toString());
			w.write("</td>");
			w.write("</tr>");
			
			// These are exact comparisons, unlike the bitwise tests elsewhere. Only a mode equal
			// to one of the four template values hides the workflow row, so a combined value such
			// as 0x110 still shows it.
			if ((mode != MODE_ET_ADD) && (mode != MODE_ET_CHECKIN)
					&& (mode != MODE_RT_ADD) && (mode != MODE_RT_CHECKIN)) {
				if (displayWorkflowTitle)
				{
					// The literal text null is also treated as having no workflow name.
					if (workflowName != null && workflowName.length()!=0 && !workflowName.equalsIgnoreCase("null")) 
					{		
						w.write("<tr>");
						w.write("<td colspan=\"2\">");
						w.write("<img alt=\"\" src=\"images/web/common/Spacer.gif\" width=\"16\" height=\"16\" />");
						w.write("</td>");
						w.write("</tr>");
						w.write("<tr>");
						w.write("<td class=\"wcmFormText\" width=\"1%\">");
						w.write("<img alt=\"\" src=\"images/web/common/Spacer.gif\" width=\"16\" height=\"16\" />");
						w.write("</td>");
						w.write("<td class=\"wcmPathText\">");
		
						w.write(new StringBuffer().append("<span class=\"wcmPathLabel\">&#160;")
							.append(wsWorkflowName.toString(locale)).append("</span>").toString());
							
						w.write(new StringBuffer().append("<span class=\"wcmPathLinkEnd\">&#160;")
							.append(WcmEncodingUtil.encodeHTML(workflowName)).append("</span>").toString());
						w.write("</td>");
						w.write("</tr>");
					}
				}
			}

			// The warning row appears only for "1", compared without case. Its text depends on the
			// mode through getCompoundDocumentErrorMessage.
			if (displayCompoundDocError != null &&
			    displayCompoundDocError.equalsIgnoreCase("1")) {
			    w.write("<tr>");
			    w.write("<td colspan=\"2\">");
			    w.write("<img alt=\"\" src=\"images/web/common/Spacer.gif\" "
			    	+ "width=\"16\" height=\"16\" />");
			    w.write("</td>");
			    w.write("</tr>");
			    w.write("<tr>");
			    w.write("<td class=\"wcmFormText\" width=\"1%\">");
			    w.write("<img alt=\"\" src=\"images/web/common/Spacer.gif\" "
                    + "width=\"16\" height=\"16\" />");
			    w.write("</td>");
			    w.write("<td class=\"wcmFormText\">");
	            w.write("<img alt=\"\" src=\"images/state/Warning16.gif\" "
	            	+ "width=\"16\" height=\"16\" />");
			    w.write(new StringBuffer().append("&#160;&#160;")
			        .append(getCompoundDocumentErrorMessage()).toString());
			    w.write("</td>");
			    w.write("</tr>");
            }
			
			w.write("</table>");
			w.write("<br/>");		
		}
	}
}
