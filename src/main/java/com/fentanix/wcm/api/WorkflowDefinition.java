package com.fentanix.wcm.api;

/**
 * The WorkflowDefinition System class represents a workflow definition. A
 * WorkflowDefinition is a special type of Document.
 */
public interface WorkflowDefinition extends Document {

    /**
     * Returns the workflow subscriptions that use this workflow definition
     * as their source.
     * 
     */
    public WorkflowSubscriptions getWorkflowSourceSubscriptions();

}
