// Stands in for the content repository server's client API: one state of a document lifecycle policy.
package com.fentanix.api.events;

import com.fentanix.api.core.EngineObject;

public interface DocumentState extends EngineObject {

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_StateName() {
        return getProperties().getStringValue("StateName");
    }

    default Boolean get_CanBeDemoted() {
        return getProperties().getBooleanValue("CanBeDemoted");
    }
}
