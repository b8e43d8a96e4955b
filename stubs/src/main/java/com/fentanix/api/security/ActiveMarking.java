// Stands in for the content repository server's client API: a marking applied to a property of an object.
package com.fentanix.api.security;

import com.fentanix.api.core.EngineObject;

public interface ActiveMarking extends EngineObject {

    default Marking get_Marking() {
        return (Marking) getProperties().getEngineObjectValue("Marking");
    }

    default String get_PropertyDisplayName() {
        return getProperties().getStringValue("PropertyDisplayName");
    }
}
