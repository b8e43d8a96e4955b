/*
 * Declares the search page's node id and object-store key prefix; configurePage does nothing, so
 * this descriptor registers no page views and adds no run-time nodes.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;

public class SearchPageDescriptor extends WorkplacePageDescriptor
{
	public static final String PAGE_NODE_ID = "search";

	public static final String OBJECT_STORE_NODE_PREFIX = "search_os_";

	public void configurePage(WcmController controller,
			WcmAnchorTree treeModule) throws Exception
	{
		
	}
}
