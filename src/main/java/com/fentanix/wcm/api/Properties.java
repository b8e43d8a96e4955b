/*
 * Serializable raw List type for properties; declares no methods of its own.
 */
package com.fentanix.wcm.api;

import java.io.Serializable;
import java.util.List;

public interface Properties extends List, Serializable
{
}
