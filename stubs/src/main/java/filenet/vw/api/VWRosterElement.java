/*
 * Stand-in for the workflow engine client API: a work object as a roster query returns it.
 */
package filenet.vw.api;

import java.util.Date;

public class VWRosterElement
{
    final VWSession session;
    final VWWorkItem item;

    VWRosterElement(VWSession session, VWWorkItem item)
    {
        this.session = session;
        this.item = item;
    }

    public boolean hasFieldName(String name)
    {
        return item.hasField(name);
    }

    public Object getFieldValue(String name) throws VWException
    {
        if (!item.hasField(name))
            throw new VWException("vw.api.FieldNotFound", "The roster element has no field " + name);
        return item.getField(name, session.user());
    }

    public Date getLaunchDate()
    {
        return item.run.launchDate;
    }

    public VWProcess getProcess()
    {
        return new VWProcess(session, item.run);
    }

    public String getRosterName()
    {
        return item.run.rosterName;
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

    public VWWorkObject fetchWorkObject(boolean lock, boolean fetchAll)
    {
        // This stub ignores lock, so nothing is locked; the real roster element locks the work
        // object when lock is true.
        return item.isActive() ? new VWWorkObject(session, item) : null;
    }

    public VWInstructionElement fetchInstructionElement(boolean lock, boolean fetchAll)
    {
        return new VWInstructionElement(item);
    }
}
