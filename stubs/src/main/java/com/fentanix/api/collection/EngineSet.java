// Stands in for the content repository server's client API: a set of independent objects or rows, read page by page.
package com.fentanix.api.collection;

public interface EngineSet extends EngineCollection {

    PageIterator pageIterator();

    boolean isEmpty();
}
