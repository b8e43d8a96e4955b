package com.fentanix.wcm.api;

/**
 * This is an interface class that
 * supports setting permissions.
 */
public interface WriteableSecurityObject extends WriteableMetadataObject,
        ReadableSecurityObject
{
    /**
     * Set the permissions associated with this object instance
     * 
     */
    public void setPermissions(Permissions perms);

    /**
     * Sets the permissions of a security grantee on the object.
     * 
     * @param perms The value of perms is a single Permissions instance
     * @param user The value of user is a security grantee.
     */
    public void setPermissions(Permissions perms, String user);
}
