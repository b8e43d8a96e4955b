// Stands in for the content repository server's client API: the factories that create, reference and fetch objects.
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.EngineListImpl;
import com.fentanix.apiimpl.core.Engine;

public class Factory {

    private Factory() {
    }

    private static Engine e() {
        return Engine.get();
    }

    public static class Connection {
        /** Any URL is accepted: the repository runs in this JVM. */
        public static com.fentanix.api.core.Connection getConnection(String uri) {
            return e().getConnection(uri);
        }
    }

    public static class Domain {
        public static com.fentanix.api.core.Domain getInstance(com.fentanix.api.core.Connection con, String name) {
            return e().getDomain(con, name, null, false);
        }

        public static com.fentanix.api.core.Domain fetchInstance(com.fentanix.api.core.Connection con, String name, PropertyFilter filter) {
            return e().getDomain(con, name, filter, true);
        }
    }

    public static class ObjectStore {
        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return e().getObjectStore(domain, id.toString(), null, false);
        }

        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain, String name) {
            return e().getObjectStore(domain, name, null, false);
        }

        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, String name, PropertyFilter filter) {
            return e().getObjectStore(domain, name, filter, true);
        }

        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return e().getObjectStore(domain, id.toString(), filter, true);
        }
    }

    public static class Document {
        public static com.fentanix.api.core.Document createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.Document) e().create(os, classId, null, "Document");
        }

        public static com.fentanix.api.core.Document createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Document) e().create(os, classId, id, "Document");
        }

        public static com.fentanix.api.core.Document getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Document) e().getObject(os, classId, id.toString(), "Document", null, false);
        }

        public static com.fentanix.api.core.Document getInstance(com.fentanix.api.core.ObjectStore os, String classId, String path) {
            return (com.fentanix.api.core.Document) e().getObject(os, classId, path, "Document", null, false);
        }

        public static com.fentanix.api.core.Document fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.Document) e().getObject(os, null, id.toString(), "Document", filter, true);
        }

        public static com.fentanix.api.core.Document fetchInstance(com.fentanix.api.core.ObjectStore os, String path, PropertyFilter filter) {
            return (com.fentanix.api.core.Document) e().getObject(os, null, path, "Document", filter, true);
        }
    }

    public static class StoredSearch {
        public static com.fentanix.api.query.StoredSearch createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.query.StoredSearch) e().create(os, classId, id, "StoredSearch");
        }
    }

    public static class WorkflowDefinition {
        public static com.fentanix.api.core.WorkflowDefinition getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.WorkflowDefinition) e().getObject(os, classId, id.toString(), "WorkflowDefinition", null, false);
        }

        public static com.fentanix.api.core.WorkflowDefinition getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.WorkflowDefinition) e().getObject(os, classId, identity, "WorkflowDefinition", null, false);
        }

        public static com.fentanix.api.core.WorkflowDefinition createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.WorkflowDefinition) e().create(os, classId, id, "WorkflowDefinition");
        }

        public static com.fentanix.api.core.WorkflowDefinition fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.WorkflowDefinition) e().getObject(os, null, id.toString(), "WorkflowDefinition", filter, true);
        }
    }

    public static class PublishTemplate {
        public static com.fentanix.api.publishing.PublishTemplate getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.publishing.PublishTemplate) e().getObject(os, classId, id.toString(), "PublishTemplate", null, false);
        }

        public static com.fentanix.api.publishing.PublishTemplate getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.publishing.PublishTemplate) e().getObject(os, classId, identity, "PublishTemplate", null, false);
        }

        public static com.fentanix.api.publishing.PublishTemplate createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.publishing.PublishTemplate) e().create(os, classId, id, "PublishTemplate");
        }

        public static com.fentanix.api.publishing.PublishTemplate fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.publishing.PublishTemplate) e().getObject(os, null, id.toString(), "PublishTemplate", filter, true);
        }
    }

    public static class PublishStyleTemplate {
        public static com.fentanix.api.publishing.PublishStyleTemplate getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.publishing.PublishStyleTemplate) e().getObject(os, classId, id.toString(), "PublishStyleTemplate", null, false);
        }

        public static com.fentanix.api.publishing.PublishStyleTemplate getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.publishing.PublishStyleTemplate) e().getObject(os, classId, identity, "PublishStyleTemplate", null, false);
        }

        public static com.fentanix.api.publishing.PublishStyleTemplate createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.publishing.PublishStyleTemplate) e().create(os, classId, id, "PublishStyleTemplate");
        }

        public static com.fentanix.api.publishing.PublishStyleTemplate getInstance(com.fentanix.api.core.ObjectStore os, Id id) {
            return (com.fentanix.api.publishing.PublishStyleTemplate) e().getObject(os, null, id.toString(), "PublishStyleTemplate", null, false);
        }
    }

    public static class PublishRequest {
        public static com.fentanix.api.publishing.PublishRequest getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.publishing.PublishRequest) e().getObject(os, classId, id.toString(), "PublishRequest", null, false);
        }

        public static com.fentanix.api.publishing.PublishRequest getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.publishing.PublishRequest) e().getObject(os, classId, identity, "PublishRequest", null, false);
        }

        public static com.fentanix.api.publishing.PublishRequest createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.publishing.PublishRequest) e().create(os, classId, id, "PublishRequest");
        }

        public static com.fentanix.api.publishing.PublishRequest fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.publishing.PublishRequest) e().getObject(os, null, id.toString(), "PublishRequest", filter, true);
        }
    }

    public static class Folder {
        public static com.fentanix.api.core.Folder getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.Folder) e().getObject(os, classId, identity, "Folder", null, false);
        }

        public static com.fentanix.api.core.Folder createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.Folder) e().create(os, classId, null, "Folder");
        }

        public static com.fentanix.api.core.Folder createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Folder) e().create(os, classId, id, "Folder");
        }

        public static com.fentanix.api.core.Folder getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Folder) e().getObject(os, classId, id.toString(), "Folder", null, false);
        }
    }

    public static class CustomObject {
        public static com.fentanix.api.core.CustomObject getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.CustomObject) e().getObject(os, classId, identity, "CustomObject", null, false);
        }

        public static com.fentanix.api.core.CustomObject createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.CustomObject) e().create(os, classId, id, "CustomObject");
        }

        public static com.fentanix.api.core.CustomObject getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.CustomObject) e().getObject(os, classId, id.toString(), "CustomObject", null, false);
        }
    }

    public static class Annotation {
        public static com.fentanix.api.core.Annotation getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Annotation) e().getObject(os, classId, id.toString(), "Annotation", null, false);
        }

        public static com.fentanix.api.core.Annotation getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.Annotation) e().getObject(os, classId, identity, "Annotation", null, false);
        }

        public static com.fentanix.api.core.Annotation createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Annotation) e().create(os, classId, id, "Annotation");
        }
    }

    public static class Link {
        public static com.fentanix.api.core.Link getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Link) e().getObject(os, classId, id.toString(), "Link", null, false);
        }

        public static com.fentanix.api.core.Link getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.Link) e().getObject(os, classId, identity, "Link", null, false);
        }

        public static com.fentanix.api.core.Link createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Link) e().create(os, classId, id, "Link");
        }
    }

    public static class ReferentialContainmentRelationship {
        public static com.fentanix.api.core.ReferentialContainmentRelationship getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.ReferentialContainmentRelationship) e().getObject(os, classId, id.toString(), "ReferentialContainmentRelationship", null, false);
        }

        public static com.fentanix.api.core.ReferentialContainmentRelationship getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.ReferentialContainmentRelationship) e().getObject(os, classId, identity, "ReferentialContainmentRelationship", null, false);
        }

        public static com.fentanix.api.core.ReferentialContainmentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.ReferentialContainmentRelationship) e().create(os, classId, null, "ReferentialContainmentRelationship");
        }

        public static com.fentanix.api.core.ReferentialContainmentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.ReferentialContainmentRelationship) e().create(os, classId, id, "ReferentialContainmentRelationship");
        }

        public static com.fentanix.api.core.ReferentialContainmentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId, AutoUniqueName autoUniqueName, DefineSecurityParentage defineSecurityParentage) {
            com.fentanix.api.core.ReferentialContainmentRelationship rcr = createInstance(os, classId);
            e().setFilingOptions(rcr, autoUniqueName, defineSecurityParentage);
            return rcr;
        }
    }

    public static class DynamicReferentialContainmentRelationship {
        public static com.fentanix.api.core.DynamicReferentialContainmentRelationship getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.DynamicReferentialContainmentRelationship) e().getObject(os, classId, id.toString(), "DynamicReferentialContainmentRelationship", null, false);
        }

        public static com.fentanix.api.core.DynamicReferentialContainmentRelationship getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.DynamicReferentialContainmentRelationship) e().getObject(os, classId, identity, "DynamicReferentialContainmentRelationship", null, false);
        }

        public static com.fentanix.api.core.DynamicReferentialContainmentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.DynamicReferentialContainmentRelationship) e().create(os, classId, null, "DynamicReferentialContainmentRelationship");
        }

        public static com.fentanix.api.core.DynamicReferentialContainmentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.DynamicReferentialContainmentRelationship) e().create(os, classId, id, "DynamicReferentialContainmentRelationship");
        }

        public static com.fentanix.api.core.DynamicReferentialContainmentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId, AutoUniqueName autoUniqueName, DefineSecurityParentage defineSecurityParentage) {
            com.fentanix.api.core.DynamicReferentialContainmentRelationship rcr = createInstance(os, classId);
            e().setFilingOptions(rcr, autoUniqueName, defineSecurityParentage);
            return rcr;
        }
    }

    public static class ComponentRelationship {
        public static com.fentanix.api.core.ComponentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.ComponentRelationship) e().create(os, classId, null, "ComponentRelationship");
        }

        public static com.fentanix.api.core.ComponentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId, com.fentanix.api.constants.ComponentRelationshipType type, com.fentanix.api.core.Document parent, String name) {
            com.fentanix.api.core.ComponentRelationship cr = createInstance(os, classId);
            cr.set_ComponentRelationshipType(type);
            cr.set_ParentComponent(parent);
            if (name != null) {
                cr.getProperties().putValue("Name", name);
            }
            return cr;
        }

        public static com.fentanix.api.core.ComponentRelationship fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.ComponentRelationship) e().getObject(os, null, id.toString(), "ComponentRelationship", filter, true);
        }
    }

    public static class CustomEvent {
        public static com.fentanix.api.events.CustomEvent createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.CustomEvent) e().create(os, classId, id, "CustomEvent");
        }
    }

    public static class ChoiceList {
        public static com.fentanix.api.admin.ChoiceList getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.admin.ChoiceList) e().getObject(os, classId, id.toString(), "ChoiceList", null, false);
        }

        public static com.fentanix.api.admin.ChoiceList getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.admin.ChoiceList) e().getObject(os, classId, identity, "ChoiceList", null, false);
        }

        public static com.fentanix.api.admin.ChoiceList fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.ChoiceList) e().getObject(os, null, id.toString(), "ChoiceList", filter, true);
        }
    }

    public static class ClassDefinition {
        public static com.fentanix.api.admin.ClassDefinition getInstance(com.fentanix.api.core.ObjectStore os, Id id) {
            return e().getClassDefinition(os, id.toString(), null, false);
        }

        public static com.fentanix.api.admin.ClassDefinition fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return e().getClassDefinition(os, id.toString(), filter, true);
        }
    }

    public static class EventClassDefinition {
        public static com.fentanix.api.admin.EventClassDefinition getInstance(com.fentanix.api.core.ObjectStore os, Id id) {
            return (com.fentanix.api.admin.EventClassDefinition) e().getClassDefinition(os, id.toString(), null, false);
        }
    }

    public static class ClassDescription {
        public static com.fentanix.api.meta.ClassDescription getInstance(Scope scope, Id id) {
            return e().getClassDescription(scope, id.toString(), null, false);
        }

        public static com.fentanix.api.meta.ClassDescription getInstance(Scope scope, String name) {
            return e().getClassDescription(scope, name, null, false);
        }

        public static com.fentanix.api.meta.ClassDescription getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return e().getClassDescription(domain, id.toString(), null, false);
        }

        public static com.fentanix.api.meta.ClassDescription getInstance(com.fentanix.api.core.Domain domain, String name) {
            return e().getClassDescription(domain, name, null, false);
        }

        public static com.fentanix.api.meta.ClassDescription fetchInstance(Scope scope, Id id, PropertyFilter filter) {
            return e().getClassDescription(scope, id.toString(), filter, true);
        }
    }

    public static class MetadataCache {
        public static com.fentanix.api.meta.MetadataCache getDefaultInstance() {
            return e().getMetadataCache();
        }
    }

    public static class AddOn {
        public static com.fentanix.api.admin.AddOn getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.AddOn) e().getObject(domain, null, id.toString(), "AddOn", null, false);
        }

        public static com.fentanix.api.admin.AddOn createInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.AddOn) e().create(domain, "AddOn", id, "AddOn");
        }

        public static com.fentanix.api.admin.AddOn fetchInstance(com.fentanix.api.core.Domain domain, String identity, PropertyFilter filter) {
            return (com.fentanix.api.admin.AddOn) e().getObject(domain, null, identity, "AddOn", filter, true);
        }
    }

    public static class User {
        public static com.fentanix.api.security.User getInstance(com.fentanix.api.core.Connection con, Id id) {
            return getInstance(con, id.toString());
        }

        public static com.fentanix.api.security.User fetchCurrent(com.fentanix.api.core.Connection con, PropertyFilter filter) {
            return e().fetchCurrentUser(con, filter);
        }

        public static com.fentanix.api.security.User getInstance(com.fentanix.api.core.Connection con, String name) {
            return (com.fentanix.api.security.User) e().getPrincipal(con, name, "User", null, false);
        }

        public static com.fentanix.api.security.User fetchInstance(com.fentanix.api.core.Connection con, String name, PropertyFilter filter) {
            return (com.fentanix.api.security.User) e().getPrincipal(con, name, "User", filter, true);
        }
    }

    public static class Group {
        public static com.fentanix.api.security.Group getInstance(com.fentanix.api.core.Connection con, Id id) {
            return getInstance(con, id.toString());
        }

        public static com.fentanix.api.security.Group getInstance(com.fentanix.api.core.Connection con, String name) {
            return (com.fentanix.api.security.Group) e().getPrincipal(con, name, "Group", null, false);
        }

        public static com.fentanix.api.security.Group fetchInstance(com.fentanix.api.core.Connection con, String name, PropertyFilter filter) {
            return (com.fentanix.api.security.Group) e().getPrincipal(con, name, "Group", filter, true);
        }
    }

    public static class SecurityPrincipal {
        public static com.fentanix.api.security.SecurityPrincipal fetchInstance(com.fentanix.api.core.Connection con, String name, PropertyFilter filter) {
            return e().getPrincipal(con, name, null, filter, true);
        }
    }

    public static class Realm {
        public static com.fentanix.api.security.Realm getInstance(com.fentanix.api.core.Connection con, String name) {
            // The name argument is ignored in this stub: it returns the connection's current
            // realm, the same as fetchCurrent with no property filter, whereas the library uses
            // the name to choose the realm.
            return e().fetchRealm(con, null);
        }

        public static com.fentanix.api.security.Realm fetchCurrent(com.fentanix.api.core.Connection con, PropertyFilter filter) {
            return e().fetchRealm(con, filter);
        }

        public static RealmSet fetchAll(com.fentanix.api.core.Connection con, PropertyFilter filter) {
            return e().fetchRealms(con, filter);
        }
    }

    public static class AccessPermission {
        public static com.fentanix.api.security.AccessPermission createInstance() {
            return (com.fentanix.api.security.AccessPermission) e().createDependent("AccessPermission");
        }

        public static AccessPermissionList createList() {
            return new EngineListImpl();
        }
    }

    public static class ContentTransfer {
        public static com.fentanix.api.core.ContentTransfer createInstance() {
            return (com.fentanix.api.core.ContentTransfer) e().createDependent("ContentTransfer");
        }
    }

    public static class ContentReference {
        public static com.fentanix.api.core.ContentReference createInstance() {
            return (com.fentanix.api.core.ContentReference) e().createDependent("ContentReference");
        }
    }

    public static class SubscribedEvent {
        public static com.fentanix.api.events.SubscribedEvent createInstance() {
            return (com.fentanix.api.events.SubscribedEvent) e().createDependent("SubscribedEvent");
        }

        public static DependentObjectList createList() {
            return new EngineListImpl();
        }
    }

    public static class ApplicationSecurityTemplate {
        public static com.fentanix.api.security.ApplicationSecurityTemplate createInstance() {
            return (com.fentanix.api.security.ApplicationSecurityTemplate) e().createDependent("ApplicationSecurityTemplate");
        }
    }

    public static class VersioningSecurityTemplate {
        public static com.fentanix.api.security.VersioningSecurityTemplate createInstance() {
            return (com.fentanix.api.security.VersioningSecurityTemplate) e().createDependent("VersioningSecurityTemplate");
        }
    }

    public static class SecurityTemplate {
        public static SecurityTemplateList createList() {
            return new EngineListImpl();
        }
    }

    public static class StringList {
        public static com.fentanix.api.collection.StringList createList() {
            return new EngineListImpl();
        }
    }

    public static class IdList {
        public static com.fentanix.api.collection.IdList createList() {
            return new EngineListImpl();
        }
    }

    public static class Integer32List {
        public static com.fentanix.api.collection.Integer32List createList() {
            return new EngineListImpl();
        }
    }

    public static class Float64List {
        public static com.fentanix.api.collection.Float64List createList() {
            return new EngineListImpl();
        }
    }

    public static class BooleanList {
        public static com.fentanix.api.collection.BooleanList createList() {
            return new EngineListImpl();
        }
    }

    public static class DateTimeList {
        public static com.fentanix.api.collection.DateTimeList createList() {
            return new EngineListImpl();
        }
    }

    public static class BinaryList {
        public static com.fentanix.api.collection.BinaryList createList() {
            return new EngineListImpl();
        }
    }

    public static class VersionSeries {
        public static com.fentanix.api.core.VersionSeries getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.VersionSeries) e().getObject(os, classId, id.toString(), "VersionSeries", null, false);
        }

        public static com.fentanix.api.core.VersionSeries getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.core.VersionSeries) e().getObject(os, classId, identity, "VersionSeries", null, false);
        }
    }

    public static class EventAction {
        public static com.fentanix.api.events.EventAction getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.EventAction) e().getObject(os, classId, id.toString(), "EventAction", null, false);
        }

        public static com.fentanix.api.events.EventAction getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.events.EventAction) e().getObject(os, classId, identity, "EventAction", null, false);
        }
    }

    public static class SecurityPolicy {
        public static com.fentanix.api.security.SecurityPolicy getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.security.SecurityPolicy) e().getObject(os, classId, id.toString(), "SecurityPolicy", null, false);
        }

        public static com.fentanix.api.security.SecurityPolicy getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.security.SecurityPolicy) e().getObject(os, classId, identity, "SecurityPolicy", null, false);
        }

        public static com.fentanix.api.security.SecurityPolicy createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.security.SecurityPolicy) e().create(os, classId, id, "SecurityPolicy");
        }
    }

    public static class Subscription {
        public static com.fentanix.api.events.Subscription getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.Subscription) e().getObject(os, classId, id.toString(), "Subscription", null, false);
        }

        public static com.fentanix.api.events.Subscription getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.events.Subscription) e().getObject(os, classId, identity, "Subscription", null, false);
        }
    }

    public static class ClassSubscription {
        public static com.fentanix.api.events.Subscription getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.Subscription) e().getObject(os, classId, id.toString(), "ClassWorkflowSubscription", null, false);
        }

        public static com.fentanix.api.events.Subscription createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.Subscription) e().create(os, classId, id, "ClassWorkflowSubscription");
        }
    }

    public static class InstanceSubscription {
        public static com.fentanix.api.events.Subscription getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.Subscription) e().getObject(os, classId, id.toString(), "InstanceWorkflowSubscription", null, false);
        }

        public static com.fentanix.api.events.Subscription createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.Subscription) e().create(os, classId, id, "InstanceWorkflowSubscription");
        }
    }

    public static class Event {
        public static com.fentanix.api.events.Event getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.events.Event) e().getObject(os, classId, id.toString(), "Event", null, false);
        }

        public static com.fentanix.api.events.Event getInstance(com.fentanix.api.core.ObjectStore os, String classId, String identity) {
            return (com.fentanix.api.events.Event) e().getObject(os, classId, identity, "Event", null, false);
        }
    }

    public static class MarkingSet {
        public static com.fentanix.api.security.MarkingSet getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.security.MarkingSet) e().getObject(domain, null, id.toString(), "MarkingSet", null, false);
        }
    }
}
