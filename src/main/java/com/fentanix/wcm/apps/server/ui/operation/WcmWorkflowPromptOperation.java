package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

//========================================================
/**
 * WCM Operation module that displays an operation
 * that results in prompting the user to launch the document into
 * a workflow, or continuing.
 * 
 */
public class WcmWorkflowPromptOperation extends WcmWorkplaceLayoutModule
{

    // Constants.    

    /** Title */
    private static final WcmString wsTitle
            = new WcmString("server.WcmWorkflowPromptOperation.title", "Launch Workflow");

    /** Prompt text */
    private static final WcmString wsLaunchText = new WcmString("server.WcmWorkflowPromptOperation.LaunchText", "To launch this document into a workflow, click {0}Launch{1}");

    /** Prompt Exit text */
    private static final WcmString wsExitText = new WcmString("server.WcmWorkflowPromptOperation.ExitText", "To exit Launch Workflow, click {0}Exit{1}");

    // Members.
    private String returnUrl;

    private WcmEProcessDataProvider eProcessDataProvider;

    private WcmAuthoringDataProvider authoringDataProvider;
    private WcmAuthoringState authorState;

    private WcmPromptOperationHeader promptHeader = null;
    /** Contains text links at the bottom of the page */
    private WcmTextLinksBar linksBar = null;

    //--------------------------------------------------------
    /**
     * Initializes the Operation UI pane.
     */
    public void initialize() throws Exception
    {
        WcmController controller = getController();

        // Get the page parameters required to return to the edit page
        returnUrl = controller.getPageParameter("returnUrl");

        // Get handle to EProcess Data Provider
        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        // Get handle to Authoring Data Provider
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        authorState = WcmAuthoringState.getGlobalInstance(authoringDataProvider);

        // Create the prompt header module
        promptHeader = new WcmPromptOperationHeader();
        addModule(promptHeader, "promptHeader");

        linksBar = new WcmTextLinksBar();

        String launchUrl = getEventUrl("Launch");
        linksBar.addItem(wsLaunchText, launchUrl);

        String cancelUrl = getEventUrl("Cancel");
        linksBar.addItem(wsExitText, cancelUrl);
        addModule(linksBar, "linksBar");

        // Set the operation title and mode
        setOperationTitle(wsTitle);
        setMode(OPERATION_MODE);
        super.initialize();

    }

    //--------------------------------------------------------
    /**
     * Renders the Operation UI pane.
     */
    public void render(Writer w) throws Exception
    {
        super.render(w);
    }

    // ================================
    // Event Handlers
    // ================================

    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The field is set in initialize and in the header's onStartPage. If neither has run on
        // this instance, it is looked up here before use.
        if (authoringDataProvider == null)
            authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Clears the entry template that onLaunch reads from this same window property, so a later
        // launch does not pick up this one.
        authoringDataProvider.setWindowProperty("_entryTemplate", null, false);
        getController().sendRedirect(returnUrl);
    }

    /**
     * Handles the Launch link. Launches the document into a workflow via WcmWorkflowUtil.doLaunchWorkflow.
     * 
     *
     */
    public void onLaunch(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A new utility is built and registered with the controller on every Launch click. It is
        // wired to the same data providers this operation holds.
        WcmWorkflowUtil workflowUtil = new WcmWorkflowUtil();
        workflowUtil.setName("WcmWorkflowUtil");
        workflowUtil.setAuthoringDataProvider(authoringDataProvider);
        workflowUtil.setEProcessDataProvider(eProcessDataProvider);
        getController().registerModule(workflowUtil);

        // May be null, for example after onCancel has cleared it. It is passed to the launch as it
        // stands.
        WcmEntryTemplate entryTemplate = (WcmEntryTemplate) authoringDataProvider.getWindowProperty("_entryTemplate");

        // This local hides the field of the same name and rereads the global authoring state, so
        // the launch uses the state current at click time rather than the state at initialize.
        WcmAuthoringState authorState = WcmAuthoringState.getGlobalInstance(authoringDataProvider);
        // The global instance is replaced by a copy before the launch, while the arguments below
        // are read from the original object. Changes made through the global instance afterwards
        // do not reach those values.
        WcmAuthoringState authorStateClone = (WcmAuthoringState) authorState.clone();
        WcmAuthoringState.setGlobalInstance(authoringDataProvider, authorStateClone);

        boolean redirect = workflowUtil.doLaunchWorkflow(entryTemplate, authorState.objectStoreName, authorState.objectLabel, authorState.selectedID, authorState.objectType, returnUrl);
        if (!redirect)
        {
            // only go back to the return page if the launch did not redirect
            getController().sendRedirect(returnUrl);
        }
    }

    /**
     * Escapes text for use inside HTML content.
     */
    private static String escapeHtml(String text)
    {
        // Replaces the five HTML-special characters, so the result works in text and in either
        // kind of quoted attribute. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null
        // argument throws, which is why callers wrap values in String.valueOf.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    //////////////////////////////////////////////////////////////
    // UI Pane that contains display for the header of the 
    // Prompt operation
    //////////////////////////////////////////////////////////////
    /**
     * Displays the header of the Prompt
     * 
     *
     */
    private class WcmPromptOperationHeader extends WcmUiModule
    {
        /**
         * Built when the header object is constructed, with the locale in effect at that moment.
         */
        WcmString wsLaunchDocument = new WcmString(locale, "server.WcmWorkflowPromptOperation.launchDocument", "Launch Document:");

        /** The name of the document being launched */
        String label = null;

        //========================================================
        /**
         * No argument constructor for the prompt header module
         */
        //--------------------------------------------------------
        public WcmPromptOperationHeader()
        {
        }

        //--------------------------------------------------------
        /**
         * Initializes the module.
         */
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            // Determine which name property is in use
            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
            WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();

            //Get the Authoring Data Provider
            authoringDataProvider =
                (WcmAuthoringDataProvider) queryDataProvider(
                    "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

            // Get the OutputXML from the Authoring Data Provider to obtain the object name and label
            Document docProperties = null;
            // The label comes from the OutputXML document stored on the window. It uses whichever
            // property the default object store preferences name as the document name.
            docProperties = (Document) authoringDataProvider.getWindowProperty("OutputXML");
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
            label = xmlProperties.getPropertyValueByName(prefs.getDocumentNameProperty());

            super.onStartPage(request, response);
        }

        //--------------------------------------------------------
        /**
         * Renders the module.
         */
        public void render(Writer w) throws Exception
        {
            w.write("<br/>");
            w.write("<table align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
            w.write("<tr>");
            w.write("<td class=\"wcmFormText\" width=\"1%\">");
            w.write("<img alt=\"\" src=\"images/web/common/Spacer.gif\" width=\"16\" height=\"16\" />");
            w.write("</td>");
            w.write("<td class=\"wcmPathText\">");
            w.write("<span class=\"wcmPathLabel\">" + wsLaunchDocument.toString(locale) + "&#160;</span>");
            // String.valueOf turns a missing label into the text null instead of failing inside
            // escapeHtml. The label is escaped because it is document data, while the localized
            // caption before it is written as it is.
            w.write("<span class=\"wcmPathLinkEnd\">" + escapeHtml(String.valueOf(label)) + "</span>");
            w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
            w.write("<br/>");
        }
    }

}
