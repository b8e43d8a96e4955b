// Stands in for the content repository server's client API: the order of a principal search.
package com.fentanix.api.constants;

public enum PrincipalSearchSortType {
    NONE(0),
    ASCENDING(1),
    DESCENDING(2);

    private final int value;

    private PrincipalSearchSortType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PrincipalSearchSortType getInstanceFromInt(int value) {
        PrincipalSearchSortType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No PrincipalSearchSortType for " + value);
    }
}
