package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.MultiTransferElementInfo;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiTransferElementUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteContentOperation extends WcmWorkplaceLayoutModule {

	//Properties for display
	private static final WcmString wsOperationTitle = new WcmString("server.DeleteContentOperation.OperationTitle", "Delete Content");
	private static final WcmString wsDeleteApply = new WcmString("server.DeleteContentOperation.FinishDeleteApplyText","To Delete this document, click {0}Apply{1}");
	private static final WcmString wsDeleteAccept = new WcmString("server.DeleteContentOperation.FinishDeleteAcceptText","To Delete this document, click {0}Accept{1}");
	private static final WcmString wsExitText = new WcmString("server.DeleteContentOperation.ExitText","To exit Delete, click {0}Exit{1}");
	private static final WcmString wsCloseText = new WcmString("server.DeleteContentOperation.CloseText","To close Delete, click {0}Close{1}");
	private static final WcmString wsListViewLabel = new WcmString("server.DeleteContentOperation.ListViewLabel","Delete Content:");
	private static final WcmString wsDocumentTitle = new WcmString("server.DeleteContentOperation.Document","Document");

	private WcmController controller;
	private WcmAuthoringDataProvider adp;
    private WcmAuthoringState authState;
    private AccessRoles accessRoles;
    private MultiTransferElementUtil mteUtil;
    private MultiTransferElementInfo mteInfo;
    private String resvID;
	private boolean multiTransfer = true;
	private WcmTextLinksBar linksBar = new WcmTextLinksBar();
	private WcmString wsMessage;
	private WcmWorkplaceConfig config;
	private WcmSitePrefs sitePrefs;

	/** 
	 * The initialize method sets up the operation components and checks
	 * access to the checked out document version.
	 */
	public void initialize() throws Exception {
        controller = getController();
		config = (WcmWorkplaceConfig) getConfiguration();
		sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
		accessRoles = AccessRoles.getInstance(getDataStore());
// Get the data provider and authoring state
		adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getCanonicalName());
        authState = WcmAuthoringState.getInstance(adp, controller);
// Clean up when the operation is started with new page parameters
        if(controller.peekNewPageParameters())
        	cleanup();
        
// Get the reservation for the document and check access
        try {
        	resvID = adp.getReservationID(authState.objectStoreName, authState.selectedID);
            if (resvID == null || resvID.length() == 0)
            	wsMessage = new WcmString(locale,"server.DeleteContentOperation.errNoAccess","Delete content failed with this error: Cannot access the checked out document version.");
            else {
            	// Check access to given Delete Content functionality
            	boolean canWrite = adp.getSecurityRight(authState.objectStoreName, resvID, authState.objectType, 2L, "Permissions");
            	if (!canWrite)
            		wsMessage = new WcmString(locale,"server.DeleteContentOperation.errNoPermission","Delete content failed with this error: User does not have permission to delete.");
                setModuleProperty("reservationID", resvID);
            }
            // Check access to Multi-Save operations
        	multiTransfer = showMultiSelectOperations();
        } catch (WcmException e) {
        	wsMessage = new WcmString(locale,"server.DeleteContentOperation.errNotCheckedOut","Delete content failed with this error: {0}", e.getLocalizedMessage());
		}        
// Create Utility Objects
        mteUtil = new MultiTransferElementUtil(adp, locale);
        mteInfo = new MultiTransferElementInfo();
        mteInfo.setMultiTransferMode(multiTransfer);
// Setup and initialize modules
        addModule(mteInfo, "mteInfo");
        addModule(linksBar, "linksBar");
		setMode(OPERATION_MODE);
		setOperationTitle(wsOperationTitle);
		super.initialize();
	}

	/**
	 * The onStartPage method generates the links for the page. A "Delete" link
	 * is generated that submits the form to the onDelete method when the document has content.
	 * An "Exit" or "Close" link is generated based on whether controller is a popup window.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.onStartPage(request, response);
        if (resvID == null)
        	resvID = authState.selectedID;
		mteInfo.setDocumentId(resvID);
		if (wsMessage == null) {
			mteInfo.getOperationPathView().setTitle(wsDocumentTitle);
	        int documentCount = adp.getDocumentContentCount(authState.objectStoreName, resvID);
	        // Add Delete Button if the document is not zero content
	        if (documentCount > 0) {
	            String deleteUrl = getFormSubmitUrl(mteInfo.getFormName(),"Delete", null);
	            if (controller.isPopup())
	            	linksBar.addItem(wsDeleteAccept, deleteUrl);
	            else
	            	linksBar.addItem(wsDeleteApply, deleteUrl);
	        }
		}
		else {
			mteInfo.setWarningMessage(wsMessage);
		}
		String returnURL = controller.getPageParameter("returnUrl");
		if (controller.isPopup() || returnURL == null || !controller.isLocalTarget(returnURL))
			linksBar.addItem(wsCloseText, "javascript:window.close();");
		else
			linksBar.addItem(wsExitText, returnURL);
		
		// Set default LSV options
        mteInfo.getListView().setXSLParameter("listViewLabel", wsListViewLabel.toString(locale));
		mteInfo.getListView().setXSLParameter("showCheckboxColumn", true);
		mteInfo.getListView().setXSLParameter("showInfoLink", false);
}

	/**
	 * 
	 * @return Returns a Boolean value whether to show Multi-Select form elements
	 * @throws Exception
	 */
	protected boolean showMultiSelectOperations() throws Exception {
		Set msRoles = sitePrefs.getMultiSaveAccessRoles();
		if (accessRoles.checkRoleAccess(msRoles)){
	        if (adp.documentHasContent(authState.objectStoreName, resvID))
	        	return true;
			// Document has no content
	        throw new WcmException(locale, "server.DeleteContentOperation.zeroContent", "There is no content to delete.");
		}
		return false;
	}    
	
	/**
	 * onDelete - This method deletes the selected content elements after user has selected
	 * and clicked Accept.  The method then redirects to the target URL.
	 */
	public void onDelete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] selected = MultiTransferElementUtil.getParameterValues(request, "selectCheckBox");
        mteUtil.deleteContent(selected, authState.objectStoreName, authState.selectedID, resvID);

        // Return to the target page
        WcmURLBuilder retURL = new WcmURLBuilder(controller.getPageParameter("targetUrl"));
        String eventName = controller.getPageParameter("selectEventName");
        String eventOp = controller.getPageParameter("selectEventCommand");
        if (eventName != null && eventOp != null) {
            retURL.addParameter("eventName", eventName);
            retURL.addParameter("op", eventOp);
            retURL.addParameter("id", authState.selectedID);
         }

        // Clears the authoring state object.
        authState.clearObjectStoreData();

        String destinationUrl =  retURL.toString();
 	
        controller.sendRedirect(destinationUrl);
	}	
}
