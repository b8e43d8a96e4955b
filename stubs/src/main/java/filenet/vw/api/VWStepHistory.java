/*
 * Stand-in for the workflow engine client API: the history of one step of a map, one entry for
 * each time the workflow reached the step.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWStepHistory
{
    int stepId;
    String stepName;
    List occurrences = new ArrayList();
    private int next;

    VWStepHistory(int stepId, String stepName)
    {
        this.stepId = stepId;
        this.stepName = stepName;
    }

    public String getStepName()
    {
        return stepName;
    }

    /** Steps of this engine are never compound. */
    public boolean isCompoundStep()
    {
        return false;
    }

    public void resetFetch()
    {
        next = 0;
    }

    public boolean hasNext()
    {
        return next < occurrences.size();
    }

    public VWStepOccurrenceHistory next()
    {
        return hasNext() ? (VWStepOccurrenceHistory)occurrences.get(next++) : null;
    }

    VWStepHistory copy()
    {
        VWStepHistory c = new VWStepHistory(stepId, stepName);
        for (Iterator it = occurrences.iterator(); it.hasNext();)
            c.occurrences.add(((VWStepOccurrenceHistory)it.next()).copy());
        return c;
    }
}
