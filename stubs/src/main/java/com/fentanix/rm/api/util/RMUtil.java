// Stand-in for the records API's RMUtil: finds the file plan and document stores of repository object
// stores, writes object store and class XML, and keeps connector registrations (in memory, for the
// life of the JVM).
package com.fentanix.rm.api.util;

import com.fentanix.rm.api.DocumentStore;
import com.fentanix.rm.api.RMObjectStore;
import com.fentanix.rm.api.RMRecordContainer;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyNotFoundException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RMUtil
{
    private static final Hashtable registrations = new Hashtable();

    public RMUtil()
    {
    }

    /** The file plan of the object store, or null when it has no classification scheme root folder. */
    public static RMObjectStore _getRMObjectStore(ObjectStore objectStore)
    {
        if (objectStore == null)
            return null;
        RMObjectStore rmObjectStore = new RMObjectStore(objectStore);
        try
        {
            ((Folder) objectStore.getObject(2, rmObjectStore.getClassificationSchemeRootPath())).getPropertyStringValue("PathName");
            return rmObjectStore;
        }
        catch (PropertyNotFoundException e)
        {
            return null;
        }
        catch (BaseRuntimeException e)
        {
            // No root folder: no file plan.
            return null;
        }
    }

    public static DocumentStore _getDocumentStore(ObjectStore objectStore)
    {
        return (objectStore != null) ? new DocumentStore(objectStore) : null;
    }

    /** The object stores: response/objectset/objectstore with id and name. */
    public static String _getObjectStoreXML(ObjectStores objectStores)
    {
        StringBuffer xml = new StringBuffer("<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'><objectset>");
        for (int i = 0; i < objectStores.size(); i++)
        {
            ObjectStore objectStore = (ObjectStore) objectStores.get(i);
            xml.append("<objectstore><id>").append(escape(objectStore.getId())).append("</id><name>").append(escape(objectStore.getName()))
                .append("</name></objectstore>");
        }
        return xml.append("<count>").append(objectStores.size()).append("</count></objectset></response>").toString();
    }

    /** The record classes of the file plan for the records object types: 300 records, 302 e-mail records, 303 markers. */
    public static String _getClassDescriptionsXML(RMObjectStore objectStore, int[] classTypes, boolean subclasses)
    {
        ClassDescriptions classes = ObjectFactory.getClassDescriptions();
        for (int i = 0; i < classTypes.length; i++)
            classes.add(objectStore.getObjectStore().getObject(25, classTypes[i] == 302 ? "EmailRecord" : classTypes[i] == 303 ? "Marker" : "RecordInfo"));
        return objectStore.getObjectStore().getClassDescriptionsXML(classes, subclasses);
    }

    /**
     * The property descriptions of the class for the given use (e.g. "Declare"): the settable single
     * values a declaration gives the record; its security, content and links are the records engine's.
     */
    public static String _getPropertyDescriptionXML(ClassDescription classDescription, String use)
    {
        return settableValues(classDescription.getPropertyDescriptionsXML(null, true));
    }

    /** The property descriptions of the class for the given use, for records of the container. */
    public static String _getPropertyDescriptionXML(ClassDescription classDescription, String use, RMRecordContainer container)
    {
        return settableValues(classDescription.getPropertyDescriptionsXML(null, true));
    }

    private static String settableValues(String propertyDescriptions)
    {
        try
        {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(propertyDescriptions)));
            NodeList list = d.getElementsByTagName("propdesc");
            for (int i = list.getLength() - 1; i >= 0; i--)
            {
                Element p = (Element) list.item(i);
                String type = child(p, "datatype");
                if ("3".equals(child(p, "setability")) || !"0".equals(child(p, "cardinality")) || "1".equals(type) || "7".equals(type))
                    p.getParentNode().removeChild(p);
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            throw new BaseRuntimeException(e.toString());
        }
    }

    private static String child(Element parent, String name)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (name.equals(n.getNodeName()))
                return n.getTextContent().trim();
        return null;
    }

    /**
     * The registration id of a connector (type, server, object store); a new one is made when there
     * is none and create is set, else null.
     */
    public static String _getRegistrationID(RMObjectStore objectStore, String type, String serverUrl, String name, boolean create)
    {
        String key = type + "|" + serverUrl + "|" + name;
        synchronized (registrations)
        {
            String id = (String) registrations.get(key);
            if (id == null && create)
            {
                id = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
                registrations.put(key, id);
            }
            return id;
        }
    }

    private static String escape(String text)
    {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
