// Part of the stand-in for the content repository server's client API: a security policy.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.SecurityPolicy;

public class SecurityPolicyImpl extends EngineObjectImpl implements SecurityPolicy {
}
