// Part of the stand-in for the content repository server's client API: the client-side object for
// a stored object. Reads come from the stored object (or from changes not yet saved); changes and
// pending actions are kept here until save() hands them to the repository.
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.collection.EngineListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertySource;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class EngineObjectImpl implements EngineObject, PropertySource {

    ObjectRecord rec;
    /** The id or path the object was asked for, while it has not been found. */
    String identity;
    /** The class the object was asked as, while it has not been found. */
    String askedClass;
    boolean placeholder;
    boolean isNew;
    boolean dependent;
    boolean fetchedAll;
    final Set explicit = new TreeSet(String.CASE_INSENSITIVE_ORDER);
    final Set implicit = new TreeSet(String.CASE_INSENSITIVE_ORDER);
    final Map pending = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    final List actions = new ArrayList();
    private PropertiesImpl properties;

    Engine engine() {
        return Engine.get();
    }

    public String getClassName() {
        return rec.className;
    }

    /** The superclasses of the object's class, nearest first. */
    public String[] getSuperClasses() {
        List names = new ArrayList();
        ClassRecord c = rec.getClassRecord();
        for (c = c == null ? null : c.getSuperclass(); c != null; c = c.getSuperclass()) {
            names.add(c.getSymbolicName());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public Connection getConnection() {
        return engine().getConnection(null);
    }

    public Properties getProperties() {
        if (properties == null) {
            properties = new PropertiesImpl(this);
        }
        return properties;
    }

    /** The class whose property descriptions describe this object's properties. */
    ClassRecord describingClass() {
        return rec.store.classFor(getClassName());
    }

    ObjectRecord descriptionOf(String name) {
        ClassRecord c = describingClass();
        return c == null ? null : c.findProperty(name);
    }

    // ------------------------------------------------------------------ PropertySource

    public int[] typeOf(String name) {
        ObjectRecord pd = descriptionOf(name);
        if (pd == null) {
            return null;
        }
        return new int[] { ((Integer) pd.values.get("DataType")).intValue(), ((Integer) pd.values.get("Cardinality")).intValue() };
    }

    public boolean isSettable(String name) {
        ObjectRecord pd = descriptionOf(name);
        return pd == null || !((Boolean) pd.values.get("IsReadOnly")).booleanValue();
    }

    public boolean isPresent(String name) {
        if (pending.containsKey(name)) {
            return true;
        }
        if (descriptionOf(name) == null) {
            return false;
        }
        return dependent || fetchedAll || explicit.contains(name) || implicit.contains(name);
    }

    public List presentNames() {
        List names = new ArrayList();
        ClassRecord c = describingClass();
        List pds = c == null ? new ArrayList() : c.getAllProperties();
        for (int i = 0; i < pds.size(); i++) {
            String n = (String) ((ObjectRecord) pds.get(i)).values.get("SymbolicName");
            if (isPresent(n)) {
                names.add(n);
            }
        }
        for (Iterator it = pending.keySet().iterator(); it.hasNext(); ) {
            String n = (String) it.next();
            if (descriptionOf(n) == null) {
                names.add(n);
            }
        }
        return names;
    }

    /** The symbolic name of the property with the name or id. */
    private String symbolicName(String name) {
        ObjectRecord pd = descriptionOf(name);
        return pd == null ? name : (String) pd.values.get("SymbolicName");
    }

    public PropertyState stateOf(String name) {
        name = symbolicName(name);
        if (pending.containsKey(name) || explicit.contains(name) || dependent) {
            return PropertyState.VALUE;
        }
        int[] t = typeOf(name);
        if (t != null && t[0] == 7 && t[1] == 1) {
            return PropertyState.UNEVALUATED;
        }
        if (t != null && t[0] == 7 && t[1] == 0 && !placeholder && rec.get(name) instanceof ObjectRecord
                && ((ObjectRecord) rec.get(name)).registered) {
            return PropertyState.REFERENCE;
        }
        return PropertyState.VALUE;
    }

    public Object readValue(String name) {
        name = symbolicName(name);
        int[] t = typeOf(name);
        // A set of independent objects is evaluated on every read: a value put into it is not kept.
        if (pending.containsKey(name) && !(t != null && t[0] == 7 && t[1] == 1)) {
            return pending.get(name);
        }
        if (placeholder) {
            resolve();
        }
        Object api = engine().toApi(rec.get(name), descriptionOf(name), explicit.contains(name));
        if (api instanceof EngineListImpl && !dependent && isSettable(name) && descriptionOf(name) != null) {
            // The list handed out is the cached one: changes to it are saved with the object.
            pending.put(name, api);
        }
        return api;
    }

    public void writeValue(String name, Object value) {
        if (dependent) {
            rec.values.put(name, engine().toInternal(value));
        } else {
            pending.put(name, value);
        }
    }

    // ------------------------------------------------------------------ independent objects

    /** Finds the stored object a reference stands for; throws E_OBJECT_NOT_FOUND when there is none. */
    void resolve() {
        if (placeholder) {
            ObjectRecord r = rec.store.resolveRecord(identity);
            if (r == null || (askedClass != null && !r.isOfClass(askedClass, true))) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { identity });
            }
            rec = r;
            placeholder = false;
        }
        if (rec.deleted) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { rec.getId() });
        }
    }

    /** Resolves the object and checks that the signed-in user may read it. */
    void fetch() {
        resolve();
        if (!isNew) {
            engine().check(rec, Engine.RIGHT_READ, "read");
        }
    }

    void applyFilter(PropertyFilter filter) {
        if (filter == null) {
            fetchedAll = true;
            return;
        }
        List names = filter.getIncludedNames();
        for (int i = 0; i < names.size(); i++) {
            // a property asked for by its id is present under its symbolic name
            explicit.add(symbolicName((String) names.get(i)));
        }
        List types = filter.getIncludedTypes();
        ClassRecord c = describingClass();
        List pds = c == null ? new ArrayList() : c.getAllProperties();
        for (int i = 0; i < types.size(); i++) {
            FilteredPropertyType fpt = (FilteredPropertyType) types.get(i);
            for (int j = 0; j < pds.size(); j++) {
                ObjectRecord pd = (ObjectRecord) pds.get(j);
                TypeID type = TypeID.getInstanceFromInt(((Integer) pd.values.get("DataType")).intValue());
                Cardinality card = Cardinality.getInstanceFromInt(((Integer) pd.values.get("Cardinality")).intValue());
                if (fpt.matches(type, card)) {
                    implicit.add(pd.values.get("SymbolicName"));
                }
            }
        }
        if (names.isEmpty() && types.isEmpty()) {
            fetchedAll = true;
        }
    }

    public ObjectReference getObjectReference() {
        String os = rec.store == engine().getDomainStore() ? "" : rec.store.getSelf().getId().toString();
        String objectIdentity = placeholder && identity != null ? identity : rec.getId().toString();
        return new ObjectReferenceImpl(placeholder && askedClass != null ? askedClass : getClassName(), objectIdentity, os);
    }

    public ObjectStore getObjectStore() {
        ObjectRecord self = rec.store.getSelf();
        return rec.store == engine().getDomainStore() ? null : (ObjectStore) engine().handle(self, false);
    }

    public void fetchProperties(PropertyFilter filter) {
        fetch();
        applyFilter(filter);
    }

    public void fetchProperties(String[] names) {
        fetch();
        for (int i = 0; names != null && i < names.length; i++) {
            explicit.add(names[i]);
        }
    }

    public Property fetchProperty(String name, PropertyFilter filter) {
        // The filter argument is ignored in this stub: the named property is only marked as
        // fetched, whereas the library's version uses the filter to choose which properties of the
        // fetched value come back with it.
        fetch();
        explicit.add(name);
        return getProperties().get(name);
    }

    public void refresh() {
        refresh((PropertyFilter) null);
    }

    public void refresh(PropertyFilter filter) {
        fetch();
        pending.clear();
        actions.clear();
        applyFilter(filter);
    }

    public void refresh(String[] names) {
        fetch();
        pending.clear();
        actions.clear();
        for (int i = 0; names != null && i < names.length; i++) {
            explicit.add(names[i]);
        }
    }

    public Integer getAccessAllowed() {
        resolve();
        return Integer.valueOf(engine().rights(rec, engine().currentUserName()));
    }

    public void save(RefreshMode refreshMode) {
        engine().save(this);
        if (refreshMode == RefreshMode.REFRESH) {
            fetchedAll = true;
        }
    }

    public void save(RefreshMode refreshMode, PropertyFilter filter) {
        save(refreshMode);
        if (filter != null && !rec.deleted) {
            applyFilter(filter);
        }
    }

    public void delete() {
        actions.add(new Delete());
    }

    /** Called by name (ZMI_SetProperties): the object takes the class on save. */
    public void changeClass(String className) {
        actions.add(new ChangeClass(className));
    }

    public PendingAction[] getPendingActions() {
        return (PendingAction[]) actions.toArray(new PendingAction[actions.size()]);
    }

    public void addPendingAction(PendingAction action) {
        actions.add(action);
    }

    public boolean equals(Object o) {
        if (!(o instanceof EngineObjectImpl) || o.getClass() != getClass()) {
            return false;
        }
        EngineObjectImpl other = (EngineObjectImpl) o;
        return other.rec == rec || (rec.getId() != null && rec.getId().equals(other.rec.getId()) && rec.store == other.rec.store);
    }

    public int hashCode() {
        return rec.getId() == null ? System.identityHashCode(rec) : rec.getId().hashCode();
    }

    public String toString() {
        return getClassName() + " " + (placeholder ? identity : String.valueOf(rec.getId()));
    }
}
