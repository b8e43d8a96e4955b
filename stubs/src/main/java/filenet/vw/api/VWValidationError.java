/*
 * Stand-in for the workflow engine client API: one problem found when a workflow definition is
 * validated.
 */
package filenet.vw.api;

public class VWValidationError
{
    private String message;

    VWValidationError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
