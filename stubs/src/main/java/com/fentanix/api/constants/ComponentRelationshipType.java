// Stands in for the content repository server's client API: the kinds of component relationship.
package com.fentanix.api.constants;

public enum ComponentRelationshipType {
    STATIC_CR(0),
    DYNAMIC_CR(1),
    DYNAMIC_LABEL_CR(2),
    URICR(3);

    private final int value;

    private ComponentRelationshipType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ComponentRelationshipType getInstanceFromInt(int value) {
        ComponentRelationshipType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No ComponentRelationshipType for " + value);
    }
}
