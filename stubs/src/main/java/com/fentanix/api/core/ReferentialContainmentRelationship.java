// Stands in for the content repository server's client API: the filing of an object (head) in a folder (tail) under a containment name.
package com.fentanix.api.core;

public interface ReferentialContainmentRelationship extends Relationship {

    default String get_ContainmentName() {
        return getProperties().getStringValue("ContainmentName");
    }

    default void set_ContainmentName(String name) {
        getProperties().putValue("ContainmentName", name);
    }
}
