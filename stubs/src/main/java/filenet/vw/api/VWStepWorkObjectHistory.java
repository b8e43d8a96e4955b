/*
 * Stand-in for the workflow engine client API: what happened to one work object at a step, one
 * entry for each participant that completed it.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public class VWStepWorkObjectHistory
{
    List participants = new ArrayList();
    boolean completed;
    private int next;

    public boolean getIsCompleted()
    {
        return completed;
    }

    public void resetFetch()
    {
        next = 0;
    }

    public boolean hasNext()
    {
        return next < participants.size();
    }

    public VWParticipantHistory next()
    {
        return hasNext() ? (VWParticipantHistory)participants.get(next++) : null;
    }

    VWStepWorkObjectHistory copy()
    {
        VWStepWorkObjectHistory c = new VWStepWorkObjectHistory();
        c.completed = completed;
        c.participants.addAll(participants);
        return c;
    }
}
