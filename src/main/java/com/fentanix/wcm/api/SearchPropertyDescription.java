package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * This class represents the property descriptions in a Search
 */
public interface SearchPropertyDescription extends PropertyDescription,
        Serializable
{
}
