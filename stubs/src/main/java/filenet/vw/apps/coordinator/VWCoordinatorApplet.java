/*
 * Stand-in for the workflow engine's coordinator applet: a hidden applet that opens the client
 * applications in their own frames, in the applet's session. Its launch helper opens the
 * application of the state set on it (6 the publish designer, 7 the search designer).
 */
package filenet.vw.apps.coordinator;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import filenet.vw.api.VWException;
import filenet.vw.base.VWDebug;
import filenet.vw.toolkit.utils.VWBaseLaunchableApplication;
import filenet.vw.toolkit.utils.VWSessionInfo;

public class VWCoordinatorApplet extends JApplet
{
    private static final String[] APPLICATIONS = {
        null, null, null, null, null, null,
        "com.fentanix.wcm.apps.client.publish.ui.WcmPublishAuthApplication",
        "com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthApplication",
    };

    protected LaunchHelper m_launchAppHelper = new LaunchHelper();

    public VWCoordinatorApplet()
    {
    }

    /** Opens the application of its state in a new frame when run. */
    protected class LaunchHelper implements Runnable
    {
        private int state = -1;

        public void setState(int state) throws VWException
        {
            if (state < 0 || state >= APPLICATIONS.length || APPLICATIONS[state] == null)
                throw new VWException("vw.apps.UnknownApplication", "No application is launched in state " + state + ".");
            this.state = state;
        }

        public void run()
        {
            final String className = state >= 0 ? APPLICATIONS[state] : null;
            if (className == null)
                return;
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    try
                    {
                        VWSessionInfo sessionInfo = new VWSessionInfo(VWCoordinatorApplet.this, null, null);
                        VWBaseLaunchableApplication app =
                            (VWBaseLaunchableApplication)Class.forName(className).getDeclaredConstructor().newInstance();
                        app.setSession(sessionInfo.getSession());
                        app.init(sessionInfo);
                    }
                    catch (Exception e)
                    {
                        VWDebug.logException(e);
                    }
                }
            });
        }
    }
}
