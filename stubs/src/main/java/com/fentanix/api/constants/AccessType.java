// Stands in for the content repository server's client API: whether an access permission allows or denies.
package com.fentanix.api.constants;

public enum AccessType {
    ALLOW(1),
    DENY(2);

    private final int value;

    private AccessType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AccessType getInstanceFromInt(int value) {
        AccessType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No AccessType for " + value);
    }
}
