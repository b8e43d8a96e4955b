// Part of the stand-in for the content repository server's client API: a marking.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.Marking;

public class MarkingImpl extends EngineObjectImpl implements Marking {
}
