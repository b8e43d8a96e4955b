// Stands in for the content repository server's client API: the permissions a security policy applies in one state.
package com.fentanix.api.security;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.PermissionDescriptionList;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

public interface SecurityTemplate extends EngineObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default void set_DisplayName(String value) {
        getProperties().putValue("DisplayName", value);
    }

    default Id get_ApplyStateID() {
        return getProperties().getIdValue("ApplyStateID");
    }

    default void set_ApplyStateID(Id value) {
        getProperties().putValue("ApplyStateID", value);
    }

    default Boolean get_IsEnabled() {
        return getProperties().getBooleanValue("IsEnabled");
    }

    default void set_IsEnabled(Boolean value) {
        getProperties().putValue("IsEnabled", value);
    }

    default AccessPermissionList get_TemplatePermissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("TemplatePermissions");
    }

    default void set_TemplatePermissions(AccessPermissionList value) {
        getProperties().putValue("TemplatePermissions", value);
    }

    default PermissionDescriptionList get_TemplatePermissionDescriptions() {
        return (PermissionDescriptionList) getProperties().getDependentObjectListValue("TemplatePermissionDescriptions");
    }
}
