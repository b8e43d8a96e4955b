/*
 * Collection type that inherits everything from ReadableMetadataObjects and adds nothing.
 */
package com.fentanix.wcm.api;

public interface Groups extends ReadableMetadataObjects  {
}
