package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.FormFactory;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.PageRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.ToolbarButton;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FormTemplatePageSelect extends WcmWorkplaceLayoutModule
{
    
    /** The titles of this page and its selection. */
    private static final WcmString wsPageTitle = new WcmString("server.FormTemplatePageSelect.pageTitle", "Define Step Map - Display Properties");
    private static final WcmString wsContinueText = new WcmString("server.FormTemplatePageSelec.continueText", "To proceed with changes, click {0}Continue{1}");
    private static final WcmString wsExitText = new WcmString("server.FormTemplatePageSelect.exitText", "To exit Display Properties, click {0}Exit{1}");
    private static final WcmString wsCloseText = new WcmString("server.FormTemplatePageSelect.closeText", "To exit Display Properties, click {0}Close{1}");
  
    private static final WcmString wsPDF = new WcmString("server.FormTemplatePageSelect.pdf", "PDF");
    private static final WcmString wsLaunch = new WcmString("server.FormTemplatePageSelect.launch", "Launch");
    private static final WcmString wsComplete = new WcmString("server.FormTemplatePageSelect.complete", "Complete");
    private static final WcmString wsSave = new WcmString("server.FormTemplatePageSelect.save", "Save");
    private static final WcmString wsAttachments = new WcmString("server.FormTemplatePageSelect.attachments", "Attachments");
    private static final WcmString wsGroups = new WcmString("server.FormTemplatePageSelect.groups", "Workflow Groups");
    private static final WcmString wsReassign = new WcmString("server.FormTemplatePageSelect.reassign", "Reassign");
    private static final WcmString wsReturn = new WcmString("server.FormTemplatePageSelect.return", "Return To Sender");
    private static final WcmString wsMove = new WcmString("server.FormTemplatePageSelect.move", "Move To Inbox");
    private static final WcmString wsClose = new WcmString("server.FormTemplatePageSelect.close", "Close");
        
    // Data provider
    private WcmAuthoringDataProvider adp = null;

    // Form state object to keep track of workflow info
    private FormState formState = null;

    // Modules
    private WcmJSPModule jspModule = null;
    private WcmTextLinksBar textLinksBar = null;
    
    // The parameters provided by the previously visited page
    private String returnUrl;
    private String refreshUrl;
    private String stepName;
    private String stepId;
    private String sheetName;

    // Available and added pages
    private ArrayList availablePages;
    private ArrayList displayedPages;
    
    private static final String AVAILABLEPAGES_KEY = "_AvailablePages";
    private static final String DISPLAYEDPAGES_KEY = "_DisplayedPages";
    
    private WorkflowPolicy originalPolicy = null;
    private WorkflowPolicy viewPolicy = null;
    
    private ArrayList commands = new ArrayList(2);
    private ArrayList exceptions = new ArrayList();
    
    public void initialize() throws Exception
    {
        // Get the authoring data provider, which is used by several local methods.  
        adp = (WcmAuthoringDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (adp == null)
        {
            throw new WcmException(getController().getClientLocale(), "server.FormFieldMapSelect.NoDataProvider", "No data provider");
        }
        
        WcmController controller = this.getController();
        
        // Notify this class whenever users close the session. It is used for cleanup process.
        this.subscribeGlobalEvent("BannerClose");
        
        // Get the form state object
        formState = FormState.getInstance(adp);
        
        // Check whether new page parameters were passed in.
        boolean initializeForm = controller.peekNewPageParameters();
        if (initializeForm)
        {
            // At the start of this page, set the modified flags to false
            this.setIsModified("Regions", false);
            this.setIsModified("Attachments", false);
            
            // Copy the original policy to another transient attribute :
            // if user decides to cancel the settings, reassign it back to the formState attribute.
            originalPolicy = formState.getOriginalWorkflowPolicy();
            if (originalPolicy == null)
            {
                Document originalDoc = (Document) ((XMLFormObject) formState.getWorkflowPolicy()).getDocumentElement().cloneNode(true);
                originalPolicy = new WorkflowPolicy(originalDoc);
                formState.setOriginalPolicy(originalPolicy);
            }

            // Clone the workflow policy; we will use it to test the new policy when the user changes the toolbar buttons.
            viewPolicy = (WorkflowPolicy) adp.getClassProperty("viewPolicy");
            if (viewPolicy == null) {
                Document workingDoc = (Document) ((XMLFormObject) formState.getWorkflowPolicy()).getDocumentElement().cloneNode(true);
                viewPolicy = new WorkflowPolicy(workingDoc);
                adp.setClassProperty("viewPolicy", viewPolicy);
            }
        }
        
        this.setMode((byte) 1);
        
        // Retrieve values from the preceding page
        sheetName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("sheetName"));
        stepName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("stepName"));
        stepId = controller.getPageParameter("stepId");
        returnUrl = controller.getPageParameter("returnUrl");
        refreshUrl = controller.getPageParameter("refreshUrl");
        if (stepName != null)
        {
            this.setClassProperty("stepName", stepName, false);
        }
        else
        {
            // Retrieve it from saved set
            stepName = (String) this.getClassProperty("stepName");
        }
        if (returnUrl != null)
        {
            this.setClassProperty("returnUrl", returnUrl, false);
        }
        else
        {
            // Retrieve it from saved set
            returnUrl = (String) this.getClassProperty("returnUrl");            
        }        

        // Set the title for the page header 
        setOperationTitle(wsPageTitle);

        // Create JSP module
        jspModule = new WcmJSPModule();
        jspModule.setJSP("apps/select/MultiValuePageSelectJSP.jsp");
        this.addModule(jspModule, "jspModule");

        // Add the text links bar
        textLinksBar = new WcmTextLinksBar();
        this.addModule(textLinksBar, "textLinksBar");

        // Initialize the text links on the Page Selector JSP
        textLinksBar.addItem(wsContinueText.toString(locale), new WcmEventURL(this, "Continue", null).toString());
        if (refreshUrl != null)
        {
            textLinksBar.addItem(wsCloseText.toString(locale), this.getEventUrl("Close"));
        } else if (returnUrl != null) {
            textLinksBar.addItem(wsExitText.toString(locale), this.getEventUrl("Exit"));
        }
        
        super.initialize();
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        WorkflowPolicy workflowPolicy = null;
        workflowPolicy  = formState.getWorkflowPolicy();
        StepRef sheetDefRef = new StepRef(sheetName, stepName, stepId);
        ObjectRef formTemplateRef = workflowPolicy.getStepFormTemplateData(sheetDefRef);
 
        FormTemplate formTemplate = null;
        
        displayedPages = (ArrayList) this.getClassProperty(DISPLAYEDPAGES_KEY);
        // Get the Added Pages list; initialize if null
        if (displayedPages == null)
        {
            displayedPages = new ArrayList();
            Form form = getForm(request, res);
            // Get the page template
            formTemplate = getFormTemplate(formTemplateRef.objectStoreName, formTemplateRef.objectId);
            NodeList formTemplatePages = workflowPolicy.getStepFormTemplatePages(sheetDefRef);
            
            if (formTemplatePages == null || formTemplatePages.getLength() == 0)
            {
               // There are no pages listed; assume all are included and initialize the workflow policy
               // copy into the local displayedPages object
               ArrayList formPages = formTemplate.getFormPages();
               for (int i = 0; i < formPages.size(); i++)
               {
                   // Add to displayed pages and workflow policy
                   PageRef page = (PageRef) formPages.get(i);
                   displayedPages.add(page);
                   workflowPolicy.addStepFormTemplatePage(sheetDefRef, page.symName);
               }
            }
            else
            {
                for (int i = 0; i < formTemplatePages.getLength(); i++)
                {
                    // If the page exists, add it to the number of displayed pages
                    PageRef page = formTemplate.getPage(formTemplatePages.item(i).getFirstChild().getNodeValue());
                    if (page != null)
                    {
                        displayedPages.add(page);
                    }
                }
            }
            
            this.setClassProperty(DISPLAYEDPAGES_KEY, displayedPages);
        }
        // Get the Available Pages list
        availablePages = (ArrayList) this.getClassProperty(AVAILABLEPAGES_KEY);
        // Initialize available pages if not stored yet
        if (availablePages == null)
        {
            availablePages = new ArrayList();
            if (formTemplate == null)
            {
               // Form template not already retrieved
               Form form = getForm(request, res);
               formTemplate = getFormTemplate(formTemplateRef.objectStoreName, formTemplateRef.objectId);
            }

            // Retrieve the pages listed in the workflow policy for this step
            NodeList formTemplatePages = workflowPolicy.getStepFormTemplatePages(sheetDefRef);

            // Add the form template pages that have not already been displayed
            ArrayList formPages = formTemplate.getFormPages();
            for (int i = 0; i < formPages.size(); i++)
            {
                PageRef page = (PageRef) formPages.get(i);
                boolean displayedPage = false;

                // Iterate through the workflow policy page list to see if this page is going to be displayed
                for (int j = 0; j < formTemplatePages.getLength(); j++)
                {
                      String pageName = formTemplatePages.item(j).getFirstChild().getNodeValue();
                      if (page.symName.equals(pageName))
                      {
                          displayedPage = true;
                          break;
                      }
                }
                if (!(displayedPage))
                {
                    // Add this page to available pages list
                    availablePages.add(page);
                }
            }
            this.setClassProperty(AVAILABLEPAGES_KEY, availablePages);
        }
        
        super.onStartPage(request, res);
    }

    public String getFormName()
    {
        return "FormTemplatePageSelect";
    }
    
    public void onAdd(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        String[] selections = request.getParameterValues("AvailablePages");
        if (selections == null)
            return;

        availablePages = (ArrayList) this.getClassProperty(AVAILABLEPAGES_KEY);
        displayedPages = (ArrayList) this.getClassProperty(DISPLAYEDPAGES_KEY);

        for (int i = 0; i < selections.length; i++)
        {
            try
            {
                PageRef pageRef = (PageRef) availablePages.get(Integer.parseInt(selections[i]));
                displayedPages.add(pageRef);
            }
            catch (IndexOutOfBoundsException iobe)
            {  
                // Ignore out-of-range selections
            }
        }
        
        // Work backwards up the list so the array indices remain valid
        for (int i = selections.length - 1; i >= 0; i--)
        {
            try
            {
                availablePages.remove(Integer.parseInt(selections[i]));
            }
            catch (IndexOutOfBoundsException iobe)
            {  
                // Ignore out-of-range selections
            }
        }
    }

    public void onAddAll(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        availablePages = (ArrayList) this.getClassProperty(AVAILABLEPAGES_KEY);
        displayedPages = (ArrayList) this.getClassProperty(DISPLAYEDPAGES_KEY);

        for (int i = 0; i < availablePages.size(); i++)
        {
            PageRef pageRef = (PageRef) availablePages.get(i);
            if (pageRef != null)
              displayedPages.add(pageRef);
        }
        
        availablePages.clear();
    }

    public void onRemove(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        String[] selections = request.getParameterValues("SelectedPages");
        if (selections == null)
            return;

        availablePages = (ArrayList) this.getClassProperty(AVAILABLEPAGES_KEY);
        displayedPages = (ArrayList) this.getClassProperty(DISPLAYEDPAGES_KEY);
        
        for (int i = 0; i < selections.length; i++)
        {
            try
            {
                PageRef pageRef = (PageRef) displayedPages.get(Integer.parseInt(selections[i]));
                availablePages.add(pageRef);
            }
            catch (IndexOutOfBoundsException iobe)
            {
                // Ignore out-of-range selections
            }
        }
        
        // Work backwards up the list so the array indices remain valid
        for (int i = selections.length - 1; i >= 0; i--)
        {
            try
            {
                displayedPages.remove(Integer.parseInt(selections[i]));
            }
            catch (IndexOutOfBoundsException iobe)
            {  
                // Ignore out-of-range selections
            }
        }
    }

    public void onRemoveAll(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        availablePages = (ArrayList) this.getClassProperty(AVAILABLEPAGES_KEY);
        displayedPages = (ArrayList) this.getClassProperty(DISPLAYEDPAGES_KEY);

        for (int i = 0; i < displayedPages.size(); i++)
        {
            PageRef pageRef = (PageRef) displayedPages.get(i);
            if (pageRef != null)
              availablePages.add(pageRef);
        }
        
        displayedPages.clear();
    }

    public void onAttachmentSettings(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        getPageSettings(request, res);

        // Open the attachment settings page in a popup
        StringBuffer buffer = new StringBuffer();
        buffer.append(getBasePath());
        buffer.append("/properties/AttachmentSettings.jsp");
        buffer.append("?");
        buffer.append("type");
        buffer.append("=");
        buffer.append("Workflow");
        buffer.append("&");
        buffer.append("sheetName");
        buffer.append("=");
        buffer.append(WcmEncodingUtil.encodeLabel(sheetName));
        buffer.append("&");
        buffer.append("stepName");
        buffer.append("=");
        buffer.append(WcmEncodingUtil.encodeLabel(stepName));
        buffer.append("&");
        buffer.append("stepId");
        buffer.append("=");
        buffer.append(stepId);
        buffer.append("&");
        buffer.append("refreshUrl");
        buffer.append("=");
        buffer.append(URLEncoder.encode(this.getPageUrl(null, null)));
        // in a window of its own, as the main window's form state may be that of a form opened there
        buffer.append("&windowIdMode=CREATE_POPUP");
        getController().openPopup(buffer.toString(), "Attachment_Settings", 800, 600);
    }

    public void onRegionSettings(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        getPageSettings(request, res);

        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getBasePath());
        buffer.append("/operations/PolicyLayoutProperties.jsp");
        buffer.append("?");
        buffer.append("type");
        buffer.append("=");
        buffer.append("Workflow");
        buffer.append("&");
        buffer.append("sheetName");
        buffer.append("=");
        buffer.append(WcmEncodingUtil.encodeLabel(sheetName));
        buffer.append("&");
        buffer.append("stepName");
        buffer.append("=");
        buffer.append(WcmEncodingUtil.encodeLabel(stepName));
        buffer.append("&");
        buffer.append("stepId");
        buffer.append("=");
        buffer.append(stepId);
        buffer.append("&");
        buffer.append("refreshUrl");
        buffer.append("=");
        buffer.append(URLEncoder.encode(this.getPageUrl(null, null)));
        // in a window of its own, as the main window's form state may be that of a form opened there
        buffer.append("&windowIdMode=CREATE_POPUP");
        getController().openPopup(buffer.toString(), "Layout_Properties", 800, 600);
    }
    
    public void onExit(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        // call base method for cleanup.
        this.cleanup();
        
        // Remove the page information from the class properties
        this.setClassProperty(AVAILABLEPAGES_KEY, null);
        this.setClassProperty(DISPLAYEDPAGES_KEY, null);
        formState.setForm(null);

        // Retrieve the return URL page from the class properties and redirect
        returnUrl = (String) this.getClassProperty("returnUrl");
        getController().sendRedirect(returnUrl);
    }

    public void onClose(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        // call base method for cleanup.
        this.cleanup();
        
        // Remove the page information from the class properties
        this.setClassProperty(AVAILABLEPAGES_KEY, null);
        this.setClassProperty(DISPLAYEDPAGES_KEY, null);
        
        // Restore the original policy object
        originalPolicy = formState.getOriginalWorkflowPolicy();
        if (originalPolicy != null) {
        	formState.setWorkflowPolicy(originalPolicy);
        	formState.setOriginalPolicy(null);
        }
        formState.getStepReferences().clear();
        adp.setClassProperty("viewPolicy", null);
        
        formState.setForm(null);
        this.setIsModified("Regions", false);
        this.setIsModified("Attachments", false);
              
        if (refreshUrl != null)
        {
            // Close the window through the close page, passing on the refresh URL
            WcmURLBuilder urlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(this.getController().getWindowId(), new StringBuffer().append(this.getBasePath()).append("/WcmCloseWindow.jsp").toString()));
            urlBuilder.addParameter("refreshUrl", URLEncoder.encode(refreshUrl));
            res.sendRedirect(urlBuilder.toString());
        }
        else
        {
            getController().closeWindow();
        }
    }

    public void onBannerClose(GlobalEvent e)
    throws Exception
    {
        onClose(e.request, e.response);
        
        // Deactivate this page
        this.setActive(false);
    }
    
    public void onContinue(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        // First, get the user-defined properties from each field
        getPageSettings(request, res);
        if (exceptions.size() > 0)
        {
            initExceptionPage(exceptions);
        }
        else
        {
            // Remove the page information from the class properties
            this.setClassProperty(AVAILABLEPAGES_KEY, null);
            this.setClassProperty(DISPLAYEDPAGES_KEY, null);
            formState.setOriginalPolicy(null);
            formState.getStepReferences().clear();
            adp.setClassProperty("viewPolicy", null);
            formState.setForm(null);
            this.setIsModified("Regions", false);
            // Set the Attachments modified flag to false.
            this.setIsModified("Attachments", false);            

            // When done, redirect to the return URL provided
            returnUrl = (String) this.getClassProperty("returnUrl");
            if (returnUrl != null)
                getController().sendRedirect(returnUrl);
            else
                onClose(request, res);
        }    
    }

    // Retrieve properties from the display options and save them to the workflow policy.
    private void getPageSettings(HttpServletRequest request, HttpServletResponse res) throws Exception
    {
        WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
        displayedPages = (ArrayList) this.getClassProperty(DISPLAYEDPAGES_KEY);
        commands = (ArrayList) this.getModuleProperty("toolbarCommands");
        
        String location = request.getParameter("TOOLBAR_LOCATION");
        
        ArrayList stepRefs = formState.getStepReferences();
        exceptions.clear();
        
        //get resources
        WcmString wsAlias = new WcmString(this.locale, "server.FormTemplatePageSelect.Alias", "Alias");
        WcmString wsTooltip = new WcmString(this.locale, "server.FormTemplatePageSelect.Tooltip", "Tooltip");;
        
        for (int idx = 0; idx < stepRefs.size(); idx++) {
	        StepRef stepRef = (StepRef) stepRefs.get(idx);
	        // Remove the existing pages from the workPolicy
	        workflowPolicy.removeStepFormPages(stepRef);
	        // Add the displayed pages in the workPolicy
	        for (int i = 0; i < displayedPages.size(); i++)
	        {
	            PageRef pageRef = (PageRef) displayedPages.get(i);
	            workflowPolicy.addStepFormTemplatePage(stepRef, pageRef.symName);
	        }
	        
	        // Record the location of the toolbar
	        workflowPolicy.setStepToolbarLocation(stepRef, location);
	        
	        // Iterate through each toolbar command and add the definition to the workflow policy
	        for (int i = 0; i < commands.size(); i++)
	        {
	            boolean displayed = true;
	            ToolbarButton button = (ToolbarButton) commands.get(i);
	            if (button.configDisplay)
	            {
	                // If the button is "configDisplay", set displayed depending on checkbox state
	                String enabled = request.getParameter(button.name + "_DISPLAY");
	                if ((enabled == null) || (enabled.length() == 0))
	                    displayed = false;
	            }
	            
	            if (displayed)
	            {
	                // Add the toolbar command to the workflow policy; retrieve alias and tooltip
	                String alias = request.getParameter(button.name + "_ALIAS");
	                String tooltip = request.getParameter(button.name + "_TOOLTIP");
	
	                if (idx == 0)
	                {
	                	validateToolbarCommand(alias, button, wsAlias.toString(locale));
	                	validateToolbarCommand(tooltip, button, wsTooltip.toString(locale));
	                }
	                
		            if ( (alias != null) && (alias.length() > 0)){
		              alias = WcmEncodingUtil.encodeHTML(alias);
		            }
		          
		            if ( (tooltip != null) && (tooltip.length() > 0)){
		      	      tooltip = WcmEncodingUtil.encodeHTML(tooltip);
		        	}
	                workflowPolicy.setStepToolbarCommandData(stepRef, button.name, alias,
	                        tooltip);
	            }
	            else
	            {
	                // Remove the toolbar command from the workflow policy
	                workflowPolicy.removeStepToolbarCommand(stepRef, button.name);
	            }
	        }
        }    	    
    }
    
    private void validateToolbarCommand(String data, ToolbarButton button, String name) throws Exception {
    	if (data == null) {
    		return;
    	}
    	try {
    		int dataLength = data.length();
    		char charItem;
    		for (int i = 0; i < dataLength; i++) {
    			charItem = data.charAt(i);
    			//not allowed to use '"', '<', '>', '&'
    			if (charItem == '"' || charItem == '<' || charItem == '>' || charItem == '&') {
    				throw new WcmException(this.locale, "server.FormTemplatePageSelect.Validation", "Validation error, can not use <, >, &, or \" characters in {0} for button: {1}", name, button.label.toString(this.locale));
    			}
    		}
    	} catch (Exception exc) {
    		exceptions.add(exc);
    	}
    }


    public String getStepName() throws Exception
    {
        String stepNames = null;
        ArrayList stepRefs = formState.getStepReferences();
        int size = stepRefs.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (stepNames == null) {
                    stepNames = ((StepRef) stepRefs.get(i)).stepName;
                }
                else {
                    stepNames = stepNames + ", " + ((StepRef) stepRefs.get(i)).stepName;
                }
            }
        }
        else {
            stepNames = stepName;
        }
        return stepNames;
    }
    
    public ArrayList getAvailablePages() throws Exception
    {
        availablePages = (ArrayList) this.getClassProperty(AVAILABLEPAGES_KEY);
        return availablePages;
    }
    
    public ArrayList getDisplayedPages() throws Exception
    {
        displayedPages = (ArrayList) this.getClassProperty(DISPLAYEDPAGES_KEY);
        return displayedPages;
    }
    
    private Form getForm(HttpServletRequest request, HttpServletResponse res)
    throws Exception
    {
        Form niceForm = formState.getForm();
        if (niceForm == null)
        {
            niceForm = FormFactory.createForm(request, res, this.getController());
            formState.setForm(niceForm);
        }
        
        return niceForm;
    }
    
    private FormTemplate getFormTemplate(String objectStoreName, String objectId)
    throws Exception
    {
        FormTemplate formTemplate = formState.getFormTemplate(objectStoreName + "." + objectId);
        if (formTemplate == null)
        {
           // Cache the template in the form state
           formTemplate = new FormTemplate(formState.getForm());
           // Retrieve the form template source based on the id and name
           formTemplate.createTemplateSource(adp.getObjectStoreId(objectStoreName), objectId);
           formState.setFormTemplate(objectStoreName + "." + objectId, formTemplate);
        }
        
        return formTemplate;
    }
    
    public ArrayList getToolbarCommands() throws Exception
    {
        // Get the toolbar commands from the workflow policy; force defaults
        int workflowStepNumber = 0;
        boolean firstStep = true;
        StepRef workflowStep = null;
        WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
        ArrayList stepRefs = formState.getStepReferences();
        
        // Look for the launch step (sheet "Workflow", step 0); if it is the only selected step,
        // the complete, reassign, move and return buttons are not offered.
        for (int i = 0; i < stepRefs.size(); i++) {
        	StepRef chkStepRef = (StepRef) stepRefs.get(i);
        	if (chkStepRef.sheetName.equalsIgnoreCase("Workflow") && chkStepRef.stepId.equalsIgnoreCase("0")) {
        		workflowStepNumber = i;
        		workflowStep = chkStepRef;
        		firstStep = !(workflowStepNumber == 0 && stepRefs.size() == 1);
        		break;
        	}
        }
        
        // Use the first sheet/step for determining toolbar command settings.  Any
        // changes to these properties are applied to all sheet/step selected.
        StepRef stepRef = (StepRef) stepRefs.get(0);
        Hashtable cmdButtons = workflowPolicy.getStepToolbarCommandButtons(stepRef);
        commands = new ArrayList(2);
        
        // For workflow, the first toolbar button is PDF rendering.
        ToolbarButton button = getToolbarCommand(cmdButtons, "pdf", wsPDF, true);
        commands.add(button);
        
        // The "Launch" button is added when the launch step is among the selected steps
        if (workflowStep != null) {
	        button = getToolbarCommand(cmdButtons, "launch", wsLaunch, false);
	        commands.add(button);
	        if (!firstStep && workflowPolicy.getStepEntryTemplateData(workflowStep) != null) {
	            // Save is offered for a lone launch step that has an entry template
	            button = getToolbarCommand(cmdButtons, "save", wsSave, true);
	            commands.add(button);
	        }
        }
        if (firstStep) {
	        // For workflow, complete is always turned on to allow completion of the workflow
	        button = getToolbarCommand(cmdButtons, "complete", wsComplete, false); 
	        commands.add(button);
	        button = getToolbarCommand(cmdButtons, "save", wsSave, true);
	        commands.add(button);
	        
	        button = getToolbarCommand(cmdButtons, "reassign", wsReassign, true);
	        commands.add(button);
	        
	        button = getToolbarCommand(cmdButtons, "movetoinbox", wsMove, true);
	        commands.add(button);
	        
	        button = getToolbarCommand(cmdButtons, "returntosender", wsReturn, true);
	        commands.add(button);
        }

        button = getToolbarCommand(cmdButtons, "attachments", wsAttachments, true);
        commands.add(button);
        
        button = getToolbarCommand(cmdButtons, "workflowgroups", wsGroups, true);
        commands.add(button);
        
        button = getToolbarCommand(cmdButtons, "close", wsClose, false);
        commands.add(button);
        
        // Link the commands list to the module's property map
        this.setModuleProperty("toolbarCommands", commands);

        return commands;
    }
    
    /*
    Find the given toolbar command in the provided collection of toolbar commands.
    If this command is not present in the collection, create it.
    */
    protected ToolbarButton getToolbarCommand(Hashtable commands, String name, WcmString label, boolean configDisplay)
     throws Exception
    {
        ToolbarButton button = null;
        button = (ToolbarButton) commands.get(name);
        if (button == null)
        {
            // The last argument is set when no buttons are stored for the step yet
            boolean firstButton = false;
            if (commands.size() == 0)
                firstButton = true;
            button = new ToolbarButton(name, label, null, null, configDisplay, firstButton);
        }
        else
        {
            button.label = label;
            button.configDisplay = configDisplay;
        }
        return button;
    }
    
    public String getToolbarLocation() throws Exception
    {
        WorkflowPolicy wfPolicy = formState.getWorkflowPolicy();
        StepRef stepRef = new StepRef(sheetName, stepName, stepId);
        String Location = wfPolicy.getStepToolbarLocation(stepRef);
        // Default to top if it's not already set
        if (Location == null || Location.length()==0)
           Location = "top";
        return Location;
    }
    
    public boolean isModified(String key) throws Exception
    {
        if (adp == null)
            adp = (WcmAuthoringDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (formState == null)
            formState = FormState.getInstance(adp);
        Boolean retval = (Boolean) formState.getValue(key + ".modified");
        if (retval != null)
            return retval.booleanValue();
        else
            return false;
    }
    
    public void setIsModified(String key, boolean newValue) throws Exception
    {
        if (adp == null)
            adp = (WcmAuthoringDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (formState == null)
            formState = FormState.getInstance(adp);        
        formState.setValue(key + ".modified", new Boolean(newValue));
    }
    
    private void initExceptionPage(ArrayList exceptionMessages) throws Exception{
    	WcmController controller = this.getController();
    	WcmDataStore dataStore = controller.getDataStore();
    	String exceptionsId = "_exceptionsKey."+this.getName()+"."+controller.getWindowId();
    	dataStore.setValue(exceptionsId, exceptionMessages);
    	
        //init the popup
        StringBuffer buffer = new StringBuffer();
        buffer.append(getBasePath());
        buffer.append("/utils/ExceptionPage.jsp");
        buffer.append("?");
        buffer.append("exceptionKey");
        buffer.append("=");
        buffer.append(WcmEncodingUtil.encodeLabel(exceptionsId));
        buffer.append("&");
        buffer.append("windowId");
        buffer.append("=");
        buffer.append(this.getController().getWindowId());
        controller.openPopup(buffer.toString(), new StringBuffer().append("Warnings_").append(WcmEncodingUtil.getRandomNumber()).toString(), 700, 350, true);
    }
    
}
