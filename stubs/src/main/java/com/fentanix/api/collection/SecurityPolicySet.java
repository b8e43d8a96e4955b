// Stands in for the content repository server's client API: a set of independent objects (SecurityPolicySet).
package com.fentanix.api.collection;

public interface SecurityPolicySet extends IndependentObjectSet {
}
