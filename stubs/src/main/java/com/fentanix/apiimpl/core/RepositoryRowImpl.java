// Part of the stand-in for the content repository server's client API: one row of a search, with
// the selected values under their names or aliases.
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.property.Properties;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertySource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RepositoryRowImpl implements RepositoryRow, PropertySource {

    private final List names = new ArrayList();
    private final Map values = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private final Map types = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private final Properties properties = new PropertiesImpl(this);

    /** Adds a column: its name, value in API form and {TypeID, cardinality} (null when not described). */
    void put(String name, Object value, int[] type) {
        if (!values.containsKey(name)) {
            names.add(name);
        }
        values.put(name, value);
        types.put(name, type);
    }

    public Properties getProperties() {
        return properties;
    }

    public Object readValue(String name) {
        return values.get(name);
    }

    public void writeValue(String name, Object value) {
        put(name, value, (int[]) types.get(name));
    }

    public boolean isPresent(String name) {
        return values.containsKey(name);
    }

    public List presentNames() {
        return names;
    }

    public int[] typeOf(String name) {
        return (int[]) types.get(name);
    }

    public PropertyState stateOf(String name) {
        return PropertyState.VALUE;
    }

    public boolean isSettable(String name) {
        return false;
    }
}
