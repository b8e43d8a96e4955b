/*
 * Represents a user shortcut to a repository object. It is stored as prefs settings and rendered
 * into an XML response. Each shortcut is identified by a slash-separated key built from category,
 * encoded object store name, version series id and id. The category comes first so
 * getCategoryFromKey() can read it back. getShortcutsXML() lists a collection, optionally filtered
 * by object store access, and compareTo() orders shortcuts by alias using a shared Collator with
 * cached collation keys.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.IOException;
import java.io.Writer;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;

/**
 * Web Content Management Applications - shortcuts, sorts by alias
 */

public class WcmShortcut extends WcmPrefsObject implements Comparable
{
    public static final String MIME_TYPE_SEARCH_TEMPLATE = "application/x-filenet-searchtemplate";
    public static final String MIME_TYPE_STORED_SEARCH = "application/x-filenet-search";
    public static final String MIME_TYPE_ENTRY_TEMPLATE = "application/x-filenet-entrytemplate";

    /**
     * One Collator for the default locale, created when the class loads and shared by every
     * compareTo call.
     */
    private static final Collator collator = Collator.getInstance();
	
    private int objectType;
    private String id;
    private String vsId;
    private String classId;
    private String objectStoreName;
    private String alias;
    private String originalName;
    private String mimeType;
    private String category;

    /**
     * Cached sort key for alias, built lazily in compareTo. setAlias clears it so it is rebuilt
     * from the new alias.
     */
    private CollationKey collationKey;

    /**
     * Builds the key as category/encodedStore/vsId_<vsId>/id_<id>. For example, a null category,
     * version series "V1" and a null id give "_none/<encoded name>/vsId_V1/id_". The literal
     * prefixes always appear, so the key keeps the same four segments even when ids are missing.
     */
    public static String getKey(String objectStoreName, String id, String vsId, String category)
    {
        StringBuffer sb = new StringBuffer(200);

        // An empty or null category becomes "_none", so the first segment is never empty.
        // getCategoryFromKey then returns "_none" for such keys, not null.
        if (category == null || category.length() == 0)
        {
            category = "_none";
        }

        sb.append(category); //leave on top
        sb.append("/");
        sb.append(WcmEncodingUtil.encodeLabel(objectStoreName));
        sb.append("/vsId_");
        if (vsId != null && vsId.length() != 0)
        {
            sb.append(vsId);
        }
        sb.append("/id_");
        if (id != null && id.length() != 0)
        {
            sb.append(id);
        }

        String key = sb.toString();

        return key;
    }

    /**
     * Returns the text before the first '/'. That text is the category because getKey writes it
     * first; for example, "_none/OS/vsId_/id_" gives "_none". A null or empty key gives null.
     */
    public static String getCategoryFromKey(String key)
    {
        // category is always first

        String category=null;

        if (key != null && key.length()!=0){
            int pos = key.indexOf('/');
            category = key.substring(0,pos);
        }

        return category;
    }

    /**
     * Wraps the shortcuts in a response/objectset document with a count element ahead of the
     * items. The count is taken in a first pass, because it must appear before the items are
     * written.
     */
    public static String getShortcutsXML(Collection shortcuts, ObjectStoreAccessUtil osAccessUtil) throws Exception
    {
        StringBuffer sb = new StringBuffer(512);

        sb.append("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n");
        sb.append("<objectset>\n");

        int count = 0;
        if (shortcuts != null)
        {
            count = shortcuts.size();
        }

        // With an access checker, the count is redone over only the shortcuts whose object store
        // it allows. For example, 3 shortcuts of which 2 are accessible give <count>2</count>.
        if (osAccessUtil != null)
        {
            count = 0;
            if (shortcuts != null)
            {
                Iterator iter = shortcuts.iterator();

                while (iter.hasNext())
                {
                    WcmShortcut s = (WcmShortcut) iter.next();

                    if (osAccessUtil.canAccessObjectStore(s.objectStoreName))
                    {
                        count++;
                    }
                }
            }
        }

        // A null collection gives only the wrapping elements, with no count element.
        if (shortcuts != null)
        {
            sb.append("<count>" + count + "</count>\n");
            Iterator iter = shortcuts.iterator();

            while (iter.hasNext())
            {
                WcmShortcut s = (WcmShortcut) iter.next();

                // Uses the same test as the counting pass, so the number of written items equals
                // the count.
                if (osAccessUtil == null || osAccessUtil.canAccessObjectStore(s.objectStoreName))
                {
                    s.writeShortcutXML(sb);
                }
            }
        }

        sb.append("</objectset>\n");
        sb.append("</response>\n");

        return sb.toString();
    }

    public static String getShortcutsXML(Collection shortcuts) throws Exception
    {
        return getShortcutsXML(shortcuts, null);
    }

    /**
     * Appends one element named after the object type string. The id, vsId, mimetype and classdesc
     * children are left out when null. The object store name, alias, original name and key pass
     * through encodeForXML.
     */
    public void writeShortcutXML(StringBuffer sb)
    {
        String sObjectType = WcmParameter.getObjectTypeString(objectType);

        sb.append("<" + sObjectType + ">\n");

        if (id != null)
        {
            sb.append("<id>" + id + "</id>\n");
        }
        if (vsId != null)
        {
            sb.append("<verserid>" + vsId + "</verserid>\n");
        }
        sb.append("<objectstore><name>" + WcmXMLUtil.encodeForXML(objectStoreName) + "</name></objectstore>\n");
        sb.append("<alias>" + WcmXMLUtil.encodeForXML(alias) + "</alias>\n");
        sb.append("<origname>" + WcmXMLUtil.encodeForXML(originalName) + "</origname>\n");
        if (mimeType != null)
        {
            sb.append("<mimetype>" + mimeType + "</mimetype>\n");
        }

        sb.append("<key>" + WcmXMLUtil.encodeForXML(getKey()) + "</key>\n");

        if (classId != null)
        {
            sb.append("<classdesc><id>" + classId + "</id></classdesc>\n");
        }

        sb.append("</" + sObjectType + ">\n");
    }

    /**
     * Builds the key from this shortcut's own object store name, ids and category.
     */
    public String getKey()
    {
        return getKey(objectStoreName, id, vsId, category);
    }

    protected void saveToXML(Writer w) throws IOException
    {
        writeSetting(w, "alias", alias);
        writeSetting(w, "originalName", originalName);
        writeSetting(w, "objectStoreName", objectStoreName);
        writeSetting(w, "id", id);
        writeSetting(w, "vsId", vsId);
        writeSetting(w, "objectType", objectType);
        writeSetting(w, "mimeType", mimeType);
        writeSetting(w, "category", category);
        writeSetting(w, "classId", classId);
    }

    /**
     * objectType goes through convertToInt. Every other field is cast directly from the removed
     * value, so a missing key leaves that field null.
     */
    protected void initialize()
    {
        objectType = convertToInt(remove("objectType"));
        vsId = (String) remove("vsId");
        id = (String) remove("id");
        objectStoreName = (String) remove("objectStoreName");
        alias = (String) remove("alias");
        originalName = (String) remove("originalName");
        mimeType = (String) remove("mimeType");
        category = (String) remove("category");
        classId = (String) remove("classId");
    }

    public void setVsId(String newVsId)
    {
        vsId = newVsId;
    }


    public String getVsId()
    {
        return vsId;
    }

    public void setId(String newId)
    {
        id = newId;
    }


    public String getId()
    {
        return id;
    }

    /**
     * Clearing the cached collation key here keeps the sort order in step with the new alias.
     */
    public void setAlias(String newAlias)
    {
        alias = newAlias;
        collationKey = null;
    }


    public String getAlias()
    {
        return alias;
    }

    public void setMimeType(String newMimeType)
    {
        mimeType = newMimeType;
    }


    public String getMimeType()
    {
        return mimeType;
    }

    public void setObjectStoreName(String newObjectStoreName)
    {
        objectStoreName = newObjectStoreName;
    }


    public String getObjectStoreName()
    {
        return objectStoreName;
    }

    public void setObjectType(int newObjectType)
    {
        objectType = newObjectType;
    }


    public int getObjectType()
    {
        return objectType;
    }

    public void setOriginalName(String newOriginalName)
    {
        originalName = newOriginalName;
    }

    public String getOriginalName()
    {
        return originalName;
    }

    public String getCategory(){
        return category;

    }
    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getClassId()
    {
        return classId;
    }

    public void setClassId(String classId)
    {
        this.classId = classId;
    }

    /**
     * A null other shortcut, or a null alias on either side, returns 0, so such shortcuts compare
     * as equal to anything. Otherwise both collation keys are built lazily, and the one on the
     * other object is also cached on it.
     */
    public int compareTo(Object o)
    {
        WcmShortcut e = (WcmShortcut) o;

        if (e == null || alias == null || e.alias == null)
        {
            return 0;
        }

        if (collationKey == null)
        {
            collationKey = collator.getCollationKey(alias);
        }

        if (e.collationKey == null)
        {
            e.collationKey = collator.getCollationKey(e.alias);
        }

        // Comparing collation keys gives the same order as the collator's own compare on the two
        // aliases. Caching avoids rebuilding the keys on every comparison during a sort.
        return collationKey.compareTo(e.collationKey);
    }
}
