// Part of the stand-in for the content repository server's client API: the definition of a class,
// a view of the same class as its class description.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;

public class ClassDefinitionImpl extends EngineObjectImpl implements ClassDefinition {

    public String getClassName() {
        return "ClassDefinition";
    }
}
