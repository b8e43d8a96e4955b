/*
 * A collection type that adds no members to ReadableMetadataObjects.
 */
package com.fentanix.wcm.api;

public interface ReadableSecurityObjects extends ReadableMetadataObjects
{
}
