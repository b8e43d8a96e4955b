// Stands in for the content repository server's client API: a workflow subscription on a class.
package com.fentanix.api.events;

import com.fentanix.api.core.WorkflowDefinition;

public interface ClassWorkflowSubscription extends Subscription {

    default Integer get_IsolatedRegionNumber() {
        return getProperties().getInteger32Value("IsolatedRegionNumber");
    }

    default Boolean get_IncludeSubclassesRequested() {
        return getProperties().getBooleanValue("IncludeSubclassesRequested");
    }

    default WorkflowDefinition get_WorkflowDefinition() {
        return (WorkflowDefinition) getProperties().getEngineObjectValue("WorkflowDefinition");
    }
}
