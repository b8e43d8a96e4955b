/*
 * Stand-in for the workflow engine client API: a field a queue shows for its work objects.
 */
package filenet.vw.api;

public class VWExposedFieldDefinition
{
    private String name;
    private int fieldType;
    private boolean isSystemField;

    VWExposedFieldDefinition(String name, int fieldType, boolean isSystemField)
    {
        this.name = name;
        this.fieldType = fieldType;
        this.isSystemField = isSystemField;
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

    public boolean isSystemField()
    {
        return isSystemField;
    }
}
