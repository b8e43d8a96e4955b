// Stands in for the content repository server's client API: a set of independent objects (GroupSet).
package com.fentanix.api.collection;

public interface GroupSet extends IndependentObjectSet {
}
