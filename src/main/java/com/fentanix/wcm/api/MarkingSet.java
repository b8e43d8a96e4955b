/*
 * Metadata object type that adds no members to ReadableMetadataObject.
 */
package com.fentanix.wcm.api;

public interface MarkingSet extends ReadableMetadataObject {
}
