/*
 * Rebuilds the favorites tab's child nodes on each call: first one node per user category, then
 * the user's search shortcuts and browse shortcuts, each shortcut group only when its mode is 2.
 * Categories and shortcuts come from the WcmWorkplaceConfig held by the tree module. Every node
 * gets an id built from PAGE_NODE_ID and the category id or shortcut key, so other code can find
 * it again. Category links fire a SelectBucket event and shortcut links a SelectShortcut event,
 * both built on rootURL.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ShortcutsPageDescriptor extends WorkplacePageDescriptor
{
	public static final String PAGE_NODE_ID = "favorites";

	public void addRunTimeViews(WcmController controller,
			WcmAnchorTree treeModule, WcmTreeNode rootNode) throws Exception
	{
		// Clearing before adding keeps repeated calls from stacking duplicate nodes.
		rootNode.clearChildren();
		WcmWorkplaceConfig config = (WcmWorkplaceConfig) treeModule
				.getConfiguration();
		WcmUserPrefs userPrefs = config.getUserPrefs();
		WcmSitePrefs sitePrefs = config.getSitePrefs();
		// The category list depends on the site's eForms-installed flag, which is passed to the
		// user prefs.
		List categories = userPrefs.getCategories(sitePrefs
				.getIsEformsInstalled());
		addCategories(categories, treeModule, rootNode, userPrefs);

		addShortcuts(treeModule, rootNode, userPrefs);
	}

	private void addShortcuts(WcmAnchorTree treeModule, WcmTreeNode rootNode,
			WcmUserPrefs userPrefs)
	{
		// add Search shortcuts (mode 2: shown in the tree)
		if (userPrefs.getSearchShortcutsMode() == 2)
		{
			// Every search shortcut gets the same search-template icon; a key k yields a URL
			// ending "?eventName=SelectShortcut&bucket=search&key=k" and the node id
			// "favorites_shortcut_k".
			Iterator iterator = userPrefs.getShortcutMap(
					"search").values().iterator();
			while (iterator.hasNext())
			{
				WcmShortcut shortcut = (WcmShortcut) iterator.next();
				String key = shortcut.getKey();

				String url = new StringBuffer().append(getSelectShortcutURL(treeModule))
						.append("&bucket=").append(
								"search").append("&key=")
						.append(key).toString();
				WcmIconAnchor anchor = new WcmIconAnchor(url, shortcut
						.getAlias(), "images/type/SearchTemplate16.gif");
				String id = getShorctutNodeId(shortcut);
				WcmTreeNode node = new WcmTreeNode(anchor, id);
				rootNode.addChild(node);
			}
		}

		// add Browse shortcuts (mode 2: shown in the tree)
		if (userPrefs.getBrowseShortcutsMode() == 2)
		{
			// Browse shortcuts take their icon from the shortcut's MIME type through WcmIcons,
			// unlike search shortcuts.
			Iterator iterator = userPrefs.getShortcutMap(
					"browse").values().iterator();

			while (iterator.hasNext())
			{
				WcmShortcut shortcut = (WcmShortcut) iterator.next();
				String key = shortcut.getKey();
				String url = new StringBuffer().append(getSelectShortcutURL(treeModule))
						.append("&bucket=").append(
								"browse").append("&key=")
						.append(key).toString();
				String icon = WcmIcons.getSmallContainerIcon(shortcut
						.getMimeType());
				WcmIconAnchor anchor = new WcmIconAnchor(url, shortcut
						.getAlias(), icon);
				String id = getShorctutNodeId(shortcut);
				WcmTreeNode node = new WcmTreeNode(anchor, id);
				rootNode.addChild(node);
			}
		}
	}

	protected String getSelectShortcutURL(WcmAnchorTree treeModule)
	{
		return new StringBuffer().append(rootURL).append(
				"?eventName=SelectShortcut").toString();
	}

	protected String getSelectCategoryURL(WcmAnchorTree treeModule)
			throws Exception
	{
		return new StringBuffer().append(rootURL).append(
				"?eventName=SelectBucket").toString();
	}

	/**
	 * For a category id c the result is "favorites_bucket_c".
	 */
	public static String getCategoryNodeId(WcmUserPrefs.Category category)
	{
		return new StringBuffer().append(PAGE_NODE_ID).append(
				"_").append("bucket").append("_").append(
				category.getId()).toString();
	}

	/**
	 * For a shortcut key k the result is "favorites_shortcut_k".
	 */
	public static String getShorctutNodeId(WcmShortcut shortcut)
	{
		return new StringBuffer().append(PAGE_NODE_ID).append(
				"_").append("shortcut").append("_").append(
				shortcut.getKey()).toString();
	}

	// categories nodes
	protected void addCategories(List categories, WcmAnchorTree treeModule,
			WcmTreeNode rootNode, WcmUserPrefs userPrefs) throws Exception
	{
		// The base URL is built once; each category appends "&bucket=<id>" to it.
		String startULR = getSelectCategoryURL(treeModule);

		int size = categories.size();
		for (int i = 0; i < size; i++)
		{
			WcmUserPrefs.Category category = (WcmUserPrefs.Category) categories
					.get(i);

			String url = new StringBuffer().append(startULR).append("&bucket=").append(
					category.getId()).toString();
			WcmController controller = treeModule.getController();
			Locale clientLocale = controller.getClientLocale();
			// Labels are localized per category for the controller's client locale, and category
			// links are plain WcmAnchor nodes with no icon.
			String label = category.getLabel(clientLocale);

			WcmAnchor anchor = new WcmAnchor(url, label);
			String id = getCategoryNodeId(category);
			WcmTreeNode node = new WcmTreeNode(anchor, id);
			rootNode.addChild(node);
		}
	}
}
