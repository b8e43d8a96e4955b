package com.fentanix.wcm.api;

/**
 * This is the base interface class that
 * supports permissions.
 */
public interface ReadableSecurityObject extends ReadableMetadataObject
{
    /**
     * Get the permissions associated with this object instance
     */
    public Permissions getPermissions();

    /**
     * Get the permissions associated with the object for the given name.
     *
     * @param  name the user to retrieve permissions for.
     * @return the permissions associated with the object.
     */
    public Permissions getPermissions(String name);

    /**
     * Gives access as a bare int mask, where getPermissions gives a Permissions object.
     */
    public int getAccessMask();

}
