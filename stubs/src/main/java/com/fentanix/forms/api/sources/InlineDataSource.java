// Stand-in for the forms product's InlineDataSource: a data source attached to the form itself,
// holding no values of its own.
package com.fentanix.forms.api.sources;

import org.w3c.dom.Element;

public class InlineDataSource extends DataSource
{
    InlineDataSource()
    {
    }

    public Element getFormData()
    {
        return null;
    }
}
