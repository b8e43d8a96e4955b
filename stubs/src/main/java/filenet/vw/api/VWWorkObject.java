/*
 * Stand-in for the workflow engine client API: a work object of a running workflow as a roster
 * or a process lists it.
 */
package filenet.vw.api;

import java.util.Date;

public class VWWorkObject
{
    final VWSession session;
    final VWWorkItem item;

    VWWorkObject(VWSession session, VWWorkItem item)
    {
        this.session = session;
        this.item = item;
    }

    public Object getFieldValue(String name) throws VWException
    {
        if (!item.hasField(name))
            throw new VWException("vw.api.FieldNotFound", "The work object has no field " + name);
        return item.getField(name, session.user());
    }

    public String getCurrentQueueName()
    {
        return item.queueName;
    }

    public boolean getIsTracker()
    {
        return item.tracker;
    }

    public Date getLaunchDate()
    {
        return item.run.launchDate;
    }

    public String getRosterName()
    {
        return item.run.rosterName;
    }

    public String getStepName()
    {
        return item.step.name;
    }

    public String getSubject()
    {
        return item.run.subject;
    }

    public String getWorkObjectNumber()
    {
        return item.wobNum;
    }

    public String getWorkflowNumber()
    {
        return item.run.workflowNumber;
    }

    /** The step element of the work object's current step, or null when it has moved on. */
    public VWStepElement fetchStepElement() throws VWException
    {
        if (!item.isActive())
            return null;
        return new VWStepElement(session, item, false);
    }
}
