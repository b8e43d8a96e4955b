package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.operation.author.DeleteOperation;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//Do not Localize class attributes and public methods
public class WebContentDeleteOperation extends DeleteOperation {
	
	private WebContentDataProvider wcdp;
	
	/**
	    
	 * <p>The WcmController will execute this method when a new user request is received.  When overriding
	 * this method, the initialize method from the parent class should be called FIRST.</p>
	     
	 * @return None
	    
	 * @exception Exception
	 */	 
    
    public void initialize() throws Exception {
        super.initialize();  
        
        wcdp = (WebContentDataProvider)queryDataProvider(WebContentDataProvider.TYPE);
        
    } // public void initialize() 
    

  //Events
    
	/**

	 * <p>Deletes the selected page or section, removes its shortcut and redirects to the target URL.</p>
	     
	 * @param request - The servlet request
	 * @param response - The servlet response
	    
	 * @exception Exception
	 */	 
	 
	public void onDelete(HttpServletRequest request, 
	 					HttpServletResponse response)
	 					throws Exception {
	 	
	 	
	 	if (state.mimeType.equalsIgnoreCase("application/x-filenet-sp-page")) {
	 		wcdp.deletePage(state.objectStoreName, null,
	 			state.selectedID, true);
	 	} else {
	 		wcdp.deleteSection(state.objectStoreName, null,
	 			state.selectedID, true);
	 	}
	
	 	String objectType = controller.getPageParameter("objectType");
	 	String mimeType = controller.getPageParameter("mimeType");
	 	String category = WcmUserPrefs.getShortcutCategory(objectType,mimeType);
	 	
	 	String vsId = state.verSerID;
	 	String id = state.selectedID;
	 	if (state.objectType == BaseObject.TYPE_STORED_SEARCH) {
	 		id = null;
	 	}
	 	
	 	String key = WcmShortcut.getKey(state.objectStoreName,id, vsId, category);
	 	// remove from shortcut list, if its in there
	 	userPrefs.removeShortcut(key);
	 	
	 	
	 	
	 	WcmURLBuilder retURL  = new WcmURLBuilder(controller.getPageParameter("targetUrl"));
	 	
	 	String eventName = controller.getPageParameter("selectEventName");
	 	String eventOp = controller.getPageParameter("selectEventCommand");
	 	if (eventName != null && eventOp != null) {
			retURL.addParameter("eventName", eventName);
			retURL.addParameter("op", eventOp);
			retURL.addParameter("id", state.selectedID);
	 	}
	    
	 	// clear the object store data.
	 	state.clearObjectStoreData();
	 	
	 	String destinationUrl = retURL.toString();
	 	controller.sendRedirect(destinationUrl);
	 											
	 } // end public void onDelete(HttpServletRequest request,...

	 /**
	 	 *  Override the getApplyButtonText method to get the webContent text.
	 	 */
		protected WcmString getApplyButtonText() {
 			WcmString applyButtonText;
 			if (controller.isPopup()) {
 				if (state.mimeType.equalsIgnoreCase("application/x-filenet-sp-page")) {
 					applyButtonText = new WcmString("server.WebContentDeleteOperation.FinishDeleteApplyText",
 					"To Delete this page, click {0}Apply{1}");
 				} else {
 					applyButtonText = new WcmString("server.WebContentDeleteOperation.FinishDeleteAcceptText",
 					"To Delete this section, click {0}Accept{1}");
 				}
 			} else {
 				if (state.mimeType.equalsIgnoreCase("application/x-filenet-sp-page")) {
 					applyButtonText = new WcmString("server.WebContentDeleteOperation.FinishDeleteApplyText",
 					"To Delete this page, click {0}Apply{1}");
 				} else {
 					applyButtonText = new WcmString("server.WebContentDeleteOperation.FinishDeleteAcceptText",
 					"To Delete this section, click {0}Accept{1}");
 				}
 				
 			}
 			return applyButtonText; 
 			
 		}

} // public class WebContentDeleteOperation extends DeleteOperation
