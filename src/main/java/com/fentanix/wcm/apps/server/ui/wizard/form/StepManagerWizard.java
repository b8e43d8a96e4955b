package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 *
 * A wizard module to support defining or modifying a form template association on a specific step.
 *
 *
 */
public class StepManagerWizard
    extends WcmWizardModule
{


  /** The title of the wizard when in add mode. */
  private static final WcmString wsAddTitle =
      new WcmString("server.StepManagerWizard.addTitle", "Define Step Map");

  /** The title of the wizard when in modify mode. */
  private static final WcmString wsModifyTitle =
      new WcmString("server.StepManagerWizard.modifyTitle", "Modify Step Map");

  /** "Steps" label for anchor tree root item. */
  private static final WcmString wsSteps =
      new WcmString("server.StepManagerWizard.steps", "Steps");

  /** Create Form Template Mapping label for anchor tree item. */
  private static final WcmString wsCreateMap =
      new WcmString("server.StepManagerWizard.createMap", "Create Step Map");

  /** Modify Form Template Mapping label for anchor tree item. */
  private static final WcmString wsModifyMap =
      new WcmString("server.StepManagerWizard.modifyMap", "Modify Step Map");

  /** Create Document Template Mapping label for anchor tree item. */
  private static final WcmString wsCreateDocMap =
      new WcmString("server.StepManagerWizard.createDocumentMap", "Create Document Map");


  /** The value of the text that is displayed when in add mode. */
  private static final WcmString wsCancelAddText =
      new  WcmString ("server.StepManagerWizard.AddCancelText",
                      "To exit Define Step Map, click {0}Cancel{1}");

  /** The label of the text that is displayed when in modify mode. */
  private static final WcmString wsCancelModText =
      new  WcmString ("server.StepManagerWizard.ModifyCancelText",
                      "To exit Define Step Map, click {0}Cancel{1}");


  /** The label used to describe the ObjectStore. */
  private static final WcmString wsObjectStore =
      new WcmString("server.StepManagerWizard.ObjectStore",
                    "Object Store");

  /** The label used to describe the Form Template. */
  private static final WcmString wsFormTemplate =
      new WcmString("server.StepManagerWizard.FormTemplate",
                    "Form Template");

  /** The label used to show something has not been selected. */
  private static final WcmString wsNotSelected =
      new WcmString("server.StepManagerWizard.NotSelected",
                    "(Not Selected)");

  /** The label of the finish text that is displayed in the text links bar. */
  private static final WcmString wsFinishText =
      new  WcmString ("server.StepManagerWizard.FinishText",
                      "To save, click {0}Finish{1}");


  /** the mode for adding a form template mapping */
  public static final String MODE_ADD = "ADD";

  /** the mode for modifying a form template mapping */
  public static final String MODE_MODIFY = "MODIFY";

  /** The Mode that the wizard is in when launched. */
  private String wizardMode = null;


  /** the authoring data provider for this wizard */
  private WcmAuthoringDataProvider adp = null;

  /** the eprocess data provider for this wizard */
  private WcmEProcessDataProvider edp = null;

  /** the form state object for the WorkFlow Policy XML document */
  private FormState formState = null;


  /** the form template selection wizard page */
  private SelectFormWizardPage selectFormPage = null;

  /**
   * The page that maps form fields to step element parameters.
   */
  private DefineParameterMapWizardPage parameterMapPage = null;

  /**
   * The entry template selection page.
   */
  private SelectEntryWizardPage selectEntryPage = null;

  /**
   * The page that maps form fields to entry template class properties.
   */
  private DefinePropertyMapWizardPage propertyMapPage = null;

  /** the index into the wizard panels for the parameterMapPage */
  private int parameterMapPageIndex;
  /** the index into the wizard panels for the propertyMapPage */
  private int propertyMapPageIndex;


  /** table of masters for the create wizard pages */
  private Hashtable createMapWizard = new Hashtable();

  /** table of masters for the document template */
  private Hashtable documentMapWizard = new Hashtable();


  /** Root Nodes of Anchor Tree. */
  private WcmTreeNode rootNode;
  /**
   * Parent node for anchors of pages registered in createMapWizard.
   */
  private WcmTreeNode createMapRootNode;
  /**
   * Parent node for anchors of all other pages.
   */
  private WcmTreeNode documentMapRootNode;


  /** the clone of the original policy, in case of cancel we revert back to this model. */
  private WorkflowPolicy originalPolicy = null;

  /**
   * A copy of the policy document used for viewing steps, kept as the "viewPolicy"
   * class property of the authoring data provider.
   */
  private WorkflowPolicy viewPolicy = null;


  /**
   * Constructor.
   *
   */
  public StepManagerWizard()
  {
  }


  // Description copied from superclass.
  public void initialize()
      throws Exception
  {
    // get the controller
    WcmController controller = getController();

    // subscribe this module to the global banner close event
    super.subscribeGlobalEvent("BannerClose");

    // query for the authoring data provider and the eprocess data provider
    adp = (WcmAuthoringDataProvider) super.queryDataProvider(WcmAuthoringDataProvider.class.getName());
    edp = (WcmEProcessDataProvider)  super.queryDataProvider(WcmEProcessDataProvider.class.getName());

    // Both providers are required; the pages configured below are handed them, so initialization
    // stops here if either is absent.
    if (adp == null || edp == null)
    {
      throw new WcmException(locale,
                             "server.StepManagerWizard.NoDataProvider",
                             "No data provider");

    }
    else
    {
      // get the FormState object
      formState = FormState.getInstance(adp);

      // Only a request with op=StartWizard is treated as a fresh launch. Only then are the
      // authoring state reset and the mode stored.
      String myOp = controller.getNewPageParameter("op");
      if (myOp != null && myOp.equals("StartWizard"))
      {
        initialStateData();

        String theMode = controller.getNewPageParameter("mode");
        // A launch without a mode parameter defaults to add mode.
        if (theMode == null)
        {
          theMode = MODE_ADD;
        }
        // The chosen mode is kept as a window property so it outlives this request.
        adp.setWindowProperty("mode", theMode, false);
      }
      // The mode is read back from the window property on every initialize, so the mode chosen at
      // launch holds for later requests that carry no mode parameter.
      wizardMode = (String)adp.getWindowProperty("mode");

      // configure the Select Form Template page
      configureFormSelectionPage();

      // configure the form field mapping page
      parameterMapPageIndex = configureDefineParameterMapPage();

      // configure the Select Entry Template page
      configureEntrySelectionPage();

      // configure the entry template mapping page
      propertyMapPageIndex = configureDefinePropertyMapPage();

      // call super to resolve all other resources
      super.initialize();

      if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
      {
          // set the title of the wizard
          setMultiPanelModuleTitle(wsModifyTitle);
          // In modify mode the title and cancel text both use the modify strings.
          setCancelLinkText(wsCancelModText);
      }
      else
      {
          // set the title of the wizard
        setMultiPanelModuleTitle(wsAddTitle);
        // Any mode other than MODIFY gets the add title and cancel text.
        setCancelLinkText(wsCancelAddText);
      }



    // get the original workflow policy
      originalPolicy = formState.getOriginalWorkflowPolicy();
      // The snapshot is taken only when the form state holds none, so re-initializing mid-wizard
      // keeps the policy as it was at launch for onCancel to restore.
      if (originalPolicy == null)
      {
        // clone the original policy document
        Document docClon = (Document) formState.getWorkflowPolicy().getDocumentElement().cloneNode(true);
        // The clone is wrapped as a separate WorkflowPolicy, so it is not the object the wizard
        // edits.
        originalPolicy = new WorkflowPolicy(docClon);

      // put the original policy into the formState object
        formState.setOriginalPolicy(originalPolicy);
      }

      // get the policy to show child step map templates
      viewPolicy = (WorkflowPolicy) adp.getClassProperty("viewPolicy");
      // The view copy is kept as a class property and reused across initializations. onFinish and
      // onCancel set it to null so the next run clones a fresh one.
      if (viewPolicy == null)
      {
        // clone the original policy document
        Document docClon = (Document) formState.getWorkflowPolicy().getDocumentElement().cloneNode(true);
        viewPolicy = new WorkflowPolicy(docClon);

        // Stored so later initializations find it instead of cloning again.
        adp.setClassProperty("viewPolicy", viewPolicy);
      }

    }
  }


  // Description copied from superclass.
  public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
    // The step name and sheet name are decoded with decodeLabel; the step id is used as received.
    String stepName = WcmEncodingUtil.decodeLabel(request.getParameter("stepName"));
    String stepId = request.getParameter("stepId");
    String sheetName = WcmEncodingUtil.decodeLabel(request.getParameter("sheetName"));

    // SET THE STEP NAME, ID, AND SHEET NAME IN THE FORM STATE HERE
    if (stepName == null)
    {
        // INITIAL CALL TO THE STEP MANAGER
        stepName = formState.getStepReference().stepName;
    }
    else
    {
        // SET THE STEP NAME, ID, AND SHEET NAME IN THE FORM STATE OBJECT
        StepRef stepRef = new StepRef();
        // A request carrying stepName replaces the form state's step reference with a new one.
        // Without it, the reference already in the form state stays current.
        stepRef.stepName = stepName;
        stepRef.stepId = stepId;
        stepRef.sheetName = sheetName;

        // The new reference replaces the form state's whole step reference.
        formState.stepRef = stepRef;
    }


    // add the finish text to the text link bar (depending on the option)
    if ((wizardMode.equalsIgnoreCase(MODE_MODIFY) || this.currentPanelNumber >= parameterMapPageIndex) &&
      		this.currentPanelNumber < propertyMapPageIndex)
    {
      // set up the finish text link
      WcmTextLinksBar textLinksBar = getTextLinksBar();
      // This runs in modify mode on any panel before the property map page. In add mode it runs
      // only from the parameter map page up to that page, so the property map page and later
      // panels never show Finish. The title may be null.
      String title = getFormName();
      // The item goes in at position 0 with id "finishWizard". Only when a title exists, the
      // appended script clears that element's href by this id after the Finish anchor.
      textLinksBar.addItemWithId(
          0,
          wsFinishText,
          getAnchor("Finish", title, this.currentPanelNumber) + (title != null ? "document.getElementById('finishWizard').href='';" : ""),
          "finishWizard");
    }

    // call super
    super.onStartPage(request, response);

    // hide the image in the banner bar
    ((BannerBar) bannerModule).setRenderImage(false);

    // set the visible banner links
    bannerModule.setVisibleLinks(true, false, false, false, true);

  }


  /**
   * Configure the summary panel.
   *
   */
  protected void configureSummary()
      throws Exception
  {
    // put the authoring state in the pageStateStore, so any of the classes that have
    // implemented PageStateInterface can call it by key name
    WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);

    // get the object store name
    String osName = WcmAuthoringState.getInstance(adp).objectStoreName;
    // A null object store name shows the localized "(Not Selected)" label instead.
    addSummaryItem(wsObjectStore,
                   (osName == null) ? wsNotSelected.toString(locale) : osName
                   );

    // get the form template for the current Step XPDL node id
    String formTemplate = null;
    WorkflowPolicy policy = formState.getWorkflowPolicy();
    // The lookup is keyed by the current step reference, so the summary follows whichever step
    // onStartPage last set.
    ObjectRef ref = policy.getStepFormTemplateData(formState.getStepReference());
    // No template data for the step leaves formTemplate null, which the summary shows as not
    // selected.
    if (ref != null)
    {
      formTemplate = ref.objectLabel;
    }
    addSummaryItem(wsFormTemplate,
                   (formTemplate == null) ? wsNotSelected.toString(locale) : formTemplate
                   );
  }



  /**
   * The method that finishes the wizard after other button presses have posted the
   * appropriate page.
   * <br><br>
   * This implementation saves, validates and finishes the current panel, clears the
   * saved original policy, the step references and the view policy, and exits the page.
   *
   */
  public void onFinish(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
    // This stays null when the current module is not a sequence panel; then neither panelSave nor
    // panelFinish runs.
    WcmPanelInterface wpi = null;


    // get the current panels wizard interface
    if (this.currentModule instanceof WcmSequencePanelInterface)
    {
      // The panel is saved before validation, so validation sees the posted values.
      wpi = (WcmSequencePanelInterface) this.currentModule;

      ((WcmSequencePanelInterface) wpi).panelSave(request, response);
    }

    // get the current panels validation interface and validate it
    if (this.currentModule instanceof WcmPanelValidationInterface)
    {
      ((WcmPanelValidationInterface) this.currentModule).panelValidate();

    }

    // finish (this way it happens after validation)
    if (wpi != null)
    {
      // panelFinish runs only after panelValidate has returned. An exception from either skips the
      // policy and reference clearing below.
      wpi.panelFinish(request, response);
    }


    // set the original policy=null, so when we exit it doesn't revert back
    // to the original settings
    formState.setOriginalPolicy(null);

    // clear the step references
    formState.getStepReferences().clear();

    // clear the view policy
    adp.setClassProperty("viewPolicy", null);

    // exit the page
    exitPage(request, response);

  }


   /**
    * Cancels all panels and closes the wizard window, redirecting to the close window
    * page with the refresh url when one is given.
    *
    */
   public void exitPage(HttpServletRequest request, HttpServletResponse response)
       throws Exception
   {
     // cancel all panels
     cancelAll( request, response );

     // close the window, refreshing the given url if present
     String url = controller.getPageParameter("refreshUrl");
     // With a refreshUrl the response redirects to the close-window page, which receives that URL.
     // Otherwise the controller closes the window directly.
     if (url != null)
     {
       WcmURLBuilder urlBuilder =
         new WcmURLBuilder(
           WcmUi.encodeWindowId(
             getController().getWindowId(),
             getBasePath() + "/WcmCloseWindow.jsp"));
       // The refresh URL is encoded so its own query string travels as a single parameter value.
       urlBuilder.addParameter("refreshUrl", URLEncoder.encode(url));
       response.sendRedirect(urlBuilder.toString());
     }
     else
     {
       getController().closeWindow();
     }

     // Deactivation happens after the redirect or close on both paths.
     setActive(false);
   }


  /**
   * The method that gets called when the cancel button is pressed on any of the panels;
   * to cancel the entire wizard.
   * <br><br>
   * This implementation resets the workflow policy back to its original state.
   *
   */
  public void onCancel(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
    // restore the original policy and clear it from the form state
    originalPolicy = formState.getOriginalWorkflowPolicy();
    // When no snapshot exists, the current policy is left as it is.
    if (originalPolicy != null)
    {
      // The policy is restored before the snapshot is cleared, so the original is not lost.
      formState.setWorkflowPolicy(originalPolicy);
      formState.setOriginalPolicy(null);
    }

    // clear the step references
    formState.getStepReferences().clear();

    // clear the view policy
    adp.setClassProperty("viewPolicy", null);

    // cleanup the resources used to create the workflow representation
    cleanup();

    // exit the page
    exitPage(request, response);
  }


  /**
   * Close the window.
   *
   * @param event The generated event.
   *
   * @throws Exception Any exception.
   */
  public void onBannerClose(GlobalEvent event)
      throws Exception
  {
    // call the onCancel method with the request and response that were contained
    // in the GlobalEvent
    onCancel(event.request,
             event.response);

    // then set this module active=false
    setActive(false);
  }





   /* *********************************************************************************
    *
    *                            Initialization methods
    *
    * *********************************************************************************/

    /**
     * Create the Form Selection page and pre-populate its configuration information.
     *
     */
    protected int configureFormSelectionPage()
        throws Exception
    {
      // Only ADD and MODIFY create the page; the first constructor argument is 1 for add and 2 for
      // modify.
      if (wizardMode.equalsIgnoreCase(MODE_ADD))
      {
        // create the form template selection page
        selectFormPage = new SelectFormWizardPage(1, 1);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
      {
        // create the form template selection page
        selectFormPage = new SelectFormWizardPage(2, 1);
      }

      // add the authoring and eprocess data provider to the page
      selectFormPage.addDataProvider(this.adp);
      // The page's name becomes its key in createMapWizard below. That registration makes
      // addPanelSelectionAnchor place its anchor under the create/modify map root node.
      selectFormPage.addDataProvider(this.edp);

        // construct the title and text that is displayed on the page
        WcmString title = new WcmString(locale,
                                        "server.StepManagerWizard.SelectFormPageTitle",
                                        "Select Form Template");

        // The returned panel number is the value initialize discards for this page.
        WcmString text = new WcmString(locale,
                                       "server.StepManagerWizard.SelectFormPageText",
                                       "Select the form template that you wish to associate to the current workflow step. Click Next.");

        // add this wizard page to the table
        createMapWizard.put(selectFormPage.getName(), selectFormPage);


      // call super to finish the initialization process, return the panel number
      return(addPanel(selectFormPage, title, text));
    }


    /**
     * Configure the Define Form Template Mapping Wizard page.
     *
     */
    protected int configureDefineParameterMapPage()
        throws Exception
    {
      // Only ADD and MODIFY create the page; the constructor argument is 1 for add and 2 for
      // modify.
      if (wizardMode.equalsIgnoreCase(MODE_ADD))
      {
        // create the wizard page that maps XPDL parameters to persistence info.
        parameterMapPage = new DefineParameterMapWizardPage(1);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
      {
        // create the wizard page that maps XPDL parameters to persistence info.
        parameterMapPage = new DefineParameterMapWizardPage(2);
      }

      // add the authoring and eprocess data provider to the page
      parameterMapPage.addDataProvider(this.adp);
      // Registered in createMapWizard below, like the form selection page.
      parameterMapPage.addDataProvider(this.edp);


      // construct the title and text that is displayed on the page
      WcmString attrsTitle = new WcmString(locale,
                                           "server.StepManagerWizard.ParamMapPageTitle",
                                           "Map Form Fields");

      // The panel number returned here is kept as parameterMapPageIndex, which sets where the
      // Finish link starts showing in add mode.
      WcmString attrsText = new WcmString(locale,
                                          "server.StepManagerWizard.ParamMapPageText",
                                          "Define the form field to step element parameter mapping. Click Next.");

      // add this wizard page to the table
      createMapWizard.put(parameterMapPage.getName(), parameterMapPage);


      // call super to finish the initialization process, return the panel number
      return(addPanel(parameterMapPage, attrsTitle, attrsText));
    }


    /**
     * Link list mapping page hook; adds no panel and returns 0.
     *
     */
    protected int configureDefineLinkMapPage()
        throws Exception
    {
      // initialize does not call this, so no link map panel is ever added by this class.
      return 0;
    }


    /**
     * Create the Entry Selection page and pre-populate its configuration information.
     *
     */
    protected int configureEntrySelectionPage()
        throws Exception
    {
      // Only ADD and MODIFY create the page; the first constructor argument is 1 for add and 2 for
      // modify.
      if (wizardMode.equalsIgnoreCase(MODE_ADD))
      {
        // create the entry template selection page
        selectEntryPage = new SelectEntryWizardPage(1, 1);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
      {
        // create the entry template selection page
        selectEntryPage = new SelectEntryWizardPage(2, 1);
      }

      // add the authoring data provider to the page
      selectEntryPage.addDataProvider(this.adp);


        // construct the title and text that is displayed on the page
      WcmString title = new WcmString(locale,
                                      "server.StepManagerWizard.SelectEntryPageTitle",
                                      "Select Entry Template");

      // This page is not put in createMapWizard, so its anchor goes under the document map root
      // node.
      WcmString text = new WcmString(locale,
                                     "server.StepManagerWizard.SelectEntryPageText",
                                     "Select the entry template that you wish to use to create a form template mapping specification. Click Next.");


      // call super to finish the initialization process, return the panel number
      return(addPanel(selectEntryPage, title, text));
    }


    /**
     * Configure the Define Property Mapping Wizard page.
     *
     */
    protected int configureDefinePropertyMapPage()
        throws Exception
    {
      // Only ADD and MODIFY create the page; the first constructor argument is 1 for add and 2 for
      // modify.
      if (wizardMode.equalsIgnoreCase(MODE_ADD))
      {
        // create the wizard page that maps form fields to entry template class properties
        propertyMapPage = new DefinePropertyMapWizardPage(1, 1);
      }
      else if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
      {
        // create the wizard page that maps form fields to entry template class properties
        propertyMapPage = new DefinePropertyMapWizardPage(2, 1);
      }

      // add the authoring and eprocess data provider to the page
      propertyMapPage.addDataProvider(this.adp);
      propertyMapPage.addDataProvider(this.edp);


      // construct the title and text that is displayed on the page
      WcmString attrsTitle = new WcmString(locale,
                                           "server.StepManagerWizard.PropertyMapPageTitle",
                                           "Map Form Fields");

      // Not registered in createMapWizard, so its anchor goes under the document map root node.
      // The returned number is kept as propertyMapPageIndex, from which the Finish link is no
      // longer shown.
      WcmString attrsText = new WcmString(locale,
                                          "server.StepManagerWizard.PropertyMapPageText",
                                          "Define the form field to entry template class property. Click Next.");

      // call super to finish the initialization process, return the panel number
      return(addPanel(propertyMapPage, attrsTitle, attrsText));
    }




    /* *********************************************************************************
     *
     *                            Anchor Tree methods
     *
    * ********************************************************************************* */

     /**
      * Add a anchor for the panel that was just added at the specified location;
      * the anchor is placed under the create map root node if the panel is one of
      * the create map pages, otherwise under the document map root node.
      *
      * @param panelIndex The zero-based index of the panel that was added.
      */
     protected void addPanelSelectionAnchor(int panelIndex)
         throws Exception
     {
       // The three root nodes are created once, on the first anchor added. wizardMode must already
       // be set, because it picks the create or modify label.
       if (createMapRootNode == null)
       {



         // add the anchor tree root nodes
         rootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null, wsSteps, wsSteps.toString(locale));

         // In add mode the second root is labelled "Create Step Map", in modify mode "Modify Step
         // Map".
         if (wizardMode.equalsIgnoreCase(MODE_ADD))
         {
           // add the anchor tree root nodes
           createMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null, wsCreateMap,
                                                                                wsCreateMap.toString(locale));
         }
         else if (wizardMode.equalsIgnoreCase(MODE_MODIFY))
         {
           // add the anchor tree root nodes
           createMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null, wsModifyMap,
                                                                                  wsModifyMap.toString(locale));
         }

         // add the anchor tree root nodes
         documentMapRootNode = ((WcmAnchorTree) stepTreeModule).addRootNode(null, wsCreateDocMap,
                                                                                  wsCreateDocMap.toString(locale));

       }

       // calculate the selection anchor
       WcmPanel panel = ((WcmWizardPanel) super.getPanel(panelIndex));
       // The anchor carries both the panel being shown and the target panelIndex.
       String selectAnchor = getAnchor("SelectPanel", getFormName(), this.currentPanelNumber, panelIndex);


       // pre-pend the step number to the anchor title
       WcmString anchorTitle =
           new WcmString(locale,
                         "server.StepManagerWizard.StepName",
                         "{0}. {1}",
                         new Integer(panelIndex + 1),
                         panel.title.toString(locale));

       // construct the anchor
       WcmAnchor anchor = new WcmAnchor(selectAnchor, anchorTitle);

       // set the disabled state
       anchor.setDisabled( !isPanelEnabled(panelIndex, false) );

       // construct the tree node
       WcmTreeNode node = new WcmTreeNode(anchor, Integer.toString(panelIndex));


       // A module name can carry a prefix ending in "!"; only the part after the first "!" is
       // compared with the createMapWizard keys.
       String moduleName = ((WcmWizardPanel) panel).uiModule.getName();
       int count = moduleName.indexOf("!");
       if (count != -1)
       {
         // For example "x!page" becomes "page", and "a!b!c" becomes "b!c". A name with no "!" is
         // used unchanged.
         moduleName = moduleName.substring(count + 1);
       }
       // panels registered in the create map table go under the create map node
       if (createMapWizard.containsKey(moduleName))
       {
         // add to the Create Property Map Model
         createMapRootNode.addChild(node);
       }
       else
       {
         // this must be child map mapping template
         documentMapRootNode.addChild(node);
       }
     }


     /* *********************************************************************************
      *
      *                             Other common methods
      *
      ********************************************************************************* */

     /**
      * Initialize all of the state data in the form state object.
      *
      */
     protected void initialStateData()
         throws Exception
     {
       // put the authoring state in the pageStateStore, so any of the classes that have
       // implemented PageStateInterface can call it by key name
       WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);

       // fire the initial call, to set values in the AUTHORSTATE
       WcmAuthoringState.getInstance(adp).clearObjectStoreData();


       // put the authoring state in the pageStateStore, so any of the classes that have
       // implemented PageStateInterface can call it by key name
       WcmAuthoringState.setKey("_entryMapAuthorPageState", this);

       // fire the initial call, to set values in the AUTHORSTATE
       WcmAuthoringState.getInstance(adp).clearObjectStoreData();

     }


}
