// Stands in for the content repository server's client API: the lifecycle states a document moves through.
package com.fentanix.api.events;

import com.fentanix.api.collection.DocumentStateList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface DocumentLifecyclePolicy extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default DocumentStateList get_DocumentStates() {
        return (DocumentStateList) getProperties().getDependentObjectListValue("DocumentStates");
    }
}
