/*
 * Holds one navigation node: its key, display label, target URL, whether it switches pages, and an
 * optional icon URL, all as public mutable fields.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmString;

public class PageNodeInfo
{
	public String nodeKey;

	public String nodeLabel;

	public String nodeURL;

	public boolean isPageSwitch;

	public String iconURL;

	/**
	 * Resolves the label once for the controller's client locale and leaves iconURL null.
	 */
	public PageNodeInfo(WcmController controller, String nodeKey,
			WcmString nodeLabel, String nodeURL, boolean isPageSwitch)
	{
		this.nodeKey = nodeKey;
		this.nodeLabel = nodeLabel.toString(controller.getClientLocale());
		this.nodeURL = nodeURL;
		this.isPageSwitch = isPageSwitch;
	}
	
	public PageNodeInfo(String nodeKey, String nodeLabel, String nodeURL, boolean isPageSwitch, String iconURL)
	{
		this.nodeKey = nodeKey;
		this.nodeLabel = nodeLabel;
		this.nodeURL = nodeURL;
		this.isPageSwitch = isPageSwitch;
		this.iconURL = iconURL;
	}
}
