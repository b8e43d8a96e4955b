// Stands in for the content repository server's client API: a set of markings.
package com.fentanix.api.security;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

public interface MarkingSet extends IndependentObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default DependentObjectList get_Markings() {
        return getProperties().getDependentObjectListValue("Markings");
    }
}
