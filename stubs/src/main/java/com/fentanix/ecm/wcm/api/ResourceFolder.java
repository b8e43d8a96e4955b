// Stand-in for the web content API's ResourceFolder: the resource folder of a site, or a folder below
// it (where sections are placed).
package com.fentanix.ecm.wcm.api;

public interface ResourceFolder extends WcmFolder
{
}
