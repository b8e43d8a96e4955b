// Part of the stand-in for the content repository server's client API: a state of a lifecycle policy.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.DocumentState;

public class DocumentStateImpl extends EngineObjectImpl implements DocumentState {
}
