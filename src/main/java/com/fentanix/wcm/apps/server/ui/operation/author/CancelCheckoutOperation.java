/*
 * Runs the cancel-checkout step of the authoring workplace for the selected document version, with
 * separate paths for web-content pages or sections and for plain documents. initialize resolves
 * the reservation, checks that the user may cancel it and records any failure in wsMessage.
 * onStartPage then builds the path view and the link bar. onSelect performs the cancel and
 * closePage either redirects back or closes the window. When file tracking applies, the inner
 * CancelCheckoutFileManagement module drives a client-side control instead, and its Complete event
 * finishes the operation. Shared state lives in authState and in module properties that persist
 * across requests until cleanup clears them.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.filemanagement.FileManagementModule;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.filemanagement.FileManagementUtil;
import com.fentanix.wcm.apps.server.util.filemanagement.FileManagementUtil.FileControl;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpPage;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpSection;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CancelCheckoutOperation displays the document
 * currently being cancel checked out.
 *
 */
public class CancelCheckoutOperation extends WcmWorkplaceLayoutModule 
{

	/**
	 * Localized link texts. onStartPage uses Accept or Close when the controller is a popup and
	 * Apply or Exit otherwise.
	 */
	private static final WcmString wsAcceptText		= new WcmString("server.CancelCheckoutOperation.AcceptText",
			"To Cancel Checkout, click {0}Accept{1}"); 

	private static final WcmString wsApplyText		= new WcmString("server.CancelCheckoutOperation.ApplyText",
			"To Cancel Checkout, click {0}Apply{1}"); 

	private static final WcmString wsCloseText		= new WcmString("server.CancelCheckoutOperation.CloseText",
			"To close Cancel Checkout, click {0}Close{1}"); 

	private static final WcmString wsExitText		= new WcmString("server.CancelCheckoutOperation.ExitText",
			"To exit Cancel Checkout, click {0}Exit{1}"); 

	private static final WcmString wsOperationTitle	= new WcmString("server.CancelCheckoutOperation.OperationTitle",
			"Cancel Checkout"); 

	private static final WcmString wsUndefined = new WcmString("server.CancelCheckoutOperation.Undefined name",
			"undefined name"); 

	private static final WcmString wsCancelCheckOutOn = new WcmString("server.CancelCheckoutOperation.CancelCheckOutOn",
			"Cancel Checkout On"); 

	/**
	 * Key under which checkForReservationContent caches its result in authState, so the
	 * reservation's MimeType is fetched only once.
	 */
	private static final String RESERVATION_HAS_SAVED_CONTENT = "ReservationHasSavedContent";
	
	private WcmAuthoringDataProvider adp;
	private WcmNavigationDataProvider ndp;
	private WebContentDataProvider wdp;
	private WcmAuthoringState authState;
	private WcmSitePrefs sitePrefs;
	/**
	 * Path view that shows the selected document's label and version, and the error message when
	 * there is one.
	 */
	private WcmOperationPathViewModule cancelCheckoutPathview	= new WcmOperationPathViewModule();
	private WcmTextLinksBar linkText;
	/**
	 * Return target for Exit and for closePage. It comes from the page parameter or, failing that,
	 * from the value saved on the authoring data provider.
	 */
	private String sReturnURL;
	private WcmController controller;
	/**
	 * Non-null means the cancel cannot proceed. onStartPage then shows this text instead of the
	 * Accept/Apply link.
	 */
	private WcmString wsMessage;
	/**
	 * ID of the reservation to cancel. It is kept as the "reservationID" module property so later
	 * requests of this operation reuse it.
	 */
	private String resvID;
	/**
	 * Set once in initialize. It decides whether the file-management module is added and which
	 * kind of accept link onStartPage builds.
	 */
	boolean useActiveXControl = false;
	boolean reservationHasContent = false;

	private CancelCheckoutFileManagement fileManagement;


	/**
	 * initialize
	 */
	public void initialize() throws Exception 
	{
		// Both providers are obtained here and used throughout. onSelect relies on ndp to flag the
		// navigation tree for refresh.
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		
		controller = getController();
		
		sReturnURL = controller.getPageParameter("returnUrl");

		authState = WcmAuthoringState.getInstance(adp, controller);
		sitePrefs = ((WcmWorkplaceConfig) getConfiguration()).getSitePrefs();
		// The web-content provider is registered only when web content management is installed.
		// wdp is fetched only for the page and section mime types, the same types onSelect checks
		// before using wdp.
		if (sitePrefs.getIsWebContentManagementInstalled())
		{
			WebContentDataProvider.addWebContentDataProvider(this);
			if (authState.mimeType != null && (authState.mimeType.equalsIgnoreCase("application/x-filenet-sp-page") || authState.mimeType.equalsIgnoreCase("application/x-filenet-sp-section")))
				wdp = (WebContentDataProvider)queryDataProvider(WebContentDataProvider.TYPE);
		}
		
		// A non-empty returnUrl parameter is saved on the provider. A later request without it,
		// such as the Select event, then recovers the same URL from there.
		if (sReturnURL != null && sReturnURL.length() != 0)
		{
			adp.setModuleProperty("returnUrl", sReturnURL);
		}
		else
		{
			sReturnURL = (String)adp.getModuleProperty("returnUrl");
		}

		// Defaulting to empty strings means the lookups below and the URL built in onStartPage
		// never see null here.
		if (authState.selectedID == null)
			authState.selectedID = "";
		if (authState.objectStoreName == null)
			authState.objectStoreName = "";
		
		// Get error message and reservation ID parameters
		wsMessage = (WcmString)getModuleProperty("errorMessage", null);
		resvID = (String)getModuleProperty("reservationID", null);

		if (wsMessage == null && resvID == null)
		{
			try {
				// Status 3 is the reservation itself being selected. For example, if selectedID is
				// the reservation's ID, resvID takes that ID and selectedID moves to the current
				// version of the same version series, which later branches treat as the selection.
				if (authState.versionStatus == 3)
				{
					// The reservation itself is selected
					resvID = authState.selectedID;			// save the ID as reservation ID
					authState.selectedID = adp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID);		// change selected ID to tip version
				}
				else
				{
					resvID = adp.getReservationID(authState.objectStoreName, authState.selectedID);
				}
				
				// A null reservation ID or a failed permission check becomes an error message
				// rather than an exception, so the page still renders and shows the reason.
				if (resvID == null) 
				{
					wsMessage = new WcmString(locale, "server.WcmCancelCheckoutOperation.errNoAccess", "Cancel Checkout failed with this error: Cannot access the checked out version."); 
				}
				else
				{
					boolean canCancelCheckedOut = adp.canCancelCheckout(authState.objectStoreName, resvID);
					if (!canCancelCheckedOut)
					{
						wsMessage = new WcmString(locale, "server.WcmCancelCheckoutOperation.errNoPermission", "Cancel Checkout failed with this error: User does not have permission to cancel checkout on this document."); 
					}
					else
					{
						// Stored only when the check passes. An error leaves resvID unsaved, and
						// wsMessage is stored later by onStartPage.
						setModuleProperty("reservationID", resvID);
					}
				}
			} catch (WcmException e)
			{
				// Any provider failure during the lookup is shown to the user with the exception's
				// localized text filled into {0}.
				wsMessage = new WcmString(locale, "server.WcmCancelCheckoutOperation.errNotCheckedOut", "Cancel Checkout failed with this error: {0}", e.getLocalizedMessage()); 
			}
		}
		
		addModule(cancelCheckoutPathview, "cancelCheckoutPathview");

		// Must follow the reservation lookup: useActiveXControl reads wsMessage, and the content
		// check it triggers reads resvID.
		useActiveXControl = useActiveXControl();

		if ( useActiveXControl )
		{
			fileManagement = new CancelCheckoutFileManagement();
			addModule(fileManagement, "fileTracking");
			// The control's finish URL fires this operation's Complete event, handled by
			// CancelCheckoutFileManagement.onComplete.
			fileManagement.setFinishUrl(getEventUrl("Complete"));
		}

		linkText = new WcmTextLinksBar();
		addModule(linkText, "linkText");
		
		setOperationTitle(wsOperationTitle);
		setMode(OPERATION_MODE);
		
		// Banner and footer settings come after the base initialization, so they are applied on
		// top of the layout's own setup.
		super.initialize();
		
		bannerModule.setRenderImage(false);
		bannerModule.setVisibleLinks(true, false, false, false, true);
		footerLinksBarModule.setHideLeftAnchors(true);
	}

	/**
	 * Check if the document Mime type is valid for File Tracking,
	 * we test if MimeType is EMPTY, NULL or external
	 * 
	 * @return boolean stating if the documents MimeType is safe for ActiveX tracking of events
	 */
	private boolean isValidFileTrackingType() throws Exception 
	{
		// Valid by default. Only when the reservation has no saved content does the tip version's
		// MimeType decide. For example, a null, empty or "application/x-filenet-external" tip type
		// gives false, while "text/plain" gives true.
		boolean isValid = true;
		
		Boolean reservationHasContent = checkForReservationContent();

		if ( !reservationHasContent.booleanValue() )
		{
			String tipVersionMimeType = getTipVersionMimeType();
	
			if ( tipVersionMimeType == null )
				isValid = false;
			else if (tipVersionMimeType.length() == 0)
				isValid = false;
			else if (tipVersionMimeType.equals("application/x-filenet-external"))
				isValid = false;
		}
		return isValid;
	}

	/**
	 * Determine if we will use the ActiveX control to get the local path,
	 * if the preference is enabled and the document is a valid FileTracking type
	 *
	 * @return true or false if ActiveX should be enabled
	 */
	private boolean useActiveXControl() throws Exception
	{
	    // File tracking must be enabled by the site preferences and store. It is then switched off
	    // if there is already an error message or the document fails isValidFileTrackingType. The
	    // || short-circuit skips the content lookup when an error exists.
	    boolean isEnabled = FileManagementModule.useFileTracking(getDataStore(), sitePrefs, controller);
	    
	    if (isEnabled && (
	            (wsMessage != null) ||
	            !isValidFileTrackingType()) )
	        isEnabled = false;
	    
	    return isEnabled;
	}

	/**
	 * onStartPage
	 *
	 * @param request
	 * @param response
	 * @throws Exception if an error occurs while performing the action.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String requestParammeters = null;

		if (wsMessage == null)
		{
			// For statuses other than 2 and 3, the label, version numbers and status are reloaded
			// from the reservation. This overwrites authState's versionStatus before the label
			// below is built.
			if ( authState.versionStatus != 3 && authState.versionStatus != 2)
				getReservationProperties();	//	get the current properties of the document

			if (useActiveXControl)
			{
				// With the file-tracking control, the link runs client script against the element
				// whose id matches the Accept button that initializeFileControl creates.
				if ( controller.isPopup() )
	 				linkText.addItemWithId(wsAcceptText, "javascript:submitEvent(this);", "acceptButtonId");
				else
					linkText.addItemWithId(wsApplyText, "javascript:submitEvent(this);", "acceptButtonId");
			}
			else
			{
				// Without the control, the link posts the Select event with the query string
				// id=<selectedID>&objectType=<type>&label=<encoded label>, which onSelect reads
				// back.
				requestParammeters =  new StringBuffer().append("id=").append(authState.selectedID).append("&").append("objectType").append("=").append(authState.objectType).append("&").append("label").append("=").append(WcmEncodingUtil.encodeLabel(authState.selectedLabel)).toString();
				String submitUrl = getEventUrl("Select", requestParammeters);
				
				if ( controller.isPopup() )
	 				linkText.addItem(wsAcceptText, submitUrl);
					else
	 				linkText.addItem(wsApplyText, submitUrl);
			}
			
	 		cancelCheckoutPathview.setTitle(wsCancelCheckOutOn);
		 	
	 		String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
		 	// Status lookups are indexed from zero while versionStatus is indexed from one. For
		 	// example, version 1.2 with status 3 renders "(Version 1.2, " plus lookup entry 2 plus
		 	// ")".
		 	WcmString wsSelectedLabel = new WcmString(locale, "server.WcmCancelCheckoutOperation.SelectedLabel", "(Version {0}.{1}, {2})", new Object[]{String.valueOf(authState.majorVersion), String.valueOf(authState.minorVersion), versionStatus[authState.versionStatus - 1]});
	 		
	 		WcmAnchor pathAnchor = new WcmAnchor("", WcmEncodingUtil.encodeHTML(authState.selectedLabel));
	 		pathAnchor.setDisabled(true);
	 		cancelCheckoutPathview.addAnchor(pathAnchor);
	 		cancelCheckoutPathview.setLabelInfo(wsSelectedLabel);
	 	 }
		else
		{
			// We have an error message, output the error message to the user.
	 		cancelCheckoutPathview.setTitle(wsCancelCheckOutOn);
		 	
	 		String[] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
		 	WcmString wsSelectedLabel = new WcmString(locale, "server.WcmCancelCheckoutOperation.SelectedLabel", "(Version {0}.{1}, {2})", new Object[]{String.valueOf(authState.majorVersion), String.valueOf(authState.minorVersion), versionStatus[authState.versionStatus - 1]});

		 	WcmAnchor pathAnchor = new WcmAnchor("", WcmEncodingUtil.encodeHTML(authState.selectedLabel));
	 		pathAnchor.setDisabled(true);
		 	cancelCheckoutPathview.addAnchor(pathAnchor);
		 	cancelCheckoutPathview.setLabelInfo(wsSelectedLabel);

		 	// Saving the message makes the next request's initialize skip the reservation lookup
		 	// and keep showing the same error.
		 	setModuleProperty("errorMessage", wsMessage);
		 	cancelCheckoutPathview.setMessage(wsMessage);
		}
	 	
	 	if (controller.isPopup()) {
			linkText.addItem(wsCloseText, "javascript:window.close()");
		} else {
			linkText.addItem(wsExitText, sReturnURL);
		}
	}

	/**
	 * onClose
	 * 
	 * @param request
	 * @param response
	 * @throws Exception if an error occurs while performing the action.
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Handles the Close event by closing the window. No cancel is performed.
		controller.closeWindow();
	}

	/**
	 * onSelect -- Cancel Checkout document.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception if an error occurs while performing the action.
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// The label arrives encoded by onStartPage and is decoded back. A missing label becomes an
		// empty string.
		String sSelectedID = request.getParameter("id");
		String sSelectedTitle = WcmEncodingUtil.decodeLabel(request.getParameter("label"));	// Decode sTitle Label

		if (sSelectedTitle == null)
			sSelectedTitle = "";

		if ((sSelectedID != null) && (sSelectedID.length() > 0))
		{	// Selected at least one item
			authState.selectedLabel = sSelectedTitle;
			authState.selectedID = sSelectedID;

			// The request's id is kept in authState, but the plain-document cancel always targets
			// the reservation. Any id that differs from resvID, ignoring case, is replaced by it.
			if ( !resvID.equalsIgnoreCase(sSelectedID) )
				sSelectedID = resvID;
		}
		
		if ((authState.selectedID != null) && (authState.selectedID.length() > 0))
		{
			try {
				// Pages and sections are cancelled through the web-content provider using
				// authState.selectedID. All other documents go through the authoring provider with
				// the reservation ID.
				if ((authState.mimeType != null) && ((authState.mimeType.compareToIgnoreCase("application/x-filenet-sp-page") == 0) || (authState.mimeType.compareToIgnoreCase("application/x-filenet-sp-section") == 0)))
				{
					if (authState.mimeType.compareToIgnoreCase("application/x-filenet-sp-page") == 0)
					{	//	Page object
						DpPage page =  wdp.getReservedPage(authState.objectStoreName, null, authState.selectedID, false);
						page.doCancelCheckout();
						// Marks the navigation tree for refresh, since the page or section it
						// lists has changed.
						ndp.setClassProperty("updateContents", "YES");	// Update the navigation tree
					}
					else
					{	//	Section object
						DpSection section =  wdp.getReservedSection(authState.objectStoreName, null, authState.selectedID, false);
						section.doCancelCheckout();
						ndp.setClassProperty("updateContents", "YES");	// Update the navigation tree
					}
				}
				else
				{			
					adp.doCancelCheckout(authState.objectStoreName, sSelectedID, 1);
				}
			}
			catch (Exception e)
			{
				String sError = e.getLocalizedMessage();
				// Any failure is rethrown as a WcmException carrying the localized text, with the
				// original kept as the target exception. closePage is reached only on success.
				WcmException wcme = new WcmException("server.WcmCancelCheckoutOperation.error", "Cancel Checkout failed with this error: {0}", sError);
				wcme.setTargetException(e);
				throw wcme;
			}
			closePage(response);
		}
	}


	/**
	 * cleanup
	 */
	public void cleanup() throws Exception 
	{
		// Clearing these provider and module properties means the next run of the operation starts
		// without a stale return URL, error or reservation ID.
		adp.setModuleProperty("selectMode", "");
		adp.setModuleProperty("returnUrl", "");
		setModuleProperty("errorMessage", null);
		setModuleProperty("reservationID", null);
	}
	
	/**
	 * getTipVersionMimeType -- Gets the MimeType of the selected document or the current version.
	 * 
	 * @return String Selected or current version MimeType.
	 * @throws Exception if an error occurs while performing the action.
	 */
	private String getTipVersionMimeType() throws Exception 
	{
		String tipVersionMimeType;
		
		// Status 2 uses the MimeType already held in authState. Otherwise the MimeType is read
		// from the server for a version ID chosen below.
		if ( authState.versionStatus == 2)
		{
			tipVersionMimeType = authState.mimeType;
		}
		else 
		{
			String tipVersionId = null;
			
			// The selected item is a reservation or the current version
			if (authState.versionStatus == 3)
				tipVersionId = authState.selectedID; // the selected item is a reservation
            else
                tipVersionId = adp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID); // the selected item is the current version

            Map props = adp.getPropertyValue(authState.objectStoreName, tipVersionId, authState.objectType, 
                    new String[] {"MimeType"});

            // A missing MimeType key yields null, which isValidFileTrackingType treats as invalid.
            if (props.containsKey("MimeType"))
            {
                tipVersionMimeType = (String) props.get("MimeType");
            }
            else
            {
                tipVersionMimeType = null;
            }
		}
		
		return tipVersionMimeType;
	}
	
	/**
	 * checkForReservationContent -- Gets reservation's mime type once.
	 * 
	 * @return boolean Whether reservation has a mime type.
	 * @throws Exception if an error occurs while performing the action.
	 */
	private Boolean checkForReservationContent() throws Exception
	{
		// Cached per authState. Once TRUE or FALSE is stored, later calls return it without
		// querying the reservation again.
		Boolean reservationHasContent = (Boolean)authState.getValue(RESERVATION_HAS_SAVED_CONTENT);
		
		if (reservationHasContent == null)
		{
			// Find out if has a mime type from document
			Map props = adp.getPropertyValue(authState.objectStoreName, resvID, authState.objectType, 
					new String[] {"MimeType"});
			
			reservationHasContent = Boolean.FALSE;
			
			String reservationMimeType = null;
			
			if (props.containsKey("MimeType"))
				reservationMimeType = (String) props.get("MimeType");
			
			// Only a non-empty MimeType on the reservation counts as saved content. A missing key,
			// null or "" all give FALSE.
			if (reservationMimeType != null && reservationMimeType.length() !=0)
			{
				reservationHasContent = Boolean.TRUE;
			}
			authState.setValue(RESERVATION_HAS_SAVED_CONTENT, reservationHasContent);
		}
		return reservationHasContent;
	}

	/**
	 * getReservationProperties
	 * 
	 * @throws Exception if an error occurs while performing the action.
	 */
	private void getReservationProperties() throws Exception 
	{
		// need to determine if the document title is the name property so we can get this property value
		WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(this.getController()).getObjectStorePrefs(authState.objectStoreName);
		// The object store's preferences name which property holds the document title, so that
		// property is requested together with the version fields.
		String documentNameProperty = osp.getDocumentNameProperty();
		
        Map props = adp.getPropertyValue(authState.objectStoreName, resvID, authState.objectType, 
                new String[] {documentNameProperty, "MajorVersionNumber", "MinorVersionNumber", "VersionStatus"});

        // The label falls back to the localized "undefined name" unless the name property is
        // present and non-empty.
        authState.selectedLabel = wsUndefined.toString();
        if (props.containsKey(documentNameProperty))
        {
            String selectedLabel = (String)props.get(documentNameProperty);
            if (selectedLabel != null && selectedLabel.length() != 0)
                authState.selectedLabel = selectedLabel;
        }
        
        if (props.containsKey("MajorVersionNumber"))
        {
            Integer majorVersion = (Integer)props.get("MajorVersionNumber");
            // When a version key is present with a null value the field becomes 0. When the key is
            // absent, authState keeps its earlier value.
            authState.majorVersion = (majorVersion != null) ? majorVersion.intValue() : 0;
        }
        
        if (props.containsKey("MinorVersionNumber"))
        {
            Integer minorVersion = (Integer)props.get("MinorVersionNumber");
            authState.minorVersion = (minorVersion != null) ? minorVersion.intValue() : 0;
        }
        
        if (props.containsKey("VersionStatus"))
        {
            Integer versionStatus = (Integer)props.get("VersionStatus");
            authState.versionStatus = (versionStatus != null) ? versionStatus.intValue() : 0;
        }
	}

	/**
	 * closePage
	 * @param response
	 * @throws Exception if an error occurs while performing the action.
	 */
	private void closePage(HttpServletResponse response) throws Exception {
		// With a return URL the browser is redirected there, carrying the select event name,
		// target and command from the page parameters. eventTarget is added only when present.
		// Without a return URL the window is closed.
		if ((sReturnURL != null) && (sReturnURL.length() > 0))
		{
			String eventName;
			String eventTarget;
			String eventCommand;
			WcmURLBuilder url = new WcmURLBuilder(getPageUrl(sReturnURL, null));
			eventName = controller.getPageParameter("selectEventName");
			eventTarget = controller.getPageParameter("selectEventTarget");
			eventCommand = controller.getPageParameter("selectEventCommand");

			url.addParameter("eventName", eventName);
			if (eventTarget != null) url.addParameter("eventTarget", eventTarget);
			url.addParameter("op", eventCommand);
			response.sendRedirect(url.toString());
		}
		else
		{
			controller.closeWindow();
		}
	}

	/**
	 * File-tracking module for this operation. It shares the outer instance's authState, adp,
	 * resvID and controller, and finishes through the outer closePage.
	 */
	public class CancelCheckoutFileManagement extends FileManagementModule
	{
		/**
		 * ID of the version whose document element supplies the file name. It is chosen in
		 * getFileManagementXML and saved in authState, so it survives between requests.
		 */
		private  String currentVersionId;

		public void initialize() throws Exception
		{
			super.initialize();
			setFinishUrl(getEventUrl("Complete"));
			// Restores the ID that getFileManagementXML saved on an earlier request, so
			// getCommandXML and onComplete use the same version.
			currentVersionId = (String)authState.getValue("currentVersionId");
		}

		/**
		 * Called when the file management control has finished;
		 * clears the cached document and closes the page.
		 */
		public void onComplete(HttpServletRequest request, HttpServletResponse response) throws Exception {
		    // Clears the cached data for the version the control worked on, then leaves the
		    // operation just as a successful onSelect does.
		    adp.clearCache(authState.objectStoreName, currentVersionId, 1, BaseObject.TYPE_DOCUMENT, null);
			closePage(response);
		}

		protected String getDescriptorXML(){
		    return FileManagementUtil.getCancelCheckoutDescriptorXML();
		}

		protected String getCommandXML(boolean isSecured) throws Exception{
		    return FileManagementUtil.getCancelCheckoutCommandXML(controller, isSecured,
				getCallBackUrl(), authState.objectStoreName, currentVersionId, authState.verSerID);
		}

		@Override
		protected String getStatusUrl(String filePath) throws Exception {
			// No status URL is supplied for any file path.
			return null;
		}

		protected String getFileTrackingXML() throws Exception {
		    return FileManagementUtil.getCancelCheckoutFileTrackingXML(authState.objectStoreName, resvID, authState.verSerID, true);
		}

		protected String getFileManagementXML() throws Exception
		{
			WcmSitePrefs sitePrefs = ((WcmWorkplaceConfig)getConfiguration()).getSitePrefs();
			// Statuses 2 and 3 use the selected ID directly. Any other status resolves the current
			// version of the version series.
			if ( authState.versionStatus == 2)
				currentVersionId = authState.selectedID;
			else if ( authState.versionStatus == 3)
				currentVersionId = authState.selectedID;
			else
	            currentVersionId = adp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID);
			
			authState.setValue("currentVersionId", currentVersionId);

			// The file name comes from the reservation's element when one exists, otherwise from
			// the current version's element. The finally block closes whichever stream was opened.
			TransportInputStream is = adp.getDocumentElement(authState.objectStoreName, resvID, 1, 1);
			
			if ( is == null )
				is = adp.getDocumentElement(authState.objectStoreName, currentVersionId, 1, 1);
			
			String xml;
			try {
				xml = FileManagementUtil.getCancelCheckoutFileManagementXML( is.getFilename(), sitePrefs.getDefaultDocumentDirectory(), sitePrefs.getAppendedPath(), sitePrefs.getDeleteLocalCopy(), sitePrefs.getDeleteLocalCopyReadOnly());
			} finally {
				if ( is != null )
					is.close();
			}
			
			return xml;
		}

		protected String getDisplayXML(FileControl fileControl){
			return FileManagementUtil.getCancelCheckoutDisplayXML(locale, fileControl);
		}
		
		protected FileControl initializeFileControl()
		{
			// Builds three rows: a path label; a read-only path field with a Browse button; and
			// the Delete Local File checkbox followed by the Accept button.
			FileControl fileControl = new FileControl();

			// Add a PathName static text control
			FileControl.ControlRow controlRow = fileControl.addRow();
			FileControl.StaticControl staticTextControl = controlRow.addStaticTextControl();
			WcmString wsPathLabelTooltip= new WcmString(locale, "server.CancelCheckoutOperation.pathLabelTooltip", "File pathname to local file");
			staticTextControl.setName("PathName");
			staticTextControl.setLabel(wsPathLabelTooltip.toString());
			staticTextControl.setToolTip(wsPathLabelTooltip.toString());
			controlRow.addSpacer();

			// Add a text edittext control and a browse button
			controlRow = fileControl.addRow();
			// Read-only, so the path is set only through the set-local-path and browse actions,
			// not by typing.
			FileControl.TextControl pathNameControl = controlRow.addEditTextControl();
			WcmString wsPathNameTooltip= new WcmString(locale, "server.CancelCheckoutOperation.pathNameTooltip", "File pathname to local file");
			pathNameControl.setName("PathName");
			pathNameControl.setToolTip(wsPathNameTooltip.toString());
			pathNameControl.setReadOnly(true);
			pathNameControl.setSize(70);
			pathNameControl.setAction(FileManagementUtil.ACTION_SET_LOCAL_PATH);

			FileControl.ButtonControl browseButtonControl = controlRow.addActionButton();
			WcmString wsBrowseButtonLabel = new WcmString(locale, "server.CancelCheckoutOperation.browseButtonLabel", "Browse...");
			WcmString wsBrowseButtonTooltip = new WcmString(locale, "server.CancelCheckoutOperation.browseButtonTooltip", "Browse to location of local file");
			browseButtonControl.setName("Browse");
			browseButtonControl.setValue(wsBrowseButtonLabel.toString());
			browseButtonControl.setToolTip(wsBrowseButtonTooltip.toString());
			browseButtonControl.setAction(FileManagementUtil.ACTION_BROWSE);
			browseButtonControl.setEventName(FileManagementUtil.ONCLICK_EVENT);

			// Add a "Delete Local File" checkbox
			controlRow = fileControl.addRow();
			FileControl.CheckboxControl checkboxControl = controlRow.addCheckboxButton();
			WcmString wsDeleteLocalFileCheckboxLabel = new WcmString(locale, "server.CancelCheckoutOperation.deleteLocalFileCheckboxLabel", "Delete Local File");
			WcmString wsDeleteLocalFileCheckboxTooltip = new WcmString(locale, "server.CancelCheckoutOperation.deleteLocalFileCheckboxTooltip", "Delete Local File on Save");
			checkboxControl.setName("DeleteLocalFile");
			checkboxControl.setLabel(wsDeleteLocalFileCheckboxLabel.toString());
			checkboxControl.setToolTip(wsDeleteLocalFileCheckboxTooltip.toString());
			checkboxControl.setChecked(false);
		    // The checkbox is disabled when the site marks the local-copy deletion setting
		    // read-only. If reading the configuration throws, the checkbox stays enabled.
		    try {
		        WcmSitePrefs sitePrefs = ((WcmWorkplaceConfig)getConfiguration()).getSitePrefs();
		        checkboxControl.setDisabled(sitePrefs.getDeleteLocalCopyReadOnly());
		      } catch(Exception exception) {} // ignore the exception here
			checkboxControl.setAction(FileManagementUtil.ACTION_DELETE_LOCAL_FILE);

			// Add an "Accept" button
			controlRow.addSpacer();
			FileControl.ButtonControl acceptButton = fileControl.addHTMLButton();
			// This id is what the Accept/Apply link built in onStartPage targets when the control
			// is in use.
			acceptButton.setId("acceptButtonId");
			acceptButton.setName("Accept");
			acceptButton.setAction(FileManagementUtil.ACTION_ACCEPT);

			return fileControl;
		}
	}
}
