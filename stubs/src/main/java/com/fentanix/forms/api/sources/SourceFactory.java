// Stand-in for the forms product's SourceFactory: makes the template, data and toolbar sources of a form.
// Local sources name a repository document as "<object store>.<document id>".
package com.fentanix.forms.api.sources;

import com.fentanix.ecm.forms.api.UserContext;
import com.fentanix.ecm.forms.sources.LocalDataSource;
import com.fentanix.ecm.forms.sources.LocalTemplateSource;

public class SourceFactory
{
    private UserContext userContext;

    public SourceFactory(UserContext userContext)
    {
        this.userContext = userContext;
    }

    public TemplateSource createLocalTemplateSource(String id)
    {
        return new LocalTemplateSource(userContext, id);
    }

    public DataSource createLocalDataSource(String id)
    {
        return new LocalDataSource(userContext, id);
    }

    /** A data source read from form data XML. */
    public DataSource createStringDataSource(String content) throws Exception
    {
        return new StringDataSource(content);
    }

    public InlineDataSource createInlineDataSource()
    {
        return new InlineDataSource();
    }

    public InlineToolbarSource createInlineToolbarSource()
    {
        return new InlineToolbarSource();
    }
}
