// Stands in for the content repository server's client API: which version of a child a component relationship binds to.
package com.fentanix.api.constants;

public enum VersionBindType {
    NO_LATEST_VERSION(0),
    LATEST_MAJOR_VERSION(1),
    LATEST_VERSION(2);

    private final int value;

    private VersionBindType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static VersionBindType getInstanceFromInt(int value) {
        VersionBindType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No VersionBindType for " + value);
    }
}
