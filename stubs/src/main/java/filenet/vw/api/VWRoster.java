/*
 * Stand-in for the workflow engine client API: a roster, the list of all work objects of the
 * workflows it holds, whatever queue they are in.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWRoster
{
    private final VWSession session;
    private final String name;

    VWRoster(VWSession session, String name)
    {
        this.session = session;
        this.name = name;
    }

    public VWRosterQuery createQuery(String index, Object[] min, Object[] max, int flags, String filter,
        Object[] substitutions, int fetchType) throws VWException
    {
        session.check();
        List candidates = new ArrayList();
        for (Iterator it = VWEngine.items().iterator(); it.hasNext();)
        {
            VWWorkItem item = (VWWorkItem)it.next();
            if (name.equals(item.run.rosterName))
                candidates.add(item);
        }
        List selected = VWQueueQuery.select(candidates, index, min, max, filter, substitutions, session.user());
        return new VWRosterQuery(session, selected, fetchType);
    }
}
