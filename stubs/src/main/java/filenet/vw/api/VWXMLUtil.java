/*
 * Stand-in for the workflow engine client API: writes step elements, roster elements, step
 * processors and milestone lists as XML blocks in the engine's run-time namespace, each under an
 * eProcessRtXML root. A step element block has the form
 *   <StepElement StepName=.. CurrentQueueName=.. ...>
 *     <Responses Selected=..><Response>..</Response></Responses>
 *     <Parameters><Parameter Name=.. AuthoredName=.. Type=.. Mode=.. IsArray=.. State="0">
 *       <Values><Value>..</Value></Values>  (or Attachments/Attachment for attachments)
 *     </Parameter></Parameters>
 *   </StepElement>
 */
package filenet.vw.api;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class VWXMLUtil
{
    static final int TYPE_INT = 1;
    static final int TYPE_STRING = 2;
    static final int TYPE_BOOLEAN = 4;
    static final int TYPE_FLOAT = 8;
    static final int TYPE_TIME = 16;
    static final int TYPE_ATTACHMENT = 32;
    static final int TYPE_PARTICIPANT = 64;

    private static final String NAMESPACE = "http://fentanix.com/namespaces/workflow/runtime/1.0";

    private VWXMLUtil()
    {
    }

    public static String getNameSpace()
    {
        return NAMESPACE;
    }

    public static String makeXMLBlock(VWStepElement element)
    {
        VWWorkItem item = element.item;
        StringBuffer sb = start();
        sb.append("<StepElement");
        attribute(sb, "StepName", element.getStepName());
        attribute(sb, "AuthoredStepName", element.getStepName());
        attribute(sb, "StepDescription", element.getStepDescription());
        attribute(sb, "CurrentQueueName", element.launch ? null : item.queueName);
        attribute(sb, "MapName", element.getCurrentMapName());
        attribute(sb, "WobNum", element.getWorkObjectNumber());
        attribute(sb, "WorkflowNumber", element.getWorkflowNumber());
        attribute(sb, "WorkOrderId", String.valueOf(element.getWorkOrderId()));
        attribute(sb, "Subject", element.getSubject());
        attribute(sb, "LaunchedBy", element.getOriginator());
        VWStepProcessorInfo processor = VWStepProcessorInfo.find(item.step.requestedInterface);
        attribute(sb, "StepProcessorId", processor == null ? item.step.requestedInterface : String.valueOf(processor.getId()));
        attribute(sb, "IsLaunchStep", String.valueOf(element.launch));
        attribute(sb, "LaunchedOn", formatDate(element.getLaunchDate()));
        attribute(sb, "ReceivedOn", formatDate(element.getDateReceived()));
        attribute(sb, "Deadline", formatDate(element.getDeadline()));
        attribute(sb, "Reminder", formatDate(element.getReminder()));
        attribute(sb, "CanReassign", String.valueOf(element.getCanReassign()));
        attribute(sb, "CanReturnToSource", String.valueOf(element.getCanReturnToSource()));
        attribute(sb, "CanViewStatus", String.valueOf(element.getCanViewStatus()));
        sb.append(">\n<Responses");
        attribute(sb, "Selected", element.getSelectedResponse());
        sb.append(">");
        String[] responses = element.getStepResponses();
        for (int i = 0; responses != null && i < responses.length; i++)
            sb.append("<Response>").append(escape(responses[i])).append("</Response>");
        sb.append("</Responses>\n<Parameters>\n");
        for (Iterator it = element.parameters().iterator(); it.hasNext();)
            parameter(sb, (VWParameter)it.next());
        sb.append("</Parameters>\n</StepElement>");
        return end(sb);
    }

    private static void parameter(StringBuffer sb, VWParameter p)
    {
        sb.append("<Parameter");
        attribute(sb, "Name", p.name);
        attribute(sb, "AuthoredName", p.name);
        attribute(sb, "DisplayName", p.name);
        attribute(sb, "Type", typeToString(p.fieldType));
        attribute(sb, "Mode", modeToString(p.mode));
        attribute(sb, "IsArray", String.valueOf(p.isArray));
        attribute(sb, "IsSystemField", String.valueOf(p.name.equals(VWStepElement.SUBJECT) || p.name.equals(VWStepElement.COMMENT)));
        attribute(sb, "State", "0");
        sb.append(">");
        Object[] values = p.value == null ? new Object[0]
            : (p.value instanceof Object[] ? (Object[])p.value : new Object[] { p.value });
        if (p.fieldType == TYPE_ATTACHMENT)
        {
            sb.append("<Attachments>");
            for (int i = 0; i < values.length; i++)
                attachment(sb, (VWAttachment)values[i]);
            sb.append("</Attachments>");
        }
        else
        {
            sb.append("<Values>");
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] == null)
                    continue;
                if (p.fieldType == TYPE_PARTICIPANT)
                {
                    participant(sb, (VWParticipant)values[i]);
                    continue;
                }
                String text = values[i] instanceof Date ? formatDate((Date)values[i]) : values[i].toString();
                sb.append("<Value>").append(escape(text)).append("</Value>");
            }
            sb.append("</Values>");
        }
        sb.append("</Parameter>\n");
    }

    /** An attachment with neither name nor id is an empty slot, written without attributes. */
    private static void attachment(StringBuffer sb, VWAttachment a)
    {
        sb.append("<Attachment");
        if (a != null && (a.getAttachmentName() != null || a.getId() != null))
        {
            attribute(sb, "Name", a.getAttachmentName());
            attribute(sb, "Description", a.getAttachmentDescription());
            attribute(sb, "Library", a.getLibraryName());
            attribute(sb, "Id", a.getId());
            attribute(sb, "Version", a.getVersion());
            attribute(sb, "Type", attachmentTypeToString(a.getType(), a.getId()));
        }
        sb.append("/>");
    }

    private static String attachmentTypeToString(int type, String id)
    {
        switch (type)
        {
        case 2: return "folder";
        case 3: return "document";
        case 4: return "storedsearch";
        case 5: return id != null && id.startsWith("\\\\") ? "UNC" : "URL";
        case 6: return "customobject";
        default: return String.valueOf(type);
        }
    }

    private static void participant(StringBuffer sb, VWParticipant given)
    {
        VWParticipant p = VWEngine.participant(given.getParticipantName());
        sb.append("<Value");
        if (p != null)
        {
            attribute(sb, "DisplayName", p.getDisplayName());
            attribute(sb, "DistinguishedName", p.getDistinguishedName());
            attribute(sb, "DomainName", p.getDomainName());
            attribute(sb, "GUID", p.getGUID());
            attribute(sb, "Id", String.valueOf(p.getUserId()));
            attribute(sb, "IsGroup", String.valueOf(p.isGroup()));
        }
        sb.append(">").append(escape(p != null ? p.getParticipantName() : given.getParticipantName())).append("</Value>");
    }

    public static String makeXMLBlock(VWRosterElement element)
    {
        VWWorkItem item = element.item;
        StringBuffer sb = start();
        sb.append("<RosterElement");
        attribute(sb, "Name", element.getRosterName());
        attribute(sb, "WobNum", item.wobNum);
        attribute(sb, "WorkflowNumber", item.run.workflowNumber);
        attribute(sb, "Subject", item.run.subject);
        attribute(sb, "Originator", item.run.originator);
        attribute(sb, "LaunchDate", formatDate(item.run.launchDate));
        attribute(sb, "MapName", item.map.name);
        sb.append("><Fields>");
        for (int i = 0; i < VWWorkItem.SYSTEM_FIELDS.length; i++)
        {
            String name = (String)VWWorkItem.SYSTEM_FIELDS[i][0];
            field(sb, name, ((Integer)VWWorkItem.SYSTEM_FIELDS[i][1]).intValue(), false, item.getField(name, element.session.user()));
        }
        for (Iterator it = item.exposedDataFields().iterator(); it.hasNext();)
        {
            VWFieldDefinition f = (VWFieldDefinition)it.next();
            field(sb, f.name, f.fieldType, f.isArray, item.fields.get(f.name));
        }
        sb.append("</Fields></RosterElement>");
        return end(sb);
    }

    private static void field(StringBuffer sb, String name, int type, boolean isArray, Object value)
    {
        sb.append("<Field");
        attribute(sb, "Name", name);
        attribute(sb, "Type", typeToString(type));
        attribute(sb, "IsArray", String.valueOf(isArray));
        sb.append("><Values>");
        Object[] values = value == null ? new Object[0] : (value instanceof Object[] ? (Object[])value : new Object[] { value });
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                String text = values[i] instanceof Date ? formatDate((Date)values[i]) : values[i].toString();
                sb.append("<Value>").append(escape(text)).append("</Value>");
            }
        }
        sb.append("</Values></Field>");
    }

    public static String makeXMLBlock(VWStepProcessorInfo info)
    {
        StringBuffer sb = start();
        if (info != null)
            info.toXML(sb);
        return end(sb);
    }

    /** The items under an element of the given name, which carries their number as Count. */
    public static String makeXMLBlock(IVWtoXML[] items, String name)
    {
        StringBuffer sb = start();
        sb.append("<").append(name);
        attribute(sb, "Count", String.valueOf(items == null ? 0 : items.length));
        sb.append(">");
        for (int i = 0; items != null && i < items.length; i++)
            items[i].toXML(sb);
        sb.append("</").append(name).append(">");
        return end(sb);
    }

    private static StringBuffer start()
    {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eProcessRtXML xmlns=\"").append(NAMESPACE).append("\">\n");
        return sb;
    }

    private static String end(StringBuffer sb)
    {
        return sb.append("\n</eProcessRtXML>").toString();
    }

    // ------------------------------------------------------------------ helpers

    /** Appends name="value"; nothing for a null value. */
    static void attribute(StringBuffer sb, String name, String value)
    {
        if (value != null)
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    static String escape(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            case '\n': sb.append("&#10;"); break;
            case '\r': sb.append("&#13;"); break;
            case '\t': sb.append("&#9;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Dates are written in UTC as yyyyMMdd'T'HHmmss'Z'. */
    static String formatDate(Date date)
    {
        if (date == null)
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    static Date parseDate(String text)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d = sdf.parse(text.trim(), new ParsePosition(0));
        if (d == null)
            throw new IllegalArgumentException("not a date: " + text);
        return d;
    }

    static String typeToString(int type)
    {
        switch (type)
        {
        case TYPE_INT: return "int";
        case TYPE_STRING: return "string";
        case TYPE_BOOLEAN: return "boolean";
        case TYPE_FLOAT: return "float";
        case TYPE_TIME: return "time";
        case TYPE_ATTACHMENT: return "attachment";
        case TYPE_PARTICIPANT: return "participant";
        default: return String.valueOf(type);
        }
    }

    static String modeToString(int mode)
    {
        switch (mode)
        {
        case 1: return "in";
        case 2: return "out";
        default: return "inout";
        }
    }
}
