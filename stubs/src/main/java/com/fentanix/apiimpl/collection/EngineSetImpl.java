// Part of the stand-in for the content repository server's client API: every set of independent
// objects or search rows is one of these.
package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.AddOnSet;
import com.fentanix.api.collection.ChoiceListSet;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.ClassWorkflowSubscriptionSet;
import com.fentanix.api.collection.ComponentRelationshipSet;
import com.fentanix.api.collection.DocumentClassificationActionSet;
import com.fentanix.api.collection.EventActionSet;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.InstanceWorkflowSubscriptionSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.collection.ReferentialContainmentRelationshipSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.collection.SecurityPolicySet;
import com.fentanix.api.collection.SubscriptionSet;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.collection.WorkflowDefinitionSet;
import java.util.List;

public class EngineSetImpl extends AbstractEngineSet implements AddOnSet, ChoiceListSet, ClassDescriptionSet, ClassWorkflowSubscriptionSet,
        ComponentRelationshipSet, DocumentClassificationActionSet, EventActionSet, FolderSet, GroupSet, InstanceWorkflowSubscriptionSet,
        ObjectStoreSet, PEConnectionPointSet, RealmSet, ReferentialContainmentRelationshipSet, RepositoryRowSet, SecurityPolicySet,
        SubscriptionSet, UserSet, VersionableSet, WorkflowDefinitionSet {

    public EngineSetImpl(List elements, int pageSize) {
        super(elements, pageSize);
    }
}
