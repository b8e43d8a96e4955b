/*
 * Runs a page where the user links one form field to a workflow data parameter and chooses the
 * steps that mapping applies to. initialize reads the field and step details from page parameters
 * and builds a path bar, the nested FormLinkModule form and a Continue/Exit link bar. The nested
 * module works out the parameter lists and the current mapping, and keeps them in module
 * properties together with the list mode, the selection and the step availability. The event
 * handlers read and update those same properties. SelectType and SelectField postbacks change the
 * mode or selection. Continue writes the chosen parameter and direction into the workflow policy
 * and the view policy, then redirects, and cleanup clears every property.
 */
package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ParameterRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The outer page owns the data provider, form state, lazily built WorkflowUtil and the step
 * availability list; the nested module reaches into these fields directly through its
 * back-reference.
 */
public class FormLinkMapSelect
       extends WcmWorkplaceLayoutModule {
   /**
    * Taken as-is from the returnUrl page parameter; it is only used for redirects, and onContinue
    * first checks it with isLocalTarget.
    */
   private String returnUrl;
   private String stepName;
   private String stepId;
   private String sheetName;
   /**
    * Symbolic name of the form field; it is the key under which both policies store the mapping.
    */
   private String symName;
   private String dispName;
   private String dataType;
   private String multiValue;
   private String index;
   /**
    * Either TYPE_AVAILABLE or TYPE_DEFINED, kept in step with the module's displayForm property so
    * render and the handlers pick the same parameter list.
    */
   private String displayType = null;

   /**
    * Re-queried by onSelectField and onContinue if it is null, so those handlers can rebuild
    * formState even without this field.
    */
   private WcmAuthoringDataProvider adp = null;
   private FormState formState = null;

   private PathView pathView = null;
   private FormLinkModule formLinkModule = null;
   private WcmTextLinksBar textLinksBar = null;

   /**
    * Created by whichever method needs it first, including FormLinkModule.initialize, and then
    * shared by all of them.
    */
   private WorkflowUtil workflowUtil = null;
   /**
    * List of StepRef objects on which the selected parameter is available. When it is null outside
    * the defined mode, render shows no warning and no all-steps checkbox.
    */
   private ArrayList stepsAvailable = null;

   public void initialize() throws Exception {
      // The provider is looked up by its class name; if none is registered, the page fails with a
      // localized exception instead of running without form state.
      adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      if (adp == null)
         throw new WcmException(getController().getClientLocale(),
                                "server.FormFieldMapSelect.NoDataProvider",
                                "No data provider");
      formState = FormState.getInstance(adp);
      setMode(OPERATION_MODE);

      WcmController controller = getController();
      // Sheet, step, symbolic and display names are passed through decodeLabel, while stepId,
      // dataType, multiValue, index and returnUrl are stored exactly as received.
      sheetName = WcmEncodingUtil.decodeLabel(
                     controller.getPageParameter("sheetName"));
      stepName = WcmEncodingUtil.decodeLabel(
                    controller.getPageParameter("stepName"));
      stepId = controller.getPageParameter("stepId");
      symName = WcmEncodingUtil.decodeLabel(
                        controller.getPageParameter("symName"));
      dispName = WcmEncodingUtil.decodeLabel(
                        controller.getPageParameter("dispName"));
      dataType = controller.getPageParameter("dataType");
      multiValue = controller.getPageParameter("multiValue");
      index = controller.getPageParameter("index");
      returnUrl = controller.getPageParameter("returnUrl");

      setOperationTitle(wsPageTitle);

      pathView = new PathView();
      pathView.setTitle(wsPathTitle);
      addModule(pathView, "pathView");

      // The module gets a back-reference to this page so its initialize and render can read adp,
      // formState, symName, dispName, dataType and displayType.
      formLinkModule = new FormLinkModule(this);
      // Must be set before rendering, because render builds every JavaScript form action from this
      // URL.
      formLinkModule.eventUrl = getEventUrl();
      addModule(formLinkModule, "formLinkModule");

      textLinksBar = new WcmTextLinksBar();
      addModule(textLinksBar, "textLinksBar");
      // Continue and Exit are event names matching the onContinue and onExit handlers below.
      textLinksBar.addItem(wsContinueText, new WcmEventURL(this, "Continue", null));
      textLinksBar.addItem(wsExitText, getEventUrl("Exit"));

      // The mode is read only after super.initialize, so a value already stored on the module is
      // kept. That includes the defined mode FormLinkModule.initialize chooses when the current
      // mapping is missing from the available list; only when nothing is stored does the page
      // default to available.
      super.initialize();

      displayType =
         (String) formLinkModule.getModuleProperty("displayForm");
      if (displayType == null) {
         displayType = TYPE_AVAILABLE;
         formLinkModule.setModuleProperty("displayForm", displayType);
      }
   }

   /**
    * Joins the names of all step references with ", " into one path anchor, so steps Review,
    * Approve give "Review, Approve". With no steps, displayName stays null and is passed to the
    * anchor text as null.
    */
   public void onStartPage(HttpServletRequest request,
                           HttpServletResponse response)
      throws Exception
   {
      String displayName = null;
      ArrayList stepReferences = formState.getStepReferences();
      for (int i=0; i<stepReferences.size(); i++) {
         if (displayName == null) {
            displayName = ((StepRef) stepReferences.get(i)).stepName;
         } else {
            displayName = displayName + ", " +
                          ((StepRef) stepReferences.get(i)).stepName;
         }
      }

      ((WcmAnchorList) pathView).addAnchor(null, new WcmString(locale,
         "server.FormLinkMapSelect.StepName",
         "{0}",
         displayName));
      // The anchor is added before the superclass start-page handling runs.
      super.onStartPage(request, response);
   }

   public void render(Writer writer)
      throws Exception
   {
      super.render(writer);
   }

   /**
    * Handles the SelectType postback sent by the radio buttons, whose fieldType value is
    * "available" or "defined".
    */
   public void onSelectType(HttpServletRequest request,
                            HttpServletResponse response)
      throws Exception
   {
      String val = request.getParameter("fieldType");
      if (val != null) {
         displayType =
            (String) formLinkModule.getModuleProperty("displayForm");
         // Picking the mode already shown changes nothing; in the available mode it only refills
         // the cached step list from the module property if the field was empty.
         if (val.equals(displayType)) {
            // Return, no change in display type
            if (displayType.equals(TYPE_AVAILABLE)) {
               if (stepsAvailable == null) {
                  stepsAvailable =
                     (ArrayList) formLinkModule.getModuleProperty("stepsAvailable");
               }
            }
            return;
         }
         // Switching modes drops the selected parameter, so render then preselects the blank
         // "_none" option and shows no warning icon.
         displayType = val;
         formLinkModule.setModuleProperty("displayForm", displayType);
         formLinkModule.setModuleProperty("selectedParamRef", null);

         // The defined list is derived once from the stored available list and cached; later
         // switches back to defined reuse it.
         if (displayType.equals(TYPE_DEFINED)) {
            ArrayList definedList =
               (ArrayList) formLinkModule.getModuleProperty("definedParamList");
            if (definedList == null) {
               if (workflowUtil == null) {
                  workflowUtil = new WorkflowUtil();
                  workflowUtil.setAuthoringDataProvider(adp);
               }

               ArrayList paramList =
                  (ArrayList) formLinkModule.getModuleProperty("availableParamList");
               definedList =
                  workflowUtil.createDefinedParameterArray(
                     paramList,
                     formState.getWorkflowDefinition(),
                     32); 
               formLinkModule.setModuleProperty("definedParamList", definedList);
            }
         } else {
            // Any mode other than defined refills the cached step availability from the module, if
            // the field is empty.
            if (stepsAvailable == null) {
               stepsAvailable =
                  (ArrayList) formLinkModule.getModuleProperty("stepsAvailable");
            }
         }
      }
   }

   /**
    * Handles the SelectField postback fired by the onChange of the fieldInfo drop-down, together
    * with the current value of the direction drop-down.
    */
   public void onSelectField(HttpServletRequest request,
                             HttpServletResponse response)
      throws Exception
   {
      String dirVal = request.getParameter("direction");
      String val = request.getParameter("fieldInfo");
      if (val != null) {
         if (adp == null)
            adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
         formState = FormState.getInstance(adp);

         // Option values have the form "name:type"
         int index = val.lastIndexOf(":", val.length());
         if (index != -1) {
            String paramType = val.substring(index+1);
            index--;
            val.lastIndexOf(':', index);
            String paramName = val.substring(0, index+1);

            // Builds the new selection from the chosen name, type and direction so render can
            // preselect it and limit the direction options.
            ParameterRef paramRef = new ParameterRef(
                                        paramName,
                                        paramType,
                                        dirVal,
                                        1); 
            formLinkModule.setModuleProperty("selectedParamRef", paramRef);

            if (workflowUtil == null) {
               workflowUtil = new WorkflowUtil();
               workflowUtil.setAuthoringDataProvider(adp);
            }
            // Availability is worked out for this parameter over every step reference. Storing it
            // on the module lets render show the warning text and the all-steps checkbox.
            stepsAvailable =
               workflowUtil.getParameterAvailability(
                  paramName,
                  formState.getStepReferences(),
                  formState.getWorkflowDefinition());
            formLinkModule.setModuleProperty("stepsAvailable", stepsAvailable);
         } else if (val.equals("_none")) {
            formLinkModule.setModuleProperty("selectedParamRef", null);
            formLinkModule.setModuleProperty("stepsAvailable", null);
         }
      }
   
   }
 
   /**
    * Applies the mapping only when both direction and fieldInfo were posted; without them it goes
    * straight to the redirect check.
    */
   public void onContinue(HttpServletRequest request,
                          HttpServletResponse response)
      throws Exception
   {
      String dirVal = request.getParameter("direction");
      String val = request.getParameter("fieldInfo");

      if ((dirVal != null) && (val != null)) {
         if (adp == null)
            adp = (WcmAuthoringDataProvider)
                     queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
         formState = FormState.getInstance(adp);

         // Name and type stay null if option is none
         String paramName = null;
         String paramType = null;

         // Same last-colon split as in onSelectField, giving the parameter name and type from the
         // "name:type" option value.
         int index = val.lastIndexOf(":", val.length());
         if (index != -1) {
            paramType = val.substring(index+1);
            index--;
            val.lastIndexOf(':', index);
            paramName = val.substring(0, index+1);
         } else if (val.equals("_none")) {
            dirVal = null;
         }

         WorkflowPolicy policy = formState.getWorkflowPolicy();
         // The availability list is re-read from the module, so it reflects the latest SelectField
         // rather than this page's cached field.
         stepsAvailable =
            (ArrayList) formLinkModule.getModuleProperty("stepsAvailable");
         if (stepsAvailable != null) {
            String val_all = request.getParameter("allsteps");
            // A checkbox with no value attribute posts "on" when ticked, so a ticked all-steps box
            // writes the mapping to every step reference. Otherwise only the steps in the
            // availability list get it.
            if (val_all != null && val_all.equalsIgnoreCase("on")) {
               ArrayList stepReferences = formState.getStepReferences();
               for (int i=0; i<stepReferences.size(); i++)
                  policy.setStepFormMapParameterDataForField(
                     (StepRef) stepReferences.get(i),
                     symName,
                     paramName,
                     paramType,
                     dirVal);
            } else {
               for (int i=0; i<stepsAvailable.size(); i++)
                  policy.setStepFormMapParameterDataForField(
                     (StepRef) stepsAvailable.get(i),
                     symName,
                     paramName,
                     paramType,
                     dirVal);
            }
         } else {
             // With no availability list, the mapping goes to every step reference.
             ArrayList stepReferences = formState.getStepReferences();
             for (int i=0; i<stepReferences.size(); i++)
                policy.setStepFormMapParameterDataForField(
                   (StepRef) stepReferences.get(i),
                   symName,
                   paramName,
                   paramType,
                   dirVal);
         }

         // Update the view policy and the parameter availability
         ArrayList stepReferences = formState.getStepReferences();
         // The view policy is updated only for the first step reference, so at least one step
         // reference is required; get(0) on an empty list throws IndexOutOfBoundsException.
         WorkflowPolicy viewPolicy =
            (WorkflowPolicy) adp.getClassProperty("viewPolicy");
         viewPolicy.setStepFormMapParameterDataForField(
            (StepRef) stepReferences.get(0),
            symName,
            paramName,
            paramType,
            dirVal);
         if (workflowUtil == null) {
            workflowUtil = new WorkflowUtil();
            workflowUtil.setAuthoringDataProvider(adp);
         }
         // Passes the updated view policy, field, parameter and full step list to WorkflowUtil so
         // the stored availability matches the new mapping.
         workflowUtil.setParameterAvailability(viewPolicy,
                                               symName,
                                               paramName,
                                               stepReferences,
                                               formState.getWorkflowDefinition());
      }

      // The redirect is sent only for a non-null returnUrl that isLocalTarget accepts; otherwise
      // no redirect is issued here.
      if (returnUrl != null && getController().isLocalTarget(returnUrl)) {
         getController().sendRedirect(returnUrl);
      }

   }

   /**
    * Leaves the page without touching either policy, redirecting through sendRedirect with
    * returnUrl.
    */
   public void onExit(HttpServletRequest request,
                      HttpServletResponse response)
      throws Exception
   {
      if (returnUrl == null || getController().isLocalTarget(returnUrl))
         getController().sendRedirect(returnUrl);
   }

   /**
    * Clearing all five properties makes the next FormLinkModule.initialize rebuild its lists,
    * since it checks for a missing availableParamList. It also makes the next page initialize fall
    * back to the available mode, since displayForm is then null.
    */
   public void cleanup()
      throws Exception
   {
      if (formLinkModule != null) {
         formLinkModule.setModuleProperty("availableParamList", null);
         formLinkModule.setModuleProperty("definedParamList", null);
         formLinkModule.setModuleProperty("stepsAvailable", null);
         formLinkModule.setModuleProperty("selectedParamRef", null);
         formLinkModule.setModuleProperty("displayForm", null);
      }
   }

   /**
    * Returns the name that the module's script reaches as document.forms.FormLinkModule.
    */
   public String getFormName()
   {
      return "FormLinkModule";
   }

   /**
    * Nested form module that builds the parameter lists on first use and writes the
    * field-to-parameter mapping form; it reads and writes the outer page's private fields through
    * select.
    */
   public static class FormLinkModule 
            extends WcmUiModule
   {
      /**
       * Event URL of the outer page, assigned in the outer initialize and used in every onClick
       * and onChange action.
       */
      public String eventUrl;
      private final FormLinkMapSelect select;

      public FormLinkModule(FormLinkMapSelect mapSelect) {
         select = mapSelect;
      }

      /**
       * Does all its work only when no available list is stored yet, so a stored list from an
       * earlier call is reused unchanged.
       */
      public void initialize()
            throws Exception
      {
         ArrayList paramList =
            (ArrayList) this.getModuleProperty("availableParamList");
         if (paramList == null) {
            // The current mapping is read from the view policy for formState.getStepReference()
            // and this field; it becomes the initial selection and may be null.
            WorkflowPolicy viewPolicy =
               (WorkflowPolicy) select.adp.getClassProperty("viewPolicy");
            ParameterRef selectedParamRef =
               viewPolicy.getStepFormMapParameterDataFromField(
                  select.formState.getStepReference(),
                  select.symName);
            this.setModuleProperty("selectedParamRef", selectedParamRef);

            if (select.workflowUtil == null) {
               select.workflowUtil = new WorkflowUtil();
               select.workflowUtil.setAuthoringDataProvider(select.adp);
            }
            // The available list is built over all step references; the 32 passed here is also
            // passed when the defined list is built.
            paramList =
              select.workflowUtil.createAvailableParameterArray(
                 select.formState.getStepReferences(),
                 select.formState.getWorkflowDefinition(),
                 32);
            this.setModuleProperty("availableParamList", paramList);

            if (selectedParamRef != null) {
               boolean available = false;
               for (int i=0; i<paramList.size(); i++) {
                  ParameterRef pRef = (ParameterRef) paramList.get(i);
                  // Matching is by parameter name only, so a same-named entry with a different
                  // type still counts as available.
                  if ((selectedParamRef.paramName).equals(pRef.paramName)) {
                     // parameter is available for selected step - no action
                     available = true;
                     break;
                  }
               }

               // If the mapped parameter is missing from the available list, the defined list is
               // built and the mode is switched to defined. For example, a mapping to "orderId"
               // with only "customerId" available opens in the defined view.
               if (!available) {
                  ArrayList definedList =
                     select.workflowUtil.createDefinedParameterArray(
                                    paramList,
                                    select.formState.getWorkflowDefinition(),
                                    32);
                  this.setModuleProperty("definedParamList", definedList);
                  this.setModuleProperty("displayForm", TYPE_DEFINED);
               }
               // Step availability for the mapped parameter is computed whether or not it was
               // found, so render can warn about steps that lack it.
               select.stepsAvailable =
                  select.workflowUtil.getParameterAvailability(
                     selectedParamRef.paramName,
                     select.formState.getStepReferences(),
                     select.formState.getWorkflowDefinition());
               this.setModuleProperty("stepsAvailable", select.stepsAvailable);
            }
         }
      }

      public String getFormName() {
         return "FormLinkModule";
      }

      /**
       * Writes one form holding a four-column table: header, mode radios, a row with warning icon,
       * field label, direction and parameter drop-downs, the optional all-steps checkbox, a note,
       * then a shaded bar.
       */
      public void render(Writer out)
            throws Exception
      {
         // Opens the event form; the matching closing tag is written at the very end.
         out.write(getEventFormTag(null)); 

         out.write("<table cellspacing='1' cellpadding='3' border='0' width='100%'>\n");

         // Table header
         out.write("<tr>\n");
         out.write("<th class='wcmFormMainHeader' width='1%'>" +
                   "<img alt=\"\" " +
                   "src='images/web/common/Spacer.gif' width='1' height='20'>" +
                   "</th>\n");
         out.write("<th align='left' class='wcmFormMainHeader' " +
                   "style='padding: 2px;' width='40%'>" +
                   wsFormField.toString(locale) +
                   "</th>\n");
         out.write("<th class='wcmFormMainHeader' width='5%'>&nbsp;</th>\n");
         out.write("<th align='left' class='wcmFormMainHeader' " +
                   "style='padding: 2px;' width='54%'>" +
                   wsParameterName.toString(locale) +
                   "</th>\n");
         out.write("</tr>\n");

         out.write("<tr>\n"); 
         out.write("<td class='wcmFormRowOdd' width='1%'>&nbsp;</td>\n");
         out.write("<td class='wcmFormRowOdd' width='40%'>&nbsp;</td>\n");
         out.write("<td class='wcmFormRowOdd' width='5%'>&nbsp;</td>\n");
         out.write("<td class='wcmFormRowOdd' width='54%'>\n");

         // This mode is non-null once the outer initialize has defaulted it, which the
         // equalsIgnoreCase calls below rely on.
         String fieldType =
            (String) select.formLinkModule.getModuleProperty("displayForm");
         out.write("<input type='radio' ");
         if (fieldType.equalsIgnoreCase(TYPE_AVAILABLE))
            out.write(" checked ");
         // Each radio rewrites the form action to the event URL plus eventName=SelectType and its
         // own fieldType, then submits. The &amp; inside the attribute is decoded by the browser
         // to a plain &.
         out.write("name='FieldType' " + 
                   "onClick=\"javascript:document.forms.FormLinkModule.action='" +
                   eventUrl +
                   "&amp;eventName=SelectType&amp;fieldType=available';" +
                   "document.forms.FormLinkModule.submit();\">");
         out.write(wsAvailable.toString(locale));
         out.write("</input>&nbsp;&nbsp;&nbsp;");
         out.write("<input type='radio' ");
         if (fieldType.equalsIgnoreCase(TYPE_DEFINED))
            out.write(" checked ");
         out.write("name='FieldType' " +
                   "onClick=\"javascript:document.forms.FormLinkModule.action='" +
                   eventUrl +
                   "&amp;eventName=SelectType&amp;fieldType=defined';" +
                   "document.forms.FormLinkModule.submit();\">");
         out.write(wsDefined.toString(locale));
         out.write("</input>");
 
         out.write("</td>\n");
         out.write("</tr>\n");

         out.write("<tr>\n");

         // The first cell of the field row is either a blank spacer or a warning icon whose title
         // tells the user where the parameter can be used.
         ParameterRef selectedParamRef =
            (ParameterRef) this.getModuleProperty("selectedParamRef");
         if (selectedParamRef == null) {
            // Parameter is not selected in the drop-down menu - show no warning
            out.write("<td class='wcmFormRowOdd'><img alt=\"\" " +
                      "src='images/web/common/Spacer.gif' width='16' height='16'></td>\n");
         } else {

            // No warning when nothing is selected, or when there is no availability list in the
            // available mode.
            if ((select.stepsAvailable == null) &&
                !(select.displayType.equalsIgnoreCase(TYPE_DEFINED))) {
               // No warning -- field available on each step
               out.write("<td class='wcmFormRowOdd'><img alt=\"\" " +
                         "src='images/web/common/Spacer.gif' width='16' height='16'></td>\n");
            } else {
               // Show Warning
               String wsMessage = null;
               // In the available mode the title is the prefix text followed by the step names
               // joined with "," and no space, such as "...step(s): Review,Approve". In the
               // defined mode it is the not-available text.
               if (!(select.displayType.equalsIgnoreCase(TYPE_DEFINED))) {
                 for (int i=0; i<select.stepsAvailable.size(); i++) {
                    if (wsMessage == null) {
                        wsMessage = wsAvailableOn.toString(locale) +
                           ((StepRef) select.stepsAvailable.get(i)).stepName;
                     } else {
                        wsMessage = wsMessage + "," +
                           ((StepRef) select.stepsAvailable.get(i)).stepName;
                     }
                  }
               } else {
                  wsMessage = wsNotAvailable.toString(locale);
               }
               // The message is escaped because it goes inside a single-quoted title attribute; an
               // empty availability list leaves it null, and it then prints as "null".
               out.write("<td class='wcmFormRowOdd'>" +
                         "<img title='" + escapeHtml(wsMessage) +
                         "' src='images/state/Warning16.gif' width='16' " +
                         "height='16'></td>\n");
            }

         }

         ArrayList paramList = null;
         // Any mode other than available shows the defined list.
         if ((select.displayType.equalsIgnoreCase(TYPE_AVAILABLE))) {
            paramList =
               (ArrayList) this.getModuleProperty("availableParamList");
         } else {
            paramList =
               (ArrayList) this.getModuleProperty("definedParamList");
         }
         out.write("<td class='wcmFormRowOdd' style='padding: 2px;' " +
                   "width='40%'>" + escapeHtml(select.dispName) + " (" +
                   escapeHtml(select.dataType) +
                   ")" + "</td>");

         out.write("<td class='wcmFormRowOdd' style='padding: 2px;' " +
                   "width='5%'>\n");
         // The posted value of this drop-down is the direction that onSelectField and onContinue
         // read.
         out.write("<select name='direction' size='1'>\n");

         if (selectedParamRef != null) {
            boolean showOut = true;
            boolean showIn = true;
            boolean showInOut = true;
            // In the available mode, the listed mode of the selected parameter limits the choices:
            // TYPE_IN leaves only "in" and TYPE_OUT leaves only "out". Any other mode, or the
            // defined view, offers all three.
            if ((select.displayType.equalsIgnoreCase(TYPE_AVAILABLE))) {
               for (int i=0; i<paramList.size(); i++) {
                  ParameterRef pRef = (ParameterRef) paramList.get(i);
                  if (pRef.paramName.equals(selectedParamRef.paramName)) {
                     if (pRef.paramMode.equals(ParameterRef.TYPE_IN)) {
                        showInOut = false;
                        showOut = false;
                     } else if (pRef.paramMode.equals(ParameterRef.TYPE_OUT)) {
                        showInOut = false;
                        showIn = false;
                     }
                     break;
                  }
               }  
            }
            // The option matching the selection's own mode is preselected; if it is not among
            // those shown, the browser falls back to the first option present.
            if (showInOut) {
               if (selectedParamRef.paramMode.equals(ParameterRef.TYPE_INOUT)) {
                  out.write("<option value='inout' selected" + "><=></option>\n");
               } else {
                  out.write("<option value='inout'" + "><=></option>\n");
               }
            }
            if (showOut) {
               if (selectedParamRef.paramMode.equals(ParameterRef.TYPE_OUT)) {
                  out.write("<option value='out' selected" + ">--></option>\n");
               } else {
                  out.write("<option value='out'" + ">--></option>\n");
               }
            }
            if (showIn) {
               if (selectedParamRef.paramMode.equals(ParameterRef.TYPE_IN)) {
                  out.write("<option value='in' selected" + "><--</option>\n");
               } else {
                  out.write("<option value='in'" + "><--</option>\n");
               }
            }
         } else {
            // With no selection all three options are offered unselected, so the browser shows
            // "inout" first.
            out.write("<option value='inout'" + "><=></option>\n");
            out.write("<option value='out'" + ">--></option>\n");
            out.write("<option value='in'" + "><--</option>\n");
         }
         out.write("</select>");
         out.write("</td>");

         out.write("<td class='wcmFormRowOdd' style='padding: 2px;' " +
                   "width='50%'>");
         // Changing this drop-down posts SelectField; its option values are the "name:type"
         // strings the handlers split at the last colon.
         out.write("<select style='width: 100%;' name='fieldInfo' " +
                   "size='1' onChange=\"javascript:" +
                   "document.forms.FormLinkModule.action='" + eventUrl +
                   "&amp;eventName=SelectField';" +
                   "document.forms.FormLinkModule.submit();\">\n");

         // Fields not available on every step are marked with "*"
         String optionName = null;
         // A parameter available on fewer steps than there are step references gets a "*" prefix.
         // With 3 steps and availability on 2, it shows as "*orderId (String)".
         int fullStepNumber = select.formState.getStepReferences().size();
         String selectedParam = null;

         // The blank "_none" option comes first and is preselected only when nothing is selected.
         if (selectedParamRef == null) {
            // No highlighted option - Do not highlight unavailable fields
            out.write("<option value='_none' selected></option>\n");
         } else {
            out.write("<option value='_none'></option>\n");
            selectedParam = selectedParamRef.paramName;
         }

         for (int i=0; i<paramList.size(); i++) {
            ParameterRef pRef = (ParameterRef) paramList.get(i);
            if (pRef.numStepsAvailable < fullStepNumber) {
               optionName = "*" + pRef.paramName;
            } else {
               optionName = pRef.paramName;
            }
            // With no selection, selectedParam is null and equals(null) is false, so no parameter
            // option is preselected.
            if (pRef.paramName.equals(selectedParam)) {
               out.write("<option value='" + pRef.paramName + ":" +
                         pRef.paramType + "' selected>" +
                         optionName + " (" + pRef.paramType + ")" +
                         "</option>\n");
            } else {
               out.write("<option value='" + pRef.paramName + ":" +
                         pRef.paramType + "'>" +
                         optionName + " (" + pRef.paramType + ")" +
                         "</option>\n");
            }
         }
         out.write("</select>");
         out.write("<br>\n");

         out.write("</td>\n");

         out.write("</tr>\n");

         /* option to map all steps */
         if ((selectedParamRef != null) &&
             ((select.stepsAvailable != null) ||
              (fieldType.equalsIgnoreCase(TYPE_DEFINED)))) {
            out.write("<tr>\n");
            out.write("<td class='wcmFormRowOdd'><img alt='' src='images/web/common/Spacer.gif' " +
                      "width='1' height='20'>");
            out.write("</td>\n");
            out.write("<td class='wcmFormRowOdd' colspan='3'>");
            out.write("<input type='checkbox' name='allsteps' />" +
                      wsAppSteps.toString(locale));
            out.write("</td>\n");
            out.write("</tr>\n");
         }
         out.write("<tr>\n");
         out.write("<td class='wcmFormRowOdd' colspan='4'>" +
                   "<img alt='' src='images/web/common/Spacer.gif' " +
                   "width='1' height='20'></td>\n");
         out.write("</tr>\n");
         out.write("<tr>\n");
         out.write("<td class='wcmFormRowOdd'><img alt='' src='images/web/common/Spacer.gif' " +
                   "height='1'>");
         out.write("</td>\n");
         out.write("<td class='wcmFormRowOdd' colspan='3'>");
         // The note is written without escaping, so the markup in its text renders.
         out.write(wsNote.toString(locale));
         out.write("</td>\n");
         out.write("</tr>\n");

         out.write("</table>\n");
         out.write("<table cellspacing='0' cellpadding='0' border='0' width='100%'>\n");

         // Add shaded bar at bottom of form
         out.write("<tr>\n");
         out.write("<td class='wcmFormMainHeader' width='100%'>" +
                   "<img alt='' src='images/web/common/Spacer.gif' " +
                   "height='3'></td>\n");
         out.write("</tr>\n");
         out.write("</table>\n");
         out.write("</form>");
      }
   }


   /**
    * Each label pairs a resource key with default English text and is resolved against the request
    * locale when written.
    */
   private static final WcmString wsPageTitle =
      new WcmString("server.FormLinkMapSelect.pageTitle",
                    "Define Form Links - Select Object");   
   private static final WcmString wsPathTitle =
      new WcmString("server.FormLinkMapSelect.stepNames",
                    "Step Names");
   private static final WcmString wsContinueText = 
      new WcmString("server.FormLinkMapSelect.continueText",
                    "To proceed with changes, click {0}Continue{1}");
   private static final WcmString wsExitText = 
      new WcmString("server.FormLinkMapSelect.exitText",
                    "To exit Select Object, click {0}Exit{1}");
   private static final WcmString wsFormField = 
      new WcmString("server.FormFieldMapSelect.fieldName",
                    "Form Field");
   private static final WcmString wsParameterName =
      new WcmString("server.FormFieldMapSelect.paramName",
                    "Data Field");
   private static final WcmString wsAvailable =
      new WcmString("server.FormFieldMapSelect.available",
                    "Available on Step");
   private static final WcmString wsDefined =
      new WcmString("server.FormFieldMapSelect.defined",
                    "Defined in Workflow");
   private static final WcmString wsAppSteps =
      new WcmString("server.FormFieldMapSelect.allSteps",
                    "Map field to all selected steps.  The Data Field is not currently available "
                    + "on all steps and must be fixed in Workflow Definition for mapping to work.");
   private static final WcmString wsAvailableOn =
      new WcmString("server.FormFieldMapSelect.AvailableOn",
                    "Mapped data field is only available on step(s): ");
   private static final WcmString wsNotAvailable =
      new WcmString("server.FormFieldMapSelect.NotAvailable",
                    "The step(s) do not have the parameter available.");
   private static final WcmString wsNote =
      new WcmString("server.FormFieldMapSelect.Note",
                    "<b>Note:</b> The Defined in Workflow data fields must be available on a step " +
                    "in the Process Designer before the field mapping will take effect.");

   /**
    * These values are the fieldType strings in the radio actions; the handlers compare them with
    * equals and render uses equalsIgnoreCase.
    */
   private static String TYPE_AVAILABLE = "available";
   private static String TYPE_DEFINED = "defined";

   /**
    * Replaces the five HTML-special characters with entities, so "a<b & 'c'" becomes "a&lt;b &amp;
    * &#39;c&#39;". A null input returns the four-letter string "null".
    */
   private static String escapeHtml(String text)
   {
      if (text == null)
         return String.valueOf((Object) text);
      StringBuffer sb = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

}
