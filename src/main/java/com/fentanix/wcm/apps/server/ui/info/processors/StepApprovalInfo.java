package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControlSettings;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.apps.server.ui.info.WcmMilestoneInfoPage;
import com.fentanix.wcm.apps.server.ui.info.WcmStepHistoryInfoPage;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.awt.Dimension;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This Multipage module implements the form-based view of a workflow step that
 * was launched with the WcmEProcessDataProvider.
 */
public class StepApprovalInfo extends ProcessorModule
{
	private final static WcmString wsViews = new WcmString("server.StepApprovalInfo.Views", "Views");

	private final static WcmString wsTask= new WcmString("server.StepApprovalInfo.Task", "Task");

	private final static WcmString wsMilestones= new WcmString("server.StepApprovalInfo.Milestone", "Milestones");

	private final static WcmString wsHistory= new WcmString("server.StepApprovalInfo.History", "History");


	private final static WcmString wsInstructions = new WcmString("server.StepApprovalInfo.Instructions","There are no instructions to display.");
	private final static WcmString wsLaunchedBy = new WcmString("server.StepApprovalInfo.launchedBy","Launched by");
	private final static WcmString wsLaunchedOn = new WcmString("server.StepApprovalInfo.launchedOn","Launched on");
	private final static WcmString wsReceivedOn = new WcmString("server.StepApprovalInfo.receivedOn","Received on");
	private final static WcmString wsCompleteMessage = new WcmString("server.StepApprovalInfo.completeMessage","To complete Task Step, click {0}Complete{1}");
	private final static WcmString wsCloseMessage = new WcmString("server.StepApprovalInfo.closeMessage","To exit Task Step, click {0}Close{1}");
	private final static WcmString wsLaunched = new WcmString("server.StepApprovalInfo.launched", "Launched");

   	/** 
   	 * Instance of workflow data provider
   	 */
	protected WcmEProcessDataProvider edp = null;

	protected EProcessMultilingualUtil eProcessMultilingualUtil = null;

	/** 
	 * Instance of workflow authoring data provider
   	 */
	protected WcmAuthoringDataProvider adp = null;

	/**
	 * Global step element state for this step
	 */
	protected WcmStepElementState stepElementState = null;

	/**
	 * TaskInfoPage instance used to render the step fields
	 */
	protected TaskInfoPage taskInfoPage = null;

	/**
	 * Milestone panel object
	 */
	protected WcmMilestoneInfoPage milestoneInfoPage = null;

	/**
	 * History panel object
	 */
	protected WcmStepHistoryInfoPage historyInfoPage = null;

	/**
	 * History panel index
	 */
	protected int historyPanelIndex = -1;

	/**
	 * eProcess utility for executing workflow commands
	 */
	protected WcmEProcessUtil eProcessUtil = null;
	
	/**
	 * this is the name of the queue
	 */
	protected String queueName;

	/**
	 * this is the wob number of the element on the queue
	 */
	protected String wobNum;

	/**
	 * Constructor
	 */
	public StepApprovalInfo()
	{
		super();
	}

	/**
	 * This method is invoked during the processing of a request when this module should
	 * complete its initialization.
	 *
	 * @throws Exception 
	 */
	public void initialize() throws Exception
	{
		//
		// Get references to the DataProvider 
		//
		edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		
		if ((edp == null) || (adp == null))
		{
			throw new WcmException(locale, "server.StepApprovalInfo.dataProviderUndefined", "Data Provider undefined: {0}", getName());
		}

		eProcessMultilingualUtil = new EProcessMultilingualUtil(edp, locale);
		
		WcmStepElementState.setKey("_stepElemenetState.StepApproval", this);
		stepElementState = WcmStepElementState.getGlobalInstance(edp);

		WcmController controller = getController();

		//	event subscribe to banner close link
		subscribeGlobalEvent("BannerClose");


		//
		//	get initial params from the page parameters if this is first submit
		//
		String returnURL = controller.getPageParameter("returnUrl");
		
		this.wobNum = controller.getPageParameter("wobNum");
		this.queueName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("queueName"));
		if ((wobNum == null) || (wobNum.length() <= 0) || 
			(queueName == null) || (queueName.length() <= 0))
		{
			this.wobNum = (String)edp.getClassProperty("wobNum");
			this.queueName = (String)edp.getClassProperty("queueName");
		}
		else
		{
			edp.setClassProperty("wobNum", this.wobNum);
			edp.setClassProperty("queueName", this.queueName);
			
			if ((returnURL != null) && (returnURL.length() > 0))
			{
				setWindowProperty("stepappr.returnurl", returnURL, false);
			}
		}

		//
		//	Set label for the folder in the navigation tree.
		//
		setRootNodeLabel(wsViews);
		
		//
		//	Suppress default action buttons - add specific function buttons on start page.
		//
		setDisplayDefaultButtons(false);
		
		//
		//	Configure the task, milestone and history panels
		//
		taskInfoPage = new TaskInfoPage(1);
		taskInfoPage.addDataProvider(edp);
		taskInfoPage.addDataProvider(adp);
		taskInfoPage.setName("TaskInfoPage");
		addPanel(taskInfoPage, wsTask, wsTask);
		
		milestoneInfoPage = new WcmMilestoneInfoPage();
		milestoneInfoPage.addDataProvider(edp);		
		milestoneInfoPage.setName("WcmMilestoneInfoPage");
		addPanel(milestoneInfoPage, wsMilestones, wsMilestones);

		historyInfoPage = new WcmStepHistoryInfoPage();
		historyInfoPage.addDataProvider(edp);
		historyInfoPage.setName("WcmStepHistoryInfoPage");
		historyPanelIndex = addPanel(historyInfoPage, wsHistory, wsHistory);

		//
		//	create eProcess utility for this module
		//
		if (eProcessUtil == null)
		{
			eProcessUtil = new WcmEProcessUtil();
			eProcessUtil.setName("WcmEProcessUtility");
			
			controller.registerModule(eProcessUtil);
			
			eProcessUtil.addDataProvider(edp);
			eProcessUtil.addDataProvider(adp);
		}

		//  initialize multipage module
		super.initialize();
	}

	/**
	 * This method is invoked at the start of processing of a new top level page.
	 * It loads the step element, configures title, instructions, action buttons and
	 * summary, and then runs the multipage onStartPage.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		WcmController controller = getController();

		String returnURL = controller.getPageParameter("returnUrl");

		//	if call to get SE failed, abort and return to roster
		Document documentXML = null;
		try
		{
			documentXML = (Document) eProcessMultilingualUtil.getStepElementTranslated(queueName, wobNum, false);
		}
		catch (WcmException e)
		{
			WcmException we = null;
	
			String key = e.getKey();
			if (key != null &&
				(key.equals("toolkit.WcmEProcessDataProvider.UnableRosterElement") || 
				 key.equals("toolkit.WcmEProcessDataProvider.UnableStepElement"))
			   )
			{
				we = new WcmException(locale, "server.StepApprovalInfo.WorkItemNotAvailable",
									  "The task is no longer available; it might have already been processed, or the user does not have access to this work item. Return and refresh the {0}.(wob number:{1})", queueName, wobNum);
			
				if (returnURL != null)
				{
					we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnURL));
				}
				else
				{
					we.setReturnUrl("javascript:window.close()");
				}

				throw we;

			}
			else if (key != null && key.equals("toolkit.WcmEProcessDataProvider.StepElementFailureLocked"))
			{
				we = new WcmException(locale, "toolkit.WcmEProcessDataProvider.StepElementFailureLocked",
						"Unable to retrieve the locked user name for step element (wob number:{0}).", wobNum);
			
				if (returnURL != null)
				{
					we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnURL));
				}
				else
				{
					we.setReturnUrl("javascript:window.close()");
				}

				throw we;

			}
			else if (key != null && key.equals("toolkit.WcmEProcessDataProvider.StepElementIsLockedBy"))
			{
				we = new WcmException(locale, "server.WcmQueueInfo.StepElementIsLockedBy", e.getMessage());
							
				if (returnURL != null)
				{
					we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnURL));
				}
				else
				{
					we.setReturnUrl("javascript:window.close()");
				}

				throw we;
			}
			else
			{
				throw e;
			}
		}
		
		if (documentXML != null)
		{
			if (stepElementState == null)
				stepElementState = WcmStepElementState.getGlobalInstance(edp);
		
			Element stepElement = (Element)edp.getStepElementNode(documentXML);
			String	canViewHistory = stepElement.getAttribute("CanViewHistory");
			if ((canViewHistory == null) || (WcmString.compare(canViewHistory, "false") == 0))
			{
				//	remove history page
				if (historyPanelIndex > -1)
				{
					panelList.remove(historyPanelIndex);
				}
			}
				
			//	
			//	Set the title
			//
			String stepName = stepElement.getAttribute("StepName");
			setMultiPanelModuleTitle(new WcmString(locale, "server.StepApproval.title", "{0}", stepName));
	
			String instruction = stepElement.getAttribute("Description");
			if (instruction != null && instruction.length() > 0)
			{
				setInstructionsText(new WcmString(locale, "server.StepApprovalInfo.Description", "{0}", instruction));
				setDefaultInstructionsMode(false);
			} 
			else
			{
				setInstructionsText(wsInstructions);
				setDefaultInstructionsMode(true);			
			}
	
			//
			//	Configure the action buttons
			//
			addCommands(stepElement);
			
			//
			//	configure summary panel
			//
			configureSummary(stepElement);			
		}

		//
		//	Add Complete text link to instructions
		//
		getTextLinksBar().addItem(wsCompleteMessage, getFormSubmitUrl(getFormName(), "Complete", null));
		
		//	run Multipage onStartPage
		super.onStartPage(request, response);
		
		//
		//	add close link
		//
		getTextLinksBar().addItem(wsCloseMessage, getEventUrl("Close"));		
		
		//
		//	Turn off default banner image and enable Close link
		//
		bannerModule.setRenderImage(false);		
		bannerModule.setVisibleLinks(true, false, false, false, true);
	}

	/**
	 * Renders the page with the MultiPageModule's render method.
	 */
	public void render(Writer w) throws Exception
	{
		super.render(w);
	}
	
	/**
	 * Complete button event handler
	 * This method is invoked when the user completes the task step
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onComplete(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		boolean		valid = true;

		//
		//	save the current panel
		//
		getCurrentViewPanel().panelSave(request, response);
	
		//	perform panel validation
		if (currentModule instanceof WcmPanelValidationInterface)
		{
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();
		}

		//	always run validation on task panel
		if (!(getCurrentViewPanel() instanceof TaskInfoPage) && valid)
		{
			taskInfoPage.setParent(this);
			valid = taskInfoPage.panelValidate();
		}

		//	proceed when valid is true
		//	and return to roster
		if (valid)
		{
			taskInfoPage.setPageInfo(request, response);

			//
			//	save solution
			//
			edp.doStepElementSave(false);

			//
			//	dispatch solution
			//
			edp.doStepElementDispatch();

			//
			//   clean up parameters and structures before closing
			//
			cleanup(true);

			if (IntegrationUtil.isWebBasedWindow(controller))
			{
				//
				// external integration
				//
				ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, null);
				responseCall.setReturnCode(0);
				responseCall.setMessage(wsLaunched.toString(locale));
				IntegrationUtil.sendResponse(controller, responseCall);
			}
			else
			{
				//
				// API integration
				//
				String returnUrl = (String)getWindowProperty("stepappr.returnurl");			
				if (returnUrl != null && returnUrl.length() > 0)
				{
					//
					//	performing Complete instead of Abort, so tack on the Complete event
					//
					WcmURLBuilder url = new WcmURLBuilder(returnUrl);
					if (url.getParameter("eventName") == null)
					{
						url.addParameter("eventName", "Complete");
					}
					
					redirectTo(url.toString());
				}
				else
				{
					redirectTo(null);
				}							
			}			
			
			setActive(false);
		}
	}

	/**
	 * Save editable data method
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onApply(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		boolean		valid = true;

		//
		//	save the current panel
		//
		getCurrentViewPanel().panelSave(request, response);
	
		//	perform panel validation
		if (currentModule instanceof WcmPanelValidationInterface)
		{
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();
		}

		//	always run validation on task panel
		if (!(getCurrentViewPanel() instanceof TaskInfoPage) && valid)
		{
			taskInfoPage.setParent(this);
			valid = taskInfoPage.panelValidate();
		}

		if (valid)
		{
			getCurrentViewPanel().panelFinish(request, response);
		}
	}

	/**
	 * Move To Inbox button event handler
	 * This method is invoked when the user moves the task to the inbox
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onMoveToInbox(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		boolean		valid = true;

		//
		//	save the current panel
		//
		getCurrentViewPanel().panelSave(request, response);
	
		//	perform panel validation
		if (currentModule instanceof WcmPanelValidationInterface)
		{
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();
		}


		// proceed with moving the task object to the inbox when the panel is valid
		if (valid)
		{
			getCurrentViewPanel().panelFinish(request, response);

			//
			//	move to inbox
			//
			edp.doStepElementMoveToInbox();
			
			//
			//   clean up parameters and structures before closing
			//
			cleanup(true);

			//
			//	get return url and force reload of page with new params
			//
			String returnUrl = (String)getWindowProperty("stepappr.returnurl");
			
			redirectTo(returnUrl);
		}
	}

	/**
	 * Reassign button event handler
	 * This method is invoked when the user requests a reassignment of the current document
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onReassign(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		boolean		valid = true;

		//
		//	save the current panel
		//
		getCurrentViewPanel().panelSave(request, response);
	
		//	perform panel validation
		if (currentModule instanceof WcmPanelValidationInterface)
		{
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();
		}


		// open the reassign dialog when the panel is valid
		if (valid)
		{
			getCurrentViewPanel().panelFinish(request, response);

			//
			//	Reassign to user group
			//

			edp.setStepElementParameters("allTypes");
			
			WcmURLBuilder reassignUrl = new WcmURLBuilder(getPageUrl(getBasePath() + "/eprocess/stepprocs/html/ootb/WcmStepReassign.jsp", null));
			reassignUrl.addParameter("targetUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, getBaseUrl())));
			reassignUrl.addParameter("selectEventTarget", getName());
			reassignUrl.addParameter("selectEventName","Reassigned");				
			getController().openPopup(reassignUrl.toString(), "Step_Reassign", 800,500,true);
		}
	}

	/**
	 * Return to Sender button event handler
	 * This method is invoked when the user requests a return of the current document
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onReturnToSender(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		boolean		valid = true;

		//
		//	save the current panel
		//
		getCurrentViewPanel().panelSave(request, response);
	
		//	perform panel validation
		if (currentModule instanceof WcmPanelValidationInterface)
		{
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();
		}


		// return the task to its sender when the panel is valid
		if (valid)
		{
			getCurrentViewPanel().panelFinish(request, response);

			//
			//	save the step element and return it to the sender
			//

			edp.setStepElementParameters("allTypes");
			edp.doStepElementSave(false);
			edp.doStepElementReturn();
			
			//
			//   clean up parameters and structures before closing
			//
			cleanup(true);

			//
			//	get return url and force reload of page with new params
			//
			String returnUrl = (String)getWindowProperty("stepappr.returnurl");			
			redirectTo(returnUrl);				
		}
	}

	/**
	 * Exit button event handler
	 * This method is invoked when the user selects Exit
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		//
		//  abort the checkout session
		//
		edp.doStepElementAbort();

		//
		//   clean up parameters and structures before closing
		//
		cleanup(false);

		//
		//	get return url and force reload of page with new params
		//
		String returnUrl = (String)getWindowProperty("stepappr.returnurl");			
		redirectTo(returnUrl);		
	}

	/**
	 * Close button event handler
	 * This method is invoked when the user selects Close
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		//
		//  abort the checkout session
		//
		edp.doStepElementAbort();

		//
		//   clean up parameters and structures before closing
		//
		cleanup(true);
		
		//
		//	get return url and force reload of page with new params
		//
		String returnUrl = (String)getWindowProperty("stepappr.returnurl");			
		redirectTo(returnUrl);		
	}
	
	/**
	 * Close from banner
	 *
	 * @param e the GlobalEvent
	 * @exception Exception thrown by underlying system
	 */
	public void onBannerClose(GlobalEvent e) throws Exception
	{
		onClose(e.request, e.response);
		setActive(false);
	}
	
	/**
	 * Reassign event handler.
	 *
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @exception Exception thrown by underlying system
	 */
	public void onReassigned(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//
		//	get return url and force reload of page with new params
		//
		String returnUrl = (String)getWindowProperty("stepappr.returnurl");			
		redirectTo(returnUrl);		
	}

	/**
	 * Clean up the object parameter data
	 *
	 * @param clearQueueData
	 * @throws Exception
	 */
	public void cleanup(boolean clearQueueData) throws Exception
	{
		// clear out object parameters
		edp.resetClassProperties(clearQueueData);
	
		// clear out class properties to reset data
		edp.setClassProperty("validateParams", null);	
	}

	/**
	 * Build the summary panel.
	 * @param stepElement element representing the workflow object
	 * @exception Exception thrown by underlying system
	 */
	protected void configureSummary(Element stepElement) throws Exception 
	{
	    WcmSummaryBar summaryBar = summaryModule.getSummaryBar();

	    //
	    //	Add Launched By info to summary
	    //
	    String launchedBy = stepElement.getAttribute("LaunchedBy");
		
    	summaryBar.addItem(wsLaunchedBy, launchedBy);

	    //
	    //  Add Launched On and Received On dates to summary panel
	    //
		WcmController controller = getController();
		
    	DateTimeControlSettings dateInfo = DateControlUtil.getDateTimeControlSettings(controller);

    	String launchedOn = stepElement.getAttribute("LaunchedOn");
		launchedOn = DateTimeControl.getDisplayDate(launchedOn,
															 dateInfo.getLocaleString(), 
															 dateInfo.getTimeZoneString(),
															 Integer.toString(dateInfo.getDateFormat()),
															 Integer.toString(dateInfo.getTimeFormat()),
															 true);
    	summaryBar.addItem(wsLaunchedOn, launchedOn);

    	String receivedOn = stepElement.getAttribute("ReceivedOn");
		receivedOn = DateTimeControl.getDisplayDate(receivedOn,
															 dateInfo.getLocaleString(), 
															 dateInfo.getTimeZoneString(),
															 Integer.toString(dateInfo.getDateFormat()),
															 Integer.toString(dateInfo.getTimeFormat()),
															 true);

	    summaryBar.addItem(wsReceivedOn, receivedOn);
	}
	
	/**
	 * Adds the Move To Inbox, Reassign, Return and Track Status buttons allowed by the step element.
	 *
	 * @param stepElement the root element of the step element XML
	 * @exception Exception thrown by underlying system
	 */
	protected void addCommands(Element stepElement) throws Exception
	{
	    //
	    //	Configure action bar
	    //
		String attribute = stepElement.getAttribute("QueueType");
		if (attribute != null && WcmString.compare(attribute, WcmEProcessDataProvider.QUEUE_TYPE_PROCESS) == 0)
		{
			addActionButton(WcmCommandString.MOVE_TO_INBOX,   "images/action/MoveToInbox16.gif",   "MoveToInbox", null);
		}

		attribute = stepElement.getAttribute("CanReassign");
		if (attribute != null && WcmString.compare(attribute, "true") == 0)
		{
			addActionButton(WcmCommandString.REASSIGN, "images/action/Reassign16.gif", "Reassign", null);
		}

		attribute = stepElement.getAttribute("CanReturnToSource");
		if (attribute != null && WcmString.compare(attribute, "true") == 0)
		{
			addActionButton(WcmCommandString.RETURN, "images/action/Return16.gif", "ReturnToSender", null);
		}

		attribute = stepElement.getAttribute("CanViewStatus");
		if (attribute != null && WcmString.compare(attribute, "true") == 0)
		{
			String wobNum = (String)edp.getClassProperty("wobNum");
			String queueName = (String)edp.getClassProperty("queueName");
			String encodedQueueName = WcmEncodingUtil.encodeLabel(queueName);
			
			Dimension trackerDimension = edp.getTaskTrackerDimension();
	   
			String height = String.valueOf(trackerDimension.height);
			String width = String.valueOf(trackerDimension.width);   

			String eventUrl =
				"javascript:displayTrackerAssignment('"
					+ encodedQueueName
					+ "', '"
					+ wobNum
					+ "','"
					+ width
					+ "','"
					+ height
					+ "')";

			WcmIconAnchor status = new WcmIconAnchor(eventUrl, WcmCommandString.TRACK_STATUS.toString(locale), "images/action/Status16.gif");	    
			status.setToolTip(WcmCommandString.TRACK_STATUS.toString(locale));
			status.setAltImageLabel(WcmCommandString.TRACK_STATUS );
			addActionButton(status);
		}		
	}

	private void redirectTo(String returnUrl) throws Exception
	{
		if (returnUrl != null)
		{
			getController().sendRedirect(returnUrl);
		}
		else
		{
			getController().closeWindow();	
		}
	}

	/**
	 * Get the panel with the step's content.
	 * @return TaskInfoPage
	 */
	public TaskInfoPage getTaskInfoPage()
	{
		return taskInfoPage;
	}

	/**
	 * Get the panel with the step's history.
	 * @return WcmStepHistoryInfoPage
	 */
	public WcmStepHistoryInfoPage getStepHistoryInfoPage()
	{
		return historyInfoPage;
	}

	/**
	 * Get the panel with the step's milestones.
	 * @return WcmMilestoneInfoPage
	 */
	public WcmMilestoneInfoPage getMilestoneInfoPage()
	{
		return milestoneInfoPage;
	}
}
