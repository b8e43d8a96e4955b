/*
 * Stand-in for the workflow engine client API: a set of named engine attributes (such as the web
 * application settings), read from the "attribute.<type>.<name>" entries of
 * workflow-engine.properties.
 */
package filenet.vw.api;

import java.util.Map;

public class VWAttributeInfo
{
    private Map values;

    VWAttributeInfo(Map values)
    {
        this.values = values;
    }

    public String[] getAttributeNames()
    {
        return (String[])values.keySet().toArray(new String[values.size()]);
    }

    public Object getFieldValue(String name)
    {
        return values.get(name);
    }
}
