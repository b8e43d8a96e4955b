package com.fentanix.wcm.api;

/**
 * Constructing this logs it through BaseRuntimeException when error logging is enabled, thrown or
 * not.
 */
public class ConfigurationException extends BaseRuntimeException {

    /**
     * Constructor for ConfigurationException.
     *
     * @param message message
     */
    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Constructor for ConfigurationException.
     */
    public ConfigurationException() {
        super();
    }

}
