// Stands in for the content repository server's client API: a list of scalar values (IdList).
package com.fentanix.api.collection;

public interface IdList extends EngineList {
}
