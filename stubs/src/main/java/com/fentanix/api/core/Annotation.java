// Stands in for the content repository server's client API: an annotation on an object, with content.
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.util.Id;

public interface Annotation extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("Permissions");
    }

    default void set_Permissions(AccessPermissionList permissions) {
        getProperties().putValue("Permissions", permissions);
    }

    default ContentElementList get_ContentElements() {
        return (ContentElementList) getProperties().getDependentObjectListValue("ContentElements");
    }

    default IndependentObject get_AnnotatedObject() {
        return (IndependentObject) getProperties().getEngineObjectValue("AnnotatedObject");
    }

    default void set_AnnotatedObject(IndependentObject annotated) {
        getProperties().putValue("AnnotatedObject", annotated);
    }
}
