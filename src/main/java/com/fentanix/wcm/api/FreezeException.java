/*
 * Exception type built with no message or with one handed to its superclass.
 */
package com.fentanix.wcm.api;

public class FreezeException extends BaseRuntimeException {
   public FreezeException() {
   }

   public FreezeException(String message) {
      super(message);
   }
}
