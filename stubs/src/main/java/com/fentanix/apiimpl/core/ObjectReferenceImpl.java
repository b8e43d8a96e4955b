// Part of the stand-in for the content repository server's client API: the identity of an object.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectReference;

final class ObjectReferenceImpl implements ObjectReference {

    private final String classIdentity;
    private final String objectIdentity;
    private final String objectStoreIdentity;

    ObjectReferenceImpl(String classIdentity, String objectIdentity, String objectStoreIdentity) {
        this.classIdentity = classIdentity;
        this.objectIdentity = objectIdentity;
        this.objectStoreIdentity = objectStoreIdentity;
    }

    public String getClassIdentity() {
        return classIdentity;
    }

    public String getObjectIdentity() {
        return objectIdentity;
    }

    /** The id of the object store, or an empty string for an object of the domain. */
    public String getObjectStoreIdentity() {
        return objectStoreIdentity;
    }
}
