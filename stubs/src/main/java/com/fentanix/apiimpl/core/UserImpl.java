// Part of the stand-in for the content repository server's client API: a user of the settings file.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.User;

public class UserImpl extends EngineObjectImpl implements User {
}
