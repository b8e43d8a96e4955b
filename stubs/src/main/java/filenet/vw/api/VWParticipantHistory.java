/*
 * Stand-in for the workflow engine client API: one participant's completion of a work object: who,
 * when, the response chosen and the comment left.
 */
package filenet.vw.api;

import java.util.Date;

public class VWParticipantHistory
{
    static final int COMPLETED = 2;

    String participantName;
    String completionUser;
    String comments;
    String response;
    Date completionDate;
    int stepStatus;

    public String getParticipantName()
    {
        return participantName;
    }

    public String getCompletionUser()
    {
        return completionUser;
    }

    /** The completing user as a participant from the user directory, or null. */
    public VWParticipant getCompletionUserPx()
    {
        return VWEngine.participant(completionUser);
    }

    public String getComments()
    {
        return comments;
    }

    public String getResponse()
    {
        return response;
    }

    public Date getCompletionDate()
    {
        return completionDate;
    }

    public int getStepStatus()
    {
        return stepStatus;
    }
}
