// Stands in for the content repository server's client API: an object with its own identity, fetched by id or path.
package com.fentanix.api.core;

import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;

public interface IndependentObject extends EngineObject {

    ObjectReference getObjectReference();

    void fetchProperties(PropertyFilter filter);

    void fetchProperties(String[] propertyNames);

    Property fetchProperty(String propertyName, PropertyFilter filter);

    void refresh();

    void refresh(PropertyFilter filter);

    void refresh(String[] propertyNames);

    /** The access rights the signed-in user has on the object. */
    Integer getAccessAllowed();
}
