// Stands in for the content repository server's client API: a folder: a node of the folder tree, with subfolders and filed objects.
package com.fentanix.api.core;

import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.ReferentialContainmentRelationshipSet;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;

public interface Folder extends Containable, Subscribable {

    default String get_FolderName() {
        return getProperties().getStringValue("FolderName");
    }

    default void set_FolderName(String name) {
        getProperties().putValue("FolderName", name);
    }

    default Folder get_Parent() {
        return (Folder) getProperties().getEngineObjectValue("Parent");
    }

    default void set_Parent(Folder parent) {
        getProperties().putValue("Parent", parent);
    }

    default String get_PathName() {
        return getProperties().getStringValue("PathName");
    }

    default FolderSet get_SubFolders() {
        return (FolderSet) getProperties().getIndependentObjectSetValue("SubFolders");
    }

    default ReferentialContainmentRelationshipSet get_Containees() {
        return (ReferentialContainmentRelationshipSet) getProperties().getIndependentObjectSetValue("Containees");
    }

    default com.fentanix.api.collection.IndependentObjectSet get_ContainedDocuments() {
        return getProperties().getIndependentObjectSetValue("ContainedDocuments");
    }

    /** Files the object in this folder under a containment name; the relationship is created when saved. */
    ReferentialContainmentRelationship file(IndependentlyPersistableObject containee, AutoUniqueName autoUniqueName, String containmentName, DefineSecurityParentage defineSecurityParentage);

    /** Makes the folder a subfolder of another when saved. */
    void move(Folder newParent);
}
