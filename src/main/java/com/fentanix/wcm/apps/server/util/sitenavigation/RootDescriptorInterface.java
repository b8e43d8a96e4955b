package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;

import java.util.List;

/**
 * Contract for a top-level navigation page. The implementations here build their URLs from the
 * root URL, so it is set before configurePage or addRunTimeViews.
 */
public interface RootDescriptorInterface
{
	/**
	 * Set url which should be called by this item's href - directly or as parent of event
	 * @param rootURL the base url for this page
	 */
	public void setRootURL(String rootURL);
	
	/**
	 * Null unless the implementation has set page info.
	 */
	public PageNodeInfo getPageInfo();
	
	/**
	 * The views collected by configurePage, in the order they were added.
	 */
	public List getPageViews();

	/**
	 * initialize one-time-only page settings
	 * @param controller the controller for the module
	 * @param treeModule the instance of the tree module
	 */
	public void configurePage(WcmController controller, WcmAnchorTree treeModule) throws Exception;

	/**
	 * Add all the children of this page to the tree.
	 * @param controller controller of the module in which this tree is being built
	 * @param rootNode Node to which you should add the child nodes for this page
	 */
	public void addRunTimeViews(WcmController controller, WcmAnchorTree treeModule,
			WcmTreeNode rootNode) throws Exception;
}
