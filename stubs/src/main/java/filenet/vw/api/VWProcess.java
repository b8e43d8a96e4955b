/*
 * Stand-in for the workflow engine client API: a running workflow: its definition, history,
 * milestones and the work objects it has in queues.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWProcess
{
    private final VWSession session;
    private final VWWorkflowRun run;
    private List items;
    private int next;

    VWProcess(VWSession session, VWWorkflowRun run)
    {
        this.session = session;
        this.run = run;
    }

    public VWWorkflowDefinition fetchWorkflowDefinition(boolean fetchAll)
    {
        return run.definition;
    }

    /** The history of the map with the given id, or null when the workflow has no such map. */
    public VWWorkflowHistory fetchWorkflowHistory(int mapId)
    {
        return run.history(mapId);
    }

    /**
     * The milestones up to the given level (all for a level below 1): the reached ones with the
     * time reached, with reachedOnly false also those not reached yet; with lastOnly only the
     * last one reached.
     */
    public IVWtoXML[] fetchFilteredWorkflowMilestones(int level, boolean lastOnly, boolean reachedOnly)
    {
        List l = new ArrayList();
        synchronized (VWEngine.class)
        {
            for (Iterator it = run.reached.iterator(); it.hasNext();)
            {
                VWMilestoneDefinition m = (VWMilestoneDefinition)it.next();
                if (level < 1 || m.level <= level)
                    l.add(m);
            }
            if (lastOnly)
            {
                IVWtoXML last = l.isEmpty() ? null : (IVWtoXML)l.get(l.size() - 1);
                return last == null ? new IVWtoXML[0] : new IVWtoXML[] { last };
            }
            if (!reachedOnly)
            {
                for (Iterator it = run.definition.milestones.values().iterator(); it.hasNext();)
                {
                    VWMilestoneDefinition m = (VWMilestoneDefinition)it.next();
                    boolean isReached = false;
                    for (Iterator r = run.reached.iterator(); r.hasNext() && !isReached;)
                        isReached = ((VWMilestoneDefinition)r.next()).name.equals(m.name);
                    if (!isReached && (level < 1 || m.level <= level))
                        l.add(m);
                }
            }
        }
        return (IVWtoXML[])l.toArray(new IVWtoXML[l.size()]);
    }

    public boolean hasNext()
    {
        if (items == null)
            items = run.items();
        return next < items.size();
    }

    public VWWorkObject next()
    {
        return hasNext() ? new VWWorkObject(session, (VWWorkItem)items.get(next++)) : null;
    }
}
