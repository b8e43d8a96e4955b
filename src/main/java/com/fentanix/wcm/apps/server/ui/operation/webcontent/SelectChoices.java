/*
 * Shows the choices available for a reference definition and passes the one the user picks back to
 * whoever opened the page. initialize reads the page parameters and builds the path view. It then
 * takes the choice-list XML from the first available source: a newly passed parameter, the copy
 * cached as the window property wcmChoiceListXML, or a data provider query. onStartPage hands that
 * document to the list view. onSelect either sends an integration response to a client window or
 * redirects to selectUrl with the chosen item's identifiers, and onClose cancels or closes the
 * window. The reference type read in initialize chooses between folder and document handling in
 * both the list view setup and the query.
 */
package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

//Do not Localize class attributes and public methods
public class SelectChoices extends WcmWorkplaceLayoutModule {
	
	private static final WcmString wsOperationTitle 		= new WcmString("server.SelectChoices.OperationTitle", "Select Choices");
	/**
	 * The three placeholders line up with the three properties passed to setDisplayedProperties in
	 * onStartPage: Creator, LastModifier and DateLastModified.
	 */
	private static final WcmString wsDocFormatString 		= new WcmString("server.SelectChoices.DocumentFormatString", "Written by {0} and last modified by {1} "
																+"on {2}");					
	private static final WcmString wsFolderFormatString 	= new WcmString("server.SelectChoices.FolderFormatString", "Created by {0} and last modified by {1} "
																+"on {2}");
	/**
	 * {0} and {1} wrap the link word; onStartPage uses the Close text in a popup and the Exit text
	 * otherwise.
	 */
	private static final WcmString wsCloseText 				= new WcmString("server.SelectChoices.CloseText", "To close Select Choices, click {0}Close{1}");
	private static final WcmString wsExitText 				= new WcmString("server.SelectChoices.ExitText", "To exit Select Choices, click {0}Exit{1}");
	private static final WcmString wsSelect 				= new WcmString("server.SelectChoices.Select", "Select");
	private static final WcmString wsRefDefinition 			= new WcmString("server.SelectChoices.refDefinition", "Reference Definition");
	/**
	 * Page parameter naming the property shown as each item's name; when it is absent or empty,
	 * initialize falls back to FolderName or DocumentTitle.
	 */
	public static final String ALTERNATE_NAME_PROPERTY 		= "alternateNameProperty";
		
	// properties
	private WebContentDataProvider wcdp = null;
	/**
	 * Child modules; initialize registers all three with addModule under these names.
	 */
	private PathView selectChoicesPathview 	= new PathView();
	private WcmTextLinksBar linkText 		= new WcmTextLinksBar();
	private WcmItemsListView listView 		= new WcmItemsListView();
	
	private WcmController controller;
	private WcmWorkplaceConfig config;

	/**
	 * Choice list fed to the list view, also cached in the window property wcmChoiceListXML so
	 * later requests in the same window reuse it instead of querying again.
	 */
	private Document choiceListXML;
	/**
	 * Reference object type from the page parameters; 3050 selects folder handling everywhere it
	 * is tested, and any other value selects document handling.
	 */
	private int refDefType;
	private String refDefName;
	private String nameProperty;
	/**
	 * Target of the Exit link, used only when the page is not a popup.
	 */
	private String returnUrl;
	
	/**
	    
	 * <p>The WcmController will execute this method when a new user request is received.</p>
	     
	 * @return None
	    
	 * @exception Exception
	 */ 
	public void initialize() throws Exception {
		// Without the web content provider, getChoiceListXML could not query choices, so
		// initialization stops here.
		wcdp = (WebContentDataProvider)queryDataProvider(WebContentDataProvider.TYPE);
		if (wcdp == null) {
			throw new WcmException(locale, "server.SelectChoices.DataProviderUndefined", "DataProviderUndefined " +
				"undefined: {0}", getName());
		}
		
		addModule(selectChoicesPathview, "selectChoicesPathview");
		addModule(listView, "listView");
		addModule(linkText, "linkText");
		
		controller = getController();
		config = WcmWorkplaceConfig.getInstance(controller);
		
		// A missing or empty title parameter falls back to the default Select Choices label.
		String title = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("title"));
		if (title != null && title.length() > 0) {
			setOperationTitle(new WcmString(locale, "server.SelectChoices.Title", "{0}", title));
		} else {
			setOperationTitle(wsOperationTitle);
		}	
		setMode(OPERATION_MODE);		
		super.initialize();
		
		// Integer.parseInt throws NumberFormatException when referenceObjectType is missing or not
		// numeric, so every caller must pass it.
		refDefType = Integer.parseInt(controller.getPageParameterString("referenceObjectType"));
		refDefName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("referenceObjectName"));
		nameProperty = controller.getPageParameterString(ALTERNATE_NAME_PROPERTY);
		// Example: referenceObjectType=3050 with no alternateNameProperty gives FolderName; any
		// other type gives DocumentTitle.
		if (nameProperty == null || nameProperty.length() == 0) {
			// 3050 is the folder reference type
			if (refDefType == 3050) {
				nameProperty = "FolderName";
			} else {
				nameProperty = "DocumentTitle";
			}
		}
		
		// Runs after refDefName is read, because the path anchor is labelled with it.
		configurePathView();
		
		// New page parameters drop the cached list, so the branch below queries again unless XML
		// is passed in.
		if (controller.peekNewPageParameters()) {
			setWindowProperty("wcmChoiceListXML", null, false);
		}
		// Passed XML takes precedence over the cache and replaces it; null means nothing was
		// passed.
		String newChoiceListXML = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("wcmChoiceListXML"));
		if (newChoiceListXML == null) {
			// this is the first call of the page.
			choiceListXML = (Document)getWindowProperty("wcmChoiceListXML");
			if (choiceListXML == null) {
				// cannot find cached starting point in scratch pad
				choiceListXML = getChoiceListXML();
				// Caching the queried list lets later requests in this window skip the data
				// provider call.
				setWindowProperty("wcmChoiceListXML", choiceListXML, false);
			}
		} else {
			// another page has been passed in XML, use the passed in XML
			choiceListXML = WcmXMLUtil.getDocumentFromString(newChoiceListXML);
			setWindowProperty("wcmChoiceListXML", choiceListXML, false);
		}
		
		// Read last; only onStartPage uses it, for the Exit link.
		returnUrl = controller.getPageParameterString("returnUrl");
	} // end public void initialize()

	/**
	    
	 * <p>Configures the list view and the close or exit link before the page is rendered.</p>
	     
	 * @param request - The servlet request
	 * @param response - The servlet response
	    
	 * @exception Exception
	 */	
	public void onStartPage(HttpServletRequest request,
							HttpServletResponse response) throws Exception {
		// The list view is configured from fields that initialize set, so it depends on initialize
		// having run for this request.
		listView.setDetailedView(false);
		// Page size comes from the common preferences' magazine page size.
		listView.setPageSize(config.getCommonPrefs().getMagazinePageSize());
		// Each Select link posts back to this module's Select event, which onSelect handles.
		listView.setSelectLinkEventURL(getEventUrl(getName(),"Select",null));
		listView.setShowItemsFound(true);
		listView.setShowStripesInMagazineView(true);
		listView.setInfoLinkMode(true);
		// Folder handling sets the folder name property and the folder format string; document
		// handling sets the document ones.
		if (refDefType == 3050) {
			listView.setSelectedObjects("folder");
			listView.setFolderNameProperty(nameProperty);
			listView.setMagazineViewFormatString(wsFolderFormatString.toString(locale));
		} else {
			listView.setSelectedObjects("document");
			listView.setDocumentNameProperty(nameProperty);
			listView.setMagazineViewFormatString(wsDocFormatString.toString(locale));
		}
		listView.setSelectLinkTitle(wsSelect.toString());
		listView.setShowSelectReleasedVersionLink(false);
		listView.setDisplayedProperties(new String[] {"Creator", "LastModifier", 
			"DateLastModified"});
		listView.setHideButtonsInInfo(true);
		// Gives the view the list that initialize resolved from the passed XML, the cache or the
		// query.
		listView.setXML(choiceListXML);
		
		// A popup gets a Close link that raises the Close event for onClose; otherwise the Exit
		// link goes straight to returnUrl.
		if (controller.isPopup()) {
			linkText.addItem(wsCloseText, getEventUrl("Close"));
		} else {
			linkText.addItem(wsExitText, returnUrl);
		}
		
	}	// end public void onStartPage(HttpServletRequest request,...

	/**
	    
	 * <p>Called after the user selects an option from the WcmItemsListView.</p>
	    
	 * @param request - The servlet request
	 * @param response - The servlet response
	 * @return None
	    
	 * @exception Exception
	 */	
	public void onSelect(HttpServletRequest request,
			 			HttpServletResponse response)
						 throws Exception {
		
		// get the request parameters
		String vsId 		= request.getParameter("vsId");
		// The item's identifiers come from the request parameters of the Select link; only
		// objectStoreName and label are decoded.
		String objectStoreName 	= WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String label 	= WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		String id			= request.getParameter("id");
		String objectType 	= request.getParameter("objectType");
		String mimeType 	= request.getParameter("mimeType");
		String majorVerion	= request.getParameter("majorVersion");
		String minorVersion = request.getParameter("minorVersion");
		// Taken from the page parameters rather than the request, so the caller learns which
		// reference definition the choice belongs to.
		String refDefId = controller.getPageParameterString("referenceObjectId");
		// In a client window, the same values go back as an integration response instead of a
		// redirect.
		if (IntegrationUtil.isClientWindow(controller)) {
			Map parameters = new HashMap();
			parameters.put("vsId", vsId);
			parameters.put("objectStoreName", objectStoreName);
			parameters.put("label", label);
			parameters.put("id", id);
			parameters.put("objectType", objectType);
			parameters.put("mimeType", mimeType);
			parameters.put("majorVersion", majorVerion);
			parameters.put("minorVersion", minorVersion);
			// referenceObjectId is added only when present; every other key is always put, even
			// with a null value.
			if (refDefId != null)
				parameters.put("referenceObjectId", refDefId);
			ResponseCall responseCall = IntegrationUtil.createResponseCall(getController(), parameters);
			IntegrationUtil.sendResponse(getController(), responseCall);
		} else {
			// Outside a client window, the values are appended to selectUrl and the browser is
			// redirected; with no selectUrl, nothing is sent.
			String selectUrl = controller.getPageParameterString("selectUrl");
			if (selectUrl != null) {
				WcmURLBuilder url = new WcmURLBuilder(selectUrl);
				url.addParameter("vsId", vsId);
				url.addParameter("objectStoreName", objectStoreName);
				url.addParameter("label", label);
				url.addParameter("id", id);
				url.addParameter("objectType", objectType);
				url.addParameter("mimeType", mimeType);
				url.addParameter("majorVersion", majorVerion);
				url.addParameter("minorVersion", minorVersion);
				if (refDefId != null)
					url.addParameter("referenceObjectId", refDefId);
				controller.sendRedirect(url.toString());
			}
		}
		
	} // end public void onSelect(HttpServletRequest request, ...
	
	/**
	    
	 * <p>Called after the Close link is selected.</p>
	    
	 * @param request - The servlet request
	 * @param response - The servlet response
	 * @return None
	    
	 * @exception Exception
	 */	
	public void onClose(HttpServletRequest request,
							HttpServletResponse response)
							throws Exception {
		// A client window is told that the choice was cancelled; any other window is closed.
		if (IntegrationUtil.isClientWindow(controller)) {
			IntegrationUtil.sendCancelledResponse(controller);
		} else {
			controller.closeWindow();
		}
			
	} // public void onClose(HttpServletRequest request,...
	

	/*********************************************************************************/
	/*																			 */
	/* Non-Event Methods															 */
	/*																			 */
	/*********************************************************************************/

	private void configurePathView() throws Exception {
		// A single disabled anchor with no link target, labelled with the reference definition
		// name, shows where the user is without navigating anywhere.
		WcmAnchor pathAnchor = new WcmAnchor((String)null, refDefName);
		pathAnchor.setDisabled(true);
		selectChoicesPathview.addAnchor(pathAnchor);
		selectChoicesPathview.setTitle(wsRefDefinition);
		
	} // private void configurePathView() throws Exception {
	 
    /**
     * Missing objectStoreName, siteId or referenceObjectId yields an empty object set with count
     * 0, so the list view still gets a document to render.
     */
    private Document getChoiceListXML() throws Exception {
		String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
		String siteId = controller.getPageParameterString("siteId");
		String refDefId = controller.getPageParameterString("referenceObjectId");
		String[] props = null;
		if (objectStoreName == null || siteId == null || refDefId == null) {
			// not enough information: return an empty object set
			return WcmXMLUtil.getDocumentFromString("<?xml version='1.0'?>\n" + 
				"<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
				"<objectset><count>0</count></objectset>\n" +
				"</response>\n");
		} else {
			// The requested properties start with the name property and the three shown in
			// magazine view; folders add ContainerType and documents add MimeType.
			if (refDefType == 3050) {
				props = new String[] {nameProperty, "Creator", "LastModifier", 
					"DateLastModified", "ContainerType"};
			} else {
				props = new String[] {nameProperty, "Creator", "LastModifier", 
					"DateLastModified", "MimeType"};
			}
			// Queries by referenceObjectId, with the property list chosen above.
			return wcdp.getChoiceListXML(objectStoreName, siteId, null, 3001, refDefId, props, false);
		}
    } // end private Document getChoiceListXML() throws Exception {
	
    /**
	    
	 * <p>This method is called when the module is destroyed. Cleanup the module properties.</p>
	    
	 * @return None
	    
	 * @exception Exception
	 */	
	public void cleanup() throws Exception {
		super.cleanup();
		
		setModuleProperty("wcmChoiceListXML", null);
	} // end public void cleanup()
	
}
