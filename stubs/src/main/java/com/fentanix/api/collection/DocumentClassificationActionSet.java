// Stands in for the content repository server's client API: a set of independent objects (DocumentClassificationActionSet).
package com.fentanix.api.collection;

public interface DocumentClassificationActionSet extends IndependentObjectSet {
}
