/*
 * Stand-in for the workflow engine client API: the ids the engine gives a transferred workflow
 * definition (its work space).
 */
package filenet.vw.api;

public class VWRuntimeId
{
    private int workSpaceId;

    VWRuntimeId(int workSpaceId)
    {
        this.workSpaceId = workSpaceId;
    }

    public int getWorkSpaceId()
    {
        return workSpaceId;
    }
}
