// Stands in for the content repository server's client API: a filing whose head follows the current version of a document's version series.
package com.fentanix.api.core;

public interface DynamicReferentialContainmentRelationship extends ReferentialContainmentRelationship {
}
