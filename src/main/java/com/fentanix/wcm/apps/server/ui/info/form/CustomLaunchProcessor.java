/*
 * Drives the form-launch screen: it reads the target form, workflow policy and data object from
 * page parameters, shows them through a form info panel, and completes or saves the launch through
 * a LaunchFormProcessor. Per-window flags and references live as window properties on the
 * authoring data provider, so one-time setup survives across requests until clearCachedData resets
 * them. A request flows from initialize to render, which builds the toolbar once. Toolbar events
 * then reach onLaunch, onSave, onAttachments, onGroups or onClose. Launch and save may detour
 * through an entry wizard popup, which calls back into onContinue with op=AddWithUI before the
 * launch finishes and the window closes or shows a confirmation.
 */
package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.JavascriptUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.EntryTemplateUtil;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormToolbar;
import com.fentanix.wcm.toolkit.server.util.form.LaunchFormProcessor;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.PageSize;
import com.fentanix.wcm.toolkit.server.util.form.ToolbarButton;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class CustomLaunchProcessor extends FormInfoModule
{
	/**
	 * Localized label used as both the panel title and tooltip when the form info panel is added
	 * in initialize.
	 */
	private static final WcmString wsFormInfo = new WcmString("server.LaunchProcessor.FormInfo", "Form");
	/**
	 * Text passed to the confirmation page that onContinue opens when the user's preferences ask
	 * for a confirmation view.
	 */
	private static final WcmString wsConfirmationPrompt = new WcmString("server.LaunchProcessor.ConfirmationPrompt", "The form data has been processed successfully.");
	
	/**
	 * The three data providers are looked up by class name in initialize; every event handler
	 * assumes they are non-null, which initialize enforces by throwing otherwise.
	 */
	private WcmEProcessDataProvider	edp						= null;
	private WcmAuthoringDataProvider adp					= null;
	private WcmSearchDataProvider sdp						= null;
	private FormInfoPage			formInfoPage			= null;
	/**
	 * Created once per module instance and reused across later initialize calls, so toolbar
	 * buttons and exceptions it collects persist between requests.
	 */
	private LaunchFormProcessor		formProcessor			= null;
	private WcmEProcessUtil			eProcessUtil			= null;
	private ObjectRef				formRef					= null;
	
	/**
	 * Requires all three data providers; without any one of them it throws instead of building
	 * panels. The block guarded by the launchForm.initialized window property runs once per
	 * window, reading page parameters into FormState and window properties. The panel,
	 * super.initialize and the step utility module are set up on every call.
	 */
	public void initialize() throws Exception
	{
		WcmController controller = getController();
		edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		sdp = (WcmSearchDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
		
		if(edp != null && adp != null && sdp != null)
		{
        	WcmStepElementState.setKey("_stepElementState.launchFormProcessor", this);
        	FormState.setKey("_formState.launchProcessor", this);
        	
        	// New page parameters mean a different launch was requested, so the window flags and
        	// references are reset (including the rendered flag) and the one-time block below runs
        	// again.
        	if(controller.peekNewPageParameters())
        	{
	        	clearCachedData(true);
        	}
        	
        	Boolean bInit = (Boolean)adp.getWindowProperty("launchForm.initialized");
        	
        	if(bInit == null || !bInit.booleanValue())
        	{
        		// The shared form state is wiped before reading parameters so that nothing from an
        		// earlier launch in this window carries over.
        		FormState formState = FormState.getGlobalInstance(adp);
        		formState.clearData(true);
        		
        		String returnUrl = controller.getPageParameterString("returnUrl");
        		String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
        		String id = controller.getPageParameterString("id");
        		String label = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("label"));
        		
        		// A form reference from parameters needs both a store name and an id; when either
        		// is missing or empty, the reference saved by an earlier request in this window is
        		// reused, and it may be null if none was saved.
        		if(objectStoreName != null && objectStoreName.length() > 0 &&
        				id != null && id.length() > 0)
        		{
        			formRef = new ObjectRef(objectStoreName, id, null, label, "document");
    				adp.setWindowProperty("launchForm.formRef", formRef, false);
        			
                	// The return URL is stored only when a fresh form reference arrives with it;
                	// onContinue reads the page parameter directly and checks its scheme before
                	// navigating.
                	if(returnUrl != null && returnUrl.length() > 0)
                	{
                		setWindowProperty("launchForm.returnUrl", returnUrl, false);
                	}
        		}
        		else
        		{
        			formRef = (ObjectRef)adp.getWindowProperty("launchForm.formRef");
        		}
        		
        		String policyObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("policyObjectStoreName"));
        		String policyId = controller.getPageParameterString("policyId");
        		
        		// A workflow policy is loaded only when both policy parameters are non-empty;
        		// configureToolbar then takes the step's toolbar buttons from it.
        		if(policyObjectStoreName != null && policyObjectStoreName.length() > 0 &&
        			policyId != null && policyId.length() > 0)
        		{
        			WorkflowPolicy policy = new WorkflowPolicy();
        			policy.setAuthoringDataProvider(adp);
        			policy.setEProcessDataProvider(edp);
        			policy.setObjectStoreName(policyObjectStoreName);
	        		policy.setObjectId(policyId);
	        		policy.doLoadFromId(policyObjectStoreName, policyId);
	        		formState.setWorkflowPolicy(policy);
	        	}
        		
        		String dataObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("dataObjectStoreName"));
        		String dataId = controller.getPageParameterString("dataId");
        		
        		// Stores an existing data object for the form. onLaunch, onSave and onContinue
        		// read this launchForm.dataRef, and the entry template paths may replace it.
        		if(dataObjectStoreName != null && dataObjectStoreName.length() > 0 &&
            			dataId != null && dataId.length() > 0)
            	{
            		ObjectRef dataRef = new ObjectRef(dataObjectStoreName, dataId, null, null, "document");
    				adp.setWindowProperty("launchForm.dataRef", dataRef, false);
            	}
        		
        		String mode = controller.getPageParameterString("mode");
        		
        		if(mode != null)
        		{
        			formState.setState(mode);
        		}
            	
        		// Marks setup done so later requests in the same window skip re-reading parameters
        		// until clearCachedData removes this flag.
        		adp.setWindowProperty("launchForm.initialized", new Boolean(true), false);
			}
        	
        	if(formProcessor == null)
        	{
            	formProcessor = new LaunchFormProcessor();
            	formProcessor.setBaseUrl(getBasePath());
        		formProcessor.addDataProvider(edp);
        		formProcessor.addDataProvider(adp);
        		formProcessor.addDataProvider(sdp);
        	}
			
			// The panel is rebuilt on every initialize but shares the single formProcessor, so its
			// toolbar and exceptions come from that processor.
			formInfoPage = new FormInfoPage(formProcessor);
			formInfoPage.addDataProvider(edp);
			formInfoPage.setName("FormInfoPage");
			addPanel(formInfoPage, wsFormInfo, wsFormInfo);
			
			// Called after addPanel so the base module sees the form info panel during its own
			// initialization.
			super.initialize();
			
			// Registered with the controller under a fixed name and given the e-process and
			// authoring providers; configureAttachmentToolbarIcon uses it to build attachment XML.
			eProcessUtil = new WcmEProcessUtil();
			eProcessUtil.setName("eProcessUtilLaunchProcessor");
			getController().registerModule(eProcessUtil);
			eProcessUtil.addDataProvider(edp);
			eProcessUtil.addDataProvider(adp);
		}
		else
		{
			throw new WcmException(locale, "server.LaunchProcessor.dataProviderUndefined", "WcmEProcessDataProvider undefined: {0}", getName());
		}
	}
	
  	public void onStartPage(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception
    {
  		super.onStartPage(httpservletrequest, httpservletresponse);
    }
	
	/**
	 * Output happens only while the launchForm.rendered window property is unset; once set, later
	 * calls write nothing until clearCachedData(true) clears it. The toolbar must be configured
	 * before the attachment icon step, which looks up the "attachments" button.
	 */
	public void render(Writer writer) throws Exception
	{
		Boolean bRendered = (Boolean)adp.getWindowProperty("launchForm.rendered");
    	
    	if(bRendered == null || !bRendered.booleanValue())
    	{
    		configureToolbar();
    		configureAttachmentToolbarIcon();
    		adp.setWindowProperty("launchForm.rendered", new Boolean(true), false);
    		super.render(writer);
    	}
	}
	
    /**
     * If the workflow policy supplies step buttons for the current step reference, the five
     * actions are offered to the panel together with that table. Otherwise the five default
     * buttons are put straight into the processor's toolbar. Each button links to an event URL
     * (Launch, Save, Attachments, Groups, Close) that reaches the matching on... handler.
     */
    public void configureToolbar() throws Exception
    {
    	FormState formState = FormState.getGlobalInstance(adp);
    	
		Hashtable buttons = null;
		WorkflowPolicy policy = formState.getWorkflowPolicy();
		
		if(policy != null)
		{
			buttons = policy.getStepToolbarCommandButtons(formState.getStepReference());
		}
		
		// Covers three cases with the defaults: no policy, no button table for the step, or an
		// empty table.
		if(buttons != null && buttons.size() > 0)
		{
			formInfoPage.addToolbarButton(buttons, "launch", getEventUrl("Launch"), "images/action/Launch16.gif", FormToolbar.launchTooltip.toString(locale), FormToolbar.launchName, FormToolbar.launchAltKey);
			formInfoPage.addToolbarButton(buttons, "save", getEventUrl("Save"), "images/action/Save16.gif", FormToolbar.saveTooltip.toString(locale), FormToolbar.saveName, FormToolbar.saveAltKey);
			formInfoPage.addToolbarButton(buttons, "attachments", getEventUrl("Attachments"), "images/mime/Una16.gif", FormToolbar.attachTooltip.toString(locale), FormToolbar.attachName, FormToolbar.attachAltKey);
			formInfoPage.addToolbarButton(buttons, "workflowgroups", getEventUrl("Groups"), "images/action/WorkflowGroups16.gif", FormToolbar.groupTooltip.toString(locale), FormToolbar.groupName, FormToolbar.groupAltKey);
			formInfoPage.addToolbarButton(buttons, "close", getEventUrl("Close"), "images/action/Exit16.gif", FormToolbar.closeTooltip.toString(locale), FormToolbar.closeName, FormToolbar.closeAltKey);
		}
		else
		{
			formProcessor.addToolbarButton("launch", new ToolbarButton(getEventUrl("Launch"), "images/action/Launch16.gif", FormToolbar.launchTooltip.toString(locale), FormToolbar.launchName));
			formProcessor.addToolbarButton("save", new ToolbarButton(getEventUrl("Save"), "images/action/Save16.gif", FormToolbar.saveTooltip.toString(locale), FormToolbar.saveName));
	        formProcessor.addToolbarButton("attachments", new ToolbarButton(getEventUrl("Attachments"), "images/mime/Una16.gif", FormToolbar.attachTooltip.toString(locale), FormToolbar.attachName));
	        formProcessor.addToolbarButton("workflowgroups", new ToolbarButton(getEventUrl("Groups"), "images/action/WorkflowGroups16.gif", FormToolbar.groupTooltip.toString(locale), FormToolbar.groupName));
	        formProcessor.addToolbarButton("close", new ToolbarButton(getEventUrl("Close"), "images/action/Exit16.gif", FormToolbar.closeTooltip.toString(locale), FormToolbar.closeName));
		}
    }
    
    /**
     * Builds the step's attachments XML once and caches it in the step element state. While
     * building it, a step with attachments has its toolbar icon swapped to the attachments image.
     * When the cache already holds the XML, nothing is recomputed and the icon is left as is.
     */
    protected void configureAttachmentToolbarIcon() throws Exception
    {
    	WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(edp);
    	Document dStepAttachmentsXML = (Document)stepElementState.getValue("_step.attachments.XML");
        
        // Initialize attachments XML if not already set
        if(dStepAttachmentsXML == null)
        {
        	Document dStepElementXML = (Document)edp.getStepElement(true);
        	dStepAttachmentsXML = eProcessUtil.getStepAttachmentsXML(dStepElementXML);
	        	
	        // The final false argument is passed through unchanged; only the boolean result,
	        // whether the step has attachment items, decides the icon change.
	        if(eProcessUtil.fetchAllAttachmentItemsXML(dStepAttachmentsXML, dStepElementXML, false))
	        {
	        	// Step has attachments, so update icon on toolbar button
	        	ToolbarButton button = (ToolbarButton)formProcessor.getToolbar().get("attachments");
	        	
	        	// The button may be absent, for example when the policy branch of configureToolbar
	        	// did not put one in the processor's toolbar.
	        	if(button != null)
	        	{
	        		button.icon = "images/action/Attachments16.gif";
	        	}
	        }
	        
	        // Cached even when no attachments were found, so later renders skip the lookup.
	        stepElementState.setValue("_step.attachments.XML", dStepAttachmentsXML);
    	}
    }
		
	/**
	 * Saves and validates the current panel, then asks the panel to finish the form. Any
	 * exceptions the processor reports, or any thrown, go to the warnings popup instead of
	 * completing. With an entry template the form data is either checked back in under the
	 * existing reservation or added as new. If the new data needs the entry wizard, completion
	 * waits for the wizard to call onContinue.
	 */
	public void onLaunch(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception
	{
    	FormState formState = FormState.getGlobalInstance(adp);
    	// False marks this as a launch rather than a save; onSave sets the same flag to true
    	// before the identical panel sequence.
    	formState.saveForm = false;
        
        ((WcmPanelInterface)getCurrentViewPanel()).panelSave(httpservletrequest, httpservletresponse);
        if(currentModule instanceof WcmPanelValidationInterface)
        {
        	((WcmPanelValidationInterface)currentModule).panelValidate();
        }
        
        try
        {
        	formInfoPage.panelFinish(httpservletrequest, httpservletresponse);
        	
            ArrayList exceptions = formProcessor.getExceptions();
        	
            // An empty exception list from the processor is the only path that goes on to store
            // data and complete the launch.
            if(exceptions.size() <= 0)
            {
            	boolean bNavigated = false;
            	
            	if(formState.getEntryTemplate() != null)
            	{
                	EntryTemplateUtil entryTemplateUtil = new EntryTemplateUtil();
                	entryTemplateUtil.setAuthoringDataProvider(adp);
                	String checkoutId = (String)adp.getWindowProperty("launchForm.formData.reservationId");
                	// A non-empty reservation id means the data object was checked out earlier, so
                	// the data is checked in against the stored data reference's object store.
                	// This reads dataRef.objectStoreName without a null check.
                	if(checkoutId != null && checkoutId.length() > 0)
                	{
                		ObjectRef dataRef = (ObjectRef)adp.getWindowProperty("launchForm.dataRef");
                		entryTemplateUtil.checkinFormData(dataRef.objectStoreName, checkoutId, formState.getFormData());
                	}
                	else
                	{
	                	ObjectRef dataRef = entryTemplateUtil.addFormData(formState.getFormData());
	
	                	String templatePath = (String)dataRef.getValue("entryTemplatePath");
	                	// A template path on the new data reference means the user must finish in
	                	// the entry wizard. The popup's return chain brings control back to
	                	// onContinue with op=AddWithUI, so bNavigated stops the immediate continue
	                	// here.
	                	if(templatePath != null)
	                	{
		                	String templatePageUrl = getEntryTemplatePageUrl(httpservletrequest, templatePath);
		                	controller.openPopup(templatePageUrl, "Entry_template", 800, 600, true);
		                	bNavigated = true;
	                	}
	                	else
	                	{
	                		adp.setWindowProperty("launchForm.dataRef", dataRef, false);
	                	}
                	}
            	}
            	
            	if(!bNavigated)
            	{
            		// Tell onContinue whether the confirmation prompt is to be shown
            		if(WcmWorkplaceConfig.getInstance(getController()).getCommonPrefs().getConfirmView() == 1)
            		{
            			setModuleProperty("showPrompt", "true");
            		}
            		else
            		{
            			setModuleProperty("showPrompt", null);
            		}
            		
            		onContinue(httpservletrequest, httpservletresponse);
        		}
            }
            else
            {
               	// Show the Preprocessing Warnings dialog 
            	initExceptionPage(exceptions);
            }
        }
        catch(Exception e)
        {
        	ArrayList exceptions = new ArrayList();
           	
        	// The processor may translate the exception into a WcmException; if it returns null
        	// the raw exception is shown instead.
        	WcmException we = formProcessor.processException(e);
        	
        	if(we != null)
        	{
        		exceptions.add(we);
        	}
        	else
        	{
        		exceptions.add(e);
        	}
        	
        	// Show the Preprocessing Warnings dialog 
        	initExceptionPage(exceptions);
        }
	}
	
	/**
	 * The list is stored in the controller's data store under "_exceptionsKey.<module
	 * name>.<window id>". Only the encoded key and window id travel in the popup URL, so the
	 * exception page looks the list up itself. A random suffix on the window name makes each
	 * warnings popup a new window.
	 */
	private void initExceptionPage(ArrayList exceptions) throws Exception
	{
        WcmDataStore dataStore = controller.getDataStore();
		String exceptionKey = new StringBuffer().append("_exceptionsKey").append(".").append(getName()).append(".").append(controller.getWindowId()).toString();
		dataStore.setValue(exceptionKey, exceptions);
		
        String exceptionPageUrl = new StringBuffer().append(getBasePath())
        .append("/utils/ExceptionPage.jsp")
        .append("?").append("exceptionKey").append("=").append(WcmEncodingUtil.encodeLabel(exceptionKey))
        .append("&").append("windowId").append("=").append(getController().getWindowId()).toString();
        String windowName = new StringBuffer().append("Warnings_").append(WcmEncodingUtil.getRandomNumber()).toString();
        
        controller.openPopup(exceptionPageUrl, windowName, 700, 350, true);
	}
	
    /**
     * Finishes the launch with the data reference in the window properties, then navigates. It
     * writes a script that goes to the return URL if that URL has an allowed scheme. It then shows
     * the confirmation page and returns false, or closes the window and returns true. When called
     * back from the entry wizard without a completed add, it does nothing and returns true.
     */
    public boolean onContinue(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception
    {
    	boolean processForm = true;
    	String executedKey = "executedAdd";
    	
		// The "AddWithUI" operation comes back from the entry wizard
		String op = httpservletrequest.getParameter("op");
		// "AddWithUI" is the op set in the continue URL that getEntryTemplatePageUrl hands to the
		// entry wizard.
		if(op != null && op.equalsIgnoreCase("AddWithUI"))
	  	{
	        // Retrieve entry information from custom wizard state
			WcmAuthoringState wState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
			
			Boolean bDocAdded = (Boolean)wState.getValue(executedKey);
			// The wizard state flags a finished add under executedAdd; without it, processForm is
			// false and no launch is completed.
			if(bDocAdded != null && bDocAdded.booleanValue())
			{
				// Set the data context for the document that was created
				ObjectRef dataRef = new ObjectRef(wState.objectStoreName, wState.selectedID, null, null, null);
				adp.setWindowProperty("launchForm.dataRef", dataRef, false);
			}
			else
			{
				processForm = false;
			}
	  	}
		
		if(processForm)
    	{
			// Complete the launch using the selected data context
			ObjectRef dataRef = (ObjectRef)adp.getWindowProperty("launchForm.dataRef");
			String checkoutId = (String)adp.getWindowProperty("launchForm.formData.reservationId");
			// A reservation id replaces the reference's object id before completion. This
			// dereferences dataRef, so a launchForm.dataRef must be set whenever a reservation id
			// is present.
			if(checkoutId != null)
			{
				dataRef.objectId = checkoutId;
			}
			formProcessor.completeLaunchProcess(dataRef);
			
	    	edp.resetClassProperties(true);
	    	WcmAuthoringState authoringState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
	    	// Clears the wizard's executedAdd flag so a later return with op=AddWithUI is not
	    	// treated as a finished add again.
	    	authoringState.setValue(executedKey, null);
			
			PrintWriter writer = httpservletresponse.getWriter();
			
			String returnUrl = controller.getPageParameterString("returnUrl");
        	// The return URL is written into a location change only if hasNavigableScheme accepts
        	// it; anything else is silently skipped.
        	if(returnUrl != null && returnUrl.length() > 0 && hasNavigableScheme(returnUrl))
        	{
        		WcmURLBuilder urlBuilder = new WcmURLBuilder(returnUrl);
            	// A return URL with its own eventName keeps it; otherwise "StateChanged" is
            	// appended, e.g. "page.jsp" becomes page.jsp with eventName=StateChanged.
            	if(urlBuilder.getParameter("eventName") == null)
            	{
            		urlBuilder.addParameter("eventName", "StateChanged");
            	}
            	
            	JavascriptUtil.changeLocation(writer, urlBuilder.toString());
        	}
        	
        	String showPrompt = (String)getModuleProperty("showPrompt");
        	// The prompt flag set by onLaunch is consumed here and reset so a later continue does
        	// not show the prompt again.
        	if(showPrompt != null)
        	{
        		setModuleProperty("showPrompt", null);
        		
		        WcmURLBuilder wcmurlbuilder = new WcmURLBuilder(WcmUi.encodeWindowId(
		        		httpservletrequest, new StringBuffer().append(getBasePath()).append("/operations/WcmConfirmPrompt.jsp").toString()));
		        
		        wcmurlbuilder.addParameter("prompt", wsConfirmationPrompt.toString(locale), true);
		        wcmurlbuilder.addParameter("mode", 512);
		        
            	// State is cleared and the module deactivated before the form window is redirected
            	// to the confirmation page, and false tells the caller the window was not closed.
            	clearData();
		        
	            setActive(false);
	            
	            changeFormWindowLocation(httpservletrequest, writer, wcmurlbuilder.toString(),
	            		"Custom_Launch_Confirmation", 600, 300);
	            
	            return false;
        	}
        	
        	closeWindow(writer);
    	}
		
		return true;
	}
	
    /**
     * Combines "launch" with the step's workflow version, e.g. version 7 gives "launch.7".
     */
    protected String getExecuteKey() throws Exception
    {
        WcmStepElementState wcmstepelementstate = null;
        wcmstepelementstate = WcmStepElementState.getGlobalInstance(edp);
        
        return new StringBuffer().append("launch").append(".").append(wcmstepelementstate.getWorkflowVersion()).toString();
    }

    /**
     * Follows the same save, validate, finish and entry template sequence as onLaunch, with
     * saveForm set to true. It does not set the showPrompt property, and any thrown exception goes
     * to the warnings popup without processor translation.
     */
    public void onSave(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception
    {
    	FormState formState = FormState.getGlobalInstance(adp);
    	formState.saveForm = true;
        
        ((WcmPanelInterface)getCurrentViewPanel()).panelSave(httpservletrequest, httpservletresponse);
        if(currentModule instanceof WcmPanelValidationInterface)
        {
        	((WcmPanelValidationInterface)currentModule).panelValidate();
        }
        
        try
        {
        	formInfoPage.panelFinish(httpservletrequest, httpservletresponse);
        	
            ArrayList exceptions = formProcessor.getExceptions();
        	
            if(exceptions.size() <= 0)
            {
            	boolean bNavigated = false;
            	
            	if(formState.getEntryTemplate() != null)
            	{
                	EntryTemplateUtil entryTemplateUtil = new EntryTemplateUtil();
                	entryTemplateUtil.setAuthoringDataProvider(adp);
                	String checkoutId = (String)adp.getWindowProperty("launchForm.formData.reservationId");
                	if(checkoutId != null && checkoutId.length() > 0)
                	{
                		ObjectRef dataRef = (ObjectRef)adp.getWindowProperty("launchForm.dataRef");
                		entryTemplateUtil.checkinFormData(dataRef.objectStoreName, checkoutId, formState.getFormData());
                	}
                	else
                	{
	                	ObjectRef dataRef = entryTemplateUtil.addFormData(formState.getFormData());
	
	                	String templatePath = (String)dataRef.getValue("entryTemplatePath");
	                	if(templatePath != null)
	                	{
		                	String templatePageUrl = getEntryTemplatePageUrl(httpservletrequest, templatePath);
		                	controller.openPopup(templatePageUrl, "Entry_Template", 800, 600, true);
		                	bNavigated = true;
	                	}
	                	else
	                	{
	                		adp.setWindowProperty("launchForm.dataRef", dataRef, false);
	                	}
                	}
            	}
            	
            	if(!bNavigated)
            	{
            		onContinue(httpservletrequest, httpservletresponse);
        		}
            }
            else
            {
               	// Show the Preprocessing Warnings dialog 
            	initExceptionPage(exceptions);
            }
        }
        catch(Exception e)
        {
        	ArrayList exceptions = new ArrayList();
           	exceptions.add(e);
            
        	// Show the Preprocessing Warnings dialog 
        	initExceptionPage(exceptions);
        }
    }
    
    /**
     * Opens the attachments assignment page in a new randomly named popup, passing
     * processorType=launch and this window's id so the page works on this launch's state.
     */
    public void onAttachments(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception
    {
    	String attachmentsUrl = new StringBuffer().append(getBasePath())
    		.append("/operations/AssignAttachments.jsp")
    		.append("?").append("processorType").append("=").append("launch")
    		.append("&").append("windowId").append("=").append(getController().getWindowId())
    		.toString();
    	
		String windowName = new StringBuffer().append("Attachments_").append(WcmEncodingUtil.getRandomNumber()).toString();
		
		controller.openPopup(attachmentsUrl, windowName, 800, 600, true);
    }
    
    /**
     * Opens the step information page for workflow groups in a new randomly named popup, with
     * mode=1 and this window's id.
     */
    public void onGroups(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception
    {
    	String groupsUrl = new StringBuffer().append(getBasePath())
    		.append("/properties/MoreStepInfo.jsp")
    		.append("?").append("mode").append("=").append("1")
    		.append("&").append("windowId").append("=").append(getController().getWindowId())
    		.toString();
    	
		String windowName = new StringBuffer().append("Workflow_Groups_").append(WcmEncodingUtil.getRandomNumber()).toString();
		
		controller.openPopup(groupsUrl, windowName, 800, 600, true);
    }
    
    /**
     * Resets the e-process provider's class properties, releases any checkout of the form data,
     * then clears state and closes the window.
     */
    public void onClose(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception
    {
    	edp.resetClassProperties(false);
    	
    	// Cancel the checkout of the data object
    	if(FormState.getGlobalInstance(adp).getFormData() != null)
    	{
    		String checkoutId = (String)adp.getWindowProperty("launchForm.formData.reservationId");
    		if(checkoutId != null)
    		{
    			ObjectRef dataRef = (ObjectRef)adp.getWindowProperty("launchForm.dataRef");
    			adp.doCancelCheckout(dataRef.objectStoreName, checkoutId, 1);
    		}
    	}
    	
    	PrintWriter writer = httpservletresponse.getWriter();
        closeWindow(writer);
    }
    
	private static boolean hasNavigableScheme(String url)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if(c > ' ')
			{
				sb.append(c);
			}
		}
		String s = sb.toString();
		int colon = s.indexOf(':');
		if(colon < 0)
		{
			return true;
		}
		// A '/', '\\', '?' or '#' before the first colon means the colon sits inside a path, query
		// or fragment, so the URL has no scheme and is treated as relative.
		for(int i = 0; i < colon; i++)
		{
			char c = s.charAt(i);
			if(c == '/' || c == '\\' || c == '?' || c == '#')
			{
				return true;
			}
		}
		String scheme = s.substring(0, colon);
		return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
	}
	
	/**
	 * Clears state before closing so the window id is cleaned up before the close script is
	 * written; the module is then deactivated.
	 */
	private void closeWindow(Writer writer) throws Exception
	{
		clearData();
		
        closeFormWindow(writer);
        setActive(false);
	}
	
	/**
	 * Empties the shared form state and the window properties, but passes false so the
	 * launchForm.rendered flag stays set. It then releases the controller's resources for this
	 * window id.
	 */
	private void clearData() throws Exception
	{
		FormState.getGlobalInstance(adp).clearData(true);
        clearCachedData(false);
        controller.cleanupWindowId(controller.getWindowId());
	}
	
    public PageSize getPageSize() throws Exception
    {
    	return formProcessor.getPageSize();
    }
	
	/**
	 * Passing true also clears the rendered flag so render will build the toolbar and output
	 * again; false keeps it. The return URL is kept as a module window property rather than on the
	 * authoring provider, so it is cleared through this module.
	 */
	protected void clearCachedData(boolean cachedData) throws Exception
	{
		adp.setWindowProperty("launchForm.initialized", null, false);
		
		if(cachedData)
		{
			adp.setWindowProperty("launchForm.rendered", null, false);
		}
		
		adp.setWindowProperty("launchForm.formRef", null, false);
		adp.setWindowProperty("launchForm.dataRef", null, false);
		adp.setWindowProperty("launchForm.formData.reservationId", null, false);
		setWindowProperty("launchForm.returnUrl", null, false);	
	}
	
	/**
	 * Builds three nested URLs. The entry wizard URL starts the wizard on the template path and
	 * passes a returnUrl. That returnUrl is the close-window page, whose refreshUrl is this
	 * module's Continue event with op=AddWithUI. Each inner URL is encoded before being added as a
	 * parameter of the outer one, so it stays a single value.
	 */
	private String getEntryTemplatePageUrl(HttpServletRequest httpservletrequest, String templatePath) throws Exception
	{
    	WcmURLBuilder urlBuilder = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/wizards/WcmEntryWizard.jsp").toString());
    	urlBuilder.addParameter("op", "StartWizard");
    	urlBuilder.addParameter("path", WcmEncodingUtil.encodeURL(templatePath));
    	urlBuilder.addParameter("deleteContent", "1");
    	urlBuilder.addParameter("deleteTemplate", "1");
        urlBuilder.addParameter("mimeType", "application/x-filenet-formdata");
        urlBuilder.addParameter("windowIdMode", "CREATE_POPUP");
        
    	// The window id is encoded into the base URL so the continue event is handled by this same
    	// launch window.
    	WcmURLBuilder launchUrlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(httpservletrequest, getBaseUrl()));
    	launchUrlBuilder.addParameter("eventTarget", getName());
    	launchUrlBuilder.addParameter("eventName", "Continue");
    	launchUrlBuilder.addParameter("op", "AddWithUI");
        
    	WcmURLBuilder urlbuilderCloseUrl = new WcmURLBuilder(new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString());
        urlbuilderCloseUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(launchUrlBuilder.toString()));
		
        urlBuilder.setParameter("returnUrl", WcmEncodingUtil.encodeURL(urlbuilderCloseUrl.toString()));
        
        return urlBuilder.toString();
	}
}
