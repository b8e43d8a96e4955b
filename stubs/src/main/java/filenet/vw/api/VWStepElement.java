/*
 * Stand-in for the workflow engine client API: a step element, the working copy of one work
 * object at its current step (or of a new workflow at its launch step). Parameter values,
 * response and comment are changed here; doSave writes them to the work object, doDispatch also
 * completes the step (or launches the workflow) so the work moves on along the map.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the real client class, whose lock, save, dispatch and reassign calls go to the Process
 * Engine server through the session, this stub applies them directly to an in-memory VWWorkItem
 * while holding the lock on VWEngine.class.
 */
public class VWStepElement
{
    static final String SUBJECT = "F_Subject";
    static final String COMMENT = "F_Comment";
    static final String MAIN_ATTACHMENT = "F_MAINATTACHMENT";

    final VWSession session;
    final VWWorkItem item;
    final boolean launch;
    private boolean launched;
    private Map values = new LinkedHashMap();
    private String subject;
    private String comment;
    private String selectedResponse;

    VWStepElement(VWSession session, VWWorkItem item, boolean launch) throws VWException
    {
        this.session = session;
        this.item = item;
        this.launch = launch;
        load();
    }

    private void load() throws VWException
    {
        values.clear();
        for (Iterator it = item.step.parameters.iterator(); it.hasNext();)
        {
            VWParameterDefinition p = (VWParameterDefinition)it.next();
            Object v = item.fields.get(p.expression);
            if (v == null && !item.fields.containsKey(p.expression) && !item.run.definition.fields.containsKey(p.expression))
                v = VWExpression.evaluate(p.expression, null, item.run.fieldLookup(null));
            values.put(p.name, VWWorkItem.convert(v, p.dataType, p.isArray));
        }
        subject = item.run.subject;
        comment = item.comment;
        selectedResponse = item.selectedResponse;
    }

    private String user()
    {
        return session.user();
    }

    // ------------------------------------------------------------------ parameters

    /** The step's parameters, the system parameters F_Subject and F_Comment first. */
    List parameters()
    {
        List l = new ArrayList();
        l.add(new VWParameter(SUBJECT, VWXMLUtil.TYPE_STRING, launch ? 3 : 1, false, subject));
        l.add(new VWParameter(COMMENT, VWXMLUtil.TYPE_STRING, 3, false, comment));
        for (Iterator it = item.step.parameters.iterator(); it.hasNext();)
        {
            VWParameterDefinition p = (VWParameterDefinition)it.next();
            l.add(new VWParameter(p.name, p.dataType, p.mode, p.isArray, values.get(p.name)));
        }
        return l;
    }

    /** The parameters whose type has a bit of typeMask and whose mode a bit of modeMask. */
    public VWParameter[] getParameters(int typeMask, int modeMask)
    {
        List l = new ArrayList();
        for (Iterator it = parameters().iterator(); it.hasNext();)
        {
            VWParameter p = (VWParameter)it.next();
            if ((p.fieldType & typeMask) != 0 && (p.mode & modeMask) != 0)
                l.add(p);
        }
        return (VWParameter[])l.toArray(new VWParameter[l.size()]);
    }

    private VWParameterDefinition definition(String name)
    {
        for (Iterator it = item.step.parameters.iterator(); it.hasNext();)
        {
            VWParameterDefinition p = (VWParameterDefinition)it.next();
            if (p.name.equals(name))
                return p;
        }
        return null;
    }

    private String mainAttachment() throws VWException
    {
        if (!launch || item.run.definition.mainAttachmentName == null)
            return null;
        Object v = VWExpression.literal(item.run.definition.mainAttachmentName);
        return v == null ? null : v.toString();
    }

    public boolean hasParameterName(String name) throws VWException
    {
        if (name.startsWith("*"))
            return item.hasField(name);
        if (name.equals(SUBJECT) || name.equals(COMMENT))
            return true;
        if (name.equals(MAIN_ATTACHMENT))
            return mainAttachment() != null;
        return definition(name) != null;
    }

    /** A parameter value; "*F_x" reads the work object's field F_x (null when it has none). */
    public Object getParameterValue(String name) throws VWException
    {
        if (name.startsWith("*"))
            return item.getField(name, user());
        if (name.equals(SUBJECT))
            return subject;
        if (name.equals(COMMENT))
            return comment;
        if (name.equals(MAIN_ATTACHMENT) && mainAttachment() != null)
            return mainAttachment();
        if (definition(name) == null)
            throw new VWException("vw.api.ParameterNotFound", "The step " + item.step.name + " has no parameter " + name);
        return values.get(name);
    }

    /** Sets a parameter value, converted to the parameter's type; in-only parameters are read-only. */
    public void setParameterValue(String name, Object value, boolean compareValue) throws VWException
    {
        if (name.equals(SUBJECT))
        {
            if (!launch)
                throw new VWException("vw.api.ParameterReadOnly", "The parameter " + name + " can only be set at launch.");
            subject = value == null ? null : value.toString();
            return;
        }
        if (name.equals(COMMENT))
        {
            comment = value == null ? null : value.toString();
            return;
        }
        VWParameterDefinition p = definition(name);
        if (p == null)
            throw new VWException("vw.api.ParameterNotFound", "The step " + item.step.name + " has no parameter " + name);
        if ((p.mode & 2) == 0)
            throw new VWException("vw.api.ParameterReadOnly", "The parameter " + name + " is read-only.");
        values.put(name, VWWorkItem.convert(value, p.dataType, p.isArray));
    }

    // ------------------------------------------------------------------ responses

    public String[] getStepResponses()
    {
        return item.step.getResponses();
    }

    public String getSelectedResponse()
    {
        return selectedResponse;
    }

    public void setSelectedResponse(String response) throws VWException
    {
        String[] responses = item.step.responses;
        if (response != null)
        {
            boolean known = false;
            for (int i = 0; responses != null && i < responses.length && !known; i++)
                known = responses[i].equals(response);
            if (!known)
                throw new VWException("vw.api.InvalidResponse", "The step " + item.step.name + " has no response " + response);
        }
        selectedResponse = response;
    }

    // ------------------------------------------------------------------ actions

    private void checkWork() throws VWException
    {
        if (launch)
        {
            if (launched)
                throw new VWException("vw.api.AlreadyLaunched", "The workflow " + item.run.workflowNumber + " has already been launched.");
            return;
        }
        if (!item.isActive())
            throw new VWException("vw.api.WorkObjectGone", "The work object " + item.wobNum + " is no longer in the queue.");
        if (item.lockedBy != null && !item.lockedBy.equalsIgnoreCase(user()))
            throw new VWException("vw.api.LockedByOther", "The work object " + item.wobNum + " is locked by " + item.lockedBy + ".");
    }

    private void commit()
    {
        for (Iterator it = item.step.parameters.iterator(); it.hasNext();)
        {
            VWParameterDefinition p = (VWParameterDefinition)it.next();
            if ((p.mode & 2) == 0 || !item.run.definition.fields.containsKey(p.expression))
                continue;
            Object v = values.get(p.name);
            if (v == null)
                item.fields.remove(p.expression);
            else
                item.fields.put(p.expression, v);
        }
        if (launch)
            item.run.subject = subject;
        item.comment = comment;
        item.selectedResponse = selectedResponse;
    }

    public void doLock(boolean overrideLock) throws VWException
    {
        if (launch)
            return;
        synchronized (VWEngine.class)
        {
            if (!item.isActive())
                throw new VWException("vw.api.WorkObjectGone", "The work object " + item.wobNum + " is no longer in the queue.");
            if (item.lockedBy != null && !item.lockedBy.equalsIgnoreCase(user()) && !overrideLock)
                throw new VWException("vw.api.LockedByOther", "The work object " + item.wobNum + " is locked by " + item.lockedBy + ".");
            item.lockedBy = user();
        }
    }

    public void doSave(boolean unlock) throws VWException
    {
        synchronized (VWEngine.class)
        {
            checkWork();
            commit();
            if (unlock && !launch)
                item.lockedBy = null;
        }
    }

    public void doDispatch() throws VWException
    {
        synchronized (VWEngine.class)
        {
            checkWork();
            String[] responses = item.step.responses;
            if (responses != null && responses.length > 0 && selectedResponse == null)
                throw new VWException("vw.api.RequiredFieldNotSet",
                    "The following Required Field has not been set: Responses (d56d00d4)");
            commit();
            item.lockedBy = null;
            if (launch)
            {
                item.run.launch(item, user());
                launched = true;
            }
            else
                item.run.complete(item, user());
        }
    }

    /** Drops the changes made here and releases the lock this user holds. */
    public void doAbort() throws VWException
    {
        synchronized (VWEngine.class)
        {
            if (!launch && item.isActive() && item.lockedBy != null && item.lockedBy.equalsIgnoreCase(user()))
                item.lockedBy = null;
            load();
        }
    }

    /** Gives the work object to another user's inbox; with delegate it can come back by doReturnToSource. */
    public void doReassign(String participant, boolean delegate, String reason) throws VWException
    {
        synchronized (VWEngine.class)
        {
            checkWork();
            if (launch)
                throw new VWException("vw.api.CannotReassign", "A workflow that is not launched cannot be reassigned.");
            String user = VWEngine.findUser(participant);
            if (user == null)
                throw new VWException("vw.api.UnknownParticipant", "Unknown user " + participant);
            commit();
            if (delegate)
                item.delegatedFrom = item.boundUser;
            item.boundUser = user;
            item.queueName = VWEngine.INBOX;
            item.lockedBy = null;
        }
    }

    public void doReassignByDomain(String domain, String participant, boolean delegate, String reason) throws VWException
    {
        String d = VWEngine.securityDomain();
        if (domain != null && domain.length() > 0 && d != null && !d.equalsIgnoreCase(domain))
            throw new VWException("vw.api.UnknownDomain", "Unknown security domain " + domain);
        doReassign(participant, delegate, reason);
    }

    public void doReturnToSource() throws VWException
    {
        synchronized (VWEngine.class)
        {
            checkWork();
            if (launch || item.delegatedFrom == null)
                throw new VWException("vw.api.CannotReturn", "The work object " + item.wobNum + " was not delegated.");
            commit();
            item.boundUser = item.delegatedFrom;
            item.delegatedFrom = null;
            item.lockedBy = null;
        }
    }

    public VWProcess fetchProcess()
    {
        return new VWProcess(session, item.run);
    }

    // ------------------------------------------------------------------ step information

    public String getStepName()
    {
        return item.step.name;
    }

    public String getStepDescription()
    {
        return item.step.description;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getComment()
    {
        return comment;
    }

    public Date getDeadline()
    {
        return item.deadline();
    }

    public Date getReminder()
    {
        return item.reminder();
    }

    public Date getDateReceived()
    {
        return item.enqueued;
    }

    public Date getLaunchDate()
    {
        return item.run.launchDate;
    }

    public String getOriginator()
    {
        return item.run.originator;
    }

    public VWParticipant getOriginatorPx()
    {
        return VWEngine.participant(item.run.originator);
    }

    public String getWorkObjectNumber()
    {
        return item.wobNum;
    }

    public String getWorkflowNumber()
    {
        return item.run.workflowNumber;
    }

    /** The id of the current step in its map. */
    public int getWorkOrderId()
    {
        return item.step.stepId;
    }

    public String getCurrentMapName()
    {
        return item.map.name;
    }

    public boolean getCanReassign()
    {
        return !launch && item.step.canReassign;
    }

    public boolean getCanReturnToSource()
    {
        return !launch && item.delegatedFrom != null;
    }

    public boolean getCanViewStatus()
    {
        return item.step.canViewHistory;
    }
}
