package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.ui.operation.select.SelectOperation;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//Do not Localize class attributes and public methods
public class SelectLayout extends SelectOperation {

	private static final WcmString wsLayoutTitle = new WcmString("server.SelectLayout.selectLayout", "Select Layout");
	
    /**
	    
	 * <p>The WcmController will execute this method when a new user request is received.</p>
	     
	 * @return None
	    
	 * @exception Exception
	 */ 
	public void initialize() throws Exception {
		// Absolutely Required fields
		sSelectMode = "documentsOnly";
		showSelectCurrent = true;
		showSelectReleased = false;		
		showReleaseOnly = true;
		showSelectFromVersions = false;
		primaryTitle = wsLayoutTitle;
		
		//Optional (Best Practice) fields
		hideFilterClass = true;
		sClassFilter = "WcmLayout";
		
		super.initialize();
		
		/*
		 * Really Optional, but good to set up NOW while you are here
		 */
		showSearch = false;
		hideSimpleSearchFilterClass = true;  
		includeSubClass = true; 
			
		BrowseNavigation nav = getBrowseNavigation();
		if (nav != null) {
			nav.setRenderTreeModule(false);
		}
		
	}// end public void initialize() 
	
	
	public void onClientSelect(HttpServletRequest request,
							   HttpServletResponse response)
							   throws Exception {
		
		// only respond when opened from a client window
		
		if (IntegrationUtil.isClientWindow(getController())) {
			Map parameters = new HashMap();
			
			// get the request parameters
			String vsId 		= request.getParameter("vsId");
			String objectStoreName 	= WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
			String label 	= WcmEncodingUtil.decodeLabel(request.getParameter("label"));
			String id			= request.getParameter("id");
			String pathName		= request.getParameter("pathName");
			String objectType 	= request.getParameter("objectType");
			String mimeType 	= request.getParameter("mimeType");
			String majorVerion	= request.getParameter("majorVersion");
			String minorVersion = request.getParameter("minorVersion");
	        
	        parameters.put("vsId", vsId);
	        parameters.put("objectStoreName",objectStoreName);
	        parameters.put("siteName",sPathName);
	        parameters.put("label", label);
	        parameters.put("id",id);
	        parameters.put("objectType",objectType);
	        parameters.put("mimeType",mimeType);
	        parameters.put("majorVersion",majorVerion);
	        parameters.put("minorVersion",minorVersion);
	        
	        ResponseCall responseCall = IntegrationUtil.createResponseCall(getController(), parameters);
	        IntegrationUtil.sendResponse(getController(), responseCall);
		}
		
	} // end public void onClientSelect(HttpServletRequest request, ...

} // end public class SelectLayout extends SelectOperation
