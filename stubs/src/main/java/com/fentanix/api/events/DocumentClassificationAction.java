// Stands in for the content repository server's client API: the classifier run for documents of a MIME type.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface DocumentClassificationAction extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default String get_MimeType() {
        return getProperties().getStringValue("MimeType");
    }
}
