/*
 * Backs Properties with a raw ArrayList, so element types go unchecked.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Properties;

import java.util.ArrayList;

/**
 * A list of Property objects.
 */
public class PropertiesImpl
      extends ArrayList
      implements Properties
{
    /**
     * Starts as an empty list.
     */
    public PropertiesImpl()
    {
        super();
    }
}
