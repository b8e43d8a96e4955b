// Stands in for the content repository server's client API: the lifecycle state changes of a document.
package com.fentanix.api.constants;

public enum LifecycleChangeFlags {
    PROMOTE(1),
    DEMOTE(2),
    SET_EXCEPTION(3),
    CLEAR_EXCEPTION(4),
    RESET(5);

    private final int value;

    private LifecycleChangeFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LifecycleChangeFlags getInstanceFromInt(int value) {
        LifecycleChangeFlags[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No LifecycleChangeFlags for " + value);
    }
}
