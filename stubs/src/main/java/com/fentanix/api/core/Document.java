// Stands in for the content repository server's client API: a document: a version of a version series, with content.
package com.fentanix.api.core;

import com.fentanix.api.collection.ComponentRelationshipSet;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.events.DocumentLifecyclePolicy;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.publishing.PublishTemplate;

public interface Document extends Versionable, Subscribable {

    default ContentElementList get_ContentElements() {
        return (ContentElementList) getProperties().getDependentObjectListValue("ContentElements");
    }

    default void set_ContentElements(ContentElementList elements) {
        getProperties().putValue("ContentElements", elements);
    }

    default void set_MimeType(String mimeType) {
        getProperties().putValue("MimeType", mimeType);
    }

    default CompoundDocumentState get_CompoundDocumentState() {
        Integer v = getProperties().getInteger32Value("CompoundDocumentState");
        return v == null ? null : CompoundDocumentState.getInstanceFromInt(v.intValue());
    }

    default void set_CompoundDocumentState(CompoundDocumentState state) {
        getProperties().putValue("CompoundDocumentState", state == null ? null : Integer.valueOf(state.getValue()));
    }

    default ComponentRelationshipSet get_ChildRelationships() {
        return (ComponentRelationshipSet) getProperties().getIndependentObjectSetValue("ChildRelationships");
    }

    default ComponentRelationshipSet get_ParentRelationships() {
        return (ComponentRelationshipSet) getProperties().getIndependentObjectSetValue("ParentRelationships");
    }

    default String get_CurrentState() {
        return getProperties().getStringValue("CurrentState");
    }

    default DocumentLifecyclePolicy get_DocumentLifecyclePolicy() {
        return (DocumentLifecyclePolicy) getProperties().getEngineObjectValue("DocumentLifecyclePolicy");
    }

    /** Moves the document through its lifecycle policy's states when saved. */
    void changeState(LifecycleChangeFlags flags);

    /** The status of the newest publish request made from this document, or null. */
    PublishingStatus getPublicationStatus();

    PublishRequest publish(PublishTemplate template, String publishOptions);

    PublishRequest republish(Document publication, String publishOptions);

    /** Makes the signed-in user the owner of the document when saved. */
    void takeFederatedOwnership();
}
