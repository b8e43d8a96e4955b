// Stands in for the content repository server's client API: an event raised on an object.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface Event extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default IndependentObject get_SourceObject() {
        return (IndependentObject) getProperties().getEngineObjectValue("SourceObject");
    }
}
