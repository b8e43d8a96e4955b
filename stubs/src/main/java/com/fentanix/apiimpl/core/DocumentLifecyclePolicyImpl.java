// Part of the stand-in for the content repository server's client API: a document lifecycle policy.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.DocumentLifecyclePolicy;

public class DocumentLifecyclePolicyImpl extends EngineObjectImpl implements DocumentLifecyclePolicy {
}
