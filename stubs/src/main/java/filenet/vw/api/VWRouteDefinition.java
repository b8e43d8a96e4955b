/*
 * Stand-in for the workflow engine client API: a route from one map node to another, taken when
 * its condition holds (an empty condition always holds).
 */
package filenet.vw.api;

public class VWRouteDefinition
{
    int toStepId;
    String condition;

    VWRouteDefinition(int toStepId)
    {
        this.toStepId = toStepId;
    }

    public void setCondition(String condition)
    {
        this.condition = condition;
    }
}
