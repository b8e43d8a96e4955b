package com.fentanix.wcm.api;

/**
 * A collection of objects that are write-able security objects
 */
public interface WriteableSecurityObjects extends ReadableSecurityObjects,
        WriteableMetadataObjects
{
}
