// Stands in for the content repository server's client API: a set of independent objects (AddOnSet).
package com.fentanix.api.collection;

public interface AddOnSet extends IndependentObjectSet {
}
