// Stands in for the content repository server's client API: a set of independent objects (VersionableSet).
package com.fentanix.api.collection;

public interface VersionableSet extends IndependentObjectSet {
}
