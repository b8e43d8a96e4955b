package com.fentanix.wcm.api.util;

import java.security.SecureRandom;

/**
*  GUID generation.
*/
public final class GUID {

   private static final SecureRandom mySecureRand = new SecureRandom();

   private byte [] guidBytes = null; // array of bytes that makes up a GUID.
   private String guidString = null; // the stringversion of the GUID.

   /**
    * 32 hex digits, 4 dashes and 2 braces give 38 characters.
    */
   private static final int GUIDStringLen = 38; // The String length of a formatted GUID.

   /**
   *  Private constructor.  Use the static methods GUID.createGUID to get a new GUID.
   *
   *  @param guid byte [] containing a valid 16 byte field (i.e. not null, and guid.length = 16.)
   */
   private GUID(byte [] guid) {
      // The array is kept as given; createGUID passes a fresh array that it never exposes.
      guidBytes = guid;
   } // GUID.constructor


   /**
   *  Static method to create a new GUID.
   *
   *  @return A new created GUID.
   */
   public static GUID createGUID() {
      byte [ ] array = new byte[16];
      mySecureRand.nextBytes(array);

      return ( new GUID(array) );
   } // GUID.createGUID


   /**
   *  Returns GUID as a formated String.
   *
   *  @return String representation of this object.
   */
   public String toString() {
      // The string is built lazily and cached; generateString checks again under its lock.
      if(guidString == null)
         generateString();
      return guidString;
   } // GUID.toString


   /**
    * Returns a copy of the GUID in byte array form.
    *
    * @return the GUID in byte array form.
    */
   public byte[] getBytes() {
      // A copy is returned so callers cannot change the stored bytes.
      byte[] clone = new byte[guidBytes.length];

      System.arraycopy(guidBytes, 0, clone, 0, clone.length);
      return clone;
   }


   /**
   *  Private method that generates a String from a set of bytes.
   */
   private synchronized void generateString() {

      if(guidString != null)
         return;

      StringBuffer buf = new StringBuffer(GUIDStringLen);

      buf.append("{");
      for(int j=0;j<guidBytes.length;j++) {
         int b = guidBytes[j];
         // Masking drops sign extension, so byte -1 gives "ff" rather than "ffffffff".
         b &= 0xFF;
         if(b < 0x10)
            buf.append('0');
         buf.append(Integer.toHexString(b));
         // Dashes after bytes 4, 6, 8 and 10 give the 8-4-4-4-12 digit grouping.
         if((j==3)||(j==5)||(j==7)||(j==9))
            buf.append("-");
      }
      buf.append("}");

      //Guids are stored as upper strings.
      guidString = buf.toString().toUpperCase();

   } // GUID.generateString
} // GUID
