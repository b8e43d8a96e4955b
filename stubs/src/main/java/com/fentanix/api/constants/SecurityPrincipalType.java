// Stands in for the content repository server's client API: user or group grantees.
package com.fentanix.api.constants;

public enum SecurityPrincipalType {
    UNKNOWN(0),
    USER(2000),
    GROUP(2001);

    private final int value;

    private SecurityPrincipalType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SecurityPrincipalType getInstanceFromInt(int value) {
        SecurityPrincipalType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No SecurityPrincipalType for " + value);
    }
}
