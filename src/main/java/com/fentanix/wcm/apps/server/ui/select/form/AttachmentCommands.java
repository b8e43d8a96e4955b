/*
 * Lets a user choose which attachment commands are offered for the line item stored in the form
 * state under "selectedLineItem", and give each chosen command an alias. initialize builds the
 * page from a step-name path view, a JSP module and a links bar with Continue and Close actions.
 * onStartPage copies the line item's current commands into the "commandRefs" module property,
 * which the JSP-facing getters read. onContinue writes the submitted choices back onto the line
 * item, marks the attachments as modified and clears the module properties. It then redirects to
 * the return URL, or falls through to onClose, which either redirects to a close-window page
 * carrying a refresh URL or closes the window.
 */
package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.form.CommandRef;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Workplace layout module whose form is named "AttachmentCommands"; it expects a FormState that
 * already holds an AttachmentSettings.LineItem under "selectedLineItem".
 */
public class AttachmentCommands extends WcmWorkplaceLayoutModule
{
    public void initialize() throws Exception
    {
        // The controller is cached in a field before anything else, because every later step reads
        // page parameters or the locale through it.
        controller = getController();

        // Listen to banner close event
        subscribeGlobalEvent("BannerClose");

        // The client locale is captured once here and later used to localize the link texts.
        locale = controller.getClientLocale();

        // Get the data provider related with the selector module
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // The FormState is bound to the authoring data provider, so the selected line item and the
        // modified flag are shared with the module that opened this form.
        formState = FormState.getInstance(authoringDataProvider);

        // Get the step name by parameter

        stepName = controller.getPageParameter("stepName");

        // The step name arrives label-encoded in the page parameter and is decoded before the
        // emptiness check below.
        stepName = WcmEncodingUtil.decodeLabel(stepName);
        returnUrl = controller.getPageParameter("returnUrl");
        refreshUrl = controller.getPageParameter("refreshUrl");
        // A returnUrl on the request is stored as a module property so that later requests without
        // the parameter can still recover it in the else branch and in onContinue.
        if (returnUrl != null)
        {
            setModuleProperty("returnUrl", returnUrl, false);
        }
        else
            returnUrl = (String) this.getModuleProperty("returnUrl");

        // The step path view is only added when a step name was passed; otherwise the page has no
        // step header.
        if (stepName != null && stepName.length() > 0)
        {
            stepView = new PathView();
            stepView.setTitle(wsStepName);
            addModule(stepView, "stepView");
            String step = null;

            stepReferences = formState.getStepReferences();

            // With step references present, the anchor text lists them all, so steps "A" and "B"
            // give "A, B". With no references, the decoded stepName parameter is shown instead.
            int count = stepReferences.size();
            if (count > 0)
            {
                for (int i=0; i<count; i++)
                {
                    StepRef stepReference =(StepRef) stepReferences.get(i);
                    if (step == null)
                        step = ((StepRef)stepReferences.get(i)).stepName;
                    else
                        step = step + ", " + stepReference.stepName;
                }
            }
            else
            {
                step = stepName;
            }

            // The anchor has a null target and is disabled, so it only displays the step label.
            WcmAnchor wcmAnchor = new WcmAnchor((String) null, step);
            wcmAnchor.setDisabled(true);
            stepView.addAnchor(wcmAnchor);
        }

        // Initialize the layout
        setOperationTitle(wsPageTitle);
        // The child modules are added before super.initialize(), so the layout sees the path view,
        // the JSP module and the links bar when it initializes.
        setMode(OPERATION_MODE);
        jspModule = new WcmJSPModule();
        jspModule.setJSP("apps/form/AttachmentCommandsJSP.jsp");
        addModule(jspModule, "jspModule");
        textLinksBar = new WcmTextLinksBar();
        // Continue submits this module's form to the "Continue" handler, so the select_ and alias_
        // fields reach onContinue; Close raises the "Close" event, which reaches onClose.
        textLinksBar.addItem(wsContinueText.toString(locale), getFormSubmitUrl(getFormName(), "Continue", null));
        textLinksBar.addItem(wsCloseText.toString(locale), getEventUrl("Close"));
        addModule(textLinksBar, "textLinksBar");

        super.initialize();
    }
    
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The line item's command list is copied into "commandRefs" at every page start, so the
        // JSP always renders the current choices. A missing "selectedLineItem" fails here.
        setModuleProperty("commandRefs", ((AttachmentSettings.LineItem)formState.getValue("selectedLineItem")).getCommands(), false);
        super.onStartPage(request, response);
   }

    public ArrayList getSelectedAttachmentCommandsList() throws Exception
    {
        // This returns whatever onStartPage stored; after onContinue or onClose it is null until
        // the next page start.
        ArrayList  commandsList = (ArrayList)getModuleProperty("commandRefs"); 
        return commandsList;
    }
    
    /**
     * Builds a lookup from command name to CommandRef so the JSP can test whether a command is
     * already chosen. If two refs share a name, the later one wins. It needs commandRefs to be
     * populated.
     */
    public HashMap getSelectedAttachmentCommandsMap() throws Exception
    {
        ArrayList  commandsList = this.getSelectedAttachmentCommandsList(); 
        HashMap commandMap = new HashMap();
        for (int i=0; i<commandsList.size(); i++)
        {
            CommandRef commandRef = (CommandRef)commandsList.get(i);
            commandMap.put(commandRef.commandName, commandRef);
        }
        
        return commandMap;
    }

    public String getStepName()
    {
        return stepName;
    }

    public String getFormName()
    {
        return formName;
    }
    
    public String[] getAvailableCommands() throws Exception
    {
        String[] commands = null;
        AttachmentSettings.LineItem lineItem = (AttachmentSettings.LineItem)formState.getValue("selectedLineItem");
        // Array line items get all 11 commands. Others get only 6, leaving out the add commands
        // and the two remove commands. The array order is also the order in which onContinue
        // stores the chosen commands.
        boolean isArray = lineItem.getIsArray();
        if (isArray)
        {
            commands = new String[11];
            commands[0] = COMMAND_ADD_NEW;
            commands[1] = COMMAND_ADD_UNC_URL;
            commands[2] = COMMAND_ADD_USING_TEMPLATE;
            commands[3] = COMMAND_REPLACE_USING_TEMPLATE;
            commands[4] = COMMAND_UNASSIGN;
            commands[5] = COMMAND_UNASSIGN_DELETE;
            commands[6] = COMMAND_REMOVE;
            commands[7] = COMMAND_REMOVE_DELETE;
            commands[8] = COMMAND_ASSIGN;
            commands[9] = COMMAND_ASSIGN_UNC_URL;
            commands[10] = COMMAND_GET_INFO;
        }
        else
        {
            commands = new String[6];
            commands[0] = COMMAND_REPLACE_USING_TEMPLATE;
            commands[1] = COMMAND_UNASSIGN;
            commands[2] = COMMAND_UNASSIGN_DELETE;
            commands[3] = COMMAND_ASSIGN;
            commands[4] = COMMAND_ASSIGN_UNC_URL;
            commands[5] = COMMAND_GET_INFO;
        }
        return commands;
    }

    public void onContinue(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        AttachmentSettings.LineItem lineItem = (AttachmentSettings.LineItem)formState.getValue("selectedLineItem");
        // The attachment's own alias field is named "alias_" plus the label-encoded attachment
        // name, matching the encoding used for the command fields below.
        String alias = request.getParameter("alias_" + WcmEncodingUtil.encodeLabel(lineItem.getAttachmentName()));
        lineItem.setAttachmentAlias(alias);
        
        // Get the expanded status from the html page
        String expanded = request.getParameter("Expanded");
        // Only the exact value "true" expands the item; a missing parameter or any other value
        // collapses it.
        if (expanded != null && expanded.equals("true"))
            lineItem.setExpanded(true);
        else
            lineItem.setExpanded(false);
        
        // The command list is replaced rather than merged, so a command left unchecked on the page
        // is dropped. For example, an array item with only select_ for AddNew and GetInfo set to
        // "ON" ends up with exactly those two refs, in that order.
        lineItem.setCommands( new ArrayList() );
        String[] commands = getAvailableCommands();
        for ( int i = 0; i < commands.length; i++ )
        {
            String commandName = commands[i];
            String encodedName = WcmEncodingUtil.encodeLabel(commandName);
            
            // Only commands valid for this item type are read, so request fields for commands
            // outside getAvailableCommands are ignored.
            String select = request.getParameter("select_" + encodedName);
            if ( null != select && select.equals("ON") )
            {
                String enabled = "true";
                alias = request.getParameter("alias_" + encodedName);
                
                CommandRef commandRef = new CommandRef(commandName, alias, enabled);
                lineItem.getCommands().add(commandRef);
            }
        }
        // Both the line item's own flag and the shared "Attachments.modified" value are set, so
        // the caller can tell that this item's commands changed.
        lineItem.setCommandsModified(true);
        // Update the form state and go back
        setIsModified(true);
        
        // The return URL is read before the properties are cleared, because clearing would make it
        // unrecoverable.
        returnUrl = (String) this.getModuleProperty("returnUrl");
        setModuleProperty("commands", null, false);
        setModuleProperty("commandRefs", null, false);
        setModuleProperty("stepName", null, false);
        setModuleProperty("returnUrl", null, false);
        
        // Clearing the form in the state ends this form session before any navigation happens.
        formState.setForm(null);
        
        // Redirection happens only for a URL that isLocalUrl accepts. A missing or rejected URL
        // falls back to the same close path as the Close link.
        if (returnUrl != null && isLocalUrl(returnUrl, request))
        {
            getController().sendRedirect(returnUrl);
        }
        else
        {
            onClose(request, response);
        }   
    }
    
    public void setIsModified(boolean isModified) throws Exception
    {
        // The flag is stored as a Boolean under "Attachments.modified" in the shared form state,
        // not on this module.
        formState.setValue("Attachments.modified", new Boolean(isModified));
    }

    public void onClose(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
    {
        //Cleanup the module for back
        this.cleanup();

        this.setModuleProperty("commands", null, false);
        this.setModuleProperty("commandRefs", null, false);
        this.setModuleProperty("stepName", null, false);
        this.setModuleProperty("returnUrl", null, false);

        formState.setForm(null);

        // With an accepted refreshUrl, the browser goes to WcmCloseWindow.jsp under this window's
        // id, with the refresh URL encoded as a parameter. Otherwise the controller closes the
        // window directly.
        if (refreshUrl != null && isLocalUrl(refreshUrl, request))
        {
            WcmURLBuilder wcmCloseURLBuilder = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath()+"/WcmCloseWindow.jsp"));
            wcmCloseURLBuilder.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
            response.sendRedirect(wcmCloseURLBuilder.toString());
        }
        else
        {
            // Call WCM Close API to exit from WCM runtime
            getController().closeWindow();
        }
    }

    /**
     * Check that a URL is relative to this server or points to the host of the current request.
     */
    private static boolean isLocalUrl(String url, HttpServletRequest request)
    {
        // Characters at or below space and DEL are dropped first, so embedded spaces, tabs or
        // control characters cannot hide a leading "//" or a scheme; all later checks run on this
        // stripped copy.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if (c > ' ' && c != 0x7f)
                buffer.append(c);
        }
        String value = buffer.toString();
        // Protocol-relative and backslash-led forms are rejected, since they can name another host
        // without a scheme.
        if (value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\"))
            return false;
        // A value with no colon has no scheme, so it is accepted as relative.
        int colon = value.indexOf(':');
        if (colon < 0)
            return true;
        String head = value.substring(0, colon);
        // A colon that appears after a '/', '?' or '#' is inside the path, query or fragment, not
        // a scheme. For example, "/wcm/page?x=a:b" has the head "/wcm/page?x=a", which contains
        // '/', so it is accepted.
        if (head.indexOf('/') >= 0 || head.indexOf('?') >= 0 || head.indexOf('#') >= 0)
            return true;
        try
        {
            // Anything that looks like a scheme is parsed. It is accepted only for http or https
            // with a host equal, ignoring case, to request.getServerName(). A scheme java.net.URL
            // does not know, such as "javascript:", throws MalformedURLException and is rejected.
            java.net.URL parsed = new java.net.URL(value);
            String protocol = parsed.getProtocol();
            String host = parsed.getHost();
            return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                && host != null && host.equalsIgnoreCase(request.getServerName());
        }
        catch (java.net.MalformedURLException e)
        {
            return false;
        }
    }

    /**
     * Handle banner close event.
     * @param event Banner close event.
     */
    public void onBannerClose(GlobalEvent event) throws Exception
    {
        // This handler receives the "BannerClose" event subscribed in initialize. It closes
        // through the normal path and then deactivates the module.
        onClose(event.request, event.response);
        setActive(false);
    }
    
    /**
    *  Get the localized command names
    */
    public static String getLocalizedCommandName(String commandName, Locale locale) throws Exception
    {
        // Maps each of the 11 command constants to its localized label by string equality. An
        // unknown name returns null, and a null name throws NullPointerException.
        if (commandName.equals(COMMAND_ADD_NEW))
            return wsAddNew.toString(locale);
        else if (commandName.equals(COMMAND_ADD_UNC_URL))
            return wsAddUncUrl.toString(locale);
        else if (commandName.equals(COMMAND_ADD_USING_TEMPLATE))
            return wsAddUsingTemplate.toString(locale);        
        else if (commandName.equals(COMMAND_REPLACE_USING_TEMPLATE))
            return wsReplaceUsingTemplate.toString(locale);
        else if (commandName.equals(COMMAND_UNASSIGN))
            return wsUnassign.toString(locale);
        else if (commandName.equals(COMMAND_REMOVE))
            return wsRemove.toString(locale);
        else if (commandName.equals(COMMAND_REMOVE_DELETE))
            return wsRemoveDelete.toString(locale);
        else if (commandName.equals(COMMAND_ASSIGN))
            return wsAssign.toString(locale);
        else if (commandName.equals(COMMAND_ASSIGN_UNC_URL))
            return wsAssignUncUrl.toString(locale);
        else if (commandName.equals(COMMAND_GET_INFO))
            return wsGetInfo.toString(locale);
        else if (commandName.equals(COMMAND_UNASSIGN_DELETE))
        	return wsUnassignDelete.toString(locale);
        else
            return null;
    }

    /** Context controller. */
    protected WcmController controller;

    /**
     * Client locale captured in initialize for localizing the link texts.
     */
    protected Locale locale;

    /** Authoring Data Provider **/
    private WcmAuthoringDataProvider authoringDataProvider = null;

    /** Form State data provider. */
    private FormState formState = null;
    
    /**
     * The URL to return back.
     * If this is null, then it means just close the current form
     */
    private String returnUrl;

    /**
     * The URL to refresh back
     */
    private String refreshUrl;

    /**
     * The step references of the form
     */
    private ArrayList stepReferences;

    /**
     * The "stepName" value
     */
    private String stepName;
    
    /** Form name. */
    private static final String formName = "AttachmentCommands";

    /** Page title. */
    private static final WcmString wsPageTitle = new WcmString("server.AttachmentCommand.title", "Attachments - Display Properties");
    private static final WcmString wsContinueText = new WcmString("server.AttachmentCommand.continue", "To proceed with changes, click {0}Continue{1}");
    private static final WcmString wsCloseText = new WcmString("server.AttachmentCommand.close", "To exit Display Properties, click {0}Close{1}");
    private static final WcmString wsStepName = new WcmString("server.AttachmentCommand.StepName", "Step Name");

    /** Path view. */
    private PathView stepView;

    /** JSP module. */
    private WcmJSPModule jspModule = null;
    /**
     * Links bar holding the Continue and Close actions built in initialize.
     */
    private WcmTextLinksBar textLinksBar = null;

    /** Command to add a new external object. */
    public static final WcmString wsAddNew = new WcmString("server.AttachmentsSettings.AddNew", "Add New");
    
    /** Command to add new UNC/URL to reference. */
    public static final WcmString wsAddUncUrl = new WcmString("server.AttachmentsSettings.UncUrl", "Add UNC/URL");
    
    /** Command to add using a template. */
    public static final WcmString wsAddUsingTemplate = new WcmString("server.AttachmentsSettings.AddUsingTemplate", "Add Using Template");
    
    /** Command to replace using a template. */
    public static final WcmString wsReplaceUsingTemplate = new WcmString("server.AttachmentsSettings.ReplaceUsingTemplate", "Replace Using Template");
    
    /** Command to unassign existing object. */
    public static final WcmString wsUnassign = new WcmString("server.AttachmentsSettings.unAssign", "Unassign");

    /** Command to unassign existing object with delete. */
    public static final WcmString wsUnassignDelete = new WcmString("server.AttachmentsSettings.UnassignDelete", "Unassign With Delete");

    /** Command to remove existing object. */
    public static final WcmString wsRemove = new WcmString("server.AttachmentsSettings.remove", "Remove");

    /** Command to remove existing object with delete. */
    public static final WcmString wsRemoveDelete = new WcmString("server.AttachmentsSettings.removeDelete", "Remove With Delete");

    /** Command to assign object. */
    public static final WcmString wsAssign = new WcmString("server.AttachmentsSettings.assign", "Assign");

    /** Command to assign UNC/URL.*/
    public static final WcmString wsAssignUncUrl = new WcmString("server.AttachmentsSettings.assignUncUrl", "Assign UNC/URL");
    
    /** Command to retrieve information.*/
    public static final WcmString wsGetInfo = new WcmString("server.AttachmentsSettings.getInfo", "Get Info");
    
    /**
     * These are the names stored in CommandRef.commandName and encoded into the select_ and alias_
     * request fields. They are always compared with equals, so their distinct String instances do
     * not matter.
     */
    public static final String COMMAND_ADD_NEW = new String( "AddNew" );
    public static final String COMMAND_ADD_UNC_URL = new String( "AddUncUrl" );
    public static final String COMMAND_ADD_USING_TEMPLATE = new String( "AddUsingTemplate" );
    public static final String COMMAND_REPLACE_USING_TEMPLATE = new String( "ReplaceUsingTemplate" );
    public static final String COMMAND_UNASSIGN = new String( "Unassign" );
    public static final String COMMAND_REMOVE = new String( "Remove" );
    public static final String COMMAND_REMOVE_DELETE = new String( "RemoveWithDelete" );
    public static final String COMMAND_ASSIGN = new String( "Assign" );
    public static final String COMMAND_ASSIGN_UNC_URL = new String( "AssignUncUrl" );
    public static final String COMMAND_GET_INFO = new String( "GetInfo" );
    public static final String COMMAND_UNASSIGN_DELETE = new String( "UnassignWithDelete" );
}
