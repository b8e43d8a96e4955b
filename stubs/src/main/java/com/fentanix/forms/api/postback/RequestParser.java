// Part of the forms product stand-in: the object a form's getRequestParser() returns. It reads the
// data sources a request hands to a form: form data XML in the request's "data" parameter.
package com.fentanix.forms.api.postback;

import com.fentanix.ecm.forms.api.UserContext;
import com.fentanix.forms.api.sources.DataSourceCollection;
import com.fentanix.forms.api.sources.SourceFactory;

public class RequestParser
{
    private UserContext userContext;

    public RequestParser(UserContext userContext)
    {
        this.userContext = userContext;
    }

    /** The request's data sources, or null when it hands over none. */
    public DataSourceCollection getDataSources() throws Exception
    {
        String data = userContext.getRequest().getParameter("data");
        if (data == null || data.length() == 0)
            return null;
        DataSourceCollection sources = new DataSourceCollection();
        sources.add(new SourceFactory(userContext).createStringDataSource(data));
        return sources;
    }
}
