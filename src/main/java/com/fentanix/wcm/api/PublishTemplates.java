/*
 * Type for publish templates that declares no members beyond ReadableMetadataObjects.
 */
package com.fentanix.wcm.api;

public interface PublishTemplates extends ReadableMetadataObjects {

}
