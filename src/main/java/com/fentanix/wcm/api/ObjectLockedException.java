/*
 * Exception type built with no message or with one handed to its superclass.
 */
package com.fentanix.wcm.api;

public class ObjectLockedException extends BaseRuntimeException {
   public ObjectLockedException() {
   }

   public ObjectLockedException(String message) {
      super(message);
   }
}
