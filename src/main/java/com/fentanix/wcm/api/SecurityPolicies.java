package com.fentanix.wcm.api;

/**
 * This is an interface that represents the SecurityPolicy class collection. 
 */
public interface SecurityPolicies extends ReadableMetadataObjects
{
}
