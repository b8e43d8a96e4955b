// Stands in for the content repository server's client API: a user or group.
package com.fentanix.api.security;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.core.IndependentObject;

public interface SecurityPrincipal extends IndependentObject {

    default String get_Id() {
        return getProperties().getStringValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_ShortName() {
        return getProperties().getStringValue("ShortName");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default String get_DistinguishedName() {
        return getProperties().getStringValue("DistinguishedName");
    }

    default GroupSet get_MemberOfGroups() {
        return (GroupSet) getProperties().getIndependentObjectSetValue("MemberOfGroups");
    }
}
