// Stands in for the content repository server's client API: single-valued or list properties.
package com.fentanix.api.constants;

public enum Cardinality {
    SINGLE(0),
    ENUM(1),
    LIST(2);

    private final int value;

    private Cardinality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Cardinality getInstanceFromInt(int value) {
        Cardinality[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No Cardinality for " + value);
    }
}
