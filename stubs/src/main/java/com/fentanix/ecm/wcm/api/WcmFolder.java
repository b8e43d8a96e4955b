// Stand-in for the web content API's WcmFolder: a repository folder of a site.
package com.fentanix.ecm.wcm.api;

public interface WcmFolder extends WcmBaseObject
{
}
