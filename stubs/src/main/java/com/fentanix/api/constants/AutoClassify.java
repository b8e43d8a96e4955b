// Stands in for the content repository server's client API: whether a checkin classifies the content automatically.
package com.fentanix.api.constants;

public enum AutoClassify {
    AUTO_CLASSIFY, DO_NOT_AUTO_CLASSIFY;

    public static AutoClassify getInstanceFromBoolean(boolean value) {
        return value ? AUTO_CLASSIFY : DO_NOT_AUTO_CLASSIFY;
    }

    public boolean getBooleanValue() {
        return this == AUTO_CLASSIFY;
    }
}
