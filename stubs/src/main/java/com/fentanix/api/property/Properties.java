// Stands in for the content repository server's client API: the property cache of an object.
package com.fentanix.api.property;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;
import java.util.Date;
import java.util.Iterator;

public interface Properties {

    /** The named property; throws API_PROPERTY_NOT_IN_CACHE when it is not present. */
    Property get(String name);

    boolean isPropertyPresent(String name);

    /** The present properties, as Property objects. */
    Iterator iterator();

    int size();

    Object getObjectValue(String name);

    String getStringValue(String name);

    Integer getInteger32Value(String name);

    Double getFloat64Value(String name);

    Boolean getBooleanValue(String name);

    Date getDateTimeValue(String name);

    Id getIdValue(String name);

    byte[] getBinaryValue(String name);

    EngineObject getEngineObjectValue(String name);

    IndependentObjectSet getIndependentObjectSetValue(String name);

    DependentObjectList getDependentObjectListValue(String name);

    void putValue(String name, Object value);

    void putObjectValue(String name, Object value);
}
