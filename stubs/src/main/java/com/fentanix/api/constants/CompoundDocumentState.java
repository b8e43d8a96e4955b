// Stands in for the content repository server's client API: whether a document is a compound document.
package com.fentanix.api.constants;

public enum CompoundDocumentState {
    STANDARD_DOCUMENT(0),
    COMPOUND_DOCUMENT(1);

    private final int value;

    private CompoundDocumentState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CompoundDocumentState getInstanceFromInt(int value) {
        CompoundDocumentState[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == value) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("No CompoundDocumentState for " + value);
    }
}
