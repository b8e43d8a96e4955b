// Stand-in for the web content API's WcmUtil: object type names and the site of a document.
package com.fentanix.ecm.wcm.api.util;

import com.fentanix.ecm.wcm.api.Site;
import com.fentanix.ecm.wcm.api.WcmObjectStore;
import com.fentanix.ecm.wcm.api.WcmSession;
import com.fentanix.wcm.api.Document;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WcmUtil
{
    private static final Hashtable types = new Hashtable();

    static
    {
        types.put("document", new Integer(1));
        types.put("folder", new Integer(2));
        types.put("referencedefinition", new Integer(3001));
        types.put("layout", new Integer(3003));
        types.put("text", new Integer(3004));
        types.put("localsection", new Integer(3005));
        types.put("section", new Integer(3006));
        types.put("page", new Integer(3007));
        types.put("wcmfolder", new Integer(3050));
        types.put("resourcefolder", new Integer(3051));
        types.put("layoutfolder", new Integer(3052));
        types.put("categoryfolder", new Integer(3053));
        types.put("sitefolder", new Integer(3054));
        types.put("site", new Integer(3100));
    }

    /** The type for a type name (e.g. "page" gives 3007) or a type number; 0 when unknown. */
    public static int getObjectTypeInt(String objectType)
    {
        if (objectType == null)
            return 0;
        Integer type = (Integer) types.get(objectType.trim().toLowerCase(Locale.ENGLISH));
        if (type != null)
            return type.intValue();
        try
        {
            return Integer.parseInt(objectType.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** The site of the object store that has the document as a page or section, or null. */
    public static Site getSiteFromDocument(Document document, WcmSession session) throws Exception
    {
        WcmObjectStore objectStore = session.getObjectStoreByName(document.getObjectStoreId());
        org.w3c.dom.Document sites = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(objectStore.getSitesXML())));
        NodeList siteNodes = sites.getElementsByTagName("site");
        for (int i = 0; i < siteNodes.getLength(); i++)
        {
            Element id = (Element) ((Element) siteNodes.item(i)).getElementsByTagName("id").item(0);
            Site site = objectStore.getSiteById(id.getTextContent());
            if (site != null && site.getSectionById(document.getId()) != null)
                return site;
        }
        return null;
    }
}
