// Stands in for the content repository server's client API: where an access permission comes from.
package com.fentanix.api.constants;

public enum PermissionSource {
    SOURCE_DIRECT(0),
    SOURCE_DEFAULT(1),
    SOURCE_TEMPLATE(2),
    SOURCE_PARENT(3),
    MARKING(4),
    PROXY(5);

    private final int value;

    private PermissionSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PermissionSource getInstanceFromInt(int value) {
        PermissionSource[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No PermissionSource for " + value);
    }
}
