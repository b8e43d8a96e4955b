/*
 * Lists the folder contents of a selected category, using a navigation data provider looked up in
 * initialize. It shows a checkbox column and no folder tree. The category query reads the object
 * store name and selected ID from the shared navigation state, which setRoot can preset before an
 * object store is selected. Selection, favorites and paging events are passed by reflection to the
 * parent module's handler of the same name. The form name and the last folder listing are kept as
 * window properties keyed by the module name.
 */
package com.fentanix.wcm.apps.server.ui.nav.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.info.webcontent.InfoPage;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.util.CategoryUtil;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SelectableCatBrowseNavigation extends BrowseNavigation {

	/**
	 * Set in initialize, which throws if the lookup returns null, so later methods use it without
	 * a null check.
	 */
	protected WcmNavigationDataProvider ndp;

	protected static final WcmString wsAddToSelection = 
		new WcmString("server.SelectableCatBrowseNavigation.addToSelection",
						"Add to Selection");

	
	/**
	 * Default name for the no-argument constructor; window property keys are built from getName(),
	 * so instances with the same name share the saved form name and browsing document.
	 */
	protected static final String MODULE_NAME= "SelectableCatBrowseNavigation";

	public SelectableCatBrowseNavigation(String name) throws Exception {
		setName(name);
	}

	public SelectableCatBrowseNavigation() throws Exception {
		this(MODULE_NAME);
	}

	/**
	 * initialize module
	 */
	public void initialize() throws Exception {
		super.initialize();
		//initialize Navigation Data Provider
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		if (ndp == null) {
			throw new WcmException(
				locale,
				"server.WCMSelectableBrowseNavigation.NoDataProvider",
				"No data provider" );
		}
		// The Init property records that the saved object store was already selected, so
		// selectObjectStore runs only when the state holds a non-empty store name and Init is
		// still unset.
		String init = (String) getModuleProperty( "Init" );
		if( state.objectStoreName != null && state.objectStoreName.length() > 0 && ( init == null || init.length() == 0 ) ) {
			// prevent this from being re-called the next time around:
			selectObjectStore(state.objectStoreName);
			setModuleProperty( "Init", "true" );
		}
		//disable the rendering of the folder tree
		setRenderTreeModule(false);
	}

	/**
	 * On Page Start
	 */
	public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception {
		super.onStartPage(request,response);
			// Clearing first means each page start shows only the anchors configureAnchors adds
			// now, not ones left from earlier requests.
			anchors.clear();
			configureAnchors();
			setXSLParameter("showCheckboxColumn", true);
	}

	/**
	 * Configure the Anchors
	 */
	protected void configureAnchors() throws Exception {
		addGetInfoLink();
	}

	/**
	 * Overwrite This so we can use the proper code to render and handle be actions
	 */
	public void addGetInfoLink() throws Exception {
		
		//if we have a formName, build the get-info link here so that it will work well with the custom Add toolbar

		String formName = this.getFormName();
		
		// With a form name, the link targets the controller's GetInfo event; with none, the base
		// class builds the link instead.
		if(formName != null && formName.length() > 0) {
			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
			WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration( config, ds, getController() );
			// No anchor is added when the workplace action configuration disallows the info link.
			if( helper.getInfoLinkRenderingAllowed() ) {
				// The return URL is URL-encoded and the object store name label-encoded, while the
				// selected ID and the object type string are inserted as they are.
				String sURL = getControllerEventUrl( "GetInfo",
					"returnUrl" + "=" + WcmEncodingUtil.encodeURL( getPageUrl( getBaseUrl() ) ) + "&" +
					"id" + "=" + state.selectedID + "&" +
					"objectType" + "=" + WcmParameter.getObjectTypeString( state.objType ) + "&" +
					"objectStoreName" + "=" + WcmEncodingUtil.encodeLabel( state.objectStoreName ) );
				anchors.addAnchor( sURL, WcmCommandString.GET_INFO,
					"images/action/GetInfo16.gif" );
			}
		}
		else {
			super.addGetInfoLink();
		}
	}

	protected Document getUnsortedResults( String folderpath, 
			String folderNameProp, String documentNameProp,String customobjectNameProp, String[] props, boolean getFoldersOnly ) throws Exception {
			Document results = null;
		// The statement is built from the current object store, the WCM property list and the
		// selected ID, then run by the navigation data provider with 2 as its second argument.
		String sqlStatement = CategoryUtil.prepareCatFolderContentSQLStatement(state.objectStoreName, InfoPage.WCM_PROPERTIES, state.selectedID );
			results = ndp.executeSearch( sqlStatement, 2 );
			return( results );
		}
	
	protected String getFolderPath(String objectStoreName) throws Exception 
	{
		WcmNavigationPath myPath = state.getCurrentPath(); 
		String fullpath = myPath.toString();
		// Example: path "OS1:a:b" with store "OS1" gives index 0, substring(4) gives "a:b", a
		// colon is prefixed to give ":a:b", and the result is "/a/b". If the store name is not
		// found, the whole path string is converted.
		int index = fullpath.indexOf(objectStoreName);
		// We want everything after the object store name.
		if( index >= 0 ){ 
	 		fullpath = fullpath.substring( index + objectStoreName.length() + 1 );
		}
		if( fullpath.length() == 0 || fullpath.charAt(0) != ':' )
		{
			fullpath = ':' + fullpath;
		}
		fullpath = fullpath.replace( ':','/');
		return fullpath;
	}

	
	 
	/** 
	 * set WCM path, including object store, and the start of the path
	 * since we want to preset this before we selectObjectStore, this is needed. 
	 */
	public void setRoot( String sObjectStoreName, String sObjectID, 
		int nObjectType, String sLabel  ) throws Exception 
	{

		// The path is rebuilt with three entries: the object store, a root entry labelled with
		// state.pathName, and the given object as the last entry. Only the last entry passes false
		// for the boolean argument.
		WcmNavigationPath path = state.getCurrentPath();
		// Assigned before the updatePath calls because all three read it.
		state.objectStoreName = sObjectStoreName;
		// clear the path
		path.clear();
		// set the root (object store)
		path.updatePath( state.objectStoreName,
							state.objectStoreName,
							null,
							BaseObject.TYPE_OBJECT_STORE,
							state.objectStoreName,
							true, null, null );
		// path root
		path.updatePath(  state.objectStoreName,
							null,
							null,
							nObjectType,
							state.pathName,
							true, null, null );
			  
		// and the last folder:
		path.updatePath(  state.objectStoreName,
							sObjectID,
							null,
							nObjectType,
							sLabel,
							false, null, null );

		// The selection mirrors the last path entry, so later queries use the object passed in
		// here.
		state.selectedID = sObjectID;
		state.objType = nObjectType;
		state.selectedLabel = sLabel;
	}	 
		


	public void onAddSelection(
		HttpServletRequest request, HttpServletResponse response )
		throws Exception {
		// When the lookup returns null the event does nothing; otherwise the parent handles it
		// with the same request and response.
		Method mMethod = WPRMUtil.getMethod(getParent(), "onAddSelection",
														new Class[] { HttpServletRequest.class, HttpServletResponse.class });
		if(mMethod != null)
		{										
			mMethod.invoke (getParent(),
							new Object[] { request, response} );
		}
	}

	public void onAddFavorites(
		HttpServletRequest request, HttpServletResponse response )
		throws Exception {
		// Same reflective forwarding as onAddSelection, for the favorites event.
		Method mMethod = WPRMUtil.getMethod(getParent(), "onAddFavorites",
														new Class[] { HttpServletRequest.class, HttpServletResponse.class });
		if(mMethod != null)
		{										
			mMethod.invoke (getParent(),
							new Object[] { request, response} );
		}
	}

	public void onRemoveFavorites(
		HttpServletRequest request, HttpServletResponse response )
		throws Exception {
		// Same reflective forwarding, for removing favorites.
		Method mMethod = WPRMUtil.getMethod(getParent(), "onRemoveFavorites",
														new Class[] { HttpServletRequest.class, HttpServletResponse.class });
		if(mMethod != null)
		{										
			mMethod.invoke (getParent(),
							new Object[] { request, response} );
		}
	}

	public void onChangePage(
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		//call pageable parent
		Method mMethod = WPRMUtil.getMethod(getParent(), "onChangePage",
														new Class[] { HttpServletRequest.class, HttpServletResponse.class });
		if(mMethod != null)
		{										
			mMethod.invoke (getParent(),
							new Object[] { request, response} );
		}
		// After paging, a redirect is sent only if a target URL can be built from the request and
		// the controller reports it as a local target.
		String targetUrl = WPRMUtil.constructTargetUrl( request );
		if( targetUrl != null && getController().isLocalTarget( targetUrl ) ) {
			response.sendRedirect( targetUrl );
		}
	}

	
	
	/**
	 * select object store
	 */
	public void selectObjectStore( String objectStoreName ) throws Exception {
		// Selects the store through the base class; initialize calls this once for a store
		// restored from state.
		super.selectObjectStore(objectStoreName);
	}

	
	  	/**
   	* Get the last saved browsing XML
   	*/
   	public Document getLastestBrowsingXML() throws Exception {   
   		// Reads the document that filterContent stored under the module name plus
   		// "LastBrowsingDOM".
   		return (Document)getWindowProperty( getName()+"LastBrowsingDOM" );
   	}
	/**
	 * Filter Content
	 */
	public Document filterContent( Document doc, int refType, WcmNavigationPath path ) throws Exception {
		WcmDocumentImpl foldersDom = new WcmDocumentImpl( doc );
		// The document is saved only if it contains at least one wcm:folder element, so a listing
		// with no folders keeps the previous saved one. The document is returned unchanged in both
		// cases.
		NodeList folders = foldersDom.getNodeList( "//wcm:folder" );
		// save the xml for next call:
		if( folders != null && folders.getLength() > 0 )
			setWindowProperty( getName()+"LastBrowsingDOM", doc, false );
		return doc;
	}

	
	public void setFormName( String formName ) throws Exception
	{
		// The form name goes both to the XSL stylesheet and to a window property, which
		// getFormName reads back for addGetInfoLink.
		this.setXSLParameter("formName", formName);
		this.setWindowProperty( getName()+"formname", formName, false );
	}
	
	public String getFormName(){
		String formname = null;
		// Any exception from the lookup is ignored, so callers get null, which addGetInfoLink
		// treats as no form name.
		try{
			formname = (String)this.getWindowProperty( getName()+"formname");
		}
		catch( Exception err )
		{
			// 		ignore
		}
		return formname;
	}
}
