// Stand-in for the web content API's WcmBaseObject: the root of the web content objects (layouts,
// local sections, sections, pages, web content folders). Each is also a repository BaseObject;
// getObjectType gives its web content type: 3003 layout, 3005 local section, 3006 section, 3007 page,
// 3050 folder, 3051 resource folder, 3052 layout folder, 3053 category folder, 3054 site folder.
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.BaseObject;

public interface WcmBaseObject extends BaseObject
{
}
