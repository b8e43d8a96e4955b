package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.apps.server.ui.operation.author.DeleteVersionOperation;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//Do not Localize class attributes and public methods
public class WebContentDeleteVersionOperation extends DeleteVersionOperation {
	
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
	
	/**

	 * <p>The delete routine will delete the array of Ids that were selected and keep the errors
	 * reported for them.  If nothing was selected, a warning popup is opened.</p> 
	     
	 * @param request - The servlet request
	 * @param response - The servlet response
	    
	 * @exception Exception
	 */	
	public void onDelete(HttpServletRequest request,
						 HttpServletResponse response)
					  	throws Exception {

		// get the selected Ids
		selectedIds = request.getParameterValues("id");
					
		if (selectedIds != null) {
			if (authState.mimeType.equalsIgnoreCase("application/x-filenet-sp-page")) {
				errorMap = wcdp.deletePage(authState.objectStoreName,selectedIds);
			} else {
				errorMap = wcdp.deleteSection(authState.objectStoreName,selectedIds);
			}		
			setModuleProperty("selectedIds",selectedIds);		
			setModuleProperty("errorMap",errorMap);

			pageMode = 1;
			setModuleProperty("pageMode",new Integer(pageMode));
		} else {
			// nothing selected: show a warning popup
			
			WcmURLBuilder url = new WcmURLBuilder(new StringBuffer().append(getBasePath()).
						append("/operations/WcmWarningPrompt.jsp").toString());
			
			
			url.addParameter("title",wsOperationTitle.toString(locale),true);
			url.addParameter("path",wsTitleLabel.toString(locale),true);
			url.addParameter("pathValue",authState.selectedLabel,true);
			url.addParameter("pathLabelInfo",wsTitleInfo.toString(locale),true);
			url.addParameter("warning",wsNoItemsSelected.toString(locale),true);
			url.addParameter("windowIdMode","CREATE_POPUP");
			url.addParameter("returnUrl",new StringBuffer().append(getBasePath()).
					append("/WcmCloseWindow.jsp").toString());
			
			controller.openPopup(url.toString(),"",650,250);
			
		}
		
	} // end public void onDelete(HttpServletRequest request,...	
	
} // end public class WebContentDeleteVersionOperation extends DeleteVersionOperation
