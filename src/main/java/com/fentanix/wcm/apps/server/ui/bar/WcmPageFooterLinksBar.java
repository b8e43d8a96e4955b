/*
 * Footer link bar that adds anchors only when the site preferences enable footer links. In that
 * case, initialize adds the primary page anchors on the left and a Help link at the far right.
 */
package com.fentanix.wcm.apps.server.ui.bar;

import com.fentanix.wcm.apps.server.presentation.ui.FooterLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmWorkplaceUi;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;

import java.util.List;

public class WcmPageFooterLinksBar extends FooterLinksBar
{

	public void initialize() throws Exception
	{
		WcmWorkplaceConfig config = (WcmWorkplaceConfig)getConfiguration(); 
    	WcmSitePrefs sitePrefs = config.getSitePrefs();
    	
    	// When footer links are off, the bar is left without any anchors.
    	if (sitePrefs.getShowFooterLinks())
		{
			addPrimaryViewAnchors();
			addHelpAnchor();
		}
	}

	protected void addPrimaryViewAnchors() throws Exception
	{
		WcmController controller = getController();
		
		// Primary anchors are skipped in popups and client windows; client sub-windows still get
		// them.
		if (!controller.isPopup()
				&& !IntegrationUtil.isClientWindow(controller))
		{
			WcmDataStore ds = getDataStore();
			List leftAnchors = getLeftAnchors();
			leftAnchors.addAll(WcmWorkplaceLayoutModule
					.getPrimaryPageAnchors(ds));
		}
	}

	/** Adds the Help anchor */
	protected void addHelpAnchor() throws Exception
	{
		// Help opens through the openHelpWindow script, which is given the controller's Help event
		// URL.
		String targetUrl =
			getControllerEventUrl("Help");
		WcmAnchor helpAnchor =
			new WcmAnchor("javascript:openHelpWindow('" + targetUrl + "')", WcmWorkplaceUi.HELP, locale);

		addRightMostAnchor(helpAnchor);
	}
}
