package com.fentanix.wcm.api;

/**
 * <p/>
 * Represents a list of general, top level ClassDescription metadata objects.
 */
public interface ClassDescriptions extends ReadableMetadataObjects {


}
