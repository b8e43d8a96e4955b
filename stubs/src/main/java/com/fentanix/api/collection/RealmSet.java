// Stands in for the content repository server's client API: a set of independent objects (RealmSet).
package com.fentanix.api.collection;

public interface RealmSet extends IndependentObjectSet {
}
