// Stands in for the content repository server's client API: a relationship between two objects (head and tail).
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.util.Id;

public interface Relationship extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("Permissions");
    }

    default IndependentObject get_Head() {
        return (IndependentObject) getProperties().getEngineObjectValue("Head");
    }

    default void set_Head(IndependentObject head) {
        getProperties().putValue("Head", head);
    }

    default IndependentObject get_Tail() {
        return (IndependentObject) getProperties().getEngineObjectValue("Tail");
    }

    default void set_Tail(IndependentObject tail) {
        getProperties().putValue("Tail", tail);
    }
}
