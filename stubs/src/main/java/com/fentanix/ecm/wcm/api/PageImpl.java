// Part of the web content API stand-in: a page, a section with categories (category folders).
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;

import java.util.Vector;

class PageImpl extends SectionImpl implements Page
{
    PageImpl(Site site, ContentData data)
    {
        super(site, data);
    }

    public String getCategoriesXML()
    {
        StringBuffer xml = new StringBuffer("<?xml version='1.0'?>\n<response><objectset>");
        for (int i = 0; i < data.categories.size(); i++)
        {
            String[] category = (String[]) data.categories.get(i);
            xml.append("<folder>").append(Xml.element("id", category[0])).append(Xml.element("name", category[1])).append("</folder>");
        }
        return xml.append("<count>").append(data.categories.size()).append("</count></objectset></response>").toString();
    }

    public void setCategories(Folders categories)
    {
        Vector kept = new Vector();
        for (int i = 0; categories != null && i < categories.size(); i++)
        {
            Folder folder = (Folder) categories.get(i);
            kept.add(new String[] { folder.getId(), folder.getName() });
        }
        data.categories = kept;
    }
}
