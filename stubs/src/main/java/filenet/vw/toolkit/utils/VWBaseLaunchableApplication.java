/*
 * Stand-in for the workflow engine toolkit's application frame: a Swing frame that runs with a
 * session information and closes through destroy.
 */
package filenet.vw.toolkit.utils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import filenet.vw.api.VWSession;

public class VWBaseLaunchableApplication extends JFrame
{
    protected VWSessionInfo m_sessionInfo;
    private VWSession session;

    public VWBaseLaunchableApplication()
    {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                if (destroy())
                    dispose();
            }
        });
    }

    public void setSession(VWSession session)
    {
        this.session = session;
    }

    /** Takes the session information, with this frame as its container. */
    public void init(VWSessionInfo sessionInfo)
    {
        m_sessionInfo = sessionInfo;
        m_sessionInfo.setParentContainer(this);
    }

    /** Sizes the frame and centers it on the screen. */
    public void updatePosition(int width, int height)
    {
        setSize(width, height);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(Math.max(0, (screen.width - width) / 2), Math.max(0, (screen.height - height) / 2));
    }

    /** Logs the session off; true when the frame may close. */
    protected boolean destroy()
    {
        if (session != null)
        {
            try
            {
                session.logoff();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            session = null;
        }
        return true;
    }
}
