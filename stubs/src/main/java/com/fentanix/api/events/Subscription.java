// Stands in for the content repository server's client API: a subscription of an event action to events on a target.
package com.fentanix.api.events;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.core.Subscribable;
import com.fentanix.api.util.Id;

public interface Subscription extends IndependentlyPersistableObject, RepositoryObject {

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

    default String get_FilterExpression() {
        return getProperties().getStringValue("FilterExpression");
    }

    default Boolean get_IsEnabled() {
        return getProperties().getBooleanValue("IsEnabled");
    }

    default AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue("Permissions");
    }

    default Subscribable get_SubscriptionTarget() {
        return (Subscribable) getProperties().getEngineObjectValue("SubscriptionTarget");
    }

    default EventAction get_EventAction() {
        return (EventAction) getProperties().getEngineObjectValue("EventAction");
    }

    default DependentObjectList get_SubscribedEvents() {
        return getProperties().getDependentObjectListValue("SubscribedEvents");
    }
}
