package com.fentanix.wcm.api;

/**
 * Constructing this logs it through BaseRuntimeException when error logging is enabled, thrown or
 * not.
 */
public class CannotDetokenizeException extends BaseRuntimeException {


    /**
     * Constructor for CannotDetokenizeException.
     */
    public CannotDetokenizeException() {
        super();
    }

    /**
     * Constructor for CannotDetokenizeException.
     *
     * @param message the exception message
     */
    public CannotDetokenizeException(String message) {
        super(message);
    }

}
