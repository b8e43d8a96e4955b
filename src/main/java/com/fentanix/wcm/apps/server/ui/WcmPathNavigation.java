/*
 * Composite that renders a path view, then a tool bar, then the navigation list inherited from its
 * superclass. The two children are created in the constructor and registered after the superclass
 * initialize. Flags can drop the path or the list, but the tool bar is always written.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;

import java.io.Writer;

public class WcmPathNavigation 
    extends WcmNavigationListView
{
    private PathView pathModule;
    private ToolBar toolBar;
    
    private boolean renderNavigation = true;
    private boolean renderPath = true;
        
    public WcmPathNavigation()
    {
        //place holders for children controls
        pathModule = new PathView();
        toolBar = new ToolBar();
    }

    public void initialize()
        throws Exception 
    {
        super.initialize();
        
        // Registered only after the navigation list is configured by super.initialize.
        addChild(pathModule, "pathView");
        addChild(toolBar, "toolBar");
    }
    
    public PathView getPathView()
    {
        return this.pathModule;
    }
    
    public ToolBar getCommandBar()
    {
        return this.toolBar;
    }        

    public void render(Writer w)
        throws Exception
    {
        if( this.renderPath ) 
            pathModule.render(w);                    
        // Not guarded by any flag, unlike the path and the list.
        toolBar.render(w);
        if( this.renderNavigation )
            super.render(w);
    }
    
    public void setRenderNavigation(boolean on)
    {
        this.renderNavigation = on;    
    }
    
    public void setRenderPath(boolean on)
    {
        this.renderPath = on;    
    }
}
