/*
 * Stand-in for the workflow engine client API: a workflow definition with its data fields,
 * milestones and maps. It is written to and read from a stream as XML (the form AsXMLString
 * gives), and the engine keeps a copy of it under a version string when it is transferred.
 */
package filenet.vw.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VWWorkflowDefinition
{
    static final String MAIN_MAP = "Workflow";
    static final String LAUNCH_STEP = "LaunchStep";

    String name;
    String subject;
    String description;
    String mainAttachmentName;
    Map fields = new LinkedHashMap();
    Map milestones = new LinkedHashMap();
    List maps = new ArrayList();

    // set on the engine's copy when the definition is transferred
    int workClassId = -1;
    int workSpaceId = -1;
    /** The id of the document the definition was transferred from (its work objects' F_SourceDoc). */
    String sourceDoc;

    public VWWorkflowDefinition()
    {
        VWMapDefinition main = new VWMapDefinition(MAIN_MAP, -1);
        main.steps.add(new VWStepDefinition(0, LAUNCH_STEP, VWMapNode.START_STEP));
        maps.add(main);
    }

    private VWWorkflowDefinition(boolean empty)
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The subject expression. */
    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /** The expression naming the attachment field that holds the main attachment. */
    public void setMainAttachmentName(String mainAttachmentName)
    {
        this.mainAttachmentName = mainAttachmentName;
    }

    public VWFieldDefinition createFieldUsingString(String name, String expression, int fieldType, boolean isArray)
    {
        VWFieldDefinition f = new VWFieldDefinition(name, fieldType, isArray);
        f.expression = expression;
        fields.put(name, f);
        return f;
    }

    /** Creates a participant array field holding the given participants. */
    public void createFieldUsingObject(String name, VWParticipant[] participants)
    {
        VWFieldDefinition f = new VWFieldDefinition(name, VWXMLUtil.TYPE_PARTICIPANT, true);
        f.participants = participants == null ? new VWParticipant[0] : participants.clone();
        fields.put(name, f);
    }

    public VWFieldDefinition getField(String name) throws VWException
    {
        VWFieldDefinition f = (VWFieldDefinition)fields.get(name);
        if (f == null)
            throw new VWException("vw.api.FieldNotFound", "The workflow " + this.name + " has no field " + name);
        return f;
    }

    public VWFieldDefinition[] getFields()
    {
        return (VWFieldDefinition[])fields.values().toArray(new VWFieldDefinition[fields.size()]);
    }

    public VWMilestoneDefinition createMilestone(String name)
    {
        VWMilestoneDefinition m = new VWMilestoneDefinition(name);
        milestones.put(name, m);
        return m;
    }

    public VWMapDefinition getMainMap()
    {
        return (VWMapDefinition)maps.get(0);
    }

    public VWMapDefinition[] getMaps()
    {
        return (VWMapDefinition[])maps.toArray(new VWMapDefinition[maps.size()]);
    }

    public VWMapDefinition getMap(String name)
    {
        for (Iterator it = maps.iterator(); it.hasNext();)
        {
            VWMapDefinition m = (VWMapDefinition)it.next();
            if (m.name.equals(name))
                return m;
        }
        return null;
    }

    VWMapDefinition getMap(int mapId)
    {
        for (Iterator it = maps.iterator(); it.hasNext();)
        {
            VWMapDefinition m = (VWMapDefinition)it.next();
            if (m.mapId == mapId)
                return m;
        }
        return null;
    }

    /** The work space id the engine gave the definition when it was transferred (-1 before that). */
    public VWRuntimeId getRuntimeId()
    {
        return new VWRuntimeId(workSpaceId);
    }

    void setRuntime(int workClassId, int workSpaceId)
    {
        this.workClassId = workClassId;
        this.workSpaceId = workSpaceId;
    }

    /** Checks the definition; null when it has no errors. */
    public VWValidationError[] validate(VWSession session, boolean checkParticipants)
    {
        List errors = new ArrayList();
        if (name == null || name.trim().length() == 0)
            errors.add(new VWValidationError("The workflow has no name."));
        checkExpression(errors, "subject", subject);
        for (Iterator it = fields.values().iterator(); it.hasNext();)
        {
            VWFieldDefinition f = (VWFieldDefinition)it.next();
            if (f.participants == null)
                checkExpression(errors, "field " + f.name, f.expression);
        }
        if (mainAttachmentName != null)
        {
            try
            {
                Object v = VWExpression.literal(mainAttachmentName);
                VWFieldDefinition f = v == null ? null : (VWFieldDefinition)fields.get(v.toString());
                if (f == null || f.fieldType != VWXMLUtil.TYPE_ATTACHMENT)
                    errors.add(new VWValidationError("The main attachment " + v + " is not an attachment field."));
            }
            catch (VWException e)
            {
                errors.add(new VWValidationError(e.getMessage()));
            }
        }
        for (Iterator m = maps.iterator(); m.hasNext();)
        {
            VWMapDefinition map = (VWMapDefinition)m.next();
            for (Iterator s = map.steps.iterator(); s.hasNext();)
            {
                VWStepDefinition step = (VWStepDefinition)s.next();
                String where = "Step " + step.name + ": ";
                // Each route is checked only for a target step that exists in the same map; its
                // condition text is never parsed, whereas the real engine's validation also
                // reports errors in route condition expressions.
                for (Iterator r = step.routes.iterator(); r.hasNext();)
                {
                    VWRouteDefinition route = (VWRouteDefinition)r.next();
                    if (map.getStep(route.toStepId) == null)
                        errors.add(new VWValidationError(where + "a route leads to the missing step " + route.toStepId + "."));
                }
                if (step.preMilestone != null && !milestones.containsKey(step.preMilestone))
                    errors.add(new VWValidationError(where + "the milestone " + step.preMilestone + " is not defined."));
                if (step.nodeType != VWMapNode.START_STEP && (step.queueName == null || VWEngine.queue(step.queueName) == null))
                    errors.add(new VWValidationError(where + "the queue " + step.queueName + " is not known."));
                for (Iterator p = step.parameters.iterator(); p.hasNext();)
                {
                    VWParameterDefinition param = (VWParameterDefinition)p.next();
                    VWFieldDefinition f = (VWFieldDefinition)fields.get(param.expression);
                    if (f == null)
                        errors.add(new VWValidationError(where + "the parameter " + param.name + " refers to the missing field " + param.expression + "."));
                    else if (f.fieldType != param.dataType || f.isArray != param.isArray)
                        errors.add(new VWValidationError(where + "the parameter " + param.name + " does not match the type of field " + f.name + "."));
                }
            }
        }
        return errors.isEmpty() ? null : (VWValidationError[])errors.toArray(new VWValidationError[errors.size()]);
    }

    private static void checkExpression(List errors, String what, String expression)
    {
        try
        {
            VWExpression.literal(expression);
        }
        catch (VWException e)
        {
            errors.add(new VWValidationError("The " + what + ": " + e.getMessage()));
        }
    }

    // ------------------------------------------------------------------ XML form

    public String AsXMLString()
    {
        StringBuffer sb = new StringBuffer(2048);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WorkflowDefinition");
        VWXMLUtil.attribute(sb, "Name", name);
        VWXMLUtil.attribute(sb, "Subject", subject);
        VWXMLUtil.attribute(sb, "Description", description);
        VWXMLUtil.attribute(sb, "MainAttachmentName", mainAttachmentName);
        sb.append(">\n");
        for (Iterator it = fields.values().iterator(); it.hasNext();)
        {
            VWFieldDefinition f = (VWFieldDefinition)it.next();
            sb.append(" <Field");
            VWXMLUtil.attribute(sb, "Name", f.name);
            VWXMLUtil.attribute(sb, "Type", String.valueOf(f.fieldType));
            VWXMLUtil.attribute(sb, "IsArray", String.valueOf(f.isArray));
            VWXMLUtil.attribute(sb, "MergeType", String.valueOf(f.mergeType));
            VWXMLUtil.attribute(sb, "Expression", f.expression);
            sb.append(">");
            writeParticipants(sb, f.participants);
            sb.append("</Field>\n");
        }
        for (Iterator it = milestones.values().iterator(); it.hasNext();)
        {
            VWMilestoneDefinition m = (VWMilestoneDefinition)it.next();
            sb.append(" <Milestone");
            VWXMLUtil.attribute(sb, "Name", m.name);
            VWXMLUtil.attribute(sb, "Level", String.valueOf(m.level));
            VWXMLUtil.attribute(sb, "Message", m.message);
            sb.append("/>\n");
        }
        for (Iterator it = maps.iterator(); it.hasNext();)
        {
            VWMapDefinition map = (VWMapDefinition)it.next();
            sb.append(" <Map");
            VWXMLUtil.attribute(sb, "Name", map.name);
            VWXMLUtil.attribute(sb, "Id", String.valueOf(map.mapId));
            VWXMLUtil.attribute(sb, "Description", map.description);
            sb.append(">\n");
            for (Iterator s = map.steps.iterator(); s.hasNext();)
                writeStep(sb, (VWStepDefinition)s.next());
            sb.append(" </Map>\n");
        }
        sb.append("</WorkflowDefinition>\n");
        return sb.toString();
    }

    private static void writeStep(StringBuffer sb, VWStepDefinition step)
    {
        sb.append("  <Step");
        VWXMLUtil.attribute(sb, "Id", String.valueOf(step.stepId));
        VWXMLUtil.attribute(sb, "Name", step.name);
        VWXMLUtil.attribute(sb, "NodeType", String.valueOf(step.nodeType));
        VWXMLUtil.attribute(sb, "Description", step.description);
        VWXMLUtil.attribute(sb, "RequestedInterface", step.requestedInterface);
        VWXMLUtil.attribute(sb, "Queue", step.queueName);
        VWXMLUtil.attribute(sb, "CanReassign", String.valueOf(step.canReassign));
        VWXMLUtil.attribute(sb, "CanViewHistory", String.valueOf(step.canViewHistory));
        VWXMLUtil.attribute(sb, "Deadline", String.valueOf(step.deadline));
        VWXMLUtil.attribute(sb, "Reminder", String.valueOf(step.reminder));
        VWXMLUtil.attribute(sb, "PreMilestone", step.preMilestone);
        if (step.location != null)
        {
            VWXMLUtil.attribute(sb, "X", String.valueOf(step.location.x));
            VWXMLUtil.attribute(sb, "Y", String.valueOf(step.location.y));
        }
        sb.append(">\n");
        for (Iterator p = step.parameters.iterator(); p.hasNext();)
        {
            VWParameterDefinition param = (VWParameterDefinition)p.next();
            sb.append("   <Parameter");
            VWXMLUtil.attribute(sb, "Name", param.name);
            VWXMLUtil.attribute(sb, "Mode", String.valueOf(param.mode));
            VWXMLUtil.attribute(sb, "Expression", param.expression);
            VWXMLUtil.attribute(sb, "Type", String.valueOf(param.dataType));
            VWXMLUtil.attribute(sb, "IsArray", String.valueOf(param.isArray));
            sb.append("/>\n");
        }
        writeParticipants(sb, step.participants);
        if (step.responses != null)
        {
            for (int i = 0; i < step.responses.length; i++)
            {
                sb.append("   <Response");
                VWXMLUtil.attribute(sb, "Name", step.responses[i]);
                sb.append("/>\n");
            }
        }
        for (Iterator r = step.routes.iterator(); r.hasNext();)
        {
            VWRouteDefinition route = (VWRouteDefinition)r.next();
            sb.append("   <Route");
            VWXMLUtil.attribute(sb, "To", String.valueOf(route.toStepId));
            VWXMLUtil.attribute(sb, "Condition", route.condition);
            sb.append("/>\n");
        }
        sb.append("  </Step>\n");
    }

    private static void writeParticipants(StringBuffer sb, VWParticipant[] participants)
    {
        if (participants == null)
            return;
        for (int i = 0; i < participants.length; i++)
        {
            sb.append("<Participant");
            if (participants[i] != null)
                VWXMLUtil.attribute(sb, "Name", participants[i].getParticipantName());
            sb.append("/>");
        }
    }

    public void write(OutputStream out) throws VWException
    {
        try
        {
            out.write(AsXMLString().getBytes("UTF-8"));
            out.flush();
        }
        catch (IOException e)
        {
            throw new VWException("vw.api.WriteFailed", "Cannot write the workflow definition: " + e.getMessage(), e);
        }
    }

    /** Reads a definition from the XML form written by write. */
    public static VWWorkflowDefinition read(InputStream in) throws VWException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(in);
            return fromXML(doc.getDocumentElement());
        }
        catch (VWException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new VWException("vw.api.ReadFailed", "Cannot read the workflow definition: " + e.getMessage(), e);
        }
    }

    static VWWorkflowDefinition fromXML(String xml) throws VWException
    {
        try
        {
            return read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        }
        catch (IOException e)
        {
            throw new VWException("vw.api.ReadFailed", e.getMessage(), e);
        }
    }

    private static VWWorkflowDefinition fromXML(Element root) throws VWException
    {
        if (!"WorkflowDefinition".equals(root.getNodeName()))
            throw new VWException("vw.api.ReadFailed", "Not a workflow definition: " + root.getNodeName());
        VWWorkflowDefinition d = new VWWorkflowDefinition(true);
        d.name = attr(root, "Name");
        d.subject = attr(root, "Subject");
        d.description = attr(root, "Description");
        d.mainAttachmentName = attr(root, "MainAttachmentName");
        for (Iterator it = children(root, "Field").iterator(); it.hasNext();)
        {
            Element e = (Element)it.next();
            VWFieldDefinition f = new VWFieldDefinition(attr(e, "Name"), intAttr(e, "Type"),
                "true".equals(attr(e, "IsArray")));
            f.mergeType = intAttr(e, "MergeType");
            f.expression = attr(e, "Expression");
            List ps = children(e, "Participant");
            if (f.expression == null)
                f.participants = readParticipants(ps);
            d.fields.put(f.name, f);
        }
        for (Iterator it = children(root, "Milestone").iterator(); it.hasNext();)
        {
            Element e = (Element)it.next();
            VWMilestoneDefinition m = d.createMilestone(attr(e, "Name"));
            m.level = intAttr(e, "Level");
            m.message = attr(e, "Message");
        }
        for (Iterator it = children(root, "Map").iterator(); it.hasNext();)
        {
            Element e = (Element)it.next();
            VWMapDefinition map = new VWMapDefinition(attr(e, "Name"), intAttr(e, "Id"));
            map.description = attr(e, "Description");
            for (Iterator s = children(e, "Step").iterator(); s.hasNext();)
            {
                Element se = (Element)s.next();
                VWStepDefinition step = new VWStepDefinition(intAttr(se, "Id"), attr(se, "Name"), intAttr(se, "NodeType"));
                step.description = attr(se, "Description");
                step.requestedInterface = attr(se, "RequestedInterface");
                step.queueName = attr(se, "Queue");
                step.canReassign = "true".equals(attr(se, "CanReassign"));
                step.canViewHistory = "true".equals(attr(se, "CanViewHistory"));
                step.deadline = Long.parseLong(attr(se, "Deadline"));
                step.reminder = Long.parseLong(attr(se, "Reminder"));
                step.preMilestone = attr(se, "PreMilestone");
                if (attr(se, "X") != null)
                    step.location = new Point(intAttr(se, "X"), intAttr(se, "Y"));
                for (Iterator p = children(se, "Parameter").iterator(); p.hasNext();)
                {
                    Element pe = (Element)p.next();
                    step.createParameter(attr(pe, "Name"), intAttr(pe, "Mode"), attr(pe, "Expression"),
                        intAttr(pe, "Type"), "true".equals(attr(pe, "IsArray")));
                }
                List ps = children(se, "Participant");
                if (!ps.isEmpty())
                    step.participants = readParticipants(ps);
                List rs = children(se, "Response");
                if (!rs.isEmpty())
                {
                    step.responses = new String[rs.size()];
                    for (int i = 0; i < rs.size(); i++)
                        step.responses[i] = attr((Element)rs.get(i), "Name");
                }
                for (Iterator r = children(se, "Route").iterator(); r.hasNext();)
                {
                    Element re = (Element)r.next();
                    step.createRoute(intAttr(re, "To")).condition = attr(re, "Condition");
                }
                map.steps.add(step);
                if (step.stepId >= map.nextStepId)
                    map.nextStepId = step.stepId + 1;
            }
            d.maps.add(map);
        }
        if (d.maps.isEmpty())
            throw new VWException("vw.api.ReadFailed", "The workflow definition " + d.name + " has no map.");
        return d;
    }

    private static VWParticipant[] readParticipants(List elements)
    {
        VWParticipant[] ps = new VWParticipant[elements.size()];
        for (int i = 0; i < ps.length; i++)
        {
            String n = attr((Element)elements.get(i), "Name");
            if (n != null)
            {
                ps[i] = new VWParticipant();
                ps[i].setParticipantName(n);
            }
        }
        return ps;
    }

    private static List children(Element parent, String name)
    {
        List l = new ArrayList();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                l.add(n);
        }
        return l;
    }

    private static String attr(Element e, String name)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int intAttr(Element e, String name)
    {
        String v = attr(e, name);
        return v == null ? 0 : Integer.parseInt(v);
    }
}
