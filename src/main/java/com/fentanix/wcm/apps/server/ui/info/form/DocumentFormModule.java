package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.PolicyProcessorsConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.JavascriptUtil;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.DocumentFormProcessor;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.EntryTemplateUtil;
import com.fentanix.wcm.toolkit.server.util.form.FormManifest;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormToolbar;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.PageSize;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.ToolbarButton;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.prefs.PolicyProcessorPrefs;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * This module is used to process a Form policy based on either a Toolkit subtype DocumentPolicy or a Workflow DocumentPolicy. 
 * The initialization state is kept in window properties, so the module is only initialized once per launch.
 */
public class DocumentFormModule extends FormInfoModule 
{
    private static final WcmString wsFormInfo = new WcmString("server.DocumentFormModule.FormInfo", "Form");
    private static final WcmString wsConfirmationPrompt  = new WcmString("server.DocumentFormModule.ConfirmationPrompt", "The form data has been processed successfully.");

    private WcmAuthoringDataProvider adp = null;
    private FormInfoPage formInfoPage = null;
    private DocumentFormProcessor formProcessor = null;
    private WcmController controller;
    private FormState formState = null;
    private String region = null;
    private String returnUrl;

    /**
     * Creates the subpanels of this module. This can be overridden to change the form page that
     * is used for displaying the form data on the module ui, or add toolbar buttons.
     */
    public void initialize() throws Exception 
    {
        controller = getController();
        
        // lookup the DataProvider
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        
        if (adp == null) 
        {
            throw new WcmException(locale, "server.DocumentFormModule.dataProviderUndefined",
                                   "WcmAuthoringDataProvider undefined: {0}", getName());
        }
        
        FormState.setKey("_formState.documentForm", this);
        region = controller.getPageParameterString("region");
        if ((region == null || region.length() == 0) && controller.peekNewPageParameters())
        {
            // new page parameters without a region reset the cached data
            clearCachedData(true);
        }

        // the first time the module is launched, initialize it
        Boolean initialized = (Boolean)adp.getWindowProperty("documentForm.initialized");
        if (initialized == null || initialized.booleanValue()==false)
        {
            // reset the data
            formState = FormState.getGlobalInstance(adp);
            formState.clearData(true);
            
            // set the user timezone into the properties
            formState.setValue("timeZone", DateControlUtil.getTimeZone(controller));

            // set the user date format into the properties
            formState.setValue("dateFormat", new Integer(DateControlUtil.getDateFormat(controller)));

            // set the user time format into the properties
            formState.setValue("timeFormat", new Integer(DateControlUtil.getTimeFormat(controller)));
            
            // save the page parameters if necessary
            returnUrl = WcmEncodingUtil.decodePath(controller.getPageParameter("returnUrl"));
            if (returnUrl != null)
            {
                setModuleProperty("returnUrl", returnUrl);
            }

            String filePath = controller.getPageParameter("filePath");
            if (filePath != null && filePath.length() > 0)
            {
                // set to online mode when a form file is passed
                adp.setWindowProperty("documentForm.online", new Boolean(true), false);

                // this is a new invocation based on the file passed, so extract the data
                filePath = URLDecoder.decode(filePath);
                // the form file is one written to the upload folder: a path outside it fails as a missing file does
                if (!UploadDownloadFileUtil.isInUploadFolder(controller, filePath))
                    throw new FileNotFoundException(filePath);
                FileInputStream fis = new FileInputStream(filePath);
                FormManifest formDoc = new FormManifest();
                try
                {
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    TransportInputStream tis = new TransportInputStream(bis);
                    formDoc.doLoadFromStream(tis);
                }
                finally
                {
                    fis.close();
                }

                // load the form id
                ObjectRef formRef = formDoc.getFormTemplateData();
                adp.setWindowProperty("documentForm.formRef", formRef, false);

                // load the policy
                ObjectRef policyRef = formDoc.getFormPolicyData("document");
                DocumentPolicy policy = new DocumentPolicy();
                policy.setAuthoringDataProvider(adp);
                policy.setObjectStoreName(policyRef.objectStoreName);
                policy.setObjectId(policyRef.objectId);
                policy.doLoadFromId(policyRef.objectStoreName, policyRef.objectId);
                formState.setDocumentPolicy(policy);

                // load the form data
                ObjectRef dataRef = formDoc.getFormDataData();
                adp.setWindowProperty("documentForm.dataRef", dataRef, false);
                adp.setWindowProperty("documentForm.instanceType", (String)dataRef.getValue("instanceType"), false);

                formState.setFormManifest(formDoc);
            }
            else
            {
                // retrieve the parameters passed into the page
                // form ref
                String formObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
                String formObjectId = controller.getPageParameterString("id");
                String formObjectLabel = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("label"));
                if (formObjectStoreName != null && formObjectStoreName.length() > 0)
                {
                    if (formObjectId != null && formObjectId.length() > 0)
                    {
                        ObjectRef formRef = new ObjectRef(formObjectStoreName, formObjectId, null, formObjectLabel, "document");
                        adp.setWindowProperty("documentForm.formRef", formRef, false);
                    }
                }

                // policy ref
                String policyObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("policyObjectStoreName"));
                String policyObjectId = controller.getPageParameterString("policyId");
                String instanceType = controller.getPageParameterString("type");
                String formMode = controller.getPageParameterString("mode");
                if (formMode != null)
                {
                    formMode = WcmEncodingUtil.decodeLabel(formMode);
                    formState.setState(formMode);
                    adp.setWindowProperty("documentForm.mode", formMode, false);
                }
                
                if (policyObjectStoreName != null && policyObjectStoreName.length() > 0)
                {
                    if (policyObjectId != null && policyObjectId.length() > 0)
                    {
                        // Check the type to determine if we support this type file
                        if (instanceType == null || instanceType.equals("Document"))
                        {
                            // Toolkit DocumentPolicy subtype definition
                            DocumentPolicy toolkitPolicy = new DocumentPolicy();
                            toolkitPolicy.setAuthoringDataProvider(adp);
                            toolkitPolicy.setObjectStoreName(policyObjectStoreName);
                            toolkitPolicy.setObjectId(policyObjectId);
                            toolkitPolicy.doLoadFromId(policyObjectStoreName, policyObjectId);
                            formState.setDocumentPolicy(toolkitPolicy);
                        }
                        else
                        {
                            // Workflow DocumentPolicy definition 
                            String stepRefString = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("stepRef"));
                            if (stepRefString == null)
                            {
                                throw new WcmException(locale, "server.DocumentFormModule.noStepInformation",
                                                       "No Workflow step information in url parameters");
                            }

                            WorkflowPolicy workflowPolicy = new WorkflowPolicy();
                            workflowPolicy.setAuthoringDataProvider(adp);
                            workflowPolicy.setObjectStoreName(policyObjectStoreName);
                            workflowPolicy.setObjectId(policyObjectId);
                            workflowPolicy.doLoadFromId(policyObjectStoreName, policyObjectId);

                            StepRef stepRef = new StepRef(stepRefString);
                            String objectPolicyIndex = workflowPolicy.getStepObjectPolicyIndex(stepRef);
                            if (objectPolicyIndex == null || objectPolicyIndex.equals("-1"))
                            {
                                // error condition
                                throw new WcmException(locale, "server.DocumentFormModule.noObjectPolicyIndex", 
                                                       "No object policy index could be found");
                            }
                            
                            Node objectPolicyNode = workflowPolicy.getObjectPolicy(objectPolicyIndex);
                            ObjectRef formData = workflowPolicy.getStepFormTemplateData(stepRef);
                            
                            DocumentPolicy devPolicy = new DocumentPolicy();
                            devPolicy.setAuthoringDataProvider(adp);
                            devPolicy.setObjectStoreName(policyObjectStoreName);
                            devPolicy.setObjectId(policyObjectId);
                            devPolicy.doLoadFromNode(objectPolicyNode);
                            devPolicy.setFormTemplateData(formData.objectStoreName, formData.objectId, formData.versionId, formData.objectLabel);
                            formState.setDocumentPolicy(devPolicy);
                        }
                    }
                }

                // data ref
                String dataObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("dataObjectStoreName"));
                String dataObjectId = controller.getPageParameterString("dataId");
                if (dataObjectStoreName != null && dataObjectStoreName.length() > 0 &&
                    dataObjectId != null && dataObjectId.length() > 0)
                {
                    ObjectRef dataRef = new ObjectRef(dataObjectStoreName, dataObjectId, null, null, "document");
                    adp.setWindowProperty("documentForm.dataRef", dataRef, false);
                }
            }

            adp.setWindowProperty("documentForm.initialized", new Boolean(true), false);
        }

        // create the form processor that will be used to render the form. It uses the DP.
        if (formProcessor == null) 
        {
            formProcessor = new DocumentFormProcessor();
            formProcessor.addDataProvider(adp);
        }
                
        // create the form info page that renders the form
        formInfoPage = new FormInfoPage(formProcessor);
        formInfoPage.setName("FormInfoPage");
        addPanel(formInfoPage, wsFormInfo, wsFormInfo);
        super.initialize();
    }

    /**
     * This allows a redirect within the module so that the form can be handled by another
     * module based on the processor of the policy.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)  throws Exception
    {       
        Boolean startPage = (Boolean)adp.getWindowProperty("documentForm.startPage");
        if (startPage == null || startPage.booleanValue() == false)
        {
            // only run on the first start of the page
            if (formState == null)
            {
                // get the instance
                formState = FormState.getGlobalInstance(adp);
            }

            // load based on the processor of the policy
            DocumentPolicy policy = formState.getDocumentPolicy();
            if (policy != null)
            {
                // "Form (FileNet)" is handled by this module
                String processorName = policy.getProcessorName();                
                if (!processorName.equalsIgnoreCase("Form (FileNet)"))
                {
                    // lookup the module associated to the processor
                    PolicyProcessorPrefs prefs = PolicyProcessorsConfig.getProcessor(processorName);
                    if (prefs != null)
                    {
                        // rebuild the query string and forward
                        StringBuffer sUrl = new StringBuffer();
                        sUrl.append(getBasePath());
                        sUrl.append("/");
                        sUrl.append(prefs.getUrl());
                        String url = sUrl.toString();
                        String q = request.getQueryString();
                        sUrl = new StringBuffer();
                        sUrl.append(url);
                        sUrl.append("?");
                        sUrl.append(q);
                        url = sUrl.toString();
    
                        WcmController controller = getController();
                        controller.sendRedirect(url);
                    }
                }
            }

            adp.setWindowProperty("documentForm.startPage", new Boolean(true), false);
            
            super.onStartPage(request, response);
        }
    }

    /**
     * Do processing for loading the subpanels and configure actions
     */
    public void render(Writer writer) throws Exception
    {
        if (!formInfoPage.getRenderRegion())
        {
            Boolean rendered = (Boolean)adp.getWindowProperty("documentForm.rendered");
            if (rendered == null || rendered.booleanValue() == false)
            {
                adp.setWindowProperty("documentForm.rendered", new Boolean(true), false);

                // the full form is being rendered, so configure the toolbar and render the page
                configureToolbar();
                super.render(writer);
            }
        }
        else if (region != null && region.equalsIgnoreCase("form"))
        {
            Boolean rendered = (Boolean)adp.getWindowProperty("documentForm.rendered");
            if (rendered == null || rendered.booleanValue() == false)
            {
                adp.setWindowProperty("documentForm.rendered", new Boolean(true), false);

                // The form region needs to be rendered, so configure the toolbar and use the form region info
                configureToolbar();
                super.render(writer);                
            }
        }
    }


    /** 
     * Configure Toolbar to properly handle buttons and events 
     */
    public void configureToolbar() throws Exception
    {
        FormState formState = FormState.getGlobalInstance(adp);

        Hashtable toolbarCommands = null;
        DocumentPolicy policy = formState.getDocumentPolicy();
        if (policy != null)
        {
            toolbarCommands = policy.getToolbarCommands();
        }

        // set the save button to only be usable if there is an add Entry Template
        WcmEntryTemplate entryTemplate = formState.getEntryTemplate();

        if (toolbarCommands != null && toolbarCommands.size() > 0)
        {
            // Order the commands as pdf/save/close
            // Do the pdf first
            formInfoPage.addToolbarButton(toolbarCommands, "pdf", null, (String)null, FormToolbar.pdfTooltip.toString(locale), FormToolbar.pdfName, FormToolbar.pdfAltKey);
            if (entryTemplate != null)
            {
                // Do the save next
                formInfoPage.addToolbarButton(toolbarCommands, "save", getEventUrl("Submit"), "images/action/Save16.gif", FormToolbar.saveTooltip.toString(locale), FormToolbar.saveName, FormToolbar.saveAltKey);
            }

            // Do the close last
            formInfoPage.addToolbarButton(toolbarCommands, "close", getEventUrl("Close"), "images/action/Exit16.gif", FormToolbar.closeTooltip.toString(locale), FormToolbar.closeName, FormToolbar.closeAltKey);
        }
        else
        {
            formProcessor.addToolbarButton("pdf", new ToolbarButton((String)null, (String)null, (String)null, null));

            if (entryTemplate != null)
            {
                formProcessor.addToolbarButton("save", new ToolbarButton(getEventUrl("Submit"), "images/action/Save16.gif", FormToolbar.saveTooltip.toString(locale), FormToolbar.saveName));
            }

            formProcessor.addToolbarButton("close", new ToolbarButton(getEventUrl("Close"), "images/action/Exit16.gif", FormToolbar.closeTooltip.toString(locale), FormToolbar.closeName));
        }
    }


    /** 
     * Saves information from the page to form properties
     */
    public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        FormState formState = FormState.getGlobalInstance(adp);

        // handle any modifications to the data
        try
        {
            super.onApply(request, response);

            ArrayList exceptionList = formProcessor.getExceptions();
            if (exceptionList.size() > 0)
            {
                initExceptionPage(exceptionList);
            }
            else
            {
                // clicked Save, so save the data and close this module
                boolean wizardOpened = false;
                
                // retrieve the entry template for processing
                WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
                if (entryTemplate == null)
                {
                    throw new WcmException(locale, "server.DocumentFormModule.noEntryTemplate",
                                           "No Entry Template could be found");
                }

                // retrieve the content and save it
                EntryTemplateUtil entryHelper = new EntryTemplateUtil();
                entryHelper.setAuthoringDataProvider(adp);
                
                // Retrieve any checkin reservation from the window property
                String reservationId = (String)adp.getWindowProperty("documentForm.formData.reservationId");
                if (reservationId != null && reservationId.length() > 0)
                {                    
                    // Do the checkin ourselves.
                    ObjectRef dataRef = (ObjectRef)adp.getWindowProperty("documentForm.dataRef");
                    entryHelper.checkinFormData(dataRef.objectStoreName, reservationId, formState.getFormData());

                    // The content is saved, so clear the data
                    formState.clearData(true);
                }
                else
                {
                    ObjectRef objectRef = entryHelper.addFormData(formState.getFormData());
                    String statement = (String)objectRef.getValue("entryTemplatePath");
                    if (statement != null)
                    {
                        // The entry template did not run locally on the server, so forward the request on
                        wizardOpened = true;
                        
                        WcmURLBuilder sURL = new WcmURLBuilder(getBasePath() + "/wizards/WcmEntryWizard.jsp");
                        sURL.addParameter("op", "StartWizard");
                        sURL.addParameter("path", WcmEncodingUtil.encodeURL(statement));

                        sURL.addParameter("deleteContent", "1");
                        sURL.addParameter("deleteTemplate", "1");
                        sURL.addParameter("mimeType", "application/x-filenet-formdata");
                        // The form data zip file should be saved in its own browser window.
                        sURL.addParameter("windowIdMode", "CREATE_POPUP");

                        String formMode = (String)adp.getWindowProperty("documentForm.mode");
                        if (formMode != null)
                        {
                            String substring = null;
                            int index = formMode.indexOf(".");
                            if (index > 0)
                            {
                                substring = formMode.substring(0, index);
                                sURL.addParameter("executeAddKey", WcmEncodingUtil.encodeLabel(formMode.substring(index+1)));
                            }
                            
                        }
                        // We handle the finish event from the wizard, so we can continue
                        // on within our onContinue method.
                        WcmURLBuilder reURL = new WcmURLBuilder(WcmUi.encodeWindowId(request, getBaseUrl()));
                        reURL.addParameter("eventTarget", getName());
                        reURL.addParameter("eventName", "Continue");
                        reURL.addParameter("op", "AddWithUI");
                        // the form's window asked for by name: the browser's Referer names the closing wizard's window, whose id the controller would take
                        reURL.addParameter("requestedWindowId", controller.getWindowId());

                        // Set up the close page
                        WcmURLBuilder closeURL = new WcmURLBuilder(getBasePath()+"/WcmCloseWindow.jsp");
                        closeURL.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(reURL.toString()));
                        
                        // Now specify these objects on the relaunch URL
                        sURL.setParameter("returnUrl", WcmEncodingUtil.encodeURL(closeURL.toString()));

                        // open the dialog
                        controller.openPopup(sURL.toString(), "Entry_Template", 800, 600, true);
                    }
                    else
                    {
                        // save this object in a window property for post processing
                        adp.setWindowProperty("documentForm.dataRef", objectRef, false);
                        
                        String formMode = (String)adp.getWindowProperty("documentForm.mode");
                        if (formMode != null)
                        {
                            String substring = null;
                            String baseMode = formMode;
                            int index = formMode.indexOf(".");
                            if (index > 0)
                            {
                                baseMode = formMode.substring(0, index);
                            }
                            
                            if (baseMode.equals("attachments"))
                            {
                                // the state information needs to be tweaked for this workflow based module to know when the add has completed
                                WcmAuthoringState objectState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
                                objectState.objectStoreName = objectRef.objectStoreName;
                                objectState.objectID = objectRef.objectId;
                                objectState.selectedID = objectRef.objectId;
                                objectState.objectType = BaseObject.TYPE_DOCUMENT;
                                objectState.setValue(formMode.substring(index+1) + ".executedAdd", new Boolean(true));
                            }
                        }
                    }
                }

                if (wizardOpened == false)
                {
                    // This is saving locally so close the module.
                    int prompt = WcmWorkplaceConfig.getInstance(getController()).getCommonPrefs().getConfirmView();
                    if (prompt == 1)
                    {
                        // set the property to display the confirmation prompt
                        setModuleProperty("showConfirmPrompt", "true");
                    }
                    else
                    {
                        setModuleProperty("showConfirmPrompt", null);
                    }
                    
                    onContinue(request, response);
                }
            }
        }
        catch (Exception e)
        {
            // show the error in the exception page
            ArrayList exceptionList = new ArrayList();
            exceptionList.add(e);
            initExceptionPage(exceptionList);
        }
    }

    /** 
     * Continues processing the data after it has been saved. This clears out the data and closes the window.
     */
    public boolean onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // if the operation in the parameter is set to "AddWithUI", check the entry template executed state, and cancel if it did not execute, continue if it did
        boolean executeContinue = true;
        WcmAuthoringState objectState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");

        // see if a formMode parameter was passed in. If so, get the value to be used on the data state information after the entry wizard is launched
        String formMode = (String)adp.getWindowProperty("documentForm.mode");
        String suffix = "executedAdd";
        String baseMode = formMode;
        if (formMode != null)
        {                                    
            int index = formMode.indexOf(".");
            if (index > 0)
            {
                baseMode = formMode.substring(0, index);
                suffix = formMode.substring(index+1) + ".executedAdd";
            }
        }

        String operation = request.getParameter("op");
        if (operation != null)
        {
            if (operation.equalsIgnoreCase("AddWithUI"))
            {
                // coming off the Add with UI wizard, see if a save was actually done
                Boolean executedAdd = (Boolean)objectState.getValue(suffix);

                if (executedAdd != null && executedAdd.booleanValue())
                {
                    // A valid operation was performed, so take the new object from the entry wizard state
                    String objectStoreName = objectState.objectStoreName;
                    String objectId = objectState.selectedID;

                    // mark that there is a new object
                    ObjectRef newObjectRef = new ObjectRef(objectStoreName, objectId, null, null, null);
                    adp.setWindowProperty("documentForm.dataRef", newObjectRef, false);
                }
                else
                {
                    // The Add was canceled, so do not continue: the form shows again with the values as typed
                    executeContinue = false;
                    adp.setWindowProperty("documentForm.rendered", null, false);
                }
            }
        }

        if (executeContinue)
        {
            ObjectRef objectRef = (ObjectRef)adp.getWindowProperty("documentForm.dataRef");

            String reservationId = (String)adp.getWindowProperty("documentForm.formData.reservationId");
            if (reservationId != null)
            {
                objectRef.objectId = reservationId;
            }
            
            // Return to the previous page
            PrintWriter writer = response.getWriter();

            returnUrl = (String)getModuleProperty("returnUrl");
            if (returnUrl != null && returnUrl.length() > 0)
            {
                WcmURLBuilder sURL = new WcmURLBuilder(returnUrl);

                // set the default eventName property in the redirect URL to StateChanged, unless one is already given
                if (sURL.getParameter("eventName") == null)
                {
                    sURL.addParameter("eventName", "StateChanged");
                }

                JavascriptUtil.changeLocation(writer, sURL.toString());
            }

            if ((String)getModuleProperty("showConfirmPrompt") != null)
            {
                // determine if the workflow should be launched or not
                FormState formState = FormState.getGlobalInstance(adp);
                boolean runWorkflow = false;
                String promptWorkflow = null;
                String displayWorkflow = null;
                
                WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
                if (entryTemplate != null)
                {
                    // retrieve the entry template for processing
                    String instructionValue = entryTemplate.getInstructionValue("runworkflow");
                    runWorkflow = (instructionValue != null && instructionValue.equalsIgnoreCase("1")) ? true : false;
                    if (runWorkflow)
                    {
                        displayWorkflow = entryTemplate.getInstructionValue("promptworkflow");
                        promptWorkflow = entryTemplate.getWorkflowName();
                        adp.setWindowProperty("_entryTemplate", entryTemplate, false);
                    }
                }

                // clear the flag to display the confirmation page
                setModuleProperty("showConfirmPrompt", null);
                
                // Display the confirmation prompt on a separate modal dialog
                WcmURLBuilder sUrl2 = new WcmURLBuilder(WcmUi.encodeWindowId(request, getBasePath() + "/operations/WcmConfirmPrompt.jsp"));
                sUrl2.addParameter("prompt", wsConfirmationPrompt.toString(locale), true);
                sUrl2.addParameter("mode", 512);

                if (runWorkflow)
                {
                    sUrl2.addParameter("op", "startWizard");
                    sUrl2.addParameter("mode", 1);
                    sUrl2.addParameter("id", objectRef.objectId);
                    sUrl2.addParameter("objectType", "document");
                    sUrl2.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(objectRef.objectStoreName));
                    sUrl2.addParameter("displayWorkflow", (displayWorkflow == null) ? "" : displayWorkflow);
                    sUrl2.addParameter("workflowName", WcmEncodingUtil.encodeLabel(promptWorkflow));
                    sUrl2.addParameter("convertForWeb", "0");
                    sUrl2.addParameter("canDeclare", "off");
    
                    // retrieve the name of the retrieved object and add to the launch parameters
                    String labelAttName = WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getNameProperty(objectRef.objectStoreName, BaseObject.TYPE_DOCUMENT);
    
                    String[] retrieveProperties = new String[1];
                    retrieveProperties[0] = labelAttName;
                    Hashtable propertyValues = adp.getPropertyValue(objectRef.objectStoreName, objectRef.objectId, BaseObject.TYPE_DOCUMENT, retrieveProperties);
                    if (propertyValues != null && propertyValues.size() > 0)
                    {
                        objectRef.objectLabel = (String)propertyValues.get(labelAttName);
                        if (objectRef.objectLabel != null)
                        {
                            sUrl2.addParameter("label", objectRef.objectLabel);
                        }
                    }
                }

                // clear the data
                clearCachedData(false);

                // cleanup the windowId map
                controller.cleanupWindowId(controller.getWindowId());
                
                // deactivate the module
                setActive(false);
                
                // display the prompt page, click ok, and change the top level window. 
                changeFormWindowLocation(request, writer, sUrl2.toString(), "Document_Confirmation", 600, 300);

                if (baseMode == null || (baseMode != null && !baseMode.equals("attachments")))
                {
                    objectState.setValue(suffix, null);
                }
            }
            else
            {
                if (baseMode == null || (baseMode != null && !baseMode.equals("attachments")))
                {
                    objectState.setValue(suffix, null);
                }
                closeWindow(writer);
            }
        }

        // false (the page is written), unless the Add was canceled: then the form renders again
        return !executeContinue;
    }

    /**
     * Reset state information and close the modal dialog
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        FormState state = FormState.getGlobalInstance(adp);
        Object data = state.getFormData();
        if (data != null)
        {
            // There is form data that exists, so in case the user checked out the data, perform a cancel checkout
            String reservationId = (String)adp.getWindowProperty("documentForm.formData.reservationId");
            if (reservationId != null)
            {
                ObjectRef objectRef = (ObjectRef)adp.getWindowProperty("documentForm.dataRef");
                adp.doCancelCheckout(objectRef.objectStoreName, reservationId, 1);
            }
        }

        // Close the module by setting its control to not Active
        formInfoPage.setActive(false);

        PrintWriter writer = response.getWriter();
        closeWindow(writer);
    }

    private void closeWindow(Writer writer) throws Exception
    {
        FormState formState = FormState.getGlobalInstance(adp);
        formState.clearData(true);

        // clear cached data
        clearCachedData(false);

        // cleanup the windowId map
        controller.cleanupWindowId(controller.getWindowId());

        closeFormWindow(writer);

        // deactivate the module
        setActive(false);
    }
    
    /**
     * Clears out relaunch information
     * @param resetDataStore - also reset the rendered flag if true
     */
    protected void clearCachedData(boolean resetDataStore) throws Exception
    {
        adp.setWindowProperty("documentForm.initialized", null, false);

        // the rendered flag is only reset when requested
        if (resetDataStore)
        {
            adp.setWindowProperty("documentForm.rendered", null, false);
        }
        adp.setWindowProperty("documentForm.formRef", null, false);
        adp.setWindowProperty("documentForm.mode", null, false);            
        adp.setWindowProperty("documentForm.dataRef", null, false);
        adp.setWindowProperty("documentForm.formData.reservationId", null, false);
        setModuleProperty("returnUrl", null);
    }

    /**
     * Returns the page size of the form processor.
     */
    public PageSize getPageSize() throws Exception
    {
        return formProcessor.getPageSize();
    }

    /**
     * Return the form processor. 
     */
    public DocumentFormProcessor getFormProcessor() throws Exception
    {
        if (formProcessor == null)
        {
            throw new WcmException(locale, "server.DocumentFormModule.NoProcessor", "No Form Processor created");
        }

        return formProcessor;
    }


    private void initExceptionPage(ArrayList exceptionList) throws Exception
    {
        WcmDataStore ds = controller.getDataStore();

        String exceptionKey = "_exceptionsKey." + getName() + "." + controller.getWindowId();
        ds.setValue(exceptionKey, exceptionList);

        StringBuffer exceptionURLBuf = new StringBuffer(getBasePath());
        exceptionURLBuf.append("/utils/ExceptionPage.jsp");
        exceptionURLBuf.append("?").append("exceptionKey").append("=").append(WcmEncodingUtil.encodeLabel(exceptionKey));
        exceptionURLBuf.append("&").append("windowId").append("=").append(getController().getWindowId());
        String exceptionURL = exceptionURLBuf.toString();
        StringBuffer key = new StringBuffer("Warnings_");
        key.append(WcmEncodingUtil.getRandomNumber());

        // the popup reloads this window, which shows the form again with the values as typed
        adp.setWindowProperty("documentForm.rendered", null, false);
        controller.openPopup(exceptionURL, key.toString(), 700, 350, true);
    }
}
