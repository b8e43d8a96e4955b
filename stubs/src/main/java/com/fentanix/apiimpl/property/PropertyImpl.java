// Part of the stand-in for the content repository server's client API: one property of a property
// cache, of the Property type that matches its data type and cardinality.
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyBinary;
import com.fentanix.api.property.PropertyBinaryList;
import com.fentanix.api.property.PropertyBoolean;
import com.fentanix.api.property.PropertyBooleanList;
import com.fentanix.api.property.PropertyDateTime;
import com.fentanix.api.property.PropertyDateTimeList;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFloat64;
import com.fentanix.api.property.PropertyFloat64List;
import com.fentanix.api.property.PropertyId;
import com.fentanix.api.property.PropertyIdList;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.property.PropertyInteger32;
import com.fentanix.api.property.PropertyInteger32List;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.util.Id;
import java.util.Date;
import java.util.List;

public abstract class PropertyImpl implements Property {

    private final PropertySource source;
    private final String name;

    PropertyImpl(PropertySource source, String name) {
        this.source = source;
        this.name = name;
    }

    /** The property of the source, typed by its description or, for a row, by its value. */
    static Property create(PropertySource source, String name) {
        int[] type = source.typeOf(name);
        int dataType;
        int cardinality;
        if (type != null) {
            dataType = type[0];
            cardinality = type[1];
        } else {
            Object v = source.readValue(name);
            cardinality = v instanceof IndependentObjectSet ? 1 : (v instanceof List ? 2 : 0);
            dataType = v instanceof String ? 8 : v instanceof Integer ? 6 : v instanceof Double ? 4 : v instanceof Boolean ? 2
                    : v instanceof Date ? 3 : v instanceof Id ? 5 : v instanceof byte[] ? 1 : v instanceof DependentObjectList ? 7
                    : v instanceof List ? elementType((List) v) : 7;
        }
        if (cardinality == 1) {
            return new IndependentObjectSetProperty(source, name);
        }
        if (cardinality == 2) {
            switch (dataType) {
                case 1: return new BinaryListProperty(source, name);
                case 2: return new BooleanListProperty(source, name);
                case 3: return new DateTimeListProperty(source, name);
                case 4: return new Float64ListProperty(source, name);
                case 5: return new IdListProperty(source, name);
                case 6: return new Integer32ListProperty(source, name);
                case 8: return new StringListProperty(source, name);
                default: return new DependentObjectListProperty(source, name);
            }
        }
        switch (dataType) {
            case 1: return new BinaryProperty(source, name);
            case 2: return new BooleanProperty(source, name);
            case 3: return new DateTimeProperty(source, name);
            case 4: return new Float64Property(source, name);
            case 5: return new IdProperty(source, name);
            case 6: return new Integer32Property(source, name);
            case 8: return new StringProperty(source, name);
            default: return new EngineObjectProperty(source, name);
        }
    }

    private static int elementType(List list) {
        Object first = list.isEmpty() ? null : list.get(0);
        return first instanceof Integer ? 6 : first instanceof Double ? 4 : first instanceof Boolean ? 2 : first instanceof Date ? 3
                : first instanceof Id ? 5 : first instanceof byte[] ? 1 : first instanceof EngineObject ? 7 : 8;
    }

    public String getPropertyName() {
        return name;
    }

    public PropertyState getState() {
        return source.stateOf(name);
    }

    public boolean isSettable() {
        return source.isSettable(name);
    }

    public Object getObjectValue() {
        return source.readValue(name);
    }

    public void setObjectValue(Object value) {
        source.writeValue(name, value);
    }

    public String getStringValue() {
        return (String) getObjectValue();
    }

    public Integer getInteger32Value() {
        return (Integer) getObjectValue();
    }

    public Double getFloat64Value() {
        return (Double) getObjectValue();
    }

    public Boolean getBooleanValue() {
        return (Boolean) getObjectValue();
    }

    public Date getDateTimeValue() {
        return (Date) getObjectValue();
    }

    public Id getIdValue() {
        return (Id) getObjectValue();
    }

    public byte[] getBinaryValue() {
        return (byte[]) getObjectValue();
    }

    public EngineObject getEngineObjectValue() {
        return (EngineObject) getObjectValue();
    }

    public IndependentObjectSet getIndependentObjectSetValue() {
        return (IndependentObjectSet) getObjectValue();
    }

    public DependentObjectList getDependentObjectListValue() {
        return (DependentObjectList) getObjectValue();
    }

    public StringList getStringListValue() {
        return (StringList) getObjectValue();
    }

    public Integer32List getInteger32ListValue() {
        return (Integer32List) getObjectValue();
    }

    public Float64List getFloat64ListValue() {
        return (Float64List) getObjectValue();
    }

    public BooleanList getBooleanListValue() {
        return (BooleanList) getObjectValue();
    }

    public DateTimeList getDateTimeListValue() {
        return (DateTimeList) getObjectValue();
    }

    public IdList getIdListValue() {
        return (IdList) getObjectValue();
    }

    public BinaryList getBinaryListValue() {
        return (BinaryList) getObjectValue();
    }

    public String toString() {
        Object v = getObjectValue();
        return name + "=" + (v instanceof EngineCollection ? "[...]" : String.valueOf(v));
    }

    static final class StringProperty extends PropertyImpl implements PropertyString {
        StringProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class Integer32Property extends PropertyImpl implements PropertyInteger32 {
        Integer32Property(PropertySource s, String n) { super(s, n); }
    }

    static final class Float64Property extends PropertyImpl implements PropertyFloat64 {
        Float64Property(PropertySource s, String n) { super(s, n); }
    }

    static final class BooleanProperty extends PropertyImpl implements PropertyBoolean {
        BooleanProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class DateTimeProperty extends PropertyImpl implements PropertyDateTime {
        DateTimeProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class IdProperty extends PropertyImpl implements PropertyId {
        IdProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class BinaryProperty extends PropertyImpl implements PropertyBinary {
        BinaryProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class StringListProperty extends PropertyImpl implements PropertyStringList {
        StringListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class Integer32ListProperty extends PropertyImpl implements PropertyInteger32List {
        Integer32ListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class Float64ListProperty extends PropertyImpl implements PropertyFloat64List {
        Float64ListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class BooleanListProperty extends PropertyImpl implements PropertyBooleanList {
        BooleanListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class DateTimeListProperty extends PropertyImpl implements PropertyDateTimeList {
        DateTimeListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class IdListProperty extends PropertyImpl implements PropertyIdList {
        IdListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class BinaryListProperty extends PropertyImpl implements PropertyBinaryList {
        BinaryListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class DependentObjectListProperty extends PropertyImpl implements PropertyDependentObjectList {
        DependentObjectListProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class IndependentObjectSetProperty extends PropertyImpl implements PropertyIndependentObjectSet {
        IndependentObjectSetProperty(PropertySource s, String n) { super(s, n); }
    }

    static final class EngineObjectProperty extends PropertyImpl implements PropertyEngineObject {
        EngineObjectProperty(PropertySource s, String n) { super(s, n); }

        public ObjectReference getObjectReference() {
            Object v = getObjectValue();
            return v instanceof IndependentObject ? ((IndependentObject) v).getObjectReference() : null;
        }

        /** The id of the object the property points at; a dependent object has none. */
        public Id getIdValue() {
            Object v = getObjectValue();
            if (v == null) {
                return null;
            }
            if (!(v instanceof IndependentObject)) {
                throw new ClassCastException("The value of " + getPropertyName() + " is a dependent object");
            }
            return new Id(((IndependentObject) v).getObjectReference().getObjectIdentity());
        }
    }
}
