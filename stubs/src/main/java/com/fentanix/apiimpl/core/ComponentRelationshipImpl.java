// Part of the stand-in for the content repository server's client API: a component relationship of a compound document.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ComponentRelationship;

public class ComponentRelationshipImpl extends EngineObjectImpl implements ComponentRelationship {
}
