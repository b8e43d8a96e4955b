// Part of the stand-in for the content repository server's client API: an object store.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;

/**
 * getObject only builds a reference through the engine; fetchObject also fetches it and applies
 * the property filter.
 */
public class ObjectStoreImpl extends EngineObjectImpl implements ObjectStore {

    /** The contents of this object store. */
    StoreData data() {
        return engine().storeOf(rec);
    }

    public ObjectStore getObjectStore() {
        return this;
    }

    public IndependentObject fetchObject(String classIdentity, String objectIdentity, PropertyFilter filter) {
        EngineObjectImpl o = engine().reference(data(), classIdentity, objectIdentity, classIdentity);
        o.fetch();
        o.applyFilter(filter);
        return (IndependentObject) o;
    }

    public EngineObject getObject(String classIdentity, Id objectId) {
        return getObject(classIdentity, objectId.toString());
    }

    public EngineObject getObject(String classIdentity, String objectIdentity) {
        return engine().reference(data(), classIdentity, objectIdentity, classIdentity);
    }
}
