// Stands in for the content repository server's client API: how a principal search matches names.
package com.fentanix.api.constants;

public enum PrincipalSearchType {
    NONE(0),
    CUSTOM(1),
    PREFIX_MATCH(2),
    SUFFIX_MATCH(3),
    EXACT(4),
    CONTAINS(5);

    private final int value;

    private PrincipalSearchType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PrincipalSearchType getInstanceFromInt(int value) {
        PrincipalSearchType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No PrincipalSearchType for " + value);
    }
}
