/*
 * Stand-in for the workflow engine client API: the exception every engine call throws. It carries
 * the engine's message key next to the readable message.
 */
package filenet.vw.api;

public class VWException extends Exception
{
    private String key;

    public VWException(String key, String message)
    {
        super(message);
        this.key = key;
    }

    public VWException(String key, String message, Throwable cause)
    {
        super(message, cause);
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
