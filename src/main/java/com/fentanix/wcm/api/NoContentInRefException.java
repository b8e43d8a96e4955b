/*
 * Exception type built with no message or with one handed to its superclass.
 */
package com.fentanix.wcm.api;

public class NoContentInRefException extends BaseRuntimeException {
    public NoContentInRefException() {
    }

    public NoContentInRefException(String message) {
        super(message);
    }
}
