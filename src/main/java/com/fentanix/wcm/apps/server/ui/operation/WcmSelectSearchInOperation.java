package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.AbstractList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Select Search In operation page. Lets the user pick the object store or
 * folder to search in.
 */
public class WcmSelectSearchInOperation extends WcmWorkplaceLayoutModule {
	//Attributes
	/** String key for the specified object store name. */
	public static final String OBJECT_STORE_NAME_KEY = "searchInObjectStore";
	/** String key for the specified folder path. */
	public static final String FOLDER_ID_KEY_2 = "searchInFolderPath";
	/** String key for the specified folder path. */
	public static final String FOLDER_PATH_KEY = "folderPath";
	/** String key for the specified folder ID. */
	public static final String FOLDER_ID_KEY = "searchInFolderId";
	/** String key for the specified folder label. */
	public static final String FOLDER_LABEL_KEY = "searchInFolderLabel";
	
	//Localized Strings
	/** Select Search In. */
	private static final WcmString wsOperationTitle = new WcmString("server.WcmSelectSearchInOperation.OperationTitle","Select Search In");
	/** Close message. */
	private static final WcmString wsCloseMessage = new WcmString("server.WcmSelectSearchInOperation.Close","To exit Select Search In, click {0}Close{1}");
	/** Accept message. */
	private static final WcmString wsAcceptMessage = new WcmString("server.WcmSelectSearchInOperation.Accept","To Select Search In, click {0}Accept{1}");
	
	// Members
	/** Navigation Data Provider. */
	private WcmNavigationDataProvider dp;
	/** Navigation State. */
	private WcmNavigationState state;
	/** Text Links Module. */
	private WcmTextLinksBar linksBar;
	/** Browse Navigation Module. */
	private BrowseNavigation browseNavigation = new BrowseNavigation();
	/** where to return. */
	private String sReturnUrl;
	/** Controller, used to read page parameters. */
	private WcmController controller;
	
	/**
	 * Constructor.
	 * 
	 * @throws Exception - on error
	 */
	public WcmSelectSearchInOperation() throws Exception {
		// Configure Browse Navigation to hide paths, render the root, and show
		// only folders.
		browseNavigation.setRenderPathLinks(false);
		// The root is shown so the object store itself can be chosen as the search scope.
		browseNavigation.setShowRoot(true);
		browseNavigation.setShowOnlyFolders(true);
	}
	
	/**
	 * Initialize the view.
	 * 
	 * @throws Exception - on error
	 */
	public void initialize() throws Exception {
		// Grab the data provider
		dp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class.getName());
		state = WcmNavigationState.getInstance(dp);
		
		controller = this.getController();
		// Kept for redirectBack, which passes it on as the page to refresh.
		sReturnUrl = controller.getPageParameter("returnUrl");	
		
		// Banner Bar
		((BannerBar) bannerModule).setRenderImage(false);
		bannerModule.setVisibleLinks(true, false, false, false, true);

		// Browse Navigation
		addModule(browseNavigation, "selectSearchInOperation");
		browseNavigation.setParent(this);
		String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
		if (objectStoreName != null){
			// Type 4 marks the root. onSelectSearchIn compares state.objType with the same value
			// to decide whether a folder was picked. If the parameter is absent, no root is set.
			browseNavigation.setRoot(objectStoreName, objectStoreName, BaseObject.TYPE_OBJECT_STORE, objectStoreName);
		}
		
		// Link Bar
		linksBar = new WcmTextLinksBar();
		addModule(linksBar, "LinksBar");
		setMode(OPERATION_MODE);
		setOperationTitle(wsOperationTitle);
			
		super.initialize();
		footerLinksBarModule.clearLeft();
	}
	
	/**
	 * Select Search In button handler.
	 * 
	 * @param request - HttpServletRequest
	 * @param response - HttpServletResponse
	 * @throws Exception - on error
	 */
	public void onSelectSearchIn(HttpServletRequest request, HttpServletResponse response) throws Exception {
		//If selected object is not the root, specify the search in object
		dp.setClassProperty(OBJECT_STORE_NAME_KEY, state.objectStoreName);
		if(state.objType != BaseObject.TYPE_OBJECT_STORE){
			AbstractList currentPath = browseNavigation.getCurrentPath();
			StringBuffer buffer = new StringBuffer();
			int ctr=0;
			// The first path entry is skipped and each later label gets a leading slash. For
			// example, [Store, Docs, Reports] gives "/Docs/Reports", and a single-entry path gives
			// "".
			for(Iterator iter=currentPath.iterator(); iter.hasNext() ;){
				BrowseNavigation.WcmPathEntry pathEntry = (BrowseNavigation.WcmPathEntry) iter.next();
				if(ctr++ > 0){
				    buffer.append("/" + pathEntry.label);
				}
			}
			String folderPathLabels = buffer.toString();
			// This key holds the selected ID, not a path. The label path is stored under
			// FOLDER_PATH_KEY.
			dp.setClassProperty(FOLDER_ID_KEY_2, state.selectedID);
			dp.setClassProperty(FOLDER_PATH_KEY, folderPathLabels);
			dp.setClassProperty(FOLDER_LABEL_KEY, state.selectedLabel);
			dp.setClassProperty(FOLDER_ID_KEY, state.selectedID);
		}else{
			//If the root is selected, clear the search in object to indicate root level
			dp.setClassProperty(FOLDER_ID_KEY_2, null);
			dp.setClassProperty(FOLDER_PATH_KEY, null);
			dp.setClassProperty(FOLDER_LABEL_KEY,null);
			dp.setClassProperty(FOLDER_ID_KEY, null);
		}

		redirectBack(response);
	}
	
	/**
	 * Redirect back to Calling Page.
	 * 
	 * @param response - HttpServletResponse
	 * 
	 * @throws Exception - on error
	 */
	private void redirectBack(HttpServletResponse response) throws Exception {
		// The response goes to a close-window page, which receives the encoded return URL as
		// refreshUrl.
		WcmURLBuilder builder = new WcmURLBuilder(getBasePath()+"/WcmCloseWindow.jsp");
		builder.addParameter("refreshUrl", WcmEncodingUtil
				.encodeURL(sReturnUrl));
		response.sendRedirect(builder.toString());
	}
	
	/**
	 * on start page handler: initialization.
	 * 
	 * @param request - HttpServletRequest
	 * @param response - HttpServletResponse
	 *  
	 * @throws Exception - on error
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		//create the text link for the Accept operation
		if ((state.objectStoreName != null) && (!state.objectStoreName.equals(""))) {
			// Accept is offered only once an object store is known. Close is always offered.
			linksBar.addItem(wsAcceptMessage, getEventUrl("SelectSearchIn"));
		}
		//create the text link for the Close operation
		linksBar.addItem(wsCloseMessage, "javascript:window.close()");
		
		// Runs after the links are added, so they are in place when the base page starts.
		super.onStartPage(request,response);
	}
}
