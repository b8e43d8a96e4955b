package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Class WcmSubscriptionNavigation provides path navigation  
 * 
 * Inherits from class WcmObjectStoreNavigation
 * 
 */
public class WcmSubscriptionNavigation extends WcmObjectStoreNavigation {

		private WcmAuthoringDataProvider adp;
		private WcmNavigationDataProvider ndp; 
		private WcmNavigationState oState; 
	    
		/**
		 * Field initializers run during construction, before initialize(), so these hold whatever
		 * getCommandBar() and getPathView() return at that point.
		 */
		private WcmAnchorList oAnchors = getCommandBar();
	    private PathView oPath = getPathView();

	    /**
	     * Providers and the navigation state are set before super.initialize(), so they are
	     * available when it runs.
	     */
	    public void initialize() throws Exception 
	    {
			// initialize the data providers
	    	adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
	    	ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
	    	// create the state for the navigation and initialize it properly 
		    oState = WcmNavigationState.getInstance(ndp);
		    super.initialize();
	    }

	        	
		/**
		 * Event that is fired when the webcontent module is loaded.
		 * 
		 * @param request the request object
		 * @param response the response object
		 * @throws Exception if there is any problem with statement
		 */
		public void onStartPage(HttpServletRequest request,
				HttpServletResponse response) throws Exception {
	        // get the form name
	        String sFormName = getFormName();

	        // The object stores root anchor is always the first path entry.
	        oPath.addAnchor(getFormSubmitUrl(sFormName,"SelectDomain", null), objectStoresLabel.getResource(locale));
                    
	        // we have data available -> show the object store path navigation

	        if (oState.objectStoreName != null && !oState.objectStoreName.equals("")) 
	        {
	        	// now check if it is a subscription item
	        	WcmAnchor oObjectStoreAnchor = new WcmAnchor(
                    getFormSubmitUrl(sFormName, "SelectObjectStore","objectStoreName=" + WcmEncodingUtil.encodeLabel(oState.objectStoreName)), 
                    oState.objectStoreName);
	        	// Second path level: the chosen object store, with its name encoded for the URL.
	        	oPath.addAnchor(oObjectStoreAnchor);
	        	// A selected subscription adds a third path level. The Get Info action is offered
	        	// only when none is selected.
	        	if ((oState.selectedLabel!= null ) && (!oState.selectedLabel.equals(""))) 
	        	{
						
                        
		        	WcmAnchor oSubscriptionAnchor = new WcmAnchor(
	                    getFormSubmitUrl(sFormName, "SelectSubscription","label=" + 
	                    WcmEncodingUtil.encodeLabel(oState.selectedLabel)), 
	                    		oState.selectedLabel);
		     		oPath.addAnchor(oSubscriptionAnchor);
	        	}	
	        		else {
	        				// The setting is cached as a module property. Null means it has not
	        				// been computed yet, so WorkplaceActionConfiguration is asked only
	        				// once and later renders reuse the stored value.
	        				Boolean showInfoLink = (Boolean)getModuleProperty("showInfoLink");
							if (showInfoLink == null)
							{
	        					WcmDataStore ds = getDataStore();
	        		    
	        					WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config,ds,getController());
	        					boolean showGetInfo = helper.getInfoLinkRenderingAllowed();

	        					showInfoLink = new Boolean(showGetInfo);
	        					setModuleProperty("showInfoLink", showInfoLink);
	        				}
	        				if (showInfoLink.booleanValue()) 
	        				{
	        				    WcmIconAnchor oInfoAnchor = new WcmIconAnchor(
	        	        			 getFormSubmitUrl(sFormName, "GetInfo", null), 
	        	        			    WcmCommandString.GET_INFO, 
	        	        			    "images/action/GetInfo16.gif",
	        	        			locale);
	        					oAnchors.addAnchor(oInfoAnchor);
	        				}
	        			}
	        	// Once an object store is chosen, only the path is rendered and the list is
	        	// hidden.
	        	setRenderNavigation(false);
	        } 
	        else 
	        {
	        	// access the preference object of the workplace
	            WcmWorkplaceConfig oConfig = WcmWorkplaceConfig.getInstance(getController());
	            
	            // get the preferences for this object store
	            WcmObjectStorePrefs oPrefs = oConfig.getObjectStorePrefs(oState.objectStoreName);
	            
	            // and propagate the needed sort criteria
	            ndp.setSortParameters(oPrefs.getFolderNameProperty(), 
	            					  oPrefs.getDocumentNameProperty(), 
	            					  oPrefs.getCustomObjectNameProperty());
	            
	            // With no object store chosen, the list shows the filtered set of object stores.
	            ObjectStoreAccessUtil OSaccessUtil = new ObjectStoreAccessUtil(getController(),this.dp);
	            
	            Document oObjectStores = OSaccessUtil.getFilteredObjectStoreListDoc();

	            
	            this.setXML(oObjectStores);
	            
	        }
	    }
	    
	    /**
		 * Handler for the onSelect event.
		 *
		 * @param request the request object
		 * @param response the response object
		 * @throws Exception if there is any problem with the data provider
		 */
	    public void onSelect(HttpServletRequest request,
	                            HttpServletResponse response) throws Exception {
	        // reset the selection
	        
	        oState.selectedID = null;
	        // The subscription selection is cleared before the base handler runs, so it never
	        // survives a new selection.
	        oState.selectedLabel = null;
	        
	        super.onSelect(request, response);

	    }

	    /**
		 * Handler for the onSelectDomain event. It is fired when the user clicks on the
		 * object stores link in the navigation path.
		 *
		 * @param request the request object
		 * @param response the response object
		 * @throws Exception if there is any problem with the data provider
		 */
	    public void onSelectDomain(HttpServletRequest request,
	                                    HttpServletResponse response) throws Exception {
	        
	        // Going back to the object stores root drops the subscription selection.
	        oState.selectedID = null;
	        oState.selectedLabel = null;
	        
	        // reset the authoringstate as well
	        WcmAuthoringState aState = WcmAuthoringState.getInstance(adp);	    
	        // The authoring state's selection is cleared too, so both states agree that nothing is
	        // selected.
	        aState.selectedID = null;
	    	
	    	super.onSelectDomain(request, response);
	    }

	    /**
		 * Handler for the onSelectObjectStore event. It is fired when the user clicks on
		 * an object store link in the navigation path.
		 *
		 * @param request the request object
		 * @param response the response object
		 * @throws Exception if there is any problem with the data provider
		 */
	    public void onSelectObjectStore(HttpServletRequest request,
	                                     HttpServletResponse response) throws Exception {
	    	// Clearing runs after the base handler, so the selection is empty afterwards whatever
	    	// the base handler left in it.
	    	super.onSelectObjectStore(request, response);
	        
	        oState.selectedID = null;
	        oState.selectedLabel = null;
	       
	    }

}
