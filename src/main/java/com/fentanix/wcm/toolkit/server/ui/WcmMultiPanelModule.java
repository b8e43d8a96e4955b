package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A single dialog box, implemented via one overall dialog module and one or more
 * panel modules, one of which is active at a time.
 */
public abstract class WcmMultiPanelModule extends WcmUiModule 
{
    // Module property indicating the currently selected tab
    private static final String SELECTED_PANEL_KEY = "_selectedPanel";
    // Default value of the selected panel
    private static final Integer DEFAULT_SELECTED_PANEL = new Integer( 0 );
    
    /** The currently selected panel module */
    protected WcmUiModule currentModule;
    
    /** Information on the currently selected panel */
    protected WcmPanel currentPanel;
    
    /** 0-based index of the currently selected panel */
    protected int currentPanelNumber;
    
    /** The titles and ui modules for all panels */
    protected List panelList = new ArrayList();
    
    /** The controller associated with this panel set - cached for later convenience */
    protected WcmController controller;
    
    /** The title for this multi panel dialog */
    private String title;
    
    /**
     * Initialize the panel set.
     */
    public void initialize() throws Exception
    {
        // Cache controller for later access
        controller = getController();
        
        // Initialize the currently selected panel
        if( controller.peekNewPageParameters() )
        {
            // A new page starts on the first panel, so a selection stored by an earlier page is
            // not carried over.
            setModuleProperty( SELECTED_PANEL_KEY, DEFAULT_SELECTED_PANEL );
        }
        
        // Restore the selected panel, falling back to the first one if out of range
        Integer selectedTab = (Integer) getModuleProperty( SELECTED_PANEL_KEY, DEFAULT_SELECTED_PANEL );
        // The stored property must be an Integer, or this cast throws ClassCastException.
        currentPanelNumber = selectedTab.intValue();
        
        // A stored index that no longer fits the panel list falls back to 0. For example, 5 with
        // three panels becomes 0. With no panels registered, any value becomes 0.
        if( currentPanelNumber < 0 || currentPanelNumber >= panelList.size() )
        {
            currentPanelNumber = 0;
        }
        
        // The clamped index is written back so the stored property and currentPanelNumber agree
        // for later requests.
        setModuleProperty( SELECTED_PANEL_KEY, new Integer( currentPanelNumber ) );
        
        // Panels must be registered through addPanel before this runs. With an empty list,
        // currentPanel and currentModule stay null.
        if( panelList.size() > 0 )
        {
            currentPanel = getPanel( currentPanelNumber );
            currentModule = currentPanel.uiModule;
        }
    }
    
    /**
     * Returns the panel corresponding to the specified panel number.  If a panel module
     * has not yet been instantiated, it is done at this time using information from the panel
     * registration.  In addition, the panel module is given a name based on the panel
     * number if it doesn't already have one, and is registered as a child of this module.
     */
    public WcmPanel getPanel( int panelNumber ) throws Exception
    {
        // There is no range check here, so an index outside 0..size-1 makes List.get throw
        // IndexOutOfBoundsException. Callers check the range themselves.
        WcmPanel panel = (WcmPanel) panelList.get( panelNumber );
        
        // If a module instance hasn't yet been created for the panel, do it now
        if( panel.uiModule == null )
        {
            if( panel.uiModuleClass == null )
            {
                // A panel registered with neither a module instance nor a module class cannot be
                // shown.
                throw new WcmException( locale, "toolkit.WcmMultiPanelModule.panelAddError", "Unable to add a panel" );
            }
            // This needs an accessible no-argument constructor. The instance is kept in the panel
            // entry, so it is created only once.
            panel.uiModule = (WcmUiModule) panel.uiModuleClass.newInstance();
            debugTrace( "created module " + panel.uiModuleClass.getName() );
        }
        
        // If a name hasn't yet been assigned to the panel module, do so now based on the
        // panel number
        if( panel.uiModule.getName() == null )
        {
            // The name comes from the index, for example "panel_2", so it stays the same as long
            // as panels are added in the same order.
            panel.uiModule.setName( "panel_" + panelNumber );
        }
        
        // If the panel module hasn't yet been registered - do so now.
        if( panel.uiModule.getParent() == null )
        {
            // Registration is skipped once a parent is set, so repeated getPanel calls add the
            // child only once.
            addChild( panel.uiModule );
            debugTrace( "Registred panel " + panel.uiModule.getName() );
        }
        
        // Set the panel's active flag according to whether we're currently on or off
        // this panel
        boolean isActive = (panelNumber == currentPanelNumber);
        // Every call resets the active flag, so fetching any non-current panel also marks it
        // inactive.
        panel.uiModule.setActive(isActive);
        debugTrace( "called setActive(" + isActive + ") for panel " + panel.uiModule.getName() );
        
        return panel;
    }
    
    /**
     * Register a new panel in the multi panel set.
     */
    public int addPanel( WcmPanel panel ) throws Exception
    {
        panelList.add( panel );
        // The returned index is the panel number used by getPanel, selectPanel and the "page"
        // parameter.
        return panelList.size() - 1;
    }
    
    /**
     * Register a new panel in the multi panel set.
     */
    public int addPanel( WcmUiModule module, WcmString title ) throws Exception
    {
        // Registers the panel with no tooltip.
        return addPanel( module, title, (WcmString) null );
    }
    
    /**
     * Register a new panel in the multi panel set.
     */
    public int addPanel( Class moduleClass, WcmString title ) throws Exception
    {
        // The module is created from the class only when getPanel first needs it.
        WcmPanel panel = new WcmPanel();
        panel.uiModuleClass = moduleClass;
        panel.title = title;
        return addPanel( panel );
    }
    
    /**
     * Register a new panel in the multi panel set.
     */
    public int addPanel( WcmUiModule module, WcmString title, WcmString toolTip ) throws Exception
    {
        WcmPanel panel = new WcmPanel();
        panel.uiModule = module;
        panel.title = title;
        panel.toolTip = toolTip;
        return addPanel( panel );
    }
    
    /**
     * Get the currently selected panel module.  This function can only be called after the
     * panel list has been established, which typically occurs when the module's
     * initialize() function is called.
     */
    public WcmUiModule getCurrentModule() throws Exception
    {
        // Goes through getPanel, so the module is created, registered and activated if needed,
        // unlike the cached currentModule field.
        WcmPanel panel = getPanel( currentPanelNumber );
        return panel.uiModule;
    }
    
    /**
     * Get the currently selected panel entry.  This function can only be called after the
     * panel list has been established, which typically occurs when the module's
     * initialize() function is called.
     */
    public WcmPanel getCurrentPanel() throws Exception
    {
        WcmPanel panel = getPanel( currentPanelNumber );
        return panel;
    }
    
    /**
     * Get the panel module for the specified panel number.  This function can only be called after the
     * panel list has been established, which typically occurs when the module's
     * initialize() function is called.
     */
    public WcmUiModule getModule( int panelNumber ) throws Exception
    {
        WcmPanel panel = getPanel( panelNumber );
        return panel.uiModule;
    }
    
    /**
     * Forwards the request for the form name to the current module.
     */
    public String getFormName()
    {
        // Needs currentModule, which is set only by initialize or selectPanel when at least one
        // panel exists.
        return currentModule.getFormName();
    }
    
    /**
     * Function used to select a panel in response to user navigation.  Subclasses
     * may override it to save or validate panels before switching.
     * 
     * @param panelNumber   - The new panel to be selected.
     * @param request       - Associated HttpServletRequest
     * @param response      - Associated HttpServletResponse
     */
    public void selectPanel( int panelNumber, HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        selectPanel( panelNumber );
    }
    
    /**
     * Function used to select a panel.  Deactivates the current panel module and
     * activates the new one.
     * 
     * @param panelNumber   - The new panel to be selected.
     */
    public void selectPanel( int panelNumber ) throws Exception
    {
        // Make the current module not-active
        currentModule.setActive(false);
        // The old panel is deactivated before the index changes. getPanel then activates the new
        // one.
        debugTrace( "de-activated panel " + currentModule.getName() );
        
        // Set the newly selected panel
        currentPanelNumber = panelNumber;
        // Stored so that initialize restores this selection on the next request. panelNumber must
        // be in range, because getPanel is called only after the index and the property have
        // changed.
        setModuleProperty( SELECTED_PANEL_KEY, new Integer( panelNumber ) );
        currentPanel = getPanel( currentPanelNumber );
        currentModule = currentPanel.uiModule;
    }
    
    /**
     * Selects the panel given by the "page" request parameter, if present.
     */
    public void onSelectPanel( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        String sPanel = request.getParameter( "page" );
        if (sPanel != null)
        {
            // Non-numeric input throws NumberFormatException. An out-of-range number is ignored.
            int nTab = Integer.parseInt( sPanel );
            if( nTab >= 0 && nTab < panelList.size() )
            {
                // Calls the request overload so that subclass overrides can save or validate
                // before the switch.
                selectPanel( nTab, request, response );
            }
        }
    }
    
    /**
     * Default exit handler for multi part pages.  If a page defines a local returnUrl
     * page parameter then redirect to it, otherwise close the window.
     */
    public void onExit( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        String retUrl = controller.getPageParameter( "returnUrl" );
        if( retUrl != null && controller.isLocalTarget( retUrl ) )
        {
            // The window id is encoded into the return URL before the redirect.
            controller.sendRedirect( WcmUi.encodeWindowId( controller.getWindowId(), retUrl ) );
        }
        else
        {
            controller.closeWindow();
        }
    }
    
    /**
     * Set the top level title for the multi panel dialog.  This serves as the header text 
     * when they are rendered as modal dialogs. 
     */
    public void setMultiPanelModuleTitle( WcmString mainTitle )
    {
        // The text is resolved with the locale at the time of the call, not when it is rendered.
        title = mainTitle.toString( locale );
    }
    
    /**
     * Set the top level title for the multi panel dialog.  This serves as the header text 
     * when they are rendered as modal dialogs. 
     */
    public void setMultiPanelModuleTitle( String mainTitle )
    {
        title = mainTitle;
    }
    
    /**
     * Get the top level title for the multi panel dialog.  This serves as the header text 
     * when they are rendered as modal dialogs. 
     */
    public WcmString getMultiPanelModuleTitle()
    {
        // Each call returns a new wrapper around the stored string.
        return new WcmString( "", title );
    }
    
    /**
     * Get the top level title for the multi panel dialog as a String.  This serves as the 
     * header text when they are rendered as modal dialogs. 
     */
    public String getMultiPanelModuleTitleString()
    {
        return title;
    }
    
    /**
     * Render the multi panel anchors using registered panel module titles.  Leaves the currently
     * selected panel module tab selected.
     */
    public void render( Writer w ) throws Exception
    {
        // Add a selection anchor for every registered panel
        int len = panelList.size();
        
        // Anchors are added in index order, so anchor i selects panel i.
        for( int i = 0; i < len; i++ )
        {
            addPanelSelectionAnchor( i );
        }
        
        // Runs after all anchors exist, so the selected anchor can be marked.
        setCurrentPanelSelection( currentPanelNumber );
        
        // The help context follows whichever panel module is current.
        controller.setHelpContext( currentModule );
    }

    /**
     * Should be implemented by subclasses to actually add a panel selection anchor UI item
     * for the specified panel.
     */
    abstract protected void addPanelSelectionAnchor( int nPanel ) throws Exception;

    /**
     * Should be implemented by subclasses to select the specified panel selection anchor UI item.
     */
    abstract protected void setCurrentPanelSelection( int nPanel ) throws Exception;
}
