// Part of the stand-in for the content repository server's client API: an access control entry.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.AccessPermission;

public class AccessPermissionImpl extends EngineObjectImpl implements AccessPermission {
}
