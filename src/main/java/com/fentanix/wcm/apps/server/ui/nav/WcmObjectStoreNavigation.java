package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * An object store navigation shows the list of object stores visible
 * to the user, or the path to the selected object store.
 * 
 */
public class WcmObjectStoreNavigation extends WcmPathNavigation
{
	
	protected WcmNavigationDataProvider dp;
	/**
	 * Field initializers run at construction, so the path view and command bar are fetched before
	 * initialize.
	 */
	protected PathView oPath=getPathView();
	protected WcmAnchorList oAnchors=getCommandBar();
	protected WcmNavigationState oState;
	protected boolean active=true;
	
	//flag whether we want to show a Get Info in the action toolbar
	protected boolean addGetInfoLink=true;
	private boolean hideObjectStoresPathLink;
	protected PrefsLabel objectStoresLabel;
	private WcmNavigationDataProvider ndp;
	
	
	public void initialize() 
		throws Exception
	{
		objectStoresLabel=LabelConfiguration.getConfiguredLabel("ObjectStores");
		setTitle(objectStoresLabel.getResource(locale)+":");
		
		ndp=(WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		
		dp=(WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		// The state comes from ndp. A later setNavigationDataProvider replaces ndp but not this
		// state.
		oState=WcmNavigationState.getInstance(ndp);
			
		// The base initialize runs last, after the title, providers and state are in place.
		super.initialize();
	}
	
	public void setShowGetInfoLink( boolean on )
	{
		addGetInfoLink=on;
	}

	public void setHideObjectStoresPathLink( boolean hideObjectStoresPathLink ) 
	{
		this.hideObjectStoresPathLink = hideObjectStoresPathLink;
	}
	
	public void onStartPage(HttpServletRequest request,HttpServletResponse response) 
		throws Exception 
	{
		String sFormName=getFormName();
		// Outer domain instance path link
		String url=getFormSubmitUrl(sFormName,"SelectDomain",null);
		WcmAnchor objectStoresAnchor=new WcmAnchor(url,objectStoresLabel.getResource(locale));
		// Inactive links are still added to the path, but disabled.
		if(!active)
			objectStoresAnchor.setDisabled(true);
		if(!hideObjectStoresPathLink) {
		oPath.addAnchor(objectStoresAnchor);
		}
		// Inner object store instance path link
		if(oState.objectStoreName!=null && oState.objectStoreName.length()>0)
		{
			// The name is encoded with encodeLabel and decoded with decodeLabel in
			// onSelectObjectStore.
			url=getFormSubmitUrl(sFormName,"SelectObjectStore","objectStoreName="+WcmEncodingUtil.encodeLabel(oState.objectStoreName));
			WcmAnchor oObjectStoreAnchor=new WcmAnchor(url,oState.objectStoreName);
			if(!active)
				oObjectStoreAnchor.setDisabled(true);
			oPath.addAnchor(oObjectStoreAnchor);
			
			// Object store info link, only if rendering allowed by the UI configuration
			if (addGetInfoLink)
			{
			
			    WcmDataStore ds = getDataStore();
			    WorkplaceActionConfiguration helper =
			    	new WorkplaceActionConfiguration(this.config, ds, getController());
						
			    if (helper.getInfoLinkRenderingAllowed())
				{
			        url = getFormSubmitUrl(sFormName, "GetInfo", null);
				    WcmIconAnchor oInfoAnchor =
				        new WcmIconAnchor(url,
										  WcmCommandString.GET_INFO,
										  "images/action/GetInfo16.gif",
										  locale);
	
				    oAnchors.addAnchor(oInfoAnchor);
				}
			}

			// Dont render the navigation, only path and actions.
			setRenderNavigation(false);
		}
		else
		{				
			// Get the objectstores data doc and set it on the object store web navigation.
            WcmWorkplaceConfig config= WcmWorkplaceConfig.getInstance( getController() );
            // In this branch the store name is null or empty, and the prefs are looked up with
            // that value.
            WcmObjectStorePrefs osp=config.getObjectStorePrefs(oState.objectStoreName);
            
            //set these values to use when generating doc.
    	    ndp.setSortParameters(osp.getFolderNameProperty(),
						  		  osp.getDocumentNameProperty(),
						  		  osp.getCustomObjectNameProperty());
				
			//update object Stores which are visible to user.
			ObjectStoreAccessUtil OSaccessUtil = new ObjectStoreAccessUtil(getController(), ndp);
			// Only object stores visible to the user are listed.
			Document oObjectStores  = OSaccessUtil.getFilteredObjectStoreListDoc();
			
			//Set the object stores over.
            setXML(oObjectStores);
		}
	}

	/**
	 * Enables or disables the path links.
	 */	
	public void setActiveLinks(boolean newActive)
	{
		active=newActive;
	}

	/** 
	 * Called when an object store is selected.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{
		onSelectObjectStore(request,response);
	}

	/** 
	 * Called when the object stores path link is selected; clears the navigation state.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelectDomain(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{
		oState.clearData();
	}

	public void onSelectObjectStore(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{
		oState.objectStoreName=WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		// set this just so it is clear what was picked, it is the same value as the object store
		oState.selectedID=WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		oState.selectedLabel=WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		oState.objType=BaseObject.TYPE_OBJECT_STORE;
	}

	public void onGetInfo(HttpServletRequest request, HttpServletResponse response) 
		throws Exception 
	{
		// Without a selected store no redirect is sent and the response is left untouched.
		if(oState.objectStoreName!=null)
		{				
			String sURL =getControllerEventUrl("GetInfo",
					   							"returnUrl="+
					   							WcmEncodingUtil.encodeURL(getPageUrl(getBaseUrl()))+"&"+
					   							"objectType"+"="+WcmParameter.getObjectTypeString(BaseObject.TYPE_OBJECT_STORE)+"&"+
					   							"objectStoreName"+"="+WcmEncodingUtil.encodeLabel(oState.objectStoreName));
			getController().sendRedirect(sURL);
		}
	}

	public void setNavigationDataProvider(WcmNavigationDataProvider ndp){
		this.ndp=ndp;
		
	}
}
