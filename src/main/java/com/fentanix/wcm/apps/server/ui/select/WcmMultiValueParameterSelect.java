package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowParameter;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This module supports selection of the fields and attachments that are
 * accessible to a workflow step.
 * <p>
 * The same class (and the same JSP) is used either to select fields or
 * attachments. A 'type' parameter is used to restrict the allowable
 * parameter types.
 */
public class WcmMultiValueParameterSelect extends WcmWorkplaceLayoutModule {

    public static final String TYPE_FIELDS = "Fields";
    public static final String TYPE_ATTACHMENTS = "Attachments";
    
    private static final WcmString wsTitleFields = new WcmString(
            "server.WcmMultiValueParameterSelect.TitleFields",
            "Select Fields");
    private static final WcmString wsTitleAttachments = new WcmString(
    "server.WcmMultiValueParameterSelect.TitleAttachments",
    "Select Attachments");
    
    private static final WcmString wsAcceptText = new WcmString(
            "server.WcmMultiValueParameterSelect.AcceptText",
            "To save your changes, click {0}Accept{1}");
    private static final WcmString wsCloseTextFields = new WcmString(
            "server.WcmMultiValueParameterSelect.CloseTextFields",
            "To close Select Fields, click {0}Close{1}");
    private static final WcmString wsCloseTextAtts = new WcmString(
    "server.WcmMultiValueParameterSelect.CloseTextAtts",
    "To close Select Attachments, click {0}Close{1}");
    

    private WcmEProcessDataProvider eProcessDataProvider = null;
    private WcmTextLinksBar linksBar = null;
    private WcmJSPModule jspModule = null;
   
    private String returnUrl;
    private String stepName;

    private String type;
    private ArrayList availParameters;
    private ArrayList currentParameters;
    
    private static final String AVAILPARAMS_KEY = "_AvailParams";
    private static final String CURRENTPARAMS_KEY = "_CurrentParams";
    
    public void initialize() throws Exception {
        eProcessDataProvider=(WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        // get the workflow template
        WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");

        // get the step name from a request string
        stepName = WcmEncodingUtil.decodeLabel(getController().getNewPageParameter("stepName"));      
        // if is null, then try to get the old value of stepName
        if (stepName != null) {
            setClassProperty("stepName", stepName, false);
            
        } else {
            stepName = (String) getClassProperty("stepName");           
        }
        
        // get the root type information
        type = getController().getPageParameterString("type");
        
        // /////
        // initialize the lists of available and current parameters
        // /////
        
        // get from the canvas (in case we've been this way before)
        availParameters = (ArrayList) getClassProperty(type+AVAILPARAMS_KEY);
        if(availParameters == null) {
            // no work list, initialize it.
            availParameters = new ArrayList();
            // Get the workflow parameters.
            Iterator workflowIterator = getWorkflowParameters(workflowTemplate);
            // find only the ones that are not already set
            while (workflowIterator.hasNext()) {
                boolean found = false;
                // the workflow parameter
                WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter) workflowIterator.next();
                
                // compare it to the step parameters
                Iterator stepIterator = getStepParameters(workflowTemplate.getStep(stepName));

                while (stepIterator.hasNext()) {
                    WcmWorkflowParameter stepParameter = (WcmWorkflowParameter) stepIterator.next();
                    // if the step parameter matches the workflow parameter
                    // don't add it to the list.
                    if (workflowParameter.getName().equals(stepParameter.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    availParameters.add(workflowParameter);
                }
            }
            // push to canvas
            setClassProperty(type+AVAILPARAMS_KEY, availParameters);
        }
        
        // get from the canvas (in case we've been this way before)
        currentParameters = (ArrayList) getClassProperty(type+CURRENTPARAMS_KEY);
        if(currentParameters == null) {
            // no work list, initialize it.
            currentParameters = new ArrayList();
            
            // Get the parameters for this step.
            Iterator parameterIterator = getStepParameters(workflowTemplate
                        .getStep(stepName));
            // add all of these to the current parameters
            while (parameterIterator.hasNext()) {
                WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter) parameterIterator.next();
                currentParameters.add(workflowParameter);
            }
            // push to canvas
            setClassProperty(type+CURRENTPARAMS_KEY, currentParameters);
        }
        
        // create and configure the JSP module
        jspModule = new WcmJSPModule();
        jspModule.setJSP("apps/select/WcmMultiValueParameterSelectJSP.jsp");
        addModule(jspModule, "JSPModule");
        
        // create the links bar
        linksBar = new WcmTextLinksBar();

        // add accept link
        // the link action will be translated to onAccept
        String acceptUrl = getFormSubmitUrl(getFormName(), "Accept", null);
        linksBar.addItem(wsAcceptText.toString(locale), acceptUrl);

        // add title and close link
        String closeUrl = getFormSubmitUrl(getFormName(), "Close", null);
        String title = WcmEncodingUtil.decodeLabel(getController().getPageParameterString("title"));
        if(type.equals(TYPE_FIELDS)) {
            if(title != null) {
             	setOperationTitle( new WcmString ( getController().getClientLocale(),
             			"server.WcmMultiValueParameterSelect.Title", "{0}", title));
            } else {
                setOperationTitle(wsTitleFields);
            }
            linksBar.addItem(wsCloseTextFields.toString(locale), closeUrl);
            
        } else {
            if(title != null) {
                setOperationTitle( new WcmString ( getController().getClientLocale(),
                        "server.WcmMultiValueParameterSelect.Title", "{0}", title));
            } else {
                setOperationTitle(wsTitleAttachments);
            }
            linksBar.addItem(wsCloseTextAtts.toString(locale), closeUrl);
        }
       
        // add links bar to layout
        addModule(linksBar, "LinksBar");
   
        // set layout mode to "compact"       
        setMode(OPERATION_MODE);
 
        // initialize the base classes
        super.initialize(); 
    }
   
    /*
     * Adds some selected parameters from Available to Current.
     */
    public void onAdd(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // add the parameters selected to current parameters for this step
        String[] selectParameters = request.getParameterValues("AvailableParameters");
        if (selectParameters == null) {
            return;
        }
        // get from the canvas
        availParameters = (ArrayList) getClassProperty(type+AVAILPARAMS_KEY);
        currentParameters = (ArrayList) getClassProperty(type+CURRENTPARAMS_KEY);

        // copy the selected ones in the for loop.
        for (int i = 0; i < selectParameters.length; i++) {
            WcmWorkflowParameter parameter = (WcmWorkflowParameter) availParameters.get(Integer.parseInt(selectParameters[i]));
            currentParameters.add(parameter);
        }

        // remove the selected ones in reverse order so that earlier
        // removals don't shift the remaining indices
        for (int i = selectParameters.length-1; i >=0; i--) {
            availParameters.remove(Integer.parseInt(selectParameters[i]));
        }
    }

    /*
     * Adds all parameters from Available to Current.
     */
    public void onAddAll(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // get Paramters from the canvas
        availParameters = (ArrayList) getClassProperty(type+AVAILPARAMS_KEY);
        currentParameters = (ArrayList) getClassProperty(type+CURRENTPARAMS_KEY);
        
        // add all available parameters to current parameters
        for (int i = 0; i < availParameters.size(); i++) {
            WcmWorkflowParameter parameter = (WcmWorkflowParameter) availParameters.get(i);
            if (parameter != null) {
                currentParameters.add(parameter);
            }
        }
        // then clear the available parameters.
        availParameters.clear();
    }

    
    /*
     * Removes some selected parameters from Current.
     */
    public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // remove parameters that are selected from Current Parameters
        String[] selectParameters = request.getParameterValues("SelectedParameters");
        if (selectParameters == null) {
            return;
        }
        
        // get from the canvas
        availParameters = (ArrayList) getClassProperty(type+AVAILPARAMS_KEY);
        currentParameters = (ArrayList) getClassProperty(type+CURRENTPARAMS_KEY);

        // copy the selected ones in the for loop to available list
        for (int i = 0; i < selectParameters.length; i++) {
            WcmWorkflowParameter parameter = (WcmWorkflowParameter) currentParameters.get(Integer.parseInt(selectParameters[i]));
            availParameters.add(parameter);
        }

        // remove the selected ones in reverse order so that earlier
        // removals don't shift the remaining indices
        for (int i = selectParameters.length-1; i >=0; i--) {
            currentParameters.remove(Integer.parseInt(selectParameters[i]));
        }
    }

    
    /*
     * Removes all parameters from Current.
     */
    public void onRemoveAll(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // get from the canvas
        availParameters = (ArrayList) getClassProperty(type+AVAILPARAMS_KEY);
        currentParameters = (ArrayList) getClassProperty(type+CURRENTPARAMS_KEY);
        
        // put all current parameters back on available list.
        for (int i = 0; i < currentParameters.size(); i++) {
            WcmWorkflowParameter parameter = (WcmWorkflowParameter) currentParameters.get(i);
            if (parameter != null) {
                availParameters.add(parameter);
            }
        }

        // clear the current parameters
        currentParameters.clear();
    }
    
    
    /**
     * Cancels changes and returns to the parent Window
     */
    public void onClose(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // delete the temporary lists
        cleanup();
        setClassProperty(type+AVAILPARAMS_KEY, null);
        setClassProperty(type+CURRENTPARAMS_KEY, null);       
        // return to the parent
        getController().closeWindow();
    }
    
    /**
     * Accepts changes and return to the parent Window
     */
    public void onAccept(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        WcmWorkflowStep workflowStep = getStep();        
        
        // squish the step parameter list before repopulating it with the
        // new list of parameters
        if(type.equals(TYPE_FIELDS)) {
            workflowStep.deleteFields();
        } else {
            workflowStep.deleteAttachments();
        }
        
        // get the current parameters from the canvas
        currentParameters = (ArrayList) getClassProperty(type+CURRENTPARAMS_KEY);
 
        // copy everything to the workflow step
        for (int i = 0; i < currentParameters.size(); i++) {
            WcmWorkflowParameter parameter = (WcmWorkflowParameter) currentParameters.get(i);

            if(type.equals(TYPE_FIELDS)) {
                workflowStep.putField(parameter);
            } else {
                workflowStep.putAttachment(parameter);
            }
        }   
        
        // delete the temporary lists
        setClassProperty(type+AVAILPARAMS_KEY, null);
        setClassProperty(type+CURRENTPARAMS_KEY, null);
        
        // return to the parent
        WcmController controller = getController();
        returnUrl = controller.getPageParameterString("returnUrl");
        if (returnUrl != null && controller.isLocalTarget(returnUrl)) {
            controller.sendRedirect(returnUrl);
        } else {
            controller.closeWindow();
        }
    }

    
    /**
     * Gets the workflow step specified by the input parameter.
     */
    private WcmWorkflowStep getStep() throws Exception {
        WcmWorkflowStep workflowStep = null;
        // get the stepName
        stepName = (String) getClassProperty("stepName");
        
        // get a reference to the workflow template data provider
        if (stepName != null) {
            
            // get the workflow template
            WcmEProcessDataProvider eProcessDataProvider=(WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
            WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");
            // get the workflow step
            workflowStep = workflowTemplate.getStep(stepName);
        } else {
            // no step name was defined
            throw new WcmException("server.WcmMultiValueParameterSelect.NoStep", "No workflow step defined");
        }
        return workflowStep;
    }
    
    // ///
    //
    // Method for the JSP
    //
    // ///
    
    public String getStepName() {
        return stepName;
    }
  
    public ArrayList getAvailableParameters() throws Exception { 
        availParameters = (ArrayList) getClassProperty(type+AVAILPARAMS_KEY);
        return availParameters;
    }
    
    public String getParameterType() throws Exception {
        return type;
    }
    
    public ArrayList getCurrentParameters() throws Exception {
        currentParameters = (ArrayList) getClassProperty(type+CURRENTPARAMS_KEY);
        return currentParameters;
    }

    // ///
    //
    // INTERNAL support methods
    //
    // ///
    
    private Iterator getWorkflowParameters(WcmWorkflowTemplate workflow) throws Exception {
        // which type?
        if(type != null) {
            if(type.equals(TYPE_FIELDS)) {
                return workflow.getFields();
            } else {
                return workflow.getAttachments();
            }
        }
        return null;
    }
    
    private Iterator getStepParameters(WcmWorkflowStep step) throws Exception {
        // which type?
        if(type != null) {
            if(type.equals(TYPE_FIELDS)) {
                return step.getFields();
            } else { 
                return step.getAttachments();
            }
        }
        return null;
    }
    
    public String getFormName() { 
        return "multiValueParameter";
    }
}
