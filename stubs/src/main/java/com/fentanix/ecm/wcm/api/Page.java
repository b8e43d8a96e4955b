// Stand-in for the web content API's Page: a section placed in a site folder, with categories.
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Folders;

public interface Page extends Section
{
    /** The category folders: <response><objectset><folder><id/><name/></folder>...</objectset></response>. */
    public String getCategoriesXML();

    public void setCategories(Folders categories);
}
