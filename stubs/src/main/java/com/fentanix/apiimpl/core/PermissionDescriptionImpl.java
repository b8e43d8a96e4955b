// Part of the stand-in for the content repository server's client API: the description of an access right.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.PermissionDescription;

public class PermissionDescriptionImpl extends EngineObjectImpl implements PermissionDescription {
}
