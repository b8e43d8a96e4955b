/*
 * Stand-in for the workflow engine client API: a parameter of a step. Its expression names the
 * data field the parameter reads and, for out and inout parameters, writes back.
 */
package filenet.vw.api;

public class VWParameterDefinition
{
    String name;
    int mode;
    String expression;
    int dataType;
    boolean isArray;

    VWParameterDefinition(String name, int mode, String expression, int dataType, boolean isArray)
    {
        this.name = name;
        this.mode = mode;
        this.expression = expression;
        this.dataType = dataType;
        this.isArray = isArray;
    }

    public String getName()
    {
        return name;
    }

    public int getDataType()
    {
        return dataType;
    }

    public boolean getIsArray()
    {
        return isArray;
    }

    /** "in", "out" or "inout". */
    public String getMode()
    {
        return VWXMLUtil.modeToString(mode);
    }
}
