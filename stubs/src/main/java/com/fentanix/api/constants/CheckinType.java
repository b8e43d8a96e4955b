// Stands in for the content repository server's client API: minor or major checkin (true means minor).
package com.fentanix.api.constants;

public enum CheckinType {
    MINOR_VERSION, MAJOR_VERSION;

    public static CheckinType getInstanceFromBoolean(boolean value) {
        return value ? MINOR_VERSION : MAJOR_VERSION;
    }

    public boolean getBooleanValue() {
        return this == MINOR_VERSION;
    }
}
