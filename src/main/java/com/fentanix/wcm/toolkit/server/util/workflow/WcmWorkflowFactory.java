package com.fentanix.wcm.toolkit.server.util.workflow;

import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepProcessorInfo;

import java.util.Locale;

/**
 * This class can be used to create some standard workflow templates
 */
public class WcmWorkflowFactory {


  /**
   * Captions are resolved with toString(locale) while each template is built, so a template keeps
   * the names of the locale it was made in.
   */
  public final static WcmString wsFixedWorkflow =
    new WcmString("server.WcmWorkflowFactory.FixedWorkflow", "Fixed Approval Workflow");
  public final static WcmString wsSequencialWorkflow =
    new WcmString("server.WcmWorkflowFactory.SequentialWorkflow", "Sequential Approval Workflow");

  public final static WcmString STEP_EDITOR =
    new WcmString("server.WcmWorkflowFactory.Editor", "Editor");
  public final static WcmString STEP_REVIEWERS =
    new WcmString("server.WcmWorkflowFactory.Reviewers", "Reviewers");
  public final static WcmString STEP_APPROVERS =
    new WcmString("server.WcmWorkflowFactory.Approvers", "Approvers");
  public final static WcmString STEP_PUBLISHERS =
    new WcmString("server.WcmWorkflowFactory.Publishers", "Publishers (optional)");
  public final static WcmString STEP_SEQUENTIAL =
    new WcmString("server.WcmWorkflowFactory.SequentialStep", "Sequential Step");
  public final static WcmString RESPONSE_APPROVED =
    new WcmString("server.WcmWorkflowFactory.Approved", "Approved");
  public final static WcmString RESPONSE_REJECTED =
    new WcmString("server.WcmWorkflowFactory.Rejected", "Rejected");


  /**
   * returns a new workflow model object
   *
   * @param VWSession P8 session, for accessing the step processor information from P8.
   * @param String workflow name identifier. see propertyName in WcmWorkflowTemplate.
   * @return a new WcmWorkflowTemplate object
   * @exception Exception -
   */
  public static WcmWorkflowTemplate createWorkflow(VWSession vwSession, String workflowName)
  throws Exception {
    // Captions and error messages use the JVM default locale.
    return createWorkflow(vwSession, workflowName, Locale.getDefault());
  }

  /**
   * returns a new workflow model object, could be customized in
   * corresponding createXXXDefinition.
   *
   * @param vwSession P8 session, for accessing the step processor information from P8.
   * @param workflowName workflow name identifier. see propertyName in WcmWorkflowTemplate.
   * @param locale locale of the localized captions
   * @return a new WcmWorkflowTemplate object
   * @exception Exception - throws exception if workflow name is invalid
   */
  public static WcmWorkflowTemplate createWorkflow(VWSession vwSession,
                                                   String workflowName,
                                                   Locale locale)
  throws Exception {
    // The session is checked before the name, so a null session is reported even when the name is
    // also invalid.
    if (vwSession == null) {
      throw new WcmException(locale, "server.WcmWorkflowFactory.InvalidSession", "Invalid VWSession");
    }

    // Names match case-sensitively, and only "Approval" and "Sequence" are accepted. A null
    // workflowName throws NullPointerException from equals instead of the InvalidType message.
    WcmWorkflowTemplate workflow = null;

    // ////////////////////////////////////////////////////////
    // try to form a workflow
    // ////////////////////////////////////////////////////////
    if (workflowName.equals("Approval")) {
      workflow = createApprovalDefinition(vwSession, locale);

    } else if (workflowName.equals("Sequence")) {
      workflow = createSequenceDefinition(vwSession, locale);

    } else {
      throw new WcmException(locale, "server.WcmWorkflowFactory.InvalidType",
          "Invalid workflow style: {0}", workflowName);
    }

    return (workflow);
  }

  /**
   * Fixed approval workflow model. Editor can directly route document to
   * publishers and/or Editor.
   *
   * @param VWSession P8 session, for accessing the step processor information from P8.
   * @param Locale Localized resource bundle's locale
   * @return a new, initialized WcmWorkflowTemplate object
   * @throws Exception -
   */
  private static WcmWorkflowTemplate createApprovalDefinition(VWSession vwSession,
                                                              Locale locale)
  throws Exception {

    // ////////////////////////////////////////////////////////
    // a fix workflow: approval workflow
    // ////////////////////////////////////////////////////////
    WcmWorkflowTemplate workflow = new WcmWorkflowTemplate("Approval");
    workflow.setName(wsFixedWorkflow.toString(locale));
    // Approval templates allow routing back to the editor; Sequence templates set this to false.
    workflow.setRouteToEditor(true);
    // This must run before any putStep, because every step below takes its processor from
    // getDefaultProcessorId().
    getStepProcessors(vwSession, workflow);

    // default routing
    // Editor: to F_Originator
    // reviewers: no participant
    // approvers: no participant
    // publishers: no participant but is optional
    // ////////////////////////////////////////////////////////
    // editor step
    // ////////////////////////////////////////////////////////
    ParticipantRef[] editors = new ParticipantRef[1];
    ParticipantRef editor = new ParticipantRef();
    // The name goes into both fields: toXML writes shortName, and compareTo needs a non-null
    // displayName to order this entry.
    editor.shortName = "F_Originator";
    editor.displayName = "F_Originator";
    editors[0] = editor;

    // ////////////////////////////////////////////////////////
    // variable location
    // ////////////////////////////////////////////////////////
    WcmWorkflowStep step = null;
    String[] responses = null;

    // editor
    step = workflow.putStep(STEP_EDITOR.toString(locale),
                            WcmWorkflowStep.TYPE_IMPLICIT,
                            workflow.getDefaultProcessorId(),
                            true,
                            editors);

    // reviews
    // responses same as approvers
    step = workflow.putStep(STEP_REVIEWERS.toString(locale),
                            WcmWorkflowStep.TYPE_STATIC,
                            workflow.getDefaultProcessorId(),
                            true,
                            null);
    // Response order is Approved, then Rejected.
    responses = new String[2];
    responses[0] = RESPONSE_APPROVED.toString(locale);
    responses[1] = RESPONSE_REJECTED.toString(locale);
    step.setResponses(responses);

    // approvers
    // responses as reviewers
    step = workflow.putStep(STEP_APPROVERS.toString(locale),
                            WcmWorkflowStep.TYPE_STATIC,
                            workflow.getDefaultProcessorId(),
                            true,
                            null);
    // This is the reviewers' array itself, not a copy, since setResponses stores the reference.
    // Changing an element later changes both steps.
    step.setResponses(responses);

    // publishers
    // set addRejectRoute to false for publishers by default
    step = workflow.putStep(STEP_PUBLISHERS.toString(locale),
                            WcmWorkflowStep.TYPE_DYNAMIC,
                            workflow.getDefaultProcessorId(),
                            true,
                            null);
    // Steps add a reject route by default; this optional publishers step gets none.
    step.setAddRejectRoute(false);

    return (workflow);

  }

  /**
   * a Sequence workflow model: editors and reviewers
   *
   * @param VWSession P8 session, for accessing the step processor information from P8.
   * @param Locale Localized resource bundle's locale
   * @return a new, initialized WcmWorkflowTemplate object
   * @throws Exception -
   */
  private static WcmWorkflowTemplate createSequenceDefinition(VWSession vwSession,
                                                              Locale locale)
  throws Exception {

    // ////////////////////////////////////////////////////////
    // a Sequence style workflow
    // ////////////////////////////////////////////////////////
    WcmWorkflowTemplate workflow = new WcmWorkflowTemplate("Sequence");
    workflow.setName(wsSequencialWorkflow.toString(locale));
    // This model has no route back to the editor.
    workflow.setRouteToEditor(false);
    // Must come before the putStep calls below, which read the default processor id.
    getStepProcessors(vwSession, workflow);

    // default routing
    // Editor: to F_Originator
    // reviewers: no participants
    // ////////////////////////////////////////////////////////
    // editor step
    // ////////////////////////////////////////////////////////
    ParticipantRef[] editors = new ParticipantRef[1];
    ParticipantRef editor = new ParticipantRef();
    editor.shortName = "F_Originator";
    editor.displayName = "F_Originator";
    editors[0] = editor;

    // ////////////////////////////////////////////////////////
    // variable location
    // ////////////////////////////////////////////////////////
    WcmWorkflowStep step = null;
    String[] responses = null;

    // editor
    step = workflow.putStep(STEP_EDITOR.toString(locale),
                            WcmWorkflowStep.TYPE_IMPLICIT,
                            workflow.getDefaultProcessorId(),
                            true,
                            editors);

    // reviews
    step = workflow.putStep(STEP_REVIEWERS.toString(locale),
                            WcmWorkflowStep.TYPE_DYNAMIC,
                            workflow.getDefaultProcessorId(),
                            true,
                            null);
    // Unlike the static reviewers step of the Approval model, this reviewers step is dynamic, and
    // it is the only step here with responses.
    responses = new String[2];
    responses[0] = RESPONSE_APPROVED.toString(locale);
    responses[1] = RESPONSE_REJECTED.toString(locale);
    step.setResponses(responses);

    return (workflow);
  }

  /**
   * Gets the list of step processors known to P8
   *
   * @param vwSession P8 session
   * @param workflowTemplate workflow template
   * @throws Exception
   */
  private static void getStepProcessors(VWSession vwSession, WcmWorkflowTemplate workflowTemplate)
  throws Exception {

    // the first fetched step processor becomes the default
    VWStepProcessorInfo[] infos = vwSession.fetchStepProcessors(2);
    // Only the first processor returned is registered and made the default for every step the
    // factory creates. An empty array throws ArrayIndexOutOfBoundsException, so at least one step
    // processor must exist.
    VWStepProcessorInfo info = infos[0];
    workflowTemplate.setDefaultProcessorId(Integer.toString(info.getId()));
    workflowTemplate.putStepProcessor(Integer.toString(info.getId()), info.getName());
  }

}
