// Stands in for the content repository server's client API: a dependent-object list (DocumentStateList).
package com.fentanix.api.collection;

public interface DocumentStateList extends DependentObjectList {
}
