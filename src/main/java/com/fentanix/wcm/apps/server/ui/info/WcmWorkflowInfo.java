/*
 * Launches a workflow step from an entry template for either the authoring state's selected object
 * or an attachment named in the request, then returns the user to the caller. initialize caches
 * both data providers, stores a return URL when in Launch mode, loads or reattaches the entry
 * template kept in the "_entryTemplate" window property, and adds the task panel. onStartPage
 * creates the step element XML only if none exists yet and adds Launch and Close links. onLaunch
 * saves and validates the panel, updates and dispatches the workflow, clears the shared template
 * properties, and redirects. onClose clears state and redirects, and cleanup removes the stored
 * "workflow.returnurl".
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmWorkflowInfo extends WcmInfoModule {
    private static final WcmString wsTitle = new WcmString(
            "server.WcmWorkflowInfo.LaunchStep", "Launch Step");
    private static final WcmString wsViews = new WcmString(
            "server.WcmWorkflowInfo.Views", "Views");
    private static final WcmString wsTask = new WcmString(
            "server.WcmWorkflowInfo.Task", "Task");
    private static final WcmString wsLaunchMessage = new WcmString(
            "server.WcmWorkflowInfo.completeMessage", "To launch Task Step, click {0}Launch{1}");
    private static final WcmString wsCloseMessage = new WcmString(
            "server.WcmWorkflowInfo.closeMessage", "To exit Task Step, click {0}Close{1}");

    /**
     * Both providers are assigned in initialize; onClose and cleanup fetch edp again if it is
     * still null.
     */
    private WcmEProcessDataProvider edp = null;
    private WcmAuthoringDataProvider adp = null;
    private WcmStepElementState stepElementState = null;
    private WcmWorkflowInfoPage workflowInfoPage = null;
    private WcmEProcessUtil eProcessUtil = null;
    
    /**
     * @exception Exception
     */
    public void initialize() throws Exception {
        edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Only the process provider is checked here; adp is used below without a null check.
        if(edp == null)
            throw new WcmException(locale, "server.WcmWorkflowInfo.dataProviderUndefined", "WcmEProcessDataProvider undefined: {0}", getName());
        
        // The key is set before the global step element state is fetched from edp, so the two
        // calls must stay in this order.
        WcmStepElementState.setKey("_stepElemenetState.Workflow", this);
        stepElementState = WcmStepElementState.getGlobalInstance(edp);
        
        controller = getController();
        String displayMode = controller.getNewPageParameter("mode");
        // A return URL is stored only in Launch mode and only when isLocalTarget accepts it.
        // Otherwise any earlier "workflow.returnurl" stays until cleanup clears it.
        if(displayMode != null && displayMode.equals("Launch")) {
        	String returnUrl = controller.getNewPageParameter("returnUrl");
        	if(returnUrl != null && returnUrl.length() > 0 && controller.isLocalTarget(returnUrl)) {
        		String newReturnUrl = composeReturnUrl(controller, returnUrl);
        		edp.setClassProperty("workflow.returnurl", newReturnUrl);
        	}
        }

        WcmEntryTemplate entryTemplate = (WcmEntryTemplate)
                adp.getWindowProperty("_entryTemplate");
        // With no template in the window, both objectStoreName and id must be non-empty. The id is
        // mapped to its version series and then to the current version, so the template always
        // loads from the current version, even if an older version's ID was passed.
        if (entryTemplate == null) {
            String objectStoreName = controller.getNewPageParameter(
                "objectStoreName");
            String objectId = controller.getNewPageParameter(
                "id");
            if ((objectStoreName != null && objectStoreName.length() > 0) &&
                (objectId != null && objectId.length() > 0)) {
                String verSerId = adp.getVersionSeriesIDFromDocID(objectStoreName, objectId);
                String id = adp.getCurrentVersionDocID(objectStoreName, verSerId);
                entryTemplate = new WcmEntryTemplate();
                entryTemplate.setAuthoringDataProvider(adp);
                entryTemplate.setEProcessDataProvider(edp);
                entryTemplate.doLoadFromId(objectStoreName, id);
                
                controller.registerModule(adp);
                adp.setWindowProperty("_entryTemplate", 
                                      entryTemplate, false);    
            }
        } else {
            entryTemplate.setAuthoringDataProvider(adp);
            entryTemplate.setEProcessDataProvider(edp);
        }

        setMultiPanelModuleTitle(wsTitle);

        workflowInfoPage = new WcmWorkflowInfoPage(4);
        workflowInfoPage.addDataProvider(edp);
        workflowInfoPage.setName("WcmWorkflowInfoPage");
        addPanel(workflowInfoPage, wsTask, wsTask);
        
        // The null check lets the utility module be created, registered and given name properties
        // only on the first initialize of this instance.
        if(eProcessUtil == null) {
            eProcessUtil = new WcmEProcessUtil();
            eProcessUtil.setName("WcmEProcessUtility");
            controller.registerModule(eProcessUtil);
            eProcessUtil.addDataProvider(edp);
            eProcessUtil.addDataProvider(adp);
            setNameProperties();
        }
        
        setRootNodeLabel(wsViews);
        setDisplayDefaultButtons(false);
        super.initialize();
    }

    /**
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @exception Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Existing step element XML is reused; a new workflow is created from the entry template
        // only when there is none.
        Document documentXML = stepElementState.getStepElementXML();

        if (documentXML == null) {
            WcmAuthoringState authorState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
            WcmEntryTemplate entryTemplate = (WcmEntryTemplate)
                    adp.getWindowProperty("_entryTemplate");
            
            String initObjectName = null;
            String initObjectId = null;
            String attachmentOSName = request.getParameter("attachmentObjectStoreName");
            String attachmentId = request.getParameter("attachmentId");
            String attachmentType = request.getParameter("attachmentObjectType");
            // Both the attachment store name and ID must be non-empty to use the request's
            // attachment. The details are saved as module properties so that onLaunch takes the
            // same branch. Otherwise the selected object in the authoring state is used, and only
            // its label is saved.
            if(attachmentOSName != null && attachmentOSName.length() > 0
                       && attachmentId != null && attachmentId.length() > 0) {
                initObjectName = eProcessUtil.getAttachmentName(attachmentOSName, attachmentId, attachmentType);
                initObjectId = entryTemplate.getWorkflowAttachmentId(attachmentOSName, 
                               attachmentId, initObjectName, WcmParameter.getObjectTypeInt(attachmentType));
                setModuleProperty("attachmentObjectStoreName", attachmentOSName);
                setModuleProperty("attachmentId", attachmentId);
                setModuleProperty("attachmentType", attachmentType);
                setModuleProperty("attachmentName", initObjectName);
            } else {
                initObjectName = authorState.objectLabel;
                initObjectId = entryTemplate.getWorkflowAttachmentId(
                        authorState.objectStoreName,
                        authorState.selectedID, initObjectName,
                        authorState.objectType);
                setModuleProperty("attachmentName", initObjectName);
            }
            documentXML = entryTemplate.createWorkflow(initObjectName, initObjectId);
            if( documentXML == null )
                throw new WcmException(locale, "server.WcmWorkflowInfo.InvalidWorkflow", "Can not create workflow.");
        }
        
        // Launch submits the form with a Launch event, so onLaunch receives the posted panel
        // values. It is added before super.onStartPage and Close after it, which sets the order of
        // the two links in the bar.
        textLinksBarModule.addItem(wsLaunchMessage, 
                getFormSubmitUrl(getFormName(),"Launch",null));
        
        super.onStartPage(request, response);
        
        textLinksBarModule.addItem(wsCloseMessage, getEventUrl("Close"));
        
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
    }

    /**
     * If validation fails, nothing else runs and the module stays active. The workflow template is
     * updated before dispatch, and the workflow object is updated after it, using the same
     * attachment-or-selection choice as onStartPage.
     */
    public void onLaunch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // save properties
        getCurrentViewPanel().panelSave(request, response);
        //validate properties
        boolean valid =workflowInfoPage.panelValidate();
        if(valid) {
        	WcmEntryTemplate entryTemplate = (WcmEntryTemplate)
                    adp.getWindowProperty("_entryTemplate");
        	WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)edp.getClassProperty("_workflowTemplate");
        	WcmAuthoringState authorState = WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
            String attachmentOSName = (String)getModuleProperty("attachmentObjectStoreName");
            String attachmentId = (String)getModuleProperty("attachmentId");
            String attachmentType = (String)getModuleProperty("attachmentType");
            String attachmentName = (String)getModuleProperty("attachmentName");
            if(attachmentOSName != null && attachmentOSName.length() > 0
                    && attachmentId != null && attachmentId.length() > 0) {
                entryTemplate.doUpdateWorkflow(attachmentOSName, attachmentName, 
                        attachmentId, WcmParameter.getObjectTypeInt(attachmentType), 
                        workflowTemplate);
            } else {
                entryTemplate.doUpdateWorkflow(authorState.objectStoreName, attachmentName,
                        authorState.selectedID, authorState.objectType, workflowTemplate);
            }
            workflowInfoPage.setPageInfo(request, response);
        	edp.doStepElementDispatch();
        	if(attachmentOSName != null && attachmentOSName.length() > 0
        	        && attachmentId != null && attachmentId.length() > 0) {
        	    entryTemplate.doUpdateWorkflowObject(attachmentOSName, attachmentName,
        	            attachmentId, WcmParameter.getObjectTypeInt(attachmentType));
        	} else {
        	    entryTemplate.doUpdateWorkflowObject(authorState.objectStoreName, attachmentName,
        	            authorState.selectedID, authorState.objectType);
        	}
        	// After the dispatch, the shared state is cleared: the process class properties, the
        	// cached class properties entry, the window's entry template and the workflow
        	// template.
        	edp.resetClassProperties(true);
        	// The cache key joins the prefix, store name and class description ID. For example,
        	// store "OS1" and class ID "{C1}" give "classPropsOS1{C1}".
        	adp.setClassProperty("classProps"+entryTemplate.getObjectStoreName()
        			    +entryTemplate.getClassDescId(), null, false);
        	adp.setWindowProperty("_entryTemplate", null, false);
        	edp.setClassProperty("_workflowTemplate", null);
        	
        	// The return URL is read after resetClassProperties, so it depends on what that reset
        	// keeps.
        	String returnUrl = (String)edp.getClassProperty("workflow.returnurl");
        	redirectTo(returnUrl);
            setActive(false);
        }
    }

    /**
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @exception Exception
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(edp == null){
        	edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
	    }
	    // Close clears the workflow template and the step element state, so the next onStartPage
	    // builds a new workflow.
	    edp.setClassProperty("_workflowTemplate", null);
	    edp.clearStepElementState();
	    String returnUrl = (String)edp.getClassProperty("workflow.returnurl");
	    redirectTo(returnUrl);
	    setActive(false);
    }
    /**
     * @param returnUrl String
     * @exception Exception
     */
    private void redirectTo(String returnUrl) throws Exception{ 
    	// A non-null URL is sent directly only if it is local and already contains
    	// WcmCloseWindow.jsp. Any other URL is wrapped as the refreshUrl of the close-window page
    	// under the base path. A null URL sends a response call in client windows, with
    	// finalResponse=true for thick clients, and otherwise closes the window.
    	if(returnUrl != null){
    		if(returnUrl.indexOf("WcmCloseWindow.jsp") < 0 || !getController().isLocalTarget(returnUrl)){
    			WcmURLBuilder url = new WcmURLBuilder(
                    WcmUi.encodeWindowId(getController()
                    .getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
            	url.addParameter("refreshUrl", URLEncoder.encode(returnUrl));
            	getController().sendRedirect(url.toString());
            }else{
            	getController().sendRedirect(returnUrl);
            }
        } else if (IntegrationUtil.isClientWindow(controller)) {
            Map parameters = new HashMap();
            if(IntegrationUtil.isThickClientWindow(getController())) {
                parameters.put ("finalResponse","true");
            }
            ResponseCall responseCall =  
                        IntegrationUtil.createResponseCall(getController(), parameters);
            IntegrationUtil.sendResponse(getController(), 
              responseCall);
        } else {
    		getController().closeWindow();
        }
    }

    /**
     * @return WcmWorkflowInfoPage
     */
    public WcmWorkflowInfoPage getWorkflowInfoPage() {
        return workflowInfoPage;
    }

    /**
     * @exception Exception
     */
    public void cleanup() throws Exception {
        // Clearing the return URL on cleanup stops a later launch that has no returnUrl from
        // redirecting to the old one.
        if(edp == null){
        	edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }
    	edp.setClassProperty("workflow.returnurl", null);    	
        super.cleanup();
    }
    
    /**
     * @param controller WcmController
     * @param returnUrl String
     * @exception Exception
     * @return String
     */
    public String composeReturnUrl(WcmController controller, String returnUrl) throws Exception {
    	// The event parameters are added only when selectEventTarget is non-empty, and values are
    	// appended unencoded. Example: "/p.jsp" with target "t" and name "n" gives
    	// "/p.jsp?eventTarget=t&eventName=n", while "/p.jsp?a=1" gives
    	// "/p.jsp?a=1&eventTarget=t&eventName=n".
    	String newReturnUrl = returnUrl;
    	String returnTarget = controller.getNewPageParameter("selectEventTarget");
    	if(returnTarget != null && returnTarget.length()>0) {
    		if(returnUrl.indexOf('?') == -1)
    			newReturnUrl += "?eventTarget=" + returnTarget;
    		else
    			newReturnUrl += "&eventTarget=" + returnTarget;
    		
    		String selectEventName = controller.getNewPageParameter("selectEventName");
    		if(selectEventName != null && selectEventName.length()>0) {
    			newReturnUrl += "&eventName=" + selectEventName;
    		}
    		
    		String selectEventCommand = controller.getNewPageParameter("selectEventCommand");
    		if(selectEventCommand != null && selectEventCommand.length()>0) {
    			newReturnUrl += "&op=" + selectEventCommand;
    		}
    	}
    	return newReturnUrl;
    }
    
    /**
     * @exception Exception
     */
    // Method to pass all the name label to the OS related objects
    private void setNameProperties() throws Exception {
        // Name properties come from the site's default object store preferences, not from the
        // store of the object being launched.
        WcmWorkplaceConfig config = 
            WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs prefs = 
            config.getSitePrefs().getDefaultObjectStorePrefs();
        if (eProcessUtil != null) {
            eProcessUtil.setNameProperties(prefs.getDocumentNameProperty(), 
                                        prefs.getFolderNameProperty(), 
                                        prefs.getCustomObjectNameProperty());          
        }
    }
}
