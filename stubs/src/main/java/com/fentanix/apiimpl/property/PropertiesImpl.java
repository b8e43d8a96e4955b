// Part of the stand-in for the content repository server's client API: the property cache of an
// object or a search row, read from and written to its source.
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PropertiesImpl implements Properties {

    private final PropertySource source;
    private boolean dirty;

    public PropertiesImpl(PropertySource source) {
        this.source = source;
    }

    /** Marks the cache as changed or unchanged. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public Property get(String name) {
        if (!source.isPresent(name) && source.typeOf(name) == null) {
            throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, new Object[] { name });
        }
        return PropertyImpl.create(source, name);
    }

    public boolean isPropertyPresent(String name) {
        return source.isPresent(name);
    }

    public Iterator iterator() {
        List props = new ArrayList();
        List names = source.presentNames();
        for (int i = 0; i < names.size(); i++) {
            props.add(PropertyImpl.create(source, (String) names.get(i)));
        }
        return props.iterator();
    }

    public int size() {
        return source.presentNames().size();
    }

    public Object getObjectValue(String name) {
        return source.readValue(name);
    }

    public String getStringValue(String name) {
        return (String) source.readValue(name);
    }

    public Integer getInteger32Value(String name) {
        return (Integer) source.readValue(name);
    }

    public Double getFloat64Value(String name) {
        return (Double) source.readValue(name);
    }

    public Boolean getBooleanValue(String name) {
        return (Boolean) source.readValue(name);
    }

    public Date getDateTimeValue(String name) {
        return (Date) source.readValue(name);
    }

    public Id getIdValue(String name) {
        return (Id) source.readValue(name);
    }

    public byte[] getBinaryValue(String name) {
        return (byte[]) source.readValue(name);
    }

    public EngineObject getEngineObjectValue(String name) {
        return (EngineObject) source.readValue(name);
    }

    public IndependentObjectSet getIndependentObjectSetValue(String name) {
        return (IndependentObjectSet) source.readValue(name);
    }

    public DependentObjectList getDependentObjectListValue(String name) {
        return (DependentObjectList) source.readValue(name);
    }

    public void putValue(String name, Object value) {
        source.writeValue(name, value);
        dirty = true;
    }

    public void putObjectValue(String name, Object value) {
        putValue(name, value);
    }
}
