// Stands in for the content repository server's client API: a list of scalar values (Float64List).
package com.fentanix.api.collection;

public interface Float64List extends EngineList {
}
