/*
 * Base descriptor for a navigation tab: it holds the tab's root URL, an optional PageNodeInfo for
 * the tab itself and a list of PageNodeInfo views. Subclasses either fill the views once in
 * configurePage, using addViewInfo or addObjectStores, or rebuild tree children on each request in
 * addRunTimeViews; both hooks do nothing here. setRootURL should be called before either hook,
 * because the URL helpers append to rootURL.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.List;

public class WorkplacePageDescriptor implements RootDescriptorInterface
{
	protected String rootURL;

	protected PageNodeInfo pageInfo;

	/**
	 * getPageViews returns this list itself, so callers see, and can change, the same list that
	 * addViewInfo grows.
	 */
	protected List pageViews = new ArrayList();

	public void setRootURL(String rootURL)
	{
		this.rootURL = rootURL;
	}

	public PageNodeInfo getPageInfo()
	{
		return pageInfo;
	}

	public List getPageViews()
	{
		return pageViews;
	}

	public void configurePage(WcmController controller,
			WcmAnchorTree treeModule) throws Exception
	{
	}

	public void addRunTimeViews(WcmController controller,
			WcmAnchorTree treeModule, WcmTreeNode rootNode) throws Exception
	{
	}

	protected void setPageInfo(WcmController controller, String nodeKey,
			WcmString nodeLabel, String nodeURL, boolean isPageSwitch)
	{
		pageInfo = new PageNodeInfo(controller, nodeKey, nodeLabel, nodeURL,
				isPageSwitch);
	}

	protected void addViewInfo(WcmController controller, String nodeKey,
			WcmString nodeLabel, String nodeURL)
	{
		pageViews.add(new PageNodeInfo(controller, nodeKey, nodeLabel, nodeURL,
				false));
	}

	protected void addViewInfo(String nodeKey, String nodeLabel,
			String nodeURL, String iconURL)
	{
		pageViews.add(new PageNodeInfo(nodeKey, nodeLabel, nodeURL, false, iconURL));
	}

	/**
	 * Builds only the query part with no base URL in front: nodeId "tasks_0" gives
	 * "?eventName=SelectTab&nodeId=tasks_0".
	 */
	protected String getSelectTabEvent(String nodeId)
	{
		return new StringBuffer().append("?eventName=SelectTab&nodeId=").append(
				nodeId).toString();
	}
	
	/**
	 * Asks the module for a global SelectTab event URL and, if that throws, falls back to the
	 * relative query built by the one-argument form.
	 */
	protected String getSelectTabEvent(WcmUiModule module, String nodeId)
	{
		try
		{
			return module.getGlobalEventUrl("SelectTab",new StringBuffer().append("nodeId=").append(
					nodeId).toString());
		}
		
		catch (Exception e) // default URL
		{
			return getSelectTabEvent(nodeId);
		}
	}

	protected void addObjectStores(WcmAnchorTree treeModule,
			String nodeIdPrefix, String eventURL) throws Exception
	{
		WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) treeModule
				.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		// Without a navigation data provider on the tree module, no views are added and no error
		// is raised.
		if (ndp != null)
		{
			ObjectStoreAccessUtil OSaccessUtil = new ObjectStoreAccessUtil(
					treeModule.getController(), ndp);
			List names = OSaccessUtil.getFilteredObjectStoreList();
			// A null name list likewise adds nothing.
			if (names != null)
			{
				for (int i = 0; i < names.size(); i++)
				{
					String name = (String) names.get(i);
					// The name is encoded only for the URL; the key and label use the raw name, so
					// store "OS1" with prefix "browse_os_" gives the key "browse_os_OS1".
					String encodedName = WcmEncodingUtil.encodeLabel(name);
					String nodeURL = new StringBuffer().append(eventURL)
							.append(encodedName).toString();
					String nodeKey = new StringBuffer().append(nodeIdPrefix)
							.append(name).toString();
					// Object-store views get a null icon and isPageSwitch false.
					addViewInfo(nodeKey, name, nodeURL, null);
				}
			}
		}
	}

	/**
	 * Unlike addObjectStores, this adds WcmAnchor nodes straight to the given tree node on each
	 * call and leaves pageViews unchanged.
	 */
	protected void addObjectStoresRunTime(WcmAnchorTree treeModule,
			String nodeIdPrefix, String eventURL, WcmTreeNode rootNode)
			throws Exception
	{
		WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) treeModule
				.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

		ObjectStoreAccessUtil OSaccessUtil = new ObjectStoreAccessUtil(
				treeModule.getController(), ndp);

		List names = OSaccessUtil.getFilteredObjectStoreList();
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.get(i);
			String encodedName = WcmEncodingUtil.encodeLabel(name);
			String url = new StringBuffer().append(eventURL).append(
					encodedName).toString();
			WcmAnchor anchor = new WcmAnchor(url, name);

			WcmTreeNode node = new WcmTreeNode(anchor, new StringBuffer().append(
					nodeIdPrefix).append(name).toString());
			rootNode.addChild(node);
		}
	}
}
