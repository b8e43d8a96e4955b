package com.fentanix.wcm.api;

/**
 * A collection of WriteableMetadataObject instances.
 */
public interface WriteableMetadataObjects extends ReadableMetadataObjects
{
}
