/*
 * Drives an object-selection browser over records management file plans, built on BrowseNavigation
 * and a RecordsManageDataProvider. initialize must run first, since it sets up the provider,
 * config and file plan label that later calls read. setRoot rebuilds the navigation path as object
 * store, then the file plan root, then the folder hierarchy, and records the selection in the
 * shared state. getResults lists either the file plan's top level or a folder's contents, chosen
 * by comparing the selected label with the localized file plan label. Page events are forwarded by
 * reflection to the parent module, and the form name and last folder listing are kept as window
 * properties keyed by the module name.
 */
package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.rm.api.exception.RMException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.apps.server.ui.info.records.RMInfoPage;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * BrowseNavigation used by object selection browsers over records
 * management file plans.
 * 
 */
public class SelectableBrowseNavigation extends BrowseNavigation {

    protected static final WcmString wsAddToSelection = new WcmString( "server.SelectableBrowseNavigation.addToSelection", "Add to Selection");  
    /**
     * A "{0}" pattern filled with the configured file plan label; the formatted text is the
     * localized file plan label that selectedLabel is compared against throughout.
     */
    protected static final WcmString wsFilePlan = new WcmString("server.SelectableBrowseNavigation.filePlan", "{0}"); 
    protected static final String MODULE_NAME = "SelectableBrowseNavigation";
    
    /**
     * ID given to the file plan root path entry and to the selection when no folder is chosen;
     * addGetInfoLink adds no link when this ID is selected.
     */
    protected static final String CLASSIFICAITON_SCHEME_ROOT_OBJECT_ID = "{12345678-1234-5678-1234-1234567890A1}"; 
    /**
     * Class ID carried by the file plan root path entry built in retrieveFilePlan.
     */
    protected static final String CLASSIFICAITON_SCHEME_ROOT_CLASS_ID = "{12345678-1234-5678-1234-1234567890A2}";
    
    /**
     * Assigned in initialize, which throws if it cannot be found, so later methods may use it
     * without a null check.
     */
    protected RecordsManageDataProvider rdp;

    /**
     * Set to true when getResults lists the file plan root level.
     */
    protected boolean classificationScheme = false;

    /**
     * Numeric text when non-empty, because getResults passes it to Integer.parseInt.
     */
    protected String entityType;
    
    protected String startingFolderId;
    
    protected boolean constrainSubFolderBrowsing;
    /**
     * Assigned in initialize; getResults reads object store preferences from its site prefs.
     */
    WcmWorkplaceConfig config;
    /**
     * Assigned in initialize; every file plan label comparison depends on it, so those methods
     * need initialize to have run.
     */
    private PrefsLabel filePlansLabel; 
    
    public SelectableBrowseNavigation( String name )
        throws Exception
    {
        setName( name );
    }

    public SelectableBrowseNavigation()
        throws Exception
    {
        this( MODULE_NAME );
    }

    public void initialize()
        throws Exception
    {
        super.initialize();

        // The provider is looked up by its class name; a null result stops initialization with a
        // WcmException.
        rdp = (RecordsManageDataProvider) queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider" );
        if (rdp == null) {
            throw new WcmException( locale, "server.SelectableBrowseNavigation.NoDataProvider", "No data provider");
        }
        filePlansLabel = LabelConfiguration.getConfiguredLabel("FilePlans");
        config = WcmWorkplaceConfig.getInstance(getController());
        // Hands the site's file plan object store map to the provider, then registers it as the
        // navigation data provider.
        rdp.setFilePlanObjectStores(config.getSitePrefs().getFilePlanObjectStoreMap());
        setNavigationDataProvider( rdp );
        setRenderTreeModule(false);
    }
    

    
    /**
     * Selects the object store if no root has been set yet, configures the
     * anchors and determines whether the GetInfo link may be rendered.
     * Errors are given a return URL that closes the window.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        try {
            // Runs first so that state holds this request's object store and selection before the
            // checks below.
            super.onStartPage( request, response );
            //must check this to see if the root has been set or not.
            if ( state.objectStoreName != null 
                 && state.objectStoreName.length() > 0 
                 && (state.selectedID == null || state.selectedID.length() == 0) ) {
                // A known object store with no selected ID means no root is set yet, so selecting
                // the store supplies one.
                selectObjectStore( state.objectStoreName );
            }

            // Anchors are rebuilt on every request so links from an earlier selection do not stay
            // on the page.
            anchors.clear();
            configureAnchors();

            //Add Checkbox column is always displayed
            setXSLParameter("showCheckboxColumn", true);
              
            //Check to see if we actually want to allow GetInfo link to be rendered
            Boolean showInfoLink = (Boolean) getModuleProperty("showInfoLink");

            // Computed once and cached as a module property. Because configureAnchors runs above,
            // addGetInfoLink reads the cached value from the next request on.
            if (showInfoLink == null) {
                WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
                WcmDataStore ds = getDataStore();

                WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config,ds,getController());
                boolean showGetInfo = helper.getInfoLinkRenderingAllowed();
                showInfoLink = new Boolean(showGetInfo);            
                setModuleProperty("showInfoLink", showInfoLink);
            }
        } catch ( RMException re ) {
            // Carries the RMException's localized message as the {0} argument, and sends the user
            // to a close-window page.
            WcmException we = new WcmException(locale, "server.SelectableBrowseNavigation.Dummy", "{0}",re.getLocalizedMessage());
            we.setReturnUrl(getBasePath() + "/WcmCloseWindow.jsp");
            throw we;
        } catch ( WcmException ee ) {
            // Keeps the original message and adds the same close-window return URL.
            ee.setReturnUrl(getBasePath() + "/WcmCloseWindow.jsp");
            throw ee;
        } catch ( Exception e ) {
            throw e;
        }
    }

    /**
     * The hook that fills the anchors after onStartPage clears them; here it adds only the GetInfo
     * link.
     */
    protected void configureAnchors() throws Exception {
        
        addGetInfoLink();
        
    }
    /**
     * Decides in order: the file plan root gets nothing; with no form name the parent's link is
     * used; at the file plan label, or with a null label, only a separator line is shown;
     * otherwise a GetInfo link is added if showInfoLink is true.
     */
    public void addGetInfoLink() throws Exception {
        //Checking the form name of last load Records module.
        String formName = getFormName();
     
        // no GetInfo link for the file plan root
        if (state.selectedID != null && state.selectedID.equalsIgnoreCase(CLASSIFICAITON_SCHEME_ROOT_OBJECT_ID))  {
            return;
        }
        // The form name comes from the window property written by setFormName; null or empty hands
        // the decision to the parent class.
        if (formName != null && formName.length() > 0)
        {
            // Case-insensitive match against the localized file plan label. A null selectedLabel
            // fails the first test and falls through to the separator line.
            if (state.selectedLabel != null && !state.selectedLabel.equalsIgnoreCase(wsFilePlan.toString(locale,filePlansLabel.getResource(locale))))
            {
                Boolean showInfoLink = (Boolean) getModuleProperty("showInfoLink");
                if (showInfoLink != null && showInfoLink.booleanValue()) {
                    // Builds the GetInfo event query as returnUrl (the encoded current page URL),
                    // id, objectType, mimeType, hideButtons=true and objectStoreName (encoded as a
                    // label), all taken from the current state.
                    String sURL = getControllerEventUrl(
                            "GetInfo", new StringBuffer()
                            .append("returnUrl")
                            .append("=")
                            .append(WcmEncodingUtil.encodeURL(getPageUrl(getBaseUrl())))
                            .append("&")
                            .append("id")
                            .append("=")
                            .append(state.selectedID)
                            .append ("&")
                            .append("objectType")
                            .append("=")
                            .append(
                                WcmParameter
                                .getObjectTypeString(state.objType))
                                .append ("&")
                                .append("mimeType")
                                .append("=")
                                .append(state.mimeType)
                                .append ("&")
                                .append("hideButtons")
                                .append( "=true&")  
                                .append("objectStoreName")
                                .append("=")
                                .append( WcmEncodingUtil.encodeLabel (state.objectStoreName))
                                .toString());

                    anchors.addAnchor(
                            sURL,
                            WcmCommandString.GET_INFO,
                    "images/action/GetInfo16.gif");
                }
            }
            else {
                // At the file plan level only a separator line is drawn, with no GetInfo anchor.
                anchors.setShowLine(true);
            }
        }
        else
            super.addGetInfoLink();
    }

    protected Document getResults( String[] props, boolean getFoldersOnly )
        throws Exception
    {
        Document results = null;   
        
        // selectedLabel must be non-null here. Matching the file plan label means the root level,
        // so top folders and searches are listed.
        if (state.selectedLabel.equalsIgnoreCase(wsFilePlan.toString(locale,filePlansLabel.getResource(locale)))) {
            classificationScheme = true;
            results = rdp.getTopFoldersSearchesDoc(state.objectStoreName, props, false );
            // The entity type is passed to the XSL at root level only for base-type object stores.
            if ( rdp.isObjectStoreBaseType( state.objectStoreName ) ) {
                if ( entityType != null && entityType.length() > 0 ) {
                    setXSLParameter( "rmEntityType", entityType );
                }
            }
            setXSLParameter( "rmTitle", true );            
        } else {
        	// Fetches the RM property names for the selected object, which become the columns of
        	// the SQL query below.
        	String[] rmProperties  =  RMInfoPage.getRMProperties( getController(),state.objectStoreName, state.selectedID,adp);
        	 
        	WcmObjectStorePrefs objectStorePref = config.getSitePrefs().getObjectStorePrefs(state.objectStoreName);
    		// A store whose allowed RM containees setting equals 2 also gets the rmTitle
    		// parameter.
    		if (objectStorePref.getAllowedRMContainees() == 2) {
    			setXSLParameter( "rmTitle", true );            
    		}
    		 
            // Stays 0 when no entity type is set; otherwise the parsed number goes into the SQL
            // statement.
            int eType = 0;
            if ( entityType != null && entityType.length() > 0 ) {
                eType = Integer.parseInt( entityType );
                setXSLParameter( "rmEntityType", entityType );
            }
            String sqlStatement = WPRMUtil.prepareFolderContentSQLStatement( state.objectStoreName, 
            		 rmProperties, state.selectedID, eType );
            // Runs the folder-content query built from the store, properties, parent folder ID and
            // entity type.
            results = rdp.executeSearch( sqlStatement, 2 );
        }
        return results;
    }
    
    public void setRMEntityType( String entityType ) {
        this.entityType = entityType;
    }


    protected String getFolderPath(String objectStoreName, String classificationSchemeRootPath) throws Exception
    {
        WcmNavigationPath myPath = state.getCurrentPath();
        String fullpath = myPath.toString();
        
        // Cuts everything through the first occurrence of the store name and the one character
        // after it. For example, "OS1:Plan:A" with store "OS1" gives "Plan:A".
        int index = fullpath.indexOf(objectStoreName);
        if(index >=0)
        	fullpath = fullpath.substring(index + objectStoreName.length() +1);
        
        // When the root path is missing, text up to the end of the localized file plan label is
        // removed and the root path is put in front.
        if (fullpath.indexOf(classificationSchemeRootPath) < 0) {
            // the file plan label is locale dependent
			index = fullpath.indexOf(wsFilePlan.toString(locale,filePlansLabel.getResource(locale)));
			if(index >=0)
		       	fullpath = fullpath.substring(index + wsFilePlan.toString(locale,filePlansLabel.getResource(locale)).length());
        	fullpath = classificationSchemeRootPath + ":" + fullpath;
        } 
        
        // Guarantees the returned path begins with "/" after the colon replacement.
        if (!fullpath.startsWith(":"))
        {
            fullpath = ":" + fullpath;
        }
        // Colon separators become slashes. Example: with store "OS1" and root path "Plan", a
        // current path "OS1:Plan:A" becomes "Plan:A", then ":Plan:A", then "/Plan/A".
        return fullpath.replace(':', '/') ;
    }
    
    public void setRoot( String sObjectStoreName, String sObjectID, int nObjectType, String sLabel, boolean constrain )
        throws Exception
    {
        WcmNavigationPath path = state.getCurrentPath();
        state.objectStoreName = sObjectStoreName;

        // The path is rebuilt from scratch: the object store entry, then the file plan root entry,
        // then the folder chain.
        path.clear();
        path.updatePath( state.objectStoreName, state.objectStoreName, null, BaseObject.TYPE_OBJECT_STORE, state.objectStoreName, true, null, null );
        // retrieveFilePlan also sets the state to the root's ID, folder type and mime type. The
        // first two are overwritten below, but the root mime type stays.
        path.add( retrieveFilePlan(state.objectStoreName, constrain) ); 
        
        String classificationRoot = rdp.getClassificationSchemeRootPath(state.objectStoreName);
        // A null root path means no file plan exists, so any requested folder is dropped and the
        // root is selected.
        if (classificationRoot == null) {
        	//file plan does not yet exist
        	sObjectID = null;   	
        } else {
        	// Drops the first character so the result can be compared with folder names in the
        	// loop below.
        	classificationRoot = classificationRoot.substring(1);
        }

        if ( sObjectID != null ) {
            // Walks the hierarchy the provider returns for the target folder. When the caller
            // passed no label, the label is taken from the folder whose ID matches.
            List folderList = rdp.getFolderHierarchyAsArrayList( state.objectStoreName,sObjectID );
            for ( int i = 0; i < folderList.size(); i++ ) {
                Folder f = (Folder) folderList.get( i );
                if ( sLabel == null && f.getId().equalsIgnoreCase( sObjectID ) ) {
                    sLabel = f.getName();
                }
                // the classification scheme root itself is not added to the path
                if (!f.getName().equalsIgnoreCase(classificationRoot)) {
                    path.updatePath( state.objectStoreName, f.getId(), null, BaseObject.TYPE_FOLDER, f.getName(), constrain, null, null );
                }
            }
            // The requested folder becomes the selection, labelled with the given or derived
            // label.
            state.selectedID = sObjectID;
            state.objType = nObjectType;
            state.selectedLabel = sLabel;
        } else {
            
        	// With no folder, the selection is the file plan root under its localized label.
        	state.selectedID = CLASSIFICAITON_SCHEME_ROOT_OBJECT_ID;
            state.objType = nObjectType;
            state.selectedLabel = wsFilePlan.toString(locale,filePlansLabel.getResource(locale));
        }
    }
    
    
    /**
     * Builds the path entry for the file plan root and points the state at it as a side effect.
     */
    protected WcmPathEntry retrieveFilePlan(String objectStoreName, boolean constrain) throws Exception {
        state.selectedID = CLASSIFICAITON_SCHEME_ROOT_OBJECT_ID;
        state.objType = BaseObject.TYPE_FOLDER;
        state.mimeType = "application/x-filenet-rm-classificationschemeroot";
        
        return new WcmPathEntry( objectStoreName, CLASSIFICAITON_SCHEME_ROOT_OBJECT_ID,
                objectStoreName, BaseObject.TYPE_FOLDER,
                wsFilePlan.toString(locale,filePlansLabel.getResource(locale)), constrain, CLASSIFICAITON_SCHEME_ROOT_CLASS_ID, null );   
    }
    
    /**
     * Forwards the event to the parent module's onAddSelection, if it has one.
     *
     */
    public void onAddSelection( HttpServletRequest request, HttpServletResponse response ) throws Exception {
        // Looks for a matching handler on the parent; if none is found the event is ignored.
        // Exceptions thrown by the handler arrive wrapped in InvocationTargetException, as
        // Method.invoke does.
        Method method = WPRMUtil.getMethod( getParent(), "onAddSelection", 
            new Class[] { HttpServletRequest.class, HttpServletResponse.class } );
        if ( method != null ) {
            method.invoke( getParent(), new Object[] { request, response } );
        }
    }
    
    /**
     * Forwards the event to the parent module's onAddFavorites, if it has one.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void onAddFavorites( HttpServletRequest request, HttpServletResponse response ) throws Exception {
        // Same reflective forwarding as onAddSelection, for the favorites add event.
        Method method = WPRMUtil.getMethod( getParent(), "onAddFavorites", 
            new Class[] { HttpServletRequest.class, HttpServletResponse.class } );
        if ( method != null ) {
            method.invoke( getParent(), new Object[] { request, response } );
        }
    }
    
    //  Forwards the event to the parent module's onRemoveFavorites, if it has one.
    public void onRemoveFavorites( HttpServletRequest request, HttpServletResponse response ) throws Exception {
        // Same reflective forwarding, for the favorites remove event.
        Method method = WPRMUtil.getMethod( getParent(), "onRemoveFavorites", 
            new Class[] { HttpServletRequest.class, HttpServletResponse.class } );
        if ( method != null ) {
            method.invoke( getParent(), new Object[] { request, response } );
        }
    }
    
    public void onChangePage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Forwards to the parent first, then may redirect.
        Method method = WPRMUtil.getMethod(getParent(), "onChangePage",
                new Class[] { HttpServletRequest.class, HttpServletResponse.class });
        if (method != null) {
            method.invoke(getParent(), new Object[] { request, response });
        }
        
        String targetUrl = WPRMUtil.constructTargetUrl(request);
        
        // Redirects only when a target URL was built and the controller reports it as local.
        if (targetUrl != null && getController().isLocalTarget(targetUrl))
            response.sendRedirect(targetUrl); 

    }
    
    public void selectObjectStore( String objectStoreName )
            throws Exception {
        
        super.selectObjectStore( objectStoreName );
    }

    public Document getLastestBrowsingXML() throws Exception {
        // Reads the DOM that filterContent stored under the module name plus "LastBrowsingDOM".
        return (Document) getWindowProperty(new StringBuffer().append( getName() ).append("LastBrowsingDOM").toString());
    }

    
    public Document filterContent( Document doc, int filterType, WcmNavigationPath path )
            throws Exception {
        
        
        WcmDocumentImpl foldersDom = new WcmDocumentImpl( doc );
        NodeList foldersList = foldersDom.getNodeList("//wcm:folder");
        // The DOM is stored only when it holds at least one wcm:folder element, so a listing
        // without folders keeps the previous one. The document is returned unchanged.
        if (foldersList != null && foldersList.getLength() > 0) {
        setWindowProperty(new StringBuffer().append( getName() )
                    .append("LastBrowsingDOM").toString(), doc, false );
        }

        return doc;
    }
    
    /**
     * 
     * Method to set the form name.
     * 
     * @param formName
     * @throws Exception
     */
    public void setFormName(String formName) throws Exception {
        // Published both to the XSL and as a window property under the module name plus
        // "formname", which getFormName reads back.
        setXSLParameter("formName", formName);
        setWindowProperty(new StringBuffer().append( getName() ).append("formname").toString(), formName, false);
    }
    /**
     * @return The name of the Form Name where User landed.
     */
    public String getFormName() {
        String formName = null;
        // Any failure during the lookup leaves formName null, which makes addGetInfoLink defer to
        // the parent class.
        try {
            formName = (String) getWindowProperty(new StringBuffer().append( getName() ).append("formname").toString());
        } catch (Exception e) {
          // treated as no form name
        }
        return formName;
    }
 
}
