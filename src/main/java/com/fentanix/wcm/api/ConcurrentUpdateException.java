package com.fentanix.wcm.api;

/**
 * Constructing this logs it through BaseRuntimeException when error logging is enabled, thrown or
 * not.
 */
public class ConcurrentUpdateException extends BaseRuntimeException {


    /**
     * Constructor for ConcurrentUpdateException.
     */
    public ConcurrentUpdateException() {
        super();
    }

    /**
     * Constructor for ConcurrentUpdateException.
     *
     * @param message message
     */
    public ConcurrentUpdateException(String message) {
        super(message);
    }

}
