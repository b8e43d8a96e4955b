// Stands in for the content repository server's client API: the description of one property of a class.
package com.fentanix.api.meta;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

public interface PropertyDescription extends EngineObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_SymbolicName() {
        return getProperties().getStringValue("SymbolicName");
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

    default Cardinality get_Cardinality() {
        Integer v = getProperties().getInteger32Value("Cardinality");
        return v == null ? null : Cardinality.getInstanceFromInt(v.intValue());
    }

    default ChoiceList get_ChoiceList() {
        return (ChoiceList) getProperties().getEngineObjectValue("ChoiceList");
    }

    default Boolean get_IsHidden() {
        return getProperties().getBooleanValue("IsHidden");
    }

    default Boolean get_IsOrderable() {
        return getProperties().getBooleanValue("IsOrderable");
    }

    default Boolean get_IsReadOnly() {
        return getProperties().getBooleanValue("IsReadOnly");
    }

    default Boolean get_IsSearchable() {
        return getProperties().getBooleanValue("IsSearchable");
    }

    default Boolean get_IsSelectable() {
        return getProperties().getBooleanValue("IsSelectable");
    }

    default Boolean get_IsSystemGenerated() {
        return getProperties().getBooleanValue("IsSystemGenerated");
    }

    default Boolean get_IsSystemOwned() {
        return getProperties().getBooleanValue("IsSystemOwned");
    }

    default Boolean get_IsValueRequired() {
        return getProperties().getBooleanValue("IsValueRequired");
    }

    default Boolean get_RequiresUniqueElements() {
        return getProperties().getBooleanValue("RequiresUniqueElements");
    }

    default PropertySettability get_Settability() {
        Integer v = getProperties().getInteger32Value("Settability");
        return v == null ? null : PropertySettability.getInstanceFromInt(v.intValue());
    }

    /** The ids of the property template and its aliases. */
    default IdList get_Ids() {
        return (IdList) getProperties().getObjectValue("Ids");
    }
}
