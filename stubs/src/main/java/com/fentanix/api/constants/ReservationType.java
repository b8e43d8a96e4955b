// Stands in for the content repository server's client API: the kinds of checkout reservation.
package com.fentanix.api.constants;

public enum ReservationType {
    OBJECT_STORE_DEFAULT(0),
    COLLABORATIVE(16),
    EXCLUSIVE(32);

    private final int value;

    private ReservationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ReservationType getInstanceFromInt(int value) {
        ReservationType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No ReservationType for " + value);
    }
}
