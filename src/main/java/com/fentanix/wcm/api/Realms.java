/*
 * A collection type for realms that declares nothing of its own.
 */
package com.fentanix.wcm.api;

public interface Realms extends ReadableMetadataObjects
{
}
