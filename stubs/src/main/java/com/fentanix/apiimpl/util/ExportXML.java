// Part of the stand-in for the content repository server's client API: exports stored objects of
// an object store into a manifest element, one element per object with its properties.
package com.fentanix.apiimpl.util;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ExportXML {

    private ExportXML() {
    }

    /**
     * Adds an Object element (Class and Id attributes, a Property element per present property) to
     * the manifest for every object whose id the filter names, in an attribute or as text.
     */
    public static void export(Domain domain, ObjectStore os, Element manifest, Element filter, Integer flags, Object reserved) {
        List ids = new ArrayList();
        collectIds(filter, ids);
        for (int i = 0; i < ids.size(); i++) {
            IndependentObject o;
            try {
                o = (IndependentObject) os.getObject(null, (Id) ids.get(i));
                o.refresh();
            } catch (EngineRuntimeException e) {
                continue;
            }
            Element object = manifest.getOwnerDocument().createElement("Object");
            object.setAttribute("Class", o.getClassName());
            object.setAttribute("Id", ids.get(i).toString());
            for (Iterator it = o.getProperties().iterator(); it.hasNext(); ) {
                Property p = (Property) it.next();
                Object v = p.getObjectValue();
                if (v == null || v instanceof Iterable || v instanceof byte[]) {
                    continue;
                }
                Element property = manifest.getOwnerDocument().createElement("Property");
                property.setAttribute("Name", p.getPropertyName());
                String text = v instanceof IndependentObject ? ((IndependentObject) v).getObjectReference().getObjectIdentity()
                        : v instanceof EngineObject ? ((EngineObject) v).getClassName() : v.toString();
                property.appendChild(manifest.getOwnerDocument().createTextNode(text));
                object.appendChild(property);
            }
            manifest.appendChild(object);
        }
    }

    private static void collectIds(Node node, List ids) {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            addId(attributes.item(i).getNodeValue(), ids);
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                addId(child.getNodeValue(), ids);
            } else {
                collectIds(child, ids);
            }
        }
    }

    private static void addId(String s, List ids) {
        if (s != null && Id.isId(s.trim())) {
            Id id = new Id(s.trim());
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
    }
}
