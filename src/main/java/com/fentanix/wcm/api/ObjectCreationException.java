/*
 * Exception type built with no message or with one handed to its superclass.
 */
package com.fentanix.wcm.api;

public class ObjectCreationException extends BaseRuntimeException {
    public ObjectCreationException() {
    }

    public ObjectCreationException(String message) {
        super(message);
    }
}
