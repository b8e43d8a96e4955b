// Stands in for the content repository server's client API: a set of independent objects (ChoiceListSet).
package com.fentanix.api.collection;

public interface ChoiceListSet extends IndependentObjectSet {
}
