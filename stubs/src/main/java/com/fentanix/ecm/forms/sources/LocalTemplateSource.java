// Part of the forms product stand-in: a form template read from a repository document named
// "<object store>.<document id>", whose content is the template XML (see templatemodel.Template).
package com.fentanix.ecm.forms.sources;

import com.fentanix.ecm.forms.api.UserContext;
import com.fentanix.forms.api.sources.TemplateSource;

import org.w3c.dom.Document;

public class LocalTemplateSource extends TemplateSource
{
    private UserContext userContext;
    private String id;
    private Document xml;

    public LocalTemplateSource(UserContext userContext, String id)
    {
        this.userContext = userContext;
        this.id = id;
    }

    public Document getXml() throws Exception
    {
        if (xml == null)
            xml = LocalDataSource.readDocument(userContext, id);
        return xml;
    }
}
