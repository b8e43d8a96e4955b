// Stand-in for the web content API's WcmDocument: a repository document converted for the web. A
// conversion creates a new document of the given class with the source's content in the target
// folder (as a page, a section or plain text), links source and target with a conversion link, and
// keeps the link in the server's memory so the target can be converted again from the source.
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.ReconvertRequests;
import com.fentanix.ecm.wcm.api.collection.ReferenceValues;
import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.Link;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;

public class WcmDocument
{
    /** The class of conversion links. */
    private static final String LINK_CLASS = "{146A31EA-781F-4E78-9A70-3D10C4B25683}";

    private WcmObjectStore wcmObjectStore;
    private Document document;

    WcmDocument(WcmObjectStore wcmObjectStore, Document document)
    {
        this.wcmObjectStore = wcmObjectStore;
        this.document = document;
    }

    /** Converts to a page in the site folder; returns the id of the new page. */
    public String convertToPage(String classId, Properties properties, Permissions permissions, SiteFolder folder,
            Layout layout, ReferenceValues values, Folders categories, boolean major, int updateBehavior,
            String[] processors, String[] emailAddresses)
    {
        return convert(3007, classId, properties, permissions, (WcmFolderImpl) folder, layout, values, categories, major);
    }

    /** Converts to a section in the resource folder; returns the id of the new section. */
    public String convertToSection(String classId, Properties properties, Permissions permissions, ResourceFolder folder,
            Layout layout, ReferenceValues values, boolean major, int updateBehavior, String[] processors,
            String[] emailAddresses)
    {
        return convert(3006, classId, properties, permissions, (WcmFolderImpl) folder, layout, values, null, major);
    }

    /** Converts to a plain document in the folder; returns the id of the new document. */
    public String convertToText(String classId, Properties properties, Permissions permissions, WcmFolder folder,
            Folders categories, boolean major, int updateBehavior, String[] processors, String[] emailAddresses)
    {
        return convert(3004, classId, properties, permissions, (WcmFolderImpl) folder, null, null, null, major);
    }

    private String convert(int objectType, String classId, Properties properties, Permissions permissions,
            WcmFolderImpl folder, Layout layout, ReferenceValues values, Folders categories, boolean major)
    {
        Site site = folder.site;
        Document target = site.createDocument(classId, properties, permissions, folder, document.getContent(), !major);
        if (objectType != 3004)
        {
            Section section = site.wrap(site.register(target.getId(), objectType, layout, values));
            if (objectType == 3007)
                ((Page) section).setCategories(categories);
        }
        Properties linkProperties = ObjectFactory.getProperties();
        Property head = ObjectFactory.getProperty("Head");
        head.setValue(document);
        linkProperties.add(head);
        Property tail = ObjectFactory.getProperty("Tail");
        tail.setValue(target);
        linkProperties.add(tail);
        Link link = (Link) getObjectStore().createObject(LINK_CLASS, linkProperties, null);
        WcmRegistry.putTarget(getObjectStore().getId(), new String[] { link.getId(), document.getId(), target.getId(),
                String.valueOf(objectType), major ? "1" : "0" });
        return target.getId();
    }

    private ObjectStore getObjectStore()
    {
        return wcmObjectStore.getCeObjectStore();
    }

    /**
     * The conversion links of this document: response/objectset/link with id, objectstore (id, name),
     * target (id, objecttype) and the link's properties. With uniqueTarget, one link per target.
     */
    public String getTargetLinksXML(int filter, String[] propertyNames)
    {
        ObjectStore objectStore = getObjectStore();
        Vector targets = WcmRegistry.getTargetsOf(objectStore.getId(), document.getId());
        StringBuffer xml = new StringBuffer(Xml.RESPONSE_START);
        Set seen = new HashSet();
        int count = 0;
        for (int i = 0; i < targets.size(); i++)
        {
            String[] target = (String[]) targets.get(i);
            if (filter == TargetLinkFilter.uniqueTarget && !seen.add(target[2]))
                continue;
            Link link = (Link) objectStore.getObject(1156, target[0]);
            xml.append("<link>").append(Xml.element("id", target[0]));
            xml.append("<objectstore>").append(Xml.element("id", objectStore.getId())).append(Xml.element("name", objectStore.getName())).append("</objectstore>");
            xml.append("<target>").append(Xml.element("id", target[2])).append(Xml.element("objecttype", target[3])).append("</target>");
            try
            {
                Element properties = Xml.find(Xml.parse(link.getPropertiesXML(propertyNames)), "properties");
                if (properties != null)
                    xml.append(Xml.toString(properties));
            }
            catch (Exception e)
            {
                throw new EcmWcmException("The properties of link " + target[0] + " cannot be read: " + e.getMessage());
            }
            xml.append("</link>");
            count++;
        }
        return xml.append(Xml.responseEnd(count)).toString();
    }

    /**
     * Converts the targets of the requests' links again from this document's content, setting the
     * requests' properties on the new target versions. Returns the ids of the new target versions.
     */
    public String[] reconvertExistingTargets(ReconvertRequests requests)
    {
        ObjectStore objectStore = getObjectStore();
        String[] ids = new String[requests.size()];
        for (int i = 0; i < requests.size(); i++)
        {
            ReconvertRequest request = (ReconvertRequest) requests.get(i);
            String[] target = WcmRegistry.getTarget(objectStore.getId(), request.getLink().getId());
            if (target == null || !target[1].equals(document.getId()))
                throw new EcmWcmException("Link " + request.getLink().getId() + " is not a conversion link of document " + document.getId() + ".");
            Document reservation = ((Document) objectStore.getObject(1, target[2])).checkout();
            reservation.setContent(document.getContent(), false, false);
            if (request.getReconvertProperties() != null)
                reservation.setProperties(request.getReconvertProperties());
            reservation.checkin(false, target[4].equals("0"));
            ContentData data = WcmRegistry.getContent(objectStore.getId(), target[2]);
            if (data != null)
                WcmRegistry.putContent(data.copy(reservation.getId()));
            target[2] = reservation.getId();
            ids[i] = target[2];
        }
        return ids;
    }
}
