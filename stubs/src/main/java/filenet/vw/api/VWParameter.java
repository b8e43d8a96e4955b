/*
 * Stand-in for the workflow engine client API: a parameter of a step element with its current
 * value.
 */
package filenet.vw.api;

public class VWParameter
{
    String name;
    int fieldType;
    int mode;
    boolean isArray;
    Object value;

    VWParameter(String name, int fieldType, int mode, boolean isArray, Object value)
    {
        this.name = name;
        this.fieldType = fieldType;
        this.mode = mode;
        this.isArray = isArray;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getAuthoredName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isArray()
    {
        return isArray;
    }
}
