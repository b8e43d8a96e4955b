// Stands in for the content repository server's client API: when a property may be set.
package com.fentanix.api.constants;

public enum PropertySettability {
    READ_WRITE(0),
    SETTABLE_ONLY_BEFORE_CHECKIN(1),
    SETTABLE_ONLY_ON_CREATE(2),
    READ_ONLY(3);

    private final int value;

    private PropertySettability(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PropertySettability getInstanceFromInt(int value) {
        PropertySettability[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No PropertySettability for " + value);
    }
}
