package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * WcmWorkflowStepInfo is the main class for managing the workflow step UI flow. It displays
 * the workflow step information page where properties of a workflow step are shown.
 * </p>
 */
public class WcmWorkflowStepInfo extends WcmInfoModule
{
    //////////////////////////////////////////////////////////////////////////////
    // Static Attributes
    //////////////////////////////////////////////////////////////////////////////
    private static final WcmString wsTitle  =
        new WcmString("server.WcmWorkflowStepInfo.StepInformation", "Step Information");
    
    private static final WcmString wsProperties  =
        new WcmString("server.WcmWorkflowStepInfo.Properties", "Properties");
    
    private static final WcmString wsCloseMessage  =
        new WcmString("server.WcmWorkflowStepInfo.CloseMessage", "To close Step Information, click {0}Close{1}");
    
    private static final WcmString wsAcceptMessage  =
        new WcmString("server.WcmWorkflowStepInfo.AcceptMessage", "To save your changes, click {0}Accept{1}");
    

    //////////////////////////////////////////////////////////////////////////////
    // Attributes 
    //////////////////////////////////////////////////////////////////////////////
    private WcmEProcessDataProvider eProcessDataProvider  = null;

    private WcmWorkflowStepInfoPage workflowStepInfoPage = null;

    

    ////////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Call this method to add data providers that are required for this module to run.
     *
     * @throws Exception
     */
    public void initialize() throws Exception
    {
        //step1: add any children data providers that your page requires
        eProcessDataProvider = (WcmEProcessDataProvider)
            queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

        //step2: instantiate modules under this view
        //instantiate the section for the workflow step info panel.
        workflowStepInfoPage = new WcmWorkflowStepInfoPage();
        // The panel is named and given its provider before it is added. The same Properties string
        // is passed for both panel labels.
        workflowStepInfoPage.setName("workflowStepInfo");
        workflowStepInfoPage.addDataProvider(eProcessDataProvider);
        addPanel(workflowStepInfoPage, wsProperties, wsProperties);
        
        //set right page title 
        String title = WcmEncodingUtil.decodeLabel(
            getController().getPageParameterString("title"));
        // A title passed as a page parameter is decoded and used as the page title. When decoding
        // yields null, the fixed "Step Information" title is used instead.
        if (title != null) {
            setMultiPanelModuleTitle( 
                new WcmString(locale, "server.WcmWorkflowStepInfo.title", "{0}",title));        	
        } else {
            setMultiPanelModuleTitle(wsTitle);
        }
        
        //configure exit message
        setExitLinkText(wsCloseMessage);
    
        //no tree view for this page
        setRenderTreeView(false);
   

        // The base module is initialized only after the panel, title, exit text and tree view
        // settings are in place.
        super.initialize();
    }

    /**
     * Handle page start request for the WcmWorkflowStepInfo module.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request,
                            HttpServletResponse response)
        throws Exception
    { 
        // The Apply submit URL carries the current panel number. For panel 0, the query part is
        // "page=0".
        String sContinueUrl = getFormSubmitUrl(getFormName(), "Apply", 
            new StringBuffer().append("page=").append(currentPanelNumber).toString());

        textLinksBarModule.addItem(wsAcceptMessage, sContinueUrl);
        // The current panel's form posts to the same URL as the Accept link.
        currentModule.setModuleProperty("action", sContinueUrl);
  
        super.onStartPage(request, response);
    }


    /**
     * Handle close action for WcmWorkflowStepInfo module.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        //reset the participants in the data provider
        eProcessDataProvider.setClassProperty("usersGroupsList", null);
        // The user/group list is cleared before cleanup and closing, so the next dialog opened
        // starts with no earlier selection. This is the same key that onSelectStep clears.
        cleanup();
        //close this dialog window
        getController().closeWindow();
    }
    
    /**
     * Add tab to the tab bar.
     *
     * @throws Exception
     */
    protected void addTabBar() throws Exception
    {
        // The page has no tabs, so the module title is shown as a title-bar anchor instead.
        titleBarModule.addAnchor(getMultiPanelModuleTitleString());
    }
}
