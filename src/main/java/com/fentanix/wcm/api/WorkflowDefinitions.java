package com.fentanix.wcm.api;

/**
 * A collection of WorkflowDefinitions instances
 */
public interface WorkflowDefinitions extends ReadableMetadataObjects
{
}
