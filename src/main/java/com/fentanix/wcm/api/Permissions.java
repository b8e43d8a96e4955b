/*
 * Raw Serializable List of permissions that can also report them as one int mask.
 */
package com.fentanix.wcm.api;

import java.io.Serializable;
import java.util.List;

/**
 * List of permissions
 */
public interface Permissions extends List, Serializable
{

    int asMask();

}
