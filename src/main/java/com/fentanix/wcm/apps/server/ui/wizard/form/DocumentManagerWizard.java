package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmSecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmPanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.ui.WcmMultiPanelSequenceModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.FormProperty;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * This class extends the WcmWizardModule to provide the basic structure for a complicated task.
 * It contains a set of wizard pages for creating or modifying a document policy
 * and a set of wizard pages for saving it.
 */
public class DocumentManagerWizard extends WcmWizardModule
{
   // create forms wizard step names and titles
   private static final WcmString wsAddTitle = new WcmString("server.DocumentManagerWizard.addTitle", "Add Document Policy");
   private static final WcmString wsModifyTitle = new WcmString("server.DocumentManagerWizard.modifyTitle", "Modify Document Policy");
   private static final WcmString wsSteps = new WcmString("server.DocumentManagerWizard.steps", "Steps");
   private static final WcmString wsCreatePolicy = new WcmString("server.DocumentManagerWizard.createPolicy", "Create Policy");
   private static final WcmString wsModifyPolicy = new WcmString("server.DocumentManagerWizard.modifyPolicy", "Modify Policy");
   private static final WcmString wsSaveMap = new WcmString("server.DocumentManagerWizard.savePolicy", "Save Policy");
   private static final WcmString wsCancelAddText = new WcmString("server.DocumentManagerWizard.AddCancelText", "To exit Add Document Policy, click {0}Cancel{1}");
   private static final WcmString wsCancelModText = new WcmString("server.DocumentManagerWizard.ModifyCancelText", "To exit Modify Document Policy, click {0}Cancel{1}");
   private static final WcmString wsObjectStore = new WcmString("server.DocumentManagerWizard.ObjectStore", "Object Store");
   private static final WcmString wsFormTemplate = new WcmString("server.DocumentManagerWizard.FormTemplate", "Form Template");
   private static final WcmString wsEntryTemplate = new WcmString("server.DocumentManagerWizard.EntryTemplate", "Entry Template");
   private static final WcmString wsNotSelected = new WcmString("server.DocumentManagerWizard.NotSelected", "(Not Selected)");
   private static final WcmString wsFinishText = new WcmString("server.DocumentManagerWizard.FinishText", "To save, click {0}Finish{1}");
   private static final WcmString wsNone = new WcmString("server.DocumentManagerWizard.none", "None");

   /**
    * Constant for when the current mode is add. Add is used when
    * the user creates a new document policy.
    */
   public static final String MODE_ADD = "ADD";

   /**
    * Constant for when the current mode is modify. Modify is used when
    * actually modifying an existing document policy (as opposed to when
    * a user adds a new one).
    */
   public static final String MODE_MODIFY = "MODIFY";
   
   /**
    * Constant for when the mode is update. Update is used when the
    * document policy is upgraded before it is modified. The mode is
    * switched to modify once the upgrade is done.
    */
   public static final String MODE_UPDATE = "UPDATE";

   /** Contains "ADD" or "MODIFY": The wizardMode is ADD if the user is creating a new document policy and
    *  MODIFY if the user is modifying (or updating) an existing document policy. */
   private String wizardMode = null;

   /** The WcmAuthoringDataProvider that handles all the operations requiring the data provider */
   private WcmAuthoringDataProvider adp = null;

   /** The WcmNavigationDataProvider that provides methods for querying file system folders. */
   private WcmNavigationDataProvider ndp = null;

   /** The WcmFormState data structure for providing the storage of
       form data and configuration. */
   private FormState formState = null;

   /**
    * The page where the user selects the form to use to create the
    * document policy.
    */
   private SelectFormWizardPage selectFormPage = null;

   /** The wizard page where user choose entry template and fill in form-class mapping. */
   private SelectEntryWizardPage selectEntryPage = null;

   /**
    * The page where the user defines the map from form template
    * properties to entry template properties. This is used within
    * the context of the create document policy.
    */
   private DefinePropertyMapWizardPage propertyMapPage = null;

   /**
    * The page where the user can select a folder to add the document
    * policy to.
    */
   private FormManagerFolderSelectionWizardPage folderSelectionPage = null;

   /** 
    * The page where someone fills out the properties for the form 
    * policy object that they are creating.
    */
   private FormManagerPropertiesWizardPage propertiesPage = null;

   /** 
    * The page where users set the security on the document policy that 
    * are creating. 
    */
   private FormManagerSecurityWizardPage securityPage = null;

   /**
    * Hashtable of the steps (specified by wizard page instance name)
    * which should be in the createMap structure and all others should
    * be in the saveMap structure.
    *
    * Note that the key in the hashtable is the wizard page instance
    * name. The actual method which calls the WcmUiModule.getName()
    * will get the module name without the page name (ie., "xxx!" is
    * removed if "xxx" is the page name and "!" is the separator). The
    * equals for the Hashtable.get method is case-sensitive.
    */
   private Hashtable createMapWizard = new Hashtable();

   /** Root node of the steps tree */
   private WcmTreeNode rootNode;
   
   /** Root node of the create or modify policy structure. */
   private WcmTreeNode createMapRootNode;

   /** Root node of the save policy structure. */
   private WcmTreeNode saveMapRootNode;
   
   /** The starting state of the document policy (if there was one) */
   private DocumentPolicy originalPolicy = null;

   /** The first page of wizard is only added when the wizard is started or no operation is given */
   private boolean addFirstPage = true;

   /** The page index of security page; the Finish link is shown on the pages before it. */
   private int setSecurityPageIndex;

   /**
    * Initializes the variables.
    * @exception  com.fentanix.wcm.toolkit.util.WcmException
    */
   public void initialize() throws Exception
   {
      // Get the controller
      WcmController wcmController = this.getController();

      // Subscribe for global events to handle the close event.
      this.subscribeGlobalEvent("BannerClose");

      // Set the locale
      locale = wcmController.getClientLocale();

      // Check if we have data providers
      adp = (WcmAuthoringDataProvider) queryDataProvider(
         "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      ndp = (WcmNavigationDataProvider) queryDataProvider(
         "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
      if ((adp == null) || (ndp == null))
      {
         // Both data providers are required. Every later step calls adp or ndp without a null
         // check.
         throw new WcmException(locale, "server.DocumentManagerWizard.NoDataProvider", "No data provider");
      }

      // We have the data providers, so retrieve the form state.
      formState = FormState.getInstance(adp);
                    
      // Check if this is a newly-initialized wizard. If so, we
      // should wipe out ALL of our state and re-initialize from
      // scratch.
      String op = wcmController.getNewPageParameter("op");
      // Only StartWizard and UsePageParams wipe and rebuild the state. Any other op, or none,
      // keeps the form state and window properties from earlier requests of the same wizard.
      if ((op != null)
          && (op.equals("StartWizard") 
              || op.equals("UsePageParams")))
      {
          // Wipe out all of the data that could have been added
          // before.
          formState.clearData(true);
          
          initialStateData ();

          // Check parameters
          String mode = wcmController.getNewPageParameter("mode");
          // A missing mode parameter means ADD, so mode is never null from here on.
          if (mode == null)
          {
              mode = MODE_ADD;
          }
          if ((mode != null) && mode.equalsIgnoreCase(MODE_ADD))
          {
              // If coming from a page with URL parameters via page launch
              // reset the global state based on the URL parameters.
              // This block uses the current view pages object store and selectedID
              // as the context for the form template.
              if (op.equals("UsePageParams"))
              {
                  // reset the parameter map authoring state
                  WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);
                  WcmAuthoringState aState = WcmAuthoringState.getInstance(adp, wcmController);
                  // The object chosen on the launching page becomes the current object, so the
                  // policy is built from that form template.
                  aState.objectID = aState.selectedID;

                  // create a new document policy based on the object store, form template id, form template version and label
                  DocumentUtil docPolicyUtil = new DocumentUtil();
                  docPolicyUtil.setAuthoringDataProvider(adp);
                  docPolicyUtil.createDocumentPolicyFromFormTemplate(aState.objectStoreName,aState.selectedID,aState.verSerID,aState.objectLabel);
                  
                  // build a form template instance from the current form
                  FormTemplate ftemplate = new FormTemplate(formState.getForm());
                  String objectStoreId = adp.getObjectStoreId(aState.objectStoreName);
                  // The template source needs the object store id, while the state keeps the
                  // object store name. Both are looked up from the same aState.
                  ftemplate.createTemplateSource(objectStoreId, aState.selectedID);

                  // The key is the object store name dot form template id.
                  formState.setFormTemplate
                     (aState.objectStoreName+"."+aState.selectedID,ftemplate);
                  
                  // initialize the form map data from the form template
                  docPolicyUtil.initializeFormMapFromTemplate
                     (ftemplate,aState.objectStoreName, aState.selectedID);
              }
              
          } 
          else if (
              (mode != null)
                  && (mode.equalsIgnoreCase(MODE_MODIFY) || mode.equalsIgnoreCase(MODE_UPDATE)))
          {
              // Checkout the current version of the document policy
              // that belongs to the "vsId" parameter.
              String objStoreName = 
                  WcmEncodingUtil.decodeLabel(wcmController.getPageParameterString("objectStoreName"));
              String vsId = wcmController.getPageParameter("vsId");
              String id = adp.getCurrentVersionDocID(objStoreName, vsId);
                      
              String returnUrl = wcmController.getPageParameter("returnUrl");
              
              // Now check to see if the document can be checked out. If it is
              // already checked out, it must be checked out by the current user.
              String docId = null; 
              // After this try block, docId holds a reservation id, whether from a new checkout or
              // from a reservation the current user already holds. A checkout by another user ends
              // the wizard before anything is stored.
              try
              {
                  // check out the document
                  docId = adp.doCheckoutDocument(objStoreName, id, 1, 32);
              }
              catch (VersioningException ve)
              {
                  // the user can't check out the document, so determine if the user 
                  // is the person who has checked out the document
                  if (adp.isCheckedOutByCurrenUser(objStoreName, id, 1))
                  {
                      // The checked out user is the current user, so get the reservation ID
                      docId = adp.getReservationID(objStoreName, id);
                  }
                  else
                  {
                      // the document is checked out by another user need to return 
                      // that information back to the UI
                      throw new WcmException(locale,
                           "server.DocumentManagerWizard.CheckedOutByAnotherUser",
                           "This document policy is already checked out by another user.");
                  }
              }
              // The update right is checked only after the checkout. On failure the checkout is
              // cancelled first, when that is allowed, so no reservation is left behind before the
              // exception is thrown.
              if (!adp.getSecurityRight(objStoreName,docId,BaseObject.TYPE_DOCUMENT,
                                        64L,
                                        true))
              {
                  // user has no permission to update the document, so clean up by canceling
                  // the checkout if they can
                  if (adp.canCancelCheckout(objStoreName,docId))
                     adp.doCancelCheckout(objStoreName,docId,1);
                  
                  // throw a wcm exception stating that the user doesn't have right
                  // to change the document policy
                  WcmException e = new WcmException(locale,"server.DocumentManagerWizard.DoNotHavePermissionError",
                                                    "User does not have permission to change this document policy");
                  
                  // default the return url to the WcmCloseWindow.jsp page
                  if (returnUrl == null) 
                      returnUrl = this.getBasePath() + "/WcmCloseWindow.jsp";
                  // The error page returns to returnUrl, or to WcmCloseWindow.jsp under the base
                  // path when none was passed.
                  e.setReturnUrl(returnUrl);
                  
                  // throws the exception stating that the user doesn't have permission
                  throw e;
              }
              
              // We store the object store name and id of the checked out form in order
              // to support a cancel operation. When cancel is called, we use these window
              // variables to cancel the checkout.
              adp.setWindowProperty(this.getName() + "objectStoreName",
                         objStoreName, false);
              // These two keys are prefixed with the module name and hold the reservation id, not
              // the version id. cancel(), cleanup() and onFinish read the same keys. A non-empty
              // pair means this wizard still owns an open checkout.
              adp.setWindowProperty(this.getName() + "objectId",
                                    docId, false);

              // Retrieve the document policy. In this form wizard, the form contents
              // are actually stored in the contents of the document policy object.
              DocumentPolicy docPolicy = new DocumentPolicy();
              docPolicy.setAuthoringDataProvider(adp);
              // The policy is loaded from the current version id, not from the reservation in
              // docId.
              docPolicy.doLoadFromId(objStoreName, id);
              
              // if this is for the update button call the DocumentUtil class to
              // update the document policy before starting the modify document policy page
              if (mode.equals(MODE_UPDATE))
              {
                  // call the DocumentUtil class to upgrade the document policy form
                  DocumentUtil util = new DocumentUtil();
                  util.setAuthoringDataProvider(adp);
                  // The upgrade is applied to the loaded policy before it goes into the form
                  // state, so the pages see the upgraded form. Mode is then stored as MODIFY, and
                  // later requests never see UPDATE.
                  util.updateDocumentPolicy(docPolicy, objStoreName);
                  
                  // set the mode to be MODIFY so that the rest of the logic will work
                  // the same as if you clicked on the MODIFY link
                  mode = MODE_MODIFY;
              }

              // Initialize our document policy to the values loaded,
              formState.setDocumentPolicy(docPolicy);

              // use the parameter map navigation state
              WcmNavigationState.setKey("_parameterMapNavigationPageState", this);

              // use the parameter map authoring state
              WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);

              WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);
              WcmNavigationState navInst = WcmNavigationState.getInstance(ndp);

              // update the state variables to indicate that we're
              // already working in the objectstore and form template
              // of the document policy that has been retrieved.
              ObjectRef ref = docPolicy.getFormTemplateData();
              // The navigation state changes only when the policy names an object store. The
              // authoring state takes the name even when it is null or empty.
              String settingsDefiniationObjectStore = ref.objectStoreName;
              if ((settingsDefiniationObjectStore != null) &&
                  (settingsDefiniationObjectStore.length() > 0))
              {
                  // update the navigation state var to include the object store id (name)
                  // and to set the navigation type = object store
                  navInst.objectStoreName = settingsDefiniationObjectStore;
                  navInst.objType = WcmParameter.getObjectTypeInt("objectstore");
              }
              // set the selected object store to be the one that has the form template
              // associated with the document policy
              authorState.objectStoreName = settingsDefiniationObjectStore;
              authorState.objectType = WcmParameter.getObjectTypeInt("document");
              authorState.objectID = ref.objectId;
              // selectedID is set equal to objectID so the form template of the loaded policy
              // counts as the selected one, as if the user had picked it.
              authorState.selectedID = authorState.objectID;
              authorState.verSerID = ref.versionId;
          }
                  
          // Save the mode back to the DP, since we might have changed it
          // based on whether we should update this object or not.
          adp.setWindowProperty("mode", mode, false);

          // Clear the view policy.
          adp.setClassProperty("viewPolicy", null);
      }
      
      // initialize the wizard mode on every page event
      wizardMode = (String) adp.getWindowProperty("mode");

      // determine if we should add the first page to the step tree
      // only do this if the page has not just been re-initialized.
      String operation = this.getController().getPageParameter("op");
      // addFirstPage reads the plain page parameter, so it is false for op=UsePageParams: the form
      // template already comes from the launching page, and the form selection page is left out of
      // the panel list.
      addFirstPage = ((operation == null) || operation.equals("StartWizard"));

      // Add the page to select the form template for creating the
      // document policy.
      if (addFirstPage)
         configureFormSelectionPage();

      // Add the page for selecting the entry template used to create
      // the document policy from.
      configureEntrySelectionPage();

      // Add the page for mapping from the selected form to the
      // selected entry template.
      configureDefinePropertyMapPage();

      // Add the folder selection page if and only if we are working
      // with an add document policy wizard
      if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
      { 
          // add folder selection page
          configureDocumentPolicyFolderSelectionPage();
      }
        
      // Add the page (property entry page) to select the
      // properties for the current document policy.
      configureDocumentPolicyPropertiesSelectionPage();
        
      // Add the page (security selection page) to select set
      // the security for the new object that is being created.
      setSecurityPageIndex = configureDocumentPolicySecuritySelectionPage();

      // Let the base wizard initialize.
      super.initialize();

      // Set title and cancel link text according to wizard mode.
      if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) 
      {
         this.setMultiPanelModuleTitle(wsModifyTitle);
         this.setCancelLinkText(wsCancelModText);
      }
      else 
      {
         this.setMultiPanelModuleTitle(wsAddTitle);
         this.setCancelLinkText(wsCancelAddText);
      }

      // Now get and store the starting condition of the document
      // policy.
      originalPolicy = formState.getOriginalDocumentPolicy();
      // The original policy is captured once per wizard run, on the first request with a loaded
      // policy. onFinish sets it back to null.
      if (originalPolicy == null)
      {
         XMLFormObject form = formState.getDocumentPolicy();
         if (form != null)
         {
            // A deep clone, so later edits to the live policy through the pages do not change this
            // starting copy.
            Document doc = (Document) form.getDocumentElement().
               cloneNode(true);
            formState.setOriginalPolicy(originalPolicy = 
               new DocumentPolicy(doc));
         }
      }
                    
      // Make sure that the left side treenode still exists.
      if (createMapRootNode == null)
      {
         // Since the tree hasn't been built yet, do so now.
         rootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
            wsSteps, wsSteps.toString(locale));
         if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
         {
            createMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
               wsCreatePolicy, wsCreatePolicy.toString(locale));
         }
         else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) 
         {
            createMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
               wsModifyPolicy, wsModifyPolicy.toString(locale));
         }

         // Now add the save policy root node.
         saveMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
            wsSaveMap, wsSaveMap.toString(locale));
      }
   }

   /**
    * Notification from a new page being loaded.
    *
    * @param  request  The http request.
    * @param  response The http response.
    * @exception  com.fentanix.wcm.toolkit.util.WcmException
    */
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // If the mode is modify and the current panel is before the
      // security page, add the Finish link to the text links bar.
      if (wizardMode.equalsIgnoreCase(MODE_MODIFY)
          && (currentPanelNumber < setSecurityPageIndex))
      {
         // In MODIFY mode a Finish link is shown on every panel before the security page.
         // setSecurityPageIndex is -1 when the security page is hidden, so no panel gets the link
         // then. For example, with the form selection page present, the security page is the fifth
         // panel and the first four show Finish.
         WcmTextLinksBar txtLinkBar = getTextLinksBar();
         String formName = getFormName();
         String event = "Finish";
         String selectEvent = getAnchor(event, formName, currentPanelNumber);
                        
         if (formName != null)
         {                
            // The script blanks the href of the element with id finishWizard, the id given to the
            // link below, after the Finish event has been built.
            selectEvent += "document.getElementById('finishWizard').href='';";
         }
                        
         // Position 0 puts the Finish text first in the links bar.
         txtLinkBar.addItemWithId(0, wsFinishText, selectEvent, "finishWizard");
      } 

      // Now finish our own rendering.
      super.onStartPage(request, response);

      ((BannerBar) bannerModule).setRenderImage(false);
      bannerModule.setVisibleLinks(true, false, false, false, true);
   }

   /**
    * Clears the window and class properties and the form state used by
    * this wizard.
    *
    * @exception  com.fentanix.wcm.toolkit.util.WcmException
    */
   public void cleanup() throws Exception
   {
      // cleanup() can run on an instance whose initialize() never set adp, so the provider is
      // looked up here.
      if (adp == null)
      {
        adp = (WcmAuthoringDataProvider) queryDataProvider(
           "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      }

      // remove the document policy from the context data provider
      adp.setClassProperty("viewPolicy", null);

      // remove the object id and object store properties from the context data provider
      adp.setWindowProperty(this.getName() + "objectStoreName", null, false);
      adp.setWindowProperty(this.getName() + "objectId", null, false);
      
      // reset the FormState cache 
      FormState.getInstance(adp).clearData(true);

      // call the super to handle the cleanup
      super.cleanup();
   }

   /**
    * This should be implemented by children of this wizard in order
    * to specify the SummaryItems for the summary page.
    *
    * @exception  com.fentanix.wcm.toolkit.util.WcmException
    */
   protected void configureSummary() throws Exception
   {
      // use the parameter map authoring state
      WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);

      // Show the object store, the form template and the
      // entry template.
      WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);

      // Add the object store name info.
      String info = authorState.objectStoreName;
      // A missing object store or form template label is shown as "(Not Selected)" instead of
      // being left blank.
      if (info == null)
         info = wsNotSelected.toString(locale);
      addSummaryItem(wsObjectStore, info);

      // Add the form template name info.
      info = authorState.selectedLabel;
      if (info == null)
         info = wsNotSelected.toString(locale);
      addSummaryItem(wsFormTemplate, info);

      // use the entry map authoring state
      WcmAuthoringState.setKey("_entryMapAuthorPageState", this);

      // Add the selected entry template name info (entry template).
      authorState = WcmAuthoringState.getInstance(adp);
      String name = null;
      // The entry template label comes from the entry map state. When that is empty, the entry
      // template reference stored in the policy is used, and "(Not Selected)" when neither has
      // one.
      if (authorState.selectedLabel != null) 
         name = authorState.selectedLabel;
      else 
      {
         DocumentPolicy policy = formState.getDocumentPolicy();
         if (policy != null)
         {
            ObjectRef ref = policy.getEntryTemplateData();
            if (ref != null)
               name = ref.objectLabel;
         }
      }
      if (name == null)
         name = wsNotSelected.toString(locale);
      addSummaryItem(wsEntryTemplate, name);
   }

   /**
    * This method is called when the user hits the finish button.
    * It saves the document policy, then either redirects to the
    * confirmation page or cancels out of the wizard.
    *
    * @param  request  The http request.
    * @param  response The http response.
    * @exception  com.fentanix.wcm.toolkit.util.WcmException
    */
   public void onFinish(HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      // Clear the preserved original policy.
      formState.setOriginalPolicy(null);

      // Update the global "places" state variables
      WcmAuthoringState.setKey("_authorPageState", this);
      WcmNavigationState.setKey("_navigationPageState", this);
      WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);
      WcmNavigationState navInst = WcmNavigationState.getInstance(ndp);
      FormState policyState = FormState.getInstance(adp);

      // Set the document property XML property pointer to our loaded
      // doc properties. These may be empty.
      Document xmlDoc = null;        // initialize to empty

      // Set security document section
      Document systemDoc = null;

      // Whether the direct permissions should be preserved
      String showSecurityPage =
         (String) authorState.getValue("PreservedDirectPermissions");

      // Declare temporary variables here for general use.
      String id;
      String objStoreName;
      
      // Depending on whether the mode is MODIFY or ADD, we'll make
      // some different calls in order to create the document policy.
      if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) 
      {
         WcmPanelInterface panelIf = null;
         // The current panel is saved before validation, so the checks run on the values just
         // posted. A failed validation throws before panelFinish and before any check-in.
         if (currentModule instanceof WcmSequencePanelInterface) 
         {
             // First need to save the current panel.
             panelIf = (WcmSequencePanelInterface) currentModule;
             panelIf.panelSave(request, response);
         }
         // if this panel supports panel validation, validate the panel
         if (currentModule instanceof WcmPanelValidationInterface)
         {
             // if the panel does not validate successfully the panel validate
             // method will throw an exception
             ((WcmPanelValidationInterface)currentModule).panelValidate();
         }
         // panelFinish runs only for sequence panels. A panel that only validates is checked but
         // not finished.
         if (panelIf != null)
            panelIf.panelFinish(request, response);
                        
         // Get the checked out document stored when the wizard was started.
         objStoreName = 
            (String) adp.getWindowProperty(this.getName() + "objectStoreName");
         id = (String) adp.getWindowProperty(this.getName() + "objectId");
                        
         // Check-in happens only while the checkout keys from initialize() are both non-empty.
         // Without them nothing is saved, yet the confirmation or cancel steps below still run.
         if ((objStoreName != null) && (objStoreName.length() > 0) &&
             (id != null) && (id.length() > 0))
         {
            // Get the XMLProperties that are all set up.
            xmlDoc = (Document) adp.getWindowProperty("OutputXMLmapProperties");

            // only update the security policy if there is an security page
            if (securityPage != null)
            {
               String securityPolicyId = ((WcmSecurityWizardPage) securityPage).getSecurityInfoPage()
                     .getSecurityPolicyModule().getSecurityPolicyId();
               String securityPolicyName = ((WcmSecurityWizardPage) securityPage).getSecurityInfoPage()
                     .getSecurityPolicyModule().getSecurityPolicyName();
               // The SecurityPolicy property is changed only when the user holds this right and
               // the properties document exists. Otherwise the value already in xmlDoc is checked
               // in as is.
               boolean canChangePolicy = adp.getSecurityRight(objStoreName,id,BaseObject.TYPE_DOCUMENT,
                                           998871L,"Permissions");

               // An empty or null policy id removes SecurityPolicy from the properties instead of
               // writing an empty reference.
               if ((xmlDoc != null) && canChangePolicy)
               {
                  WcmXMLProperties policy = WcmXMLProperties.getXMLProperties(xmlDoc);

                  // determine which security policy should be assigned
                  if ((securityPolicyId != null) 
                  &&  (securityPolicyId.length() != 0))
                  {
                     // here, the security policy ID is not empty, so add the security
                     // policy object ID and label to the XML properties object
                     policy.setObjectElement("SecurityPolicy",
                        securityPolicyId,
                        securityPolicyName,
                        BaseObject.TYPE_SECURITY_POLICY);
                  }
                  else
                  {
                     // no security policy was selected, so remove the property
                     policy.removePropertyByName("SecurityPolicy");
                  }
               }
                        
               // determine if we need to keep the security information on the 
               // document that is being checked in. 
               if ((showSecurityPage != null) 
               &&   showSecurityPage.equalsIgnoreCase("1"))
               {   
                  // Direct permissions are kept only when PreservedDirectPermissions is "1",
                  // compared without case. The permissions document is looked up under "objPerms"
                  // plus the object store name plus the reservation id.
                  systemDoc = (Document)adp.getWindowProperty( "objPerms" + objStoreName + id);
               }
            }
                        
            DocumentPolicy docPolicy = policyState.getDocumentPolicy();
            // save updated form properties to object store
            WcmXMLProperties policy = WcmXMLProperties.getXMLProperties(xmlDoc);
            ObjectRef ref = docPolicy.getFormTemplateData();
            // FormTemplate is first written empty, then set to the template id and label held by
            // the policy in the form state.
            policy.setObjectElement("FormTemplate",null, null, BaseObject.TYPE_DOCUMENT);
            policy.setObjectElement("FormTemplate",ref.objectId, ref.objectLabel,BaseObject.TYPE_DOCUMENT);                      

            // Get the current Major version flag
            boolean majorVersion = getCheckinAsMajor(authorState);

            // Setup the content file
            TransportInputStream is = null;
            is = ((XMLFormObject)policyState.getDocumentPolicy()).getContents(null);

            // check in the document with the new properties and content
            String reservationDocId =  adp.doCheckinDocument(objStoreName, id,
                 1, xmlDoc, systemDoc, is, null,
                 "application/x-filenet-documentpolicy", false, !majorVersion);

            // preserve the object id of the checked in document
            authorState.objectID = reservationDocId;

            // Since we checked out the document, 
            // clean up the document reference as the last step
            adp.setWindowProperty(this.getName() + "objectStoreName", 
               null, false);
            // Both checkout keys are cleared after the check-in. The cancel() call on the
            // confirmation path then skips doCancelCheckout for the document just checked in.
            adp.setWindowProperty(this.getName() + "objectId",
               null, false);
         }
      }
      else
      {
         // The Add case:
         // Get the form policy's properties and set them into the XMLProperties
         // document
         if (securityPage != null)         
         {
            xmlDoc = (Document) adp.getWindowProperty("OutputXMLmapProperties");
            // The properties are copied to "OutputXML" before the security page saves, so
            // panelSave works on the same properties that addDocument receives below.
            adp.setWindowProperty("OutputXML", xmlDoc, false);

            // let the security page save the security information
            securityPage.panelSave(request, response);
            
            // determine if we need to keep the security information on the 
            // document that is being added. 
            if ((showSecurityPage != null) 
            &&   showSecurityPage.equalsIgnoreCase("1"))
            {   
               // A new document has no id yet, so in the add case the permissions key uses the
               // class id: "objPerms" plus the object store name plus classID.
               systemDoc = (Document) adp.getWindowProperty( "objPerms" + authorState.objectStoreName + 
                                                             authorState.classID);
            }
        }
        else 
        {
          // Update the XML document properties map from the GUI  
          propertiesPage.panelSave(request, response);
          // validate the properties page
          propertiesPage.panelValidate();                            
          // Without a security page, the properties page is the last one shown. It is saved and
          // validated here, and a validation failure throws before the document is added.
          xmlDoc = (Document) adp.getWindowProperty("OutputXMLmapProperties");
          adp.setWindowProperty("OutputXML", xmlDoc, false);
        }
      
        DocumentPolicy docPolicy = policyState.getDocumentPolicy();
            
        // save updated form properties to object store
        WcmXMLProperties policy = WcmXMLProperties.getXMLProperties(xmlDoc);
        ObjectRef ref = docPolicy.getFormTemplateData();
        // The add case writes the FormTemplate reference once, with no empty write first, because
        // the properties come fresh from the pages.
        policy.setObjectElement("FormTemplate", ref.objectId, ref.objectLabel, BaseObject.TYPE_DOCUMENT);
        
        // Get the current Major version flag
        boolean majorVersion = getCheckinAsMajor(authorState);

        // Generate our content
        TransportInputStream is = null;
                        
        // The document policy XML is the content of the document
        is = ((XMLFormObject)docPolicy).getContents(null);                  
        
        // create the document policy object
        String docId = adp.addDocument(authorState.objectStoreName,
              authorState.selectedID, authorState.classID, xmlDoc, systemDoc,
              is, "application/x-filenet-documentpolicy",false,
              !majorVersion);

        // preserve the object id of the new document
        authorState.objectID = docId;
      }

      WcmWorkplaceConfig config = 
         WcmWorkplaceConfig.getInstance(this.getController());
      WcmObjectStorePrefs objStorePrefs =
         config.getSitePrefs().getDefaultObjectStorePrefs();

      // According to the confirmation dialog box preference, return
      // the view page to confirm...
      if (config.getCommonPrefs().getConfirmView() == 
          1 /* User wants confirmation page shown */)
      {
         // First calling cancel to clean up Document Policy
         cancel();

         // Build the URL of the confirm page with the object store,
         // document, and folder that are being used.
         String folderName = wsNone.toString(locale);
         // The folder label comes from the navigation state when it has an object store, otherwise
         // from the authoring state. When neither has an object store, the label is "None".
         if (navInst.objectStoreName != null) 
         {
            folderName = navInst.selectedLabel;
         }
         else if (authorState.objectStoreName != null) 
         {
            folderName = authorState.selectedLabel;
         }
                        
         String docName = wsNone.toString(locale);
         // The document name is read from the property named in the default object store
         // preferences. It stays "None" only when there is no properties document.
         if (xmlDoc != null) 
         {
            docName = WcmXMLProperties.getXMLProperties(xmlDoc)
               .getPropertyValueByName(objStorePrefs.getDocumentNameProperty());
         }

         authorState.objectLabel = docName;

         // build the confirm page url...
         String call = this.getControllerEventUrl("ChangePage");
         call += "&op" + "=" + "startWizard";
         String url = call;
         url += "&" + "id" + "=" + authorState.objectID;
         // Labels and names are encoded before going into the query string. The ids are appended
         // unencoded.
         url += "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectLabel);
         url += "&" + "objectType" + "=" + 
            WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT);
         url += "&" + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectStoreName);
         url += "&" + "class" + "=" + 
            WcmEncodingUtil.encodeLabel((FormProperty.FORM_POLICY_CLASS_NAME.toString(locale)));
         url += "&" + "folderName" + "=" + WcmEncodingUtil.encodeLabel(folderName);
         url += "&" + "folderId" + "=" + navInst.selectedID;
         int mode = (wizardMode.equalsIgnoreCase(MODE_MODIFY)) ? 32 : 16;
         url += "&" + "mode" + "=" + mode;
         url += "&" + "targetUrl" + "=" +
            this.getBasePath() + "/operations/WcmConfirmPrompt.jsp";

         // pass the select event back through the return url
         String returnUrl = this.getController().getPageParameter("returnUrl");
         // The select event name comes from the page parameters and is passed back to the caller
         // through the return URL.
         String eventName =
            this.controller.getPageParameter("selectEventName");
         String op = null;
         // Get the current Major version flag
         Boolean major = (Boolean) authorState.getValue("checkinAsMajorVersion");
         // op tells the page at returnUrl whether the object was checked in as a major or a minor
         // version.
         if (eventName != null && returnUrl != null) 
         {
            op = (major.booleanValue() ? "checkinMajor" : "checkinMinor");
            returnUrl = this.getPageUrl(returnUrl, "eventName=" +
               eventName + "&" + "op" + "=" + op);
         }               
         if (returnUrl != null) 
         {
            // The return URL carries its own query, so it is URL-encoded whole. Its "&" must not
            // split the outer confirm page URL.
            url += "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl);
         }

         this.getController().sendRedirect(url);
      }
      else
      {
         // Don't show the confirm page
         this.onCancel(request, response);
      }
   }

   /**
    * This method returns whether the forms items should be checked in
    * as a major version for the current mode depending on the user's
    * preferences and permissions.
    *
    * @param  aState the authoring state instance
    * @return  true if the information should be checked in as a major
    *          version. False otherwise.
    */
   private boolean getCheckinAsMajor(WcmAuthoringState aState)
      throws Exception
   {
      // The first call stores the default in the authoring state under checkinAsMajorVersion.
      // Later calls return that stored value, even if preferences or rights change in between.
      boolean checkinAsMajor = false;

      Boolean major = (Boolean) aState.getValue("checkinAsMajorVersion");
      if (major != null) 
      {
         checkinAsMajor = major.booleanValue();
      }
      else 
      {
         checkinAsMajor = getDefaultCheckinAsMajor();
         aState.setValue("checkinAsMajorVersion",
            new Boolean(checkinAsMajor));
      }
      return checkinAsMajor;
   }

   /**
    * This method is called by whenever the wizard needs to be aborted or cancelled.
    * It is called both for cancel and finish cases.
    */
   private void cancel()
      throws Exception
   {
      // Cancel the checkout for the document
      String objStoreName = (String ) adp.getWindowProperty(this.getName() + "objectStoreName");
      // Shared by onCancel and onFinish. The checkout is cancelled only while both keys are
      // non-empty, so a second call, or a call after check-in, does not cancel it again.
      String id = (String ) adp.getWindowProperty(this.getName() + "objectId");
      if ((objStoreName != null) && (objStoreName.length() > 0) &&
          (id != null) && (id.length() > 0))
      {
         // The form state is cleared here and again in cleanup(), so both paths end with no form
         // data left over.
         adp.doCancelCheckout(objStoreName, id, 1);
      }
      
      // Remove the form data that might have been left over from
      // the wizard.
      formState.clearData(true);
            
      // do the clean up of the form wizard
      this.cleanup();
   }

   /** This is called if the user cancels.
    * @param  request The http request
    * @param  response The http response
    * @exception  com.fentanix.wcm.toolkit.util.WcmException
    */
   public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // call helper method that does most of the work
      cancel();

      // forward the call to the super class
      super.onCancel(request, response);

      // before navigating away from this page set the current module to be 
      // inactive
      ((WcmUiModule) this).setActive(false);
   }
         
   /**
    * This method handles the global event which gets called when the close
    * button is clicked.
    *
    * The close can come here because we subscribe to the global event
    * in our initialize. In that case, cancel the wizard to make sure
    * that we don't leave an open checkout.
    *
    * @param  event the BannerClose global event
    */
   public void onBannerClose(GlobalEvent event) throws Exception
   {
      // Closing from the banner is routed through onCancel, so an open checkout made in
      // initialize() is released.
      onCancel(event.request, event.response);
   }

   /**
    * This method returns the default major version setting for the current mode 
    * depending on user's preferences and permissions
    * @return  
    *          The boolean indicates whether object will be saved as major versions.
    */
   private boolean getDefaultCheckinAsMajor()
      throws Exception
   {
      WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(this.getController());
      WcmAuthoringState authoringState = WcmAuthoringState.getInstance(adp);

      // A modify check-in follows the site major-version preference only when the user holds this
      // right on the selected object. Otherwise it is always minor. Any other mode uses the
      // add-as-major preference.
      if (wizardMode.equals(MODE_MODIFY))
      {
          // Get the default preference
         if (adp.getSecurityRight(authoringState.objectStoreName, 
                 authoringState.selectedID, authoringState.objectType,
                 4L,
                 "Permissions") == true)
            return config.getSitePrefs().getCheckinAsMajorVersion();
         else
            return false;
      }
      else
      {
         return config.getSitePrefs().getAddAsMajorVersion();
      }
   }

   /**
    * Simple method to configure the select form page using the values passed in.
    * @return  The index on which the page was added.
    */
   protected int configureFormSelectionPage() throws Exception
   {
      if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
      {
         selectFormPage =
            new SelectFormWizardPage(1, 2);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) 
      {
         selectFormPage =
            new SelectFormWizardPage(2, 2);
      }
      selectFormPage.addDataProvider(adp);

      WcmString title = new WcmString(locale,
         "server.DocumentManagerWizard.SelectFormPageTitle", "Select Form Template");
      WcmString text = new WcmString(locale,
         "server.DocumentManagerWizard.SelectFormPageText",
         "Select the form template that you wish to associate " +
         "to the current workflow step. Click Next.");

      // Pages registered in createMapWizard are listed under the create or modify root of the step
      // tree. All other pages go under the save root.
      createMapWizard.put(selectFormPage.getName(), selectFormPage);

      return addPanel(selectFormPage, title, text);
   }

   /**
    * Simple method to configure the page which maps the form fields
    * to the entry template class properties.
    * @return  The index on which the page was added.
    */
   protected int configureDefinePropertyMapPage() throws Exception
   {
      if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
      {
         propertyMapPage =
            new com.fentanix.wcm.apps.server.ui.wizard.form.DefinePropertyMapWizardPage(
               1, 2);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) 
      {
         propertyMapPage =
            new com.fentanix.wcm.apps.server.ui.wizard.form.DefinePropertyMapWizardPage(
               2, 2);         
      }
      propertyMapPage.addDataProvider(adp);
        
      WcmString title = new WcmString(locale,
         "server.DocumentManagerWizard.PropertyMapPageTitle", "Map Form Fields");
      WcmString text = new WcmString(locale,
         "server.DocumentManagerWizard.PropertyMapPageText",
         "Define the form field to entry template class property. Click Next.");

      createMapWizard.put(propertyMapPage.getName(), propertyMapPage);

      return addPanel(propertyMapPage, title, text);

   }

   /**
    * No link map page is used by this wizard.
    * @return  Always -1.
    */
   protected int configureDefineLinkMapPage() throws Exception
   {
      // -1 means no panel was added. This wizard has no link map step.
      return -1;
   }

   /**
    * Simple method to configure the select folder page using the values passed in.
    * The select folder page is a folder selection page used to select the folder for
    * the document policy storage folder.
    * @return  The index on which the page was added.
    */
   protected int configureDocumentPolicyFolderSelectionPage() throws Exception
   {
      folderSelectionPage =
         new FormManagerFolderSelectionWizardPage(1);
      // The fixed names "folderSelectionPage", "propertiesPage" and "securityPage" are not put in
      // createMapWizard, so these steps appear under the save root.
      folderSelectionPage.setName("folderSelectionPage");
      folderSelectionPage.addDataProvider(adp); // registers as data provider
      folderSelectionPage.addDataProvider(ndp); // registers as data provider

      WcmString title = new WcmString(locale,
         "server.DocumentManagerWizard.EntryFolderPageTitle", "Select Folder");
      WcmString text = new WcmString(locale,
         "server.DocumentManagerWizard.EntryFolderPageText",
         "Select an object store and a folder from the list below." +
         " Click Next to proceed.");

      return addPanel(folderSelectionPage, title, text);
   }

   /**
    * Simple method to configure the select property page using the values passed in.
    * @return  The index on which the page was added.
    */
   protected int configureDocumentPolicyPropertiesSelectionPage() throws Exception
   {
      if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
      {
         propertiesPage = new FormManagerPropertiesWizardPage(1,2);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
      {
         propertiesPage = new FormManagerPropertiesWizardPage(2, 2);
      }
      propertiesPage.setName ("propertiesPage");
      propertiesPage.addDataProvider(adp); // registers as data provider
      propertiesPage.addDataProvider(ndp); // registers as data provider

      WcmString title = new WcmString(locale,
         "server.DocumentManagerWizard.EntryPropPageTitle", "Set Properties");
      WcmString text = new WcmString(locale,
         "server.DocumentManagerWizard.EntryPropPageText",
         "Set the properties on the workflow policy. " +
         " You must fill in all required properties (indicated with *). Click Next to proceed.");

      return addPanel(propertiesPage, title, text);
   }

   /**
    * Simple method to configure the security page at create document
    * policy. This method returns -1 if the site preferences hide the
    * security page.
    * @return  The index on which the page was added.
    */
   protected int configureDocumentPolicySecuritySelectionPage() throws Exception
   {
      // When the site hides the security page, securityPage stays null. onFinish uses that to
      // decide whether the properties page or the security page saves last.
      if (WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getShowSecurityPage())
      {
         if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
         {
            securityPage = new FormManagerSecurityWizardPage(1);
         }
         else if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
         {
            securityPage = new FormManagerSecurityWizardPage(2);
         }
         securityPage.setName ("securityPage");
         securityPage.addDataProvider(adp); // registers as data provider
         securityPage.addDataProvider(ndp); // registers as data provider
                  
         WcmString title = new WcmString(locale,
            "server.DocumentManagerWizard.EntrySecurityPageTitle", "Set Security");
         WcmString text = new WcmString(locale,
            "server.DocumentManagerWizard.EntrySecurityPageText",
            "Set security on the new workflow policy object. " +
            "If needed, add new users or groups, " + 
            "change the current settings for a user or group, " +
            "or remove users or groups from the list. Click Finish.");

         // The returned index is stored as setSecurityPageIndex and limits where the Finish link
         // appears.
         return addPanel(securityPage, title, text);
      }
      else 
         return -1;
   }

   /**
    * Simple method to configure the select entry page using the values passed in.
    * The select entry page is an entry template selection page.
    * @return  The index on which the page was added.
    */
   protected int configureEntrySelectionPage() throws Exception
   {
      if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
      {
         selectEntryPage =
            new SelectEntryWizardPage(1, 2);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) 
      {
         selectEntryPage =
            new SelectEntryWizardPage(2, 2);
      }
      selectEntryPage.addDataProvider(adp);

      WcmString title = new WcmString(locale,
         "server.DocumentManagerWizard.SelectEntryPageTitle", "Select Entry Template");
      WcmString text = new WcmString(locale,
         "server.DocumentManagerWizard.SelectEntryPageText",
         "Select the entry template that you wish to use to create " +
         "a form template mapping specification. Click Next.");

      createMapWizard.put(selectEntryPage.getName(), selectEntryPage);

      return addPanel(selectEntryPage, title, text);
   }
   
   /**
    * This method should be implemented by children of this wizard in order
    * to specify the anchors for the WcmWizardModule's tree. Set the create 
    * map step anchor tree and save policy anchor tree.
    *
    * @param  index The index of the panel to select.
    * @exception  com.fentanix.wcm.toolkit.util.WcmException
    */
   protected void addPanelSelectionAnchor(int index) 
      throws Exception
   {
      // Make sure that the left side treenode still exists.
      if (createMapRootNode == null)
      {
         // Since the tree hasn't been built yet, do so now.
         rootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
            wsSteps, wsSteps.toString(locale));
         // This block adds the Steps, create or modify and save policy roots when this method
         // runs before initialize() reaches its own check.
         if (wizardMode.equalsIgnoreCase(MODE_ADD)) 
         {
            createMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
               wsCreatePolicy, wsCreatePolicy.toString(locale));
         }
         else if (wizardMode.equalsIgnoreCase(MODE_MODIFY)) 
         {
            createMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
               wsModifyPolicy, wsModifyPolicy.toString(locale));
         }

         // Now add the save policy root node.
         saveMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null,
            wsSaveMap, wsSaveMap.toString(locale));
      }

      // build the anchor that selects the panel
      WcmPanel panel = (WcmWizardPanel)getPanel(index);
      String eventName = 
         getAnchor("SelectPanel", 
            getFormName(), currentPanelNumber, index);
      // Index is counted from zero, and the label adds one. For example, index 0 with the title
      // "Select Form Template" shows "1. Select Form Template".
      WcmString txt = new WcmString(locale,
         "server.DocumentManagerWizard.StepName", "{0}. {1}",
         new Integer(index+1), panel.title.toString(locale));
      WcmAnchor anchor = new WcmAnchor(eventName, txt);
      // A step that cannot be selected yet is shown disabled instead of being left out of the
      // tree.
      anchor.setDisabled
         (!isPanelEnabled(index, false));
      // now construct the tree node built on that anchor
      WcmTreeNode node = new WcmTreeNode(anchor, Integer.toString(index));

      // get module name without page name.
      String name = ((WcmModule) panel.uiModule).getName();
      // Everything up to and including the first "!" is dropped. For example, "prefix!selectForm"
      // becomes "selectForm", which is then matched case-sensitively against the createMapWizard
      // keys.
      int i = name.indexOf("!");
      if (i!=-1)
         name = name.substring(i+1);
      
      // Add this node to the proper root node based on the
      // hashtable.
      if (createMapWizard.containsKey(name))
         createMapRootNode.addChild(node);
      else
         saveMapRootNode.addChild(node);
   }
   
   /**
    * Setup the initial state data for the authoring and navigation
    * state data providers.
    */
   protected void initialStateData() throws Exception
   {
      // clear the entry map authoring state
      WcmAuthoringState.setKey("_entryMapAuthorPageState", this);
      // Each setKey chooses which stored state the next getInstance returns, so every setKey must
      // come before its clear. The entry map, parameter map and author states and the navigation
      // state are all emptied for a fresh wizard.
      WcmAuthoringState.getInstance(adp).clearObjectStoreData();

      // clear the parameter map authoring state
      WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);
      WcmAuthoringState.getInstance(adp).clearObjectStoreData();

      WcmAuthoringState.setKey("_authorPageState", this);
      WcmAuthoringState.getInstance(adp).clearObjectStoreData();
      
      WcmNavigationState.setKey("_navigationPageState", this);
      WcmNavigationState.getInstance(ndp).clearData();
   }
}
