// Stands in for the content repository server's client API: a workflow definition document.
package com.fentanix.api.core;

import com.fentanix.api.collection.SubscriptionSet;

public interface WorkflowDefinition extends Document {

    default String get_VWVersion() {
        return getProperties().getStringValue("VWVersion");
    }

    default SubscriptionSet get_WorkflowSourceSubscriptions() {
        return (SubscriptionSet) getProperties().getIndependentObjectSetValue("WorkflowSourceSubscriptions");
    }
}
