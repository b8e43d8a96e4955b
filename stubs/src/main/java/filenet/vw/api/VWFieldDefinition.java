/*
 * Stand-in for the workflow engine client API: a data field of a workflow definition, created
 * from an initial value expression or from participant objects.
 */
package filenet.vw.api;

public class VWFieldDefinition
{
    String name;
    int fieldType;
    boolean isArray;
    int mergeType;
    String expression;
    VWParticipant[] participants;

    VWFieldDefinition(String name, int fieldType, boolean isArray)
    {
        this.name = name;
        this.fieldType = fieldType;
        this.isArray = isArray;
    }

    public String getName()
    {
        return name;
    }

    public int getFieldType()
    {
        return fieldType;
    }

    public boolean isArray()
    {
        return isArray;
    }

    public void setMergeType(int mergeType)
    {
        this.mergeType = mergeType;
    }

    /** The initial value: the participants given, or the value of the initial value expression. */
    public Object getValue() throws VWException
    {
        if (participants != null)
        {
            VWParticipant[] copy = new VWParticipant[participants.length];
            for (int i = 0; i < copy.length; i++)
            {
                if (participants[i] != null)
                {
                    copy[i] = new VWParticipant();
                    copy[i].setParticipantName(participants[i].getParticipantName());
                }
            }
            return isArray ? (Object)copy : (copy.length > 0 ? copy[0] : null);
        }
        return VWWorkItem.convert(VWExpression.literal(expression), fieldType, isArray);
    }
}
