/*
 * Lets the user choose the object store and class that a workflow subscription targets. initialize
 * gets the authoring and navigation providers, then reuses the subscription XML kept in the
 * "OutputXML" window property or creates it. It also sets up the object store navigator, the class
 * navigator and a read-only properties page. onStartPage picks what to show and wires the class
 * navigator's event links. The event handlers update the shared navigation state, the authoring
 * state and the subscription XML, and switch to class options. The step is finished once class
 * options are showing and a class ID has been chosen.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.ui.nav.WcmClassTypeNavigation;
import com.fentanix.wcm.apps.server.ui.nav.WcmObjectStoreNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
* Select the target of a work-flow subscription.
*/

public class WcmTargetSelectionWizardPage extends WcmUiModule implements WcmSequencePanelInterface 
{
	private final static String moduleName = "WcmTargetSelectionWizardPage";

	/**
	 * Module property key that holds an object store fixed by setObjectStore. panelInit and
	 * panelCancel set it back to null.
	 */
	private final static String FIXED_OBJECT_STORE_KEY = "_FIXED_OBJECT_STORE_KEY_";

	/**
	 * Display modes for render. SHOW_NONE means onStartPage has not yet chosen between the store
	 * list and the class options.
	 */
	private final static int  SHOW_NONE = 0;
	private final static int  SHOW_LISTVIEW = 1;
	private final static int SHOW_ROOTCLASSOPTIONS = 2;
	private int nShowContentsMode = SHOW_NONE;


	/**
	 * Typed as the inner WcmNav, so selecting a store goes through the permission check below.
	 */
	private WcmNav OSNav;
	private WcmAuthoringDataProvider authoringDataProvider;
	private WcmNavigationDataProvider navigationDataProvider;
	private WcmNavigationState navState;
	private WcmAuthoringState authState;
	private WcmClassTypeNavigation classes  = null;
	private WcmXMLSubscription xmlSubscription = null;
	private WcmPropertiesInfoPage propPage = null;
	/**
	 * The fixed object store, read from the module property in initialize. When it is non-null,
	 * onSelectRoot does nothing and onSelectObjectStore ignores the request's store.
	 */
	private String fixedOS = null;

	public WcmTargetSelectionWizardPage() throws Exception 
	{
		super();
		setName(moduleName);
		OSNav = new WcmNav();
		OSNav.setName("OSNav");
		classes = new WcmClassTypeNavigation();
	}

	public WcmObjectStoreNavigation getObjectStoreNavigation() throws Exception 
	{
		return OSNav;
	}

	public WcmClassTypeNavigation getClassTypeNavigation() throws Exception 
	{
		return classes;
	}

	/**
	* Description: render  
	* @param w - Writer object
	* @return void
	*/  
	public void render(Writer w) throws Exception 
	{  
		// propPage is created in initialize, so the class-options branch needs initialize to have
		// run. SHOW_LISTVIEW and SHOW_NONE both show the store navigator.
		switch (nShowContentsMode)
		{       
		case SHOW_ROOTCLASSOPTIONS:
			classes.render(w);  
			propPage.render(w);
			break;

		case SHOW_LISTVIEW:
		case SHOW_NONE:
			OSNav.render(w);
			break;

		default:
			break;
		}	
	}

	/**
	* Description: intialize  
	* @return void
	*/  
	public void initialize() throws Exception 
	{
		authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
		navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider" );
		if (authoringDataProvider == null || navigationDataProvider == null) {
			throw new WcmException(  getController().getClientLocale(),
	                                "server.WcmTargetSelectionWizardPage.NoDataProvider",
	                                "No data provider",
	                                getName()
	                            );
		}
		
		authState = WcmAuthoringState.getInstance( authoringDataProvider );
		navState = WcmNavigationState.getInstance( navigationDataProvider );

		// Keeping an existing document preserves a subscription already in progress. Only when
		// there is none is a new one built and stored.
		Document docOutput = (Document) authoringDataProvider.getWindowProperty( "OutputXML" );
		if ( docOutput == null )
		{
			//  if there are no subscriptions in progress, then we need a new XML node
			xmlSubscription = WcmXMLSubscription.getXMLSubscription( );		    
			WcmEProcessDataProvider epdp = (WcmEProcessDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" );
			int isoregion = epdp.getIsolatedRegion();
			// The isolated region from the process data provider is written as a string property,
			// for example 3 becomes "3".
			xmlSubscription.createPropertyElement( null, isoregion + "", "IsolatedRegion", "6", false );
			// Stored so that later steps and later requests read the same subscription XML.
			authoringDataProvider.setWindowProperty( "OutputXML", xmlSubscription.getThis(), false );
		}
		else
		{
			xmlSubscription = WcmXMLSubscription.getXMLSubscription( docOutput );
		}	
		
		OSNav.setParent(this);
		OSNav.addDataProvider(authoringDataProvider);
		OSNav.addDataProvider(navigationDataProvider);

		classes.setParent(this);
		classes.setShowHiddenClass(true);
		// Map the navigation object type to the properties info page mode
		int classType = 1;
		switch (navState.objType)
		{
			case BaseObject.TYPE_DOCUMENT:
				classType = 1;
				break;
			case BaseObject.TYPE_FOLDER:
				classType = 4;
				break;
			case BaseObject.TYPE_CUSTOMOBJECT:
				classType = 8;
				break;
		}
		
		propPage = new WcmPropertiesInfoPage(classType);
		propPage.setParent(this);
		propPage.setReadOnly(true);

		fixedOS = (String) getModuleProperty(FIXED_OBJECT_STORE_KEY);

		super.initialize();
	}


	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The mode is chosen only while it is still SHOW_NONE, so a mode set by an event handler
		// carries over to later requests. For example, navState.objectStoreName "Store1" gives
		// SHOW_ROOTCLASSOPTIONS, and null or "" gives SHOW_LISTVIEW.
		if (nShowContentsMode == SHOW_NONE) 
		{
			// If navState.objectStoreName is set, the preferred object store is
			// the object store set in navState.
			if ( (navState.objectStoreName != null) && (navState.objectStoreName.length() != 0) ) 
			{
				nShowContentsMode = SHOW_ROOTCLASSOPTIONS;
			}
			else 
			{
				nShowContentsMode = SHOW_LISTVIEW;
			}
		}

		String eventURL = getEventUrl();
		String rootLink = eventURL + "&eventName=SelectRoot";
		String objectStoreLink = eventURL+"&eventName=SelectObjectStore";
		// Builds a link such as eventURL + "&eventName=SelectType&targetType=class" for choosing a
		// class.
		String classLink = eventURL+ "&eventName=SelectType&"+
                           "targetType"+"="+
                           "class";

		classes.setEventTargets(rootLink, objectStoreLink, classLink);

		if ( (navState.objectStoreName != null) && ( ! navState.objectStoreName.equals("") ) )
		{
			// An object store already in the authoring state is kept. It is filled from navigation
			// only when it is null or empty.
			if ( ( authState.objectStoreName == null )||
				 ( authState.objectStoreName.equals("") ))
			{
				authState.objectStoreName = navState.objectStoreName;
			}
        
			WcmXMLProperties props = WcmXMLProperties.getXMLProperties();
			// The class navigator gets a new XML properties document along with the current store
			// name.
			classes.setData(props.getThis(), navState.objectStoreName);
		}

		super.onStartPage(request,response);    
	}



	//Event handlers
	public void setObjectStore(String objectStoreName) throws Exception 
	{
		// Switches straight to class options and clears any chosen class, so isFinished is false
		// until a new class is picked.
		nShowContentsMode = SHOW_ROOTCLASSOPTIONS;
		authoringDataProvider.setClassProperty("ShowProps", Boolean.FALSE);
		authState.classID = null;

		navState.objectStoreName = objectStoreName;
		authState.objectStoreName = objectStoreName;
		// The store is recorded both in the field and, below, in the module property, which marks
		// it as fixed for later root and store selections.
		this.fixedOS = objectStoreName;

		xmlSubscription.setObjectStoreId(objectStoreName);
		authoringDataProvider.setWindowProperty("OutputXML",xmlSubscription.getThis(), false);

		classes.setData(objectStoreName);
		setModuleProperty(FIXED_OBJECT_STORE_KEY, objectStoreName);
	}

	public void onSelectRoot(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// With a fixed store, returning to the root is ignored. Otherwise all navigation,
		// subscription source and authoring selections are cleared.
		if (fixedOS == null) 
		{	   
			navState.navigationPath = null;
			navState.updateContents = true; 
			navState.updateNavigation = true;           
			navState.objectStoreName = null;
			navState.objType = 0;
			navState.selectedID = null;              
          
			xmlSubscription.setObjectStoreId(null);
			xmlSubscription.setSourceId(null);
			xmlSubscription.setSourceLabel(null);

			authoringDataProvider.setClassProperty("ShowProps", Boolean.FALSE);
			authState.classID = null;
			authState.objectLabel = null;
			authState.objectID = null;
			authState.setValue("documentVersion", null);
		}
	}

	public void onSelectObjectStore(HttpServletRequest request,	HttpServletResponse response) throws Exception 
	{
		// The chosen class is cleared in both branches. The request's store name is used only when
		// no store is fixed.
		nShowContentsMode = SHOW_ROOTCLASSOPTIONS;
		authState.classID = null;
		if (fixedOS == null) 
		{
			authoringDataProvider.setClassProperty("ShowProps", Boolean.FALSE);
			// The objectStoreName request parameter is decoded with WcmEncodingUtil before it is
			// used.
			String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			xmlSubscription.setObjectStoreId(objectStoreName);
			classes.setData(objectStoreName);
		}
		else 
		{
			classes.setData(fixedOS);	
		}
	}


	//panel contract
	public void panelInit() throws Exception 
	{
		// Resets the class navigator and navigation data, makes the authoring state read-only and
		// clears the fixed-store key. The fixedOS field keeps its value until initialize reads the
		// property again.
		classes.cancel();
		navState.clearData();

		WcmAuthoringState authorState = WcmAuthoringState.getInstance(authoringDataProvider); 
		authorState.mode = "readonly";
		setModuleProperty( FIXED_OBJECT_STORE_KEY, null);
	}

	public void panelCancel( HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		setModuleProperty( FIXED_OBJECT_STORE_KEY, null);
	}

	public void panelSave( HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Saving does the same as finishing: it copies the navigation store into the authoring
		// state.
		this.panelFinish(request,response);
	}

	public boolean panelValidate() throws Exception
	{
		return true;
	}

	public void panelFinish( HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// ensure the authoring objectStoreName matches the navigation state
		authState.objectStoreName = navState.objectStoreName;
	}

	public boolean isFinished() throws Exception 
	{
		// For example, class options with classID "abc" returns true. A null or empty classID, or
		// any other mode, returns false.
		if ( ( nShowContentsMode == SHOW_ROOTCLASSOPTIONS ) &&
			 ( authState.classID != null ) && 
		     ( authState.classID.length() > 0 ) )
		{
			return true;
		}
		else
			return false;
	}

   //The only thing this class does is override onSelect
	public class WcmNav extends WcmObjectStoreNavigation 
	{
		/**
		 * Before the base selection runs, checks whether the user may instantiate the given class
		 * in the selected store. If not, throws a localized WcmException and leaves all state
		 * unchanged.
		 */
		public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception 
		{
			String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			boolean canInstantiate = WcmTargetSelectionWizardPage.this.authoringDataProvider.isInstantiableByUser( objectStoreName, "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}" );			
			if ( canInstantiate )
			{				
				// The base onSelect runs first, and the lines below then read
				// navState.objectStoreName.
				super.onSelect(request, response);

		        WcmTargetSelectionWizardPage.this.authState.objectStoreName = WcmTargetSelectionWizardPage.this.navState.objectStoreName;
       
				//load class caches for this Object Store
		        classes.setData(WcmTargetSelectionWizardPage.this.navState.objectStoreName);
			    // This sets the outer page's mode, so its next render shows the class options.
			    nShowContentsMode = SHOW_ROOTCLASSOPTIONS;
				xmlSubscription.setObjectStoreId(WcmTargetSelectionWizardPage.this.navState.objectStoreName);
			}
			else
       		{
       			throw new WcmException( getController().getClientLocale(),
	           							"server.WcmTargetSelectionWizardPage.workflowClassPermissionError",
	           							"The user does not have permission to instantiate a Workflow Class Subscription");
       		}			
		}
	}
}
