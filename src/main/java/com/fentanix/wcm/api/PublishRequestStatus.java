package com.fentanix.wcm.api;

/**
* The <code>PublishRequestStatus</code> class represents the state of a publish request.
 */
public final class PublishRequestStatus {

/**
 * Applies to a publish request that is in the queue to be published.
 */
  static final public PublishRequestStatus inQueue = new PublishRequestStatus(1);

/**
 * Applies to a publish request that is being worked on.
 */
   static final public PublishRequestStatus inWork = new PublishRequestStatus(2);

/**
 * Applies to a publish request that cannot be published because of an error.
 */
   static final public PublishRequestStatus inError = new PublishRequestStatus(3);

/**
 * Applies to a publish request that is complete.
 */
   static final public PublishRequestStatus complete = new PublishRequestStatus(4);

   /**
 * Applies to a publish request that is being deleted.
 */
   static final public PublishRequestStatus deleting = new PublishRequestStatus(5);

 /**
   * This value casts the specified integer value to a PublishRequestStatus object.
   * @param choice the specified integer value
   * @return the PublishRequestStatus object that the integer represents; <code>inError</code>
   * for any value that does not match another status.
   */
   static public PublishRequestStatus fromInt(int choice)
   {
      // The value 3 and anything outside 1–5 (0, negatives, 6 and up) all fall through to inError.
      // So asInt() of the result can differ from the input: fromInt(9).asInt() is 3.
      if (choice == 1)
         return inQueue;
      if (choice == 2)
         return inWork;
      if (choice == 4)
         return complete;
      if (choice == 5)
         return deleting;
      
      return inError;
   }

   /**
    * These are sequential codes, not bit flags, so they do not match PublishRequestFilter. For
    * example, inError is 3 here but 4 in the filter.
    */
   private int choice;

/**
 * Constructs a PublishRequestStatus object.
 * @param choice the specified integer value
 * 
 */
   private PublishRequestStatus(int choice)
   {
      this.choice = choice;
   }

/**
 * This method returns the integer value of this PublishRequestStatus object.
 * @return the value of this PublishRequestStatus object.
 */
   public int asInt()
   {
      return choice;
   }
}
