// Stands in for the content repository server's client API: a list of dependent objects held by one object.
package com.fentanix.api.collection;

public interface DependentObjectList extends EngineList {
}
