// Stands in for the content repository server's client API: a content element that points at content kept elsewhere.
package com.fentanix.api.core;

public interface ContentReference extends ContentElement {

    default String get_ContentLocation() {
        return getProperties().getStringValue("ContentLocation");
    }

    default void set_ContentLocation(String value) {
        getProperties().putValue("ContentLocation", value);
    }
}
