package com.fentanix.wcm.apps.server.ui.list.form;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***********************************************************************
 * WCM Link Template Field Mapping List View.  This module presents the
 * properties for a Link Template.
 *
 **********************************************************************/
public class DocumentLinkMapListView extends WcmItemsListView 
{
	private WcmAuthoringDataProvider adp = null;
	private WcmWorkplaceConfig config = null;
	private FormState formState = null;
	
	private int pageSize = 10;
	private int maxCount = 10000;

	private boolean refresh = true;
		
	/***********************************************************************
	 * Default constructor
	 **********************************************************************/
	public DocumentLinkMapListView() 
	{
		super();
	}

	/***********************************************************************
	 * Initialize this module.  Just look up the location of the
	 * data provider.
	 * 
	 * @param - None
	 * @return - void
	 **********************************************************************/
	public void initialize() throws Exception 
	{
		config = WcmWorkplaceConfig.getInstance( getController() );
		String basePath = (String)getDataStore().getValue("global.baseLocalPath");

		// Locate the data provider.
	    adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		formState = FormState.getInstance( adp );

		// Call super initialize to set up XSLModule.
		super.initialize();
	
		// Send information to all XSL through parameters.
		setXSL("list"+File.separator+"DocumentLinkMapListView.xsl");
		setXSLParameter("returnURL", getPageUrl(null, null));
		WcmURLBuilder url = new WcmURLBuilder(getPageUrl(getBasePath() + "/properties/LinkMap.jsp", null));
		url.addParameter("op", "Map");
		// Type 2 marks link mapping, apart from the 0 and 1 that DocumentFieldMapListView sends to
		// its property map page.
		url.addParameter("type", 2); // link field mapping
		setXSLParameter("linkSelectURL", url.toString());
		setShowItemsFound( true );
	}

	/***********************************************************************
	 * Render method for the link properties field map list view.
	 * First get the link policy property names.
	 * 
	 * @param request, HttpServletRequest
	 * @param response, HttpServletResponse
	 * @return - void
	 **********************************************************************/
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// A fixed page size of 10, applied again on every start page.
		setPageSize(pageSize);
	
		// The "viewPolicy" class property must already hold a DocumentPolicy. If it is null, the
		// next line throws NullPointerException, and any other type makes the cast fail.
		DocumentPolicy dp = (DocumentPolicy)adp.getClassProperty("viewPolicy");
		setXML( dp.getDocumentElement() );
	}
}
