/*
 * Multi-panel info module for a workflow step, with attachment, workflow-group and milestone
 * panels. initialize takes the work object number and queue name from page parameters and saves
 * them as provider class properties, or reads them back from those properties when absent. It then
 * adds the panels chosen by the bitmask "mode" parameter, picks the title and exit text, and
 * registers a shared utility module. onStartPage loads the translated step element, adds subject
 * and step-name anchors to the path view, sets the instructions, and may add links for new
 * attachments. onExit redirects to the return URL only when isLocalReturnUrl accepts it; otherwise
 * it closes the window.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StepInfo extends WcmInfoModule
{
    /**
     * Bit flags combined in the mode parameter; ATTACHMENT_GROUP_VIEW is 1 | 2 = 3.
     */
    public static final int ATTACHMENT_VIEW_ONLY = 0x1;
    public static final int GROUP_VIEW_ONLY      = 0x2;
    public static final int MILESTONE_VIEW_ONLY  = 0x4;
    public static final int ATTACHMENT_GROUP_VIEW = GROUP_VIEW_ONLY | ATTACHMENT_VIEW_ONLY;

    /**
     * Read as a decimal integer of the flags above; for example, "5" selects attachments and
     * milestones.
     */
    public static final String PARAM_VIEW_MODE = "mode";  //$NON-NLS$
    
    private static final WcmString wsAttachmentsTitle = new WcmString("server.StepAttachmentInfo.AttachmentsTitle", "Attachments View");
    private static final WcmString wsGroupsTitle = new WcmString("server.StepAttachmentInfo.GroupsTitle", "Workflow Groups View");
    private static final WcmString wsMilestoneTitle = new WcmString("server.StepAttachmentInfo.MilestoneTitle", "Milestone View");
    
    private static final WcmString wsStepInfoTitle = new WcmString("server.StepAttachmentInfo.StepInfoTitle", "Step Information");
    
    /**
     * {0} and {1} surround the link word in these exit and add texts.
     */
    private static final WcmString wsExit = new WcmString("server.StepAttachmentInfo.Exit", "To exit Step Info view, click {0}Exit{1}");
    private static final WcmString wsClose = new WcmString("server.StepAttachmentInfo.Close", "To exit Step Info view, click {0}Close{1}");
    private static final WcmString wsExitAttachments = new WcmString("server.StepAttachmentInfo.ExitAttachments", "To exit Attachment view, click {0}Exit{1}");
    private static final WcmString wsCloseAttachments = new WcmString("server.StepAttachmentInfo.CloseAttachments", "To exit Attachment view, click {0}Close{1}");
    private static final WcmString wsExitGroups = new WcmString("server.StepAttachmentInfo.ExitGroups", "To exit Workflow Groups view, click {0}Exit{1}");
    private static final WcmString wsCloseGroups = new WcmString("server.StepAttachmentInfo.CloseGroups", "To exit Workflow Groups view, click {0}Close{1}");
    private static final WcmString wsExitMilestone = new WcmString("server.StepAttachmentInfo.ExitMilestone", "To exit Milestone view, click {0}Exit{1}");
    private static final WcmString wsCloseMilestone = new WcmString("server.StepAttachmentInfo.CloseMilestone", "To exit Milestone view, click {0}Close{1}");
    
    private static final WcmString wsAddNew = new WcmString("server.StepAttachmentInfo.AddNew", "To add a new item, click {0}Add New{1}");
    private static final WcmString wsAddUNC = new WcmString("server.StepAttachmentInfo.AddUNC", "To add a new UNC/URL item, click {0}Add UNC/URL{1}");

    private static final WcmString wsViews = new WcmString("server.StepAttachmentInfo.Views", "Views");
    private static final WcmString wsAttachments = new WcmString("server.StepAttachmentInfo.Attachments", "Attachments");
    private static final WcmString wsWorkflowGroups = new WcmString("server.StepAttachmentInfo.WorkflowGroups", "Workflow Groups");
    private static final WcmString wsMilestones = new WcmString("server.StepAttachmentInfo.Milestones", "Milestones");
    private static final WcmString wsInstructions = new WcmString("server.StepAttachmentInfo.Instructions", "There are no instructions to display.");
    private static final WcmString wsEmptySubject = new WcmString("server.StepAttachmentInfo.UndefinedSubject", "[undefined subject]");
    private static final WcmString wsEmptyStepName = new WcmString("server.StepAttachmentInfo.UndefinedStepName", "[undefined step name]");

    private WcmEProcessDataProvider eProcessDataProvider = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    private WcmAuthoringDataProvider authoringDataProvider = null;
    private WcmStepElementState stepElementState = null;
    
    /**
     * Each panel stays null when its bit is absent from the mode, so the getters below can return
     * null.
     */
    private WcmAttachmentInfoPage attachmentInfoPage = null;
    private WcmGroupInfoPage groupInfoPage = null;
    private WcmMilestoneInfoPage milestoneInfoPage = null;
    /**
     * Created and registered only when still null, so a later initialize reuses the existing
     * instance.
     */
    private WcmEProcessUtil eProcessUtil;

    // The URL to return to when Exit\Close is clicked
    private String returnUrl;

    /**
     * Taken from page parameters or, failing that, from the provider's class properties.
     */
    private String queueName;

    private String wobNum;
    
    private Locale locale;
    
    public void initialize() throws Exception
    {
        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider"); //$NON-NLS$
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); //$NON-NLS$
        // Throws a WcmException naming this module when the step-processing provider cannot be
        // found.
        if (eProcessDataProvider == null)
            throw new WcmException(locale, "server.StepAttachmentInfo.dataProviderUndefined", "WcmEProcessDataProvider undefined: {0}", getName()); //$NON-NLS$
        stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        WcmController controller = getController();
        locale = controller.getClientLocale();

        eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
        returnUrl = controller.getPageParameter("returnUrl"); //$NON-NLS$
        this.wobNum = controller.getPageParameter("wobNum"); //$NON-NLS$
        this.queueName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("queueName")); //$NON-NLS$

        // Both values must be non-empty before they are stored, so later requests without the
        // parameters can recover them; the return URL is saved under "stepproc.returnurl" only in
        // this branch.
        if ((this.wobNum != null) && (this.wobNum.length() > 0) &&
            (this.queueName != null) && (this.queueName.length() > 0))
        {
            eProcessDataProvider.setClassProperty("wobNum", this.wobNum); //$NON-NLS$
            eProcessDataProvider.setClassProperty("queueName", this.queueName); //$NON-NLS$
            if((returnUrl != null) && (returnUrl.length() > 0))
        	    eProcessDataProvider.setClassProperty("stepproc.returnurl", returnUrl); //$NON-NLS$
        }
        else
        {
            // Either value may come back null when nothing was saved earlier.
            this.wobNum = (String)eProcessDataProvider.getClassProperty("wobNum"); //$NON-NLS$
            this.queueName = (String)eProcessDataProvider.getClassProperty("queueName"); //$NON-NLS$
        }

        // Without a work object and queue the process type changes
        int processType = 1;
        // processType is 2 only when both values are null; with just one of them null it stays 1.
        if ((this.wobNum == null) && (this.queueName == null))
            processType = 2;

        int viewMode = 0;
        // A non-numeric mode makes Integer.parseInt throw NumberFormatException. An absent or
        // empty mode becomes 7, which shows all three panels.
        String mode = controller.getPageParameterString(PARAM_VIEW_MODE);
        if ((mode != null) && (mode.length() > 0))
            viewMode = Integer.parseInt(mode);
        else
            viewMode = ATTACHMENT_VIEW_ONLY | GROUP_VIEW_ONLY | MILESTONE_VIEW_ONLY; // None selected: all should be displayed

        WcmString wsPageTitle = wsStepInfoTitle;
        WcmString wsExitLinkText;

        // If no return URL is provided, adjust the banner and offer Close
        // instead of Exit.
        if (returnUrl == null)
        {
            bannerModule.setRenderImage(false);
            bannerModule.setVisibleLinks(true, false, false, false, true);
            wsExitLinkText = wsClose;
        }
        else
        {
            wsExitLinkText = wsExit;
        }

        if ((viewMode & ATTACHMENT_VIEW_ONLY) == ATTACHMENT_VIEW_ONLY)
        {
            attachmentInfoPage = new WcmAttachmentInfoPage(processType);
            attachmentInfoPage.addDataProvider(eProcessDataProvider);
            attachmentInfoPage.setName("WcmAttachmentInfoPage"); //$NON-NLS$
            addPanel(attachmentInfoPage, wsAttachments, wsAttachments);

            // If this panel is the only one shown, use its own title and exit text
            if ((viewMode ^ ATTACHMENT_VIEW_ONLY) == 0)
            {
                // If return URL is not provided, then back button should be close instead of exit.
                if (returnUrl == null)
                    wsExitLinkText = wsCloseAttachments;
                else
                    wsExitLinkText = wsExitAttachments;
                wsPageTitle = wsAttachmentsTitle;
            }
        }
        
        if ((viewMode & GROUP_VIEW_ONLY) == GROUP_VIEW_ONLY)
        {
            groupInfoPage = new WcmGroupInfoPage(processType);
            groupInfoPage.addDataProvider(eProcessDataProvider);
            groupInfoPage.setName("WcmGroupInfoPage"); //$NON-NLS$
            addPanel(groupInfoPage, wsWorkflowGroups, wsWorkflowGroups);

            // If this panel is the only one shown, use its own title and exit text
            if ((viewMode ^ GROUP_VIEW_ONLY) == 0)
            {
                // If return URL is not provided, then back button should be close instead of exit.
                if (returnUrl == null)
                    wsExitLinkText = wsCloseGroups;
                else
                    wsExitLinkText = wsExitGroups;
                wsPageTitle = wsGroupsTitle;
            }            
        }
        
        if ((viewMode & MILESTONE_VIEW_ONLY) == MILESTONE_VIEW_ONLY)
        {
            milestoneInfoPage = new WcmMilestoneInfoPage();
            milestoneInfoPage.addDataProvider(eProcessDataProvider);
            milestoneInfoPage.setName("WcmMilestoneInfoPage"); //$NON-NLS$
            addPanel(milestoneInfoPage, wsMilestones, wsMilestones);

            // If this panel is the only one shown, use its own title and exit text
            if ((viewMode ^ MILESTONE_VIEW_ONLY) == 0)
            {
                // If return URL is not provided, then back button should be close instead of exit.
                if (returnUrl == null)
                    wsExitLinkText = wsCloseMilestone;
                else
                    wsExitLinkText = wsExitMilestone;
                wsPageTitle = wsMilestoneTitle;
            }

         }

         // A mode containing none of the three bits, such as 8, adds no panels and keeps the step
         // title and generic exit text.
         setMultiPanelModuleTitle(wsPageTitle);
         setExitLinkText(wsExitLinkText);

         if (eProcessUtil == null)
         {
             eProcessUtil = new WcmEProcessUtil();
             eProcessUtil.setName("WcmEProcessUtility"); //$NON-NLS$
             // The utility is given both data providers and is later used to test whether an
             // attachment is an array.
             getController().registerModule(eProcessUtil);
             eProcessUtil.addDataProvider(eProcessDataProvider);
             eProcessUtil.addDataProvider(authoringDataProvider);
         }

         setRootNodeLabel(wsViews);
         // Called last, after the panels, title, exit text and root label are in place.
         super.initialize();
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        //  Get translated step element
        Document documentXML = null;
        // The step element is fetched by queue and work object only when both are known; otherwise
        // the overload without them is used.
        if((queueName != null) && (wobNum != null))
        {
            documentXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(queueName, wobNum, false);
        }
        else
        {
            documentXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);
        }

        // With no document, the path anchors and instructions are skipped, but the attachment
        // links below are still considered.
        if (documentXML != null)
        {
            //  Set subject name in the pathview.
            String sEventURL = getEventUrl();
            // Only the first F_Subject value is used; a null array or null first entry shows the
            // placeholder.
            String sSubject[] = eProcessDataProvider.getParameterValuesByAuthoredName(documentXML, "F_Subject"); //$NON-NLS$

            WcmAnchor subjectAnchor;
            if (sSubject != null && sSubject[0] != null)
                subjectAnchor = new WcmAnchor(sEventURL, new WcmString(locale, "server.StepAttachmentInfo.Name", "{0}", sSubject[0]));
            else
                subjectAnchor = new WcmAnchor(sEventURL, wsEmptySubject);
            // Both anchors point at this module's event URL and are disabled, so they are shown as
            // labels rather than links.
            subjectAnchor.setDisabled(true);
            getPathView().addAnchor(subjectAnchor);
    
            // Set step name in the pathview.
            Element stepElement = (Element)eProcessDataProvider.getStepElementNode(documentXML);
            // DOM getAttribute returns an empty string for a missing attribute, which triggers the
            // placeholder below.
            String stepName = stepElement.getAttribute("StepName"); //$NON-NLS$

            WcmAnchor stepAnchor;
            if (stepName.length() > 0)
                stepAnchor = new WcmAnchor(sEventURL, new WcmString(locale, "server.StepAttachmentInfo.Name", "{0}", stepName));
            else
                stepAnchor = new WcmAnchor(sEventURL, wsEmptyStepName);
            stepAnchor.setDisabled(true);
            getPathView().addAnchor(stepAnchor);

            String sInstruction = stepElement.getAttribute("Description"); //$NON-NLS$
            // An empty Description switches to default instructions mode with the generic text.
            if(sInstruction == null || sInstruction.length() <= 0)
            {
                setInstructionsText(wsInstructions);
                setDefaultInstructionsMode(true);
            }
            else
            {
                setInstructionsText(new WcmString(locale, "server.WcmStepProcessorInfo.Description", "{0}", sInstruction));
                setDefaultInstructionsMode(false);
            }
            
        }
        
        if(getCurrentViewPanel() instanceof WcmAttachmentInfoPage)
        {
            // The add links are offered only when the attachment panel is current and the
            // attachment named in the global step state is an array type.
            String attachmentName = (String)stepElementState.getValue("attachmentName");
            if((attachmentName != null) && eProcessUtil.getAttachmentArrayType(attachmentName))
            {
                String selectUrl = attachmentInfoPage.buildSelectObjectURL();
                textLinksBarModule.addItem(wsAddNew, selectUrl);
                
                selectUrl = attachmentInfoPage.buildSelectFileURL();
                textLinksBarModule.addItem(wsAddUNC,  selectUrl);
            }
        }
        
        // The parent method runs after the path anchors and text links have been added.
        super.onStartPage(request, response);
    }

    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A return URL that is null or that isLocalReturnUrl rejects results in closeWindow
        // instead of a redirect.
        if (returnUrl != null && isLocalReturnUrl(returnUrl, request))
            getController().sendRedirect(returnUrl);
        else
            getController().closeWindow();
    }

    private static boolean isLocalReturnUrl(String url, HttpServletRequest request)
    {
        try
        {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null)
                return !url.startsWith("//") && uri.getRawAuthority() == null; //$NON-NLS$
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) //$NON-NLS$
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * Returns null when the mode did not include the attachment bit.
     */
    public WcmAttachmentInfoPage getAttachmentInfoPage()
    {
        return attachmentInfoPage;
    }

    /**
     * Returns null when the mode did not include the group bit.
     */
    public WcmGroupInfoPage getGroupInfoPage()
    {
        return groupInfoPage;
    }
}
