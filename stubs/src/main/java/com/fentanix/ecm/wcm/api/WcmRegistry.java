// Part of the web content API stand-in: the web content server's memory, kept for the life of the
// JVM. It holds the data of local sections, sections and pages (keyed by object store id and object
// id), the parsed content of layout versions, the conversion target links, and the configuration
// values read by the static utilities.
package com.fentanix.ecm.wcm.api;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class WcmRegistry
{
    private static final Hashtable contents = new Hashtable();
    private static final Hashtable layouts = new Hashtable();
    private static final Hashtable targets = new Hashtable();
    static int minimumLifetime = 0;

    static ContentData getContent(String objectStoreId, String id)
    {
        return (id == null) ? null : (ContentData) contents.get(objectStoreId + ":" + id);
    }

    static void putContent(ContentData data)
    {
        contents.put(data.objectStoreId + ":" + data.id, data);
    }

    static void removeContent(String objectStoreId, String id)
    {
        contents.remove(objectStoreId + ":" + id);
    }

    /** The parsed content of a layout version, or null if not read yet. */
    static org.w3c.dom.Document getLayout(String objectStoreId, String id)
    {
        return (org.w3c.dom.Document) layouts.get(objectStoreId + ":" + id);
    }

    static void putLayout(String objectStoreId, String id, org.w3c.dom.Document content)
    {
        layouts.put(objectStoreId + ":" + id, content);
    }

    /** Each target link: {link id, source document id, target document id, target type, major ("1"/"0")}. */
    static void putTarget(String objectStoreId, String[] target)
    {
        targets.put(objectStoreId + ":" + target[0], target);
    }

    static String[] getTarget(String objectStoreId, String linkId)
    {
        return (String[]) targets.get(objectStoreId + ":" + linkId);
    }

    static Vector getTargetsOf(String objectStoreId, String sourceId)
    {
        Vector found = new Vector();
        synchronized (targets)
        {
            for (Iterator i = targets.entrySet().iterator(); i.hasNext();)
            {
                java.util.Map.Entry e = (java.util.Map.Entry) i.next();
                String[] target = (String[]) e.getValue();
                if (((String) e.getKey()).startsWith(objectStoreId + ":") && target[1].equals(sourceId))
                    found.add(target);
            }
        }
        return found;
    }
}
