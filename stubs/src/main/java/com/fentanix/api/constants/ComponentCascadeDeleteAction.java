// Stands in for the content repository server's client API: whether deleting a parent component deletes its child.
package com.fentanix.api.constants;

public enum ComponentCascadeDeleteAction {
    NO_CASCADE_DELETE(0),
    CASCADE_DELETE(1);

    private final int value;

    private ComponentCascadeDeleteAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ComponentCascadeDeleteAction getInstanceFromInt(int value) {
        ComponentCascadeDeleteAction[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No ComponentCascadeDeleteAction for " + value);
    }
}
