/*
 * Stand-in for the workflow engine client API: a map of a workflow definition, a list of steps
 * starting with its start (launch) step.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VWMapDefinition
{
    String name;
    int mapId;
    String description;
    List steps = new ArrayList();
    int nextStepId = 1;

    VWMapDefinition(String name, int mapId)
    {
        this.name = name;
        this.mapId = mapId;
    }

    public String getName()
    {
        return name;
    }

    public int getMapId()
    {
        return mapId;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public VWStepDefinition createStep(String name)
    {
        VWStepDefinition step = new VWStepDefinition(nextStepId++, name, VWMapNode.GENERAL_STEP);
        steps.add(step);
        return step;
    }

    /** The start step, which every map has first. */
    public VWMapNode getStartStep()
    {
        return steps.isEmpty() ? null : (VWMapNode)steps.get(0);
    }

    /** The node with the given step id, or null. */
    public VWMapNode getStep(int stepId)
    {
        for (Iterator it = steps.iterator(); it.hasNext();)
        {
            VWMapNode node = (VWMapNode)it.next();
            if (node.stepId == stepId)
                return node;
        }
        return null;
    }

    public VWMapNode[] getSteps()
    {
        return (VWMapNode[])steps.toArray(new VWMapNode[steps.size()]);
    }
}
