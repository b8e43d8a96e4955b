// Stands in for the content repository server's performance-counter library: the kinds of counted events.
package com.fentanix.pch;

public final class PCHeventClass {

    public static final PCHeventClass RPC = new PCHeventClass("RPC");

    private final String name;

    private PCHeventClass(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
