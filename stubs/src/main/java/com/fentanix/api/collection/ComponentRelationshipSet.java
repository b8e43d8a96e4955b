// Stands in for the content repository server's client API: a set of independent objects (ComponentRelationshipSet).
package com.fentanix.api.collection;

public interface ComponentRelationshipSet extends IndependentObjectSet {
}
