/*
 * Stand-in for the workflow engine server: one work object as the engine stores it: the step it
 * waits at, the queue and user it is assigned to, its lock, its data fields, and the response and
 * comment saved on it so far. The client objects (VWWorkObject, VWQueueElement, VWRosterElement,
 * VWStepElement) are views of it.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

final class VWWorkItem
{
    /** System fields every work object has, with their field types. */
    static final Object[][] SYSTEM_FIELDS = {
        { "F_WobNum", new Integer(VWXMLUtil.TYPE_STRING) },
        { "F_WorkFlowNumber", new Integer(VWXMLUtil.TYPE_STRING) },
        { "F_Subject", new Integer(VWXMLUtil.TYPE_STRING) },
        { "F_Locked", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_EnqueueTime", new Integer(VWXMLUtil.TYPE_TIME) },
        { "F_Originator", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_Overdue", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_Deadline", new Integer(VWXMLUtil.TYPE_TIME) },
        { "F_StepName", new Integer(VWXMLUtil.TYPE_STRING) },
        { "F_BoundUser", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_TrackerStatus", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_StartTime", new Integer(VWXMLUtil.TYPE_TIME) },
        { "F_WorkClassId", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_WorkSpaceId", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_MinMilestone", new Integer(VWXMLUtil.TYPE_INT) },
        { "F_Comment", new Integer(VWXMLUtil.TYPE_STRING) },
        { "F_ISheetName", new Integer(VWXMLUtil.TYPE_STRING) },
    };

    /** How many of the system fields, from the first, a queue exposes. */
    static final int EXPOSED_SYSTEM_FIELDS = 8;

    final String wobNum;
    final VWWorkflowRun run;
    VWMapDefinition map;
    VWStepDefinition step;
    String queueName;
    String boundUser;
    String delegatedFrom;
    String lockedBy;
    Date enqueued;
    Hashtable fields;
    String selectedResponse;
    String comment;
    VWStepOccurrenceHistory occurrence;
    VWStepWorkObjectHistory history;
    /** A tracker work object: its workflow's status for the originator (F_TrackerStatus 1). */
    boolean tracker;

    VWWorkItem(String wobNum, VWWorkflowRun run, VWMapDefinition map, VWStepDefinition step)
    {
        this.wobNum = wobNum;
        this.run = run;
        this.map = map;
        this.step = step;
        this.fields = new Hashtable(run.fields);
    }

    boolean isActive()
    {
        return VWEngine.item(wobNum) == this;
    }

    /** The deadline of the step, or null when it has none. */
    Date deadline()
    {
        if (step.deadline <= 0 || enqueued == null)
            return null;
        return new Date(enqueued.getTime() + step.deadline * 60000L);
    }

    Date reminder()
    {
        if (step.reminder <= 0 || enqueued == null)
            return null;
        return new Date(enqueued.getTime() + step.reminder * 60000L);
    }

    static boolean isSystemField(String name)
    {
        return systemFieldType(name) != 0;
    }

    static int systemFieldType(String name)
    {
        for (int i = 0; i < SYSTEM_FIELDS.length; i++)
            if (SYSTEM_FIELDS[i][0].equals(name))
                return ((Integer)SYSTEM_FIELDS[i][1]).intValue();
        return 0;
    }

    boolean hasField(String name)
    {
        String n = name.startsWith("*") ? name.substring(1) : name;
        return isSystemField(n) || fields.containsKey(n);
    }

    /** The value of a system or data field as seen by the given user; "*F_x" names field F_x. */
    Object getField(String name, String user)
    {
        String n = name.startsWith("*") ? name.substring(1) : name;
        if (n.equals("F_WobNum"))
            return wobNum;
        if (n.equals("F_WorkFlowNumber"))
            return run.workflowNumber;
        if (n.equals("F_Subject"))
            return run.subject;
        if (n.equals("F_Locked"))
            return new Integer(lockedBy == null ? 0 : (lockedBy.equalsIgnoreCase(user) ? 1 : 2));
        if (n.equals("F_EnqueueTime"))
            return enqueued;
        if (n.equals("F_Originator"))
            return new Integer(VWEngine.idOf(run.originator));
        if (n.equals("F_Overdue") && tracker)
            return new Integer(VWEngine.run(run.workflowNumber) == null ? 3 : 0);
        if (n.equals("F_Overdue"))
        {
            Date d = deadline();
            Date r = reminder();
            long now = System.currentTimeMillis();
            return new Integer(d != null && d.getTime() < now ? 2 : (r != null && r.getTime() < now ? 1 : 0));
        }
        if (n.equals("F_Deadline"))
            return deadline();
        if (n.equals("F_StepName"))
            return step.name;
        if (n.equals("F_BoundUser"))
            return new Integer(boundUser == null ? -1 : VWEngine.idOf(boundUser));
        if (n.equals("F_TrackerStatus"))
            return new Integer(tracker ? 1 : 0);
        if (n.equals("F_StartTime"))
            return run.launchDate;
        if (n.equals("F_WorkClassId"))
            return new Integer(run.definition.workClassId);
        if (n.equals("F_WorkSpaceId"))
            return new Integer(run.definition.workSpaceId);
        if (n.equals("F_MinMilestone"))
            return new Integer(run.minMilestoneLevel());
        if (n.equals("F_Comment"))
            return comment;
        if (n.equals("F_ISheetName"))
            return map.name;
        if (n.equals("F_SourceDoc"))
            return run.definition.sourceDoc;
        return fields.get(n);
    }

    /** The user data fields a queue shows: all but attachments. */
    List exposedDataFields()
    {
        List l = new ArrayList();
        for (Iterator it = run.definition.fields.values().iterator(); it.hasNext();)
        {
            VWFieldDefinition f = (VWFieldDefinition)it.next();
            if (f.fieldType != VWXMLUtil.TYPE_ATTACHMENT)
                l.add(f);
        }
        return l;
    }

    // ------------------------------------------------------------------ value conversion

    /** Converts a value to the Java form of a field type: a typed array for array fields. */
    static Object convert(Object value, int type, boolean isArray) throws VWException
    {
        if (!isArray)
        {
            if (value instanceof Object[])
            {
                Object[] a = (Object[])value;
                value = a.length > 0 ? a[0] : null;
            }
            return convertOne(value, type);
        }
        if (value == null)
            return null;
        Object[] source = value instanceof Object[] ? (Object[])value : new Object[] { value };
        Object[] target;
        switch (type)
        {
        case VWXMLUtil.TYPE_INT: target = new Integer[source.length]; break;
        case VWXMLUtil.TYPE_FLOAT: target = new Double[source.length]; break;
        case VWXMLUtil.TYPE_BOOLEAN: target = new Boolean[source.length]; break;
        case VWXMLUtil.TYPE_TIME: target = new Date[source.length]; break;
        case VWXMLUtil.TYPE_ATTACHMENT: target = new VWAttachment[source.length]; break;
        case VWXMLUtil.TYPE_PARTICIPANT: target = new VWParticipant[source.length]; break;
        default: target = new String[source.length]; break;
        }
        for (int i = 0; i < source.length; i++)
            target[i] = convertOne(source[i], type);
        return target;
    }

    private static Object convertOne(Object v, int type) throws VWException
    {
        if (v == null)
            return null;
        try
        {
            switch (type)
            {
            case VWXMLUtil.TYPE_INT:
                return v instanceof Number ? new Integer(((Number)v).intValue()) : new Integer(v.toString().trim());
            case VWXMLUtil.TYPE_FLOAT:
                return v instanceof Number ? new Double(((Number)v).doubleValue()) : new Double(v.toString().trim());
            case VWXMLUtil.TYPE_BOOLEAN:
                return v instanceof Boolean ? v : Boolean.valueOf(v.toString().trim());
            case VWXMLUtil.TYPE_TIME:
                if (v instanceof Date)
                    return v;
                if (v instanceof Number)
                    return new Date(((Number)v).longValue());
                return VWXMLUtil.parseDate(v.toString());
            case VWXMLUtil.TYPE_ATTACHMENT:
                return v instanceof VWAttachment ? v : VWAttachment.fromLiteral(v.toString());
            case VWXMLUtil.TYPE_PARTICIPANT:
                if (v instanceof VWParticipant)
                    return v;
                VWParticipant p = new VWParticipant();
                p.setParticipantName(v.toString());
                return p;
            default:
                return v instanceof Date ? VWXMLUtil.formatDate((Date)v) : v.toString();
            }
        }
        catch (RuntimeException e)
        {
            throw new VWException("vw.api.BadValue", "The value " + v + " does not fit field type " + type + ".", e);
        }
    }
}
