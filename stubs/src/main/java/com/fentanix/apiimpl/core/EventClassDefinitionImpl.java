// Part of the stand-in for the content repository server's client API: the definition of an event class.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.EventClassDefinition;

public class EventClassDefinitionImpl extends SubscribableClassDefinitionImpl implements EventClassDefinition {

    public String getClassName() {
        return "EventClassDefinition";
    }
}
