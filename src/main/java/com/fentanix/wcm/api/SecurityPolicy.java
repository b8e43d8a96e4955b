package com.fentanix.wcm.api;

/**
 * This is an interface that represents the SecurityPolicy class
 */
public interface SecurityPolicy extends CreatableObject, GettableObject,
        WriteableSecurityObject
{
    /**
     * Returns a string containing the permissions in XML format.
     * 
     */
    public String getPermissionsXML();

    /**
     * Returns the effective access rights of the current user.
     * 
     */
    public Permissions getUserAccess();

    /**
     * Returns the effective rights for a user with a given securityGrantee.
     * 
     */
    public Permissions getUserAccess(String securityGrantee);

    /**
     * Returns the effective access rights for a user given the user's
     * securityGrantee and objectType.
     * 
     * @param objectType The value of objectType is allowed to be a class value
     *                only. The value of objectType must be the class ID or
     *                symbolic name.
     */
    public Permissions getUserAccess(String user, String objectType);

    /**
     * Deletes the SecurityPolicy.
     * 
     */
    public void delete();

    /**
     * Returns the security templates of the SecurityPolicy in XML format.
     * 
     */
    public String getTemplatesXML();
}
