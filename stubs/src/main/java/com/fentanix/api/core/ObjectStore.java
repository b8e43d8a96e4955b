// Stands in for the content repository server's client API: an object store: the objects, classes and folder tree of one repository store.
package com.fentanix.api.core;

import com.fentanix.api.collection.ChoiceListSet;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.DocumentClassificationActionSet;
import com.fentanix.api.collection.EventActionSet;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.SecurityPolicySet;
import com.fentanix.api.collection.WorkflowDefinitionSet;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import java.util.Date;

public interface ObjectStore extends IndependentlyPersistableObject, RepositoryObject, InstantiatingScope {

    default Id get_Id() {
        return getProperties().getIdValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default String get_SymbolicName() {
        return getProperties().getStringValue("SymbolicName");
    }

    default Date get_DateCreated() {
        return getProperties().getDateTimeValue("DateCreated");
    }

    default Date get_DateLastModified() {
        return getProperties().getDateTimeValue("DateLastModified");
    }

    default Domain get_Domain() {
        return (Domain) getProperties().getEngineObjectValue("Domain");
    }

    default Folder get_RootFolder() {
        return (Folder) getProperties().getEngineObjectValue("RootFolder");
    }

    default FolderSet get_TopFolders() {
        return (FolderSet) getProperties().getIndependentObjectSetValue("TopFolders");
    }

    default ClassDescriptionSet get_ClassDescriptions() {
        return (ClassDescriptionSet) getProperties().getIndependentObjectSetValue("ClassDescriptions");
    }

    default ChoiceListSet get_ChoiceLists() {
        return (ChoiceListSet) getProperties().getIndependentObjectSetValue("ChoiceLists");
    }

    default SecurityPolicySet get_SecurityPolicies() {
        return (SecurityPolicySet) getProperties().getIndependentObjectSetValue("SecurityPolicies");
    }

    default EventActionSet get_EventActions() {
        return (EventActionSet) getProperties().getIndependentObjectSetValue("EventActions");
    }

    default DocumentClassificationActionSet get_DocumentClassificationActions() {
        return (DocumentClassificationActionSet) getProperties().getIndependentObjectSetValue("DocumentClassificationActions");
    }

    default WorkflowDefinitionSet get_WorkflowDefinitions() {
        return (WorkflowDefinitionSet) getProperties().getIndependentObjectSetValue("WorkflowDefinitions");
    }

    /** Fetches an object of the class by id or by path; throws E_OBJECT_NOT_FOUND when there is none. */
    IndependentObject fetchObject(String classIdentity, String objectIdentity, PropertyFilter filter);
}
