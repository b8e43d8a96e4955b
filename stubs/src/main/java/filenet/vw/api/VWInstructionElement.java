/*
 * Stand-in for the workflow engine client API: the instruction sheet data of a work object (its
 * system fields such as F_WorkSpaceId and F_WorkClassId).
 */
package filenet.vw.api;

public class VWInstructionElement
{
    private VWWorkItem item;

    VWInstructionElement(VWWorkItem item)
    {
        this.item = item;
    }

    public boolean hasFieldName(String name)
    {
        return item.hasField(name);
    }

    public Object getFieldValue(String name)
    {
        return item.getField(name, null);
    }
}
