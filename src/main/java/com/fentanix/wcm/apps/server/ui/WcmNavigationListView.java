/*
 * Navigation list that initialize sets up with its own XSL, a row cap taken from the site
 * preferences and, if enabled, a context-menu action configuration. The other setters only pass
 * their values to the XSL as parameters. setShowContextMenu must be called before initialize,
 * since the flag is read there once.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;

public class WcmNavigationListView
    extends WcmGenericListView
{
    private static final String DEFAULT_XSL = "list" + File.separator + "WcmNavigationListView.xsl";
    
    private boolean showContextMenu = true;
    protected WorkplaceActionConfiguration contextMenuHelper;
    
    public WcmNavigationListView()
    {        
        super();
    }
    
    public void initialize()
        throws Exception
    {
        super.initialize();
        // Set after the superclass initialize so this XSL replaces any the superclass may have
        // chosen.
        setXSL(DEFAULT_XSL);

        WcmWorkplaceConfig config = (WcmWorkplaceConfig)getConfiguration();
        // Calling setMaxRows later overrides this value, because both write the same "maxRows"
        // parameter.
        int maxRows = config.getSitePrefs().getNavigationRowSize();
        setMaxRows(maxRows);

        // Passed even when false so the XSL can test it explicitly.
        setXSLParameter("showContextMenu", showContextMenu);
        if (showContextMenu)
        {
            // Built only when the menu is shown; otherwise contextMenuHelper stays null.
            contextMenuHelper = new WorkplaceActionConfiguration(config, getDataStore(), getController()); 
            setXSLParameter("contextMenuHelper", contextMenuHelper);                
        }
    }
    
    public void setShowNoItemsMessage(boolean on)
    {
        setXSLParameter("showNoItemMessage", on);
    }
    
    public void setShowContextMenu(boolean showContextMenu)
    {
        this.showContextMenu = showContextMenu;
    }
    
    public void render(Writer w)
        throws Exception
    {
        super.render(w);
    }        

    public final void setColumns(int cols)
    {
        setXSLParameter("columns", cols);
    }
       
    public void setFormSubmitName(String sFormName)
    {
        setXSLParameter("formName", sFormName);
    }
    
    public final void setMaxRows(int rows)
    {
        setXSLParameter("maxRows", rows);
    }
    
    public final void setTitle(WcmString wsTitle)
    {
        String sTitle = wsTitle.toString(locale);
        setXSLParameter("title", sTitle);
    }
    
    public final void setTitle(String title)
    {
        setXSLParameter("title", title);
    } 
    
    /**
     *
     * @param context specific URL parameters
     */
    public final void setExtraURLParameters(String sURLParams)
    {
        setXSLParameter("extraParams", sURLParams);    
    }
    
}
