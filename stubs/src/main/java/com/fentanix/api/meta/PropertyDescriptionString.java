// Stands in for the content repository server's client API: the description of a string property.
package com.fentanix.api.meta;

import com.fentanix.api.security.MarkingSet;

public interface PropertyDescriptionString extends PropertyDescription {

    default Integer get_MaximumLengthString() {
        return getProperties().getInteger32Value("MaximumLengthString");
    }

    default Boolean get_UsesLongColumn() {
        return getProperties().getBooleanValue("UsesLongColumn");
    }

    default MarkingSet get_MarkingSet() {
        return (MarkingSet) getProperties().getEngineObjectValue("MarkingSet");
    }
}
