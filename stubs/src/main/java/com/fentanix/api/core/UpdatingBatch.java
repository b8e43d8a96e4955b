// Stands in for the content repository server's client API: a batch of saves made in one transaction.
package com.fentanix.api.core;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.BatchImpl;

public abstract class UpdatingBatch implements Batch {

    public static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode refreshMode) {
        return new BatchImpl.Updating(refreshMode);
    }

    public abstract void add(IndependentlyPersistableObject object, PropertyFilter filter);

    public abstract boolean hasPendingExecute();

    /** Saves every item in order; the first item that fails ends the batch with its exception. */
    public abstract void updateBatch();
}
