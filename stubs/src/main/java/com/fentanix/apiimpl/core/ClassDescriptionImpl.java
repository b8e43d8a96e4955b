// Part of the stand-in for the content repository server's client API: the description of a class.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Scope;
import com.fentanix.api.meta.ClassDescription;

public class ClassDescriptionImpl extends EngineObjectImpl implements ClassDescription, com.fentanix.api.core.Subscribable {

    public String getClassName() {
        return "ClassDescription";
    }

    public Scope getScope() {
        return (Scope) engine().handle(rec.store.getSelf(), false);
    }

    public Boolean describedIsOfClass(String className) {
        resolve();
        return Boolean.valueOf(((ClassRecord) rec).isSubclassOf(className));
    }
}
