/*
 * Exception type built with no message or with one handed to its superclass.
 */
package com.fentanix.wcm.api;

public class InsufficientPermissionException extends BaseRuntimeException {
   public InsufficientPermissionException() {
   }

   public InsufficientPermissionException(String message) {
      super(message);
   }
}
