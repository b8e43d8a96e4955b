// Stands in for the content repository server's client API: a relationship between a parent and a child component of a compound document.
package com.fentanix.api.core;

import com.fentanix.api.constants.ComponentCascadeDeleteAction;
import com.fentanix.api.constants.ComponentPreventDeleteAction;
import com.fentanix.api.constants.ComponentRelationshipType;
import com.fentanix.api.constants.VersionBindType;
import com.fentanix.api.util.Id;

public interface ComponentRelationship extends IndependentlyPersistableObject, RepositoryObject {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default Document get_ParentComponent() {
        return (Document) getProperties().getEngineObjectValue("ParentComponent");
    }

    default void set_ParentComponent(Document parent) {
        getProperties().putValue("ParentComponent", parent);
    }

    default Document get_ChildComponent() {
        return (Document) getProperties().getEngineObjectValue("ChildComponent");
    }

    default void set_ChildComponent(Document child) {
        getProperties().putValue("ChildComponent", child);
    }

    default ComponentRelationshipType get_ComponentRelationshipType() {
        Integer v = getProperties().getInteger32Value("ComponentRelationshipType");
        return v == null ? null : ComponentRelationshipType.getInstanceFromInt(v.intValue());
    }

    default void set_ComponentRelationshipType(ComponentRelationshipType type) {
        getProperties().putValue("ComponentRelationshipType", type == null ? null : Integer.valueOf(type.getValue()));
    }

    default VersionBindType get_VersionBindType() {
        Integer v = getProperties().getInteger32Value("VersionBindType");
        return v == null ? null : VersionBindType.getInstanceFromInt(v.intValue());
    }

    default void set_VersionBindType(VersionBindType type) {
        getProperties().putValue("VersionBindType", type == null ? null : Integer.valueOf(type.getValue()));
    }

    default ComponentCascadeDeleteAction get_ComponentCascadeDelete() {
        Integer v = getProperties().getInteger32Value("ComponentCascadeDelete");
        return v == null ? null : ComponentCascadeDeleteAction.getInstanceFromInt(v.intValue());
    }

    default void set_ComponentCascadeDelete(ComponentCascadeDeleteAction action) {
        getProperties().putValue("ComponentCascadeDelete", action == null ? null : Integer.valueOf(action.getValue()));
    }

    default ComponentPreventDeleteAction get_ComponentPreventDelete() {
        Integer v = getProperties().getInteger32Value("ComponentPreventDelete");
        return v == null ? null : ComponentPreventDeleteAction.getInstanceFromInt(v.intValue());
    }

    default void set_ComponentPreventDelete(ComponentPreventDeleteAction action) {
        getProperties().putValue("ComponentPreventDelete", action == null ? null : Integer.valueOf(action.getValue()));
    }

    default Integer get_ComponentSortOrder() {
        return getProperties().getInteger32Value("ComponentSortOrder");
    }

    default void set_ComponentSortOrder(Integer order) {
        getProperties().putValue("ComponentSortOrder", order);
    }

    default Boolean get_CopyToReservation() {
        return getProperties().getBooleanValue("CopyToReservation");
    }

    default void set_CopyToReservation(Boolean copy) {
        getProperties().putValue("CopyToReservation", copy);
    }

    default String get_LabelBindValue() {
        return getProperties().getStringValue("LabelBindValue");
    }

    default void set_LabelBindValue(String label) {
        getProperties().putValue("LabelBindValue", label);
    }

    default String get_URIValue() {
        return getProperties().getStringValue("URIValue");
    }

    default void set_URIValue(String uri) {
        getProperties().putValue("URIValue", uri);
    }
}
