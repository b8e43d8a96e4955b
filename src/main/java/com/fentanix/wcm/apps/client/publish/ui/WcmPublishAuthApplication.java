package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.toolkit.client.util.WcmHelp;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import filenet.vw.base.VWDebug;
import filenet.vw.toolkit.utils.IVWSplashWindowListener;
import filenet.vw.toolkit.utils.VWBaseLaunchableApplication;
import filenet.vw.toolkit.utils.VWCommandLineArgs;
import filenet.vw.toolkit.utils.VWSessionInfo;
import filenet.vw.toolkit.utils.VWSplashWindow;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * init shows the frame and then starts the splash; startProcessing builds the core.
 */
public class WcmPublishAuthApplication extends VWBaseLaunchableApplication
        implements IVWSplashWindowListener {

    private static final int APPWIDTH = 700; // applications window width at startup
    private static final int APPHEIGHT = 620; // applications window height at
                                                // startup

	private static WcmPublishAuthCore publishAuthCore;
	public WcmPublishAuthApplication() {

	}

	/**
	 * Errors are printed, not rethrown. init catches its own errors, so WcmHelp.init still runs
	 * after a failed init.
	 */
	public static void main(String[] argv) {

        VWSessionInfo sessionInfo = null;
        WcmPublishAuthApplication app = null;

		try {
			VWCommandLineArgs args = new VWCommandLineArgs(argv);
			// create a session info object from our command line.
			sessionInfo = new VWSessionInfo(null, null, args);

			// create the application.	
			app = new WcmPublishAuthApplication();

			// set the session for the application
			app.setSession(sessionInfo.getSession());

			// initialize the applications base class.
            app.init(sessionInfo);

            // provide the application to the WcmHelp singleton so we will have AE Help.
            WcmHelp.init(app);
        }
        catch (Exception ex) {
            System.out
                    .println("Error occurred launching Publish Auth App: "
                            + ex.getMessage());
            ex.printStackTrace();
        }
	}

	public void init(VWSessionInfo sessionInfo) {
		try {
			// display the window and start our image animation.

			super.init(sessionInfo);
	        // Owned by this frame, whereas the applet passes null.
	        VWSplashWindow splashWindow = new VWSplashWindow(this);
	        
			// setup the frame.
            setTitle(PublishAuthResource.s_publishAuthTitle);

            // the icon to use is a publish designer
            ImageIcon ii = WcmImageLoader.createImageIcon("application/PublishDesigner32.gif");
           
            // Either the icon or its image can be null; the frame then keeps its default icon.
            if (ii != null) {
                Image image = ii.getImage();
                if (image != null) {
                    this.setIconImage(image);
                }
            }

            // setup the initial size for the application window.
            updatePosition(APPWIDTH, // width
                    APPHEIGHT); // height

            // The frame is shown before the splash starts.
            this.show();
            
            // start splash 
            if (splashWindow != null) {
            	splashWindow.start(this, 1000);
            }
            
		} catch (Exception ex) {
			System.out
	        .println("Error occurred initializing Publish Auth app: "
	                + ex.getMessage());
            ex.printStackTrace();
		}
	}

	/**
	 * The core is static, so each call replaces the one that destroy will release.
	 */
	public void startProcessing() {

		try {
			// create our helper.
			publishAuthCore = new WcmPublishAuthCore();
			publishAuthCore.init(m_sessionInfo);

		} catch (Exception e) {
			VWDebug.logException(e);
		}
	}

	/**
	 * Returns false when core cleanup or the base destroy throws; if core cleanup throws, the base
	 * destroy is skipped.
	 */
	protected boolean destroy()
	{
    	try
    	{
			if(publishAuthCore != null)
			{
				// let the core clean up as well
				publishAuthCore.destroy();
			}
	    	return super.destroy();
    	}
    	catch (Exception ex)
    	{
            System.out
                    .println("Failed to destroy app: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
	}
}
