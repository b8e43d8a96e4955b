package com.fentanix.wcm.api.impl;

public interface DirtiableObject 
{
	/**
	 * Method to set the dirty status on our object
	 * @param n the new dirty status
	 */
    void setIsDirty(boolean n);
    
    /**
     * Method to see if our object is dirty, ie. needs saving
     * @return true if the object is dirty
     */
    boolean isDirty();
}
