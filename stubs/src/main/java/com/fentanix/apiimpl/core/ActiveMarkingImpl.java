// Part of the stand-in for the content repository server's client API: a marking applied to a property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.ActiveMarking;

public class ActiveMarkingImpl extends EngineObjectImpl implements ActiveMarking {
}
