package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The WcmObjectStoreClassNavigation is the overall navigation object used
 * to pick an object store and then a class within the selected object store.
 * <p>
 *
 */
public class WcmObjectStoreClassNavigation extends WcmClassNavigation
{
	/**
	 * Constructor.
	 */
	public WcmObjectStoreClassNavigation() 
		throws Exception
	{
		// The object store select is created here, but its parent is set only in initialize.
		super();
		setName("WcmObjectStoreClassNavigation");
		objectStoreSelect=new WcmObjectStoreSelect();
		objectStoreSelect.setName("objectStoreSelect");
	}

	/**
	 * Constructor.
	 * @param n		the type
	 */
	public WcmObjectStoreClassNavigation(int n)
		throws Exception
	{
		// nType is assigned after this(), so it replaces the value left by the base constructor.
		this();
		nType=n;
	}

	// Members
	private WcmNavigationDataProvider navigationDataProvider=null;
	private WcmObjectStoreSelect objectStoreSelect;

	private static final int SHOW_NONE				= 0;
	private static final int SHOW_OBJECT_STORES		= 1;
	private static final int SHOW_CLASSES			= 2;
	/**
	 * The mode starts at SHOW_NONE and is chosen in onStartPage while unset. onSelectObjectStore and
	 * the inner select force SHOW_CLASSES, onSelectRoot resets it to SHOW_NONE, and render treats
	 * SHOW_NONE like SHOW_OBJECT_STORES.
	 */
	private int nShowContentsMode									= 0;
	
	private WcmNavigationState navState;

	private WcmXMLSecurityPolicy xmlSecurity=null;		
	private boolean refresh=false;
	/**
	 * This is set by the inner object store select after it has loaded the classes itself, so
	 * onStartPage does not load them a second time.
	 */
	private boolean skipSetData=false;
	
	
	/**
	 * Returns the object store selection navigation.
	 * 
	 * @return the object store navigation
	 * @throws Exception
	 */
	public WcmObjectStoreNavigation getObjectStoreNavigation() throws Exception
	{
		return objectStoreSelect;
	}
	
	/**
	 * Initialize the navigation from properties set for this module.
	 */
	public void initialize() 
		throws Exception
	{
		super.initialize();
		navigationDataProvider=(WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		if(navigationDataProvider==null)
			throw new WcmException(locale,"server.WcmClassTypeNavigation.NoDataProvider","No data provider",getName()); 

		navState = WcmNavigationState.getInstance(navigationDataProvider);

		objectStoreSelect.setParent(this);

	}

	/**
	 * Gets the security policy from the window cache, creating and caching
	 * a new one if none is cached yet.
	 * 
	 * @throws Exception
	 *
	 */
	private void getSecurityXML() throws Exception
	{
		// The policy is cached per window under propCacheKey. Handlers that store null there make
		// the next call build a new policy.
		Document output = (Document)adp.getWindowProperty(propCacheKey);
		
		if (output == null) 
		{
			xmlSecurity = WcmXMLSecurityPolicy.getXMLSecurityPolicy();
			// The policy's document is cached, so later calls rebuild the policy from the same
			// document.
			adp.setWindowProperty(propCacheKey, xmlSecurity.getThis(), false);
		} 
		else 
		{
			xmlSecurity = WcmXMLSecurityPolicy.getXMLSecurityPolicy(output);
		}
	}

	/**
	 * Extra sub link processing
	 * @param request
	 * @param response
	 * @throws Exception
	 * 
	 */
	public void onShowExtra(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		boolean bShow=false;
		Boolean bShowExtra=(Boolean)adp.getClassProperty("ShowExtra");
		if(bShowExtra!=null)
			bShow=bShowExtra.booleanValue();
		// toggle show extra mode and reset show properties mode
		adp.setClassProperty("ShowExtra",(!bShow)?Boolean.TRUE:Boolean.FALSE);
		// The parameter follows the old flag: a hidden panel (FALSE) gives "0" and the flag
		// becomes TRUE. Opening one panel resets the properties panel.
		setXSLParameter("ShowOrHideExtra",(bShow)?"1":"0");  
		adp.setClassProperty("ShowProps",null);
		
		setXSLParameter("ShowOrHideProps","1");
	}
	 
	

	/**
	 * Show/Hide properties processing
	 *
	 * @param request  the servlet request
	 * @param response the servlet response
	 **************************************************************************/
	public void onShowProps(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{
		boolean bShow=false;
		Boolean bShowProps=(Boolean)adp.getClassProperty("ShowProps");
		if(bShowProps!=null)
			bShow=bShowProps.booleanValue();
		// toggle show properties mode and reset show extra mode
		adp.setClassProperty("ShowProps",(!bShow)?Boolean.TRUE:Boolean.FALSE);
		setXSLParameter("ShowOrHideProps",(bShow)?"1":"0");  
		adp.setClassProperty("ShowExtra",null);
		setXSLParameter("ShowOrHideExtra","1");
	}

	/**
	 * Start page processing.
	 * 
	 * @param request      the servlet request
	 * @param response     the servlet response
	 * @throws         Exception
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{
		WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
		// The mode is chosen while unset. A store already in the navigation state shows its classes;
		// otherwise ShowExtra is cleared and the object stores are listed.
		if(nShowContentsMode==SHOW_NONE)
		{
			if(navState.objectStoreName !=null && navState.objectStoreName.length()!=0)
			{
				nShowContentsMode=SHOW_CLASSES;
			}
			else
			{			
				adp.setClassProperty("ShowExtra",null);
				nShowContentsMode=SHOW_OBJECT_STORES;
			}
		}
		// display a list of classes for this objectstore
				
		if(!skipSetData && navState.objectStoreName !=null)
		{
			setData(navState.objectStoreName);
		}
		skipSetData=false;

		// A selected item forces the properties panel open.
		if(navState.selectedID !=null && !navState.selectedID.equals(""))
		{
			setXSLParameter("ShowOrHideProps","0");
		}
   
		Boolean showExtra=(Boolean)adp.getClassProperty("ShowExtra");
		if(showExtra!=null)
			setXSLParameter("ShowOrHideExtra",(!showExtra.booleanValue())?"1":"0");
		else
			adp.setClassProperty("ShowExtra",Boolean.FALSE);

		setXSLParameter("objectStoreLabel",navState.objectStoreName);
		setXSLParameter("viewMode","FullPath");
		// Only type 13 gets the extra link; all other types hide the links.
		if(nType!=13)
			setXSLParameter("showLinks",false);
		else
			setXSLParameter("showExtraLink",true);
		// configure root link anchor
		String sEventURL		= getEventUrl();
		// Each link appends its event to the event URL, e.g. eventURL + "&eventName=SelectRoot".
		String sRootLink	= sEventURL + "&eventName=SelectRoot";
		setXSLParameter("rootLink",sRootLink);
		// configure class link anchor
		String sObjectStoreLink	= sEventURL + "&eventName=SelectObjectStore";
		setXSLParameter("objectStoreLink",sObjectStoreLink);
	
	}

	/**
	 * Class selection processing.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{
		// For type 14 with both a store and an item selected, the cached policy is dropped so
		// getSecurityXML builds a new one.
		if(nType == 14 && authState.objectStoreName != null &&
				!authState.objectStoreName.equals("") && authState.selectedID != null &&
				!authState.selectedID.equals(""))
		{
			// clear the cached security policy
			adp.setWindowProperty(propCacheKey, null, false);
		}
		
		// refresh is read by setData when it loads the classes. It starts true for a null class or
		// this class ID, and only this ID keeps it true afterwards.
		if(authState.classID==null || authState.classID.equals("{9C78F00D-E098-419A-AE10-5D854757EC79}"))
		{
			refresh=true;
		}
		
		super.onSelect(request,response);
		
		WcmNavigationState navState = this.navState;

		authState.selectedID=null;
		navState.selectedID=null;				
		// Both states are reset together so the authoring and navigation views agree on the
		// security policy type with no item selected.
		authState.objectType=BaseObject.TYPE_SECURITY_POLICY;
		navState.objType=BaseObject.TYPE_SECURITY_POLICY;
		
		if(authState.classID.equals("{9C78F00D-E098-419A-AE10-5D854757EC79}"))
		{
			//keep refreshing for this class
		}
		else
		{	
			refresh=false;
		}	
	}	

	/**
	 * Returns to the root page of the classes for this object store.
	 * - resets menus and pathview
	 * - shows the contents at the object store root
	 */
	public void onSelectRoot(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{

		WcmNavigationState navState = this.navState;
		// tell Workplace context we are working at object store root
		authState.objectType = 0;
		navState.objType = 0;
		
		// Type 14 drops the whole cached policy. Type 13 keeps it and only clears its class and
		// object store.
		if(nType == 14 && authState.objectStoreName != null &&
				!authState.objectStoreName.equals("") && authState.selectedID != null &&
				!authState.selectedID.equals(""))
		{
			// clear the cached security policy
			adp.setWindowProperty(propCacheKey, null, false);
		}
		else if(nType == 13)
		{
			// reset the object store of the security policy
			Document output = (Document) adp.getWindowProperty(propCacheKey);
			WcmPropertiesUtil propUtil = new WcmPropertiesUtil();  
			propUtil.updateSecurityPolicyClass(output, null, null);
			// getSecurityXML runs after the update so the policy is rebuilt from the cached
			// document just changed.
			getSecurityXML();
			xmlSecurity.setObjectStoreId(null);
		}
		
		// remove class properties
		adp.setClassProperty("ShowProps", Boolean.FALSE );  
		// remove class properties
		adp.setClassProperty("ShowExtra", Boolean.FALSE );
		
		setXSLParameter("ShowOrHideProps","1");
		setXSLParameter("ShowOrHideExtra","1");
		setCurrentPage(1);
		
		// clean objectstore name and class id
		authState.objectStoreName=null;
		navState.objectStoreName=null;
		authState.selectedID=null;
		navState.selectedID=null;
		navState.navigationPath = null;
		// These flags make the contents and navigation views redraw from the cleared state.
		navState.updateContents = true;
		navState.updateNavigation = true;
		setSelectedID(null);
		nShowContentsMode=SHOW_NONE;
	}

	/**
	 * Select a new objectstore.
	 */
	public void onSelectObjectStore(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{		
		nShowContentsMode=SHOW_CLASSES;
		// The name is decoded with decodeLabel, matching the encodeLabel used when the path links
		// are built.
		String sName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));

		WcmAuthoringState authState = WcmAuthoringState.getInstance(adp);
		authState.classID = null;
						
		// Type 14 drops the cached policy when a store and an item were selected. Other types keep
		// the policy and only point it at the new store.
		if (nType == 14)
		{
			if (authState.objectStoreName != null && !authState.objectStoreName.equals("") && 
				authState.selectedID != null && !authState.selectedID.equals(""))
			{
				//clear the cached security policy
				adp.setWindowProperty(propCacheKey, null, false);
			}
		}
		else
		{
			//set or overwrite the object store of the security policy
			getSecurityXML();
			xmlSecurity.setObjectStoreId(sName);
		}
		
		// remove class properties
		adp.setClassProperty("ShowProps",Boolean.FALSE);  
		// remove class properties
		adp.setClassProperty("ShowExtra",Boolean.FALSE);		
		
		setXSLParameter("ShowOrHideProps","1");
		setXSLParameter("ShowOrHideExtra","1");
		setCurrentPage(1);
		
		WcmNavigationState navState = this.navState;
		// The new store is written to both states with no item selected, so the class list loads
		// on the next start page.
		authState.objectStoreName=sName;
		navState.objectStoreName=sName;
		authState.selectedID=null;
		navState.selectedID=null;				
		authState.objectType=BaseObject.TYPE_SECURITY_POLICY;
		navState.objType=BaseObject.TYPE_SECURITY_POLICY;
		
	}



	/***************************************************************************
	 * Render the content.
	 *
	 * @param w            output writer.
	 **************************************************************************/	
	public void render(Writer w)
		throws Exception
	{

		switch(nShowContentsMode)
		{
			case SHOW_NONE:
			case SHOW_OBJECT_STORES:
				objectStoreSelect.render(w);
				break;
			case SHOW_CLASSES:
				super.render(w);
				break;
		}		
	} 
 
	
	/**
	 * Set the raw data object store on the class navigation
	 * @param objectStoreID		the name of the objectstore
	 * @throws Exception
	 */
	protected void setData(String objectStoreID) 
		throws Exception
	{
		Document domClasses=null;
		if(objectStoreID!=null && !objectStoreID.equals(""))
		{
			// refresh is passed through so classes are reloaded while it is set.
			domClasses=adp.getObjectStoreClasses(objectStoreID, BaseObject.TYPE_SECURITY_POLICY, refresh);
		}
		super.setData(domClasses, objectStoreID);
	}
	
	/**
	 * Wrapper object store navigation to hook selection events.
	 */
	public class WcmObjectStoreSelect extends WcmObjectStoreNavigation
	{
		public void onSelectDomain(HttpServletRequest request, HttpServletResponse response) 
				throws Exception 
		{
			//select the object store instead of clearing the state
			super.onSelect(request, response);
		}
		
		/**
		 * An object store was selected and the object store name is stored
		 * in the authoring state.
		 * 
		 * @param request
		 * @param response
		 * @throws Exception
		 */
		public void onSelect(HttpServletRequest request, HttpServletResponse response) 
			throws Exception 
		{
			super.onSelect(request,response);
			// initialize state from adp
			WcmAuthoringState authState = WcmAuthoringState.getInstance(WcmObjectStoreClassNavigation.this.adp);
			// super.onSelect stores the decoded name in the navigation state, and it is copied
			// from there into the authoring state.
			authState.objectStoreName=WcmObjectStoreClassNavigation.this.navState.objectStoreName;	
			
			//check access rights on the object store
			long accessMask;
			// The requested right depends on the navigation type: 256 for type 13, otherwise 2.
			if (WcmObjectStoreClassNavigation.this.nType == 13)
			{
				accessMask = 256L;
			}
			else
			{
				accessMask = 2L;
			}
			
			boolean canProceed = WcmObjectStoreClassNavigation.this.adp.getSecurityRight(authState.objectStoreName,
					  								  authState.objectStoreName,
					  								  BaseObject.TYPE_OBJECT_STORE,
					  								  accessMask,
					  								  "Permissions");
			// Both names are cleared before throwing, so later requests do not keep a store the
			// user lacks access to.
			if(!canProceed)
			{
				WcmObjectStoreClassNavigation.this.navState.objectStoreName=null;
				authState.objectStoreName=null;
		     	throw new WcmException(locale,
		     			"server.WcmObjectStoreClassNavigation.cantAdd",
					"The user has insufficient access to this {0}.", LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale));
			}				

			// Classes are loaded here, and skipSetData keeps onStartPage from loading them again.
			WcmObjectStoreClassNavigation.this.setData(authState.objectStoreName);
			
			WcmObjectStoreClassNavigation.this.skipSetData = true;
			WcmObjectStoreClassNavigation.this.nShowContentsMode = SHOW_CLASSES;
		}
	}
}
