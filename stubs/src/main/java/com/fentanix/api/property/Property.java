// Stands in for the content repository server's client API: one property of an object.
package com.fentanix.api.property;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;
import java.util.Date;

public interface Property {

    String getPropertyName();

    PropertyState getState();

    boolean isSettable();

    Object getObjectValue();

    void setObjectValue(Object value);

    String getStringValue();

    Integer getInteger32Value();

    Double getFloat64Value();

    Boolean getBooleanValue();

    Date getDateTimeValue();

    Id getIdValue();

    byte[] getBinaryValue();

    EngineObject getEngineObjectValue();

    IndependentObjectSet getIndependentObjectSetValue();

    DependentObjectList getDependentObjectListValue();

    StringList getStringListValue();

    Integer32List getInteger32ListValue();

    Float64List getFloat64ListValue();

    BooleanList getBooleanListValue();

    DateTimeList getDateTimeListValue();

    IdList getIdListValue();

    BinaryList getBinaryListValue();
}
