// Stands in for the content repository server's client API: a set of independent objects (PEConnectionPointSet).
package com.fentanix.api.collection;

public interface PEConnectionPointSet extends IndependentObjectSet {
}
