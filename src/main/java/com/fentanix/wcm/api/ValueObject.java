package com.fentanix.wcm.api;

/**
 * This represents a placeholder for any objects that are allowed in a Value.
 * 
 */
public interface ValueObject
{
}
