/*
 * Rebuilds the home tab's child nodes from workplace preferences on each call: first the user's
 * own portal pages, then the pages of the site's portal places whose access roles the current user
 * passes. Both groups share one running counter, so nodes are keyed home0, home1 and so on in that
 * order, and each URL carries the same number as both nodeId and tab. The tree module's
 * configuration must be a WcmWorkplaceConfig, or the cast fails.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPage;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPlace;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomePageDescriptor extends WorkplacePageDescriptor
{
	public void addRunTimeViews(WcmController controller,
			WcmAnchorTree treeModule, WcmTreeNode rootNode) throws Exception
	{
		// Create list for pages from customizer
		WcmWorkplaceConfig config = (WcmWorkplaceConfig) treeModule
				.getConfiguration();
		WcmSitePrefs sitePrefs = config.getSitePrefs();
		WcmUserPrefs userPrefs = config.getUserPrefs();
		List groupPageList = sitePrefs.getPortalPlaces();
		List portalPages = userPrefs.getPortalPages();
		WcmDataStore datastore = treeModule.getController().getDataStore();
		List sitePages = new ArrayList();
		// A null or empty place list leaves sitePages empty, so only the user's pages are shown.
		if (groupPageList != null && groupPageList.size() > 0)
		{
			for (Iterator i = groupPageList.iterator(); i.hasNext();)
			{
				PrefPortalPlace groupPage = (PrefPortalPlace) i.next();
				List pages = groupPage.getPlacePageList();
				for (Iterator j = pages.iterator(); j.hasNext();)
				{
					PrefPortalPage page = (PrefPortalPage) j.next();
					String[] roleArray = page.getAccessRoles();
					// Obtain the AccessRoles instance through its factory method.
					AccessRoles roles = AccessRoles.getInstance(datastore);
					// Pages whose roles fail the check are left out; the check uses the datastore
					// taken from the tree module's controller.
					if (roles.checkRoleAccess(roleArray))
						sitePages.add(page);
				}
			}
		}
		// tab carries on across both loops: with two user pages and one permitted site page the
		// keys are home0, home1 and home2, and the site page's URL ends "nodeId=home2&tab=2".
		int tab = 0;
		rootNode.clearChildren();
		String selectTab = new StringBuffer().append(rootURL).append(
				"?eventName=SelectTab&nodeId=").toString();
		for (Iterator i = portalPages.iterator(); i.hasNext();)
		{
			PrefPortalPage page = (PrefPortalPage) i.next();
			WcmIconAnchor anchor = new WcmIconAnchor(new StringBuffer().append(
					selectTab).append("home").append(tab).append("&tab=")
					.append(tab).toString(), page.getLabel(), null);
			WcmTreeNode node = new WcmTreeNode(anchor, new StringBuffer().append(
					"home").append(tab).toString());
			rootNode.addChild(node);
			++tab;
		}
		// Site pages come after user pages, in place order and then page order within each place.
		for (Iterator i = sitePages.iterator(); i.hasNext();)
		{
			PrefPortalPage page = (PrefPortalPage) i.next();
			WcmIconAnchor anchor = new WcmIconAnchor(new StringBuffer().append(
					selectTab).append("home").append(tab).append("&tab=")
					.append(tab).toString(), page.getLabel(), null);
			WcmTreeNode node = new WcmTreeNode(anchor, new StringBuffer().append(
					"home").append(tab).toString());
			rootNode.addChild(node);
			++tab;
		}
	}
}
