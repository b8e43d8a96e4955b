// Stands in for the content repository server's client API: a set of independent objects.
package com.fentanix.api.collection;

public interface IndependentObjectSet extends EngineSet {
}
