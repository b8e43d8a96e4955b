// Stands in for the content repository server's client API: a set of independent objects (ObjectStoreSet).
package com.fentanix.api.collection;

public interface ObjectStoreSet extends IndependentObjectSet {
}
