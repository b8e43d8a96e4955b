package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * This is an interface for a SecurityTemplate. A Security Template holds a
 * set of security permissions.
 * 
 */
public interface SecurityTemplate extends ValueObject, Serializable
{
    /**
     * Returns the name of the SecurityTemplate.
     */
    public String getDisplayName();

    /**
     * Returns whether the SecurityTemplate is enabled.
     */
    public boolean getIsEnabled();

    /**
     * Returns the apply state ID of the security template.
     */
    public String getApplyStateId();

    /**
     * Returns the complete set of permission descriptors which comprises the
     * contents of a security template.
     */
    public Permissions getPermissions();

    /**
     * Return the permission descriptor associated with a specific security
     * grantee in the security template.
     * 
     * @param user The value of the user parameter is security grantee name.
     */
    public Permissions getPermissions(String user);

    /**
     * Set the descriptive label name of the SecurityTemplate.
     * 
     */
    public void setDisplayName(String display);

    /**
     * Set whether the security template is enabled.
     * 
     */
    public void setIsEnabled(boolean enabled);

    /**
     * Set the apply state ID of a security template.
     * 
     */
    public void setApplyStateId(String applyStateId);

    /**
     * Sets the complete set of users and their permission.
     * 
     */
    public void setPermissions(Permissions perms);

    /**
     * Sets the permissions of the security grantee in the security
     * template.
     * 
     */
    public void setPermissions(Permissions perms, String user);

    /**
     * Returns the class ID for this SecurityTemplate.
     */
    public String getClassId();

    /**
     * Returns a set of property (permission) descriptions.
     */
    public PermissionDescriptions getTemplatePermissionDescriptions();
}
