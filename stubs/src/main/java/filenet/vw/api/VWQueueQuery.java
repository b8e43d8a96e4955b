/*
 * Stand-in for the workflow engine client API: the result of a queue query, read element by
 * element. The query selects the queue's work objects by index range and filter when it is made;
 * the fetch type decides what next returns (1 work objects, 3 queue elements, 4 roster elements,
 * 5 step elements).
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VWQueueQuery
{
    static final int FETCH_WORK_OBJECT = 1;
    static final int FETCH_QUEUE_ELEMENT = 3;
    static final int FETCH_ROSTER_ELEMENT = 4;
    static final int FETCH_STEP_ELEMENT = 5;

    /** Query flag: include work objects locked by other users. */
    static final int READ_LOCKED = 1;

    private final VWQueue queue;
    private final VWSession session;
    private final List items;
    private final int fetchType;
    private int next;

    VWQueueQuery(VWQueue queue, VWSession session, List items, int fetchType)
    {
        this.queue = queue;
        this.session = session;
        this.items = items;
        this.fetchType = fetchType;
    }

    /**
     * The items whose index field lies between the first values of min and max (when given) and
     * that meet the filter, ordered by the index field when it names a field, else by queue order.
     */
    static List select(List candidates, final String index, Object[] min, Object[] max, String filter,
        Object[] substitutions, final String user) throws VWException
    {
        List l = new ArrayList();
        boolean indexIsField = index != null && index.length() > 0 && index.indexOf('(') < 0
            && (VWWorkItem.isSystemField(index) || isDataField(candidates, index));
        for (Iterator it = candidates.iterator(); it.hasNext();)
        {
            final VWWorkItem item = (VWWorkItem)it.next();
            if (indexIsField)
            {
                Object key = item.getField(index, user);
                if (min != null && min.length > 0 && min[0] != null && VWExpression.compare(key, min[0]) < 0)
                    continue;
                if (max != null && max.length > 0 && max[0] != null && VWExpression.compare(key, max[0]) > 0)
                    continue;
            }
            boolean ok = VWExpression.test(filter, substitutions, new VWExpression.Lookup() {
                public Object value(String name)
                {
                    return item.getField(name, user);
                }

                public Object call(String function, String argument) throws VWException
                {
                    throw new VWException("vw.api.ExpressionError", "The function " + function + " cannot be used in a query.");
                }
            });
            if (ok)
                l.add(item);
        }
        if (indexIsField)
        {
            Collections.sort(l, new Comparator() {
                public int compare(Object a, Object b)
                {
                    return VWExpression.compare(((VWWorkItem)a).getField(index, user), ((VWWorkItem)b).getField(index, user));
                }
            });
        }
        return l;
    }

    private static boolean isDataField(List candidates, String name)
    {
        for (Iterator it = candidates.iterator(); it.hasNext();)
            if (((VWWorkItem)it.next()).run.definition.fields.containsKey(name))
                return true;
        return false;
    }

    static Object view(VWSession session, VWWorkItem item, int fetchType) throws VWException
    {
        switch (fetchType)
        {
        case FETCH_WORK_OBJECT: return new VWWorkObject(session, item);
        case FETCH_QUEUE_ELEMENT: return new VWQueueElement(session, item);
        case FETCH_ROSTER_ELEMENT: return new VWRosterElement(session, item);
        case FETCH_STEP_ELEMENT: return new VWStepElement(session, item, false);
        default:
            throw new VWException("vw.api.BadFetchType", "Unknown fetch type " + fetchType);
        }
    }

    public VWQueue getQueue()
    {
        return queue;
    }

    /** The number of elements the query selected. */
    public int fetchCount()
    {
        return items.size();
    }

    public boolean hasNext()
    {
        while (next < items.size() && !((VWWorkItem)items.get(next)).isActive())
            next++;
        return next < items.size();
    }

    public Object next() throws VWException
    {
        if (!hasNext())
            return null;
        return view(session, (VWWorkItem)items.get(next++), fetchType);
    }
}
