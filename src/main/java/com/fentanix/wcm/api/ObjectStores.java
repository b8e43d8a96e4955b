package com.fentanix.wcm.api;

/**
 * List of object stores
 */
public interface ObjectStores extends ReadableMetadataObjects
{
}
