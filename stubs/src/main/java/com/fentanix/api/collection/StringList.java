// Stands in for the content repository server's client API: a list of scalar values (StringList).
package com.fentanix.api.collection;

public interface StringList extends EngineList {
}
