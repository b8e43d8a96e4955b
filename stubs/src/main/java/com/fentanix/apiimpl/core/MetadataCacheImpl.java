// Part of the stand-in for the content repository server's client API: class descriptions by
// scope and name; they are read from the classes of the object store or domain.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.MetadataCache;

final class MetadataCacheImpl implements MetadataCache {

    public ClassDescription getClassDescription(EngineObject object) {
        EngineObjectImpl o = (EngineObjectImpl) object;
        return (ClassDescription) Engine.get().handle(o.rec.getClassRecord(), true);
    }

    public ClassDescription getClassDescription(InstantiatingScope scope, String classIdentity) {
        return Engine.get().getClassDescription(scope, classIdentity, null, true);
    }
}
