// Stands in for the content repository server's client API: a list of scalar values (Integer32List).
package com.fentanix.api.collection;

public interface Integer32List extends EngineList {
}
