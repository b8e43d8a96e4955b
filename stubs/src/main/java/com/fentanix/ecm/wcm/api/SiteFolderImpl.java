// Part of the web content API stand-in: the site folder of a site or a folder below it.
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Folder;

class SiteFolderImpl extends WcmFolderImpl implements SiteFolder
{
    SiteFolderImpl(Site site, Folder folder, int objectType)
    {
        super(site, folder, objectType);
    }
}
