// Stands in for the content repository server's client API: a dependent-object list (PropertyDescriptionList).
package com.fentanix.api.collection;

public interface PropertyDescriptionList extends DependentObjectList {
}
