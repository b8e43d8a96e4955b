package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.FooterLinksBar;
import com.fentanix.wcm.apps.server.presentation.util.WorkplaceLayout;
import com.fentanix.wcm.apps.server.ui.banner.WcmPageBanner;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmPageFooterLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.ui.WcmMultiPanelSequenceModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p/>
 * This is a multi-paned module that supports wizards. The basic function is to
 * manage a set of panels. Each panel has its own title, tooltip, and UI
 * module. The current panel is displayed with a page banner and title bar.
 * There are links to move back and forth between panels, and a link for
 * cancel. It is up to the wizard builder to implement whatever action is
 * desired when Finish is selected.
 * <p/>
 * A navigation tree lists the steps of the wizard. The currently selected
 * panel is highlighted in this tree.
 * <p/>
 * Each panel is a panel object (WcmPanel) that is added to this module.
 */
public class WcmWizardModule extends WcmMultiPanelSequenceModule {

    private WcmString wsWizardSteps = new WcmString(
            "server.WcmWizardModule.WizardSteps", "Steps");

    private WcmString wsWizardStep = new WcmString(
            "server.WcmWizardModule.WizardStep", "Step");

    private WcmString wsPreviousText = new WcmString(
            "server.WcmWizardModule.PreviousText",
            "To go back, click {0}Previous{1}");

    private WcmString wsNextText = new WcmString(
            "server.WcmWizardModule.NextText", "To proceed, click {0}Next{1}");

    private WcmString wsFinishText = new WcmString(
            "server.WcmWizardModule.FinishText",
            "To save, click {0}Finish{1}");

    private WcmString wsCancelText = new WcmString(
            "server.WcmWizardModule.CancelTxt",
            "To cancel, click {0}Cancel{1}");

    protected WcmLayoutTitleBar titleBarModule;

    protected WcmPageBanner bannerModule = new WcmPageBanner();

    protected WcmFooter footerModule = new WcmFooter();

    protected FooterLinksBar footerLinksBarModule = new WcmPageFooterLinksBar();

    protected WcmSummaryModule summaryModule = new WcmSummaryModule();

    protected WcmTreeView stepTreeModule = new WcmTreeView();

    protected WcmTreeNode stepNode;

    protected String leftCSSClass = "";

    private boolean isPrimaryTitle = true;

    private static final boolean EARLY_FINISH_MODE = false;

    /** Constructor. Exceptions from setting the name are ignored. */
    public WcmWizardModule() {
        super();
        // Any exception from setName is discarded, so the module may be left without this name.
        try {
            setName("WcmWizard");
        } catch (Exception e) {
        }
    }

    /**
     * Initializes the presentation bars and registers the panels. All panels
     * must be added to this class before initialize is called.
     */
    @Override
    public void initialize() throws Exception {
        // The locale is read before the superclass initializes and is later used for step labels
        // and the layout.
        locale = getController().getClientLocale();

        super.initialize();

        addChild(bannerModule, "bannerBar");

        // The title bar is null until this runs, so it must come before addChild. It reads
        // isPrimaryTitle, so setMultiPanelModuleTitle(title, false) must be called before
        // initialize to get the secondary bar.
        createTabBar(); // Title bar
        addChild(titleBarModule, "titleBar");
        addChild(footerModule, "footerModule");

        addChild(stepTreeModule, "stepTreeModule");
        addChild(footerLinksBarModule, "footerLinksBarModule");
        addChild(summaryModule, "summaryModule");

        registerPanel();
    }

    /**
     * Startup tasks, delegated to the superclass.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    @Override
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        super.onStartPage(request, response);
    }

    /**
     * Sets the isFinished flag on all the panels that can have one.
     */
    protected void setIsFinished() throws Exception {
        // Panels before the current one are always marked finished. From the current panel on,
        // marking stops at the first panel that reports itself unfinished, and later panels keep
        // their flags. Example: with current panel 1 and panel 2 unfinished, panels 0 and 1 (if 1
        // is finished) are set, and 3 is left as is. Flags are never reset to false here.
        int count = this.panelList.size();
        for (int i = 0; i < count; i++) {
            WcmWizardPanel wcmpanel = (WcmWizardPanel) getPanel(i);
            WcmUiModule wcmUiPanel = wcmpanel.uiModule;
            // Panels whose module does not implement WcmSequencePanelInterface are skipped without
            // ending the run, so their flag stays as it was.
            if (wcmUiPanel instanceof WcmSequencePanelInterface) {

                // Don't let a node come out as finished if it can't be made
                // selected.
                if (i >= currentPanelNumber
                        && !((WcmSequencePanelInterface) wcmpanel.uiModule)
                                .isFinished()) {
                    break;
                }
                wcmpanel.isFinished = true;
            }
        }
    }

    /**
     * Handles the event that makes a panel current.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    @Override
    public void onSelectPanel(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String sCurrentPanel = request.getParameter("eventParam1");
        String sNewPanel = request.getParameter("eventParam2");
        // A missing or non-numeric parameter throws NumberFormatException. The parameter names
        // must match those written by getAnchor.
        int currentPanelNbr = Integer.parseInt(sCurrentPanel);
        int newPanelNbr = Integer.parseInt(sNewPanel);
        selectPanel(currentPanelNbr, newPanelNbr, request, response);
    }

    /**
     * @return true if the Back link should be rendered.
     */
    protected boolean isBackEnabled(int nId) {
        // Back is offered on every panel except the first.
        return (nId != 0);
    }

    /**
     * Returns true if the next link should be rendered.
     *
     */
    protected boolean isNextEnabled(int panelNumber) throws Exception {
        int size = panelList.size();
        // The last panel never gets Next, and an earlier panel gets it only once it is finished.
        if (panelNumber < size - 1) {
            WcmWizardPanel panel = (WcmWizardPanel) getPanel(panelNumber);
            if (panel.isFinished) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the finish link should be rendered.
     */
    protected boolean isFinishEnabled(int nId) throws Exception {
        boolean enabled = false;
        int size = panelList.size();
        if (nId == size - 1) {
            WcmWizardPanel page = (WcmWizardPanel) getPanel(nId);
            if (page.isFinished) {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Returns true if the specified panel is enabled for selection in the tree.
     *
     */
    protected boolean isPanelEnabled(int panelNumber, boolean recursive)
            throws Exception {
        boolean enabled = true;

        // Make sure all prior tabs are enabled
        if (panelNumber > currentPanelNumber) {
            enabled = isPanelEnabled(panelNumber - 1, true);
        }

        if (recursive && enabled) {
            WcmWizardPanel panel = (WcmWizardPanel) getPanel(panelNumber);
            enabled &= panel.isFinished;
        }
        return enabled;
    }

    /**
     * Adds Finish, Next, Back, and Cancel links to the text links bar.
     * 
     * @throws Exception
     */
    private void addLinksBar() throws Exception {

        WcmTextLinksBar textLinksBar = getTextLinksBar();
        String sFormName = getFormName();

        // Finish appears only on the last panel once it is finished. Next is suppressed whenever
        // Finish shows, so the two never appear together.
        boolean finishEnabled = isFinishEnabled(currentPanelNumber);

        // Add finish if right place and time in panel sequence
        if (finishEnabled) {
            String anchor = getAnchor("Finish", sFormName, currentPanelNumber);
            if (null != sFormName) {
                // The appended script blanks the href of the element with id finishWizard, which
                // must match the id passed to addItemWithId below.
                anchor += "document.getElementById('finishWizard').href='';";
            }
            textLinksBar.addItemWithId(wsFinishText, anchor, "finishWizard");
        }

        // Add next if right place and time in panel sequence
        if (!finishEnabled
                && isNextEnabled(currentPanelNumber)) {
            String anchor = getAnchor("SelectPanel", sFormName,
                    currentPanelNumber, (currentPanelNumber + 1));
            textLinksBar.addItem(wsNextText, anchor);
        }

        // Add back if needed
        if (isBackEnabled(currentPanelNumber)) {
            String anchor = getAnchor("SelectPanel", sFormName,
                    currentPanelNumber, (currentPanelNumber - 1));
            textLinksBar.addItem(wsPreviousText, anchor);
        }

        // Add cancel.
        String anchor = getAnchor("Cancel", sFormName, currentPanelNumber);
        textLinksBar.addItem(wsCancelText, anchor);
    }

    /**
     * Builds the anchor for Finish or Cancel events.
     * 
     * @param sFormName
     * @param eventName
     * @throws Exception
     */
    protected String getAnchor(String eventName, String sFormName, int nId)
            throws Exception {
        return getFormSubmitUrl(sFormName, eventName, "eventParam1=" + nId);
    }

    /**
     * Builds the anchor for panel selection events.
     * 
     * @param sFormName
     * @param eventName
     * @throws Exception
     */
    protected String getAnchor(String eventName, String sFormName, int nId,
            int nLinkId) throws Exception {
        // Produces "eventParam1=<current>&eventParam2=<target>". Example: from panel 2 back to
        // panel 1 gives "eventParam1=2&eventParam2=1".
        return getFormSubmitUrl(sFormName, eventName, "eventParam1=" + nId
                + "&" + "eventParam2" + "=" + nLinkId);
    }

    /**
     * Helper method for adding the panel selection anchors to the tree module.
     *
     */
    protected void addPanelSelectionAnchor(int panelNumber) throws Exception {

        // Create the root node if not already done.
        if (this.stepNode == null) {
            this.stepNode = stepTreeModule.addRootNode(null, wsWizardSteps,
                    "wizardsteps");
            stepTreeModule.setViewRootHeading(wsWizardStep);
        }

        // Get the panel with the specified panelNumber, and get our anchor
        // values.
        WcmWizardPanel page = (WcmWizardPanel) panelList.get(panelNumber);
        String tabURL = getAnchor("SelectPanel", getFormName(),
                currentPanelNumber, panelNumber);
        // The number shown is one-based: panel 0 titled "General" becomes "1. General".
        WcmString stepLabel = new WcmString(locale,
                "server.WcmWizardModule.StepLabel", "{0}. {1}", new Integer(
                        panelNumber + 1), page.title.toString(locale));
        WcmAnchor anchor = new WcmAnchor(tabURL, stepLabel);
        anchor.setDisabled(!isPanelEnabled(panelNumber, false));

        // The node id is the panel number as text, which setCurrentPanelSelection and addTabBar
        // rely on to find the node.
        WcmTreeNode node = new WcmTreeNode(anchor, Integer.toString(panelNumber));
        this.stepNode.addChild(node);
    }

    /**
     * Changes the currently selected panel.
     *
     * @param panelNumber
     */
    protected void setCurrentPanelSelection(int panelNumber) {
        this.stepTreeModule.setSelectedNode(Integer.toString(panelNumber));
    }

    /**
     * Adds a panel to this module. The module is set inactive.
     * 
     * @param module
     * @param wsTitle
     * @param wsToolTip
     * @return
     * @throws Exception
     */
    public int addPanel(WcmUiModule module, WcmString wsTitle,
            WcmString wsToolTip) throws Exception {
        WcmWizardPanel panel = new WcmWizardPanel();
        panel.uiModule = module;
        panel.title = wsTitle;
        panel.toolTip = wsToolTip;
        // Every new panel starts unfinished and its module inactive. It can only be marked
        // finished later by setIsFinished.
        panel.isFinished = false;
        module.setActive(false);
        return super.addPanel(panel);
    }

    /**
     * Subclass of WcmPanel for specifying if the panel has finished editing.
     */
    protected static class WcmWizardPanel extends WcmPanel {
        public boolean isFinished;
    }

    protected boolean okayToProceed(WcmSequencePanelInterface panel)
            throws Exception {
        // Returns true for every panel. Subclasses override it to hold a panel back.
        return true;
    }

    public void setMultiPanelModuleTitle(WcmString mainTitle, boolean primaryTitle) {
        setMultiPanelModuleTitle(mainTitle);
        // This also changes addTabBar on every render. The bar type itself is fixed when
        // initialize runs.
        isPrimaryTitle = primaryTitle;
    }

    private void createTabBar() throws Exception {
        if (isPrimaryTitle) {
            titleBarModule = new WcmLayoutTitleBar();
        }
        else {
            titleBarModule = new WcmLayoutTitleBar(1);
        }
    }

    private void addTabBar() throws Exception {
        String selectedId = stepTreeModule.getSelectedNode();
        if (null != selectedId && isPrimaryTitle) {
            WcmAnchor anchor = stepTreeModule.findNode(selectedId).getAnchor();
            String pathValue = anchor.getLabel();
            // Step labels look like "2. Details". Cutting after the first dot leaves " Details",
            // with its leading space, for the title path.
            int index = pathValue.indexOf(".");
            if (-1 != index) {
                pathValue = pathValue.substring(index + 1);
            }
            titleBarModule.addAnchor(getMultiPanelModuleTitleString(), pathValue);
        }
        else {
            titleBarModule.addAnchor(getMultiPanelModuleTitleString());
        }

    }

    /**
     * The derived class configures the summary bar here, if that makes sense
     * for its situation. Defaults to doing nothing.
     * 
     * @throws Exception
     */
    protected void configureSummary() throws Exception {
    }

    /**
     * Enables derived classes to easily add items to summary bar.
     * 
     * @param heading
     * @throws Exception
     */
    public void addSummaryItem(WcmString heading, String text)
            throws Exception {
        WcmSummaryBar summaryBarModule = summaryModule.getSummaryBar();
        summaryBarModule.addItem(heading, text);
    }

    public void addSummaryItem(String heading, String text)
            throws Exception {
        WcmSummaryBar summaryBarModule = summaryModule.getSummaryBar();
        summaryBarModule.addItem(heading, text);
    }

    /**
     * Updates the finished state of the panels, builds the title bar, links
     * and summary, and renders everything through a workplace layout.
     * 
     * @throws Exception
     */
    public void render(Writer w) throws Exception {

        // The flags must be current before the tree anchors and the Next and Finish links read
        // them.
        this.setIsFinished();

        super.render(w);

        // This reads the tree's selected node, whose id is the panel number set by
        // setCurrentPanelSelection.
        addTabBar();
        addLinksBar();
        configureSummary();

        WorkplaceLayout layout = new WorkplaceLayout(locale);

        this.stepTreeModule.setWizardMode(true);
        this.stepTreeModule.setWriteBar(true, "tabBarSelected");
        layout.addModule("banner", bannerModule);
        layout.addModule("top", titleBarModule);
        layout.addModule("left", this.stepTreeModule);
        // The center region shows the current panel's module. The others are the fixed bars added
        // to this module during initialize.
        layout.addModule("center", currentModule);
        layout.addModule("bottomspan", summaryModule);
        layout.addModule("bottom", footerLinksBarModule);
        layout.addModule("footer", footerModule);
        // The CSS class defaults to an empty string and can be set by subclasses.
        layout.renderLeftRegionBar(true, leftCSSClass);
        layout.render(w);
    }

    /**
     * Looks up each of the added panels once.
     * 
     * @throws Exception
     */
    private void registerPanel() throws Exception {
        int count = this.panelList.size();
        for (int i = 0; i < count; i++) {
            getPanel(i);
        }
    }

    public WcmLayoutTitleBar getTabBar() throws Exception {
        return titleBarModule;
    }

    public WcmPageBanner getPageBanner() throws Exception {
        return bannerModule;
    }

    public WcmTextLinksBar getTextLinksBar() {
        return summaryModule.getTextLinksBar();
    }

    public WcmSummaryModule getSummaryModule() {
        return summaryModule;
    }

    public WcmFooter getFooter() throws Exception {
        return footerModule;
    }

    protected void setPreviousLinkText(WcmString wsLinkText) {
        wsPreviousText = wsLinkText;
    }

    protected void setNextLinkText(WcmString wsLinkText) {
        wsNextText = wsLinkText;
    }

    protected void setCancelLinkText(WcmString wsLinkText) {
        wsCancelText = wsLinkText;
    }

    protected void setFinishLinkText(WcmString wsLinkText) {
        wsFinishText = wsLinkText;
    }
}
