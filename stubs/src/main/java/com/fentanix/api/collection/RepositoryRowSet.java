// Stands in for the content repository server's client API: the rows of a search.
package com.fentanix.api.collection;

public interface RepositoryRowSet extends EngineSet {
}
