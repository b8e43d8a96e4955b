// Stands in for the content repository server's client API: a set of independent objects (ReferentialContainmentRelationshipSet).
package com.fentanix.api.collection;

public interface ReferentialContainmentRelationshipSet extends IndependentObjectSet {
}
