// Stands in for the content repository server's client API: the action run for subscribed events.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface EventAction extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default Boolean get_IsEnabled() {
        return getProperties().getBooleanValue("IsEnabled");
    }
}
