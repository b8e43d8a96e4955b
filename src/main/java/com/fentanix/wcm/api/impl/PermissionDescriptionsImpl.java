/*
 * Backs PermissionDescriptions with a raw ArrayList, so element types go unchecked.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.PermissionDescriptions;

import java.util.ArrayList;

/**
 * A list of AccessPermissionDescription objects.
 */
public class PermissionDescriptionsImpl
      extends ArrayList
      implements PermissionDescriptions
{
    /**
     * Starts empty, with ArrayList's default capacity.
     */
    public PermissionDescriptionsImpl()
    {
        super();
    }
}
