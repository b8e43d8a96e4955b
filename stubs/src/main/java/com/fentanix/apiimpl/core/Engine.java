// Part of the stand-in for the content repository server's client API: the repository itself. It
// holds the domain, its object stores and users (read from content-engine.properties on the
// classpath), signs users in, checks access, makes client-side objects for stored ones, and carries
// out saves. Everything is kept in memory for the life of the JVM.
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.Delete;
import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.MetadataCache;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.collection.EngineListImpl;
import com.fentanix.apiimpl.collection.EngineSetImpl;
import filenet.pe.ceutils.ConnectionPoint;
import filenet.pe.ceutils.ConnectionPoints;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.security.auth.Subject;

public final class Engine {

    public static final int RIGHT_READ = 1;
    public static final int RIGHT_WRITE = 2;
    public static final int RIGHT_MAJOR_VERSION = 4;
    public static final int RIGHT_LINK = 16;
    public static final int RIGHT_UNLINK = 32;
    public static final int RIGHT_MINOR_VERSION = 64;
    public static final int RIGHT_CHANGE_STATE = 1024;
    public static final int RIGHT_DELETE = 65536;
    public static final int RIGHT_WRITE_ACL = 0x40000;
    /** The right to connect to an object store. */
    public static final int RIGHT_CONNECT = 0x100000;
    /** Every right of documents and folders together. */
    public static final int FULL_CONTROL = 998871 | 999415;
    /** Read, view content and read permissions. */
    private static final int LEVEL_VIEW = 131201;
    /** Read, link and unlink, and create children: what the groups may do in a folder by default. */
    private static final int LEVEL_FOLDER_MEMBER = 131121 | 512;
    /** The id the root folder has in every object store. */
    private static final String ROOT_FOLDER_ID = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";
    /** The id of the list of the version states' names in every object store. */
    private static final String VERSION_STATUS_LOOKUP = "{BFF36187-91DF-4F90-BAC5-CD5B3F3C6D8A}";

    private static final String WORKFLOW_EVENT_ACTION = "{9A542A15-3D20-43D3-BCD7-A66BD158B73F}";

    private static Engine instance;

    private final String domainName;
    private final StoreData domainStore;
    private final ObjectRecord domainRecord;
    private final ObjectRecord realmRecord;
    private final Map stores = new LinkedHashMap();
    private final Map passwords = new HashMap();
    private final List groupNames = new ArrayList();
    private final MetadataCache metadataCache = new MetadataCacheImpl();

    /** The repository of this JVM, set up from content-engine.properties when first asked for. */
    public static synchronized Engine get() {
        if (instance == null) {
            instance = new Engine(loadSettings());
        }
        return instance;
    }

    private static Properties loadSettings() {
        Properties p = new Properties();
        InputStream in = Engine.class.getResourceAsStream("/content-engine.properties");
        if (in == null) {
            throw new IllegalStateException("content-engine.properties is not on the classpath");
        }
        try {
            p.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("content-engine.properties cannot be read: " + e);
        }
        return p;
    }

    private static List list(Properties p, String key) {
        List result = new ArrayList();
        String v = p.getProperty(key, "");
        String[] parts = v.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                result.add(parts[i].trim());
            }
        }
        return result;
    }

    private Engine(Properties settings) {
        Date now = new Date();
        domainName = settings.getProperty("domain", "Domain").trim();
        domainStore = new StoreData(this);
        Metadata.seed(domainStore, "D");
        domainRecord = new ObjectRecord(domainStore, "Domain", Metadata.idFor("domain:" + domainName));
        domainRecord.values.put("Name", domainName);
        domainStore.setSelf(domainRecord);
        domainStore.register(domainRecord);
        realmRecord = new ObjectRecord(domainStore, "Realm", Metadata.idFor("realm:" + domainName));
        realmRecord.values.put("Id", "o=" + domainName);
        realmRecord.values.put("Name", domainName);
        domainStore.register(realmRecord);
        // The workflow engine's connection points (workflow-engine.properties), as the domain lists them.
        ConnectionPoint[] connectionPoints = ConnectionPoints.GetConnectionPoints(null, null, null);
        for (int i = 0; i < connectionPoints.length; i++) {
            ObjectRecord cp = new ObjectRecord(domainStore, "PEConnectionPoint", Metadata.idFor("peconnectionpoint:" + connectionPoints[i].Name));
            cp.values.put("Id", cp.getId());
            cp.values.put("Name", connectionPoints[i].Name);
            cp.values.put("DisplayName", connectionPoints[i].Name);
            domainStore.register(cp);
        }

        groupNames.addAll(list(settings, "groups"));
        for (int i = 0; i < groupNames.size(); i++) {
            String g = (String) groupNames.get(i);
            ObjectRecord r = new ObjectRecord(domainStore, "Group", Metadata.idFor("group:" + g));
            principalValues(r, g, g, null);
            domainStore.register(r);
        }
        List users = list(settings, "users");
        for (int i = 0; i < users.size(); i++) {
            String u = (String) users.get(i);
            ObjectRecord r = new ObjectRecord(domainStore, "User", Metadata.idFor("user:" + u));
            principalValues(r, u, settings.getProperty("user." + u + ".displayName", u), settings.getProperty("user." + u + ".email"));
            r.values.put("GroupNames", list(settings, "user." + u + ".groups"));
            domainStore.register(r);
            passwords.put(u.toLowerCase(), settings.getProperty("user." + u + ".password", ""));
        }

        List osNames = list(settings, "objectStores");
        for (int i = 0; i < osNames.size(); i++) {
            String name = (String) osNames.get(i);
            String id = settings.getProperty("objectStore." + name + ".id");
            ObjectRecord os = new ObjectRecord(domainStore, "ObjectStore", id != null ? new Id(id) : Metadata.idFor("objectstore:" + name));
            os.values.put("SymbolicName", name);
            os.values.put("DisplayName", settings.getProperty("objectStore." + name + ".displayName", name));
            os.values.put("DescriptiveText", os.values.get("DisplayName"));
            os.values.put("DateCreated", now);
            os.values.put("DateLastModified", now);
            os.values.put("Creator", "system");
            os.values.put("LastModifier", "system");
            domainStore.register(os);
            StoreData data = new StoreData(this);
            Metadata.seed(data, "O");
            Metadata.addClasses(data, settings, "objectStore." + name + ".");
            data.setSelf(os);
            ObjectRecord root = new ObjectRecord(data, "Folder", new Id(ROOT_FOLDER_ID));
            root.values.put("FolderName", "Root Folder");
            root.values.put("Creator", "system");
            root.values.put("Owner", "system");
            root.values.put("LastModifier", "system");
            root.values.put("DateCreated", now);
            root.values.put("DateLastModified", now);
            List perms = new ArrayList();
            for (int g = 0; g < groupNames.size(); g++) {
                perms.add(permission(data, (String) groupNames.get(g), FULL_CONTROL, 1));
            }
            root.values.put("Permissions", perms);
            root.getClassRecord().applyDefaults(root);
            data.register(root);
            data.setRootFolder(root);
            // The names of the version states (VersionStatus 1 to 4), under the id clients look them up by.
            ObjectRecord states = new ObjectRecord(data, "StringLookupList", new Id(VERSION_STATUS_LOOKUP));
            states.values.put("Id", states.getId());
            states.values.put("LookupList", new ArrayList(Arrays.asList(new String[] {"Released", "In Process", "Reservation", "Superseded"})));
            states.values.put("LookupIDList", new ArrayList(Arrays.asList(new String[] {"1", "2", "3", "4"})));
            states.values.put("Creator", "system");
            states.values.put("Owner", "system");
            states.values.put("DateCreated", now);
            List statePerms = new ArrayList();
            for (int g = 0; g < groupNames.size(); g++) {
                statePerms.add(permission(data, (String) groupNames.get(g), LEVEL_VIEW, 1));
            }
            states.values.put("Permissions", statePerms);
            data.register(states);
            // The event action that launches a workflow subscription's workflow, under the id the application names.
            ObjectRecord action = new ObjectRecord(data, "WorkflowEventAction", new Id(WORKFLOW_EVENT_ACTION));
            action.values.put("Id", action.getId());
            action.values.put("DisplayName", "Workflow Event Action");
            action.values.put("IsEnabled", Boolean.TRUE);
            action.values.put("Creator", "system");
            action.values.put("DateCreated", now);
            action.values.put("Permissions", statePerms);
            data.register(action);
            stores.put(os, data);
        }
    }

    private void principalValues(ObjectRecord r, String name, String displayName, String email) {
        r.values.put("Id", r.getId().toString());
        r.values.put("Name", name);
        r.values.put("ShortName", name);
        r.values.put("DisplayName", displayName);
        r.values.put("DistinguishedName", "cn=" + name + ",o=" + domainName);
        if (email != null) {
            r.values.put("Email", email);
        }
    }

    StoreData getDomainStore() {
        return domainStore;
    }

    // ------------------------------------------------------------------ sign-in and users

    /** A signed-in user, as held by a Subject. */
    static final class RepositoryPrincipal implements Principal, java.io.Serializable {
        private final String name;

        RepositoryPrincipal(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean equals(Object o) {
            return o instanceof RepositoryPrincipal && ((RepositoryPrincipal) o).name.equals(name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }

    /** Checks the user and password against the settings; throws PASSWORD_IS_EMPTY_ERROR or SECURITY_INVALID_CREDENTIALS. */
    public Subject authenticate(String user, String password) {
        if (password == null || password.length() == 0) {
            throw new EngineRuntimeException(ExceptionCode.PASSWORD_IS_EMPTY_ERROR, new Object[] { user });
        }
        ObjectRecord u = user == null ? null : findPrincipal(user, "User");
        String expected = u == null ? null : (String) passwords.get(((String) u.values.get("ShortName")).toLowerCase());
        if (expected == null || !expected.equals(password)) {
            throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CREDENTIALS, new Object[] { user });
        }
        Subject subject = new Subject();
        subject.getPrincipals().add(new RepositoryPrincipal((String) u.values.get("ShortName")));
        return subject;
    }

    /** The short name of the user signed in on this thread; throws E_NOT_AUTHENTICATED when there is none. */
    public String currentUserName() {
        Subject s = UserContext.get().getSubject();
        if (s != null) {
            Set ps = s.getPrincipals(RepositoryPrincipal.class);
            if (!ps.isEmpty()) {
                return ((Principal) ps.iterator().next()).getName();
            }
            // an ambient subject of a container sign-on holds the container's principal: the user of that name
            for (Iterator it = s.getPrincipals().iterator(); it.hasNext(); ) {
                ObjectRecord u = findPrincipal(((Principal) it.next()).getName(), "User");
                if (u != null) {
                    return (String) u.values.get("ShortName");
                }
            }
        }
        throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
    }

    /** The user or group (kind null for either) with the short name, distinguished name or display name. */
    ObjectRecord findPrincipal(String name, String kind) {
        for (Iterator it = domainStore.all(kind == null ? "User" : kind).iterator(); it.hasNext(); ) {
            ObjectRecord r = (ObjectRecord) it.next();
            if (matchesName(r, name)) {
                return r;
            }
        }
        return kind == null ? findPrincipal(name, "Group") : null;
    }

    private static boolean matchesName(ObjectRecord r, String name) {
        return name.equalsIgnoreCase((String) r.values.get("ShortName")) || name.equalsIgnoreCase((String) r.values.get("DistinguishedName"))
                || name.equalsIgnoreCase((String) r.values.get("DisplayName")) || name.equalsIgnoreCase(String.valueOf(r.values.get("Id")));
    }

    /** The groups of a user, by short name. */
    private List groupsOf(String user) {
        ObjectRecord u = findPrincipal(user, "User");
        return u == null ? new ArrayList() : (List) u.values.get("GroupNames");
    }

    int granteeType(String grantee) {
        if (grantee == null) {
            return 0;
        }
        if (findPrincipal(grantee, "User") != null) {
            return 2000;
        }
        return findPrincipal(grantee, "Group") != null || grantee.startsWith("#") ? 2001 : 0;
    }

    /** The users and groups properties of user and group objects. */
    Object principalProperty(ObjectRecord r, String name) {
        List result = new ArrayList();
        if (r.is("User") && name.equals("memberofgroups")) {
            List names = (List) r.values.get("GroupNames");
            for (int i = 0; i < names.size(); i++) {
                ObjectRecord g = findPrincipal((String) names.get(i), "Group");
                if (g != null) {
                    result.add(g);
                }
            }
        } else if (r.is("Group") && name.equals("users")) {
            for (Iterator it = domainStore.all("User").iterator(); it.hasNext(); ) {
                ObjectRecord u = (ObjectRecord) it.next();
                if (containsIgnoreCase((List) u.values.get("GroupNames"), (String) r.values.get("ShortName"))) {
                    result.add(u);
                }
            }
        }
        return result;
    }

    private static boolean containsIgnoreCase(List names, String name) {
        for (int i = 0; names != null && i < names.size(); i++) {
            if (((String) names.get(i)).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public SecurityPrincipal getPrincipal(Connection con, String name, String kind, PropertyFilter filter, boolean fetch) {
        ObjectRecord r = findPrincipal(name, kind);
        if (r == null) {
            if (fetch || kind == null) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { name });
            }
            return (SecurityPrincipal) placeholder(domainStore, kind, name);
        }
        EngineObjectImpl h = handle(r, false);
        if (fetch) {
            h.applyFilter(filter);
        }
        return (SecurityPrincipal) h;
    }

    public User fetchCurrentUser(Connection con, PropertyFilter filter) {
        EngineObjectImpl h = handle(findPrincipal(currentUserName(), "User"), false);
        h.applyFilter(filter);
        return (User) h;
    }

    public Realm fetchRealm(Connection con, PropertyFilter filter) {
        EngineObjectImpl h = handle(realmRecord, false);
        h.applyFilter(filter);
        return (Realm) h;
    }

    public RealmSet fetchRealms(Connection con, PropertyFilter filter) {
        List l = new ArrayList();
        l.add(fetchRealm(con, filter));
        return new EngineSetImpl(l, 0);
    }

    /** The users or groups whose short or display name matches the pattern, sorted as asked. */
    Object findPrincipals(String kind, String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute,
            PrincipalSearchSortType sort, Integer pageSize) {
        final String attr = attribute == PrincipalSearchAttribute.DISPLAY_NAME ? "DisplayName" : "ShortName";
        String p = pattern == null ? "" : pattern.toLowerCase();
        List found = new ArrayList();
        for (Iterator it = domainStore.all(kind).iterator(); it.hasNext(); ) {
            ObjectRecord r = (ObjectRecord) it.next();
            String v = ((String) r.values.get(attr)).toLowerCase();
            boolean match;
            if (type == PrincipalSearchType.PREFIX_MATCH) {
                match = v.startsWith(p);
            } else if (type == PrincipalSearchType.SUFFIX_MATCH) {
                match = v.endsWith(p);
            } else if (type == PrincipalSearchType.EXACT) {
                match = v.equals(p);
            } else if (type == PrincipalSearchType.CONTAINS || type == PrincipalSearchType.CUSTOM) {
                match = p.length() == 0 || p.equals("*") || v.indexOf(p.replace("*", "")) >= 0;
            } else {
                match = true;
            }
            if (match) {
                found.add(r);
            }
        }
        final int direction = sort == PrincipalSearchSortType.DESCENDING ? -1 : 1;
        if (sort != null && sort != PrincipalSearchSortType.NONE) {
            Collections.sort(found, new Comparator() {
                public int compare(Object a, Object b) {
                    return direction * ((String) ((ObjectRecord) a).values.get(attr)).compareToIgnoreCase((String) ((ObjectRecord) b).values.get(attr));
                }
            });
        }
        List handles = new ArrayList();
        for (int i = 0; i < found.size(); i++) {
            handles.add(handle((ObjectRecord) found.get(i), true));
        }
        return new EngineSetImpl(handles, pageSize == null ? 0 : pageSize.intValue());
    }

    // ------------------------------------------------------------------ access

    /** The rights the user has on the object: the owner has all, others what the permissions grant. */
    public int rights(ObjectRecord r, String user) {
        List perms = (List) r.values.get("Permissions");
        if (perms == null) {
            // Objects without permissions (the object stores among them) are open to everyone.
            return r.is("ObjectStore") ? FULL_CONTROL | RIGHT_CONNECT : FULL_CONTROL;
        }
        int allow = user.equalsIgnoreCase((String) r.values.get("Owner")) ? FULL_CONTROL : 0;
        int deny = 0;
        List groups = groupsOf(user);
        for (int i = 0; i < perms.size(); i++) {
            ObjectRecord p = (ObjectRecord) perms.get(i);
            String grantee = (String) p.values.get("GranteeName");
            if (grantee == null) {
                continue;
            }
            ObjectRecord u = findPrincipal(user, "User");
            boolean applies = grantee.equalsIgnoreCase(user) || grantee.equalsIgnoreCase("#AUTHENTICATED-USERS")
                    || (u != null && grantee.equalsIgnoreCase((String) u.values.get("DistinguishedName")));
            for (int g = 0; !applies && g < groups.size(); g++) {
                ObjectRecord gr = findPrincipal((String) groups.get(g), "Group");
                applies = grantee.equalsIgnoreCase((String) groups.get(g))
                        || (gr != null && grantee.equalsIgnoreCase((String) gr.values.get("DistinguishedName")));
            }
            if (applies) {
                Integer mask = (Integer) p.values.get("AccessMask");
                Integer type = (Integer) p.values.get("AccessType");
                if (type != null && type.intValue() == 2) {
                    deny |= mask == null ? 0 : mask.intValue();
                } else {
                    allow |= mask == null ? 0 : mask.intValue();
                }
            }
        }
        return allow & ~deny;
    }

    boolean hasRights(ObjectRecord r, String user, int mask) {
        return (rights(r, user) & mask) != 0;
    }

    /** Throws E_ACCESS_DENIED when the signed-in user has none of the rights in the mask. */
    void check(ObjectRecord r, int mask, String what) {
        String user = currentUserName();
        if (!hasRights(r, user, mask)) {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, new Object[] { user, what, r.getId() });
        }
    }

    private ObjectRecord permission(StoreData store, String grantee, int mask, int source) {
        ObjectRecord p = new ObjectRecord(store, "AccessPermission", null);
        p.values.put("GranteeName", grantee);
        p.values.put("AccessMask", Integer.valueOf(mask));
        p.values.put("AccessType", Integer.valueOf(1));
        p.values.put("InheritableDepth", Integer.valueOf(0));
        p.values.put("PermissionSource", Integer.valueOf(source));
        return p;
    }

    /** The permissions a new object gets: its creator has full control, the groups may read (and file, in folders). */
    List defaultPermissions(StoreData store, ObjectRecord object) {
        List perms = new ArrayList();
        String creator = object == null ? "#CREATOR-OWNER" : (String) object.values.get("Creator");
        perms.add(permission(store, creator, FULL_CONTROL, 1));
        boolean folder = object != null && object.is("Folder");
        for (int g = 0; g < groupNames.size(); g++) {
            perms.add(permission(store, (String) groupNames.get(g), folder ? LEVEL_FOLDER_MEMBER : LEVEL_VIEW, 1));
        }
        return perms;
    }

    // ------------------------------------------------------------------ scopes and client objects

    public Connection getConnection(String uri) {
        return new ConnectionImpl(uri);
    }

    public Domain getDomain(Connection con, String name, PropertyFilter filter, boolean fetch) {
        if (name != null && !name.equalsIgnoreCase(domainName)) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { name });
        }
        EngineObjectImpl h = handle(domainRecord, false);
        if (fetch) {
            h.applyFilter(filter);
        }
        return (Domain) h;
    }

    public ObjectStore getObjectStore(Domain domain, String nameOrId, PropertyFilter filter, boolean fetch) {
        EngineObjectImpl h = reference(domainStore, "ObjectStore", nameOrId, "ObjectStore");
        if (fetch) {
            h.fetch();
            h.applyFilter(filter);
        }
        return (ObjectStore) h;
    }

    /** The contents of an object store (or of the domain) given its ObjectStore (or Domain) object. */
    StoreData storeOf(ObjectRecord scope) {
        StoreData data = (StoreData) stores.get(scope);
        return data != null ? data : domainStore;
    }

    private StoreData storeOf(Object scope) {
        EngineObjectImpl h = (EngineObjectImpl) scope;
        h.resolve();
        return storeOf(h.rec);
    }

    /** A client-side object for a stored object; expanded makes all its properties present. */
    public EngineObjectImpl handle(ObjectRecord r, boolean expanded) {
        EngineObjectImpl h = null;
        if (r instanceof ClassRecord) {
            h = new ClassDescriptionImpl();
        }
        for (ClassRecord c = r.getClassRecord(); h == null && c != null; c = c.getSuperclass()) {
            h = newImpl(c.getSymbolicName());
        }
        if (h == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, new Object[] { r.className });
        }
        h.rec = r;
        h.dependent = !r.registered;
        h.fetchedAll = expanded;
        return h;
    }

    private static EngineObjectImpl newImpl(String className) {
        String[] names = {"Document", "StoredSearch", "PublishTemplate", "WorkflowDefinition", "Folder", "CustomObject", "PublishRequest",
            "PublishStyleTemplate", "Annotation", "ReferentialContainmentRelationship", "DynamicReferentialContainmentRelationship", "Link",
            "ComponentRelationship", "VersionSeries", "Subscription", "InstanceWorkflowSubscription", "ClassWorkflowSubscription", "Event",
            "CustomEvent", "EventAction", "DocumentClassificationAction", "DocumentLifecyclePolicy", "ChoiceList", "SecurityPolicy",
            "Domain", "ObjectStore", "User", "Group", "Realm", "AddOn", "PEConnectionPoint", "MarkingSet", "PropertyDescription",
            "PropertyDescriptionBinary", "PropertyDescriptionDateTime", "PropertyDescriptionFloat64", "PropertyDescriptionInteger32",
            "PropertyDescriptionObject", "PropertyDescriptionString", "AccessPermission", "ContentTransfer", "ContentReference", "Choice",
            "DocumentState", "SubscribedEvent", "AuditDefinition", "SecurityTemplate", "ApplicationSecurityTemplate",
            "VersioningSecurityTemplate", "PermissionDescription", "Marking", "ActiveMarking"};
        int i = java.util.Arrays.asList(names).indexOf(className);
        switch (i) {
            case 0: return new DocumentImpl();
            case 1: return new StoredSearchImpl();
            case 2: return new PublishTemplateImpl();
            case 3: return new WorkflowDefinitionImpl();
            case 4: return new FolderImpl();
            case 5: return new CustomObjectImpl();
            case 6: return new PublishRequestImpl();
            case 7: return new PublishStyleTemplateImpl();
            case 8: return new AnnotationImpl();
            case 9: return new ReferentialContainmentRelationshipImpl();
            case 10: return new DynamicReferentialContainmentRelationshipImpl();
            case 11: return new LinkImpl();
            case 12: return new ComponentRelationshipImpl();
            case 13: return new VersionSeriesImpl();
            case 14: return new SubscriptionImpl();
            case 15: return new InstanceWorkflowSubscriptionImpl();
            case 16: return new ClassWorkflowSubscriptionImpl();
            case 17: return new EventImpl();
            case 18: return new CustomEventImpl();
            case 19: return new EventActionImpl();
            case 20: return new DocumentClassificationActionImpl();
            case 21: return new DocumentLifecyclePolicyImpl();
            case 22: return new ChoiceListImpl();
            case 23: return new SecurityPolicyImpl();
            case 24: return new DomainImpl();
            case 25: return new ObjectStoreImpl();
            case 26: return new UserImpl();
            case 27: return new GroupImpl();
            case 28: return new RealmImpl();
            case 29: return new AddOnImpl();
            case 30: return new PEConnectionPointImpl();
            case 31: return new MarkingSetImpl();
            case 32: return new PropertyDescriptionImpl();
            case 33: return new PropertyDescriptionBinaryImpl();
            case 34: return new PropertyDescriptionDateTimeImpl();
            case 35: return new PropertyDescriptionFloat64Impl();
            case 36: return new PropertyDescriptionInteger32Impl();
            case 37: return new PropertyDescriptionObjectImpl();
            case 38: return new PropertyDescriptionStringImpl();
            case 39: return new AccessPermissionImpl();
            case 40: return new ContentTransferImpl();
            case 41: return new ContentReferenceImpl();
            case 42: return new ChoiceImpl();
            case 43: return new DocumentStateImpl();
            case 44: return new SubscribedEventImpl();
            case 45: return new AuditDefinitionImpl();
            case 46: return new SecurityTemplateImpl();
            case 47: return new ApplicationSecurityTemplateImpl();
            case 48: return new VersioningSecurityTemplateImpl();
            case 49: return new PermissionDescriptionImpl();
            case 50: return new MarkingImpl();
            case 51: return new ActiveMarkingImpl();
            default: return null;
        }
    }

    /** A client-side object for a class as a class definition. */
    private EngineObjectImpl classDefinition(ClassRecord c) {
        EngineObjectImpl h = c.isSubclassOf("Event") ? new EventClassDefinitionImpl()
                : c.isSubclassOf("Containable") ? new SubscribableClassDefinitionImpl() : new ClassDefinitionImpl();
        h.rec = c;
        return h;
    }

    /** An object that was asked for but is not stored (yet); fetching it throws E_OBJECT_NOT_FOUND. */
    private EngineObjectImpl placeholder(StoreData store, String className, String identity) {
        ClassRecord c = store.classFor(className);
        if (c != null && !Boolean.TRUE.equals(c.values.get("AllowsInstances"))) {
            // A class without instances of its own (Containable) has no object to stand for one that is missing.
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { identity });
        }
        ObjectRecord r = new ObjectRecord(store, c == null ? className : c.getSymbolicName(), Id.isId(identity) ? new Id(identity) : null);
        r.registered = true;
        EngineObjectImpl h = handle(r, false);
        h.placeholder = true;
        h.identity = identity;
        h.askedClass = r.className;
        return h;
    }

    /** A client-side object for the object with the id, path or name; not fetched. */
    EngineObjectImpl reference(StoreData store, String className, String identity, String base) {
        String cls = className != null ? className : base;
        ObjectRecord r = store.resolveRecord(identity);
        if (r == null && identity != null && cls != null) {
            for (Iterator it = store.all(cls).iterator(); it.hasNext() && r == null; ) {
                ObjectRecord candidate = (ObjectRecord) it.next();
                if (matchesName(candidate, identity) || identity.equalsIgnoreCase((String) candidate.get("Name"))
                        || identity.equalsIgnoreCase((String) candidate.values.get("SymbolicName"))) {
                    r = candidate;
                }
            }
        }
        if (r instanceof ClassRecord && cls != null && cls.endsWith("ClassDefinition")) {
            return classDefinition((ClassRecord) r);
        }
        if (r != null && (cls == null || r.isOfClass(cls, true) || (r instanceof ClassRecord && cls.toLowerCase().startsWith("class")))) {
            return handle(r, false);
        }
        return placeholder(store, cls, identity);
    }

    public EngineObjectImpl getObject(InstantiatingScope scope, String className, String identity, String base, PropertyFilter filter, boolean fetch) {
        EngineObjectImpl h = reference(storeOf(scope), className, identity, base);
        if (fetch) {
            h.fetch();
            h.applyFilter(filter);
        }
        return h;
    }

    /** A new object of the class (a subclass of base) in the object store or domain; it is stored when saved. */
    public IndependentlyPersistableObject create(InstantiatingScope scope, String className, Id id, String base) {
        StoreData store = storeOf(scope);
        ClassRecord c = store.classFor(className == null ? base : className);
        if (c == null || !c.isSubclassOf(base)) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, new Object[] { className });
        }
        ObjectRecord r = new ObjectRecord(store, c.getSymbolicName(), id != null ? id : Id.createId());
        r.values.put("Id", r.getId());
        EngineObjectImpl h = handle(r, false);
        h.dependent = false;
        h.isNew = true;
        h.explicit.add("Id");
        return (IndependentlyPersistableObject) h;
    }

    /** A new dependent object (a permission, content element, ...), to be put in a list of an object. */
    public EngineObject createDependent(String className) {
        ObjectRecord r = new ObjectRecord(domainStore, className, domainStore.classFor(className).findProperty("Id") != null ? Id.createId() : null);
        if (r.getId() != null) {
            r.values.put("Id", r.getId());
        }
        if (className.equals("AccessPermission")) {
            r.values.put("AccessType", Integer.valueOf(1));
            r.values.put("InheritableDepth", Integer.valueOf(0));
            r.values.put("PermissionSource", Integer.valueOf(0));
        }
        return handle(r, true);
    }

    public com.fentanix.api.admin.ClassDefinition getClassDefinition(ObjectStore os, String id, PropertyFilter filter, boolean fetch) {
        ClassRecord c = storeOf(os).classFor(id);
        if (c == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { id });
        }
        EngineObjectImpl h = classDefinition(c);
        if (fetch) {
            h.applyFilter(filter);
        }
        return (com.fentanix.api.admin.ClassDefinition) h;
    }

    public ClassDescription getClassDescription(com.fentanix.api.core.Scope scope, String nameOrId, PropertyFilter filter, boolean fetch) {
        ClassRecord c = storeOf(scope).classFor(nameOrId);
        if (c == null) {
            c = domainStore.classFor(nameOrId);
        }
        if (c == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, new Object[] { nameOrId });
        }
        EngineObjectImpl h = handle(c, false);
        if (fetch) {
            h.applyFilter(filter);
        }
        return (ClassDescription) h;
    }

    public MetadataCache getMetadataCache() {
        return metadataCache;
    }

    public void setFilingOptions(ReferentialContainmentRelationship rcr, AutoUniqueName autoUniqueName, DefineSecurityParentage parentage) {
        ((EngineObjectImpl) rcr).actions.add(new Action("filingOptions", autoUniqueName, parentage));
    }

    /** The object-store and domain properties worked out from their contents. */
    Object scopeProperty(ObjectRecord r, String name) {
        if (r == domainRecord) {
            if (name.equals("objectstores")) {
                return new ArrayList(stores.keySet());
            }
            String[] sets = {"addons", "AddOn", "peconnectionpoints", "PEConnectionPoint", "markingsets", "MarkingSet"};
            for (int i = 0; i < sets.length; i += 2) {
                if (name.equals(sets[i])) {
                    return domainStore.all(sets[i + 1]);
                }
            }
            return null;
        }
        StoreData data = storeOf(r);
        if (name.equals("rootfolder")) {
            return data.getRootFolder();
        }
        if (name.equals("topfolders")) {
            return data.select("Folder", "Parent", data.getRootFolder());
        }
        if (name.equals("classdescriptions")) {
            return data.getClasses();
        }
        if (name.equals("domain")) {
            return domainRecord;
        }
        String[] sets = {"choicelists", "ChoiceList", "securitypolicies", "SecurityPolicy", "eventactions", "EventAction",
            "documentclassificationactions", "DocumentClassificationAction", "workflowdefinitions", "WorkflowDefinition"};
        for (int i = 0; i < sets.length; i += 2) {
            if (name.equals(sets[i])) {
                return data.all(sets[i + 1]);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ values

    /** A stored value in API form, for a property with the description pd (or null). */
    public Object toApi(Object v, ObjectRecord pd, boolean expanded) {
        int cardinality = pd == null ? -1 : ((Integer) pd.values.get("Cardinality")).intValue();
        String required = pd == null ? null : (String) pd.values.get("RequiredClass");
        if (v == null) {
            return cardinality == 1 ? new EngineSetImpl(new ArrayList(), 0) : cardinality == 2 ? new EngineListImpl() : null;
        }
        if (v instanceof String && pd != null && "RequiredClass".equalsIgnoreCase((String) pd.values.get("SymbolicName"))) {
            v = pd.store.classFor((String) v);
        }
        if (v instanceof ClassRecord && required != null && (required.endsWith("ClassDefinition") || required.equals("Subscribable"))) {
            return classDefinition((ClassRecord) v);
        }
        if (v instanceof ObjectRecord) {
            ObjectRecord r = (ObjectRecord) v;
            return handle(r.registered ? r : r.copy(r.getId()), expanded);
        }
        if (v instanceof List) {
            List in = (List) v;
            if (cardinality == 1) {
                List handles = new ArrayList();
                String user = currentUserName();
                for (int i = 0; i < in.size(); i++) {
                    ObjectRecord r = (ObjectRecord) in.get(i);
                    // a filing shows only an object the user may read
                    Object head = r.is("ReferentialContainmentRelationship") ? r.get("Head") : null;
                    if (!r.deleted && hasRights(r, user, RIGHT_READ) && !(head instanceof ObjectRecord && !hasRights((ObjectRecord) head, user, RIGHT_READ))) {
                        handles.add(handle(r, true));
                    }
                }
                return new EngineSetImpl(handles, 0);
            }
            EngineListImpl out = new EngineListImpl();
            for (int i = 0; i < in.size(); i++) {
                Object o = in.get(i);
                out.add(o instanceof ObjectRecord ? handle(((ObjectRecord) o).registered ? (ObjectRecord) o : ((ObjectRecord) o).copy(((ObjectRecord) o).getId()), true) : o);
            }
            return out;
        }
        return v;
    }

    /** An API value in stored form. */
    public Object toInternal(Object v) {
        if (v instanceof EngineObjectImpl) {
            return ((EngineObjectImpl) v).rec;
        }
        if (v instanceof List) {
            List out = new ArrayList();
            for (Iterator it = ((List) v).iterator(); it.hasNext(); ) {
                out.add(toInternal(it.next()));
            }
            return out;
        }
        return v;
    }

    static byte[] readAll(InputStream in) {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { e.toString() });
        }
    }

    static boolean lockActive(ObjectRecord r, Date now) {
        if (r.values.get("LockToken") == null) {
            return false;
        }
        Integer timeout = (Integer) r.values.get("LockTimeout");
        Date locked = (Date) r.values.get("DateLocked");
        return timeout == null || timeout.intValue() < 0 || locked == null || locked.getTime() + timeout.intValue() * 1000L > now.getTime();
    }

    // ------------------------------------------------------------------ saving

    /** Stores a new object, or the changes and pending actions of an existing one. */
    synchronized void save(EngineObjectImpl h) {
        String user = currentUserName();
        if (!h.isNew) {
            h.resolve();
        }
        ObjectRecord r = h.rec;
        Date now = new Date();
        Map changes = new LinkedHashMap();
        for (Iterator it = h.pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            if (!h.isSettable(name) || e.getValue() instanceof EngineSetImpl) {
                continue;
            }
            Object internal = toInternal(e.getValue());
            if (!h.isNew && sameValue(r.values.get(name), internal)) {
                continue;
            }
            changes.put(name, internal);
        }
        if (!h.isNew && !changes.isEmpty()) {
            check(r, RIGHT_WRITE, "change");
            checkNotLockedByOther(r, user, now);
        }
        r.values.putAll(changes);
        if (changes.containsKey("ContentElements")) {
            numberContentElements(r);
        }
        if (h.isNew) {
            createRecord(h, r, user, now);
        } else if (!changes.isEmpty()) {
            r.values.put("LastModifier", user);
            r.values.put("DateLastModified", now);
        }
        if (!h.isNew && changes.containsKey("SecurityPolicy")) {
            // a policy assigned to an object applies its template for the object's state
            applySecurityTemplate(r, null);
        }
        List actions = new ArrayList(h.actions);
        h.actions.clear();
        for (int i = 0; i < actions.size(); i++) {
            perform(h, r, actions.get(i), user, now);
        }
        if (h.isNew && r.is("PublishRequest")) {
            Publisher.process(this, r);
        }
        if (h.isNew && r.is("Containable")) {
            recordEvent("CreationEvent", r, null, user, now);
        } else if (h.isNew && r.is("ReferentialContainmentRelationship")) {
            recordEvent("FileEvent", (ObjectRecord) r.values.get("Tail"), r, user, now);
        } else if (!changes.isEmpty() && r.is("Containable")) {
            recordEvent("UpdateEvent", r, new ArrayList(changes.keySet()), user, now);
        }
        h.pending.clear();
        h.isNew = false;
        h.dependent = false;
        h.explicit.addAll(changes.keySet());
    }

    /**
     * Records an event an object went through, with a copy of the object as it is now: the
     * modified property names of an UpdateEvent, the filing of a FileEvent (its source the folder).
     */
    private void recordEvent(String eventClass, ObjectRecord source, Object detail, String user, Date now) {
        ObjectRecord e = new ObjectRecord(source.store, eventClass, Id.createId());
        e.values.put("Id", e.getId());
        e.values.put("Name", ClassRecord.displayName(eventClass));
        e.values.put("Creator", user);
        e.values.put("DateCreated", now);
        e.values.put("LastModifier", user);
        e.values.put("DateLastModified", now);
        e.values.put("EventStatus", Integer.valueOf(0));
        e.values.put("SourceObject", source.copy(source.getId()));
        e.values.put("SourceObjectId", source.getId());
        e.values.put("SourceClassId", source.getClassRecord().getId());
        e.values.put(eventClass.equals("FileEvent") ? "ContainmentRelationship" : "ModifiedProperties", detail);
        source.store.register(e);
        launchSubscribedWorkflows(eventClass, source, user);
    }

    /**
     * Launches, as the user, the workflow of each enabled workflow subscription on the object
     * (or on its class, or a superclass when subclasses are included) that subscribes to the
     * event, with the subscription's property map ("field=property") giving the launch values.
     */
    private void launchSubscribedWorkflows(String eventClass, ObjectRecord source, String user) {
        for (Iterator it = source.store.all("Subscription").iterator(); it.hasNext(); ) {
            ObjectRecord s = (ObjectRecord) it.next();
            Object target = s.values.get("SubscriptionTarget");
            boolean matches = target instanceof ClassRecord
                ? source.isOfClass(((ClassRecord) target).getId().toString(), Boolean.TRUE.equals(s.values.get("IncludeSubclassesRequested")))
                : target == source || target != null && target == source.values.get("VersionSeries");
            ObjectRecord definition = (ObjectRecord) s.values.get("WorkflowDefinition");
            if (!matches || s.deleted || Boolean.FALSE.equals(s.values.get("IsEnabled")) || definition == null || !subscribesTo(s, eventClass)) {
                continue;
            }
            try {
                VWSession session = new VWSession();
                Subject subject = new Subject();
                subject.getPrincipals().add(new RepositoryPrincipal(user));
                Subject.doAs(subject, (PrivilegedExceptionAction) () -> { session.logon(connectionPoint(s.values.get("IsolatedRegionNumber"))); return null; });
                VWStepElement launch = session.createWorkflow((String) definition.values.get("VWVersion"));
                List map = (List) s.values.get("PropertyMap");
                for (int i = 0; map != null && i < map.size(); i++) {
                    String[] pair = ((String) map.get(i)).split("=", 2);
                    launch.setParameterValue(pair[0], source.get(pair[1]), false);
                }
                launch.doDispatch();
            } catch (Exception ex) {
                // as a repository's event action, a failed launch does not undo the event
                ex.printStackTrace();
            }
        }
    }

    private static boolean subscribesTo(ObjectRecord subscription, String eventClass) {
        List events = (List) subscription.values.get("SubscribedEvents");
        for (int i = 0; events != null && i < events.size(); i++) {
            Object c = ((ObjectRecord) events.get(i)).values.get("EventClass");
            if (c instanceof ClassRecord && ((ClassRecord) c).getSymbolicName().equalsIgnoreCase(eventClass)) {
                return true;
            }
        }
        return false;
    }

    /** The workflow engine's connection point of the isolated region (workflow-engine.properties). */
    private static String connectionPoint(Object region) {
        ConnectionPoint[] points = ConnectionPoints.GetConnectionPoints(null, null, null);
        for (int i = 0; i < points.length; i++) {
            if (String.valueOf(region).equals(String.valueOf(points[i].IsolatedRegionNumber))) {
                return points[i].Name;
            }
        }
        return points.length == 0 ? null : points[0].Name;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof List && b instanceof List) {
            List x = (List) a;
            List y = (List) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (x.get(i) instanceof ObjectRecord && !((ObjectRecord) x.get(i)).registered) {
                    return false;
                }
                if (!sameValue(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    private void checkNotLockedByOther(ObjectRecord r, String user, Date now) {
        if (lockActive(r, now) && !user.equalsIgnoreCase((String) r.values.get("LockUser"))) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_LOCKED, new Object[] { r.getId(), r.values.get("LockOwner") });
        }
    }

    private static void numberContentElements(ObjectRecord r) {
        List elements = (List) r.values.get("ContentElements");
        for (int i = 0; elements != null && i < elements.size(); i++) {
            ((ObjectRecord) elements.get(i)).values.put("ElementSequenceNumber", Integer.valueOf(i));
            // content sent without a type is stored as of the unknown type
            ((ObjectRecord) elements.get(i)).values.putIfAbsent("ContentType", "application/octet-stream");
        }
        if (r.values.get("MimeType") == null && elements != null && !elements.isEmpty()) {
            r.values.put("MimeType", ((ObjectRecord) elements.get(0)).values.get("ContentType"));
        }
    }

    /** Sets up and registers a new object. */
    private void createRecord(EngineObjectImpl h, ObjectRecord r, String user, Date now) {
        StoreData store = r.store;
        if (!Boolean.TRUE.equals(r.getClassRecord().values.get("AllowsInstances"))) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, new Object[] { r.className });
        }
        r.getClassRecord().applyDefaults(r);
        r.values.put("Creator", user);
        r.values.put("DateCreated", now);
        r.values.put("LastModifier", user);
        r.values.put("DateLastModified", now);
        if (r.getClassRecord().findProperty("Owner") != null && r.values.get("Owner") == null) {
            r.values.put("Owner", user);
        }
        if (r.getClassRecord().findProperty("Permissions") != null && r.values.get("Permissions") == null) {
            r.values.put("Permissions", defaultPermissions(store, r));
        }
        if (r.is("Document")) {
            ObjectRecord series = new ObjectRecord(store, "VersionSeries", Id.createId());
            series.values.put("Id", series.getId());
            store.register(series);
            r.values.put("VersionSeries", series);
            r.values.put("MajorVersionNumber", Integer.valueOf(0));
            r.values.put("MinorVersionNumber", Integer.valueOf(0));
            r.values.put("VersionStatus", Integer.valueOf(3));
            numberContentElements(r);
        } else if (r.is("Folder")) {
            ObjectRecord parent = (ObjectRecord) r.values.get("Parent");
            String name = (String) r.values.get("FolderName");
            if (parent == null || name == null || name.length() == 0) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "Parent/FolderName", name });
            }
            check(parent, RIGHT_LINK, "add a subfolder to");
            checkUniqueSubfolder(parent, name, r);
        } else if (r.is("ReferentialContainmentRelationship")) {
            fileRecord(h, r);
        } else if (r.is("Link") && (r.values.get("Head") == null || r.values.get("Tail") == null)) {
            // a link is stored only with both its ends
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "Head/Tail", null });
        } else if (r.is("ComponentRelationship")) {
            String[] names = {"ComponentSortOrder", "ComponentCascadeDelete", "ComponentPreventDelete", "ComponentRelationshipType"};
            for (int i = 0; i < names.length; i++) {
                if (r.values.get(names[i]) == null) {
                    r.values.put(names[i], Integer.valueOf(0));
                }
            }
            if (r.values.get("VersionBindType") == null) {
                r.values.put("VersionBindType", Integer.valueOf(2));
            }
            if (r.values.get("CopyToReservation") == null) {
                r.values.put("CopyToReservation", Boolean.TRUE);
            }
        }
        store.register(r);
    }

    private static void checkUniqueSubfolder(ObjectRecord parent, String name, ObjectRecord self) {
        for (Iterator it = parent.store.select("Folder", "Parent", parent).iterator(); it.hasNext(); ) {
            ObjectRecord f = (ObjectRecord) it.next();
            if (f != self && name.equalsIgnoreCase((String) f.values.get("FolderName"))) {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, new Object[] { name, parent.get("PathName") });
            }
        }
    }

    /** Checks and completes a new filing: containment name (made unique when asked) and link right. */
    private void fileRecord(EngineObjectImpl h, ObjectRecord r) {
        ObjectRecord head = (ObjectRecord) r.values.get("Head");
        ObjectRecord tail = (ObjectRecord) r.values.get("Tail");
        if (head == null || tail == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "Head/Tail", null });
        }
        check(tail, RIGHT_LINK, "file in");
        boolean autoUnique = false;
        for (int i = 0; i < h.actions.size(); i++) {
            Object a = h.actions.get(i);
            if (a instanceof Action && ((Action) a).kind.equals("filingOptions")) {
                autoUnique = ((Action) a).arg1 == AutoUniqueName.AUTO_UNIQUE;
            }
        }
        String name = (String) r.values.get("ContainmentName");
        if (name == null) {
            name = (String) head.get("Name");
        }
        String base = name;
        for (int n = 1; containmentNameTaken(tail, name, r); n++) {
            if (!autoUnique) {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, new Object[] { name, tail.get("PathName") });
            }
            name = base + " (" + n + ")";
        }
        r.values.put("ContainmentName", name);
    }

    private static boolean containmentNameTaken(ObjectRecord folder, String name, ObjectRecord self) {
        for (Iterator it = folder.store.select("ReferentialContainmentRelationship", "Tail", folder).iterator(); it.hasNext(); ) {
            ObjectRecord rcr = (ObjectRecord) it.next();
            if (rcr != self && name != null && name.equalsIgnoreCase((String) rcr.values.get("ContainmentName"))) {
                return true;
            }
        }
        return false;
    }

    /** Carries out one pending action on a saved object. */
    private void perform(EngineObjectImpl h, ObjectRecord r, Object action, String user, Date now) {
        if (action instanceof Delete) {
            deleteRecord(r, user, true);
            return;
        }
        if (action instanceof ChangeClass) {
            ClassRecord c = r.store.classFor(((ChangeClass) action).getNewClass());
            ClassRecord old = r.getClassRecord();
            ClassRecord base = old;
            while (base.getSuperclass() != null && base.getSuperclass().getSuperclass() != null) {
                base = base.getSuperclass();
            }
            if (c == null || !c.isSubclassOf(base.getSymbolicName())) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, new Object[] { ((ChangeClass) action).getNewClass() });
            }
            check(r, RIGHT_WRITE, "change the class of");
            r.className = c.getSymbolicName();
            return;
        }
        if (!(action instanceof Action)) {
            return;
        }
        Action a = (Action) action;
        String kind = a.kind;
        if (kind.equals("filingOptions")) {
            return;
        }
        if (kind.equals("checkout")) {
            checkout(r, (Id) a.arg1, user, now);
        } else if (kind.equals("checkin")) {
            checkin(r, a.arg1 == CheckinType.MINOR_VERSION, user, now);
            recordEvent("CheckinEvent", r, null, user, now);
        } else if (kind.equals("promote") || kind.equals("demote")) {
            changeVersionStatus(r, kind.equals("promote"), user, now);
        } else if (kind.equals("lock")) {
            checkNotLockedByOther(r, user, now);
            check(r, RIGHT_WRITE, "lock");
            r.values.put("LockToken", Id.createId());
            r.values.put("LockOwner", a.arg2);
            r.values.put("LockUser", user);
            r.values.put("LockTimeout", a.arg1);
            r.values.put("DateLocked", now);
        } else if (kind.equals("unlock")) {
            checkNotLockedByOther(r, user, now);
            r.values.remove("LockToken");
            r.values.remove("LockOwner");
            r.values.remove("LockUser");
            r.values.remove("LockTimeout");
            r.values.remove("DateLocked");
        } else if (kind.equals("updateLock")) {
            checkNotLockedByOther(r, user, now);
            if (r.values.get("LockToken") == null) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "LockToken", null });
            }
            r.values.put("LockTimeout", a.arg1 == null ? null : Integer.valueOf(((Long) a.arg1).intValue()));
            r.values.put("DateLocked", now);
        } else if (kind.equals("applySecurityTemplate")) {
            applySecurityTemplate(r, (Id) a.arg1);
        } else if (kind.equals("raiseEvent")) {
            EngineObjectImpl event = (EngineObjectImpl) a.arg1;
            event.getProperties().putValue("SourceObject", h);
            save(event);
        } else if (kind.equals("changeState")) {
            changeState(r, (LifecycleChangeFlags) a.arg1);
        } else if (kind.equals("takeOwnership")) {
            r.values.put("Owner", user);
        } else if (kind.equals("move")) {
            ObjectRecord parent = ((EngineObjectImpl) a.arg1).rec;
            for (ObjectRecord p = parent; p != null; p = (ObjectRecord) p.get("Parent")) {
                if (p == r) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "Parent", p.get("PathName") });
                }
            }
            check(parent, RIGHT_LINK, "move a folder into");
            checkUniqueSubfolder(parent, (String) r.values.get("FolderName"), r);
            r.values.put("Parent", parent);
        }
    }

    /** Makes a reservation: a new in-process copy of the current version. */
    private void checkout(ObjectRecord r, Id reservationId, String user, Date now) {
        if (!Boolean.TRUE.equals(r.get("IsCurrentVersion"))) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "IsCurrentVersion", Boolean.FALSE });
        }
        if (Boolean.TRUE.equals(r.get("IsReserved"))) {
            throw new EngineRuntimeException(ExceptionCode.E_RESERVATION_EXISTS, new Object[] { r.getId() });
        }
        check(r, RIGHT_MAJOR_VERSION | RIGHT_MINOR_VERSION, "check out");
        checkNotLockedByOther(r, user, now);
        ObjectRecord res = r.copy(reservationId != null ? reservationId : Id.createId());
        String[] cleared = {"LockToken", "LockOwner", "LockUser", "LockTimeout", "DateLocked", "DateCheckedIn"};
        for (int i = 0; i < cleared.length; i++) {
            res.values.remove(cleared[i]);
        }
        res.values.put("VersionStatus", Integer.valueOf(3));
        res.values.put("Creator", user);
        res.values.put("Owner", user);
        res.values.put("LastModifier", user);
        res.values.put("DateCreated", now);
        res.values.put("DateLastModified", now);
        r.store.register(res);
    }

    /** Turns a reservation (or a new document) into the next major or minor version. */
    private void checkin(ObjectRecord r, boolean minor, String user, Date now) {
        Integer status = (Integer) r.values.get("VersionStatus");
        if (status == null || status.intValue() != 3) {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_RESERVED, new Object[] { r.getId() });
        }
        check(r, minor ? RIGHT_MINOR_VERSION : RIGHT_MAJOR_VERSION, "check in");
        List versions = r.store.select("Document", "VersionSeries", (ObjectRecord) r.values.get("VersionSeries"));
        ObjectRecord previous = null;
        for (int i = 0; i < versions.size(); i++) {
            ObjectRecord v = (ObjectRecord) versions.get(i);
            if (v != r && (previous == null || ObjectRecord.compareVersions(v, previous) > 0)) {
                previous = v;
            }
        }
        int major = previous == null ? 0 : ((Integer) previous.values.get("MajorVersionNumber")).intValue();
        int minorNumber = previous == null ? 0 : ((Integer) previous.values.get("MinorVersionNumber")).intValue();
        for (int i = 0; i < versions.size(); i++) {
            ObjectRecord v = (ObjectRecord) versions.get(i);
            int s = ((Integer) v.values.get("VersionStatus")).intValue();
            if (v != r && (s == 2 || (!minor && s == 1))) {
                v.values.put("VersionStatus", Integer.valueOf(4));
            }
        }
        r.values.put("MajorVersionNumber", Integer.valueOf(minor ? major : major + 1));
        r.values.put("MinorVersionNumber", Integer.valueOf(minor ? minorNumber + 1 : 0));
        r.values.put("VersionStatus", Integer.valueOf(minor ? 2 : 1));
        r.values.put("DateCheckedIn", now);
        r.values.put("LastModifier", user);
        r.values.put("DateLastModified", now);
    }

    /** Promotes the current in-process version to a major version, or demotes the current major version. */
    private void changeVersionStatus(ObjectRecord r, boolean promote, String user, Date now) {
        int status = ((Integer) r.values.get("VersionStatus")).intValue();
        if (!Boolean.TRUE.equals(r.get("IsCurrentVersion")) || status != (promote ? 2 : 1)) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "VersionStatus", Integer.valueOf(status) });
        }
        check(r, RIGHT_MAJOR_VERSION, promote ? "promote" : "demote");
        List versions = r.store.select("Document", "VersionSeries", (ObjectRecord) r.values.get("VersionSeries"));
        int major = ((Integer) r.values.get("MajorVersionNumber")).intValue();
        if (promote) {
            for (int i = 0; i < versions.size(); i++) {
                ObjectRecord v = (ObjectRecord) versions.get(i);
                if (v != r && ((Integer) v.values.get("VersionStatus")).intValue() == 1) {
                    v.values.put("VersionStatus", Integer.valueOf(4));
                }
            }
            r.values.put("MajorVersionNumber", Integer.valueOf(major + 1));
            r.values.put("MinorVersionNumber", Integer.valueOf(0));
            r.values.put("VersionStatus", Integer.valueOf(1));
        } else {
            int minor = 0;
            for (int i = 0; i < versions.size(); i++) {
                ObjectRecord v = (ObjectRecord) versions.get(i);
                if (v != r && ((Integer) v.values.get("MajorVersionNumber")).intValue() == major - 1) {
                    minor = Math.max(minor, ((Integer) v.values.get("MinorVersionNumber")).intValue());
                }
            }
            r.values.put("MajorVersionNumber", Integer.valueOf(major - 1));
            r.values.put("MinorVersionNumber", Integer.valueOf(minor + 1));
            r.values.put("VersionStatus", Integer.valueOf(2));
        }
        r.values.put("LastModifier", user);
        r.values.put("DateLastModified", now);
    }

    /** Replaces the permissions from the security policy's template for the apply state. */
    private void applySecurityTemplate(ObjectRecord r, Id applyStateId) {
        ObjectRecord policy = (ObjectRecord) r.values.get("SecurityPolicy");
        if (policy == null) {
            return;
        }
        if (applyStateId == null && r.values.get("VersionStatus") != null) {
            applyStateId = VersionStatusId.forStatus(((Integer) r.values.get("VersionStatus")).intValue());
        }
        List templates = (List) policy.values.get("SecurityTemplates");
        for (int i = 0; templates != null && i < templates.size(); i++) {
            ObjectRecord t = (ObjectRecord) templates.get(i);
            if (applyStateId != null && applyStateId.equals(t.values.get("ApplyStateID")) && !Boolean.FALSE.equals(t.values.get("IsEnabled"))) {
                check(r, RIGHT_WRITE_ACL, "change the permissions of");
                List perms = new ArrayList();
                List old = (List) r.values.get("Permissions");
                for (int j = 0; Boolean.TRUE.equals(policy.values.get("PreserveDirectPermissions")) && old != null && j < old.size(); j++) {
                    Integer source = (Integer) ((ObjectRecord) old.get(j)).values.get("PermissionSource");
                    if (source == null || source.intValue() == 0) {
                        perms.add(old.get(j));
                    }
                }
                List templatePerms = (List) t.values.get("TemplatePermissions");
                for (int j = 0; templatePerms != null && j < templatePerms.size(); j++) {
                    ObjectRecord p = ((ObjectRecord) templatePerms.get(j)).copy(null);
                    p.values.put("PermissionSource", Integer.valueOf(2));
                    perms.add(p);
                }
                r.values.put("Permissions", perms);
            }
        }
    }

    /** Moves a document through the states of its lifecycle policy. */
    private void changeState(ObjectRecord r, LifecycleChangeFlags flags) {
        ObjectRecord policy = (ObjectRecord) r.values.get("DocumentLifecyclePolicy");
        List states = policy == null ? null : (List) policy.values.get("DocumentStates");
        if (states == null || states.isEmpty()) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "DocumentLifecyclePolicy", null });
        }
        check(r, RIGHT_CHANGE_STATE, "change the state of");
        int current = 0;
        for (int i = 0; i < states.size(); i++) {
            if (((ObjectRecord) states.get(i)).values.get("StateName").equals(r.values.get("CurrentState"))) {
                current = i;
            }
        }
        int next = current;
        if (flags == LifecycleChangeFlags.PROMOTE) {
            next = current + 1;
        } else if (flags == LifecycleChangeFlags.DEMOTE) {
            if (!Boolean.TRUE.equals(((ObjectRecord) states.get(current)).values.get("CanBeDemoted"))) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "CurrentState", r.values.get("CurrentState") });
            }
            next = current - 1;
        } else if (flags == LifecycleChangeFlags.RESET) {
            next = 0;
        } else {
            r.values.put("IsInExceptionState", Boolean.valueOf(flags == LifecycleChangeFlags.SET_EXCEPTION));
            return;
        }
        if (next < 0 || next >= states.size()) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "CurrentState", r.values.get("CurrentState") });
        }
        r.values.put("CurrentState", ((ObjectRecord) states.get(next)).values.get("StateName"));
    }

    /** Deletes an object with what depends on it: its filings, annotations and component relationships. */
    private void deleteRecord(ObjectRecord r, String user, boolean checkRights) {
        if (r.deleted) {
            return;
        }
        if (checkRights) {
            if (r.is("ReferentialContainmentRelationship")) {
                check((ObjectRecord) r.values.get("Tail"), RIGHT_UNLINK, "unfile from");
            } else {
                check(r, RIGHT_DELETE, "delete");
            }
        }
        StoreData store = r.store;
        if (r.is("VersionSeries")) {
            List versions = store.select("Document", "VersionSeries", r);
            for (int i = 0; i < versions.size(); i++) {
                deleteRecord((ObjectRecord) versions.get(i), user, checkRights);
            }
            store.remove(r);
            return;
        }
        if (r.is("Folder")) {
            if (!store.select("Folder", "Parent", r).isEmpty() || !store.select("ReferentialContainmentRelationship", "Tail", r).isEmpty()) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { "Folder", "not empty: " + r.get("PathName") });
            }
            if (r == store.getRootFolder()) {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, new Object[] { user, "delete", r.getId() });
            }
        }
        if (r.is("Document")) {
            List asParent = store.select("ComponentRelationship", "ParentComponent", r);
            List asChild = store.select("ComponentRelationship", "ChildComponent", r);
            for (int i = 0; i < asParent.size(); i++) {
                int prevent = intValue((ObjectRecord) asParent.get(i), "ComponentPreventDelete");
                if (prevent == 1 || prevent == 3) {
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, new Object[] { r.getId() });
                }
            }
            for (int i = 0; i < asChild.size(); i++) {
                int prevent = intValue((ObjectRecord) asChild.get(i), "ComponentPreventDelete");
                if (prevent == 1 || prevent == 2) {
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, new Object[] { r.getId() });
                }
            }
            store.remove(r);
            for (int i = 0; i < asParent.size(); i++) {
                ObjectRecord cr = (ObjectRecord) asParent.get(i);
                store.remove(cr);
                ObjectRecord child = (ObjectRecord) cr.values.get("ChildComponent");
                if (child != null && intValue(cr, "ComponentCascadeDelete") == 1) {
                    deleteRecord(child, user, false);
                }
            }
            for (int i = 0; i < asChild.size(); i++) {
                store.remove((ObjectRecord) asChild.get(i));
            }
            ObjectRecord series = (ObjectRecord) r.values.get("VersionSeries");
            if (series != null && store.select("Document", "VersionSeries", series).isEmpty()) {
                store.remove(series);
                // Filings of any version of the series go with it.
                List filings = store.all("ReferentialContainmentRelationship");
                for (int i = 0; i < filings.size(); i++) {
                    ObjectRecord head = (ObjectRecord) ((ObjectRecord) filings.get(i)).values.get("Head");
                    if (head != null && head.values.get("VersionSeries") == series) {
                        store.remove((ObjectRecord) filings.get(i));
                    }
                }
            }
        } else {
            store.remove(r);
        }
        // Static filings of the object go with it; dynamic ones follow the series to its released, else current, version.
        List filings = store.select("ReferentialContainmentRelationship", "Head", r);
        for (int i = 0; i < filings.size(); i++) {
            if (!((ObjectRecord) filings.get(i)).is("DynamicReferentialContainmentRelationship")) {
                store.remove((ObjectRecord) filings.get(i));
            }
        }
        removeAll(store.select("Annotation", "AnnotatedObject", r));
    }

    private static void removeAll(List records) {
        for (int i = 0; i < records.size(); i++) {
            ObjectRecord x = (ObjectRecord) records.get(i);
            x.store.remove(x);
        }
    }

    private static int intValue(ObjectRecord r, String name) {
        Integer v = (Integer) r.values.get(name);
        return v == null ? 0 : v.intValue();
    }
}
