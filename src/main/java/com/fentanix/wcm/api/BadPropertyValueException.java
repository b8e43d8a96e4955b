package com.fentanix.wcm.api;

/**
 * Constructing this logs it through BaseRuntimeException when error logging is enabled, thrown or
 * not.
 */
public class BadPropertyValueException extends BaseRuntimeException {

    /**
     * Constructor for BadPropertyValueException.
     */
    public BadPropertyValueException() {
        super();
    }

    /**
     * Constructor for BadPropertyValueException.
     *
     * @param message message
     */
    public BadPropertyValueException(String message) {
        super(message);
    }

}
