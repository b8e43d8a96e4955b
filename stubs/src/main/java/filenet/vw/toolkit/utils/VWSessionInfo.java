/*
 * Stand-in for the workflow engine toolkit's session information: what an applet or application
 * was started with (applet parameters or command line values), its parent applet and container,
 * and the workflow engine session it works in. The session logs on with the "username",
 * "password" and "router" values when they are given.
 */
package filenet.vw.toolkit.utils;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Container;
import java.net.URL;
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
        if (parentApplet == null)
        {
            // an application gets a hidden parent applet whose parameters are its command line values
            final VWCommandLineArgs values = args;
            this.parentApplet = new JApplet();
            this.parentApplet.setStub(new AppletStub() {
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return null; }
                public URL getCodeBase() { return null; }
                public String getParameter(String name) { return values != null ? values.get(name) : null; }
                public AppletContext getAppletContext() { return null; }
                public void appletResize(int width, int height) { }
            });
        }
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

    /** The locale named by "browserlocale" (as "language=en,country=US"), else the default locale. */
    public Locale getBrowserLocale()
    {
        String s = getProperty("browserlocale");
        String language = null;
        String country = "";
        String[] parts = s != null ? s.split(",") : new String[0];
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i].trim();
            if (part.startsWith("language="))
                language = part.substring(9);
            else if (part.startsWith("country="))
                country = part.substring(8);
        }
        if (language == null || language.length() == 0)
            return Locale.getDefault();
        return new Locale(language, country);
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
