// Stands in for the content repository server's client API: which name a principal search matches.
package com.fentanix.api.constants;

public enum PrincipalSearchAttribute {
    SHORT_NAME(1),
    DISPLAY_NAME(2);

    private final int value;

    private PrincipalSearchAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PrincipalSearchAttribute getInstanceFromInt(int value) {
        PrincipalSearchAttribute[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No PrincipalSearchAttribute for " + value);
    }
}
