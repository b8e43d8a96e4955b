/*
 * Stand-in for the workflow engine's router URL: "[rmi://][host[:port]/]name", where name is a
 * connection point of workflow-engine.properties. A URL without a port takes the connection
 * point's broker port from the settings.
 */
package filenet.vw.server;

import java.io.InputStream;
import java.util.Properties;

public class VWRMIRouterURL
{
    private String host;
    private int port = -1;
    private String router;

    public VWRMIRouterURL(String url)
    {
        String s = url.trim();
        if (s.regionMatches(true, 0, "rmi://", 0, 6))
            s = s.substring(6);
        int slash = s.lastIndexOf('/');
        if (slash >= 0)
        {
            String hostPort = s.substring(0, slash);
            router = s.substring(slash + 1);
            int colon = hostPort.lastIndexOf(':');
            if (colon >= 0)
            {
                host = hostPort.substring(0, colon);
                port = Integer.parseInt(hostPort.substring(colon + 1).trim());
            }
            else
                host = hostPort;
        }
        else
            router = s;
        if (port < 0)
        {
            String p = settings().getProperty("connectionPoint." + router + ".port");
            if (p != null)
                port = Integer.parseInt(p.trim());
        }
    }

    static Properties settings()
    {
        Properties p = new Properties();
        try
        {
            InputStream in = VWRMIRouterURL.class.getClassLoader().getResourceAsStream("workflow-engine.properties");
            if (in != null)
            {
                try
                {
                    p.load(in);
                }
                finally
                {
                    in.close();
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Workflow engine: cannot read workflow-engine.properties: " + e);
        }
        return p;
    }

    public int getPort()
    {
        return port;
    }

    public String getRouter()
    {
        return router;
    }
}
