package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmPanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.JavascriptUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.EntryTemplateUtil;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormToolbar;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.PageSize;
import com.fentanix.wcm.toolkit.server.util.form.StepFormProcessor;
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
import org.w3c.dom.Element;

public class StepProcessor extends FormInfoModule {

    // externalized strings used by this module
    private static final WcmString wsFormInfo = new WcmString("server.StepProcessor.FormInfo","Form");
    private static final WcmString wsConfirmationPrompt = new WcmString("server.StepProcessor.ConfirmationPrompt",
            "The form data has been processed successfully.");
    private WcmEProcessDataProvider edp = null;
    private WcmAuthoringDataProvider adp = null;
    private WcmSearchDataProvider sdp = null;
    private FormInfoPage formInfoPage = null;
    private StepFormProcessor formProcessor = null;
    private String region = null;
    private String queueName;
    private String wobNum;

    public StepProcessor() throws Exception {
    }

    public void initialize() throws Exception {
        WcmController controller = getController();
        String pageRegion;

        // ****************************
        // initialization
        // ****************************
        // query for WcmEProcessDataProvider, WcmAuthoringDataProvider, and WcmSearchDataProvider
        edp = (WcmEProcessDataProvider)queryDataProvider(WcmEProcessDataProvider.class.getName());
        adp = (WcmAuthoringDataProvider)queryDataProvider(WcmAuthoringDataProvider.class.getName());
        sdp = (WcmSearchDataProvider)queryDataProvider(WcmSearchDataProvider.class.getName());
        if(edp == null || adp == null || sdp == null) {
            throw new WcmException(locale,"server.StepProcessor.dataProviderUndefined",
              "WcmEProcessDataProvider undefined: {0}",getName());
        }

        // set the registered key
        WcmStepElementState.setKey("_stepElementState.stepFormProcessor",this);

        // set the global instance key!
        FormState.setKey("_formState.stepForm", this);

        // get the region to render
        pageRegion = controller.getPageParameterString("region");
        region = pageRegion;

        // check for and handle incoming navigation to other page
        if(pageRegion == null || pageRegion.length() == 0) {
            if(controller.peekNewPageParameters()) {
                // clear cached data (so that it will be refreshed when control returns)
                clearCachedData(true);
            }
        }

        // prepare to process incoming parameters
        Boolean isProcessed = (Boolean)((WcmModule)adp).getWindowProperty("stepForm.initialized");
        if(isProcessed == null || isProcessed.booleanValue() == false) {
            // clear the form data
            FormState formState = FormState.getGlobalInstance(adp);
            formState.clearData(true);
            // set the timezone
            formState.setValue("timeZone",DateControlUtil.getTimeZone(controller));
            // set date format
            formState.setValue("dateFormat",new Integer(DateControlUtil.getDateFormat(controller)));
            // set time format
            formState.setValue("timeFormat",new Integer(DateControlUtil.getTimeFormat(controller)));

            // setup the exit action param
            String returnUrl = controller.getPageParameterString("returnUrl");

            // check for wobNum and queueName params
            wobNum = controller.getPageParameterString("wobNum");
            queueName = controller.getPageParameterString("queueName");
            queueName = WcmEncodingUtil.decodeLabel(queueName);

            // if available then first feed the provider
            if(wobNum != null && wobNum.length() > 0 && queueName != null && queueName.length() > 0) {

                // setup the class properties
                edp.setClassProperty("wobNum",wobNum);
                edp.setClassProperty("queueName",queueName);

                // now set the returnUrl
                if(returnUrl != null && returnUrl.length() > 0 && isNavigableUrl(returnUrl)) {
                    setWindowProperty("stepForm.returnUrl",returnUrl,false);
                }

            } else {
                wobNum = (String)edp.getClassProperty("wobNum");
                queueName = (String)edp.getClassProperty("queueName");
            }

            // load step element if necessary
            Document stepElement;
            boolean repairedStepElement = false;

            // load step element
            stepElement = (Document)edp.getStepElement(queueName,wobNum,repairedStepElement);

            // mark as initialized
            ((WcmModule)adp).setWindowProperty("stepForm.initialized",new Boolean(true),false);
        }

        // create step processor if necessary
        if (formProcessor == null)
        {
            formProcessor = new StepFormProcessor();
            formProcessor.setBaseUrl(getBasePath());
            // add data providers
            formProcessor.addDataProvider(edp);
            formProcessor.addDataProvider(adp);
            formProcessor.addDataProvider(sdp);
        }

        // create the form info page
        formInfoPage = new FormInfoPage(formProcessor);
        formInfoPage.addDataProvider(edp);
        formInfoPage.setName("FormInfoPage");
        addPanel(formInfoPage,wsFormInfo,wsFormInfo);
        super.initialize();
    }

    // accepts relative urls and absolute http(s) urls as return locations
    private static boolean isNavigableUrl(String url) {
        String trimmed = url.trim();
        int colon = trimmed.indexOf(':');
        if(colon < 0) return true;
        String head = trimmed.substring(0,colon);
        if(head.indexOf('/') >= 0 || head.indexOf('?') >= 0 || head.indexOf('#') >= 0) return true;
        return head.equalsIgnoreCase("http") || head.equalsIgnoreCase("https");
    }

    public void onStartPage(HttpServletRequest req,HttpServletResponse res) throws Exception {
        Boolean isProcessed = (Boolean)((WcmModule)adp).getWindowProperty("stepForm.startPage");
        if(isProcessed == null || isProcessed.booleanValue() == false) {
            ((WcmModule)adp).setWindowProperty("stepForm.startPage",new Boolean(true),false);
            super.onStartPage(req,res);
        }
    }

    public void render(Writer out) throws Exception {
        if (formInfoPage.getRenderRegion() == false) {
            // render full view
            Boolean isProcessed = (Boolean)((WcmModule)adp).getWindowProperty("stepForm.rendered");
            if(isProcessed == null || isProcessed.booleanValue() == false) {
                ((WcmModule)adp).setWindowProperty("stepForm.rendered",new Boolean(true),false);
                // configure the toolbar
                configureToolbar();
                super.render(out);
            }

        } else if(region != null && region.equalsIgnoreCase("form")) {
            // render the form region
            Boolean isProcessed = (Boolean)((WcmModule)adp).getWindowProperty("stepForm.rendered");
            if(isProcessed == null || isProcessed.booleanValue() == false) {
                ((WcmModule)adp).setWindowProperty("stepForm.rendered",new Boolean(true),false);
                // configure the toolbar
                configureToolbar();
                super.render(out);
            }
        }
    }

    public void configureToolbar() throws Exception {
        FormState formState = FormState.getGlobalInstance(adp);
        Hashtable buttons = null;
        // get button configuration info from workflow policy object, if available
        WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
        if (workflowPolicy != null)
            buttons = workflowPolicy.getStepToolbarCommandButtons(formState.getStepReference());

        if (buttons != null && buttons.size() > 0)
        {
            // Add the buttons specified in the policy.
            // Specify buttons' action (url), localized parameters, and the button's class name for correct pagelet handling.
            formInfoPage.addToolbarButton(buttons,"pdf", null, null, FormToolbar.pdfTooltip.toString(locale), FormToolbar.pdfName, FormToolbar.pdfAltKey);
            formInfoPage.addToolbarButton(buttons,"complete", getEventUrl("Complete"), "images/action/Complete16.gif", FormToolbar.completeTooltip.toString(locale), FormToolbar.completeName, FormToolbar.completeAltKey);
            formInfoPage.addToolbarButton(buttons,"save",getEventUrl("Save"),"images/action/Save16.gif", FormToolbar.saveTooltip.toString(locale), FormToolbar.saveName, FormToolbar.saveAltKey);
            formInfoPage.addToolbarButton(buttons,"attachments",getEventUrl("Attachments"),"images/mime/Una16.gif", FormToolbar.attachTooltip.toString(locale), FormToolbar.attachName, FormToolbar.attachAltKey);
            formInfoPage.addToolbarButton(buttons,"workflowgroups",getEventUrl("Groups"),"images/action/WorkflowGroups16.gif", FormToolbar.groupTooltip.toString(locale), FormToolbar.groupName, FormToolbar.groupAltKey);
            formInfoPage.addToolbarButton(buttons,"reassign",getEventUrl("Reassign"),"images/action/Reassign16.gif", FormToolbar.reassignTooltip.toString(locale), FormToolbar.reassignName, FormToolbar.reassignAltKey);
            formInfoPage.addToolbarButton(buttons,"movetoinbox",getEventUrl("MoveToInbox"),"images/action/MoveToInbox16.gif", FormToolbar.movetoinboxTooltip.toString(locale), FormToolbar.movetoinboxName, FormToolbar.movetoinboxAltKey);
            formInfoPage.addToolbarButton(buttons,"returntosender",getEventUrl("ReturnToSender"),"images/action/Return16.gif", FormToolbar.returntosenderTooltip.toString(locale), FormToolbar.returntosenderName, FormToolbar.returntosenderAltKey);
            formInfoPage.addToolbarButton(buttons,"close",getEventUrl("Close"),"images/action/Exit16.gif", FormToolbar.closeTooltip.toString(locale), FormToolbar.closeName, FormToolbar.closeAltKey);
        }
        else
        {
            // add some toolbar buttons
            formProcessor.addToolbarButton("pdf",new ToolbarButton((String)null,(String)null,(String)null,null));
            formProcessor.addToolbarButton("complete",new ToolbarButton(getEventUrl("Complete"),"images/action/Complete16.gif",FormToolbar.completeTooltip.toString(locale), FormToolbar.completeName));
            formProcessor.addToolbarButton("save",new ToolbarButton(getEventUrl("Save"),"images/action/Save16.gif",FormToolbar.saveTooltip.toString(locale), FormToolbar.saveName));
            formProcessor.addToolbarButton("attachments",new ToolbarButton(getEventUrl("Attachments"),"images/mime/Una16.gif",FormToolbar.attachTooltip.toString(locale), FormToolbar.attachName));
            formProcessor.addToolbarButton("workflowgroups",new ToolbarButton(getEventUrl("Groups"),"images/action/WorkflowGroups16.gif",FormToolbar.groupTooltip.toString(locale), FormToolbar.groupName));
            formProcessor.addToolbarButton("reassign",new ToolbarButton(getEventUrl("Reassign"),"images/action/Reassign16.gif",FormToolbar.reassignTooltip.toString(locale), FormToolbar.reassignName));
            formProcessor.addToolbarButton("movetoinbox",new ToolbarButton(getEventUrl("MoveToInbox"),"images/action/MoveToInbox16.gif",FormToolbar.movetoinboxTooltip.toString(locale), FormToolbar.movetoinboxName));
            formProcessor.addToolbarButton("returntosender",new ToolbarButton(getEventUrl("ReturnToSender"),"images/action/Return16.gif",FormToolbar.returntosenderTooltip.toString(locale), FormToolbar.returntosenderName));
            formProcessor.addToolbarButton("close",new ToolbarButton(getEventUrl("Close"),"images/action/Exit16.gif",FormToolbar.closeTooltip.toString(locale), FormToolbar.closeName));
        }
    }

    public void onComplete(HttpServletRequest req,HttpServletResponse res) throws Exception {
        boolean displayingEntryTemplate = false;

        // send save message to global form state object (necessary for forms without toolbar)
        FormState formState = FormState.getGlobalInstance(adp);

        // send event to current view module
        ((WcmPanelInterface)getCurrentViewPanel()).panelSave(req,res);

        // (optional) validate module
        if(currentModule instanceof WcmPanelValidationInterface) {
            ((WcmPanelValidationInterface)currentModule).panelValidate();
        }

        try {
            // now process form data
            formInfoPage.panelFinish(req,res);

            // if there were any exceptions then display the exception page
            ArrayList exceptions = formProcessor.getExceptions();
            if(exceptions.size() > 0) {
                initExceptionPage(exceptions);
            } else {
                // should we display an entry template page?
                if(formProcessor.getRouterReadOnly() == false && formState.getEntryTemplate() != null) {
                    // invoke entry template handler
                    EntryTemplateUtil entryHandler = new EntryTemplateUtil();
                    entryHandler.setAuthoringDataProvider(adp);
                    // first check for reusable object reference
                    String formDataId = (String)((WcmModule)adp).getWindowProperty("stepForm.formData.reservationId");
                    if(formDataId != null && formDataId.length() > 0) {
                        ObjectRef primaryRef = (ObjectRef)((WcmModule)adp).getWindowProperty("stepForm.dataRef");
                        entryHandler.checkinFormData(primaryRef.objectStoreName,formDataId,formState.getFormData());
                    } else {
                        // add the form data
                        ObjectRef primaryRef = entryHandler.addFormData(formState.getFormData());
                        // otherwise see what the template handler has to say
                        String templatePath = (String)primaryRef.getValue("entryTemplatePath");
                        if(templatePath != null) {
                            String pageUrl = getEntryTemplatePageUrl(req,templatePath);
                            // open entry template page
                            controller.openPopup(pageUrl,"Entry_Template",800,600,true);
                            displayingEntryTemplate = true;
                        } else {
                            // save the source reference and continue processing
                            ((WcmModule)adp).setWindowProperty("stepForm.dataRef",primaryRef,false);
                        }
                    }
                }

                // fall through to default handler if we are not displaying an entry template
                if(!displayingEntryTemplate) {
                    // check the prefs to change the location
                    if(WcmWorkplaceConfig.getInstance(getController()).getCommonPrefs().getConfirmView() == 1) {
                        // set a module property to signal that we should display confirmation
                        setModuleProperty("showPrompt","true");
                    } else {
                        setModuleProperty("showPrompt",null);
                    }
                    // process the request as normal
                    onContinue(req,res);
                }
            }
        } catch(Exception ex) {
            ArrayList exceptions = new ArrayList();
            WcmException wex = formProcessor.processException(ex);
            if(wex != null) {
                exceptions.add(wex);
            } else {
                exceptions.add(ex);
            }
            initExceptionPage(exceptions);
        }
    }

    public boolean onContinue(HttpServletRequest req,HttpServletResponse res) throws Exception {
        boolean processData = true;

        // ********************************************
        // Examine incoming parameters to determine
        // if data should be processed.
        // ********************************************
        if(req.getParameter("op") != null) {
            // add from entry template -- ensure that entry wizard has already completed
            WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp,"_entryWizardAuthState");
            Boolean wizHasExecuted = (Boolean)authState.getValue("executedAdd");
            if(wizHasExecuted != null && wizHasExecuted.booleanValue() == true) {
                String formDataId = authState.selectedID;
                String objectStoreName = authState.objectStoreName;
                ObjectRef primaryRef = new ObjectRef(objectStoreName,formDataId,null,null,null);
                ((WcmModule)adp).setWindowProperty("stepForm.dataRef",primaryRef,false);
            } else {
                // do not process data: the form shows again with the values as typed
                processData = false;
                ((WcmModule)adp).setWindowProperty("stepForm.rendered",null,false);
            }
        }

        // ********************************************
        // end of parameter checks
        // ********************************************

        // now process data
        if(processData) {
            ObjectRef primaryRef = (ObjectRef)((WcmModule)adp).getWindowProperty("stepForm.dataRef");
            String formDataId = (String)((WcmModule)adp).getWindowProperty("stepForm.formData.reservationId");
            if(formDataId != null) {
                primaryRef.objectId = formDataId;
            }
            formProcessor.completeWorkflowStep(primaryRef);
            // clear the class properties
            edp.resetClassProperties(true);

            // clear the authoring state information
            WcmAuthoringState.getGlobalInstance(adp,"_entryWizardAuthState").setValue("executedAdd",null);

            // process return address
            PrintWriter out = res.getWriter();
            String returnUrl = (String)getWindowProperty("stepForm.returnUrl");
            if(returnUrl != null && returnUrl.length() > 0) {
                // refresh the opener
                JavascriptUtil.changeLocation(out,returnUrl);
            }

            // check to see if we should display the confirmation
            String hasSubTask = (String)getModuleProperty("showPrompt");
            if(hasSubTask != null) {
                // clear the property
                setModuleProperty("showPrompt",null);
                // show prompt and cleanup instead of following standard closeWindow pattern
                WcmURLBuilder returnUrlBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(req,getBasePath()+"/operations/WcmConfirmPrompt.jsp"));
                returnUrlBuilder.addParameter("prompt",wsConfirmationPrompt.toString(locale),true);
                returnUrlBuilder.addParameter("mode",512);
                // clear data before we exit
                clearData();
                // set inactive
                setActive(false);
                // display the prompt.
                changeFormWindowLocation(req,out,returnUrlBuilder.toString(),"Step_Confirmation",600,300);
                return false;
            }
            // close the form window in all other cases
            closeWindow(res.getWriter());
        }

        // false (the page is written), unless the Add was canceled: then the form renders again
        return !processData;
    }

    // retrieve the workflow execute key
    protected String getExecuteKey() throws Exception {
        WcmStepElementState stepState = WcmStepElementState.getGlobalInstance(edp);
        return "step." + stepState.getWorkObjectNumber() + ".executedAdd";
    }

    public void onSave(HttpServletRequest req,HttpServletResponse res) throws Exception {
        boolean displayingEntryTemplate = false;

        // send save message to global form state object (necessary for forms without toolbar)
        FormState formState = FormState.getGlobalInstance(adp);
        formState.saveForm = true;

        // send event to current view module
        ((WcmPanelInterface)getCurrentViewPanel()).panelSave(req,res);

        // (optional) validate module
        if(currentModule instanceof WcmPanelValidationInterface) {
            ((WcmPanelValidationInterface)currentModule).panelValidate();
        }

        try {
            // now process form data
            formInfoPage.panelFinish(req,res);

            // if there were any exceptions then display the exception page
            ArrayList exceptions = formProcessor.getExceptions();
            if(exceptions.size() > 0) {
                initExceptionPage(exceptions);
            } else {
                // should we display an entry template page?
                if(formProcessor.getRouterReadOnly() == false && formState.getEntryTemplate() != null) {
                    // invoke entry template handler
                    EntryTemplateUtil entryHandler = new EntryTemplateUtil();
                    entryHandler.setAuthoringDataProvider(adp);
                    // first check for reusable object reference
                    String formDataId = (String)((WcmModule)adp).getWindowProperty("stepForm.formData.reservationId");
                    if(formDataId != null && formDataId.length() > 0) {
                        ObjectRef primaryRef = (ObjectRef)((WcmModule)adp).getWindowProperty("stepForm.dataRef");
                        entryHandler.checkinFormData(primaryRef.objectStoreName,formDataId,formState.getFormData());
                    } else {
                        // add the form data
                        ObjectRef primaryRef = entryHandler.addFormData(formState.getFormData());
                        // otherwise see what the template handler has to say
                        String templatePath = (String)primaryRef.getValue("entryTemplatePath");
                        if(templatePath != null) {
                            String pageUrl = getEntryTemplatePageUrl(req,templatePath);
                            // open entry template page
                            controller.openPopup(pageUrl,"Entry_Template",800,600,true);
                            displayingEntryTemplate = true;
                        } else {
                            // save the source reference and continue processing
                            ((WcmModule)adp).setWindowProperty("stepForm.dataRef",primaryRef,false);
                        }
                    }
                }

                // fall through to default handler if we are not displaying an entry template
                if(!displayingEntryTemplate) {
                    // process the request as normal
                    onContinue(req,res);
                }
            }
        } catch(Exception ex) {
            ArrayList exceptions = new ArrayList();
            exceptions.add(ex);
            initExceptionPage(exceptions);
        }
    }

    private String getEntryTemplatePageUrl(HttpServletRequest req,String templatePath) throws Exception {
        // create entry wizard url
        WcmURLBuilder entryEventUrl = new WcmURLBuilder(getBasePath()+"/wizards/WcmEntryWizard.jsp");
        entryEventUrl.addParameter("op","StartWizard");
        entryEventUrl.addParameter("path",WcmEncodingUtil.encodeURL(templatePath));
        entryEventUrl.addParameter("deleteContent","1");
        entryEventUrl.addParameter("deleteTemplate","1");
        entryEventUrl.addParameter("mimeType","application/x-filenet-formdata");
        entryEventUrl.addParameter("windowIdMode","CREATE_POPUP");

        // create entry wizard return url
        WcmURLBuilder returnUrl = new WcmURLBuilder(WcmUi.encodeWindowId(req,getBaseUrl()));
        returnUrl.addParameter("eventTarget",getName());
        returnUrl.addParameter("eventName","Continue");
        returnUrl.addParameter("op","AddWithUI");
        // the form's window asked for by name: the browser's Referer names the closing wizard's window, whose id the controller would take
        returnUrl.addParameter("requestedWindowId",controller.getWindowId());

        // create wrapping call to close page
        WcmURLBuilder closePageUrl = new WcmURLBuilder(getBasePath()+"/WcmCloseWindow.jsp");
        closePageUrl.addParameter("refreshUrl",WcmEncodingUtil.encodeURL(returnUrl.toString()));

        // attach the return url to the entry wizard url
        entryEventUrl.setParameter("returnUrl",WcmEncodingUtil.encodeURL(closePageUrl.toString()));
        // return the url
        return entryEventUrl.toString();
    }

    public void onAttachments(HttpServletRequest req,HttpServletResponse res) throws Exception {
        // build url for popup page
        StringBuffer attachmentUrl = new StringBuffer();
        attachmentUrl.append(getBasePath());
        attachmentUrl.append("/operations/FormAttachments.jsp");
        attachmentUrl.append("?");
        attachmentUrl.append("queueName");
        attachmentUrl.append("=");
        attachmentUrl.append(WcmEncodingUtil.encodeLabel((String)edp.getClassProperty("queueName")));
        attachmentUrl.append("&");
        attachmentUrl.append("wobNum");
        attachmentUrl.append("=");
        attachmentUrl.append((String)edp.getClassProperty("wobNum"));
        attachmentUrl.append("&");
        attachmentUrl.append("mode");
        attachmentUrl.append("=");
        attachmentUrl.append("0");
        attachmentUrl.append("&");
        attachmentUrl.append("processorType");
        attachmentUrl.append("=");
        attachmentUrl.append("step");
        attachmentUrl.append("&");
        attachmentUrl.append("windowId");
        attachmentUrl.append("=");
        attachmentUrl.append(getController().getWindowId());

        // build window name
        StringBuffer windowName = new StringBuffer();
        windowName.append("Attachments_");
        windowName.append(WcmEncodingUtil.getRandomNumber());

        // the popup reloads this window, which shows the form again with the values typed in it, kept here
        formInfoPage.panelFinish(req,res);
        ((WcmModule)adp).setWindowProperty("stepForm.rendered",null,false);
        // open the popup
        controller.openPopup(attachmentUrl.toString(),windowName.toString(),800,600,true);
    }

    public void onGroups(HttpServletRequest req,HttpServletResponse res) throws Exception {
        // build url for popup page
        StringBuffer windowUrl = new StringBuffer();
        windowUrl.append(getBasePath());
        windowUrl.append("/properties/MoreStepInfo.jsp");
        windowUrl.append("?");
        windowUrl.append("mode");
        windowUrl.append("=");
        windowUrl.append("1");
        windowUrl.append("&");
        windowUrl.append("windowId");
        windowUrl.append("=");
        windowUrl.append(getController().getWindowId());

        // build window name
        StringBuffer windowName = new StringBuffer();
        windowName.append("Workflow_Groups_");
        windowName.append(WcmEncodingUtil.getRandomNumber());

        // open the popup
        controller.openPopup(windowUrl.toString(),windowName.toString(),800,600,true);
    }

    public void onReassign(HttpServletRequest req,HttpServletResponse res) throws Exception {
        // localized strings
        WcmString wsWarningTitle = new WcmString(locale, "server.StepProcessor.ReassignWarningTitle","Reassign - Warning");
        WcmString wsWarningPath = new WcmString(locale, "server.StepProcessor.ReassignPathTitle","Reassign Step");
        WcmString wsWarningText = new WcmString(locale, "server.StepProcessor.ReassignWarningText",
                "You are about to Reassign the Task item, if you have made any changes they will not be saved. To continue Reassigning, click Continue otherwise, click Close to return to the Form and save changes.");
        WcmString wsWarningUndefined = new WcmString(locale, "server.StepProcessor.ReassignUndefinedStepName","[undefined step name]");

        // get the current step element node
        Document stepElement = (Document)edp.getStepElement(false);
        Element stepElementNode = (Element)edp.getStepElementNode(stepElement);
        String stepName = stepElementNode.getAttribute("StepName");
        if(stepName == null || stepName.length() <= 0)
            stepName = wsWarningUndefined.toString();

        // create the reassign url
        String attachmentsPage = "/eprocess/stepprocs/html/ootb/WcmStepReassign.jsp";
        WcmURLBuilder attachmentsUrl = new WcmURLBuilder(getPageUrl(getBasePath()+attachmentsPage,null));
        attachmentsUrl.addParameter("targetUrl",getBaseUrl());
        attachmentsUrl.addParameter("selectEventTarget",getName());
        attachmentsUrl.addParameter("selectEventName","Reassigned");


        // create the proxy page
        WcmURLBuilder proxyUrl = new WcmURLBuilder(getPageUrl(getBasePath()+"/operations/WcmWarningPrompt.jsp",null));
        proxyUrl.addParameter("addContinue","true");
        proxyUrl.addParameter("continueUrl",WcmEncodingUtil.encodePath(attachmentsUrl.toString()));
        proxyUrl.addParameter("title",wsWarningTitle.toString(),true);
        proxyUrl.addParameter("path",wsWarningPath.toString(),true);
        proxyUrl.addParameter("pathValue",stepName,true);
        proxyUrl.addParameter("warning",wsWarningText.toString(),true);

        // build window name
        StringBuffer windowName = new StringBuffer();
        windowName.append("Reassign_");
        windowName.append(WcmEncodingUtil.getRandomNumber());

        // open the popup
        controller.openPopup(proxyUrl.toString(),windowName.toString(),800,500,true);
    }

    public void onReassigned(HttpServletRequest req,HttpServletResponse res) throws Exception {
        // cleanup check out of form data
        FormState formState = FormState.getGlobalInstance(adp);
        if(formState.getFormData() != null) {
            String formDataId = (String)((WcmModule)adp).getWindowProperty("stepForm.formData.reservationId");
            if(formDataId != null) {
                ObjectRef primaryRef = (ObjectRef)((WcmModule)adp).getWindowProperty("stepForm.dataRef");
                // cancel the checkout
                adp.doCancelCheckout(primaryRef.objectStoreName,formDataId,1);
            }
        }

        // we have reassigned the document, so no need for a save
        PrintWriter out = res.getWriter();
        String returnUrl = (String)getWindowProperty("stepForm.returnUrl");
        if(returnUrl != null && returnUrl.length() > 0) {
            // refresh the opener
            JavascriptUtil.changeLocation(out,returnUrl);
        }
        closeWindow(out);
    }

    public void onMoveToInbox(HttpServletRequest req,HttpServletResponse res) throws Exception {
        // localized strings
        WcmString wsWarningTitle = new WcmString(locale, "server.StepProcessor.MoveWarningTitle","Move To Inbox - Warning");
        WcmString wsWarningPath = new WcmString(locale, "server.StepProcessor.MovePathTitle","Move To Inbox Step");
        WcmString wsWarningText = new WcmString(locale, "server.StepProcessor.MoveWarningText",
                "You are about to Move the Task item to your Inbox, if you have made any changes they will not be saved. To continue Moving, click Continue otherwise, click Close to return to the Form and save changes.");
        WcmString wsWarningUndefined = new WcmString(locale, "server.StepProcessor.MoveUndefinedStepName","[undefined step name]");

        // get the current step element node
        Document stepElement = (Document)edp.getStepElement(false);
        Element stepElementNode = (Element)edp.getStepElementNode(stepElement);
        String stepName = stepElementNode.getAttribute("StepName");
        if(stepName == null || stepName.length() <= 0)
            stepName = wsWarningUndefined.toString();

        // create the continue url
        WcmURLBuilder continueUrl = new WcmURLBuilder(getBaseUrl());
        continueUrl.addParameter("eventTarget",getName());
        continueUrl.addParameter("eventName","MoveToInboxContinue");

        // create the wrapping url
        WcmURLBuilder closeWinUrl = new WcmURLBuilder(getPageUrl(getBasePath()+"/WcmCloseWindow.jsp",null));
        closeWinUrl.addParameter("refreshUrl",WcmEncodingUtil.encodeURL(continueUrl.toString()));

        // create the proxy page
        WcmURLBuilder proxyUrl = new WcmURLBuilder(getPageUrl(getBasePath()+"/operations/WcmWarningPrompt.jsp",null));
        proxyUrl.addParameter("addContinue","true");
        proxyUrl.addParameter("continueUrl",WcmEncodingUtil.encodePath(closeWinUrl.toString()));
        proxyUrl.addParameter("title",wsWarningTitle.toString(),true);
        proxyUrl.addParameter("path",wsWarningPath.toString(),true);
        proxyUrl.addParameter("pathValue",stepName,true);
        proxyUrl.addParameter("warning",wsWarningText.toString(),true);

        // build window name
        StringBuffer windowName = new StringBuffer();
        windowName.append("MoveToInbox_");
        windowName.append(WcmEncodingUtil.getRandomNumber());

        // open the popup
        controller.openPopup(proxyUrl.toString(),windowName.toString(),800,500,true);
    }

    public void onMoveToInboxContinue(HttpServletRequest req,HttpServletResponse res) throws Exception {
        edp.doStepElementMoveToInbox();
        // clear the class properties
        edp.resetClassProperties(true);

        // cleanup check out of form data
        FormState formState = FormState.getGlobalInstance(adp);
        if(formState.getFormData() != null) {
            String formDataId = (String)((WcmModule)adp).getWindowProperty("stepForm.formData.reservationId");
            if(formDataId != null) {
                ObjectRef primaryRef = (ObjectRef)((WcmModule)adp).getWindowProperty("stepForm.dataRef");
                // cancel the checkout
                adp.doCancelCheckout(primaryRef.objectStoreName,formDataId,1);
            }
        }

        PrintWriter out = res.getWriter();
        String returnUrl = (String)getWindowProperty("stepForm.returnUrl");
        if(returnUrl != null && returnUrl.length() > 0) {
            // refresh the opener
            JavascriptUtil.changeLocation(out,returnUrl);
        }
        closeWindow(out);
    }

    public void onReturnToSender(HttpServletRequest req,HttpServletResponse res) throws Exception {
        // localized strings
        WcmString wsWarningTitle = new WcmString(locale, "server.StepProcessor.ReturnWarningTitle","Return To Sender - Warning");
        WcmString wsWarningPath = new WcmString(locale, "server.StepProcessor.ReturnPathTitle","Return To Sender Step");
        WcmString wsWarningText = new WcmString(locale, "server.StepProcessor.ReturnWarningText",
                "You are about to Return the Task item to the Sender, if you have made any changes they will not be saved. To continue Sending, click Continue otherwise, click Close to return to the Form and save changes.");
        WcmString wsWarningUndefined = new WcmString(locale, "server.StepProcessor.ReturnUndefinedStepName","[undefined step name]");

        // get the current step element node
        Document stepElement = (Document)edp.getStepElement(false);
        Element stepElementNode = (Element)edp.getStepElementNode(stepElement);
        String stepName = stepElementNode.getAttribute("StepName");
        if(stepName == null || stepName.length() <= 0)
            stepName = wsWarningUndefined.toString();

        // create the continue url
        WcmURLBuilder continueUrl = new WcmURLBuilder(getBaseUrl());
        continueUrl.addParameter("eventTarget",getName());
        continueUrl.addParameter("eventName","ReturnToSenderContinue");

        // create the wrapping url
        WcmURLBuilder closeWinUrl = new WcmURLBuilder(getPageUrl(getBasePath()+"/WcmCloseWindow.jsp",null));
        closeWinUrl.addParameter("refreshUrl",WcmEncodingUtil.encodeURL(continueUrl.toString()));

        // create the proxy page
        WcmURLBuilder proxyUrl = new WcmURLBuilder(getPageUrl(getBasePath()+"/operations/WcmWarningPrompt.jsp",null));
        proxyUrl.addParameter("addContinue","true");
        proxyUrl.addParameter("continueUrl",WcmEncodingUtil.encodePath(closeWinUrl.toString()));
        proxyUrl.addParameter("title",wsWarningTitle.toString(),true);
        proxyUrl.addParameter("path",wsWarningPath.toString(),true);
        proxyUrl.addParameter("pathValue",stepName,true);
        proxyUrl.addParameter("warning",wsWarningText.toString(),true);

        // build window name
        StringBuffer windowName = new StringBuffer();
        windowName.append("ReturnToSender_");
        windowName.append(WcmEncodingUtil.getRandomNumber());

        // open the popup
        controller.openPopup(proxyUrl.toString(),windowName.toString(),800,500,true);
    }

    public void onReturnToSenderContinue(HttpServletRequest req,HttpServletResponse res) throws Exception {
        edp.doStepElementReturn();
        // clear the class properties
        edp.resetClassProperties(true);

        // cleanup check out of form data
        FormState formState = FormState.getGlobalInstance(adp);
        if(formState.getFormData() != null) {
            String formDataId = (String)((WcmModule)adp).getWindowProperty("stepForm.formData.reservationId");
            if(formDataId != null) {
                ObjectRef primaryRef = (ObjectRef)((WcmModule)adp).getWindowProperty("stepForm.dataRef");
                // cancel the checkout
                adp.doCancelCheckout(primaryRef.objectStoreName,formDataId,1);
            }
        }

        PrintWriter out = res.getWriter();
        String returnUrl = (String)getWindowProperty("stepForm.returnUrl");
        if(returnUrl != null && returnUrl.length() > 0) {
            // refresh the opener
            JavascriptUtil.changeLocation(out,returnUrl);
        }
        closeWindow(out);
    }

    public void onClose(HttpServletRequest req,HttpServletResponse res) throws Exception {
        edp.doStepElementAbort();
        // clear the class properties
        edp.resetClassProperties(false);

        // cleanup check out of form data
        FormState formState = FormState.getGlobalInstance(adp);
        if(formState.getFormData() != null) {
            String formDataId = (String)((WcmModule)adp).getWindowProperty("stepForm.formData.reservationId");
            if(formDataId != null) {
                ObjectRef primaryRef = (ObjectRef)((WcmModule)adp).getWindowProperty("stepForm.dataRef");
                // cancel the checkout
                adp.doCancelCheckout(primaryRef.objectStoreName,formDataId,1);
            }
        }

        closeWindow(res.getWriter());
    }

    private void closeWindow(Writer out) throws Exception {
        clearData();
        // close the form window
        closeFormWindow(out);
        // set as inactive
        setActive(false);
    }

    private void clearData() throws Exception {
        // clear the global form state instance
        FormState formState = FormState.getGlobalInstance(adp);
        formState.clearData(true);

        // clear cached data
        clearCachedData(false);

        // clean out the window properties
        controller.cleanupWindowId(controller.getWindowId());
    }

    public PageSize getPageSize() throws Exception {
        return formProcessor.getPageSize();
    }

    protected void clearCachedData(boolean removePage) throws Exception {
        // clear the initialization flag
        ((WcmModule)adp).setWindowProperty("stepForm.initialized",null,false);
        if(removePage) ((WcmModule)adp).setWindowProperty("stepForm.rendered",null,false);
        // remove the formdata id
        ((WcmModule)adp).setWindowProperty("stepForm.formData.reservationId",null,false);
        // remove the object reference
        ((WcmModule)adp).setWindowProperty("stepForm.dataRef",null,false);
        // clear the return url
        setWindowProperty("stepForm.returnUrl",null,false);
    }

    private void initExceptionPage(ArrayList exceptions) throws Exception {
        WcmDataStore dataStore = controller.getDataStore();
        StringBuffer exceptionsKey = new StringBuffer();
        exceptionsKey.append("_exceptionsKey.");
        exceptionsKey.append(getName());
        exceptionsKey.append(".");
        exceptionsKey.append(controller.getWindowId());
        dataStore.setValue(exceptionsKey.toString(),exceptions);

        // create page location
        StringBuffer pageUrl = new StringBuffer();
        pageUrl.append(getBasePath());
        pageUrl.append("/utils/ExceptionPage.jsp");
        pageUrl.append("?");
        pageUrl.append("exceptionKey");
        pageUrl.append("=");
        pageUrl.append(WcmEncodingUtil.encodeLabel(exceptionsKey.toString()));
        pageUrl.append("&");
        pageUrl.append("windowId");
        pageUrl.append("=");
        pageUrl.append(getController().getWindowId());

        // create window name
        StringBuffer windowName = new StringBuffer();
        windowName.append("Warnings_");
        windowName.append(WcmEncodingUtil.getRandomNumber());

        // the popup reloads this window, which shows the form again with the values as typed
        ((WcmModule)adp).setWindowProperty("stepForm.rendered",null,false);
        // open exception page
        controller.openPopup(pageUrl.toString(),windowName.toString(),700,350,true);
    }
}
