// Stands in for the content repository server's client API: an object that can be filed in folders (documents, folders, custom objects).
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.InstanceWorkflowSubscriptionSet;
import com.fentanix.api.collection.ReferentialContainmentRelationshipSet;
import com.fentanix.api.events.CustomEvent;
import com.fentanix.api.util.Id;
import java.util.Date;

public interface Containable extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_Creator() {
        return getProperties().getStringValue("Creator");
    }

    default Date get_DateCreated() {
        return getProperties().getDateTimeValue("DateCreated");
    }

    default Date get_DateLastModified() {
        return getProperties().getDateTimeValue("DateLastModified");
    }

    default String get_Owner() {
        return getProperties().getStringValue("Owner");
    }

    default AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("Permissions");
    }

    default void set_Permissions(AccessPermissionList permissions) {
        getProperties().putValue("Permissions", permissions);
    }

    default ReferentialContainmentRelationshipSet get_Containers() {
        return (ReferentialContainmentRelationshipSet) getProperties().getIndependentObjectSetValue("Containers");
    }

    default FolderSet get_FoldersFiledIn() {
        return (FolderSet) getProperties().getIndependentObjectSetValue("FoldersFiledIn");
    }

    default InstanceWorkflowSubscriptionSet get_WorkflowSubscriptions() {
        return (InstanceWorkflowSubscriptionSet) getProperties().getIndependentObjectSetValue("WorkflowSubscriptions");
    }

    default String get_LockOwner() {
        return getProperties().getStringValue("LockOwner");
    }

    default Id get_LockToken() {
        return getProperties().getIdValue("LockToken");
    }

    /** Locks the object for the signed-in user when saved; the lock ends after timeout seconds. */
    void lock(int timeout, String owner);

    void unlock();

    void updateLock(Long timeout);

    boolean isLocked();

    void applySecurityTemplate(Id applyStateId);

    void raiseEvent(CustomEvent event);
}
