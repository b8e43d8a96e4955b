package com.fentanix.wcm.api;

/**
 * This class is a collection of stored searches
 */
public interface StoredSearches extends ReadableMetadataObjects
{
}
