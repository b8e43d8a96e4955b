package com.fentanix.wcm.api;

/**
 * This is a collection of Search PropertyDescriptions
 */
public interface SearchPropertyDescriptions extends ReadableMetadataObjects
{
}
