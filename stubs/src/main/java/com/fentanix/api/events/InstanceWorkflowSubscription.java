// Stands in for the content repository server's client API: a workflow subscription on one object.
package com.fentanix.api.events;

import com.fentanix.api.core.WorkflowDefinition;

public interface InstanceWorkflowSubscription extends Subscription {

    default Integer get_IsolatedRegionNumber() {
        return getProperties().getInteger32Value("IsolatedRegionNumber");
    }

    default WorkflowDefinition get_WorkflowDefinition() {
        return (WorkflowDefinition) getProperties().getEngineObjectValue("WorkflowDefinition");
    }
}
