/*
 * Exception type built with a message handed to its superclass, or with none.
 */
package com.fentanix.wcm.api;

public class EncryptionException extends BaseRuntimeException {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException() {
    }
}
