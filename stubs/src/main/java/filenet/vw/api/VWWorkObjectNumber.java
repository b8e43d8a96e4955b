/*
 * Stand-in for the workflow engine client API: a work object or workflow number given as a query
 * value.
 */
package filenet.vw.api;

public class VWWorkObjectNumber
{
    private String number;

    public VWWorkObjectNumber(String number)
    {
        this.number = number;
    }

    public String toString()
    {
        return number;
    }
}
