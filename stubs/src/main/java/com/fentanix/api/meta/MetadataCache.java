// Stands in for the content repository server's client API: the cache of class descriptions.
package com.fentanix.api.meta;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.InstantiatingScope;

public interface MetadataCache {

    ClassDescription getClassDescription(EngineObject object);

    ClassDescription getClassDescription(InstantiatingScope scope, String classIdentity);
}
