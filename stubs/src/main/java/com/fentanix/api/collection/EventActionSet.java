// Stands in for the content repository server's client API: a set of independent objects (EventActionSet).
package com.fentanix.api.collection;

public interface EventActionSet extends IndependentObjectSet {
}
