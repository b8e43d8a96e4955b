/*
 * Stand-in for the workflow engine client API: a queue. A user queue (the inbox) holds each
 * user's own work objects, a work queue the work objects of its steps for anyone to take, a
 * system queue the engine's own.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VWQueue
{
    private final VWSession session;
    private final String name;
    private final int type;

    VWQueue(VWSession session, String name, int type)
    {
        this.session = session;
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public String getAuthoredName()
    {
        return name;
    }

    /** 1 work queue, 2 user queue, 3 system queue. */
    public int getQueueType()
    {
        return type;
    }

    public boolean getIsConnectorQueue()
    {
        return VWEngine.isConnectorQueue(name);
    }

    /** The work objects of this queue the session's user sees. */
    private List contents()
    {
        List l = new ArrayList();
        String user = session.user();
        for (Iterator it = VWEngine.items().iterator(); it.hasNext();)
        {
            VWWorkItem item = (VWWorkItem)it.next();
            if (name.equalsIgnoreCase(item.queueName)
                && (type != VWEngine.QUEUE_USER || (item.boundUser != null && item.boundUser.equalsIgnoreCase(user))))
                l.add(item);
        }
        return l;
    }

    public int fetchCount() throws VWException
    {
        session.check();
        return contents().size();
    }

    public VWQueueQuery createQuery(String index, Object[] min, Object[] max, int flags, String filter,
        Object[] substitutions, int fetchType) throws VWException
    {
        session.check();
        List candidates = contents();
        if ((flags & VWQueueQuery.READ_LOCKED) == 0)
        {
            String user = session.user();
            for (Iterator it = candidates.iterator(); it.hasNext();)
            {
                VWWorkItem item = (VWWorkItem)it.next();
                if (item.lockedBy != null && !item.lockedBy.equalsIgnoreCase(user))
                    it.remove();
            }
        }
        List selected = VWQueueQuery.select(candidates, index, min, max, filter, substitutions, session.user());
        return new VWQueueQuery(this, session, selected, fetchType);
    }

    /** The system fields a queue shows, then the data fields of the workflows with steps in it. */
    public VWQueueDefinition fetchQueueDefinition() throws VWException
    {
        session.check();
        Map fields = new LinkedHashMap();
        for (int i = 0; i < VWWorkItem.EXPOSED_SYSTEM_FIELDS; i++)
        {
            String n = (String)VWWorkItem.SYSTEM_FIELDS[i][0];
            fields.put(n, new VWExposedFieldDefinition(n, ((Integer)VWWorkItem.SYSTEM_FIELDS[i][1]).intValue(), true));
        }
        VWWorkflowDefinition[] definitions = VWEngine.definitions();
        for (int d = 0; d < definitions.length; d++)
        {
            if (!usesQueue(definitions[d]))
                continue;
            for (Iterator it = definitions[d].fields.values().iterator(); it.hasNext();)
            {
                VWFieldDefinition f = (VWFieldDefinition)it.next();
                if (f.fieldType != VWXMLUtil.TYPE_ATTACHMENT && !fields.containsKey(f.name))
                    fields.put(f.name, new VWExposedFieldDefinition(f.name, f.fieldType, false));
            }
        }
        return new VWQueueDefinition((VWExposedFieldDefinition[])fields.values().toArray(new VWExposedFieldDefinition[fields.size()]));
    }

    private boolean usesQueue(VWWorkflowDefinition definition)
    {
        for (Iterator m = definition.maps.iterator(); m.hasNext();)
        {
            for (Iterator s = ((VWMapDefinition)m.next()).steps.iterator(); s.hasNext();)
            {
                Object[] q = VWEngine.queue(((VWStepDefinition)s.next()).queueName);
                if (q != null && name.equals(q[0]))
                    return true;
            }
        }
        return false;
    }
}
