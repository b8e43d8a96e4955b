/*
 * Stand-in for the workflow engine client API: a list of participants read one by one.
 */
package filenet.vw.api;

import java.util.List;

public class VWParticipantList
{
    private List participants;
    private int next;

    VWParticipantList(List participants)
    {
        this.participants = participants;
    }

    public boolean hasNext()
    {
        return next < participants.size();
    }

    public Object next()
    {
        return hasNext() ? participants.get(next++) : null;
    }
}
