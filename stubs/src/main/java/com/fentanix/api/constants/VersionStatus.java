// Stands in for the content repository server's client API: the states of a document version.
package com.fentanix.api.constants;

public enum VersionStatus {
    RELEASED(1),
    IN_PROCESS(2),
    RESERVATION(3),
    SUPERSEDED(4);

    private final int value;

    private VersionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static VersionStatus getInstanceFromInt(int value) {
        VersionStatus[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No VersionStatus for " + value);
    }
}
