/*
 * Lets a user map one form field, named by the symName page parameter, to a workflow data field
 * across the selected workflow steps, and saves that mapping into the workflow policy and the view
 * policy. The page's initialize reads the page parameters, adds a read-only path of step names,
 * the nested FormFieldModule and a link bar, then loads or builds the cached form template. The
 * nested module builds the parameter lists on its first initialize and keeps them, the current
 * selection, the view type and the step availability as module properties, so later events read
 * them back. The event handlers onSelectType, onSelectField and onContinue update those properties
 * and the outer fields paramList, stepsAvailable, displayType and validationMessage, which render
 * then reads. onContinue writes the mapping and then redirects to returnUrl or closes the window
 * through onClose, which clears the module properties first.
 */
package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.FieldRef;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.ParameterRef;
import com.fentanix.wcm.toolkit.server.util.form.PropertyRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.Validator;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormFieldMapSelect extends WcmWorkplaceLayoutModule {

   /**
    * Localized strings: each pairs a resource key with default text, and {0}, {1}, ...
    * placeholders are filled by toString(locale, args); in the three link texts below, {0} and {1}
    * bracket the clickable word.
    */
   private static final WcmString wsPageTitle = new WcmString("server.FormFieldMapSelect.pageTitle","Map Form Fields - Select Data Field");
   private static final WcmString wsPathTitle = new WcmString("server.FormFieldMapSelect.stepNames","Step Names");
   private static final WcmString wsFormField = new WcmString("server.FormFieldMapSelect.fieldName", "Form Field");
   private static final WcmString wsDirection = new WcmString("server.FormFieldMapSelect.direction", "Direction");
   private static final WcmString wsParameterName = new WcmString("server.FormFieldMapSelect.paramName", "Data Field");
   /**
    * Label printed beside the allsteps checkbox; onContinue maps to every step when that box is
    * ticked.
    */
   private static final WcmString wsAppSteps = new WcmString("server.FormFieldMapSelect.allSteps", "Map field to all selected steps.  The Data Field is not currently available on all steps and must be fixed in Workflow Definition for mapping to work.");
   
   private static final WcmString wsContinueText = new WcmString( "server.FormFieldMapSelect.continueText", "To proceed with changes, click {0}Continue{1}");
   private static final WcmString wsExitText = new WcmString("server.FormFieldMapSelect.exitText", "To exit Select Data Field, click {0}Exit{1}");
   private static final WcmString wsCloseText = new WcmString("server.FormFieldMapSelect.closeText", "To exit Select Data Field, click {0}Close{1}");

   /**
    * Prefix of the warning icon's tooltip, followed by the names of the steps where the selected
    * parameter is available, joined with commas.
    */
   private static final WcmString wsAvailableOn = 
                     new WcmString("server.FormFieldMapSelect.availableOn", "Mapped data field is only available on step(s): ");
   private static final WcmString wsNotAvailable = 
                     new WcmString("server.FormFieldMapSelect.notAvailable", "The step(s) do not have the parameter available.");

   private static final WcmString wsNoteLabel = 
                     new WcmString("server.FormFieldMapSelect.noteLabel", "<b>Note:</b> {0}");
   private static final WcmString wsNoteBrief = 
                     new WcmString("server.FormFieldMapSelect.noteBrief", "<b>Note:</b> The Defined in Workflow data fields must be available on a step in the Process Designer before they can be displayed in the selection list.");
   /**
    * Takes four arguments in order: the parameter type label, the parameter name, the field data
    * type label and the field display name.
    */
   private static final WcmString wsDataTypeErr = 
                     new WcmString("server.FormFieldMapSelect.dataTypeError", "The selected {0} parameter ({1}) cannot be mapped to a {2} form field ({3})");
   private static final WcmString wsDirectionWarning = 
                     new WcmString("server.FormFieldMapSelect.directionWarning", "The mapping direction has been changed based on the selected parameter.");
   private static final WcmString wsCannotMapWarning = 
                     new WcmString("server.FormFieldMapSelect.cannotMap", "The selected parameter cannot be mapped to this field.");

   /**
    * Used when the parameter is multi-value but the form field is single-value;
    * wsFieldMultiValueErr covers the reverse case.
    */
   private static final WcmString wsPropMultiValueErr = 
                     new WcmString("server.FormFieldMapSelect.propMultiValueErr", "The selected multi value parameter ({0}) cannot be mapped to a single value form field ({1})"); 
   private static final WcmString wsFieldMultiValueErr = 
                     new WcmString("server.FormFieldMapSelect.fieldMultiValueErr", "The selected single value parameter ({0}) cannot be mapped to a multi value form field ({1})"); 
   /**
    * The two values of the "displayForm" module property and of the fieldType request parameter;
    * they choose whether the parameter list shows the available or the defined parameters.
    */
   private static       String    TYPE_AVAILABLE =  "available";
   private static       String    TYPE_DEFINED   =  "defined";

   /**
    * Looked up in initialize, and again in onSelectField and onContinue if still null; every
    * workflow helper and FormState instance is obtained through it.
    */
   private WcmAuthoringDataProvider adp = null;
   private FormState                formState = null;
   private PathView                 pathView = null;
   private FormFieldModule          formFieldModule = null;
   private WcmTextLinksBar          textLinksBar = null;
   private WorkflowUtil             workflowUtil = null;
   /**
    * Steps on which the selected parameter is available; null means no availability has been
    * computed, which render and onContinue treat differently from an empty list. Mirrored in the
    * "stepsAvailable" module property.
    */
   private ArrayList                stepsAvailable = null;
   /**
    * Template of the form attached to the first step; getField(symName) supplies the field checked
    * by validation and shown by render.
    */
   private FormTemplate             formTemplate;
   /**
    * Assigned by FormFieldModule.initialize from the "availableParamList" property;
    * validateParameterSelection scans it for the direction warning.
    */
   private ArrayList                paramList;
   /**
    * refreshUrl and returnUrl decide which exit link is offered and where control goes after
    * Continue.
    */
   private String                   refreshUrl;
   private String                   returnUrl;
   /**
    * Decoded from page parameters; symName is the key used for the template field and for every
    * policy mapping call.
    */
   private String                   symName;
   private String                   dispName;
   private String                   dataType;
   private String                   multiValue;
   private String                   displayType = null;
   /**
    * Result of the last validation; null when nothing was checked or the selection was cleared.
    * render uses its type to choose the icon and prints its message as a note.
    */
   private ValidationMessage        validationMessage;
   
   public FormFieldMapSelect() 
   {
      super();
   }
   
   /**
    * The fields that FormFieldModule reads through its owner (adp, formState, symName) are all
    * assigned before the module is created and added below.
    */
   public void initialize() throws Exception    {
      // Get the authoring data provider
      adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
      // Without the data provider neither the form state nor the workflow helpers can be reached,
      // so the page fails at once with a localized error.
      if (adp==null) {
         throw new WcmException(getController().getClientLocale(), "server.FormFieldMapSelect.NoDataProvider", "No data provider");
      }

      // Shared form state for this provider; it holds the step references, workflow policy,
      // workflow definition and cached templates used throughout.
      formState = FormState.getInstance(adp);

      setMode(OPERATION_MODE);

      WcmController controller = getController();
      // Labels are decoded before use; dataType, multiValue and both URLs are taken as passed.
      symName        = WcmEncodingUtil.decodeLabel(controller.getPageParameter("symName"));
      dispName       = WcmEncodingUtil.decodeLabel(controller.getPageParameter("dispName"));
      dataType       = controller.getPageParameter("dataType");
      multiValue     = controller.getPageParameter("multiValue");
      returnUrl      = controller.getPageParameter( "returnUrl" );
      refreshUrl     = controller.getPageParameter("refreshUrl");

      setOperationTitle(wsPageTitle);

      //Path View
      pathView = new PathView();
      pathView.setTitle(wsPathTitle);
      addModule(pathView, "pathView");
      
      //Form Module
      formFieldModule = new FormFieldModule(this);
      // The event URL is handed to the module before rendering; its parameter drop-down posts to
      // it with eventName=SelectField.
      formFieldModule.eventUrl = getEventUrl();
      addModule(formFieldModule, "formFieldModule");
      
      //Text Links Bar
      textLinksBar = new WcmTextLinksBar();
      addModule(textLinksBar, "textLinksBar");
      // Continue is always offered; Close and Exit are exclusive, and a non-null refreshUrl wins,
      // so Exit appears only when there is a returnUrl and no refreshUrl.
      textLinksBar.addItem(wsContinueText, new WcmEventURL(this,"Continue",null));
      if (refreshUrl != null) // always show a close button if waiting on a refresh
      {
         textLinksBar.addItem(wsCloseText,getEventUrl("Close"));
      }
      else if (returnUrl != null) // otherwise, show an exit button if waiting on a return
         textLinksBar.addItem(wsExitText,getEventUrl("Exit"));
         
      super.initialize();
      
      // The view type is kept as a module property so an earlier choice is read back here; it
      // defaults to available when unset, as on first opening or after cleanup cleared it.
      displayType = (String)formFieldModule.getModuleProperty("displayForm");
      if( displayType == null ) {
         displayType = TYPE_AVAILABLE;
         formFieldModule.setModuleProperty("displayForm", displayType);   
      }
      
      StepRef             stepRef;
      ObjectRef           formRef;
      WorkflowPolicy      workflowPolicy;
      
      // The form template is taken from the first step reference, so the step list must hold at
      // least one entry; an empty list makes get(0) throw.
      workflowPolicy = formState.getWorkflowPolicy();   
      stepRef = (StepRef)formState.getStepReferences().get(0);
      formRef = workflowPolicy.getStepFormTemplateData(stepRef);

      // Templates are cached in the form state under objectStoreName + '.' + objectId; for store
      // "OS1" and id "42" the key is "OS1.42".
      formTemplate = formState.getFormTemplate(formRef.objectStoreName+'.'+formRef.objectId);
      if (formTemplate==null) {
         // On a cache miss the template is built from the form and its template source, then
         // stored under the same key so later requests reuse it.
         formTemplate = new FormTemplate(formState.getForm());
         formTemplate.createTemplateSource(adp.getObjectStoreId(formRef.objectStoreName), formRef.objectId);
         formState.setFormTemplate(formRef.objectStoreName+'.'+formRef.objectId, formTemplate);
      }
   }
   
   /**
    * Shows the names of all selected steps as one disabled, read-only entry in the path view, then
    * hides the banner image.
    */
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception    {
      WcmAnchor        anchor;
      String           stepNames = null;
      ArrayList        stepReferences;
      
      // Add all the step names as a read only path
      stepReferences = formState.getStepReferences();
      // Joins step names with ", ": steps A and B give "A, B". With no steps stepNames stays null
      // and the anchor gets a null label.
      for( int i=0; i<stepReferences.size(); i++ ) {
         if( stepNames == null ) {
            stepNames = ((StepRef)stepReferences.get(i)).stepName;
         } else {
            stepNames += ", " + ((StepRef)stepReferences.get(i)).stepName;
         }
      } // for
      
      anchor = WcmAnchor.createNonLocalized(null, stepNames);
      // Disabled so the path entry is display only and cannot be followed.
      anchor.setDisabled(true);
      ((WcmAnchorList)pathView).addAnchor(anchor);
      
      // The banner changes are applied after the superclass start-page handling.
      super.onStartPage(request, response);   
      ((BannerBar)bannerModule).setRenderImage(false);
      bannerModule.setVisibleLinks(true, false, false, false, true);
   }

   public void render(Writer writer) throws Exception {
      super.render(writer);
   }

   /**
    * Switches the parameter list between available and defined; the fieldType parameter names the
    * target view.
    */
   public void onSelectType(HttpServletRequest request, HttpServletResponse response) throws Exception {
      String           selectedParam;

      selectedParam = request.getParameter("fieldType");
      

      if( selectedParam == null ) {
         // Reload the page, not the state
         return;
      }

      // When the requested view is already shown, nothing is rebuilt; in the available view only
      // stepsAvailable is restored from the module property if the field is still null.
      displayType = (String)formFieldModule.getModuleProperty("displayForm");
      if( selectedParam.equals(displayType) ) {
         if( displayType.equals(TYPE_AVAILABLE) && stepsAvailable == null ) {
            stepsAvailable = (ArrayList)formFieldModule.getModuleProperty("stepsAvailable");
         }
         return;
      } else {
         displayType = selectedParam;
         formFieldModule.setModuleProperty("displayForm", displayType);   
      }
      
      // A view switch drops the current selection, because it may not appear in the other list.
      formFieldModule.setModuleProperty("selectedParamRef", null);   

      if( displayType.equals(TYPE_DEFINED) ) {
         ArrayList availableParams;

         // The defined list is built once from the available list and the workflow definition,
         // then kept in the "definedParamList" property so later switches reuse it.
         availableParams = (ArrayList)formFieldModule.getModuleProperty("definedParamList");
         if( availableParams == null ) {
            // Get a list of all parameters defined in the workflow definition
            if( workflowUtil == null ) {
               // Created lazily on first use; the same check appears in every handler that needs
               // the helper.
               workflowUtil = new WorkflowUtil();
               workflowUtil.setAuthoringDataProvider(adp);
            } 

            availableParams = (ArrayList)formFieldModule.getModuleProperty("availableParamList");
            availableParams = workflowUtil.createDefinedParameterArray(availableParams,
                                                                       formState.getWorkflowDefinition(),
                                                                       31 );
            formFieldModule.setModuleProperty("definedParamList", availableParams);
         }
      } else { // TYPE_AVAILABLE
         // Back in the available view, availability is restored from the module property so render
         // can show the step warning again.
         if( stepsAvailable == null ) {
            stepsAvailable = (ArrayList)formFieldModule.getModuleProperty("stepsAvailable");
         }
      }
   }

   /**
    * Runs when the parameter drop-down changes; it records the choice, validates it and, if valid,
    * works out on which steps that parameter is available.
    */
   public void onSelectField(HttpServletRequest request, HttpServletResponse response) throws Exception {
      String                           selectedParam;
      String                           direction;
      int                              index, index2;
      String                           paramName = null;
      String                           paramType = null;
      String                           myMultiValue;
      ParameterRef                     paramRef;

      direction = request.getParameter("direction");
         
      selectedParam = request.getParameter("fieldInfo");
      if( selectedParam == null ) {
         // Reload the page, not the state
         return;
      }

      // The provider and form state are fetched again here so this event works on the current
      // shared state.
      if( adp == null ) {
         adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
      }
      formState = FormState.getInstance(adp);

      // parse out the field info
      // This data is in the format: paramName:paramType:isMultiValue
      index2 = selectedParam.lastIndexOf( ":" , selectedParam.length() );
      if( index2 != -1 ) {

         myMultiValue = selectedParam.substring(index2+1);      
         index = selectedParam.indexOf(":");
         paramType = selectedParam.substring( index+1, index2);
         paramName = selectedParam.substring(0,index);
         
         // set new selection
         paramRef = new ParameterRef(paramName, paramType, direction, 1);
         paramRef.paramIsMultiValue = myMultiValue;
         //Make sure direction always has a value        
         if (direction == null) {
        	 direction = ParameterRef.TYPE_INOUT;
         }
         paramRef.paramMode = direction;
         // The selection is stored before validation so render shows it even when it fails; every
         // failing path sets an error message, so render then shows the error icon.
         formFieldModule.setModuleProperty("selectedParamRef", paramRef);
   
         // Validate the selection
         if( validateParameterSelection(formTemplate.getField(symName), paramRef) == true ) {   
            if( workflowUtil == null ) {
               workflowUtil = new WorkflowUtil();
               workflowUtil.setAuthoringDataProvider(adp);
            }
   
            // Find out which available steps have this parameter
            stepsAvailable = workflowUtil.getParameterAvailability(paramName, formState.getStepReferences(),
                                                                              formState.getWorkflowDefinition());
   
            formFieldModule.setModuleProperty("stepsAvailable", stepsAvailable);
         }
      } else if(selectedParam.equals("_none")) {
         validationMessage = null;
         formFieldModule.setModuleProperty("selectedParamRef", null);   
         formFieldModule.setModuleProperty("stepsAvailable", null);   
      }
   }

   /**
    * Parses and validates the submitted selection again, then writes the mapping to the chosen
    * steps and the view policy and leaves the page.
    */
   public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Saves the selected mapping
      ArrayList            stepRefs;
      String               direction;
      WorkflowPolicy       workflowPolicy;
      String               paramName = null;
      String               paramType = null;

      String               selectedParam;
      int                  index, index2;
      String               myMultiValue;
      ParameterRef         paramRef;
      
      // Starts true so a "_none" value, or any value without a colon, still reaches the save below
      // with null name and type; for "_none" the direction is nulled as well.
      boolean              goodparam = true;
      
      direction = request.getParameter("direction");
         
      selectedParam = request.getParameter("fieldInfo");
      if( selectedParam == null ) {
         // Reload the page, not the state
         return;
      }

      if( adp == null ) {
         adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
      }
      formState = FormState.getInstance(adp);
      
      // parse out the field info
      // This data is in the format: paramName:paramType:isMultiValue
      index2 = selectedParam.lastIndexOf( ":" , selectedParam.length() );
      if( index2 != -1 ) {

         myMultiValue = selectedParam.substring(index2+1);      
         index = selectedParam.indexOf(":");
         paramType = selectedParam.substring( index+1, index2);
         paramName = selectedParam.substring(0,index);
         
         // set new selection
         paramRef = new ParameterRef(paramName, paramType, direction, 1);
         paramRef.paramIsMultiValue = myMultiValue;
         //Make sure direction always has a value        
         if (direction == null) {
        	 direction = ParameterRef.TYPE_INOUT;
         }
         paramRef.paramMode = direction;
         // A failing selection leaves goodparam false, so nothing is saved and no redirect or
         // close happens.
         goodparam = validateParameterSelection(formTemplate.getField(symName), paramRef);
      }
      else if(selectedParam.equals("_none")) {
    	  direction = null;  	 
      }
    
      if(goodparam) {   
         workflowPolicy = formState.getWorkflowPolicy();
         // Add Parameter(s) to Step(s)
         stepsAvailable = (ArrayList)formFieldModule.getModuleProperty("stepsAvailable");
         if( stepsAvailable != null ) {
            String mapAllSteps = request.getParameter("allsteps");
            // An HTML checkbox without a value attribute submits "on" when ticked and nothing when
            // clear.
            if (mapAllSteps != null && (mapAllSteps.equalsIgnoreCase("on")) ) {
               stepRefs = formState.getStepReferences();
               for( int i=0; i<stepRefs.size(); i++ ) {
                  workflowPolicy.setStepFormMapParameterDataForField((StepRef)stepRefs.get(i), symName, 
                                                                     paramName, paramType, direction);
               }
            } else {
               // Add to the steps where the parameter is available
               for( int i=0; i<stepsAvailable.size(); i++ ) {
                  workflowPolicy.setStepFormMapParameterDataForField((StepRef)stepsAvailable.get(i), symName, 
                                                                     paramName, paramType, direction);
               }
            }
         } else {
            // Add to all steps
            stepRefs = formState.getStepReferences();
            for( int i=0; i<stepRefs.size(); i++ ) {
               workflowPolicy.setStepFormMapParameterDataForField((StepRef)stepRefs.get(i), symName, 
                                                                  paramName, paramType, direction);
            }
         }
         
         // Update viewPolicy
         stepRefs = formState.getStepReferences();
         
         // The view policy is the one FormFieldModule.initialize reads the current mapping from;
         // only the first step is written to it, then its parameter availability is refreshed
         // across all steps.
         WorkflowPolicy viewPolicy = (WorkflowPolicy)adp.getClassProperty("viewPolicy");
         StepRef curStep = (StepRef)stepRefs.get(0);
         
         viewPolicy.setStepFormMapParameterDataForField(curStep, symName, paramName, paramType, direction);
   
         if( workflowUtil == null ) {
            workflowUtil = new WorkflowUtil();
            workflowUtil.setAuthoringDataProvider(adp);
         } 
         
         workflowUtil.setParameterAvailability(viewPolicy, symName, paramName, 
                                               stepRefs, 
                                               formState.getWorkflowDefinition());

         // Redirect the browser back where the command was executed.
         if ( returnUrl != null )
           getController().sendRedirect( returnUrl );
         else
           onClose(request, response);
      }
   }

   /**
    * Sends the browser back to returnUrl; the Exit link is only added when returnUrl is set and
    * refreshUrl is not.
    */
   public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception    {
      getController().sendRedirect( returnUrl );
   }

   /**
    * Clears the module properties first so the next opening starts fresh, then either redirects to
    * the close-window page carrying refreshUrl or closes the window directly.
    */
   public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception    {
      cleanup();   
      if(refreshUrl != null) {
         // Pass the refresh url, pre-encoded, to the close window page
         WcmURLBuilder cBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),this.getBasePath()+"/WcmCloseWindow.jsp"));
         String currentWindowId = getController().getWindowId();
         // For any window other than mainWindow, the window id is added to refreshUrl:
         // "page.jsp?x=1" with window w2 becomes "page.jsp?x=1&windowId=w2", while "page.jsp"
         // becomes "page.jsp?windowId=w2". A '?' at position 0 counts as absent.
         if (!currentWindowId.equals("mainWindow"))
         {
            // append or add windowId as appropriate
            if (refreshUrl.indexOf("?") > 0)
               // append
               refreshUrl += "&"+"windowId"+"="+currentWindowId;
            else
               // add
               refreshUrl += "?"+"windowId"+"="+currentWindowId;
         }

         // Encoded so the ? and & inside refreshUrl stay within the single refreshUrl parameter of
         // the close-window URL.
         cBuilder.addParameter("refreshUrl", URLEncoder.encode(refreshUrl));
         response.sendRedirect(cBuilder.toString());
      }
      else
         getController().closeWindow();
   }  
   
   /**
    * Clears all five module properties; the next FormFieldModule.initialize then rebuilds the
    * lists, and the page's initialize sets the view back to available.
    */
   public void cleanup() throws Exception
   {
      if( formFieldModule != null ) {
         formFieldModule.setModuleProperty("availableParamList", null);   
         formFieldModule.setModuleProperty("definedParamList", null);   
         formFieldModule.setModuleProperty("stepsAvailable", null);
         formFieldModule.setModuleProperty("selectedParamRef", null);   
         formFieldModule.setModuleProperty("displayForm", null);   
      }
   }

   /**
    * Same form name as the nested module's; render uses it in the document.forms reference of its
    * onChange script.
    */
   public String getFormName()
   {
      return "FormFieldModule";
   }
   
   /**
    * Returns false, with an error message, when the field and parameter differ in multi-value, or
    * when the data types fit no usable direction. A single-value field whose types fit only
    * inbound is accepted with a warning. A parameter that is null is accepted with no message.
    */
   private boolean validateParameterSelection(FieldRef fieldRef, ParameterRef paramRef) 
   throws Exception    {
      boolean     result;
      result = true;
      // Reset first so a message from an earlier selection never survives a new check.
      validationMessage = null;
      int         i;
      ParameterRef pRef;

      if( paramRef != null ) {

         // Validate Multi Value and Array types
         if(fieldRef.isMultiValue && !paramRef.getIsMultiValue()) {
             result = false;
             validationMessage = new ValidationMessage(wsFieldMultiValueErr.toString(locale,
                                   new String[]{escapeHtml(paramRef.paramName), escapeHtml(fieldRef.dispName)}),
                                   ValidationMessage.ERROR_TYPE);            
         }
         else if(fieldRef.isMultiValue != paramRef.getIsMultiValue()) {
            result = false;
            validationMessage = new ValidationMessage(wsPropMultiValueErr.toString(locale,
                                   new String[]{escapeHtml(paramRef.paramName), escapeHtml(fieldRef.dispName)}),
                                   ValidationMessage.ERROR_TYPE);            
         }
         else {
            // Validate Data Types
            result = Validator.validateDataTypes(fieldRef.dataType, paramRef.paramMode, paramRef.paramType);
            if( !result ) {               
               // The types are checked again for the inbound direction only; the chosen mode must
               // have been out or in-out, since an in mode would have passed above.
               if (Validator.validateDataTypes(fieldRef.dataType, ParameterRef.TYPE_IN, paramRef.paramType)) {
            	  // Only the inbound direction fits the data types
                  if (fieldRef.isMultiValue){
                	  validationMessage = new ValidationMessage(wsCannotMapWarning.toString(locale),ValidationMessage.ERROR_TYPE);            
                  }else{
                	  // Accepted although paramRef.paramMode is not changed here; render hides the
                	  // out and in-out options in this case, so only the inbound choice is
                	  // offered.
                	  validationMessage = new ValidationMessage(wsDirectionWarning.toString(locale),
                          ValidationMessage.WARNING_TYPE);
                      result = true;
                  }
               }else {
  	         	   validationMessage = new ValidationMessage(wsDataTypeErr.toString(locale,
   	                                     new String[]{escapeHtml(WorkflowUtil.getParameterTypeLabel(paramRef.paramType)), 
   	                                                  escapeHtml(paramRef.paramName),
   	                                                  escapeHtml(DocumentUtil.getFieldDataTypeLabel(fieldRef.dataType, locale)), 
   	                                                  escapeHtml(fieldRef.dispName)}),
   	                                            ValidationMessage.ERROR_TYPE);
   	               result = false;
               }
            }
         }
         
         if( result ) {
            // Case-insensitive name match against the available list; only the first match is
            // checked. For example, an available parameter "Total" with mode in, chosen as in-out,
            // adds the direction warning while result stays true.
            for( i=0; i<paramList.size(); i++ ) {
               pRef = (ParameterRef)paramList.get(i);
               if( pRef.paramName.equalsIgnoreCase(paramRef.paramName)) {
                  if( pRef.paramMode.equalsIgnoreCase(ParameterRef.TYPE_IN) && !paramRef.paramMode.equalsIgnoreCase(PropertyRef.TYPE_IN )) {
                     validationMessage = new ValidationMessage(wsDirectionWarning.toString(locale),
                                           ValidationMessage.WARNING_TYPE);
                  }
                  else if( pRef.paramMode.equalsIgnoreCase(ParameterRef.TYPE_OUT) && !paramRef.paramMode.equalsIgnoreCase(PropertyRef.TYPE_OUT)) {
                     validationMessage = new ValidationMessage(wsDirectionWarning.toString(locale),
                                           ValidationMessage.WARNING_TYPE);
                  }
                  break;
               }
            }
         }
      }

      return result;
   }

   /**
    * Escapes the five HTML-special characters: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A
    * null input returns null.
    */
   private static String escapeHtml(String value) {
      if (value == null) {
         return null;
      }
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '&':  sb.append("&amp;");  break;
            case '<':  sb.append("&lt;");   break;
            case '>':  sb.append("&gt;");   break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&#39;");  break;
            default:   sb.append(c);
         }
      }
      return sb.toString();
   }
  
   /**
    * Pairs message text with its type, "0" for warning and "1" for error; arguments inserted into
    * the text are escaped where the message is built. render compares the type with
    * equalsIgnoreCase.
    */
   private class ValidationMessage {
      public static final String    WARNING_TYPE   = "0";
      public static final String    ERROR_TYPE     = "1";
      
      public String messageType;
      public String message;
      
      public ValidationMessage( String msg, String msgType) {
         message = msg;
         messageType = msgType;
      }
   }

   /**
    * Nested UI module that writes the mapping form and keeps its state in module properties;
    * through owner it reads and sets the outer page's fields.
    */
   public static class FormFieldModule extends WcmUiModule {   
      /**
       * Set by the owner's initialize; render uses it as the target of the SelectField submit.
       */
      public  String eventUrl;
      private final FormFieldMapSelect owner;

      public FormFieldModule(FormFieldMapSelect owner) {
         super();
         
         this.owner = owner;
      }

      /**
       * Does work only while "availableParamList" is unset, which holds on first opening or after
       * cleanup. It loads the existing mapping from the view policy, builds the available list
       * and, for a mapped parameter, its step availability.
       */
      public void initialize() throws Exception {
         WorkflowPolicy       workflowPolicy;
         ParameterRef         paramRef      = null;
         ParameterRef         pRef;
         int                  j;
         boolean              found;

         // A cached list is reused as is, so the existing selection and view are left untouched.
         owner.paramList = (ArrayList)getModuleProperty("availableParamList");
         if( owner.paramList == null ) {
            workflowPolicy = (WorkflowPolicy)owner.adp.getClassProperty("viewPolicy");
            paramRef = workflowPolicy.getStepFormMapParameterDataFromField(owner.formState.getStepReference(), owner.symName);
            // OK to leave selectedParamRef null
            setModuleProperty("selectedParamRef",paramRef); 
            // Get the list of parameters available on the steps
            if( owner.workflowUtil == null ) {
               owner.workflowUtil = new WorkflowUtil();
               owner.workflowUtil.setAuthoringDataProvider(owner.adp);
            } 
            owner.paramList = owner.workflowUtil.createAvailableParameterArray(owner.formState.getStepReferences(),
                                                                               owner.formState.getWorkflowDefinition(), 
                                                                               31 );
            setModuleProperty("availableParamList", owner.paramList);
            if( paramRef != null ) {
               // Is the selected parameter one of the parameters available in the Available selection model?
               found = false;
               for( j=0; j<owner.paramList.size(); j++ ) {
                  pRef = (ParameterRef)owner.paramList.get(j);
                  // Exact, case-sensitive name match; validateParameterSelection matches names
                  // ignoring case.
                  if( paramRef.paramName.equals(pRef.paramName)) {
                     found = true;
                     break;
                  }
               }
               
               // Switch view to define model if selected parameter is not in the Available parameter list
               if( found == false ) {
                  // A mapped parameter missing from the available list can only be shown in the
                  // defined list, so that list is built and the view switched. The owner's
                  // initialize reads displayForm after super.initialize(), so when that call
                  // reaches this method the owner starts in the defined view.
                  setModuleProperty("definedParamList", owner.workflowUtil.createDefinedParameterArray(owner.paramList,
                        owner.formState.getWorkflowDefinition(),
                        31 ));
                  setModuleProperty("displayForm", TYPE_DEFINED);
               } 

               // Update steps list
               owner.stepsAvailable = owner.workflowUtil.getParameterAvailability(paramRef.paramName,
                                                                                  owner.formState.getStepReferences(), 
                                                                                  owner.formState.getWorkflowDefinition());
               
               // Stored both in the owner field and the property, so render and the later event
               // handlers see the same list.
               setModuleProperty("stepsAvailable", owner.stepsAvailable);
            }
         }
      }

      public String getFormName()
      {
         return "FormFieldModule";
      }
   
      /**
       * Writes one form holding a header row, a blank row, the mapping row and the note rows. The
       * mapping row has a status icon, the field label, a direction drop-down and a parameter
       * drop-down. An optional all-steps checkbox follows, then a thin closing band.
       */
      public void render(Writer writer) throws Exception {
         int                  i, length;
         boolean              showInOut, showOut, showIn;
         ParameterRef         paramRef = null;
         FieldRef             fieldRef = null;
         ArrayList            displayParams = null;
         String               paramTypeText = "(";
         String               paramMultiValueText = "";
         String               paramName="";
         String               directionStr="";
         String               stepText=null;
         // Read through owner.formFieldModule, which is this module when the owner created it.
         String               displayForm = (String)owner.formFieldModule.getModuleProperty("displayForm");
         String               availabilityPrefix = "*";
         String               selectedParam = null;
         int                  allSteps = 0;
         
         writer.write(getEventFormTag(null));
         
         writer.write("<table cellspacing='1' cellpadding='3' border='0' width='100%'>\n");
         writer.write("<tr>\n");

         writer.write("<th class='wcmFormMainHeader' width='1%'>");
         writer.write("<img alt=\"\" src='images/web/common/Spacer.gif' width='1' height='20'>" );
         writer.write("</th>\n");

         writer.write("<th align='left' class='wcmFormMainHeader' style='padding: 2px;' width='40%'>");
         writer.write(wsFormField.toString(locale));
         writer.write("</th>\n");

         writer.write("<th class='wcmFormMainHeader' width='5%'>");
         writer.write(wsDirection.toString(locale));
         writer.write("</th>\n");

         writer.write("<th align='left' class='wcmFormMainHeader' style='padding: 2px;' width='54%'>");
         writer.write(wsParameterName.toString(locale));
         writer.write("</th>\n");
         writer.write("</tr>\n");
         
         writer.write("<tr>\n");
         writer.write("<td class='wcmFormRowOdd' width='1%'>&nbsp;</td>\n");
         writer.write("<td class='wcmFormRowOdd' width='40%'>&nbsp;</td>\n");
         writer.write("<td class='wcmFormRowOdd' width='5%'>&nbsp;</td>\n");
         writer.write("<td class='wcmFormRowOdd' width='54%'>&nbsp;</td>\n");
         writer.write("</tr>\n");
         
         writer.write("<tr>\n");

         // Icon choice order: no selection gives a blank spacer; an error gives the error icon
         // with the message as tooltip; no availability outside the defined view gives a spacer;
         // otherwise a warning icon. With steps A and B its tooltip reads the available-on prefix
         // plus "A,B".
         paramRef = (ParameterRef)getModuleProperty("selectedParamRef");
         if( paramRef == null ) {
            writer.write("<td class='wcmFormRowOdd'>");
            writer.write("<img alt=\"\" src='images/web/common/Spacer.gif' width='16' height='16'>" );
            writer.write("</td>\n");
         }
         else if( owner.validationMessage!=null && (owner.validationMessage.messageType.equalsIgnoreCase(ValidationMessage.ERROR_TYPE)) ) {
            writer.write("<td class='wcmFormRowOdd'>");
            writer.write("<img title='"+owner.validationMessage.message+"' src='images/state/Error16.gif' width='16' height='16'>" );
            writer.write("</td>\n");
         }
         else if( (owner.stepsAvailable == null) && !owner.displayType.equalsIgnoreCase(TYPE_DEFINED) ) {
            writer.write("<td class='wcmFormRowOdd'>");
            writer.write("<img alt=\"\" src='images/web/common/Spacer.gif' width='16' height='16'>" );
            writer.write("</td>\n");
         }
         else {
            // warning icon with list of steps
            if( !owner.displayType.equalsIgnoreCase(TYPE_DEFINED) ) {
               length = owner.stepsAvailable.size();
               for( i=0; i<length; i++ ) {
                  if( stepText == null ) {
                     stepText = wsAvailableOn.toString(locale) + ((StepRef)owner.stepsAvailable.get(i)).stepName;
                  } else {
                     stepText = stepText + "," + ((StepRef)owner.stepsAvailable.get(i)).stepName;
                  }
               } // for
            } else {
               stepText = wsNotAvailable.toString(locale);
            }

            writer.write("<td class='wcmFormRowOdd'>");
            writer.write("<img title='" +stepText+ "' src='images/state/Warning16.gif' width='16' height='16'>" );
            writer.write("</td>\n");
         }
         
         // Setup the drop down to display the formal parameter list and the parameters defined for this step         
         if( owner.displayType.equalsIgnoreCase(TYPE_AVAILABLE)) {
            displayParams = (ArrayList)getModuleProperty("availableParamList");
         } else { // TYPE_DEFINED is displayed
            displayParams = (ArrayList)getModuleProperty("definedParamList");
         }

         // Builds the field label as symName, "[]" when multi-value, then the data type label in
         // parentheses; Amount as a multi-value float field shows "Amount[] (Float)". directionStr
         // and paramName are reused here to hold that label.
         fieldRef = owner.formTemplate.getField(owner.symName);
         if (fieldRef.isMultiValue) paramMultiValueText = "[]";

         // Data type of the form field
         directionStr = escapeHtml(DocumentUtil.getFieldDataTypeLabel(owner.dataType, locale));
         paramName += paramTypeText+directionStr+")";

         // Form field name and data type
         writer.write("<td class='wcmFormRowOdd' style='padding: 2px;' width='40%'>"+
               escapeHtml(owner.symName) + paramMultiValueText + " "+ paramName+"</td>");
        
         // Direction selection list
         writer.write("<td class='wcmFormRowOdd' style='padding: 2px;' width='5%'>\n");
         writer.write("<select style='width: 100%;' name='direction' size='1'>\n");
         // With a selection, all three directions start enabled, then get narrowed. In the
         // available view they narrow to the parameter's own mode, a multi-value field allows only
         // out, and types that fit only inbound allow only in. For example, an in-only parameter
         // leaves just "<--", and the option matching paramMode is pre-selected.
         if( paramRef != null ) {
            showInOut = true;
            showOut   = true;
            showIn    = true;

            if( owner.displayType.equalsIgnoreCase(TYPE_AVAILABLE))
            {
              // Restrict the directions to the mode of the available parameter
             for( i=0; i<displayParams.size(); i++ ) {
               ParameterRef pRef = (ParameterRef)displayParams.get(i);
               if( pRef.paramName.equals(paramRef.paramName)) {
                  if( pRef.paramMode.equals(ParameterRef.TYPE_IN)) {
                     showInOut = false;
                     showOut = false;
                  } else if( pRef.paramMode.equals(ParameterRef.TYPE_OUT)) {
                     showIn = false;
                     showInOut = false;
                  } 
                  break;
               }
             }//for
            }//if
            if (fieldRef.isMultiValue) {
            	// Multi value fields can only be mapped out
                showIn = false;
                showInOut = false;
            }
            if (!Validator.validateDataTypes(fieldRef.dataType, ParameterRef.TYPE_OUT, paramRef.paramType)
                  && Validator.validateDataTypes(fieldRef.dataType, ParameterRef.TYPE_IN, paramRef.paramType)) {
                // Data types only fit the inbound direction
                showOut = false;
                showInOut = false;
            }
             
              if( showInOut ) { 
                 if( paramRef.paramMode.equals(ParameterRef.TYPE_INOUT)) {
                    writer.write("<option value='inout' selected>&lt;=&gt;</option>\n");
                 } else {
                    writer.write("<option value='inout'>&lt;=&gt;</option>\n");
                 }
              }
            if( showOut ) { 
               if( paramRef.paramMode.equals(ParameterRef.TYPE_OUT)) {
                  writer.write("<option value='out' selected>--&gt;</option>\n");
               } else {
                  writer.write("<option value='out'>--&gt;</option>\n");
               }
            }
            if( showIn ) { 
               if( paramRef.paramMode.equals(ParameterRef.TYPE_IN)) {
                  writer.write("<option value='in' selected>&lt;--</option>\n");
               } else {
                  writer.write("<option value='in'>&lt;--</option>\n");
               }
            }
         } else { // - No selection
            // With no selection, a multi-value field offers only out; otherwise in-out comes
            // first, and the browser pre-selects the first option.
            if (!fieldRef.isMultiValue){
               writer.write("<option value='inout'>&lt;=&gt;</option>\n");
               writer.write("<option value='in'>&lt;--</option>\n");                 	
            }
               writer.write("<option value='out'>--&gt;</option>\n");
         }
         writer.write("</select>");
         writer.write("</td>");

         // Parameter field name selection list
         writer.write("<td class='wcmFormRowOdd' style='padding: 2px;' width='50%'>");
         // On change, the form's action is pointed at eventUrl with eventName=SelectField and
         // submitted, which runs onSelectField. The &amp; inside the attribute is decoded by the
         // browser to a plain &.
         writer.write("<select style='width: 100%;' name='fieldInfo' size='1' "+
                 "onChange=\"javascript:document.forms."+getFormName()+".action='"+
                 this.eventUrl+"&amp;eventName="+ "SelectField';document.forms."+getFormName()+".submit();\">" +
                 "\n");
         
         // Parameters available on fewer than all selected steps get a "*" prefix: with three
         // steps, one available on two is listed as "*Total".
         allSteps = owner.formState.getStepReferences().size();
         if( paramRef == null ) {
            writer.write("<option value='_none' selected></option>\n");
         } else {
            writer.write("<option value='_none'></option>\n");
            selectedParam = paramRef.paramName;
         }
         
         // Display parameter list for all steps
         for( i=0; i< displayParams.size(); i++  ) {
            ParameterRef pRef = (ParameterRef)displayParams.get(i);
            if( pRef.numStepsAvailable < allSteps ) {
               paramName = availabilityPrefix + pRef.paramName;
            } else {
               paramName = pRef.paramName;
            }
                        
            // The value "1" marks a multi-value parameter and adds "[]" to its label.
            if (pRef.paramIsMultiValue.equalsIgnoreCase("1"))paramMultiValueText = "[]";
            else paramMultiValueText = "";
            
            // The option value "name:type:multi", such as "Total:float:0", is the string
            // onSelectField and onContinue split at the colons; the label shows the name and the
            // type in parentheses.
            if( pRef.paramName.equals(selectedParam)) {
                  writer.write("<option value='" + pRef.paramName + 
                               ":"+pRef.paramType+
                               ":"+pRef.paramIsMultiValue+"' selected>" +
                               paramName+paramMultiValueText+
                               " ("+pRef.paramType+")"+"</option>\n"); 
            }
            else {
               writer.write("<option value='" + pRef.paramName + 
                            ":"+pRef.paramType+
                            ":"+pRef.paramIsMultiValue+"'>" +
                            paramName+paramMultiValueText+
                            " ("+pRef.paramType+")"+"</option>\n");
            }
         }
         writer.write("</select>");
         writer.write( "<br>\n");
         writer.write("</td>\n");
         writer.write("</tr>\n");
         
         // The validation message, warning or error, is printed as a note row below the mapping.
         if( owner.validationMessage != null ) {
            // Note
            writer.write("<tr>\n");
            writer.write("<td class='wcmFormRowOdd' width='1%'>&nbsp;</td>\n");
            writer.write("<td class='wcmFormRowOdd' colspan='3'>\n");
            writer.write(wsNoteLabel.toString(locale,owner.validationMessage.message));
            writer.write("</td>\n");
            writer.write("</tr>\n");
         }

         // The all-steps checkbox appears only with a selection and either computed availability
         // or the defined view; a warning adds a spacer row before it. Its name, allsteps, is the
         // parameter onContinue reads.
         if( paramRef != null && (owner.stepsAvailable!=null||displayForm.equalsIgnoreCase(TYPE_DEFINED))) {
            if( owner.validationMessage!=null && owner.validationMessage.messageType.equalsIgnoreCase(ValidationMessage.WARNING_TYPE) ) {
               writer.write("<tr>\n");
               writer.write("<td class='wcmFormRowOdd' colspan='4'>&nbsp;</td>\n");
               writer.write("</tr>\n");
            }
            writer.write("<tr>\n");
            writer.write("<td class='wcmFormRowOdd'>");
            writer.write("<img alt='' src='images/web/common/Spacer.gif' width='1' height='20'>" );
            writer.write("</td>\n");
            writer.write("<td class='wcmFormRowOdd' colspan='3'>");
            writer.write("<input type='checkbox' name='allsteps' />"+wsAppSteps.toString(locale));
            writer.write("</td>\n");
            writer.write("</tr>\n");
         }
                 
         writer.write("<tr>\n");
         writer.write("<td class='wcmFormRowOdd' colspan='4'>");
         writer.write("<img alt='' src='images/web/common/Spacer.gif' width='1' height='20'>" );
         writer.write("</td>\n");
         writer.write("</tr>\n");

         writer.write("<tr>\n");
         writer.write("<td class='wcmFormRowOdd'>");
         writer.write("<img alt='' src='images/web/common/Spacer.gif' height='1'>" );
         writer.write("</td>\n");
         writer.write("<td class='wcmFormRowOdd' colspan='3'>");
         // The brief note is always shown, whatever the selection.
         writer.write(wsNoteBrief.toString(locale));
         writer.write("</td>\n");
         writer.write("</tr>\n");
         writer.write("</table>\n");
         
         // Thin header-styled band closing the form area, followed by the end of the form opened
         // at the top.
         writer.write("<table cellspacing='0' cellpadding='0' border='0' width='100%'>\n");
         writer.write("<tr>\n");
         writer.write("<td class='wcmFormMainHeader' width='100%'>");
         writer.write("<img alt='' src='images/web/common/Spacer.gif' height='3'>" );
         writer.write("</td>\n");
         writer.write("</tr>\n");
         writer.write("</table>\n");         

         writer.write("</form>");
      }
   } // class
} // FormFieldMapSelect
