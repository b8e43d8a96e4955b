package com.fentanix.wcm.api;

/**
 * This class represents a Workflow subscription.
 */
public interface WorkflowSubscription extends Subscription
{
}
