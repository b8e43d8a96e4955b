// Stands in for the content repository server's client API: a set of independent objects (WorkflowDefinitionSet).
package com.fentanix.api.collection;

public interface WorkflowDefinitionSet extends IndependentObjectSet {
}
