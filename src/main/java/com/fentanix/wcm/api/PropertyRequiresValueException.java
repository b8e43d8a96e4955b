package com.fentanix.wcm.api;

/**
* The <code>PropertyRequiresValueException</code> class represents a specialized 
* <code>BaseRuntimeException</code> that is thrown when the value of a required property is missing.
* 
* @see com.fentanix.wcm.api.BaseRuntimeException
*/
public class PropertyRequiresValueException extends BaseRuntimeException {

   /**
   * Creates a new <code>PropertyRequiresValueException</code> instance.
   */
   public PropertyRequiresValueException() {
      // Unlike PropertyNotFoundException, this extends BaseRuntimeException. Both constructors
      // just forward to it, so this type carries no extra state.
      super();
   }

   /**
   * Creates a new <code>PropertyRequiresValueException</code> instance with the specified description.
   * @param description the exception description
   */
   public PropertyRequiresValueException(String description) {
      super(description);
   }
}
