/*
 * Stand-in for the workflow engine client API: what a queue shows of its work objects.
 */
package filenet.vw.api;

public class VWQueueDefinition
{
    private VWExposedFieldDefinition[] fields;

    VWQueueDefinition(VWExposedFieldDefinition[] fields)
    {
        this.fields = fields;
    }

    public VWExposedFieldDefinition[] getFields()
    {
        return fields;
    }
}
