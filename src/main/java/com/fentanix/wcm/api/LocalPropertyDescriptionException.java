/*
 * Exception type built with no message or with one handed to its superclass.
 */
package com.fentanix.wcm.api;

public class LocalPropertyDescriptionException extends BaseRuntimeException {
   public LocalPropertyDescriptionException() {
   }

   public LocalPropertyDescriptionException(String message) {
      super(message);
   }
}
