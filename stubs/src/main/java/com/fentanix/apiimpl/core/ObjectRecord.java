// Part of the stand-in for the content repository server's client API: an object as the
// repository stores it. Values are kept by property name; object-valued properties hold the
// ObjectRecord they point at, lists hold java.util.Lists. Properties the repository works out
// (paths, versions, containment, ...) are computed from the other stored objects when read.
package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.jdbc.QueryRow;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps one object's property values in a case-insensitive map and answers reads through get: a
 * stored value wins, except that a dynamic containment relationship's Head and a component
 * relationship's ChildComponent are redirected to a version of a series. A name not stored falls
 * to derived, which works the value out from the same StoreData, the class record or the engine.
 * Version properties come from scanning the series' documents: status 3 is the reservation, the
 * highest major.minor among the rest is current, and the highest with status 1 is released. copy
 * clones lists and the unregistered records inside them.
 */
public class ObjectRecord implements QueryRow {

    final StoreData store;
    String className;
    private final Id id;
    final Map values = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    boolean registered;
    boolean deleted;

    ObjectRecord(StoreData store, String className, Id id) {
        this.store = store;
        this.className = className;
        this.id = id;
    }

    public Id getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public StoreData getStore() {
        return store;
    }

    public ClassRecord getClassRecord() {
        return store.classFor(className);
    }

    /** Whether the object's class is the named class or a subclass of it. */
    public boolean is(String className) {
        ClassRecord c = getClassRecord();
        return c != null && c.isSubclassOf(className);
    }

    /** A copy with the same values (lists copied, dependent objects copied), for a new object or a dependent value. */
    ObjectRecord copy(Id newId) {
        ObjectRecord r = new ObjectRecord(store, className, newId);
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            r.values.put(e.getKey(), copyValue(e.getValue()));
        }
        if (newId != null) {
            r.values.put("Id", newId);
        }
        return r;
    }

    static Object copyValue(Object v) {
        if (v instanceof List) {
            List copy = new ArrayList();
            for (Iterator it = ((List) v).iterator(); it.hasNext(); ) {
                Object o = it.next();
                copy.add(o instanceof ObjectRecord && !((ObjectRecord) o).registered ? ((ObjectRecord) o).copy(((ObjectRecord) o).getId()) : o);
            }
            return copy;
        }
        return v;
    }

    /** The value of a property: stored, or worked out from the other objects. */
    public Object get(String name) {
        if (is("DynamicReferentialContainmentRelationship") && name.equalsIgnoreCase("Head")) {
            ObjectRecord head = (ObjectRecord) values.get("Head");
            // a dynamic filing follows its series to the released version, else to the current one
            Object filed = head == null ? null : head.versionProperty("filedversion");
            return filed instanceof ObjectRecord ? filed : head;
        }
        if (is("ComponentRelationship") && name.equalsIgnoreCase("ChildComponent")) {
            return boundChild();
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        return derived(name);
    }

    public Object getPropertyValue(String propertyName) {
        if (propertyName.equalsIgnoreCase("This")) {
            return this;
        }
        return get(propertyName);
    }

    public boolean isOfClass(String className, boolean includeSubclasses) {
        ClassRecord c = getClassRecord();
        if (c == null) {
            return false;
        }
        if (c.getSymbolicName().equalsIgnoreCase(className) || c.getId().toString().equalsIgnoreCase(className)) {
            return true;
        }
        return includeSubclasses && c.isSubclassOf(className);
    }

    public boolean isFiledIn(String folderPathOrId, boolean includeSubfolders) {
        List folders = new ArrayList();
        if (is("Folder")) {
            ObjectRecord parent = (ObjectRecord) get("Parent");
            if (parent != null) {
                folders.add(parent);
            }
        } else if (values.containsKey("VersionSeries") || is("Containable")) {
            folders.addAll((List) get("FoldersFiledIn"));
        }
        for (int i = 0; i < folders.size(); i++) {
            for (ObjectRecord f = (ObjectRecord) folders.get(i); f != null; f = (ObjectRecord) f.get("Parent")) {
                if (f.getId().toString().equalsIgnoreCase(folderPathOrId)
                        || StoreData.samePath((String) f.get("PathName"), folderPathOrId)) {
                    return true;
                }
                if (!includeSubfolders) {
                    break;
                }
            }
        }
        return false;
    }

    /** The child a component relationship points at, following its version binding. */
    private ObjectRecord boundChild() {
        ObjectRecord child = (ObjectRecord) values.get("ChildComponent");
        Integer type = (Integer) values.get("ComponentRelationshipType");
        Integer bind = (Integer) values.get("VersionBindType");
        if (child == null || type == null || type.intValue() != 1 || bind == null) {
            return child;
        }
        ObjectRecord series = (ObjectRecord) child.values.get("VersionSeries");
        if (series == null) {
            return child;
        }
        Object bound = bind.intValue() == 2 ? series.get("CurrentVersion") : bind.intValue() == 1 ? series.get("ReleasedVersion") : null;
        return bound != null ? (ObjectRecord) bound : child;
    }

    /** The properties the repository works out rather than stores. */
    private Object derived(String name) {
        String n = name.toLowerCase();
        if (n.equals("this")) {
            return this;
        }
        if (n.equals("id")) {
            return id;
        }
        if (n.equals("classdescription")) {
            return getClassRecord();
        }
        if (n.equals("name")) {
            return nameOf();
        }
        if (n.equals("granteetype")) {
            return Integer.valueOf(store.engine.granteeType((String) values.get("GranteeName")));
        }
        if (is("VersionSeries") || is("Document")) {
            Object v = versionProperty(n);
            if (v != NONE) {
                return v;
            }
        }
        if (n.equals("containers")) {
            return filings();
        }
        if (n.equals("foldersfiledin")) {
            List result = new ArrayList();
            for (Iterator it = filings().iterator(); it.hasNext(); ) {
                Object tail = ((ObjectRecord) it.next()).get("Tail");
                if (tail != null && !result.contains(tail)) {
                    result.add(tail);
                }
            }
            return result;
        }
        if (n.equals("workflowsubscriptions")) {
            return store.select(is("ClassDescription") ? "ClassWorkflowSubscription" : "InstanceWorkflowSubscription", "SubscriptionTarget", this);
        }
        if (n.equals("recordeddocuments")) {
            return store.select("Document", "RecordInformation", this);
        }
        if (n.equals("candeclare") && is("Document")) {
            return Boolean.valueOf(values.get("RecordInformation") == null);
        }
        if (n.equals("annotations")) {
            return store.select("Annotation", "AnnotatedObject", this);
        }
        if (n.equals("formpolicies")) {
            return store.select("FormPolicy", "FormTemplate", this);
        }
        if (n.equals("childrelationships")) {
            return store.select("ComponentRelationship", "ParentComponent", this);
        }
        if (n.equals("parentrelationships")) {
            return store.select("ComponentRelationship", "ChildComponent", this);
        }
        if (n.equals("contentsize")) {
            double size = 0;
            List elements = (List) get("ContentElements");
            for (int i = 0; elements != null && i < elements.size(); i++) {
                Object s = ((ObjectRecord) elements.get(i)).get("ContentSize");
                size += s instanceof Double ? ((Double) s).doubleValue() : 0;
            }
            // a document without content has no ContentSize
            return elements == null || elements.isEmpty() ? null : new Double(size);
        }
        if (n.equals("contentelementspresent")) {
            List types = new ArrayList();
            List elements = (List) get("ContentElements");
            for (int i = 0; elements != null && i < elements.size(); i++) {
                types.add(((ObjectRecord) elements.get(i)).get("ContentType"));
            }
            return types;
        }
        if (n.equals("pathname") && is("Folder")) {
            ObjectRecord parent = (ObjectRecord) get("Parent");
            if (parent == null) {
                return "/";
            }
            String pp = (String) parent.get("PathName");
            return (pp.endsWith("/") ? pp : pp + "/") + get("FolderName");
        }
        if (n.equals("subfolders")) {
            return store.select("Folder", "Parent", this);
        }
        if (n.equals("containees")) {
            return store.select("ReferentialContainmentRelationship", "Tail", this);
        }
        if (n.equals("containeddocuments")) {
            List result = new ArrayList();
            for (Iterator it = store.select("ReferentialContainmentRelationship", "Tail", this).iterator(); it.hasNext(); ) {
                Object head = ((ObjectRecord) it.next()).get("Head");
                if (head instanceof ObjectRecord && ((ObjectRecord) head).is("Document") && !result.contains(head)) {
                    result.add(head);
                }
            }
            return result;
        }
        if (n.equals("childversionseries")) {
            ObjectRecord child = (ObjectRecord) values.get("ChildComponent");
            return child == null ? null : child.get("VersionSeries");
        }
        if (n.equals("hashierarchy")) {
            List choices = (List) get("ChoiceValues");
            for (int i = 0; choices != null && i < choices.size(); i++) {
                if (((ObjectRecord) choices.get(i)).get("ChoiceValues") instanceof List
                        && !((List) ((ObjectRecord) choices.get(i)).get("ChoiceValues")).isEmpty()) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
        if (n.equals("publicationsource")) {
            return null;
        }
        if (this instanceof ClassRecord) {
            return ((ClassRecord) this).derivedMetadata(n);
        }
        if (is("ObjectStore") || is("Domain")) {
            return store.engine.scopeProperty(this, n);
        }
        if (is("User") || is("Group")) {
            return store.engine.principalProperty(this, n);
        }
        ObjectRecord pd = getClassRecord() == null ? null : getClassRecord().findProperty(name);
        if (pd != null && ((Integer) pd.values.get("Cardinality")).intValue() != 0) {
            return new ArrayList();
        }
        return null;
    }

    private static final Object NONE = new Object();

    /** The filings whose head is this object (a dynamic filing's head is the released, else the current, version of its series). */
    private List filings() {
        List result = new ArrayList();
        for (Iterator it = store.all("ReferentialContainmentRelationship").iterator(); it.hasNext(); ) {
            ObjectRecord rcr = (ObjectRecord) it.next();
            if (rcr.get("Head") == this) {
                result.add(rcr);
            }
        }
        return result;
    }

    /** The version properties of a document or version series. */
    private Object versionProperty(String n) {
        ObjectRecord series = is("VersionSeries") ? this : (ObjectRecord) values.get("VersionSeries");
        if (series == null) {
            return NONE;
        }
        List versions = store.select("Document", "VersionSeries", series);
        if (n.equals("versions")) {
            return versions;
        }
        ObjectRecord current = null;
        ObjectRecord released = null;
        ObjectRecord reservation = null;
        for (int i = 0; i < versions.size(); i++) {
            ObjectRecord v = (ObjectRecord) versions.get(i);
            int status = ((Integer) v.values.get("VersionStatus")).intValue();
            if (status == 3) {
                reservation = v;
                continue;
            }
            if (current == null || compareVersions(v, current) > 0) {
                current = v;
            }
            if (status == 1 && (released == null || compareVersions(v, released) > 0)) {
                released = v;
            }
        }
        if (current == null) {
            current = reservation;
        }
        if (n.equals("currentversion")) {
            return current;
        }
        if (n.equals("releasedversion")) {
            return released;
        }
        if (n.equals("filedversion")) {
            // the version a dynamic filing of the series holds
            return released != null ? released : current;
        }
        if (n.equals("reservation")) {
            return reservation;
        }
        if (n.equals("isreserved")) {
            return Boolean.valueOf(reservation != null);
        }
        if (n.equals("iscurrentversion")) {
            return Boolean.valueOf(current == this);
        }
        if (n.equals("isversioningenabled")) {
            return Boolean.TRUE;
        }
        return NONE;
    }

    static int compareVersions(ObjectRecord a, ObjectRecord b) {
        int c = ((Integer) a.values.get("MajorVersionNumber")).compareTo((Integer) b.values.get("MajorVersionNumber"));
        return c != 0 ? c : ((Integer) a.values.get("MinorVersionNumber")).compareTo((Integer) b.values.get("MinorVersionNumber"));
    }

    private String nameOf() {
        String[] sources = {"DocumentTitle", "FolderName", "ContainmentName", "DisplayName", "SymbolicName", "ShortName"};
        for (int i = 0; i < sources.length; i++) {
            Object v = values.get(sources[i]);
            if (v instanceof String) {
                return (String) v;
            }
        }
        if (is("ReferentialContainmentRelationship")) {
            ObjectRecord head = (ObjectRecord) get("Head");
            return head == null ? null : (String) head.get("Name");
        }
        if (is("VersionSeries")) {
            ObjectRecord current = (ObjectRecord) get("CurrentVersion");
            return current == null ? null : (String) current.get("Name");
        }
        // a component relationship has no name property, so it answers no name
        return id == null || is("ComponentRelationship") ? null : id.toString();
    }

    public String toString() {
        return className + " " + id;
    }
}
