package com.fentanix.wcm.api;

/**
 * The Users class represents a collection of User instances. 
 */
public interface Users extends ReadableMetadataObjects
{

}
