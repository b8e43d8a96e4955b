/*
 * Renders a tree as rows of an HTML table, one row per visible node, with a subclass deciding each
 * node's type and whether it is selected. renderNode checks hiding, records the node's heading for
 * its depth, then dispatches by type to one of four row renderers, which build rows from
 * renderOpenRow or renderOpenRowBar, renderLink and renderCloseRow. Rendering state is shared
 * across calls: hideMode and unhideDepth track a hidden subtree, which assumes nodes arrive parent
 * before descendants. viewHeadings keeps one heading per depth, and atSelected marks whether the
 * selected wizard step has been passed. renderOpeningHTML must run before the rows and
 * renderClosingHTML after them; onExpand and onCollapse toggle a node named by the request.
 */
package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a tree in HTML format. Subclasses must implement code which
 * understands how to digest a node and determine its type and whether it is
 * selected.
 */
public abstract class TreeView extends WcmAnchorTree {

	/**
	 * Localized strings, each given as a key plus default text; wsSelected prefixes the accessible
	 * heading of a selected panel and wsModified prefixes it for icon anchors.
	 */
	public static final WcmString wsSelected = new WcmString("server.WcmTreeView.selected",
			"Selected");
	public static final WcmString wsModified = new WcmString("server.WcmTreeView.modified",
			"Modified");
	public static final WcmString wsActionHeading = new WcmString(
			"server.WcmTreeView.actionHeading", "Action");

	/**
	 * Type codes returned by getNodeType and switched on in renderNode; any value other than 1 to
	 * 3 is rendered like DEFAULT_TYPE.
	 */
	public static final int DEFAULT_TYPE = 0;
	public static final int ACTION_TYPE = 1;
	public static final int WIZARD_PANEL_TYPE = 2;
	public static final int INFO_PANEL_TYPE = 3;

	/**
	 * Request parameter holding the node id, written into expand/collapse event URLs and read back
	 * by setCollapsed.
	 */
	protected static final String NODE_ID = "nodeId";
	protected static final WcmString wsExpand = new WcmString("server.WcmTreeView.expand", "Expand");
	protected static final WcmString wsCollapse = new WcmString("server.WcmTreeView.collapse",
			"Collapse");

	/**
	 * Ids of hidden subtree roots, each mapped to itself; only the keys are consulted.
	 */
	protected Map hiddenNodes = new HashMap();
	/**
	 * True while rendering inside a hidden subtree; unhideDepth is the depth of that subtree's
	 * root, -1 until one is found.
	 */
	protected boolean hideMode;
	protected int unhideDepth = -1;
	/**
	 * Heading per depth under keys "heading_1", "heading_2" and so on, overwritten by each node at
	 * that depth, so shallower entries describe the current node's ancestors.
	 */
	protected Map viewHeadings = new Hashtable();
	protected WcmString viewRootHeading;
	/**
	 * Controls the thin bar row that renderOpeningHTML writes at the top of the table, and its CSS
	 * class.
	 */
	protected boolean writeBar = true;
	protected String writeBarCSS = "treeViewInfo";
	protected boolean wizardMode = false;
	/**
	 * Reset per rendering; becomes true once the selected wizard step is rendered, so only steps
	 * before it show as completed.
	 */
	protected boolean atSelected = false;

	protected abstract int getNodeType(WcmTreeNode node, int depth);

	protected abstract boolean isSelected(WcmTreeNode node, int depth);

	/**
	 * Subclass hook for hiding a node beyond hiddenNodes; here nothing extra is hidden.
	 */
	protected boolean hideAnyway(String nodeId) throws Exception {
		return false;
	}

	/**
	 * Trace: a hidden node at depth 2 sets hideMode and unhideDepth 2, its depth-3 children stay
	 * hidden because 3 > 2, and the next depth-2 sibling ends hide mode and is tested afresh.
	 */
	protected boolean isHidden(String nodeId, int depth) throws Exception {
		if (hideMode) {
			if (depth <= unhideDepth) {
				hideMode = false;
			}
		}
		if (!hideMode) {
			hideMode = hiddenNodes.containsKey(nodeId) || hideAnyway(nodeId);
			unhideDepth = hideMode ? depth : unhideDepth;
		}
		return hideMode;
	}

	/**
	 * Takes effect for nodes rendered after the call, hiding the node and all its descendants.
	 */
	public void hideNode(String nodeId) {
		hiddenNodes.put(nodeId, nodeId);
	}

	public void showNode(String nodeId) {
		hiddenNodes.remove(nodeId);
	}

	/**
	 * Switching wizard mode on also restyles the bar; switching it off leaves writeBarCSS
	 * unchanged.
	 */
	public void setWizardMode(boolean wizardMode) {
		this.wizardMode = wizardMode;
		if (this.wizardMode) {
			writeBarCSS = "tabBarSelected";
		}
	}

	public void setWriteBar(boolean writeBar) {
		this.writeBar = writeBar;
	}

	public void setWriteBar(boolean writeBar, String cssClass) {
		this.writeBar = writeBar;
		writeBarCSS = cssClass;
	}

	public void setViewRootHeading(WcmString heading) {
		viewRootHeading = heading;
	}

	/**
	 * A missing nodeId parameter or an id that findNode cannot resolve leaves the tree unchanged.
	 */
	public void setCollapsed(HttpServletRequest request, boolean collapsed) {
		String nodeId = request.getParameter(NODE_ID);
		if (nodeId != null) {
			WcmTreeNode node = findNode(nodeId);
			if (node != null) {
				node.setCollapsed(collapsed);
			}
		}
	}

	// Event Handlers
	public void onExpand(HttpServletRequest request, HttpServletResponse response) throws Exception {
		setCollapsed(request, false);
	}

	public void onCollapse(HttpServletRequest request, HttpServletResponse response) throws Exception {
		setCollapsed(request, true);
	}

	/**
	 * Joins the headings of depths 1 to depth-1, so the node's own heading is excluded; at depth 3
	 * with headings "Site" and "Pages" this gives " Site Pages", or "Modified Site Pages" when
	 * isActionLink is set.
	 */
	protected String getVoiceViewHeading(int depth, boolean isActionLink) {
		String result = isActionLink ? wsModified.toString(locale) : "";
		for (int i = 1; i < depth; i++) {
			result = result + " " + viewHeadings.get("heading_" + i);
		}

		return result;
	}

	protected void renderOpeningHTML(Writer writer) throws Exception {
		// Reset here so every rendering marks wizard steps completed only until the selected one.
		atSelected = false;
		writer.write("<table width='145' cellpadding='1' cellspacing='0' border='0'>\n");
		// The bar row spans three columns, matching the three cells of rows opened by
		// renderOpenRowBar.
		if (wizardMode || writeBar) {
			String colspan = wizardMode ? "3" : "3";
			writer.write("<tr>\n");
			writer.write("<td colspan='" + colspan
					+ "' height='5' width='100%' class='" + writeBarCSS + "'>");
			writer.write("<img src='images/web/common/Spacer.gif' width='1' height='1'/></td>\n");

			writer.write("</tr>\n");
		}
	}

	protected void renderClosingHTML(Writer writer) throws Exception {
		writer.write("</table>\n");
	}

	protected String getIconUrl(WcmAnchor anchor) {
		// Anchors that are not icon anchors get the spacer image, so an img tag can always be
		// written.
		String result = "images/web/common/Spacer.gif";
		if (anchor instanceof WcmIconAnchor) {
			result = ((WcmIconAnchor) anchor).getIconUrl();
		}

		return result;
	}

	protected void renderOpenRowBar(Writer writer, int level, String cssClass) throws IOException {
		// An empty 18-pixel cell comes first, then a cell indented level pixels; callers close
		// this cell and add a third cell, giving three columns.
		writer.write("<tr>\n");

		writer.write("<td height='18'>\n");
		writer.write("</td>\n");

		writer.write("<td style='padding-left: " + level);
		writer.write("px;' nowrap class='");
		writer.write(cssClass);
		writer.write("'>");
	}

	protected String getImageHTML(String width, String height, String src, String voiceHeading,
			String label) {
		// Only voiceHeading and label are HTML-encoded; width, height and src are written as
		// given.
		StringBuffer html = new StringBuffer();
		html.append("<img class='treeViewIcon' ");
		html.append("height='");
		html.append(height);
		html.append("' ");
		html.append("width='");
		html.append(width);
		html.append("' ");
		html.append("border='0' ");
		html.append("src='");
		html.append(src);
		html.append("' ");
		html.append("align='absmiddle' ");
		html.append("alt=\"").append(WcmEncodingUtil.encodeHTML(voiceHeading)).append("\" ");
		html.append("title=\"").append(WcmEncodingUtil.encodeHTML(label)).append("\" ");
		html.append("/>");

		return html.toString();
	}

	protected void renderLink(Writer writer, String url, String cssClass, String label,
			boolean modal, boolean isDisabled, String voiceHeading) throws Exception {
		renderLink(writer, url, cssClass, label, modal, isDisabled, voiceHeading, 0, 0);
	}

	protected void renderLink(Writer writer, String url, String cssClass, String label,
			boolean modal, boolean isDisabled, String voiceHeading, int windowHeight,
			int windowWidth) throws Exception {

		// A null URL or a disabled anchor yields a plain span, so the label shows without a link.
		if (url == null || isDisabled) {
			writer.write("<span class='" + cssClass + "'>");
		} else {
			// Modal links open a new window through the createNewWindow script function, sized 800
			// by 600 unless both dimensions are given; the window name is built from voiceHeading.
			if (modal == true) {
				if (windowWidth == 0) {
					windowWidth = 800;
				}
				if (windowHeight == 0) {
					windowHeight = 600;
				}

				String builtOnclick = "createNewWindow('" + url + "', 'window_" + voiceHeading
						+ "', 'no', 'no', 'yes', 'yes', " + windowWidth + ", " + windowHeight
						+ ", 'center', 'middle', 'yes'); return false;";
				writer.write("<a href='' " + "target='_blank' " + "onclick=\""
						+ WcmEncodingUtil.encodeHTML(builtOnclick) + "\" " + "class='" + cssClass
						+ "'>");
			} else {
				writer.write("<a href=\"" + WcmEncodingUtil.encodeHTML(url) + "\"" + " class='"
						+ cssClass + "'>");
			}
		}

		// The label is written raw, since callers pass either encoded text or prepared image HTML.
		writer.write(label);

		// close out the link
		if (url != null && !isDisabled) {
			writer.write("</a>");
		} else {
			writer.write("</span>");
		}
	}

	protected void renderOpenRow(Writer writer, int level, String cssClass) throws IOException {
		// Single-cell row used by default-type nodes, unlike the three-cell bar rows;
		// renderCloseRow closes it.
		writer.write("<tr  >\n");
		writer.write("<td height='18' style='padding-left: " + level);
		writer.write("px;' nowrap class='");
		writer.write(cssClass);
		writer.write("'>");
	}

	protected void renderCloseRow(Writer writer) throws IOException {
		writer.write("</td>\n");
		writer.write("</tr>\n");
	}

	/**
	 * Render links based on reference type
	 **/
	protected void renderNode(Writer writer, WcmTreeNode node, int depth) throws Exception {
		// Called for hidden nodes too, because isHidden updates the hide state as each node
		// passes.
		if (!isHidden(node.getID(), depth)) {
			// view heading - used for accessibility
			String viewHeading = null;
			// At depth 1 the configured root heading, when set, replaces the anchor label in
			// accessible headings.
			if (depth == 1 && viewRootHeading != null) {
				// set alternate root heading if set
				viewHeading = viewRootHeading.toString(locale);
			} else {
				viewHeading = (node.getAnchor()).getLabel();
			}
			// Stored before rendering so the node's descendants see it through
			// getVoiceViewHeading.
			viewHeadings.put("heading_" + depth, viewHeading);

			// isSelected is asked only for types whose rendering depends on selection; action rows
			// ignore it.
			switch (getNodeType(node, depth)) {

			case ACTION_TYPE:
				renderActionLink(writer, depth, node.getAnchor());
				break;
			case WIZARD_PANEL_TYPE:
				renderWizardPanelLink(writer, depth, node.getAnchor(), isSelected(node, depth));
				break;
			case INFO_PANEL_TYPE:
				renderPanelLink(writer, depth, node.getAnchor(), isSelected(node, depth));
				break;

			case DEFAULT_TYPE:
			default:
				renderRootLink(writer, depth, node, isSelected(node, depth));
				break;
			}
		}
	}

	/**
	 * Renders a default-type node: an expand/collapse toggle (or the node icon
	 * for leaves) followed by the node link.
	 */
	protected void renderRootLink(Writer writer, int level, WcmTreeNode node, boolean isSelected)
			throws Exception {

		WcmAnchor anchor = node.getAnchor();

		String cssClass = isSelected ? "treeViewSelected" : "treeView";

		// Childless non-root nodes become indented icon rows; roots and nodes with children get a
		// toggle or marker image at indent 3.
		int numChildren = node.getChildren().size();

		// Example: a level-2 node with no children takes this branch at indent 30, while a level-1
		// node with no children takes the else branch and shows a static marker image.
		if (numChildren <= 0 && level != 1) {
			// set up a std dotted row
			renderOpenRow(writer, 30, cssClass);

			// get the icon
			StringBuffer linkImage = new StringBuffer(256);

			if (anchor instanceof WcmIconAnchor) {
				String iconURL = ((WcmIconAnchor) anchor).getIconUrl();
				if (iconURL != null) {
					linkImage.append("<img class='treeViewIcon' height='" + 16 + "' width='" + 16
							+ "' " + "src='" + iconURL + "' align='absmiddle'/>");
				}
			}
			// A null URL makes renderLink wrap the icon in a span, so leaf icons are not
			// clickable.
			renderLink(writer, null, "", linkImage.toString(), false, false, "");
		} else {
			String img = null;

			// set up a standard / root row
			renderOpenRow(writer, 3, cssClass);

			String alt = null;
			String url2 = null;
			// Childless roots get a static image with no URL, hence no toggle link.
			if (numChildren == 0) {
				if (isSelected) {
					img = "<img class='treeViewIcon' alt='' src='images/web/common/NodeExpandedSelected.gif' align='absmiddle'/>";
				} else {
					img = "<img " + "class='treeViewIcon' " + "alt='' " + "src='"
							+ "images/web/common/NodeCollapsed.gif' align='absmiddle'/>";
				}
			} else {
				// The English text is the event name passed to getEventUrl, while the localized
				// wsTip only becomes the alt text.
				String text = node.isCollapsed() ? "Expand" : "Collapse";
				WcmString wsTip = node.isCollapsed() ? wsExpand : wsCollapse;
				alt = wsTip.toString(locale);

				img = "<img " + "class='treeViewIcon' " + "src='images/web/common/"
						+ (node.isCollapsed() ? "NodeCollapsed" : "NodeExpanded");
				if (isSelected) {
					img += "Selected";
				}
				img += ".gif' " + "alt=\"" + WcmEncodingUtil.encodeHTML(alt) + "\"";
				img += " align='absmiddle'/>";

				// get an url
				url2 = getEventUrl(text, NODE_ID + "=" + node.getID());
			}
			renderLink(writer, url2, "", img, false, false, "");
		}

		// Encoded here because renderLink writes labels raw; a disabled anchor's class overrides
		// the level-based one.
		String label = WcmEncodingUtil.encodeHTML(anchor.getLabel());
		String cssClass2 = anchor.isDisabled() ? "treeViewLinkDisabled" : level != 1 ? "treeViewLink"
				: "treeViewLinkRoot";
		String url2 = anchor.getURL();
		boolean isPopup = anchor.isPopup();
		boolean isDisabled = anchor.isDisabled();
		String id = anchor.getId();
		renderLink(writer, url2, cssClass2, label, isPopup, isDisabled, id);

		renderCloseRow(writer);
	}

	protected void renderActionLink(Writer jw, int level, WcmAnchor anchor) throws Exception {
		String cssClass = anchor.isDisabled() ? "treeViewLinkDisabled" : level != 1 ? "treeViewLink"
				: "treeViewLinkRoot";
		String anchorLabel = anchor.getLabel();
		String iconURL = getIconUrl(anchor);

		// Root action rows use a 1-pixel icon; deeper rows use 16.
		String iconSize = level == 1 ? "1" : "16";

		// check if additional icon URL provided
		if (anchor instanceof WcmIconAnchor) {
			iconURL = ((WcmIconAnchor) anchor).getIconUrl();
		}

		// The indent grows 5 pixels per level, e.g. 13 pixels at level 2.
		renderOpenRowBar(jw, level * 5 + 3, "treeViewAction");

		// The icon's alt text is always the localized action heading, and its title is empty.
		String imageTag = getImageHTML(iconSize, iconSize, iconURL, wsActionHeading.toString(locale),
				"");
		String innerLabel = imageTag + WcmEncodingUtil.encodeHTML(anchorLabel);
		// Action links are the only rows passing popup and window size, so they alone can open a
		// sized window.
		renderLink(jw, anchor.getURL(), cssClass, innerLabel, anchor.isPopup(), anchor
				.isDisabled(), anchor.getId(), anchor.getWindowHeight(), anchor.getWindowWidth());
		jw.write("</td>\n");
		jw.write("<td class='treeViewInfo'>\n");
		jw.write("<img alt='' src='images/web/common/Spacer.gif' width='0'/>\n");
		renderCloseRow(jw);
	}

	protected void renderWizardPanelLink(Writer jw, int level, WcmAnchor anchor, boolean isSelected)
			throws Exception {

		// Icon anchors make getVoiceViewHeading add the Modified prefix; selected steps are
		// additionally prefixed with Selected.
		String voiceHeading = isSelected ? wsSelected.toString(locale) + " "
				+ getVoiceViewHeading(level, anchor instanceof WcmIconAnchor) : getVoiceViewHeading(
				level, anchor instanceof WcmIconAnchor);

		String cssClass = isSelected ? "treeViewSelectedWizard" : "treeViewWizard";
		String cssClassLink = anchor.isDisabled() ? "treeViewLinkDisabled" : level != 1 ? "treeViewLinkRootInfo"
				: "treeViewLinkRootWizard";
		String anchorLabel = anchor.getLabel();

		String iconURL = "images/web/common/Spacer.gif";
		// The root step uses a zero-size spacer icon.
		String iconSize = level == 1 ? "0" : "16";

		// steps before the selected one are shown as completed
		if (!atSelected && level != 1) {
			iconURL = "images/state/StepCompleted16.gif";
			cssClassLink = "treeViewLinkWizard";
		}

		// Setting atSelected here leaves later steps in this rendering unmarked.
		if (isSelected) {
			iconURL = "images/state/StepSelected16.gif";
			cssClassLink = "treeViewSelectedLinkWizard";
			atSelected = true;
		}

		renderOpenRowBar(jw, level * 5 + 3, cssClass);

		String imageTag = getImageHTML(iconSize, iconSize, iconURL, voiceHeading, anchorLabel);
		String innerLabel = imageTag + WcmEncodingUtil.encodeHTML(anchorLabel);
		// Popup is passed as false, so wizard links always navigate in place.
		renderLink(jw, anchor.getURL(), cssClassLink, innerLabel, false, anchor.isDisabled(), anchor
				.getId());

		jw.write("</td>\n");
		jw.write("<td class='" + cssClass + "'>\n");
		jw.write("<img alt='' src='images/web/common/Spacer.gif' width='0'/>\n");
		renderCloseRow(jw);
	}

	protected void renderPanelLink(Writer jw, int level, WcmAnchor anchor, boolean isSelected)
			throws Exception {
		String voiceHeading = isSelected ? wsSelected.toString(locale) + " "
				+ getVoiceViewHeading(level, anchor instanceof WcmIconAnchor) : getVoiceViewHeading(
				level, anchor instanceof WcmIconAnchor);

		String cssClass = isSelected ? "treeViewSelectedInfo" : "treeViewInfo";
		String cssClassLink = anchor.isDisabled() ? "treeViewLinkDisabledInfo" : level != 1 ? "treeViewLinkInfo"
				: "treeViewLinkRootInfo";
		String anchorLabel = anchor.getLabel();
		String iconURL = getIconUrl(anchor);

		String iconSize = level == 1 ? "1" : "16";

		// Example: level 2 gives 13 pixels, while level 3 gives 24 instead of 18.
		int indent = 0;
		if (level == 3) { // indent a bit more on the third level
			indent = level * 8;
		} else {
			indent = level * 5 + 3;
		}

		renderOpenRowBar(jw, indent, cssClass);

		String imageTag = getImageHTML(iconSize, iconSize, iconURL, voiceHeading, anchorLabel);
		String innerLabel = imageTag + WcmEncodingUtil.encodeHTML(anchorLabel);
		// Panel links never open a popup, whatever the anchor specifies.
		renderLink(jw, anchor.getURL(), cssClassLink, innerLabel, false, anchor.isDisabled(), anchor
				.getId());

		jw.write("</td>\n");
		jw.write("<td class='" + cssClass + "'>\n");
		jw.write("<img alt='' src='images/web/common/Spacer.gif' width='0'/>\n");
		renderCloseRow(jw);
	}

}
