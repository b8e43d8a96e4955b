package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowFactory;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import filenet.vw.api.VWSession;

import java.net.URLDecoder;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmWorkflowModule extends WcmJSPModule
{
  private static final WcmString wsFieldTitle = new WcmString("server.WcmWorkflowModule.FieldTitle", "Set Properties - Modify Data Fields");
  private static final WcmString wsAttachmentTitle = new WcmString("server.WcmWorkflowModule.AttachmentTitle", "Set Properties - Modify Attachments");
  private static final WcmString wsStepTitle = new WcmString("server.WcmWorkflowModule.StepTitle", "Set Properties - Step Information");

  // the following constants describe the mode in which this module is 
  // running: "Design" is for devlopment and "Launch" is for runtime.
  public static final String MODE_DESIGN = "Design";
  public static final String MODE_LAUNCH = "Launch";
  // the default is Design
  private String displayMode = MODE_DESIGN;

  public WcmWorkflowModule()
  {
  }

  public void initialize() throws Exception
  {
    super.initialize();
    setJSP("apps/WcmWorkflowModuleJSP.jsp");

    // get the display mode from the page parameters
    String tempDisplayMode = getController().getNewPageParameter("mode");
    // A missing or empty "mode" page parameter keeps Design. Any other value is stored as given,
    // and every mode check compares against "Design" exactly.
    if (tempDisplayMode != null && tempDisplayMode.length() > 0)
    {
      displayMode = tempDisplayMode;
    }
  }

  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
  }

  public void onSelectField(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // get eProcess data provider
    WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    // get the workflow template
    WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");

    // read the workflow name and routing
    // this is required because this action is the result of a form submisson
    if (this.displayMode != null && this.displayMode.equals(MODE_DESIGN))
      processFormRequest(request,workflowTemplate);

    String stepName = request.getParameter("stepName");

    // get location for this frame (i.e. workflowfield)
    WcmURLBuilder url = new WcmURLBuilder(this.getBasePath() + "/properties/WcmMoreWorkflowField.jsp");

    // pass the stepName in the URL
    url.addParameter("stepName", stepName);
    // pass the title as a URL parameter
    url.addParameter("title", wsFieldTitle.toString(locale), true);
    // pass the windowId in the URL so we can get back to the correct window
    url.addParameter("windowId", getController().getWindowId());

    // get URL for refreshing current page when dialog closes
    String refreshUrl = WcmUi.encodeWindowId(getController().getWindowId(), this.getBaseUrl());

    // build the return url parameter to specify the close window page
    WcmURLBuilder returnUrl = new WcmURLBuilder(this.getBasePath() + "/WcmCloseWindow.jsp");
    // The refresh URL is encoded here and then encoded again as part of returnUrl, because it is
    // nested inside two URLs.
    returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
    // also specify returnUrl parameter on target page
    url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));

    // open the popup
    this.getController().openPopup(url.toString(), "Select_Fields", 800, 450);

  }

  public void onSelectAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // get eProcess data provider
    WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    // get the workflow template
    WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");

    // read the workflow name and routing
    // this is required because this action is the result of a form submisson
    if (this.displayMode != null && this.displayMode.equals(MODE_DESIGN))
      processFormRequest(request,workflowTemplate);

    String stepName = request.getParameter("stepName");

    // get location for this frame (i.e. workflowattachment)
    WcmURLBuilder url = new WcmURLBuilder(this.getBasePath() + "/properties/WcmMoreWorkflowAttachment.jsp");

    // pass the stepName in the URL
    url.addParameter("stepName", stepName);
    // pass the title as a URL parameter
    url.addParameter("title", wsAttachmentTitle.toString(locale), true);
    // pass the windowId in the URL so we can get back to the correct window
    url.addParameter("windowId", getController().getWindowId());

    // get URL for refreshing current page when dialog closes
    String refreshUrl = WcmUi.encodeWindowId(getController().getWindowId(), this.getBaseUrl());

    // build the return url parameter to specify the close window page
    WcmURLBuilder returnUrl = new WcmURLBuilder(this.getBasePath() + "/WcmCloseWindow.jsp");
    // The refresh URL is encoded here and then encoded again as part of returnUrl, because it is
    // nested inside two URLs.
    returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
    // also specify returnUrl parameter on target page
    url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));

    // open the popup
    this.getController().openPopup(url.toString(), "Select_Attachments", 800, 450);

  }

  public void onSelectStep(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // get eProcess data provider
    WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    // get the workflow template
    WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");

    // Design mode opens the step page at 770x550. Launch mode switches to the participant page at
    // 775x595.
    int popupWidth = 770;
    int popupHeight = 550;
    WcmURLBuilder url;
    String windowTitle;
    if (this.displayMode != null && this.displayMode.equals(MODE_DESIGN))
    {
      // read the workflow name and routing
      // this is required because this action is the result of a form submisson
      processFormRequest(request,workflowTemplate);

      // get location for this frame (i.e. WcmMoreWorkflowStep.jsp)
      url = new WcmURLBuilder(this.getBasePath() + "/properties/WcmMoreWorkflowStep.jsp");

      // pass the title as a URL parameter
      url.addParameter("title", wsStepTitle.toString(locale), true);
      // pass the windowId in the URL so we can get back to the correct window
      url.addParameter("windowId", getController().getWindowId());

      // get URL for refreshing current page when dialog closes
      String refreshUrl = WcmUi.encodeWindowId(getController().getWindowId(), this.getBaseUrl());

      // build the return url parameter to specify the close window page
      WcmURLBuilder returnUrl = new WcmURLBuilder(this.getBasePath() + "/WcmCloseWindow.jsp");
      // The refresh URL is encoded here and then encoded again as part of returnUrl, because it is
      // nested inside two URLs.
      returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
      // also specify returnUrl parameter on target page
      url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
      windowTitle = "Step_Information";
    }
    else
    {
      // get location of the select participant page
      url = new WcmURLBuilder(this.getBasePath() + "/operations/SelectParticipant.jsp");

      // pass the windowId in the URL so we can get back to the correct window
      url.addParameter("windowId", getController().getWindowId());

      // get URL of the current page as the target when the dialog is done
      String targeUrl = WcmUi.encodeWindowId(getController().getWindowId(), this.getBaseUrl());

      // The participant page gets a targetUrl to return to, not the close-window returnUrl used in
      // Design mode.
      url.setParameter("targetUrl", WcmEncodingUtil.encodeURL(targeUrl));
      windowTitle = "Select_Participants";
      popupWidth = 775;
      popupHeight = 595;
    }

    String stepName = request.getParameter("stepName");

    // check to see whether the stepName has changed
    String saveStepName = (String) getModuleProperty("stepName","");
    // The request must carry stepName. The comparison ignores case, so a change only in letter
    // case keeps the cached participant list.
    if (!stepName.equalsIgnoreCase(saveStepName))
    {
      // if the step name has changed, update it
      setModuleProperty("stepName", stepName);

      // clear out the usersGroupsList class property to prevent the participant
      // selection pane from getting a stale cached version
      eProcessDataProvider.setClassProperty("usersGroupsList", null);
    }

    // pass the step name into the URL
    url.addParameter("stepName", stepName);

    // pass the mode
    url.addParameter("mode", this.displayMode);

    // open the popup
    this.getController().openPopup(url.toString(), windowTitle, popupWidth, popupHeight);

  } // onSelectStep

  public void onAddNew(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // get eProcess data provider
    WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    // get the workflow template
    WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");

    // read the workflow name and routing
    // this is required because this action is the result of a form submisson
    if (this.displayMode != null && this.displayMode.equals(MODE_DESIGN))
      processFormRequest(request,workflowTemplate);

    // create a new step in the workflow template
    WcmWorkflowStep step;
    // count the number of existing steps and pick a name for the new step
    // - use a unique name so that it's easy to find in the UI
    Iterator iterator = workflowTemplate.getSteps();
    // The new step is numbered by the current step count. With three existing steps, the new one
    // is named "<sequential label> 3".
    int stepNum = 0;
    while (iterator.hasNext())
    {
      iterator.next();
      stepNum++;
    }

    // create the step
    step = workflowTemplate.putStep((new StringBuffer()).append(WcmWorkflowFactory.STEP_SEQUENTIAL.toString(locale)).append(" ").append(Integer.toString(stepNum++)).toString(), "dynamic",
        workflowTemplate.getDefaultProcessorId(), true, null);
    // set the responses - use Approved and Rejected as default
    String responses[] =
      {
        WcmWorkflowFactory.RESPONSE_APPROVED.toString(locale), WcmWorkflowFactory.RESPONSE_REJECTED.toString(locale)
      };
    step.setResponses(responses);
  } // onAddNew

  public void onUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // get eProcess data provider
    WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    // get the workflow template
    WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");

    // in Design mode, persist the form changes and remove the checked steps
    if (this.displayMode != null && this.displayMode.equals(MODE_DESIGN))
    {

        // read the workflow name and routing
        // this is required because this action is the result of a form submisson
        processFormRequest(request,workflowTemplate);

        // delete a step based on the 'remove' checkbox
        String[] removeSteps = request.getParameterValues("remove");
        if (null != removeSteps)
        {
          for (int i = 0; i < removeSteps.length; i++)
          {
            // Values from the "remove" checkbox are URL-decoded before being matched to step
            // names. When nothing is checked the parameter is null and no step is removed.
            workflowTemplate.deleteStep(URLDecoder.decode(removeSteps[i]));
          }
        }
    }
  } // onUpdate

  public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // get eProcess data provider
    WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    // get the workflow template
    WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate");
    // Any mode other than exactly "Design" takes the launch branch. Design saves the form, drops
    // the checked steps and then generates the workflow. Launch updates the authored object and
    // starts the workflow.
    if (this.displayMode != null && this.displayMode.equals(MODE_DESIGN))
    {
      // read the workflow name and routing
      // this is required because this action is the result of a form submisson
      processFormRequest(request,workflowTemplate);

      // delete a step based on the 'remove' checkbox
      String[] removeSteps = request.getParameterValues("remove");
      if (null != removeSteps)
      {
        for (int i = 0; i < removeSteps.length; i++)
        {
          // As in onUpdate, the checkbox values are URL-decoded before being passed to deleteStep.
          workflowTemplate.deleteStep(URLDecoder.decode(removeSteps[i]));
        }
      }

      // get the datastore
      WcmDataStore ds = getDataStore();

      // get VWSession from DataStore
      WcmServerCredentials sc = (WcmServerCredentials) ds.getValue("global.userCredentials");

      // A null session means the credentials failed to open one. The exception saved on the
      // credentials is rethrown so the user sees the real cause.
      VWSession vwSession = sc.getVWSession();
      if (vwSession == null)
      {
        // if there was a failure creating the VWSession, throw an exception
        // to the user to let them know what went wrong
        throw sc.getVWSessionException();
      }

      WcmWorkflowGenerator.createWorkflow(vwSession, workflowTemplate);
    }
    else
    {
      // LAUNCH mode

      // get data provider
      WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      WcmAuthoringState authorState = WcmAuthoringState.getGlobalInstance(authoringDataProvider);

      WcmEntryTemplate entryTemplate = (WcmEntryTemplate) authoringDataProvider.getWindowProperty("_entryTemplate");

      // update the object and launch the workflow
      entryTemplate.doUpdateAndLaunchWorkflow(authorState.objectStoreName, authorState.objectLabel, authorState.selectedID, authorState.objectType, workflowTemplate);
      // clear the cached class properties for this entry template so they are read again
      authoringDataProvider.setClassProperty("classProps"+entryTemplate.getObjectStoreName()+entryTemplate.getClassDescId(),null,false);
      // Dropping the window's entry template means it is not reused once the launch has finished.
      authoringDataProvider.setWindowProperty("_entryTemplate",null,false);
    }

  } // onContinue


  /**
   * This copies the form's workflow name and routing into the template. It runs only in Design
   * mode, before any step changes, so edits on the form are kept when a step action submits it.
   */
  private void processFormRequest(HttpServletRequest request, WcmWorkflowTemplate workflowTemplate) throws Exception
  {
    // following code handles name change for workflow
    String newWorkflowName = request.getParameter("WorkflowName");
    // A missing WorkflowName parameter is passed on as null.
    workflowTemplate.setName(newWorkflowName);

    // handle the Routing property
    String routing = request.getParameter("Routing");
    // Only the exact value "Author" turns on routing to the editor. A missing or different value
    // turns it off.
    if (routing != null && routing.equals("Author"))
    {
      // auto route to the editor when completed
      workflowTemplate.setRouteToEditor(true);
    }
    else
    {
      workflowTemplate.setRouteToEditor(false);
    }
  } // processFormRequest

  /**
   * Submissions from a form with this name are routed to this module's handlers.
   */
  public String getFormName()
  {
    // return the form name so we can catch and handle form submissions
    return "workflowForm";
  }

  public String getDisplayMode()
  {
    return this.displayMode;
  }

  public void setDisplayMode(String mode) throws Exception {
    this.displayMode = mode;
  }

}
