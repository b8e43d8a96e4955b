// Stands in for the content repository server's client API: a connection point of the workflow engine registered in the domain.
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

public interface PEConnectionPoint extends IndependentObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }
}
