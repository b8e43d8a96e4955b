// Stands in for the content repository server's client API: a set of independent objects (ClassWorkflowSubscriptionSet).
package com.fentanix.api.collection;

public interface ClassWorkflowSubscriptionSet extends IndependentObjectSet {
}
