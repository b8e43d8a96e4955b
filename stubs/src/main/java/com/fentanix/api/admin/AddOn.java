// Stands in for the content repository server's client API: a feature add-on registered in the domain.
package com.fentanix.api.admin;

import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.AddOnType;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;
import java.io.InputStream;

public interface AddOn extends IndependentlyPersistableObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default void set_DisplayName(String value) {
        getProperties().putValue("DisplayName", value);
    }

    default String get_DescriptiveText() {
        return getProperties().getStringValue("DescriptiveText");
    }

    default AddOnType get_AddOnType() {
        Integer v = getProperties().getInteger32Value("AddOnType");
        return v == null ? null : AddOnType.getInstanceFromInt(v.intValue());
    }

    default void set_AddOnType(AddOnType value) {
        getProperties().putValue("AddOnType", value == null ? null : Integer.valueOf(value.getValue()));
    }

    default String get_ScriptType() {
        return getProperties().getStringValue("ScriptType");
    }

    default void set_ScriptType(String value) {
        getProperties().putValue("ScriptType", value);
    }

    default IdList get_Prerequisites() {
        return (IdList) getProperties().getDependentObjectListValue("Prerequisites");
    }

    default void set_Prerequisites(IdList value) {
        getProperties().putValue("Prerequisites", value);
    }

    void setImportDataStream(InputStream stream);

    void setPreImportScriptStream(InputStream stream);

    void setPostImportScriptStream(InputStream stream);
}
