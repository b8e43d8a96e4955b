/*
 * Exception type built with no message or with one handed to its superclass; it adds no state of
 * its own.
 */
package com.fentanix.wcm.api;

public class ContentEngineMemoryException extends BaseRuntimeException {

    public ContentEngineMemoryException() {
    }

    public ContentEngineMemoryException(String message) {
        super(message);
    }

   }
