package com.fentanix.wcm.toolkit.client.util;

import filenet.vw.api.VWException;
import filenet.vw.apps.coordinator.VWCoordinatorApplet;
import filenet.vw.base.VWDebug;

/**
 * This class over-rides filenet.vw.apps.coordinator.VWCoordinatorApplet
 * to provide its own implementation of the launch methods.
 */
public class WcmCoordinatorApplet extends VWCoordinatorApplet
{

    /**
     * Sets state to Publish and launches publish thread.
     */
    public void doShowPublishApplication()
    {
        try
        {
            // State is set before start() so the new thread sees it.
            m_launchAppHelper.setState(6);
            // The helper runs on its own thread so the caller returns without waiting for the
            // launch.
            Thread thread = new Thread(m_launchAppHelper, "Launch Publish");
            thread.start();
        }
        catch (VWException vwEx)
        {
            VWDebug.logException(vwEx);
        }
        catch (Exception ex)
        {
            VWDebug.logException(ex);
        }
    }

    /**
     * Sets state to Search and launches search thread.
     */
    public void doShowSearchApplication()
    {
        try
        {
            m_launchAppHelper.setState(7);
            Thread thread = new Thread(m_launchAppHelper, "Launch Search");
            thread.start();
        }
        catch (VWException vwEx)
        {
            VWDebug.logException(vwEx);
        }
        catch (Exception ex)
        {
            VWDebug.logException(ex);
        }
    }
}
