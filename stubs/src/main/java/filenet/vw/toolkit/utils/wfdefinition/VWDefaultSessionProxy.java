/*
 * Stand-in for the workflow engine toolkit's session holder of the workflow definition tools:
 * keeps the session set for the calling thread and fills participants in from the user directory
 * through it.
 */
package filenet.vw.toolkit.utils.wfdefinition;

import filenet.vw.api.VWException;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWParticipantList;
import filenet.vw.api.VWSession;

public class VWDefaultSessionProxy
{
    private static final ThreadLocal session = new ThreadLocal();
    private static final int EXACT = 1;

    public static void setSession(VWSession s)
    {
        session.set(s);
    }

    public static void removeSession(VWSession s)
    {
        if (session.get() == s)
            session.remove();
    }

    /**
     * The participants with display name, distinguished name, domain and id filled in from the
     * directory; a participant the directory does not know stays as given.
     */
    public static VWParticipant[] getFullParticipants(VWParticipant[] participants, boolean groupsToo) throws VWException
    {
        VWSession s = (VWSession)session.get();
        if (s == null)
            throw new VWException("vw.api.NoSession", "No workflow engine session is set.");
        if (participants == null)
            return null;
        VWParticipant[] full = new VWParticipant[participants.length];
        for (int i = 0; i < participants.length; i++)
        {
            full[i] = participants[i];
            if (participants[i] == null || participants[i].getParticipantName() == null)
                continue;
            String name = shortName(participants[i].getParticipantName());
            VWParticipant found = first(s.findUsersByDomain(null, name, EXACT, 0, 1));
            if (found == null)
                found = first(s.findGroupsByDomain(null, name, EXACT, 0, 1));
            if (found != null)
                full[i] = found;
        }
        return full;
    }

    private static VWParticipant first(VWParticipantList list)
    {
        return list.hasNext() ? (VWParticipant)list.next() : null;
    }

    /** "cn=name,..." and "name@domain" give name. */
    private static String shortName(String name)
    {
        String n = name.trim();
        if (n.regionMatches(true, 0, "cn=", 0, 3))
        {
            int comma = n.indexOf(',');
            n = n.substring(3, comma < 0 ? n.length() : comma);
        }
        int at = n.indexOf('@');
        return at > 0 ? n.substring(0, at) : n;
    }
}
