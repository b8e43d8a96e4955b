// Stands in for the content repository server's client API: an independent object that is created, changed and deleted by itself.
package com.fentanix.api.core;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.property.PropertyFilter;

public interface IndependentlyPersistableObject extends IndependentObject {

    void save(RefreshMode refreshMode);

    void save(RefreshMode refreshMode, PropertyFilter filter);

    void delete();

    PendingAction[] getPendingActions();

    void addPendingAction(PendingAction action);
}
