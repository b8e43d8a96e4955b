// Stand-in for the web content API's Section: a local section that is also a repository document
// (versions, check-out, permissions and properties are the document's).
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Document;

public interface Section extends LocalSection, Document
{
}
