// Stands in for the content repository server's client API: one content element of a document or annotation.
package com.fentanix.api.core;

public interface ContentElement extends EngineObject {

    default String get_ContentType() {
        return getProperties().getStringValue("ContentType");
    }

    default void set_ContentType(String value) {
        getProperties().putValue("ContentType", value);
    }

    default Integer get_ElementSequenceNumber() {
        return getProperties().getInteger32Value("ElementSequenceNumber");
    }
}
