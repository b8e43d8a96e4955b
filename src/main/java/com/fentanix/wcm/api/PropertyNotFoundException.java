package com.fentanix.wcm.api;

/**
* The <code>PropertyNotFoundException</code> class represents a specialized <code>BaseException</code>
* that is thrown when a <code>Property</code> object is not present.
* 
* @see com.fentanix.wcm.api.BaseException
*/
public class PropertyNotFoundException extends BaseException {

   /**
   * Creates a new <code>PropertyNotFoundException</code> instance.
   */
   public PropertyNotFoundException() {
      // Both constructors only forward to BaseException. This class adds no state, so callers can
      // tell it apart only by its type.
      super();
   }

   /**
   * Creates a new <code>PropertyNotFoundException</code> instance with the specified description.
   * @param description - the exception description
   */
   public PropertyNotFoundException(String description) {
      super(description);
   }
}
