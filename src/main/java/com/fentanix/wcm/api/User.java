package com.fentanix.wcm.api;

/**
 * This is an interface class that represents the User class
 */
public interface User extends BaseObject, SecurityGrantee,
        ReadableMetadataObject
{
}
