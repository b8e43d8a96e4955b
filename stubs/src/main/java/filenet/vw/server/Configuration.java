/*
 * Stand-in for the workflow engine's configuration helper: brings a content engine URI to the
 * form the engine keeps (trimmed, without trailing slashes).
 */
package filenet.vw.server;

public class Configuration
{
    public static String NormalizeCEURI(String uri)
    {
        if (uri == null)
            return null;
        String s = uri.trim();
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s;
    }
}
