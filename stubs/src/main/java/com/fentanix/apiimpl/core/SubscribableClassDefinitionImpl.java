// Part of the stand-in for the content repository server's client API: the definition of a class
// whose instances can be subscribed to.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.SubscribableClassDefinition;

public class SubscribableClassDefinitionImpl extends ClassDefinitionImpl implements SubscribableClassDefinition {

    public String getClassName() {
        return "SubscribableClassDefinition";
    }
}
