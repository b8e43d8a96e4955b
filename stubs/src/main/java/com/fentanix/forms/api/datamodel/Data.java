// Stand-in for the forms product's data model interface: the data of a form, one cell per template cell.
package com.fentanix.forms.api.datamodel;

import org.w3c.dom.Document;

public interface Data
{
    public DataCellCollection getCells();

    /** The data as XML: <formdata><cell name=".." type=".."><value>..</value>...</cell>...</formdata>. */
    public Document getXml();
}
