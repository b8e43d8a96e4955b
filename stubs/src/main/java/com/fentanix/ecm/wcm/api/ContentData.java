// Part of the web content API stand-in: what the web content server keeps about a local section,
// section or page besides its repository document: its site, layout, reference values (kept without
// session, as ids) and, for a local section, its properties, for a page its categories.
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Properties;

import java.util.Vector;

class ContentData
{
    String id;
    int objectType;
    String objectStoreId;
    String siteId;
    String layoutId;
    Vector values = new Vector();
    Properties properties;
    /** Each {folder id, folder name}. */
    Vector categories = new Vector();

    ContentData(String id, int objectType, String objectStoreId, String siteId)
    {
        this.id = id;
        this.objectType = objectType;
        this.objectStoreId = objectStoreId;
        this.siteId = siteId;
    }

    /** A copy for another version of the same content. */
    ContentData copy(String newId)
    {
        ContentData copy = new ContentData(newId, objectType, objectStoreId, siteId);
        copy.layoutId = layoutId;
        copy.values.addAll(values);
        copy.properties = properties;
        copy.categories.addAll(categories);
        return copy;
    }
}
