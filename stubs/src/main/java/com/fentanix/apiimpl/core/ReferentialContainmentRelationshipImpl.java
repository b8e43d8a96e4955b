// Part of the stand-in for the content repository server's client API: the filing of an object in a folder.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ReferentialContainmentRelationship;

public class ReferentialContainmentRelationshipImpl extends EngineObjectImpl implements ReferentialContainmentRelationship {
}
