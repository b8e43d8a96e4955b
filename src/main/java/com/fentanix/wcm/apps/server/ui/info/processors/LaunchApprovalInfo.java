/*
 * Shows a single task panel for launching a workflow step, then either dispatches the step on
 * Launch or abandons it on Close. initialize looks up the eProcess and authoring data providers
 * and reads the workflow version, attachment id and subject from the page parameters, falling back
 * to the values stored as module properties by an earlier request. It also registers a shared
 * utility module. onStartPage builds the translated workflow document, takes the step's name and
 * description for the title and instructions, and applies an optional property map that can set
 * Fields.modified in the shared step element state. onLaunch saves and validates the panel,
 * dispatches the step, clears the data provider's class properties, and returns to the caller
 * either through an integration response or through a redirect to the stored return URL.
 */
package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LaunchApprovalInfo extends ProcessorModule {
    // Labels
    private static final WcmString wsViews = new WcmString("server.LaunchApprovalInfo.Views", "Views");
    private static final WcmString wsTask = new WcmString("server.LaunchApprovalInfo.Task", "Task");
    private static final WcmString wsInstructions = new WcmString("server.LaunchApprovalInfo.Instructions",
	    "There are no instructions to display.");
    /**
     * Added in onStartPage with a form submit URL that fires the Launch event (see onLaunch); the
     * {0} and {1} markers surround the clickable word.
     */
    private static final WcmString wsLaunchMessage = new WcmString("server.LaunchApprovalInfo.completeMessage",
	    "To launch Task Step, click {0}Launch{1}");
    private static final WcmString wsCloseMessage = new WcmString("server.LaunchApprovalInfo.closeMessage",
	    "To exit Task Step, click {0}Close{1}");
    /**
     * Sent as the message of the integration response after a successful launch in a web-based
     * window.
     */
    private static final WcmString wsCommandLaunched = new WcmString("server.LaunchApprovalInfo.commandLaunched",
	    "The selected workflow has been launched.");

    // Data providers
    protected WcmEProcessDataProvider edp = null;
    protected EProcessMultilingualUtil eProcessMultilingualUtil = null;
    protected WcmAuthoringDataProvider adp = null;

    /**
     * Shared step element state fetched from the eProcess data provider; onStartPage fetches it
     * again if it is still null.
     */
    protected WcmStepElementState stepElementState = null;

    // Panel modules
    protected TaskInfoPage taskInfoPage = null;

    protected WcmEProcessUtil eProcessUtil = null;

    /**
     * The workflowVersion, attachmentId and subject fields are also stored as module properties,
     * so a later request without parameters reuses them; propertyMap is never stored and applies
     * only to requests that carry it.
     */
    protected String workflowVersion;
    protected String attachmentId;
    protected String subject;
    protected String propertyMap;


    @Override
    public void initialize() throws Exception {
        // Get the data provider
        this.edp = (WcmEProcessDataProvider) this
        .queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        this.adp = (WcmAuthoringDataProvider) this
        .queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Both providers are required, otherwise the WcmException below names this module and no
        // views are built.
        if (null != this.edp && null != this.adp) {
            this.eProcessMultilingualUtil = new EProcessMultilingualUtil(this.edp, this.locale);
            // Set state element
            WcmStepElementState.setKey("_stepElemenetState.LaunchApproval", this);
            this.stepElementState = WcmStepElementState.getGlobalInstance(this.edp);

            WcmController controller = getController();

            // Subscribe to events
            this.subscribeGlobalEvent("BannerClose");

            // Get parameters passed into this page by caller
            String returnUrl = controller.getPageParameter("returnUrl");
            this.workflowVersion = WcmEncodingUtil.decodeLabel(controller.getPageParameter("workflowVersion"));
            this.attachmentId = WcmEncodingUtil.decodeLabel(controller.getPageParameter("attachmentId"));
            this.subject = WcmEncodingUtil.decodeLabel(controller.getPageParameter("subject"));
            // Read with getNewPageParameter, unlike the three values above.
            this.propertyMap = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("propertyMap"));

            // A non-empty workflowVersion marks a fresh call: all three values are stored, even
            // when attachmentId or subject are null, and replace those of any earlier call.
            if (null != this.workflowVersion && this.workflowVersion.length() > 0) {
        	// Update workflow parameters
        	this.setModuleProperty("workflowVersion", this.workflowVersion);
        	this.setModuleProperty("attachmentId", this.attachmentId);
        	this.setModuleProperty("subject", this.subject);

        	// Update return URL if workflow parameters are new
        	if (null != returnUrl && returnUrl.length() > 0) {
        	    // Only overwritten when non-empty, so a return URL from an earlier call survives a
        	    // call that omits it.
        	    this.setWindowProperty("launchappr.returnurl", returnUrl, false);
        	}
            }
            else {
        	// Workflow params were not passed in, get them from module properties
        	this.workflowVersion = (String) this.getModuleProperty("workflowVersion");
        	this.attachmentId = (String) this.getModuleProperty("attachmentId");
        	this.subject = (String) this.getModuleProperty("subject");
            }

            // Create the views
            this.setRootNodeLabel(wsViews);
            // Suppresses the Exit link that ProcessorModule.addDefaultButtons would add;
            // onStartPage adds a Close link instead.
            this.setDisplayDefaultButtons(false);

            // The only panel; onLaunch pulls its data into the field set through setPageInfo.
            this.taskInfoPage = new TaskInfoPage(2);
            this.taskInfoPage.addDataProvider(this.edp);
            this.taskInfoPage.addDataProvider(this.adp);
            this.taskInfoPage.setName("TaskInfoPage");
            this.addPanel(this.taskInfoPage, wsTask, wsTask);

            // Guard so the utility module is created and registered with the controller only once
            // for this instance.
            if (null == this.eProcessUtil) {
        	this.eProcessUtil = new WcmEProcessUtil();
        	this.eProcessUtil.setName("WcmEProcessUtility");
        	controller.registerModule(this.eProcessUtil);
        	this.eProcessUtil.addDataProvider(this.edp);
        	this.eProcessUtil.addDataProvider(this.adp);
            }

            // Must come after setRootNodeLabel, because ProcessorModule.initialize creates the
            // tree's root node with whatever label is set at that moment.
            super.initialize();
        }
        else {
            throw new WcmException(this.locale, "server.LaunchApprovalInfo.dataProviderUndefined",
        	    "Data Provider undefined: {0}", this.getName());
        }
    }

    /**
     * If the translated document is null, the title, instructions, summary and property map steps
     * are skipped, but the Launch and Close links are still added.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Document documentXML = (Document) this.eProcessMultilingualUtil.doCreateWorkflowTranslated(
        	this.workflowVersion, this.subject, this.attachmentId);

        // Set properties
        if (null != documentXML) {
            if (null == this.stepElementState) {
        	this.stepElementState = WcmStepElementState.getGlobalInstance(this.edp);
            }

            // Set page title
            Element stepElement = (Element) this.edp.getStepElementNode(documentXML);
            String stepName = stepElement.getAttribute("StepName");
            this.setMultiPanelModuleTitle(new WcmString(this.locale, "server.LaunchApproval.title", "{0}", stepName));

            // Set instructions
            String instruction = stepElement.getAttribute("Description");
            // A non-empty step description is shown expanded; otherwise the default text is shown
            // collapsed.
            if (null != instruction && instruction.length() > 0) {
        	this.setInstructionsText(new WcmString(this.locale, "server.LaunchApprovalInfo.Description", "{0}",
        		instruction));
        	this.setDefaultInstructionsMode(false);
            }
            else {
        	// Use default instructions
        	this.setInstructionsText(wsInstructions);
        	this.setDefaultInstructionsMode(true);
            }

            // configure summary for this stepElement
            this.configureSummary(stepElement);

            // Process property map and refresh wizardstate to reflect any contentitem slot changes
            if (null != this.attachmentId && this.attachmentId.length() > 0 && null != this.propertyMap
        	    && this.propertyMap.length() > 0) {
        	// Call eProcess utility method
        	boolean modified = this.eProcessUtil.doProcessPropertyMap(documentXML, this.propertyMap,
        		this.attachmentId);
        	// doProcessPropertyMap runs only when both attachmentId and propertyMap are non-empty,
        	// and Fields.modified is touched only when that call reports true.
        	if (modified) {
        	    if (null == this.stepElementState) {
        		this.stepElementState = WcmStepElementState.getGlobalInstance(this.edp);
        	    }

        	    // Avoid overwriting modified state if its already true
        	    Boolean modifiedCurrent = (Boolean) this.stepElementState.getValue("Fields.modified");
        	    // A true value left by an earlier request is never reset here; because modified is
        	    // true at this point, the value written is always true.
        	    if (null == modifiedCurrent || !modifiedCurrent.booleanValue()) {
        		this.stepElementState.setValue("Fields.modified", modified);
        	    }
        	}
            }
        }

        // Added before super.onStartPage and Close after it, and the base class may add an Apply
        // link in between, so the bar reads Launch, optional Apply, Close.
        this.getTextLinksBar().addItem(wsLaunchMessage, this.getFormSubmitUrl(this.getFormName(), "Launch", null));
        super.onStartPage(request, response);

        this.getTextLinksBar().addItem(wsCloseMessage, this.getEventUrl("Close"));
        // The banner is shown without its image.
        this.bannerModule.setRenderImage(false);
        this.bannerModule.setVisibleLinks(true, false, false, false, true);
    }

    public void render(Writer w) throws Exception {
        super.render(w);
    }

    // onLaunch
    public void onLaunch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Stays true when the current module has no validator; if validation fails, nothing is
        // dispatched and the page stays active.
        boolean valid = true;

        // Save current page
        this.getCurrentViewPanel().panelSave(request, response);

        // Validate current page if validator interface present
        if (this.currentModule instanceof WcmPanelValidationInterface) {
            valid = ((WcmPanelValidationInterface) this.currentModule).panelValidate();
        }

        // If page OK then continue processing
        if (valid) {
            // Push latest data from view into the field set
            this.taskInfoPage.setPageInfo(request, response);

            // Process queue directly
            this.edp.doStepElementDispatch();

            // Cleanup Object XML
            this.cleanup(true);

            // Success! Close popup
            if (IntegrationUtil.isWebBasedWindow(this.controller)) {
        	// Web-based windows get a response with return code 0 and the launched message; other
        	// windows are redirected to the return URL stored by initialize.
        	ResponseCall responseCall = IntegrationUtil.createResponseCall(this.controller, null);
        	responseCall.setReturnCode(0);
        	responseCall.setMessage(wsCommandLaunched.toString(this.locale));
        	IntegrationUtil.sendResponse(this.controller, responseCall);
            }
            else {
        	String returnUrl = (String) this.getWindowProperty("launchappr.returnurl");
        	this.redirectTo(returnUrl);
            }

            // Set inactive
            this.setActive(false);
        }
    }

    // onClose
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Cleanup Object XML
        this.cleanup(false);

        // The same two exits as onLaunch, but with a cancelled response, and after a cleanup that
        // keeps queue data; this method does not deactivate the module itself.
        if (IntegrationUtil.isWebBasedWindow(this.controller)) {
            IntegrationUtil.sendCancelledResponse(this.controller);
        }
        else {
            // Redirect
            String returnUrl = (String) this.getWindowProperty("launchappr.returnurl");
            this.redirectTo(returnUrl);
        }
    }

    // onBannerClose
    public void onBannerClose(GlobalEvent e) throws Exception {
        // Reuses the request and response carried by the global event, then deactivates the
        // module, which onClose alone does not do.
        this.onClose(e.request, e.response);
        this.setActive(false);
    }

    // cleanup
    public void cleanup(boolean clearQueueData) throws Exception {
        // clearQueueData is true only from onLaunch, where it runs after the dispatch;
        // validateParams is cleared in both cases.
        this.edp.resetClassProperties(clearQueueData);
        this.edp.setClassProperty("validateParams", null);
    }

    /**
     * Hook with an empty body here; onStartPage calls it with the step element only when the
     * workflow document was built.
     */
    protected void configureSummary(Element stepElement) throws Exception {
    }

    // Redirect
    private void redirectTo(String returnUrl) throws Exception {
	// With no return URL the window is closed instead of redirected.
	if (null != returnUrl) {
	    WcmURLBuilder url = new WcmURLBuilder(returnUrl);
	    String uri = url.getURI();
	    // The URL is used as is only when it already names WcmCloseWindow.jsp and is a local
	    // target; otherwise, for example a return URL of /Browse.jsp, the redirect goes to the
	    // base path's WcmCloseWindow.jsp with the window id encoded and the encoded original
	    // passed as refreshUrl.
	    if (uri.indexOf("WcmCloseWindow.jsp") < 0 || !this.getController().isLocalTarget(returnUrl)) {
		// Use WcmCloseWindow to close page
		url = new WcmURLBuilder(WcmUi.encodeWindowId(this.getController().getWindowId(), this.getBasePath()
			+ "/WcmCloseWindow.jsp"));
		url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(returnUrl));
	    }

	    this.getController().sendRedirect(url.toString());
	}
	else {
	    // No return URL, so close the window
	    this.getController().closeWindow();
	}
    }

    public TaskInfoPage getTaskInfoPage() {
	return this.taskInfoPage;
    }
}
