// Stands in for the content repository server's client API: how an object-valued property passes on security.
package com.fentanix.api.constants;

public enum SecurityProxyType {
    NONE(0),
    FULL(1),
    INHERITANCE(2);

    private final int value;

    private SecurityProxyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SecurityProxyType getInstanceFromInt(int value) {
        SecurityProxyType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No SecurityProxyType for " + value);
    }
}
