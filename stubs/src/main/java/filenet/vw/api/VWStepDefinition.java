/*
 * Stand-in for the workflow engine client API: a step of a workflow map: its participants, queue,
 * parameters, responses, deadline and the processor (requested interface) that shows it.
 */
package filenet.vw.api;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWStepDefinition extends VWMapNode
{
    String requestedInterface;
    String queueName;
    boolean canReassign;
    boolean canViewHistory;
    long deadline;
    long reminder;
    Point location;
    String preMilestone;
    String[] responses;
    VWParticipant[] participants;
    List parameters = new ArrayList();

    VWStepDefinition(int stepId, String name, int nodeType)
    {
        super(stepId, name, nodeType);
    }

    public void createParameter(String name, int mode, String expression, int dataType, boolean isArray)
    {
        parameters.add(new VWParameterDefinition(name, mode, expression, dataType, isArray));
    }

    public VWParameterDefinition[] getParameterDefinitions()
    {
        return (VWParameterDefinition[])parameters.toArray(new VWParameterDefinition[parameters.size()]);
    }

    public VWParameterDefinition getParameterDefinition(String name) throws VWException
    {
        for (Iterator it = parameters.iterator(); it.hasNext();)
        {
            VWParameterDefinition p = (VWParameterDefinition)it.next();
            if (p.name.equals(name))
                return p;
        }
        throw new VWException("vw.api.ParameterNotFound", "Step " + getName() + " has no parameter " + name);
    }

    public boolean getCanReassign()
    {
        return canReassign;
    }

    public void setCanReassign(boolean canReassign)
    {
        this.canReassign = canReassign;
    }

    public void setCanViewHistory(boolean canViewHistory)
    {
        this.canViewHistory = canViewHistory;
    }

    /** The deadline in minutes after the step is reached; 0 for none. */
    public long getDeadline()
    {
        return deadline;
    }

    public void setDeadline(long deadline)
    {
        this.deadline = deadline;
    }

    /** The reminder in minutes after the step is reached; 0 for none. */
    public long getReminder()
    {
        return reminder;
    }

    /** The routes leaving this step, or null when it has none. */
    public VWRouteDefinition[] getNextRoutes()
    {
        if (routes.isEmpty())
            return null;
        return (VWRouteDefinition[])routes.toArray(new VWRouteDefinition[routes.size()]);
    }

    /** The route from this step to the given step, or null. */
    public VWRouteDefinition getRouteTo(int stepId)
    {
        for (Iterator it = routes.iterator(); it.hasNext();)
        {
            VWRouteDefinition r = (VWRouteDefinition)it.next();
            if (r.toStepId == stepId)
                return r;
        }
        return null;
    }

    public VWParticipant[] getParticipants()
    {
        return participants == null ? new VWParticipant[0] : participants.clone();
    }

    public void setParticipants(VWParticipant[] participants)
    {
        this.participants = participants == null ? null : participants.clone();
    }

    public String getRequestedInterface()
    {
        return requestedInterface;
    }

    public void setRequestedInterface(String requestedInterface)
    {
        this.requestedInterface = requestedInterface;
    }

    public String[] getResponses()
    {
        return responses == null ? null : responses.clone();
    }

    public void setResponses(String[] responses)
    {
        this.responses = responses == null ? null : responses.clone();
    }

    public void setLocation(Point location)
    {
        this.location = location == null ? null : new Point(location);
    }

    public void setPreMilestone(String preMilestone)
    {
        this.preMilestone = preMilestone;
    }

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }
}
