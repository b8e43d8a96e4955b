package com.fentanix.wcm.api;

import java.io.Serializable;
import java.util.List;

/**
 * List of permission descriptions
 */
public interface PermissionDescriptions extends List, Serializable
{
}
