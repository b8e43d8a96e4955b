/*
 * Exception type built with no message or with one handed to its superclass; it declares no
 * fields.
 */
package com.fentanix.wcm.api;

public class InvalidContentEngineClassException extends BaseRuntimeException {

    public InvalidContentEngineClassException() {
    }

    public InvalidContentEngineClassException(String message) {
        super(message);
    }

   }
