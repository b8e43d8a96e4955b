package com.fentanix.wcm.api;

/**
 * This is the class for workflow subscriptions
 */
public interface WorkflowSubscriptions extends ReadableMetadataObjects 
{
}
