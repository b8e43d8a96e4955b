// Part of the stand-in for the content repository server's client API: the filing of a document that follows its current version.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.DynamicReferentialContainmentRelationship;

public class DynamicReferentialContainmentRelationshipImpl extends ReferentialContainmentRelationshipImpl implements DynamicReferentialContainmentRelationship {
}
