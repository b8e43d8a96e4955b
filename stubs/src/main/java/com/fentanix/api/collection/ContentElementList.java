// Stands in for the content repository server's client API: a dependent-object list (ContentElementList).
package com.fentanix.api.collection;

public interface ContentElementList extends DependentObjectList {
}
