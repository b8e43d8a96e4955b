// Stands in for the content repository server's client API: a dependent-object list (ChoiceList).
package com.fentanix.api.collection;

public interface ChoiceList extends DependentObjectList {
}
