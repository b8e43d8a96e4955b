package com.fentanix.wcm.api;

/**
 * The <code>PublicationFilter</code> class specifies which rows of a publication are returned.
 */
final public class PublicationFilter
{
/**
 * Filter value that returns every row of a publication.
 */
   static final public PublicationFilter returnAll = new PublicationFilter(0);
   
/**
 * Filter value that selects rows by single source.
 */
   static final public PublicationFilter singleSource = new PublicationFilter(1);
   
/**
 * Filter value that selects rows by unique target.
 */
   static final public PublicationFilter uniqueTarget = new PublicationFilter(2);
   
   /**
    * Only constructors set choice, so an instance never changes after creation. A copy is equal in
    * value but not == to the shared constant, so compare filters with asInt().
    */
   private int choice;
   
/**
 * Instantiates a PublicationFilter object with the value 0.
 */
   private PublicationFilter()
   {
      choice = 0;
   }

   private PublicationFilter(int choice)
   {
      this.choice = choice;
   }

/**
 * Copies the specified PublicationFilter.
 * @param copy the PublicationFilter object to be copied.
 */
   public PublicationFilter(PublicationFilter copy)
   {
      this.choice = copy.choice;
   }
   
/**
 * Returns the integer value of this PublicationFilter object.
 * @return the integer value of this filter.
 */
   public int asInt()
   {
      return choice;
   }
   
}
