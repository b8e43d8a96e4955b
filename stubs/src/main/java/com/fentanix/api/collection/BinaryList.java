// Stands in for the content repository server's client API: a list of scalar values (BinaryList).
package com.fentanix.api.collection;

public interface BinaryList extends EngineList {
}
