// Stands in for the content repository server's client API: a set of independent objects (InstanceWorkflowSubscriptionSet).
package com.fentanix.api.collection;

public interface InstanceWorkflowSubscriptionSet extends IndependentObjectSet {
}
