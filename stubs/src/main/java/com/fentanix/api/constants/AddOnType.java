// Stands in for the content repository server's client API: the kind of a feature add-on.
package com.fentanix.api.constants;

public enum AddOnType {
    STANDARD(0),
    UPGRADE(1);

    private final int value;

    private AddOnType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AddOnType getInstanceFromInt(int value) {
        AddOnType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No AddOnType for " + value);
    }
}
