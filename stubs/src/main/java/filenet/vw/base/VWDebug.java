/*
 * Stand-in for the workflow engine toolkit's debug log: writes exceptions to standard error.
 */
package filenet.vw.base;

public class VWDebug
{
    public static void logException(Exception e)
    {
        if (e != null)
            e.printStackTrace();
    }
}
