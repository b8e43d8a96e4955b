// Stands in for the content repository server's client API: a scope that objects are created and fetched in.
package com.fentanix.api.core;

public interface InstantiatingScope extends Scope {

    EngineObject getObject(String classIdentity, com.fentanix.api.util.Id objectId);

    EngineObject getObject(String classIdentity, String objectIdentity);
}
