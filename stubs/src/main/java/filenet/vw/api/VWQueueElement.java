/*
 * Stand-in for the workflow engine client API: a work object as a queue query returns it, with
 * the fields the queue shows.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWQueueElement
{
    final VWSession session;
    final VWWorkItem item;

    VWQueueElement(VWSession session, VWWorkItem item)
    {
        this.session = session;
        this.item = item;
    }

    public String getStepName()
    {
        return item.step.name;
    }

    public String getAuthoredStepName()
    {
        return item.step.name;
    }

    public String getMapName()
    {
        return item.map.name;
    }

    /** The id of the step processor of the step, or -1 when it names none. */
    public int getProcessorId()
    {
        VWStepProcessorInfo info = VWStepProcessorInfo.find(item.step.requestedInterface);
        return info == null ? -1 : info.getId();
    }

    /** The user holding the lock, or null. */
    public String getLockedUser()
    {
        return item.lockedBy;
    }

    public VWDataField[] getDataFields()
    {
        List l = new ArrayList();
        String user = session.user();
        for (int i = 0; i < VWWorkItem.EXPOSED_SYSTEM_FIELDS; i++)
        {
            String name = (String)VWWorkItem.SYSTEM_FIELDS[i][0];
            l.add(new VWDataField(name, ((Integer)VWWorkItem.SYSTEM_FIELDS[i][1]).intValue(), false, true,
                item.getField(name, user)));
        }
        for (Iterator it = item.exposedDataFields().iterator(); it.hasNext();)
        {
            VWFieldDefinition f = (VWFieldDefinition)it.next();
            l.add(new VWDataField(f.name, f.fieldType, f.isArray, false, item.fields.get(f.name)));
        }
        return (VWDataField[])l.toArray(new VWDataField[l.size()]);
    }
}
