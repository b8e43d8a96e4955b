// Stands in for the content repository server's client API: an event class a subscription listens for.
package com.fentanix.api.events;

import com.fentanix.api.admin.EventClassDefinition;
import com.fentanix.api.core.EngineObject;

public interface SubscribedEvent extends EngineObject {

    default EventClassDefinition get_EventClass() {
        return (EventClassDefinition) getProperties().getEngineObjectValue("EventClass");
    }

    default void set_EventClass(EventClassDefinition value) {
        getProperties().putValue("EventClass", value);
    }
}
