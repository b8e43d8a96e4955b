// Part of the web content API stand-in: the resource folder of a site or a folder below it.
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Folder;

class ResourceFolderImpl extends WcmFolderImpl implements ResourceFolder
{
    ResourceFolderImpl(Site site, Folder folder, int objectType)
    {
        super(site, folder, objectType);
    }
}
