// Stands in for the content repository server's client API: one entry of a choice list.
package com.fentanix.api.admin;

import com.fentanix.api.collection.ChoiceList;
import com.fentanix.api.constants.ChoiceType;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface Choice extends RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default ChoiceType get_ChoiceType() {
        Integer v = getProperties().getInteger32Value("ChoiceType");
        return v == null ? null : ChoiceType.getInstanceFromInt(v.intValue());
    }

    default String get_ChoiceStringValue() {
        return getProperties().getStringValue("ChoiceStringValue");
    }

    default Integer get_ChoiceIntegerValue() {
        return getProperties().getInteger32Value("ChoiceIntegerValue");
    }

    default ChoiceList get_ChoiceValues() {
        return (ChoiceList) getProperties().getDependentObjectListValue("ChoiceValues");
    }
}
