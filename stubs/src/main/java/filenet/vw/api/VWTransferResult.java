/*
 * Stand-in for the workflow engine client API: the outcome of transferring a workflow definition
 * to the engine, with the version string the engine gave it.
 */
package filenet.vw.api;

public class VWTransferResult
{
    private boolean success;
    private String version;
    VWTransferResult(boolean success, String version)
    {
        this.success = success;
        this.version = version;
    }

    public boolean success()
    {
        return success;
    }

    public String getVersion()
    {
        return version;
    }
}
