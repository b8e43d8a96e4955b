/*
 * Stand-in for the workflow engine client API: the result of a roster query, read element by
 * element (see VWQueueQuery for selection and fetch types).
 */
package filenet.vw.api;

import java.util.List;

public class VWRosterQuery
{
    private final VWSession session;
    private final List items;
    private final int fetchType;
    private int next;

    VWRosterQuery(VWSession session, List items, int fetchType)
    {
        this.session = session;
        this.items = items;
        this.fetchType = fetchType;
    }

    public boolean hasNext()
    {
        while (next < items.size() && !((VWWorkItem)items.get(next)).isActive())
            next++;
        return next < items.size();
    }

    public Object next() throws VWException
    {
        if (!hasNext())
            return null;
        return VWQueueQuery.view(session, (VWWorkItem)items.get(next++), fetchType);
    }
}
