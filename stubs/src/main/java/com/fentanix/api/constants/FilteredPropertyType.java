// Stands in for the content repository server's client API: the property kinds a property filter can include by type.
package com.fentanix.api.constants;

public enum FilteredPropertyType {
    ANY("Any"),
    ANY_LIST("AnyList"),
    ANY_SINGLETON("AnySingleton"),
    ANY_NONOBJECT("AnyNonObject"),
    ANY_NONOBJECT_LIST("AnyNonObjectList"),
    ANY_NONOBJECT_SINGLETON("AnyNonObjectSingleton"),
    ANY_LIST_OBJECT("AnyListObject"),
    SINGLETON_BINARY("SingletonBinary"),
    SINGLETON_BOOLEAN("SingletonBoolean"),
    SINGLETON_DATE("SingletonDateTime"),
    SINGLETON_DOUBLE("SingletonFloat64"),
    SINGLETON_GUID("SingletonId"),
    SINGLETON_LONG("SingletonInteger32"),
    SINGLETON_OBJECT("SingletonObject"),
    SINGLETON_STRING("SingletonString"),
    LIST_BINARY("ListOfBinary"),
    LIST_BOOLEAN("ListOfBoolean"),
    LIST_DATE("ListOfDateTime"),
    LIST_DOUBLE("ListOfFloat64"),
    LIST_GUID("ListOfId"),
    LIST_LONG("ListOfInteger32"),
    LIST_STRING("ListOfString");

    private final String stringValue;

    private FilteredPropertyType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    /** By its string value (or constant name), ignoring case. */
    public static FilteredPropertyType getInstanceFromString(String s) {
        FilteredPropertyType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].stringValue.equalsIgnoreCase(s) || all[i].name().equalsIgnoreCase(s)) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No FilteredPropertyType " + s);
    }

    /** Whether a property of the given type and cardinality is of this kind. */
    public boolean matches(TypeID type, Cardinality cardinality) {
        boolean single = cardinality == Cardinality.SINGLE;
        boolean object = type == TypeID.OBJECT;
        switch (this) {
            case ANY: return true;
            case ANY_LIST: return !single;
            case ANY_SINGLETON: return single;
            case ANY_NONOBJECT: return !object;
            case ANY_NONOBJECT_LIST: return !object && !single;
            case ANY_NONOBJECT_SINGLETON: return !object && single;
            case ANY_LIST_OBJECT: return object && !single;
            case SINGLETON_BINARY: return single && type == TypeID.BINARY;
            case SINGLETON_BOOLEAN: return single && type == TypeID.BOOLEAN;
            case SINGLETON_DATE: return single && type == TypeID.DATE;
            case SINGLETON_DOUBLE: return single && type == TypeID.DOUBLE;
            case SINGLETON_GUID: return single && type == TypeID.GUID;
            case SINGLETON_LONG: return single && type == TypeID.LONG;
            case SINGLETON_OBJECT: return single && object;
            case SINGLETON_STRING: return single && type == TypeID.STRING;
            case LIST_BINARY: return !single && type == TypeID.BINARY;
            case LIST_BOOLEAN: return !single && type == TypeID.BOOLEAN;
            case LIST_DATE: return !single && type == TypeID.DATE;
            case LIST_DOUBLE: return !single && type == TypeID.DOUBLE;
            case LIST_GUID: return !single && type == TypeID.GUID;
            case LIST_LONG: return !single && type == TypeID.LONG;
            default: return !single && type == TypeID.STRING;
        }
    }
}
