/*
 * Shows a page that transfers the workflow definition attached to the currently selected object,
 * either under its existing workflow name or under a name the user types or picks. initialize
 * wires the data providers, the authoring state and two child modules. The inner module's
 * onStartPage loads the current name and the list of known names into outer fields, which its
 * render then reads. When the current name is in that list, the form offers a choice; the
 * SelectType and SelectName events store that choice as class properties that last between
 * requests. onTransfer reads the posted choice, runs the transfer, then reuses onCancel to clear
 * the stored choice and redirect back.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//========================================================
/**
 * WCM Operation module that displays an operation
 * which transfers a workflow definition, either under
 * its current workflow name or under a new one.
 * 
 */
public class WcmWorkflowTransferOperation extends WcmWorkplaceLayoutModule
{

    // Constants.    

    /** Transfer Title */
    private static final WcmString wsTitle
            = new WcmString("server.WcmWorkflowTransferOperation.title", "Transfer");

    /** Transfer text */
    private static final WcmString wsTransferText = new WcmString("server.WcmWorkflowTransferOperation.TransferText", "To Transfer this workflow, click {0}Transfer{1}");

    /** Transfer Exit text */
    private static final WcmString wsExitText = new WcmString("server.WcmWorkflowTransferOperation.ExitText", "To exit Transfer, click {0}Exit{1}");

    /** Form Name */
    protected static final String FORM_NAME = "WcmWorkflowTransferOperation";

    // Members.
    private String returnUrl;

    /**
     * Both providers are looked up in initialize, and the event handlers and the inner module use
     * these references without null checks, so initialize must run first.
     */
    private WcmAuthoringDataProvider authoringDataProvider = null;
    private WcmEProcessDataProvider eProcessDataProvider = null;

    /**
     * Supplies objectStoreName and selectedID for fetching and transferring the definition, and
     * selectedLabel for the header line.
     */
    private WcmAuthoringState authorState;

    private WcmTransferOperationModule transferModule = null;
    /** Contains text links at the bottom of the page */
    private WcmTextLinksBar linksBar = null;

    /**
     * Set on each page start by the inner module from the selected object's workflow definition,
     * and read by render to show which name is in use.
     */
    private String workflowName = null;
    /**
     * Every name returned by the EProcess provider, fetched on each page start; render turns a
     * non-empty array into the drop-down list.
     */
    private String[] workflowNames;

    /**
     * True only when workflowName equals an entry of workflowNames; it decides whether render
     * writes the name-choice rows or an empty form.
     */
    private boolean foundName = false;

    //--------------------------------------------------------
    /**
     * Initializes the Operation UI pane.
     */
    public void initialize() throws Exception
    {
        WcmController controller = getController();

        // Get the page parameters required to return to the edit page
        returnUrl = controller.getPageParameter("returnUrl");

        // Get handle to AuthoringDataProvider 
        authoringDataProvider =
            (WcmAuthoringDataProvider) queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        // Get handle to WcmEProcessDataProvider 
        eProcessDataProvider =
            (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        // Obtained with the controller as well as the provider; its fields identify which object's
        // workflow is transferred.
        authorState = WcmAuthoringState.getInstance(authoringDataProvider, controller);

        // Create the transfer module
        transferModule = new WcmTransferOperationModule();
        // Registering the inner module lets its onStartPage, event handlers and render take part
        // in this page.
        addModule(transferModule, "transferModule");

        linksBar = new WcmTextLinksBar();

        // A form-submit URL rather than a plain event URL, so clicking Transfer posts the form
        // named FORM_NAME and its inputType and workflowName fields reach onTransfer.
        String transferUrl = getFormSubmitUrl(FORM_NAME, "Transfer", null);
        linksBar.addItem(wsTransferText.toString(locale), transferUrl);

        // Cancel needs no form data, so a plain event URL is enough.
        String cancelUrl = getEventUrl("Cancel");
        linksBar.addItem(wsExitText.toString(locale), cancelUrl);
        addModule(linksBar, "linksBar");

        // Set the operation title and mode
        setOperationTitle(wsTitle);

        setMode(OPERATION_MODE);
        // Called after the child modules, title and mode are set, so the base layout initializes
        // with them in place.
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

    //--------------------------------------------------------
    /**
     * Clears the stored name selection and returns to the
     * previous page.
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Both properties hold the user's pending choice between requests; clearing them means the
        // next visit starts again with the default "useName" selection.
        setClassProperty("newWorkflowName", null);
        setClassProperty("workflowType", null);
        getController().sendRedirect(returnUrl);
    }

    /**
     * Example: with the "useName" radio posted, newWorkflowName stays null and the definition is
     * passed without a new name; with "newName" posted and workflowName "Review2", "Review2" is
     * passed instead.
     */
    public void onTransfer(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String newWorkflowName = null;
        // When the current name was not in the list, render writes no radio buttons, so this
        // parameter is null and the transfer goes ahead with a null name.
        String inputType = request.getParameter("inputType");

        if (inputType != null)
        {
            if (inputType.equals("newName"))
            {
                newWorkflowName = request.getParameter("workflowName");
            }
        }

        // The object store and object id come from the authoring state fetched in initialize; the
        // last argument is always null here.
        eProcessDataProvider.transferWorkflowDefinition(newWorkflowName, authorState.objectStoreName, authorState.selectedID, null);

        // Reuses the cancel path so the stored choice is cleared and the browser is redirected to
        // returnUrl after the transfer.
        this.onCancel(request, response);
    }

    /**
     * Return the form name for the module that uses this method to differentiate the module actions
     * Returns "WcmWorkflowTransferOperation"
     * @return String
     */

    public String getFormName()
    {
        // Matches the name attribute render gives the form and the name passed to
        // getFormSubmitUrl, so the submit links target this form.
        return FORM_NAME;
    }

    /**
     * Escapes text for use inside an HTML attribute value.
     */
    private static String escapeHtml(String text)
    {
        // Same five replacements as for HTML text. Escaping the single quote is what lets results
        // go inside the single-quoted attributes this page writes. Example: O'Neil becomes
        // O&#39;Neil. A null argument throws.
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
    // UI Pane that contains options for transferring a workflow
    // definition
    //////////////////////////////////////////////////////////////
    /**
     * Displays the options for choosing the name under which
     * the workflow is transferred.
     * 
     *
     */
    public class WcmTransferOperationModule extends WcmUiModule
    {
        WcmString wsTransferWorkflow = new WcmString(locale, "server.WcmTransferOperationModule.transferDocument", "Transfer Workflow:");
        WcmString wsTheWorkflow = new WcmString(locale, "server.WcmTransferOperationModule.workflowTheWorkflow", "The workflow name ");
        WcmString wsIsInUse = new WcmString(locale, "server.WcmTransferOperationModule.workflowInUse", " is in use.");
        WcmString wsUseThisName = new WcmString(locale, "server.WcmTransferOperationModule.useThisName", "Use this workflow name");
        WcmString wsUseAnotherName = new WcmString(locale, "server.WcmTransferOperationModule.useAnotherName", "Use another workflow name");
        WcmString wsName = new WcmString(locale, "server.WcmTransferOperationModule.name", "Workflow Name");

        String label = null;

        //========================================================
        /**
         * No argument constructor for transfer module
         */
        //--------------------------------------------------------
        public WcmTransferOperationModule()
        {
        }

        //--------------------------------------------------------
        /**
         * Initializes the module.
         */
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            // Fetched again on every page start rather than kept from initialize.
            workflowName = eProcessDataProvider.getWorkflowDefinition(authorState.objectStoreName, authorState.selectedID, false);

            workflowNames = eProcessDataProvider.fetchWorkflowNames(false);
            int length = workflowNames.length;
            // Reset before the search so a previous page's result does not carry over.
            foundName = false;

            if (length > 0)
            {
                for (int i = 0; i < length; i++)
                {
                    // workflowName must be non-null here whenever the list is non-empty. foundName
                    // is cleared on every page start and set to true only when the name is in the
                    // fetched list.
                    if (workflowName.equals(workflowNames[i]))
                    {
                        foundName = true;
                        break;
                    }
                }

            }
            // Called after the fields are filled, so whatever the base class does at page start
            // sees the current values.
            super.onStartPage(request, response);
        }

        //--------------------------------------------------------
        /**
         * Event handler for selecting the drop-down name list.
         */
        public void onSelectName(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            // Sent by the drop-down's change handler; an empty or missing value leaves the stored
            // choice unchanged.
            String selectedWorkflowName = request.getParameter("selectName");

            if (selectedWorkflowName != null && selectedWorkflowName.length() > 0)
            {
                // Picking from the list also switches the choice to "newName", so render checks
                // the second radio and shows the picked name in the text box.
                setClassProperty("newWorkflowName", selectedWorkflowName);
                setClassProperty("workflowType", "newName");
            }
        }

        //--------------------------------------------------------
        /**
         * Event handler for selecting the workflow name type.
         */
        public void onSelectType(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            // Posted from the text box, so typing a name and then clicking the "newName" radio
            // keeps what was typed.
            String workflowName = request.getParameter("workflowName");
            String workflowType = request.getParameter("type");

            if (workflowType != null && workflowType.length() > 0)
            {
                setClassProperty("workflowType", workflowType);

                // Choosing "useName" drops any stored name; any other non-empty type stores the
                // typed name, which is null if the text box was not posted.
                if (workflowType.equals("useName"))
                {
                    setClassProperty("newWorkflowName", null);
                }
                else
                {
                    setClassProperty("newWorkflowName", workflowName);
                }
            }
        }

        //--------------------------------------------------------
        /**
         * Renders the module.
         */
        public void render(Writer w) throws Exception
        {
            w.write("<br/>");

            w.write("<table align='center' border='0' cellpadding='0' cellspacing='0' width='100%'>");
            w.write("<tr>");
            w.write("<td class='wcmFormText' width='1%'>");
            w.write("<img alt='' src='images/web/common/Spacer.gif' width='16' height='16'/>");
            w.write("</td>");
            w.write("<td class='wcmPathText'>");
            w.write("<span class='wcmPathLabel'>" + wsTransferWorkflow.toString(locale) + "&#160;</span>");
            // String.valueOf turns a null label into the text "null" instead of letting escapeHtml
            // throw.
            w.write("<span class='wcmPathLinkEnd'>" + escapeHtml(String.valueOf(authorState.selectedLabel)) + "</span>");
            w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
            w.write("<br/>\n");

            w.write("<table align='center' border='0' cellSpacing='1' cellPadding='3' width='100%' >\n");
            // Single quotes delimit the attributes in this form, so values placed in them depend
            // on escapeHtml replacing the single quote.
            w.write("<form name='" + FORM_NAME + "' method='POST' action='");
            w.write(getEventUrl("Transfer"));
            w.write("'>\n");
            // The framework's event fields are written first so any event posted through this form
            // carries them.
            w.write(getEventFormFields());
            // When the name is not in use, only the empty form is written, and a Transfer
            // submission carries no inputType.
            if (foundName)
            {
                w.write("<tr>");
                w.write("<th align='center' class='wcmFormHeader' width='5%'><img src='images/web/common/Spacer.gif' alt='' width='16' height='16'/></th>");
                w.write("<th align='left' class='wcmFormHeader'>" + wsName.toString(locale) + "</th>");
                w.write("</tr>\n");

                w.write("<tr height='24' class='wcmFormRowOdd'>");
                w.write("<td align='center'>&#160;</td>");
                w.write("<td>" + wsTheWorkflow.toString(locale) + "'" + escapeHtml(String.valueOf(workflowName)) + "'" + wsIsInUse.toString(locale) + "</td>");
                w.write("</tr>\n");

                // A null property, as after onCancel, defaults to "useName". Example: with
                // "newName" stored, the second radio is checked and the first is not.
                String type = (String) getClassProperty("workflowType");

                if (type == null)
                {
                    type = "useName";
                }
                w.write("<tr height='24' class='wcmFormRowOdd'>");
                w.write("<td align='center'>");

                if (type.equals("useName"))
                {
                    // Clicking a radio replaces the form's action with the SelectType event URL
                    // carrying the type, then submits, so the choice is stored and the page
                    // redraws before Transfer is clicked.
                    w.write("<input type='radio' checked name='inputType' value='useName'"
                            + " onclick=\"document.forms." + FORM_NAME + ".action='" + getEventUrl("SelectType", "type=useName") + "'"
                            + "; document." + FORM_NAME + ".submit()\"/></td>");
                }
                else
                {
                    w.write("<input type='radio' name='inputType' value='useName'"
                            + " onclick=\"document.forms." + FORM_NAME + ".action='" + getEventUrl("SelectType", "type=useName") + "'"
                            + "; document." + FORM_NAME + ".submit()\"/></td>");
                }
                w.write("<td>" + wsUseThisName.toString(locale) + "</td>");
                w.write("</tr>\n");

                w.write("<tr height='24' class='wcmFormRowOdd'>");
                w.write("<td align='center'>");

                if (type.equals("useName"))
                {
                    w.write("<input type='radio' name='inputType' value='newName'"
                            + " onclick=\"document.forms." + FORM_NAME + ".action='" + getEventUrl("SelectType", "type=newName") + "'"
                            + "; document." + FORM_NAME + ".submit()\"/></td>");
                }
                else
                {
                    w.write("<input type='radio' checked name='inputType' value='newName'"
                            + " onclick=\"document.forms." + FORM_NAME + ".action='" + getEventUrl("SelectType", "type=newName") + "'"
                            + "; document." + FORM_NAME + ".submit()\"/></td>");
                }

                w.write("<td>" + wsUseAnotherName.toString(locale));
                w.write("<br/>");
                // Filled by onSelectType or onSelectName; an empty or missing value leaves the
                // text box blank.
                String newWorkflowName = (String) getClassProperty("newWorkflowName");
                if (newWorkflowName != null && newWorkflowName.length() > 0)
                {
                    w.write("<input type='text' size='53' name='workflowName' value='" + escapeHtml(newWorkflowName) + "'/>");
                }
                else
                {
                    w.write("<input type='text' size='53' name='workflowName'/>");
                }
                w.write("<br/>");

                // The array is the one fetched in onStartPage of the same request.
                int length = workflowNames.length;

                if (length > 0)
                {
                    // The string from getFormSubmitUrl is written as the onchange script, so
                    // changing the selection posts the form to the SelectName event.
                    w.write("<select size='1' name='selectName' onchange=\""
                            + getFormSubmitUrl(FORM_NAME, "SelectName", null)
                            + "\">\n");

                    for (int i = 0; i < length; i++)
                    {
                        // The same escaped text serves as value and caption; the browser decodes
                        // the entities, so the posted selectName is the unescaped name.
                        String optionName = escapeHtml(String.valueOf(workflowNames[i]));
                        w.write("<option value='" + optionName + "'>" + optionName + "</option>");
                    }
                    w.write("</select>\n");
                }
                w.write("</td>");
                w.write("</tr>\n");
                w.write("<tr>");
                w.write("<td colspan='2' class='wcmFormMainHeader' style='padding: 0px'><img src='images/web/common/Spacer.gif' alt='' width='1' height='3'/></td>");
                w.write("</tr>\n");
            }

            // Written whether or not foundName is true, closing the form opened above.
            w.write("</form>");
            w.write("</table>");
        }

    }

}
