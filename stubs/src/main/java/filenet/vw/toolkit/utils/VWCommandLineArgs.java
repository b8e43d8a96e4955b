/*
 * Stand-in for the workflow engine toolkit's command line reader: named values given as
 * "-name value", "-name=value" or "name=value".
 */
package filenet.vw.toolkit.utils;

import java.util.Hashtable;

public class VWCommandLineArgs
{
    private Hashtable values = new Hashtable();

    public VWCommandLineArgs(String[] args)
    {
        for (int i = 0; args != null && i < args.length; i++)
        {
            String a = args[i];
            boolean option = a.startsWith("-");
            if (option)
                a = a.substring(1);
            int eq = a.indexOf('=');
            if (eq > 0)
                values.put(a.substring(0, eq).toLowerCase(), a.substring(eq + 1));
            else if (option && i + 1 < args.length)
                values.put(a.toLowerCase(), args[++i]);
            else if (option)
                values.put(a.toLowerCase(), "true");
        }
    }

    /** The value given for a name (names ignore case), or null. */
    String get(String name)
    {
        return (String)values.get(name.toLowerCase());
    }
}
