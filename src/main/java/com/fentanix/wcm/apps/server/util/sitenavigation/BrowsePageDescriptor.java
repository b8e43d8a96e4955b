/*
 * Registers one page view per object store in the filtered list, each keyed "browse_os_<name>" and
 * linking to a SelectObjectStore event; configurePage builds the list once through the inherited
 * addObjectStores.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;

public class BrowsePageDescriptor extends WorkplacePageDescriptor
{
	public static final String PAGE_NODE_ID = "browse";

	public static final String OBJECT_STORE_NODE_PREFIX = "browse_os_";

	public void configurePage(WcmController controller,
			WcmAnchorTree treeModule) throws Exception
	{
		addObjectStores(treeModule, OBJECT_STORE_NODE_PREFIX, new StringBuffer()
				.append(rootURL).append(
						"?eventName=SelectObjectStore&objectStoreName=")
				.toString());
	}
}
