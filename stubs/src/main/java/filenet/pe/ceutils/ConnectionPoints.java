/*
 * Stand-in for the workflow engine's connection point lookup: lists the connection points of
 * workflow-engine.properties ("connectionPoints" and "connectionPoint.<name>.host/port/
 * isolatedRegion").
 */
package filenet.pe.ceutils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The Content Engine URI, user and password are ignored in this stub, which lists connection
 * points only from workflow-engine.properties on the classpath, whereas the workflow engine's own
 * lookup reads them from the Content Engine with those credentials.
 */
public class ConnectionPoints
{
    public static ConnectionPoint[] GetConnectionPoints(String contentEngineURI, String user, String password)
    {
        Properties p = new Properties();
        try
        {
            InputStream in = ConnectionPoints.class.getClassLoader().getResourceAsStream("workflow-engine.properties");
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
        List l = new ArrayList();
        StringTokenizer st = new StringTokenizer(p.getProperty("connectionPoints", ""), ",");
        while (st.hasMoreTokens())
        {
            String name = st.nextToken().trim();
            if (name.length() == 0)
                continue;
            ConnectionPoint cp = new ConnectionPoint();
            cp.Name = name;
            cp.DNSName = p.getProperty("connectionPoint." + name + ".host", "").trim();
            cp.BrokerPort = Integer.parseInt(p.getProperty("connectionPoint." + name + ".port", "0").trim());
            cp.IsolatedRegionNumber = Integer.parseInt(p.getProperty("connectionPoint." + name + ".isolatedRegion", "0").trim());
            l.add(cp);
        }
        return (ConnectionPoint[])l.toArray(new ConnectionPoint[l.size()]);
    }
}
