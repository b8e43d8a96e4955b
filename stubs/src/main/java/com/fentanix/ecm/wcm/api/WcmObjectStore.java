// Stand-in for the web content API's WcmObjectStore: the web content view of a repository object
// store. Its sites are the subfolders of the sites folder the session configuration names; its
// functions are those the configuration lists by type.
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.Functions;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;

public class WcmObjectStore
{
    private WcmSession wcmSession;
    private ObjectStore objectStore;

    WcmObjectStore(WcmSession wcmSession, ObjectStore objectStore)
    {
        this.wcmSession = wcmSession;
        this.objectStore = objectStore;
    }

    ObjectStore getCeObjectStore()
    {
        return objectStore;
    }

    Session getSession()
    {
        return wcmSession.getSession();
    }

    private String getSitesPath()
    {
        return wcmSession.getConfiguration("SitesFolder", "/Sites");
    }

    /** The site with this id, or null when the id is not that of a folder in the sites folder. */
    public Site getSiteById(String id)
    {
        return getSite((Folder) objectStore.getObject(2, id));
    }

    public Site getSiteByName(String name)
    {
        return getSite((Folder) objectStore.getObject(2, getSitesPath() + "/" + name));
    }

    private Site getSite(Folder folder)
    {
        try
        {
            String path = folder.getPropertyStringValue("PathName");
            if (path.equals(getSitesPath() + "/" + folder.getName()))
                return new Site(this, folder, path);
        }
        catch (PropertyNotFoundException e)
        {
        }
        catch (BaseRuntimeException e)
        {
            // No such folder: no such site.
        }
        return null;
    }

    /** The sites: response/objectset/site with id and name; none when there is no sites folder. */
    public String getSitesXML()
    {
        StringBuffer xml = new StringBuffer(Xml.RESPONSE_START);
        int count = 0;
        BaseObjects folders;
        try
        {
            folders = ((Folder) objectStore.getObject(2, getSitesPath())).getContainees(new int[] { 2 });
        }
        catch (BaseRuntimeException e)
        {
            folders = null;
        }
        for (int i = 0; folders != null && i < folders.size(); i++, count++)
        {
            Folder folder = (Folder) folders.get(i);
            xml.append("<site>").append(Xml.element("id", folder.getId())).append(Xml.element("name", folder.getName())).append("</site>");
        }
        return xml.append(Xml.responseEnd(count)).toString();
    }

    public Functions getFunctions(int[] types)
    {
        Functions functions = new Functions();
        for (int i = 0; i < types.length; i++)
        {
            String[] names = wcmSession.getConfiguration("Functions." + types[i], "").split(",");
            for (int j = 0; j < names.length; j++)
            {
                if (names[j].trim().length() > 0)
                    functions.add(new Function(names[j].trim(), types[i]));
            }
        }
        return functions;
    }

    /** The functions: response/objectset/function with name and type. */
    public String getFunctionsXML(int[] types)
    {
        Functions functions = getFunctions(types);
        StringBuffer xml = new StringBuffer(Xml.RESPONSE_START);
        for (int i = 0; i < functions.size(); i++)
        {
            Function function = (Function) functions.get(i);
            xml.append("<function>").append(Xml.element("name", function.getName()))
                .append(Xml.element("type", String.valueOf(function.getType()))).append("</function>");
        }
        return xml.append(Xml.responseEnd(functions.size())).toString();
    }

    public WcmDocument getWcmDocumentById(String id)
    {
        return new WcmDocument(this, (Document) objectStore.getObject(1, id));
    }
}
