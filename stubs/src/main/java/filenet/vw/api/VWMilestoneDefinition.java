/*
 * Stand-in for the workflow engine client API: a milestone of a workflow definition. A running
 * workflow reports the milestones it reached as copies carrying the time they were reached.
 */
package filenet.vw.api;

import java.util.Date;

public class VWMilestoneDefinition implements IVWtoXML
{
    String name;
    String message;
    int level;
    Date reached;

    VWMilestoneDefinition(String name)
    {
        this.name = name;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    /** The milestone as reached at the given time. */
    VWMilestoneDefinition reachedAt(Date date)
    {
        VWMilestoneDefinition m = new VWMilestoneDefinition(name);
        m.message = message;
        m.level = level;
        m.reached = date;
        return m;
    }

    public void toXML(StringBuffer buffer)
    {
        buffer.append("<Milestone");
        VWXMLUtil.attribute(buffer, "Name", name);
        VWXMLUtil.attribute(buffer, "Level", String.valueOf(level));
        String text = message;
        try
        {
            Object v = VWExpression.literal(message);
            text = v == null ? null : v.toString();
        }
        catch (VWException e)
        {
            // an expression that is not a literal is shown as written
        }
        VWXMLUtil.attribute(buffer, "Message", text);
        VWXMLUtil.attribute(buffer, "Reached", reached != null ? "true" : "false");
        if (reached != null)
            VWXMLUtil.attribute(buffer, "ReachedDate", VWXMLUtil.formatDate(reached));
        buffer.append("/>");
    }
}
