/*
 * Fills a navigation tree node with tab links for the author area: a General Tools link on every
 * call, and an Advanced Tools link only when WcmAuthorModule.showAdvancedTools allows it for the
 * controller. Each link pairs a label localized for the client with a SelectTab event URL built on
 * rootURL, so setRootURL needs to run before addRunTimeViews.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.apps.server.ui.WcmAuthorModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Locale;

public class AuthorPageDescriptor extends WorkplacePageDescriptor
{
	/* WcmStrings needed for the anchors in the tree */
	private static final WcmString wsGeneralTools = new WcmString(
			"server.WcmAuthorModule.GeneralTools", "General Tools");

	private static final WcmString wsAdvancedTools = new WcmString(
			"server.WcmAuthorModule.AdvancedTools", "Advanced Tools");

	public void addRunTimeViews(WcmController controller,
			WcmAnchorTree treeModule, WcmTreeNode rootNode) throws Exception
	{
		// Clearing first makes each call rebuild the children instead of appending duplicates, so
		// the tree follows the current advanced-tools check.
		rootNode.clearChildren();
		// Shared prefix; appending a node key gives rootURL +
		// "?eventName=SelectTab&nodeId=author_0".
		String selectTab = new StringBuffer().append(rootURL)
				.append("?eventName=SelectTab&nodeId=").toString();
		addLink(controller, rootNode, "author_0", wsGeneralTools,
				new StringBuffer().append(selectTab)
						.append("author_0").toString());
		if (WcmAuthorModule.showAdvancedTools(controller))
		{
			addLink(controller, rootNode, "author_1", wsAdvancedTools,
					new StringBuffer().append(selectTab)
							.append("author_1")
							.toString());
		}
	}

	/**
	 * Resolves the label in the controller's client locale at call time and adds a child whose key
	 * matches the nodeId in its URL; null is passed as the anchor's third argument.
	 */
	private void addLink(WcmController controller, WcmTreeNode rootNode,
			String nodeKey, WcmString nodeLabel, String nodeURL)
	{
		Locale clientLocale = controller.getClientLocale();
		String label = nodeLabel.toString(clientLocale);
		WcmIconAnchor anchor = new WcmIconAnchor(nodeURL, label, null);
		WcmTreeNode node = new WcmTreeNode(anchor, nodeKey);
		rootNode.addChild(node);
	}
}
