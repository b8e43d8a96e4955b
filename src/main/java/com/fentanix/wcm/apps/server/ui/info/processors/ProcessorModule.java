/*
 * Base multi-panel view page that arranges child modules into a WorkplaceLayout: banner, title or
 * tab bar, instructions, path, tree of views, summary, footer, footer links and an optional
 * context menu. initialize creates and registers these children and adds the tree's root views
 * node, so subclasses set labels and flags before calling it. onStartPage adds action buttons to
 * the tree and Apply and Exit links to the summary's text links bar. render puts the enabled
 * children into layout regions according to the render flags, renders the layout, then clears the
 * current module's action property. Each panel becomes a tree node with the id panel_N, whose link
 * submits SelectPanel with page=N.
 */
package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.apps.server.presentation.ui.ContextMenu;
import com.fentanix.wcm.apps.server.presentation.ui.FooterLinksBar;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.util.WorkplaceLayout;
import com.fentanix.wcm.apps.server.ui.WcmFooter;
import com.fentanix.wcm.apps.server.ui.WcmInstruction;
import com.fentanix.wcm.apps.server.ui.WcmSummaryModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.ui.banner.WcmPageBanner;
import com.fentanix.wcm.apps.server.ui.bar.TabsLayoutTitle;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmPageFooterLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.ui.WcmMultiPanelViewModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessorModule extends WcmMultiPanelViewModule {
    /**
     * Used by addApplyButton; {0} and {1} surround the clickable word.
     */
    protected static final WcmString wsClickApply = new WcmString("server.ProcessorModule.ClickApplyMessage",
	    "To save your changes, click {0}Apply{1}");
    private static final WcmString wsView = new WcmString("server.ProcessorModule.View", "View");
    private static final WcmString wsActions = new WcmString("server.ProcessorModule.Actions", "Actions");

    /**
     * Not static because setRootNodeLabel may replace it; it must be set before initialize, which
     * reads it when creating the root node.
     */
    private WcmString wsViews = new WcmString("server.ProcessorModule.Views", "Views");
    /**
     * Replaceable with setExitLinkText and read in addDefaultButtons during onStartPage.
     */
    private WcmString wsExitMessage = new WcmString("server.ProcessorModule.ExitMessage",
    "To exit Views, click {0}Exit{1}");
    protected WcmPageBanner bannerModule = new WcmPageBanner();
    /**
     * Null until createTabBar runs in initialize.
     */
    protected WcmLayoutTitleBar titleBarModule; // configured depending on isPrimaryTitle
    protected TabsLayoutTitle topTabBarModule = new TabsLayoutTitle();
    protected WcmInstruction instructionsModule = new WcmInstruction();
    protected PathView pathModule = new PathView();
    protected WcmTreeView treeModule = new WcmTreeView();
    protected WcmSummaryModule summaryModule = new WcmSummaryModule();
    protected WcmFooter footerModule = new WcmFooter();
    protected FooterLinksBar footerLinksBarModule = new WcmPageFooterLinksBar();
    /**
     * Created in initialize only when addContextMenu is true at that moment.
     */
    protected ContextMenu contextMenu;
    /**
     * Null means render adds no instructions module.
     */
    protected String instructionsText;
    /**
     * Passed to the instructions module as its default collapsed mode at render time.
     */
    protected boolean collapseInstructions;
    protected boolean displayDefaultButtons = true;
    protected boolean renderTreeView = true;
    protected boolean renderBannerModule = true;
    protected boolean renderFooterLinksBarModule = true;
    protected boolean renderFooterModule = true;
    /**
     * Off by default; setTopTabBarLinks switches it on.
     */
    protected boolean renderTopTabBarModule = false;
    protected boolean addContextMenu = true;
    protected WcmTreeNode viewsNode;
    /**
     * Holds WcmAnchor items in insertion order; each index becomes the node id action_i in
     * addActionButtons.
     */
    protected List actionButtons = new ArrayList();
    /**
     * Read by createTabBar in initialize and by addTabBar during render, so changing it after
     * initialize affects only addTabBar and not which title bar was created.
     */
    private boolean isPrimaryTitle = true;
    protected WcmString wsObjectTypeLabel;
    protected WorkplaceLayout layout;

    /**
     * super.initialize runs first; the client locale is then read, and the layout is built with
     * that locale.
     */
    public void initialize() throws Exception {
	super.initialize();
	this.locale = this.getController().getClientLocale();
	this.layout = new WorkplaceLayout(this.locale);
	// create the titleBarModule depending on whether the title is primary
	this.createTabBar();
	this.addChild(this.bannerModule, "bannerModule");
	this.addChild(this.topTabBarModule, "topTabBarModule");
	this.addChild(this.instructionsModule, "instructionModule");
	this.addChild(this.pathModule, "pathView");
	this.addChild(this.titleBarModule, "titleBar");
	this.addChild(this.treeModule, "treeView");
	this.addChild(this.summaryModule, "summaryModule");
	this.addChild(this.footerModule, "footerModule");
	this.addChild(this.footerLinksBarModule, "footerLinksBarModule");

	// The context menu shows action icons according to the user preference from the workplace
	// configuration.
	if (this.addContextMenu) {
	    WcmWorkplaceConfig config = (WcmWorkplaceConfig) this.getConfiguration();
	    WcmUserPrefs userPrefs = config.getUserPrefs();
	    this.contextMenu = new ContextMenu();
	    this.contextMenu.setShowActionIcons(userPrefs.getShowActionIcons());
	    this.addChild(this.contextMenu, "contextMenu");
	}

	// Uses the label as it stands now; calling setRootNodeLabel later does not rename this node.
	this.viewsNode = this.treeModule.addRootNode(null, this.wsViews, "views");
	this.treeModule.setViewRootHeading(wsView);
    }

    /**
     * Apply is added before Exit, so the text links bar lists them in that order.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
	super.onStartPage(request, response);
	this.addActionButtons();
	this.addApplyButton();
	this.addDefaultButtons();
	this.footerLinksBarModule.setHideLeftAnchors(true);
    }

    public void setDefaultInstructionsMode(boolean collapsed) {
	this.collapseInstructions = collapsed;
    }

    public boolean getDefaultInstructionsMode() {
	return this.collapseInstructions;
    }

    public void setAddContextMenu(boolean addContextMenu) {
	this.addContextMenu = addContextMenu;
    }

    /**
     * Switches the top tab bar on and fills it with the primary page anchors from the data store;
     * a tab is selected only when currentTab is non-empty, and a null title leaves the existing
     * one.
     */
    public void setTopTabBarLinks(String currentTab, WcmString title) throws Exception {
	WcmDataStore ds = this.getDataStore();
	this.renderTopTabBarModule = true;

	// set the title for the top tab bar
	if (null != title) {
	    this.topTabBarModule.setTitle(title);
	}

	WcmWorkplaceLayoutModule.addPrimaryPageAnchors(this.topTabBarModule.getTabBar(), ds);

	if (null != currentTab && 0 != currentTab.length()) {
	    this.topTabBarModule.setSelection(currentTab);
	}
    }

    public void setDisplayDefaultButtons(boolean on) {
	this.displayDefaultButtons = on;
    }

    /**
     * Add a button to the "Actions" group.
     */
    public void addActionButton(WcmAnchor anchor) {
	this.actionButtons.add(anchor);
    }

    /**
     * Add a button to the "Actions" group. The button will fire the given event when clicked.
     * 
     * @param wsLabel
     *            the button label
     * @param iconUrl
     *            the icon URL
     * @param eventName
     *            the event name
     * @param requestParams
     *            the parameters to pass with the event
     * @throws Exception
     */
    public void addActionButton(WcmString wsLabel, String iconUrl, String eventName, String requestParams)
    throws Exception {
	// The event URL targets this module; the label is resolved with this.locale, so the locale set
	// in initialize should already exist.
	WcmEventURL url = new WcmEventURL(this, eventName, requestParams);
	WcmIconAnchor anchor = new WcmIconAnchor(url.toString(), wsLabel.toString(this.locale), iconUrl);
	this.addActionButton(anchor);
    }

    /**
     * Add an item to the summary bar.
     */
    public void addSummaryItem(WcmString heading, String text) throws Exception {
	WcmSummaryBar summaryBarModule = this.summaryModule.getSummaryBar();
	summaryBarModule.addItem(heading, text);
    }

    /**
     * Display the given path item in the path area.
     */
    public void setPath(String pathItemLabel) {
	// Replaces any existing path content with one disabled anchor that has no URL.
	WcmAnchor anchor = new WcmAnchor((String) null, pathItemLabel);
	anchor.setDisabled(true);
	this.pathModule.clear();
	this.pathModule.addAnchor(anchor);
	}

    /**
     * Set the title and icon for the path area. The icon gets a link only if the URL is not null.
     */
    public void setPath(String pathItemLabel, WcmString pathTitle, String iconUrl, String url) {
	this.setPath(pathItemLabel);
	this.pathModule.setTitle(pathTitle);
	// The icon gets a link only when url is non-null.
	if (null == url) {
	    this.pathModule.setIcon(iconUrl);
	}
	else {
	    this.pathModule.setIcon(iconUrl, url);
	}
    }

    public void setRenderTreeView(boolean on) {
	this.renderTreeView = on;
    }

    public void setRenderTopTabBarModule(boolean on) {
	this.renderTopTabBarModule = on;
    }

    public void setRenderBannerModule(boolean on) {
	this.renderBannerModule = on;
    }

    public void setRenderFooterLinksBarModule(boolean on) {
	this.renderFooterLinksBarModule = on;
    }

    public void setRenderFooterModule(boolean on) {
	this.renderFooterModule = on;
    }

    public PathView getPathView() {
	return this.pathModule;
    }

    /**
     * Set the instructions text.
     */
    public void setInstructionsText(WcmString instructions) {
	// Resolved in the current locale immediately and then stored as plain text.
	this.setInstructionsText(instructions.toString(this.locale));
    }

    /**
     * Set the instructions text.
     */
    public void setInstructionsText(String instructions) {
	this.instructionsText = instructions;
    }

    /**
     * Modified panels get an icon anchor; the link submits SelectPanel with page=N, and the node
     * id matches getPanelID, so panel 2 gives page=2 and the id panel_2, which is the id
     * setCurrentPanelSelection selects.
     */
    protected void addPanelSelectionAnchor(int panelNumber) throws Exception {
	WcmPanel panel = (WcmPanel) this.panelList.get(panelNumber);
	String sTabURL = this.getFormSubmitUrl(this.getFormName(), "SelectPanel", "page=" + panelNumber);

	WcmAnchor a = (this.isPanelModified(panelNumber)) ? new WcmIconAnchor(sTabURL,
		panel.title.toString(this.locale), "images/state/Modified16.gif") : new WcmAnchor(sTabURL,
			panel.title.toString(this.locale));
	WcmTreeNode node = new WcmTreeNode(a, this.getPanelID(panelNumber));
	this.viewsNode.addChild(node);
    }

    private String getPanelID(int panelNumber) {
	return "panel_" + panelNumber;
    }

    protected void setCurrentPanelSelection(int panelNumber) {
	this.treeModule.setSelectedNode(this.getPanelID(panelNumber));
    }

    // add the action buttons
    protected void addActionButtons() throws Exception {
	// With no buttons, neither the spacer nor the Actions root is added; otherwise a spacer, the
	// root action_, and then children action_0, action_1 and so on.
	int len = this.actionButtons.size();
	if (0 == len) {
	    return;
	}

	this.treeModule.addSpacer();
	WcmTreeNode actionsNode = this.treeModule.addRootNode(null, wsActions, "action_");
	for (int i = 0; i < len; i++) {
	    WcmAnchor a = (WcmAnchor) this.actionButtons.get(i);
	    WcmTreeNode node = new WcmTreeNode(a, "action_" + i);
	    actionsNode.addChild(node);
	}
    }

    /**
     * super.render runs before the layout is filled; configureTreeView and addTabBar then adjust
     * the tree and title before the modules are placed.
     */
    public void render(Writer w) throws Exception {
	super.render(w);
	this.configureTreeView();
	this.addTabBar();

	// Add banner to layout
	if (this.renderBannerModule) {
	    this.layout.addModule("banner", this.bannerModule);
	}
	// With the top tab bar the tree view also writes its bar; otherwise the title bar takes the
	// top region.
	if (this.renderTopTabBarModule) {
	    this.layout.addModule("top", this.topTabBarModule);
	    this.treeModule.setWriteBar(true);
	}
	else {
	    this.layout.addModule("top", this.titleBarModule);
	}
	if (this.renderTreeView) {
	    this.layout.renderLeftRegionBar(true, "treeViewInfo");
	    this.layout.addModule("left", this.treeModule);
	    // The footer module is placed only when the tree view is rendered as well.
	    if (this.renderFooterModule) {
		this.layout.addModule("footer", this.footerModule);
	    }
	}
	if (null != this.instructionsText) {
	    this.addInstructionsModule(this.layout, this.instructionsText);
	}
	// Center order is path (only when non-empty), current module, then summary.
	if (0 != this.pathModule.getLength()) {
	    this.layout.addModule("center", this.pathModule);
	}
	// Add the current module to layout
	this.layout.addModule("center", this.currentModule);
	this.layout.addModule("center", this.summaryModule);
	if (this.addContextMenu) {
	    this.layout.addModule("footer", this.contextMenu);
	}
	if (this.renderFooterLinksBarModule) {
	    this.layout.addModule("bottom", this.footerLinksBarModule);
	}
	this.layout.render(w);
	// Clear the action property
	this.currentModule.setModuleProperty("action", null);
    }

    private void addInstructionsModule(WorkplaceLayout layout, String text) throws Exception {
	// Instruction events target this module by name, which are handled by onCollapse and onExpand
	// below.
	this.instructionsModule.setEventTargetName(this.getName());
	this.instructionsModule.setInstructionsText(text);
	this.instructionsModule.setFormSubmitName(this.getFormName());
	this.instructionsModule.setDefaultInstructionsMode(this.collapseInstructions);
	layout.addModule("instructions", this.instructionsModule);
    }

    /**
     * Also saves the current panel, so values submitted with the collapse request are not lost;
     * onExpand does the same.
     */
    public void onCollapse(HttpServletRequest request, HttpServletResponse response) throws Exception {
	this.instructionsModule.onCollapse(request, response);
	WcmViewPanelInterface panel = this.getCurrentViewPanel();
	if (null != panel) {
	    panel.panelSave(request, response);
	}
    }

    public void onExpand(HttpServletRequest request, HttpServletResponse response) throws Exception {
	this.instructionsModule.onExpand(request, response);
	WcmViewPanelInterface panel = this.getCurrentViewPanel();
	if (null != panel) {
	    panel.panelSave(request, response);
	}
    }

    protected void addDefaultButtons() throws Exception {
	if (this.displayDefaultButtons) {
	    // create the button action
	    String exitURL = this.getEventUrl("Exit");
	    this.summaryModule.getTextLinksBar().addItem(wsExitMessage, exitURL);
	}
    }

    protected void addApplyButton() throws Exception {
	WcmViewPanelInterface panel = this.getCurrentViewPanel();
	// The Apply link appears only when the current panel requires it; its URL is also stored as
	// the current module's action property until render clears it.
	if (null != panel && panel.isApplyButtonRequired()) {
	    // create the button action
	    String applyUrl = this.getFormSubmitUrl(this.getFormName(), "Apply", "page=" + this.currentPanelNumber);
	    this.summaryModule.getTextLinksBar().addItem(wsClickApply, applyUrl);
	    this.currentModule.setModuleProperty("action", applyUrl);
	}
    }

    protected void setExitLinkText(WcmString wsLinkText) {
	this.wsExitMessage = wsLinkText;
    }

    protected void setRootNodeLabel(WcmString wsLabel) {
	this.wsViews = wsLabel;
    }

    /**
     * Set the title for this module.
     */
    public void setMultiPanelModuleTitle(WcmString mainTitle, boolean primaryTitle) {
	// The primary flag only affects addTabBar once initialize has run, since the title bar already
	// exists by then.
	this.setMultiPanelModuleTitle(mainTitle);
	this.isPrimaryTitle = primaryTitle;
    }

    private void createTabBar() throws Exception {
	// A primary title uses the default title bar; otherwise the bar is created with the argument
	// 1.
	if (this.isPrimaryTitle) {
	    this.titleBarModule = new WcmLayoutTitleBar();
	}
	else {
	    this.titleBarModule = new WcmLayoutTitleBar(1);
	}
    }

    /**
     * Add the current selection node's anchor in the tab bar.
     */
    protected void addTabBar() throws Exception {
	// Without a tree view or with a non-primary title, only the title is shown; otherwise the
	// selected tree node's label is appended, and nothing is added when no node is selected.
	if (!this.renderTreeView || !this.isPrimaryTitle) {
	    this.titleBarModule.addAnchor(this.getMultiPanelModuleTitleString());
	}
	else {
	    String selectedId = this.treeModule.getSelectedNode();
	    if (null != selectedId) {
		WcmAnchor a = this.treeModule.findNode(selectedId).getAnchor();
		this.titleBarModule.addAnchor(this.getMultiPanelModuleTitleString(), a.getLabel());
	    }
	}
    }

    public WcmTextLinksBar getTextLinksBar() {
	return this.summaryModule.getTextLinksBar();
    }

    public WcmSummaryModule getSummaryModule() {
	return this.summaryModule;
    }

    /**
     * Hook with an empty body here; render calls it after super.render and before addTabBar.
     */
    protected void configureTreeView() throws Exception {
    }
}
