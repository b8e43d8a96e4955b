/*
 * Lets a user view and act on one workflow step element, identified by a queue name and a work
 * object number. initialize reads those two values from the page parameters, or falls back to the
 * ones kept as class properties on the eProcess data provider, and builds six panels that share
 * that provider. onStartPage loads the translated step element XML and uses its attributes to fill
 * the path view, the instructions and the action buttons, and may drop the History panel. The
 * event handlers save the current panel and validate it before calling the provider's step action.
 * They then reset the provider through cleanup and leave through redirectTo, which goes to the
 * return URL stored as a window property or closes the window when none is stored.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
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
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** 
 * WcmStepProcessorInfo is responsible for displaying a given step element
 * and letting the user complete it.
 */
public class WcmStepProcessorInfo extends WcmInfoModule 
{
	/**
	 * Each label pairs a resource key with default text and is resolved against the client locale
	 * when it is shown.
	 */
	private static final WcmString wsTitle = new WcmString("server.WcmStepProcessorInfo.TaskStep", "Task Step");
	private static final WcmString wsGeneralInfo = new WcmString("server.WcmStepProcessorInfo.GeneralInfo", "General");
	private static final WcmString wsAttachments = new WcmString("server.WcmStepProcessorInfo.Attachments", "Attachments");
	private static final WcmString wsDataFields = new WcmString("server.WcmStepProcessorInfo.DataFields", "Data Fields");
	private static final WcmString wsWorkflowGroups = new WcmString("server.WcmStepProcessorInfo.WorkflowGroups", "Workflow Groups");
	private static final WcmString wsMilestones = new WcmString("server.WcmStepProcessorInfo.Milestone", "Milestones");
	private static final WcmString wsHistory = new WcmString("server.WcmStepProcessorInfo.History", "History");
	private static final WcmString wsInstructions = new WcmString("server.WcmStepProcessorInfo.Instructions", "There are no instructions to display.");
	private static final WcmString wsEmptySubject = new WcmString("server.WcmStepProcessorInfo.UndefinedSubject", "[undefined subject]");
	private static final WcmString wsEmptyStepName = new WcmString("server.WcmStepProcessorInfo.UndefinedStepName", "[undefined step name]");
	/**
	 * The URL for these link messages is passed separately to textLinksBarModule.addItem, next to
	 * the message.
	 */
	private static final WcmString wsAddNewMessage = new WcmString("server.WcmStepProcessorInfo.AddNewMessage", "To add a new item, click {0}Add New{1}"); 
	private static final WcmString wsAddUNCMessage = new WcmString("server.WcmStepProcessorInfo.AddNewUNCMessage", "To add a new UNC/URL item, click {0}Add New UNC/URL{1}");  
	private static final WcmString wsCompleteMessage = new WcmString("server.WcmStepProcessorInfo.completeMessage", "To complete Task Step, click {0}Complete{1}");
	private static final WcmString wsCloseMessage = new WcmString("server.WcmStepProcessorInfo.closeMessage", "To exit Task Step, click {0}Close{1}");
	private static final WcmString wsLaunched = new WcmString("server.WcmStepProcessorInfo.launched", "Launched");
	
    /**
     * Shared by every panel and by eProcessUtil, and holds wobNum and queueName as class
     * properties between requests until cleanup resets them.
     */
    private WcmEProcessDataProvider eProcessDataProvider = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null; 
	/**
	 * Global step element state, read in onStartPage for the "attachmentName" value.
	 */
	private WcmStepElementState stepElementState = null;

	private WcmGeneralStepInfoPage generalInfoPage = null;
	private WcmAttachmentInfoPage attachmentInfoPage = null;
	private WcmFieldInfoPage fieldInfoPage = null;
	private WcmGroupInfoPage groupInfoPage = null;
	private WcmMilestoneInfoPage milestoneInfoPage = null;
	private WcmStepHistoryInfoPage historyInfoPage = null;
	
	/**
	 * Index returned by addPanel for the History tab, or -1 once that tab has been removed, so it
	 * is removed at most once.
	 */
	protected int historyPanelIndex = -1;

	private WcmEProcessUtil eProcessUtil = null;  
    private String queueName;
    private String wobNum;
    
	/**
	 * Does no work; all setup happens in initialize.
	 */
	public WcmStepProcessorInfo() throws Exception {}
	
	/**
	 * Sets up the panels and data providers.
	 */
    public void initialize()
    	throws Exception 
    {
        // Only the eProcess provider is checked for null below; the authoring provider is passed
        // on to eProcessUtil as returned.
        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        WcmAuthoringDataProvider authoringDataProvider = 
        	(WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        if( eProcessDataProvider == null )
        	throw new WcmException(locale, "server.WcmStepProcessorInfo.dataProviderUndefined", 
        			"WcmEProcessDataProvider undefined: {0}", getName());

        // Create global step element state information
		WcmStepElementState.setKey("_stepElemenetState.StepProcessor", this);
		this.stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

		WcmController theController = getController();
		// The matching handler is onBannerClose below.
		subscribeGlobalEvent("BannerClose");		
		// The client locale is read before EProcessMultilingualUtil is built so that step
		// translations use it.
		locale = theController.getClientLocale();
        this.eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale); 

		// Read request parameter and save to data providers
        String returnURL = theController.getPageParameter("returnUrl");
        wobNum = theController.getPageParameter("wobNum");
        // Decoded here because addCommands encodes the queue name with encodeLabel when it builds
        // the tracker link.
        queueName = WcmEncodingUtil.decodeLabel(theController.getPageParameter("queueName"));
		
		// A fresh launch carries both parameters and overwrites the stored ones; a later request
		// without them, such as an event postback, reuses the wobNum and queueName already stored
		// on the provider.
		if( wobNum != null && wobNum.length() > 0 && queueName != null && queueName.length() > 0 )
		{
			eProcessDataProvider.setClassProperty("wobNum", wobNum);
			eProcessDataProvider.setClassProperty("queueName", queueName);
            
            // The return URL is kept only when it is non-empty and the controller reports it as a
            // local target; every later redirectTo reads it back from the window property.
            if( returnURL != null && returnURL.length() > 0 && theController.isLocalTarget(returnURL) )
       			setWindowProperty("stepproc.returnurl", returnURL, false);
		}
		else {
	        wobNum = (String)eProcessDataProvider.getClassProperty("wobNum");
	        queueName = (String)eProcessDataProvider.getClassProperty("queueName");
	    }
			
        // Setup panels and default buttons
		setMultiPanelModuleTitle(wsTitle);
		// The standard buttons are turned off; addCommands adds the step-specific buttons instead.
		setDisplayDefaultButtons(false);

		// Create General Step element infomation page
		generalInfoPage = new WcmGeneralStepInfoPage(1);
		generalInfoPage.addDataProvider(eProcessDataProvider);
		generalInfoPage.setName("WcmGeneralInfoPage");
		
		addPanel(generalInfoPage, wsGeneralInfo, wsGeneralInfo);

		// Create Attachment record page
		attachmentInfoPage = new WcmAttachmentInfoPage(1);
		attachmentInfoPage.addDataProvider(eProcessDataProvider);
		attachmentInfoPage.setName("WcmAttachmentInfoPage");

		addPanel(attachmentInfoPage, wsAttachments, wsAttachments);
		
		// Create data fields record page
		fieldInfoPage = new WcmFieldInfoPage(1);
		fieldInfoPage.addDataProvider(eProcessDataProvider);
		fieldInfoPage.setName("WcmFieldInfoPage");
		// The field page takes its locale from DateControlUtil rather than from the module's
		// client locale.
		fieldInfoPage.setLocale(DateControlUtil.getLocale(theController));

		addPanel(fieldInfoPage, wsDataFields, wsDataFields);

		// Create workflow group record page
		groupInfoPage = new WcmGroupInfoPage(1);
		groupInfoPage.addDataProvider(eProcessDataProvider);
		groupInfoPage.setName("WcmGroupInfoPage");

		addPanel(groupInfoPage, wsWorkflowGroups, wsWorkflowGroups);

		// Create milestone record page
		milestoneInfoPage = new WcmMilestoneInfoPage();
		milestoneInfoPage.addDataProvider(eProcessDataProvider);
		milestoneInfoPage.setName("WcmMilestoneInfoPage");

		addPanel(milestoneInfoPage, wsMilestones, wsMilestones);

		// Create history record page
		historyInfoPage = new WcmStepHistoryInfoPage();
		historyInfoPage.addDataProvider(eProcessDataProvider);
		historyInfoPage.setName("WcmStepHistoryInfoPage");

		// The index is kept so onStartPage can remove this panel when the step forbids viewing
		// history.
		historyPanelIndex = addPanel(historyInfoPage, wsHistory, wsHistory);


        //create a WcmEProcessUtil
        if( eProcessUtil == null )
        {
                // Created only while the field is null, then registered with the controller and
                // given both providers; onStartPage uses it to test whether an attachment is an
                // array type.
                eProcessUtil = new WcmEProcessUtil();
                eProcessUtil.setName("WcmEProcessUtility");
                getController().registerModule(eProcessUtil);
                eProcessUtil.addDataProvider( eProcessDataProvider );
                eProcessUtil.addDataProvider( authoringDataProvider );
        }
		// The base initialization runs last, after all six panels have been added.
		super.initialize();
    }

	/**
	 * Prepare the step element for processing
	 */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
		    throws Exception 
    {

		// Open the step element so we can show some general information
	    Document documentXML = (Document) eProcessMultilingualUtil.getStepElementTranslated(queueName, wobNum, false);
	
	    // When the step cannot be loaded, the path view, instructions and action buttons are
	    // skipped, but the Complete and Close links are still added below.
	    if( documentXML != null )
	    {
			String eventURL = getEventUrl();
			WcmAnchor anchor;
			
			// Add subject
			String subject = getSubjectAttribute(documentXML);

			if( subject!= null )
				{
				// The "{0}" pattern wraps the raw subject so it displays as given instead of being
				// looked up as a key.
				anchor = new WcmAnchor(eventURL, new WcmString(locale, "server.WcmStepProcessorInfo.Name", "{0}", subject));
								
				}
			else
				anchor = new WcmAnchor(eventURL, wsEmptySubject);
			// Disabled anchors make the subject and step name plain breadcrumb labels.
			anchor.setDisabled(true);
			getPathView().addAnchor(anchor);
			
			Element stepElement = (Element)eProcessDataProvider.getStepElementNode(documentXML);

			// Show or hide the History tab, depending on the CanViewHistory preference
			String canViewHistory = stepElement.getAttribute("CanViewHistory");
	   
			// DOM getAttribute returns "" for an absent attribute, so only an explicit
			// CanViewHistory="false" hides the tab; a missing attribute keeps it.
			if( canViewHistory == null || WcmString.compare(canViewHistory, "false") == 0 )
			{
				if( historyPanelIndex > -1 )
				{
					// The index is reset after removal so that a later page start cannot remove
					// whatever panel has moved into that position.
					panelList.remove(historyPanelIndex);
					historyPanelIndex = -1;
				}
			}
			
			String stepName = stepElement.getAttribute("StepName");
			// An absent StepName yields "" and shows the placeholder label.
			if( stepName.length() > 0 )
			{
				anchor = new WcmAnchor(eventURL, new WcmString(locale, "server.WcmStepProcessorInfo.Name", "{0}", stepName));
			}
			else
				anchor = new WcmAnchor(eventURL, wsEmptyStepName);
			anchor.setDisabled(true);
			getPathView().addAnchor(anchor);

	
	    	// Add instructions
	    	String sInstruction = stepElement.getAttribute("Description");
	    
			// With an empty Description the default text is shown and default instructions mode is
			// switched on; otherwise the step's own text replaces it.
			if( sInstruction != null && sInstruction.length() > 0 )
			{
				setInstructionsText(new WcmString(locale, "server.WcmStepProcessorInfo.Description", "{0}", sInstruction));
				setDefaultInstructionsMode(false);
			}
			else
			{
				setInstructionsText(wsInstructions);
				setDefaultInstructionsMode(true);
			}

			// Add command buttons
			addCommands(stepElement);
	    }
	    
		// make the Complete button active
		String completeURL = getFormSubmitUrl(getFormName(), "Complete", "page=" + currentPanelNumber);
		textLinksBarModule.addItem(wsCompleteMessage, completeURL);
		
		// Allow normal processing to take place
		super.onStartPage(request, response);

		// The extra attachment links are added only when the Attachments panel is being viewed,
		// after the base start-page processing.
		if (getCurrentViewPanel() instanceof WcmAttachmentInfoPage)
			{

			String attachmentName = (String)stepElementState.getValue("attachmentName");
	
	 	  	// The links are offered only for an attachment that eProcessUtil reports as an array
	 	  	// type.
	 	  	if( attachmentName != null && this.eProcessUtil.getAttachmentArrayType(attachmentName) )
	 			{
		 			String mode = null;
		 			// An absent Mode attribute yields "", which is not "in", so the links are
		 			// shown; Mode="in" hides them and "out" or "inout" shows them.
		 			Element elemNode = (Element)eProcessDataProvider.getParameterNode(documentXML, attachmentName); 
			
					if (elemNode != null)
					    mode = elemNode.getAttribute("Mode");
					    
					if( mode != null && !mode.equals("in") )
						{
						// Both links go to the attachment page's event URL, with eventName set to
						// Assign for a new item and AssignReference for a UNC/URL item.
						String selectUrl = new StringBuffer().append(attachmentInfoPage.getEventUrl())
										  						.append("&eventName=Assign").toString();
						textLinksBarModule.addItem(wsAddNewMessage, selectUrl);
	
						selectUrl = new StringBuffer().append(attachmentInfoPage.getEventUrl())
						  								.append("&eventName=AssignReference").toString();
						textLinksBarModule.addItem(wsAddUNCMessage, selectUrl);
						}
				
					}
			}


		// The Close link is added last, after any attachment links.
		String closeURL = getEventUrl("Close");
		textLinksBarModule.addItem(wsCloseMessage, closeURL);
		
		bannerModule.setRenderImage(false);
		bannerModule.setVisibleLinks(true, false, false, false, true);
		footerLinksBarModule.setHideLeftAnchors(true);
	}

	/**
	 * Finds the StepElement node under the document root and returns its Subject attribute, or
	 * null when that attribute is absent.
	 */
	private String getSubjectAttribute(Document xmlDoc) throws Exception 
	{
		Node stepElement = XMLNodeUtil.getSelectNode(xmlDoc.getDocumentElement(), "StepElement");

		NamedNodeMap nodeMap = stepElement.getAttributes();
		Node subject = nodeMap.getNamedItem("Subject");

		return subject != null ? subject.getNodeValue() : null;

    }

	/**
	 * Renders the module.
	 * @param w Writer
	 */
	public void render(Writer w) 
		throws Exception 
	{
		// Only delegates to the base module's rendering.
		super.render(w);
	}

	/**
	 * Complete all tasks for the step element. This function is called by clicking the event button
	 */
    public void onComplete( HttpServletRequest request, HttpServletResponse response) 
		throws Exception
	{
	    // Validation runs in up to two stages, the current module and then the fields page, and
	    // the step is saved and dispatched only when both pass.
	    boolean valid = true;

		// Save fields
		getCurrentViewPanel().panelSave(request, response);

 		// The current module is validated only when it implements the validation interface;
 		// otherwise valid stays true.
 		if( currentModule instanceof WcmPanelValidationInterface )
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();

		// If we're not on the fields page, there's a chance the fields are invalid.
		// Call panelValidate() on the fields page to see if we need to send the user there.
		if( !(getCurrentViewPanel() instanceof WcmFieldInfoPage) && valid )
		{
			fieldInfoPage.setParent(this);
			valid = fieldInfoPage.panelValidate();
		}

		if( valid )
		{
			// Parents are set only when missing, so that setPageInfo below can run on pages the
			// user never opened.
			if( getGeneralStepInfoPage().getParent() == null )
				getGeneralStepInfoPage().setParent(this);

			if( getAttachmentInfoPage().getParent() == null )
				getAttachmentInfoPage().setParent(this);

			if( getGroupInfoPage().getParent() == null ) 
				getGroupInfoPage().setParent(this);

			// The general, attachment, field and group pages push their data before saving; the
			// milestone and history pages are not included.
			generalInfoPage.setPageInfo( request, response );
			attachmentInfoPage.setPageInfo( request, response );
			fieldInfoPage.setPageInfo( request, response );
			groupInfoPage.setPageInfo( request, response );

	
			// Complete the step element
			eProcessDataProvider.doStepElementSave(false);
			eProcessDataProvider.doStepElementDispatch();
		
			// cleanup(true) also clears the queue data, because this work item is finished.
			cleanup(true);
			
			// In a web-based window, a response with return code 0 and the localized "Launched"
			// message is sent in place of a redirect.
			if (IntegrationUtil.isWebBasedWindow(controller))
			{
				ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, null);
				responseCall.setReturnCode(0);
				responseCall.setMessage(wsLaunched.toString(locale));
				IntegrationUtil.sendResponse(controller, responseCall);
			}
			else
			{
				// Take user to previous screen, if any
				String returnUrl = (String)getWindowProperty("stepproc.returnurl");
	
				if( returnUrl != null && returnUrl.length() > 0 )
				{
					WcmURLBuilder url = new WcmURLBuilder(returnUrl);
					// The return URL gains eventName=Complete only when it has no eventName yet;
					// for example "list.jsp?q=1" gains the parameter, while a URL that already
					// names an event keeps its own.
					if (url.getParameter("eventName") == null)
						url.addParameter("eventName", "Complete");
					redirectTo(url.toString());
				}
				else
					redirectTo(null);
			}
				
			// The module is deactivated in both the web-based and the redirect branch.
			setActive(false);
		}
	}

    public void onApply(HttpServletRequest request, HttpServletResponse response) 
		throws Exception
	{
	    // Validates in the same two stages as onComplete but only finishes the current panel; it
	    // saves nothing to the provider and does not redirect.
	    boolean valid = true;
		// Save current panel
		getCurrentViewPanel().panelSave(request, response);
		
		if( currentModule instanceof WcmPanelValidationInterface )
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();

		// If we're not on the fields page, there's a chance the fields are invalid.
		// Call panelValidate() on the fields page to see if we need to send the user there.
		if( !(getCurrentViewPanel() instanceof WcmFieldInfoPage) && valid )
		{
			fieldInfoPage.setParent(this);
			valid = fieldInfoPage.panelValidate();
		}

		// Finish the current panel
		if( valid == true )

		{
			getCurrentViewPanel().panelFinish(request, response);
		}
	}

    public void onSave(HttpServletRequest request, HttpServletResponse response)
		throws Exception
    {
	    // Saves the step with true, which the existing comment below describes as keeping server
	    // records intact, and sends the user back without dispatching.
	    boolean valid = true;

		// Save current panel
		getCurrentViewPanel().panelSave(request, response);
		
		if( currentModule instanceof WcmPanelValidationInterface )
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();

		// If we're not on the fields page, there's a chance the fields are invalid.
		// Call panelValidate() on the fields page to see if we need to send the user there.
		if( !(getCurrentViewPanel() instanceof WcmFieldInfoPage) && valid )
		{
			fieldInfoPage.setParent(this);
			valid = fieldInfoPage.panelValidate();
		}

		// Save changes to running process, but keep server records intact
		if( valid == true )
		{
			getCurrentViewPanel().panelFinish(request, response);
			eProcessDataProvider.setStepElementParameters("allTypes");
			eProcessDataProvider.doStepElementSave(true);
			
			cleanup(true);
	
			// Take user to previous screen, if any
			String returnUrl = (String)getWindowProperty("stepproc.returnurl");
			// With no stored return URL, redirectTo receives null and closes the window.
			redirectTo(returnUrl);
		}

	}

    public void onMoveToInbox( HttpServletRequest request, HttpServletResponse response) 
		throws Exception
	{
	    // Only the current module is validated here; the fields page is not checked before moving
	    // the item to the inbox.
	    boolean valid = true;

		// Save fields
		getCurrentViewPanel().panelSave(request, response);

 		if( currentModule instanceof WcmPanelValidationInterface )
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();

		if( (valid) )
		{
			// Move to inbox record
			getCurrentViewPanel().panelFinish(request, response);
			eProcessDataProvider.doStepElementMoveToInbox();
		
			cleanup(true);
			
			// Take user to previous screen, if any
			String returnUrl = (String)getWindowProperty("stepproc.returnurl");
			redirectTo(returnUrl);
		}
	}

    public void onReassign( HttpServletRequest request, HttpServletResponse response) 
	throws Exception
	{
	    // Does not clean up or redirect; the popup reports back through the Reassigned event,
	    // which onReassigned handles.
	    boolean valid = true;

		// Save fields
		getCurrentViewPanel().panelSave(request, response);

 		if( currentModule instanceof WcmPanelValidationInterface )
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();

		if( (valid) )
		{
			// Finish the current panel
			getCurrentViewPanel().panelFinish(request, response);

			// open a step reassign screen and add dispatch informaiton
			eProcessDataProvider.setStepElementParameters("allTypes");
	
			String reassignPage = new StringBuffer().append(getBasePath())
									.append("/eprocess/stepprocs/html/ootb/WcmStepReassign.jsp").toString();
			WcmURLBuilder reassignUrl = new WcmURLBuilder(this.getPageUrl(reassignPage, null));
			// The popup receives this module's base URL with the window id, URL-encoded, plus this
			// module's name and the event to fire, so it can call back into this window.
			reassignUrl.addParameter("targetUrl", WcmEncodingUtil.encodeURL( WcmUi.encodeWindowId( request, getBaseUrl()) ) );
			reassignUrl.addParameter("selectEventTarget", getName());
			reassignUrl.addParameter("selectEventName", "Reassigned");
					
			// Opens an 800 by 500 popup.
			getController().openPopup(reassignUrl.toString(), "Step_Reassign", 800, 500, true);
 		}

	}

   public void onReturnToSender( HttpServletRequest request, HttpServletResponse response) 
		throws Exception
	{
	    // Records are saved with false before the step is returned to its sender, so edits made
	    // here go back with it.
	    boolean valid = true;

		// Save fields
		getCurrentViewPanel().panelSave(request, response);

 		if( currentModule instanceof WcmPanelValidationInterface )
			valid = ((WcmPanelValidationInterface)currentModule).panelValidate();

		if( (valid) )
		{
			// Finish the current panel
			getCurrentViewPanel().panelFinish(request, response);
			eProcessDataProvider.setStepElementParameters("allTypes");
			eProcessDataProvider.doStepElementSave(false);  // save records

			// Return to sender record
			eProcessDataProvider.doStepElementReturn();
		
			cleanup(true);
			
			// Take user to previous screen, if any
			String returnUrl = (String)getWindowProperty("stepproc.returnurl");
			redirectTo(returnUrl);
		}
	}

	/**
	 * Abort the step element and cleanup data provider properties 
	 */
    public void onExit( HttpServletRequest request, HttpServletResponse response) 
		throws Exception
	{
		// Exit aborts like Close, but passes false to cleanup so that the queue data stays on the
		// provider.
		eProcessDataProvider.doStepElementAbort();
		
		cleanup(false);

		// Take user to previous screen
		String returnUrl = (String)getWindowProperty("stepproc.returnurl");
		redirectTo(returnUrl);
	}

    public void onClose( HttpServletRequest request, HttpServletResponse response) 
		throws Exception
	{
		// Aborts any changes and clears the queue data as well, unlike onExit.
		eProcessDataProvider.doStepElementAbort();
		
		cleanup(true);

		//	Take user to previous screen, if any
		String returnUrl = (String)getWindowProperty("stepproc.returnurl");
		redirectTo(returnUrl);
	}
	
	public void onBannerClose(GlobalEvent e)
		throws Exception 
	{
        // The banner's close reuses the Close handler with the event's request and response, then
        // deactivates this module.
        onClose(e.request, e.response);
		setActive(false);
	}
    
    public void onReassigned(HttpServletRequest request, HttpServletResponse response)
    	throws Exception
    {
 		// Only redirects; the provider was not cleaned up by onReassign before the popup opened.
 		String returnUrl = (String)getWindowProperty("stepproc.returnurl");
		redirectTo(returnUrl);
    }

	
	/**
	 * reset the property of the data provider.
	 */
	public void cleanup(boolean clearQueueData)
		throws Exception
	{
		// The flag controls whether resetClassProperties also clears the queue data, and the
		// validateParams property is always cleared.
		eProcessDataProvider.resetClassProperties(clearQueueData);
		eProcessDataProvider.setClassProperty("validateParams", null);
	}

	/**
	 * Add buttons to the CommandBar. 
	 */
    private void addCommands(Element stepElement)
    	throws Exception
    {

	    // Depending on permissions, add action buttons
    
	    String attribute = stepElement.getAttribute("QueueType");
		// A move-to-inbox button is added only when QueueType equals the process queue type; each
		// permission below must be exactly "true", and an absent attribute ("") adds no button.
		if( attribute != null && WcmString.compare(attribute, WcmEProcessDataProvider.QUEUE_TYPE_PROCESS) == 0 )
		{
			// If this is the process queue, add move to inbox command
			addActionButton(WcmCommandString.MOVE_TO_INBOX, "images/action/MoveToInbox16.gif", "MoveToInbox", null);
	   	}

	  	// can reassign
	  	attribute = stepElement.getAttribute("CanReassign");
	   	if( attribute != null && WcmString.compare(attribute, "true") == 0 )
	   	{
			addActionButton(WcmCommandString.REASSIGN, "images/action/Reassign16.gif", "Reassign", null);
        }

		// can return
		attribute = stepElement.getAttribute("CanReturnToSource");
		if( attribute != null && WcmString.compare(attribute, "true") == 0 )
		{
			   addActionButton(WcmCommandString.RETURN, "images/action/Return16.gif", "ReturnToSender", null);
		}

		// can view status
		attribute = stepElement.getAttribute("CanViewStatus");
		if( attribute != null && WcmString.compare(attribute, "true") == 0 )
		{
			 	
		  	// These locals hide the fields and are reread from the provider's class properties.
		  	String wobNum = (String)eProcessDataProvider.getClassProperty("wobNum");
		  	String queueName = (String)eProcessDataProvider.getClassProperty("queueName");
		  	String encodedQueueName = WcmEncodingUtil.encodeLabel(queueName);

			Dimension trackerDimension = eProcessDataProvider.getTaskTrackerDimension();
			String height = String.valueOf(trackerDimension.height);
			String width = String.valueOf(trackerDimension.width);

	
			// For a width of 800 and a height of 600 the link becomes
			// javascript:displayTrackerAssignment('encQueue', 'wob','800','600'), with the width
			// passed before the height.
			String eventUrl = new StringBuffer().append("javascript:displayTrackerAssignment('")
							.append(encodedQueueName).append("', '").append(wobNum).append(
										"','" ).append(width).append("','").append(height).append(		"')").toString();

			// The status button runs the script link directly instead of going through an event
			// URL, and uses the same label for its tooltip and its alternate image text.
			WcmIconAnchor status = new WcmIconAnchor(eventUrl, WcmCommandString.STATUS.toString(locale), "images/action/Status16.gif");
				status.setToolTip(WcmCommandString.STATUS.toString(locale));
				status.setAltImageLabel(WcmCommandString.STATUS);
			addActionButton(status);

		}
	        
   	}
   
	public void addActionButton( WcmString wsLabel, String sIconURL, String eventName, String requestParams )
		throws Exception 
	{
		// The event names given in addCommands (MoveToInbox, Reassign, ReturnToSender) match the
		// onX handlers of this class.
		WcmEventURL url = new WcmEventURL(this, eventName, requestParams);
		WcmIconAnchor anchor = new WcmIconAnchor(url.toString(), wsLabel.toString(locale), sIconURL);
		
		addActionButton(anchor);
	}

	private void redirectTo(String returnUrl) 
		throws Exception 
	{
		// Only null closes the window; a stored return URL is never empty, because initialize
		// saves it only when non-empty.
		if( returnUrl != null )
			getController().sendRedirect(returnUrl);
		else
			getController().closeWindow();
	}

    /**
     * These getters give access to the panels built in initialize; onComplete uses three of them
     * to attach parents before setPageInfo.
     */
    public WcmGeneralStepInfoPage getGeneralStepInfoPage() 
    {
        return generalInfoPage;
    }

	public WcmAttachmentInfoPage getAttachmentInfoPage() 
	{
		return attachmentInfoPage;
	}

	public WcmFieldInfoPage getFieldInfoPage() 
	{
		return fieldInfoPage;
	}

	public WcmGroupInfoPage getGroupInfoPage()
	{
		return groupInfoPage;
	}

	public WcmStepHistoryInfoPage getStepHistoryInfoPage()
	{
		return historyInfoPage;
	}

	public WcmMilestoneInfoPage getMilestoneInfoPage()
	{
		return milestoneInfoPage;
	}

}

// end of WcmStepProcessorInfo class
