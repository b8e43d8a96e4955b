/*
 * Lets an author pick a form template document and records that choice on either a workflow policy
 * (type 1, once per selected step) or a document policy (type 2). initialize builds the chooser
 * and, for workflows, a path view. onStartPage shows step names and rechecks a previously chosen
 * object. onSelectObject and the UpdateRelease/UpdateCurrent events write the chosen store, ID,
 * version series and label into the policy, revalidating maps when the chosen object changes.
 * State flows through WcmAuthoringState (the selected object and its version data) and FormState
 * (policies, step references, the Form, a FormTemplate cache keyed "store.docId", and the
 * validateForm flag that panelValidate reads to decide whether form maps must still be rebuilt).
 * For workflows, a cloned view of the policy is kept in the data provider's "viewPolicy" class
 * property.
 */
package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.DocumentValidator;
import com.fentanix.wcm.toolkit.server.util.form.FormFactory;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Select form wizard page
 * <p>
 * Selects a form (WebFormTemplate) for a form creation wizard step
 */
public class SelectFormWizardPage extends WcmUiModule   
   implements WcmSequencePanelInterface, WcmPanelValidationInterface  
{
   //--------------------------------------------------------------------------
   // Private constants
   //--------------------------------------------------------------------------
   private static final String NAME = "SelectFormWizardPage";

   //--------------------------------------------------------------------------
   // Private data members
   //--------------------------------------------------------------------------
   private WcmAuthoringDataProvider adp = null;
   /**
    * Fetched through WcmAuthoringState.getInstance(adp) in initialize; holds the selected object
    * store, object ID, version series ID, label and version numbers that every event handler here
    * reads and several overwrite.
    */
   private WcmAuthoringState authorState;
   /**
    * Fetched through FormState.getInstance(adp); supplies the workflow or document policy, the
    * selected step references, the current Form and the FormTemplate cache, and carries
    * validateForm between onSelectObject and panelValidate.
    */
   private FormState formState;
   /**
    * Created only when type is 1 and stays null otherwise, so every use is guarded by the same
    * type check.
    */
   private PathView pathView;
   /**
    * Child chooser for the template document; render adds extra anchors to its toolbar before
    * rendering it.
    */
   private SelectObjectModule selectFormTemplate;
   /**
    * Only the value 2 has an effect, in render, where it adds the Select Release and Select
    * Current toolbar buttons.
    */
   private int mode = 0;
   // 1 = workflow policy, 2 = document policy
   private int type = 0;

   //--------------------------------------------------------------------------
   // Localized strings
   //--------------------------------------------------------------------------
   private static final WcmString wsPathTitle = new WcmString(
      "server.SelectFormWizardPage.PathTitle", "Workflow Step Name");
   /**
    * Each WcmString pairs a resource key with default text; toString(locale) is used where a plain
    * string is needed for an anchor label.
    */
   private static final WcmString wsSelectedForm = new WcmString(
      "server.SelectFormWizardPage.SelectedFrom","Selected Form:");
   private static final WcmString wsSelectCurrent = new WcmString(
      "server.SelectFormWizardPage.SelectCurrent", "Select Current");
   private static final WcmString wsSelectRelease = new WcmString(
      "server.SelectFormWizardPage.SelectRelease", "Select Release");
   private static final WcmString wsSelectForm = new WcmString(
      "server.SelectFormWizardPage.SelectFrom", "Select Form Template");
   private static final WcmString wsBrowseTemplate = new WcmString(
      "server.SelectFormWizardPage.BrowseTemplate", "Browse/Search for Form Template");

   //--------------------------------------------------------------------------
   // Constructors and Initialization
   //--------------------------------------------------------------------------

   public SelectFormWizardPage(int mode, int type) throws Exception
   {
      super();
      this.setName(NAME);
      // Any type other than 1 takes the document-policy branches in onStartPage, onSelectObject,
      // the update events, panelInit and panelValidate; in render only 1 and 2 add anything.
      this.mode = mode;
      this.type = type;
   }

   public void initialize() throws Exception
   {
      // The data provider is looked up by class name; a null result means none is registered, and
      // the page cannot work without it, so initialization stops with an exception.
      adp = (WcmAuthoringDataProvider)queryDataProvider(
         "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      if (adp == null)
      {
         throw new WcmException(locale,
            "server.SelectWorkflowWizardPage.NoDataProvider", "No data provider");
      }

      WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);
      // Both state objects are obtained through the same data provider, so the handlers below
      // share them with other pages that use that provider.
      authorState = WcmAuthoringState.getInstance(adp);
      formState = FormState.getInstance(adp);

      // The step-name path view exists only in workflow mode; onStartPage fills it and render
      // draws it under the same type check.
      if (type == 1) {
         pathView = new PathView();
         pathView.setTitle(wsPathTitle);
         this.addChild(pathView, "pathView");
      }

      // The chooser is limited to documents of class WebFormTemplate and its subclasses with the
      // form-template MIME type; its event target is this page's name, so its events are routed
      // here (see onSelectObject).
      selectFormTemplate = new SelectObjectModule();
      this.addChild(selectFormTemplate, "selectFormTemplate");
      selectFormTemplate.setSelectMode("documentsOnly");
      // The chooser's built-in select-current and select-released links are hidden; in mode 2,
      // render adds this page's own buttons, which call onUpdateCurrent and onUpdateRelease
      // instead.
      selectFormTemplate.setHideSelectCurrent(true);
      selectFormTemplate.setHideSelectReleased(true);
      selectFormTemplate.setLabel(wsSelectedForm);
      selectFormTemplate.setSelectLinkLabel(wsBrowseTemplate);
      selectFormTemplate.setEventTargetName(this.getName());
      selectFormTemplate.setMimeType("application/x-filenet-itxformtemplate");
      selectFormTemplate.setHideSearchPage(true);
      selectFormTemplate.setHideSelectLinks(true);
      selectFormTemplate.setClass("WebFormTemplate");
      selectFormTemplate.setHideMySearchFilterClass(true);
      selectFormTemplate.setIncludeSubClass(true);
      selectFormTemplate.setTitle(wsSelectForm);

      // Called last, after both children have been added and configured.
      super.initialize();
   }

   public void onStartPage(HttpServletRequest req, HttpServletResponse res) throws Exception
   {
      // Joins the selected step names with ", ", so steps "Review" and "Approve" give "Review,
      // Approve"; with no step references stepNames stays null when it is handed to the WcmString.
      if(type == 1) {
         String stepNames = null;
         ArrayList stepReferences = formState.getStepReferences();
         for(int i = 0; i < stepReferences.size(); i++) {
            if(stepNames == null) {
               stepNames = ((StepRef)stepReferences.get(i)).stepName;
            }
            else {
               stepNames = stepNames + ", " + ((StepRef)stepReferences.get(i)).stepName;
            }
         }
         WcmAnchor anchor = new WcmAnchor((String)null,
            new WcmString(locale, 
               "server.SelectFormWizardPage.StepNames", "{0}", stepNames));
         // The anchor has no href and is disabled, so the step names appear as plain text in the
         // path view.
         anchor.setDisabled(true);
         ((WcmAnchorList)pathView).addAnchor(anchor);
      }
      // Revalidation runs only when an object ID is set and both version numbers are 0; panelInit
      // copies the ID from the policy without version numbers, so this catches a recorded template
      // whose properties have not been loaded yet.
      if (authorState.objectID != null &&
          authorState.majorVersion == 0 && authorState.minorVersion == 0)
      {
         // getSelectedObjectProperties(false) keeps the current label and reloads the version
         // data; it throws BadReferenceException when the recorded object can no longer be read.
         try {
            // Revalidate to make sure object is still there
            getSelectedObjectProperties(false);
         }
         catch (BadReferenceException e) {
            // For a workflow, every selected step loses its entry maps, object policy, form maps
            // and form pages, and the selection is cleared, so the page starts as if nothing had
            // been chosen.
            if(type == 1) {
               WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
               WorkflowUtil wf = new WorkflowUtil();
               wf.setAuthoringDataProvider(adp);
               ArrayList stepReferences = formState.getStepReferences();
               for(int i = 0; i < stepReferences.size(); i++) {
                  StepRef stepRef = (StepRef)stepReferences.get(i);
                  workflowPolicy.removeStepEntryMaps(stepRef);
                  wf.removeStepObjectPolicy(workflowPolicy, stepRef);
                  workflowPolicy.removeStepFormMaps(stepRef);
                  workflowPolicy.removeStepFormPages(stepRef);
               }
               authorState.clearObjectStoreData();
            }
            else {
               // For a document only the entry maps are removed before the selection is cleared;
               // the policy's form template data itself is left in place.
               DocumentPolicy documentPolicy = formState.getDocumentPolicy();
               documentPolicy.removeEntryMaps();
               authorState.clearObjectStoreData();
            }
         }
      }
      
      // The base start-page logic runs after the path view and selection state have been prepared.
      super.onStartPage(req, res);
   }

   //--------------------------------------------------------------------------
   // Render methods
   //--------------------------------------------------------------------------
   public void render(Writer out) throws Exception
   {
      // Mode 2 adds two toolbar buttons whose event names, UpdateRelease and UpdateCurrent, are
      // handled by onUpdateRelease and onUpdateCurrent below.
      if(mode == 2) {
         String onClick = getEventUrl("UpdateRelease");
         WcmIconAnchor anchor = new WcmIconAnchor(onClick,
                                    wsSelectRelease.toString(locale),
                                    "images/action/UpdateReleasedTemp16.gif");
         ((WcmAnchorList)selectFormTemplate.getToolBar()).addAnchor(anchor);

         String onClickCurrent = getEventUrl("UpdateCurrent");
         WcmIconAnchor anchorCurrent = new WcmIconAnchor(onClickCurrent,
                                    wsSelectCurrent.toString(locale),
                                    "images/action/UpdateCurrentTemp16.gif");
         ((WcmAnchorList)selectFormTemplate.getToolBar()).addAnchor(anchorCurrent);
      }
      // For documents, a Display Settings button appears only after a form template has been
      // recorded on the document policy.
      if(type == 2) {
         DocumentPolicy documentPolicy = formState.getDocumentPolicy();
         if(documentPolicy != null && documentPolicy.getFormTemplateData() != null) {
            WcmString title = new WcmString("server.SelectFormWizardPage.display", "Display Settings");
            String submitAction =
             getBasePath()+"/properties/DocumentFormSettings.jsp?type=Document";
            String url =
             submitAction + "&" + "windowIdMode" + "=CREATE_POPUP";
            // With a base path of "/app" the popup opens
            // "/app/properties/DocumentFormSettings.jsp?type=Document&windowIdMode=CREATE_POPUP"
            // in an 800 by 600 window; the handler returns false so the empty href is not
            // followed.
            String onClick = "createNewWindow('" + url +
             "', 'Display_Properties', 'no', 'no', 'yes', 'yes', '800', '600', 'center', 'middle', 'yes'); return false;";
            WcmAnchor anchor = new WcmIconAnchor("", title.toString(locale), 
             "images/action/Properties16.gif");
            anchor.setOnClick(onClick);
            ((WcmAnchorList)selectFormTemplate.getToolBar()).addAnchor(anchor);
         }
      }
      else if(type == 1) {
         
         ((WcmAnchorList)pathView).render(out);
         out.write("</br>\n");
      }
      // The chooser is rendered last, after the toolbar anchors above have been added, and in
      // workflow mode below the path view.
      selectFormTemplate.render(out);
   }

   //--------------------------------------------------------------------------
   // Event: SelectObject
   //--------------------------------------------------------------------------
   public void onSelectObject(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
      // validateForm starts as true; a branch clears it only when it has already reconciled the
      // maps itself, leaving panelValidate to rebuild form maps when it stays true.
      if (formState != null)
      {
         formState.validateForm = true;
         if(type == 1) {
            WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
            WorkflowPolicy workflowView = (WorkflowPolicy)this.adp.getClassProperty("viewPolicy");
            WorkflowUtil wf = new WorkflowUtil();
            wf.setAuthoringDataProvider(adp);
            ArrayList stepReferences = formState.getStepReferences();
            // The template recorded on the first selected step decides which path is taken; this
            // needs at least one step reference.
            ObjectRef formTemplateData = workflowPolicy.getStepFormTemplateData((StepRef)stepReferences.get(0));
            // No template recorded yet: all steps in the policy are scanned for one that already
            // uses the same store and object ID, and the first such step that also has an entry
            // template is used as the source.
            if(formTemplateData == null) {
               ArrayList refs = workflowPolicy.getStepReferences();
               int stepReferencesSize = refs.size();
               for(int i = 0; i < stepReferencesSize; i++) {
                  StepRef checkRef = (StepRef)refs.get(i);
                  formTemplateData = workflowPolicy.getStepFormTemplateData(checkRef);
                  if(formTemplateData != null && formTemplateData.objectStoreName.equals(authorState.objectStoreName) && 
                        formTemplateData.objectId.equals(authorState.objectID)) {
                     ObjectRef entryTemplateData = workflowPolicy.getStepEntryTemplateData(checkRef);
                     if(entryTemplateData != null) {
                        //have an entry template selected, propogate
                        Node stepObjectPolicy = wf.getStepObjectPolicy(workflowPolicy, authorState.objectStoreName,
                              authorState.objectID, authorState.verSerID);
                        for(int j = 0; j < stepReferences.size(); j++) {
                           StepRef step = (StepRef)stepReferences.get(j);
                           wf.setStepObjectPolicy(workflowPolicy, stepObjectPolicy, step);
                           workflowPolicy.setStepEntryTemplateData(step, entryTemplateData.objectStoreName,
                                 entryTemplateData.objectId, entryTemplateData.versionId, entryTemplateData.objectLabel);
                        }
                        this.adp.setModuleProperty("initEntryTemplate",
                                    "initEntryTemplate");
                        break;
                     }
                  }
               }
            }
            else {
                  // Object policy belonging to the newly selected object, or null if the workflow
                  // policy has none for it; each branch below uses it differently.
                  Node stepObjectPolicy = wf.getStepObjectPolicy(workflowPolicy, authorState.objectStoreName,
                        authorState.objectID, authorState.verSerID);
               // Both the version series and the object ID differ, so this is a different
               // template: each step's object policy is replaced with the new one when it exists,
               // and the cached template of the old ID is dropped; validateForm stays true so
               // panelValidate rebuilds the form maps.
               if(!authorState.verSerID.equalsIgnoreCase(formTemplateData.versionId) 
                     && !authorState.objectID.equalsIgnoreCase(formTemplateData.objectId)) {
                  //we need to select a new form and clear out form and entry info...should really store last entry selection
                  for(int i = 0; i < stepReferences.size(); i++) {
                     StepRef step = (StepRef)stepReferences.get(i);
                     wf.removeStepObjectPolicy(workflowPolicy, step);
                     if(stepObjectPolicy != null) {
                        wf.setStepObjectPolicy(workflowPolicy, stepObjectPolicy, step);
                     }
                  }
                  this.adp.setModuleProperty("initEntryTemplate", "initEntryTemplate");
                  formState.setFormTemplate(formTemplateData.objectStoreName + "." + formTemplateData.objectId, null);
               }
               else if(authorState.verSerID.equalsIgnoreCase(formTemplateData.versionId) &&
                     !authorState.objectID.equalsIgnoreCase(formTemplateData.objectId)) {
                  //selected object is different version of template
                  formState.setFormTemplate(formTemplateData.objectStoreName + "." + formTemplateData.objectId, null);
                  // getForm must run before getFormTemplate, because a template missing from the
                  // cache is built from formState.getForm().
                  getForm(req, res);
                  FormTemplate formTemplate = getFormTemplate(authorState.objectStoreName, authorState.objectID);
                  ArrayList correctedArrayList = wf.createAvailableParameterArray(stepReferences,
                        formState.getWorkflowDefinition(), 31);
                  // No object policy for the new version: the first step's object policies are
                  // counted, and when there are more of them than selected steps,
                  // branchStepObjectPolicyMapping adjusts the mapping before validation.
                  if(stepObjectPolicy == null) {
                     StepRef sr = (StepRef)stepReferences.get(0);
                     NodeList objectPolicies = workflowPolicy.getStepObjectPolicies(sr);
                     if(objectPolicies != null) {
                        int foundNodes = objectPolicies.getLength();
                        if(stepReferences.size() < foundNodes) {
                           //branches are missing, adjust;
                           wf.branchStepObjectPolicyMapping(workflowPolicy, stepReferences);
                        }
                     }
                     // The first step's entry template, if any, is reloaded and passed only to the
                     // first step's validateStep; the other steps are validated with null.
                     ObjectRef entryTemplateData = workflowPolicy.getStepEntryTemplateData(sr);
                     WcmEntryTemplate wcmTemplate = null;
                     if(entryTemplateData != null) {
                        //select from original entry template to revalidate
                        wcmTemplate = wf.getEntryTemplate(entryTemplateData.objectStoreName, entryTemplateData.objectId,
                              entryTemplateData.versionId, true);
                     }
                     for(int i = 0; i < stepReferences.size(); i++) {
                        StepRef step = (StepRef)stepReferences.get(i);
                        if(i == 0) {
                           wf.validateStep(workflowPolicy, step, formTemplate, correctedArrayList, wcmTemplate);
                        }
                        else {
                           wf.validateStep(workflowPolicy, step, formTemplate, correctedArrayList, null);
                        }
                     }
                  }
                  else {
                     // With an object policy available, each step is validated against the new
                     // template and then its object policy is replaced with the one found.
                     for(int i = 0; i < stepReferences.size(); i++) {
                        StepRef step = (StepRef)stepReferences.get(i);
                        wf.validateStep(workflowPolicy, step, formTemplate, correctedArrayList, null);
                        wf.removeStepObjectPolicy(workflowPolicy, step);
                        wf.setStepObjectPolicy(workflowPolicy, stepObjectPolicy, step);
                     }
                  this.adp.setModuleProperty("initEntryTemplate", "initEntryTemplate");
                  }   
                  // A deep copy of the revalidated policy document replaces the view stored under
                  // "viewPolicy", so the view matches the policy; the maps are already validated
                  // here, so validateForm is cleared.
                  Document tempWorkflowDocument = (Document)((XMLFormObject)workflowPolicy).getDocumentElement().cloneNode(true);
                  workflowView = new WorkflowPolicy(tempWorkflowDocument);
                  //resave modified policy into session
                  this.adp.setClassProperty("viewPolicy", workflowView);
                  formState.validateForm = false;
               }
               else {
                  //form template is up to date, publish to all steps
                  formState.validateForm = false;
               }
            }
            // On every path, each selected step records the store, ID, series, label and version
            // numbers of the selection, while the view records them only on the first step.
            for(int i = 0; i < stepReferences.size(); i++) {
               StepRef step = (StepRef)stepReferences.get(i);
               workflowPolicy.setStepFormTemplateData(step, authorState.objectStoreName,
                     authorState.objectID, authorState.verSerID, authorState.objectLabel,
                     Integer.toString(authorState.majorVersion), Integer.toString(authorState.minorVersion));
            }
            workflowView.setStepFormTemplateData((StepRef)stepReferences.get(0), authorState.objectStoreName,
                  authorState.objectID, authorState.verSerID, authorState.objectLabel, Integer.toString(authorState.majorVersion), 
                  Integer.toString(authorState.minorVersion));
         }
         else {
            DocumentPolicy documentPolicy = formState.getDocumentPolicy();
            // An existing document policy is expected to already carry form template data here.
            if(documentPolicy != null) {
               ObjectRef formTemplateData = documentPolicy.getFormTemplateData();
               // Same version series but another object. The entry map is revalidated against the
               // new version and the new version is recorded on the policy.
               if(authorState.verSerID.equalsIgnoreCase(formTemplateData.versionId) 
                     && !authorState.objectID.equalsIgnoreCase(formTemplateData.objectId)) {
                  //selected object is different version of template
                  formState.setFormTemplate(formTemplateData.objectStoreName + "." + formTemplateData.objectId, null);
                  DocumentUtil document = new DocumentUtil();
                  document.setAuthoringDataProvider(adp);
                  getForm(req, res);
                  FormTemplate formTemplate = getFormTemplate(authorState.objectStoreName, authorState.objectID);
                  ObjectRef entryTemplateData = documentPolicy.getEntryTemplateData();
                  WcmEntryTemplate wcmTemplate = null;
                  if(entryTemplateData != null) {
                     wcmTemplate = document.getEntryTemplate(entryTemplateData.objectStoreName, entryTemplateData.objectId,
                           entryTemplateData.versionId, true);
                  }
                  DocumentValidator validator = new DocumentValidator(locale);
                  validator.validateEntryMap(documentPolicy, wcmTemplate, formTemplate);
                  documentPolicy.setFormTemplateData(authorState.objectStoreName, authorState.objectID,
                        authorState.verSerID, authorState.objectLabel);
                  formState.validateForm = false;
               }
               else if(authorState.verSerID.equalsIgnoreCase(formTemplateData.versionId) &&
                     authorState.objectID.equalsIgnoreCase(formTemplateData.objectId)) {
                  //form template is up to date
                  formState.validateForm = false;
               }
               else {
                  formState.setFormTemplate(formTemplateData.objectStoreName + "." + formTemplateData.objectId, null);
               }
            }
            else {
               //need to create document policy for this browse
               DocumentUtil document = new DocumentUtil();
               document.setAuthoringDataProvider(adp);
               getForm(req, res);
               FormTemplate formTemplate = getFormTemplate(authorState.objectStoreName, authorState.objectID);
               document.createDocumentPolicyFromFormTemplate(authorState.objectStoreName, authorState.objectID,
                     authorState.verSerID, authorState.objectLabel);
               document.initializeFormMapFromTemplate(formTemplate, authorState.objectStoreName, authorState.objectID);
               formState.validateForm = false;
            }
         }
      }
      else
      {
         // Without form state there is nowhere to record the selection, so the event fails.
         throw new WcmException(locale, "server.SelectFormWizardPage.NoFormState",
            "No form state object");
      }
   }

   //--------------------------------------------------------------------------
   // Event: UpdateRelease
   //--------------------------------------------------------------------------
   public void onUpdateRelease(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
      // Workflow pages update the step policies and all other types update the document policy,
      // both with the "release" flag.
      if(type == 1) {
         selectFormVersionForWorkflowPolicy(req, res, "release");
      }
      else {
         selectFormVersionForDocumentPolicy(req, res, "release");
      }
   }

   //--------------------------------------------------------------------------
   // Event: UpdateCurrent
   //--------------------------------------------------------------------------
   public void onUpdateCurrent(HttpServletRequest req, HttpServletResponse res)
   throws Exception
   {
      if(type == 1) {
         selectFormVersionForWorkflowPolicy(req, res, "current");
      }
      else {
         selectFormVersionForDocumentPolicy(req, res, "current");
      }
   }

   /**
    * Moves the recorded template to another version of its version series: "release" asks for the
    * current major version and falls back to the current version when getCurrentMajorVersionDocID
    * returns null, and any other flag asks for the current version.
    */
   private void selectFormVersionForWorkflowPolicy(HttpServletRequest req, 
      HttpServletResponse res, String flag) throws Exception {
      WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
      if(workflowPolicy != null) {
         ArrayList stepReferences = formState.getStepReferences();
         // The first step's recorded template stands for all selected steps.
         ObjectRef formTemplateData = workflowPolicy.getStepFormTemplateData((StepRef)stepReferences.get(0));
         if(formTemplateData != null) {
            boolean updateLabel = true;
            String docId = null;
            if(flag.equals("release")) {
               docId = this.adp.getCurrentMajorVersionDocID(formTemplateData.objectStoreName, formTemplateData.versionId);
               if(docId == null) {
                  docId = this.adp.getCurrentVersionDocID(formTemplateData.objectStoreName, formTemplateData.versionId);
               }
            }
            else {
               docId = this.adp.getCurrentVersionDocID(formTemplateData.objectStoreName, formTemplateData.versionId);
            }
            // The target document is the one already recorded; the label and version data are
            // refreshed and written back, with the version numbers going only to the view's first
            // step.
            if(formTemplateData.objectId.equalsIgnoreCase(docId)) {
               // we are up to date
               getSelectedObjectProperties(updateLabel);
               for(int i = 0; i < stepReferences.size(); i++) {
                  workflowPolicy.setStepFormTemplateData((StepRef)stepReferences.get(i), authorState.objectStoreName,
                        authorState.objectID, authorState.verSerID, authorState.objectLabel);
               }
               WorkflowPolicy tempWorkflowPolicy = (WorkflowPolicy)this.adp.getClassProperty("viewPolicy");
               tempWorkflowPolicy.setStepFormTemplateData((StepRef)stepReferences.get(0), authorState.objectStoreName,
                     authorState.objectID, authorState.verSerID, authorState.objectLabel, Integer.toString(authorState.majorVersion), 
                     Integer.toString(authorState.minorVersion));
            }
            else {
               // The selection is switched to the target document before its properties are
               // loaded, so label and version numbers belong to the new version; the store name
               // and version series are unchanged.
               authorState.objectID = docId;
               getSelectedObjectProperties(updateLabel);
               getForm(req, res);
               WorkflowUtil wf = new WorkflowUtil();
               wf.setAuthoringDataProvider(adp);
               WorkflowPolicy workflowView = (WorkflowPolicy)this.adp.getClassProperty("viewPolicy");
               // The object policy is looked up for the target document within the recorded
               // version series.
               Node stepObjectPolicy = wf.getStepObjectPolicy(workflowPolicy, formTemplateData.objectStoreName,
                    docId, formTemplateData.versionId);      
               // clear the form template cache
               formState.setFormTemplate(formTemplateData.objectStoreName + "." + formTemplateData.objectId, null);
               //select from modified form template to revalidate
               FormTemplate formTemplate = getFormTemplate(formTemplateData.objectStoreName, docId);
               ArrayList correctedArrayList = wf.createAvailableParameterArray(stepReferences,
                     formState.getWorkflowDefinition(), 31);
               // No object policy for the target version: the branch-count check and first-step
               // entry template revalidation match the same-series case in onSelectObject.
               if(stepObjectPolicy == null) {
                  StepRef sr = (StepRef)stepReferences.get(0);
                  NodeList objectPolicies = workflowPolicy.getStepObjectPolicies(sr);
                  if(objectPolicies != null) {
                     int foundNodes = objectPolicies.getLength();
                     if(stepReferences.size() < foundNodes) {
                        //branches are missing, adjust;
                        wf.branchStepObjectPolicyMapping(workflowPolicy, stepReferences);
                     }
                  }
                  ObjectRef entryTemplateData = null;
                  WcmEntryTemplate wcmTemplate = null;
                  entryTemplateData = workflowPolicy.getStepEntryTemplateData(sr);
                  if(entryTemplateData != null) {
                     //select from modified entry template to revalidate
                     wcmTemplate = wf.getEntryTemplate(entryTemplateData.objectStoreName, entryTemplateData.objectId, 
                        entryTemplateData.versionId, true);
                  }
                  for(int i = 0; i < stepReferences.size(); i++) {
                     StepRef step = (StepRef)stepReferences.get(i);
                     if(i == 0) {
                        wf.validateStep(workflowPolicy, step, formTemplate, correctedArrayList, wcmTemplate);
                     }
                     else {
                        wf.validateStep(workflowPolicy, step, formTemplate, correctedArrayList, null);
                     }
                  }
               }
               else {               
                  // With an object policy, every step is validated without an entry template and
                  // then given the found object policy.
                  ObjectRef entryTemplateData = null;
                  WcmEntryTemplate wcmTemplate = null;
                  for(int i = 0; i < stepReferences.size(); i++) {
                     StepRef step = (StepRef)stepReferences.get(i);
                     wf.validateStep(workflowPolicy, step, formTemplate, correctedArrayList, wcmTemplate);
                     wf.removeStepObjectPolicy(workflowPolicy, step);
                     wf.setStepObjectPolicy(workflowPolicy, stepObjectPolicy, step);
                  }
               adp.setModuleProperty("initEntryTemplate", 
                     "initEntryTemplate");
               }  
               // The view stored under "viewPolicy" is replaced with a deep copy of the
               // revalidated policy before the new version data is written to both.
               Document tempWorkflowDocument = (Document)((XMLFormObject)workflowPolicy).getDocumentElement().cloneNode(true);
               workflowView = new WorkflowPolicy(tempWorkflowDocument);
               //resave modified policy into session
               this.adp.setClassProperty("viewPolicy", workflowView);
               formState.validateForm = false;
               // Every selected step records the new version, including its version numbers; the
               // view receives them on the first step only.
               for(int i = 0; i < stepReferences.size(); i++) {
                  workflowPolicy.setStepFormTemplateData((StepRef)stepReferences.get(i), authorState.objectStoreName,
                        authorState.objectID, authorState.verSerID, authorState.objectLabel,
                        Integer.toString(authorState.majorVersion), Integer.toString(authorState.minorVersion));
               }
               workflowView.setStepFormTemplateData((StepRef)stepReferences.get(0), authorState.objectStoreName,
                     authorState.objectID, authorState.verSerID, authorState.objectLabel,
                     Integer.toString(authorState.majorVersion), Integer.toString(authorState.minorVersion));
            }
         }
         else {
            // Both missing-policy and missing-template cases are reported with the same message.
            throw new WcmException(locale, "server.SelectFormWizardPage.NoFormSelected",
               "No Form Template has been selected yet.");
         }
      }
      else {
         throw new WcmException(locale, "server.SelectFormWizardPage.NoFormSelected",
            "No Form Template has been selected yet.");
      }
   }
   
   /**
    * Document-policy counterpart of selectFormVersionForWorkflowPolicy: the same "release" and
    * "current" version lookup, but only the entry map is revalidated.
    */
   private void selectFormVersionForDocumentPolicy(HttpServletRequest req, HttpServletResponse res, String flag)
   throws Exception {
      DocumentPolicy documentPolicy = formState.getDocumentPolicy();
      if(documentPolicy != null) {
         ObjectRef formTemplateData = documentPolicy.getFormTemplateData();
         if(formTemplateData != null) {
            boolean updateLabel = true;
            String docId = null;
            if(flag.equals("release")) {
               docId = this.adp.getCurrentMajorVersionDocID(formTemplateData.objectStoreName, formTemplateData.versionId);
               if(docId == null) {
                  docId = this.adp.getCurrentVersionDocID(formTemplateData.objectStoreName, formTemplateData.versionId);
               }
            }
            else {
               docId = this.adp.getCurrentVersionDocID(formTemplateData.objectStoreName, formTemplateData.versionId);
            }
            // Already on the target document: only the label is refreshed and written back, since
            // a document policy stores no version numbers.
            if(formTemplateData.objectId.equalsIgnoreCase(docId)) {
               // we are up to date
               getSelectedObjectProperties(updateLabel);
               documentPolicy.setFormTemplateData(authorState.objectStoreName, authorState.objectID, 
                     authorState.verSerID, authorState.objectLabel);
            }
            else {
               // The selection is switched to the target document so its label is loaded, and the
               // Form is rebuilt before the new version's template is fetched.
               authorState.objectID = docId;
               getSelectedObjectProperties(updateLabel);
               getForm(req, res);
               DocumentUtil document = new DocumentUtil();
               document.setAuthoringDataProvider(adp);
               FormTemplate formTemplate = getFormTemplate(formTemplateData.objectStoreName, docId);
               ObjectRef entryTemplateData = documentPolicy.getEntryTemplateData();
               WcmEntryTemplate wcmTemplate = null;
               if(entryTemplateData != null) {
                  wcmTemplate = document.getEntryTemplate(entryTemplateData.objectStoreName, entryTemplateData.objectId,
                        entryTemplateData.versionId, true);
               }
               DocumentValidator validator = new DocumentValidator(locale);
               validator.validateEntryMap(documentPolicy, wcmTemplate, formTemplate);
               // The policy keeps its store and version series and records the new document ID
               // with the freshly loaded label.
               documentPolicy.setFormTemplateData(formTemplateData.objectStoreName, docId,
                     formTemplateData.versionId, authorState.objectLabel);
               formState.validateForm = false;
            }
         }
         else {
            throw new WcmException(locale, "server.SelectFormWizardPage.NoFormSelected",
                  "No Form Template has been selected yet.");
         }
      }
      else {
         throw new WcmException(locale, "server.SelectFormWizardPage.NoFormSelected",
                  "No Form Template has been selected yet.");
      }
      
   }
   
   /**
    * Loads the display name and version data of authorState.objectID; the name property is
    * whichever one the object store preferences configure.
    */
   private void getSelectedObjectProperties(boolean assignLabel) throws Exception
   {
      // Get document label and version information
      String docNameProp = WcmWorkplaceConfig.getInstance(getController())
         .getObjectStorePrefs(authorState.objectStoreName).getDocumentNameProperty();
      // The configured name property and the three version properties are requested in one call.
      String[] props = new String[] {
         docNameProp,
         "MajorVersionNumber",
         "MinorVersionNumber",
         "VersionStatus" };

 
      Map map = adp.getPropertyValue(authorState.objectStoreName,
                                            authorState.objectID,
                                            BaseObject.TYPE_DOCUMENT,
                                            props);

      // When assignLabel is true, the label comes from the name property, or falls back to the
      // object ID when the returned map has no entry for it; when false, the existing label is
      // kept.
      if(assignLabel) {
         if(map.containsKey(docNameProp)) {       
            authorState.objectLabel = (String)map.get(docNameProp);
         }
         else {
            authorState.objectLabel = authorState.objectID;
         }
      }
      // selectedLabel is copied on every call, even when the label itself was not reassigned.
      authorState.selectedLabel = authorState.objectLabel;
      // The version values are read as Integer objects from the property map.
      authorState.majorVersion = ((Integer)map.get(
         "MajorVersionNumber")).intValue();
      authorState.minorVersion = ((Integer)map.get(
         "MinorVersionNumber")).intValue();
      authorState.versionStatus = ((Integer)map.get(
         "VersionStatus")).intValue();
   }

   //--------------------------------------------------------------------------
   // Wizard interface methods
   //--------------------------------------------------------------------------
   public void panelInit() throws Exception
   {
      // Copies the recorded template, from the first step in workflow mode or from the document
      // policy otherwise, into the selection so the chooser shows it; with none recorded the
      // selection is cleared.
      ObjectRef formTemplateData = null;
      if(type == 1) {
         WorkflowPolicy wfDocument = formState.getWorkflowPolicy();
         if ( wfDocument != null)
         {
            formTemplateData = wfDocument.getStepFormTemplateData(
               (StepRef)formState.getStepReferences().get(0));
         }
      }
      else {
         DocumentPolicy documentPolicy = formState.getDocumentPolicy();
         if(documentPolicy != null) {
            formTemplateData = documentPolicy.getFormTemplateData();
         }
      }

      if (formTemplateData != null)
      {
         // Version numbers are not set here; onStartPage checks for them and loads them.
         authorState.objectStoreName = formTemplateData.objectStoreName;
         authorState.objectID = formTemplateData.objectId;
         authorState.verSerID = formTemplateData.versionId;
         authorState.objectLabel = formTemplateData.objectLabel;
         authorState.mimeType = "application/x-filenet-itxformtemplate";
         authorState.objectType = BaseObject.TYPE_DOCUMENT;
      }
      else {
         authorState.clearObjectStoreData();
      }
   }

   public void panelSave(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
      // Rebuilds the Form from the submitted request and stores it in form state, where
      // getFormTemplate reads it.
      getForm(req, res);
   }

   public boolean panelValidate() throws Exception
   {
      // No selection is reported by an exception rather than by returning false.
      if (authorState.objectID == null)
      {
         throw new WcmException(locale, "server.SelectFormWizardPage.NoFormTemplateSelected",
            "A Form Template must be selected before continuing to the next step.");
      }

      // The data provider and form state are looked up again when null, the same way initialize
      // does.
      if(this.adp == null) {
         adp = (WcmAuthoringDataProvider)queryDataProvider(
               "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      }
      if(this.formState == null) {
         formState = FormState.getInstance(adp);
      }
      if(type == 1) {
         WorkflowUtil wf = new WorkflowUtil();
         wf.setAuthoringDataProvider(adp);
         WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
         WorkflowPolicy workflowView = (WorkflowPolicy)this.adp.getClassProperty("viewPolicy");
         // validateForm still true means no handler reconciled the maps: each selected step's form
         // maps are rebuilt from the chosen template, and the view's first step as well.
         if(this.formState.validateForm) {
            FormTemplate formTemplate = getFormTemplate(authorState.objectStoreName, authorState.objectID);
            ArrayList stepReferences = formState.getStepReferences();
            for(int i = 0; i < stepReferences.size(); i++) {
               workflowPolicy.removeStepFormMaps((StepRef)stepReferences.get(i));
               wf.initializeFormMapFromTemplate(formTemplate, workflowPolicy, (StepRef)stepReferences.get(i));
            }
            //initialize formMap in view
            workflowView.removeStepFormMaps((StepRef)stepReferences.get(0));
            wf.initializeFormMapFromTemplate(formTemplate, workflowView, (StepRef)stepReferences.get(0));
         this.formState.validateForm = false;
         }
         // The view is rebuilt from the policy on every validation, whether or not form maps were
         // rebuilt above.
         wf.createWorkflowPolicyView(workflowView, workflowPolicy, formState.getStepReferences(), formState.getWorkflowDefinition());
      }
      else {
         // For documents, an outstanding validation recreates the document policy and its form map
         // from the chosen template.
         if(this.formState.validateForm) {
            DocumentUtil document = new DocumentUtil();
            document.setAuthoringDataProvider(adp);
            FormTemplate formTemplate = getFormTemplate(authorState.objectStoreName, authorState.objectID);
            document.createDocumentPolicyFromFormTemplate(authorState.objectStoreName, authorState.objectID, 
                  authorState.verSerID, authorState.objectLabel);
            document.initializeFormMapFromTemplate(formTemplate, authorState.objectStoreName, authorState.objectID);
            formState.validateForm = false;
         }
      }
      // Returns true whenever no exception was thrown.
      return true;
   }

   public void panelFinish(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
   }

   public void panelCancel(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
   }

   public Iterator getValidationErrors()
   {
      // Returns null instead of an iterator; failures are reported by the exceptions thrown in
      // panelValidate.
      return null;
   }
   
   public boolean isFinished() throws Exception
   {
      // Any selected object ID counts as finished.
      return (authorState.objectID != null);
   }

   //--------------------------------------------------------------------------
   // Misc methods
   //--------------------------------------------------------------------------
   /**
    * Get path view
    * @return PathView
    */
   public PathView getPathView() throws Exception
   {
      // Null unless the page was built with type 1.
      return pathView;
   }

   /**
    * Get select object module
    * @return SelectObjectModule
    */
   public SelectObjectModule getSelectObjectModule() throws Exception
   {
      return selectFormTemplate;
   }

    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------

    // Get form object
    //----------------
    private Form getForm(HttpServletRequest req, HttpServletResponse res)
        throws Exception
    {
        // Create main form
        Form form = 
            FormFactory.createForm(req, res, getController());

        // Save in form state
        formState.setForm(form);
        // Callers here ignore the returned Form and reach it again through formState.
        return form;
    }

    // Get form template object, creating and caching it if needed
    //------------------------------------------------------------
    private FormTemplate getFormTemplate(String objectStoreName, String docID)
            throws Exception
    {
        // The cache key joins the store name and document ID with a dot, so store "OS1" and
        // document "D7" give "OS1.D7"; the calls that drop cache entries build the same form of
        // key.
        String templateStr = objectStoreName + "." + docID;
        FormTemplate formTemplate = formState.getFormTemplate(templateStr);
        if(formTemplate == null) {
           // A template is built from the Form last stored by getForm, so getForm must have run in
           // this request or an earlier one.
           formTemplate = new FormTemplate(formState.getForm());
           // The template source is loaded by the object store's ID, which the data provider
           // resolves from the store name.
           formTemplate.createTemplateSource(
                 this.adp.getObjectStoreId(objectStoreName), docID);
          // Cached so later calls for the same store and document reuse it until a caller drops
          // the entry.
          formState.setFormTemplate(objectStoreName + "." + docID, formTemplate);
       }
        
        return formTemplate;
    }
}
