package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * <p/>
 * Represents the valid permission settings for the target object. Each
 * AccessPermissionDescription object represents a single access permission
 * entry as found in an access control list.
 */
public interface AccessPermissionDescription extends ValueObject, Serializable {

    /**
     * Returns the user's name.
     *
     * @return user's name
     */
    public abstract String getDisplayName();

    /**
     * Returns the user's text description.
     *
     * @return user's text description
     */
    public abstract String getDescriptiveText();

    /**
     * Returns the user's access mask.
     *
     * @return user's access mask
     */
    public abstract int getAccessMask();

    /**
     * Returns the user's permission type.
     *
     * @return user's permission type
     */
    public abstract int getPermissionType();

}
