/*
 * Assembles the workplace page: banner, tab bar, tree view, optional footer links bar, footer,
 * queued content modules and optional context menus are made children and mapped to layout regions
 * in initialize. Mode, title, tree removal, context menu and footer links flags are read once in
 * initialize, so they must be set before it runs. In main mode the tab bar and the tree roots are
 * filled from the user's primary page anchors. getPrimaryPageAnchors builds these from the
 * configured page order, role checks and guest rules, and caches them in the data store until
 * resetPrimaryPageAnchors removes them. renderLayout optionally draws the left region bar, then
 * renders the WorkplaceLayout.
 */
package com.fentanix.wcm.apps.server.ui.layout;

import com.fentanix.wcm.apps.server.presentation.ui.ContextMenu;
import com.fentanix.wcm.apps.server.presentation.ui.FooterLinksBar;
import com.fentanix.wcm.apps.server.presentation.ui.TabBar;
import com.fentanix.wcm.apps.server.presentation.util.WorkplaceLayout;
import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.ui.WcmBannerBar;
import com.fentanix.wcm.apps.server.ui.WcmFooter;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.ui.banner.WcmPageBanner;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmPageFooterLinksBar;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The layout module for managed application pages.  Contains the module
 * declarations, layout, and rendering.
 */
public class WcmWorkplaceLayoutModule extends WcmLayoutModule
{
    /**
     * The main tab setting
     */
    public static final int     MAIN_MODE = 0;
    /**
     * The operation tab setting
     */
    public static final int     OPERATION_MODE = 1;

    
    /**
     * Always created, but added as a child and mapped to "bottom" only while showFooterLinksBar is
     * true.
     */
    protected FooterLinksBar    footerLinksBarModule = new WcmPageFooterLinksBar();
    protected WcmTreeView       treeModule   = new WcmTreeView();
    /**
     * Null until initialize picks a title bar or a plain TabBar by mode, so getTabBar returns null
     * before then.
     */
    protected TabBar            tabBarModule;
    protected WcmPageBanner     bannerModule = new WcmPageBanner();
    protected WcmFooter         footerModule = new WcmFooter();
    /**
     * Both menus are created only in initialize when addContextMenu is set; otherwise they stay
     * null.
     */
    protected ContextMenu       contextMenu;
    protected MultiSelectMenu   multiSelectMenu;
    
    /**
     * Read only in renderLayout; this class never changes either value.
     */
    protected boolean           renderLeftBar = false;
    protected String            leftCSSClass = "";

    protected boolean showFooterLinksBar = true;

    /**
     * Data store key under which getPrimaryPageAnchors caches the anchor list.
     */
    private static final String userTabsKey = "_userTabs";
    
    private String              tabBarSelection;
    /**
     * A value other than the two constants, such as 2, gets a plain TabBar and the primary anchors
     * like main mode, but no left region elements.
     */
    private int                 mode = MAIN_MODE;
    private List                addedModules = new java.util.ArrayList();
    private String              pageTitle;
    /**
     * Chooses WcmLayoutTitleBar() over WcmLayoutTitleBar(1) in operation mode.
     */
    private boolean             isPrimaryTitle = true;
    private boolean             addContextMenu;
    private boolean             removeTreeModule = false;

    public WcmWorkplaceLayoutModule()
    {
    }

    public void initialize() throws Exception
    {
        WcmDataStore ds = getDataStore();
        WcmWorkplaceConfig config = (WcmWorkplaceConfig) getConfiguration();
        WcmUserPrefs userPrefs = config.getUserPrefs();
        WcmSitePrefs sitePrefs = config.getSitePrefs();
        WcmController controller = getController();

        boolean renderTabsSetting = sitePrefs.getShowTabBar();
        // Operation mode renders the tab bar whatever the site preference; for example,
        // getShowTabBar false with OPERATION_MODE still gives renderTabs true.
        boolean renderTabs = renderTabsSetting || (mode == OPERATION_MODE);

        // The cast relies on createLayout returning a WorkplaceLayout.
        WorkplaceLayout workplaceLayout = ((WorkplaceLayout)layout);
        if (mode == OPERATION_MODE)
        {
        	// isPrimaryTitle stays true unless setOperationTitle was called with primaryTitle
        	// false.
        	if (isPrimaryTitle)
        		tabBarModule = new WcmLayoutTitleBar();
        	else
        		tabBarModule = new WcmLayoutTitleBar(1);
        }
        else
        	tabBarModule = new TabBar();
        
        if (mode == MAIN_MODE)
            workplaceLayout.setRenderLeftRegionElements(true);

        if (showFooterLinksBar)
        {
            addChild(footerLinksBarModule, "footerLinksBarModule");
        }
        addChild(tabBarModule, "tabBarModule");
        addChild(bannerModule, "bannerModule");
        addChild(footerModule, "footerModule");
        
        // Queued content modules go into "center" here, before the tree module is added as a
        // child.
        registerAddedModules();

        if (mode == OPERATION_MODE)
        {
            // A null title leaves the operation tab bar with no anchors.
            if (pageTitle != null)
            {
                tabBarModule.addAnchor(new WcmAnchor((String) null, pageTitle));
            }
        }
        else
        {
            // Each primary anchor becomes a tab, and its URL becomes a root page of the tree.
            List anchors = getPrimaryPageAnchors(ds);
            for (int i = 0; i < anchors.size(); i++)
            {
                WcmAnchor anchor = (WcmAnchor)anchors.get(i);
                tabBarModule.addAnchor(anchor);
                treeModule.addRootPage(anchor.getURL());
            }
            treeModule.setWriteBar(true,"treeView");
        }

        // When removed, the tree is not made a child, yet it is still mapped to "left" below.
        if( !removeTreeModule )
            addChild(treeModule, "treeModule");

        // Applied after the tab bar is built and filled; a null selection leaves the bar's own
        // default.
        if (tabBarSelection != null)
            tabBarModule.setSelection(tabBarSelection);

        if (IntegrationUtil.isClientWindow(controller)
            || IntegrationUtil.isClientSubWindow(controller)
        )
        {
            // Client windows and sub-windows get a banner link setting with only the first flag
            // true.
            bannerModule.setVisibleLinks(true, false, false, false);
        }

        // map modules to layout areas
        layout.addModule("banner", bannerModule);
        layout.addModule("left", treeModule);
        layout.addModule("top", tabBarModule);
        workplaceLayout.setRenderTabBar(renderTabs);
        if (showFooterLinksBar)
        {
            layout.addModule("bottom", footerLinksBarModule);
        }
        layout.addModule("footer", footerModule);

        // Both menus are mapped to "footer" in addition to footerModule, so that region receives
        // up to three modules.
        if (addContextMenu)
        {
            // CONTEXT-SENSITIVE MENUS
            multiSelectMenu = new MultiSelectMenu();
            multiSelectMenu.setShowActionIcons(userPrefs.getShowActionIcons());
            addChild(multiSelectMenu, "multiSelectMenu");

            layout.addModule("footer", multiSelectMenu);

            contextMenu = new ContextMenu();
            contextMenu.setShowActionIcons(userPrefs.getShowActionIcons());
            addChild(contextMenu, "contextMenu");

            layout.addModule("footer", contextMenu);
            
            if( IntegrationUtil.isThickClientWindow(controller) )
            {
                contextMenu.setThickClientWindow(true);
            }
        }
    }

    protected void registerAddedModules()
        throws Exception
    {
        for (int i = 0; i < addedModules.size(); i++)
        {
            // A module that already has a parent keeps it; only parentless modules are adopted,
            // and every queued module goes into "center".
            com.fentanix.wcm.toolkit.server.base.WcmUiModule module = (com.fentanix.wcm.toolkit.server.base.WcmUiModule) addedModules.get(i);
            if (module.getParent() == null)
                addChild(module);

            layout.addModule("center", module);
        }
        // Clearing the queue keeps a second call from mapping the same modules again.
        addedModules.clear();
    }

    protected void setRemoveTreeModule( boolean removeTreeModule )
    {
        this.removeTreeModule = removeTreeModule;
    }

    /**
     * Sets the type of tab bar: either the main page tabs or the operation
     * tabs.
     * 
     * @param layoutMode MAIN_MODE or OPERATION_MODE
     */
    public void setMode(int layoutMode)
    {
        this.mode = layoutMode;
    }
    
    /**
     * Set this value to true if you want the context menus.
     * 
     * @param addContextMenu Flag indicating whether the context menu logic
     *                        should be included in the layout.
     */
    public void setAddContextMenu(boolean addContextMenu)
    {
        this.addContextMenu = addContextMenu;
    }

    /**
     * The single-argument forms always mark the title as primary.
     */
    public void setOperationTitle(WcmString title) throws Exception
    {
        setOperationTitle(title.toString(locale), true);
    }

    public void setOperationTitle(String title) throws Exception
    {
        setOperationTitle(title, true);
    }

    public void setOperationTitle(WcmString wsTitle, boolean primaryTitle)
		throws Exception 
	{
		setOperationTitle(wsTitle.toString(locale), primaryTitle);
	}

	public void setOperationTitle(String title, boolean primaryTitle)
		throws Exception 
	{
		// Only stored here; initialize reads both values, so setting them after it has run has no
		// effect on the tab bar.
		this.pageTitle = title;
		this.isPrimaryTitle = primaryTitle;
	}

    public String getOperationTitle() throws Exception
    {
        return pageTitle;
    }

    /**
     * Adds a module to the page bar inside the content area.
     *
     * @param module The module rendered inside the page area.
     */
    public void addModule(WcmUiModule module)
        throws Exception
    {
        addedModules.add(module);
    }

    /**
     * Adds a module to the page bar inside the content area.
     *
     * @param module The module rendered inside the page area.
     * @param moduleName The name of the module.
     */
    public void addModule(WcmUiModule module, String moduleName)
        throws Exception
    {
        // The name is set before queuing, so it is in place when registerAddedModules calls
        // addChild(module).
        module.setName(moduleName);
        addModule(module);
    }

    public void setTabBarSelection(String selection)
    {
        tabBarSelection = selection;
    }

    public TabBar getTabBar()
    {
        return tabBarModule;
    }

	public FooterLinksBar getFooterLinksBar()
	{
	    return footerLinksBarModule;
	}
	
    public WcmBannerBar getBannerBar()
    {
        return bannerModule;
    }
    
    public WcmAnchorTree getAnchorTree()
    {
        return treeModule;
    }
    
    public WcmFooter getFooter()
    {
        return footerModule;
    }
    
    protected WcmLayout createLayout()
    {
        return new WorkplaceLayout(locale);
    }

    protected void renderLayout(Writer w) throws Exception
    {
        WorkplaceLayout wpl = ((WorkplaceLayout)layout);
        if (renderLeftBar)
        {
            wpl.renderLeftRegionBar(true, leftCSSClass);
        }
        wpl.render(w);
    }

    public static boolean isAdminLinkAvailable(AccessRoles roles)
        throws Exception
    {
        // Admin link availability is a combination of application access.
        boolean available = false;
        
        // These role names are passed together to checkRoleAccess, whose result is the answer.
        String[] adminLinkRoles =
        {
            "AEAdmin",
            "PWAdministrator",
            "PWConfiguration"
        };

        available = roles.checkRoleAccess(adminLinkRoles);

        return available;
    }
    
    /**
     * Return the tab ID of a well-known page URL.
     * 
     * @param url The URL of a well-known Workplace page.
     * @return the tab ID associated with that page.
     */
    public static String getPageTabId(String url)
    {
        // Checks are substring matches in this order, and the first match wins; for example
        // "/app/Browse.jsp?x=1" gives "browse", while a null or unmatched URL returns null.
        String id = null;
        
        if (url != null)
        {
            if (url.indexOf("/HomePage.jsp") > -1)
                id = "home";
            else if (url.indexOf("/Tasks.jsp") > -1)
                id = "tasks";
            else if (url.indexOf("/Favorites.jsp") > -1)
                id = "favorites";
            else if (url.indexOf("/Browse.jsp") > -1)
                id = "browse";
            else if (url.indexOf("/Search.jsp") > -1)
                id = "search";
            else if (url.indexOf("/WcmAuthor.jsp") > -1)
                id = "author";
            else if (url.indexOf("/WcmAdmin.jsp") > -1)
                id = "admin";
        }
        
        return id;
    }

    public void setShowFooterLinksBar(boolean showFooterLinksBar)
    {
        this.showFooterLinksBar = showFooterLinksBar;
    }

    /**
     * Reset the list of primary page anchors for the current user.
     * 
     * @param ds data store
     */
    public static void resetPrimaryPageAnchors(WcmDataStore ds)
    {
        // Forces the next getPrimaryPageAnchors call to rebuild the list from configuration and
        // roles.
        ds.remove(userTabsKey);
    }
    
    /**
     * Get the list of primary page anchors for the current user.
     * 
     * @param ds data store
     */
    public static List getPrimaryPageAnchors(WcmDataStore ds)
        throws Exception
    {
        // A cached list is returned as is, without checking roles again.
        List anchors = (List) ds.getValue(userTabsKey);
        if (anchors == null)
        {
            AccessRoles roles = AccessRoles.getInstance(ds);
            
            String[] ids = PrimaryViewConfiguration.getPageOrder();
            
            anchors = new ArrayList(ids.length);
            WcmServerCredentials c = ds.getServerCredentials();
            for (int i = 0; i < ids.length; i++)
            {
                String id = ids[i];
                PrimaryView page = PrimaryViewConfiguration.getConfiguredPage(id);
                // The admin page is considered even when not visible, but it must still pass the
                // role, guest and admin link checks below.
                if (page.isVisible() || id.equals("admin"))
                {
                    boolean hasAccess = false;
                    {
                        Set pageRoles = page.getRoles();
                        hasAccess = roles.checkRoleAccess(pageRoles);
                    }
                    // All three must hold: access by page roles, a non-guest user or a
                    // guest-allowed page, and for "admin" also isAdminLinkAvailable; for example,
                    // a guest with role access to a page that disallows guests gets no tab.
                    if (hasAccess &&
                        (! c.isGuest() || page.isGuestAllowed()) &&
                        (! id.equals("admin") || isAdminLinkAvailable(roles))
                    )
                    {
                        WcmAnchor anchor = page.getAnchor(ds.getClientLocale());
                        anchors.add(anchor);
                    }
                }
            }
            // Later calls return this same list object until it is reset.
            ds.setValue(userTabsKey, anchors);
        }
        return anchors;
    }
    
    /**
     * Add the primary page anchors to a list.
     * 
     * @param anchorList the target list object
     * @param ds data store
     */
    public static void addPrimaryPageAnchors(
        WcmAnchorList anchorList,
        WcmDataStore ds
    )
        throws Exception
    {
        // Uses the cached list when present, so anchors are added in the configured page order.
        List anchors = getPrimaryPageAnchors(ds);        
        for (int i = 0; i < anchors.size(); i++)
        {
            WcmAnchor anchor = (WcmAnchor)anchors.get(i);
            anchorList.addAnchor(anchor);
        }
    }
}
