// Stands in for the content repository server's client API: an object that lives in an object store.
package com.fentanix.api.core;

public interface RepositoryObject extends EngineObject {

    ObjectStore getObjectStore();
}
