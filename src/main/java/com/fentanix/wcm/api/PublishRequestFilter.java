package com.fentanix.wcm.api;

/**
 * The <code>PublishRequestFilter</code> class defines the publish request states to return.
 * <p>
 * The state values are bit flags; <code>allStates</code> combines all of them.
 * </p>
 */
final public class PublishRequestFilter {

/**
 * Filter value 0.
 */
   final static public PublishRequestFilter returnAll = new PublishRequestFilter(0);

/**
 * Selects publish requests that are queued.
 */
   final static public PublishRequestFilter inQueue = new PublishRequestFilter(1);

/**
 * Selects publish requests that are in progress.
 */
   final static public PublishRequestFilter inWork = new PublishRequestFilter(2);

/**
 * Selects publish requests that are in error.
 */
   final static public PublishRequestFilter inError = new PublishRequestFilter(4);

/**
 * Selects publish requests that are being deleted.
 */
   final static public PublishRequestFilter deleting = new PublishRequestFilter(8);

/**
 * Combination of the <code>inQueue</code>, <code>inWork</code>, <code>inError</code>
 * and <code>deleting</code> flags.
 */
   final static public PublishRequestFilter allStates = new PublishRequestFilter(15);

/**
 * Filter value -1, which has every flag set.
 */
   final static public PublishRequestFilter everything = new PublishRequestFilter(-1);

   /**
    * This is a bit mask. The values 1, 2, 4 and 8 are single states, 15 is 1|2|4|8, and -1 sets
    * all 32 bits, which also covers any flag above 8. returnAll is 0, so none of these bits is
    * set.
    */
   private int choice;

/**
 * Instantiates a PublishRequestFilter object with the value 0.
 * 
 */
   private PublishRequestFilter()
   {
      choice = 0;
   }

   /**
    * This constructor is private, so only the seven masks above and copies of them can exist.
    * Callers cannot build other combinations, such as inQueue|inError (5).
    */
   private PublishRequestFilter(int choice)
   {
      this.choice = choice;
   }

/**
 * Copies the specified PublishRequestFilter.
 * @param copy the PublishRequestFilter object to be copied.
 */
   public PublishRequestFilter(PublishRequestFilter copy)
   {
      // A copy keeps the mask but not the identity, so == against a constant fails; compare with
      // asInt() instead.
      this.choice = copy.choice;
   }

/**
 * Returns the integer value of this PublishRequestFilter object.
 * @return an integer that represents the value of this PublishRequestFilter object.
 */
   public int asInt()
   {
      return choice;
   }
}
