// Stands in for the content repository server's client API: a batch of fetches.
package com.fentanix.api.core;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.BatchImpl;

public abstract class RetrievingBatch implements Batch {

    public static RetrievingBatch createRetrievingBatchInstance(Domain domain) {
        return new BatchImpl.Retrieving();
    }

    /** Adds an object to be refreshed with the filter. */
    public abstract void add(IndependentObject object, PropertyFilter filter);

    /** Fetches every item; a failing item keeps its exception in its handle. */
    public abstract void retrieveBatch();
}
