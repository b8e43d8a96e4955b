package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.WcmWorkflowLinksListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Launch Workflow operation lists the workflows that can be launched for the
 * selected object.
 */
public class WcmLaunchOperation extends WcmWorkplaceLayoutModule
{

    //module strings
    private static final WcmString wsLaunchTitle = new WcmString(
            "server.WcmLaunchOperation.LaunchTitle", "Launch Workflow");

    private static final WcmString wsCloseText = new WcmString(
            "server.WcmLaunchOperation.CloseText",
            "To close Launch Workflow, click {0}Close{1}");

    private static final WcmString wsWorkflowSubscription = new WcmString(
            "server.WcmLaunchOperation.WorkflowSubscription",
            "Workflow Subscriptions for:");

    private static final WcmString wsWorkflowDefinition = new WcmString(
            "server.WcmLaunchOperation.WorkflowDefinition",
            "Workflow Definition:");

    private static final WcmString wsXPDLWorkflowDefinition = new WcmString(
            "server.WcmLaunchOperation.XPDLWorkflowDefinition",
            "XPDL Workflow Definition:");

    // Common fields
    private WcmLaunchOperationHeader launchHeader = new WcmLaunchOperationHeader();
    private WcmWorkflowLinksListView workflowLinksList = new WcmWorkflowLinksListView();
    private WcmTextLinksBar textLinksBar = new WcmTextLinksBar();

    private WcmAuthoringDataProvider authoringDataProvider;
    private WcmEProcessDataProvider eProcessDataProvider;

    private WcmAuthoringState authoringState;

    private String label;

    /**
     * Initialize method.
     */
    @Override
    public void initialize() throws Exception
    {
        // Get data providers
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider(
                WcmAuthoringDataProvider.class.getName());

        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider(
                WcmEProcessDataProvider.class.getName());

        authoringState = WcmAuthoringState.getInstance(authoringDataProvider,
                getController());

        addModule(launchHeader, "launchHeader");
        addModule(workflowLinksList, "containerContent");
        addModule(textLinksBar, "textLinksBar");

        //setup title and tab
        setMode(OPERATION_MODE);
        setOperationTitle(wsLaunchTitle);

        // Check for parameters
        WcmController controller = getController();
        if (controller.peekNewPageParameters())
        {
            // Check for 'return URL' parameter.
            String returnUrl = controller.getNewPageParameter("returnUrl");
            if (returnUrl != null && returnUrl.length() > 0)
            {
                //check for selection call-back and compose callback URL
                String newReturnUrl = composeReturnUrl(controller, returnUrl);
                //store URL
                eProcessDataProvider.setClassProperty("launchop.returnurl", newReturnUrl);
            }

            // clone a local copy of WcmAuthoringState to global storage 
            WcmAuthoringState cloneState = (WcmAuthoringState) authoringState.clone();
            WcmAuthoringState.setGlobalInstance(authoringDataProvider, cloneState,
                    "LaunchOperation");
        }
        else
        {
            // retrieve the stored return url
            String returnUrl = (String) eProcessDataProvider.getClassProperty("launchop.returnurl");
            //attempt to pull global AuthState for this operation
            WcmAuthoringState cloneState = WcmAuthoringState.getGlobalInstance(
                    authoringDataProvider, "LaunchOperation");
            //set cloned copy as instance not to inadvertently modify AuthState
            WcmAuthoringState.setInstance(authoringDataProvider, cloneState);
            authoringState = cloneState;
        }

        super.initialize();
    }

    /**
     * Sets up the close link and the XSL parameters of the workflow links list.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Close eventUrl
        String closeUrl = getEventUrl("Close");
        textLinksBar.addItem(wsCloseText, closeUrl);

        // Get label
        label = WcmEncodingUtil.decodeLabel(getController().getPageParameter(
                "label"));

        //set xsl params
        String attachmentId;

        //setup attchmentId based on type
        if (authoringState.objectType == BaseObject.TYPE_FOLDER)
        {
            attachmentId = new StringBuffer().append(
                    authoringState.selectedLabel).append("||" + 2 + "|" + 3 + "|").append(
                    authoringState.objectStoreName).append("|").append(
                    authoringState.selectedID).toString();

        } else if (authoringState.objectType == BaseObject.TYPE_STORED_SEARCH)
        {
            attachmentId = new StringBuffer().append(
                    authoringState.selectedLabel).append("||" + 4 + "|" + 3 + "|").append(
                    authoringState.objectStoreName).append("|").append(
                    authoringState.verSerID).toString();

        } else if (authoringState.objectType == BaseObject.TYPE_CUSTOMOBJECT)
        {
            attachmentId = new StringBuffer().append(
                    authoringState.selectedLabel).append("||" + 6 + "|" + 3 + "|").append(
                    authoringState.objectStoreName).append("|").append(
                    authoringState.selectedID).toString();
        } else
        {
            attachmentId = new StringBuffer().append(
                    authoringState.selectedLabel).append("||" + 3 + "|" + 3 + "|").append(
                    authoringState.objectStoreName).append("|").append(
                    authoringState.verSerID).toString();
        }

        workflowLinksList.setXSLParameter("attachmentId", attachmentId);
        // The launch processor's window, a pop-up of its own, sends this page's window back here: the
        // address names this page's window and asks for it by name, as the Tasks lists' return addresses do.
        String windowId = getController().getWindowId();
        workflowLinksList.setXSLParameter("returnURL", getPageUrl(null, "windowId=" + windowId + "&requestedWindowId=" + windowId));
        workflowLinksList.setXSLParameter("baseURL", getBasePath());
    }

    /**
     * onClose
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Close window 
        getController().closeWindow();
    }

    /**
     * cleanup method.
     */
    @Override
    public void cleanup() throws Exception
    {
        // Cleanup parent class.
        super.cleanup();
    }

    /**
     * getWorkflowLinksListView
     * 
     * @return workflow links list view
     */
    public WcmWorkflowLinksListView getWorkflowLinksListView()
    {
        return workflowLinksList;
    }

    /**
     * getTextLinksBar
     * 
     * @return text links bar
     */
    public WcmTextLinksBar getTextLinksBar()
    {
        return textLinksBar;
    }

    /**
     * The WcmLaunchOperationHeader class implemented the header for the Launch Workflow
     * operation.
     */
    private class WcmLaunchOperationHeader extends WcmUiModule
    {

        /**
         * Top Header
         * 
         * @param w The Writer to render the text to
         * @throws Exception exception
         */
        @Override
        public void render(Writer w) throws Exception
        {
            //figure out what the object mime type is
            String sMimeType = (String) eProcessDataProvider.getClassProperty("mimetype");

            //the default title
            WcmString wsObjectType = wsWorkflowSubscription;

            //calc the object type, and the correct string            
            if (sMimeType != null
                    && sMimeType.compareToIgnoreCase("application/x-filenet-workflowdefinition") == 0)
            {
                //workflow definition
                wsObjectType = wsWorkflowDefinition;
            }
            else if (sMimeType != null
                    && sMimeType.compareToIgnoreCase("application/x-filenet-xpdlworkflowdefinition") == 0)
            {
                //XPDL workflow definition
                wsObjectType = wsXPDLWorkflowDefinition;
            }

            w.write("<br/>");
            w.write("<table align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
            w.write("<tr>");
            w.write("<td class=\"wcmPathText\">");
            w.write("<span class=\"wcmPathLabel\">"
                    + wsObjectType.toString(locale) + "&#160;</span>");
            w.write("<span class=\"wcmPathLinkEnd\">"
                    + WcmEncodingUtil.encodeHTML(label) + "</span>");
            w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
        }
    }

    /**
     * This method pulls out the right values from the current URI, and composes the
     * temporary target callback URI.
     * 
     * @param controller
     * @param returnUrl
     * @return
     * @throws Exception
     */
    public String composeReturnUrl(WcmController controller, String returnUrl)
            throws Exception
    {
        //cache
        String newReturnUrl = returnUrl;

        // Check if they're for a selection call-back. 
        String eventTarget = controller.getPageParameter("selectEventTarget");

        String eventName = controller.getPageParameter("selectEventName");
        String eventCommand = controller.getPageParameter("selectEventCommand");

        // Obtain the return target URL
        String returnTarget = controller.getPageParameter("returnTarget");

        // Construct URL.
        if ((eventTarget != null) && (eventTarget.length() > 0))
        {
            if ((eventName != null) && (eventName.length() > 0))
            {
                if ((eventCommand != null) && (eventCommand.length() > 0))
                {
                    // construct modified return URL.
                    if (newReturnUrl.indexOf("?") == -1)
                    {
                        newReturnUrl += "?eventTarget=" + URLEncoder.encode(eventTarget, "UTF-8");
                    }
                    else
                    {
                        newReturnUrl += "&eventTarget=" + URLEncoder.encode(eventTarget, "UTF-8");
                    }

                    newReturnUrl += "&eventName=" + URLEncoder.encode(eventName, "UTF-8");
                    newReturnUrl += "&op=" + URLEncoder.encode(eventCommand, "UTF-8");
                    if (returnTarget != null)
                    {
                        newReturnUrl += "&returnUrl=" + URLEncoder.encode(returnTarget, "UTF-8");
                    }
                }
            }
        }

        //return final url
        return newReturnUrl;

    }

}
