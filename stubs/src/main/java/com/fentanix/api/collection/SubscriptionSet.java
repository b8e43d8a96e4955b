// Stands in for the content repository server's client API: a set of independent objects (SubscriptionSet).
package com.fentanix.api.collection;

public interface SubscriptionSet extends IndependentObjectSet {
}
