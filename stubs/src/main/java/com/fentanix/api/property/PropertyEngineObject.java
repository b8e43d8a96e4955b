// Stands in for the content repository server's client API: an object-valued property.
package com.fentanix.api.property;

import com.fentanix.api.core.ObjectReference;

public interface PropertyEngineObject extends Property {

    /** The reference to the object the property points at, or null when it is unset. */
    ObjectReference getObjectReference();
}
