/*
 * Stand-in for the workflow engine toolkit's application applet: a Swing applet whose session
 * information comes from its parameters.
 */
package filenet.vw.toolkit.utils;

import java.awt.Window;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class VWBaseAppLauncherApplet extends JApplet
{
    protected VWSessionInfo m_sessionInfo;

    public VWBaseAppLauncherApplet()
    {
    }

    public void init()
    {
        m_sessionInfo = new VWSessionInfo(this, this, null);
    }

    /** Stops and destroys the applet and closes the window it shows in. */
    public void closeWindow()
    {
        stop();
        destroy();
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null)
            window.dispose();
    }
}
