/*
 * Builds a paged list of security policy objects, set up again on each page start with its XSL
 * stylesheet and the URLs that stylesheet needs. The page size is read from a per-window property.
 * onPageSizeChange writes that property and cleanup clears it. When the property is absent, the
 * size falls back to the workplace magazine page size. A size chosen in a window therefore holds
 * across page starts until cleanup runs.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityPolicyListView extends WcmItemsListView
{
	private static final WcmString wsNoSecurityPolicies = new WcmString(
		"server.SecurityPolicyListView.NoSecurityPolicies", 
		"There are no security policies to display"
	);
	
	public void onStartPage(HttpServletRequest request, 
		HttpServletResponse response) throws Exception
	{
		super.onStartPage(request, response);
		
		setSelectedObjects("securitypolicy");
		setShowItemsFound(true);
		setInfoLinkMode(true);
		setHideButtonsInInfo(true);
		setNoItemsText(wsNoSecurityPolicies);
	
		setXSL(new StringBuffer()
			.append("list")
			.append(File.separator)
			.append("WcmSecurityPolicyListView.xsl").toString()
		);
		
		setXSLParameter("redirectURL", 
			getControllerEventUrl("GetInfo", null));
		
		// The same base URL feeds both currentPageURL and returnURL; returnURL also carries the
		// controller's window ID and is URL-encoded.
		String pageURL = getBaseUrl();
		setXSLParameter("currentPageURL", pageURL);
		
		// Encode the window ID as part of the current page URL.
		setXSLParameter("returnURL", 
			WcmEncodingUtil.encodeURL(
				WcmUi.encodeWindowId(
					getController().getWindowId(), pageURL)));
		
		// Runs last, so a size stored by onPageSizeChange takes precedence over the configured
		// default.
		setPageSize(getPageSize());
	}
	
	public void onPageSizeChange(GlobalEvent e) throws Exception
	{
		String size = e.request.getParameter("size");
		// An empty size parameter leaves the stored window property as it was.
		if (size.length() > 0)
			setWindowProperty("pageSize", size, false);
	}
	
	public void cleanup() throws Exception
	{
		// With the property cleared, the next getPageSize falls back to the configured magazine
		// page size.
		setWindowProperty("pageSize", null, false);
	}
	
	private int getPageSize() throws Exception
	{
		// First, look into the window properties.
		String pageSize = (String) getWindowProperty("pageSize");
		if (pageSize == null) {
			// Nothing found in the window properties.  Grab it from the configuration.
			WcmWorkplaceConfig workplaceConfig = WcmWorkplaceConfig.getInstance(getController());
			return workplaceConfig.getCommonPrefs().getMagazinePageSize();
		}
		// The property is stored as text, so "25" parses to 25; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(pageSize);
	}
}
