// Stands in for the content repository server's client API: a set of independent objects (UserSet).
package com.fentanix.api.collection;

public interface UserSet extends IndependentObjectSet {
}
