// Part of the stand-in for the content repository server's client API: what a property cache reads
// from and writes to (an object or a search row).
package com.fentanix.apiimpl.property;

import com.fentanix.api.constants.PropertyState;
import java.util.List;

public interface PropertySource {

    /** The value in API form: String, Integer, Double, Boolean, Date, Id, byte[], an EngineObject or an engine collection. */
    Object readValue(String name);

    void writeValue(String name, Object value);

    boolean isPresent(String name);

    /** The names of the present properties, in order. */
    List presentNames();

    /** {TypeID value, cardinality value} of the property, or null when it is not described. */
    int[] typeOf(String name);

    PropertyState stateOf(String name);

    boolean isSettable(String name);
}
