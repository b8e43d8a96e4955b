// Stands in for the content repository server's client API: a batch of calls made as one.
package com.fentanix.api.core;

import java.util.List;

public interface Batch {

    /** The items of the batch, as BatchItemHandles. */
    List getBatchItemHandles(Object reserved);
}
