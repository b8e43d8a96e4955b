// Stands in for the content repository server's client API: a set of independent objects (FolderSet).
package com.fentanix.api.collection;

public interface FolderSet extends IndependentObjectSet {
}
