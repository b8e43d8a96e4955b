// Stands in for the content repository server's client API: the versions of one document.
package com.fentanix.api.core;

import com.fentanix.api.collection.InstanceWorkflowSubscriptionSet;
import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.util.Id;

public interface VersionSeries extends IndependentlyPersistableObject, RepositoryObject, Subscribable {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default Versionable get_CurrentVersion() {
        return (Versionable) getProperties().getEngineObjectValue("CurrentVersion");
    }

    default Versionable get_ReleasedVersion() {
        return (Versionable) getProperties().getEngineObjectValue("ReleasedVersion");
    }

    default IndependentObject get_Reservation() {
        return (IndependentObject) getProperties().getEngineObjectValue("Reservation");
    }

    default VersionableSet get_Versions() {
        return (VersionableSet) getProperties().getIndependentObjectSetValue("Versions");
    }

    default Boolean get_IsReserved() {
        return getProperties().getBooleanValue("IsReserved");
    }

    default Boolean get_IsVersioningEnabled() {
        return getProperties().getBooleanValue("IsVersioningEnabled");
    }

    default InstanceWorkflowSubscriptionSet get_WorkflowSubscriptions() {
        return (InstanceWorkflowSubscriptionSet) getProperties().getIndependentObjectSetValue("WorkflowSubscriptions");
    }
}
