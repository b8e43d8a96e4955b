package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A multi panel view used to browse and modify properties of an object which are
 * grouped around panels the user can click to view and change.  The view
 * checks for changes & saves data as the user switches views or clicks on
 * the apply button.
 */
public abstract class WcmMultiPanelViewModule extends WcmMultiPanelModule
{
    protected static final String MODIFIED_FLAGS_KEY = "panelModifiedValues";
    
    protected Map modified;
    
    /**
     * Initialize the panel set.
     */
    public void initialize() throws Exception
    {
        // The same map object is kept as a module property, so setPanelModified updates it in
        // place across requests.
        modified = (Map) getModuleProperty( MODIFIED_FLAGS_KEY );
        // A new page or a missing map starts with no recorded modifications.
        if( getController().peekNewPageParameters() || modified == null )
        {
            modified = new HashMap();
            setModuleProperty( MODIFIED_FLAGS_KEY, modified );
        }
        
        // Call super class implementation, which initializes the panel selection
        super.initialize();  
    }
    
    /**
     * Called when the panel set is loaded initially.
     */
    public void onStartPage( HttpServletRequest request, HttpServletResponse response )
    throws Exception
    {
        super.onStartPage( request, response );
    }
    
    /**
     * Return the current card module as a view card interface.
     */
    public WcmViewPanelInterface getCurrentViewPanel()
    {
        if( currentModule instanceof WcmViewPanelInterface )
        {
            return (WcmViewPanelInterface) currentModule;
        }
        return null;
    }
    
    /**
     * Override our base selectPanel to handle the fact that we are
     * switching between different views (panels).  Before a card is left
     * it is asked to save and its modification flag is recorded.
     */
    public void selectPanel( int panelNumber, HttpServletRequest request, HttpServletResponse response )
    throws Exception
    {
        // Get handle the current view module if it wants to save
        WcmViewPanelInterface panel = getCurrentViewPanel();
        // Panels that are not view panels are neither saved nor given a modification flag.
        if( panel != null )
        {
            // Have the panel save into the object (if it wants)
            panel.panelSave( request, response );
            
            // Store the modification flag
            setPanelModified( currentPanelNumber, panel.isModified() );
        }
        
        // This marks the current view modules as not active and marks the new one active
        super.selectPanel( panelNumber, request, response );
    }
    
    /**
     * When the apply button is clicked we tell the current panel to
     * save.
     */
    public void onApply( HttpServletRequest request, HttpServletResponse response )
    throws Exception
    {
        // The order is save, validate, then finish. The validation result is not checked here, and
        // only an exception stops the apply.
        WcmViewPanelInterface panel = getCurrentViewPanel();
        if( panel != null )
        {
            panel.panelSave( request, response );
        }
        if( currentModule instanceof WcmPanelValidationInterface )
        {
            ((WcmPanelValidationInterface) currentModule).panelValidate();
        }
        if( panel != null )
        {
            panel.panelFinish( request, response );
            
            // Store the modification flag
            setPanelModified( currentPanelNumber, panel.isModified() );
        }
    }
    
    /**
     * Set the modification status of the specified panel.
     */
    public void setPanelModified( int panel, boolean value )
    {
        // The key is "panel" plus the index, for example "panel3".
        modified.put( "panel" + panel, new Boolean(value) );
    }
    
    /**
     * Return true if the specified panel has been modified.
     */
    public boolean isPanelModified( int panel )
    throws Exception
    {
        // For the current panel, the live flag is preferred and also recorded in the map.
        if( panel == currentPanelNumber )
        {
            WcmViewPanelInterface vpi = getCurrentViewPanel();
            if( vpi != null )
            {
                setPanelModified( panel, vpi.isModified() );
                return vpi.isModified();
            }
        }
        Boolean value = (Boolean) modified.get( "panel" + panel );
        // A panel with no recorded flag counts as not modified.
        return (value != null) ? value.booleanValue() : false;
    }
}
