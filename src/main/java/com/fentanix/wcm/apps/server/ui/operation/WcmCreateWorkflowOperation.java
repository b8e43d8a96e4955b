/*
 * Hosts a workflow module and a text links bar inside the workplace layout so a workflow of style
 * Approval or Sequence can be designed or loaded, and routes the Add New, Update, Continue and
 * Cancel form events through this operation. initialize looks up the eProcess and authoring data
 * providers and registers both child modules. onStartPage then checks the page parameters, makes
 * sure a workflow template is stored under the eProcess provider's _workflowTemplate class
 * property, and fills the links bar. That class property is the state shared across requests:
 * onCancel clears it, and both exits redirect to the returnUrl that onStartPage saved as a module
 * property.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWorkflowModule;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowFactory;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import filenet.vw.api.VWSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Workplace Create Workflow operation
 * 
 */
public class WcmCreateWorkflowOperation extends WcmWorkplaceLayoutModule
{
    private static final WcmString wsCreate = new WcmString("server.WcmCreateWorkflowOperation.Create", "Define Workflow");

    /**
     * Link texts added to the links bar in onStartPage: Exit and Continue on every page start,
     * Update Steps and Add New Step only in Design mode.
     */
    private static final WcmString wsExitText = new WcmString("server.WcmCreateWorkflowOperation.ExitText",
            "To exit Define Workflow, click {0}Exit{1}");

    private static final WcmString wsContinueText = new WcmString("server.WcmCreateWorkflowOperation.ContinueText",
            "To save your changes, click {0}Continue{1}");

    private static final WcmString wsUpdateText = new WcmString("server.WcmCreateWorkflowOperation.UpdateText",
            "To update the step list, click {0}Update Steps{1}");

    private static final WcmString wsAddNewText = new WcmString("server.WcmCreateWorkflowOperation.AddNewText",
            "To add a new step, click {0}Add New Step{1}");

    /**
     * Holds the current workflow template as its _workflowTemplate class property, which
     * onStartPage reads and writes and onCancel clears.
     */
    private WcmEProcessDataProvider eProcessDataProvider;

    /**
     * Used only outside Design mode when no template is stored yet, to back the workflow generator
     * and to resolve the current version document id.
     */
    private WcmAuthoringDataProvider authoringDataProvider;

    private WcmWorkflowModule workflowModule = null;

    private WcmTextLinksBar linksBar = null;

    // ----------------------------------------------------------------------------------------------
    // Operation Life Cycle
    // ----------------------------------------------------------------------------------------------

    /**
     * The default constructor.
     * 
     */
    public WcmCreateWorkflowOperation() {
        super();
    }

    /**
     * Registers the workflow module and the links bar and sets the title and mode before the
     * layout's own initialize runs last.
     */
    public void initialize() throws Exception
    {
        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

        workflowModule = new WcmWorkflowModule();
        // Launch is the starting display mode, and onStartPage takes the Design branch only when
        // the module reports Design.
        workflowModule.setDisplayMode("Launch");
        
        addModule(workflowModule, "workflowModule");

        linksBar = new WcmTextLinksBar();
        addModule(linksBar, "linksBar");

        setOperationTitle(wsCreate);
        setMode(OPERATION_MODE);

        super.initialize();
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A returnUrl the controller does not accept as a local target is discarded; a null value
        // is still stored as the module property below.
        String returnUrl = getController().getPageParameter("returnUrl"); //$NON-NLS-1$
        if (returnUrl != null && !getController().isLocalTarget(returnUrl))
            returnUrl = null;
        String returnTarget = getController().getPageParameter("returnTarget"); //$NON-NLS-1$
        // Appends eventTarget with the right separator, so "list.jsp" becomes
        // "list.jsp?eventTarget=" plus the encoded target, while "list.jsp?a=1" gets
        // "&eventTarget=" instead.
        if (returnTarget != null && returnUrl != null)
            returnUrl += (returnUrl.indexOf('?') < 0 ? "?" : "&") + "eventTarget=" + WcmEncodingUtil.encodeURL(returnTarget); //$NON-NLS-1$
        // Kept as a module property because onCancel and onContinue run on later requests and read
        // it back from there.
        setModuleProperty("returnUrl", returnUrl, false); //$NON-NLS-1$

        String sStyle = getController().getPageParameter("style"); //$NON-NLS-1$
        // Only the two styles Approval and Sequence pass; a missing style is null and fails here
        // too, so the later sStyle.equals calls never see null.
        if (!("Approval".equals(sStyle) || "Sequence".equals(sStyle))) //$NON-NLS-1$ //$NON-NLS-2$
            throw new WcmException(locale, "server.WcmCreateWorkflowOperation.InvalidStyle", "Invalid workflow style: {0}", sStyle); //$NON-NLS-1$ //$NON-NLS-2$

        String displayMode = workflowModule.getDisplayMode();
        if (displayMode != null && displayMode.equals("Design"))
        {
            // instantiate the workflow template, if none is stored yet, and
            // store it in the eProcess data provider
            WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate"); //$NON-NLS-1$
            // The template is created only once and is reused on later page starts for as long as
            // it stays in the provider.
            if (workflowTemplate == null)
            {
                WcmDataStore dataStore = getDataStore();
                WcmServerCredentials serverCredentials = (WcmServerCredentials) dataStore.getValue("global.userCredentials"); //$NON-NLS-1$
                // Needs a process session from the user's credentials in the data store; when none
                // exists, the exception the credentials hold is thrown instead.
                VWSession vwSession = serverCredentials.getVWSession();
                if (vwSession==null)
                    throw serverCredentials.getVWSessionException();
                workflowTemplate = WcmWorkflowFactory.createWorkflow(vwSession, sStyle, locale);
                eProcessDataProvider.setClassProperty("_workflowTemplate", workflowTemplate); //$NON-NLS-1$
            } 
            // Only Sequence workflows get the Add New Step link; Approval workflows get Update
            // Steps alone.
            if (sStyle.equals("Sequence")) //$NON-NLS-1$ 
            {
                // add the Add New Step text link
                String addNewUrl = getFormSubmitUrl(workflowModule.getFormName(), "AddNew", null); //$NON-NLS-1$
                linksBar.addItem(wsAddNewText, addNewUrl);
            }
            String updateUrl = getFormSubmitUrl(workflowModule.getFormName(), "Update", null); //$NON-NLS-1$
            linksBar.addItem(wsUpdateText, updateUrl);
        }
        else
        {
            // if no template can be found, try to find existing workflow info
            // for the versionseries, if any, to instantiate and set that into
            // eProcess DP as WorkflowTemplate
            WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider.getClassProperty("_workflowTemplate"); //$NON-NLS-1$
            // Outside Design mode, an existing workflow is loaded by object store and id, but only
            // when no template is stored yet.
            if (workflowTemplate == null)
            {
                String osName = getController().getPageParameter("objectStoreName"); //$NON-NLS-1$
                String vsId = getController().getPageParameter("vsId"); //$NON-NLS-1$
                String workflowId = getController().getPageParameter("id"); //$NON-NLS-1$

                // instantiate a WorkflowGenerator and set the authoring data
                // provider
                WcmWorkflowGenerator workflowGenerator = new WcmWorkflowGenerator();
                workflowGenerator.setAuthoringDataProvider(authoringDataProvider);

                // determine new object id, if necessary
                if (workflowId == null || workflowId.length() == 0)
                    workflowId = authoringDataProvider.getCurrentVersionDocID(osName, vsId);

                // try to retrieve the existing workflow and store it in the
                // eProcess DP
                workflowTemplate = workflowGenerator.readWorkflow(null, osName, workflowId, sStyle);
                eProcessDataProvider.setClassProperty("_workflowTemplate", workflowTemplate); //$NON-NLS-1$
            }
        }
        // Continue and Exit are added after any Design-only links.
        String continueUrl = getFormSubmitUrl(workflowModule.getFormName(), "Continue", null); //$NON-NLS-1$
        linksBar.addItem(wsContinueText, continueUrl);
        String exitUrl = getFormSubmitUrl(workflowModule.getFormName(), "Cancel", null); //$NON-NLS-1$
        linksBar.addItem(wsExitText, exitUrl);
    }

    /**
     * Add New and Update events come from the links bar's form-submit URLs and are handed straight
     * to the workflow module, which owns the form.
     */
    public void onAddNew(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        workflowModule.onAddNew(request, response);
    }

    public void onUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        workflowModule.onUpdate(request, response);
    }
    
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // onCancel can run before eProcessDataProvider has been set, so the provider is looked up
        // again when it is null.
        if (eProcessDataProvider == null)
            eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        // reset the workflow template in the eproc dp in case it is still there
        eProcessDataProvider.setClassProperty("_workflowTemplate", null); //$NON-NLS-1$

        String returnUrl = (String) getModuleProperty("returnUrl"); //$NON-NLS-1$
        getController().sendRedirect(returnUrl);
    }
    
    public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The module handles the submitted form first, so the redirect happens only if that
        // returns without throwing.
        workflowModule.onContinue(request, response);
        
        String returnUrl = (String) getModuleProperty("returnUrl"); //$NON-NLS-1$
        WcmURLBuilder url = new WcmURLBuilder(returnUrl);
        // Redirects back to the saved returnUrl with selectMode=DefineSelect added.
        url.addParameter("selectMode", "DefineSelect"); //$NON-NLS-1$  //$NON-NLS-2$
        getController().sendRedirect(url.toString());
    }
}
