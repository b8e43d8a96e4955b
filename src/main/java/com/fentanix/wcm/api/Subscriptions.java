package com.fentanix.wcm.api;

/**
 * This is the interface for a collection of Subscription instances.
 */
public interface Subscriptions extends ReadableMetadataObjects
{
}
