// Part of the stand-in for the content repository server's client API: the domain.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

public class DomainImpl extends EngineObjectImpl implements Domain {

    public EngineObject getObject(String classIdentity, Id objectId) {
        return getObject(classIdentity, objectId.toString());
    }

    /** A reference to an object of the domain (an object store, add-on, user or group); it is not fetched. */
    public EngineObject getObject(String classIdentity, String objectIdentity) {
        return engine().reference(rec.store, classIdentity, objectIdentity, classIdentity);
    }
}
