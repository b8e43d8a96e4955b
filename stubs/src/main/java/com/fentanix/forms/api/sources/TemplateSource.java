// Stand-in for the forms product's TemplateSource: where a form reads its template from.
package com.fentanix.forms.api.sources;

import org.w3c.dom.Document;

public abstract class TemplateSource
{
    /** The template XML (see templatemodel.Template). */
    public abstract Document getXml() throws Exception;
}
