// Stands in for the content repository server's client API: one marking value of a marking set.
package com.fentanix.api.security;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

public interface Marking extends EngineObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_MarkingValue() {
        return getProperties().getStringValue("MarkingValue");
    }

    default Integer get_ConstraintMask() {
        return getProperties().getInteger32Value("ConstraintMask");
    }

    default Boolean get_MarkingUseGranted() {
        return getProperties().getBooleanValue("MarkingUseGranted");
    }

    default AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("Permissions");
    }
}
