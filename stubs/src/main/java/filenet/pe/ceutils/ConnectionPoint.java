/*
 * Stand-in for the workflow engine's connection point description: a named entry point of the
 * engine with its host, broker port and isolated region.
 */
package filenet.pe.ceutils;

public class ConnectionPoint
{
    public String Name;
    public String DNSName;
    public int BrokerPort;
    public int IsolatedRegionNumber;
}
