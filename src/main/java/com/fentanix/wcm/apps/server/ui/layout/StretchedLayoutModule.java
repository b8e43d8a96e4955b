/*
 * Builds a page layout from a title tab bar, banner, footer and text-links bar, plus content
 * modules queued through addModule that go into the "center" region. initialize makes the fixed
 * modules and the queued ones children of this module and maps each into a StretchedLayout region,
 * then empties the queue. The operation title is only stored by its setters and is turned into a
 * tab bar anchor in renderLayout, so it needs to be set before rendering. renderLayout casts the
 * layout back to the StretchedLayout that createLayout built.
 */
package com.fentanix.wcm.apps.server.ui.layout;

import com.fentanix.wcm.apps.server.presentation.ui.TabBar;
import com.fentanix.wcm.apps.server.presentation.util.StretchedLayout;
import com.fentanix.wcm.apps.server.ui.WcmFooter;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.banner.WcmPageBanner;
import com.fentanix.wcm.apps.server.ui.bar.WcmLayoutTitleBar;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout module for managed application pages.  Contains the module
 * declarations, layout, and rendering.
 */
public class StretchedLayoutModule extends WcmLayoutModule
{
    protected TabBar            tabBarModule = new WcmLayoutTitleBar();
    protected WcmPageBanner     bannerModule = new WcmPageBanner();
    protected WcmFooter         footerModule = new WcmFooter();
    protected WcmTextLinksBar   linksBar     = new WcmTextLinksBar();

    /**
     * Raw list of WcmUiModule instances queued by addModule, waiting for initialize; it is emptied
     * once they are registered.
     */
    private List    addedModules = new ArrayList();
    private String  pageTitle;


    public StretchedLayoutModule()
    {
    }

    public void initialize() throws Exception
    {
        addChild(tabBarModule, "tabBarModule");
        addChild(bannerModule, "bannerModule");
        addChild(footerModule, "footerModule");
        addChild(linksBar, "linksBar");

        // Queued content modules are registered after the fixed children are added and before the
        // fixed modules are mapped to their regions.
        registerAddedModules();

        layout.addModule("banner", bannerModule);
        layout.addModule("top", tabBarModule);
        layout.addModule("footer", footerModule);
        layout.addModule("buttons", linksBar);
    }

    protected void registerAddedModules()
        throws Exception
    {
        for (int i = 0; i < addedModules.size(); i++)
        {
            WcmUiModule module = (WcmUiModule) addedModules.get(i);
            // A module that already has a parent keeps it; only parentless modules are adopted
            // here, but every queued module is still placed in "center".
            if (module.getParent() == null)
                addChild(module);

            layout.addModule("center", module);
        }
        // Clearing the queue keeps a second call from mapping the same modules into "center"
        // again.
        addedModules.clear();
    }

    public void setOperationTitle(WcmString title) throws Exception
    {
        // The WcmString is resolved with this module's locale before it is stored.
        setOperationTitle(title.toString(locale));
    }

    public void setOperationTitle(String title) throws Exception
    {
        this.pageTitle = title;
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
        module.setName(moduleName);
        addedModules.add(module);
    }


    protected WcmLayout createLayout()
    {
        return new StretchedLayout();
    }

    protected void renderLayout(Writer w) throws Exception
    {
        // Each call adds a new anchor with a null URL that carries pageTitle, which is still null
        // if no operation title was set.
        tabBarModule.addAnchor(new WcmAnchor((String) null, pageTitle));
        StretchedLayout wpl = ((StretchedLayout)layout);
        wpl.render(w);
    }

}
