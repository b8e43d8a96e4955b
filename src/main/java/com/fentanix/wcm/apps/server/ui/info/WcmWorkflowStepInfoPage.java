/*
 * Edits one step of the workflow template stored under "_workflowTemplate" in the eProcess data
 * provider, picked by a step name that arrives as a page parameter and is kept as a class property
 * across requests. initialize settles the display mode and step name and, if no list is stored
 * yet, copies the step's participants into a shared "usersGroupsList" in the data provider. The
 * three select handlers first copy posted form values onto the step in Design mode, then open a
 * popup that points back to this page. panelValidate checks the voting limit, panelSave writes the
 * shared list back onto the step, and panelFinish clears that list and redirects or closes the
 * window.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves as both the view panel and its validator, so the panel framework calls panelValidate,
 * panelSave and panelFinish on this same object.
 */
public class WcmWorkflowStepInfoPage
    extends WcmJSPModule
    implements WcmViewPanelInterface, WcmPanelValidationInterface
{
    private static final WcmString wsFieldTitle =
        new WcmString("server.WcmWorkflowStepInfoPage.FieldTitle",
                      "Set Properties - Step Information - Select Fields");
    private static final WcmString wsAttachmentTitle =
        new WcmString("server.WcmWorkflowStepInfoPage.AttachmentTitle",
                      "Set Properties - Step Information - Select Attachments " +
                      " ");
    private static final WcmString wsParticipantTitle =
        new WcmString("server.WcmWorkflowStepInfoPage.ParticipantTitle",
                      "Set Properties - Step Information - Select Participants");

    /**
     * Re-fetched in onStartPage on each request; panelValidate also fetches the authoring provider
     * itself if it is still null.
     */
    private WcmEProcessDataProvider eProcessDataProvider = null;
    private WcmAuthoringDataProvider authoringDataProvider = null;

    /**
     * Return target taken from the "returnUrl" page parameter or the stored class property, and
     * read again from the class property in panelFinish.
     */
    private String returnUrl;
    private String stepName;
    private String displayMode;
    /**
     * Refers to the list held in the data provider, so changes made through this field also change
     * the stored list.
     */
    private ArrayList participants;

    private WcmController controller;
    private Locale locale;

    public void initialize()
        throws Exception
    {
        // controller and locale are set before anything else because the exceptions and lookups
        // below need them.
        controller = getController();
        locale = controller.getClientLocale();
        super.initialize();

        setJSP("apps/info/WcmWorkflowStepInfoJSP.jsp");

        // A parameter on the new page request wins and is stored, otherwise the stored value from
        // an earlier request is kept; stepName below follows the same rule.
        displayMode = controller.getNewPageParameter("mode");
        if (displayMode != null)
            setClassProperty("displayMode", displayMode, false);     
        else
            displayMode = (String) getClassProperty("displayMode");     

        stepName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("stepName"));
        if ( stepName != null )
            setClassProperty("stepName", stepName, false);
        else
            stepName = (String) getClassProperty("stepName");

        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        
        // The participant list is kept in the data provider until panelFinish clears it
        participants = (ArrayList) eProcessDataProvider.getClassProperty("usersGroupsList");        
        // Seeded only when nothing is stored, so edits made in the participant popup survive later
        // initialize calls until panelFinish sets the list to null.
        if (participants == null)
        {
            participants = new ArrayList();
            WcmWorkflowStep step = getStep();
            Iterator partIterator = step.getParticipants();
    
            while (partIterator.hasNext())
            {
                ParticipantRef participantRef =
                    ( ParticipantRef) partIterator.next();
    
                participants.add(participantRef);
            }
            eProcessDataProvider.setClassProperty("usersGroupsList", participants);
        }         
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Both providers are queried on every request instead of being cached from initialize.
        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        
        returnUrl = controller.getNewPageParameter("returnUrl");
        if (returnUrl != null)
            setClassProperty("returnUrl", returnUrl, false);
        else
            returnUrl = (String) getClassProperty("returnUrl");
    }

    public void render(Writer w)
        throws Exception
    {
        super.render(w);
    }

    /**
     * Form values are applied before the popup opens so that typed edits are not lost when the
     * page is refreshed afterwards.
     */
    public void onSelectFields(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        WcmWorkflowStep workflowStep = getStep();
        if (workflowStep == null)
             throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.NoStep", "No workflow step defined");

        processFormRequest(request, workflowStep);

        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/properties/WcmMultiValueParameter.jsp");
        url.addParameter("stepName", workflowStep.getName(), true);
        url.addParameter("title", wsFieldTitle.toString(locale), true);
        url.addParameter("type", "Fields");
        url.addParameter("windowIdMode", "CREATE_POPUP");

        // The refresh URL carries this window's id and is URL-encoded inside the close-window URL,
        // and that URL is encoded again as the "returnUrl" value, so each nested URL keeps its own
        // parameters as a single value.
        String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(), this.getBaseUrl());
        // This local returnUrl hides the field of the same name, so the field is left unchanged.
        WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
        returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
        controller.openPopup(url.toString(), "Select_Fields", 775, 400);
    }

    /**
     * Unlike the fields and attachments popups, this one gets the refresh URL directly as
     * "targetUrl" and also receives the current display mode.
     */
    public void onSelectParticipants(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        WcmWorkflowStep workflowStep = getStep();
        if (workflowStep == null)
             throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.NoStep", "No workflow step defined");

        processFormRequest(request, workflowStep);

        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectParticipant.jsp");
        url.addParameter("stepName", workflowStep.getName(), true);
        url.addParameter("title", wsParticipantTitle.toString(locale), true);
        url.addParameter("mode", displayMode);
        url.addParameter("windowIdMode", "CREATE_POPUP");

        String targeUrl = WcmUi.encodeWindowId(controller.getWindowId(), this.getBaseUrl());
        url.setParameter("targetUrl", WcmEncodingUtil.encodeURL(targeUrl));

        controller.openPopup(url.toString(), "Select_Participants", 775, 595);
    }

    public void onSelectAttachments(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        WcmWorkflowStep workflowStep = getStep();
        if (workflowStep == null)
             throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.NoStep", "No workflow step defined");

        processFormRequest(request, workflowStep);

        // Here the popup's base URL itself carries the window id, while the fields popup builds
        // its base URL without it.
        WcmURLBuilder url = new WcmURLBuilder( WcmUi.encodeWindowId(controller.getWindowId(), getBasePath() + "/properties/WcmMultiValueParameter.jsp"));
        url.addParameter("stepName", workflowStep.getName(), true);
        url.addParameter("title", wsAttachmentTitle.toString(locale), true);
        url.addParameter("type", "Attachments");
        url.addParameter("windowIdMode", "CREATE_POPUP");

        String refreshUrl = WcmUi.encodeWindowId(controller.getWindowId(), this.getBaseUrl());
        WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
        returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
        controller.openPopup(url.toString(), "Select_Attachments", 775, 400);
    }

    /**
     * Reads the step name from the class property, not from the field, so a rename done in
     * processFormRequest is picked up; the result is whatever the template returns for that name,
     * and callers treat null as an error.
     */
    private WcmWorkflowStep getStep()
        throws Exception
    {
        WcmWorkflowStep workflowStep = null;

        stepName = (String)getClassProperty("stepName");
        if (stepName == null)
           throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.NoStep", "No workflow step defined");

        WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)eProcessDataProvider.getClassProperty("_workflowTemplate");

        workflowStep = workflowTemplate.getStep(stepName);

        return workflowStep;
    }

    private void processFormRequest(HttpServletRequest request, WcmWorkflowStep workflowStep)
        throws Exception
    {
        // Outside Design mode, posted values are ignored and the step is left as it is.
        displayMode = (String)getClassProperty("displayMode");
        if ( (displayMode != null) && (displayMode.equals("Design")) )
        {
            String newStepName = request.getParameter("StepName");
            String newStepProcessor = request.getParameter("Processor");
            String newReassign = request.getParameter("Reassign");
            String newDeadline = request.getParameter("Deadline");
            String newDuration = request.getParameter("Duration");
            String newInstructions = request.getParameter("Instructions");

            stepName = (String)getClassProperty("stepName");

            // A rename is saved back to the class property so that later getStep calls look up the
            // step by its new name.
            if ((newStepName != null) && (!stepName.equals(newStepName)))
            {
                workflowStep.setName(newStepName);
                stepName = newStepName;
                setClassProperty("stepName", stepName);
            }

            if (newStepProcessor != null)
                workflowStep.setProcessorId(newStepProcessor);

            // Browsers send nothing for an unchecked checkbox, so any Design-mode post without
            // "ON" clears the reassign flag.
            if ((newReassign != null && newReassign.equals("ON")))
                workflowStep.setCanReassign(true);
            else
                workflowStep.setCanReassign(false);

            // An empty or missing instructions field keeps the existing instructions.
            if ((newInstructions != null) && (newInstructions.length() > 0))
                workflowStep.setInstructions(newInstructions);

            if (newDuration != null)
            {
                try
                {
                    // The deadline is stored as duration times the Deadline value: Duration "2"
                    // with Deadline "24" gives 48; a negative duration skips the update.
                    int duration = Integer.parseInt(newDuration);
                    if (duration >= 0)
                    {
                        int deadline = Integer.parseInt(newDeadline);
                        workflowStep.setDeadline(duration * deadline);
                    }
                }
                catch (Exception e)
                {
                    // Any failure in the block becomes this message, including a non-numeric or
                    // missing Deadline, because Integer.parseInt(null) throws.
                    throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.DurationValue", "Duration value must be an integer.");
                }
            }
        }
    }

    public String getFormName()
    {
        return "participantForm";
    }

    public String getStepName()
    {
        return stepName;
    }

    /**
     * Sorts the shared list in place, so the stored order changes too; elements must be mutually
     * Comparable or Collections.sort throws.
     */
    public ArrayList getParticipants()
        throws Exception
    {
        participants = (ArrayList) eProcessDataProvider.getClassProperty("usersGroupsList");

        Collections.sort(participants);
        return participants;
    }

    public String getDisplayMode()
    {
        return displayMode;
    }

    /**
     * Replaces all participants on the step with the shared list, so removals made in the popup
     * are applied as well as additions.
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        WcmWorkflowStep workflowStep = getStep();
        if (workflowStep == null)
             throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.NoStep", "No workflow step defined");

        // The same Design-mode test is repeated inside processFormRequest.
        displayMode = (String)getClassProperty("displayMode");
        if ( (displayMode != null) && (displayMode.equals("Design")) )
            processFormRequest(request, workflowStep);

        workflowStep.deleteParticipants();

        participants = (ArrayList) eProcessDataProvider.getClassProperty("usersGroupsList");        
        for (int i = 0; i < participants.size(); i++)                  
        {
            workflowStep.putParticipant((ParticipantRef) participants.get(i));
        }                
    }

    public boolean panelValidate()
        throws Exception
    {
        // Outside Design mode the voting limit is always checked.
        boolean runValidation = true;

        WcmWorkflowStep workflowStep = getStep();
        if (workflowStep == null)
             throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.NoStep", "No workflow step defined");

        // In design mode the voting limit is only checked for voting steps whose
        // participants are not prompted for at launch time
        displayMode = (String)getClassProperty("displayMode");
        if ( (displayMode != null) && (displayMode.equals("Design")) )
        {
            if (workflowStep.getVoting())
            {
                if (authoringDataProvider == null)
                    authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

                WcmEntryTemplate entryTemplate =
                    (WcmEntryTemplate) authoringDataProvider.getWindowProperty("_entryTemplate");

                if (entryTemplate == null)
                    throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.NoEntryTemplate", "No Entry Template specified");

                // A value of "1" means participants are chosen at launch, so the count cannot be
                // checked yet.
                String promptParticipants = entryTemplate.getInstructionValue("selectparticipant");
                if ((promptParticipants != null) && (promptParticipants.equals("1")))
                    runValidation = false;
            }
            else
            {
                runValidation = false;
            }
        }

        if (runValidation)
        {
            // Counts the participants on the step, not in the shared list, so the check sees what
            // panelSave last wrote; with a limit of "3" and 2 participants it fails.
            int participantCount = workflowStep.getParticipantsCount();
            if (Integer.parseInt(workflowStep.getVotingLimit()) > participantCount)
                throw new WcmException(locale, "server.WcmWorkflowStepInfoPage.VotingLimitSize", "Voting limit must be less than or equal to the number of current participants.");
        }

        // A failed check is reported only by the exception above, never by returning false.
        return true;
    }

    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Clearing the list makes the next initialize seed it again from the step.
        eProcessDataProvider.setClassProperty("usersGroupsList", null);
        cleanup();

        returnUrl = (String)getClassProperty("returnUrl");
        // Redirects only to a target the controller accepts as local; in every other case the
        // window is closed.
        if (returnUrl != null && controller.isLocalTarget(returnUrl))
            controller.sendRedirect(returnUrl);
        else
            controller.closeWindow();
    }

    public boolean isModified()
        throws Exception
    {
        // Always reports a change, so the save is never skipped as unmodified.
        return true;
    }

    public boolean isApplyButtonRequired()
        throws Exception
    {
        return false;
    }

    public Iterator getValidationErrors()
    {
        // Errors are raised as WcmException from panelValidate rather than collected here.
        return null;
    }
}
