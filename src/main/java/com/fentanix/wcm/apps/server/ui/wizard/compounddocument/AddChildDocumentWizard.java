/*
 * Builds a single-panel wizard for adding or modifying a child entry of a compound document, or
 * sends the user to a warning page when editing is not allowed. initialize reads the
 * CompoundDocumentState named by the compoundDocumentStateKey page parameter. On a request that
 * carries op, it seeds the authoring state from that state, checks the user's right and fixes the
 * mode, then saves the mode as a window property for later requests. onStartPage depends on the
 * canEdit flag set there. configureSummary reads what the user chose on the property panel.
 */
package com.fentanix.wcm.apps.server.ui.wizard.compounddocument;

import com.fentanix.api.core.Document;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.info.compounddocument.ComponentRelationshipPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.compounddocument.ComponentRelationshipRef;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  This wizard allows a user to choose an object to be the child of a 
 *  Compound Document.
 */

public class AddChildDocumentWizard extends WcmWizardModule  
{
    private static final WcmString wsFinishText = new WcmString( "server.AddChildDocumentWizard.FinishText",  
    "To save, click {0}Finish{1}");
    
    private static final WcmString wsCancelText = new WcmString( "server.AddChildDocumentWizard.CancelText",
    "To cancel, click {0}Cancel{1}");
    
    /**
     * {0} is filled with the configured child-document label when initialize sets the wizard
     * title; the Modify text below works the same way.
     */
    private static final WcmString wsAddChildDocument = new WcmString( "server.AddChildDocumentWizard.AddChildDocument",  
    "Add {0}");
    
    private static final WcmString wsModifyChildDocument = new WcmString( "server.AddChildDocumentWizard.ModifyChildDocument",     
    "Modify {0}");
    
    /**
     * Shown in the summary for the child document or the class while nothing has been chosen.
     */
    private static final WcmString wsNotSelected = new WcmString("server.AddChildDocumentWizard.NotSelected",
    "(Not Selected)"); 

    /**
     * Created in initialize only when canEdit is true, so it stays null for a user who cannot
     * edit.
     */
    private ComponentRelationshipPropertiesInfoPage propertyPage;
    
    private WcmAuthoringDataProvider adp;
    private CompoundDocumentState cdState;
    private String parentDocLabel;
    private String childDocLabel;
    private String classLabel;
    
    /**
     * Starts as true and is overwritten only on a request that carries the op parameter; on other
     * requests the default true stands.
     */
    private boolean canEdit;
    /**
     * Set to 28 for the StartWizard command and to 29 for any other op. A value of 28 selects the
     * Add title and add error text, and any other value selects the Modify ones.
     */
    private int mode;
    
    public AddChildDocumentWizard()
    {
        super();
        canEdit = true;
    }

    /**
     *  Initialize wizard.
     */
    public void initialize() throws Exception
    {
        WcmController controller = getController();
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");     
        WcmAuthoringState authState = WcmAuthoringState.getInstance(adp);
        
        CompoundDocumentDataProvider cddp = (CompoundDocumentDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");     
        cdState = CompoundDocumentState.getInstance( cddp, controller.getPageParameter( "compoundDocumentStateKey" ) );
        
        parentDocLabel = LabelConfiguration.getConfiguredLabelResource("ParentDocument", locale);
        childDocLabel = LabelConfiguration.getConfiguredLabelResource("ChildDocument", locale);
        classLabel = LabelConfiguration.getConfiguredLabelResource("LinkClass", locale);
               
        // A non-null op marks a request that starts the wizard, so the authoring state is seeded
        // and the mode is decided here; otherwise the mode saved earlier is read back.
        String command = controller.getNewPageParameter( "op" );
        if( command != null )
        {
            authState.objectStoreName = CompoundDocumentUtil.getObjectStoreName( cddp, cdState.objectStoreName );
            authState.selectedID = cdState.objectID;
        	authState.selectedLabel = cdState.selectedLabel;
        	authState.objectType = -9999;
        	
            if( command.equals( "StartWizard" ) )
            {
                // Example: op=StartWizard checks right 16 and gives mode 28, while op=Modify (or
                // any other value) checks right 2 and gives mode 29.
                canEdit = canEdit( 16 );
                mode = 28;
            }
            else
            {
                canEdit = canEdit( 2 );
                mode = 29;
            }
            // Saved so that later requests without op can recover the same mode.
            setWindowProperty( "mode", new Integer( mode ), false );
        }
        else
        {
            // Falls back to 28 when no mode has been stored yet.
            mode = ((Integer)getWindowProperty( "mode", new Integer( 28 ), true, false )).intValue();
        }
        

        // Without edit rights no panel, title or link text is set up; onStartPage then redirects
        // to the warning page instead of rendering.
        if( canEdit )
        {     
            propertyPage = new ComponentRelationshipPropertiesInfoPage( mode );
            propertyPage.addDataProvider( adp );
            addPanel(propertyPage, null, null );
          
            if( mode == 28 )
            {
                setMultiPanelModuleTitle(wsAddChildDocument.toString( locale, childDocLabel ) );  
            }
            else
            {
                setMultiPanelModuleTitle(wsModifyChildDocument.toString( locale, childDocLabel ) );  
            }
            leftCSSClass = "treeView";
    
            setCancelLinkText(wsCancelText);   
            setFinishLinkText(wsFinishText);   
        }
        super.initialize();
        
        bannerModule.setRenderImage( false );
        bannerModule.setVisibleLinks( true, false, false, false, true );
        
        footerLinksBarModule.setHideLeftAnchors(true);  
    }

    /**
     * Both navigation hooks are empty because the wizard only ever adds one panel.
     */
    protected void addPanelSelectionAnchor(int panelNumber) throws Exception
    {
        //Panel navigation is not required
    }
    
    protected void setCurrentPanelSelection(int panelNumber)
    {
        //Panel navigation is not required
    }
    
    /**
     * Determines whether the user has the rights to modify a compound document.
     * 
     * @param rights the access right to check
     */
    private boolean canEdit( int rights ) throws Exception
    {
    	// The checks run in a fixed order: a read-only state always denies, a document with no
    	// objectID yet always allows, and only a stored document is checked against the server
    	// with the requested right.
    	if ( cdState.getIsReadOnly() )
    	{
    		return false;
    	}
    	if( cdState.objectID == null )
    	{
    		return true;    // New Compound Document
    	}
    	return adp.getSecurityRight( cdState.objectStoreName, cdState.objectID, BaseObject.TYPE_DOCUMENT, rights, false );
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        if( canEdit )
        {     
            super.onStartPage( request, response );
            propertyPage.showSelectClassLink( true );
        }
        else
        {
            // The warning page receives a localized title, the parent-document label with the
            // document's label as its value, and a message that depends on the mode (28 gives the
            // add message).
            WcmURLBuilder url = new WcmURLBuilder( getBasePath() +  "/operations/WcmWarningPrompt.jsp" );
            url.addParameter( "title", WcmString.localize( locale, "server.AddChildDocumentWizard.ErrorTitle", "Compound Document - Error"), true);
            url.addParameter("path", parentDocLabel, true );
            url.addParameter("pathValue", cdState.objectLabel, true );
            if( mode == 28 )
            {
                url.addParameter("warning", WcmString.localize( locale, "server.AddChildDocumentWizard.AddError", "User does not have permission to add child documents"), true );                
            }
            else
            {
                url.addParameter("warning", WcmString.localize( locale, "server.AddChildDocumentWizard.ModifyError", "User does not have permission to modify child documents"), true );    
            }
            controller.sendRedirect( url.toString() );
        }
    }
    
    protected void configureSummary() throws Exception
    {
        addSummaryItem( parentDocLabel, cdState.objectLabel );
          
        // Stays the not-selected text when there is no relationship yet, or when a non-URI
        // relationship has no child document attached.
        String docTitle = wsNotSelected.toString( locale );
        ComponentRelationshipRef crRef = propertyPage.getComponentRelationshipRef();
        if( crRef != null )
        {
        	// Relationship type 3 specifies the component by URI
        	if ( crRef.getComponentRelationshipType() == 3 )
        	{
        		docTitle = crRef.getURIValue();
        	}
        	else
        	{
        		// Other relationship types link to a component document
        		Document doc = crRef.getChildComponent();
        		if ( doc != null )
        		{
        			docTitle = doc.get_Name();
        		}
        	}
        }
        addSummaryItem( childDocLabel, docTitle );

        String className = propertyPage.getClassName();
        // A class that has not been chosen yet also shows as not selected.
        if( className == null )
        {
            className = wsNotSelected.toString( locale );
        }
        addSummaryItem( classLabel, className ); 
    }
    
    /**
     * Returns null when initialize found the user could not edit.
     */
    public ComponentRelationshipPropertiesInfoPage getPropertiesInfoPage()
    {
        return propertyPage;
    }
}
