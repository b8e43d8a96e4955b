/*
 * Stand-in for the workflow engine client API: a list of user or group names read one by one.
 */
package filenet.vw.api;

import java.util.List;

public class VWSecurityList
{
    private List names;
    private int next;

    VWSecurityList(List names)
    {
        this.names = names;
    }

    public boolean hasNext()
    {
        return next < names.size();
    }

    public Object next()
    {
        return hasNext() ? names.get(next++) : null;
    }
}
