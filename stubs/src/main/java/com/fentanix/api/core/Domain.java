// Stands in for the content repository server's client API: the domain: the object stores, add-ons and users of one repository.
package com.fentanix.api.core;

import com.fentanix.api.collection.AddOnSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.util.Id;

public interface Domain extends IndependentlyPersistableObject, InstantiatingScope {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default ObjectStoreSet get_ObjectStores() {
        return (ObjectStoreSet) getProperties().getIndependentObjectSetValue("ObjectStores");
    }

    default AddOnSet get_AddOns() {
        return (AddOnSet) getProperties().getIndependentObjectSetValue("AddOns");
    }

    default PEConnectionPointSet get_PEConnectionPoints() {
        return (PEConnectionPointSet) getProperties().getIndependentObjectSetValue("PEConnectionPoints");
    }
}
