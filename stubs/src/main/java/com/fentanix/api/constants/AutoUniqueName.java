// Stands in for the content repository server's client API: whether filing makes the containment name unique.
package com.fentanix.api.constants;

public enum AutoUniqueName {
    AUTO_UNIQUE, NOT_AUTO_UNIQUE;

    public static AutoUniqueName getInstanceFromBoolean(boolean value) {
        return value ? AUTO_UNIQUE : NOT_AUTO_UNIQUE;
    }

    public boolean getBooleanValue() {
        return this == AUTO_UNIQUE;
    }
}
