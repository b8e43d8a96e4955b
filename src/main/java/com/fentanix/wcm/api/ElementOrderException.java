/*
 * Exception type built with no message or with one handed to its superclass.
 */
package com.fentanix.wcm.api;

public class ElementOrderException extends BaseRuntimeException {
   public ElementOrderException() {
   }

   public ElementOrderException(String message) {
      super(message);
   }
}
