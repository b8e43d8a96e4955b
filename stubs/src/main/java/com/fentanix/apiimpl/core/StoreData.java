// Part of the stand-in for the content repository server's client API: the contents of one object
// store (or of the domain): its classes and stored objects, in memory for the life of the JVM.
package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.jdbc.QueryRow;
import com.fentanix.apiimpl.jdbc.QueryStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class StoreData implements QueryStore {

    final Engine engine;
    private ObjectRecord self;
    private final Map records = new LinkedHashMap();
    private final Map classesByName = new HashMap();
    private final Map classesById = new HashMap();
    private ObjectRecord rootFolder;

    StoreData(Engine engine) {
        this.engine = engine;
    }

    /** The ObjectStore or Domain object these contents belong to. */
    public ObjectRecord getSelf() {
        return self;
    }

    void setSelf(ObjectRecord self) {
        this.self = self;
    }

    StoreData getDomainStore() {
        return engine.getDomainStore();
    }

    ObjectRecord getRootFolder() {
        return rootFolder;
    }

    void setRootFolder(ObjectRecord rootFolder) {
        this.rootFolder = rootFolder;
    }

    void addClass(ClassRecord c) {
        classesByName.put(c.getSymbolicName().toLowerCase(), c);
        classesById.put(c.getId(), c);
        register(c);
    }

    /** The class with the symbolic name or id, or null. */
    public ClassRecord classFor(String nameOrId) {
        if (nameOrId == null) {
            return null;
        }
        if (Id.isId(nameOrId)) {
            return (ClassRecord) classesById.get(new Id(nameOrId));
        }
        return (ClassRecord) classesByName.get(nameOrId.toLowerCase());
    }

    public List getClasses() {
        return new ArrayList(classesByName.values());
    }

    void register(ObjectRecord r) {
        r.registered = true;
        records.put(r.getId(), r);
    }

    void remove(ObjectRecord r) {
        r.deleted = true;
        records.remove(r.getId());
    }

    public ObjectRecord byId(Id id) {
        return (ObjectRecord) records.get(id);
    }

    /** The stored objects of the class and its subclasses. */
    public List all(String className) {
        List result = new ArrayList();
        for (Iterator it = records.values().iterator(); it.hasNext(); ) {
            ObjectRecord r = (ObjectRecord) it.next();
            if (r.isOfClass(className, true)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The stored objects of the class whose property holds the given object. */
    List select(String className, String property, ObjectRecord target) {
        List result = new ArrayList();
        for (Iterator it = records.values().iterator(); it.hasNext(); ) {
            ObjectRecord r = (ObjectRecord) it.next();
            if (r.isOfClass(className, true) && r.values.get(property) == target) {
                result.add(r);
            }
        }
        return result;
    }

    /** The object with the id, or the folder or filed object at the path; null when there is none. */
    public ObjectRecord resolveRecord(String idOrPath) {
        if (idOrPath == null) {
            return null;
        }
        if (Id.isId(idOrPath)) {
            return byId(new Id(idOrPath));
        }
        if (!idOrPath.startsWith("/") || rootFolder == null) {
            return null;
        }
        ObjectRecord current = rootFolder;
        StringTokenizer st = new StringTokenizer(idOrPath, "/");
        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            ObjectRecord next = null;
            for (Iterator it = select("Folder", "Parent", current).iterator(); it.hasNext() && next == null; ) {
                ObjectRecord f = (ObjectRecord) it.next();
                if (part.equalsIgnoreCase((String) f.get("FolderName"))) {
                    next = f;
                }
            }
            if (next == null && !st.hasMoreTokens()) {
                for (Iterator it = select("ReferentialContainmentRelationship", "Tail", current).iterator(); it.hasNext() && next == null; ) {
                    ObjectRecord rcr = (ObjectRecord) it.next();
                    if (part.equalsIgnoreCase((String) rcr.get("ContainmentName"))) {
                        next = (ObjectRecord) rcr.get("Head");
                    }
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    static boolean samePath(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String x = a.endsWith("/") && a.length() > 1 ? a.substring(0, a.length() - 1) : a;
        String y = b.endsWith("/") && b.length() > 1 ? b.substring(0, b.length() - 1) : b;
        return x.equalsIgnoreCase(y);
    }

    public Collection rowsOfClass(String className, boolean includeSubclasses) {
        List result = new ArrayList();
        String user = engine.currentUserName();
        for (Iterator it = records.values().iterator(); it.hasNext(); ) {
            ObjectRecord r = (ObjectRecord) it.next();
            if (r.isOfClass(className, includeSubclasses) && engine.hasRights(r, user, Engine.RIGHT_READ)) {
                result.add(r);
            }
        }
        return result;
    }

    public QueryRow resolve(String idOrPath) {
        return resolveRecord(idOrPath);
    }
}
