// Stand-in for the records API's RMFolder: a folder of the file plan (the classification scheme root
// folder or a folder below it), over a repository folder.
package com.fentanix.rm.api;

import com.fentanix.wcm.api.Folder;

public class RMFolder
{
    RMObjectStore objectStore;
    Folder folder;

    RMFolder(RMObjectStore objectStore, Folder folder)
    {
        this.objectStore = objectStore;
        this.folder = folder;
    }
}
