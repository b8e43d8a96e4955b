// Stands in for the content repository server's client API: the description of a class: its name, superclass and property descriptions.
package com.fentanix.api.meta;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.Scope;
import com.fentanix.api.util.Id;

public interface ClassDescription extends IndependentObject {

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

    default Boolean get_IsHidden() {
        return getProperties().getBooleanValue("IsHidden");
    }

    default Boolean get_AllowsInstances() {
        return getProperties().getBooleanValue("AllowsInstances");
    }

    default ClassDescription get_SuperclassDescription() {
        return (ClassDescription) getProperties().getEngineObjectValue("SuperclassDescription");
    }

    default PropertyDescriptionList get_PropertyDescriptions() {
        return (PropertyDescriptionList) getProperties().getDependentObjectListValue("PropertyDescriptions");
    }

    default PropertyDescriptionList get_ProperSubclassPropertyDescriptions() {
        return (PropertyDescriptionList) getProperties().getDependentObjectListValue("ProperSubclassPropertyDescriptions");
    }

    default ClassDescriptionSet get_ImmediateSubclassDescriptions() {
        return (ClassDescriptionSet) getProperties().getIndependentObjectSetValue("ImmediateSubclassDescriptions");
    }

    default AccessPermissionList get_DefaultInstancePermissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("DefaultInstancePermissions");
    }

    /** The domain or object store the class belongs to. */
    Scope getScope();

    /** Whether the described class is the named class or one of its subclasses. */
    Boolean describedIsOfClass(String className);
}
