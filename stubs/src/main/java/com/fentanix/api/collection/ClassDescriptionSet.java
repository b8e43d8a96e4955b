// Stands in for the content repository server's client API: a set of independent objects (ClassDescriptionSet).
package com.fentanix.api.collection;

public interface ClassDescriptionSet extends IndependentObjectSet {
}
