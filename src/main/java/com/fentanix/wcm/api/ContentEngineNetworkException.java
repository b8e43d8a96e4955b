/*
 * Exception type built with no message or with one handed to its superclass; it adds no fields or
 * behaviour.
 */
package com.fentanix.wcm.api;

public class ContentEngineNetworkException extends BaseRuntimeException {

    public ContentEngineNetworkException() {       
    }

    public ContentEngineNetworkException(String message) {
        super(message);
    }

   }
