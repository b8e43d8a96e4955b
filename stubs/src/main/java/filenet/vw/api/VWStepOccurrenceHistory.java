/*
 * Stand-in for the workflow engine client API: one time a workflow reached a step, with the work
 * objects queued for it.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWStepOccurrenceHistory
{
    List workObjects = new ArrayList();
    int pending;
    private int next;

    public void resetFetch()
    {
        next = 0;
    }

    public boolean hasNext()
    {
        return next < workObjects.size();
    }

    public VWStepWorkObjectHistory next()
    {
        return hasNext() ? (VWStepWorkObjectHistory)workObjects.get(next++) : null;
    }

    VWStepOccurrenceHistory copy()
    {
        VWStepOccurrenceHistory c = new VWStepOccurrenceHistory();
        c.pending = pending;
        for (Iterator it = workObjects.iterator(); it.hasNext();)
            c.workObjects.add(((VWStepWorkObjectHistory)it.next()).copy());
        return c;
    }
}
