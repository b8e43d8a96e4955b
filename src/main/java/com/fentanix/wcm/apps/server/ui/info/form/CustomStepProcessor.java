package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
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

/**
 * UI module for processing a workflow step form. It initializes the step from page or class
 * properties, renders the form toolbar once per window, and handles the toolbar events. Each event
 * name used in the URLs built here has a matching on<Name> handler.
 */
public class CustomStepProcessor extends FormInfoModule {

    private static final WcmString wsFormInfo =
            new WcmString("server.CustomStepProcessor.FormInfo", "Form");

    private static final WcmString wsConfirmationPrompt =
            new WcmString("server.CustomStepProcessor.ConfirmationPrompt",
                        "The form data has been processed successfully.");

    private WcmEProcessDataProvider edp = null;
    private WcmAuthoringDataProvider adp = null;
    private WcmSearchDataProvider sdp = null;

    private FormInfoPage formInfoPage = null;
    private StepFormProcessor formProcessor = null;
    private WcmEProcessUtil eProcessUtil = null;


    /**
     * Only assigned during a window's first initialization. On later requests they keep their
     * earlier values.
     */
    private String queueName, wobNum;


   /**
    * public constructor
    */
    public CustomStepProcessor()
           throws Exception
    {}


    public void initialize()
           throws Exception
    {
        /*
         * obtain references to dependent modules
         */
        WcmController controller = getController();

        edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        sdp = (WcmSearchDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

        // Any one of the three providers being absent stops initialization.
        if ((edp == null) || (adp == null) || (sdp == null))
            throw new WcmException(locale, 
                                   "server.CustomStepProcessor.dataProviderUndefined", 
                                   "WcmEProcessDataProvider undefined: {0}",
                                   getName());

        //register WcmStepElementState and FormState keys
        WcmStepElementState.setKey("_stepElementState.stepFormProcessor", this);
        FormState.setKey("_formState.stepProcessor", this);

        // New page parameters mean a fresh request for this window, so every cached flag,
        // including the rendered flag, is reset.
        if (controller.peekNewPageParameters() == true)
        {
            //clear all cached data
            clearCachedData(true);
        }

        //initialize at first access to form (once per window)
        Boolean bWinProp = (Boolean) adp.getWindowProperty("stepForm.initialized");
        // The first access per window reads the step parameters and fetches the step element.
        // Later postbacks skip this block.
        if ((bWinProp == null) || (bWinProp.booleanValue() == false))
        {
            //clear all cached data
            FormState.getGlobalInstance(adp).clearData(true);

            //obtain protocol/method parameters
            String returnUrl = controller.getPageParameterString("returnUrl");
            wobNum = controller.getPageParameterString("wobNum");
            queueName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("queueName"));

            //save eprocess info as class properties
            if ((wobNum != null) && (wobNum.length() > 0) &&
                (queueName != null) && (queueName.length() > 0))
            {
                //set DataProvider class property
                edp.setClassProperty("wobNum", wobNum);
                // The return URL is only stored when it is an http, https or relative URL and step
                // parameters were passed. Otherwise any earlier stored value is kept.
                edp.setClassProperty("queueName", queueName);

                //if returnUrl is passed in, save in window property
                if ((returnUrl != null) && (returnUrl.length() > 0) && isHttpOrRelativeUrl(returnUrl))
                    setWindowProperty("stepForm.returnUrl", returnUrl, false);
            }
            else
            {   //obtain eprocess info from class properties
                // These are whatever an earlier request stored; without one both stay null.
                wobNum = (String) edp.getClassProperty("wobNum");
                queueName = (String) edp.getClassProperty("queueName");
            }

            //fetch the step element
            edp.getStepElement(queueName, wobNum, false);

            //flag form as initialized
            adp.setWindowProperty("stepForm.initialized", new Boolean(true), false);
        }

        // The form processor is created once per module instance and kept across initialize()
        // calls. The info page is rebuilt each time around the same processor.
        if (formProcessor == null)
        {
            formProcessor = new StepFormProcessor();
            formProcessor.setBaseUrl(getBasePath());

            //add DataProviders to FormProcessor
            formProcessor.addDataProvider(edp);
            formProcessor.addDataProvider(adp);
            formProcessor.addDataProvider(sdp);
        }

        formInfoPage = new FormInfoPage(formProcessor);
        formInfoPage.addDataProvider(edp);

        //add FormInfoPage
        formInfoPage.setName("FormInfoPage");
        addPanel(formInfoPage, wsFormInfo, wsFormInfo);

        //initialize super class
        super.initialize();

        //setup utilities
        eProcessUtil = new WcmEProcessUtil();
        eProcessUtil.setName("eProcessUtilStepProcessor");
        // Registered with the controller before its data providers are attached.
        getController().registerModule(eProcessUtil);
        eProcessUtil.addDataProvider(edp);
        eProcessUtil.addDataProvider(adp);
    }



   /**
    * onStartPage override
    */
   public void onStartPage(HttpServletRequest request, HttpServletResponse response)
          throws Exception
   {
        //pass to super class
        super.onStartPage(request, response);
   }


   /**
    * render override
    */
    public void render(Writer out)
           throws Exception
    {
        //render only if not already rendered
        Boolean bWinProp = (Boolean) adp.getWindowProperty("stepForm.rendered");
        // Renders at most once per window until the flag is cleared. The toolbar must be
        // configured before the attachment icon, because the icon step looks up the "attachments"
        // button that configureToolbar() adds.
        if ((bWinProp == null) || (bWinProp.booleanValue() == false))
        {
            //configure toolbar dynamically
            configureToolbar();

            //configure attachment icon dynamically
            configureAttachmentToolbarIcon();

            //flag form as rendered
            adp.setWindowProperty("stepForm.rendered", new Boolean(true), false);

            //pass to super class
            super.render(out);
        }
    }



    /**
     * configure toolbar override
     *
     * @throws Exception
     */
     public void configureToolbar()
            throws Exception
     {
         //determine if workflow policy is configured
         FormState formState = FormState.getGlobalInstance(adp);
         Hashtable cmdButtons = null;
         WorkflowPolicy ep = formState.getWorkflowPolicy();
         if (ep != null)
            cmdButtons = ep.getStepToolbarCommandButtons(formState.getStepReference());

         // When the workflow policy supplies command buttons, they go on the info page together
         // with alt keys. Otherwise a fixed default set goes on the form processor's toolbar.
         if ((cmdButtons != null) && (cmdButtons.size() > 0)) {
             //render workflow policy buttons
             formInfoPage.addToolbarButton(cmdButtons, "complete",
                     getEventUrl("Complete"),
                     "images/action/Launch16.gif",
                     FormToolbar.completeTooltip.toString(this.locale),
                     FormToolbar.completeName,
                     FormToolbar.completeAltKey);
             formInfoPage.addToolbarButton(cmdButtons, "save",
                     getEventUrl("Save"),
                     "images/action/Save16.gif",
                     FormToolbar.saveTooltip.toString(this.locale),
                     FormToolbar.saveName,
                     FormToolbar.saveAltKey);
             formInfoPage.addToolbarButton(cmdButtons, "attachments",
                     getEventUrl("Attachments"),
                     "images/mime/Una16.gif",
                     FormToolbar.attachTooltip.toString(this.locale),
                     FormToolbar.attachName,
                     FormToolbar.attachAltKey);
             formInfoPage.addToolbarButton(cmdButtons, "workflowgroups",
                     getEventUrl("Groups"),
                     "images/action/WorkflowGroups16.gif",
                     FormToolbar.groupTooltip.toString(this.locale),
                     FormToolbar.groupName,
                     FormToolbar.groupAltKey);
             formInfoPage.addToolbarButton(cmdButtons, "reassign",
                     getEventUrl("Reassign"),
                     "images/action/Reassign16.gif",
                     FormToolbar.reassignTooltip.toString(this.locale),
                     FormToolbar.reassignName,
                     FormToolbar.reassignAltKey);
             formInfoPage.addToolbarButton(cmdButtons, "movetoinbox",
                     getEventUrl("MoveToInbox"),
                     "images/action/MoveToInbox16.gif",
                     FormToolbar.movetoinboxTooltip.toString(this.locale),
                     FormToolbar.movetoinboxName,
                     FormToolbar.movetoinboxAltKey);
             formInfoPage.addToolbarButton(cmdButtons, "returntosender",
                     getEventUrl("ReturnToSender"),
                     "images/action/Return16.gif",
                     FormToolbar.returntosenderTooltip.toString(this.locale),
                     FormToolbar.returntosenderName,
                     FormToolbar.returntosenderAltKey);
             formInfoPage.addToolbarButton(cmdButtons, "close",
                     getEventUrl("Close"),
                     "images/action/Exit16.gif",
                     FormToolbar.closeTooltip.toString(this.locale),
                     FormToolbar.closeName,
                     FormToolbar.closeAltKey);
         }
         else
         {
            //use default toolbar buttons if no policy is configured
            formProcessor.addToolbarButton("complete",
                 (new ToolbarButton(getEventUrl("Complete"),
                 "images/action/Complete16.gif",
                 FormToolbar.completeTooltip.toString(this.locale),
                 FormToolbar.completeName)));
            formProcessor.addToolbarButton("save",
                 (new ToolbarButton(getEventUrl("Save"),
                 "images/action/Save16.gif",
                 FormToolbar.saveTooltip.toString(this.locale),
                 FormToolbar.saveName)));
            formProcessor.addToolbarButton("attachments",
                 (new ToolbarButton(getEventUrl("Attachments"),
                 "images/mime/Una16.gif",
                 FormToolbar.attachTooltip.toString(this.locale),
                 FormToolbar.attachName)));
            formProcessor.addToolbarButton("workflowgroups",
                 (new ToolbarButton(getEventUrl("Groups"),
                 "images/action/WorkflowGroups16.gif",
                 FormToolbar.groupTooltip.toString(this.locale),
                 FormToolbar.groupName)));
            formProcessor.addToolbarButton("reassign",
                 (new ToolbarButton(getEventUrl("Reassign"),
                 "images/action/Reassign16.gif",
                 FormToolbar.reassignTooltip.toString(this.locale),
                 FormToolbar.reassignName)));
            formProcessor.addToolbarButton("movetoinbox",
                 (new ToolbarButton(getEventUrl("MoveToInbox"),
                 "images/action/MoveToInbox16.gif",
                 FormToolbar.movetoinboxTooltip.toString(this.locale),
                 FormToolbar.movetoinboxName)));
            formProcessor.addToolbarButton("returntosender",
                 (new ToolbarButton(getEventUrl("ReturnToSender"),
                 "images/action/Return16.gif",
                 FormToolbar.returntosenderTooltip.toString(this.locale),
                 FormToolbar.returntosenderName)));
            formProcessor.addToolbarButton("close",
                 (new ToolbarButton(getEventUrl("Close"),
                 "images/action/Exit16.gif",
                 FormToolbar.closeTooltip.toString(this.locale),
                 FormToolbar.closeName)));
         }
     }


    /**
     * protected method to configure the attachment toolbar icon dynamically
     *
     * @throws Exception
     */
    protected void configureAttachmentToolbarIcon()
           throws Exception
    {
        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(edp);
        Document stepAttachmentsXml = (Document) stepElementState.getValue("_step.attachments.XML");
        // The attachments XML is fetched once and cached in the step element state. On later calls
        // the cache is hit and the icon is left as it is.
        if (stepAttachmentsXml == null)
        {
            Document stepElementXml = (Document) edp.getStepElement(true);

            //fetch attachments data XML and store in StepElementState
            stepAttachmentsXml = eProcessUtil.getStepAttachmentsXML(stepElementXml);
            if (eProcessUtil.fetchAllAttachmentItemsXML(stepAttachmentsXml, stepElementXml, false) == true)
            {
                // The icon swap only reaches a button that is in the form processor's toolbar. The
                // default branch of configureToolbar() adds it there, and the null check covers
                // the case where no such button exists.
                ToolbarButton button = (ToolbarButton) formProcessor.getToolbar().get("attachments");
                if (button != null)
                    button.icon = "images/action/Attachments16.gif";
            }

            //save XML in StepElementState
            stepElementState.setValue("_step.attachments.XML", stepAttachmentsXml);
        }
    }


   /**
    * onComplete
    */
    public void onComplete(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        FormState formState = FormState.getGlobalInstance(adp);

        //UI module save method
        ((WcmPanelInterface) getCurrentViewPanel()).panelSave(request, response);

        //validate panel
        if (currentModule instanceof WcmPanelValidationInterface)
            ((WcmPanelValidationInterface)currentModule).panelValidate();

        try {
            formInfoPage.panelFinish(request, response);

            ArrayList aExceptions = formProcessor.getExceptions();
            // An empty exception list means the form was processed without errors.
            if (aExceptions.size() <= 0)
            {
                boolean bPopupOpened = false;
                if (formState.getEntryTemplate() != null)
                {
                    //check data in
                    EntryTemplateUtil ettUtil = new EntryTemplateUtil();
                    ettUtil.setAuthoringDataProvider(adp);
                    String formDataId = (String) adp.getWindowProperty("stepForm.formData.reservationId");
                    // A non-empty reservation id means form data is already checked out, so it is
                    // checked in. Otherwise new form data is added. The stored dataRef is
                    // dereferenced without a null check, so it must exist whenever a reservation
                    // id does.
                    if ((formDataId != null) && (formDataId.length() > 0))
                    {
                        ObjectRef contentRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
                        ettUtil.checkinFormData(contentRef.objectStoreName, formDataId, formState.getFormData());
                    }
                    else
                    {   //add new form data
                        ObjectRef dataRef = ettUtil.addFormData(formState.getFormData());

                        //determine if redirect is required. This can only occur if a new object is created
                        //and add with UI was specified
                        String redirectPath = (String) dataRef.getValue("entryTemplatePath");
                        // A non-null entryTemplatePath means the add needs the entry wizard UI.
                        // Completion is then deferred until the wizard posts the Continue event
                        // back through WcmCloseWindow.jsp.
                        if (redirectPath != null)
                        {
                            //create content wizard URL
                            String wizardUrl = getEntryTemplatePageUrl(request, redirectPath);

                            //open popup
                            controller.openPopup(wizardUrl, "Entry_Template", 800, 600, true);
                            bPopupOpened = true;
                        }
                        else //save reference to the new form data
                            adp.setWindowProperty("stepForm.dataRef", dataRef, false);
                    }
                }

                // The confirmation prompt is only requested when the common preference confirmView
                // is 1. The property is cleared otherwise so an earlier value does not leak into
                // onContinue().
                if (bPopupOpened == false)
                {
                    //set showPrompt from common preferences
                    if (WcmWorkplaceConfig.getInstance(getController()).getCommonPrefs().getConfirmView() == 1 )
                        setModuleProperty("showPrompt", "true");
                    else
                        setModuleProperty("showPrompt", null);

                    //continue with complete logic
                    onContinue(request, response);
                }
            }
            else
            {   //initialize warning page with exceptions
                initExceptionPage(aExceptions);
            }
        }
        catch (Exception ex)
        {   //process/intercept exception
            ArrayList aExceptions = new ArrayList();
            // The form processor may translate the exception; when it returns null the raw
            // exception is shown instead.
            WcmException wcmEx = formProcessor.processException(ex);
            if (wcmEx != null)
                aExceptions.add(wcmEx);
            else
                aExceptions.add(ex);

            //initialize warning page with exceptions
            initExceptionPage(aExceptions);
        }
    }

    /**
     * private method to initialize exception page popup
     *
     * @param aExceptions
     * @throws Exception
     */
    private void initExceptionPage(ArrayList aExceptions)
            throws Exception
    {
        //save exceptions
        WcmDataStore dataMap = controller.getDataStore();
        // The key is unique per module and window, for example module "StepProc" in window "3"
        // gives "_exceptionsKey.StepProc.3". A later failure in the same window overwrites the
        // stored list.
        StringBuffer sbKey = new StringBuffer("_exceptionsKey.");
        sbKey.append(getName());
        sbKey.append(".");
        sbKey.append(controller.getWindowId());  //makes unique for each webapp window/frame
        String exceptionKey = sbKey.toString();
        dataMap.setValue(exceptionKey, aExceptions);

        //assemble warning page url
        StringBuffer sbWarningPage = new StringBuffer(getBasePath());
        sbWarningPage.append("/utils/ExceptionPage.jsp");
        sbWarningPage.append("?").append("exceptionKey").append("=").append(WcmEncodingUtil.encodeLabel(exceptionKey));
        sbWarningPage.append("&").append("windowId").append("=").append(getController().getWindowId());

        //assemble pop up window handle (randomly numbered to have multiple open)
        StringBuffer sbPopupName = new StringBuffer("Warnings_");
        // A random suffix gives each popup its own window name, so several can be open at once.
        sbPopupName.append(WcmEncodingUtil.getRandomNumber());

        //open popup window
        controller.openPopup(sbWarningPage.toString(), sbPopupName.toString(),
                700, 350, true);
    }


    /**
     * onContinue override
     *
     * @param request
     * @param response
     * @throws Exception
     */
     public boolean onContinue(HttpServletRequest request, HttpServletResponse response)
            throws Exception
     {
        //check to see if form should be executed
        boolean bContinue = true;
        // The key is per work object, for example wobNum "A1" gives "step.A1.executedAdd". It is
        // reset to null after completion so a later wizard run starts unset.
        String executeKey = getExecuteKey();
        // "op" is only present when the entry wizard calls back; getEntryTemplatePageUrl() sets
        // op=AddWithUI. If the wizard did not record an executed add for this step, nothing is
        // completed.
        if (request.getParameter("op") != null)
        {   //op only in query string if launch wizard was used
            WcmAuthoringState formAuthState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
            Boolean executeAdd = (Boolean) formAuthState.getValue(executeKey);
            if ((executeAdd != null) && executeAdd.booleanValue() == true)
            {
                //construct ObjectRef for dataRef property
                String objectStoreName = formAuthState.objectStoreName;
                String objectId = formAuthState.selectedID;
                ObjectRef dataRef = new ObjectRef(objectStoreName, objectId, null, null, null);
                adp.setWindowProperty("stepForm.dataRef", dataRef, false);
            }
            else
            {   //the add was not executed
                bContinue = false;
            }
        }

        if (bContinue == true)
        {
            //complete the workflow step with the saved form data reference
            ObjectRef dataRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");

            //override with reservation id, if set
            String reservationId = (String) adp.getWindowProperty("stepForm.formData.reservationId");
            // A reservation id replaces the object id of the stored dataRef. It assumes dataRef
            // was stored alongside the reservation.
            if (reservationId != null)
                dataRef.objectId = reservationId;

            // Completion uses whatever dataRef ended up in the window property. It may be null
            // when no entry template was involved.
            formProcessor.completeWorkflowStep(dataRef);

            //reset eprocess class properties
            edp.resetClassProperties(true);

            //reset execute session state
            WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState").setValue(executeKey, null);

            //redirect calling window to return url, if set
            PrintWriter out = response.getWriter();
            String returnUrl = (String) getWindowProperty("stepForm.returnUrl");
            if ((returnUrl != null) && (returnUrl.length() > 0))
                JavascriptUtil.changeLocation(out, returnUrl);

            //show confirmation prompt if configured
            if (getModuleProperty("showPrompt") != null)
            {
                //pre-reset property
                setModuleProperty("showPrompt", null);

                //initialize prompt page
                WcmURLBuilder urlBuilder = new WcmURLBuilder(
                    WcmUi.encodeWindowId(request, getBasePath() + "/operations/WcmConfirmPrompt.jsp"));
                urlBuilder.addParameter("prompt", 
                                        wsConfirmationPrompt.toString(locale),
                                        true);
                urlBuilder.addParameter("mode", 512);

                //cleanup
                clearData();

                //temporarily set active to false to ensure further postback events are discarded
                ((WcmUiModule)this).setActive(false);

                //change open window document location
                changeFormWindowLocation(request, out, urlBuilder.toString(), "Custom_Step_Confirmation", 600, 300);

                // Returns false when the window is redirected to the confirmation prompt instead
                // of being closed. All other paths return true, including the case where the
                // wizard add was not executed and nothing was done.
                return false;
            }

            //close formInfoPage window frame
            closeWindow(response.getWriter());
        }

        return true;
     }



   /**
    * getExecuteKey protected method
    *
    * @return
    * @throws Exception
    */
    protected String getExecuteKey()
             throws Exception
    {
        //obtain workobjectnum from StepElementState
        WcmStepElementState stepState = WcmStepElementState.getGlobalInstance(edp);
        String wobNum = stepState.getWorkObjectNumber();

        StringBuffer sbException = new StringBuffer("step.");
        sbException.append(wobNum);
        sbException.append(".executedAdd");

        return sbException.toString();
    }



   /**
    * onSave
    */
    public void onSave(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        FormState formState = FormState.getGlobalInstance(adp);

        //flag form as saved
        formState.saveForm = true;

        //UI module save method
        ((WcmPanelInterface) getCurrentViewPanel()).panelSave(request, response);

        //validate panel
        if (currentModule instanceof WcmPanelValidationInterface)
            ((WcmPanelValidationInterface)currentModule).panelValidate();

        try {
            formInfoPage.panelFinish(request, response);

            ArrayList aExceptions = formProcessor.getExceptions();
            if (aExceptions.size() <= 0)
            {
                boolean bPopupOpened = false;
                if (formState.getEntryTemplate() != null)
                {
                    //check data in
                    EntryTemplateUtil ettUtil = new EntryTemplateUtil();
                    ettUtil.setAuthoringDataProvider(adp);
                    String formDataId = (String) adp.getWindowProperty("stepForm.formData.reservationId");
                    if ((formDataId != null) && (formDataId.length() > 0))
                    {
                        ObjectRef contentRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
                        ettUtil.checkinFormData(contentRef.objectStoreName, formDataId, formState.getFormData());
                    }
                    else
                    {   //add new form data
                        ObjectRef dataRef = ettUtil.addFormData(formState.getFormData());

                        //determine if redirect is required. This can only occur if a new object is created
                        //and add with UI was specified
                        String redirectPath = (String) dataRef.getValue("entryTemplatePath");
                        if (redirectPath != null)
                        {
                            //create content wizard URL
                            String wizardUrl = getEntryTemplatePageUrl(request, redirectPath);

                            //open popup
                            controller.openPopup(wizardUrl, "Entry_Template", 800, 600, true);
                            bPopupOpened = true;
                        }
                        else //save reference to the new form data
                            adp.setWindowProperty("stepForm.dataRef", dataRef, false);
                    }
                }

                //continue unless the entry wizard popup was opened
                if (bPopupOpened == false)
                    onContinue(request, response);
            }
            else
            {   //initialize warning page with exceptions
                initExceptionPage(aExceptions);
            }
        }
        catch (Exception ex)
        {
            // Exceptions here are reported as thrown, without the form processor translating them.
            ArrayList aExceptions = new ArrayList();
            aExceptions.add(ex);

            //initialize warning page with exceptions
            initExceptionPage(aExceptions);
        }
    }

    private String getEntryTemplatePageUrl(HttpServletRequest request, String redirectPath)
               throws Exception
    {
        //build add with UI wizard launch URL
        WcmURLBuilder urlBuilder = new WcmURLBuilder(getBasePath() + "/wizards/WcmEntryWizard.jsp");
        urlBuilder.addParameter("op", "StartWizard");
        urlBuilder.addParameter("path", WcmEncodingUtil.encodeURL(redirectPath));
        urlBuilder.addParameter("deleteContent", "1");
        urlBuilder.addParameter("deleteTemplate", "1");
        urlBuilder.addParameter("mimeType", "application/x-filenet-formdata");
        urlBuilder.addParameter("windowIdMode", "CREATE_POPUP");

        //build BPM form page callback. Pass callback url to WcmCloseWindow jsp page in returnUrl parameter
        WcmURLBuilder continueBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(request, getBaseUrl()));
        continueBuilder.addParameter("eventTarget", getName());
        continueBuilder.addParameter("eventName", "Continue");
        continueBuilder.addParameter("op", "AddWithUI");
        //note: important to url encode parameter as multiple query parms
        WcmURLBuilder urlCallbackBuilder = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
        // The callback URL is encoded into refreshUrl, and that whole close-window URL is encoded
        // again into returnUrl. Each level's own query parameters therefore stay inside one
        // parameter value of the outer URL.
        urlCallbackBuilder.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(continueBuilder.toString()));
        urlBuilder.setParameter("returnUrl", WcmEncodingUtil.encodeURL(urlCallbackBuilder.toString()));

        return urlBuilder.toString();
    }


   /**
    * onAttachments event handler
    */
    public void onAttachments(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        //Create AssignAttachments.jsp URL page with class properties passed in
        //as query parms.
        StringBuffer sbParms = new StringBuffer(getBasePath());
        sbParms.append("/operations/AssignAttachments.jsp");
        sbParms.append("?").append("queueName").append("=").append(WcmEncodingUtil.encodeLabel((String) edp.getClassProperty("queueName")));
        sbParms.append("&").append("wobNum").append("=").append((String) edp.getClassProperty("wobNum"));
        sbParms.append("&").append("processorType").append("=").append("step");
        sbParms.append("&").append("windowId").append("=").append(getController().getWindowId());

        //assemble pop up window handle (randomly numbered to have multiple open)
        StringBuffer sbPopupName = new StringBuffer("Attachments_");
        sbPopupName.append(WcmEncodingUtil.getRandomNumber());

        //open popup window
        controller.openPopup(sbParms.toString(), sbPopupName.toString(), 800, 600, true);
    }



   /**
    * onGroups event handler
    */
    public void onGroups(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        //Create MoreStepInfo.jsp url page.
        StringBuffer sbParms = new StringBuffer(getBasePath());
        sbParms.append("/properties/MoreStepInfo.jsp");
        sbParms.append("?").append("mode").append("=").append("1");
        sbParms.append("&").append("windowId").append("=").append(getController().getWindowId());

        //assemble pop up window handle (randomly numbered to have multiple open)
        StringBuffer sbPopupName = new StringBuffer("Workflow_Groups_");
        sbPopupName.append(WcmEncodingUtil.getRandomNumber());

        //open popup window
        controller.openPopup(sbParms.toString(), sbPopupName.toString(), 800, 600, true);
    }



   /**
    * onReassign opens a warning prompt whose continue url leads to
    * WcmStepReassign.jsp, which subsequently posts the Reassigned event.
    */
    public void onReassign(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        //set parameters for aux UI JSP page
        WcmString warningTitle = new WcmString(locale,
           "server.CustomStepProcessor.ReassignWarningTitle", "Reassign - Warning");
        WcmString pathTitle = new WcmString(locale,
           "server.CustomStepProcessor.ReassignPathTitle", "Reassign Step");
        WcmString warningText = new WcmString(locale,
           "server.CustomStepProcessor.ReassignWarningText", "You are about to Reassign the Task item, if you have made any changes they will not be saved. To continue Reassigning, click Continue otherwise, click Close to return to the Form and save changes.");

        WcmString undefinedStepName = new WcmString(locale,
           "server.CustomStepProcessor.ReassignUndefinedStepName", "[undefined step name]");

        //obtain stepName from the step element
        Document stepElement = (Document) edp.getStepElement(false);
        // DOM getAttribute returns an empty string for a missing attribute, so the length check
        // supplies the fallback name.
        String stepName = ((Element) edp.getStepElementNode(stepElement)).getAttribute("StepName");
        if ((stepName == null) || (stepName.length() <= 0))
            stepName = undefinedStepName.toString();

        //call WcmStepReassign.jsp page, which in turn posts the Reassigned event
        WcmURLBuilder continueBuilder = new WcmURLBuilder(getPageUrl(
            getBasePath() + "/eprocess/stepprocs/html/ootb/WcmStepReassign.jsp", null));
        continueBuilder.addParameter("targetUrl", getBaseUrl());
        continueBuilder.addParameter("selectEventTarget", this.getName());
        continueBuilder.addParameter("selectEventName", "Reassigned");

        WcmURLBuilder warningBuilder = new WcmURLBuilder(getPageUrl(
            getBasePath() + "/operations/WcmWarningPrompt.jsp", null));
        warningBuilder.addParameter("addContinue", "true");
        // The continue URL is path-encoded so it travels as a single parameter of the warning
        // page.
        warningBuilder.addParameter("continueUrl", WcmEncodingUtil.encodePath(continueBuilder.toString()));
        warningBuilder.addParameter("title", warningTitle.toString(), true);
        warningBuilder.addParameter("path", pathTitle.toString(), true);
        warningBuilder.addParameter("pathValue", stepName, true);
        warningBuilder.addParameter("warning", warningText.toString(), true);

        //assemble pop up window handle (randomly numbered to have multiple open)
        StringBuffer sbPopupName = new StringBuffer("Reassign_");
        sbPopupName.append(WcmEncodingUtil.getRandomNumber());

        //open popup window
        controller.openPopup(warningBuilder.toString(), sbPopupName.toString(), 800, 500, true);
    }



   /**
    * Reassigned event handler
    */
    public void onReassigned(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        // Reserved form data is only released when form data exists and a reservation id was
        // stored.
        FormState formState = FormState.getGlobalInstance(adp);
        if (formState.getFormData() != null)
        {
            //cancel checkout of reserved form data
            String reservationId = (String) adp.getWindowProperty("stepForm.formData.reservationId");
            if (reservationId != null)
            {
                ObjectRef dataRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
                adp.doCancelCheckout(dataRef.objectStoreName, reservationId, 1);
            }
        }

        //redirect calling window to return url, if set
        PrintWriter out = response.getWriter();
        // Read before closeWindow(), which clears the stored return URL.
        String returnUrl = (String) getWindowProperty("stepForm.returnUrl");
        if ((returnUrl != null) && (returnUrl.length() > 0))
            JavascriptUtil.changeLocation(out, returnUrl);

        closeWindow(out);
    }



   /**
    * onMoveToInbox
    */
    public void onMoveToInbox(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        //set parameters for aux UI JSP page
        WcmString warningTitle = new WcmString(locale,
           "server.CustomStepProcessor.MoveWarningTitle", "Move To Inbox - Warning");
        WcmString pathTitle = new WcmString(locale,
           "server.CustomStepProcessor.MovePathTitle", "Move To Inbox Step");
        WcmString warningText = new WcmString(locale,
           "server.CustomStepProcessor.MoveWarningText", "You are about to Move the Task item to your Inbox, if you have made any changes they will not be saved. To continue Moving, click Continue otherwise, click Close to return to the Form and save changes.");

        WcmString undefinedStepName = new WcmString(locale,
           "server.CustomStepProcessor.MoveUndefinedStepName", "[undefined step name]");

        //obtain stepName from the step element
        Document stepElement = (Document) edp.getStepElement(false);
        String stepName = ((Element) edp.getStepElementNode(stepElement)).getAttribute("StepName");
        if ((stepName == null) || (stepName.length() <= 0))
            stepName = undefinedStepName.toString();

        //setup continue url (note: to avoid collision with existing parameter must
        //use nested close window style callback)
        WcmURLBuilder continueBuilder = new WcmURLBuilder(getBaseUrl());
        continueBuilder.addParameter("eventTarget", this.getName());
        continueBuilder.addParameter("eventName", "MoveToInboxContinue");

        WcmURLBuilder closeBuilder = new WcmURLBuilder(getPageUrl(
            getBasePath() + "/WcmCloseWindow.jsp", null));
        closeBuilder.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(continueBuilder.toString()));

        WcmURLBuilder warningBuilder = new WcmURLBuilder(getPageUrl(
            getBasePath() + "/operations/WcmWarningPrompt.jsp", null));
        warningBuilder.addParameter("addContinue", "true");
        warningBuilder.addParameter("continueUrl", WcmEncodingUtil.encodePath(closeBuilder.toString()));
        warningBuilder.addParameter("title", warningTitle.toString(), true);
        warningBuilder.addParameter("path", pathTitle.toString(), true);
        warningBuilder.addParameter("pathValue", stepName, true);
        warningBuilder.addParameter("warning", warningText.toString(), true);

        //assemble pop up window handle (randomly numbered to have multiple open)
        StringBuffer sbPopupName = new StringBuffer("MoveToInbox_");
        sbPopupName.append(WcmEncodingUtil.getRandomNumber());

        //open popup window
        controller.openPopup(warningBuilder.toString(), sbPopupName.toString(), 800, 500, true);
    }


    /**
    * MoveToInboxContinue event handler
    */
    public void onMoveToInboxContinue(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        // The step is moved before the form data checkout is cancelled and the window closes.
        edp.doStepElementMoveToInbox();

        //reset eprocess class properties
        edp.resetClassProperties(true);

        FormState formState = FormState.getGlobalInstance(adp);
        if (formState.getFormData() != null)
        {
            //cancel checkout of reserved form data
            String reservationId = (String) adp.getWindowProperty("stepForm.formData.reservationId");
            if (reservationId != null)
            {
                ObjectRef dataRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
                adp.doCancelCheckout(dataRef.objectStoreName, reservationId, 1);
            }
        }

        //redirect calling window to return url, if set
        PrintWriter out = response.getWriter();
        // Read before closeWindow(), which clears the stored return URL.
        String returnUrl = (String) getWindowProperty("stepForm.returnUrl");
        if ((returnUrl != null) && (returnUrl.length() > 0))
            JavascriptUtil.changeLocation(out, returnUrl);

        closeWindow(out);
    }



   /**
    * onReturnToSender
    */
    public void onReturnToSender(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        //set parameters for aux UI JSP page
        WcmString warningTitle = new WcmString(locale,
           "server.CustomStepProcessor.ReturnWarningTitle", "Return To Sender - Warning");
        WcmString pathTitle = new WcmString(locale,
           "server.CustomStepProcessor.ReturnPathTitle", "Return To Sender Step");
        WcmString warningText = new WcmString(locale,
           "server.CustomStepProcessor.ReturnWarningText", "You are about to Return the Task item to the Sender, if you have made any changes they will not be saved. To continue Sending, click Continue otherwise, click Close to return to the Form and save changes.");

        WcmString undefinedStepName = new WcmString(locale,
           "server.CustomStepProcessor.ReturnUndefinedStepName", "[undefined step name]");

        //obtain stepName from the step element
        Document stepElement = (Document) edp.getStepElement(false);
        String stepName = ((Element) edp.getStepElementNode(stepElement)).getAttribute("StepName");
        if ((stepName == null) || (stepName.length() <= 0))
            stepName = undefinedStepName.toString();

        //setup continue url (note: to avoid collision with existing parameter must
        //use nested close window style callback)
        WcmURLBuilder continueBuilder = new WcmURLBuilder(getBaseUrl());
        continueBuilder.addParameter("eventTarget", this.getName());
        continueBuilder.addParameter("eventName", "ReturnToSenderContinue");

        WcmURLBuilder closeBuilder = new WcmURLBuilder(getPageUrl(
            getBasePath() + "/WcmCloseWindow.jsp", null));
        closeBuilder.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(continueBuilder.toString()));

        WcmURLBuilder warningBuilder = new WcmURLBuilder(getPageUrl(
            getBasePath() + "/operations/WcmWarningPrompt.jsp", null));
        warningBuilder.addParameter("addContinue", "true");
        warningBuilder.addParameter("continueUrl", WcmEncodingUtil.encodePath(closeBuilder.toString()));
        warningBuilder.addParameter("title", warningTitle.toString(), true);
        warningBuilder.addParameter("path", pathTitle.toString(), true);
        warningBuilder.addParameter("pathValue", stepName, true);
        warningBuilder.addParameter("warning", warningText.toString(), true);

        //assemble pop up window handle (randomly numbered to have multiple open)
        StringBuffer sbPopupName = new StringBuffer("ReturnToSender_");
        sbPopupName.append(WcmEncodingUtil.getRandomNumber());

        //open popup window
        controller.openPopup(warningBuilder.toString(), sbPopupName.toString(), 800, 500, true);
    }


    /**
     * ReturnToSenderContinue event handler
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onReturnToSenderContinue(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        edp.doStepElementReturn();

        //reset eprocess class properties
        edp.resetClassProperties(true);

        FormState formState = FormState.getGlobalInstance(adp);
        if (formState.getFormData() != null)
        {
            //cancel checkout of reserved form data
            String reservationId = (String) adp.getWindowProperty("stepForm.formData.reservationId");
            if (reservationId != null)
            {
                ObjectRef dataRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
                adp.doCancelCheckout(dataRef.objectStoreName, reservationId, 1);
            }
        }

        //redirect calling window to return url, if set
        PrintWriter out = response.getWriter();
        String returnUrl = (String) getWindowProperty("stepForm.returnUrl");
        if ((returnUrl != null) && (returnUrl.length() > 0))
            JavascriptUtil.changeLocation(out, returnUrl);

        closeWindow(out);
    }


   /**
    * onClose
    */
    public void onClose(HttpServletRequest request, HttpServletResponse response)
           throws Exception
    {
        // Aborts the step. Here the class properties are reset with false, unlike the true used by
        // the other exit handlers.
        edp.doStepElementAbort();

        //reset eprocess class properties
        edp.resetClassProperties(false);

        FormState formState = FormState.getGlobalInstance(adp);
        if (formState.getFormData() != null)
        {
            //cancel checkout of reserved form data
            String reservationId = (String) adp.getWindowProperty("stepForm.formData.reservationId");
            if (reservationId != null)
            {
                ObjectRef dataRef = (ObjectRef) adp.getWindowProperty("stepForm.dataRef");
                adp.doCancelCheckout(dataRef.objectStoreName, reservationId, 1);
            }
        }

        PrintWriter out = response.getWriter();
        closeWindow(out);
    }



   /**
    * private method closes current formWindow frame
    *
    * @param out
    * @throws Exception
    */
    private void closeWindow(Writer out)
            throws Exception
    {
        //cleanup
        clearData();

        //close the formInfoPage iframe
        closeFormWindow(out);

        ((WcmUiModule)this).setActive(false);
    }


    /**
     * private method determines whether a url is relative or uses the http(s) scheme
     *
     * @param url
     * @return true if the url has no scheme or an http/https scheme
     */
    private static boolean isHttpOrRelativeUrl(String url)
    {
        // Strips every character at or below the space (0x00 to 0x20) before looking for a scheme,
        // so blanks or control characters inside the scheme name cannot hide it. For example, "ja
        // va:x" is checked as "java:x" and is rejected.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if (c > ' ')
                sb.append(c);
        }
        String s = sb.toString();
        int colon = s.indexOf(':');
        // With no colon at all the url is relative. An empty string also returns true here, but
        // the caller has already required a length above zero.
        if (colon < 0)
            return true;
        for (int i = 0; i < colon; i++)
        {
            char c = s.charAt(i);
            // A colon that comes after '/', '\', '?' or '#' belongs to a path, query or fragment,
            // not a scheme. "page?t=10:30" and "/a:b" count as relative.
            if ((c == '/') || (c == '\\') || (c == '?') || (c == '#'))
                return true;
        }
        String scheme = s.substring(0, colon);
        return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
    }


    /**
     * private method to cleanup window frame data
     *
     * @throws Exception
     */
     private void clearData()
             throws Exception
     {
        //clear all cached data
        FormState.getGlobalInstance(adp).clearData(true);
        // Passes false so "stepForm.rendered" stays set. Render writes nothing more for this
        // window until new page parameters reach initialize(), which clears it with
        // clearCachedData(true).
        clearCachedData(false);

        //cleanup calling windowIdMap
        controller.cleanupWindowId(controller.getWindowId());
     }


   /**
    * getPageSize method returns the PageSize of the form processor.
    */
    public PageSize getPageSize()
           throws Exception
    {
        // formProcessor is only set by initialize(), so this must not be called before it.
        return formProcessor.getPageSize();
    }


    /**
     * clear cached data method.
     */
     protected void clearCachedData(boolean bClearRendered)
               throws Exception
     {
        // Clearing the initialized flag makes the next initialize() re-read wobNum and queueName
        // and fetch the step element again.
        adp.setWindowProperty("stepForm.initialized", null, false);
        if (bClearRendered)
            adp.setWindowProperty("stepForm.rendered", null, false);

        // The reservation id, dataRef and returnUrl are dropped here, so every handler must read
        // them before calling closeWindow() or clearData().
        adp.setWindowProperty("stepForm.formData.reservationId", null, false);
        adp.setWindowProperty("stepForm.dataRef", null, false);

        //custom properties
        setWindowProperty("stepForm.returnUrl", null, false);
     }
}
