package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.wizard.form.SelectWorkflowWizardPage;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Wizard module that adds or modifies a workflow subscription. Panels are added in a fixed order,
 * so their numbers are stable: 0 first page, 1 workflow, 2 properties, 3 expression, 4 property
 * map, 5 security. selectPanel() and setIsFinished() rely on these numbers.
 */
public class WcmWorkflowSubscription extends WcmWizardModule
{
    private static final WcmString	wsFinishText = new WcmString("server.WcmWorkflowSubscription.FinishText","To save, click {0}Finish{1}");
 
    /**
     * Module property key that keeps the mode across requests. onCancel() clears it, which sends
     * the next initialize() without parameters into the new-wizard branch.
     */
    private static final String sWizardModeNew = "_WIZARD_MODE_NEW_";
    private static final int NEW_WIZARD = 0,
                             MODIFY_WIZARD = 1;

    // Data providers
    private WcmAuthoringDataProvider authoringDataProvider;
    private WcmNavigationDataProvider navigationDataProvider;

    // Class instance variables
    private WcmController controller = null;
    private WcmAuthoringState authState;

    private int nMode;      // wizard mode: 0=new 1=modify subscription

    // skip authoring state the first time through the target page if opening a wizard from the actions menu
    private String sId = null;

    private WcmUiModule firstPage;
    private WcmSubscriptionPropertiesWizardPage propPage = new WcmSubscriptionPropertiesWizardPage();
    private WcmExpressionWizardPage expressionPage = new WcmExpressionWizardPage();
    private WcmPropertyMapWizardPage propertyMapPage = new WcmPropertyMapWizardPage();
    private SelectWorkflowWizardPage selectWorkflowWizardPage;
    
    private PrefsLabel objectStoreLabel = null;

    /**
     * default constructor
     * @throws Exception
     */
    public WcmWorkflowSubscription() throws Exception
    {
    }
       
    /**
     * this is the same as initialize UI module,
     * and is overridden here to get a provider and controller references.
     */
    public void initialize() throws Exception
    {
        controller = getController();
        locale = controller.getClientLocale();

        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

       	if ((authoringDataProvider == null) || (navigationDataProvider == null))
            throw new WcmException(locale,"server.WcmWorkflowSubscription.NoDataProvider","No data provider");
	            	    

        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");

     	// Obtained before the mode is decided because the id branch below copies its current
     	// selection into the "definitionState" window property.
     	authState = WcmAuthoringState.getInstance(authoringDataProvider, controller);

        // New and Modify wizards are launched instantly with panelSequence init == true.
        String sPageParam = controller.getNewPageParameter("op");
        // Mode is resolved in priority order: op=ModifyWizard, op=StartWizard, a non-empty id
        // parameter, then the stored mode. The first three restart the panel sequence through
        // sequenceInit.
        if ((sPageParam != null) && (sPageParam.equals("ModifyWizard")))
        {        	
            sequenceInit = true;                                   
            setModuleProperty(sWizardModeNew, new Integer(MODIFY_WIZARD)); 
     	    nMode = MODIFY_WIZARD;
        }
        else if ((sPageParam != null) && (sPageParam.equals("StartWizard")))
        {        	
            sequenceInit = true;                                    
            setModuleProperty(sWizardModeNew, new Integer(NEW_WIZARD)); 
     	    nMode = NEW_WIZARD;
        }           
        else
        {
            // skip the authoring state the first time through the target/subscription page if a target id was passed
            sId = controller.getNewPageParameter( "id" );
            if ((sId != null) && (!sId.equals("")))
            {      
                sequenceInit = true;  
                setModuleProperty(sWizardModeNew, new Integer(NEW_WIZARD)); 
     	        nMode = NEW_WIZARD;

                // keep the authState initialized with info from the source object
                configureSelectedWorkflowDefinition(authState);
            }
            else
        	{
        		// the wizard is in progress.  Get the current wizard mode.
        		Integer mode = (Integer) getModuleProperty(sWizardModeNew);
        		if (mode != null)
        			nMode = mode.intValue();
        		else
	        	{
        			// no mode stored yet; start a new wizard
        			nMode = NEW_WIZARD;
        			setModuleProperty(sWizardModeNew, new Integer(NEW_WIZARD));
   		            sequenceInit = true;                                    
        		}
        	}
        }
        
        // Add target/document selection page panel.  The WizardMode flags
        // are primarily used to distinguish the difference between the Add
        // and Modify Workflow Subscription Wizards.
        WcmString sPageTitle;
        WcmString sPageText;
        WcmSecurityWizardPage securityPage;
        WcmString wsPanelTitle;
        WcmString wsExitText;       
        // Only the first page, the security page arguments and the select-workflow arguments
        // differ by mode. Later panels are shared, so both modes keep the same panel numbering.
        if (nMode == NEW_WIZARD)
        {
            // onStartPage() casts firstPage to WcmTargetSelectionWizardPage in new mode. That cast
            // holds only because this branch always creates that type.
            firstPage = new WcmTargetSelectionWizardPage();    	       
            sPageTitle = new WcmString(locale,"server.WcmWorkflowSubscription.TargetPageTitle","Select Target");
            sPageText = new WcmString(locale,"server.WcmWorkflowSubscription.TargetPageText","Select the {0} and a target from the list below, and then click Next.",objectStoreLabel.getResource(locale));
            securityPage = new WcmSecurityWizardPage(9);
            wsPanelTitle = new WcmString(locale,"server.WcmWorkflowSubscription.AddWizardTitle","Add Workflow Subscription");
            wsExitText = new WcmString(locale,"server.WcmWorkflowSubscription.AddExitText","To cancel Add Workflow Subscription, click {0}Cancel{1}");
            selectWorkflowWizardPage = new SelectWorkflowWizardPage( 1, 2 );
        }
        else
        {
        	// MODIFY_WIZARD
            firstPage = new WcmSubscriptionSelectionWizardPage(nMode);        	
            sPageTitle = new WcmString(locale,"server.WcmWorkflowSubscription.SubscriptionPageTitle","Select Subscription");
            sPageText = new WcmString(locale,"server.WcmWorkflowSubscription.SubscriptionPageText","Select the {0} and a Subscription from the list below",objectStoreLabel.getResource(locale));
            securityPage = new WcmSecurityWizardPage(10);
            wsPanelTitle = new WcmString(locale,"server.WcmWorkflowSubscription.ModifyWizardTitle","Modify Workflow Subscription");
            wsExitText = new WcmString(locale,"server.WcmWorkflowSubscription.ModExitText","To cancel Modify Workflow Subscription, click {0}Cancel{1}");
		    selectWorkflowWizardPage = new SelectWorkflowWizardPage( 2, 2 );
        }
        firstPage.addDataProvider(authoringDataProvider);
        firstPage.addDataProvider(navigationDataProvider);
        // Panel order is set by the order of these addPanel() calls. Inserting or moving a panel
        // shifts the numbers tested in selectPanel().
        addPanel(firstPage,sPageTitle,sPageText);        

        // Add Select Workflow Definition wizard page             
        sPageTitle = new WcmString(locale,"server.WcmWorkflowSubscription.WorkflowDefinitionPageTitle","Select Workflow");
        sPageText = new WcmString(locale,"server.WcmWorkflowSubscription.WorkflowDefinitionPageText","Set the Workflow Definition for your new Workflow Subscription.  You may then click Next to Set the Properties.");
        selectWorkflowWizardPage.addDataProvider(authoringDataProvider);
        selectWorkflowWizardPage.addDataProvider(navigationDataProvider);
        addPanel(selectWorkflowWizardPage,sPageTitle,sPageText);               
                
        // Add Property wizard page        
        sPageTitle = new WcmString(locale,"server.WcmWorkflowSubscription.PropertyPageTitle","Set Properties");
        sPageText = new WcmString(locale,"server.WcmWorkflowSubscription.PropertyPageText","Set the properties for your new Workflow Subscription.  You may then click Next to Set the Expression or click Finish if done.");
        propPage.addDataProvider(authoringDataProvider);
        propPage.addDataProvider(navigationDataProvider);
        addPanel(propPage,sPageTitle,sPageText);
                                        
		// Add Expression wizard page
		sPageTitle = new WcmString(locale,"server.WcmWorkflowSubscription.ExpressionPageTitle","Set Expression");
		sPageText = new WcmString(locale,"server.WcmWorkflowSubscription.ExpressionPageText","Set the expression for your new Workflow Subscription.  You may then click Next to create a property map or click Finish if done.");
		expressionPage.addDataProvider( authoringDataProvider );
		expressionPage.addDataProvider( navigationDataProvider );
		addPanel( expressionPage, sPageTitle, sPageText );
		
        // Add Property Map wizard page
        sPageTitle = new WcmString(locale,"server.WcmWorkflowSubscription.PropertyMapPageTitle","Set Property Map");
        sPageText = new WcmString(locale,"server.WcmWorkflowSubscription.PropertyMapPageText","Set the Property Map for your new Workflow Subscription.  You may then click Next to Set Security or click Finish if done.");
        propertyMapPage.addDataProvider( authoringDataProvider );
        propertyMapPage.addDataProvider( navigationDataProvider );
        addPanel( propertyMapPage, sPageTitle, sPageText );
		
        // Add the Security module
        sPageTitle = new WcmString(locale,"server.WcmWorkflowSubscription.SecurityPageTitle","Set Security");
        sPageText = new WcmString(locale,"server.WcmWorkflowSubscription.SecurityPageText","Set the Security for your new Workflow Subscription, then click Finish when done.");
        securityPage.addDataProvider(authoringDataProvider);
        securityPage.addDataProvider(navigationDataProvider);
        addPanel(securityPage, sPageTitle, sPageText);  
        
                
		// Set the wizard properties before doing initialize on the parent class        
        setMultiPanelModuleTitle(wsPanelTitle);
        setCancelLinkText(wsExitText);                        
        
        // Titles, cancel text and all panels must be registered before the parent initializes. The
        // banner and footer tweaks below come after so they override the parent's defaults.
        super.initialize();

        // override initial banner features inherited from WcmWizardModule to hide the banner image
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true,false,false,false,true);

        // hide the left anchors otherwise required on certain modules for location (not needed in wizard context)
        footerLinksBarModule.setHideLeftAnchors(true);
    }

    /**
     * onStartPage is called just before the wizard starts or
     *    if using a Back button,
     *    just before the page is restarted.
     * This is used to verify that the user has permission to create a subscription.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {    	
        // Runs only when a new wizard was opened with an id parameter. The user must be able to
        // instantiate the given class in the object store named by the page parameter. Otherwise
        // the exception stops the wizard before any page is shown.
        if ( nMode == NEW_WIZARD && sId != null )
        {
            String objectStore = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName") );
       	    boolean canInstantiate = authoringDataProvider.isInstantiableByUser(objectStore, "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}") ;
            if ( !canInstantiate )
            {
                throw new WcmException(locale,"server.WcmWorkflowSubscription.workflowClassPermissionError",
                                              "The user does not have permission to instantiate a Workflow Class Subscription." );
            }
            // skip the authoring state the first time through the target/document selection page
            WcmTargetSelectionWizardPage targetPage = (WcmTargetSelectionWizardPage)firstPage;
            targetPage.setObjectStore( objectStore );
        }

        // Set the object store context
        if ( authState.objectStoreName != null && authState.objectStoreName.length() > 0 )
        {
            selectWorkflowWizardPage.getSelectObjectModule().setObjectStore(authState.objectStoreName);
        }
    }
    
    /**
     * Configure the summary items for this wizard.
     * 
     * @throws Exception
     */
    protected void configureSummary() throws Exception
    {              
        WcmString wsObjectStore = new WcmString(locale,"server.WcmWorkflowSubscription.objectstoreSummary", "{0}", objectStoreLabel.getResource(locale));       
        WcmString wsWorkflow = new WcmString(locale,"server.WcmWorkflowSubscription.workflowSummary", "Workflow");
		WcmString wsNone = new WcmString(locale,"server.WcmWorkflowSubscription.noneSummary", "(Not Selected)");
		WcmString wsTarget = null;             

		String target = null;
		String workflow = null;

		WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
		// A missing navigation object store is shown as "(Not Selected)" rather than left blank.
		String sObjectStore = (navState.objectStoreName == null) ? wsNone.toString() : navState.objectStoreName;
		WorkflowDefinitionState workflowDefinitionState = (WorkflowDefinitionState)getWindowProperty( "definitionState" );
		WcmUiModule currentModule = getCurrentModule();
		if ( nMode == NEW_WIZARD)
		{
			wsTarget = new WcmString(locale,"server.WcmWorkflowSubscription.targetSummary", "Target");
			// On the target page, "ignoreAuthorStateValue" works as a one-shot flag. Any other
			// page sets it to "1". On the first return here, the target saved in "target" is shown
			// and the flag is reset to "0". Later renders read authState.selectedLabel again and
			// store it in "target".
			if ( (currentModule instanceof WcmTargetSelectionWizardPage) && (sId == null) )
			{
				// the authState selection determines the target if we are on the 1st (target/document selection) panel,
				//  unless 'ignoreAuthorStateValue' is set, which indicates that another wizard page has been visited; the flag is then reset.
				target = (String)getWindowProperty( "target" );
				String ignoreAuthorStateValue = (String)getWindowProperty( "ignoreAuthorStateValue" );
				if ( ignoreAuthorStateValue != null && !ignoreAuthorStateValue.equals( "0" ) )
				{
					setWindowProperty( "ignoreAuthorStateValue", "0", false );
				}
				else
				{
					target = authState.selectedLabel;
					setWindowProperty( "target", target, false );
				}
				if ( target == null )
					target = wsNone.toString();
			}
			else if (currentModule instanceof WcmTargetSelectionWizardPage)
			{
				// the target selection page, but the target id was passed as a page parameter
				target = wsNone.toString();
			}
			else
			{
				target = (String)getWindowProperty( "target" );
				// the authoring state selection may now be changed by the other wizard pages
	            setWindowProperty("ignoreAuthorStateValue", "1", false);

	            if (currentModule instanceof SelectWorkflowWizardPage)
	            {
  	              // Initialize the XMLSubscription with required information.
				  Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
				  // While the workflow page is current, the chosen definition id is written into
				  // the subscription XML as its source. Later pages and onFinish() then see the
				  // current choice.
				  WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
				  if ( workflowDefinitionState != null )
				      subscriptionXML.setSourceId(workflowDefinitionState.selectedId);
				}
			}
			if ( workflowDefinitionState != null )
				workflow = workflowDefinitionState.selectedLabel;
		}
		else if (nMode == MODIFY_WIZARD)
		{
			wsTarget = new WcmString(locale,"server.WcmWorkflowSubscription.subscriptionSummary","Subscription");
			// A subscription picked in this wizard takes precedence; otherwise the navigation
			// selection labels the row.
			SubscriptionState subscriptionState = (SubscriptionState)getWindowProperty( "subscriptionState" );
            if ( null != subscriptionState )
                target = subscriptionState.subscriptionLabel;
            else
                target = navState.selectedLabel;
            // if no subscription was selected yet, take the workflow label from the subscription XML,
            // otherwise from the saved workflow definition state.
            if ( subscriptionState == null )
            {
                // With nothing selected in navigation, the workflow row falls back to "(Not
                // Selected)" below.
                if ( null != navState.selectedLabel )
                {
                    Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
                    WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
                    workflow = subscriptionXML.getSourceLabel();
                }
            }
            else
            {
                workflowDefinitionState = (WorkflowDefinitionState)getWindowProperty( "definitionState" );
                workflow = workflowDefinitionState.selectedLabel;
            }
		}
		// Every summary row always gets a value; null becomes "(Not Selected)".
		if ( target == null ) target = wsNone.toString();
		if ( workflow == null ) workflow = wsNone.toString();
	
        // Rows appear in this order: object store, target or subscription, workflow.
        addSummaryItem(wsObjectStore, sObjectStore);
        addSummaryItem(wsTarget, target);
        addSummaryItem(wsWorkflow, workflow);
    }

    /**
     * Close the Workflow Subscription wizard window.
     *
	 * @param request
	 * @param response
     * @throws Exception
     */    
    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {   
        // close the wizard window       
        controller.closeWindow();        
    }

    /**
     * Cancel the Workflow Subscription wizard and close its window.
     * 
	 * @param request
	 * @param response
     * @throws Exception
     */        
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {        
     	// Clears the stored mode so the next launch is decided afresh. onFinish() also ends here,
     	// so a finished wizard clears it too.
     	setModuleProperty(sWizardModeNew, null);

        // close the wizard window
        super.onCancel(request, response);
    }         

    /**
     * Marks visited panels as finished and, in the Modify wizard, adds a Finish link
     * when all panels from the current one on are finished.
     */
    protected void setIsFinished() throws Exception
    {       
        int i;  
        boolean isFinished = true;
        int count = panelList.size();
        
        // Every sequence panel before the current one is marked visited. From the current panel
        // on, marking stops at the first panel that reports unfinished. That panel and every panel
        // after it keep their previous flag.
        for (i = 0; i < count; i++)
        {
            WcmWizardModule.WcmWizardPanel panel = (WcmWizardModule.WcmWizardPanel) getPanel(i);       
            WcmUiModule panelModule = panel.uiModule;
            
            if (panelModule instanceof WcmSequencePanelInterface )      
            {
                if (i >= currentPanelNumber)
                {
                    if ( !((WcmSequencePanelInterface)panel.uiModule).isFinished()) 
                    {
                        isFinished = false;
                        break;                          
                    }                           
                }
                panel.isFinished = true;  // indicate register page visited                        
            }                
        }

        // Conditionally add Finish button for Modify wizard when
        // some pages have been completed ahead of the current page.
        if ((nMode == 1) && (currentPanelNumber < count - 1) && (isFinished))
        {
            addFinishButton();
        }        
    }

    /**
     * Add the finish link to the text links bar.
     * @throws Exception
     */
    private void addFinishButton() throws Exception
    {
        // Add a Modify Wizard Finish button to the text links bar.
        WcmTextLinksBar textLinksBar = getTextLinksBar();
        String formName = getFormName();
        String anchor = getAnchor("Finish", formName, currentPanelNumber);
        if (formName != null)
        	anchor += "document.getElementById('finishWizard').href='';" ; 
        textLinksBar.addItemWithId(0, wsFinishText, anchor,"finishWizard");        
    }
    
    /**
     * onFinish is called when the final button is pressed on a modal
     *    multi-panel dialog (after constraint checking and saving, if indicated).
     * Throwing an exception will cause panel processing to be canceled.
     *
	 * @param request
	 * @param response
     * @throws Exception
     */        
    public void onFinish( HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	WcmSequencePanelInterface sequencePanel = null;
    	
		// New mode (0): only the current page is saved. The cast requires that page to implement
		// WcmSequencePanelInterface. Save comes before validation, and validation before the
		// subscription is created. A validation exception stops the add.
		if (nMode == 0)
		{
	        // Since the wizard restricted pages that are accessed, just save the current page, and then
	        // call the interface operation to save the new subscription.
	        sequencePanel = (WcmSequencePanelInterface) currentModule;
	        sequencePanel.panelSave(request, response); 
	        if ( currentModule instanceof WcmPanelValidationInterface )
	            ((WcmPanelValidationInterface)currentModule).panelValidate();
	        authoringDataProvider.addWorkflowSubscription();
		}           
		else if (nMode == 1)
		{
	        // Set the modified property values for the Workflow Subscription before being committed.
            int lastPanelIndex = panelList.size() - 1;
            // On the last panel this save and validate block is skipped. Earlier, the current page
            // is saved, every panel from here to the last is validated, and then the current
            // page's panelFinish() runs.
            if (currentPanelNumber < lastPanelIndex)
            {
                // Save the currently selected panel
                if ( currentModule instanceof WcmSequencePanelInterface )
                {
                    sequencePanel = (WcmSequencePanelInterface) currentModule;
                    sequencePanel.panelSave(request, response); 
                }
                
                // perform validation for the subsequent panels
                for ( int i = currentPanelNumber; i <= lastPanelIndex; i++ )
                {
                    WcmUiModule uiModule = ((WcmPanel)panelList.get(i)).uiModule;
	                if ( uiModule instanceof WcmPanelValidationInterface )
	                    ((WcmPanelValidationInterface)uiModule).panelValidate();
                }
                if ( sequencePanel != null )
                    sequencePanel.panelFinish(request, response); 
            }

	        Document docOutput = (Document) authoringDataProvider.getWindowProperty("OutputXML");
	        WcmXMLSubscription oSubscription = WcmXMLSubscription.getXMLSubscription(docOutput);
		    WorkflowDefinitionState workflowDefinitionState = (WorkflowDefinitionState)getWindowProperty( "definitionState" );
	        // Requires "definitionState" to be set. The workflow chosen in this wizard becomes the
	        // subscription's source before its properties are committed.
	        oSubscription.setSourceId(workflowDefinitionState.selectedId);
	        // Now set the required workflow properties.
	        authoringDataProvider.setWorkflowSubscriptionProperties(oSubscription.getSubscriptionId());
		}           
        // close the wizard window       
        onCancel(request, response);
    }

    public WcmUiModule getFirstWizardPage()
    {
        return firstPage;
    }
    
    public WcmExpressionWizardPage getExpressionWizardPage()
    {
       return expressionPage; 
    }
	
    public WcmPropertyMapWizardPage getPropertyMapWizardPage()
    {
    	return propertyMapPage;
    }
    	
	public void selectPanel(int currentPanelNbr, int newPanelNbr, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (nMode == 1)
		{
			// Entering the workflow page loads the selected subscription into authState and the
			// window properties.
			if ( newPanelNbr == 1 )
				configureSelectedSubscription( request, response );
			// While on the security panel, authState points at the subscription itself, with its
			// id, label and object type 1166. It does not point at its workflow definition.
			if ( newPanelNbr == 5 )
			{
		        Document docOutput = (Document) authoringDataProvider.getWindowProperty("OutputXML");
		        WcmXMLSubscription oSubscription = WcmXMLSubscription.getXMLSubscription(docOutput);
			    authState.selectedID = oSubscription.getSubscriptionId();
			    authState.objectID = authState.selectedID;
			    authState.selectedLabel = oSubscription.getSubscriptionLabel();
                authState.objectType = BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION;
			}
			// Leaving the security panel backwards points authState back at the subscription's
			// source with object type 1. This undoes the switch above.
			if ( currentPanelNbr == 5 && newPanelNbr < 5 )
			{
		        Document docOutput = (Document) authoringDataProvider.getWindowProperty("OutputXML");
		        WcmXMLSubscription oSubscription = WcmXMLSubscription.getXMLSubscription(docOutput);
			    authState.selectedID = oSubscription.getSourceId();
			    authState.objectID = authState.selectedID;
                authState.objectType = BaseObject.TYPE_DOCUMENT;
			}
		}
        // Applies in both modes. If validation throws, the exception propagates and
        // super.selectPanel() is not reached, so the panel does not change.
        if ( currentPanelNbr == 1 && newPanelNbr > 1 )
        {
            // validate the workflow selection when leaving the workflow page
        	selectWorkflowWizardPage.panelValidate();
        }
		super.selectPanel( currentPanelNbr, newPanelNbr, request, response);		
	}
	
    /**
     * Captures required information to update the state of the various panels.
     * This method assumes that the data has already been validated.
     * @param authorState
     * @throws Exception
     */
    public void configureSelectedWorkflowDefinition( WcmAuthoringState authorState ) throws Exception
    {
        // An existing state object is reused and its fields overwritten. versionStatus is not
        // copied and keeps its previous value. mimeType replaces the class default even when the
        // author state's value is null.
        WorkflowDefinitionState definitionState = (WorkflowDefinitionState)getWindowProperty( "definitionState" );
        if ( definitionState == null )
            definitionState = new WorkflowDefinitionState();
        definitionState.selectedId = authorState.selectedID;
        definitionState.selectedLabel = authorState.selectedLabel;
        definitionState.objectStoreName = authorState.objectStoreName;
        definitionState.verSerID = authorState.verSerID;
        definitionState.majorVersion = authorState.majorVersion;
        definitionState.minorVersion = authorState.minorVersion;
        definitionState.mimeType = authorState.mimeType;
        setWindowProperty( "definitionState", definitionState, false );
    }
    
    //	 update authState from the selected window property "subscriptionState"
    public void configureSelectedSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // if a subscription was selected, save a ref to it so the summary module can retrieve it 
        SubscriptionState subscriptionState = (SubscriptionState)getWindowProperty( "subscriptionState" );     

        WorkflowDefinitionState workflowDefinitionState = (WorkflowDefinitionState)getWindowProperty( "definitionState" );
        Document docOutput = (Document) authoringDataProvider.getWindowProperty("OutputXML");
        // Without "OutputXML" nothing is recomputed. The existing subscriptionState, possibly
        // null, is stored back unchanged.
        if (null != docOutput)
        {
            WcmXMLSubscription oSubscription = WcmXMLSubscription.getXMLSubscription(docOutput);
            // if the same subscription was selected as the one saved in subscriptionState, get workflow definition 
            // from the definitionState property
            if ( (subscriptionState != null) && (subscriptionState.subscriptionId.equals( oSubscription.getSubscriptionId() )) )
            {
                authState.objectID = workflowDefinitionState.selectedId;
                authState.objectLabel = workflowDefinitionState.selectedLabel;
                authState.selectedLabel = authState.objectLabel;
                authState.objectStoreName = workflowDefinitionState.objectStoreName;
                authState.objectType = BaseObject.TYPE_DOCUMENT;
                authState.majorVersion = workflowDefinitionState.majorVersion;
                authState.minorVersion = workflowDefinitionState.minorVersion;
                authState.verSerID = workflowDefinitionState.verSerID;
                authState.mimeType = workflowDefinitionState.mimeType;
                authState.versionStatus = workflowDefinitionState.versionStatus;
            }
            else // get workflow definition from the subscription itself and create a new subscriptionState obj
            {
                // A different subscription: the source workflow comes from the subscription XML,
                // and version data is read from the object store.
                subscriptionState = new SubscriptionState();
                subscriptionState.subscriptionId = oSubscription.getSubscriptionId();
                subscriptionState.subscriptionLabel = oSubscription.getSubscriptionLabel();
                authState.objectID = oSubscription.getSourceId();
                authState.selectedLabel = authState.objectLabel = oSubscription.getSourceLabel();
                authState.objectStoreName = oSubscription.getObjectStoreId();
                authState.objectType = BaseObject.TYPE_DOCUMENT;
                 
                String[] props = new String[3];
                props[0]= "MajorVersionNumber";
                props[1]= "MinorVersionNumber";
                props[2]= "MimeType";

                Hashtable versionProps = authoringDataProvider.getPropertyValue( authState.objectStoreName, authState.objectID, BaseObject.TYPE_DOCUMENT, props);
                Integer   majorVersion = (Integer) versionProps.get("MajorVersionNumber");
                Integer   minorVersion = (Integer) versionProps.get("MinorVersionNumber");
                // Unboxing requires both version properties to be present in the returned table.
                authState.majorVersion = majorVersion.intValue();
                authState.minorVersion = minorVersion.intValue();
                authState.verSerID = authoringDataProvider.getVersionSeriesIDFromDocID( authState.objectStoreName, authState.objectID );
                authState.mimeType = (String)versionProps.get( "MimeType" );
                
                if ( workflowDefinitionState == null )
                    workflowDefinitionState = new WorkflowDefinitionState();
                workflowDefinitionState.selectedId = authState.objectID;
                workflowDefinitionState.selectedLabel = authState.selectedLabel;
                workflowDefinitionState.objectStoreName = authState.objectStoreName;
                workflowDefinitionState.verSerID = authState.verSerID;
                workflowDefinitionState.majorVersion = authState.majorVersion;
                workflowDefinitionState.minorVersion = authState.minorVersion;
                workflowDefinitionState.versionStatus = authState.versionStatus;
                workflowDefinitionState.mimeType = authState.mimeType;

                setWindowProperty( "definitionState", workflowDefinitionState, false );
            }
        }
        // Always written back, even when null, so the summary and later calls see the same
        // subscriptionState.
        setWindowProperty( "subscriptionState", subscriptionState, false );
    }

    public WorkflowDefinitionState getWorkflowDefinitionState() throws Exception
    {
        return (WorkflowDefinitionState)getWindowProperty( "definitionState" );
    }


    /**
     * subscriptionId is compared with the XML's subscription id to tell whether the user switched
     * subscriptions.
     */
    public class SubscriptionState
    {
        String subscriptionId;
        String subscriptionLabel;
    }
    
    public class WorkflowDefinitionState
	{
		public String  selectedId;
		public String  selectedLabel;
		public String  objectStoreName;
		public String  verSerID;
		/**
		 * Default kept only until one of the configure methods copies a MIME type over it.
		 */
		public String mimeType = "application/x-filenet-workflowdefinition";
		public int     majorVersion;
		public int     minorVersion;
		public int     versionStatus; 
	}
}
