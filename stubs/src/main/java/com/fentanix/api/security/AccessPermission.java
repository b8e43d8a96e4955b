// Stands in for the content repository server's client API: one access control entry of an object.
package com.fentanix.api.security;

import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.constants.SecurityPrincipalType;
import com.fentanix.api.core.EngineObject;

public interface AccessPermission extends EngineObject {

    default Integer get_AccessMask() {
        return getProperties().getInteger32Value("AccessMask");
    }

    default void set_AccessMask(Integer value) {
        getProperties().putValue("AccessMask", value);
    }

    default AccessType get_AccessType() {
        Integer v = getProperties().getInteger32Value("AccessType");
        return v == null ? null : AccessType.getInstanceFromInt(v.intValue());
    }

    default void set_AccessType(AccessType value) {
        getProperties().putValue("AccessType", value == null ? null : Integer.valueOf(value.getValue()));
    }

    default String get_GranteeName() {
        return getProperties().getStringValue("GranteeName");
    }

    default void set_GranteeName(String value) {
        getProperties().putValue("GranteeName", value);
    }

    default SecurityPrincipalType get_GranteeType() {
        Integer v = getProperties().getInteger32Value("GranteeType");
        return v == null ? null : SecurityPrincipalType.getInstanceFromInt(v.intValue());
    }

    default Integer get_InheritableDepth() {
        return getProperties().getInteger32Value("InheritableDepth");
    }

    default void set_InheritableDepth(Integer value) {
        getProperties().putValue("InheritableDepth", value);
    }

    default PermissionSource get_PermissionSource() {
        Integer v = getProperties().getInteger32Value("PermissionSource");
        return v == null ? null : PermissionSource.getInstanceFromInt(v.intValue());
    }
}
