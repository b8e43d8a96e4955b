/*
 * Stand-in for the workflow engine client API: a data field of a queue element with its value.
 */
package filenet.vw.api;

public class VWDataField
{
    private String name;
    private int fieldType;
    private boolean isArray;
    private boolean isSystemField;
    private Object value;

    VWDataField(String name, int fieldType, boolean isArray, boolean isSystemField, Object value)
    {
        this.name = name;
        this.fieldType = fieldType;
        this.isArray = isArray;
        this.isSystemField = isSystemField;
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

    public int getFieldType()
    {
        return fieldType;
    }

    public boolean isArray()
    {
        return isArray;
    }

    public boolean getIsSystemField()
    {
        return isSystemField;
    }

    /** 1 (in) for system fields, which only the engine sets; 3 (inout) for data fields. */
    public int getMode()
    {
        return isSystemField ? 1 : 3;
    }

    public Object getValue()
    {
        return value;
    }
}
