package com.fentanix.wcm.api;

/**
 * <p/>
 * Signals an error when an operation is attempted on an object in a Batch.
 */
public class BatchException extends BaseRuntimeException {

    /**
     * Constructor for BatchException.
     */
    public BatchException() {
        super();
    }

    /**
     * Constructor for BatchException.
     *
     * @param message message
     */
    public BatchException(String message) {
        super(message);
    }

}
