package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** WcmPublishWizard
 * extends WcmWizardModule
 * The publish wizard, used for publishing operations.
 **/
public class WcmPublishWizard extends WcmWizardModule {
    /**
     * {0} and {1} surround the word Cancel in this text; the values placed there come from the
     * wizard framework when the cancel link is rendered.
     */
    private static final WcmString wsPanelTitle = new WcmString("server.WcmPublishWizard.PanelTitle", "Publish Document");
    private static final WcmString wsCancelText = new WcmString("server.WcmPublishWizard.CancelTxt", "To cancel Publish Document, click {0}Cancel{1}");

    private WcmPublishSelectionWizardPage publishTemplatesPage = null;
    private WcmPublishConfirmWizardPage publishConfirmPage = null;

    private WcmAuthoringDataProvider adp;
    private WcmNavigationDataProvider ndp;
    private String retUrl;
    
    /**
     * Constructor
     */
    public WcmPublishWizard() throws Exception {

    	// Both pages are created here rather than in initialize(), so the two page getters never
    	// return null once the wizard exists. Their data providers are attached later, in
    	// initialize().
    	publishTemplatesPage = new WcmPublishSelectionWizardPage();
        publishConfirmPage = new WcmPublishConfirmWizardPage();
    }
   
    /**
     * Initializes this module.
     */
    public void initialize() throws Exception {

    	locale = getController().getClientLocale();

        // Both providers are required. The check below fails before any page is added, so a wizard
        // missing either provider never shows a partial page set.
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        
        if (adp == null || ndp == null) {
            throw new WcmException(locale, "server.WcmPublishWizard.NoDataProvider", "No data provider");
        }

        //Add the data providers to the various wizard pages.  
        //Note: Although the same providers were added to each page we could add separate providers 
        //to each as well if needed.
        publishTemplatesPage.addDataProvider(adp);
        publishTemplatesPage.addDataProvider(ndp);

        //Titles and instructional texts for each page.
        WcmString sPublishTemplatesPageTitle = new WcmString(locale, "server.WcmPublishWizard.Page1Title", "Select Behavior");
        WcmString sPublishTemplatesPageText = new WcmString(locale, "server.WcmPublishWizard.Page1Text", 
                "To republish an existing document, select Republish existing and then select the version. "+ 
                "To publish a new document, select Publish New, and then select a publishing template to use. Click Next to continue.");
        
        // Pages are displayed in the same order as they are added to the Wizard.
        addPanel(publishTemplatesPage, sPublishTemplatesPageTitle, sPublishTemplatesPageText);

        // The confirm page is given the same provider instances as the selection page, so both
        // pages read and write the same state.
        publishConfirmPage.addDataProvider(adp);
        publishConfirmPage.addDataProvider(ndp);
        WcmString sPublishConfirmPageTitle = new WcmString(locale, "server.WcmPublishWizard.Page2Title", "Select Name");
        WcmString sPublishConfirmPageText = new WcmString(locale, "server.WcmPublishWizard.Page2Text", "Type a name for the published document, "+ 
                "and then click Finish.");

        // Finally add the last page to the Wizard. 
        addPanel(publishConfirmPage, sPublishConfirmPageTitle, sPublishConfirmPageText);
               
        //Define the panel title that is displayed in the Wizard page
        setMultiPanelModuleTitle(wsPanelTitle);
   
        // Check for parameters passed in via the query string
        WcmController controller = getController();
        
        // Get the op= parameter from the query-string.
        String sCommand = controller.getNewPageParameter("op");

	    // Only an op value of StartWizard (in any case) preloads a selection. Without it, the
	    // authoring state is left as it was and no retUrl is stored, so onExit closes the window.
	    if (null != sCommand && sCommand.equalsIgnoreCase("StartWizard")){
	    
	    	// The wizard can be launched via a query string, passing in the
	    	// selected object through the query string parameter list.
	    	String sObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
	    	String sObjectId = controller.getNewPageParameter("id");
	    	String sVerSerId = controller.getNewPageParameter("vsId");
	    	String sObjectType = controller.getNewPageParameter("objectType");
	    	String sLabel = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("label"));
	    	
	    // Now set this "selected" item into the authoringState as the
	    // selected object for the publish operation.
	    WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp);
	    
	    // Needed for the call to getCurrentVersionDocID() below.
	    authState.objectStoreName = sObjectStoreName; 
	    // objectStoreName must be set before the version lookup below.
	    authState.objectType = WcmParameter.getObjectTypeInt(sObjectType);
	    
	    authState.selectedLabel = sLabel;
	    authState.verSerID = sVerSerId;
	    // If an object ID is passed it is used; otherwise the current version
	    // of the passed version series is used.

	    if (null != sObjectId && sObjectId.length() > 0){
	    	// An explicit id takes precedence over vsId. If both are missing or empty, selectedID
	    	// keeps whatever value the global state already held.
	    	authState.selectedID = sObjectId;
	    } else if (null != sVerSerId && sVerSerId.length() > 0){
	    	authState.selectedID = adp.getCurrentVersionDocID(sObjectStoreName, sVerSerId);
	    }

	    // Record return URL if specified. if not specified, close the whole window 
	    // instead of redirecting to page.
        retUrl = controller.getPageParameter("returnUrl");
        // onExit reads the return URL from the module property, not from the field, so it has to
        // be stored here.
        this.setModuleProperty("retUrl", retUrl);
	    
	    }

	    setCancelLinkText(wsCancelText);
	    // The parent is initialized last, after both panels, the title and the cancel text are in
	    // place.
	    super.initialize();

    }

    /** onExit handler
     * Overide the onExit() event assigned to this module. If no returnUrl was specified in the 
     * query string parameter list, close the entire window. If the returnUrl parameter was 
     * specified then redirect back to it via the client.
     */
    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	retUrl = (String)this.getModuleProperty("retUrl");
    	// A redirect happens only for a non-null URL that passes isSameServerUrl. Any other value
    	// closes the window.
    	if (null != retUrl && isSameServerUrl(retUrl, request)){
    		controller.sendRedirect (retUrl);
    	} else {
    		controller.closeWindow();    			
    	}
    }

    /**
     * Returns true if the URL is relative, or absolute and pointing at the server
     * that received the request.
     */
    private static boolean isSameServerUrl(String url, HttpServletRequest request) {
        String u = url.trim();
        if (u.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(u);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return uri.getRawAuthority() == null;
            }
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                return false;
            }
            String host = uri.getHost();
            return host != null && request != null && host.equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    //Class Specific Methods
    public WcmPublishSelectionWizardPage getPublishSelectionWizardPage() {
        return publishTemplatesPage;
    }
    public WcmPublishConfirmWizardPage getPublishConfirmWizardPage() {
        return publishConfirmPage;
    }

    protected void configureSummary() throws Exception {
        WcmString wsSelectedBehavior = new WcmString(locale,"server.WcmPublishWizard.SelectedBehavior", "Selected Behavior");
        WcmString wsSelectedTarget = new WcmString(locale,"server.WcmPublishWizard.SelectedTarget", "Selected Target");
        WcmString wsSelectedTemplate = new WcmString(locale,"server.WcmPublishWizard.SelectedTemplate", "Selected Template");
        WcmString wsNone = new WcmString(locale,"server.WcmWorkflowSubscription.none", "(Not Selected)");

        WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp);
        WcmNavigationState navState = WcmNavigationState.getInstance(ndp);

        String label = null;
        // An empty label is treated the same as no selection.
        if (navState.selectedLabel != null && navState.selectedLabel.length() > 0) {
            label = navState.selectedLabel;
        }

        addSummaryItem(wsSelectedBehavior,(label == null) ? wsNone.toString(locale) : label);

        String selectedID = (String) authState.getValue("publishSelectedObjectId");

        // The template or target line is added only when both a label and a selected object id
        // exist. The label is compared with the localized Publish New text to choose which caption
        // to use.
        if (label != null && selectedID != null && selectedID.length() > 0) {
            String target = publishConfirmPage.getSelectedTitle();
            
            if (label.equalsIgnoreCase(WcmPublishSelectionWizardPage.wsPublishNew.toString(locale))) 
                addSummaryItem(wsSelectedTemplate, target == null ? wsNone.toString( locale ) : target );
            else
                addSummaryItem(wsSelectedTarget, target == null ? wsNone.toString( locale ) : target );
        }
    }
}
