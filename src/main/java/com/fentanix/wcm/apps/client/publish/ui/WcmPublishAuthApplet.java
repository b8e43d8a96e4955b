package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthApplet;
import com.fentanix.wcm.toolkit.client.util.WcmHelp;

import filenet.vw.base.VWDebug;
import filenet.vw.toolkit.utils.IVWSplashWindowListener;
import filenet.vw.toolkit.utils.VWBaseAppLauncherApplet;
import filenet.vw.toolkit.utils.VWSplashWindow;

/**
 * Builds its WcmPublishAuthCore only in startProcessing; destroy closes the core only if one was
 * built.
 */
public class WcmPublishAuthApplet extends VWBaseAppLauncherApplet implements
		IVWSplashWindowListener {
	private WcmPublishAuthCore publishAuthCore;
    private VWSplashWindow m_splashWindow = null;
    // the directory in which help files live.
    private static final String HELP_DIR = "/ae_help/publish/";
    
	public WcmPublishAuthApplet() {
		super();
	}

	/**
	 * This method is an applet method that is called to allow an applet to initialize itself before starting. 
	 */
    public void init()
    {
        try
        {
        	super.init();
        	
            // Take the locale passed in by the browser and use it for the applet.
            String s_BrowserLocale = getParameter("browserlocale");
            // Locale.setDefault changes the default for the whole JVM, and it runs before the
            // splash window and help are created.
            java.util.Locale browserLocale = WcmSearchAuthApplet
    				.getBrowserLocale(s_BrowserLocale);
        	// set the locale for the jvm.
            java.util.Locale.setDefault(browserLocale);

            // display the splash window.
            m_splashWindow = new VWSplashWindow(null);

            // use the WcmHelp singleton to run initialize using this applet instance
            WcmHelp.init(this, HELP_DIR);
        }
        catch (Exception ex) {
            System.out.println("Failed to initialize the Publish Auth applet: "
                    + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * This method is an applet method that is called on after init when the applet starts. 
     */
    public void start() {
        try {
            // Null when init threw before the splash window was created; start then shows nothing.
            if (m_splashWindow != null) {
                m_splashWindow.start(this, 1000);
            }
        } catch (Exception ex) {
            System.out.println("Failed to start the Publish Auth applet: "
                    + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
    * Applet method that is called to allow the applet to perform any necessary cleanup before destruction.
    */    
    public void destroy()
    {
		try {
			// Null if startProcessing never ran or if constructing WcmPublishAuthCore threw.
			if(publishAuthCore != null){
	        	publishAuthCore.windowClosing(null);
	        }
	        super.destroy();
		} catch (Exception ex) {
			System.out.println("Failed to destroy Publish Auth applet: "
	                + ex.getMessage());
		}
    }
	
	/**
	 * Failures are logged, not rethrown, so publishAuthCore may be null or hold a core whose init
	 * failed.
	 */
	public void startProcessing() {
        try {
            if (m_splashWindow != null) {
               	m_splashWindow.show();
            }

            // create our helper controller.
			publishAuthCore = new WcmPublishAuthCore();
			publishAuthCore.init(m_sessionInfo);
		} catch (Exception e) {
			VWDebug.logException(e);
		}
	}
}
