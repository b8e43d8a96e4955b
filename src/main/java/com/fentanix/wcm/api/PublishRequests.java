/*
 * Type for publish requests that declares no members beyond ReadableMetadataObjects.
 */
package com.fentanix.wcm.api;

public interface PublishRequests extends ReadableMetadataObjects {
   
}
