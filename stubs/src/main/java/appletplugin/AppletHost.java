/*
 * Stand-in for the browser's applet plug-in: it hosts the applet of a page's applet tag as the
 * plug-in does. It creates the applet of the tag's code, gives it an AppletStub that hands it the
 * tag's parameters (names match in any case, as in HTML), puts it in a window of the tag's size,
 * then calls init and start.
 *
 *   java -cp ... appletplugin.AppletHost <code> [name=value ...]
 */
package appletplugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

public class AppletHost
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> params = new TreeMap<String, String>();
        for (int i = 1; i < args.length; i++)
            params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        open(args[0], params);
    }

    /** Creates, shows, initializes and starts the applet of the class with the parameters. */
    public static Applet open(String code, Map<String, String> parameters) throws Exception
    {
        final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        params.putAll(parameters);
        final Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return getCodeBase(); }
            public URL getCodeBase()
            {
                try
                {
                    return params.containsKey("baseURL") ? new URL(params.get("baseURL")) : null;
                }
                catch (java.net.MalformedURLException e)
                {
                    return null;
                }
            }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { applet.setSize(width, height); }
        });
        JFrame window = new JFrame(code);
        window.add(applet);
        window.setSize(Integer.parseInt(params.getOrDefault("width", "400")), Integer.parseInt(params.getOrDefault("height", "300")));
        window.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }
}
