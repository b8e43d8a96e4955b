// Stand-in for the records API's RMObjectStore: the file plan of a repository object store. The file
// plan is the folder tree below the classification scheme root folder; the top folders are the
// classification schemes, and every folder below the root takes records.
package com.fentanix.rm.api;

import com.fentanix.rm.api.exception.RMException;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyNotFoundException;

public class RMObjectStore
{
    /** The classification scheme root folder. */
    static final String ROOT_PATH = "/Records Management";

    /** getRMFolderType of the root folder. */
    static final int TYPE_ROOT = 101;

    /** getRMFolderType of a folder below the root. */
    static final int TYPE_RECORD_FOLDER = 102;

    /** The base record model, the one this stand-in implements. */
    static final int IMPLEMENTATION_BASE = 603;

    private ObjectStore objectStore;

    public RMObjectStore(ObjectStore objectStore)
    {
        this.objectStore = objectStore;
    }

    /** The repository object store of the file plan. */
    public ObjectStore getObjectStore()
    {
        return objectStore;
    }

    public String getName()
    {
        return objectStore.getName();
    }

    public Object getPropertyValue(String name) throws PropertyNotFoundException
    {
        return objectStore.getPropertyValue(name);
    }

    public String getClassificationSchemeRootPath()
    {
        return ROOT_PATH;
    }

    /** The classification schemes (the folders in the root folder) as repository folder XML. */
    public String getClassificationSchemesXML(String[] propertyNames)
    {
        return ((Folder) objectStore.getObject(2, ROOT_PATH)).getContaineesXML(new int[] { 2 }, propertyNames);
    }

    public int getRMImplementationType()
    {
        return IMPLEMENTATION_BASE;
    }

    /** The file plan type of the folder; an RMException when it is not in the file plan. */
    public int getRMFolderType(String folderId)
    {
        String path;
        try
        {
            path = ((Folder) objectStore.getObject(2, folderId)).getPropertyStringValue("PathName");
        }
        catch (PropertyNotFoundException e)
        {
            throw new RMException("Folder " + folderId + " has no path.");
        }
        if (path.equals(ROOT_PATH))
            return TYPE_ROOT;
        if (path.startsWith(ROOT_PATH + "/"))
            return TYPE_RECORD_FOLDER;
        throw new RMException("Folder " + path + " is not in the file plan.");
    }

    /** A file plan folder for the file plan types, else the repository object of that type. */
    public Object getObject(int type, String id)
    {
        if (type == TYPE_ROOT)
            return new RMFolder(this, (Folder) objectStore.getObject(2, id));
        if (type == TYPE_RECORD_FOLDER)
            return new RMRecordContainer(this, (Folder) objectStore.getObject(2, id));
        return objectStore.getObject(type, id);
    }
}
