/*
 * Stand-in for the workflow engine client API: a node of a workflow map with its outgoing routes.
 * Node type 1 is the map's start (launch) step, 2 a general step.
 */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public abstract class VWMapNode
{
    static final int START_STEP = 1;
    static final int GENERAL_STEP = 2;

    int stepId;
    String name;
    String description;
    int nodeType;
    List routes = new ArrayList();

    VWMapNode(int stepId, String name, int nodeType)
    {
        this.stepId = stepId;
        this.name = name;
        this.nodeType = nodeType;
    }

    public int getStepId()
    {
        return stepId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public int getNodeType()
    {
        return nodeType;
    }

    /** Adds a route from this node to the node with the given step id. */
    public VWRouteDefinition createRoute(int toStepId)
    {
        VWRouteDefinition route = new VWRouteDefinition(toStepId);
        routes.add(route);
        return route;
    }
}
