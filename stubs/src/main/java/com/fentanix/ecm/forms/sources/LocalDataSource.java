// Stand-in for the forms product's LocalDataSource: form data read from a repository document.
// The source is named "<object store>.<document id>"; the document's content is form data XML
// (see forms.datamodel.Data). It is read with the session of the user signed in to the request.
package com.fentanix.ecm.forms.sources;

import com.fentanix.ecm.forms.api.UserContext;
import com.fentanix.forms.api.sources.DataSource;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LocalDataSource extends DataSource
{
    private UserContext userContext;
    private String id;
    private Element formData;

    public LocalDataSource(UserContext userContext, String id)
    {
        this.userContext = userContext;
        this.id = id;
    }

    public Element getFormData() throws Exception
    {
        if (formData == null)
            formData = readDocument(userContext, id).getDocumentElement();
        return formData;
    }

    /**
     * Reads the XML content of the repository document named "<object store>.<document id>".
     */
    static Document readDocument(UserContext userContext, String id) throws Exception
    {
        int dot = id.lastIndexOf('.');
        if (dot <= 0)
            throw new IllegalArgumentException("A local source is named <object store>.<document id>: " + id);
        WcmServerCredentials credentials = WcmDataStore.get(userContext.getRequest()).getServerCredentials();
        if (credentials == null)
            throw new IllegalStateException("No user is signed in to read " + id + ".");
        ObjectStore objectStore = ObjectFactory.getObjectStore(id.substring(0, dot), credentials.getSession());
        com.fentanix.wcm.api.Document document = (com.fentanix.wcm.api.Document) objectStore.getObject(1, id.substring(dot + 1));
        InputStream in = document.getContent();
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        finally
        {
            in.close();
        }
    }
}
