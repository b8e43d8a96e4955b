// Stands in for the content repository server's client API: the data types of properties.
package com.fentanix.api.constants;

public enum TypeID {
    BINARY(1),
    BOOLEAN(2),
    DATE(3),
    DOUBLE(4),
    GUID(5),
    LONG(6),
    OBJECT(7),
    STRING(8);

    private final int value;

    private TypeID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TypeID getInstanceFromInt(int value) {
        TypeID[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No TypeID for " + value);
    }
}
