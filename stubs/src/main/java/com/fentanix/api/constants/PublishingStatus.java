// Stands in for the content repository server's client API: the states of a publish request.
package com.fentanix.api.constants;

public enum PublishingStatus {
    IN_PROGRESS(0),
    COMPLETE(1),
    IN_ERROR(2),
    CANCELLED(3);

    private final int value;

    private PublishingStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PublishingStatus getInstanceFromInt(int value) {
        PublishingStatus[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No PublishingStatus for " + value);
    }
}
