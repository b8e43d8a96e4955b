// Part of the stand-in for the content repository server's client API: a class of an object store
// or of the domain, with the property descriptions it defines.
package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class ClassRecord extends ObjectRecord {

    private final String symbolicName;
    private final ClassRecord superclass;
    private final List ownProperties = new ArrayList();
    private final List subclasses = new ArrayList();
    private final Map defaults = new HashMap();

    ClassRecord(StoreData store, String symbolicName, Id id, ClassRecord superclass) {
        super(store, "ClassDescription", id);
        this.symbolicName = symbolicName;
        this.superclass = superclass;
        values.put("Id", id);
        values.put("SymbolicName", symbolicName);
        values.put("Name", displayName(symbolicName));
        values.put("DisplayName", displayName(symbolicName));
        values.put("DescriptiveText", displayName(symbolicName));
        values.put("SuperclassDescription", superclass);
        values.put("IsHidden", Boolean.FALSE);
        values.put("AllowsInstances", Boolean.valueOf(!symbolicName.equals("Containable")));
        if (superclass != null) {
            superclass.subclasses.add(this);
        }
    }

    /** "DocumentTitle" becomes "Document Title". */
    static String displayName(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
                sb.append(' ');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public ClassRecord getSuperclass() {
        return superclass;
    }

    public List getSubclasses() {
        return subclasses;
    }

    /** Adds a property description given as "Name Type [RequiredClass] [r] [!] [=default] [#ChoiceList]". */
    void addProperty(String spec) {
        StringTokenizer st = new StringTokenizer(spec, " ");
        String name = st.nextToken();
        String type = st.nextToken();
        String requiredClass = null;
        boolean readOnly = false;
        boolean required = false;
        String defaultValue = null;
        ObjectRecord choiceList = null;
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("r")) {
                readOnly = true;
            } else if (t.equals("!")) {
                required = true;
            } else if (t.startsWith("=")) {
                defaultValue = t.substring(1);
            } else if (t.startsWith("#")) {
                choiceList = store.byId(Metadata.idFor("choicelist:" + t.substring(1)));
            } else {
                requiredClass = t;
            }
        }
        boolean scalarList = type.endsWith("*");
        char t = type.charAt(0);
        int dataType;
        String pdClass;
        switch (t) {
            case 'S': dataType = 8; pdClass = "PropertyDescriptionString"; break;
            case 'I': dataType = 6; pdClass = "PropertyDescriptionInteger32"; break;
            case 'F': dataType = 4; pdClass = "PropertyDescriptionFloat64"; break;
            case 'B': dataType = 2; pdClass = "PropertyDescriptionBoolean"; break;
            case 'D': dataType = 3; pdClass = "PropertyDescriptionDateTime"; break;
            case 'G': dataType = 5; pdClass = "PropertyDescriptionId"; break;
            case 'X': dataType = 1; pdClass = "PropertyDescriptionBinary"; break;
            default: dataType = 7; pdClass = "PropertyDescriptionObject"; break;
        }
        int cardinality = t == 'E' ? 1 : (t == 'L' || scalarList ? 2 : 0);
        ObjectRecord pd = new ObjectRecord(store, pdClass, Metadata.propertyId(name));
        pd.values.put("Id", pd.getId());
        pd.values.put("Ids", new ArrayList(java.util.Collections.singletonList(pd.getId())));
        pd.values.put("SymbolicName", name);
        pd.values.put("Name", displayName(name));
        pd.values.put("DisplayName", displayName(name));
        pd.values.put("DescriptiveText", displayName(name));
        pd.values.put("DataType", Integer.valueOf(dataType));
        pd.values.put("Cardinality", Integer.valueOf(cardinality));
        pd.values.put("IsReadOnly", Boolean.valueOf(readOnly));
        pd.values.put("IsSystemOwned", Boolean.valueOf(readOnly));
        pd.values.put("IsSystemGenerated", Boolean.valueOf(readOnly));
        pd.values.put("Settability", Integer.valueOf(readOnly ? 3 : 0));
        pd.values.put("IsHidden", Boolean.FALSE);
        pd.values.put("IsValueRequired", Boolean.valueOf(required));
        pd.values.put("RequiresUniqueElements", Boolean.FALSE);
        pd.values.put("IsSelectable", Boolean.valueOf(cardinality != 1));
        pd.values.put("IsSearchable", Boolean.valueOf(cardinality != 1 && t != 'L' && t != 'X'));
        pd.values.put("IsOrderable", Boolean.valueOf(cardinality == 0 && t != 'X' && t != 'O'));
        if (t == 'S') {
            pd.values.put("MaximumLengthString", Integer.valueOf(64));
            pd.values.put("UsesLongColumn", Boolean.FALSE);
            pd.values.put("IsCBREnabled", Boolean.FALSE);
        } else if (dataType == 7) {
            pd.values.put("RequiredClass", requiredClass != null ? requiredClass : getSymbolicName());
            pd.values.put("AllowsForeignObject", Boolean.FALSE);
            pd.values.put("SecurityProxyType", Integer.valueOf(0));
        }
        pd.values.put("ChoiceList", choiceList);
        if (defaultValue != null) {
            Object value = t == 'B' ? (Object) Boolean.valueOf(defaultValue) : t == 'I' ? (Object) Integer.valueOf(defaultValue) : (Object) defaultValue;
            defaults.put(name, value);
            // reported by the description as its PropertyDefaultBoolean, PropertyDefaultInteger32, ...
            pd.values.put(pdClass.replace("PropertyDescription", "PropertyDefault"), value);
        }
        ownProperties.add(pd);
    }

    /** Gives a new object the default values of its class and superclasses where it has no value. */
    void applyDefaults(ObjectRecord r) {
        for (Iterator it = defaults.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (r.values.get(e.getKey()) == null) {
                r.values.put(e.getKey(), e.getValue());
            }
        }
        if (superclass != null) {
            superclass.applyDefaults(r);
        }
    }

    /** The description of the property with the symbolic name or id, defined here or in a superclass; null when there is none. */
    public ObjectRecord findProperty(String name) {
        for (int i = 0; i < ownProperties.size(); i++) {
            ObjectRecord pd = (ObjectRecord) ownProperties.get(i);
            if (name.equalsIgnoreCase((String) pd.values.get("SymbolicName")) || name.equalsIgnoreCase(String.valueOf(pd.getId()))) {
                return pd;
            }
        }
        return superclass == null ? null : superclass.findProperty(name);
    }

    /** The property descriptions of the class, inherited ones first. */
    public List getAllProperties() {
        List all = superclass == null ? new ArrayList() : superclass.getAllProperties();
        all.addAll(ownProperties);
        return all;
    }

    /** The property descriptions defined by the subclasses of this class. */
    public List getProperSubclassProperties() {
        List result = new ArrayList();
        for (int i = 0; i < subclasses.size(); i++) {
            ClassRecord sub = (ClassRecord) subclasses.get(i);
            result.addAll(sub.ownProperties);
            result.addAll(sub.getProperSubclassProperties());
        }
        return result;
    }

    /** The metadata properties the class works out from the class tree. */
    Object derivedMetadata(String name) {
        if (name.equals("propertydescriptions")) {
            return getAllProperties();
        }
        if (name.equals("propersubclasspropertydescriptions")) {
            return getProperSubclassProperties();
        }
        if (name.equals("immediatesubclassdescriptions")) {
            return new ArrayList(subclasses);
        }
        if (name.equals("superclassdefinition")) {
            return superclass;
        }
        if (name.equals("defaultinstancepermissions")) {
            return store.engine.defaultPermissions(store, null);
        }
        if (name.equals("auditdefinitions")) {
            return symbolicName.equals("Containable") ? Metadata.auditDefinitions(store) : new ArrayList();
        }
        return null;
    }

    /** Whether this class is the named class (symbolic name or id) or a subclass of it. */
    public boolean isSubclassOf(String nameOrId) {
        for (ClassRecord c = this; c != null; c = c.superclass) {
            if (c.symbolicName.equalsIgnoreCase(nameOrId) || c.getId().toString().equalsIgnoreCase(nameOrId)) {
                return true;
            }
        }
        return false;
    }
}
