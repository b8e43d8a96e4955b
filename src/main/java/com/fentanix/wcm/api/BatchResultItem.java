package com.fentanix.wcm.api;

/**
 * <p/>
 * contains value which was created by task in a process
 */
public interface BatchResultItem {

    /**
     * Returns the label poulated at process creation time for a specific result.
     *
     * @return a <code>String</code> containing the label
     */
    public abstract String getLabel();

    /**
     * Returns the object for specific result for the indicated result label.
     *
     * @return an <code>Object</code> that contains the data for the indicated result label
     */
    public abstract Object getResult();

    /**
     * Returns a boolean indicator of whether an exception occurred processing the indicated result.
     *
     * @return a <code>boolean</code> <code>true</code> if an exception occurred processing the indicated result and
     *         <code>false</code> if an exception did not occur processing the indicated result
     */
    public abstract boolean isException();

}
