/*
 * Navigates web content from object store to site to the site's folders, showing only folders and
 * no tree. The chosen site's ID and label are kept in fields and copied into a shared authoring
 * state, so initialize can restore them on a later load. onStartPage picks the view from this
 * state. It uses the base browse when no store is set, the sorted site list when no site is
 * chosen, and the site's folder list while isSiteSelected is false. Event handlers update the site
 * fields, authoring state and navigation path. The root folder type given to the constructor
 * decides which folder of a site becomes the starting folder.
 */
package com.fentanix.wcm.apps.server.ui.nav.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.ui.wizard.webcontent.WebContentEntryDesigner;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WebContentSiteNavigation extends BrowseNavigation {

	/**
	 * Root folder types: 0 is the site folder and 2 the site definition folder; getRootFolderId
	 * and getRootFolderLabel treat 1 and any other value as the resources folder.
	 */
	public final static int ROOT_FOLDER_TYPE_SITE = 0;
	public final static int ROOT_FOLDER_TYPE_RESOURCE = 1;
	public final static int ROOT_FOLDER_TYPE_SITEDEFINITION = 2;
	private static final WcmString wsSites = new WcmString( "server.WebContentSiteNavigation.sites", "Sites" );
	private static final WcmString wsSiteFolders = new WcmString( "server.WebContentSiteNavigation.siteFolders", "Site Folders" );
	private static final String moduleName = "WebContentSiteNavigation";
	/**
	 * Keys under which the site ID and label are stored in the authoring state; every handler that
	 * changes the site writes both keys together.
	 */
	public static final String siteIdKey = "SiteIdKey";
	public static final String siteLabelKey = "siteLabelKey";

	/*** Variables **/
	private WcmAuthoringDataProvider adp;
	private WebContentDataProvider wcdp;
	/**
	 * Assigned by the field initializer, before the constructor body runs; configPath adds the
	 * breadcrumb anchors to it.
	 */
	private PathView pathView = getPathView();
	/**
	 * Loaded by getSiteXML and cached as a module property of the authoring data provider, one
	 * entry per object store.
	 */
	private Document sitesXML = null;
	private String siteId;
	private String siteLabel;
	private int rootFoldertype;
	/**
	 * Disables the root and object store breadcrumb anchors.
	 */
	private boolean siteLockDown = false;
	/**
	 * Disables the root, object store and site breadcrumb anchors.
	 */
	private boolean selectedFolderLockDown = false;
	private WcmAuthoringState authorState;

	/*** Constructor **/
	public WebContentSiteNavigation( int type ) {
		rootFoldertype = type;
	}

	/**
	 * Initialization
	 */
	public void initialize() throws Exception {
		// The authoring provider must be set before WcmAuthoringState.getInstance below, which is
		// built from it.
		adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
		wcdp = (WebContentDataProvider)queryDataProvider( WebContentDataProvider.TYPE );
		super.initialize();
		authorState = WcmAuthoringState.getInstance( adp );
		// Restores the site chosen earlier; null means no site has been chosen yet.
		siteId = (String)authorState.getValue( siteIdKey );
		siteLabel = (String)authorState.getValue( siteLabelKey );
		bShowOnlyFolders = true;
		isWebNavigation = true;
		setRenderTreeModule( false );
	}

	/**
	 * Override method onStartPage
	 */
	public void onStartPage( HttpServletRequest request, HttpServletResponse response) throws Exception {
		//--------------------------------------------------------------------
		// If no object store is selected, then call superclass method
		// Otherwise check if site been selected, if not show sites information
		// Otherwise show site folder information
		//--------------------------------------------------------------------
		if( state.objectStoreName == null || state.objectStoreName.equals("") ) {
			super.onStartPage( request, response );
		}
		else if( siteId == null ) {
			// Uses the cached site list when one exists, since refresh is false.
			getSiteXML( state.objectStoreName, false );
			setXSLParameter( "selectedObjects", "wcm:site" );
			setTitle( wsSites );
			setXML( sitesXML );
			this.configToolBar();
			this.configPath();
			setPathLabel();
		}
		else if( !this.isSiteSelected() ) {
			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
			WcmObjectStorePrefs osp = config.getObjectStorePrefs( state.objectStoreName );
			String sFolderNameProperty = osp.getFolderNameProperty();
			setFolderNameProperty( sFolderNameProperty );
			setXSLParameter( "selectedObjects", "wcm:folder" );
			setTitle( wsSiteFolders );
			// Shows the folders of the current site; the folder name property comes from the
			// object store preferences set just above.
			setXML( wcdp.getSiteFoldersXML( state.objectStoreName, siteId, null, false ) );
			this.configToolBar();
			this.configPath();
			setPathLabel();
		}
		else {
			super.onStartPage( request, response );
		}
	}

	/**
	 * Get Sites XML
	 */
	private void getSiteXML( String objectStoreName, boolean refresh ) throws Exception {
		// Example: store "OS1" gives the key "WebContentSiteNavigationOS1". With refresh true the
		// cache is bypassed and the new result replaces it.
		String key = moduleName + objectStoreName;
		sitesXML = (Document)adp.getModuleProperty( key );
		if( sitesXML == null || refresh ) {
			try {
				sitesXML = wcdp.getSitesXML( objectStoreName, refresh );
				WcmXMLSorter xmlSorter = new WcmXMLSorter();
				// Sites are sorted by their DocumentTitle property before being cached.
				xmlSorter.setKeyProperty( "DocumentTitle" );
				xmlSorter.sortXML( sitesXML );
			}
			catch( Exception e ) {
				// If loading or sorting fails, an empty objectset with count 0 is used, and the
				// cache then holds it until a refresh reloads the list.
				final String sXML = 
					"<?xml version='1.0'?>\n" +
					"<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
					"<objectset><count>0</count></objectset>\n" +
					"</response>\n";
				sitesXML = WcmXMLUtil.getDocumentFromString( sXML );
			}
			adp.setModuleProperty( key, sitesXML );
		}
	}

	/**
	 * Create Toolbar
	 */
	protected void configToolBar() throws Exception {
		addGetInfoLink();
		addShowContentLink();
	}

	/**
	 * Create path
	 */
	protected void configPath() throws Exception {
		// Object stores link
		String sFormName = this.getFormName();
		// The breadcrumb is built in order: object stores root, object store, site, then path
		// folders. Each anchor submits the form with its own event name.
		WcmAnchor rootAnchor = new WcmAnchor( getFormSubmitUrl( sFormName, "SelectRoot", null ),
			objectStoresLabel.getResource( locale ) );
		rootAnchor.setDisabled( siteLockDown | selectedFolderLockDown );
		pathView.addAnchor( rootAnchor );
		if( state.objectStoreName != null && !state.objectStoreName.equals("") ) {
			// Object store name
			WcmAnchor objectStoreAnchor = new WcmAnchor( getFormSubmitUrl( sFormName, "SelectObjectStore",
				"objectStoreName=" + WcmEncodingUtil.encodeLabel( state.objectStoreName ) ), state.objectStoreName );
			objectStoreAnchor.setDisabled( siteLockDown | selectedFolderLockDown );
			pathView.addAnchor( objectStoreAnchor );

			if( siteId != null ) {
				// Site name
				WcmAnchor siteAnchor = new WcmAnchor( getFormSubmitUrl( sFormName, "SelectSite",
					"id=" + siteId + "&" + "label" + "=" + WcmEncodingUtil.encodeLabel( siteLabel ) ),
					siteLabel );
				siteAnchor.setDisabled( selectedFolderLockDown );
				pathView.addAnchor( siteAnchor );
			}

			// Folder anchors are added only when the selection is not the site's root folder.
			// Object store entries and the root folder entry are left out of the loop.
			if( state.selectedID != null && !state.selectedID.equals("") ) {
				String rootFolderId = this.getRootFolderId();
				if( !state.selectedID.equals( rootFolderId) ) {
					WcmNavigationPath path = state.getCurrentPath();
					for( int i = 0; i < path.size(); i++ ) {
						WcmPathEntry pathEntry = (WcmPathEntry)path.get( i );
						// skip object store entries and the root folder
						if( pathEntry.objectType != BaseObject.TYPE_OBJECT_STORE && !pathEntry.id.equals( rootFolderId) ) {
							WcmAnchor folderAnchor = new WcmAnchor( getFormSubmitUrl( sFormName, "SelectFolder",
								"id=" + pathEntry.id + "&" + "label" + "=" + WcmEncodingUtil.encodeLabel( pathEntry.label ) ),
								pathEntry.label );
							pathView.addAnchor( folderAnchor );
						}
					}
				}
			}
		}
	}

	/**
	 * Event: select site
	 */
	public void onSelectSite( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// siteId and siteLabel must be set before getRootFolderId and getRootFolderLabel run,
		// because both look up folders for this site and the site-definition root takes its label.
		siteId = request.getParameter( "id" );
		siteLabel = WcmEncodingUtil.decodeLabel( request.getParameter( "label" ) );
		state.selectedID = this.getRootFolderId();
		state.selectedLabel = this.getRootFolderLabel();
		state.objType = BaseObject.TYPE_FOLDER;
		authorState.setValue( siteIdKey, siteId );
		authorState.setValue( siteLabelKey, siteLabel );

		// The path is reset to a single object store entry; the site's root folder is set as the
		// selection but not added to the path.
		WcmNavigationPath path = state.getCurrentPath();
		// clear the path
		path.clear();
		path.updatePath( state.objectStoreName,
			null,
			null,
			BaseObject.TYPE_OBJECT_STORE,
			state.objectStoreName,
			false, state.objectStoreName, state.mimeType );
	}

	/**
	 * Event: select folder
	 */
	public void onSelectFolder( HttpServletRequest request, HttpServletResponse response )
		throws Exception {
		// The object type is kept from the current state, not read from the request.
		state.selectedID = request.getParameter( "id" );
		state.selectedLabel = WcmEncodingUtil.decodeLabel( request.getParameter( "label" ) );
		WcmNavigationPath path = state.getCurrentPath();
		path.updatePath(state.objectStoreName, state.selectedID,
			null, state.objType, state.selectedLabel,
			false, state.objectStoreName,
			state.mimeType );
	}

	/**
	 * Event: select
	 */
	public void onSelect( HttpServletRequest request, HttpServletResponse response )
		throws Exception {
		state.selectedID = null;
		state.selectedLabel = null;
		String sObjectType = request.getParameter( "objectType" );
		// The objectType parameter must be present; "objectstore" and "site" are matched without
		// regard to case.
		if( sObjectType.equalsIgnoreCase( "objectstore" ) ) {
			super.onSelect( request, response );
			// Leaving for an object store clears the site both here and in the authoring state, so
			// the next page shows the site list.
			siteLabel = null;
			siteId = null;
			authorState.setValue( siteIdKey, siteId );
			authorState.setValue( siteLabelKey, siteLabel );
		}
		else if( sObjectType.equalsIgnoreCase( "site" ) ) 
		{
			// Same selection of the site root as onSelectSite, but the navigation path is left as
			// it is.
			siteId = request.getParameter( "id" );
			siteLabel = WcmEncodingUtil.decodeLabel( request.getParameter( "label" ) );
			state.selectedID = this.getRootFolderId();
			state.selectedLabel = this.getRootFolderLabel();
			state.objType = BaseObject.TYPE_FOLDER;
			authorState.setValue( siteIdKey, siteId );
			authorState.setValue( siteLabelKey, siteLabel );
		}
		else {
			super.onSelect( request, response );
		}
	}

	/**
	 * Event: Select Root
	 */
	public void onSelectRoot( HttpServletRequest request, HttpServletResponse response )
		throws Exception {
		state.selectedID = null;
		state.selectedLabel = null;
		siteLabel = null;
		siteId = null;
		// The site is cleared before delegating, so the base handler runs with no site set.
		authorState.setValue( siteIdKey, null );
		authorState.setValue( siteLabelKey, null );
		super.onSelectRoot( request, response );
	}

	/**
	 * Event: select object store
	 */
	public void onSelectObjectStore( HttpServletRequest request, HttpServletResponse response )
		throws Exception {
		String objectStoreName = WcmEncodingUtil.decodeLabel( request.getParameter( "objectStoreName" ) );
		// The site list is reloaded from the provider only when no site was selected before this
		// event.
		if( siteId == null ) {
			getSiteXML( objectStoreName, true );
		}
		state.selectedID = null;
		state.selectedLabel = null;
		siteLabel = null;
		siteId = null;
		authorState.setValue( siteIdKey, null );
		authorState.setValue( siteLabelKey, null );
		// The site is cleared before the store is selected, so the following page start shows that
		// store's site list.
		this.selectObjectStore( objectStoreName );
	}
   	/**
   	 * Check if site has been selected
   	 */
   	public boolean isSiteSelected() {	
		// Delegates to the entry designer with the provider, the navigation state and the current
		// site ID.
		return WebContentEntryDesigner.isSiteFolderSelected( wcdp, state, siteId );
	}

	public String getSiteId() {
		return( siteId );
	}

	/**
	 * Get Site Name
	 */
	public String getSiteName() {	
		return siteLabel;
	}

	/**
	 * Get Root Folder ID
	 */
	private String getRootFolderId() throws Exception {
		String folderId = null;
		// Example: with type 0 the site folder ID is looked up, with 2 the site definition folder
		// ID, and with 1 or any other value the resources folder ID.
		switch( rootFoldertype ) {
			case ROOT_FOLDER_TYPE_SITE:
				folderId = wcdp.getSiteFolderID( state.objectStoreName, siteId );
				break;
			case ROOT_FOLDER_TYPE_SITEDEFINITION:
				folderId = wcdp.getSiteDefinitionFolderID( state.objectStoreName, siteId  );
				break;
			default:
				// resource folder and any other type
				folderId = wcdp.getResourcesFolderID( state.objectStoreName, siteId );
				break;
		}
		return folderId;
	}

	/**
	 * Get Root Folder Label
	 */
	private String getRootFolderLabel() throws Exception {
		String folderLabel = null;
		switch( rootFoldertype ) {
			case ROOT_FOLDER_TYPE_SITE:
				folderLabel = wcdp.getSiteFolderName( state.objectStoreName, siteId );
				break;
			case  ROOT_FOLDER_TYPE_SITEDEFINITION:
				// The site definition root takes the site label instead of looking up a folder
				// name.
				folderLabel = siteLabel;
				break;
			default:
				// resource folder and any other type
				folderLabel = wcdp.getResourcesFolderName( state.objectStoreName, siteId );
				break;
		}
		return folderLabel;
	}

	/**
	 * Set Site to be viewed Lock Down
	 */
   	public void setLockSite( boolean yes ) {
   		// Read by configPath when it disables breadcrumb anchors.
   		siteLockDown = yes;
   	}

	/**
	 * Set Selected Folder Lock Down
	 */
   	public void setLockSelectedFolder( boolean yes ) {
   		// Read by configPath; it disables the site anchor as well as the root and object store
   		// anchors.
   		selectedFolderLockDown = yes;
   	}
}
