/*
 * Names the two supported search engines, each with a localized display label that falls back to
 * its English text.
 */
package com.fentanix.wcm.toolkit.util;

public enum CBRSearchType
{
   CASCADE,
   VERITY;
   
   private final static WcmString LABEL_CASCADE = new WcmString("toolkit.CBRSearchType.cascade", "IBM Content Search Services");
   private final static WcmString LABEL_VERITY  = new WcmString("toolkit.CBRSearchType.verity", "IBM Legacy Search Engine");
   
   // Override base class method:
   public String toString()
   {
      // Any value other than VERITY gets the CASCADE label.
      return (this == VERITY ? LABEL_VERITY.toString() : LABEL_CASCADE.toString());
   }
}
