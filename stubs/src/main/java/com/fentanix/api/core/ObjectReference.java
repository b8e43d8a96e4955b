// Stands in for the content repository server's client API: the identity of an object: its class, id or path, and object store.
package com.fentanix.api.core;

public interface ObjectReference {

    String getClassIdentity();

    String getObjectIdentity();

    String getObjectStoreIdentity();
}
