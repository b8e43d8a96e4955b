// Part of the stand-in for the content repository server's client API: the publishing service. It
// carries out a publish request when the request is stored: publish makes a publication of the
// input document in the output folder its publish template names, with the properties and security
// the template's new instructions say; republish makes a new version of the publication with the
// input document's content, keeping or applying again properties and security as the republish
// instructions of the template it was published with say.
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Of the request's PublishOptions XML, only the publication name is read; a set PublishTemplate
 * chooses publish, otherwise the current version of the OutputDocument is republished. Publish
 * parses the template from the bytes of its first content element and keeps those bytes in
 * PublicationInfo, which republish reads back, so a publication without them makes parse throw
 * E_BAD_VALUE. The child and text helpers take the first element of a tag at any depth below the
 * node, so instructions are found by tag name alone. Properties, security and content go into the
 * document's pending values before it is checked in and saved.
 */
final class Publisher {

    /** Properties that are not copied from the source: security goes by its own instruction. */
    private static final List NOT_COPIED = Arrays.asList(new String[] {"Owner", "Permissions", "SecurityPolicy", "RecordInformation"});

    private Publisher() {
    }

    /** Publishes or republishes as the newly stored request asks; the request ends complete, with its output document. */
    static void process(Engine engine, ObjectRecord request) {
        ObjectRecord source = (ObjectRecord) request.values.get("InputDocument");
        ObjectRecord template = (ObjectRecord) request.values.get("PublishTemplate");
        ObjectRecord publication = (ObjectRecord) request.values.get("OutputDocument");
        String name = text(parse((String) request.values.get("PublishOptions")), "publicationname");
        ObjectRecord output = template != null ? publish(engine, source, content(template), name)
                : republish(engine, source, (ObjectRecord) publication.get("CurrentVersion"), name);
        request.values.put("OutputDocument", output);
        request.values.put("PublishingStatus", Integer.valueOf(PublishingStatus.COMPLETE.getValue()));
    }

    private static ObjectRecord publish(Engine engine, ObjectRecord source, byte[] instructions, String name) {
        Element newInstructions = child(parse(instructions), "newinstructions");
        String folderId = text(newInstructions, "outputfolderid");
        ObjectRecord folder = folderId == null ? null : source.store.byId(new Id(folderId));
        if (folder == null || folder.deleted || !folder.is("Folder")) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { folderId });
        }
        Element properties = child(newInstructions, "applyproperties");
        ClassRecord c = "source".equals(text(properties, "from")) ? source.getClassRecord()
                : source.store.classFor(text(properties, text(properties, "classdescriptionid") != null ? "classdescriptionid" : "classdescriptionname"));
        FolderImpl f = (FolderImpl) engine.handle(folder, false);
        DocumentImpl pub = (DocumentImpl) engine.create(f.getObjectStore(), c.getSymbolicName(), null, "Document");
        applyProperties(pub, c, source, properties);
        applySecurity(pub, source, folder, text(child(newInstructions, "applysecurity"), "from"));
        copyContent(pub, source, name);
        pub.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
        engine.save(pub);
        pub.rec.values.put("SourceDocument", source);
        pub.rec.values.put("PublicationInfo", instructions);
        engine.save((EngineObjectImpl) f.file(pub, AutoUniqueName.AUTO_UNIQUE, (String) pub.rec.values.get("DocumentTitle"),
                DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE));
        return pub.rec;
    }

    /** A new version of the publication: reserved, given the source's content (and properties, when asked), checked in. */
    private static ObjectRecord republish(Engine engine, ObjectRecord source, ObjectRecord publication, String name) {
        byte[] instructions = (byte[]) publication.values.get("PublicationInfo");
        org.w3c.dom.Document template = parse(instructions);
        Element republish = child(template, "republishinstructions");
        DocumentImpl current = (DocumentImpl) engine.handle(publication, false);
        current.checkout(ReservationType.EXCLUSIVE, null, null, null);
        engine.save(current);
        DocumentImpl pub = (DocumentImpl) engine.handle((ObjectRecord) publication.get("Reservation"), false);
        if ("sameaspublish".equals(text(republish, "applypropertiesfrom"))) {
            applyProperties(pub, publication.getClassRecord(), source, child(child(template, "newinstructions"), "applyproperties"));
        }
        if ("sameaspublish".equals(text(republish, "applysecurityfrom"))) {
            List folders = (List) publication.get("FoldersFiledIn");
            applySecurity(pub, source, folders.isEmpty() ? null : (ObjectRecord) folders.get(0),
                    text(child(child(template, "newinstructions"), "applysecurity"), "from"));
        }
        copyContent(pub, source, name);
        pub.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
        engine.save(pub);
        pub.rec.values.put("SourceDocument", source);
        return pub.rec;
    }

    /** The source's properties, or the class and values the instructions list. */
    private static void applyProperties(DocumentImpl pub, ClassRecord c, ObjectRecord source, Element instructions) {
        if ("source".equals(text(instructions, "from"))) {
            for (Iterator it = source.values.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                String property = (String) e.getKey();
                if (c.findProperty(property) != null && pub.isSettable(property) && !NOT_COPIED.contains(property)) {
                    pub.pending.put(property, ObjectRecord.copyValue(e.getValue()));
                }
            }
            return;
        }
        NodeList listed = instructions.getElementsByTagName("property");
        for (int i = 0; i < listed.getLength(); i++) {
            Element p = (Element) listed.item(i);
            ObjectRecord pd = findProperty(c, text(p, "id") != null ? text(p, "id") : text(p, "name"));
            if (pd == null) {
                continue;
            }
            int type = ((Integer) pd.values.get("DataType")).intValue();
            Element values = child(p, "values");
            if (values == null) {
                pub.pending.put(pd.values.get("SymbolicName"), value(type, text(p, "value")));
            } else {
                List list = new ArrayList();
                NodeList items = values.getElementsByTagName("value");
                for (int j = 0; j < items.getLength(); j++) {
                    list.add(value(type, items.item(j).getTextContent().trim()));
                }
                pub.pending.put(pd.values.get("SymbolicName"), list);
            }
        }
    }

    /** Permissions as the source's or the output folder's; otherwise the class defaults stay. */
    private static void applySecurity(DocumentImpl pub, ObjectRecord source, ObjectRecord folder, String from) {
        ObjectRecord origin = "source".equals(from) ? source : "outputfolder".equals(from) ? folder : null;
        if (origin != null && origin.values.get("Permissions") != null) {
            pub.pending.put("Permissions", ObjectRecord.copyValue(origin.values.get("Permissions")));
        }
    }

    private static void copyContent(DocumentImpl pub, ObjectRecord source, String name) {
        pub.pending.put("ContentElements", ObjectRecord.copyValue(source.values.get("ContentElements")));
        pub.pending.put("MimeType", source.values.get("MimeType"));
        if (name != null && name.length() > 0) {
            pub.pending.put("DocumentTitle", name);
        }
    }

    /** The property of the class with the symbolic name or id. */
    private static ObjectRecord findProperty(ClassRecord c, String key) {
        for (Iterator it = c.getAllProperties().iterator(); key != null && it.hasNext(); ) {
            ObjectRecord pd = (ObjectRecord) it.next();
            if (key.equalsIgnoreCase((String) pd.values.get("SymbolicName")) || key.equalsIgnoreCase(String.valueOf(pd.getId()))) {
                return pd;
            }
        }
        return null;
    }

    private static Object value(int dataType, String s) {
        switch (dataType) {
            case 2: return Boolean.valueOf(s);
            case 4: return Double.valueOf(s);
            case 6: return Integer.valueOf(s);
            default: return s;
        }
    }

    private static byte[] content(ObjectRecord document) {
        List elements = (List) document.values.get("ContentElements");
        return elements == null || elements.isEmpty() ? null : (byte[]) ((ObjectRecord) elements.get(0)).values.get("Content");
    }

    private static org.w3c.dom.Document parse(String xml) {
        return xml == null || xml.length() == 0 ? null : parse(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static org.w3c.dom.Document parse(byte[] xml) {
        if (xml == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "PublishTemplate", null });
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_BAD_VALUE, new Object[] { "PublishTemplate", e.toString() });
        }
    }

    /** The first element of the tag below the node, or null. */
    private static Element child(Object node, String tag) {
        NodeList list = node instanceof org.w3c.dom.Document ? ((org.w3c.dom.Document) node).getElementsByTagName(tag)
                : node instanceof Element ? ((Element) node).getElementsByTagName(tag) : null;
        return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** The trimmed text of the first element of the tag below the node, or null. */
    private static String text(Object node, String tag) {
        Element e = child(node, tag);
        return e == null ? null : e.getTextContent().trim();
    }
}
