// Stands in for the content repository server's client API: which events of a class are audited.
package com.fentanix.api.admin;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

public interface AuditDefinition extends EngineObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default ClassDefinition get_EventClass() {
        return (ClassDefinition) getProperties().getEngineObjectValue("EventClass");
    }

    default Boolean get_AuditSuccess() {
        return getProperties().getBooleanValue("AuditSuccess");
    }

    default Boolean get_AuditFailure() {
        return getProperties().getBooleanValue("AuditFailure");
    }

    default Boolean get_IncludeSubclassesRequested() {
        return getProperties().getBooleanValue("IncludeSubclassesRequested");
    }
}
