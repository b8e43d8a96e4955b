/*
 * Stand-in for the workflow engine client API: the history of one map of a workflow, read step by
 * step.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWWorkflowHistory
{
    List steps = new ArrayList();
    private int next;

    public boolean hasNext()
    {
        return next < steps.size();
    }

    public VWStepHistory next()
    {
        return hasNext() ? (VWStepHistory)steps.get(next++) : null;
    }

    VWWorkflowHistory copy()
    {
        VWWorkflowHistory c = new VWWorkflowHistory();
        for (Iterator it = steps.iterator(); it.hasNext();)
            c.steps.add(((VWStepHistory)it.next()).copy());
        return c;
    }
}
