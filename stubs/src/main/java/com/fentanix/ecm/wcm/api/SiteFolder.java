// Stand-in for the web content API's SiteFolder: the site folder of a site, or a folder below it
// (where pages are placed).
package com.fentanix.ecm.wcm.api;

public interface SiteFolder extends WcmFolder
{
}
