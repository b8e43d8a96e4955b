// Stands in for the content repository server's client API: a list of scalar values (BooleanList).
package com.fentanix.api.collection;

public interface BooleanList extends EngineList {
}
