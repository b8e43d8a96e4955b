/*
 * Describes the admin tab of the workplace navigation: configurePage hands the fixed tab id,
 * label, JSP page name and a true flag to the inherited setPageInfo.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.apps.server.util.WcmWorkplaceUi;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * Descriptor for the WCM Admin page
 */
public class AdminPageDescriptor extends WorkplacePageDescriptor {
	public static final String TAB_ID = "admin";
	public static final WcmString TAB_LABEL = WcmWorkplaceUi.ADMIN_TAB;
	public static final String PAGE_NAME = "WcmAdmin.jsp";
	
	/** 
	 * {@inheritDoc}
	 */
	public void configurePage(WcmController ctlr, WcmAnchorTree sitePages) throws Exception {
		// The tab is configured the same way for every call; sitePages is not used here.
		setPageInfo(ctlr, TAB_ID, TAB_LABEL, PAGE_NAME, true);
	}
}
