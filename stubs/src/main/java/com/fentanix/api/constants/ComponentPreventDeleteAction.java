// Stands in for the content repository server's client API: which side of a component relationship may not be deleted.
package com.fentanix.api.constants;

public enum ComponentPreventDeleteAction {
    ALLOW_BOTH_DELETE(0),
    PREVENT_BOTH_DELETE(1),
    PREVENT_CHILD_DELETE(2),
    PREVENT_PARENT_DELETE(3);

    private final int value;

    private ComponentPreventDeleteAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ComponentPreventDeleteAction getInstanceFromInt(int value) {
        ComponentPreventDeleteAction[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No ComponentPreventDeleteAction for " + value);
    }
}
