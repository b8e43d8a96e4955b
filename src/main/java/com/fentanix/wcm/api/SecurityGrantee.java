package com.fentanix.wcm.api;

/**
 * This is an interface that supports security for users/groups.
 */
public interface SecurityGrantee extends BaseObject
{
    /**
     * Returns all the parent groups for this security grantee.
     */
    public Groups getParentGroups();
}
