// Part of the stand-in for the content repository server's client API: a group of the settings file.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.Group;

public class GroupImpl extends EngineObjectImpl implements Group {
}
