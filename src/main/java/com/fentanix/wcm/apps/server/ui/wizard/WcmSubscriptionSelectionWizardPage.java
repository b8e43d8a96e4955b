package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.list.WcmSubscriptionsListView;
import com.fentanix.wcm.apps.server.ui.nav.WcmSubscriptionNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
* 
* The WcmSubscriptionSelectionWizardPage is the wizard page for choosing a subscription object in a modify subscription wizard.  
* It consists of an object store selector and a list of subscription objects.
* 
**/

public class WcmSubscriptionSelectionWizardPage extends WcmUiModule 
	implements WcmSequencePanelInterface 
{
	private final static String moduleName = "WcmSubscriptionSelectionWizardPage";

	/**
	 * These are the values accepted as the constructor's mode and kept in nMode.
	 */
	public static final int MODIFY_MODE = 1;
	public static final int DELETE_MODE = 2;  
	  
	private WcmSubscriptionsListView listView;
	private WcmAuthoringDataProvider authoringDataProvider;
	private WcmNavigationDataProvider navigationDataProvider;  
	private WcmNavigationState navState;
	private boolean bShowObjectClassChoices = false;
	private WcmSubscriptionNavigation subscriptionNav;
	protected int nMode;

	/**
	* Creates a WcmSubscriptionSelectionWizardPage in the specified mode.
	* @param mode Mode can be either MODIFY or DELETE.
	*/

	public WcmSubscriptionSelectionWizardPage(int mode)  throws Exception 
	{
		super();
		setName(moduleName);
		nMode = mode;
		subscriptionNav = new WcmSubscriptionNavigation();
		subscriptionNav.setName("SubscriptionNavigation");
		listView = new WcmSubscriptionsListView();
		listView.setName("SubscriptionsListView");
	}

	public WcmSubscriptionNavigation getSubscriptionNavigation() throws Exception 
	{
		return subscriptionNav;
	}

	public WcmSubscriptionsListView getSubscriptionsListView() 
	{
		return listView;
	}

	/**
	* Description: render  
	* @param w - Writer object
	* @return void
	*/  
	public void render(Writer w) throws Exception  
	{
		subscriptionNav.render(w);
   
		// The subscription list is shown only while no subscription is selected and an object
		// store is chosen. The navigation part is always rendered first.
		if ( (navState.selectedID == null || navState.selectedID.equals("")) && (navState.objectStoreName != null) && !navState.objectStoreName.equals("") )
		{
			listView.render(w);
		}
	}

	/**
	* Description: initialize  
	* @return void
	*/  
	public void initialize() throws Exception 
	{
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		
		if (authoringDataProvider == null || navigationDataProvider == null)
		{
			throw new WcmException( getController().getClientLocale(),	"server.WcmSubscriptionSelectionWizardPage.NoDataProvider",
										"No data provider",	getName() );
		}

		subscriptionNav.setParent(this);
		subscriptionNav.addDataProvider(authoringDataProvider);
		subscriptionNav.addDataProvider(navigationDataProvider);


		listView.setParent(this);
		listView.addDataProvider(authoringDataProvider);
		
		// navState must be set before render, onStartPage, panelInit or isFinished run, since they
		// read it without their own lookup.
		navState = WcmNavigationState.getInstance(navigationDataProvider); 

		super.initialize();

		// This runs after super.initialize. The list is refreshed when no object store is chosen
		// yet, or when a SelectObjectStore event is pending.
		if (navState.objectStoreName == null || navState.objectStoreName.equals("") ||
		subscriptionNav.peekEvent("SelectObjectStore") ) 
		{
			listView.refresh();
		}
	}

	/**
	* Description: onStartPage
	* @param request - HttpServletRequest object
	* @param response - HttpServletResponse object
	* @return void
	*/  
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Document subDocXML = null;
		WcmAuthoringState authState = WcmAuthoringState.getInstance(authoringDataProvider);
		
		// The navigation selection is copied into the authoring state on every start page. The
		// object type is always set to 1166, the same type used for the property fetch.
		authState.objectStoreName = navState.objectStoreName;
		authState.selectedID = navState.selectedID;
		authState.objectType = BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION;  
		
		// If subscription was selected, fetch the subscription object
		if ( navState.selectedID != null && (! navState.selectedID.equals("") ) )
		{ 
			// If WHZ is at start page or the user has selected a different workflow subscription, get output XML by querying subscription using NAV state
			// If the user has going to next panel after this one, the output XML is already in WHZ, do not replace it.
			subDocXML = (Document) authoringDataProvider.getWindowProperty( "OutputXML" );
			// The stored OutputXML is refetched only when there is none, or when its id differs
			// from the selected ID. If the stored XML has no id, it is kept, so later panels'
			// edits are not overwritten.
			String outputXMLId = null;
			if ( subDocXML != null )
			{
				WcmXMLSubscription xmlSubscription = WcmXMLSubscription.getXMLSubscription( subDocXML );
				outputXMLId = xmlSubscription.getObjectTagValue("id");
			}			
			if ( ( subDocXML == null ) || 
				 ( outputXMLId != null && !outputXMLId.equals(navState.selectedID) ) )	
			{												
				String[] props = { "DisplayName", 
									"DescriptiveText",
									"IncludeSubclassesRequested",
									"EnableManualLaunch",
									"SubscribedEvents",
									"IsolatedRegion",
									"Priority",
									"UserString",
									"IsEnabled",
									"Expression",											
									"FilterExpression",
									"PropertyMap"
				};
				subDocXML = authoringDataProvider.getProperties( navState.objectStoreName, navState.selectedID, BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION, props, true );
				// The fetched XML is stored before the source label is set and before the parent
				// is configured, so both act on the stored document.
				authoringDataProvider.setWindowProperty( "OutputXML", subDocXML, false );
				 
				// Get source workflow display name from server
				WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription( subDocXML );
				String workflowId = subscriptionXML.getSourceId(); 
				
				// Fetch the workflow's name property separately
				WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( this.getController() ) ;
				WcmSitePrefs sitePrefs = config.getSitePrefs();
				// The name property comes from the site preferences for type 1160 in this object
				// store. The label is set only when a non-empty result comes back.
				String nameProp =  sitePrefs.getNameProperty( authState.objectStoreName, BaseObject.TYPE_WORKFLOWDEFINITION );
				String[] displayNameProp = { nameProp };
				Hashtable props2 = authoringDataProvider.getPropertyValue( authState.objectStoreName, workflowId, BaseObject.TYPE_WORKFLOWDEFINITION, displayNameProp );
				if ( props2 != null && props2.size() > 0 )
				{
					String sourceLabel = (String)props2.get(nameProp);
					subscriptionXML.setSourceLabel( sourceLabel );
				}	
				
				//  set up subscription page based on data from CM
				WcmModuleInterface parentModule = getParent();
				
				// Only a WcmWorkflowSubscription parent is told to configure the selected
				// subscription; other parents are left as they are.
				if ( parentModule instanceof WcmWorkflowSubscription )
					((WcmWorkflowSubscription)parentModule).configureSelectedSubscription( request,response);		    	
				  
			}	
		}
		else
		{
			// With no selection, the stored OutputXML and the authoring object id and label are
			// cleared, so nothing from an earlier subscription remains.
			authoringDataProvider.setWindowProperty("OutputXML", null, false);
			authState.objectID = null;
			authState.objectLabel = null;
		}
	}
  
	/**
	* Description: panelInit
	* @return void
	*/  
	public void panelInit(  ) throws Exception 
	{
		// This drops cached list data and navigation data so the panel starts empty. It then sets
		// updateContents.
		listView.clearCache();
		navState.clearData();

		if ( navState != null ) 
		{
			navState.updateContents = true;
		}
    
	}

	/**
	* Description: panelCancel
	* @param request - HttpServletRequest object
	* @param response - HttpServletResponse object
	* @return void
	*/  
	public void panelCancel( HttpServletRequest request, HttpServletResponse response ) throws Exception 
	{
	}


	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
	}

	public boolean isFinished() throws Exception 
	{
		// The page is finished once a non-empty subscription ID is selected.
		if ( (navState.selectedID != null) && (! navState.selectedID.equals("") ) )
			return true;
		else
			return false;
	}

}
