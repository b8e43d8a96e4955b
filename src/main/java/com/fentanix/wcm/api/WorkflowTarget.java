package com.fentanix.wcm.api;

/**
 * The Workflowtarget interface represents objects that may have
 * workflow subscriptions.
 */
public interface WorkflowTarget extends BaseObject
{
    /**
     * Returns the workflow subscriptions of this object for the given event type.
     */
    public WorkflowSubscriptions getWorkflowSubscriptions(int eventType);

    /**
     * Returns a string containing all the workflow subscriptions
     */
    public String getWorkflowSubscriptionsXML(int eventType, String[] arProps);

    /**
     * Returns a string containing all the workflow subscriptions
     */
    public String getWorkflowSubscriptionsXML(int eventType, boolean includeSubclasses, String[] arProps);
}
