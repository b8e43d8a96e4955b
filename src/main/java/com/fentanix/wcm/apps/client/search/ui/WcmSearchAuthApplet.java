/*
 * Browser applet entry point for Search Auth. init sets the default locale from the browserlocale
 * parameter, matches component orientation to it, creates a splash window and sets up help and
 * browser launching. start runs the splash window with this applet as listener. The splash window
 * calls back startProcessing, which creates the core and initializes it with the session info.
 * destroy closes the core before the superclass teardown.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.toolkit.client.util.WcmHelp;

import filenet.vw.base.VWDebug;
import filenet.vw.toolkit.utils.IVWSplashWindowListener;
import filenet.vw.toolkit.utils.VWBaseAppLauncherApplet;
import filenet.vw.toolkit.utils.VWSplashWindow;

import java.awt.ComponentOrientation;
import java.util.Locale;

/**
 * The main Search Auth applet class. 
 */
public class WcmSearchAuthApplet extends VWBaseAppLauncherApplet implements IVWSplashWindowListener
{
    private static final String HELP_DIR = "/ae_help/search/";
    
    private VWSplashWindow m_splashWindow = null;
    private WcmSearchAuthCore m_searchAuthCore = null;
    
    /**
     * Constructor.
     */
    public WcmSearchAuthApplet()
    {
        super();
    }
    
    /**
     * Initialize the applet.
     */
    public void init()
    {
        try {    
            super.init();

            // Detect browser locale
            String bl = this.getParameter( "browserlocale" );
            // The default locale must be set before updateComponentOrientation, which reads
            // Locale.getDefault(); in the reverse order the layout would follow the old locale.
            Locale.setDefault( WcmSearchAuthApplet.getBrowserLocale( bl ) );

            // Apply proper component orientation based on locale language
            updateComponentOrientation();
            
            m_splashWindow = new VWSplashWindow(null);
            
            // Initialize help
            WcmHelp.init(this, HELP_DIR);
            
            // Initialize browser launching
            WcmOpenBrowser.init(this);           
        } catch ( Exception ex ) {
            System.out.println( "Failed to initialize Search Auth applet: " + ex.getMessage() );
        }
    }
    
    /**
     * Get browser locale from properties.
     * 
     * @return Locale
     */
    public static Locale getBrowserLocale( String localeProperties )
    {
        // Expects comma-separated key=value pairs, e.g. "language=fr, country=CA" gives fr_CA and
        // "language=de" gives de; a null or empty string, or one with only a country, returns the
        // current default, and later entries override earlier ones.
        Locale bl = Locale.getDefault();
       
        if ( localeProperties != null && localeProperties.length() > 0 )
        {        
            String lang = null;
            String country = null;
         
            // Get locale language and country settings
            String[] lc = localeProperties.split(","); 
            
            for ( int i = 0, l = lc.length; i < l; i++ )
            {
                String prop = lc[i].trim();
                
                // The length checks skip keys with an empty value, such as a bare "language=",
                // which is exactly 9 characters.
                if ( prop.startsWith( "language=" ) && prop.length() > 9 )
                    lang = prop.substring( 9 );
                else if ( prop.startsWith( "country=" ) && prop.length() > 8 )
                    country = prop.substring( 8 );
            }
            
            // Locale should have language at least
            if ( lang != null && lang.length() > 0 )
            {            
                if ( country != null && country.length() > 0 )
                {
                    // Include country
                    bl = new Locale( lang, country );
                }
                else
                    bl = new Locale( lang );
            }
        }
        
        return bl;
    }
    
    /**
     * Start the applet.
     */
    public void start()
    {
        try {
            // The splash window calls startProcessing back on this applet; if init failed before
            // creating it, nothing starts.
            if ( m_splashWindow != null )
                m_splashWindow.start(this, 1000);
        } catch ( Exception ex ) {
            System.out.println( "Failed to start the Search Auth applet: " + ex.getMessage() );
        }
    }

    /**
     * Clean up resources.
     */
    public void destroy()
    {
        try {
			// The core is closed before the superclass teardown, and windowClosing is given no
			// event.
			if ( m_searchAuthCore != null )
				m_searchAuthCore.windowClosing(null);
            super.destroy();
        } catch ( Exception ex ) {
            System.out.println( "Failed to destroy Search Auth applet: " + ex.getMessage() );
        }
    }
        
    /**
     * Start-processing callback from splash screen.
     */
    public void startProcessing()
    {
        try {
            // m_sessionInfo is inherited from the launcher base class.
            if ( m_splashWindow != null )
                m_splashWindow.show();
            
            m_searchAuthCore = new WcmSearchAuthCore();
            m_searchAuthCore.init( m_sessionInfo );
            
        } catch( Exception ex ) {
            VWDebug.logException(ex);
        }
    }
    
    private void updateComponentOrientation()
    {
        try
        {
            // Orientation comes from the default locale, so a right-to-left language such as
            // Arabic flips the applet's layout.
            ComponentOrientation componentOrientation = ComponentOrientation.getOrientation( Locale.getDefault() );
            applyComponentOrientation( componentOrientation );                      
        } catch( Exception ex ) {
            VWDebug.logException( ex );
        }       
    }
}
