package com.fentanix.wcm.api;

/**
 * This class is a collection of style templates.
 */
public interface StyleTemplates extends ReadableMetadataObjects
{
}
