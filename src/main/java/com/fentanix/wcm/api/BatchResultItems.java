package com.fentanix.wcm.api;

import java.util.List;

/**
 * <p/>
 * List of result of items from a Process.
 */
public interface BatchResultItems extends List {

    /**
     * Returns the <code>BatchResultItem</code> represented by the indicated label.
     *
     * @param label the <code>BatchResultItem</code> label
     * @return the <code>BatchResultItem</code> represented by the indicated label
     */
    public abstract BatchResultItem getItemByLabel(String label);

    /**
     * Returns a special <code>BatchResultItem</code> that represent the result of dirty changes clean up after a
     * <code>Process.run()</code> failure.
     * <p/>
     * Checks this <code>BatchResultItem</code> for all necessary information for cleaning up any changes made to
     * Content Engine objects during <code>Process.run()</code> processing. You must reset any Content Engine objects
     * using the <code>BaseObject.getObjectReference()</code> and <code>BaseObject.markForRefresh()</code> methods.
     *
     * @return a <code>BatchResultItem</code> that contains any <code>ICNObjects</code> that require synchronization
     */
    public abstract BatchResultItem getRollbackItem();

}
