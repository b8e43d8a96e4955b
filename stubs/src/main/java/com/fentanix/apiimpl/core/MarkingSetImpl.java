// Part of the stand-in for the content repository server's client API: a marking set.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.MarkingSet;

public class MarkingSetImpl extends EngineObjectImpl implements MarkingSet {
}
