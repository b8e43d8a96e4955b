/*
 * Stand-alone launcher. main builds session info from the command-line arguments, gives the
 * session to a new window and calls init, then sets up help and browser launching. init titles,
 * sizes and shows the window, then starts a splash window whose callback, startProcessing, creates
 * and initializes the core. destroy tears down the core before the base class.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.client.util.WcmHelp;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import filenet.vw.base.VWDebug;
import filenet.vw.toolkit.utils.IVWSplashWindowListener;
import filenet.vw.toolkit.utils.VWBaseLaunchableApplication;
import filenet.vw.toolkit.utils.VWCommandLineArgs;
import filenet.vw.toolkit.utils.VWSessionInfo;
import filenet.vw.toolkit.utils.VWSplashWindow;

import javax.swing.ImageIcon;

/**
 * Implements a stand-alone (ie. non-applet) version of the WCM Search Auth.
 */
public class WcmSearchAuthApplication extends VWBaseLaunchableApplication implements IVWSplashWindowListener
{
	// Main user frame dimensions
    private static final int s_appWidth = 750;
    private static final int s_appHeight = 510;
    /**
     * Static, so one core is shared by all instances in the JVM, and each startProcessing call
     * replaces it.
     */
    private static WcmSearchAuthCore m_searchAuthCore = null;
       
    /**
     * The main method.
     *
     * @param argv Command-line arguments.
     */
    public static void main(String[] argv)
    {
        WcmSearchAuthApplication pApp = null;
        boolean testMode = false;
        
        try {
            // Any failure here, including in help or browser setup, is printed with its stack
            // trace, and main then returns.
            VWCommandLineArgs args = new VWCommandLineArgs( argv );
            VWSessionInfo sessionInfo = new VWSessionInfo(null, null, args);
            pApp = new WcmSearchAuthApplication();            
            pApp.setSession( sessionInfo.getSession() );
            pApp.init(sessionInfo);
            
            // Initialize help
            WcmHelp.init( pApp );
            
            // Initialize browser launching
            WcmOpenBrowser.init( pApp );         
        } catch ( Exception ex ) {
            System.out.println( "Error occurred launching Search Auth app: " + ex.getMessage() );
            ex.printStackTrace();
        }
    }
    
    public void init(VWSessionInfo sessionInfo)
    {
        try {
            super.init(sessionInfo);
            this.setTitle(WcmResource.s_searchAuthStr);
            
            VWSplashWindow splashWindow = new VWSplashWindow(this);
            
            ImageIcon icon = WcmImageLoader.createImageIcon("application/SearchDesigner32.gif");
            // The window icon is set only when the image actually loaded.
            if ( icon != null && icon.getImage() != null )
                this.setIconImage( icon.getImage() );
            
            // Positions the window using the fixed size constants.
            updatePosition( s_appWidth, s_appHeight );
            
            // The window is shown before the splash starts; the splash callback then builds the
            // core.
            show();
            
            if ( splashWindow != null )
                splashWindow.start(this, 1000);            
        } catch ( Exception ex ) {
            System.out.println( "Error occurred initializing Search Auth app: " + ex.getMessage() );
        }        
    }
    
    public void startProcessing()
    {
        try {
            m_searchAuthCore = new WcmSearchAuthCore();
            m_searchAuthCore.init( m_sessionInfo );
        } catch( Exception ex ) {
            VWDebug.logException(ex);
        }
    }
    
    protected boolean destroy()
    {
        try {            
            // Returns false if the core or base teardown throws; otherwise it returns the base
            // class result.
            if ( m_searchAuthCore != null )
                m_searchAuthCore.destroy();
            
            return super.destroy();            
        } catch ( Exception ex ) {
            System.out.println( "Failed to destroy app: " + ex.getMessage() );
            ex.printStackTrace();
            
            return false;
        }        
    }
}
