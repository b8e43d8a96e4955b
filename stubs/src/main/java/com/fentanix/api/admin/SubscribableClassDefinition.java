// Stands in for the content repository server's client API: the definition of a class whose instances can be subscribed to.
package com.fentanix.api.admin;

import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.core.Subscribable;

public interface SubscribableClassDefinition extends ClassDefinition, Subscribable {

    default AuditDefinitionList get_AuditDefinitions() {
        return (AuditDefinitionList) getProperties().getDependentObjectListValue("AuditDefinitions");
    }
}
