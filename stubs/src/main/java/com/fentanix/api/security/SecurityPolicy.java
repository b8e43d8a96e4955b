// Stands in for the content repository server's client API: a security policy: templates applied to objects by version state or application.
package com.fentanix.api.security;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface SecurityPolicy extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default String get_DescriptiveText() {
        return getProperties().getStringValue("DescriptiveText");
    }

    default Boolean get_PreserveDirectPermissions() {
        return getProperties().getBooleanValue("PreserveDirectPermissions");
    }

    default SecurityTemplateList get_SecurityTemplates() {
        return (SecurityTemplateList) getProperties().getDependentObjectListValue("SecurityTemplates");
    }

    default AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("Permissions");
    }

    default void set_Permissions(AccessPermissionList permissions) {
        getProperties().putValue("Permissions", permissions);
    }
}
