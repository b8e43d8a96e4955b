// Part of the web content API stand-in: a repository folder of a site, with its web content type
// (3054 site folder, 3051 resource folder, 3052 layout folder, 3053 category folder, 3050 any other).
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Session;

class WcmFolderImpl implements WcmFolder
{
    Site site;
    Folder folder;
    private int objectType;

    WcmFolderImpl(Site site, Folder folder, int objectType)
    {
        this.site = site;
        this.folder = folder;
        this.objectType = objectType;
    }

    public String getId()
    {
        return folder.getId();
    }

    public String getName()
    {
        return folder.getName();
    }

    public String getClassId()
    {
        return folder.getClassId();
    }

    public String getObjectStoreId()
    {
        return folder.getObjectStoreId();
    }

    public int getObjectType()
    {
        return objectType;
    }

    public Session getSession()
    {
        return folder.getSession();
    }

    public BaseObject thisBaseObject()
    {
        return folder;
    }
}
