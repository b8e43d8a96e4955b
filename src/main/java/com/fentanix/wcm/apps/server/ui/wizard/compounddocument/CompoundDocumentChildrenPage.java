/*
 * Shows the children of the compound document selected in the authoring state, and lets the user
 * either commit or discard the changes made there. On a new-page request, initialize copies the
 * relationship list and the modified-item and new-item maps of the CompoundDocumentState into
 * temporary fields. onContinue moves those copies back into the live fields and then redirects or
 * closes the window. onCancel clears the copies and the cached XML and closes the window. The
 * inner ChildDocumentModule renders the children without a tree and offers an add-child action. It
 * switches itself and the shared state to read-only when the mode parameter equals READ_ONLY_MODE.
 */
package com.fentanix.wcm.apps.server.ui.wizard.compounddocument;

import com.fentanix.wcm.apps.server.presentation.ui.ContextMenu;
import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.compounddocument.ChildDocumentsInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;

public class CompoundDocumentChildrenPage extends WcmWorkplaceLayoutModule
{
	
	/**
	 * Value of the mode page parameter that makes the child list and the shared state read-only.
	 */
	public static final String READ_ONLY_MODE = "1";
	
    private static final WcmString wsOperationTitle = new WcmString( "server.CompoundDocumentChildrenPage.OperationTitle",
                                                             "Show Children" );

    private static final WcmString wsContinue = new WcmString( "server.CompoundDocumentChildrenPage.Continue",
                                                                "To continue, click {0}Continue{1}");
    
    private static final WcmString wsClose = new WcmString( "server.CompoundDocumentChildrenPage.Close",
    															"To close Show Children, click {0}Close{1}");    
    
    private static final String name = "CompoundDocumentChildrenPage";

 
    private WcmController controller;
    private CompoundDocumentState cdState;
    private ChildDocumentModule childDocumentModule;

    /**
     * Holds the Continue and Close links added in initialize.
     */
    private WcmTextLinksBar linkText = new WcmTextLinksBar();
    
    /**
     * Taken from the returnUrl page parameter; onContinue redirects to it only when
     * isSameServerUrl accepts it.
     */
    private String returnUrl;
    private String mode;
    
    public CompoundDocumentChildrenPage() throws Exception
    {
        setName( name );
    }

    public void initialize() throws Exception
    {
       
        controller = getController();
        
        mode = controller.getPageParameter( "mode" );
        
        WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");     
        WcmAuthoringState aState = WcmAuthoringState.getInstance( adp, controller );
        
        CompoundDocumentDataProvider cddp = (CompoundDocumentDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");     
        cdState = CompoundDocumentState.getInstance( cddp, aState.selectedID );
        
        // copy the CR List, Modified Item Map, and New Item Map into temporary working copies
        if ( controller.peekNewPageParameters() )
        {
        	// The copies are new collections, so edits on the temp list and maps leave the
        	// committed ones alone until Continue. A null or empty source yields an empty copy
        	// rather than null.
        	List tempList = new LinkedList();
            List crList = cdState.getCRList();
            if ( crList != null && crList.size() > 0 )
            {
            	tempList.addAll( crList );
            }
            cdState.setTempCRList( tempList );
            
            Map modifiedItemMap = cdState.getModifiedItemMap();
            // ListOrderedMap keeps entries in insertion order, so the copied maps iterate in the
            // same order as their sources.
            ListOrderedMap tempModifiedItemMap = new ListOrderedMap();
            if ( modifiedItemMap != null && modifiedItemMap .size() > 0 )
            {
            	tempModifiedItemMap.putAll( modifiedItemMap );
            }
            cdState.setTempModifiedItemMap( tempModifiedItemMap );
            
            Map newItemMap = cdState.getNewItemMap();
            ListOrderedMap tempNewItemMap = new ListOrderedMap();
            if ( newItemMap != null && newItemMap.size() > 0 )
            {
            	tempNewItemMap.putAll( newItemMap );
            }
            cdState.setTempNewItemMap( tempNewItemMap );                
        }
        
        // create the child document module
       	childDocumentModule = new ChildDocumentModule();
        addModule( childDocumentModule, "childDocumentModule" );

        // create the continue and close links
        addModule( linkText, "linkText" );
        // Continue raises the Continue event and Close raises the Cancel event; these names match
        // onContinue and onCancel below.
        linkText.addItem(wsContinue.toString(locale), getEventUrl( "Continue" ) );
        linkText.addItem(wsClose.toString(locale), getEventUrl( "Cancel" ) );
        
       // user may have passed us an alternate page title
        String pageTitle = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("title"));
        // A caller-supplied title, decoded from its label encoding, replaces the default Show
        // Children title.
        if ( pageTitle != null )
        {
                setOperationTitle(pageTitle);
        }
        else
        {
                setOperationTitle(wsOperationTitle);
        }
        setMode(OPERATION_MODE);
        super.initialize();
        
        bannerModule.setRenderImage( false );
        bannerModule.setVisibleLinks( true, false, false, false, true );
        
        footerLinksBarModule.setHideLeftAnchors(true);
       
        // create the multiselect menu
        WcmUserPrefs userPrefs = WcmWorkplaceConfig.getInstance( controller ).getUserPrefs();
        // Both menus go into the footer region of the layout. The multi-select menu shows action
        // icons only if the user's preference says so, while the context menu always shows them.
        MultiSelectMenu multiSelectMenu = new MultiSelectMenu();
        multiSelectMenu.setShowActionIcons( userPrefs.getShowActionIcons() );
        addChild( multiSelectMenu, "multiSelectMenu" );
        layout.addModule( "footer", multiSelectMenu );
        
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.setShowActionIcons( true );
        addChild( contextMenu, "contextMenu" );
        layout.addModule( "footer", contextMenu );
        
        
        returnUrl = controller.getPageParameterString( "returnUrl"  );

    }

    public void onContinue(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Commits each temp copy as the live value and then clears the temp, so the next opening
    	// copies from the committed data.
    	cdState.setCRList( cdState.getTempCRList() );
    	cdState.setTempCRList( null );
    	
    	cdState.setModifiedItemMap( cdState.getTempModifiedItemMap() );
    	cdState.setTempModifiedItemMap( null );
    	
    	cdState.setNewItemMap( cdState.getTempNewItemMap() );
    	cdState.setTempNewItemMap( null );
    	if ( returnUrl != null && !isSameServerUrl( request, returnUrl ) )
    	{
    		controller.closeWindow();
    		return;
    	}
    	controller.sendRedirect( returnUrl );
    }

    private static boolean isSameServerUrl( HttpServletRequest request, String url )
    {
        // Backslashes, control characters below 0x20 and DEL reject the URL before any parsing.
        for ( int i = 0; i < url.length(); i++ )
        {
            char c = url.charAt( i );
            if ( c == '\\' || c < 0x20 || c == 0x7f )
            {
                return false;
            }
        }
        try
        {
            URL base = new URL( request.getRequestURL().toString() );
            // A relative value is resolved against the current request URL after trimming, so a
            // path-only URL takes the request's own host and scheme.
            URL target = new URL( base, url.trim() );
            String protocol = target.getProtocol();
            // The URL passes only when its scheme is http or https and its host matches the
            // request host, ignoring case.
            return ( "http".equalsIgnoreCase( protocol ) || "https".equalsIgnoreCase( protocol ) )
                && base.getHost().equalsIgnoreCase( target.getHost() );
        }
        catch ( MalformedURLException e )
        {
            // A URL that cannot be parsed is treated as belonging to another server.
            return false;
        }
    }
    
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Discards the temp copies and the cached relationship and child-document XML, but leaves
    	// the committed list and maps untouched.
    	cdState.setTempCRList( null );
    	cdState.setTempModifiedItemMap( null );
    	cdState.setTempNewItemMap( null );
    	cdState.setComponentRelationshipsXML( null );
        cdState.setChildDocumentsXML( null );
    	controller.closeWindow();
    }
    
    /**
     * The form name comes from the child module, which is created in initialize.
     */
    public String getFormName()
    {
        return childDocumentModule.getFormName();
    }
    
    /**
     * An inner class, so it can read the enclosing page's mode and cdState.
     */
    public class ChildDocumentModule extends ChildDocumentsInfoPage
    {
        private String name = "ChildDocumentModule";
        
        public void initialize() throws Exception
        {
            super.initialize();
            // Read-only mode also marks the shared state read-only. AddChildDocumentWizard.canEdit
            // checks this flag first and then answers false.
            if ( CompoundDocumentChildrenPage.this.mode != null && CompoundDocumentChildrenPage.this.mode.equals( READ_ONLY_MODE ) )
            {
            	CompoundDocumentChildrenPage.this.cdState.setIsReadOnly( true );
                	
            	getLinkListView().setMode( "readonly" );
            }
        }
        
        public ChildDocumentModule() throws Exception
        {
            setName( name );
        }
        
        /**
         * Left empty, together with getRenderTreeModule returning false, so no tree is set up for
         * the child list.
         */
        protected void configureClientSideTree() throws Exception
        {
        
        }
        
        protected void configureToolbar() throws Exception 
        {
            // The toolbar carries only the add-child action.
            addAddChildAction();  
        }
        
        protected boolean getRenderTreeModule()
        {
        	return false;
        } 
    }
}
