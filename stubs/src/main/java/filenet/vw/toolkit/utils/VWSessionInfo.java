/*
 * Stand-in for the workflow engine toolkit's session information: what an applet or application
 * was started with (applet parameters or command line values), its parent applet and container,
 * and the workflow engine session it works in. The session logs on with the "username",
 * "password" and "router" values when they are given.
 */
package filenet.vw.toolkit.utils;

import java.awt.Container;
import java.util.Locale;

import javax.swing.JApplet;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;

public class VWSessionInfo
{
    private JApplet parentApplet;
    private Container parentContainer;
    private VWCommandLineArgs args;
    private VWSession session;

    public VWSessionInfo(JApplet parentApplet, Container parentContainer, VWCommandLineArgs args)
    {
        this.parentApplet = parentApplet;
        this.parentContainer = parentContainer;
        this.args = args;
    }

    public JApplet getParentApplet()
    {
        return parentApplet;
    }

    public Container getParentContainer()
    {
        return parentContainer;
    }

    void setParentContainer(Container container)
    {
        this.parentContainer = container;
    }

    /** A start value: from the command line, else from the parent applet's parameters. */
    public String getProperty(String name)
    {
        String v = args != null ? args.get(name) : null;
        if (v == null && parentApplet != null)
        {
            try
            {
                v = parentApplet.getParameter(name);
            }
            catch (RuntimeException e)
            {
                // an applet not started by a host has no parameters
            }
        }
        return v;
    }

    /** The locale named by "browserlocale" (as en_US or en-US), else the default locale. */
    public Locale getBrowserLocale()
    {
        String s = getProperty("browserlocale");
        if (s == null || s.trim().length() == 0)
            return Locale.getDefault();
        String[] parts = s.trim().replace('-', '_').split("_");
        if (parts.length == 1)
            return new Locale(parts[0]);
        if (parts.length == 2)
            return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /** The logged on session, or null when no user name, password and router were given. */
    public synchronized VWSession getSession() throws VWException
    {
        if (session == null)
        {
            String user = getProperty("username");
            String password = getProperty("password");
            String router = getProperty("router");
            if (user == null || password == null || router == null)
                return null;
            VWSession s = new VWSession();
            s.logon(user, password, router);
            session = s;
        }
        return session;
    }
}
