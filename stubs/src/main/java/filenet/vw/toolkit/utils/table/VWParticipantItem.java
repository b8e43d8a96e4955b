/*
 * Stand-in for the workflow engine toolkit's participant list item: a user or group shown by its
 * short name.
 */
package filenet.vw.toolkit.utils.table;

public class VWParticipantItem
{
    protected String m_shortName;
    protected int m_participantType;

    public VWParticipantItem(String shortName, int participantType)
    {
        m_shortName = shortName;
        m_participantType = participantType;
    }

    public String getName()
    {
        return m_shortName;
    }

    public String toString()
    {
        return m_shortName;
    }
}
