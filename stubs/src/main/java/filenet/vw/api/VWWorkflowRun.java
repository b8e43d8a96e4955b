/*
 * Stand-in for the workflow engine server: one running workflow (process). It holds the
 * workflow's data fields, the milestones it reached and its step history, and it moves the work
 * along the map: launching creates the work at the steps the launch step routes to, and when
 * every work object of a step has been dispatched the step's routes are evaluated over the
 * responses and the work goes on to the next steps, or the workflow ends.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VWWorkflowRun
{
    /** Routes followed without any user taking part stop after this many steps. */
    private static final int MAX_UNATTENDED_STEPS = 100;

    final VWWorkflowDefinition definition;
    final String workflowNumber;
    final String originator;
    String subject;
    Date launchDate;
    String rosterName;
    Hashtable fields = new Hashtable();
    List reached = new ArrayList();
    Map histories = new LinkedHashMap();

    VWWorkflowRun(VWWorkflowDefinition definition, String originator) throws VWException
    {
        this.definition = definition;
        this.originator = originator;
        this.workflowNumber = VWEngine.newNumber();
        for (Iterator it = definition.fields.values().iterator(); it.hasNext();)
        {
            VWFieldDefinition f = (VWFieldDefinition)it.next();
            Object v = f.getValue();
            if (v != null)
                fields.put(f.name, v);
        }
        Object s = VWExpression.evaluate(definition.subject, null, fieldLookup(null));
        subject = definition.subject == null || s == null ? null : s.toString();
        String[] rosters = VWEngine.rosterNames();
        rosterName = rosters.length > 0 ? rosters[0] : null;
    }

    /** The work object of the launch step; it is queued nowhere until it is dispatched. */
    VWWorkItem launchItem()
    {
        VWMapDefinition main = definition.getMainMap();
        return new VWWorkItem(VWEngine.newNumber(), this, main, (VWStepDefinition)main.getStartStep());
    }

    int minMilestoneLevel()
    {
        int min = 0;
        for (Iterator it = definition.milestones.values().iterator(); it.hasNext();)
        {
            int level = ((VWMilestoneDefinition)it.next()).level;
            if (level > 0 && (min == 0 || level < min))
                min = level;
        }
        return min;
    }

    /** The work objects of this workflow that are still waiting at a step. */
    List items()
    {
        List l = new ArrayList();
        for (Iterator it = VWEngine.items().iterator(); it.hasNext();)
        {
            VWWorkItem item = (VWWorkItem)it.next();
            if (item.run == this && !item.tracker)
                l.add(item);
        }
        return l;
    }

    // ------------------------------------------------------------------ moving the work

    /** Starts the workflow from its dispatched launch step. */
    void launch(VWWorkItem launch, String user) throws VWException
    {
        synchronized (VWEngine.class)
        {
            launchDate = new Date();
            launch.enqueued = launchDate;
            merge(launch);
            VWEngine.addRun(this);
            VWStepOccurrenceHistory occurrence = occurrence(launch.map, launch.step);
            VWStepWorkObjectHistory record = new VWStepWorkObjectHistory();
            occurrence.workObjects.add(record);
            record(launch, record, user);
            track(launchDate);
            route(launch.map, launch.step, responses(occurrence), 0);
            endIfDone();
        }
    }

    /** Takes a dispatched work object off its queue and moves on when its step is done. */
    void complete(VWWorkItem item, String user) throws VWException
    {
        synchronized (VWEngine.class)
        {
            if (!item.isActive())
                throw new VWException("vw.api.WorkObjectGone", "The work object " + item.wobNum + " is no longer in the queue.");
            VWEngine.removeItem(item);
            if (item.tracker)
                return;
            merge(item);
            record(item, item.history, user);
            VWStepOccurrenceHistory occurrence = item.occurrence;
            occurrence.pending--;
            if (occurrence.pending <= 0)
                route(item.map, item.step, responses(occurrence), 0);
            endIfDone();
        }
    }

    /** The workflow's data fields take the values the work object ends with. */
    private void merge(VWWorkItem item)
    {
        for (Iterator it = definition.fields.keySet().iterator(); it.hasNext();)
        {
            Object name = it.next();
            Object v = item.fields.get(name);
            if (v == null)
                fields.remove(name);
            else
                fields.put(name, v);
        }
    }

    private void record(VWWorkItem item, VWStepWorkObjectHistory record, String user)
    {
        VWParticipantHistory p = new VWParticipantHistory();
        p.participantName = item.boundUser != null ? item.boundUser : user;
        p.completionUser = user;
        p.comments = item.comment;
        p.response = item.selectedResponse;
        p.completionDate = new Date();
        p.stepStatus = VWParticipantHistory.COMPLETED;
        record.participants.add(p);
        record.completed = true;
    }

    private static List responses(VWStepOccurrenceHistory occurrence)
    {
        List l = new ArrayList();
        for (Iterator w = occurrence.workObjects.iterator(); w.hasNext();)
        {
            VWStepWorkObjectHistory record = (VWStepWorkObjectHistory)w.next();
            for (Iterator p = record.participants.iterator(); p.hasNext();)
            {
                String r = ((VWParticipantHistory)p.next()).response;
                if (r != null)
                    l.add(r);
            }
        }
        return l;
    }

    /** Follows every route of the step whose condition holds over the step's responses. */
    private void route(VWMapDefinition map, VWStepDefinition step, final List responses, int depth) throws VWException
    {
        if (depth > MAX_UNATTENDED_STEPS)
            throw new VWException("vw.api.RoutingLoop", "The workflow " + definition.name + " loops without reaching a participant.");
        for (Iterator it = step.routes.iterator(); it.hasNext();)
        {
            VWRouteDefinition route = (VWRouteDefinition)it.next();
            if (VWExpression.test(route.condition, null, fieldLookup(responses)))
            {
                VWStepDefinition next = (VWStepDefinition)map.getStep(route.toStepId);
                if (next == null)
                    throw new VWException("vw.api.RouteBroken", "A route of step " + step.name + " leads to the missing step " + route.toStepId + ".");
                enter(map, next, depth + 1);
            }
        }
    }

    /** Queues the work of a step: one work object per participant in a user queue, one in a work queue. */
    private void enter(VWMapDefinition map, VWStepDefinition step, int depth) throws VWException
    {
        if (step.preMilestone != null)
        {
            VWMilestoneDefinition m = (VWMilestoneDefinition)definition.milestones.get(step.preMilestone);
            if (m != null)
                reached.add(m.reachedAt(new Date()));
        }
        Object[] queue = VWEngine.queue(step.queueName);
        if (queue == null)
            throw new VWException("vw.api.QueueNotFound", "The queue " + step.queueName + " of step " + step.name + " does not exist.");
        List users = new ArrayList();
        if (((Integer)queue[1]).intValue() == VWEngine.QUEUE_USER)
            users.addAll(resolve(step.participants, 0));
        else
            users.add(null);
        VWStepOccurrenceHistory occurrence = occurrence(map, step);
        if (VWComponentManager.isComponentQueue((String)queue[0]) && VWComponentManager.run(this, step, (String)queue[0], occurrence))
        {
            // the engine ran the component step itself
            route(map, step, new ArrayList(), depth);
            return;
        }
        if (users.isEmpty())
        {
            // a step with no one to do it is passed
            route(map, step, new ArrayList(), depth);
            return;
        }
        Date now = new Date();
        occurrence.pending = users.size();
        for (Iterator it = users.iterator(); it.hasNext();)
        {
            VWWorkItem item = new VWWorkItem(VWEngine.newNumber(), this, map, step);
            item.queueName = (String)queue[0];
            item.boundUser = (String)it.next();
            item.enqueued = now;
            item.occurrence = occurrence;
            item.history = new VWStepWorkObjectHistory();
            occurrence.workObjects.add(item.history);
            VWEngine.addItem(item);
        }
    }

    /**
     * The originator tracks the workflow: a tracker work object in his Tracker queue, kept after
     * the workflow ends until he dispatches (deletes) it.
     */
    private void track(Date now)
    {
        VWMapDefinition map = new VWMapDefinition(VWEngine.TRACKER, -2);
        VWStepDefinition step = new VWStepDefinition(0, VWEngine.TRACKER, VWMapNode.GENERAL_STEP);
        VWWorkItem tracker = new VWWorkItem(VWEngine.newNumber(), this, map, step);
        tracker.tracker = true;
        tracker.queueName = VWEngine.TRACKER;
        tracker.boundUser = originator;
        tracker.enqueued = now;
        VWEngine.addItem(tracker);
    }

    private void endIfDone()
    {
        if (items().isEmpty())
            VWEngine.removeRun(this);
    }

    /** The users named by participants: user and group names, participant fields and F_Originator. */
    Set resolve(VWParticipant[] participants, int depth)
    {
        Set users = new LinkedHashSet();
        if (participants == null || depth > 10)
            return users;
        for (int i = 0; i < participants.length; i++)
        {
            if (participants[i] == null)
                continue;
            String name = participants[i].getParticipantName();
            if (name == null || name.length() == 0)
                continue;
            if (name.equals("F_Originator"))
            {
                users.add(originator);
                continue;
            }
            Object v = fields.get(name);
            if (v instanceof VWParticipant)
                v = new VWParticipant[] { (VWParticipant)v };
            if (v instanceof VWParticipant[])
            {
                users.addAll(resolve((VWParticipant[])v, depth + 1));
                continue;
            }
            String user = VWEngine.findUser(name);
            if (user != null)
            {
                users.add(user);
                continue;
            }
            String group = VWEngine.findGroup(name);
            if (group != null)
            {
                String[] members = VWEngine.membersOf(group);
                for (int m = 0; m < members.length; m++)
                    users.add(members[m]);
            }
        }
        return users;
    }

    /** Names are the workflow's data fields; ALL, ANY and COUNT test the responses given. */
    VWExpression.Lookup fieldLookup(final List responses)
    {
        return new VWExpression.Lookup() {
            public Object value(String name) throws VWException
            {
                if (name.equals("F_Originator"))
                    return new Integer(VWEngine.idOf(originator));
                if (name.equals("F_Subject"))
                    return subject;
                if (!fields.containsKey(name) && !definition.fields.containsKey(name))
                    throw new VWException("vw.api.FieldNotFound", "The workflow " + definition.name + " has no field " + name);
                return fields.get(name);
            }

            public Object call(String function, String argument) throws VWException
            {
                if (responses == null)
                    throw new VWException("vw.api.ExpressionError", "The function " + function + " needs step responses.");
                int count = 0;
                for (Iterator it = responses.iterator(); it.hasNext();)
                    if (argument.equalsIgnoreCase((String)it.next()))
                        count++;
                if (function.equalsIgnoreCase("COUNT"))
                    return new Integer(count);
                if (function.equalsIgnoreCase("ALL"))
                    return Boolean.valueOf(count == responses.size());
                if (function.equalsIgnoreCase("ANY"))
                    return Boolean.valueOf(count > 0);
                throw new VWException("vw.api.ExpressionError", "Unknown function " + function);
            }
        };
    }

    // ------------------------------------------------------------------ history

    private VWStepOccurrenceHistory occurrence(VWMapDefinition map, VWStepDefinition step)
    {
        Integer key = new Integer(map.mapId);
        VWWorkflowHistory history = (VWWorkflowHistory)histories.get(key);
        if (history == null)
        {
            history = new VWWorkflowHistory();
            histories.put(key, history);
        }
        VWStepHistory stepHistory = null;
        for (Iterator it = history.steps.iterator(); it.hasNext() && stepHistory == null;)
        {
            VWStepHistory h = (VWStepHistory)it.next();
            if (h.stepId == step.stepId)
                stepHistory = h;
        }
        if (stepHistory == null)
        {
            stepHistory = new VWStepHistory(step.stepId, step.name);
            history.steps.add(stepHistory);
        }
        VWStepOccurrenceHistory occurrence = new VWStepOccurrenceHistory();
        stepHistory.occurrences.add(occurrence);
        return occurrence;
    }

    /** A copy of the history of one map, or null when the workflow has no such map. */
    VWWorkflowHistory history(int mapId)
    {
        synchronized (VWEngine.class)
        {
            if (definition.getMap(mapId) == null)
                return null;
            VWWorkflowHistory h = (VWWorkflowHistory)histories.get(new Integer(mapId));
            return h == null ? new VWWorkflowHistory() : h.copy();
        }
    }
}
