/*
 * Marker interface over BaseObject that declares no members of its own.
 */
package com.fentanix.wcm.api;

public interface GettableObject extends BaseObject {
}
