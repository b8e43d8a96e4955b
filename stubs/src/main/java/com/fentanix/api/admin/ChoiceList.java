// Stands in for the content repository server's client API: a list of allowed property values.
package com.fentanix.api.admin;

import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface ChoiceList extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default String get_DescriptiveText() {
        return getProperties().getStringValue("DescriptiveText");
    }

    default TypeID get_DataType() {
        Integer v = getProperties().getInteger32Value("DataType");
        return v == null ? null : TypeID.getInstanceFromInt(v.intValue());
    }

    default Boolean get_HasHierarchy() {
        return getProperties().getBooleanValue("HasHierarchy");
    }

    default com.fentanix.api.collection.ChoiceList get_ChoiceValues() {
        return (com.fentanix.api.collection.ChoiceList) getProperties().getDependentObjectListValue("ChoiceValues");
    }
}
