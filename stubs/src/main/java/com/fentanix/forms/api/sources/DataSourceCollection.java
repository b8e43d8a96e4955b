// Stand-in for the forms product's DataSourceCollection: the data sources of a form, applied in order.
package com.fentanix.forms.api.sources;

import java.util.Vector;

public class DataSourceCollection
{
    private Vector sources = new Vector();

    public void add(DataSource source)
    {
        sources.add(source);
    }

    public int count()
    {
        return sources.size();
    }

    public DataSource get(int index)
    {
        return (DataSource) sources.get(index);
    }
}
