// Stands in for the content repository server's client API: a content element whose bytes the repository stores.
package com.fentanix.api.core;

import java.io.InputStream;

public interface ContentTransfer extends ContentElement {

    default String get_RetrievalName() {
        return getProperties().getStringValue("RetrievalName");
    }

    default void set_RetrievalName(String value) {
        getProperties().putValue("RetrievalName", value);
    }

    default Double get_ContentSize() {
        return getProperties().getFloat64Value("ContentSize");
    }

    /** The stored content. */
    InputStream accessContentStream();

    /** The content to store; it is read when the element is set on its document. */
    void setCaptureSource(InputStream stream);
}
