// Stands in for the content repository server's client API: the definition of a class of an object store.
package com.fentanix.api.admin;

import com.fentanix.api.collection.ClassWorkflowSubscriptionSet;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface ClassDefinition extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_SymbolicName() {
        return getProperties().getStringValue("SymbolicName");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default ClassDefinition get_SuperclassDefinition() {
        return (ClassDefinition) getProperties().getEngineObjectValue("SuperclassDefinition");
    }

    default ClassWorkflowSubscriptionSet get_WorkflowSubscriptions() {
        return (ClassWorkflowSubscriptionSet) getProperties().getIndependentObjectSetValue("WorkflowSubscriptions");
    }
}
