// Stands in for the content repository server's client API: the kinds of choice-list entries.
package com.fentanix.api.constants;

public enum ChoiceType {
    INTEGER(0),
    STRING(1),
    MIDNODE_INTEGER(2),
    MIDNODE_STRING(3);

    private final int value;

    private ChoiceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ChoiceType getInstanceFromInt(int value) {
        ChoiceType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No ChoiceType for " + value);
    }
}
