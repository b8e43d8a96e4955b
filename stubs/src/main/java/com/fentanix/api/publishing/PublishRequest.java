// Stands in for the content repository server's client API: a request to publish a document.
package com.fentanix.api.publishing;

import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;

public interface PublishRequest extends CustomObject {

    default PublishingStatus get_PublishingStatus() {
        Integer v = getProperties().getInteger32Value("PublishingStatus");
        return v == null ? null : PublishingStatus.getInstanceFromInt(v.intValue());
    }

    default Integer get_RetryCount() {
        return getProperties().getInteger32Value("RetryCount");
    }

    default void set_RetryCount(Integer value) {
        getProperties().putValue("RetryCount", value);
    }

    default Document get_InputDocument() {
        return (Document) getProperties().getEngineObjectValue("InputDocument");
    }
}
