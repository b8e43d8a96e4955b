/*
 * Stand-in for the workflow engine client API: a participant (user or group) named by short or
 * distinguished name. Participants the engine returns are filled in from the user directory.
 */
package filenet.vw.api;

import java.util.UUID;

public class VWParticipant
{
    private String participantName;
    private String displayName;
    private String distinguishedName;
    private String domainName;
    private long userId = -1;
    private boolean group;

    public VWParticipant()
    {
    }

    void fill(String shortName, String distinguishedName, String domainName, long userId, boolean group)
    {
        this.participantName = shortName;
        this.displayName = shortName;
        this.distinguishedName = distinguishedName;
        this.domainName = domainName;
        this.userId = userId;
        this.group = group;
    }

    public String getParticipantName()
    {
        return participantName;
    }

    public void setParticipantName(String participantName)
    {
        this.participantName = participantName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDistinguishedName()
    {
        return distinguishedName;
    }

    public String getDomainName()
    {
        return domainName;
    }

    /** A stable id derived from the participant's distinguished name; null when not filled in. */
    public String getGUID()
    {
        if (distinguishedName == null)
            return null;
        return "{" + UUID.nameUUIDFromBytes(distinguishedName.toLowerCase().getBytes()).toString().toUpperCase() + "}";
    }

    public long getUserId()
    {
        return userId;
    }

    public boolean isGroup()
    {
        return group;
    }

    public String toString()
    {
        return participantName;
    }
}
