// Stand-in for the forms product's DataSource: where a form takes cell values from.
package com.fentanix.forms.api.sources;

import org.w3c.dom.Element;

public abstract class DataSource
{
    /**
     * The source's data as a formdata element (see forms.datamodel.Data), or null when it has none.
     */
    public abstract Element getFormData() throws Exception;
}
