/*
 * Lets the user browse the records file plans of an object store, pick a folder and return that
 * choice to the caller. initialize gets the authoring, navigation and records data providers and
 * seeds the shared navigation state with the object store. It also keeps the return URL and a flag
 * that disables the object-store anchor as authoring-provider module properties, so they survive
 * later requests; cleanup clears them. The inner BrowseModule lists folders. onStartPage offers
 * Accept only for a real selection. onAccept either sends the selection to an integrating window
 * or appends it to the return URL and redirects through onClose.
 */
package com.fentanix.wcm.apps.server.ui.operation.records;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.SelectableBrowseNavigation;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class BrowseFilePlanOperation extends WcmWorkplaceLayoutModule
{
    /**
     * Shown only when a selection other than the classification scheme root exists; see
     * onStartPage.
     */
    private final static WcmString wsAccept = new WcmString( "server.BrowseFilePlanOperation.accept",
            "To proceed with changes, click {0}Accept{1}" );

    private final static WcmString wsClose = new WcmString( "server.BrowseFilePlanOperation.close",
            "To exit without changes, click {0}Close{1}" );

    private static final String FORM_NAME = "BrowseFilePlanOperationForm";
    private WcmController controller;

    protected WcmAuthoringDataProvider adp;
    protected WcmNavigationDataProvider ndp;
    protected RecordsManageDataProvider rdp;
    /**
     * Shared navigation state from the records provider, whose selected id, label and object store
     * are read by the accept logic.
     */
    protected WcmNavigationState navState;
    protected WcmWorkplaceConfig config;
    protected WcmTextLinksBar linksBar;

    protected BrowseModule uiModule;
    protected String objectStoreName;
    protected String returnUrl;
    protected WcmTextLinksBar linkText = new WcmTextLinksBar();    
    
    private PrefsLabel filePlansLabel;

    public void initialize() throws Exception
    {
        this.controller = getController();
        this.adp = (WcmAuthoringDataProvider) queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
        this.ndp = (WcmNavigationDataProvider) queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider" );
        this.rdp = (RecordsManageDataProvider) queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider" );
        
        // All three providers are needed: adp holds the module properties and rdp backs the
        // navigation state and browse module.
        if( ( this.ndp == null ) || ( this.adp == null ) || ( this.rdp == null ) )
            throw new WcmException( this.locale, "server.BrowseFilePlanOperation.NoDataProvider", "No data provider" );

        // Used by BrowseModule.getResults to recognise the file plans node by its label.
        this.filePlansLabel = LabelConfiguration.getConfiguredLabel( "FilePlans" );

        this.config = WcmWorkplaceConfig.getInstance( this.controller );
        this.navState = WcmNavigationState.getInstance( this.rdp );

        this.objectStoreName = WcmEncodingUtil.decodeLabel( this.controller.getPageParameter( "objectStoreName" ) );

        if( ( this.objectStoreName != null ) && ( this.objectStoreName.length() > 0 ) )
        {
            // the browse module reads this to disable the object store root anchor
            this.adp.setModuleProperty( "setObjectStoresDisable", "true", false );
        }

        // Only a non-null name overwrites the shared state, so an existing object store selection
        // is kept when the parameter is absent.
        if( this.objectStoreName != null )
        {
            this.navState.objectStoreName = this.objectStoreName;
        }

        this.uiModule = new BrowseModule();
        addModule( this.uiModule, "BrowseFilePlanModule" );

        this.returnUrl = this.controller.getPageParameter( "returnUrl" );

        // A local non-empty returnUrl parameter is stored for later requests; otherwise the value
        // stored earlier is reused, which may be null.
        if( ( this.returnUrl != null ) && ( this.returnUrl.length() > 0 ) && this.controller.isLocalTarget( this.returnUrl ) )
        {
            this.adp.setModuleProperty( "returnUrl", this.returnUrl, false );
        }
        else
        {
            this.returnUrl = (String) this.adp.getModuleProperty( "returnUrl" );
        }

        this.linksBar = new WcmTextLinksBar();
        addModule( this.linksBar, "LinksBar" );

        setMode( OPERATION_MODE );

        String filePlanLabel = LabelConfiguration.getConfiguredLabelResource( "FilePlan",
                this.locale );
        // The file plan label fills both placeholders.
        WcmString wsTitle = new WcmString( "server.BrowseFilePlanOperation.AddUsingTemplate", "{0} - Default {1}",
                filePlanLabel, filePlanLabel );

        setOperationTitle( wsTitle );

        super.initialize();
    }

    public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        super.onStartPage( request, response );

        WcmNavigationState state = WcmNavigationState.getInstance( this.rdp );

        // The classification scheme root is excluded, so Accept appears only after the user has
        // moved below it to a labelled folder.
        if( ( state.selectedID != null ) && ( state.selectedID.length() > 0 )
                && !state.selectedID.equalsIgnoreCase( this.uiModule.getClassificationSchememRootId() )
                && ( state.selectedLabel != null ) && ( state.selectedLabel.length() > 0 ) )
        {
            this.linksBar.addItem( wsAccept, getEventUrl( "Accept" ) );
        }

        // Added after Accept, so Close is always the last link.
        this.linksBar.addItem( wsClose, getEventUrl( "Close" ) );
    }

    public void onAccept( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        WcmNavigationState state = WcmNavigationState.getInstance( this.rdp );

        // The selection is appended only when an id, a label and a return URL are all present;
        // otherwise returnUrl stays as it was.
        if( ( state.selectedID != null ) && ( state.selectedID.length() > 0 ) && ( state.selectedLabel != null )
                && ( state.selectedLabel.length() > 0 ) && ( this.returnUrl != null ) )
        {
            // Return selected object
            if( this.returnUrl.indexOf( "?" ) > 0 )
                this.returnUrl = this.returnUrl + "&";
            else
                this.returnUrl = this.returnUrl + "?";

            // The object store name and label go through encodeLabel, but the id is appended as it
            // is.
            this.returnUrl = this.returnUrl + "id" + "=" + state.selectedID
                    + "&" + "objectStoreName" + "="
                    + WcmEncodingUtil.encodeLabel( state.objectStoreName ) + "&" + "label" + "="
                    + WcmEncodingUtil.encodeLabel( state.selectedLabel );
        }

        // An integrating window receives the selection as response parameters instead of through
        // the URL.
        if( IntegrationUtil.isWebBasedWindow( this.controller ) )
        {
            Map parameters = new HashMap();

            parameters.put( "objectStoreName", state.objectStoreName );
            parameters.put( "id", state.selectedID );
            parameters.put( "label", state.selectedLabel );

            // Thick-client windows also get finalResponse, and onClose sets the same flag.
            if( IntegrationUtil.isThickClientWindow( this.controller ) )
                parameters.put( "finalResponse", "true" );

            ResponseCall responseCall = IntegrationUtil.createResponseCall( this.controller, parameters );
            IntegrationUtil.sendResponse( this.controller, responseCall );
        }
        else
        {
            // In a plain browser window onClose redirects to returnUrl, which now includes the
            // selection parameters.
            onClose( request, response );
        }
    }

    public void onClose( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        if( IntegrationUtil.isWebBasedWindow( this.controller ) )
        {
            // The response sent here carries no selection, so the caller sees a close without a
            // result.
            Map parameters = new HashMap();

            if( IntegrationUtil.isThickClientWindow( this.controller ) )
                parameters.put( "finalResponse", "true" );

            ResponseCall responseCall = IntegrationUtil.createResponseCall( this.controller, parameters );
            IntegrationUtil.sendResponse( this.controller, responseCall );
        }
        else
            this.controller.sendRedirect( this.returnUrl );
    }

    public class BrowseModule extends SelectableBrowseNavigation
    {
        /**
         * The title has one placeholder, filled with the configured file plans label in
         * onStartPage.
         */
        private final WcmString wsTitle = new WcmString( this.locale,
                "server.BrowseFilePlanOperation.browseModule.fileplan", "{0}:" );

        private final WcmString wsEmptyMessage = new WcmString( this.locale,
                "server.BrowseFilePlanOperation.browseModule.emptyMessage",
                "{0} preferences for records management have not been defined. "
                        + "Please set the applicable records management preferences first " +
                        "before trying to set the site default file plan.", LabelConfiguration.getConfiguredLabelResource( "ObjectStore", this.locale ) );

        public BrowseModule() throws Exception
        {
        }

        public void initialize() throws Exception
        {

            // The records provider must be set as the navigation provider before super.initialize,
            // which builds the browse tree from it.
            this.rdp = (RecordsManageDataProvider)
                 queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");

            if (this.rdp == null) {
               throw new WcmException(this.locale, "server.SelectableBrowseNavigation.NoDataProvider", "No data provider");
            }

            WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(this.getController());
            // The site's file plan object store map is handed to the provider before browsing
            // starts.
            this.rdp.setFilePlanObjectStores(config.getSitePrefs().getFilePlanObjectStoreMap());

            this.setNavigationDataProvider( this.rdp );
            super.initialize();
        }

        public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
        {
            setShowOnlyFolders( true );

        	// If an object store is known and nothing is selected yet, the view first opens on
        	// that store, before the base class handles the page.
        	if( ( state.objectStoreName != null ) && ( state.objectStoreName.length() > 0 )
                    && ( ( state.selectedID == null ) || ( state.selectedID.length() == 0 ) ) )
            {
                selectObjectStore( state.objectStoreName );

                setRoot( state.objectStoreName, null, 2, null );
            }

        	super.onStartPage( request, response );

            String filePlansLabel = LabelConfiguration.getConfiguredLabelResource( "FilePlans",
                    this.locale );
            // The title and XSL parameters are set after super.onStartPage.
            setTitle( wsTitle.toString( this.locale, filePlansLabel ) );

            setXSLParameter( "showCheckboxColumn", false );

            String disable = (String) adp.getModuleProperty( "setObjectStoresDisable" );

            PathView path = getPathView();

            // The empty message is switched on only for paths of at most two anchors.
            if( ( path != null ) && ( path.getLength() <= 2 ) )
            {
                // the empty message is shown only near the top of the path
            	setXSLParameter( "showNoItemMessage", true );
                setXSLParameter( "wsNoItemsMessage", this.wsEmptyMessage.toString( this.locale ) );
            }

            // Applies the flag set in the outer initialize when the object store came from the
            // page parameter, so the user cannot leave that store through the path.
            if(( disable != null ) && disable.equalsIgnoreCase( "true" ) && ( path != null ) && path.getLength()>0 )
            {
            	  // disable the root (object store) anchor
            	  WcmAnchor anchorRoot = path.getAnchor( 0 );
                
            	  if( anchorRoot != null )  anchorRoot.setDisabled( true );
            }
        }
        
        protected Document getResults( String[] props, boolean getFoldersOnly ) throws Exception
        {
            // Only the node whose label equals the formatted file plans label lists children: the
            // top folders and searches of the current object store, with classificationScheme set.
            // Every other node yields an empty document.
            if( state.selectedLabel.equalsIgnoreCase( wsFilePlan.toString( this.locale,
                    BrowseFilePlanOperation.this.filePlansLabel.getResource( this.locale ) ) ) )
            {
                this.classificationScheme = true;

                return rdp.getTopFoldersSearchesDoc( state.objectStoreName, props, false );
            }
            else
            {
                return rdp.getEmptyXMLDoc();
            }
        }

        /**
         * The outer onStartPage compares the selected id against this value, case-insensitively,
         * to keep Accept hidden while the root is selected.
         */
        public String getClassificationSchememRootId() throws Exception
        {
            // fixed id of the classification scheme root
            return "{12345678-1234-5678-1234-1234567890A1}";
        }

    }

    public String getFormName()
    {
        return FORM_NAME;
    }
    
    public void cleanup() throws Exception
    {
        // Re-queries the provider in case initialize did not assign it, so the properties can
        // still be cleared.
        if ( adp == null) {
            adp = (WcmAuthoringDataProvider) queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
        }
        // Clearing both properties keeps the next use of the operation from inheriting an old
        // return URL or disable flag.
        this.adp.setModuleProperty( "returnUrl", null, false );
        this.adp.setModuleProperty( "setObjectStoresDisable", null, false );
    }



}
