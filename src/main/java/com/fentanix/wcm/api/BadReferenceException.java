package com.fentanix.wcm.api;

/**
 * Constructing this logs it through BaseRuntimeException when error logging is enabled, thrown or
 * not.
 */
public class BadReferenceException extends BaseRuntimeException {

    /**
     * Constructor for BadReferenceException.
     */
    public BadReferenceException() {
        super();
    }

    /**
     * Constructor for BadReferenceException.
     *
     * @param message message
     */
    public BadReferenceException(String message) {
        super(message);
    }

}
